/*
 * Holds a team's details and members, plus an optional link to the parent team object. toString
 * uses that link to build the full path of titles from the root down, and compareTo sorts by that
 * path.
 */
package com.galroto.ee.tracker.core.common.model;

import java.io.Serializable;

public class Team implements Serializable, Comparable<Team> {

	private String description;
	private String id;
	/**
	 * The same array reference is stored and returned; it is not copied.
	 */
	private String[] memberUserNames;
	private String parentTeamId;
	private String projectId;
	private String teamOwnerUserName;
	private String title;
	private int version;
	private Team parentTeam;
	
	static final long serialVersionUID = 10275539472837495L;

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String[] getMemberUserNames() {
		return this.memberUserNames;
	}

	public void setMemberUserNames(String[] memberUserNames) {
		this.memberUserNames = memberUserNames;
	}

	public String getParentTeamId() {
		return this.parentTeamId;
	}

	public void setParentTeamId(String parentTeamId) {
		this.parentTeamId = parentTeamId;
	}

	public String getProjectId() {
		return this.projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getTeamOwnerUserName() {
		return this.teamOwnerUserName;
	}

	public void setTeamOwnerUserName(String teamOwnerUserName) {
		this.teamOwnerUserName = teamOwnerUserName;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getVersion() {
		return this.version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public Team getParentTeam() {
		return parentTeam;
	}

	public void setParentTeam(Team parentTeam) {
		this.parentTeam = parentTeam;
	}

	/**
	 * A team counts as root only when it has no parent object and its parent id is null or
	 * "team-root" in any letter case. A set parentTeam alone is enough to make it non-root.
	 */
	public boolean isRootTeam() {
		if (getParentTeam() == null &&
			(getParentTeamId() == null ||
			 getParentTeamId().equalsIgnoreCase("team-root"))) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Walks up the parent links and puts each title in front, so C under B under A prints "A > B >
	 * C". Without a parent object only the title is returned, even when parentTeamId is set.
	 */
	public String toString() {
		if (parentTeam == null) {
			return getTitle();
		} else {
			StringBuffer fullPathString = new StringBuffer(getTitle());
			Team parent = parentTeam;
			while (parent != null) {
				fullPathString.insert(0, parent.getTitle() + " > ");
				parent = parent.getParentTeam();
			}
			return fullPathString.toString();
		}
	}
	

	/**
	 * Compares the full path strings, so for example "A" < "A > B" < "B".
	 */
	public int compareTo(Team compareTo) {
		return this.toString().compareTo(compareTo.toString());
	}
	

}
