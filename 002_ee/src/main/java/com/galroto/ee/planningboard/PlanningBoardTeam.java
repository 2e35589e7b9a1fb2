package com.galroto.ee.planningboard;

import com.galroto.teamforge.api.team.TeamRow;

public class PlanningBoardTeam implements Comparable<PlanningBoardTeam> {

	private TeamRow team;
	private PlanningBoardTeam parentTeam;
	private boolean expanded;

	public static final PlanningBoardTeam NO_TEAM = new PlanningBoardTeam(null);
	
	public PlanningBoardTeam(TeamRow team){
		this.team = team;
	}

	/**
	 * @return true if this Team is a root team (won't have a parent)
	 */
	public boolean isRootTeam(){
		if ((team.getParentTeamId() == null) || (team.getParentTeamId().equals("team-root"))){
			return true;
		}
		return false;
	}
	
	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
	
	/**
	 * @return a TeamRow object containing the data for this Team
	 */
	public TeamRow getTeam(){
		return team;
	}

	/**
	 * @return the parent team for this team or null if it has not been set.
	 */
	public PlanningBoardTeam getParentTeam(){
		return parentTeam;
	}
	
	/**
	 * Sets the parent team for this team.
	 * @param parent
	 */
	public void setParentTeam(PlanningBoardTeam parent){
		this.parentTeam = parent;
	}

	// sort supports 'No Team'
	public int compareTo(PlanningBoardTeam compareTo) {
		if (compareTo == NO_TEAM) {
			return 1;
		}
		else if (this == NO_TEAM) {
			return -1;
		}
		else {
			return team.getTitle().compareTo(compareTo.getTeam().getTitle());
		}
	}
	
	
}
