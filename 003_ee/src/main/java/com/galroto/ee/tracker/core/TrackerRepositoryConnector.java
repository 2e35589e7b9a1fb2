/*
 * Connects the Mylyn task framework to a remote tracker reached through a SOAP client, mapping
 * task URLs and comments to artifact ids, running queries, fetching and deleting artifacts, and
 * copying fetched TaskData attributes onto local ITask objects. Every remote call gets its
 * TrackerSoapClient from one lazily created TrackerClientManager, which may be backed by a cache
 * file and writes that cache back in stop(). The constructor registers the instance with
 * TrackerCorePlugin, so getTaskUrl and getAuthenticatedUrl reach this same client manager through
 * the plugin. Queries push TaskData into a collector, and getTaskData wraps a single-result
 * collector around the data handler's multi-task fetch. updateTaskFromTaskData and hasTaskChanged
 * read attributes keyed by TrackerReportElement.
 */
package com.galroto.ee.tracker.core;

import com.galroto.ee.core.common.model.PriorityTaskMapping;
import com.galroto.ee.tracker.core.model.TrackerReportElement;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.mylyn.commons.core.StatusHandler;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.IRepositoryElement;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.RepositoryStatus;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskAttachmentHandler;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskDataHandler;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataCollector;
import org.eclipse.mylyn.tasks.core.sync.ISynchronizationSession;
import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.swt.widgets.Display;

/**
 * Implements {@link AbstractRepositoryConnector}
 */
public class TrackerRepositoryConnector extends AbstractRepositoryConnector {
	private final static String CLIENT_LABEL = "GalroTo TeamForge";
    
    /**
     * The handlers receive this connector so they can call back into it; field initializers run
     * before the constructor body, so they exist by the time the plugin sees the instance.
     */
    private final TrackerTaskDataHandler taskDataHandler = new TrackerTaskDataHandler(this);
    
    /**
     * Stays null until the first getClientManager call, which is why stop() checks it before
     * writing the cache.
     */
    private TrackerClientManager clientManager;

    private final TrackerAttachmentHandler attachmentHandler = new TrackerAttachmentHandler(this);

    private final TrackerAssociationHandler associationHandler = new TrackerAssociationHandler(this);

    public TrackerRepositoryConnector() {
        // Registering here makes the plugin's getRepositoryConnector return this instance, which
        // getTaskUrl and getAuthenticatedUrl depend on to share the client manager.
        TrackerCorePlugin.getDefault().setRepositoryConnector(this);
    }

    @Override
    public AbstractTaskAttachmentHandler getTaskAttachmentHandler() {
        return attachmentHandler;
    }

	public void stop(){
		// write client manager cache
		if (clientManager !=null) {
			clientManager.writeCache();
		}
	}

	public String getLabel(){
        return CLIENT_LABEL;
    }

	public String getConnectorKind() {
		// The same literal is used for the repository lookup in getTaskUrl and the check in
		// canDeleteTask, so all three must stay equal.
		return "galroto.tracker";
	}

	public AbstractTaskDataHandler getTaskDataHandler() {
		return taskDataHandler;
	}

	/**
	 * Return the client manager, create it if it doesnt exist.
	 */
	public TrackerClientManager getClientManager() {
		if (clientManager == null) {
	        File cacheFile = null;
	        // The cache path may be null, in which case the manager is built with a null file.
	        if (TrackerCorePlugin.getDefault().getRepostioryAttributeCachePath() != null) {
	            cacheFile = TrackerCorePlugin.getDefault().getRepostioryAttributeCachePath().toFile();
	        }
	        this.clientManager = new TrackerClientManager(cacheFile);
		}
		return clientManager;
	}

	public boolean canCreateNewTask(TaskRepository repository) {
		 return true;
	}

	public boolean canCreateTaskFromKey(TaskRepository repository) {
		return true;
	}

	public String getRepositoryUrlFromTaskUrl(String taskFullUrl){
		String repositoryUrl = null;
		if (taskFullUrl.contains("/sf/go/")){
			repositoryUrl = taskFullUrl.substring(0, taskFullUrl.indexOf("/sf/go/"));
		}
		return repositoryUrl;
	}

