// Stand-in for the Mylyn task UI: fits attribute editors into a task editor page
package org.eclipse.mylyn.tasks.ui.editors;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;

/**
 * Marks the controls of attributes that have changes: incoming ones (from the
 * repository, not yet seen) and outgoing ones (edited, not yet submitted).
 */
public class AttributeEditorToolkit {

	private static final String COLOR_INCOMING = "org.eclipse.mylyn.tasks.ui.colors.incoming"; //$NON-NLS-1$

	private static final String COLOR_OUTGOING = "org.eclipse.mylyn.tasks.ui.colors.outgoing"; //$NON-NLS-1$

	AttributeEditorToolkit() {
		ColorRegistry colors = JFaceResources.getColorRegistry();
		if (!colors.hasValueFor(COLOR_INCOMING)) {
			colors.put(COLOR_INCOMING, new RGB(255, 250, 205));
			colors.put(COLOR_OUTGOING, new RGB(220, 235, 255));
		}
	}

	public void adapt(AbstractAttributeEditor editor) {
		Control control = editor.getControl();
		if (control == null || control.isDisposed() || !editor.isDecorationEnabled()) {
			return;
		}
		TaskDataModel model = editor.getModel();
		TaskAttribute attribute = editor.getTaskAttribute();
		if (model.hasOutgoingChanges(attribute)) {
			control.setBackground(JFaceResources.getColorRegistry().get(COLOR_OUTGOING));
		} else if (model.hasIncomingChanges(attribute)) {
			control.setBackground(JFaceResources.getColorRegistry().get(COLOR_INCOMING));
		}
	}

}
