/*
 * Opens the favorite-repositories dialog for a project's repositories node. run loads the
 * project's repositories from the server inside a progress dialog. The background runnable stores
 * the results, or the failure, in fields that it shares with run. run then shows either an error
 * or FavoriteRepositoriesDialog with the loaded sets.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.IReplicaRepository;
import com.galroto.ee.ISourceForgeSubversionRepositorySite;
import com.galroto.ee.Messages;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.RepositoriesSite;
import com.galroto.ee.dialogs.FavoriteRepositoriesDialog;
import com.galroto.ee.webclient.SoapClient;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class FavoriteRepositoriesAction extends ActionDelegate {

	private IStructuredSelection fSelection;
	/**
	 * Written by the runnable on the progress dialog's worker thread and read by run after the
	 * dialog returns.
	 */
	private Set<IGalroToSite> projectRepositories;
	private Set<IGalroToSite> masterRepositories;
	/**
	 * Set when loading fails, either inside the runnable or by the progress dialog itself; run
	 * checks it before opening the dialog.
	 */
	private Exception exception;

	@Override
	public void run(IAction action) {
		// Reset on every run so results from an earlier invocation cannot leak into this one.
		projectRepositories = null;
		masterRepositories = null;
		exception = null;
		for (Iterator<?> iter = fSelection.iterator(); iter.hasNext();) {
			Object site = iter.next();
			// Only the first RepositoriesSite in the selection is used, because the return below
			// ends the loop after it.
			if (!(site instanceof RepositoriesSite)) {
				continue;
			}

			final RepositoriesSite repositoriesSite = (RepositoriesSite) site;
			getProjectRepositories(repositoriesSite);
			if (exception != null) {
				Activator.handleError(exception);
				MessageDialog
						.openError(Display.getDefault().getActiveShell(),
								Messages.FavoriteRepositoriesDialog_0, exception
										.getMessage());
			} else {
				FavoriteRepositoriesDialog dialog = new FavoriteRepositoriesDialog(
						Display.getDefault().getActiveShell(),
						repositoriesSite, projectRepositories,
						masterRepositories);
				dialog.open();
			}
			return;
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
		}
	}

	private void getProjectRepositories(final RepositoriesSite repositoriesSite) {
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
				// There are four units of work: one after the client and project are resolved, one
				// after the repositories arrive, one after the master filter, and one at the end
				// whether or not loading failed.
				monitor.beginTask(Messages.FavoriteRepositoriesDialog_0, 4);
				monitor.subTask("Getting project repositories...");
				SoapClient connector = SoapClient
						.getSoapClient(repositoriesSite.getSourceForgeSite());
				// The repositories node's parent is cast to ProjectSite, so it must be the
				// project.
				ProjectSite projectSite = (ProjectSite) repositoriesSite
						.getParent();
				monitor.worked(1);
				try {
					projectRepositories = connector
							.getProjectRepositories(projectSite);
					monitor.worked(1);
					// When supports61 is false, masterRepositories stays null and the dialog
					// receives null.
					if (connector.supports61()) {
						masterRepositories = new HashSet<IGalroToSite>();
						for (IGalroToSite site : projectRepositories) {
							// Masters are the Subversion repositories that are not replicas; of
							// one master and its two replicas, only the master is kept.
							if (site instanceof ISourceForgeSubversionRepositorySite
									&& !(site instanceof IReplicaRepository)) {
								masterRepositories.add(site);
							}
						}
					}
					monitor.worked(1);
				} catch (Exception e) {
					// Stored rather than rethrown so that run can log it and show its message
					// after the progress dialog closes.
					exception = e;
				}
				monitor.worked(1);
				monitor.done();
			}
		};
		try {
			ProgressMonitorDialog monitorDialog = new ProgressMonitorDialog(
					Display.getDefault().getActiveShell());
			// With fork true the runnable runs in a separate thread while the modal dialog shows
			// progress, and cancelable false gives no cancel button. run returns after the
			// runnable completes, so the fields are filled before the caller reads them.
			monitorDialog.run(true, false, runnable);
		} catch (Exception e) {
			exception = e;
		}
	}
}
