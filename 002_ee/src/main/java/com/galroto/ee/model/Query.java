/*
 * Carries the criteria of one artifact query. Every field is written and read through plain
 * setters and getters with no checks, so empty or invalid text is kept as given. Several criteria
 * come as an id field and a text field named for the same criterion: project, tracker, planning
 * folder, team, and reported and resolved release. The only logic is the static getValues, which
 * hands the splitting of multi-valued criteria to TrackerSoapClient.
 */
package com.galroto.ee.model;

import com.galroto.ee.tracker.core.TrackerSoapClient;
import com.galroto.ee.tracker.core.common.model.FlexFieldQueryCriteria;

/**
 * The criteria of an artifact query. Each criterion is text; several values
 * of one criterion are separated by {@code _%} (see {@link #getValues}), dates
 * are milliseconds since 1970 and day counts are numbers, both as text. A
 * criterion that is null is not part of the query.
 */
public class Query {
	private String description;
	private String projectId;
	private String projectText;
	private String trackerId;
	private String trackerText;
	/**
	 * Kept alongside trackerId as a separate field; setting one leaves the other unchanged.
	 */
	private String planningFolderId;
	private String planningFolderText;
	private String teamId;
	private String teamText;
	/**
	 * Like the other text criteria, it may hold several values with _% between them, e.g. two
	 * statuses stored as one string, which getValues splits.
	 */
	private String status;
	private String priority;
	private String category;
	private String customer;
	private String group;
	private String assignedTo;
	private String submittedBy;
	/**
	 * Each setter changes only its own field, so the id and the text of a release are set
	 * separately.
	 */
	private String reportedInReleaseId;
	private String reportedInReleaseText;
	private String resolvedInReleaseId;
	private String resolvedInReleaseText;
	/**
	 * Dates are millisecond counts kept as text, e.g. "86400000" is one day after the start of
	 * 1970; this class never parses them.
	 */
	private String modifiedAfter;
	private String modifiedBefore;
	private String submittedAfter;
	private String submittedBefore;
	/**
	 * Day limits are numbers kept as text; any text, a non-number included, is accepted here.
	 */
	private String maximumDaysSinceModified;
	private String maximumDaysSinceSubmitted;
	/**
	 * False by default, so a new query is not a planning folder query until this is set.
	 */
	private boolean planningFolderQuery;
	/**
	 * The setter stores the caller's array and the getter returns it, so changing its elements
	 * changes this query.
	 */
	private FlexFieldQueryCriteria[] flexFieldCriteria;

	/**
	 * Splits the values of a criterion.
	 * 
	 * @param filterValues
	 *            values separated by {@code _%}
	 * @return the values
	 */
	public static String[] getValues(String filterValues) {
		// Static and free of query state: the split rule, and what happens on null input, are
		// those of TrackerSoapClient.getValues.
		return TrackerSoapClient.getValues(filterValues);
	}

	/**
	 * @return the name of the query
	 */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getProjectText() {
		return projectText;
	}

	public void setProjectText(String projectText) {
		this.projectText = projectText;
	}

	public String getTrackerId() {
		return trackerId;
	}

	public void setTrackerId(String trackerId) {
		this.trackerId = trackerId;
	}

	public String getTrackerText() {
		return trackerText;
	}

	public void setTrackerText(String trackerText) {
		this.trackerText = trackerText;
	}

	public String getPlanningFolderId() {
		return planningFolderId;
	}

	public void setPlanningFolderId(String planningFolderId) {
		this.planningFolderId = planningFolderId;
	}

	public String getPlanningFolderText() {
		return planningFolderText;
	}

	public void setPlanningFolderText(String planningFolderText) {
		this.planningFolderText = planningFolderText;
	}

	public String getTeamId() {
		return teamId;
	}

	public void setTeamId(String teamId) {
		this.teamId = teamId;
	}

	public String getTeamText() {
		return teamText;
	}

	public void setTeamText(String teamText) {
		this.teamText = teamText;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getAssignedTo() {
		return assignedTo;
	}

	public void setAssignedTo(String assignedTo) {
		this.assignedTo = assignedTo;
	}

	public String getSubmittedBy() {
		return submittedBy;
	}

	public void setSubmittedBy(String submittedBy) {
		this.submittedBy = submittedBy;
	}

	public String getReportedInReleaseId() {
		return reportedInReleaseId;
	}

	public void setReportedInReleaseId(String reportedInReleaseId) {
		this.reportedInReleaseId = reportedInReleaseId;
	}

	public String getReportedInReleaseText() {
		return reportedInReleaseText;
	}

	public void setReportedInReleaseText(String reportedInReleaseText) {
		this.reportedInReleaseText = reportedInReleaseText;
	}

	public String getResolvedInReleaseId() {
		return resolvedInReleaseId;
	}

	public void setResolvedInReleaseId(String resolvedInReleaseId) {
		this.resolvedInReleaseId = resolvedInReleaseId;
	}

	public String getResolvedInReleaseText() {
		return resolvedInReleaseText;
	}

	public void setResolvedInReleaseText(String resolvedInReleaseText) {
		this.resolvedInReleaseText = resolvedInReleaseText;
	}

	public String getModifiedAfter() {
		return modifiedAfter;
	}

	public void setModifiedAfter(String modifiedAfter) {
		this.modifiedAfter = modifiedAfter;
	}

	public String getModifiedBefore() {
		return modifiedBefore;
	}

	public void setModifiedBefore(String modifiedBefore) {
		this.modifiedBefore = modifiedBefore;
	}

	public String getSubmittedAfter() {
		return submittedAfter;
	}

	public void setSubmittedAfter(String submittedAfter) {
		this.submittedAfter = submittedAfter;
	}

	public String getSubmittedBefore() {
		return submittedBefore;
	}

	public void setSubmittedBefore(String submittedBefore) {
		this.submittedBefore = submittedBefore;
	}

	public String getMaximumDaysSinceModified() {
		return maximumDaysSinceModified;
	}

	public void setMaximumDaysSinceModified(String maximumDaysSinceModified) {
		this.maximumDaysSinceModified = maximumDaysSinceModified;
	}

	public String getMaximumDaysSinceSubmitted() {
		return maximumDaysSinceSubmitted;
	}

	public void setMaximumDaysSinceSubmitted(String maximumDaysSinceSubmitted) {
		this.maximumDaysSinceSubmitted = maximumDaysSinceSubmitted;
	}

	/**
	 * @return true if the query lists the artifacts of a planning folder
	 *         rather than of a tracker
	 */
	public boolean isPlanningFolderQuery() {
		// Returns the flag alone; it does not look at planningFolderId or trackerId.
		return planningFolderQuery;
	}

	public void setPlanningFolderQuery(boolean planningFolderQuery) {
		this.planningFolderQuery = planningFolderQuery;
	}

	/**
	 * @return the criteria on flex fields, or null if there are none
	 */
	public FlexFieldQueryCriteria[] getFlexFieldCriteria() {
		return flexFieldCriteria;
	}

	public void setFlexFieldCriteria(FlexFieldQueryCriteria[] flexFieldCriteria) {
		// Stores the array as given; passing null means there are no flex field criteria.
		this.flexFieldCriteria = flexFieldCriteria;
	}
}
