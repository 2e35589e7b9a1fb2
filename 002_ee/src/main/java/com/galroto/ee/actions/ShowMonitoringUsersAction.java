package com.galroto.ee.actions;

import com.galroto.ee.IMonitorable;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * Opens the list of the users monitoring the selected objects (artifacts,
 * trackers, tasks, file releases, repositories) in the web browser.
 */
public class ShowMonitoringUsersAction extends ActionDelegate {

	private IStructuredSelection fSelection;

	public void run(IAction action) {
		Iterator iter = fSelection.iterator();
		while (iter.hasNext()) {
			Object site = iter.next();
			if (site instanceof IMonitorable) {
				IMonitorable monitorable = (IMonitorable) site;
				String url = monitorable.getMonitoringUrl();
				if (url != null) {
					OpenWithWebBrowserAction.OpenSsoUrl(monitorable.getSourceForgeSite(), url);
				}
			}
		}
	}

	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
		}
	}
}
