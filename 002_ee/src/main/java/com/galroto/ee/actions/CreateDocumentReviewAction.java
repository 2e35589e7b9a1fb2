/*
 * Opens the review page of each selected document file in a browser. The workbench calls
 * selectionChanged to store the current structured selection, and run later walks that stored
 * selection. A failure on one item, such as a bad URL, is logged and reported in a dialog, and the
 * loop then goes on to the next item.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.Utils;
import com.galroto.ee.DocumentFileSite;
import com.galroto.ee.Messages;

import java.net.URL;
import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class CreateDocumentReviewAction extends ActionDelegate {
	/**
	 * Last structured selection seen. run needs it to have been set by an earlier
	 * selectionChanged.
	 */
	private IStructuredSelection fSelection;

	public void run(IAction action) {
		for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
			Object site = iter.next();
			if (site instanceof DocumentFileSite) {
				DocumentFileSite documentFileSite = (DocumentFileSite)site;
				try {
					URL reviewUrl = new URL(documentFileSite.getReviewUrl());
					Utils.createBrowser().openURL(reviewUrl);
				}
				catch (Exception e) {
					Activator.handleError(Messages.CreateDocumentReviewAction_createDocumentReviewError, e);
					MessageDialog.openError(Display.getDefault().getActiveShell(), 
							Messages.CreateDocumentReviewAction_title, 
							e.getMessage());
				}
			}
		}
	}
	
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection)
			fSelection = (IStructuredSelection)sel;
	}	
}
