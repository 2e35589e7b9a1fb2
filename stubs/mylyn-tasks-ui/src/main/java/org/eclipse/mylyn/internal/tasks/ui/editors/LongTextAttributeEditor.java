// Stand-in for the Mylyn task UI: edits a multi-line text attribute
package org.eclipse.mylyn.internal.tasks.ui.editors;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.mylyn.tasks.ui.editors.AbstractAttributeEditor;
import org.eclipse.mylyn.tasks.ui.editors.LayoutHint;
import org.eclipse.mylyn.tasks.ui.editors.LayoutHint.ColumnSpan;
import org.eclipse.mylyn.tasks.ui.editors.LayoutHint.RowSpan;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A wrapping {@link StyledText} showing the attribute's value.
 */
public class LongTextAttributeEditor extends AbstractAttributeEditor {

	private StyledText text;

	private boolean refreshing;

	public LongTextAttributeEditor(TaskDataModel manager, TaskAttribute taskAttribute) {
		super(manager, taskAttribute);
		setLayoutHint(new LayoutHint(RowSpan.MULTIPLE, ColumnSpan.MULTIPLE));
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		int style = SWT.FLAT | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL;
		if (isReadOnly()) {
			style |= SWT.READ_ONLY;
		}
		text = new StyledText(parent, style);
		text.setData(FormToolkit.KEY_DRAW_BORDER, FormToolkit.TEXT_BORDER);
		toolkit.adapt(text, true, false);
		text.setText(getValue());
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
