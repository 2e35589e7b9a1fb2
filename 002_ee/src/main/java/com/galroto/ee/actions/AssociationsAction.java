/*
 * Opens the associations view for the first selected element and makes that element the view's
 * root. selectionChanged keeps the latest structured selection, and run reads it later, so run
 * depends on a structured selection having been reported first. If the view cannot be shown, the
 * error is logged and also shown to the user in a dialog.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.ee.IAssociatable;
import com.galroto.ee.Messages;
import com.galroto.ee.views.AssociationsView;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionDelegate;

public class AssociationsAction extends ActionDelegate {

	/**
	 * Latest structured selection; a non-structured selection leaves the previous value in place.
	 */
	private IStructuredSelection fSelection;

	@Override
	public void run(IAction action) {

		// Only the first element is used; any other selected elements are ignored. The cast
		// requires that element to be IAssociatable.
		IAssociatable sourceForgeSite = (IAssociatable) fSelection
				.getFirstElement();

		try {
			AssociationsView view = (AssociationsView) Activator.getDefault()
					.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.showView("com.galroto.ee.views.AssociationsView");
			view.setRoot(sourceForgeSite);
		} catch (PartInitException e) {
			Activator.handleError(Messages.AssociationsAction_0, e);
			MessageDialog.openError(Display.getDefault().getActiveShell(),
					Messages.AssociationsAction_1, e.getMessage());
		}

	}

	@Override
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection)
			fSelection = (IStructuredSelection) sel;
	}

}
