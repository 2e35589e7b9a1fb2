/*
 * For each selected TeamsSite, builds under a busy cursor the set of all its teams and the subset
 * its user belongs to. It then opens the favorite teams dialog with both sets. Any error from the
 * runnable is stored in a field and checked after showWhile returns. An error is logged and shown,
 * and it ends the action, so later selected sites are skipped. Elements of other types are
 * ignored.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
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

/**
 * Configures the favorite teams of a teams site
 */
public class ConfigureFavoriteTeamsAction extends ActionDelegate {

	private IStructuredSelection fSelection;
	
	private Set<TeamSite> allTeams;
	private Set<TeamSite> myTeams;
	private Exception getTeamsError;
	
    @Override
	public void run(IAction action) {

    	getTeamsError = null;
    	
    	Iterator<?> iter = fSelection.iterator();

		while (iter.hasNext()) {
			Object obj = iter.next();

			if (!(obj instanceof TeamsSite)) {
				continue;
			}
			
			final TeamsSite teamsSite = (TeamsSite) obj;

			BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
				
				public void run() {
					try {
						// Fresh sets for each site, so the teams of one site never leak into the
						// dialog of the next.
						allTeams = new HashSet<TeamSite>();
						myTeams = new HashSet<TeamSite>();
						// Only TeamSite children are counted; other elements returned by getTeams
						// are ignored. Membership is tested against the user of the teams site's
						// own SourceForge site.
						for (IGalroToSite site : teamsSite.getTeams(false, true)) {
							if (site instanceof TeamSite) {
								TeamSite teamSite = (TeamSite) site;
								allTeams.add(teamSite);
								if (teamSite.isUserOnTeam(teamsSite.getSourceForgeSite().getUser())) {
									myTeams.add(teamSite);
								}
							}
						}
					} catch (Exception e) {
						getTeamsError = e;
					}
				}
			});
			
			if (getTeamsError != null) {
				Activator.handleError(getTeamsError);
				MessageDialog.openError(Display.getDefault().getActiveShell(),
						"Favorite Teams", getTeamsError.getMessage()); //$NON-NLS-1$
				return;
			}
			
			FavoriteTeamsDialog dialog = new FavoriteTeamsDialog(Display
					.getDefault().getActiveShell(), teamsSite, allTeams, myTeams);
			dialog.open();
		}
	}

    @Override
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection)
			fSelection = (IStructuredSelection) sel;
	}

}
