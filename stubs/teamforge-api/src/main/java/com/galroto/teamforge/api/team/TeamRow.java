// Stand-in for the TeamForge SDK: a team of a project
package com.galroto.teamforge.api.team;

public class TeamRow {
	private String id;
	private String title;
	private String description;
	private String projectId;
	private String parentTeamId;
	private String teamOwnerUserName;
	private String[] memberUserNames;
	private int version;

	private TeamRow() {
		// made by Gson from the server's answer
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getParentTeamId() {
		return parentTeamId;
	}

	public String getTeamOwnerUserName() {
		return teamOwnerUserName;
	}

	public String[] getMemberUserNames() {
		return memberUserNames;
	}

	public int getVersion() {
		return version;
	}
}
