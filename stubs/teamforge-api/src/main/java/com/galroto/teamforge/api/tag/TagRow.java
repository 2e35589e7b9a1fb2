// Stand-in for the TeamForge SDK: a tag of a project
package com.galroto.teamforge.api.tag;

public class TagRow {
	private String id;
	private String name;
	private String description;

	private TagRow() {
		// made by Gson from the server's answer
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
