// Stand-in for the TeamForge SDK: a planning folder in a planning folder list
package com.galroto.teamforge.api.planning;

import java.util.Date;

public class PlanningFolderRow {
	private String id;
	private String title;
	private String description;
	private String path;
	private String projectId;
	private String parentFolderId;
	private Date startDate;
	private Date endDate;
	private String status;
	private String statusClass;
	private String releaseId;
	private int capacity;
	private int pointsCapacity = -1;
	private String trackerUnitId;
	private String burndownViewMode;
	private String folderType;

	private PlanningFolderRow() {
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

	public String getPath() {
		return path;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getParentFolderId() {
		return parentFolderId;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public String getStatus() {
		return status;
	}

	public String getStatusClass() {
		return statusClass;
	}

	public String getReleaseId() {
		return releaseId;
	}

	public int getCapacity() {
		return capacity;
	}

	public int getPointsCapacity() {
		return pointsCapacity;
	}

	public String getTrackerUnitId() {
		return trackerUnitId;
	}

	public String getBurndownViewMode() {
		return burndownViewMode;
	}

	public String getFolderType() {
		return folderType;
	}
}
