// Stand-in for the Mylyn task UI: edits a yes/no attribute
package org.eclipse.mylyn.internal.tasks.ui.editors;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.mylyn.tasks.ui.editors.AbstractAttributeEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A check box {@link Button}.
 */
public class BooleanAttributeEditor extends AbstractAttributeEditor {

	private Button button;

	public BooleanAttributeEditor(TaskDataModel manager, TaskAttribute taskAttribute) {
		super(manager, taskAttribute);
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		button = toolkit.createButton(parent, "", SWT.CHECK); //$NON-NLS-1$
		button.setSelection(getValue());
		button.setEnabled(!isReadOnly());
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				getAttributeMapper().setBooleanValue(getTaskAttribute(), button.getSelection());
				attributeChanged();
			}
		});
		setControl(button);
	}

	public boolean getValue() {
		return getAttributeMapper().getBooleanValue(getTaskAttribute());
	}

	@Override
	public void refresh() {
		if (button != null && !button.isDisposed()) {
			button.setSelection(getValue());
		}
	}

}
