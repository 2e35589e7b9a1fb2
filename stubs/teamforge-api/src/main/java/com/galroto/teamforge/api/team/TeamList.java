// Stand-in for the TeamForge SDK: the teams of a project
package com.galroto.teamforge.api.team;

public class TeamList {
	private TeamRow[] dataRows;

	private TeamList() {
		// made by Gson from the server's answer
	}

	public TeamRow[] getDataRows() {
		return dataRows;
	}
}
