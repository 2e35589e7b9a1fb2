/*
 * Deletes file releases selected in the site tree after a confirmation. Only FrsReleaseSite
 * entries in the selection count. Each one is removed through the SOAP client of its own site
 * inside a busy-cursor block. Every distinct parent of a removed release is then refreshed in the
 * model and the site view. run depends on the selection recorded by selectionChanged.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.FrsReleaseSite;
import com.galroto.ee.Messages;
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

public class DeleteFrsReleaseAction extends ActionDelegate {
	
	private IStructuredSelection fSelection;

	public void run(IAction action) {
		
		final List<IGalroToSite> parents = new ArrayList<IGalroToSite>();

		List<FrsReleaseSite> frsReleaseSites = new ArrayList<FrsReleaseSite>();
		
		for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
			Object site = iter.next();
			if (site instanceof FrsReleaseSite) {
				frsReleaseSites.add((FrsReleaseSite) site);
			}
		}
		
		String message;
		// One release is named in the prompt; two or more, or none, give the plural text with the
		// count.
		if (frsReleaseSites.size() == 1) {
			message = Messages.DeleteFrsReleaseAction_confirm + frsReleaseSites.get(0).getText() + "?"; //$NON-NLS-1$
		}
		else {
			message = Messages.DeleteFrsReleaseAction_confirmMultiple + frsReleaseSites.size() + Messages.DeleteFrsReleaseAction_confirmMultiple2; 
		}

		if (!MessageDialog.openQuestion(Display.getDefault()
				.getActiveShell(), Messages.DeleteFrsReleaseAction_title, message)) 
			return;
		
		
		// Final so the anonymous Runnable can use it; BusyIndicator runs the Runnable on the
		// calling thread, so deletions finish before the refresh loop below.
		final Iterator deleteIter = frsReleaseSites.iterator();
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			public void run() {
				while (deleteIter.hasNext()) {
					FrsReleaseSite frsReleaseSite = (FrsReleaseSite) deleteIter.next();
					SoapClient connector = SoapClient.getSoapClient(frsReleaseSite.getSourceForgeSite());
					try {
						connector.deleteFrsRelease(frsReleaseSite.getId());
						if (!parents.contains(frsReleaseSite.getParent())) 
							parents.add(frsReleaseSite.getParent());
					} catch (RemoteException e) {
						Activator.handleError(Messages.DeleteFrsReleaseAction_deleteReleaseError,
								e);
						MessageDialog.openError(Display
								.getDefault().getActiveShell(), Messages.DeleteFrsReleaseAction_title, e
								.getMessage());
						// Stops at the first failure; releases deleted earlier stay deleted, and
						// their parents are still refreshed.
						break;
					}					
				}
			}

		});
		
		// The model node is refreshed before the view is asked to refresh it.
		for (Iterator iter = parents.iterator(); iter.hasNext();) {
			IGalroToSite parent = (IGalroToSite) iter.next();
			parent.refresh();
			GalroToSiteView.getView().refresh(parent);
		}
		
	}

	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
		}
	}

}
