/*
 * Holds the details of one task at the other end of a dependency: identity, people, schedule,
 * effort, progress notes, and its folder and project. It is a plain mutable bean with no logic of
 * its own; whoever reads the dependency sets its fields one by one, and only some of the fields
 * have getters.
 */
package com.galroto.ee.tracker.core.common.model;

import java.util.Date;

/**
 * A task that another task depends on, or that depends on it.
 */
public class TaskDependency {

	private String id;
	private String title;
	private String description;
	private String status;
	/**
	 * The priority is kept as a number, and nothing here checks its range.
	 */
	private int priority;
	/**
	 * User names and full names are stored separately; only the assignee's full name has a getter.
	 */
	private String assignedToUsername;
	private String assignedToFullName;
	private String createdByUsername;
	private String createdByFullName;
	/**
	 * Start and end dates are stored as given, with no check that the start comes before the end;
	 * both are null until set.
	 */
	private Date startDate;
	private Date endDate;
	private boolean includeWeekends;
	/**
	 * Hours are whole numbers that default to 0, so a value that was never set looks the same as
	 * an explicit zero.
	 */
	private int estimatedHours;
	private int requiredHours;
	/**
	 * Free-text progress notes; of these three, only issues can be read back.
	 */
	private String accomplished;
	private String planned;
	private String issues;
	/**
	 * Folder id, path and title are stored separately, and nothing here checks that they agree
	 * with each other or with parentFolderId.
	 */
	private String folderId;
	private String folderPath;
	private String folderTitle;
	private String parentFolderId;
	private String projectId;
	private String projectTitle;

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setAssignedToUsername(String assignedToUsername) {
		this.assignedToUsername = assignedToUsername;
	}

	public String getAssignedToFullName() {
		return this.assignedToFullName;
	}

	public void setAssignedToFullName(String assignedToFullName) {
		this.assignedToFullName = assignedToFullName;
	}

	public void setCreatedByUsername(String createdByUsername) {
		this.createdByUsername = createdByUsername;
	}

	public void setCreatedByFullName(String createdByFullName) {
		this.createdByFullName = createdByFullName;
	}

	/**
	 * Returns the stored Date itself, so a caller that changes it also changes this dependency.
	 */
	public Date getStartDate() {
		return this.startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return this.endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * @return whether weekends count as working days of the task
	 */
	public boolean isIncludeWeekends() {
		return this.includeWeekends;
	}

	public void setIncludeWeekends(boolean includeWeekends) {
		this.includeWeekends = includeWeekends;
	}

	public int getEstimatedHours() {
		return this.estimatedHours;
	}

	public void setEstimatedHours(int estimatedHours) {
		this.estimatedHours = estimatedHours;
	}

	public int getRequiredHours() {
		return this.requiredHours;
	}

	public void setRequiredHours(int requiredHours) {
		this.requiredHours = requiredHours;
	}

	public void setAccomplished(String accomplished) {
		this.accomplished = accomplished;
	}

	public void setPlanned(String planned) {
		this.planned = planned;
	}

	public String getIssues() {
		return this.issues;
	}

	public void setIssues(String issues) {
		this.issues = issues;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public void setFolderTitle(String folderTitle) {
		this.folderTitle = folderTitle;
	}

	public void setParentFolderId(String parentFolderId) {
		this.parentFolderId = parentFolderId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void setProjectTitle(String projectTitle) {
		this.projectTitle = projectTitle;
	}

}
