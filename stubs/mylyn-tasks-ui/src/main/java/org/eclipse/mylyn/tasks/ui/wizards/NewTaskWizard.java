// Stand-in for the Mylyn task UI: the wizard that creates a new task of a repository
package org.eclipse.mylyn.tasks.ui.wizards;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.internal.tasks.ui.util.TasksUiInternal;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskData;

/**
 * Creates the data of a new task through the connector and opens it in the
 * task editor, where it is filled in and submitted.
 */
public class NewTaskWizard extends Wizard {

	private final TaskRepository taskRepository;

	private final ITaskMapping taskSelection;

	/**
	 * @param taskSelection
	 *            data to fill the new task with, may be <code>null</code>
	 */
	public NewTaskWizard(TaskRepository taskRepository, ITaskMapping taskSelection) {
		Assert.isNotNull(taskRepository);
		this.taskRepository = taskRepository;
		this.taskSelection = taskSelection;
		setNeedsProgressMonitor(true);
	}

	public TaskRepository getTaskRepository() {
		return taskRepository;
	}

	/**
	 * @return the data the connector initializes the new task with, taken from
	 *         the wizard's pages; <code>null</code> by default
	 */
	protected ITaskMapping getInitializationData() {
		return null;
	}

	@Override
	public boolean performFinish() {
		final ITaskMapping initializationData = getInitializationData();
		final TaskData[] taskData = new TaskData[1];
		try {
			getContainer().run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					try {
						taskData[0] = TasksUiInternal.createTaskData(taskRepository, initializationData,
								taskSelection, monitor);
					} catch (CoreException e) {
						throw new InvocationTargetException(e);
					}
				}
			});
			return TasksUiInternal.createAndOpenNewTask(taskData[0]);
		} catch (InvocationTargetException e) {
			IStatus status = e.getCause() instanceof CoreException ? ((CoreException) e.getCause()).getStatus()
					: new Status(IStatus.ERROR, TasksUiPlugin.ID_PLUGIN, String.valueOf(e.getCause()), e.getCause());
			TasksUiInternal.displayStatus("Error creating the new task", status);
		} catch (CoreException e) {
			TasksUiInternal.displayStatus("Error creating the new task", e.getStatus());
		} catch (InterruptedException e) {
			// cancelled
		}
		return false;
	}

}
