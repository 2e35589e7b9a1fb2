// Stand-in for the Mylyn task UI: contributes a page to the task editor (pageFactory element)
package org.eclipse.mylyn.tasks.ui.editors;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.forms.editor.IFormPage;

/**
 * Creates a page of the {@link TaskEditor} for the tasks it can show.
 * Contributed through the <code>pageFactory</code> element of
 * <code>org.eclipse.mylyn.tasks.ui.editors</code>; its <code>id</code> is the
 * id that other factories name in {@link #getConflictingIds(TaskEditorInput)}.
 */
public abstract class AbstractTaskEditorPageFactory implements IExecutableExtension {

	private String id;

	public abstract boolean canCreatePageFor(TaskEditorInput input);

	public abstract IFormPage createPage(TaskEditor parentEditor);

	public abstract Image getPageImage();

	public abstract String getPageText();

	/**
	 * @return the ids of the factories whose pages this factory's page
	 *         replaces, or <code>null</code>
	 */
	public String[] getConflictingIds(TaskEditorInput input) {
		return null;
	}

	/**
	 * @return the place of the page among the editor's pages: lower comes
	 *         first
	 */
	public int getPriority() {
		return 100;
	}

	public String getId() {
		return id;
	}

	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
		id = config.getAttribute("id"); //$NON-NLS-1$
	}

}
