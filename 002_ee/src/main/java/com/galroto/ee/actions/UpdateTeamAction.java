/*
 * Lets the user edit a team picked in a workbench selection, then sends the edits to the server.
 * selectionChanged keeps the latest structured selection, and run later walks it. For the first
 * TeamSite found, run opens NewTeamDialog and, on OK, sends the dialog's team fields through that
 * site's SoapClient while a busy cursor shows. The error field carries the result of that call
 * back to run, so team listeners are notified only when the update succeeded.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.ee.TeamSite;
import com.galroto.ee.dialogs.NewTeamDialog;
import com.galroto.ee.planningboard.PlanningBoardTeam;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.team.TeamRow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class UpdateTeamAction extends ActionDelegate {

	private IStructuredSelection fSelection;
	/**
	 * Reset at the start of each run and set by the Runnable when the server call fails. It can
	 * pass the result out of the anonymous class because BusyIndicator.showWhile runs the Runnable
	 * on the calling thread before returning.
	 */
	private boolean error;

	@Override
	public void run(IAction action) {
		error = false;
		// Only the first team in the selection is edited
		for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
			Object site = iter.next();
			if (site instanceof TeamSite) {
				TeamSite teamSite = (TeamSite) site;
				final SoapClient connector = SoapClient.getSoapClient(teamSite
						.getSourceForgeSite());
				final NewTeamDialog dialog = new NewTeamDialog(Display
						.getDefault().getActiveShell(), teamSite.getTeam()
						.getParentTeamId(), teamSite.getTeam(), teamSite
						.getSourceForgeSite(), teamSite.getProjectId());
				if (dialog.open() == Window.OK) {
					BusyIndicator.showWhile(Display.getDefault(),
							new Runnable() {

								public void run() {
									try {
										TeamRow team = dialog.getTeam();
										connector
												.getConnection()
												.getTeamClient()
												.setTeamData(team.getId(),
														team.getTitle(),
														team.getDescription(),
														team.getTeamOwnerUserName(),
														team.getMemberUserNames(),
														team.getVersion());
									} catch (Exception e) {
										// The failure is both logged and shown to the user, and it
										// suppresses the listener notification below.
										Activator.handleError(
												"Update team error", e);
										MessageDialog.openError(Display
												.getDefault().getActiveShell(),
												"Update Team", e.getMessage());
										error = true;
									}
								}
							});
					if (!error) {
						List<PlanningBoardTeam> updatedTeams = new ArrayList<PlanningBoardTeam>();
						// Listeners get a wrapper around the site's own team object, not the
						// TeamRow returned by the dialog.
						updatedTeams.add(new PlanningBoardTeam(teamSite
								.getTeam()));
						com.galroto.ee.Activator.getDefault().notifyTeamListeners(
								updatedTeams,
								1);
					}

				}
				// Whether the dialog was confirmed or cancelled, this ends the loop at the first
				// TeamSite; entries of other types before it are skipped.
				break;
			}
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection sel) {
		// A non-structured selection leaves the previous fSelection in place, so run acts on the
		// last structured selection seen.
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
		}
	}

}
