// Stand-in for the TeamForge SDK: a task in a task list
package com.galroto.teamforge.api.task;

import java.util.Date;

public class TaskRow {
	private String id;
	private String title;
	private String description;
	private int priority;
	private String status;
	private String assignedTo;
	private String assignedToFullName;
	private String createdBy;
	private String createdByFullName;
	private Date startDate;
	private Date endDate;
	private int estimatedHours;
	private int requiredHours;
	private boolean includeWeekends;
	private String accomplishments;
	private String planned;
	private String issues;
	private String folderId;
	private String folderPath;
	private String folderTitle;
	private String parentFolderId;
	private String projectId;
	private String projectTitle;

	private TaskRow() {
		// made by Gson from the server's answer
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public int getPriority() {
		return priority;
	}

	public String getStatus() {
		return status;
	}

	public String getAssignedToUsername() {
		return assignedTo;
	}

	public String getAssignedToFullName() {
		return assignedToFullName;
	}

	public String getCreatedByUsername() {
		return createdBy;
	}

	public String getCreatedByFullName() {
		return createdByFullName;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public int getEstimatedHours() {
		return estimatedHours;
	}

	public int getRequiredHours() {
		return requiredHours;
	}

	public boolean getIncludeWeekends() {
		return includeWeekends;
	}

	public String getAccomplished() {
		return accomplishments;
	}

	public String getPlanned() {
		return planned;
	}

	public String getIssues() {
		return issues;
	}

	public String getFolderId() {
		return folderId;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public String getFolderTitle() {
		return folderTitle;
	}

	public String getParentFolderId() {
		return parentFolderId;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getProjectTitle() {
		return projectTitle;
	}
}
