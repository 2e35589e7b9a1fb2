// Stand-in for the TeamForge SDK: the data of a task
package com.galroto.teamforge.api.task;

import java.util.Date;

public class TaskDO {
	private String id;
	private String folderId;
	private String title;
	private String description;
	private int priority;
	private String status;
	private String assignedTo;
	private Date startDate;
	private Date endDate;
	private int estimatedHours;
	private int requiredHours;
	private boolean includeWeekends;
	private String accomplishments;
	private String planned;
	private String issues;
	private String createdBy;
	private Date createdDate;
	private Date lastModifiedDate;
	private int version;
	private String path;

	public TaskDO() {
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

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getAssignedTo() {
		return assignedTo;
	}

	public void setAssignedTo(String assignedTo) {
		this.assignedTo = assignedTo;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public int getEstimatedHours() {
		return estimatedHours;
	}

	public void setEstimatedHours(int estimatedHours) {
		this.estimatedHours = estimatedHours;
	}

	public int getRequiredHours() {
		return requiredHours;
	}

	public void setRequiredHours(int requiredHours) {
		this.requiredHours = requiredHours;
	}

	public boolean getIncludeWeekends() {
		return includeWeekends;
	}

	public void setIncludeWeekends(boolean includeWeekends) {
		this.includeWeekends = includeWeekends;
	}

	public String getAccomplishments() {
		return accomplishments;
	}

	public void setAccomplishments(String accomplishments) {
		this.accomplishments = accomplishments;
	}

	public String getPlanned() {
		return planned;
	}

	public void setPlanned(String planned) {
		this.planned = planned;
	}

	public String getIssues() {
		return issues;
	}

	public void setIssues(String issues) {
		this.issues = issues;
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

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * @return the path of the task in TeamForge: its project, task group and id
	 */
	public String getPath() {
		return path;
	}
}
