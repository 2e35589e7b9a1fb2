// Stand-in for the TeamForge SDK: a file attached to an object
package com.galroto.teamforge.api.main;

import java.util.Date;

public class AttachmentRow {
	private String id;
	private String fileName;
	private String fileSize;
	private String mimetype;
	private String rawFileId;
	private String createdBy;
	private String createdByFullname;
	private Date dateCreated;

	private AttachmentRow() {
		// made by Gson from the server's answer
	}

	public String getAttachmentId() {
		return id;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFileSize() {
		return fileSize;
	}

	public String getMimetype() {
		return mimetype;
	}

	public String getRawFileId() {
		return rawFileId;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public String getCreatedByFullname() {
		return createdByFullname;
	}

	public Date getDateCreated() {
		return dateCreated;
	}
}
