// Stand-in for the TeamForge SDK: a discussion forum of a project
package com.galroto.teamforge.api.discussion;

public class ForumRow {
	private String id;
	private String title;
	private String description;
	private String path;

	private ForumRow() {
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
}
