/*
 * Opens new-task UI for tracker sites picked in the workbench. selectionChanged keeps the latest
 * structured selection, and run walks it element by element. For each element, run first makes
 * sure a task repository is looked up for the nearest connection provider. It then finds the
 * "galroto.tracker" repository by the site's URL. A SourceForge or trackers site opens the
 * connector's new-task wizard, while a tracker folder is checked for create permission, gets task
 * data built under a progress dialog, and opens in a new task editor.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.ee.AbstractSourceForgeSite;
import com.galroto.ee.IConnectionInfoProvider;
import com.galroto.ee.Messages;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.SourceForgeSiteProvider;
import com.galroto.ee.TrackerSite;
import com.galroto.ee.TrackersSite;
import com.galroto.ee.core.common.model.IApplicationFolder;
import com.galroto.ee.core.common.model.TrackerTaskMapping;
import com.galroto.ee.tracker.core.TrackerArtifactUtil;
import com.galroto.ee.tracker.core.TrackerClientManager;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.model.TrackerClientData;
import com.galroto.ee.tracker.ui.wizard.NewTrackerTaskWizard;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.Iterator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.internal.tasks.ui.util.TasksUiInternal;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.ui.AbstractRepositoryConnectorUi;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionDelegate;
import org.eclipse.ui.progress.IProgressService;

@SuppressWarnings("restriction")
public class NewTaskAction extends ActionDelegate {
	/**
	 * Set only by selectionChanged, so run needs a structured selection to have arrived before it
	 * is called.
	 */
	private IStructuredSelection   fSelection;
	/**
	 * A field rather than a local so the anonymous runnable can replace it with the task data it
	 * creates.
	 */
	private TaskData taskData;

	@Override
	public void run(IAction action) {
		Iterator iter = fSelection.iterator();
		while (iter.hasNext()) {
			// Elements are not checked before createRepositoryIfNeeded, so any element that is not
			// a connection provider must be an IGalroToSite or the cast there fails.
			Object site = iter.next();
			createRepositoryIfNeeded(site);
			// Only the first such site opens a wizard, because the break ends the loop. Tracker
			// folders go on to the next element unless an error or missing permission returns
			// early.
			if ((site instanceof SourceForgeSite) || (site instanceof TrackersSite)) {
				String projectId = null;
				if (site instanceof TrackersSite) {
					projectId = ((TrackersSite) site).getProjectId();
				}
				String url = null;
				if (site instanceof SourceForgeSite) {
					url = ((SourceForgeSite) site).getSiteUrl();
				}
				// For an AbstractSourceForgeSite, its connection URL replaces any site URL read
				// above.
				if (site instanceof AbstractSourceForgeSite) {
					url = ((AbstractSourceForgeSite) site).getConnectionUrl();
				}

				TaskRepository repository = TasksUiPlugin.getRepositoryManager().getRepository(
						"galroto.tracker", url); //$NON-NLS-1$
				AbstractRepositoryConnectorUi connectorUi = TasksUiPlugin.getConnectorUi(repository
						.getConnectorKind());
				IWizard wizard = connectorUi.getNewTaskWizard(repository, null);
				((NewTrackerTaskWizard)wizard).setProjectId(projectId);
				WizardDialog dialog = new ClosableWizardDialog(Display.getDefault().getActiveShell(), wizard);
				dialog.setBlockOnOpen(true);
				dialog.open();
				break;
			}
			else if(site instanceof TrackerSite) {
				String url = ((AbstractSourceForgeSite) site).getConnectionUrl();
				TaskRepository repository = TasksUiPlugin.getRepositoryManager().getRepository(
						"galroto.tracker", url); //$NON-NLS-1$
				IApplicationFolder applicationFolder = null;
				String folderId = null;
				if (site instanceof TrackerSite) {
					TrackerSite trackerSite = (TrackerSite)site;
					folderId = trackerSite.getId();
				}
				
				TrackerClientManager clientManager = TrackerCorePlugin.getDefault().getRepositoryConnector().getClientManager();
				TrackerClientData clientData;
				try {
					clientData = clientManager.getClient(repository).getRepositoryData();
					applicationFolder = clientData.getApplicationFolder(folderId);
					// The permission is checked against the folder's project id and the folder id.
					// Without it the user sees an error naming the folder, and run stops for all
					// remaining elements.
					if(!clientManager.getClient(repository).hasCreatePermission(applicationFolder.getProjectId(),folderId)){
						MessageDialog.openError(Display.getDefault().getActiveShell(),
								Messages.NewTaskAction_title,
								Messages.NewTaskAction_noPermission + applicationFolder.getTitle()+".");
						return;
					}
				} catch (Exception e1) {
					Activator.handleError(Messages.NewTaskAction_newTaskError, e1);
					MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.NewTaskAction_title,
							e1.getMessage());
					return;
				} 
				TaskAttributeMapper attributeMapper = TrackerArtifactUtil.getMapper(url);

				taskData = new TaskData(attributeMapper, "galroto.tracker", url, ""); //$NON-NLS-1$

				try {
					TrackerArtifactUtil.populateNewTaskData(taskData, applicationFolder,clientManager.getClient(repository).getConnection());
				} catch (MalformedURLException e) {
				} 

				// Mapping built from the application folder; createTaskData uses it to fill the
				// new task.
				ITaskMapping selectionData= new TrackerTaskMapping(applicationFolder);
				try {
					IRunnableWithProgress runnable = new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
							try {
								taskData = TasksUiInternal.createTaskData(repository, selectionData,
										null, monitor);
							} catch (OperationCanceledException ex) {
								throw new InterruptedException();
							} catch (CoreException ex) {
								throw new InvocationTargetException(ex);
							}
						}
					};
					IProgressService service = PlatformUI.getWorkbench().getProgressService();
					// Runs in a forked thread and lets the user cancel. A cancel surfaces as
					// OperationCanceledException, which becomes InterruptedException and ends run
					// without a message.
					service.run(true, true, runnable);
				} catch (InvocationTargetException ex) {
					// A CoreException cause carries its own status, which is shown directly. Any
					// other cause is logged and shown as a plain error dialog.
					if (ex.getCause() instanceof CoreException) {
						TasksUiInternal.displayStatus(com.galroto.ee.Messages.NewTaskAction_errorCreating,
								((CoreException) ex.getCause()).getStatus());
					} else {
						com.galroto.desktop.Activator.handleError(Messages.NewTaskAction_newTaskError, ex);
						MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.NewTaskAction_title,
								ex.getMessage());
					}
					return;
				} catch (InterruptedException ex) {
					return;//cancelled
				}
				try {
					// Opens an editor for the unsaved task built from the data created in the
					// runnable.
					TasksUiInternal.createAndOpenNewTask(taskData);
				} catch (CoreException e) {
					TasksUiInternal.displayStatus(com.galroto.ee.Messages.NewTaskAction_createTask, new Status(
							Status.ERROR, "org.eclipse.mylyn.tasks.ui", com.galroto.ee.Messages.NewTaskAction_failed //$NON-NLS-1$
									+ e.getMessage()));
				}
			}
		}
	}

	/**
	 * Finds the connection provider for the element itself or, failing that, for its nearest
	 * ancestor. For example, a folder two levels inside a site resolves to the site after two
	 * getParent calls. When no ancestor is a provider, the walk ends at null and nothing is done.
	 */
	private void createRepositoryIfNeeded(Object site) {
		IConnectionInfoProvider connectionInfoProvider = null;
		if (!(site instanceof IConnectionInfoProvider)) {
			// the element may be a folder inside a selected site
			// walk up the folder hierarchy until the site is found
			IGalroToSite parent = (IGalroToSite) site;
			while (parent != null) {
				if (parent instanceof IConnectionInfoProvider) {
					connectionInfoProvider = (IConnectionInfoProvider) parent;
					break;
				}
				parent = parent.getParent();
			}
		} else {
			connectionInfoProvider = (IConnectionInfoProvider) site;
		}
		if (connectionInfoProvider != null) {
			// The returned repository is not kept; run looks it up again by connector kind and
			// URL.
			SourceForgeSiteProvider.getInstance().getTaskRepository(connectionInfoProvider);
		}		
	}

	@Override
	public void selectionChanged(IAction action, ISelection sel) {
		// Any other selection kind is ignored, so the previous structured selection stays in
		// place.
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
		}
	}
}
