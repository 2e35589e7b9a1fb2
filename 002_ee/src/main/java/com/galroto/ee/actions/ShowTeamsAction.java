/*
 * Same flow as the project toggle but for teams: subclasses name a mode through getShowTeams,
 * selectionChanged stores the selection and ticks the action when the first selected teams node
 * already uses it, and run applies it to each selected TeamsSite. For the "favorite" mode with no
 * favorites saved, run offers to load the site's teams and open a picker first. The chosen mode is
 * then set, saved through the site's own saveSettings and shown by refreshing the site view.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.Messages;
import com.galroto.ee.TeamSite;
import com.galroto.ee.TeamsSite;
import com.galroto.ee.dialogs.FavoriteTeamsDialog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public abstract class ShowTeamsAction extends ActionDelegate {

	private IStructuredSelection fSelection;;

	private Set<TeamSite> allTeams;

	private Set<TeamSite> myTeams;

	/**
	 * Holds any failure from the busy-indicator runnable, which catches every Exception, not only
	 * remote ones; cleared before each fetch.
	 */
	private Exception getTeamsError;

	@Override
	public void run(IAction action) {
		Iterator iter = fSelection.iterator();
		while (iter.hasNext()) {
			Object obj = iter.next();

			if (obj instanceof TeamsSite) {
				TeamsSite teamsSite = (TeamsSite) obj;

				// if showing "favorite" teams and none are set
				if (getShowTeams().equals("favorite")) {
					String[] favoriteTeams = teamsSite.getFavoriteTeams();
					// Null, empty, or a zero-length first entry all count as no favorites;
					// declining the question skips the picker but still applies the mode.
					if (favoriteTeams == null || favoriteTeams.length == 0 || favoriteTeams[0].length() == 0) {
						if (MessageDialog.openQuestion(
								Display.getDefault().getActiveShell(),
								Messages.ShowTeamsAction_0,
								Messages.ShowTeamsAction_1)) {

							// grab teams from the site
							getTeamsError = null;
							BusyIndicator.showWhile(Display.getDefault(),
									new Runnable() {
										public void run() {
											try {
												allTeams = new HashSet<TeamSite>();
												myTeams = new HashSet<TeamSite>();
												// Both sets are rebuilt on each fetch; only TeamSite
												// results are kept, and a team joins myTeams when
												// the owning SourceForge site's user is on it.
												// Example: three teams with the user on one gives
												// allTeams of three and myTeams of one.
												IGalroToSite[] teamSites = teamsSite.getTeams(false, true);
												for (IGalroToSite site : teamSites) {
													if (site instanceof TeamSite) {
														TeamSite teamSite = (TeamSite) site;
														allTeams.add(teamSite);
														if (teamSite.isUserOnTeam(teamsSite.getSourceForgeSite().getUser()))
															myTeams.add(teamSite);
													}
												}
											} catch (Exception e) {
												getTeamsError = e;
											}
										}
									});
							// handle getTeamsError
							if (getTeamsError != null) {
								Activator.handleError(getTeamsError);
								MessageDialog.openError(
										Display.getDefault().getActiveShell(),
										Messages.ShowTeamsAction_2,
										getTeamsError.getMessage());
								// An error here, or a cancelled picker below, ends the whole run,
								// so later selected sites keep their mode.
								return;
							}

							// open dialog to pick favorite teams
							FavoriteTeamsDialog dialog = new FavoriteTeamsDialog(
									Display.getDefault().getActiveShell(),
									teamsSite, allTeams, myTeams);
							if (dialog.open() == 1) {
								// cancel
								return;
							}
						}
					}
				}

				// update model
				teamsSite.setShowTeams(getShowTeams());
				teamsSite.saveSettings();
				teamsSite.refresh();
				GalroToSiteView.getView().refresh(teamsSite);
			}
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
			Object obj = fSelection.getFirstElement();
			if (obj instanceof TeamsSite) {
				TeamsSite teamsSite = (TeamsSite) obj;
				action.setChecked(teamsSite.getShowTeams().equals(
						getShowTeams()));
			}
		}
	}

	abstract public String getShowTeams();

}
