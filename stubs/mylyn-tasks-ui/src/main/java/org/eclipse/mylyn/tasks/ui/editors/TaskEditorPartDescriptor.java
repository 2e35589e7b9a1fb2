// Stand-in for the Mylyn task UI: describes a part of a task editor page
package org.eclipse.mylyn.tasks.ui.editors;

import org.eclipse.core.runtime.Assert;

/**
 * Creates one part of an {@link AbstractTaskEditorPage}; the path tells where
 * on the page the part goes (one of the page's <code>PATH_*</code>
 * constants). Descriptors with the same id are equal.
 */
public abstract class TaskEditorPartDescriptor {

	private final String id;

	private String path = AbstractTaskEditorPage.PATH_COMMENTS;

	public TaskEditorPartDescriptor(String id) {
		Assert.isNotNull(id);
		this.id = id;
	}

	public abstract AbstractTaskEditorPart createPart();

	public String getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	public TaskEditorPartDescriptor setPath(String path) {
		this.path = path;
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TaskEditorPartDescriptor && id.equals(((TaskEditorPartDescriptor) obj).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

}
