// Stand-in for the Mylyn task UI: the user interface of a connector, contributed as connectorUi
package org.eclipse.mylyn.tasks.ui;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.TaskRepository;

/**
 * The wizards of a connector. Contributed through the <code>connectorUi</code>
 * element of <code>org.eclipse.mylyn.tasks.ui.repositories</code>.
 */
public abstract class AbstractRepositoryConnectorUi {

	/**
	 * @return the kind of the connector this user interface belongs to
	 */
	public abstract String getConnectorKind();

	/**
	 * @param selection
	 *            data to fill the new task with, may be <code>null</code>
	 * @return the wizard that creates a new task in the repository
	 */
	public abstract IWizard getNewTaskWizard(TaskRepository taskRepository, ITaskMapping selection);

	/**
	 * @param query
	 *            the query to edit, or <code>null</code> for a new one
	 * @return the wizard that creates or edits a query of the repository
	 */
	public abstract IWizard getQueryWizard(TaskRepository taskRepository, IRepositoryQuery query);

}
