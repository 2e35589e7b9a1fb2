// Stand-in for the Mylyn task UI: helpers for task editor controls
package org.eclipse.mylyn.internal.tasks.ui.editors;

import org.eclipse.swt.widgets.Control;

public final class EditorUtil {

	/** The key of the control data that names the place a control shows. */
	public static final String KEY_MARKER = "marker"; //$NON-NLS-1$

	private EditorUtil() {
	}

	/**
	 * Names the place of the page a control shows, e.g.
	 * {@link TaskEditorOutlineNode#LABEL_COMMENTS}.
	 */
	public static void setMarker(Control control, String text) {
		control.setData(KEY_MARKER, text);
	}

}
