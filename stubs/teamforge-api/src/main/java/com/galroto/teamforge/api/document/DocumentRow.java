// Stand-in for the TeamForge SDK: a document (or a version of it) in a list
package com.galroto.teamforge.api.document;

import java.util.Date;

public class DocumentRow {
	private String id;
	private String title;
	private String description;
	private String path;
	private String folderId;
	private String status;
	private int version;
	private int activeVersion;
	private String versionComment;
	private String fileName;
	private String mimeType;
	private long fileSize;
	private String url;
	private String createdBy;
	private Date createdDate;
	private String lastModifiedBy;
	private Date lastModifiedDate;
	private String lockedBy;

	private DocumentRow() {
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

	public String getFolderId() {
		return folderId;
	}

	public String getStatus() {
		return status;
	}

	public int getVersion() {
		return version;
	}

	public int getActiveVersion() {
		return activeVersion;
	}

	public String getVersionComment() {
		return versionComment;
	}

	public String getFileName() {
		return fileName;
	}

	public String getMimeType() {
		return mimeType;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getUrl() {
		return url;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public String getLockedBy() {
		return lockedBy;
	}
}
