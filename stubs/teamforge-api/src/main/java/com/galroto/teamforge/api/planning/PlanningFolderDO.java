// Stand-in for the TeamForge SDK: the data of a planning folder
package com.galroto.teamforge.api.planning;

import java.util.Date;

public class PlanningFolderDO {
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

	private PlanningFolderDO() {
		// made by Gson from the server's answer
	}

	public String getId() {
		return id;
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

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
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

	public String getReleaseId() {
		return releaseId;
	}

	public void setReleaseId(String releaseId) {
		this.releaseId = releaseId;
	}

	public int getCapacity() {
		return capacity;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	public int getPointsCapacity() {
		return pointsCapacity;
	}

	public void setPointsCapacity(int pointsCapacity) {
		this.pointsCapacity = pointsCapacity;
	}

	public String getTrackerUnitId() {
		return trackerUnitId;
	}

	public void setTrackerUnitId(String trackerUnitId) {
		this.trackerUnitId = trackerUnitId;
	}

	public String getBurndownViewMode() {
		return burndownViewMode;
	}

	public void setBurndownViewMode(String burndownViewMode) {
		this.burndownViewMode = burndownViewMode;
	}

	public String getFolderType() {
		return folderType;
	}

	public void setFolderType(String folderType) {
		this.folderType = folderType;
	}
}
