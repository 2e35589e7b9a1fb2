// Stand-in for the TeamForge SDK: a user in a user list
package com.galroto.teamforge.api.main;

public class UserRow {
	private String username;
	private String fullName;
	private String email;

	private UserRow() {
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
