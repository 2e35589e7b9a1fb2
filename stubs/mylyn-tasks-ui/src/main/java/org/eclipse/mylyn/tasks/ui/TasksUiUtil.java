// Stand-in for the Mylyn task UI: opening tasks and the new task wizard
package org.eclipse.mylyn.tasks.ui;

import java.net.URL;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.mylyn.commons.core.StatusHandler;
import org.eclipse.mylyn.internal.tasks.core.ITasksCoreConstants;
import org.eclipse.mylyn.internal.tasks.core.LocalTask;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditor;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditorInput;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public final class TasksUiUtil {

	private TasksUiUtil() {
	}

	/**
	 * Opens the task of a task URL in the task editor, or the URL in a browser
	 * when no repository knows it.
	 */
	public static boolean openTask(String taskUrl) {
		if (taskUrl == null) {
			return false;
		}
		AbstractRepositoryConnector connector = TasksUiPlugin.getRepositoryManager()
				.getConnectorForRepositoryTaskUrl(taskUrl);
		if (connector != null) {
			String repositoryUrl = connector.getRepositoryUrlFromTaskUrl(taskUrl);
			String taskId = connector.getTaskIdFromTaskUrl(taskUrl);
			TaskRepository repository = repositoryUrl == null ? null
					: TasksUiPlugin.getRepositoryManager().getRepository(connector.getConnectorKind(), repositoryUrl);
			if (repository != null && taskId != null) {
				return openTask(repository, taskId);
			}
		}
		return openUrl(taskUrl);
	}

	/**
	 * Opens a task of the task list (or a new task that waits for its first
	 * submit) in the task editor.
	 */
	public static boolean openTask(ITask task) {
		TaskRepository repository = getTaskRepository(task);
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window == null ? null : window.getActivePage();
		if (repository == null || page == null) {
			return false;
		}
		try {
			page.openEditor(new TaskEditorInput(repository, task), TaskEditor.ID);
			return true;
		} catch (PartInitException e) {
			StatusHandler.log(e.getStatus());
			return false;
		}
	}

	/**
	 * Opens a URL in the workbench's browser.
	 */
	public static boolean openUrl(String url) {
		try {
			PlatformUI.getWorkbench().getBrowserSupport().createBrowser(TasksUiPlugin.ID_PLUGIN).openURL(new URL(url));
			return true;
		} catch (Exception e) {
			StatusHandler.log(new Status(IStatus.ERROR, TasksUiPlugin.ID_PLUGIN, "Could not open " + url, e)); //$NON-NLS-1$
			return false;
		}
	}

	/**
	 * Opens the connector's new task wizard, filled from the given data.
	 */
	public static boolean openNewTaskEditor(Shell shell, ITaskMapping taskSelection, TaskRepository taskRepository) {
		AbstractRepositoryConnectorUi connectorUi = TasksUiPlugin.getConnectorUi(taskRepository.getConnectorKind());
		if (connectorUi == null) {
			return false;
		}
		IWizard wizard = connectorUi.getNewTaskWizard(taskRepository, taskSelection);
		if (wizard == null) {
			return false;
		}
		WizardDialog dialog = new WizardDialog(shell, wizard);
		dialog.setBlockOnOpen(true);
		return dialog.open() == Window.OK;
	}

	/**
	 * @return whether the task is a new task of the given connector kind that
	 *         has not been submitted yet
	 */
	public static boolean isOutgoingNewTask(ITask task, String connectorKind) {
		return task instanceof LocalTask && connectorKind != null
				&& connectorKind.equals(task.getAttribute(ITasksCoreConstants.ATTRIBUTE_OUTGOING_NEW_CONNECTOR_KIND));
	}

	private static boolean openTask(TaskRepository repository, String taskId) {
		ITask task = TasksUiPlugin.getTaskList().getTask(repository.getRepositoryUrl(), taskId);
		if (task == null) {
			task = TasksUiPlugin.getRepositoryModel().createTask(repository, taskId);
			TasksUiPlugin.getTaskList().addTask(task);
		}
		return openTask(task);
	}

	private static TaskRepository getTaskRepository(ITask task) {
		String connectorKind = task.getConnectorKind();
		String repositoryUrl = task.getRepositoryUrl();
		if (task instanceof LocalTask) {
			String outgoingKind = task.getAttribute(ITasksCoreConstants.ATTRIBUTE_OUTGOING_NEW_CONNECTOR_KIND);
			if (outgoingKind != null) {
				connectorKind = outgoingKind;
				repositoryUrl = task.getAttribute(ITasksCoreConstants.ATTRIBUTE_OUTGOING_NEW_REPOSITORY_URL);
			}
		}
		return TasksUiPlugin.getRepositoryManager().getRepository(connectorKind, repositoryUrl);
	}

}
