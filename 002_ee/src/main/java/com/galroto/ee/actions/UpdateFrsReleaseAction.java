/*
 * Edits the first selected FRS release through a CreateFrsReleaseDialog and saves the result with
 * updateFrsRelease. The update runs synchronously on the UI thread under a busy cursor. The error
 * field carries a failure out of that runnable, and the release's parent node is reloaded and
 * redrawn only when it stays false.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.FrsReleaseSite;
import com.galroto.ee.Messages;
import com.galroto.ee.dialogs.CreateFrsReleaseDialog;
import com.galroto.ee.model.FrsRelease;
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

public class UpdateFrsReleaseAction extends ActionDelegate
{

	private IStructuredSelection fSelection;
	/**
	 * Reset at the start of each run and set inside the busy-cursor runnable when the update
	 * fails.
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
			if (!(site instanceof FrsReleaseSite))
			{
				continue;
			}
			final FrsReleaseSite frsReleaseSite = (FrsReleaseSite) site;

	        final SoapClient connector = SoapClient.getSoapClient(frsReleaseSite.getSourceForgeSite());
	        final CreateFrsReleaseDialog dialog = new CreateFrsReleaseDialog(
	                        Display.getDefault().getActiveShell(),
	                        frsReleaseSite);
    
	        if (dialog.open() == Window.OK){
	        	BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
					public void run() {						
						try{
							// The dialog's title, description, status and maturity are copied into
							// the site's own release object before it is sent, so that object
							// holds the edits even if the call fails.
							FrsRelease frsRelease = frsReleaseSite.getFrsRelease();
							frsRelease.setTitle(dialog.getReleaseName());
							frsRelease.setDescription(dialog.getDescription());
							frsRelease.setStatus(dialog.getStatus());
							frsRelease.setMaturity(dialog.getMaturity());
							connector.updateFrsRelease(frsRelease);
							
						} catch (Exception e){
							Activator.handleError(Messages.UpdateFrsReleaseAction_editReleaseError, e);
					        MessageDialog.openError(Display.getDefault().getActiveShell(),
									Messages.UpdateFrsReleaseAction_title, e.getMessage());	
					        error = true;
						}						
					}
	        	});
	        	
	        	// showWhile runs its runnable synchronously, so the flag already reflects the
	        	// update's outcome here.
	        	if (!error){				        		
	        		GalroToSiteView view = GalroToSiteView.getView();
					if (view != null)
					{
						frsReleaseSite.getParent().refresh();
						view.refresh(frsReleaseSite.getParent());
					}	        	
	        	}
	        }

	        // Only the first FrsReleaseSite in the selection is handled.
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
