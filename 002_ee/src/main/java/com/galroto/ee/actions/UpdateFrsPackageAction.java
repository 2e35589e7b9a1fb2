/*
 * Edits the first selected FRS package. Its data is re-read from the server, a
 * CreateFrsPackageDialog shows it, and on OK the new title, description and published flag are
 * written into the site's package model and sent back with updateFrsPackage. All server calls run
 * synchronously on the UI thread under a busy cursor. The error field carries a failure out of
 * those runnables and stops the later steps.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.FrsPackageSite;
import com.galroto.ee.Messages;
import com.galroto.ee.dialogs.CreateFrsPackageDialog;
import com.galroto.ee.model.FrsPackage;
import com.galroto.ee.webclient.SoapClient;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class UpdateFrsPackageAction extends ActionDelegate
{

	private IStructuredSelection fSelection;
	/**
	 * Set by the busy-cursor runnables on failure and reset at the start of each run; showWhile
	 * returns only after its runnable ends, so the flag is already set when it is checked.
	 */
	private boolean error;
	
	/** {@inheritDoc} **/
	@Override
	public void run(IAction action)
	{
		error = false;
		
		Iterator iter = fSelection.iterator();
		while (iter.hasNext())
		{
			Object site = iter.next();
			if (!(site instanceof FrsPackageSite))
			{
				continue;
			}
			final FrsPackageSite frsPackageSite = (FrsPackageSite) site;

	        final SoapClient connector = SoapClient.getSoapClient(frsPackageSite.getSourceForgeSite());
	        // Fetches a fresh copy so the dialog shows the server's current values; only its
	        // package model is copied into the selected site, which stays in the tree.
	        BusyIndicator.showWhile(Display.getCurrent(), new Runnable() {
				public void run() {
					try {
						FrsPackageSite refreshedSite = connector.getFrsPackage(frsPackageSite.getId());
						frsPackageSite.setFrsPackage(refreshedSite.getFrsPackage());
					} catch (Exception e) {
						Activator.handleError(Messages.UpdateFrsPackageAction_editPackageError, e);
						MessageDialog.openError(Display.getDefault().getActiveShell(),
								Messages.UpdateFrsPackageAction_title, e.getMessage());
						error = true;
					}
		        }
			});
	        if (!error){	        
		        final CreateFrsPackageDialog dialog = new CreateFrsPackageDialog(
		                        Display.getDefault().getActiveShell(),
		                        frsPackageSite);
      
		        if (dialog.open() == Window.OK){
		        	BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
						public void run() {
							try{
								// The site's own package object is changed in place before the
								// server call, so a failed update still leaves the edited values
								// in memory.
								FrsPackage frsPackage = frsPackageSite.getFrsPackage();
								frsPackage.setTitle(dialog.getPackageName());
								frsPackage.setDescription(dialog.getDescription());
								frsPackage.setPublished(dialog.isPublished());
								connector.updateFrsPackage(frsPackage);
								
							} catch (Exception e){
								MessageDialog.openError(Display.getDefault().getActiveShell(),
										Messages.UpdateFrsPackageAction_title, e.getMessage());
								error = true;
							}						
						}
		        	});
		        	
		        	// After a successful update the parent node is reloaded and redrawn directly,
		        	// since this code already runs on the UI thread.
		        	if (!error){
		        		GalroToSiteView view = GalroToSiteView.getView();
						if (view != null)
						{
							frsPackageSite.getParent().refresh();
							view.refresh(frsPackageSite.getParent());
						}		        	
		        	}
		        }
		         
			}
	        // Only the first FrsPackageSite in the selection is handled.
	        break;
		}
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate2#selectionChanged(org.eclipse.jface.action.IAction,
	 *      org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void selectionChanged(IAction action, ISelection sel)
	{
		if (sel instanceof IStructuredSelection)
		{
			this.fSelection = (IStructuredSelection) sel;
		}
	}
}
