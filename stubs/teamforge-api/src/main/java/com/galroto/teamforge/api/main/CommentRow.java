// Stand-in for the TeamForge SDK: a comment on an object
package com.galroto.teamforge.api.main;

import java.util.Date;

public class CommentRow {
	private String createdBy;
	private Date dateCreated;
	private String description;

	private CommentRow() {
		// made by Gson from the server's answer
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public String getDescription() {
		return description;
	}
}
