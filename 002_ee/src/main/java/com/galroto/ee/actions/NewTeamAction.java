/*
 * Creates a child team under the first selected teams node or team node. A dialog collects the
 * team details, a SOAP call creates the team on the server, team listeners are told of it, and the
 * site view is refreshed. selectionChanged stores the selection that run reads. The exception
 * field carries a failure out of the busy-indicator runnable back to run, which reports it once
 * the runnable has returned.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.Activator;
import com.galroto.ee.AbstractSourceForgeSite;
import com.galroto.ee.Messages;
import com.galroto.ee.TeamSite;
import com.galroto.ee.TeamsSite;
import com.galroto.ee.dialogs.NewTeamDialog;
import com.galroto.ee.planningboard.PlanningBoardTeam;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.team.TeamDO;
import com.galroto.teamforge.api.team.TeamRow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class NewTeamAction extends ActionDelegate {
	private IStructuredSelection fSelection;
	/**
	 * Set by the busy-indicator runnable on failure and cleared at the start of every run, so an
	 * error from an earlier run is never reported again.
	 */
	private Exception exception;
	/**
	 * Read by the runnable when it calls createTeam, so it must be set before the dialog opens;
	 * the dialog gets the same value.
	 */
	private String parentTeamId;

	@Override
	public void run(IAction action) {
		exception = null;
		for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
			final Object site = iter.next();
			if (!(site instanceof TeamsSite || site instanceof TeamSite)) {
				continue;
			}
			if(site instanceof TeamsSite){
				// A teams container gives the new team the fixed root id as its parent, while a
				// team node becomes the parent of the new team.
				parentTeamId = "team-root"; //$NON-NLS-1$
			}else{
				parentTeamId = ((TeamSite)site).getTeamId();
			}
			final NewTeamDialog dialog = new NewTeamDialog(Display.getDefault().getActiveShell(), parentTeamId,((AbstractSourceForgeSite) site).getSourceForgeSite(), ((AbstractSourceForgeSite) site).getProjectId());
			if (dialog.open() == Dialog.OK) {
				// showWhile runs the runnable on this thread and returns only when it ends, so
				// exception is final by the time the check below reads it.
				BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
					public void run() {
						try {
							AbstractSourceForgeSite team = (AbstractSourceForgeSite) site;
							TeamRow teamRow = dialog.getTeam();
							TeamDO tdo = SoapClient.getSoapClient(team.getSourceForgeSite()).getConnection().getTeamClient().createTeam(team.getProjectId(), teamRow.getTitle(), teamRow.getDescription(), parentTeamId, teamRow.getTeamOwnerUserName(), teamRow.getMemberUserNames());
							// Only the project id, team id and parent id are copied from the
							// server result into the row passed to listeners.
							TeamRow newTeam = new TeamRow();
							newTeam.setProjectId(tdo.getProjectId());
							newTeam.setId(tdo.getId());
							newTeam.setParentTeamId(tdo.getParentTeamId());
							PlanningBoardTeam planningBoardTeam = new PlanningBoardTeam(newTeam);
							List<PlanningBoardTeam> teams = new ArrayList<PlanningBoardTeam>();
							teams.add(planningBoardTeam);
							com.galroto.ee.Activator.getDefault().notifyTeamListeners(teams, 0);
						} catch (Exception e) {
							exception = e;
						}
					}
				});
				// On failure the error is logged and shown, and nothing is refreshed; on success
				// the site reloads its children and the view redraws it, if the view is open.
				if (exception != null) {
					com.galroto.desktop.Activator.handleError(exception);
					MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.NewTeamAction_0, exception.getMessage());
				}
				else {
					GalroToSiteView view = GalroToSiteView.getView();
					if (view != null) {
						((IGalroToSite) site).refresh();
						view.refresh((IGalroToSite) site);
					}
				}
			}
			// Ends the loop after the first team node whether the dialog was accepted or
			// cancelled, so one run creates at most one team.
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
