// Stand-in for the TeamForge SDK: an artifact in a detail list (with flex fields and releases)
package com.galroto.teamforge.api.tracker;

import com.galroto.teamforge.api.FieldValues;

import java.util.Date;

public class ArtifactDetailRow {
	private String id;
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
	private String assignedToFullname;
	private String createdBy;
	private String submittedByFullname;
	private Date createdDate;
	private Date lastModifiedDate;
	private Date closeDate;
	private String folderId;
	private String folderTitle;
	private String folderPathString;
	private String projectId;
	private String projectTitle;
	private String projectPathString;
	private String planningFolderId;
	private String teamId;
	private int version;
	private String reportedInReleaseTitle;
	private String resolvedInReleaseTitle;
	private FieldValues flexFields;

	private ArtifactDetailRow() {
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

	public String getArtifactGroup() {
		return group;
	}

	public String getCategory() {
		return category;
	}

	public String getStatus() {
		return status;
	}

	public String getStatusClass() {
		return statusClass;
	}

	public String getCustomer() {
		return customer;
	}

	public int getPriority() {
		return priority;
	}

	public int getEstimatedEffort() {
		return estimatedEffort;
	}

	public int getRemainingEffort() {
		return remainingEffort;
	}

	public int getActualEffort() {
		return actualEffort;
	}

	public boolean getAutosumming() {
		return autosumming;
	}

	public int getPoints() {
		return points;
	}

	public boolean getAutoSummingPoints() {
		return autoSummingPoints;
	}

	public String getAssignedToUsername() {
		return assignedTo;
	}

	public String getAssignedToFullname() {
		return assignedToFullname;
	}

	public String getSubmittedByUsername() {
		return createdBy;
	}

	public String getSubmittedByFullname() {
		return submittedByFullname;
	}

	public Date getSubmittedDate() {
		return createdDate;
	}

	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public Date getCloseDate() {
		return closeDate;
	}

	public String getFolderId() {
		return folderId;
	}

	public String getFolderTitle() {
		return folderTitle;
	}

	public String getFolderPathString() {
		return folderPathString;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getProjectTitle() {
		return projectTitle;
	}

	public String getProjectPathString() {
		return projectPathString;
	}

	public String getPlanningFolderId() {
		return planningFolderId;
	}

	public String getTeamId() {
		return teamId;
	}

	public int getVersion() {
		return version;
	}

	public String getReportedInReleaseTitle() {
		return reportedInReleaseTitle;
	}

	public String getResolvedInReleaseTitle() {
		return resolvedInReleaseTitle;
	}

	public FieldValues getFlexFields() {
		return flexFields;
	}
}
