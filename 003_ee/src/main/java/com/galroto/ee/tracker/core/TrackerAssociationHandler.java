/*
 * Sends a task's association changes to the server through the repository's client, which the
 * connector's client manager creates if none exists. URL, remote and planning-folder-rule failures
 * are all rethrown as one CoreException with an internal-error status of the tracker plugin.
 */
package com.galroto.ee.tracker.core;

import com.galroto.teamforge.api.PlanningFolderRuleViolationException;

import java.net.MalformedURLException;
import java.rmi.RemoteException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.mylyn.tasks.core.RepositoryStatus;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskData;

/**
 * Posts the associations that were added to or removed from a task.
 */
public class TrackerAssociationHandler {

	private final TrackerRepositoryConnector connector;

	public TrackerAssociationHandler(TrackerRepositoryConnector connector) {
		this.connector = connector;
	}

	public void postAssociationData(TaskRepository repository, TaskData taskData) throws CoreException {
		try {
			connector.getClientManager().getClient(repository).postAssociation(taskData);
		} catch (MalformedURLException | RemoteException | PlanningFolderRuleViolationException e) {
			throw new CoreException(RepositoryStatus.createInternalError(TrackerCorePlugin.PLUGIN_ID, e.getMessage(), e));
		}
	}
}
