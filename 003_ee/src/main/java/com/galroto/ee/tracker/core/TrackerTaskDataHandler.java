/*
 * Connects Mylyn's task-data API to a tracker server through a SOAP client that the connector's
 * client manager supplies for each repository. Reads fetch one item per id, and the multi-task
 * fetch loops over the single fetch. Writes post the item first and then its associations through
 * the connector's association handler. New task data is seeded from the custom fields of an
 * application folder. Remote failures are wrapped in a CoreException that names the repository
 * URL, while a malformed URL yields null or a response without an id.
 */
package com.galroto.ee.tracker.core;

import com.galroto.ee.core.common.model.IApplicationFolder;
import com.galroto.ee.core.common.model.TrackerTaskMapping;
import com.galroto.ee.tracker.core.model.TrackerReportElement;
import com.galroto.teamforge.api.PlanningFolderRuleViolationException;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.mylyn.commons.core.StatusHandler;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.RepositoryStatus;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskDataHandler;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataCollector;

/**
 * Implements {@link AbstractTaskDataHandler} for the tracker plug-in
 */
public class TrackerTaskDataHandler extends AbstractTaskDataHandler{
    
    /**
     * Source of both the SOAP client manager and the association handler; every read and write
     * goes through it.
     */
    private final TrackerRepositoryConnector trackerRepositoryConnector;
    /**
     * Constructs an instance linking to the corresponding RepositoryConnector
     *
     * @param trackerRepositoryConnector RepositoryConnector
     */
    public TrackerTaskDataHandler(TrackerRepositoryConnector trackerRepositoryConnector){
        this.trackerRepositoryConnector = trackerRepositoryConnector;
    }
    
    @Override
    public void getMultiTaskData(TaskRepository repository, Set<String> taskIds, TaskDataCollector collector, IProgressMonitor monitor) throws CoreException {
        // Each id is fetched separately and one unit of work is reported per id. A null result
        // from a malformed URL is passed to the collector as it is.
        for (String taskId : taskIds) {
            TaskData taskData = getTaskData(repository, taskId, monitor);
            collector.accept(taskData);
            monitor.worked(1);
        }
    }
    

    public boolean canGetMultiTaskData() {
        return true;
    }
    
	/**
	 * The client is looked up again on every call. A MalformedURLException gives null, and a
	 * RemoteException becomes a CoreException carrying the repository URL.
	 */
	public TaskData getTaskData(TaskRepository repository, String taskId, IProgressMonitor monitor) throws CoreException{
		try {
			TrackerSoapClient client = trackerRepositoryConnector.getClientManager().getClient(repository);
			TaskData taskData = client.getRepositoryItem(taskId);
			return taskData;
		} catch (MalformedURLException e) {
			return null;
		} catch (RemoteException e) {
            throw getCoreException(e, repository);
		}
	}

	/**
	 * Returns the id string that the server gives for the posted item. A CoreException from
	 * posting associations does not stop the method, so the item's id is still returned. A
	 * PlanningFolderRuleViolationException reaches the caller unwrapped.
	 */
	public String postTaskData(TaskRepository repository, TaskData taskData, IProgressMonitor monitor) throws CoreException, PlanningFolderRuleViolationException{
	    String result = null;
		try {
			TrackerSoapClient client = trackerRepositoryConnector.getClientManager().getClient(repository);
			result = client.postRepositoryItem(taskData);
			
			// Post associations
			try {
			    trackerRepositoryConnector.getAssociationHandler().postAssociationData(repository, taskData);
			} catch(CoreException ce) {
			    // TODO handle?
			}
		} catch (MalformedURLException e) {
			return null;
		} catch (RemoteException e) {
            throw getCoreException(e, repository);
		}
		
		return result;
	}

	/**
	 * No sub-task ids are reported for any task.
	 */
	public Set<String> getSubTaskIds(TaskData taskData) {
		return Collections.emptySet();
	}

