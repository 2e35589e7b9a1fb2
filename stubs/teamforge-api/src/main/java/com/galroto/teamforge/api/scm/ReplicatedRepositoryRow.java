// Stand-in for the TeamForge SDK: a replica of a source code repository
package com.galroto.teamforge.api.scm;

public class ReplicatedRepositoryRow {
	private String id;
	private String title;
	private String path;
	private String checkoutCommand;

	private ReplicatedRepositoryRow() {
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

	public String getCheckoutCommand() {
		return checkoutCommand;
	}
}
