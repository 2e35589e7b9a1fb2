// Stand-in for the TeamForge SDK: the data of a project
package com.galroto.teamforge.api.main;

import java.util.Date;

public class ProjectDO {
	private String id;
	private String title;
	private String path;
	private String description;
	private Date createdDate;

	private ProjectDO() {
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

	public Date getCreatedDate() {
		return createdDate;
	}
}
