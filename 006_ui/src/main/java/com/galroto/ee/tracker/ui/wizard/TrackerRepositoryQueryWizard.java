package com.galroto.ee.tracker.ui.wizard;

import com.galroto.ee.tracker.ui.Messages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.mylyn.internal.tasks.core.RepositoryQuery;
import org.eclipse.mylyn.internal.tasks.core.TaskList;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataCollector;
import org.eclipse.osgi.util.NLS;

/**
 * The query wizard of the tracker connector: project, application folder,
 * criteria and tracker specific criteria. Finishing keeps the query in the
 * task list and runs it in the background; the matching artifacts or tasks
 * become the query's tasks.
 */
public class TrackerRepositoryQueryWizard extends Wizard {

	private final TaskRepository repository;

	private final IRepositoryQuery query;

	private TrackerQueryProjectPage projectPage;

	/**
	 * @param query
	 *            the query to edit, or <code>null</code> for a new one
	 */
	public TrackerRepositoryQueryWizard(TaskRepository repository, IRepositoryQuery query) {
		this.repository = repository;
		this.query = query;
		setNeedsProgressMonitor(true);
		// A null query means a new one, and the window title says so.
		setWindowTitle(query == null ? TrackerQueryProjectPage.TITLE_NEW : TrackerQueryProjectPage.TITLE_EDIT);
	}

	@Override
	public void addPages() {
		// The project page is built first, because the other pages take it. It is told of them
		// before any page is added.
		projectPage = new TrackerQueryProjectPage(repository, query);
		TrackerQueryFolderPage folderPage = new TrackerQueryFolderPage(projectPage);
		TrackerQueryCriteriaPage criteriaPage = new TrackerQueryCriteriaPage(projectPage);
		TrackerQueryTrackerSpecificCriteriaPage trackerSpecificPage = new TrackerQueryTrackerSpecificCriteriaPage(
				projectPage);
		projectPage.setFolderPage(folderPage);
		projectPage.setCriteriaPage(criteriaPage);
		projectPage.setTrackerSpecificPage(trackerSpecificPage);
		addPage(projectPage);
		addPage(folderPage);
		addPage(criteriaPage);
		addPage(trackerSpecificPage);
	}

	/**
	 * A query can be finished once it has a title and a project.
	 */
	@Override
	public boolean canFinish() {
		// Only the project page decides, so the later pages may stay unvisited.
		return projectPage.isPageComplete();
	}

	@Override
	public boolean performFinish() {
		// A new query is created only on finish, so cancelling leaves the task list unchanged.
		IRepositoryQuery target = query;
		if (target == null) {
			target = TasksUiPlugin.getRepositoryModel().createRepositoryQuery(repository);
		}
		projectPage.applyTo(target);
		// A new query is added to the task list. An edited one is already there and only needs a
		// change notification.
		if (query == null) {
			TasksUiPlugin.getTaskList().addQuery((RepositoryQuery) target);
		} else {
			TasksUiPlugin.getTaskList().notifyElementChanged((RepositoryQuery) target);
		}
		final RepositoryQuery repositoryQuery = (RepositoryQuery) target;
		// The query runs in a job, so the wizard closes at once. setUser(true) shows the job's
		// progress to the user.
		Job job = new Job(NLS.bind(Messages.TrackerRepositoryQueryWizard_synchronizing, target.getSummary())) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				return synchronizeQuery(repository, repositoryQuery, monitor);
			}
		};
		job.setUser(true);
		job.schedule();
		return true;
	}

	/**
	 * Runs the query and makes its results the query's tasks in the task
	 * list.
	 * 
	 * @return the problem if the query failed (the job shows it)
	 */
	static IStatus synchronizeQuery(TaskRepository repository, final RepositoryQuery query,
			IProgressMonitor monitor) {
		final TaskList taskList = TasksUiPlugin.getTaskList();
		final AbstractRepositoryConnector connector = TasksUiPlugin.getRepositoryManager()
				.getRepositoryConnector(repository.getConnectorKind());
		// This collects the tasks this run found, so that children it did not find can be dropped
		// afterwards.
		final Set<ITask> results = new HashSet<ITask>();
		// The flag is cleared and the query notified in finally, even if performQuery throws.
		query.setSynchronizing(true);
		try {
			IStatus status = connector.performQuery(repository, query, new TaskDataCollector() {
				@Override
				public void accept(TaskData taskData) {
					// An existing task with the same repository URL and id is reused, so a task in
					// several queries stays one task.
					ITask task = taskList.getTask(taskData.getRepositoryUrl(), taskData.getTaskId());
					if (task == null) {
						task = TasksUiPlugin.getRepositoryModel().createTask(repository, taskData.getTaskId());
					}
					// the task editor reads the task's data when it opens it
					connector.updateTaskFromTaskData(repository, task, taskData);
					taskList.addTask(task, query);
					results.add(task);
				}
			}, null, monitor);
			// Stale children are removed only after a complete run that was not cancelled. A
			// partial result would otherwise empty the query. The children are copied because the
			// loop removes from them.
			if (status.isOK() && !monitor.isCanceled()) {
				for (ITask task : new ArrayList<ITask>(query.getChildren())) {
					if (!results.contains(task)) {
						taskList.removeFromContainer(query, task);
					}
				}
			}
			// A failure stays on the query until a later successful run clears it.
			query.setStatus(status.isOK() ? null : status);
			return status.isOK() ? Status.OK_STATUS : status;
		} finally {
			query.setSynchronizing(false);
			taskList.notifyElementChanged(query);
		}
	}

}
