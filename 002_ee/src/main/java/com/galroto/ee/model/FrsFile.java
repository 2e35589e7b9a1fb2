/*
 * Holds the data of one file of a release, with the ids and titles of the release, package and
 * project it belongs to, set field by field through setters. getFileSizeAsString is the only
 * member that computes anything: it turns fileSize into text in bytes, KB or MB, stepping by 1024.
 */
package com.galroto.ee.model;

import java.text.DecimalFormat;
import java.util.Date;

/**
 * A file of a release, with the titles of its release, package and project.
 */
public class FrsFile {
	private String id;
	private String title;
	private String description;
	private String fileName;
	private String contentId;
	/**
	 * Zero until set, which getFileSizeAsString shows as "0 bytes".
	 */
	private long fileSize;
	private String mimeType;
	private Date dateCreated;
	private String packageId;
	private String packageTitle;
	private String releaseId;
	private String releaseTitle;
	private String projectId;
	private String projectTitle;
	private String projectPath;
	private String folderPath;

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

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return the id of the file's content in file storage
	 */
	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public String getPackageTitle() {
		return packageTitle;
	}

	public void setPackageTitle(String packageTitle) {
		this.packageTitle = packageTitle;
	}

	public String getReleaseId() {
		return releaseId;
	}

	public void setReleaseId(String releaseId) {
		this.releaseId = releaseId;
	}

	public String getReleaseTitle() {
		return releaseTitle;
	}

	public void setReleaseTitle(String releaseTitle) {
		this.releaseTitle = releaseTitle;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getProjectTitle() {
		return projectTitle;
	}

	public void setProjectTitle(String projectTitle) {
		this.projectTitle = projectTitle;
	}

	public String getProjectPath() {
		return projectPath;
	}

	public void setProjectPath(String projectPath) {
		this.projectPath = projectPath;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	/**
	 * @return the size in bytes, KB or MB, e.g. "1.5 KB"
	 */
	public String getFileSizeAsString() {
		// The pattern keeps at most one decimal and drops a trailing zero, so 2048 bytes give "2
		// KB" rather than "2.0 KB".
		DecimalFormat format = new DecimalFormat("0.#"); //$NON-NLS-1$
		// Below 1024 the count is shown unformatted, e.g. 1023 gives "1023 bytes".
		if (fileSize < 1024) {
			return fileSize + " bytes"; //$NON-NLS-1$
		}
		// Sizes from 1024 up to 1048575 are shown in KB; rounding to one decimal makes 1048575
		// come out as "1024 KB" rather than moving to MB.
		if (fileSize < 1024 * 1024) {
			return format.format(fileSize / 1024.0) + " KB"; //$NON-NLS-1$
		}
		// MB is the largest unit, so 5368709120 bytes give "5120 MB".
		return format.format(fileSize / (1024.0 * 1024.0)) + " MB"; //$NON-NLS-1$
	}
}
