// Stand-in for the TeamForge SDK: the data of a file of a release
package com.galroto.teamforge.api.frs;

public class FrsFileDO {
	private String id;
	private String path;

	private FrsFileDO() {
		// made by Gson from the server's answer
	}

	public String getId() {
		return id;
	}

	public String getPath() {
		return path;
	}
}
