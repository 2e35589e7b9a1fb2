/*
 * Opens a wizard for managing the tags of the first project site in the current selection. The run
 * method checks that the server supports tags, then calls getProjectTags, which works out
 * permissions and loads tags under a progress dialog. Results come back through the shared
 * exception and permission fields, which run reads after the dialog returns. The flags then decide
 * which wizard operations are enabled.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.SourceForgeSiteProvider;
import com.galroto.ee.model.ModelConstants;
import com.galroto.ee.tracker.core.common.model.Project;
import com.galroto.ee.tracker.ui.wizard.ProjectTagsWizard;
import com.galroto.ee.webclient.SoapClient;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class ManageProjectTagsAction extends ActionDelegate {
	/**
	 * Kept from the last structured selection and read by run; other selection kinds leave it
	 * unchanged.
	 */
	private IStructuredSelection fSelection;
	/**
	 * Set by getProjectTags when permission checks, tag loading or the progress dialog fail; run
	 * tests it after the call returns.
	 */
	private Exception exception;
	/**
	 * Written by the worker in getProjectTags and reset by run before each fetch, so the previous
	 * invocation's values cannot leak into a new check.
	 */
	private boolean canViewTags = false;
	private boolean canCreateTag = false;
	private boolean canDeleteTag = false;
	private boolean canUpdateTag = false;
	
	public void run(IAction action) {
		exception = null;

		for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
			Object site = iter.next();
			
			if (site instanceof ProjectSite) {
				final ProjectSite prjSite = (ProjectSite) site;
				
				if (SoapClient.getSoapClient(prjSite.getSourceForgeSite()).supports692()) {
					canViewTags = false;
					canCreateTag = false;
					canDeleteTag = false;
					canUpdateTag = false;
					getProjectTags(prjSite);
					
					// Lack of permission is reported only when no error occurred, because a failed
					// check also leaves canViewTags false.
					if (!canViewTags && exception == null) {
						MessageDialog.openError(Display.getDefault()
								.getActiveShell(), action.getText(),
								"You don't have permission to view tags.");
						return;
					}
					
					if (exception != null) {
						com.galroto.desktop.Activator
								.handleError(exception);
						MessageDialog.openError(Display.getDefault()
								.getActiveShell(), action.getText(), exception
								.getMessage());
						return;
					}

					// The wizard opens only when the project's tags are cached; if loading did not
					// cache them, nothing is shown.
					if (prjSite.getProject().isTagsCached()) {
						ProjectTagsWizard wizard = new ProjectTagsWizard(prjSite.getProject(),
								SourceForgeSiteProvider.getInstance().getTaskRepository(prjSite.getSourceForgeSite()),
								canCreateTag, canDeleteTag, canUpdateTag);
						WizardDialog wizardDialog = new ClosableWizardDialog(Display.getDefault()
								.getActiveShell(), wizard);
						wizardDialog.open();
					}
				} else {
					MessageDialog.openError(Display.getDefault()
							.getActiveShell(), action.getText(),
							"Project tags are supported in TeamForge 17.4 or later.");
				}
				
				// Only the first ProjectSite in the selection is handled, whatever the outcome
				// above.
				break;
			}
		}
	}
		
	/**
	 * Retrieve project tags
	 * 
	 * @param projectSite
	 */
	private void getProjectTags(final ProjectSite projectSite) {
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			// Runs on a worker thread because the dialog is started with fork set to true; it only
			// records results in the fields.
			public void run(IProgressMonitor pm) throws InvocationTargetException, InterruptedException {
				IProgressMonitor monitor = pm;
				monitor.beginTask("Read project tags", //$NON-NLS-1$
						IProgressMonitor.UNKNOWN);
				exception = null;

				try {
                    SoapClient connector = SoapClient.getSoapClient(projectSite.getSourceForgeSite());
                    monitor.subTask("Checking permissions...");
                    String projectId = projectSite.getProjectId();
                    boolean isPrjAdmin = connector.hasPermission(projectId, "Project.admin.admin", projectId);
                    // Project admins may view, create, update and delete tags; other users can
                    // never update or delete.
                    canDeleteTag = isPrjAdmin;
                    canUpdateTag = isPrjAdmin;
                    // For example, a non-admin who can view the trackers folder and holds
                    // Artifact.edit.edit gets view and create but not update or delete.
                    canViewTags = isPrjAdmin || 
                    		connector.canViewApplicationFolder(projectId, ModelConstants.ApplicationFolder.TRACKERS) || 
                    		connector.canViewApplicationFolder(projectId, ModelConstants.ApplicationFolder.DOCUMENTS);
                    // The && binds tighter than ||, so non-admins need view access plus at least
                    // one of the four edit or create permissions.
                    canCreateTag = isPrjAdmin || canViewTags && (
                    		connector.getConnection().getTeamForgeClient().hasGeneralPermission(projectId, "Artifact.edit.edit", null) || //$NON-NLS-1$
                            connector.getConnection().getTeamForgeClient().hasGeneralPermission(projectId, "Tracker.create.createArtifact", null) || //$NON-NLS-1$
                            connector.getConnection().getTeamForgeClient().hasGeneralPermission(projectId, "Document.edit.edit", null) || //$NON-NLS-1$
                            connector.getConnection().getTeamForgeClient().hasGeneralPermission(projectId, "DocumentFolder.create.createDocument", null)); //$NON-NLS-1$
        				
                    Project prj = projectSite.getProject();
            		// Tags are fetched only once per project; later runs rely on the cache and
            		// skip the server call.
            		if (!prj.isTagsCached()) {
                        monitor.subTask("Reading project tags...");
            			connector.updateTagsData(projectSite.getProject());
            		}
                } catch (Exception e) {
                    exception = e;
                }
				
			}
		};
		
		// ProgressMonitorDialog.run blocks until the runnable ends, so the fields are final when
		// run reads them.
		try {
			// open progress monitor dialog
			new ProgressMonitorDialog(Display.getDefault().getActiveShell())
				.run(true, true, runnable);
		} catch (Exception e) {
			exception = e;
		}
	}
	
	/**
	 * @see IActionDelegate
	 */
	public void selectionChanged(IAction action, ISelection sel) {
		// Non-structured selections are ignored, keeping the previous fSelection.
		if (sel instanceof IStructuredSelection)
			fSelection = (IStructuredSelection) sel;
	}

}
