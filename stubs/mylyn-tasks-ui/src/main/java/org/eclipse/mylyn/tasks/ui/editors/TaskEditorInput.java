// Stand-in for the Mylyn task UI: the input of the task editor, a task of a repository
package org.eclipse.mylyn.tasks.ui.editors;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class TaskEditorInput extends PlatformObject implements IEditorInput {

	private final TaskRepository taskRepository;

	private final ITask task;

	public TaskEditorInput(TaskRepository taskRepository, ITask task) {
		Assert.isNotNull(taskRepository);
		Assert.isNotNull(task);
		this.taskRepository = taskRepository;
		this.task = task;
	}

	public ITask getTask() {
		return task;
	}

	public TaskRepository getTaskRepository() {
		return taskRepository;
	}

	public boolean exists() {
		return true;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public String getName() {
		String summary = task.getSummary();
		if (summary != null && !summary.isEmpty()) {
			return summary;
		}
		return task.getTaskKey() != null ? task.getTaskKey() : task.getTaskId();
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		return taskRepository.getRepositoryLabel() + ": " + getName(); //$NON-NLS-1$
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TaskEditorInput && task.equals(((TaskEditorInput) obj).task);
	}

	@Override
	public int hashCode() {
		return task.hashCode();
	}

}
