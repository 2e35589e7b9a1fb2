// Stand-in for the TeamForge SDK: the tags of a project
package com.galroto.teamforge.api.tag;

public class TagList {
	private TagRow[] dataRows;

	private TagList() {
		// made by Gson from the server's answer
	}

	public TagRow[] getDataRows() {
		return dataRows;
	}
}
