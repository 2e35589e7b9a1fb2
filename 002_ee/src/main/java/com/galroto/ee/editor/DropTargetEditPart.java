/*
 * Builds a single-column figure whose children are the drop targets a planning board editor shows
 * for one grouping, picked by the type given at construction. Every list except priorities starts
 * with a catch-all entry ("none", unassigned or no team). Selecting this part asks the editor to
 * clear the selection that matches its current mode. Showing or hiding the selection refreshes the
 * visuals. The layout stays null until GEF calls createFigure.
 */
package com.galroto.ee.editor;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.planningboard.PlanningBoardPlanningFolder;
import com.galroto.ee.planningboard.PlanningBoardTeam;
import com.galroto.ee.planningboard.PlanningBoardUser;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editpolicies.SelectionEditPolicy;

public class DropTargetEditPart extends AbstractGraphicalEditPart {

    private PlanningBoardEditor editor;

    /**
     * Selects which list getModelChildren builds: 1 users, 2 priorities, 3 teams, any other value
     * planning folders.
     */
    private int type;

    /**
     * Assigned only in createFigure, so getLayout returns null before the figure exists.
     */
    private GridLayout layout;

    private Figure f;

    public DropTargetEditPart(PlanningBoardEditor editor, int type) {
        this.editor = editor;
        this.type = type;
    }

    protected IFigure createFigure() {
        f = new Figure();
        f.setOpaque(true);
        // A zero margin height and a single column stack the drop targets vertically with no
        // vertical gap.
        layout = new GridLayout();
        layout.marginHeight = 0;
        layout.numColumns = 1;
        f.setLayoutManager(layout);
        return f;
    }

    public GridLayout getLayout() {
        return layout;
    }

    protected void createEditPolicies() {
        // selecting this drop target clears the selection in the current mode
        installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE,
                new SelectionEditPolicy() {
                    protected void hideSelection() {
                        refreshVisuals();
                    }

                    protected void showSelection() {
                    	// The mode string decides what is cleared: -1 for priorities, a null user
                    	// for assignees, a null team for teams. Any other mode clears nothing but
                    	// still refreshes.
                    	if (editor.getMode().equals("Priorities")) {
                    		editor.selectPriority(-1);
                    	}
                    	if (editor.getMode().equals("Assignees")) {
                    		editor.selectUser(null);
                    	}
                    	if (editor.getMode().equals("Teams")) {
                    		editor.selectTeam((PlanningBoardTeam)null);
                    	}
                        refreshVisuals();
                    }

                });
    }

    /**
     * Which getter runs is decided only by type, so a part always lists the same kind of model
     * child.
     */
    protected List<Object> getModelChildren() {
    	switch (type) {
    	case 1:
            return getUsers();
    	case 2:
            return getPriorities();
    	case 3:
            return getTeams();
        default:
            return getPlanningFolders();
    	}
    }

    private List<Object> getPlanningFolders() {
        // Hidden or frozen folders are left out unless the editor asks to show them. The leading
        // "none" entry, built with a null folder, is always kept.
        boolean showHidden = editor.showHiddenPlanningFolders();
        List<Object> modelChildren = new ArrayList<Object>();
        // first add "none"
        modelChildren.add(new PlanningBoardPlanningFolder(null));
        List<IGalroToSite> projectPlanningFolders = editor
                .getPlanningFolderList();

        for (IGalroToSite site : projectPlanningFolders) {
            // Sites that are not PlanningFolderSite are skipped, so they never become drop
            // targets.
            if (site instanceof PlanningFolderSite) {
                PlanningFolderSite planningFolder = (PlanningFolderSite) site;
                PlanningBoardPlanningFolder planningBoardPlanningFolder = new PlanningBoardPlanningFolder(
                        planningFolder.getPlanningFolder());
                if (showHidden || !planningBoardPlanningFolder.isHiddenOrFrozen()) {
                    modelChildren.add(planningBoardPlanningFolder);
                }
            }
        }
        return modelChildren;
    }

    private List<Object> getUsers() {
        List<Object> modelChildren = new ArrayList<Object>();
        // first add "Unassigned"
        modelChildren.add(PlanningBoardUser.UNASSIGNED_USER);
        for (PlanningBoardUser user : editor.getPlanningBoardUsers()) {
			modelChildren.add(user);
		}
        return modelChildren;
    }

    private List<Object> getPriorities() {
        List<Object> modelChildren = new ArrayList<Object>();
        // Priorities are the fixed integers 0 to 5, six entries in all, and have no catch-all
        // entry.
        for (int i = 0; i < 6; i++) {
        	modelChildren.add(new Integer(i));
        }
        return modelChildren;
    }

    private List<Object> getTeams() {
        List<Object> modelChildren = new ArrayList<Object>();
        // first add "no team"
        modelChildren.add(PlanningBoardTeam.NO_TEAM);
        // Add each top-level team, followed by its sub-teams
        PlanningBoardTeam[] planningBoardTeams = editor.getPlanningBoardTeams();
        
        for (PlanningBoardTeam planningBoardTeam : planningBoardTeams) {
        	
        	// A team counts as top level when its parent id is null or "team-root". Each such team
        	// is followed by its descendants, for example A (top level), B (parent A), C (parent
        	// B) gives NO_TEAM, A, B, C.
        	if (planningBoardTeam.getTeam().getParentTeamId() == null || planningBoardTeam.getTeam().getParentTeamId().equals("team-root")) {
				addTeamAndChildren(modelChildren, planningBoardTeam, planningBoardTeams);
        	}

		}
        
        return modelChildren;
    }

    
	/**
	 * Adds the team, then recurses into every team in the array whose parent id equals this team's
	 * id, giving a depth-first pre-order. A team whose parent is neither top level nor in the
	 * array never appears.
	 */
	private void addTeamAndChildren(List<Object> teamList, PlanningBoardTeam team, PlanningBoardTeam[] teams) {
		teamList.add(team);
		for (PlanningBoardTeam checkTeam : teams) {
			// Entries with a null team or a null parent id cannot be children and are skipped
			// here.
			if (checkTeam.getTeam() != null && checkTeam.getTeam().getParentTeamId() != null) {
				if (checkTeam.getTeam().getParentTeamId().equals(team.getTeam().getId())) {
					addTeamAndChildren(teamList, checkTeam, teams);
				}
			}
		}
	}

}
