/*
 * Opens a new task editor prefilled from each selected artifact, so the user can create a copy of
 * it. For each element, a task repository is found from the element itself or its nearest parent
 * that provides connection info; elements without one are skipped. For ArtifactSite elements, the
 * artifact is fetched through the tracker SOAP client under a busy cursor, and its project id is
 * written into the fetched task data. The Mylyn connector then turns that data into the mapping
 * the editor is filled from. The fetched data passes from the busy-indicator runnable back to run
 * through the sourceTaskData field.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.ArtifactSite;
import com.galroto.ee.IConnectionInfoProvider;
import com.galroto.ee.Messages;
import com.galroto.ee.SourceForgeSiteProvider;
import com.galroto.ee.core.model.ApplicationFolderReportElement;
import com.galroto.ee.tracker.core.TrackerClientManager;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.TrackerSoapClient;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.mylyn.tasks.ui.TasksUiUtil;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionDelegate;

public class CloneArtifactAction extends ActionDelegate {

    private IStructuredSelection fSelection;

    /**
     * Written by the Runnable given to BusyIndicator.showWhile, which runs it on the calling
     * thread, and read right after showWhile returns. It is reset to null before each fetch, so a
     * failed fetch never reuses the previous artifact's data.
     */
    private TaskData sourceTaskData;

    @Override
    public void run(IAction action) {
        Iterator<?> iter = fSelection.iterator();
        while (iter.hasNext()) {
            Object site = iter.next();
            final TaskRepository tRepo = supplyTaskRepository(site);
            if (tRepo == null)
                continue;
            if (site instanceof ArtifactSite) {
                final ArtifactSite artfSite = (ArtifactSite) site;
                sourceTaskData = null;
                BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
                    public void run() {
                        TrackerClientManager clientManager = TrackerCorePlugin
                                .getDefault().getRepositoryConnector()
                                .getClientManager();
                        TrackerSoapClient soapClient;
                        try {
                            soapClient = clientManager.getClient(tRepo);
                            sourceTaskData = soapClient.getArtifact(artfSite
                                    .getArtifactId());
                        } catch (MalformedURLException e) {
                            // nothing is cloned
                        } catch (RemoteException e) {
                            Activator.handleError(
                                    Messages.CloneArtifactAction_error, e);
                            MessageDialog.openError(Display.getDefault()
                                    .getActiveShell(),
                                    Messages.CloneArtifactAction_title, e
                                            .getMessage());
                        }
                    }
                });
                if (sourceTaskData != null) {
                    // make sure to include the projectId in the task data
                    ensureProjectIdIsAvailable(artfSite, sourceTaskData);

                    AbstractRepositoryConnector connector = TasksUi
                            .getRepositoryConnector(sourceTaskData
                                    .getConnectorKind());
                    ITaskMapping mapping = connector
                            .getTaskMapping(sourceTaskData);
                    Shell shell = PlatformUI.getWorkbench()
                            .getActiveWorkbenchWindow().getShell();

                    // open a new task editor prefilled from the current
                    // artifact

                    boolean status = TasksUiUtil.openNewTaskEditor(shell,
                            mapping, tRepo);
                    // If the editor could not be opened, the remaining selected elements are not
                    // processed.
                    if (!status) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Copies the artifact site's project id into the task data's project id attribute, creating
     * the attribute when the fetched data lacks it. Returns without change when either argument or
     * the project id is null. A newly created attribute gets the read-only flag defined for
     * PROJECTID and a null kind. An existing attribute keeps its metadata and only has its value
     * replaced.
     */
    private void ensureProjectIdIsAvailable(ArtifactSite artf, TaskData td) {
        if (td == null || artf == null || artf.getProjectId() == null)
            return;
        TaskAttribute attribute = td.getRoot().getMappedAttribute(
                ApplicationFolderReportElement.PROJECTID.getKeyString());
        if (attribute == null) {
            attribute = td.getRoot().createMappedAttribute(
                    ApplicationFolderReportElement.PROJECTID.getKeyString());
            attribute.getMetaData().setReadOnly(
                    ApplicationFolderReportElement.PROJECTID.isReadOnly());
            attribute.getMetaData().setKind(null);
        }
        attribute.setValue(artf.getProjectId());
    }

    /**
     * Walks from the element up through getParent and stops at the first IConnectionInfoProvider,
     * beginning with the element itself. Returns null when the chain ends without one. An element
     * that is not a provider must be an IGalroToSite, or the cast throws ClassCastException.
     */
    private TaskRepository supplyTaskRepository(Object site) {
        IConnectionInfoProvider connectionInfoProvider = null;
        if (site instanceof IConnectionInfoProvider)
            connectionInfoProvider = (IConnectionInfoProvider) site;
        else {
            IGalroToSite tSite = (IGalroToSite) site;
            while (tSite != null) {
                if (tSite instanceof IConnectionInfoProvider) {
                    connectionInfoProvider = (IConnectionInfoProvider) tSite;
                    break;
                }
                tSite = tSite.getParent();
            }
        }
        if (connectionInfoProvider == null)
            return null;
        TaskRepository repository = SourceForgeSiteProvider.getInstance()
                .getTaskRepository(connectionInfoProvider);
        return repository;
    }

    @Override
    public void selectionChanged(IAction action, ISelection sel) {
        if (sel instanceof IStructuredSelection)
            fSelection = (IStructuredSelection) sel;
    }
}
