/*
 * Supplies the capacity variant of a planning folder chart: its display name, a chart path that
 * the folder builds from its site, and an enablement check over the selection.
 */
package com.galroto.ee.actions;

import com.galroto.ee.Messages;
import com.galroto.ee.PlanningFolderSite;

import java.util.Iterator;

import org.eclipse.jface.viewers.IStructuredSelection;

public class PlanningFolderCapacityChartAction extends
		PlanningFolderChartAction {

	@Override
	public String getName() {
		return Messages.PlanningFolderCapacityChartAction_0;
	}

	@Override
	public String getPath(PlanningFolderSite planningFolderSite) {
		return planningFolderSite.getPlanningFolder().getCapacityPath(planningFolderSite.getSourceForgeSite());
	}
	
	@Override
	public boolean isChartEnabled(IStructuredSelection selection) {
		// A null selection disables the chart, and items that are not folders are skipped. One
		// folder with capacity below zero disables the whole selection, while an empty selection
		// stays enabled.
		boolean enabled = selection != null;
		if (enabled) {
			Iterator iter = selection.iterator();
			while (iter.hasNext()) {
				Object site = iter.next();
				if (site instanceof PlanningFolderSite) {
					PlanningFolderSite planningFolderSite = (PlanningFolderSite) site;
					if (planningFolderSite.getPlanningFolder().getCapacity() < 0) {
						return false;
					}
				}
			}
		}
		return enabled;
	}
}