	public String getTaskIdFromTaskUrl(String taskFullUrl){
		String taskId = null;
		if (taskFullUrl != null && taskFullUrl.contains("/sf/go/")){
			taskId = taskFullUrl.substring(taskFullUrl.indexOf("/sf/go/") + "/sf/go/".length());
			// this might be a Mylyn link carrying query parameters,
			// so we should just cut off everything from the '?' on
			if (taskId.contains("?")){
				taskId = taskId.substring(0,taskId.indexOf("?"));
			}
		}
		return taskId;
	}
	
	@Override
    public String[] getTaskIdsFromComment(TaskRepository repository, String comment) {
        if (comment != null) {
            int index = 0;

            List<String> artifactIds = new ArrayList<String>();
            while (index != -1) {
                index = comment.indexOf("[artf", index);
                if (index != -1) {
                    int endIndex = comment.indexOf("]", index);
                    if (endIndex != -1) {
                        // index + 1 skips only the opening bracket, so the stored id keeps its
                        // "artf" prefix.
                        String taskId = comment.substring(index + 1, endIndex);
                        artifactIds.add(taskId);
                    }
                    // An unclosed "[artf" makes endIndex -1, which ends the loop; otherwise the
                    // next search starts at the closing bracket.
                    index = endIndex;
                }
            }

            if (artifactIds.size() > 0) {
                String[] artifactIdArray = new String[artifactIds.size()];
                artifactIds.toArray(artifactIdArray);
                return artifactIdArray;
            }
        }
        return super.getTaskIdsFromComment(repository, comment);
    }


    public String getTaskUrl(String repositoryUrl, String taskId) {
    	String taskUrl = repositoryUrl + "/sf/go/" + taskId;

        if (!TrackerCorePlugin.supportsAuthenticatedUrls()) {
			TaskRepository repository = TasksUi.getRepositoryManager().getRepository(
					"galroto.tracker", repositoryUrl);
			if (repository != null) {
				TrackerClientManager clientManager = TrackerCorePlugin.getDefault().getRepositoryConnector()
						.getClientManager();
				// Any failure in obtaining the client or session leaves the plain /sf/go/ URL in
				// place.
				try {
					TrackerSoapClient soapClient = clientManager.getClient(repository);
					if (!soapClient.getConnection().getTeamForgeClient().isSoapRedirectPostOnlyMode()) {
						String sessionId = soapClient.getConnection().getSessionId();
						if (sessionId != null) {
							// The appended path has no leading slash, so one is added here;
							// taskUrl was already built from the unmodified repository URL.
							if (!repositoryUrl.endsWith("/")) {
								repositoryUrl = repositoryUrl + "/";
							}

							StringBuffer urlBuffer = new StringBuffer(repositoryUrl);
							urlBuffer.append("sf/sfmain/do/soapredirect?id=");
							urlBuffer.append(sessionId);
							urlBuffer.append("&user=");
							urlBuffer.append(repository.getUserName());
							urlBuffer.append("&redirectUrl=");
							urlBuffer.append(taskUrl);
							taskUrl = urlBuffer.toString();
						}
					}
				} catch (Exception e) {
					// ignore
				}
			}
		}

        return taskUrl;
    }

	public void updateAttributes(TaskRepository repository, IProgressMonitor monitor) throws CoreException {
		// Looks up the client by URL string; a null client makes the call a no-op, and a remote
		// failure surfaces as a CoreException.
		TrackerSoapClient client = getClientManager().getClient(repository.getUrl());
			if (client != null) {
				try {
					client.updateRepositoryData();
				} catch (RemoteException e) {
					throw new CoreException(RepositoryStatus.createInternalError("com.galroto.ee.tracker.core", e.getMessage(), e));
				}
			}
	}

