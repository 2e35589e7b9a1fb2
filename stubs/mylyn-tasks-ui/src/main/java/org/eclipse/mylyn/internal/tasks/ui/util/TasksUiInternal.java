// Stand-in for the Mylyn task UI: creating, loading and showing tasks
package org.eclipse.mylyn.internal.tasks.ui.util;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.mylyn.internal.tasks.core.ITasksCoreConstants;
import org.eclipse.mylyn.internal.tasks.core.LocalTask;
import org.eclipse.mylyn.internal.tasks.core.TaskList;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.IRepositoryElement;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskDataHandler;
import org.eclipse.mylyn.tasks.core.data.ITaskDataWorkingCopy;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.ui.AbstractRepositoryConnectorUi;
import org.eclipse.mylyn.tasks.ui.TasksUiUtil;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public final class TasksUiInternal {

	private TasksUiInternal() {
	}

	/**
	 * Creates the data of a new task, initialized by the connector's data
	 * handler and then filled from the selection.
	 */
	public static TaskData createTaskData(TaskRepository taskRepository, ITaskMapping initializationData,
			ITaskMapping selectionData, IProgressMonitor monitor) throws CoreException {
		AbstractRepositoryConnector connector = getConnector(taskRepository.getConnectorKind());
		AbstractTaskDataHandler taskDataHandler = connector.getTaskDataHandler();
		if (taskDataHandler == null) {
			throw new CoreException(error("The connector " + connector.getLabel() + " cannot create tasks")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		TaskAttributeMapper mapper = taskDataHandler.getAttributeMapper(taskRepository);
		TaskData taskData = new TaskData(mapper, taskRepository.getConnectorKind(), taskRepository.getRepositoryUrl(),
				""); //$NON-NLS-1$
		if (!taskDataHandler.initializeTaskData(taskRepository, taskData, initializationData, monitor)) {
			throw new CoreException(error("The new task could not be initialized")); //$NON-NLS-1$
		}
		if (selectionData != null) {
			connector.getTaskMapping(taskData).merge(selectionData);
		}
		return taskData;
	}

	/**
	 * Keeps the data of a new task as a local task that waits for its first
	 * submit, and opens it in the task editor.
	 */
	public static boolean createAndOpenNewTask(TaskData taskData) throws CoreException {
		TaskRepository taskRepository = TasksUiPlugin.getRepositoryManager().getRepository(
				taskData.getConnectorKind(), taskData.getRepositoryUrl());
		if (taskRepository == null) {
			throw new CoreException(error("No repository " + taskData.getRepositoryUrl())); //$NON-NLS-1$
		}
		AbstractRepositoryConnector connector = getConnector(taskData.getConnectorKind());
		TaskList taskList = TasksUiPlugin.getTaskList();
		String summary = connector.getTaskMapping(taskData).getSummary();
		LocalTask task = new LocalTask(String.valueOf(taskList.getNextLocalTaskId()),
				summary == null || summary.isEmpty() ? "New Task" : summary); //$NON-NLS-1$
		task.setAttribute(ITasksCoreConstants.ATTRIBUTE_OUTGOING_NEW_CONNECTOR_KIND, taskData.getConnectorKind());
		task.setAttribute(ITasksCoreConstants.ATTRIBUTE_OUTGOING_NEW_REPOSITORY_URL, taskData.getRepositoryUrl());
		connector.updateNewTaskFromTaskData(taskRepository, task, taskData);
		taskList.addTask(task);
		ITaskDataWorkingCopy workingCopy = TasksUiPlugin.getTaskDataManager().createWorkingCopy(task, taskData);
		workingCopy.save(null, null);
		return TasksUiUtil.openTask(task);
	}

	/**
	 * Reads the task's data from the repository through its connector and
	 * keeps it as the task's repository data.
	 */
	public static void synchronizeTask(TaskRepository taskRepository, ITask task, IProgressMonitor monitor)
			throws CoreException {
		// This reads the task in the calling thread and returns when it is done, so callers such
		// as SynchronizeEditorAction wrap it in their own job; Mylyn's synchronizeTask instead
		// schedules a synchronization job and returns at once.
		AbstractRepositoryConnector connector = getConnector(taskRepository.getConnectorKind());
		TaskData taskData = connector.getTaskData(taskRepository, task.getTaskId(), monitor);
		if (taskData == null) {
			throw new CoreException(error("The repository has no task " + task.getTaskId())); //$NON-NLS-1$
		}
		TasksUiPlugin.getTaskDataManager().putUpdatedTaskData(task, taskData, true);
	}

	/**
	 * Opens the connector's query wizard on a query of the task list.
	 */
	public static boolean openEditQueryDialog(AbstractRepositoryConnectorUi connectorUi, IRepositoryQuery query) {
		if (connectorUi == null || query == null) {
			return false;
		}
		TaskRepository repository = TasksUiPlugin.getRepositoryManager().getRepository(query.getConnectorKind(),
				query.getRepositoryUrl());
		if (repository == null) {
			return false;
		}
		IWizard wizard = connectorUi.getQueryWizard(repository, query);
		if (wizard == null) {
			return false;
		}
		WizardDialog dialog = new WizardDialog(getShell(), wizard);
		dialog.setBlockOnOpen(true);
		if (dialog.open() != Window.OK) {
			return false;
		}
		if (query instanceof IRepositoryElement) {
			TasksUiPlugin.getTaskList().notifyElementChanged((IRepositoryElement) query);
		}
		return true;
	}

	/**
	 * Shows a problem to the user.
	 */
	public static void displayStatus(final String title, final IStatus status) {
		Display display = PlatformUI.getWorkbench().getDisplay();
		Runnable runnable = new Runnable() {
			public void run() {
				ErrorDialog.openError(getShell(), title, null, status);
			}
		};
		if (Display.getCurrent() == display) {
			runnable.run();
		} else {
			display.asyncExec(runnable);
		}
	}

	private static AbstractRepositoryConnector getConnector(String connectorKind) throws CoreException {
		AbstractRepositoryConnector connector = TasksUiPlugin.getRepositoryManager().getRepositoryConnector(
				connectorKind);
		if (connector == null) {
			throw new CoreException(error("No connector of kind " + connectorKind)); //$NON-NLS-1$
		}
		return connector;
	}

	private static IStatus error(String message) {
		return new Status(IStatus.ERROR, TasksUiPlugin.ID_PLUGIN, message);
	}

	private static Shell getShell() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		return window == null ? null : window.getShell();
	}

}
