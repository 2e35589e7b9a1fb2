// Stand-in for the TeamForge SDK: the members of a project
package com.galroto.teamforge.api.main;

public class ProjectMemberList {
	private ProjectMemberRow[] dataRows;

	private ProjectMemberList() {
		// made by Gson from the server's answer
	}

	public ProjectMemberRow[] getDataRows() {
		return dataRows;
	}
}
