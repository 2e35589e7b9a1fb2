/*
 * Marks the first selected document version as the active version on the server, then refreshes
 * its parent versions node in the model and the tree view. The SOAP call runs inside
 * BusyIndicator.showWhile, and its outcome comes back through the exception and
 * documentVersionsSite fields, which run clears first and reads after the indicator returns.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.DocumentVersionSite;
import com.galroto.ee.DocumentVersionsSite;
import com.galroto.ee.Messages;
import com.galroto.ee.webclient.SoapClient;

import java.rmi.RemoteException;
import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * This proxy class implements an action for marking a specific version as
 * active
 * 
 * 
 */

public class MarkActiveAction extends ActionDelegate {
	/**
	 * Set only by selectionChanged; run iterates it.
	 */
	private IStructuredSelection fSelection;
	private DocumentVersionsSite documentVersionsSite;
	private Exception exception;
	
	/**
	 * @see IActionDelegate
	 */
	public void run(IAction action) {
		exception = null;
		documentVersionsSite = null;
				
		for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
			Object site = iter.next();
			
			if (site instanceof DocumentVersionSite) {
				final DocumentVersionSite documentVersionSite = (DocumentVersionSite) site;
				final SoapClient soapClient = SoapClient.getSoapClient(documentVersionSite
						.getSourceForgeSite());
				// showWhile runs the runnable synchronously, so both fields are set by the time it
				// returns.
				BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
					public void run() {
						try {
			
							// Makes the document's own current version the active one.
							soapClient.setDocumentActiveVersion(documentVersionSite
									.getDocument().getId(), documentVersionSite
									.getDocument().getVersion());
							
							if (documentVersionSite.getParent() instanceof DocumentVersionsSite) {
								// The parent is recorded only after the call succeeds, so a
								// failure skips the refresh below.
								MarkActiveAction.this.documentVersionsSite = 
												(DocumentVersionsSite) documentVersionSite.getParent();
							}
						} catch (RemoteException e) {
							// Only RemoteException is caught here; any other exception leaves run.
							exception = e;
						}
					}
				});

				// Only the first version in the selection is handled; any others are ignored.
				break;
			}

		}

		if (exception != null) {
			com.galroto.desktop.Activator.handleError(exception);
			MessageDialog.openError(Display.getDefault().getActiveShell(),
					Messages.MarkActiveAction_0, exception.getMessage());
		}
		
		// refresh document versions site
		if (documentVersionsSite != null) {
			// The model is refreshed before the tree viewer so the viewer reads the updated
			// children.
			documentVersionsSite.refresh();
			GalroToSiteView.getView().getTreeViewer().refresh(documentVersionsSite);
		}
				
	}

	/**
	 * @see IActionDelegate
	 */
	public void selectionChanged(IAction action, ISelection sel) {
		// Selections that are not structured are ignored, keeping the previous one.
		if (sel instanceof IStructuredSelection)
			fSelection = (IStructuredSelection) sel;
	}

}
