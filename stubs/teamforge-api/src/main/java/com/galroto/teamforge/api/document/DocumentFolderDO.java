// Stand-in for the TeamForge SDK: the data of a document folder
package com.galroto.teamforge.api.document;

public class DocumentFolderDO {
	private String id;
	private String title;
	private String description;
	private String path;
	private String parentFolderId;
	private String projectId;

	private DocumentFolderDO() {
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

	public String getParentFolderId() {
		return parentFolderId;
	}

	public String getProjectId() {
		return projectId;
	}
}
