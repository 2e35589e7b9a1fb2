package com.galroto.ee.tracker.ui;

import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.TrackerSoapClient;
import com.galroto.ee.tracker.core.common.model.Project;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.swt.widgets.Display;

/**
 * Reads the projects of a repository (from the client's cache unless it is
 * empty or an update is forced) and hands them to the listener in the user
 * interface thread. A failure is reported, and the listener gets no
 * projects.
 */
public class RetrieveProjectsJob implements IRunnableWithProgress {

	private final String name;

	private final boolean force;

	private final TaskRepository repository;

	private final ITrackerJobListener listener;

	/**
	 * @param name
	 *            the text the progress shows
	 * @param force
	 *            whether the projects are read from the server even if they
	 *            are cached
	 */
	public RetrieveProjectsJob(String name, boolean force, TaskRepository repository, ITrackerJobListener listener) {
		this.name = name;
		this.force = force;
		this.repository = repository;
		this.listener = listener;
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		monitor.beginTask(name, IProgressMonitor.UNKNOWN);
		Set<Project> projects = Collections.emptySet();
		try {
			TrackerSoapClient client = TrackerCorePlugin.getDefault().getRepositoryConnector().getClientManager()
					.getClient(repository);
			if (force || client.getRepositoryData().getProjects() == null) {
				client.updateRepositoryProjects();
			}
			Set<Project> cached = client.getRepositoryData().getProjects();
			if (cached != null) {
				projects = new HashSet<Project>(cached);
			}
		} catch (Exception e) {
			TrackerUIPlugin.handleError(Messages.RetrieveProjectsJob_error, e);
		} finally {
			monitor.done();
		}
		final Set<Project> result = projects;
		Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
		display.syncExec(new Runnable() {
			public void run() {
				listener.projectsReturned(result);
			}
		});
	}

}
