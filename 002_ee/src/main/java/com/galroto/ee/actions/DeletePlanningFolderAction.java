/*
 * Deletes planning folders selected in the site tree after confirmation, then informs the
 * registered planning-folder listeners. Each PlanningFolderSite in the selection is deleted on the
 * server through its site's SOAP client under a busy cursor. The model object of each successful
 * delete is collected, and the whole list is passed to the plug-in's listener notification in one
 * call. This action refreshes no tree nodes itself.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.model.PlanningFolder;
import com.galroto.ee.webclient.SoapClient;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class DeletePlanningFolderAction extends ActionDelegate {
	
	private IStructuredSelection fSelection;
	/**
	 * Rebuilt at the start of each run and filled only with folders whose server delete succeeded.
	 */
	private List<PlanningFolder> deletedPlanningFolders;

	public void run(IAction action) {
		deletedPlanningFolders = new ArrayList<PlanningFolder>();
		
		List<PlanningFolderSite> planningFolderSites = new ArrayList<PlanningFolderSite>();
		
		for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
			Object site = iter.next();
			if (site instanceof PlanningFolderSite) {
				planningFolderSites.add((PlanningFolderSite) site);
			}
		}
		
		String message;
		if (planningFolderSites.size() == 1) {
			message = Messages.DeletePlanningFolderAction_0 + planningFolderSites.get(0).getText() + "?"; //$NON-NLS-1$
		}
		else {
			message = Messages.DeletePlanningFolderAction_1 + planningFolderSites.size() + Messages.DeletePlanningFolderAction_2; 
		}

		if (!MessageDialog.openQuestion(Display.getDefault()
				.getActiveShell(), Messages.DeletePlanningFolderAction_3, message)) 
			return;
		
		
		// The iterator and the field are shared with the anonymous Runnable, which runs
		// synchronously inside showWhile.
		final Iterator deleteIter = planningFolderSites.iterator();
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			public void run() {
				while (deleteIter.hasNext()) {
					PlanningFolderSite planningFolderSite = (PlanningFolderSite) deleteIter.next();
					SoapClient connector = SoapClient.getSoapClient(planningFolderSite.getSourceForgeSite());
					try {
						connector.deletePlanningFolder(planningFolderSite.getPlanningFolderId());
						deletedPlanningFolders.add(planningFolderSite.getPlanningFolder());
					} catch (RemoteException e) {
						Activator.handleError(Messages.DeletePlanningFolderAction_4,
								e);
						MessageDialog.openError(Display
								.getDefault().getActiveShell(), Messages.DeletePlanningFolderAction_5, e
								.getMessage());
						// After a failure the remaining folders are skipped; folders deleted
						// before it are still passed to the listeners.
						break;
					}					
				}
			}

		});
		
		// notify planning folder listeners
		if (deletedPlanningFolders.size() > 0) {
			// Listeners are called only when at least one delete succeeded, receiving the deleted
			// folders and the argument 2.
			com.galroto.ee.Activator.getDefault().notifyPlanningFolderListeners(deletedPlanningFolders, 
				2);
		}
		
	}

	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
		}
	}

}
