/*
 * Supplies the tags part to the task editor: each createPart call returns a new
 * TrackerTaskEditorTagsPart, registered under a fixed default id unless a subclass passes another.
 */
package com.galroto.ee.tracker.ui.editor;

import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPart;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditorPartDescriptor;

public abstract class TrackerTaskEditorTagsPartDescriptor extends TaskEditorPartDescriptor {

	public TrackerTaskEditorTagsPartDescriptor() {
		this("galroto.tracker.ui.editors.parts.tags"); //$NON-NLS-1$
	}

	public TrackerTaskEditorTagsPartDescriptor(String id) {
		super(id);
	}

	@Override
	public AbstractTaskEditorPart createPart() {
		return new TrackerTaskEditorTagsPart();
	}
}
