// Stand-in for the TeamForge SDK: a tracker in a tracker list
package com.galroto.teamforge.api.tracker;

public class TrackerRow {
	private String id;
	private String title;
	private String path;
	private String description;
	private String parentFolderId;
	private String projectId;
	private String trackerUnitId;
	private String icon;

	private TrackerRow() {
		// made by Gson from the server's answer
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getPath() {
		return path;
	}

	public String getDescription() {
		return description;
	}

	public String getParentFolderId() {
		return parentFolderId;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getTrackerUnitId() {
		return trackerUnitId;
	}

	public String getIcon() {
		return icon;
	}
}
