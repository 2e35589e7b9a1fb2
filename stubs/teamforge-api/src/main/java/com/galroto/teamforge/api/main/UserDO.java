// Stand-in for the TeamForge SDK: the data of a user
package com.galroto.teamforge.api.main;

public class UserDO {
	private String id;
	private String username;
	private String fullName;
	private String email;

	private UserDO() {
		// made by Gson from the server's answer
	}

	public String getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public String getFullName() {
		return fullName;
	}

	public String getEmail() {
		return email;
	}
}
