/*
 * Listens for planning-folder events and refreshes the matching expanded nodes in the sites view.
 * Each handler reads the view's currently expanded elements. It refreshes either the top-level
 * PlanningFoldersSite or the PlanningFolderSite whose id equals the changed folder's parent id. If
 * the view is not open, nothing happens.
 */
package com.galroto.ee;

import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.model.PlanningFolder;

import java.util.ArrayList;
import java.util.List;

public class SitesViewPlanningFolderListener implements IPlanningFolderListener {
    public void planningFolderCreated(PlanningFolder planningFolder) {
    	refreshParent(planningFolder);
    }
    
    public void subfoldersReordered(PlanningFolder planningFolder) {
    	refreshParent(planningFolder);
    }
    
    public void planningFolderUpdated(PlanningFolder planningFolder) {
    	refreshParent(planningFolder);
    }

	public void planningFoldersDeleted(List<PlanningFolder> planningFolders) {
		// Each folder collected here is passed to refreshParent in turn by the second loop.
		List<PlanningFolder> refreshList = new ArrayList<PlanningFolder>();
		for (PlanningFolder planningFolder : planningFolders) {
			if (!refreshList.contains(planningFolder.getParentFolderId())) {
				refreshList.add(planningFolder);
			}
		}
		
		for (PlanningFolder planningFolder : refreshList) {
			refreshParent(planningFolder);
		}
	}

	/**
	 * This listener has no teams, so this entry point refreshes every expanded planning-folders
	 * root.
	 */
	public void refreshAllTeams() {
		refreshAllPlanningFolders();
	}

	private void refreshAllPlanningFolders() {
		
		GalroToSiteView view = GalroToSiteView.getView();
        if ( view != null )
        {
            // The expanded elements are captured before the refresh and reapplied afterwards, so
            // the refresh does not collapse the user's tree.
            Object[] expandedElements = view.getTreeViewer().getExpandedElements();

            for ( Object expandedElement : expandedElements )
            {
                if ( expandedElement instanceof PlanningFoldersSite )
                {
                	PlanningFoldersSite planningFoldersSite = (PlanningFoldersSite) expandedElement;
                	planningFoldersSite.refresh();
                	view.refresh(planningFoldersSite);
                }
            }
            view.getTreeViewer().setExpandedElements(expandedElements);
        }
	}

    /**
     * refresh a particular planning folder's parent if we can find it
     * @param planningFolder the planning folder of which to refresh its parent, if null refresh all folders
     *
     */
    private void refreshParent(PlanningFolder planningFolder) {
        GalroToSiteView view = GalroToSiteView.getView();
        if ( view != null )
        {
            Object[] expandedElements = view.getTreeViewer().getExpandedElements();

            for ( Object expandedElement : expandedElements )
            {
                // The root PlanningFoldersSite is refreshed unless the parent id starts with
                // "plan". For a parent id such as "plan42", only the PlanningFolderSite with that
                // id is refreshed.
                if ( expandedElement instanceof PlanningFoldersSite &&
                		( planningFolder == null || !planningFolder.getParentFolderId().startsWith("plan") ) ) 
                {
                	PlanningFoldersSite planningFoldersSite = (PlanningFoldersSite) expandedElement;
                	planningFoldersSite.refresh();
                	view.refresh(planningFoldersSite);
                }
                
                // Unlike refreshAllPlanningFolders, this path does not reapply the expanded state.
                if (planningFolder != null && expandedElement instanceof PlanningFolderSite) {
                	PlanningFolderSite planningFolderSite = (PlanningFolderSite)expandedElement;
                	if (planningFolder.getParentFolderId().equals(planningFolderSite.getPlanningFolderId())) {
                		planningFolderSite.refresh();
                		view.refresh(planningFolderSite);
                	}
                } 
            }
        }
    }

}
