/*
 * Opens the favorite tools dialog for each selected element, built for either a SourceForgeSite or
 * a ProjectSite depending on the element's type. Cancelling any dialog ends the action, so later
 * elements get no dialog.
 */
package com.galroto.ee.actions;

import com.galroto.ee.ProjectSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.dialogs.FavoriteToolsDialog;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * Configures the favorite tools of a site or project
 */
public class ConfigureFavoriteToolsAction extends ActionDelegate {

	private IStructuredSelection fSelection;
	
    @Override
	public void run(IAction action) {

    	Iterator<?> iter = fSelection.iterator();

		while (iter.hasNext()) {
			Object obj = iter.next();
			FavoriteToolsDialog dialog = null;

			if (obj instanceof SourceForgeSite) {
				SourceForgeSite sfeeSite = (SourceForgeSite) obj;
				
				dialog = new FavoriteToolsDialog(Display
						.getDefault().getActiveShell(), sfeeSite);
			}
			// An element that is both types gets the ProjectSite dialog, because this check runs
			// second and replaces the first dialog.
			if (obj instanceof ProjectSite) {
				ProjectSite projectSite = (ProjectSite) obj;
				
				dialog = new FavoriteToolsDialog(Display
						.getDefault().getActiveShell(), projectSite);
			}
				
			if (dialog.open() == FavoriteToolsDialog.CANCEL) {
				return;
			}
		}
	}

    @Override
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection)
			fSelection = (IStructuredSelection) sel;
	}

}
