package com.galroto.ee.tracker.ui.editor;

import org.eclipse.mylyn.internal.tasks.ui.editors.TextAttributeEditor;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Edits an attribute that holds a whole number, e.g. the points: only digits
 * can be typed. The page disables it while the value is calculated.
 */
public class NumericTextAttributeEditor extends TextAttributeEditor {

	public NumericTextAttributeEditor(TaskDataModel manager, TaskAttribute taskAttribute) {
		super(manager, taskAttribute);
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		super.createControl(parent, toolkit);
		((Text) getControl()).addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				e.doit = isNumber(e.text);
			}
		});
	}

	/**
	 * @return whether the text holds digits only
	 */
	static boolean isNumber(String text) {
		for (int i = 0; i < text.length(); i++) {
			if (!Character.isDigit(text.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Enables or disables the editor's text.
	 */
	public void setEnabled(boolean enabled) {
		Control control = getControl();
		if (control != null && !control.isDisposed() && control.isEnabled() != enabled) {
			control.setEnabled(enabled);
		}
	}

}
