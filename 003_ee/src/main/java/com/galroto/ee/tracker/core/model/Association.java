package com.galroto.ee.tracker.core.model;

import java.text.DateFormat;
import java.util.Date;

/**
 * An association of a task with another item, as kept in the task data: one
 * read from the server, or one added or deleted in the task editor and not
 * yet posted.
 */
public class Association {

	/**
	 * The url of the repository the association was read from, null for
	 * associations not read from the server.
	 */
	private String repositoryUrl;
	private String targetItem;
	private String targetTitle;
	private String description;
	private String createdBy;

	/**
	 * The creation date, in milliseconds as a string.
	 */
	private String created;
	private boolean isNew;
	private boolean isDeleted;

	/**
	 * @param repositoryUrl
	 *            the url of the repository, null for associations not read
	 *            from the server
	 * @param targetItem
	 *            the id of the associated item
	 * @param targetTitle
	 *            the title of the associated item
	 * @param description
	 *            the comment of the association
	 * @param createdBy
	 *            the user name of the creator
	 * @param created
	 *            the creation date, in milliseconds as a string
	 */
	public Association(String repositoryUrl, String targetItem,
			String targetTitle, String description, String createdBy,
			String created) {
		this.repositoryUrl = repositoryUrl;
		this.targetItem = targetItem;
		this.targetTitle = targetTitle;
		this.description = description;
		this.createdBy = createdBy;
		this.created = created;
	}

	/**
	 * @return the id of the associated item
	 */
	public String getTargetItem() {
		return this.targetItem;
	}

	public String getTargetTitle() {
		return this.targetTitle;
	}

	public String getDescription() {
		return this.description;
	}

	public String getCreatedBy() {
		return this.createdBy;
	}

	/**
	 * @return the creation date formatted for display, or null if unknown
	 */
	public String getCreated() {
		if (created == null) {
			return null;
		}
		try {
			return DateFormat.getDateTimeInstance().format(
					new Date(Long.parseLong(created.trim())));
		} catch (NumberFormatException e) {
			return created;
		}
	}

	/**
	 * @return whether the association was added and not yet posted
	 */
	public boolean isNew() {
		return this.isNew;
	}

	/**
	 * Marks the association as added and not yet posted.
	 */
	public void setNew() {
		this.isNew = true;
	}

	/**
	 * @return whether the association was deleted and not yet posted
	 */
	public boolean isDeleted() {
		return this.isDeleted;
	}

	/**
	 * Marks the association as deleted and not yet posted.
	 */
	public void setDeleted() {
		this.isDeleted = true;
	}

}