	/**
	 * Runs a tracker query through executeRepositoryQuery or a task group query, feeding each
	 * result to the collector. Errors come back as a status rather than being thrown, and a null
	 * client still yields OK with nothing collected.
	 */
	public IStatus performQuery(IRepositoryQuery repositoryQuery, TaskRepository repository, IProgressMonitor monitor, TaskDataCollector resultCollector) {
        try {
            TrackerSoapClient client = getClientManager().getClient(repository);
            if (client != null) {
                try {
                	Set<TaskData> items = null;
                	if (TrackerArtifactUtil.isTrackerQuery(repositoryQuery)) {
                		// this is a tracker query
                		items = client.executeRepositoryQuery(repositoryQuery);	
                	} else {
                		// this is a task group query
                		items = client.executeTaskGroupQuery(repositoryQuery);
                	}

                    for (TaskData item : items) {
                        resultCollector.accept(item);
                    }
                } catch (RemoteException e) {
                    RepositoryStatus status = RepositoryStatus.createInternalError("com.galroto.ee.tracker.core", e.getMessage(), e);
                    return status;
                }
            }
        } catch (MalformedURLException e) {
            return RepositoryStatus.createInternalError("com.galroto.ee.tracker.core", e.getMessage(), e);
        }

        return Status.OK_STATUS;
	}

	/**
	 * Copies title, id, last-modified date, kind, priority and completion date from the TaskData
	 * root attributes onto the local task.
	 */
	public void updateTaskFromTaskData(TaskRepository repository, ITask repositoryTask, TaskData taskData) {
			// set summary
			repositoryTask.setSummary(taskData.getRoot().getMappedAttribute(TrackerReportElement.TITLE.getKeyString()).getValue());
			
			// set task key
			repositoryTask.setTaskKey(taskData.getTaskId());

			// set modification date
			long longDate = TrackerArtifactUtil.parseLong(taskData.getRoot().getAttribute(
						TrackerReportElement.LASTMODIFIEDDATE.getKeyString()).getValue());
			// The parsed value is passed to Date(long), so it is treated as milliseconds since the
			// epoch.
			repositoryTask.setModificationDate(new Date(longDate));

			// set task kind (not type). We use folder as the task kind but if folder is null then we will use tracker for the task kind
			String taskKind = taskData.getRoot().getMappedAttribute(TrackerReportElement.FOLDERID.getKeyString()).getValue();
			// Folder id is preferred as the task kind; a null folder id falls back to the tracker
			// id.
			if (taskKind == null){
				taskKind = taskData.getRoot().getMappedAttribute(TrackerReportElement.TRACKER_ID.getKeyString()).getValue();
			}
			repositoryTask.setTaskKind(taskKind);
			
			// set task priority
			String priority = taskData.getRoot().getMappedAttribute(TrackerReportElement.PRIORITY.getKeyString()).getValue();
			// A priority of "0" maps to Mylyn's default level; any other value is prefixed, so "2"
			// becomes "P2".
			if (priority.equals("0")) {
				repositoryTask.setPriority(ITask.PriorityLevel.getDefault().toString());
			} else {
				repositoryTask.setPriority("P" + priority);
			}

			// set completion date if this task is closed
			String statusString = "";
			// A missing status-class attribute leaves statusString empty, so the task is treated
			// as open.
			try {
				statusString = taskData.getRoot().getMappedAttribute(TrackerReportElement.STATUSCLASS.getKeyString()).getValue();
			} catch (NullPointerException npe) {
				// okay, no status class, so it can't be CLOSED
			}
			// Only the exact value "Close" sets a completion date, parsed from CLOSEDATE; every
			// other status clears it.
			if (statusString.equals("Close")) {
				String dateString = taskData.getRoot().getMappedAttribute(TrackerReportElement.CLOSEDATE.getKeyString()).getValue();
				repositoryTask.setCompletionDate(new Date(TrackerArtifactUtil.parseLong(dateString)));
			} else {
				repositoryTask.setCompletionDate(null);
			}
	}

	/**
	 * Getter for the associationHandler
	 *
	 * @return instance of the handler
	 */
	public TrackerAssociationHandler getAssociationHandler() {
		return associationHandler;
	}

