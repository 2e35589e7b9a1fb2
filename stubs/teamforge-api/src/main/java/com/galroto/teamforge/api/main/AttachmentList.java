// Stand-in for the TeamForge SDK: the files attached to an object
package com.galroto.teamforge.api.main;

public class AttachmentList {
	private AttachmentRow[] dataRows;

	private AttachmentList() {
		// made by Gson from the server's answer
	}

	public AttachmentRow[] getDataRows() {
		return dataRows;
	}
}
