// Stand-in for the TeamForge SDK: the client of teams
package com.galroto.teamforge.api.team;

import com.galroto.teamforge.api.internal.AbstractClient;
import com.galroto.teamforge.api.internal.Channel;
import com.galroto.teamforge.api.main.UserList;

import java.rmi.RemoteException;

public class TeamClient extends AbstractClient {
	public TeamClient(Channel channel) {
		super(channel);
	}

	public TeamList getTeamListForProject(String projectId) throws RemoteException {
		return call(TeamList.class, "getTeamListForProject", projectId); //$NON-NLS-1$
	}

	public UserList getTeamMemberList(String teamId) throws RemoteException {
		return call(UserList.class, "getTeamMemberList", teamId); //$NON-NLS-1$
	}

	public TeamDO getTeamData(String teamId) throws RemoteException {
		return call(TeamDO.class, "getTeamData", teamId); //$NON-NLS-1$
	}

	/**
	 * @param parentTeamId the team the new one belongs to, null for a team of the project
	 */
	public TeamDO createTeam(String projectId, String title, String description, String parentTeamId,
			String teamOwnerUserName, String[] memberUserNames) throws RemoteException {
		return call(TeamDO.class, "createTeam", projectId, title, description, parentTeamId, teamOwnerUserName, //$NON-NLS-1$
				memberUserNames);
	}

	/**
	 * Fails with {@code VersionMismatchFault} if the team changed since the version was read.
	 */
	public void setTeamData(String teamId, String title, String description, String teamOwnerUserName,
			String[] memberUserNames, int version) throws RemoteException {
		call(Void.class, "setTeamData", teamId, title, description, teamOwnerUserName, memberUserNames, version); //$NON-NLS-1$
	}

	/**
	 * Deletes the team and its sub-teams.
	 */
	public void deleteTeam(String teamId) throws RemoteException {
		call(Void.class, "deleteTeam", teamId); //$NON-NLS-1$
	}
}
