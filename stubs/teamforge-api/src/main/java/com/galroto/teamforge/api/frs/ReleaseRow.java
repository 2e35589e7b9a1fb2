// Stand-in for the TeamForge SDK: a release of a file release package
package com.galroto.teamforge.api.frs;

public class ReleaseRow {
	private String id;
	private String title;
	private String path;
	private String status;

	private ReleaseRow() {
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

	public String getStatus() {
		return status;
	}
}
