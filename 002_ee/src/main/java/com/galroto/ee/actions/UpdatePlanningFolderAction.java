/*
 * Edits the first selected planning folder through a CreatePlanningFolderDialog, which receives
 * the folder, its project id and the SOAP client. On OK, the folder the dialog returns is sent to
 * the server with updatePlanningFolder, synchronously under a busy cursor. On success, the ee
 * plug-in's planning-folder listeners are notified; no tree view is refreshed here.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.dialogs.CreatePlanningFolderDialog;
import com.galroto.ee.model.PlanningFolder;
import com.galroto.ee.webclient.SoapClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class UpdatePlanningFolderAction extends ActionDelegate {
	private IStructuredSelection fSelection;
	/**
	 * Reset at the start of each run and set inside the busy-cursor runnable when the update
	 * fails.
	 */
	private boolean error;

	/** {@inheritDoc} **/
	@Override
	public void run(IAction action) {
		error = false;
		
		Iterator iter = fSelection.iterator();

		while (iter.hasNext()) {
			Object site = iter.next();

			if (!(site instanceof PlanningFolderSite)) {
				continue;
			}

			final PlanningFolderSite planningFolderSite = (PlanningFolderSite) site;
			final SoapClient connector = SoapClient
					.getSoapClient(planningFolderSite.getSourceForgeSite());
			
			final CreatePlanningFolderDialog dialog = new CreatePlanningFolderDialog(
					Display.getDefault().getActiveShell(),
					planningFolderSite.getPlanningFolder(),
					planningFolderSite.getProjectId(),
					connector);			

			if (dialog.open() == Window.OK) {
				BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
					public void run() {						
						try {
							// The object sent is whatever the dialog returns; the dialog decides
							// whether that is the site's own folder or a copy.
							PlanningFolder planningFolder = dialog.getPlanningFolder();
							connector.updatePlanningFolder(planningFolder);

							
						} catch (Exception e) {
							Activator.handleError(Messages.UpdatePlanningFolderAction_0, e);
							MessageDialog.openError(Display.getDefault()
									.getActiveShell(),
									Messages.UpdatePlanningFolderAction_1, e.getMessage());
							error = true;
						}						
					}
				});				
				
				// On success, the listeners get a one-element list holding the site's folder, with
				// 1 as the second argument.
				if (!error) {								
					List<PlanningFolder> updatedPlanningFolders = new ArrayList<PlanningFolder>();
                    updatedPlanningFolders.add(planningFolderSite.getPlanningFolder());
                    com.galroto.ee.Activator.getDefault().notifyPlanningFolderListeners(updatedPlanningFolders, 1);
				}
								
			}
			
			// Only the first PlanningFolderSite in the selection is handled.
			break;
		}
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate2#selectionChanged(org.eclipse.jface.action.IAction,
	 *      org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			this.fSelection = (IStructuredSelection) sel;
		}
	}
}