	/**
	 * Return the attribute mapper which converts the datamodel Tracker <-> TaskData
	 */
    @Override
	public TaskAttributeMapper getAttributeMapper(TaskRepository taskRepository) {
		return new TrackerAttributeMapper(taskRepository);
	}
    
    /**
     * Create new task data. Only a {@link TrackerTaskMapping} is handled: the TaskData
     * will be initialized by the custom fields of its {@link IApplicationFolder}.
     * For any other mapping nothing is initialized and {@code false} is returned.
     */
	public boolean initializeTaskData(TaskRepository repository, TaskData data, ITaskMapping initializationData,
            IProgressMonitor monitor) throws CoreException {
        if (initializationData instanceof TrackerTaskMapping) {
            IApplicationFolder folder = ((TrackerTaskMapping) initializationData).getApplicationFolder();
            // The client is reached through the plug-in's default connector and the repository URL
            // string, not through this instance's connector field.
            TrackerSoapClient trackerSoapClient = TrackerCorePlugin.getDefault().getRepositoryConnector()
            .getClientManager().getClient(repository.getUrl());
            TrackerArtifactUtil.populateNewTaskData(data, folder, trackerSoapClient.getConnection());
            return true;
        }
        return false;
    }
	
    /**
     * Unlike the overload above, this wraps a PlanningFolderRuleViolationException into a
     * CoreException and writes the returned id back into the task data.
     */
    @Override
    public RepositoryResponse postTaskData(TaskRepository repository, TaskData taskData,
            Set<TaskAttribute> oldAttributes, IProgressMonitor monitor) throws CoreException {
        String result = null;
        try {
            TrackerSoapClient client = trackerRepositoryConnector.getClientManager().getClient(repository);
            result = client.postRepositoryItem(taskData);
            // With a null result the TRACKER_ID attribute keeps its previous value. With a result
            // such as "1042", the attribute is set to "1042".
            if (result != null) {
                // set the new ID received from the server
                taskData.getRoot().getAttribute(TrackerReportElement.TRACKER_ID.getKeyString()).setValue(result);
            }

            // Post associations
            try {
                trackerRepositoryConnector.getAssociationHandler().postAssociationData(repository, taskData);
            } catch(CoreException ce) {
                // For an existing task an association failure is rethrown. For a new task it is
                // only logged, because the item already exists on the server and its id must reach
                // the caller in the TASK_CREATED response.
                if (!taskData.isNew()) {
                    throw ce;
                }
                StatusHandler.log(ce.getStatus());
            }
        } catch (MalformedURLException e) {
            // ignore, a response without a task id is returned
        } catch (RemoteException e) {
            throw getCoreException(e, repository);
        } catch (PlanningFolderRuleViolationException e) {
            throw getCoreException(e, repository);
        }
        
        // The response kind depends only on isNew(). Its id may be null when the URL was
        // malformed.
        if (taskData.isNew()) {
            RepositoryResponse response = new RepositoryResponse(RepositoryResponse.ResponseKind.TASK_CREATED, result);
            return response;
        } else {
            RepositoryResponse response = new RepositoryResponse(RepositoryResponse.ResponseKind.TASK_UPDATED, result);
            return response;
        }
    }

    /**
     * Adds nothing to the inherited migration.
     */
    @Override
    public void migrateTaskData(TaskRepository taskRepository, TaskData taskData) {
        super.migrateTaskData(taskRepository, taskData);
    }
    
    /**
     * @param exception Exception occurred
     * @param repository Repository where exception occurred
     * @return exception wrapped in a {@code CoreException}
     */
    public static CoreException getCoreException(Exception exception,
            TaskRepository repository) {
        // The status message is the exception message, a blank line, then "Repository: " and the
        // URL. The plug-in id string is used as the status plug-in id.
        return new CoreException(RepositoryStatus.createStatus(repository,
                IStatus.ERROR, "com.galroto.ee.tracker.core", exception.getMessage()
                + "\n\n" + "Repository: "
                + repository.getRepositoryUrl()));
    }

}
