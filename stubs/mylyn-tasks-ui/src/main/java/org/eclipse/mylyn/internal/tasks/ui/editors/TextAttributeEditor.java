// Stand-in for the Mylyn task UI: edits a one-line text attribute
package org.eclipse.mylyn.internal.tasks.ui.editors;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.mylyn.tasks.ui.editors.AbstractAttributeEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A {@link Text} showing the attribute's value.
 */
public class TextAttributeEditor extends AbstractAttributeEditor {

	private Text text;

	private boolean refreshing;

	public TextAttributeEditor(TaskDataModel manager, TaskAttribute taskAttribute) {
		super(manager, taskAttribute);
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		text = toolkit.createText(parent, getValue(), isReadOnly() ? SWT.FLAT | SWT.READ_ONLY : SWT.FLAT);
		if (!isReadOnly()) {
			text.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					if (!refreshing) {
						setValue(text.getText());
					}
				}
			});
		}
		setControl(text);
	}

	public String getValue() {
		return getAttributeMapper().getValue(getTaskAttribute());
	}

	public void setValue(String value) {
		getAttributeMapper().setValue(getTaskAttribute(), value);
		attributeChanged();
	}

	@Override
	public void refresh() {
		if (text != null && !text.isDisposed() && !text.getText().equals(getValue())) {
			refreshing = true;
			try {
				text.setText(getValue());
			} finally {
				refreshing = false;
			}
		}
	}

}
