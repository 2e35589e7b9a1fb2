package com.galroto.ee.tracker.ui.editor;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;

/**
 * Edits a user-defined field that holds several users (multi-select user
 * field): their full names are listed, and a dialog chooses them among the
 * members of the project.
 */
public class PeopleAttributeEditor extends PersonAttributeEditor {

	public PeopleAttributeEditor(TaskDataModel manager, TaskAttribute taskAttribute) {
		super(manager, taskAttribute, true);
	}

}
