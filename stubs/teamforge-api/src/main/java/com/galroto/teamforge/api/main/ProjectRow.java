// Stand-in for the TeamForge SDK: a project in a project list
package com.galroto.teamforge.api.main;

import java.util.Date;

public class ProjectRow {
	private String id;
	private String title;
	private String path;
	private String description;
	private Date createdDate;
	private boolean locked;

	private ProjectRow() {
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

	public Date getDateCreated() {
		return createdDate;
	}

	public boolean getLocked() {
		return locked;
	}
}
