/*
 * Supplies the all-teams value as the getShowTeams result of ShowTeamsAction.
 */
package com.galroto.ee.actions;

import com.galroto.ee.TeamsSite;

public class ShowAllTeamsAction extends ShowTeamsAction {
	@Override
	public String getShowTeams() {
		return TeamsSite.SHOW_ALL;
	}
}
