// Stand-in for the Mylyn task UI: the search dialog that can hold a query page
package org.eclipse.mylyn.tasks.ui.wizards;

import org.eclipse.jface.operation.IRunnableContext;

/**
 * A search dialog showing an {@link AbstractRepositoryQueryPage} instead of a
 * query wizard.
 */
public interface ITaskSearchPageContainer {

	/**
	 * Enables or disables the dialog's search button.
	 */
	void setPerformActionEnabled(boolean enabled);

	/**
	 * @return the context in which the page runs long operations
	 */
	IRunnableContext getRunnableContext();

}
