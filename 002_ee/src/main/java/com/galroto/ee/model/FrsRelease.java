/*
 * Holds the data of one release of a file release package, filled field by field through setters,
 * with no checks or computation; it names its package only by id, through parentFolderId.
 */
package com.galroto.ee.model;

import java.util.Date;

/**
 * A release of a file release package.
 */
public class FrsRelease {
	private String id;
	private String title;
	private String description;
	private String path;
	private String parentFolderId;
	private String projectId;
	/**
	 * Stored as given; nothing here checks it against the two values the getter documents.
	 */
	private String status;
	private String maturity;
	private Date createdOn;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @return the id of the package
	 */
	public String getParentFolderId() {
		return parentFolderId;
	}

	public void setParentFolderId(String parentFolderId) {
		this.parentFolderId = parentFolderId;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	/**
	 * @return {@code active} or {@code pending}
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMaturity() {
		return maturity;
	}

	public void setMaturity(String maturity) {
		this.maturity = maturity;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(Date createdOn) {
		// Keeps the caller's Date object itself, so later changes to that object show through
		// getCreatedOn.
		this.createdOn = createdOn;
	}
}
