// Stand-in for the TeamForge SDK: the data of a project tag
package com.galroto.teamforge.api.tag;

public class TagDO {
	private String id;
	private String name;
	private String description;

	private TagDO() {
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
