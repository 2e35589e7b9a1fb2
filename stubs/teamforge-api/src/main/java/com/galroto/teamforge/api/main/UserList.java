// Stand-in for the TeamForge SDK: a list of users
package com.galroto.teamforge.api.main;

public class UserList {
	private UserRow[] dataRows;

	private UserList() {
		// made by Gson from the server's answer
	}

	public UserRow[] getDataRows() {
		return dataRows;
	}
}
