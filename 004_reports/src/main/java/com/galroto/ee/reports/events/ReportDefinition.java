/*
 * Builds bar charts from the events API: each nested report class queries activities through an
 * IReportHelper, reshapes them into its own keyed structure, turns that structure into chart
 * series, and later returns the activities behind one chart point. A caller first calls
 * getQueryResults, then passes the returned ReportQueryResult to populateChartSeries to draw, and
 * to getActivities to drill down by a base (x) label and a series id. Each report builds its
 * ChartData lazily in getChartData and keeps it in the shared chartData field, so every
 * populateChartSeries call overwrites the x labels and axis series of that one object. The static
 * helpers drop activities from sources the helper excludes, average build durations, pick series
 * colors and copy the stacked and label options onto series.
 */
package com.galroto.ee.reports.events;

import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.reports.charts.BarChartBuilder.SeriesDescription;
import com.galroto.ee.reports.events.ReportsChartBuilder.AxisDescription;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.events.Activator;
import com.galroto.events.api.EventsClient;
import com.galroto.events.api.ReportingQueryBuilder;
import com.galroto.events.api.model.Activities;
import com.galroto.events.api.model.ActivityHelper;
import com.galroto.events.api.model.ActivitySummary;
import com.galroto.events.api.model.BuildSummary;
import com.galroto.events.api.model.CommitSummary;
import com.galroto.events.api.model.PathChange;
import com.galroto.events.api.model.SourceDisplayData;
import com.galroto.events.api.model.TestResults;
import com.galroto.events.api.model.WorkItemSummary;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.swt.graphics.RGB;

/**
 * Contains code to help create Events reports, including the base (abstract) Report class
 * and all common utility code.
 */
public abstract class ReportDefinition {

	/**
	 * Key passed up by each subclass constructor; getTitle falls back to it while no chart data
	 * exists.
	 */
	private String id;
	/**
	 * Cached chart description, null until a subclass's getChartData builds it;
	 * populateChartSeries then mutates this same instance, so results from a previous run are
	 * overwritten rather than copied.
	 */
	protected ChartData chartData;
	
	public ReportDefinition (String id) {
		this.id = id;
		
	}
	
	public String getId() {
		return this.id;
	}
	
	/**
	 * Goes through the overridable getChartData, so for every report subclass the first call here
	 * also builds and caches the chart data and returns its title; only a ReportDefinition whose
	 * getChartData yields null reports its id instead.
	 */
	public String getTitle() {
		String title = null;
		
		ChartData data = getChartData();
		if (data != null) {
			title = data.title;
		} else {
			title = getId();
		}
		
		return title;
	}
	
	public ChartData getChartData() {
		return chartData;
	}
	
	/**
	 * Title of the category (x) axis, or null when there is no chart data.
	 */
	public String getBaseTitle() {
		String title = null;
		
		ChartData data = getChartData();
		if (data != null) {
			title = data.xTitle;
		}
		
		return title;
	}
	
	/**
	 * Title of the first value axis; null when there is no chart data or no axes, so callers must
	 * handle a missing title.
	 */
	public String getPrimaryOrthogonalTitle() {
		String title = null;
		
		ChartData data = getChartData();
		if (data != null && data.yAxes != null && data.yAxes.length > 0) {
			title = data.yAxes[0].title;
		}
		
		return title;		
	}
	
	/**
	 * Runs the report's API queries and packs them into a ReportQueryResult whose queryResult
	 * shape is private to the subclass; its populateChartSeries and getActivities cast it back to
	 * that shape.
	 */
	public abstract ReportQueryResult getQueryResults (IReportHelper reportHelper) throws Exception;
	/**
	 * Fills the cached ChartData from a result of this report's own getQueryResults and returns
	 * it; passing another report's result breaks the unchecked casts the subclasses make.
	 */
	public abstract ChartData populateChartSeries(IReportHelper reportHelper, ReportQueryResult queryResults);
	
	/**
	 * Default drill-down returns null rather than an empty array; the build-versus-tests report
	 * calls this when no build matches, so callers must handle null.
	 */
	public ActivitySummary[] getActivities(ReportQueryResult reportResultObj, String base, String series) {
		return null;
	}
	
	/**
	 * Fixed palette for series indexes 0 to 4; any other index, such as a sixth change type or a
	 * negative value, leaves rgb null and the series gets no color.
	 */
	protected RGB getSeriesColor(int seriesIndex) {
		RGB rgb = null;
		
		//  Green
		//  Red
		//  Blue
		//  Orange
		//  Bright Blue (lighter)
		
		switch (seriesIndex) {
			case 0:
				rgb = new RGB(93,141,93);
				break;
			case 1:
				rgb = new RGB(250,94,93);
				break;
			case 2:
				rgb = new RGB(94,93,200);
				break;
			case 3:
				rgb = new RGB(250,141,93);
				break;
			case 4:
				rgb = new RGB(93,141,200);
				break;
		}
		
		return rgb;
	}
	
	/**
	 * Copies the helper's stacked and show-label flags onto every series in the collection,
	 * overwriting whatever they held; reports call it before building their duration series so
	 * those keep their own settings.
	 */
	protected void applyChartOptions(IReportHelper reportHelper, Collection<SeriesDescription> series) {
		boolean isStacked = reportHelper.isStacked();
		boolean isShowLabels = reportHelper.isShowLabels();
		
		for (SeriesDescription sd : series) {
			sd.showLabel = isShowLabels;
			sd.stacked = isStacked;
		}
	}
	
	/**
	 * Typed version of other getFilteredActivities function. Will return typed array or null.
	 * @param <T> The java type of the ActivitySummary class.
	 * @param activities All the activities from the activities endpoint query.
	 * @param clazz The java class of the ActivitySummary type (e.g. BuildSummary.class)
	 * @return An array of just the specified type, filtered by ignored sources.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends ActivitySummary> T[] getFilteredActivities (IReportHelper reportHelper, Activities activities, Class<T> clazz) {
		T[] result = null;
		
		if (activities != null) {
			// ActivityHelper picks the items of the requested class; the cast assumes the returned
			// array already has that runtime component type, and the array overload then applies
			// the source exclusions.
			ActivitySummary[] summaries = ActivityHelper.getActivitySummaries(activities.getItems(), clazz);
			result = getFilteredActivities(reportHelper, (T[])summaries, clazz);
		}
		
		return result;
	}
	
	/**
	 * Iterates over the given array of activity summaries and returns a new array with all activities that were not
	 * returned from any sources specified in the reportHelper argument.
	 * @param reportHelper If null or if no sources are excluded, the activities will be returned as-is.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends ActivitySummary> T[] getFilteredActivities (IReportHelper reportHelper, T[] activities, Class<T> clazz) {
		// Starts as the caller's own array, so with nothing excluded the caller gets back the same
		// instance, not a copy.
		T[] result = activities;
		
		// A null helper counts as having no excluded sources.
		Collection<String> excludedSources = reportHelper == null ? null : reportHelper.getExcludedSourceIds();
		if (activities != null && excludedSources != null && !excludedSources.isEmpty()) {
			List<T> includedActivities = new ArrayList<T>();
			
			// Membership is checked on the raw source id of each activity, so the excluded
			// collection must hold ids, not display names.
			for (T activity : activities) {
				String sourceId = activity.getSourceId();
				if (!excludedSources.contains(sourceId)) {
					includedActivities.add(activity);
				}
			}

			// Array.newInstance gives the result the runtime component type clazz, so callers that
			// hold it as BuildSummary[] or CommitSummary[] keep working; for example 5 builds, 2
			// from an excluded source, yield a new BuildSummary[3].
			result = (T[])Array.newInstance(clazz, includedActivities.size());
			includedActivities.toArray(result);
		}

		return result;
	}

	/**
	 * Iterates over the given collection of activity summaries and returns a new collection with all activities that were not
	 * returned from any sources specified in the reportHelper argument.
	 * @param reportHelper If null or if no sources are excluded, the activities will be returned as-is.
	 */
	public static <T extends ActivitySummary> Collection<T> getFilteredActivities (IReportHelper reportHelper, Collection<T> activities, Class<T> clazz) {
		// Same filtering as the array overload, but the filtered result is a new ArrayList while
		// the unfiltered case returns the caller's collection unchanged.
		Collection<T> result = activities;
		
		Collection<String> excludedSources = reportHelper == null ? null : reportHelper.getExcludedSourceIds();
		if (activities != null && excludedSources != null && !excludedSources.isEmpty()) {
			List<T> includedActivities = new ArrayList<T>();
			
			for (T activity : activities) {
				String sourceId = activity.getSourceId();
				if (!excludedSources.contains(sourceId)) {
					includedActivities.add(activity);
				}
			}
			
			result = includedActivities;
		}

		return result;
	}

	/**
	 * Averages over every build in every inner array together, skipping null inner arrays; for
	 * example {{10, 20}, {30}} gives 60 / 3 = 20.
	 */
	public static double getAverageBuildDuration(BuildSummary[][] builds) {
		double result = 0;
		double totalDuration = 0;
		int buildCount = 0;
		
		if (builds != null && builds.length > 0) {
			for (BuildSummary [] buildArr : builds) {
				if (buildArr != null) {
					buildCount += buildArr.length;
					for (BuildSummary build : buildArr) {
						totalDuration += build.getDuration();
					}
				}
			}
		}
		
		// With no builds the result stays 0, avoiding a 0/0 division that would give NaN.
		if (buildCount > 0) {
			result = totalDuration / buildCount;
		}
		
		return result;
	}
	
	/**
	 * Chart description shared with the chart builder: x axis title and labels plus value axes,
	 * each axis carrying its own series array.
	 */
	public static class ChartData {
		public String title;
		public String xTitle;
		public String[] xSeries;
		public AxisDescription[] yAxes;
	}
	
	/**
	 * Bundles what a report fetched: queryResult holds the report-specific structure and
	 * sourceDisplayData the per-source display data merged from the API responses.
	 */
	public static class ReportQueryResult {
		public Map<String,SourceDisplayData> sourceDisplayData;
		public Object queryResult;
	}
	
	/**
	 * Counts successful and failed builds per time bucket on the first axis and plots their
	 * average duration on the second.
	 */
	public static class BuildsOverTimeReport extends ReportDefinition {

		public BuildsOverTimeReport() {
			super("buildsovertime");
			
		}
		
		/**
		 * Axis order matters: populateChartSeries puts build counts on index 0 and durations on
		 * index 1.
		 */
		public ChartData getChartData() {
			if (chartData == null) {
				ChartData cd = new ChartData();
				
				cd.title = "Builds over time";
				cd.xTitle = "Date";

				List<AxisDescription> axes = new ArrayList<AxisDescription>();
				AxisDescription axis = new AxisDescription();
				axis.title = "Build Count";
				axes.add(axis);
				
				axis = new AxisDescription();
				axis.title = "Duration";
				axes.add(axis);				
				
				AxisDescription[] axesArr = new AxisDescription[axes.size()];
				axes.toArray(axesArr);
				
				cd.yAxes = axesArr;
				
				this.chartData = cd;
			}
			
			return super.getChartData();
		}

