/*
 * Plugs the tracker connector into the task user interface: the framework asks which connector
 * kind it serves and, for a given repository, gets a new wizard to create an artifact or to define
 * a query.
 */
package com.galroto.ee.tracker.ui;

import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.ui.wizard.NewTrackerTaskWizard;
import com.galroto.ee.tracker.ui.wizard.TrackerRepositoryQueryWizard;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.ui.AbstractRepositoryConnectorUi;

/**
 * The user interface of the tracker connector: the new artifact wizard and
 * the query wizard.
 */
public class TrackerConnectorUi extends AbstractRepositoryConnectorUi {

	/**
	 * The kind is the core plugin's, so repositories of that kind are paired with this user
	 * interface.
	 */
	@Override
	public String getConnectorKind() {
		return TrackerCorePlugin.REPOSITORY_KIND;
	}

	@Override
	public IWizard getNewTaskWizard(TaskRepository taskRepository, ITaskMapping selection) {
		return new NewTrackerTaskWizard(taskRepository, selection);
	}

	/**
	 * Each call builds a new wizard and hands it the query as given.
	 */
	@Override
	public IWizard getQueryWizard(TaskRepository taskRepository, IRepositoryQuery query) {
		return new TrackerRepositoryQueryWizard(taskRepository, query);
	}

}
