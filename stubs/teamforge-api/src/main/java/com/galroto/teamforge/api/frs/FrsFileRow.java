// Stand-in for the TeamForge SDK: a file of a release in a list
package com.galroto.teamforge.api.frs;

import java.util.Date;

public class FrsFileRow {
	private String id;
	private String title;
	private String description;
	private String filename;
	private String contentId;
	private long size;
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

	private FrsFileRow() {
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

	public String getFilename() {
		return filename;
	}

	public String getContentId() {
		return contentId;
	}

	public long getSize() {
		return size;
	}

	public String getMimeType() {
		return mimeType;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public String getPackageId() {
		return packageId;
	}

	public String getPackageTitle() {
		return packageTitle;
	}

	public String getReleaseId() {
		return releaseId;
	}

	public String getReleaseTitle() {
		return releaseTitle;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getProjectTitle() {
		return projectTitle;
	}

	public String getProjectPath() {
		return projectPath;
	}

	public String getFolderPath() {
		return folderPath;
	}
}
