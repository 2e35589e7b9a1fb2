/*
 * Switches which projects a selected SourceForge site shows, with each subclass naming the mode
 * through getShowProjects. selectionChanged stores the selection and ticks the action when the
 * first selected site already uses that mode. run walks that stored selection, so a selection must
 * have arrived first. For the "favorite" mode with no favorites saved, run offers to fetch the
 * site's projects over SOAP and lets the user pick favorites before the mode is applied to the
 * site, its saved properties, any matching task repository and the site view.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.Messages;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.SourceForgeSiteProvider;
import com.galroto.ee.dialogs.FavoriteProjectsDialog;
import com.galroto.ee.webclient.SoapClient;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.mylyn.internal.tasks.core.TaskRepositoryManager;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public abstract class ShowProjectsAction extends ActionDelegate {

	/**
	 * Last structured selection; run iterates all of it, not just the first element.
	 */
	private IStructuredSelection fSelection;;

	private Set<ProjectSite> allProjects;

	private Set<ProjectSite> myProjects;

	/**
	 * Set inside the busy-indicator runnable, which cannot throw the checked RemoteException, and
	 * read right after showWhile returns; cleared before each fetch.
	 */
	private Exception getProjectsError;

	@Override
	public void run(IAction action) {
		Iterator iter = fSelection.iterator();
		while (iter.hasNext()) {
			Object obj = iter.next();

			if (obj instanceof SourceForgeSite) {
				SourceForgeSite sfeeSite = (SourceForgeSite) obj;

				// if showing "favorite" projects and none are set
				if (getShowProjects().equals("favorite")) {
					String[] favoriteProjects = sfeeSite.getFavoriteProjects();
					// No favorites means a null or empty array, or a first entry of zero length;
					// if the user declines the question, nothing is fetched and the mode below is
					// still applied.
					if (favoriteProjects == null || favoriteProjects.length == 0 || favoriteProjects[0].length() == 0) {
						if (MessageDialog.openQuestion(
								Display.getDefault().getActiveShell(),
								Messages.ShowProjectsAction_1,
								Messages.ShowProjectsAction_2)) {

							// grab projects from the site
							final SoapClient connector = SoapClient
									.getSoapClient(sfeeSite);
							getProjectsError = null;
							// showWhile runs the runnable on this thread and returns only after it
							// finishes, so both project sets and the error field are settled
							// before they are checked.
							BusyIndicator.showWhile(Display.getDefault(),
									new Runnable() {
										public void run() {
											try {
												allProjects = connector
														.getProjects(false);
												myProjects = connector
														.getProjects(true);
											} catch (RemoteException e) {
												getProjectsError = e;
											}
										}
									});
							// handle getProjectsError
							if (getProjectsError != null) {
								Activator.handleError(getProjectsError);
								MessageDialog.openError(
										Display.getDefault().getActiveShell(),
										Messages.ShowProjectsAction_3,
										getProjectsError.getMessage());
								// A fetch failure ends the whole run, leaving this and any later
								// selected sites unchanged.
								return;
							}

							// open dialog to pick favorite projects
							FavoriteProjectsDialog dialog = new FavoriteProjectsDialog(
									Display.getDefault().getActiveShell(),
									sfeeSite, allProjects, myProjects);
							// 1 is the JFace cancel code; cancelling also ends the run before this
							// site is switched.
							if (dialog.open() == 1) {
								// cancel
								return;
							}
						}
					}
				}

				// update model
				sfeeSite.setShowProjects(getShowProjects());

				SourceForgeSiteProvider siteProvider = SourceForgeSiteProvider
						.getInstance();
				Properties properties = sfeeSite.getProperties();
				properties.setProperty("showProjects", getShowProjects());
				// The mode is written into the site's properties under "showProjects" before they
				// are passed to the provider.
				siteProvider.updateSite(properties);

				// update task repository if it exists
				TaskRepository repository = TasksUiPlugin.getRepositoryManager()
						.getRepository(TaskRepositoryManager.stripSlashes(sfeeSite.getSiteUrl()));
				if (repository != null) {
					// Stored as the text "true" only for the "mine" mode and "false" otherwise,
					// after which the manager is told the repository settings changed.
					repository
							.setProperty(
									"galroto.tracker.tasklist.repositories.project.userprojects",
									"" + getShowProjects().equals("mine"));
					TasksUiPlugin.getRepositoryManager().notifyRepositorySettingsChanged(repository);
				}

				sfeeSite.refresh();
				GalroToSiteView.getView().refresh(sfeeSite);
			}
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
			Object obj = fSelection.getFirstElement();
			if (obj instanceof SourceForgeSite) {
				SourceForgeSite sfeeSite = (SourceForgeSite) obj;
				action.setChecked(sfeeSite.getShowProjects().equals(
						getShowProjects()));
			}
		}
	}

	abstract public String getShowProjects();

}
