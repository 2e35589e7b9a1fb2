package com.galroto.ee.tracker.ui.editor;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;

/**
 * Edits one of the effort attributes of an artifact (estimated, actual and
 * remaining effort or hours), whole numbers in the tracker's base unit. The
 * page disables it while the efforts are calculated from the children.
 */
public class EffortAttributeEditor extends NumericTextAttributeEditor {

	public EffortAttributeEditor(TaskDataModel manager, TaskAttribute taskAttribute) {
		super(manager, taskAttribute);
	}

}
