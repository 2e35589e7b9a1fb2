/*
 * Lets a project admin edit the Kanban board configurations of each selected project through a
 * wizard. For each ProjectSite, getConfiguration runs a cancellable task in a progress dialog. The
 * task checks the admin permission, then loads the trackers, each tracker's fields and the board
 * configurations, creating a default configuration when there are none. It reports back only
 * through fields (cancel, permission, exception and the loaded data), which run checks before it
 * opens the wizard with that data. Cancelling, lacking permission or hitting an error ends the
 * whole action, so later projects are skipped.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.TrackerSite;
import com.galroto.ee.kanbanboard.KanbanBoardConfiguration;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.ee.wizard.KanbanBoardConfigurationsWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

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

public class ConfigureKanbanBoardAction extends ActionDelegate {

    private IStructuredSelection fSelection;
    
    /**
     * Set by the task when a load fails, or by getConfiguration when the progress dialog itself
     * throws; the task resets it when it starts.
     */
    private Exception exception;
    /**
     * Starts as true in each task and becomes false only when the permission check fails, which
     * also stops the task.
     */
    private boolean permission;
    private boolean cancel;
    /**
     * Trackers of the current project; each TrackerSite among them gets an entry in fieldsMap.
     */
    private Set<IGalroToSite> trackers;
    /**
     * Field arrays keyed by tracker id, recreated as an empty map at the start of each task.
     */
    private Map<String, Field[]> fieldsMap;
    private KanbanBoardConfiguration[] kanbanBoardConfigurations;
    
    @Override
    public void run(IAction action) {
        Iterator<?> iter = fSelection.iterator();

        while (iter.hasNext()) {
            Object site = iter.next();

            if (site instanceof ProjectSite) {
                final ProjectSite projectSite = (ProjectSite) site;
                this.getConfiguration(projectSite);
                // The checks follow the task's stopping points: cancel first, then a failed
                // permission check, then any error. Only when all three pass is the loaded data
                // handed to the wizard.
                if (cancel) {
                    return;
                } else if (!permission) {
                    MessageDialog.openError(Display.getDefault().getActiveShell(), 
                                            "Configure Kanban Board", 
                                            "Project Admin permission required to configure Kanban board.");
                    return;
                } else if (exception != null) {
                    Activator.handleError(exception);
                    MessageDialog.openError(Display.getDefault().getActiveShell(), 
                                            "Configure Kanban Board", 
                                            exception.getMessage());
                    return;
                }
                KanbanBoardConfigurationsWizard wizard = new KanbanBoardConfigurationsWizard(projectSite);
                wizard.setKanbanBoardConfigurations(this.kanbanBoardConfigurations);
                wizard.setTrackers(this.trackers);
                wizard.setFieldsMap(this.fieldsMap);
                WizardDialog wizardDialog = new ClosableWizardDialog(Display
                        .getDefault().getActiveShell(), wizard);
                wizardDialog.open();
            }
        }
    }

    /**
     * Fills the fields with what the wizard needs for one project. ProgressMonitorDialog.run with
     * fork and cancelable set to true runs the task on another thread and blocks until it ends, so
     * the fields are ready when this method returns. Cancel is checked only between steps, so a
     * cancel takes effect after the current server call finishes.
     */
    private void getConfiguration(final ProjectSite projectSite) {
        IRunnableWithProgress runnable = new IRunnableWithProgress() {

            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                // UNKNOWN gives no total amount of work, so the progress bar is indeterminate.
                monitor.beginTask("Configure Kanban Board", IProgressMonitor.UNKNOWN);
                fieldsMap = new HashMap<String, Field[]>();
                exception = null;
                cancel = false;
                permission = true;
                SoapClient connector = SoapClient.getSoapClient(projectSite
                        .getSourceForgeSite());
                try {
                    // check permissions
                    monitor.subTask("Checking permissions...");
                    // Without project admin permission nothing else is loaded, and run shows the
                    // permission message instead.
                    if (!connector.getConnection().getTeamForgeClient()
                            .hasPermission(projectSite.getProjectId(),
                                    "Project.admin.admin", projectSite.getProjectId())) {
                        permission = false;
                        return;
                    }
                    if (monitor.isCanceled()) {
                        cancel = true;
                        return;
                    }
                    
                    // get trackers
                    monitor.subTask("Getting project trackers...");
                    trackers = connector.getProjectTrackers(projectSite.getProjectId());
                    if (monitor.isCanceled()) {
                        cancel = true;
                        return;
                    }

                    // get fields
                    for (IGalroToSite site: trackers) {
                        // Only TrackerSite elements get fields; other tracker entries have no
                        // entry in fieldsMap.
                        if (site instanceof TrackerSite) {
                            TrackerSite trackerSite = (TrackerSite) site;
                            monitor.subTask("Getting fields for " + 
                                            trackerSite.getTitle() + "...");
                            Field[] fields = connector.getTrackerFields(trackerSite.getTrackerId(), false, true);
                            fieldsMap.put(trackerSite.getTrackerId(), fields);
                            if (monitor.isCanceled()) {
                                cancel = true;
                                return;
                            }
                        }
                    }
                    
                    // get configuration
                    monitor.subTask("Getting Kanban board configuration...");
                    kanbanBoardConfigurations = 
                        connector.getKanbanBoardConfigurations(projectSite.getProjectId(), false);
                    // A null or empty result leads to creating a default configuration and reading
                    // the list again with a different flag. That second result is used as
                    // returned, even if it is still empty.
                    if ((kanbanBoardConfigurations == null) ||
                        (kanbanBoardConfigurations.length == 0)) {
                        connector.createDefaultKanbanBoardConfiguration(projectSite.getProjectId(), true);
                        kanbanBoardConfigurations = 
                            connector.getKanbanBoardConfigurations(projectSite.getProjectId(), true);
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
            new ProgressMonitorDialog(Display.getDefault().getActiveShell()).run(true, true, runnable);
        } catch (Exception e) {
            exception = e;
        }
    }
    
    @Override
    public void selectionChanged(IAction action, ISelection sel) {
        if (sel instanceof IStructuredSelection)
            fSelection = (IStructuredSelection) sel;
    }

}
