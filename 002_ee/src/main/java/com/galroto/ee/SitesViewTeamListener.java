/*
 * Listens for planning-board team events and refreshes the matching expanded nodes in the sites
 * view. A change under the root refreshes TeamsSite nodes. A change under another team refreshes
 * the TeamSite with that parent id. When the view is closed, every handler does nothing.
 */
package com.galroto.ee;

import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.planningboard.PlanningBoardTeam;

import java.util.ArrayList;
import java.util.List;

public class SitesViewTeamListener implements ITeamListener {

	public void teamCreated(PlanningBoardTeam team) {
		refreshParent(team);
	}

	public void teamUpdated(PlanningBoardTeam team) {
		refreshParent(team);
	}

	public void teamsDeleted(List<PlanningBoardTeam> teams) {
		List<PlanningBoardTeam> refreshList = new ArrayList<PlanningBoardTeam>();
		for (PlanningBoardTeam team : teams) {
			if (!refreshList.contains(team.getTeam().getParentTeamId())) {
				refreshList.add(team);
			}
		}
		
		// Every team kept by the first loop gets its own refreshParent call.
		for (PlanningBoardTeam team : refreshList) {
			refreshParent(team);
		}
		
	}

	public void childTeamsReordered(PlanningBoardTeam team) {
		refreshParent(team);		
	}
	
	/**
	 * Every expanded TeamsSite is refreshed. The expansion snapshot is then reapplied so the tree
	 * keeps its open nodes.
	 */
	public void refreshAllTeams() {
		GalroToSiteView view = GalroToSiteView.getView();
        if ( view != null )
        {
            Object[] expandedElements = view.getTreeViewer().getExpandedElements();

            for ( Object expandedElement : expandedElements )
            {
                if ( expandedElement instanceof TeamsSite )
                {
                	TeamsSite teamsSite = (TeamsSite) expandedElement;
                	teamsSite.refresh();
                	view.refresh(teamsSite);
                }
            }
            view.getTreeViewer().setExpandedElements(expandedElements);
        }
		
	}
	
    /**
     * refresh a particular team's parent team or all teams if no team to refresh
     * @param team the team of which to refresh its parent, if null refresh all teams
     *
     */
    private void refreshParent(PlanningBoardTeam team) {
        GalroToSiteView view = GalroToSiteView.getView();
        if ( view != null )
        {
            Object[] expandedElements = view.getTreeViewer().getExpandedElements();

            for ( Object expandedElement : expandedElements )
            {
                // Only a parent id of "team-root" (or a null team) refreshes TeamsSite nodes. Any
                // other parent id is handled by the TeamSite branch below.
                if ( expandedElement instanceof TeamsSite &&
                		( team == null || "team-root".equals(team.getTeam().getParentTeamId())))
                {
                	TeamsSite teamsSite = (TeamsSite) expandedElement;
                	teamsSite.refresh();
                	view.refresh(teamsSite);
                }
                
                if (team != null && expandedElement instanceof TeamSite) {
                	TeamSite teamSite = (TeamSite)expandedElement;
                	// A null parent id is skipped, so such a team refreshes no TeamSite.
                	if (team.getTeam().getParentTeamId() != null && team.getTeam().getParentTeamId().equals(teamSite.getTeamId())) {
                		teamSite.refresh();
                		view.refresh(teamSite);
                	}
                } 
            }
        }
    }
}
