// Stand-in for the TeamForge SDK: a file release package
package com.galroto.teamforge.api.frs;

public class PackageRow {
	private String id;
	private String title;
	private String path;

	private PackageRow() {
		// made by Gson from the server's answer
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getPath() {
		return path;
	}
}
