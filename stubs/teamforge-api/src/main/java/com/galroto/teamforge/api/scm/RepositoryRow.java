// Stand-in for the TeamForge SDK: a source code repository of a project
package com.galroto.teamforge.api.scm;

public class RepositoryRow {
	private String id;
	private String title;
	private String repositoryPath;

	private RepositoryRow() {
		// made by Gson from the server's answer
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getRepositoryPath() {
		return repositoryPath;
	}
}
