/*
 * Builds a saved tracker query from a wizard run on the first selected query container. The
 * wizard's answers are copied into a Query, which is wrapped in a named UserQuerySite and stored
 * under the container; then the container and the site view are refreshed. selectionChanged keeps
 * the current structured selection for run to read. Until a selection arrives it is empty, and run
 * does nothing.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.ee.IQueryContainer;
import com.galroto.ee.QuerySite;
import com.galroto.ee.UserQuerySite;
import com.galroto.ee.model.Query;
import com.galroto.ee.wizard.TrackerQueryWizard;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class NewTrackerQueryAction extends Action implements IObjectActionDelegate, IActionDelegate {

	/**
	 * Starts as EMPTY rather than null, so run can call isEmpty before any selection event
	 * arrives.
	 */
	StructuredSelection currentSelection = StructuredSelection.EMPTY;

	public NewTrackerQueryAction() {
	}

	/**
	 * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
	 */
	@SuppressWarnings("unused")
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		boolean enabled = action.isEnabled();
	}

	/**
	 * @see IActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		if (!currentSelection.isEmpty()) {
			// Only the first element is used; any other selected containers are ignored.
			Object site = currentSelection.getFirstElement();
			if (site instanceof IQueryContainer) {
				IQueryContainer queryContainer = (IQueryContainer) site;
				TrackerQueryWizard wizard = new TrackerQueryWizard(null, queryContainer, ((IQueryContainer)site).getSourceForgeSite());
				final WizardDialog wizardDialog = new ClosableWizardDialog(Display.getDefault().getActiveShell(), wizard);
				// The JFace dialog returns 0 (Window.OK) when the wizard finishes; on cancel
				// nothing is stored or refreshed.
				if (wizardDialog.open() == 0) {
					// create our Query object to be stored
					Query query = new Query();
					// Each criterion is copied one to one. Project, planning folder, team, both
					// releases and tracker each keep both their id and their display text.
					query.setAssignedTo(wizard.getAssignedTo());
					query.setCategory(wizard.getCategory());
					query.setCustomer(wizard.getCustomer());
					query.setGroup(wizard.getGroup());
					query.setPriority(wizard.getPriority());
					query.setProjectId(wizard.getProjectId());
					query.setProjectText(wizard.getProject());
					query.setStatus(wizard.getStatus());
					query.setPlanningFolderQuery(wizard.isPlanningFolderQuery());
					query.setPlanningFolderId(wizard.getPlanningFolderId());
					query.setPlanningFolderText(wizard.getPlanningFolder());
					query.setTeamId(wizard.getTeamId());
					query.setTeamText(wizard.getTeam());
					query.setReportedInReleaseId(wizard.getReportedInReleaseId());
					query.setReportedInReleaseText(wizard.getReportedInReleaseText());
					query.setResolvedInReleaseId(wizard.getResolvedInReleaseId());
					query.setResolvedInReleaseText(wizard.getResolvedInReleaseText());
					query.setSubmittedBy(wizard.getSubmittedBy());
					query.setTrackerId(wizard.getTrackerId());
					query.setTrackerText(wizard.getTracker());
					query.setModifiedAfter(wizard.getModifiedAfter());
					query.setModifiedBefore(wizard.getModifiedBefore());
					query.setSubmittedAfter(wizard.getSubmittedAfter());
					query.setSubmittedBefore(wizard.getSubmittedBefore());
					query.setMaximumDaysSinceModified(wizard.getModifiedDays());
					query.setMaximumDaysSinceSubmitted(wizard.getSubmittedDays());
					query.setFlexFieldCriteria(wizard.getFlexFieldCriteria());
					// The wizard's title becomes the name under which the query site is stored.
					UserQuerySite newQuerySite = new UserQuerySite(wizard.getTitle(), query);
					QuerySite.storeQuery(newQuerySite, (IQueryContainer) site);
					// The query is stored even when the site view is not open; only the refresh is
					// skipped then.
					GalroToSiteView view = GalroToSiteView.getView();
					if (view != null) {
						((IGalroToSite) site).refresh();
						view.refresh(site);
					}
				}
			}
		}
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction,
	 *      ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// Any other kind of selection resets this to EMPTY, so run ignores it.
		currentSelection = (selection instanceof StructuredSelection) ? (StructuredSelection) selection
				: StructuredSelection.EMPTY;
	}

}
