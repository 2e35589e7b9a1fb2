// Stand-in for the TeamForge SDK: the source code repositories of a project
package com.galroto.teamforge.api.scm;

public class RepositoryList {
	private RepositoryRow[] dataRows;

	private RepositoryList() {
		// made by Gson from the server's answer
	}

	public RepositoryRow[] getDataRows() {
		return dataRows;
	}
}