		/**
		 * Two queries that differ only in status_type; index 0 is SUCCESS and index 1 is FAILURE,
		 * and that order becomes the slot index in each date's array.
		 */
		private String [] getQueries(IReportHelper reportHelper) {
			ReportingQueryBuilder qBuilder = null;
			
			String timeSeriesUnit = reportHelper.getTimeSeriesUnit();

			String [] projectIds = reportHelper.getProjectIds();
			
			qBuilder = ReportingQueryBuilder.Create().
					inProject(projectIds).
					restrictTo("builds").
					fieldContains("status_type", new Object[] {"SUCCESS"});
			qBuilder = reportHelper.addTimeSpanCommands(qBuilder);
			// Groups results into time buckets of one helper-chosen unit, so the response comes
			// back as grouped items keyed by bucket start.
			qBuilder = qBuilder.returnTimeSeries("1." + timeSeriesUnit);
			String ortho1 = qBuilder.build();

			qBuilder = ReportingQueryBuilder.Create().
					inProject(projectIds).
					restrictTo("builds").
					fieldContains("status_type", new Object[] {"FAILURE"});
			qBuilder = reportHelper.addTimeSpanCommands(qBuilder);
			qBuilder = qBuilder.returnTimeSeries("1." + timeSeriesUnit);
			String ortho2 = qBuilder.build();

			
			return new String [] {ortho1, ortho2};
		}


		@Override
		public ReportQueryResult getQueryResults(IReportHelper reportHelper) throws Exception {
			// Result is a TreeMap keyed by date text, so the x categories come out in string
			// order.
			ReportQueryResult rqr = new ReportQueryResult();
			// Maps date -> success build nodes/ fail build nodes
			Map<String,BuildSummary[][]> result = new TreeMap<String,BuildSummary[][]>();
			
			String [] queries = getQueries(reportHelper);
			int seriesCount = queries.length;
			Map<String,SourceDisplayData> eventSources = new HashMap<String,SourceDisplayData>();
			
			// One API call per query; seriesIndex is the slot each date's array receives.
			for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++) {
				Activities activities = reportHelper.getApiClient().getActivities(queries[seriesIndex]);
				Map<Object,ActivitySummary[]> qResults = activities.getGroupedItems();
				
				for (Map.Entry<Object, ActivitySummary[]> entry : qResults.entrySet()) {
					// Everything from the first space on is dropped, so buckets whose keys share
					// the part before the space, such as several hours of one day, land under one
					// date.
					String date = entry.getKey() == null ? null : entry.getKey().toString();
					int spaceIndex = date.indexOf(" ");
					if (spaceIndex > 0) {
						date = date.substring(0, spaceIndex);
					}
					
					// Always create at least an empty array for each series
					List<BuildSummary> builds = new ArrayList<BuildSummary>();
					// Only BuildSummary items are kept; other activity types in a bucket are
					// ignored.
					for (ActivitySummary as : entry.getValue()) {
						if (as instanceof BuildSummary) {
							BuildSummary cs = (BuildSummary)as;
							builds.add(cs);
						}
					}

					// An empty array rather than null, so later length checks need no null test.
					BuildSummary[] buildArray = null;
					if (builds.size() > 0) {
						buildArray = new BuildSummary[builds.size()];
						builds.toArray(buildArray);
					} else {
						buildArray = new BuildSummary[0];
					}
					
					// Look up date in result map
					BuildSummary[][] catArrays = null;
					// The first bucket for a date creates an array with one null slot per query;
					// later buckets and queries reuse it.
					if (result.containsKey(date)) {
						catArrays = result.get(date);
					} else {
						// Sized by the number of queries, so each date holds exactly one slot per
						// series.
						catArrays = new BuildSummary[seriesCount][];
						result.put(date, catArrays);
					}
					
					// A filled slot means an earlier bucket of the same date, so its builds are
					// put in front of the new ones; for example 2 earlier builds plus 3 new ones
					// give a slot of 5 in arrival order.
					if (catArrays[seriesIndex] != null) {
						// join the builds of the same day (e.g. of its hours)
						builds.addAll(0, Arrays.asList(catArrays[seriesIndex]));
						buildArray = builds.toArray(new BuildSummary[builds.size()]);
					}
					catArrays[seriesIndex] = buildArray;
				}
				
				// Source data from both queries is merged into one map; a later response
				// overwrites an earlier entry with the same key.
				if (activities.getSourceDisplayData() != null) {
					for (Map.Entry<String, SourceDisplayData> entry : activities.getSourceDisplayData().entrySet()) {
						eventSources.put(entry.getKey(), entry.getValue());
					}
				}
			}
			
			// Post process the data a bit to fix missing data.
			for (String category : result.keySet()) {
				// A date that appeared in only one query has a null slot for the other; filling it
				// with an empty array lets populateChartSeries read both slots and their lengths
				// without null checks.
				BuildSummary[][] test = result.get(category);
				for (int testInd = 0; testInd < seriesCount; testInd++) {
					if (test[testInd] == null) {
						test[testInd] = new BuildSummary[0];
					}
				}
			}
			
			rqr.queryResult = result;
			rqr.sourceDisplayData = eventSources;
			
			return rqr;
		}
		
		/**
		 * Turns the date map into count and duration series, applying source exclusions now so the
		 * stored query result stays unfiltered.
		 */
		public ChartData populateChartSeries(IReportHelper reportHelper, ReportQueryResult queryResults) {
			Object resultObj = queryResults.queryResult;
			boolean isCluster = reportHelper.isCluster();
			boolean isStacked = reportHelper.isStacked();
			
			ChartData cd = getChartData();
			// Unchecked cast that depends on getQueryResults having stored a date to two-slot
			// array map.
			Map<String,BuildSummary[][]> report1Data = (Map<String,BuildSummary[][]>)resultObj;
			Set<String> keySet = report1Data.keySet();
			// Copying the TreeMap keys fixes the category order; catIndex below is the position in
			// this array.
			String [] xSeries = new String[keySet.size()];
			keySet.toArray(xSeries);
			
			
			cd.xSeries = xSeries;

			List<SeriesDescription> ySeries = new ArrayList<SeriesDescription>();
			
			// The first array holds success counts when clustered and the combined total
			// otherwise; the failure array exists only in clustered mode.
			double [] ySeries1 = new double[xSeries.length];
			double [] ySeries2 = null;
			
			double [] durationSeries = new double[xSeries.length];
			
			if (isCluster) {
				ySeries2 = new double[xSeries.length];
			}
			
			for (int catIndex = 0; catIndex < xSeries.length; catIndex++) {
				String category = xSeries[catIndex];
				// Both slots are read, so each date must hold at least two arrays, which the
				// post-processing step in getQueryResults guarantees.
				BuildSummary[] builds1 = getFilteredActivities(reportHelper, report1Data.get(category)[0], BuildSummary.class);
				BuildSummary[] builds2 = getFilteredActivities(reportHelper, report1Data.get(category)[1], BuildSummary.class);
	
				// For example 4 successful and 1 failed build on a date give bars of 4 and 1 when
				// clustered, or a single bar of 5 otherwise.
				if (isCluster) {
					ySeries1[catIndex] = builds1.length;
					ySeries2[catIndex] = builds2.length;
				} else {
					// Sum
					ySeries1[catIndex] = builds1.length + builds2.length;
				}
				
				// Average over successes and failures together; builds lasting 10, 20 and 30 give
				// 20 for that date.
				durationSeries[catIndex] = getAverageBuildDuration(new BuildSummary[][] {builds1, builds2});
			}

			// Success
			SeriesDescription s = new SeriesDescription();
			// Success uses palette index 0 and Fail index 1, matching the slot order of the
			// queries.
			s.color = getSeriesColor(0);
			s.data = ySeries1;
			s.id = "Success";
			ySeries.add(s);
			
			if (isCluster) {
				// Fail
				s = new SeriesDescription();
				s.color = getSeriesColor(1);
				s.data = ySeries2;
				s.id = "Fail";
				ySeries.add(s);
			}
			
			// Only the count series receive the helper options; the duration series is built
			// afterwards with its own settings.
			applyChartOptions(reportHelper, ySeries);
			
			// Relies on the axis order set up in getChartData: counts on the first axis.
			AxisDescription axis = cd.yAxes[0];
			SeriesDescription[] sArr = new SeriesDescription[ySeries.size()];
			ySeries.toArray(sArr);
			axis.series = sArr;
			
			
			// Duration series for the second axis; labels are always off while stacking still
			// follows the helper.
			s = new SeriesDescription();
			s.color = new RGB(93,141,93);
			s.data = durationSeries;
			s.id = "duration";
			s.stacked = isStacked;
			s.showLabel = false;
			
			
			axis = cd.yAxes[1];
			axis.series = new SeriesDescription[] {s};
			
			return cd;
		}


