/*
 * Opens the team highlighting dialog for the first TeamSite in the selection. Before that, a
 * cancellable progress dialog confirms project admin permission and loads that team's highlighting
 * configuration. The job in getConfiguration reports through the shared fields exception,
 * permission, cancel and configuration, and run inspects them once the blocking progress dialog
 * returns.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.ee.TeamSite;
import com.galroto.ee.core.model.TeamHighlightingConfiguration;
import com.galroto.ee.dialogs.TeamHighlightingDialog;
import com.galroto.ee.webclient.SoapClient;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class ConfigureTeamHighlightingAction extends ActionDelegate {
	private IStructuredSelection fSelection;
	private Exception exception;
	private boolean permission;
	private boolean cancel;
	private TeamHighlightingConfiguration configuration;

	@Override
	public void run(IAction action) {
		for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
			Object site = iter.next();
			if (site instanceof TeamSite) {
				TeamSite teamSite = (TeamSite) site;
				getConfiguration(teamSite);
				if (cancel) {
					return;
				} else if (!permission) {
					MessageDialog.openError(Display.getDefault().getActiveShell(), "Configure Team Highlighting",
							"Project Admin permission required to configure team highlighting.");
					return;
				} else if (exception != null) {
					Activator.handleError(exception);
					MessageDialog.openError(Display.getDefault().getActiveShell(), "Configure Team Highlighting", exception.getMessage());
					return;
				} else {
					// The dialog receives both the loaded configuration and the team site it was
					// loaded for.
					TeamHighlightingDialog dialog = new TeamHighlightingDialog(Display.getDefault().getActiveShell(), teamSite, configuration, true);
					dialog.open();
				}
				// Leaves the loop after the first TeamSite, so any later teams in the selection
				// are ignored.
				break;
			}
		}
	}

	private void getConfiguration(final TeamSite teamSite) {
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				monitor.beginTask("Configure Team Highlighting", IProgressMonitor.UNKNOWN);
				// Resetting matters because the action object is reused across runs, and the
				// fields otherwise keep the previous result.
				exception = null;
				cancel = false;
				permission = true;
				SoapClient connector = SoapClient.getSoapClient(teamSite.getSourceForgeSite());
				try {
					monitor.subTask("Checking permissions...");
					// Permission is checked at project level, with the team's project id as both
					// the scope and the object.
					if (!connector.getConnection().getTeamForgeClient().hasPermission(teamSite.getProjectId(), "Project.admin.admin",
							teamSite.getProjectId())) {
						permission = false;
						return;
					}
					if (monitor.isCanceled()) {
						cancel = true;
						return;
					}
					// The configuration is looked up by team id, although the permission above was
					// checked by project id.
					configuration = connector.getTeamHighlightingConfiguration(teamSite.getTeamId(), true);
					if (monitor.isCanceled()) {
						cancel = true;
						return;
					}
				} catch (Exception e) {
					exception = e;
				}
			}
		};
		try {
			// Blocks until the forked, cancellable job finishes. A failure to run it is stored in
			// exception, so run reports it like a loading error.
			new ProgressMonitorDialog(Display.getDefault().getActiveShell()).run(true, true, runnable);
		} catch (Exception e) {
			exception = e;
		}
	}

	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
		}
	}

}
