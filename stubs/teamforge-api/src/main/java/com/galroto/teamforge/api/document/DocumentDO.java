// Stand-in for the TeamForge SDK: the data of a version of a document
package com.galroto.teamforge.api.document;

import com.galroto.teamforge.api.FieldValues;
import java.util.Date;

public class DocumentDO {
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
	private boolean locked;
	private FieldValues flexFields;

	private DocumentDO() {
		// made by Gson from the server's answer
	}

	public String getId() {
		return id;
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

	public String getFolderId() {
		return folderId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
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

	public boolean getLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public FieldValues getFlexFields() {
		return flexFields;
	}

	public void setFlexFields(FieldValues flexFields) {
		this.flexFields = flexFields;
	}
}
