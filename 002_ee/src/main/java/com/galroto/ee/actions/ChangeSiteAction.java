/*
 * Opens an edit dialog for each selected SourceForgeSite in turn and then refreshes the site view.
 * Elements of other types are skipped, and cancelling a dialog stops the loop, so later sites get
 * no dialog. Until some dialog asks for a full refresh, each edited site is refreshed on its own;
 * once one does, a single whole-view refresh runs after the loop.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.dialogs.ChangeSiteDialog;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class ChangeSiteAction extends ActionDelegate {

	private IStructuredSelection fSelection;

	/**
	 * Handles a new or edited sfee.
	 */
    @Override
	public void run(IAction action) {
		Iterator<?> iter = fSelection.iterator();

		// Once set to true, this stays true for the rest of the loop.
		boolean refreshNeeded = false;
		while (iter.hasNext()) {
			Object obj = iter.next();

			if (!(obj instanceof SourceForgeSite))
				continue;

			SourceForgeSite sfeeSite = (SourceForgeSite) obj;

			ChangeSiteDialog dialog = new ChangeSiteDialog(Display.getCurrent()
					.getActiveShell(), sfeeSite);

			if (dialog.open() == ChangeSiteDialog.CANCEL) {
				// Uses break rather than return, so a full refresh still runs if an earlier dialog
				// requested one.
				break;
			} else if (dialog.isRefreshNeeded()) {
				refreshNeeded = true;
			}
			if (!refreshNeeded)
				GalroToSiteView.getView().refresh(sfeeSite);
		}
		
		if (refreshNeeded)
			GalroToSiteView.getView().refresh();

	}

    @Override
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection)
			fSelection = (IStructuredSelection) sel;
	}

}
