package com.galroto.ee.actions;

import com.galroto.ee.Messages;
import com.galroto.ee.PlanningFolderSite;

/**
 * This action shows the burndown chart for a given planning folder.
 * 
 *
 */
public class PlanningFolderBurndownChartAction extends PlanningFolderChartAction {

	@Override
	public String getName() {
		return Messages.PlanningFolderBurndownChartAction_0;
	}

	@Override
	public String getPath(PlanningFolderSite planningFolderSite) {
		return planningFolderSite.getPlanningFolder().getBurndownPath(planningFolderSite.getSourceForgeSite());
	}
}
