// Stand-in for the TeamForge SDK: the comments on an object, newest first
package com.galroto.teamforge.api.main;

public class CommentList {
	private CommentRow[] dataRows;

	private CommentList() {
		// made by Gson from the server's answer
	}

	public CommentRow[] getDataRows() {
		return dataRows;
	}
}
