// Stand-in for the TeamForge SDK: the discussion forums of a project
package com.galroto.teamforge.api.discussion;

public class ForumList {
	private ForumRow[] dataRows;

	private ForumList() {
		// made by Gson from the server's answer
	}

	public ForumRow[] getDataRows() {
		return dataRows;
	}
}
