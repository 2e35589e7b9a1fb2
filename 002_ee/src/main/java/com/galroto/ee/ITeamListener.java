package com.galroto.ee;

import com.galroto.ee.planningboard.PlanningBoardTeam;

import java.util.List;

/**
 * This interface should be implemented by classes that have a viewer showing
 * a list of teams, so that the viewer will stay in sync with
 * changes in the environment.
 */
public interface ITeamListener {
		
	public static final int CREATED = 0;

	public static final int UPDATED = 1;

	public static final int DELETED = 2;

	public static final int REORDERED = 3;

	public static final int REFRESH_ALL = 4;

	/**
	 * This will be invoked when a team has been created.
	 * @param team The team that has just been created.
	 */
	public void teamCreated(PlanningBoardTeam team);

	/**
	 * This will be invoked when a team has been modified.
	 * @param team The team that has just been modified.
	 */
	public void teamUpdated(PlanningBoardTeam team);

	/**
	 * This will be invoked when one or more teams have been
	 * deleted.
	 * @param teams The teams that have been deleted.
	 *        May be an empty list to indicate that all teams
	 *        have been deleted.
	 */
	public void teamsDeleted(List<PlanningBoardTeam> teams);

	/**
	 * This will be invoked when the child teams of a team have
	 * been reordered.
	 * @param parentTeam The parent team of the children that have
	 *        been reordered.
	 */
	public void childTeamsReordered(PlanningBoardTeam parentTeam);

	/**
	 * This will be invoked when we have lost track of some child sites of
	 * teams and need to refresh all planning boards and all teams on planning
	 * boards.
	 */
	public void refreshAllTeams();
}
