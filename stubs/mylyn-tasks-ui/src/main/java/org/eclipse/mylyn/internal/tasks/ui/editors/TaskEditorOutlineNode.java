// Stand-in for the Mylyn task UI: the names of the places of a task editor page
package org.eclipse.mylyn.internal.tasks.ui.editors;

public final class TaskEditorOutlineNode {

	public static final String LABEL_COMMENTS = "Comments";

	private TaskEditorOutlineNode() {
	}

}