	public boolean canDeleteTask(TaskRepository repository) {
		// Only repositories of this connector kind can delete tasks; a null repository gives
		// false.
		if (repository != null &&
				"galroto.tracker".equals(repository.getConnectorKind())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Failures are only logged, so callers get no signal that the delete failed.
	 */
	public void deleteTask(TaskRepository repository, String artifactId) {
		Exception exc = null;
		try {
			getClientManager().getClient(repository).deleteArtifact(artifactId);
		} catch (RemoteException re) {
			exc = re;
		} catch (MalformedURLException e) {
			exc = e;
		}

		if (exc != null) {
			StatusHandler.log(new Status(
					IStatus.ERROR,
					"com.galroto.ee.tracker.core",
					Messages.TrackerRepositoryConnector_deleteArtifact
							+ artifactId
							+ Messages.TrackerRepositoryConnector_failed, exc));
		}

	}

	/**
     * Represents a taskcollector which holds internally the result of
     * retrieving the TaskData
     */
    class TaskCollectorWithResults extends TaskDataCollector {
        /**
         * Keeps only the most recent TaskData accepted; stays null if the handler delivers
         * nothing.
         */
        private TaskData result = null;

        public TaskData getResult() {
            return result;
        }

        @Override
        public void accept(TaskData taskData) {
            this.result = taskData;
        }
    }

    /**
     * Requests a single id through the multi-task handler, so the collector holds at most that one
     * result, or null when nothing came back.
     */
    public TaskData getTaskData(TaskRepository taskRepository, String taskId, IProgressMonitor monitor) throws CoreException {
        Set<String> tasks = new HashSet<String>();
        tasks.add(taskId);
        TaskCollectorWithResults results = new TaskCollectorWithResults();
        getTaskDataHandler().getMultiTaskData(taskRepository, tasks, results, monitor);
        return results.getResult();
    }

    /**
     * Reports a change when the task was never downloaded, or when the date stored on the ITask is
     * strictly earlier than the TaskData's last-modified value.
     */
    public boolean hasTaskChanged(TaskRepository taskRepository, ITask task, TaskData taskData) {
        // TODO should we always fetch the data or rather see, if the data has changed?
    	// if this tas has never been downloaded then return true
    	if (task.getModificationDate() == null){
    		return true;
    	}

    	// see how the modification date in the taskData compares to the
    	// last time this task was downloaded
		long localDate = TrackerArtifactUtil.parseLong(taskData.getRoot().getAttribute(
					TrackerReportElement.LASTMODIFIEDDATE.getKeyString()).getValue());
		Date local = null;
		// Despite the names, local holds the fetched TaskData date and serverDate the date stored
		// on the ITask; stored 1000 and fetched 2000 give true, equal values give false.
		local = new Date(localDate);
		Date serverDate = task.getModificationDate();
		if (serverDate.before(local)) {
			return true;
		} else {
			return false;
		}
    }

    /**
     * Unlike the four-argument overload, tracker queries here go through executeTrackerQuery.
     * Cancellation is checked before collecting and after each accepted item. Every exception,
     * including a failing client lookup, is caught, logged and returned as an error status.
     */
    @Override
    public IStatus performQuery(TaskRepository repository,
            IRepositoryQuery repositoryQuery, TaskDataCollector resultCollector,
            ISynchronizationSession event, IProgressMonitor monitor) {
        try {
            Set<TaskData> results = null;
            TrackerSoapClient client = getClientManager().getClient(repository);
            if (TrackerArtifactUtil.isTrackerQuery(repositoryQuery)) {
                results = client.executeTrackerQuery(repositoryQuery);
            } else {
                results = client.executeTaskGroupQuery(repositoryQuery);
            }
            if (!monitor.isCanceled()) {
                for (TaskData task : results) {
                    resultCollector.accept(task);
                    if (monitor.isCanceled()) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            if (isUnknownHostException(e)) {
                // syncExec runs the dialog on the UI thread and blocks this job until the user
                // answers; choosing yes takes the repository offline and notifies the repository
                // manager.
                Display.getDefault().syncExec(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (MessageDialog.openQuestion(Display.getDefault()
                                .getActiveShell(),
                                Messages.TrackerRepositoryConnector_3,
                                Messages.TrackerRepositoryConnector_4
                                        + repository.getRepositoryUrl()
                                        + Messages.TrackerRepositoryConnector_0)) {
                            repository.setOffline(true);
                            TasksUiPlugin.getRepositoryManager().notifyRepositorySettingsChanged(repository);
                        }
                    }
                });
                // The error status is logged and returned whether or not the user took the
                // repository offline.
                IStatus status = new Status(IStatus.ERROR,
                        "com.galroto.ee.tracker.core",
                        Messages.TrackerRepositoryConnector_6,
                        e);
                StatusHandler.log(status);
                return status;
            } else if (e instanceof RemoteException) {
                IStatus status = new Status(IStatus.ERROR,
                        "com.galroto.ee.tracker.core",
                        Messages.TrackerRepositoryConnector_queryExecutionFailed,
                        e);
                StatusHandler.log(status);
                return status;
            } else if (e instanceof MalformedURLException) {
                IStatus status = new Status(
                        IStatus.ERROR,
                        "com.galroto.ee.tracker.core",
                        Messages.TrackerRepositoryConnector_queryExecutionMalformedUrl,
                        e);
                StatusHandler.log(status);
                return status;
            } else {
                IStatus status = new Status(IStatus.ERROR,
                        "com.galroto.ee.tracker.core", e.getMessage(), e);
                StatusHandler.log(status);
                return status;
            }
        }
        return new Status(IStatus.OK, "com.galroto.ee.tracker.core",
                Messages.TrackerRepositoryConnector_querySuccessful);
    }
    
    
    @Override
    public void updateRepositoryConfiguration(TaskRepository repository, IProgressMonitor monitor)
            throws CoreException {
        // Both URL and remote failures are rethrown as CoreException carrying an internal-error
        // status.
        try {
            TrackerSoapClient client = getClientManager().getClient(repository);
            client.updateRepositoryData();
            
        } catch (MalformedURLException e) {
            CoreException coreException = new CoreException(RepositoryStatus.createInternalError("com.galroto.ee.tracker.core", e.getMessage(), e));
            throw coreException;
        } catch (RemoteException e) {
            CoreException coreException = new CoreException(RepositoryStatus.createInternalError("com.galroto.ee.tracker.core", e.getMessage(), e));
            throw coreException;
        }
    }
    
    @Override
    public ITaskMapping getTaskMapping(TaskData taskData) {
        return new PriorityTaskMapping(taskData);
    }
    
    @Override
    public URL getAuthenticatedUrl(TaskRepository taskRepository, IRepositoryElement element) {
    	URL url = null;
        if (element instanceof ITask) {
			String repositoryUrl = taskRepository.getUrl();
			ITask task = (ITask) element;
			String taskUrl = repositoryUrl + "/sf/go/" + task.getTaskId();

            TrackerClientManager clientManager = TrackerCorePlugin.getDefault().getRepositoryConnector()
					.getClientManager();
			try {
				TrackerSoapClient soapClient = clientManager.getClient(taskRepository);
				if (!soapClient.getConnection().getTeamForgeClient().isSoapRedirectPostOnlyMode()) {
					String sessionId = soapClient.getConnection().getSessionId();
					if (sessionId != null) {
						repositoryUrl = taskRepository.getUrl();
						if (!repositoryUrl.endsWith("/")) {
							repositoryUrl = repositoryUrl + "/";
						}

						StringBuffer urlBuffer = new StringBuffer(repositoryUrl);
						urlBuffer.append("sf/sfmain/do/soapredirect?id=");
						urlBuffer.append(sessionId);
						urlBuffer.append("&user=");
						urlBuffer.append(taskRepository.getUserName());
						urlBuffer.append("&redirectUrl=");
						urlBuffer.append(taskUrl);
						taskUrl = urlBuffer.toString();
					}
				}
			} catch (Exception e) {
				// ignore
			}

			// An unparsable URL string is swallowed, leaving null as the result.
			try {
				url = new URL(taskUrl);
			} catch (MalformedURLException e) {
				// ignore
			}
        }
    	return url;
    }
    
    /**
     * @param e Exception
     * @return <code>true</code> if the message of the exception mentions a java.net.UnknownHostException
     */
    public static boolean isUnknownHostException(Exception e) {
       // Matches on the message text rather than the exception type, so wrapped exceptions whose
       // message carries that class name also count; a null message gives false.
       if (e.getMessage() != null && e.getMessage().contains("java.net.UnknownHostException")) { //$NON-NLS-1$
          return true;
       } else {
          return false;
       }
    }

}
