// Stand-in for the Mylyn task UI: edits an attribute that takes several of its options
package org.eclipse.mylyn.internal.tasks.ui.editors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.mylyn.tasks.ui.editors.AbstractAttributeEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A multi-selection list with the labels of the attribute's options; the
 * attribute keeps the keys of the selected options.
 */
public class MultiSelectionAttributeEditor extends AbstractAttributeEditor {

	private org.eclipse.swt.widgets.List list;

	private final List<String> keys = new ArrayList<String>();

	public MultiSelectionAttributeEditor(TaskDataModel manager, TaskAttribute taskAttribute) {
		super(manager, taskAttribute);
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		list = new org.eclipse.swt.widgets.List(parent, SWT.FLAT | SWT.MULTI | SWT.V_SCROLL);
		list.setData(FormToolkit.KEY_DRAW_BORDER, FormToolkit.TREE_BORDER);
		toolkit.adapt(list, false, false);
		list.setEnabled(!isReadOnly());
		fill();
		list.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				List<String> values = new ArrayList<String>();
				for (int index : list.getSelectionIndices()) {
					values.add(keys.get(index));
				}
				getAttributeMapper().setValues(getTaskAttribute(), values);
				attributeChanged();
			}
		});
		setControl(list);
	}

	private void fill() {
		keys.clear();
		list.removeAll();
		List<String> values = getAttributeMapper().getValues(getTaskAttribute());
		Map<String, String> options = getAttributeMapper().getOptions(getTaskAttribute());
		for (Map.Entry<String, String> option : options.entrySet()) {
			keys.add(option.getKey());
			list.add(option.getValue());
		}
		for (String value : values) {
			if (!keys.contains(value)) {
				keys.add(value);
				list.add(value);
			}
		}
		for (String value : values) {
			list.select(keys.indexOf(value));
		}
	}

	@Override
	public void refresh() {
		if (list != null && !list.isDisposed()) {
			fill();
		}
	}

}
