/*
 * Fetches, under a busy cursor, both project sets for each selected SourceForgeSite and opens the
 * favorite projects dialog with them. The runnable stores a fetch failure in a field, which run
 * checks after showWhile returns. A failure is logged and shown, and it ends the whole action, so
 * later selected sites are not handled. Elements of other types are skipped.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.dialogs.FavoriteProjectsDialog;
import com.galroto.ee.webclient.SoapClient;

import java.rmi.RemoteException;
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
 * Configures the favorite projects of a site
 */
public class ConfigureFavoriteProjectsAction extends ActionDelegate {

	private IStructuredSelection fSelection;
	
	/**
	 * Both sets are overwritten for each site, so each dialog receives the pair fetched for its
	 * own site.
	 */
	private Set<ProjectSite> allProjects;
	private Set<ProjectSite> myProjects;
	private Exception getProjectsError;
	
    @Override
	public void run(IAction action) {

    	// Cleared once per run; because any error returns at once, a stale error never reaches a
    	// later site.
    	getProjectsError = null;
    	
    	Iterator<?> iter = fSelection.iterator();

		while (iter.hasNext()) {
			Object obj = iter.next();

			if (!(obj instanceof SourceForgeSite)) {
				continue;
			}
			
			final SourceForgeSite sfeeSite = (SourceForgeSite) obj;
			final SoapClient connector = SoapClient.getSoapClient(sfeeSite);

			BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
				
				public void run() {
					try {
						allProjects = connector.getProjects(false);
						// Reached only if the first call succeeded; a failure there skips this
						// second request.
						myProjects = connector.getProjects(true);
					} catch (RemoteException e) {
						getProjectsError = e;
					}
				}
			});
			
			if (getProjectsError != null) {
				Activator.handleError(getProjectsError);
				MessageDialog.openError(Display.getDefault().getActiveShell(),
						Messages.ConfigureFavoriteProjectsAction_0, getProjectsError.getMessage());
				return;
			}
			
			FavoriteProjectsDialog dialog = new FavoriteProjectsDialog(Display
					.getDefault().getActiveShell(), sfeeSite, allProjects, myProjects);
			dialog.open();
		}
	}

    @Override
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection)
			fSelection = (IStructuredSelection) sel;
	}

}
