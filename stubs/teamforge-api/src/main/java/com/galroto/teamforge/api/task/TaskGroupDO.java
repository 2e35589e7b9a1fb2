// Stand-in for the TeamForge SDK: the data of a task group
package com.galroto.teamforge.api.task;

public class TaskGroupDO {
	private String id;
	private String title;
	private String path;
	private String description;
	private String parentFolderId;
	private String projectId;

	private TaskGroupDO() {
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

	public void setTitle(String title) {
		this.title = title;
	}
}
