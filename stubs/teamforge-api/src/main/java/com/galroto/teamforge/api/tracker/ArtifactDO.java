// Stand-in for the TeamForge SDK: the data of an artifact
package com.galroto.teamforge.api.tracker;

import com.galroto.teamforge.api.FieldValues;

import java.util.Date;

public class ArtifactDO {
	private String id;
	private String folderId;
	private String title;
	private String description;
	private String group;
	private String category;
	private String status;
	private String statusClass;
	private String customer;
	private int priority;
	private int estimatedEffort;
	private int remainingEffort;
	private int actualEffort;
	private boolean autosumming;
	private int points;
	private boolean autoSummingPoints;
	private String assignedTo;
	private String reportedReleaseId;
	private String resolvedReleaseId;
	private String planningFolderId;
	private String teamId;
	private FieldValues flexFields;
	private String[] tagNames;
	private String createdBy;
	private Date createdDate;
	private Date lastModifiedDate;
	private Date closeDate;
	private String path;
	private int version;

	/**
	 * The flags tell which server versions the artifact is meant for; the stand-in has one kind of
	 * artifact data, so they change nothing.
	 */
	public ArtifactDO(boolean supports692, boolean supports65, boolean supports61, boolean supports54,
			boolean supports53) {
	}

	private ArtifactDO() {
		// made by Gson from the server's answer
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFolderId() {
		return folderId;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusClass() {
		return statusClass;
	}

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getEstimatedEffort() {
		return estimatedEffort;
	}

	public void setEstimatedEffort(int estimatedEffort) {
		this.estimatedEffort = estimatedEffort;
	}

	public int getRemainingEffort() {
		return remainingEffort;
	}

	public void setRemainingEffort(int remainingEffort) {
		this.remainingEffort = remainingEffort;
	}

	public int getActualEffort() {
		return actualEffort;
	}

	public void setActualEffort(int actualEffort) {
		this.actualEffort = actualEffort;
	}

	public boolean getAutosumming() {
		return autosumming;
	}

	public void setAutosumming(boolean autosumming) {
		this.autosumming = autosumming;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public boolean getAutoSummingPoints() {
		return autoSummingPoints;
	}

	public void setAutoSummingPoints(boolean autoSummingPoints) {
		this.autoSummingPoints = autoSummingPoints;
	}

	public String getAssignedTo() {
		return assignedTo;
	}

	public void setAssignedTo(String assignedTo) {
		this.assignedTo = assignedTo;
	}

	public String getReportedReleaseId() {
		return reportedReleaseId;
	}

	public void setReportedReleaseId(String reportedReleaseId) {
		this.reportedReleaseId = reportedReleaseId;
	}

	public String getResolvedReleaseId() {
		return resolvedReleaseId;
	}

	public void setResolvedReleaseId(String resolvedReleaseId) {
		this.resolvedReleaseId = resolvedReleaseId;
	}

	public String getPlanningFolderId() {
		return planningFolderId;
	}

	public void setPlanningFolderId(String planningFolderId) {
		this.planningFolderId = planningFolderId;
	}

	public String getTeamId() {
		return teamId;
	}

	public void setTeamId(String teamId) {
		this.teamId = teamId;
	}

	public FieldValues getFlexFields() {
		return flexFields;
	}

	public void setFlexFields(FieldValues flexFields) {
		this.flexFields = flexFields;
	}

	public String[] getTagNames() {
		return tagNames;
	}

	public void setTagNames(String[] tagNames) {
		this.tagNames = tagNames;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public Date getCloseDate() {
		return closeDate;
	}

	public String getPath() {
		return path;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
