// Stand-in for the TeamForge SDK: the client of task groups and tasks
package com.galroto.teamforge.api.task;

import com.galroto.teamforge.api.Filter;
import com.galroto.teamforge.api.internal.AbstractClient;
import com.galroto.teamforge.api.internal.Channel;

import java.rmi.RemoteException;
import java.util.Date;

public class TaskClient extends AbstractClient {
	public TaskClient(Channel channel) {
		super(channel);
	}

	/**
	 * @param parentId a project (its top task groups) or a task group (its sub groups)
	 */
	public TaskGroupList getTaskGroupList(String parentId) throws RemoteException {
		return call(TaskGroupList.class, "getTaskGroupList", parentId); //$NON-NLS-1$
	}

	public TaskGroupDO getTaskGroupData(String taskGroupId) throws RemoteException {
		return call(TaskGroupDO.class, "getTaskGroupData", taskGroupId); //$NON-NLS-1$
	}

	public TaskList getTaskList(String taskGroupId, Filter[] filters) throws RemoteException {
		return call(TaskList.class, "getTaskList", taskGroupId, filters); //$NON-NLS-1$
	}

	public TaskDO getTaskData(String taskId) throws RemoteException {
		return call(TaskDO.class, "getTaskData", taskId); //$NON-NLS-1$
	}

	public TaskDO createTask(String taskGroupId, String title, String description, int priority, String assignedTo,
			String status, Date startDate, Date endDate, int estimatedHours, int requiredHours, boolean includeWeekends)
			throws RemoteException {
		return call(TaskDO.class, "createTask", taskGroupId, title, description, priority, assignedTo, status, //$NON-NLS-1$
				startDate, endDate, estimatedHours, requiredHours, includeWeekends);
	}

	/**
	 * Updates a task (its version must be the one on the server) and adds the comment if there is one.
	 */
	public void setTaskData(TaskDO task, String comment) throws RemoteException {
		call(Void.class, "setTaskData", task, comment); //$NON-NLS-1$
	}

	public void deleteTask(String taskId) throws RemoteException {
		call(Void.class, "deleteTask", taskId); //$NON-NLS-1$
	}

	/**
	 * Deletes the task group with its tasks and task groups.
	 */
	public void deleteTaskGroup(String taskGroupId) throws RemoteException {
		call(Void.class, "deleteTaskGroup", taskGroupId); //$NON-NLS-1$
	}

	public TaskList getPredecessorTaskList(String taskId) throws RemoteException {
		return call(TaskList.class, "getPredecessorTaskList", taskId); //$NON-NLS-1$
	}

	public TaskList getSuccessorTaskList(String taskId) throws RemoteException {
		return call(TaskList.class, "getSuccessorTaskList", taskId); //$NON-NLS-1$
	}

	public void createTaskDependency(String predecessorId, String successorId) throws RemoteException {
		call(Void.class, "createTaskDependency", predecessorId, successorId); //$NON-NLS-1$
	}

	public void deleteTaskDependency(String predecessorId, String successorId) throws RemoteException {
		call(Void.class, "deleteTaskDependency", predecessorId, successorId); //$NON-NLS-1$
	}

	/**
	 * @param parentId a project or a task group
	 */
	public TaskGroupDO createTaskGroup(String parentId, String title, String description) throws RemoteException {
		return call(TaskGroupDO.class, "createTaskGroup", parentId, title, description); //$NON-NLS-1$
	}

	/**
	 * Saves the title and description of the task group.
	 */
	public void setTaskGroupData(TaskGroupDO taskGroup) throws RemoteException {
		call(Void.class, "setTaskGroupData", taskGroup); //$NON-NLS-1$
	}
}
