// Stand-in for the TeamForge SDK: the data of a release of a package
package com.galroto.teamforge.api.frs;

import java.util.Date;

public class ReleaseDO {
	private String id;
	private String title;
	private String description;
	private String path;
	private String parentFolderId;
	private String projectId;
	private String status;
	private String maturity;
	private Date createdDate;

	private ReleaseDO() {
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

	public String getParentFolderId() {
		return parentFolderId;
	}

	public String getProjectId() {
		return projectId;
	}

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

	public Date getCreatedDate() {
		return createdDate;
	}
}
