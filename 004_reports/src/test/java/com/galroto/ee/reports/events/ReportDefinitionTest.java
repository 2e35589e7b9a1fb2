/*
 * Starts a TeamForgeServer from the events-test-data.json resource once for the class, points one
 * shared EventsClient at the port its start call returns, and stops the server after all tests.
 * Each test builds a Helper with a cluster flag and a time series unit and fetches a report's
 * query results through it. It then either turns those results into chart data or drills into the
 * activities under one key. The Helper gives every query the shared client and one project and
 * adds no time span, so the results cover all the test data.
 */
package com.galroto.ee.reports.events;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galroto.ee.ISourceForgeSiteChild;
import com.galroto.ee.reports.charts.BarChartBuilder.SeriesDescription;
import com.galroto.ee.reports.events.ReportDefinition.ChartData;
import com.galroto.events.api.EventsClient;
import com.galroto.events.api.ReportingQueryBuilder;
import com.galroto.teamforge.server.TeamForgeServer;

import java.nio.file.Paths;
import java.util.Collection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The report rules against the events API of the stand-in server: commits
 * on 4 March (one reviewed) and on 6 March 2024, two builds on 5 March.
 */
class ReportDefinitionTest {

	private static TeamForgeServer server;

	private static EventsClient client;

	@BeforeAll
	static void startServer() throws Exception {
		server = new TeamForgeServer(Paths.get(ReportDefinitionTest.class.getResource("/events-test-data.json").toURI()));
		// The port returned by start goes into the client URL, and the client must exist before
		// any Helper query runs, since getApiClient returns this field.
		client = new EventsClient("http://127.0.0.1:" + server.start(0) + "/orc", "jdoe", "secret");
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	@Test
	void commitsOverTimeAreCountedPerDayWithEveryDayInBetween() throws Exception {
		ChartData chart = chart(new ReportDefinition.CommitsOverTimeReport(), false, "days");

		assertArrayEquals(new String[] { "2024-03-04", "2024-03-05", "2024-03-06" }, chart.xSeries);
		SeriesDescription[] series = chart.yAxes[0].series;
		assertEquals(1, series.length);
		// The day between the two commit days has no commits but still gets a 0, so the x series
		// has no gaps.
		assertArrayEquals(new double[] { 2, 0, 1 }, series[0].data);
	}

	@Test
	void clusteredCommitsAreSeriesOfReviewedAndNotReviewed() throws Exception {
		ChartData chart = chart(new ReportDefinition.CommitsOverTimeReport(), true, "days");

		SeriesDescription[] series = chart.yAxes[0].series;
		assertEquals("Reviewed", series[0].id);
		assertArrayEquals(new double[] { 1, 0, 0 }, series[0].data);
		assertEquals("Not Reviewed", series[1].id);
		// On each day the two clustered series add up to the unclustered counts: 1+1=2, 0+0=0,
		// 0+1=1.
		assertArrayEquals(new double[] { 1, 0, 1 }, series[1].data);
	}

	@Test
	void weeksBucketTheCommitsByTheirMonday() throws Exception {
		ChartData chart = chart(new ReportDefinition.FilesOverTimeReport(), true, "weeks");

		// All three days fall in one week bucket, so this single key holds the path changes of
		// every commit, split into series by change type.
		assertArrayEquals(new String[] { "2024-03-04" }, chart.xSeries);
		SeriesDescription[] series = chart.yAxes[0].series;
		assertEquals("added", series[0].id);
		assertArrayEquals(new double[] { 2 }, series[0].data);
		assertEquals("modified", series[1].id);
		assertArrayEquals(new double[] { 1 }, series[1].data);
	}

	@Test
	void hoursOfOneDayAreJoinedInTheReportsOverTime() throws Exception {
		Helper helper = new Helper(true, "hours");
		ReportDefinition activities = new ReportDefinition.ActivitiesOverTime();
		// Even with the hours unit, asking by the day key returns both builds of that day.
		assertEquals(2, activities.getActivities(activities.getQueryResults(helper), "2024-03-05", "builds").length);
		ReportDefinition builds = new ReportDefinition.BuildsOverTimeReport();
		assertEquals(2, builds.getActivities(builds.getQueryResults(helper), "2024-03-05", "Success").length);
		ReportDefinition files = new ReportDefinition.FilesOverTimeReport();
		assertEquals(2, files.getActivities(files.getQueryResults(helper), "2024-03-04", null).length);
	}

	private static ChartData chart(ReportDefinition report, boolean cluster, String timeSeriesUnit) throws Exception {
		Helper helper = new Helper(cluster, timeSeriesUnit);
		// The same helper drives the query and the chart, so the time series unit and the cluster
		// flag agree between them.
		return report.populateChartSeries(helper, report.getQueryResults(helper));
	}

	/**
	 * The chosen project, no time span and no excluded sources.
	 */
	private static class Helper implements IReportHelper {

		private final boolean cluster;

		private final String timeSeriesUnit;

		Helper(boolean cluster, String timeSeriesUnit) {
			this.cluster = cluster;
			this.timeSeriesUnit = timeSeriesUnit;
		}

		public EventsClient getApiClient() {
			return client;
		}

		public ISourceForgeSiteChild getContext() {
			return null;
		}

		public String[] getProjectIds() {
			return new String[] { "proj1001" };
		}

		public String[] getPlanningFolderIds() {
			return new String[0];
		}

		public Collection<String> getExcludedSourceIds() {
			return null;
		}

		public ReportingQueryBuilder addTimeSpanCommands(ReportingQueryBuilder qBuilder) {
			return qBuilder;
		}

		public String getTimeSeriesUnit() {
			return timeSeriesUnit;
		}

		public boolean isCluster() {
			return cluster;
		}

		public boolean isStacked() {
			return false;
		}

		public boolean isShowLabels() {
			return true;
		}
	}

}
