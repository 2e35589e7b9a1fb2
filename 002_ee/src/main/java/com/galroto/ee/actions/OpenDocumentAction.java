/*
 * Opens every selected document version in a web browser by passing its document URL to the SSO
 * helper; other selected elements are skipped.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.ee.DocumentVersionSite;
import com.galroto.ee.Messages;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class OpenDocumentAction extends ActionDelegate {

	private IStructuredSelection fSelection;

	@Override
	public void run(IAction action) {
		for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
			Object site = iter.next();
			if (site instanceof DocumentVersionSite) {
				DocumentVersionSite documentVersionSite = (DocumentVersionSite) site;
				// The try wraps each element on its own, so a failure on one document is logged
				// and shown in an error dialog, and the loop goes on with the remaining documents.
				try {
					String url = documentVersionSite.getDocumentUrl();
					OpenWithWebBrowserAction.OpenSsoUrl(documentVersionSite.getSourceForgeSite(),url);
				}
				catch (Exception e) {
					Activator.handleError(Messages.OpenDocumentAction_openDocumentError, e);
					MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.OpenDocumentAction_title, e
							.getMessage());
				}
			}
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection sel) {
		// A selection that is not structured leaves the previous one in place.
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
		}
	}
}