		/**
		 * Drill-down for one date: base is the date key and series selects "Success" (first slot)
		 * or "Fail" (second slot), compared case-insensitively; these arrays are the stored,
		 * unfiltered ones.
		 */
		@Override
		public ActivitySummary[] getActivities(ReportQueryResult reportResultObj, String base, String series) {
			Object data = reportResultObj.queryResult;
			
			List<ActivitySummary> resultList = new ArrayList<ActivitySummary>();
			
			// Maps date -> "success" build nodes/ "failed" build nodes
			@SuppressWarnings("unchecked")
			Map<String, BuildSummary[][]> reportData = (TreeMap<String, BuildSummary[][]>)data;
			
			BuildSummary[][] builds = reportData.get(base);
			// An unknown date leaves the list empty, so the caller gets a zero-length array.
			if (builds != null) {
				//  Show builds based on index of series: success = index 0, failed = index 1
				if ((builds.length > 0 && series == null) || series.equalsIgnoreCase("Success")) {
					for (BuildSummary build : builds[0]) {
						resultList.add(build);
					}
				}
				if ((builds.length > 1 && series == null) || series.equalsIgnoreCase("Fail")) {
					for (BuildSummary build : builds[1]) {
						resultList.add(build);
					}
				}
			}
			
			ActivitySummary[] result = new ActivitySummary[resultList.size()];
			resultList.toArray(result);
			
			return result;
		}

	}
	
	/**
	 * One category per build, plotting its test counts on the first axis and its duration on the
	 * second.
	 */
	public static class BuildsVsTestsReport extends ReportDefinition {

		public BuildsVsTestsReport() {
			super("testsovertime");
		}
		
		/**
		 * Axis order matters: test counts go on index 0 and build duration on index 1.
		 */
		public ChartData getChartData() {
			if (chartData == null) {
				ChartData cd = new ChartData();
				
				cd.title = "Tests over Time";
				cd.xTitle = "Build";

				List<AxisDescription> axes = new ArrayList<AxisDescription>();
				AxisDescription axis = new AxisDescription();
				axis.title = "Test Count";
				axes.add(axis);
				
				axis = new AxisDescription();
				axis.title = "Duration";
				axes.add(axis);

				AxisDescription[] axesArr = new AxisDescription[axes.size()];
				axes.toArray(axesArr);
				
				cd.yAxes = axesArr;
				
				this.chartData = cd;
			}
			
			return super.getChartData();
		}

		/**
		 * A single ungrouped query of builds sorted on created_at, so one category is produced per
		 * returned build.
		 */
		private String [] getQueries(IReportHelper reportHelper) {
			ReportingQueryBuilder qBuilder = null;
			
			String [] projectIds = reportHelper.getProjectIds();
			
			qBuilder = ReportingQueryBuilder.Create().
					inProject(projectIds).
					restrictTo("builds");
			qBuilder = reportHelper.addTimeSpanCommands(qBuilder);
			qBuilder = qBuilder.sortBy("created_at", true);
			String ortho1 = qBuilder.build();

			
			return new String [] {ortho1};
		}

		@Override
		public ReportQueryResult getQueryResults(IReportHelper reportHelper) throws Exception {
			ReportQueryResult rqr = new ReportQueryResult();

			String query = getQueries(reportHelper)[0];
			
			Activities activities = reportHelper.getApiClient().getActivities(query);
			
			// Stores the raw Activities response; populateChartSeries and getActivities extract
			// the builds from it later.
			rqr.queryResult = activities;
			rqr.sourceDisplayData = activities.getSourceDisplayData();
			
			
			return rqr;
		}
		
		public ChartData populateChartSeries(IReportHelper reportHelper, ReportQueryResult queryResults) {
			boolean isCluster = reportHelper.isCluster();
			boolean isStacked = reportHelper.isStacked();
			
			ChartData cd = getChartData();
			
			BuildSummary[] builds = null;
			Object resultObj = queryResults.queryResult;
			// Accepts either the Activities stored by getQueryResults or a plain BuildSummary
			// array.
			if (resultObj instanceof Activities) {
				builds = getFilteredActivities(reportHelper,(Activities)resultObj, BuildSummary.class);
			} else {
				builds = getFilteredActivities(reportHelper, (BuildSummary[])resultObj, BuildSummary.class);
			}
			// The series arrays and x labels are sized from the filtered build count, so excluded
			// builds leave no gaps.
			int buildCount = builds.length;
			String [] xSeries = new String[builds.length];
			
			
			SeriesDescription sAll = null;
			SeriesDescription sPassed = null;
			SeriesDescription sFailed = null;
			SeriesDescription sIgnored = null;
			SeriesDescription s = null;
			
			
			
			// Clustered mode needs three series (passed, failed, ignored) while the other mode
			// needs one total, so only the needed descriptions are created.
			if (isCluster) {
				// Passed
				sPassed = new SeriesDescription();
				sPassed.id = "Passed";
				sPassed.color = getSeriesColor(0);
				sPassed.data = new double[buildCount];
				
				// Failed
				sFailed = new SeriesDescription();
				sFailed.id = "Failed";
				sFailed.color = getSeriesColor(1);
				sFailed.data = new double[buildCount];

				// Ignored
				sIgnored = new SeriesDescription();
				sIgnored.id = "Ignored";
				sIgnored.color = getSeriesColor(2);
				sIgnored.data = new double[buildCount];
				
				
			} else {
				sAll = new SeriesDescription();
				sAll.id = "All";
				sAll.data = new double[buildCount];
				sAll.color = new RGB(93,141,93);
			}
			
			

			double [] durationSeries = new double[xSeries.length];
			
			int index = 0;
			for (BuildSummary build : builds) {
				// Labels are build remote ids in query order; two builds with the same id both
				// appear as separate categories.
				xSeries[index] = build.getRemoteId();

				TestResults testResults = build.getTestResults();
				if (isCluster) {
					// A build without test results counts as 0 in every series; for example 8
					// passed, 1 failed and 2 ignored give bars of 8, 1 and 2, or 11 in the total
					// series.
					sPassed.data[index] = testResults == null ? 0 : testResults.getPassedCount();
					sFailed.data[index] = testResults == null ? 0 : testResults.getFailedCount();
					sIgnored.data[index] = testResults == null ? 0 : testResults.getIgnoredCount();
				} else {
					sAll.data[index] = testResults == null ? 0 : testResults.getPassedCount() + testResults.getFailedCount() + testResults.getIgnoredCount();
				}

				
				
				// Each build's own duration, not an average.
				durationSeries[index] = build.getDuration();
				
				index++;
			}

			SeriesDescription[] seriesArr;
			if (isCluster) {
				seriesArr= new SeriesDescription[] {sPassed, sFailed, sIgnored};
			} else {
				seriesArr= new SeriesDescription[] {sAll};
			}
			// The options are applied only to the test-count series; the duration series keeps its
			// own stacked and label values.
			applyChartOptions(reportHelper, Arrays.<SeriesDescription>asList(seriesArr));
			
			cd.xSeries = xSeries;

			AxisDescription axis = cd.yAxes[0];
			axis.series = seriesArr;
			
			s = new SeriesDescription();
			s.color = new RGB(93,141,93);
			s.data = durationSeries;
			s.id = "duration";
			s.stacked = isStacked;
			s.showLabel = false;

			axis = cd.yAxes[1];
			axis.series = new SeriesDescription[] {s};

			return cd;
		}

		/**
		 * Drill-down for one build: base is a remote id and series is not consulted; only the
		 * first build with that id is returned.
		 */
		@Override
		public ActivitySummary[] getActivities(ReportQueryResult reportResultObj, String base, String series) {
			Object data = reportResultObj.queryResult;

			
			BuildSummary[] builds = null;
			if (data instanceof Activities) {
				// Builds are extracted again from the stored response, without the source
				// exclusions applied in populateChartSeries.
				builds = (BuildSummary[])ActivityHelper.getActivitySummaries(((Activities)data).getItems(), BuildSummary.class);
			} else if (data instanceof BuildSummary[]) {
				builds = (BuildSummary[])data;
			}
			
			if (builds != null) {
				BuildSummary build = null;
				for (BuildSummary b : builds) {
					if (base.equals(b.getRemoteId())) {
						build = b;
						break;
					}
				}
				
				if (build != null) {
					return new ActivitySummary[] {build};
				}
			}
			
			// No matching build falls through to the base method, which returns null.
			return super.getActivities(reportResultObj, base, series);
		}

	}
	
	/**
	 * Counts settled commits per committer, split into reviewed and not reviewed, across the
	 * helper's time span.
	 */
	public static class CommitsVsUsersReport extends ReportDefinition {

		public CommitsVsUsersReport() {
			super("commitsbyuser");
		}
		
		/**
		 * A single value axis, so populateChartSeries uses only index 0.
		 */
		public ChartData getChartData() {
			if (chartData == null) {
				ChartData cd = new ChartData();
				
				cd.title = "Commits by User";
				cd.xTitle = "Committer";

				List<AxisDescription> axes = new ArrayList<AxisDescription>();
				AxisDescription axis = new AxisDescription();
				axis.title = "Commit Count";
				axes.add(axis);
				
				AxisDescription[] axesArr = new AxisDescription[axes.size()];
				axes.toArray(axesArr);
				
				cd.yAxes = axesArr;
				
				this.chartData = cd;
			}
			
			return super.getChartData();
		}

		/**
		 * Both queries keep settled commits and group them by created_by; the first needs at least
		 * one review and the second none, which is what index 0 and index 1 mean in
		 * getQueryResults.
		 */
		private String [] getQueries(IReportHelper reportHelper) {
			ReportingQueryBuilder qBuilder = null;
			
			String [] projectIds = reportHelper.getProjectIds();
			
			qBuilder = ReportingQueryBuilder.Create().inProject(projectIds).restrictTo("commits").fieldContains("settled", new Object[] {true});
			qBuilder = qBuilder.hasAny("reviews");
			qBuilder = reportHelper.addTimeSpanCommands(qBuilder);
			qBuilder = qBuilder.returnGroupByField("created_by");
			
			String ortho1 = qBuilder.build();

			qBuilder = ReportingQueryBuilder.Create().inProject(projectIds).restrictTo("commits").fieldContains("settled", new Object[] {true});
			qBuilder = qBuilder.hasNone("reviews");
			qBuilder = reportHelper.addTimeSpanCommands(qBuilder);
			qBuilder = qBuilder.returnGroupByField("created_by");
			String ortho2 = qBuilder.build();

			
			return new String [] {ortho1, ortho2};
		}


		/* (non-Javadoc)
		 * @see com.galroto.ee.reports.events.ReportDefinition#getQueryResults(com.galroto.ee.reports.events.IReportHelper)
		 */
		@Override
		public ReportQueryResult getQueryResults(IReportHelper reportHelper) throws Exception {
			// Result maps user key to an ordered map of series title to commits, with users in
			// TreeMap (string) order.
			ReportQueryResult rqr = new ReportQueryResult();
			
			// User Id  ->  (Reviewed/Non-reviewed/etc) -> Commit List
			Map<String,Map<String,CommitSummary[]>> result = new TreeMap<String,Map<String,CommitSummary[]>>();
			
			Map<String,SourceDisplayData> eventSources = new HashMap<String,SourceDisplayData>();
			
			String [] queries = getQueries(reportHelper);
			
			int seriesCount = queries.length;
			
			// seriesCount corresponds to the query index.  in this case, index 0 is reviewed, index 1 is non-reviewed 
			for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++) {
				// Each response is read as grouped items, one entry per created_by value.
				Activities activities = reportHelper.getApiClient().getActivities(queries[seriesIndex]);
				Map<Object,ActivitySummary[]> qResults = activities.getGroupedItems();
				
				for (Map.Entry<Object, ActivitySummary[]> entry : qResults.entrySet()) {
					String user = entry.getKey() == null ? null : entry.getKey().toString();
					if (Activator.isNullOrEmpty(user)) {
						user = "nobody";
					} else {
						
						// Always create at least an empty array for each series
						List<CommitSummary> commits = new ArrayList<CommitSummary>(); 
						// Only CommitSummary items are collected.
						for (ActivitySummary as : entry.getValue()) {
							if (as instanceof CommitSummary) {
								CommitSummary cs = (CommitSummary)as;
								commits.add(cs);
							}
						}

						CommitSummary[] commitArray = null;
						if (commits.size() > 0) {
							commitArray = new CommitSummary[commits.size()];
							commits.toArray(commitArray);
						} else {
							commitArray = new CommitSummary[0];
						}
						
						// Look up userId in result map
						Map<String,CommitSummary[]> catArrays = null;
						// A new user gets both series preset to empty arrays in the order Reviewed
						// then Not Reviewed; that insertion order later drives series order and
						// colors.
						if (result.containsKey(user)) {
							catArrays = result.get(user);
						} else {
							catArrays = new LinkedHashMap<String,CommitSummary[]>();
							catArrays.put("Reviewed", new CommitSummary[0]);
							catArrays.put("Not Reviewed", new CommitSummary[0]);
							result.put(user, catArrays);
						}
						
						// Index 0 is "Reviewed" and any other index "Not Reviewed"; put replaces
						// the slot's previous array instead of appending to it.
						String seriesTitle = seriesIndex == 0 ? "Reviewed" : "Not Reviewed";
						catArrays.put(seriesTitle, commitArray);
					}
				}
				
				// Source display data from both queries is merged; later entries with the same key
				// win.
				if (activities.getSourceDisplayData() != null) {
					for (Map.Entry<String, SourceDisplayData> entry : activities.getSourceDisplayData().entrySet()) {
						eventSources.put(entry.getKey(), entry.getValue());
					}
				}
			}
			
			// Post process the data a bit to fill in missing data.
			for (String category : result.keySet()) {
				// Makes sure each of the titles for the queries run has an array, so
				// populateChartSeries and getActivities never meet a missing key.
				Map<String,CommitSummary[]> test = result.get(category);
				
				for (int testInd = 0; testInd < seriesCount; testInd++) {
					String seriesTitle = testInd == 0 ? "Reviewed" : "Not Reviewed";
					if (!test.containsKey(seriesTitle)) {
						test.put(seriesTitle, new CommitSummary[0]);
					}
				}
			}
			
			rqr.queryResult = result;
			rqr.sourceDisplayData = eventSources;
			
			return rqr;
		}
		
		/**
		 * Turns the user map into count series, one per review state when clustered or a single
		 * combined series otherwise.
		 */
		@Override
		public ChartData populateChartSeries(IReportHelper reportHelper,
				ReportQueryResult queryResults) {
			Object resultObj = queryResults.queryResult;
			boolean isCluster = reportHelper.isCluster();
			ChartData cd = getChartData();
			
			// Unchecked cast relying on the user to series to commits shape from getQueryResults.
			Map<String,Map<String,CommitSummary[]>> report1Data = (Map<String,Map<String,CommitSummary[]>>)resultObj;
			
			Set<String> keySet = report1Data.keySet();
			
			// Category labels are the user keys in the map's sorted order.
			String [] xSeries = new String[keySet.size()];
			keySet.toArray(xSeries);
			
			cd.xSeries = xSeries;

			// Series id to per-category counts; LinkedHashMap keeps first-seen order, which fixes
			// each series's palette index.
			Map<String,double[]> orthoSeries = new LinkedHashMap<String,double[]>();
			
			for (int catIndex = 0; catIndex < xSeries.length; catIndex++) {
				String category = xSeries[catIndex];
				Map<String, CommitSummary[]> series = report1Data.get(category);
				
				boolean firstSeriesPass = true;
				String firstSeriesId = null;
				for (Map.Entry<String, CommitSummary[]> entry : series.entrySet()) {
					double[] seriesArray = null;
					
					// Source exclusions are applied per inner array at chart time.
					CommitSummary[] commits = getFilteredActivities(reportHelper, entry.getValue(), CommitSummary.class);
					
					// Clustered: each inner key becomes its own series, created when first seen
					// and reused for later users.
					if (isCluster) {
						// Create a separate series for each entry in the given series (e.g. for reviewed and non-reviewed)
						
						if (!orthoSeries.containsKey(entry.getKey())) {
							seriesArray = new double[xSeries.length];
							orthoSeries.put(entry.getKey(), seriesArray);
						} else {
							seriesArray = orthoSeries.get(entry.getKey());
						}
						
						seriesArray[catIndex] = commits.length;
					} else {
						// Combined mode names the single series after the first inner key, which
						// is "Reviewed" given the preset order, and folds the other keys into it.
						if (firstSeriesPass) {
							firstSeriesId = entry.getKey();
							if (!orthoSeries.containsKey(firstSeriesId)) {
								seriesArray = new double[xSeries.length];
								orthoSeries.put(firstSeriesId, seriesArray);
							}
						}
						
						// A new array is only created on the first pass of the first category, so
						// every other pass looks the array up by the first key.
						if (seriesArray == null) {
							seriesArray = orthoSeries.get(firstSeriesId);
						}
						
						// The first key assigns and the rest add; for example 3 reviewed and 2 not
						// reviewed commits give 5 in the combined series for that user.
						if (firstSeriesPass) {
							firstSeriesPass = false;
							seriesArray[catIndex] = commits.length;
						} else {
							// Allow aggregation over all series
							seriesArray[catIndex] += commits.length;
						}
					}
				}
				
			}
			
			List<SeriesDescription> ySeries = new ArrayList<SeriesDescription>();
			int index = 0;
			
			// Colors follow series order, so clustered mode gets palette indexes 0 and 1.
			for (Map.Entry<String, double[]> entry : orthoSeries.entrySet()) {
				RGB rgb = getSeriesColor(index);
				
				SeriesDescription s = new SeriesDescription();
				s.color = rgb;
				s.data = entry.getValue();
				s.id = entry.getKey();
				
				ySeries.add(s);
				
				index++;
			}
			
			applyChartOptions(reportHelper, ySeries);
			
			AxisDescription axis = cd.yAxes[0];
			SeriesDescription[] sArr = new SeriesDescription[ySeries.size()];
			ySeries.toArray(sArr);
			axis.series = sArr;
			
			return cd;
		}

		/**
		 * Drill-down for one user: base is the user key, a null series returns both review states,
		 * and otherwise only the inner key equal to series is returned.
		 */
		@Override
		public ActivitySummary[] getActivities(ReportQueryResult reportResultObj, String base, String series) {
			Object data = reportResultObj.queryResult;
			
			@SuppressWarnings("unchecked")
			Map<String, Map<String, CommitSummary[]>> reportData = (Map<String, Map<String,CommitSummary[]>>)data;
			
			List<ActivitySummary> resultList = new ArrayList<ActivitySummary>();

			// An unknown user yields an empty array, not null.
			if (reportData.containsKey(base)) {
				Map<String, CommitSummary[]> seriesData = reportData.get(base);
				for (Map.Entry<String, CommitSummary[]> entry : seriesData.entrySet()) {
					if (series == null || series.equals(entry.getKey())) {
						for (CommitSummary commit : entry.getValue()) {
							resultList.add(commit);
						}
					}
				}
			}
			
			ActivitySummary[] result = new ActivitySummary[resultList.size()];
			resultList.toArray(result);
			
			return result;
		}
		
		
	} // CommitsVsUsersReport
	
	/**
	 * Same reviewed versus not reviewed commit counts as the per-user report, but grouped by
	 * source and labelled by each source's display name.
	 */
	public static class CommitsVsSourcesReport extends ReportDefinition {

		public CommitsVsSourcesReport() {
			super("commitsvssources");
		}
		
		public ChartData getChartData() {
			if (chartData == null) {
				ChartData cd = new ChartData();
				
				cd.title = "Commits by Source";
				cd.xTitle = "Source";

				List<AxisDescription> axes = new ArrayList<AxisDescription>();
				AxisDescription axis = new AxisDescription();
				axis.title = "Commit Count";
				axes.add(axis);
				
				AxisDescription[] axesArr = new AxisDescription[axes.size()];
				axes.toArray(axesArr);
				
				cd.yAxes = axesArr;
				
				this.chartData = cd;
			}
			
			return super.getChartData();
		}

		/**
		 * Same two queries as the per-user report, but grouped by source_id.
		 */
		private String [] getQueries(IReportHelper reportHelper) {
			ReportingQueryBuilder qBuilder = null;
			
			String [] projectIds = reportHelper.getProjectIds();
			
			qBuilder = ReportingQueryBuilder.Create().inProject(projectIds).restrictTo("commits").fieldContains("settled", new Object[] {true});
			qBuilder = qBuilder.hasAny("reviews");
			qBuilder = reportHelper.addTimeSpanCommands(qBuilder);
			qBuilder = qBuilder.returnGroupByField("source_id");
			
			String ortho1 = qBuilder.build();

			qBuilder = ReportingQueryBuilder.Create().inProject(projectIds).restrictTo("commits").fieldContains("settled", new Object[] {true});
			qBuilder = qBuilder.hasNone("reviews");
			qBuilder = reportHelper.addTimeSpanCommands(qBuilder);
			qBuilder = qBuilder.returnGroupByField("source_id");
			String ortho2 = qBuilder.build();

			
			return new String [] {ortho1, ortho2};
		}

		/* (non-Javadoc)
		 * @see com.galroto.ee.reports.events.ReportDefinition#getQueryResults(com.galroto.ee.reports.events.IReportHelper)
		 * 
		 * Return map of source title -> reviewed/not-reviewed -> commits
		 */
		@Override
		public ReportQueryResult getQueryResults(IReportHelper reportHelper) throws Exception {
			// Keys are source display titles in TreeMap order, each mapping to an ordered reviewed
			// and not reviewed map.
			ReportQueryResult rqr = new ReportQueryResult();
			
			// Source title  ->  (Reviewed/Non-reviewed/etc) -> Commit List
			Map<String,Map<String,CommitSummary[]>> result = new TreeMap<String,Map<String,CommitSummary[]>>();
			
			Map<String,SourceDisplayData> eventSources = new HashMap<String,SourceDisplayData>();
			
			String [] queries = getQueries(reportHelper);
			
			int seriesCount = queries.length;
			
			// seriesCount corresponds to the query index.  in this case, index 0 is reviewed, index 1 is non-reviewed 
			for (int seriesIndex = 0; seriesIndex < seriesCount; seriesIndex++) {
				Activities activities = reportHelper.getApiClient().getActivities(queries[seriesIndex]);
				
				Map<Object,ActivitySummary[]> qResults = activities.getGroupedItems();
				// Display data from this same response is used to turn source ids into names.
				Map<String,SourceDisplayData> sourceInfo = activities.getSourceDisplayData();
				
				for (Map.Entry<Object, ActivitySummary[]> entry : qResults.entrySet()) {
					String sourceId = entry.getKey() == null ? null : entry.getKey().toString();
					
					// Falls back to the raw id when the response has no display data for it; two
					// ids with the same display name share one category.
					String sourceTitle = sourceId;
					if (sourceInfo != null && sourceInfo.containsKey(sourceId)) {
						SourceDisplayData sdd = sourceInfo.get(sourceId);
						sourceTitle = sdd.getName();
					}
					
					// Always create at least an empty array for each series
					List<CommitSummary> commits = new ArrayList<CommitSummary>(); 
					for (ActivitySummary as : entry.getValue()) {
						if (as instanceof CommitSummary) {
							CommitSummary cs = (CommitSummary)as;
							commits.add(cs);
						}
					}

					// Empty array rather than null keeps later length and iteration code free of
					// null checks.
					CommitSummary[] commitArray = null;
					if (commits.size() > 0) {
						commitArray = new CommitSummary[commits.size()];
						commits.toArray(commitArray);
					} else {
						commitArray = new CommitSummary[0];
					}
					
					// Look up source title in result map
					Map<String,CommitSummary[]> catArrays = null;
					// A new source title gets Reviewed then Not Reviewed preset to empty arrays,
					// fixing series order and colors.
					if (result.containsKey(sourceTitle)) {
						catArrays = result.get(sourceTitle);
					} else {
						catArrays = new LinkedHashMap<String,CommitSummary[]>();
						catArrays.put("Reviewed", new CommitSummary[0]);
						catArrays.put("Not Reviewed", new CommitSummary[0]);
						result.put(sourceTitle, catArrays);
					}
					
					// Query index 0 fills "Reviewed", any other index fills "Not Reviewed",
					// replacing the slot's array.
					String seriesTitle = seriesIndex == 0 ? "Reviewed" : "Not Reviewed";
					catArrays.put(seriesTitle, commitArray);
				}
				
				// Display data from both queries is merged into the data handed back with the
				// result.
				if (activities.getSourceDisplayData() != null) {
					for (Map.Entry<String, SourceDisplayData> entry : activities.getSourceDisplayData().entrySet()) {
						eventSources.put(entry.getKey(), entry.getValue());
					}
				}
			}
			
			// Post process the data a bit to fill in missing data.
			for (String category : result.keySet()) {
				// Ensures each title for the queries run is present before the map is handed back.
				Map<String,CommitSummary[]> test = result.get(category);
				
				for (int testInd = 0; testInd < seriesCount; testInd++) {
					String seriesTitle = testInd == 0 ? "Reviewed" : "Not Reviewed";
					if (!test.containsKey(seriesTitle)) {
						test.put(seriesTitle, new CommitSummary[0]);
					}
				}
			}
			
			rqr.queryResult = result;
			rqr.sourceDisplayData = eventSources;
			
			return rqr;
		}
		
		/**
		 * Same series construction as the per-user report, with sources as categories.
		 */
		@Override
		public ChartData populateChartSeries(IReportHelper reportHelper,
				ReportQueryResult queryResults) {
			Object resultObj = queryResults.queryResult;
			boolean isCluster = reportHelper.isCluster();
			ChartData cd = getChartData();
			
			// Unchecked cast relying on the source title to series to commits shape from
			// getQueryResults.
			Map<String,Map<String,CommitSummary[]>> report1Data = (Map<String,Map<String,CommitSummary[]>>)resultObj;
			
			Set<String> keySet = report1Data.keySet();
			
			String [] xSeries = new String[keySet.size()];
			keySet.toArray(xSeries);
			
			cd.xSeries = xSeries;

			// Series id to counts per source, kept in first-seen order for colors.
			Map<String,double[]> orthoSeries = new LinkedHashMap<String,double[]>();
			
			for (int catIndex = 0; catIndex < xSeries.length; catIndex++) {
				String category = xSeries[catIndex];
				Map<String, CommitSummary[]> series = report1Data.get(category);
				
				boolean firstSeriesPass = true;
				String firstSeriesId = null;
				for (Map.Entry<String, CommitSummary[]> entry : series.entrySet()) {
					double[] seriesArray = null;
					
					// Source exclusions are applied here, per inner array, rather than in the
					// stored result.
					CommitSummary[] commits = getFilteredActivities(reportHelper, entry.getValue(), CommitSummary.class);
					
					
					// Clustered mode gives each review state its own series.
					if (isCluster) {
						// Create a separate series for each entry in the given series (e.g. for reviewed and non-reviewed)

						if (!orthoSeries.containsKey(entry.getKey())) {
							seriesArray = new double[xSeries.length];
							orthoSeries.put(entry.getKey(), seriesArray);
						} else {
							seriesArray = orthoSeries.get(entry.getKey());
						}
						
						seriesArray[catIndex] = commits.length;
					} else {
						// Combined mode creates a single series named after the first inner key
						// and sums the remaining keys into it.
						if (firstSeriesPass) {
							firstSeriesId = entry.getKey();
							if (!orthoSeries.containsKey(firstSeriesId)) {
								seriesArray = new double[xSeries.length];
								orthoSeries.put(firstSeriesId, seriesArray);
							}
						}
						
						if (seriesArray == null) {
							seriesArray = orthoSeries.get(firstSeriesId);
						}
						
						// For example 4 reviewed and 1 not reviewed commits from one source give 5
						// in the combined series.
						if (firstSeriesPass) {
							firstSeriesPass = false;
							seriesArray[catIndex] = commits.length;
						} else {
							// Allow aggregation over all series
							seriesArray[catIndex] += commits.length;
						}
					}
				}
				
			}
			
			List<SeriesDescription> ySeries = new ArrayList<SeriesDescription>();
			int index = 0;
			
			// Palette index follows series insertion order.
			for (Map.Entry<String, double[]> entry : orthoSeries.entrySet()) {
				RGB rgb = getSeriesColor(index);
				
				SeriesDescription s = new SeriesDescription();
				s.color = rgb;
				s.data = entry.getValue();
				s.id = entry.getKey();
				
				ySeries.add(s);
				
				index++;
			}
			
			applyChartOptions(reportHelper, ySeries);
			
			AxisDescription axis = cd.yAxes[0];
			SeriesDescription[] sArr = new SeriesDescription[ySeries.size()];
			ySeries.toArray(sArr);
			axis.series = sArr;
			
			
			return cd;
		}

		/**
		 * Drill-down for one source title; a null series returns both review states.
		 */
		@Override
		public ActivitySummary[] getActivities(ReportQueryResult reportResultObj, String base, String series) {
			Object data = reportResultObj.queryResult;
			
			@SuppressWarnings("unchecked")
			Map<String, Map<String,CommitSummary[]>> reportData = (Map<String, Map<String,CommitSummary[]>>)data;
			
			List<ActivitySummary> resultList = new ArrayList<ActivitySummary>();

			if (reportData.containsKey(base)) {
				Map<String, CommitSummary[]> seriesData = reportData.get(base);
				for (Map.Entry<String, CommitSummary[]> entry : seriesData.entrySet()) {
					if (series == null || series.equals(entry.getKey())) {
						for (CommitSummary commit : entry.getValue()) {
							resultList.add(commit);
						}
					}
				}
			}
			
			ActivitySummary[] result = new ActivitySummary[resultList.size()];
			resultList.toArray(result);
			
			return result;
		}
		
		
	} // CommitsVsSourcesReport
	
	/**
	 * Settled commits per time period; clustered, reviewed and not reviewed
	 * commits are separate series.
	 */
	public static class CommitsOverTimeReport extends ReportDefinition {

		/**
		 * Order is significant: index 0 is queried with reviews and index 1 without, and the same
		 * strings key the inner maps and fix series order and colors.
		 */
		private static final String[] SERIES = {"Reviewed", "Not Reviewed"};

		public CommitsOverTimeReport() {
			super("commitsovertime");
		}
		
		/**
		 * A single value axis holds all commit count series.
		 */
		public ChartData getChartData() {
			if (chartData == null) {
				ChartData cd = new ChartData();
				
				cd.title = "Commits over Time";
				cd.xTitle = "Date";

				AxisDescription axis = new AxisDescription();
				axis.title = "Commit Count";
				cd.yAxes = new AxisDescription[] {axis};
				
				this.chartData = cd;
			}
			
			return super.getChartData();
		}

		/**
		 * Returns map of date -> reviewed/not reviewed -> commits.
		 */
		@Override
		public ReportQueryResult getQueryResults(IReportHelper reportHelper) throws Exception {
			// TreeMap keyed by date text gives sorted categories; each date maps to an ordered map
			// with both series keys.
			ReportQueryResult rqr = new ReportQueryResult();
			Map<String,Map<String,CommitSummary[]>> result = new TreeMap<String,Map<String,CommitSummary[]>>();
			Map<String,SourceDisplayData> eventSources = new HashMap<String,SourceDisplayData>();
			
			// One query per series title, each returning settled commits in time buckets of the
			// helper's unit.
			for (int seriesIndex = 0; seriesIndex < SERIES.length; seriesIndex++) {
				ReportingQueryBuilder qBuilder = ReportingQueryBuilder.Create().inProject(reportHelper.getProjectIds()).restrictTo("commits").fieldContains("settled", new Object[] {true});
				qBuilder = seriesIndex == 0 ? qBuilder.hasAny("reviews") : qBuilder.hasNone("reviews");
				qBuilder = reportHelper.addTimeSpanCommands(qBuilder);
				qBuilder = qBuilder.returnTimeSeries("1." + reportHelper.getTimeSeriesUnit());
				
				Activities activities = reportHelper.getApiClient().getActivities(qBuilder.build());
				for (Map.Entry<Object, ActivitySummary[]> entry : activities.getGroupedItems().entrySet()) {
					// the key is the start of the period: keep its date
					String date = entry.getKey().toString();
					// Text from the first space on is dropped so buckets sharing a date merge into
					// one category.
					int spaceIndex = date.indexOf(" ");
					if (spaceIndex > 0) {
						date = date.substring(0, spaceIndex);
					}
					
					// The first time a date appears both series are preset to empty arrays, so
					// every date holds both keys even if only one query returned it.
					Map<String,CommitSummary[]> catArrays = result.get(date);
					if (catArrays == null) {
						catArrays = new LinkedHashMap<String,CommitSummary[]>();
						for (String series : SERIES) {
							catArrays.put(series, new CommitSummary[0]);
						}
						result.put(date, catArrays);
					}
					
					// Appends to what this series already holds for the date; for example two
					// buckets of 2 and 3 commits on one date give 5.
					List<CommitSummary> commits = new ArrayList<CommitSummary>(Arrays.asList(catArrays.get(SERIES[seriesIndex])));
					for (ActivitySummary as : entry.getValue()) {
						if (as instanceof CommitSummary) {
							commits.add((CommitSummary)as);
						}
					}
					catArrays.put(SERIES[seriesIndex], commits.toArray(new CommitSummary[commits.size()]));
				}
				// Merges each response's display data; a later response overwrites an earlier
				// entry for the same key.
				eventSources.putAll(activities.getSourceDisplayData());
			}
			
			rqr.queryResult = result;
			rqr.sourceDisplayData = eventSources;
			
			return rqr;
		}
		
		/**
		 * Counts commits per date, either per review state or as one series, after applying source
		 * exclusions.
		 */
		@Override
		public ChartData populateChartSeries(IReportHelper reportHelper,
				ReportQueryResult queryResults) {
			boolean isCluster = reportHelper.isCluster();
			ChartData cd = getChartData();
			
			@SuppressWarnings("unchecked")
			Map<String,Map<String,CommitSummary[]>> reportData = (Map<String,Map<String,CommitSummary[]>>)queryResults.queryResult;
			
			// Category labels are the sorted date keys.
			String [] xSeries = new String[reportData.size()];
			reportData.keySet().toArray(xSeries);
			cd.xSeries = xSeries;
			
			// Map series id -> commit counts per date
			Map<String,double[]> orthoSeries = new LinkedHashMap<String,double[]>();
			// Series are preset so every inner key found below already has an array: the two
			// titles when clustered, one "commits" series otherwise.
			if (isCluster) {
				for (String series : SERIES) {
					orthoSeries.put(series, new double[xSeries.length]);
				}
			} else {
				orthoSeries.put("commits", new double[xSeries.length]);
			}
			
			for (int catIndex = 0; catIndex < xSeries.length; catIndex++) {
				for (Map.Entry<String, CommitSummary[]> entry : reportData.get(xSeries[catIndex]).entrySet()) {
					CommitSummary[] commits = getFilteredActivities(reportHelper, entry.getValue(), CommitSummary.class);
					// For example 2 reviewed and 3 not reviewed commits give 2 and 3 when
					// clustered, or 5 in "commits" otherwise.
					orthoSeries.get(isCluster ? entry.getKey() : "commits")[catIndex] += commits.length;
				}
			}
			
			List<SeriesDescription> ySeries = new ArrayList<SeriesDescription>();
			int index = 0;
			// Colors follow the preset order, so Reviewed gets index 0 and Not Reviewed index 1.
			for (Map.Entry<String, double[]> entry : orthoSeries.entrySet()) {
				SeriesDescription s = new SeriesDescription();
				s.color = getSeriesColor(index);
				s.data = entry.getValue();
				s.id = entry.getKey();
				ySeries.add(s);
				index++;
			}
			
			applyChartOptions(reportHelper, ySeries);
			
			cd.yAxes[0].series = ySeries.toArray(new SeriesDescription[ySeries.size()]);
			
			return cd;
		}

		/**
		 * Drill-down for one date; a null series returns both review states and otherwise the
		 * inner key equal to series.
		 */
		@Override
		public ActivitySummary[] getActivities(ReportQueryResult reportResultObj, String base, String series) {
			@SuppressWarnings("unchecked")
			Map<String, Map<String,CommitSummary[]>> reportData = (Map<String, Map<String,CommitSummary[]>>)reportResultObj.queryResult;
			
			List<ActivitySummary> resultList = new ArrayList<ActivitySummary>();
			if (reportData.containsKey(base)) {
				for (Map.Entry<String, CommitSummary[]> entry : reportData.get(base).entrySet()) {
					if (series == null || series.equals(entry.getKey())) {
						resultList.addAll(Arrays.asList(entry.getValue()));
					}
				}
			}
			
			return resultList.toArray(new ActivitySummary[resultList.size()]);
		}
		
	} // CommitsOverTimeReport
	
	
	/**
	 * For each build that has commits, plots how many distinct file paths its associated commits
	 * changed, with build duration on a second axis.
	 */
	public static class FilesVsBuildsReport extends ReportDefinition {	

		public FilesVsBuildsReport() {
			super("filesvsbuilds");
		}
		
		@Override
		public ChartData getChartData() {
			// Axis order matters: file counts go on index 0 and duration on index 1.
			if (chartData == null) {
				ChartData cd = new ChartData();
				
				cd.title = "Files vs. Builds";
				cd.xTitle = "Build";

				List<AxisDescription> axes = new ArrayList<AxisDescription>();
				AxisDescription axis = new AxisDescription();
				axis.title = "File Count";
				axes.add(axis);
				
				axis = new AxisDescription();
				axis.title = "Duration";
				axes.add(axis);				
				
				AxisDescription[] axesArr = new AxisDescription[axes.size()];
				axes.toArray(axesArr);
				
				cd.yAxes = axesArr;
				
				this.chartData = cd;
			}
			
			return super.getChartData();
		}

		/**
		 * Builds in the projects that have at least one commit, sorted on created_at.
		 */
		private String getQuery(IReportHelper reportHelper) {
			ReportingQueryBuilder qBuilder = null;
			
			String [] projectIds = reportHelper.getProjectIds();
			
			qBuilder = ReportingQueryBuilder.Create().
					inProject(projectIds).
					restrictTo("builds");
			qBuilder = qBuilder.hasAny("commits");
			qBuilder = reportHelper.addTimeSpanCommands(qBuilder);
			qBuilder = qBuilder.sortBy("created_at", true);
			String query = qBuilder.build();
			return query;
		}
		
		
		@Override
		public ReportQueryResult getQueryResults(IReportHelper reportHelper)
				throws Exception {
			// LinkedHashMap keeps the builds in query order, which becomes the category order.
			ReportQueryResult rqr = new ReportQueryResult();
			// builds -> related commits
			Map<BuildSummary,CommitSummary[]> result = new LinkedHashMap<BuildSummary,CommitSummary[]>();
			
			Map<String,SourceDisplayData> eventSources = new HashMap<String,SourceDisplayData>();
			
			String buildsQuery = getQuery(reportHelper);
			
			EventsClient apiClient = reportHelper.getApiClient();
			
			// 1.  Get build nodes
			Activities buildActivities = apiClient.getActivities(buildsQuery);
			eventSources.putAll(buildActivities.getSourceDisplayData());
			// The cast assumes the helper returns an array whose runtime type is BuildSummary[].
			BuildSummary[] activitySummaries = (BuildSummary[])ActivityHelper.getActivitySummaries(buildActivities.getItems(), BuildSummary.class);
			
			// Issues one extra API call per build, so the number of calls grows with the builds
			// returned.
			for (BuildSummary buildNode : activitySummaries) {
				// 2. Get associations for build
				String remoteId = buildNode.getRemoteId();
				String opaqueId = buildNode.getOpaqueId();
				
				// Selects this one build by opaque id, then follows its associations restricted to
				// commits, sorted on created_at.
				ReportingQueryBuilder qBuilder = ReportingQueryBuilder.Create().restrictTo("builds").fieldContains("opaque_id", new String[] {opaqueId}).associations();
				qBuilder = qBuilder.restrictTo("commits");
				qBuilder = qBuilder.sortBy("created_at", true);
				String buildCommitsQuery = qBuilder.build();
				
				Activities commitActivities = apiClient.getActivities(buildCommitsQuery);
				
				List<CommitSummary> commits = new ArrayList<CommitSummary>();
				ActivitySummary[] items = commitActivities.getItems();
				
				// Only commit items are kept from the association response.
				for (ActivitySummary activity : items) {
					if (activity instanceof CommitSummary) {
						CommitSummary commit = (CommitSummary)activity;
						commits.add(commit);
					}
				}
				
				// Display data from each association response is merged into the report's map.
				if (commitActivities.getSourceDisplayData() != null) {
					eventSources.putAll(commitActivities.getSourceDisplayData());
				}

				CommitSummary[] commitArr = new CommitSummary[commits.size()];
				commits.toArray(commitArr);
				
				// Keyed by the BuildSummary object itself; populateChartSeries and getActivities
				// look builds up through this key.
				result.put(buildNode, commitArr);
			}
			
			rqr.queryResult = result;
			rqr.sourceDisplayData = eventSources;
			
			return rqr;
		}
		
		/**
		 * Counts distinct changed paths per build, skipping builds and commits from excluded
		 * sources.
		 */
		@Override
		public ChartData populateChartSeries(IReportHelper reportHelper,
				ReportQueryResult queryResults) {
			Object reportObj = queryResults.queryResult;
			
			boolean isStacked = reportHelper.isStacked();
			
			ChartData cd = getChartData();
			
			@SuppressWarnings("unchecked")
			LinkedHashMap<BuildSummary, CommitSummary[]> reportData = (LinkedHashMap<BuildSummary, CommitSummary[]>)reportObj;
			Set<BuildSummary> keySet = reportData.keySet();
			// Filters the builds themselves; when nothing is excluded this is the map's own key
			// set.
			Collection<BuildSummary> filteredBuilds = getFilteredActivities(reportHelper, keySet, BuildSummary.class);
			
			// Arrays are sized to the filtered count, and index advances only for kept builds, so
			// positions stay compact.
			String [] xSeries = new String[filteredBuilds.size()];
			
			List<SeriesDescription> fileCountSeriesList = new ArrayList<SeriesDescription>();
			
			double [] fileCountSeries1 = new double[xSeries.length];
			
			double [] durationSeries = new double[xSeries.length];
			
			
			int index = 0;
			for (Map.Entry<BuildSummary, CommitSummary[]> entry : reportData.entrySet()) {
				BuildSummary rNode = entry.getKey();
				if (filteredBuilds.contains(rNode)) {
					
					String remoteId = rNode.getRemoteId();
					int duration = rNode.getDuration();
					// Paths are deduplicated per build; for example one commit changing a and b
					// and another changing b and c count 3 files.
					List<String> paths = new ArrayList<String>();
					
					if (entry.getValue() != null) {
						CommitSummary[] commits = getFilteredActivities(reportHelper, entry.getValue(), CommitSummary.class);
						
						for (CommitSummary commit : commits) {
							
							// Commits without path changes and changes without a path add nothing.
							if (commit.getPathChanges() != null) {
								for (PathChange change : commit.getPathChanges()) {
									if (change.getPath() != null && !paths.contains(change.getPath())) {
										paths.add(change.getPath());
									}
								}
							}
						}
					}
					
					xSeries[index] = remoteId;

					durationSeries[index] = duration;
					fileCountSeries1[index] = paths.size();
					
					
					index++;
				}
			}

			cd.xSeries = xSeries;

			// File counts use palette index 0 and the duration series index 1.
			SeriesDescription s = new SeriesDescription();
			s.color = getSeriesColor(0);
			s.data = fileCountSeries1;
			s.id = "filecounts";
			fileCountSeriesList.add(s);
			
			// Only the file count series gets the helper options; duration labels stay off.
			applyChartOptions(reportHelper, fileCountSeriesList);
			
			AxisDescription axis = cd.yAxes[0];
			SeriesDescription[] sArr = new SeriesDescription[fileCountSeriesList.size()];
			fileCountSeriesList.toArray(sArr);
			axis.series = sArr;
			
			s = new SeriesDescription();
			s.color = getSeriesColor(1);
			s.data = durationSeries;
			s.id = "duration";
			s.stacked = isStacked;
			s.showLabel = false;
			
			
			axis = cd.yAxes[1];
			axis.series = new SeriesDescription[] {s};
			
			
			return cd;
		}

		/**
		 * Drill-down for one build remote id; series is not consulted, and commits from every
		 * stored build with that id are combined.
		 */
		@Override
		public ActivitySummary[] getActivities(ReportQueryResult reportResultObj, String base, String series) {
			Object data = reportResultObj.queryResult;
			
			List<ActivitySummary> resultList = new ArrayList<ActivitySummary>();
			
			@SuppressWarnings("unchecked")
			LinkedHashMap<BuildSummary, CommitSummary[]> reportData = (LinkedHashMap<BuildSummary, CommitSummary[]>)data;
			
			for (BuildSummary node : reportData.keySet()) {
				String remoteId = node.getRemoteId();
				if (base.equals(remoteId)) {
					for (CommitSummary commit : reportData.get(node)) {
						resultList.add(commit);
					}
				}
			}
			
			ActivitySummary[] result = new ActivitySummary[resultList.size()];
			resultList.toArray(result);
			
			return result;
		}
		
		
	} // FilesVsBuildsReport
	
	/**
	 * Counts file path changes of settled commits per time bucket, either per change type or as
	 * one total.
	 */
	public static class FilesOverTimeReport extends ReportDefinition {

		public FilesOverTimeReport() {
			super("filesovertime");
		}
		
		/**
		 * One value axis for change counts.
		 */
		@Override
		public ChartData getChartData() {
			if (chartData == null) {
				ChartData cd = new ChartData();
				
				cd.title = "File Changes over Time";
				cd.xTitle = "Date";

				List<AxisDescription> axes = new ArrayList<AxisDescription>();
				AxisDescription axis = new AxisDescription();
				axis.title = "Change Count";
				axes.add(axis);
				
				AxisDescription[] axesArr = new AxisDescription[axes.size()];
				axes.toArray(axesArr);
				
				cd.yAxes = axesArr;
				
				this.chartData = cd;
			}
			
			return super.getChartData();
		}
		
		/**
		 * Settled commits in the helper's time span, grouped in buckets of one helper-chosen unit.
		 */
		private String getQuery(IReportHelper reportHelper) {
			ReportingQueryBuilder qBuilder = null;
			
			String [] projectIds = reportHelper.getProjectIds();
			
			qBuilder = ReportingQueryBuilder.Create().
					inProject(projectIds).
					restrictTo("commits").
					fieldContains("settled", new Object[] {true});
			qBuilder = reportHelper.addTimeSpanCommands(qBuilder);
			String query = qBuilder.returnTimeSeries("1." + reportHelper.getTimeSeriesUnit()).build();
			return query;
		}
		
		@Override
		public ReportQueryResult getQueryResults(IReportHelper reportHelper)
				throws Exception {
			ReportQueryResult rqr = new ReportQueryResult();
			// LinkedHashMap keeps dates in the order the response groups them, not sorted.
			Map<String,CommitSummary[]> result = new LinkedHashMap<String,CommitSummary[]>();
			
			String query = getQuery(reportHelper);
			
			EventsClient apiClient = reportHelper.getApiClient();
			Activities activities = apiClient.getActivities(query);
			Map<Object, ActivitySummary[]> apiResult = activities.getGroupedItems();
			
			for (Map.Entry<Object, ActivitySummary[]> entry : apiResult.entrySet()) {
				String date = entry.getKey() == null ? null : entry.getKey().toString();
				// Text from the first space on is cut so that buckets of the same day merge.
				int spaceIndex = date.indexOf(" ");
				if (spaceIndex > 0) {
					date = date.substring(0, spaceIndex);
				}
				
				List<CommitSummary> commits = new ArrayList<CommitSummary>();
				for (ActivitySummary as : entry.getValue()) {
					if (as instanceof CommitSummary) {
						CommitSummary cs = (CommitSummary)as;
						// Each commit's own settled flag is checked as well, on top of the query's
						// settled filter.
						if (cs.isSettled()) {
							commits.add(cs);
						}
					}
				}

				CommitSummary[] commitArray = null;
				if (commits.size() > 0) {
					commitArray = new CommitSummary[commits.size()];
					commits.toArray(commitArray);
				} else {
					commitArray = new CommitSummary[0];
				}
				
				// Earlier commits of the same date go first; for example 2 earlier and 1 new give
				// 3 in arrival order.
				if (result.containsKey(date)) {
					// join the commits of the same day (e.g. of its hours)
					commits.addAll(0, Arrays.asList(result.get(date)));
					commitArray = commits.toArray(new CommitSummary[commits.size()]);
				}
				result.put(date, commitArray);
			}
			
			rqr.queryResult = result;
			
			// Display data comes from the single query response.
			if (activities == null) {
				rqr.sourceDisplayData = null;
			} else {
				rqr.sourceDisplayData = activities.getSourceDisplayData();
			}
			return rqr;
		}
		
		/**
		 * Counts path changes per date, one series per change type when clustered or a single
		 * "all" series otherwise.
		 */
		@Override
		public ChartData populateChartSeries(IReportHelper reportHelper,
				ReportQueryResult queryResults) {
			Object resultObj = queryResults.queryResult;
			boolean isCluster = reportHelper.isCluster();
			
			ChartData cd = getChartData();
			
			@SuppressWarnings("unchecked")
			Map<String,CommitSummary[]> reportData = (Map<String,CommitSummary[]>)resultObj;
			
			// Categories are the date keys in stored order; index tracks each date's position.
			String [] xSeries = new String[reportData.size()];
			
			
			// Map change type -> series data
			Map<String,double[]> ySeries = new LinkedHashMap<String,double[]>();
			
			int index = 0;
			for (Map.Entry<String, CommitSummary[]> entry : reportData.entrySet()) {
				xSeries[index] = entry.getKey();
				
				// process commits
				CommitSummary[] commits = getFilteredActivities(reportHelper, entry.getValue(), CommitSummary.class);
				
				for (CommitSummary commit : commits) {
					PathChange[] paths = commit.getPathChanges();
					
					if (paths != null) {
						for (PathChange path : paths) {
							// Series are created the first time a change type appears, so their
							// order and palette index depend on the data; a sixth distinct type
							// gets a null color.
							String changeType = isCluster ? path.getType() : "all";
							double[] changeTypeData = null;
							
							if (!ySeries.containsKey(changeType)) {
								changeTypeData = new double[xSeries.length];
								
								// Initialize change type array to zeros
								for (int k = 0; k < xSeries.length; k++) {
									changeTypeData[k] = 0;
								}
								ySeries.put(changeType, changeTypeData);
							} else {
								changeTypeData = ySeries.get(changeType);
							}
							
							// Counts every path change, not distinct files; a commit with three
							// changes of one type and one of another adds 3 and 1 to those series
							// on that date.
							changeTypeData[index]++;
						}
					}
				}
				
				index++;
			} // for reportData 

			cd.xSeries = xSeries;

			List<SeriesDescription> changeCountSeriesList = new ArrayList<SeriesDescription>();
			
			index = 0;
			
			for (Map.Entry<String, double[]> entry : ySeries.entrySet()) {
				SeriesDescription s = new SeriesDescription();
				s.color = getSeriesColor(index);
				s.data = entry.getValue();
				s.id = entry.getKey();
				changeCountSeriesList.add(s);

				index++;
			} // for ySeries
			
			// The helper's stacked and label options apply to every change type series.
			applyChartOptions(reportHelper, changeCountSeriesList);

			AxisDescription axis = cd.yAxes[0];
			SeriesDescription[] sArr = new SeriesDescription[changeCountSeriesList.size()];
			changeCountSeriesList.toArray(sArr);
			axis.series = sArr;
			
			
			return cd;
		}

		/**
		 * Drill-down for one date returning all its stored commits; the series argument is not
		 * used.
		 */
		@Override
		public ActivitySummary[] getActivities(ReportQueryResult reportResultObj, String base, String series) {
			Object data = reportResultObj.queryResult;
			
			List<ActivitySummary> resultList = new ArrayList<ActivitySummary>();
			
			@SuppressWarnings("unchecked")
			Map<String, CommitSummary[]> reportData = (Map<String, CommitSummary[]>)data;
			
			if (reportData.containsKey(base)) {
				for (CommitSummary commit : reportData.get(base)) {
					resultList.add(commit);
				}
			}
			
			ActivitySummary[] result = new ActivitySummary[resultList.size()];
			resultList.toArray(result);
			
			return result;
		}
		
		
	} // FilesOverTimeReport
	
	/**
	 * Counts activities of five types per date, one series per type when clustered or a single
	 * total otherwise.
	 */
	public static class ActivitiesOverTime extends ReportDefinition {

		public ActivitiesOverTime() {
			super("activitiesovertime");
		}
		
		/**
		 * One value axis holds all activity count series.
		 */
		public ChartData getChartData() {
			if (chartData == null) {
				ChartData cd = new ChartData();
				
				cd.title = "Activities Over Time";
				cd.xTitle = "Date";

				List<AxisDescription> axes = new ArrayList<AxisDescription>();
				AxisDescription axis = new AxisDescription();
				axis.title = "Activity Count";
				axes.add(axis);
				
				AxisDescription[] axesArr = new AxisDescription[axes.size()];
				axes.toArray(axesArr);
				
				cd.yAxes = axesArr;
				
				this.chartData = cd;
			}
			
			return super.getChartData();
		}


		@Override
		public ReportQueryResult getQueryResults(IReportHelper reportHelper) throws Exception {
			ReportQueryResult rqr = new ReportQueryResult();
			
			// date -> type -> activity list
			Map<String, Map<String, ActivitySummary[]>> result = new LinkedHashMap<String, Map<String, ActivitySummary[]>>();
			
			// Display data from the five queries is merged into one map.
			Map<String,SourceDisplayData> eventSources = new HashMap<String,SourceDisplayData>();
			
			String timeSeriesUnit = reportHelper.getTimeSeriesUnit();

			String [] prjIds = reportHelper.getProjectIds();
			
			// Queries run in this order into a LinkedHashMap, so dates first seen in work items
			// come first and dates only seen in later types are appended after them.
			runActivityTypeQuery(reportHelper, "work_items", prjIds, timeSeriesUnit, result, eventSources);
			runActivityTypeQuery(reportHelper, "builds", prjIds, timeSeriesUnit, result, eventSources);
			runActivityTypeQuery(reportHelper, "commits", prjIds, timeSeriesUnit, result, eventSources);
			runActivityTypeQuery(reportHelper, "reviews", prjIds, timeSeriesUnit, result, eventSources);
			runActivityTypeQuery(reportHelper, "custom", prjIds, timeSeriesUnit, result, eventSources);
			
			rqr.queryResult = result;
			rqr.sourceDisplayData = eventSources;
			
			return rqr;
		}
		
		/**
		 * Runs one time-bucketed query for a single activity type and merges its buckets and
		 * display data into the shared maps.
		 */
		private void runActivityTypeQuery(IReportHelper reportHelper, String activityType, String [] prjIds, String timeSeriesUnit, 
				Map<String, Map<String, ActivitySummary[]>> result, Map<String,SourceDisplayData> eventSources) throws Exception {
			ReportingQueryBuilder builder = ReportingQueryBuilder.Create().inProject(prjIds).restrictTo(activityType);
			
			String query = null;
			query = reportHelper.addTimeSpanCommands(builder).returnTimeSeries("1." + timeSeriesUnit).build();
			
			// Run the query for this activity type and process results
			Activities activities = reportHelper.getApiClient().getActivities(query);
			// Buckets are merged into the shared date map under this type's key.
			addActivityResult(activityType, activities, result);
			if (activities != null && activities.getSourceDisplayData() != null) {
				for (Map.Entry<String, SourceDisplayData> entry : activities.getSourceDisplayData().entrySet()) {
					eventSources.put(entry.getKey(), entry.getValue());
				}
			}
		}
		
		/**
		 * Merges one type's buckets into the date map; entries with a null key are skipped.
		 */
		private void addActivityResult(String activityType, Activities queryResult, Map<String, Map<String, ActivitySummary[]>> result) {
			Map<Object, ActivitySummary[]> groupedItems = queryResult.getGroupedItems();
			if (groupedItems != null) {
				for (Map.Entry<Object, ActivitySummary[]> entry : groupedItems.entrySet()) {
					String date = entry.getKey() == null ? null : entry.getKey().toString();
					if (date != null) {
						int spaceIndex = date.indexOf(" ");
						if (spaceIndex > 0) {
							date = date.substring(0, spaceIndex);
						}
	
						// A new date gets all five types preset to empty arrays in a fixed order,
						// which later fixes series order and their palette indexes 0 to 4.
						Map<String,ActivitySummary[]> dateResult = null;
						if (!result.containsKey(date)) {
							// Always create at least an empty array for each series
							dateResult = new LinkedHashMap<String,ActivitySummary[]>();
							dateResult.put("work_items", new ActivitySummary[0]);
							dateResult.put("commits", new ActivitySummary[0]);
							dateResult.put("reviews", new ActivitySummary[0]);
							dateResult.put("builds", new ActivitySummary[0]);
							dateResult.put("custom", new ActivitySummary[0]);
							result.put(date, dateResult);
						} else {
							dateResult = result.get(date);
						}
						
						if (entry.getValue() != null) {
							// join the activities of the same day (e.g. of its hours)
							List<ActivitySummary> joined = new ArrayList<ActivitySummary>(Arrays.asList(dateResult.get(activityType)));
							joined.addAll(Arrays.asList(entry.getValue()));
							dateResult.put(activityType, joined.toArray(new ActivitySummary[joined.size()]));
						}
					}
				}
			}
		}

		/**
		 * Counts activities per date, per type when clustered or summed into "activities"
		 * otherwise, after source exclusions.
		 */
		@Override
		public ChartData populateChartSeries(IReportHelper reportHelper,
				ReportQueryResult queryResults) {
			Object resultObj = queryResults.queryResult;
			boolean isCluster = reportHelper.isCluster();
			
			ChartData cd = getChartData();
			
			// date -> type -> activity list
			@SuppressWarnings("unchecked")
			Map<String, Map<String, ActivitySummary[]>> reportData = (Map<String, Map<String, ActivitySummary[]>>)resultObj;
			
			// Categories follow the stored date order; index is each date's position.
			String [] xSeries = new String[reportData.size()];
			
			// Map activity type -> series data
			Map<String,double[]> ySeries = new LinkedHashMap<String,double[]>();
			
			int index = 0;
			for (Map.Entry<String, Map<String, ActivitySummary[]>> entry : reportData.entrySet()) {
				xSeries[index] = entry.getKey(); 
				// process activities per date
				Map<String, ActivitySummary[]> activities = entry.getValue();
				
				for (Map.Entry<String, ActivitySummary[]> entry2 : activities.entrySet()) {
					String activityType = entry2.getKey();
					// In combined mode every type maps to the one "activities" series.
					String seriesId = isCluster ? activityType : "activities";
					
					double[] activityCounts = null;
					
					if (ySeries.containsKey(seriesId)) {
						activityCounts = ySeries.get(seriesId);
					}
					
					// Series arrays are created the first time their id appears.
					if (activityCounts == null) {
						activityCounts = new double[xSeries.length];
						
						// Initialize activity count array to zeros
						for (int i = 0; i < xSeries.length; i++) {
							activityCounts[i] = 0;
						}

						ySeries.put(seriesId, activityCounts);
					}
					
					// Filtering with ActivitySummary.class keeps the mixed-type array usable for
					// all five types.
					ActivitySummary[] filteredActivities = getFilteredActivities(reportHelper, entry2.getValue(), ActivitySummary.class);
					
					if (filteredActivities != null) {
						// For example 2 work items and 5 commits on a date give bars of 2 and 5
						// when clustered, or 7 in "activities" otherwise.
						if (isCluster) {
							// This should only happen once per index, per activity type...
							activityCounts[index] = filteredActivities.length;
						} else {
							// Otherwise, sum all activities for this given date
							activityCounts[index] += filteredActivities.length;
						}
					}
				}
				
				index++;
			} // for reportData 

			cd.xSeries = xSeries;

			List<SeriesDescription> activityCountSeriesList = new ArrayList<SeriesDescription>();
			
			index = 0;
			// Five preset types in a fixed order use exactly the five palette entries.
			for (Map.Entry<String, double[]> entry : ySeries.entrySet()) {
				SeriesDescription s = new SeriesDescription();
				s.color = getSeriesColor(index);
				s.data = entry.getValue();
				s.id = entry.getKey();
				
				activityCountSeriesList.add(s);
				index++;
			} // for ySeries
			
			applyChartOptions(reportHelper, activityCountSeriesList);
			
			AxisDescription axis = cd.yAxes[0];
			SeriesDescription[] sArr = new SeriesDescription[activityCountSeriesList.size()];
			activityCountSeriesList.toArray(sArr);
			axis.series = sArr;
			
			return cd;
		}

		/**
		 * Drill-down for one date: a null series or "activities" returns every type, otherwise
		 * only the type equal to series; arrays are the stored, unfiltered ones.
		 */
		@Override
		public ActivitySummary[] getActivities(ReportQueryResult reportResultObj, String base, String series) {
			Object data = reportResultObj.queryResult;
			
			List<ActivitySummary> resultList = new ArrayList<ActivitySummary>();
			
			// date -> type -> activity list
			@SuppressWarnings("unchecked")
			Map<String, Map<String, ActivitySummary[]>> reportData = (Map<String, Map<String, ActivitySummary[]>>)data;

			if (reportData.containsKey(base)) {
				for (Map.Entry<String, ActivitySummary[]> entry : reportData.get(base).entrySet()) {
					String seriesId = entry.getKey();
					
					if (series == null || series.equals("activities") || (series.equals(seriesId))) {
						for (ActivitySummary activity : entry.getValue()) {
							resultList.add(activity);
						}
					}
					
				}
			}

			ActivitySummary[] result = new ActivitySummary[resultList.size()];
			resultList.toArray(result);

			return result;
		}
	}

	/**
	 * For work items in the helper's planning folders, counts the commits and the activities
	 * associated with those commits, one category per work item.
	 */
	public static class WorkItemAssociatedEventsOverTime extends ReportDefinition {
		
		public WorkItemAssociatedEventsOverTime() {
			super("workitemassociatedeventsovertime");
		}
		
		/**
		 * One value axis for activity counts.
		 */
		public ChartData getChartData() {
			if (chartData == null) {
				ChartData cd = new ChartData();
				
				cd.title = "Work Item Events";
				cd.xTitle = "Work Item";
				
				List<AxisDescription> axes = new ArrayList<AxisDescription>();
				AxisDescription axis = new AxisDescription();
				axis.title = "Activity Count";
				
				axes.add(axis);
				
				AxisDescription[] axesArr = new AxisDescription[axes.size()];
				axes.toArray(axesArr);
				
				cd.yAxes = axesArr;
				
				this.chartData = cd;
			}
			
			return super.getChartData();
		}
		
		@Override
		public ReportQueryResult getQueryResults(IReportHelper reportHelper) throws Exception {
			ReportQueryResult rqr = new ReportQueryResult();
			
			// Work items are gathered through the SOAP client built for the site in the helper's
			// context.
			SourceForgeSite tfSite = reportHelper.getContext().getSourceForgeSite();
			SoapClient sc = SoapClient.getSoapClient(tfSite);
			
			// Id is the work item id
			Map<String,Artifact> artifacts = new HashMap<String,Artifact>();
			
			// Artifacts from every planning folder are collected into a map keyed by id, so an
			// item in several folders counts once.
			String [] planningFolderIds = reportHelper.getPlanningFolderIds();
			// 1. get all matching work items from planning folders
			for (String pfId : planningFolderIds) {
				Collection<Artifact> artfs = sc.getPlanningFolderArtifacts(pfId, false);
				for (Artifact artf : artfs) {
					artifacts.put(artf.getId(), artf);
				}
			}
			
			// 2. run query on work items to get remote ids
			// 3. associated builds, commits and reviews for matching work items
			// 4. aggregate results by wi id
			Map<WorkItemSummary,Map<String,ActivitySummary[]>> result = new LinkedHashMap<WorkItemSummary,Map<String,ActivitySummary[]>>();
			
			Set<String> artfIds = artifacts.keySet();
			String [] artfIdArr = new String[artfIds.size()];
			artfIds.toArray(artfIdArr);
			
			String [] prjIds = reportHelper.getProjectIds();
			
			EventsClient client = reportHelper.getApiClient();
			ReportingQueryBuilder builder = ReportingQueryBuilder.Create().inProject(prjIds).restrictTo("work_items");
			
			// With no artifacts the remote_id restriction is left out, so the query covers every
			// work item in the projects within the time span.
			if (artfIdArr.length > 0) {
				builder = builder.fieldContains("remote_id", artfIdArr);
			}
			
			builder = reportHelper.addTimeSpanCommands(builder);
			String wiQuery = builder.build();
			
			// Ungrouped summaries; each work item found becomes one category.
			ActivitySummary[] workItems = client.getActivitySummaries(wiQuery);
			
			for (ActivitySummary activity : workItems) {					
				if ((Object)activity instanceof WorkItemSummary) {
					WorkItemSummary wi = (WorkItemSummary)(Object)activity;
					
					// type -> item list
					Map<String,ActivitySummary[]> wiActivities = new LinkedHashMap<String,ActivitySummary[]>();
					// Presets four types to empty arrays in a fixed order; any type not preset is
					// appended after them.
					wiActivities.put("commits", new ActivitySummary[0]);
					wiActivities.put("reviews", new ActivitySummary[0]);
					wiActivities.put("builds", new ActivitySummary[0]);
					wiActivities.put("custom", new ActivitySummary[0]);
					
					// Commits associated to this work item's remote id within the helper's time
					// span.
					builder = ReportingQueryBuilder.Create().inProject(prjIds).restrictTo("commits").associatedTo(new String[] {wi.getRemoteId()});
					builder = reportHelper.addTimeSpanCommands(builder);
					String query = builder.build();
					
					ActivitySummary[] commits = client.getActivitySummaries(query);
					wiActivities.put("commits", commits);
					
					Map<Object, ActivitySummary[]> commitActivities = null;
					
					// The second query runs only when commits exist; it follows the commits'
					// associations and groups them by their "_type".
					if (commits.length > 0) {
						builder = ReportingQueryBuilder.Create().inProject(prjIds).restrictTo("commits").associatedTo(new String[] {wi.getRemoteId()}).associations();
					
						builder = reportHelper.addTimeSpanCommands(builder);
						builder = builder.returnGroupByField("_type");
						
						query = builder.build();
						commitActivities = client.getGroupedActivitySummaries(query);
					}
					
					if (commitActivities != null) {
						// Group keys that are class names map to activity types, unmatched names
						// become "custom", and each mapped type replaces the array stored for it
						// above.
						for (Map.Entry<Object, ActivitySummary[]> entry : commitActivities.entrySet()) {
							String activityType = null;
							
							Object key = entry.getKey();
							if (key instanceof String) {
								String keyStr = (String)key;
								if (keyStr.equals("WorkItemSummary")) {
									String thisWiId = wi.getId();
									String associatedId = wi.getId();
									
									if (!associatedId.equals(thisWiId)) {
										activityType = "work_items";
									}
									
								} else if (keyStr.equals("BuildSummary")) {
									activityType = "builds";
								} else if (keyStr.equals("ReviewRequestSummary")) {
									activityType = "reviews";
								} else if (keyStr.equals("CommitSummary")) {
									activityType = "commits";
								} else {
									activityType = "custom";
								}
							}
							
							if (activityType != null) {
								wiActivities.put(activityType, entry.getValue());
							}
						}
					}
					
					// Keyed by the WorkItemSummary object, in the order the work item query
					// returned them.
					result.put(wi, wiActivities);
				}
			} // for
			
			// sourceDisplayData is left null for this report.
			rqr.queryResult = result;
			
			return rqr;
		}
		
		/**
		 * Counts each work item's activities, per type when clustered or summed into "activities"
		 * otherwise; no source exclusions are applied here.
		 */
		@Override
		public ChartData populateChartSeries(IReportHelper reportHelper,
				ReportQueryResult queryResults) {
			Object resultObj = queryResults.queryResult;
			boolean isCluster = reportHelper.isCluster();
			
			ChartData cd = getChartData();

			// work item -> type -> event list
			@SuppressWarnings("unchecked")
			Map<WorkItemSummary,Map<String,ActivitySummary[]>> reportData = (Map<WorkItemSummary,Map<String,ActivitySummary[]>>)resultObj;
			String [] xSeries = new String[reportData.size()];
			
			// Map activity type -> series data
			Map<String,double[]> ySeries = new LinkedHashMap<String,double[]>();
			
			int index = 0;
			// For each work item...
			for (Map.Entry<WorkItemSummary, Map<String, ActivitySummary[]>> entry : reportData.entrySet()) {
				WorkItemSummary wi = entry.getKey();
				// Category labels are work item remote ids in result order.
				xSeries[index] = wi.getRemoteId(); 
				// for specific activity type...
				Map<String, ActivitySummary[]> activities = entry.getValue();
				
				// In combined mode every type feeds the single "activities" series.
				for (Map.Entry<String, ActivitySummary[]> entry2 : activities.entrySet()) {
					String activityType = entry2.getKey();
					String seriesId = isCluster ? activityType : "activities";
					
					double[] activityCounts = null;
					
					if (ySeries.containsKey(seriesId)) {
						activityCounts = ySeries.get(seriesId);
					}
					
					if (activityCounts == null) {
						activityCounts = new double[xSeries.length];
						// Initialize activity count array to zeros
						for (int i = 0; i < xSeries.length; i++) {
							activityCounts[i] = 0;
						}

						ySeries.put(seriesId, activityCounts);
					}
					
					// Null arrays add nothing; for example 3 commits and 1 build give 3 and 1 when
					// clustered, or 4 in "activities" otherwise.
					if (entry2.getValue() != null) {
						if (isCluster) {
							// This should only happen once per index, per activity type...
							activityCounts[index] = entry2.getValue().length;
						} else {
							// Otherwise, sum all activities for this given work item
							activityCounts[index] += entry2.getValue().length;
						}
					}
				}
				
				index++;
			} // for reportData 

			cd.xSeries = xSeries;

			List<SeriesDescription> activityCountSeriesList = new ArrayList<SeriesDescription>();
			
			index = 0;
			
			// For each set of series Y data...
			for (Map.Entry<String, double[]> entry : ySeries.entrySet()) {
				// Colors follow the order types were first seen.
				SeriesDescription s = new SeriesDescription();
				
				s.color = getSeriesColor(index);
				s.data = entry.getValue();
				s.id = entry.getKey();
				
				activityCountSeriesList.add(s);
				index++;
			} // for ySeries
			
			// Stacked and label options apply to every activity series.
			applyChartOptions(reportHelper, activityCountSeriesList);
			
			AxisDescription axis = cd.yAxes[0];
			SeriesDescription[] sArr = new SeriesDescription[activityCountSeriesList.size()];
			activityCountSeriesList.toArray(sArr);
			axis.series = sArr;
			
			return cd;
		}
		
		
		/**
		 * Drill-down for one work item remote id: a null series or "activities" returns every
		 * type, otherwise only the type equal to series.
		 */
		@Override
		public ActivitySummary[] getActivities(ReportQueryResult reportResultObj, String base, String series) {
			Object data = reportResultObj.queryResult;
			
			List<ActivitySummary> resultList = new ArrayList<ActivitySummary>();
			
			// work item -> type -> event list
			@SuppressWarnings("unchecked")
			Map<WorkItemSummary,Map<String,ActivitySummary[]>> reportData = (Map<WorkItemSummary,Map<String,ActivitySummary[]>>)data;
			
			// For each work item...
			for (Map.Entry<WorkItemSummary, Map<String, ActivitySummary[]>> entry : reportData.entrySet()) {
				WorkItemSummary wi = entry.getKey();
				// Every stored work item is scanned, so several work items with the same remote id
				// all contribute.
				if (wi.getRemoteId().equals(base)) {
					// for specific activity type...
					Map<String, ActivitySummary[]> activities = entry.getValue();
					
					for (Map.Entry<String, ActivitySummary[]> entry2 : activities.entrySet()) {
						String seriesId = entry2.getKey();
						
						if (series == null || series.equals("activities") || (series.equals(seriesId))) {
							for (ActivitySummary activity : entry2.getValue()) {
								resultList.add(activity);
							}
						}
					}
				}
			}

			ActivitySummary[] result = new ActivitySummary[resultList.size()];
			resultList.toArray(result);

			return result;
		}
	}
}
