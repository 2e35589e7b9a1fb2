// Stand-in for the TeamForge SDK: a document folder in a list of folders
package com.galroto.teamforge.api.document;

public class DocumentFolderRow {
	private String id;
	private String title;
	private String description;
	private String path;
	private String parentFolderId;

	private DocumentFolderRow() {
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
}
