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

	public TeamRow() {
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

	public void setId(String id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void setParentTeamId(String parentTeamId) {
		this.parentTeamId = parentTeamId;
	}

	public void setTeamOwnerUserName(String teamOwnerUserName) {
		this.teamOwnerUserName = teamOwnerUserName;
	}

	public void setMemberUserNames(String[] memberUserNames) {
		this.memberUserNames = memberUserNames;
	}
}
