package com.galroto.ee.model;

/**
 * A file release package of a project; a package is published when its
 * status is active.
 */
public class FrsPackage {
	/**
	 * The status of a published package.
	 */
	public static final String STATUS_ACTIVE = "active"; //$NON-NLS-1$

	/**
	 * The status of a package that is not published.
	 */
	public static final String STATUS_PENDING = "pending"; //$NON-NLS-1$

	private String id;
	private String title;
	private String description;
	private String path;
	private String parentFolderId;
	private String projectId;
	private String status;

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

	public boolean isPublished() {
		return STATUS_ACTIVE.equals(status);
	}

	public void setPublished(boolean published) {
		status = published ? STATUS_ACTIVE : STATUS_PENDING;
	}
}
