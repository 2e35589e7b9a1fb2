// Stand-in for the TeamForge SDK: the sub folders of a document folder
package com.galroto.teamforge.api.document;

public class DocumentFolderList {
	private DocumentFolderRow[] dataRows;

	private DocumentFolderList() {
		// made by Gson from the server's answer
	}

	public DocumentFolderRow[] getDataRows() {
		return dataRows;
	}
}
