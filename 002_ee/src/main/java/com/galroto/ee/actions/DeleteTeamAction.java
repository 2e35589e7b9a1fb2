/*
 * Deletes teams selected in the site tree after confirmation, then notifies the plug-in's team
 * listeners. Each TeamSite is removed through the team client of its site's SOAP connection inside
 * a busy-cursor block. For each success the site's TeamRow is wrapped in a PlanningBoardTeam and
 * collected. The collected teams go to the listeners in a single call.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.TeamSite;
import com.galroto.ee.planningboard.PlanningBoardTeam;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.team.TeamRow;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class DeleteTeamAction extends ActionDelegate {
	
	private IStructuredSelection fSelection;
	/**
	 * Recreated on every run; holds only teams whose delete call returned normally.
	 */
	private List<PlanningBoardTeam> deletedTeams;

	public void run(IAction action) {
		deletedTeams = new ArrayList<PlanningBoardTeam>();
		
		List<TeamSite> teamSites = new ArrayList<TeamSite>();
		
		for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
			Object site = iter.next();
			if (site instanceof TeamSite) {
				teamSites.add((TeamSite) site);
			}
		}
		
		String message;
		// A single team is named; every other count produces the plural prompt with the number.
		if (teamSites.size() == 1) {
			message = Messages.DeleteTeamAction_0 + teamSites.get(0).getText() + "?"; //$NON-NLS-1$
		}
		else {
			message = Messages.DeletePlanningFolderAction_1 + teamSites.size() + Messages.DeleteTeamAction_1; 
		}

		if (!MessageDialog.openQuestion(Display.getDefault()
				.getActiveShell(), Messages.DeleteTeamAction_2, message)) 
			return;
		
		
		final Iterator deleteIter = teamSites.iterator();
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			public void run() {
				while (deleteIter.hasNext()) {
					TeamSite teamSite = (TeamSite) deleteIter.next();
					SoapClient connector = SoapClient.getSoapClient(teamSite.getSourceForgeSite());
					try {
						// delete team
						connector.getConnection().getTeamClient().deleteTeam(teamSite.getId());		
						// remember the team so listeners can be notified
						TeamRow teamRow = teamSite.getTeam();
						// Built only after deleteTeam returned, so a team whose delete threw is
						// never reported.
						PlanningBoardTeam team = new PlanningBoardTeam(teamRow);
						deletedTeams.add(team);
					} catch (RemoteException e) {
						Activator.handleError(Messages.DeleteTeamAction_3,
								e);
						MessageDialog.openError(Display
								.getDefault().getActiveShell(), Messages.DeleteTeamAction_2, e
								.getMessage());
						// The first RemoteException ends the loop, leaving later teams untouched.
						break;
					}					
				}
			}

		});
		
		// notify team listeners
		if (deletedTeams.size() > 0) {
			// Skipped when nothing was deleted; otherwise all deleted teams are passed together
			// with the argument 2.
			com.galroto.ee.Activator.getDefault().notifyTeamListeners(deletedTeams, 
				2);
		}
		
	}

	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
		}
	}

}
