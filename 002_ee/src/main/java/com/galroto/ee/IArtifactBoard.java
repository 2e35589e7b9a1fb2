package com.galroto.ee;

import com.galroto.ee.core.model.BoardTeam;
import com.galroto.ee.core.model.TeamHighlightingConfiguration;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.webclient.SoapClient;

import java.util.List;
import java.util.Set;

/**
 * An interface shared by boards showing artifacts.
 */
public interface IArtifactBoard {

	public String getProjectId();

	public Set<User> getUsers();

	public String getLastRefreshTime();

	public boolean isArtifactOnBoard(Artifact artifact);

	public boolean isBusy();

	public void needsRefresh();

	public SoapClient getSoapClient();

	/**
	 * Activate a team, causing the context of the board to
	 * switch to the team.
	 */
	public void selectTeam(BoardTeam team);

	public void refreshTeams();

	/**
	 * @return a List of the teams of the current board.
	 */
	public List<BoardTeam> getTeams();

	public void updateTeamHighlightingConfiguration(TeamHighlightingConfiguration configuration);

}
