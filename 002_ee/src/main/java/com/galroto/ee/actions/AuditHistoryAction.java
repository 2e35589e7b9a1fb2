/*
 * Opens the audit history view for the first selected site, first asking whether derived changes
 * should be included. The question is asked only when the site's SOAP client reports supports53;
 * otherwise derived changes are always included. selectionChanged stores the latest structured
 * selection, and run reads its first element.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.ee.AbstractSourceForgeSite;
import com.galroto.ee.Messages;
import com.galroto.ee.dialogs.ChangeLogDialog;
import com.galroto.ee.views.AuditHistoryView;
import com.galroto.ee.webclient.SoapClient;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionDelegate;

public class AuditHistoryAction extends ActionDelegate {

	private IStructuredSelection fSelection;

    @Override
	public void run(IAction action) {
		try {
			Iterator<?> iter = fSelection.iterator();
			AbstractSourceForgeSite sourceForgeSite = (AbstractSourceForgeSite) iter.next();

	        boolean includeDerivedChanges;
			
	        // The client is looked up for the site's underlying SourceForge site, not for the
	        // selected element itself.
	        SoapClient connector = SoapClient.getSoapClient(sourceForgeSite.getSourceForgeSite());
			if (connector.supports53()) {
		        ChangeLogDialog dialog = new ChangeLogDialog(Display.getDefault().getActiveShell());
		        // Cancelling the dialog ends the action without opening the view.
		        if (dialog.open() == ChangeLogDialog.CANCEL) {
		        	return;
		        }
		        includeDerivedChanges = dialog.isIncludeDerivedChanges();
			}
			else {
				// Without supports53 there is no choice to offer, so derived changes default to
				// included.
				includeDerivedChanges = true;
			}
			
			AuditHistoryView view = (AuditHistoryView) Activator
					.getDefault().getWorkbench().getActiveWorkbenchWindow()
					.getActivePage().showView("com.galroto.ee.views.AuditHistoryView");
			view.setInludeDerivedChanges(includeDerivedChanges);
			view.setSourceForgeSite(sourceForgeSite);

		} catch (PartInitException e) {
			Activator.handleError(Messages.AuditHistoryAction_auditHistoryError, e);
			MessageDialog.openError(Display.getDefault().getActiveShell(),
					Messages.AuditHistoryAction_title, e.getMessage());
		}

	}

    @Override
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection)
			fSelection = (IStructuredSelection) sel;
	}
}
