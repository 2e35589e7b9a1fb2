// Stand-in for the TeamForge SDK: the data of a tracker
package com.galroto.teamforge.api.tracker;

import com.galroto.teamforge.api.NamedValues;

public class TrackerDO {
	private String id;
	private String title;
	private String path;
	private String description;
	private String parentFolderId;
	private String projectId;
	private String trackerUnitId;
	private String icon;
	private String autoAssignField;
	private NamedValues assignments;

	private TrackerDO() {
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

	public String getAutoAssignField() {
		return autoAssignField;
	}

	public NamedValues getAssignments() {
		return assignments;
	}
}
