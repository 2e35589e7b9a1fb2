// Stand-in for the TeamForge SDK: the data of a team
package com.galroto.teamforge.api.team;

public class TeamDO {
	private String id;
	private String title;
	private String projectId;
	private String parentTeamId;

	private TeamDO() {
		// made by Gson from the server's answer
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getProjectId() {
		return projectId;
	}

	public String getParentTeamId() {
		return parentTeamId;
	}
}
