// Stand-in for the Mylyn task UI: a page that edits a query of a repository
package org.eclipse.mylyn.tasks.ui.wizards;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.TaskRepository;

/**
 * A page of a connector's query wizard (or of a search dialog) that edits the
 * criteria of a query.
 */
public abstract class AbstractRepositoryQueryPage extends WizardPage {

	private final TaskRepository taskRepository;

	private final IRepositoryQuery query;

	/**
	 * @param query
	 *            the query to edit, or <code>null</code> for a new one
	 */
	public AbstractRepositoryQueryPage(String pageName, TaskRepository taskRepository, IRepositoryQuery query) {
		super(pageName);
		Assert.isNotNull(taskRepository);
		this.taskRepository = taskRepository;
		this.query = query;
	}

	/**
	 * Writes the page's criteria into the query.
	 */
	public abstract void applyTo(IRepositoryQuery query);

	/**
	 * @return the title the query gets
	 */
	public abstract String getQueryTitle();

	/**
	 * @return the query being edited, <code>null</code> for a new one
	 */
	public IRepositoryQuery getQuery() {
		return query;
	}

	public TaskRepository getTaskRepository() {
		return taskRepository;
	}

	/**
	 * @return the search dialog showing this page, <code>null</code> in a
	 *         wizard; this stand-in has no search dialog
	 */
	public ITaskSearchPageContainer getSearchContainer() {
		return null;
	}

	public boolean inSearchContainer() {
		return getSearchContainer() != null;
	}

}
