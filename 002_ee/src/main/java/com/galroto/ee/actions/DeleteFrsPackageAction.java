/*
 * Deletes file-release packages chosen in the site tree once the user confirms. run gathers
 * packages from the selection, taking each package picked directly and every package child of a
 * picked release container. It builds a singular or plural prompt, then deletes each package
 * through the SOAP client of its own site while a busy cursor shows. Each distinct parent of a
 * deleted package is then refreshed in the model and in the site view. run reads the selection
 * that selectionChanged stored, so a selection event must come first.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.FileReleasesSite;
import com.galroto.ee.FrsPackageSite;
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

public class DeleteFrsPackageAction extends ActionDelegate {
	
	private IStructuredSelection fSelection;

	public void run(IAction action) {
		
		// Parents of packages deleted on the server, kept without duplicates; final so the
		// anonymous Runnable below can add to it.
		final List<IGalroToSite> parents = new ArrayList<IGalroToSite>();

		List<FrsPackageSite> frsPackageSites = new ArrayList<FrsPackageSite>();
		
		for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
			Object site = iter.next();
			if (site instanceof FrsPackageSite) {
				frsPackageSites.add((FrsPackageSite) site);
			} else if (site instanceof FileReleasesSite) {
				for (IGalroToSite childSite : ((FileReleasesSite) site).getChildren(false)) {
					if (childSite instanceof FrsPackageSite) {
						frsPackageSites.add((FrsPackageSite) childSite);
					}
				}
			}
		}
		
		String message;
		// Exactly one package is named in the prompt; any other count, zero included, uses the
		// plural text with the number, e.g. three packages give confirmMultiple + 3 +
		// confirmMultiple2.
		if (frsPackageSites.size() == 1) {
			message = Messages.DeleteFrsPackageAction_confirm + frsPackageSites.get(0).getText() + "?"; //$NON-NLS-1$
		}
		else {
			message = Messages.DeleteFrsPackageAction_confirmMultiple + frsPackageSites.size() + Messages.DeleteFrsPackageAction_confirmMultiple2; 
		}

		if (!MessageDialog.openQuestion(Display.getDefault()
				.getActiveShell(), Messages.DeleteFrsPackageAction_title, message)) 
			return;
		
		
		final Iterator deleteIter = frsPackageSites.iterator();
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			public void run() {
				while (deleteIter.hasNext()) {
					FrsPackageSite frsPackageSite = (FrsPackageSite) deleteIter.next();
					SoapClient connector = SoapClient.getSoapClient(frsPackageSite.getSourceForgeSite());
					try {
						connector.deleteFrsPackage(frsPackageSite.getId());
						if (!parents.contains(frsPackageSite.getParent())) 
							parents.add(frsPackageSite.getParent());
					} catch (RemoteException e) {
						Activator.handleError(Messages.DeleteFrsPackageAction_deletePackageError,
								e);
						MessageDialog.openError(Display
								.getDefault().getActiveShell(), Messages.DeleteFrsPackageAction_title, e
								.getMessage());
						// The first server error stops the remaining deletions; packages deleted
						// before it keep their parents in the list, so those parents are still
						// refreshed below.
						break;
					}					
				}
			}

		});
		
		for (Iterator iter = parents.iterator(); iter.hasNext();) {
			IGalroToSite parent = (IGalroToSite) iter.next();
			parent.refresh();
			GalroToSiteView.getView().refresh(parent);
		}
		
	}

	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
			// This runs only while the action is enabled, so the check can disable the action for
			// an empty release container but never turns a disabled action back on.
			if (action != null && action.isEnabled()) {
				Object firstSelection = fSelection.getFirstElement();
				if (firstSelection instanceof FileReleasesSite) {
					action.setEnabled(((FileReleasesSite) firstSelection).getChildren(false) != null 
							&& ((FileReleasesSite) firstSelection).getChildren(false).length > 0);
				};
			}
		}
	}

}
