/*
 * Lets a project admin edit the task board configurations of each ProjectSite in the selection.
 * For each project, run calls getConfiguration, which runs a job under a progress dialog. The job
 * checks the admin permission and loads the configurations, and reports its outcome through the
 * shared fields exception, permission, cancel and taskBoardConfigurations. run then reads those
 * fields in a fixed order and either stops, shows an error, or opens the wizard with the loaded
 * configurations.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.ee.Messages;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.taskboard.TaskBoardConfiguration;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.ee.wizard.TaskBoardConfigurationsWizard;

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

public class ConfigureTaskBoardAction extends ActionDelegate {
    private IStructuredSelection fSelection;
    /**
     * These fields are written only by the job in getConfiguration and read by run right after it
     * returns, so they describe the project handled last.
     */
    private Exception exception;
    private boolean permission;
    private boolean cancel;
    private TaskBoardConfiguration[] taskBoardConfigurations;

    @Override
    public void run(IAction action) {
        for (Iterator iter = fSelection.iterator(); iter.hasNext(); ) {
            Object site = iter.next();
            if (site instanceof ProjectSite) {
                ProjectSite projectSite = (ProjectSite) site;
                getConfiguration(projectSite);
                // In this order at most one outcome applies: a cancel returns silently, a denied
                // permission shows the permission error, and only then is a loading failure
                // reported.
                if (cancel) {
                    return;
                } else if (!permission) {
                    MessageDialog.openError(Display.getDefault().getActiveShell(),
                            Messages.ConfigureTaskBoardAction_0, Messages.ConfigureTaskBoardAction_1);
                    return;
                } else if (exception != null) {
                    Activator.handleError(exception);
                    MessageDialog.openError(Display.getDefault().getActiveShell(),
                            Messages.ConfigureTaskBoardAction_2, exception.getMessage());
                    return;
                } else {
                    TaskBoardConfigurationsWizard wizard = new TaskBoardConfigurationsWizard(
                            projectSite);
                    // The array reaching here holds at least one entry, because the job
                    // substitutes a default configuration when the connector returns none.
                    wizard.setTaskBoardConfigurations(taskBoardConfigurations);
                    WizardDialog wizardDialog = new ClosableWizardDialog(Display.getDefault()
                            .getActiveShell(), wizard);
                    wizardDialog.open();
                }
            }
        }

    }

    private void getConfiguration(final ProjectSite projectSite) {
        IRunnableWithProgress runnable = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) throws InvocationTargetException,
                    InterruptedException {
                monitor.beginTask(Messages.ConfigureTaskBoardAction_2, IProgressMonitor.UNKNOWN);
                // The results are reset at the start of every job, so the outcome for one project
                // in the loop cannot leak into the next.
                exception = null;
                cancel = false;
                permission = true;
                SoapClient connector = SoapClient.getSoapClient(projectSite.getSourceForgeSite());
                try {
                    monitor.subTask(Messages.ConfigureTaskBoardAction_4);
                    if (!connector.getConnection().getTeamForgeClient().hasPermission(
                            projectSite.getProjectId(), "Project.admin.admin",
                            projectSite.getProjectId())) {
                        permission = false;
                        return;
                    }
                    // Cancellation is only polled between remote calls, so a request already under
                    // way finishes before the job stops.
                    if (monitor.isCanceled()) {
                        cancel = true;
                        return;
                    }
                    monitor.subTask(Messages.ConfigureTaskBoardAction_5);
                    taskBoardConfigurations = connector.getTaskBoardConfigurations(projectSite
                            .getProjectId());
                    // A null or empty result is replaced by a single-entry array holding a default
                    // configuration requested from the connector for this project.
                    if (taskBoardConfigurations == null || taskBoardConfigurations.length == 0) {
                        TaskBoardConfiguration configuration = connector
                                .createDefaultTaskBoardConfiguration(projectSite.getProjectId(),
                                        true);
                        taskBoardConfigurations = new TaskBoardConfiguration[] { configuration };
                    }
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
            // Passing true, true forks the job off the UI thread and enables the cancel button.
            // The call blocks until the job ends, and an exception from the dialog itself is
            // stored like a loading failure.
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
