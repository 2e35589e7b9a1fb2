/*
 * Edits saved tracker queries selected in the site tree, one at a time. A Mylyn-backed query is
 * edited in the Mylyn query dialog, and when that call returns true its label and query data are
 * reloaded from the Mylyn query. A user query is first fetched again from its site and edited in
 * TrackerQueryWizard. When the wizard finishes, every wizard value is copied into the node's
 * query, which is then stored and refreshed. Parents of renamed user queries are refreshed once
 * after the loop.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.ee.IQueryContainer;
import com.galroto.ee.MylynQuerySite;
import com.galroto.ee.QuerySite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.UserQuerySite;
import com.galroto.ee.wizard.TrackerQueryWizard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.internal.tasks.ui.util.TasksUiInternal;
import org.eclipse.mylyn.tasks.ui.AbstractRepositoryConnectorUi;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class EditTrackerQueryAction extends ActionDelegate {
	
	private IStructuredSelection fSelection;

	public void run(IAction action) {
		
		// Parents whose child query changed its title; each is refreshed once after all edits.
		List<IGalroToSite> parents = new ArrayList<IGalroToSite>();

		for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
			Object site = iter.next();
			if (site instanceof MylynQuerySite) {
				// The connector UI is looked up by a fixed kind string for each Mylyn query in the
				// selection.
				AbstractRepositoryConnectorUi connectorUi = TasksUiPlugin.getConnectorUi ("galroto.tracker");
				// Only when the dialog call returns true is the node refreshed, relabelled with
				// the Mylyn query's summary, and given the query rebuilt by
				// SourceForgeSite.readQuery.
				if (TasksUiInternal.openEditQueryDialog(connectorUi, ((MylynQuerySite) site).getMylynQuery())) {
					((MylynQuerySite) site).refresh();
					((MylynQuerySite) site).setText(((MylynQuerySite) site).getMylynQuery().getSummary());
					((MylynQuerySite) site).setQuery(SourceForgeSite.readQuery(((MylynQuerySite) site).getMylynQuery()));
					GalroToSiteView.getView().refresh(((MylynQuerySite) site));
				}
			}
			else if (site instanceof UserQuerySite) {
				UserQuerySite querySite = (UserQuerySite)site;
				// The wizard starts from a freshly fetched copy of the query taken from the site,
				// not from the tree node.
				UserQuerySite refreshedQuery = ((UserQuerySite)querySite).getSourceForgeSite().getQuery(querySite);
				// Stays null when the parent is not a query container; the wizard receives it
				// either way.
				IQueryContainer queryContainer = null;
				if (querySite.getParent() instanceof IQueryContainer)
					queryContainer = (IQueryContainer)querySite.getParent();
				TrackerQueryWizard wizard = new TrackerQueryWizard(refreshedQuery, queryContainer, querySite.getSourceForgeSite());
				WizardDialog wizardDialog = new ClosableWizardDialog(
	    			Display.getDefault().getActiveShell(), wizard);			   
				// cancelling stops editing the remaining selected queries
				if (wizardDialog.open() == Window.CANCEL) {
					break;
				}

				// A changed title marks the parent for refresh; e.g. renaming "Open bugs" to "My
				// bugs" adds the parent, while an unchanged title adds nothing.
				if (!wizard.getTitle().equals (querySite.getText())) {
					if (!parents.contains(querySite.getParent()))
						parents.add(querySite.getParent());
				}
				querySite.discard();

				// The wizard's values overwrite the node's query field by field, including
				// planning folder, team, release, date and flex-field criteria, so any new wizard
				// field must also be copied here to be kept.
				querySite.setText(wizard.getTitle());
				querySite.getQuery().setProjectId(wizard.getProjectId());
				querySite.getQuery().setProjectText(wizard.getProject());
				querySite.getQuery().setTrackerId(wizard.getTrackerId());			
				querySite.getQuery().setTrackerText(wizard.getTracker());
				querySite.getQuery().setAssignedTo(wizard.getAssignedTo());
				querySite.getQuery().setCategory(wizard.getCategory());
				querySite.getQuery().setCustomer(wizard.getCustomer());
				querySite.getQuery().setGroup(wizard.getGroup());
				querySite.getQuery().setPriority(wizard.getPriority());
				querySite.getQuery().setStatus(wizard.getStatus());
				
				querySite.getQuery().setPlanningFolderQuery(wizard.isPlanningFolderQuery());
				querySite.getQuery().setPlanningFolderId(wizard.getPlanningFolderId());
				querySite.getQuery().setPlanningFolderText(wizard.getPlanningFolder());

				querySite.getQuery().setTeamId(wizard.getTeamId());
				querySite.getQuery().setTeamText(wizard.getTeam());
				querySite.getQuery().setSubmittedBy(wizard.getSubmittedBy());
				
				querySite.getQuery().setReportedInReleaseId(wizard.getReportedInReleaseId());
				querySite.getQuery().setReportedInReleaseText(wizard.getReportedInReleaseText());
				querySite.getQuery().setResolvedInReleaseId(wizard.getResolvedInReleaseId());
				querySite.getQuery().setResolvedInReleaseText(wizard.getResolvedInReleaseText());
				querySite.getQuery().setModifiedAfter(wizard.getModifiedAfter());
				querySite.getQuery().setModifiedBefore(wizard.getModifiedBefore());
				querySite.getQuery().setSubmittedAfter(wizard.getSubmittedAfter());
				querySite.getQuery().setSubmittedBefore(wizard.getSubmittedBefore());
				querySite.getQuery().setMaximumDaysSinceModified(wizard.getModifiedDays());
				querySite.getQuery().setMaximumDaysSinceSubmitted(wizard.getSubmittedDays());

				querySite.getQuery().setFlexFieldCriteria(wizard.getFlexFieldCriteria());

				// storeQuery runs only after every field has been set, so what it receives holds
				// the complete edit.
				QuerySite.storeQuery(querySite, querySite.getSourceForgeSite());
				
				querySite.refresh();
				GalroToSiteView.getView().refresh(querySite);
			}
		}
		// This loop also runs after a cancel, so parents of queries renamed before the cancelled
		// wizard are still refreshed.
		for (Iterator iter = parents.iterator(); iter.hasNext();) {
			IGalroToSite parent = (IGalroToSite) iter.next();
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
