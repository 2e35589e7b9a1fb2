// Stand-in for the TeamForge SDK: a member of a project
package com.galroto.teamforge.api.main;

public class ProjectMemberRow {
	private String username;
	private String fullName;
	private String email;

	private ProjectMemberRow() {
		// made by Gson from the server's answer
	}

	public String getUserName() {
		return username;
	}

	public String getFullName() {
		return fullName;
	}

	public String getEmail() {
		return email;
	}
}
