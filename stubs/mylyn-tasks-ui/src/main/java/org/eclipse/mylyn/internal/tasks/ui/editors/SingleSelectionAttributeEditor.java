// Stand-in for the Mylyn task UI: edits an attribute that takes one of its options
package org.eclipse.mylyn.internal.tasks.ui.editors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.mylyn.tasks.ui.editors.AbstractAttributeEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A read-only {@link CCombo} with the labels of the attribute's options; the
 * attribute keeps the option's key.
 */
public class SingleSelectionAttributeEditor extends AbstractAttributeEditor {

	private CCombo combo;

	private final List<String> keys = new ArrayList<String>();

	public SingleSelectionAttributeEditor(TaskDataModel manager, TaskAttribute taskAttribute) {
		super(manager, taskAttribute);
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		combo = new CCombo(parent, SWT.FLAT | SWT.READ_ONLY);
		combo.setData(FormToolkit.KEY_DRAW_BORDER, FormToolkit.TREE_BORDER);
		toolkit.adapt(combo, false, false);
		combo.setEnabled(!isReadOnly());
		fill();
		combo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int index = combo.getSelectionIndex();
				if (index >= 0) {
					getAttributeMapper().setValue(getTaskAttribute(), keys.get(index));
					attributeChanged();
				}
			}
		});
		setControl(combo);
	}

	private void fill() {
		keys.clear();
		combo.removeAll();
		String value = getValue();
		Map<String, String> options = getAttributeMapper().getOptions(getTaskAttribute());
		for (Map.Entry<String, String> option : options.entrySet()) {
			keys.add(option.getKey());
			combo.add(option.getValue());
		}
		if (!value.isEmpty() && !keys.contains(value)) {
			// a value the options do not offer (any more)
			keys.add(value);
			combo.add(getAttributeMapper().getValueLabel(getTaskAttribute()));
		}
		int index = keys.indexOf(value);
		if (index >= 0) {
			combo.select(index);
		}
	}

	public String getValue() {
		return getAttributeMapper().getValue(getTaskAttribute());
	}

	@Override
	public void refresh() {
		if (combo != null && !combo.isDisposed()) {
			fill();
		}
	}

}
