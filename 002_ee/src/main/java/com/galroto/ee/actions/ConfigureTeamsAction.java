/*
 * Opens the team configuration dialog for the first ProjectSite in the selection. Before that,
 * getConfiguration runs a forked, cancellable job under a progress dialog. The job checks project
 * admin permission, then builds a TeamConfigurationArtifactBoard for the project and initializes
 * it with the job's own monitor. The result comes back through the fields exception, permission,
 * cancel and configuration, which run reads after the blocking dialog returns: first cancel, then
 * permission, then exception.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.TeamConfigurationArtifactBoard;
import com.galroto.ee.dialogs.TeamDialog;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class ConfigureTeamsAction extends ActionDelegate {
    private IStructuredSelection fSelection;
    /**
     * These are written by the background job and read on the UI thread only after
     * ProgressMonitorDialog.run has returned.
     */
    private Exception exception;
    private boolean permission;
    private boolean cancel;
    private TeamConfigurationArtifactBoard configuration;

    @Override
    public void run(IAction action) {
        for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
            Object site = iter.next();
            if (site instanceof ProjectSite) {
                ProjectSite projectSite = (ProjectSite) site;
                getConfiguration(projectSite);
                // A cancel ends the action with no message, so the dialog is never opened with a
                // board from a cancelled job.
                if (cancel) {
                    return;
                } else if (!permission) {
                    MessageDialog.openError(Display.getDefault().getActiveShell(),
                            "Configure Teams", "Project Admin permission required to configure teams.");
                    return;
                } else if (exception != null) {
                    Activator.handleError(exception);
                    MessageDialog.openError(Display.getDefault().getActiveShell(),
                            "Configure Teams", exception.getMessage());
                    return;
                } else {
                    TeamDialog dialog = new TeamDialog(Display.getDefault().getActiveShell(), configuration, true, true);
                    dialog.open();
                }
                // Leaves the loop after the first ProjectSite, whether the dialog opened or an
                // error was shown.
                break;
            }
        }
    }

    private void getConfiguration(final ProjectSite projectSite) {
        IRunnableWithProgress runnable = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) throws InvocationTargetException,
                    InterruptedException {
                monitor.beginTask("Configure Teams", IProgressMonitor.UNKNOWN);
                exception = null;
                cancel = false;
                permission = true;
                SoapClient connector = SoapClient.getSoapClient(projectSite.getSourceForgeSite());
                try {
                    monitor.subTask("Checking permissions...");
                    if (!connector.getConnection().getTeamForgeClient().hasPermission(
                            projectSite.getProjectId(), "Project.admin.admin",
                            projectSite.getProjectId())) {
                        permission = false;
                        return;
                    }
                    if (monitor.isCanceled()) {
                        cancel = true;
                        return;
                    }
                    // A new board is built on every run, so no earlier configuration is reused.
                    // initialize gets the same monitor, and cancellation is checked again once it
                    // returns.
                    configuration = new TeamConfigurationArtifactBoard(projectSite);
                    configuration.initialize(monitor);
                    if (monitor.isCanceled()) {
                        cancel = true;
                        return;
                    }
                } catch (Exception e) {
                    exception = e;
                }
            }
        };
        try {
            // fork=true keeps the remote calls off the UI thread, and cancelable=true shows a
            // cancel button that sets the flag the job polls through monitor.isCanceled.
            new ProgressMonitorDialog(Display.getDefault().getActiveShell()).run(true, true,
                    runnable);
        } catch (Exception e) {
            exception = e;
        }
    }

    public void selectionChanged(IAction action, ISelection sel) {
        if (sel instanceof IStructuredSelection) {
            fSelection = (IStructuredSelection) sel;
        }
    }

}
