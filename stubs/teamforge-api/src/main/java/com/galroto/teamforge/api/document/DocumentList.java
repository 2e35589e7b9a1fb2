// Stand-in for the TeamForge SDK: the documents of a folder, or the versions of a document
package com.galroto.teamforge.api.document;

public class DocumentList {
	private DocumentRow[] dataRows;

	private DocumentList() {
		// made by Gson from the server's answer
	}

	public DocumentRow[] getDataRows() {
		return dataRows;
	}
}
