/*
 * Opens the planning board configuration wizard for each ProjectSite in the current selection, but
 * only after the SOAP connection confirms the user holds the project admin permission on that
 * project. The selection is captured by selectionChanged and read by run. Items that are not
 * ProjectSite are skipped. A missing permission or any exception ends the whole run after one
 * error dialog.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.ee.wizard.PlanningBoardConfigurationsWizard;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class ConfigurePlanningBoardAction extends ActionDelegate {
	private IStructuredSelection fSelection;

	@Override
	public void run(IAction action) {
		for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
			Object site = iter.next();
			if (site instanceof ProjectSite) {
				ProjectSite projectSite = (ProjectSite) site;
				SoapClient connector = SoapClient.getSoapClient(projectSite.getSourceForgeSite());
				try {
					// The check runs on the UI thread before the wizard opens, and the project id
					// is passed both as the scope and as the object checked.
					if (connector.getConnection().getTeamForgeClient().hasPermission(projectSite.getProjectId(), "Project.admin.admin",
							projectSite.getProjectId())) {
						PlanningBoardConfigurationsWizard wizard = new PlanningBoardConfigurationsWizard(projectSite);
						WizardDialog wizardDialog = new ClosableWizardDialog(Display.getDefault().getActiveShell(), wizard);
						wizardDialog.open();
					} else {
						MessageDialog.openError(Display.getDefault().getActiveShell(), "Configure Planning Board",
								"Project Admin permission required to configure planning board.");
						return;
					}
				} catch (Exception e) {
					// The error is logged through the activator as well as shown, and the return
					// means later selected projects are not processed.
					Activator.handleError(e);
					MessageDialog.openError(Display.getDefault().getActiveShell(), "Configure Planning Board", e.getMessage());
					return;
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
