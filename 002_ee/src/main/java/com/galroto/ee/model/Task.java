/*
 * Carries the values of one task as plain properties: each setter stores its argument unchecked
 * and each getter returns it, so nulls, unknown statuses, out-of-range priorities and an end date
 * before the start date all pass through. The one derived value is isClosed, which is read from
 * the status alone.
 */
package com.galroto.ee.model;

import java.util.Date;

/**
 * A task of a task group.
 */
public class Task {
	/**
	 * The status of a finished task.
	 */
	public static final String STATUS_COMPLETE = "Complete"; //$NON-NLS-1$

	private String id;
	private String title;
	private String description;
	/**
	 * Stays 0 until set, so a task built without a priority reads as having none.
	 */
	private int priority;
	/**
	 * Null until set; a null status makes isClosed return false.
	 */
	private String status;
	private String assignedToFullName;
	private String createdByFullName;
	/**
	 * The Date object is kept and handed out as is, not copied, so a caller that changes a
	 * returned date changes this task's start date too.
	 */
	private Date startDate;
	/**
	 * Like the start date, the stored Date instance is shared with whoever passes it in or reads
	 * it.
	 */
	private Date endDate;
	/**
	 * Hour counts default to 0 when never set.
	 */
	private int estimatedHours;
	private int requiredHours;
	private boolean includeWeekends;
	private String accomplished;
	private String planned;
	private String issues;
	private String folderTitle;
	private String projectTitle;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	/**
	 * @return the priority, 1 (highest) to 5, 0 for none
	 */
	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * @return {@code NotStarted}, {@code OK}, {@code Warning}, {@code Alert} or {@code Complete}
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getAssignedToFullName() {
		return assignedToFullName;
	}

	public void setAssignedToFullName(String assignedToFullName) {
		this.assignedToFullName = assignedToFullName;
	}

	public String getCreatedByFullName() {
		return createdByFullName;
	}

	public void setCreatedByFullName(String createdByFullName) {
		this.createdByFullName = createdByFullName;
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

	public boolean isIncludeWeekends() {
		return includeWeekends;
	}

	public void setIncludeWeekends(boolean includeWeekends) {
		this.includeWeekends = includeWeekends;
	}

	public String getAccomplished() {
		return accomplished;
	}

	public void setAccomplished(String accomplished) {
		this.accomplished = accomplished;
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

	/**
	 * @return the title of the task group
	 */
	public String getFolderTitle() {
		return folderTitle;
	}

	public void setFolderTitle(String folderTitle) {
		this.folderTitle = folderTitle;
	}

	public String getProjectTitle() {
		return projectTitle;
	}

	public void setProjectTitle(String projectTitle) {
		this.projectTitle = projectTitle;
	}

	public boolean isClosed() {
		// The constant goes first so a null status gives false instead of a NullPointerException;
		// the match is case-sensitive, so a status of complete in lower case does not count as
		// closed.
		return STATUS_COMPLETE.equals(status);
	}
}
