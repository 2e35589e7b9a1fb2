/*
 * Opens the repository preferences dialog for the first RepositoriesSite in the selection. run
 * clears three result fields and then calls getProjectRepositories. That method asks the SOAP
 * client for the project's repositories and writes the results, or any exception, back into those
 * fields. If the client reports 6.1 support, it also collects the master repositories. run then
 * either reports the stored exception or passes both sets to the dialog.
 */
package com.galroto.ee.subversion.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.IReplicaRepository;
import com.galroto.ee.ISourceForgeSubversionRepositorySite;
import com.galroto.ee.Messages;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.RepositoriesSite;
import com.galroto.ee.subversion.dialogs.RepositoryPreferencesDialog;
import com.galroto.ee.webclient.SoapClient;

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

public class RepositoryPreferencesAction extends ActionDelegate {

	private IStructuredSelection fSelection;
	/**
	 * Results of the most recent fetch. They are filled inside the Runnable and read by run
	 * afterwards.
	 */
	private Set<IGalroToSite> projectRepositories;
	private Set<IGalroToSite> masterRepositories;
	private Exception exception;

	@Override
	@SuppressWarnings("unchecked")
	public void run(IAction action) {
		
		// Clearing the fields keeps results or errors from an earlier run from leaking into this
		// one. masterRepositories stays null when the server lacks 6.1 support, and the dialog
		// then receives null.
		projectRepositories = null;
		masterRepositories = null;
		exception = null;
		
		final Iterator iter = fSelection.iterator();
		while (iter.hasNext()) {
			Object site = iter.next();
			if (site instanceof RepositoriesSite) {
				final RepositoriesSite repositoriesSite = (RepositoriesSite) site;
				getProjectRepositories(repositoriesSite);
				if (exception != null) {
					Activator.handleError(exception);
					MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.RepositoryPreferencesAction_0,
							exception.getMessage());
				} else {
					RepositoryPreferencesDialog dialog = new RepositoryPreferencesDialog(Display.getDefault().getActiveShell(), 
							repositoriesSite, projectRepositories, masterRepositories);
					dialog.open();
				}
				// Only the first RepositoriesSite in the selection is handled.
				break;
			}
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
		}
	}
	
	private void getProjectRepositories(final RepositoriesSite repositoriesSite) {
		// showWhile runs the Runnable in the calling thread with a busy cursor, so the fields are
		// set by the time it returns.
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			public void run() {
				SoapClient connector = SoapClient.getSoapClient(repositoriesSite.getSourceForgeSite());
				// The repositories site's parent is expected to be a ProjectSite.
				ProjectSite projectSite = (ProjectSite) repositoriesSite.getParent();
				try {
					projectRepositories = connector.getProjectRepositories(projectSite);
					if (connector.supports61()) {
						masterRepositories = new HashSet<IGalroToSite>();
						for (IGalroToSite site : projectRepositories) {
							// Masters are Subversion repository sites that are not replicas. For
							// example, one Subversion site plus one replica of it yields a master
							// set of one.
							if (site instanceof ISourceForgeSubversionRepositorySite && !(site instanceof IReplicaRepository)) {
								masterRepositories.add(site);
							}
						}
					}
				} catch (Exception e) {
					exception = e;
				}
			}
		});
	}

}
