// Stand-in for the TeamForge SDK: a list of projects
package com.galroto.teamforge.api.main;

public class ProjectList {
	private ProjectRow[] dataRows;

	private ProjectList() {
		// made by Gson from the server's answer
	}

	public ProjectRow[] getDataRows() {
		return dataRows;
	}
}
