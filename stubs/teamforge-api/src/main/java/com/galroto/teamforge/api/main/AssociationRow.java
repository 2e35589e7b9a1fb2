// Stand-in for the TeamForge SDK: an association of an object with another one (the target)
package com.galroto.teamforge.api.main;

import java.util.Date;

public class AssociationRow {
	private String originTitle;
	private String targetId;
	private String targetTitle;
	private String description;
	private String createdBy;
	private Date dateCreated;

	private AssociationRow() {
		// made by Gson from the server's answer
	}

	/**
	 * @return the title of the object whose associations were asked for
	 */
	public String getOriginTitle() {
		return originTitle;
	}

	public String getTargetId() {
		return targetId;
	}

	public String getTargetTitle() {
		return targetTitle;
	}

	public String getDescription() {
		return description;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public Date getDateCreated() {
		return dateCreated;
	}
}
