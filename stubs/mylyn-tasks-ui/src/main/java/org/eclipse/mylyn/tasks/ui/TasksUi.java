// Stand-in for the Mylyn task UI: access to the repositories and the task data
package org.eclipse.mylyn.tasks.ui;

import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.IRepositoryManager;
import org.eclipse.mylyn.tasks.core.data.ITaskDataManager;

public final class TasksUi {

	private TasksUi() {
	}

	public static IRepositoryManager getRepositoryManager() {
		return TasksUiPlugin.getRepositoryManager();
	}

	public static AbstractRepositoryConnector getRepositoryConnector(String connectorKind) {
		return TasksUiPlugin.getRepositoryManager().getRepositoryConnector(connectorKind);
	}

	public static ITaskDataManager getTaskDataManager() {
		return TasksUiPlugin.getTaskDataManager();
	}

}
