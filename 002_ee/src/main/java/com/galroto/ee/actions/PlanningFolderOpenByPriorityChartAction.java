package com.galroto.ee.actions;

import com.galroto.ee.Messages;
import com.galroto.ee.PlanningFolderSite;

/**
 * An action for showing an Open By Priority chart for a given planning folder.
 * 
 *
 */
public class PlanningFolderOpenByPriorityChartAction extends
		PlanningFolderChartAction {

	
	@Override
	public String getName() {
		return Messages.PlanningFolderOpenByPriorityChartAction_0;
	}

	@Override
	public String getPath(PlanningFolderSite planningFolderSite) {
		return planningFolderSite.getPlanningFolder().getOpenByPriorityPath(planningFolderSite.getSourceForgeSite());
	}
	
}
