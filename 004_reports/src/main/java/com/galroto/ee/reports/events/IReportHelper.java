package com.galroto.ee.reports.events;

import com.galroto.ee.ISourceForgeSiteChild;
import com.galroto.events.api.EventsClient;
import com.galroto.events.api.ReportingQueryBuilder;

import java.util.Collection;

/**
 * What a {@link ReportDefinition} needs to query and chart its data: the
 * client, the projects and time span to query, and the chart options.
 */
public interface IReportHelper {

	public EventsClient getApiClient();

	/**
	 * The site the report was opened on.
	 */
	public ISourceForgeSiteChild getContext();

	public String[] getProjectIds();

	public String[] getPlanningFolderIds();

	/**
	 * The ids of the event sources whose activities are left out.
	 */
	public Collection<String> getExcludedSourceIds();

	/**
	 * Adds the chosen time span to the query.
	 */
	public ReportingQueryBuilder addTimeSpanCommands(ReportingQueryBuilder qBuilder);

	/**
	 * The length of the time periods of reports over time:
	 * <code>hours</code>, <code>days</code>, <code>weeks</code>,
	 * <code>months</code> or <code>years</code>.
	 */
	public String getTimeSeriesUnit();

	/**
	 * Whether each kind of data gets a series of its own.
	 */
	public boolean isCluster();

	public boolean isStacked();

	public boolean isShowLabels();

}
