// Stand-in for the Mylyn task UI: moves the tasks, queries and repository of one URL to another
package org.eclipse.mylyn.internal.tasks.ui;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.mylyn.internal.tasks.core.AbstractTask;
import org.eclipse.mylyn.internal.tasks.core.TaskList;
import org.eclipse.mylyn.internal.tasks.core.TaskRepositoryManager;
import org.eclipse.mylyn.internal.tasks.core.data.TaskDataManager;
import org.eclipse.mylyn.tasks.core.TaskRepository;

/**
 * Gives the tasks (with their task data), the queries and the repository of
 * an old repository URL the new URL.
 */
public class RefactorRepositoryUrlOperation implements IRunnableWithProgress {

	private final String oldUrl;

	private final String newUrl;

	public RefactorRepositoryUrlOperation(String oldUrl, String newUrl) {
		Assert.isNotNull(oldUrl);
		Assert.isNotNull(newUrl);
		this.oldUrl = oldUrl;
		this.newUrl = newUrl;
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		if (oldUrl.equals(newUrl)) {
			return;
		}
		TaskList taskList = TasksUiPlugin.getTaskList();
		TaskDataManager taskDataManager = TasksUiPlugin.getTaskDataManager();
		TaskRepositoryManager repositoryManager = TasksUiPlugin.getRepositoryManager();
		List<AbstractTask> tasks = new ArrayList<AbstractTask>(taskList.getAllTasks());
		SubMonitor progress = SubMonitor.convert(monitor, "Moving tasks to " + newUrl, tasks.size() + 1); //$NON-NLS-1$
		try {
			// the task data is found by the task's URL: move it first
			for (AbstractTask task : tasks) {
				if (progress.isCanceled()) {
					throw new InterruptedException();
				}
				if (oldUrl.equals(task.getRepositoryUrl()) && taskDataManager.hasTaskData(task)) {
					taskDataManager.refactorRepositoryUrl(task, newUrl, newUrl);
				}
				progress.worked(1);
			}
			taskList.refactorRepositoryUrl(oldUrl, newUrl);
			for (TaskRepository repository : repositoryManager.getAllRepositories()) {
				if (oldUrl.equals(repository.getRepositoryUrl())) {
					repository.setRepositoryUrl(newUrl);
					repositoryManager.notifyRepositoryUrlChanged(repository, oldUrl);
				}
			}
			TasksUiPlugin.getExternalizationManager().requestSave();
			progress.worked(1);
		} catch (CoreException e) {
			throw new InvocationTargetException(e);
		} finally {
			progress.done();
		}
	}

}
