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
}
