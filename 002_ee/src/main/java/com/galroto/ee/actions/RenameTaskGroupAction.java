/*
 * Opens the task group dialog for the first TaskGroupSite found in the latest structured
 * selection. The dialog gets the SoapClient looked up for that site's SourceForgeSite and a null
 * second argument. When the dialog closes with OK, the site's parent is refreshed and then redrawn
 * in the site view. selectionChanged stores the selection that run later walks.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.TaskGroupSite;
import com.galroto.ee.dialogs.NewTaskGroupDialog;
import com.galroto.ee.webclient.SoapClient;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class RenameTaskGroupAction extends ActionDelegate {

	private IStructuredSelection fSelection;

	public RenameTaskGroupAction() {
		super();
	}

	@Override
    public void run(IAction action) {
		Iterator iter = fSelection.iterator();
		while (iter.hasNext()) {
			Object site = iter.next();
			if (!(site instanceof TaskGroupSite)) {
				continue;
			}
			TaskGroupSite taskGroupSite = (TaskGroupSite) site;
			SoapClient connector = SoapClient.getSoapClient(taskGroupSite
					.getSourceForgeSite());

			NewTaskGroupDialog dialog = new NewTaskGroupDialog(Display
					.getDefault().getActiveShell(), null, connector,
					taskGroupSite);
			if (dialog.open() == Window.OK) {
				// When getView returns null, nothing is refreshed: neither the parent model nor
				// any view.
				GalroToSiteView view = GalroToSiteView.getView();
				if (view != null) {
					taskGroupSite.getParent().refresh();
					view.refresh(taskGroupSite.getParent());
				}

			}
			// Leaves the loop after the first TaskGroupSite whatever the dialog result, so one
			// group is handled per run.
			break;
		}

	}

	@Override
    public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
		}
	}
}
