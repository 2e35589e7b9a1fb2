/*
 * Opens the task query dialog for each selected user task query in turn, copies the dialog's title
 * and filter values back into the query, stores it and refreshes its node. Items of other types
 * are skipped, and a query whose parent is a query container passes that container to the dialog.
 * Parents are refreshed once at the end, only for queries whose title changed.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.IQueryContainer;
import com.galroto.ee.TaskQuerySite;
import com.galroto.ee.UserTaskQuerySite;
import com.galroto.ee.dialogs.NewTaskQueryDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * Edits the selected task queries of the user in the task query dialog.
 */
public class EditTaskQueryAction extends ActionDelegate {

	private IStructuredSelection fSelection;

	public void run(IAction action) {

		// Holds each parent once; only a title change adds one, as the label shown under that
		// parent changes.
		List<IGalroToSite> parents = new ArrayList<IGalroToSite>();

		for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
			Object site = iter.next();
			if (site instanceof UserTaskQuerySite) {
				UserTaskQuerySite querySite = (UserTaskQuerySite) site;
				// Stays null when the parent is not a query container, and the dialog then gets
				// null.
				IQueryContainer queryContainer = null;
				if (querySite.getParent() instanceof IQueryContainer) {
					queryContainer = (IQueryContainer) querySite.getParent();
				}
				NewTaskQueryDialog dialog = new NewTaskQueryDialog(Display.getDefault().getActiveShell(),
						queryContainer, querySite.getSourceForgeSite());
				dialog.setQuerySite(querySite);
				// cancelling stops editing the remaining selected queries
				if (dialog.open() == Window.CANCEL) {
					break;
				}

				if (!dialog.getTitle().equals(querySite.getText())) {
					if (!parents.contains(querySite.getParent())) {
						parents.add(querySite.getParent());
					}
				}
				// Discarding comes before the new values are copied in, stored and the node
				// refreshed.
				querySite.discard();

				querySite.setText(dialog.getTitle());
				querySite.getQuery().setProjectId(dialog.getProjectId());
				querySite.getQuery().setProject(dialog.getProject());
				querySite.getQuery().setPriority(dialog.getPriority());
				querySite.getQuery().setStatus(dialog.getStatus());
				querySite.getQuery().setAssignedTo(dialog.getAssignedTo());
				querySite.getQuery().setSubmittedBy(dialog.getSubmittedBy());

				// Stored only after every field has been copied, so the stored query matches the
				// dialog as a whole.
				TaskQuerySite.storeQuery(querySite, querySite.getSourceForgeSite());

				querySite.refresh();
				GalroToSiteView.getView().refresh(querySite);
			}
		}
		// Runs after the loop, once per parent, including when a later dialog was cancelled.
		for (IGalroToSite parent : parents) {
			parent.refresh();
			GalroToSiteView.getView().refresh(parent);
		}
	}

	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
		}
	}
}
