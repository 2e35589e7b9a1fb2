/*
 * Opens the data export dialog for tracker content in the selection: either a single query, or all
 * selected artifacts together.
 */
package com.galroto.ee.actions;

import com.galroto.ee.ArtifactSite;
import com.galroto.ee.QuerySite;
import com.galroto.ee.dialogs.ExportDataDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class ExportTrackerQueryAction extends ActionDelegate {

	private IStructuredSelection fSelection;

	@Override
	public void run(IAction action) {
		List<ArtifactSite> artifactSites = new ArrayList<ArtifactSite>();
		for (Iterator<?> iter = fSelection.iterator(); iter.hasNext();) {
			Object site = iter.next();
			// The first query found wins: its dialog opens and run returns, so artifacts collected
			// before it and any items after it are ignored.
			if (site instanceof QuerySite) {
				QuerySite querySite = (QuerySite) site;
				ExportDataDialog dialog = new ExportDataDialog(Display
						.getDefault().getActiveShell(), querySite);
				dialog.open();
				return;
			} else if (site instanceof ArtifactSite) {
				artifactSites.add((ArtifactSite) site);
			}
		}
		// Reached only when no query was selected, and an empty artifact list opens nothing.
		if (artifactSites.size() > 0) {
			ExportDataDialog dialog = new ExportDataDialog(Display.getDefault()
					.getActiveShell(), artifactSites);
			dialog.open();
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
		}
	}
}
