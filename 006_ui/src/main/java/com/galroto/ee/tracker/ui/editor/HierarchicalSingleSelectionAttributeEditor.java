package com.galroto.ee.tracker.ui.editor;

import com.galroto.ee.tracker.core.TrackerArtifactUtil;
import com.galroto.ee.tracker.core.common.model.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.mylyn.tasks.ui.editors.AbstractAttributeEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Edits a single-select user-defined field whose values may depend on the
 * value of another single-select field (its parent field): only the values
 * allowed for the parent's value are offered, and changing the value updates
 * the fields that depend on this one. Fields that are not required may be
 * "None".
 */
public class HierarchicalSingleSelectionAttributeEditor extends AbstractAttributeEditor {

	/** The value of a single-select field that has none. */
	static final String NONE = "None"; //$NON-NLS-1$

	private static final int WIDTH = 140;

	private final TrackerTaskEditorPage editorPage;

	private final List<String> values = new ArrayList<String>();

	private CCombo combo;

	public HierarchicalSingleSelectionAttributeEditor(TaskDataModel manager, TaskAttribute taskAttribute,
			TrackerTaskEditorPage editorPage) {
		super(manager, taskAttribute);
		this.editorPage = editorPage;
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		combo = new CCombo(parent, SWT.FLAT | SWT.READ_ONLY);
		combo.setData(FormToolkit.KEY_DRAW_BORDER, FormToolkit.TREE_BORDER);
		toolkit.adapt(combo, false, false);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		data.widthHint = WIDTH;
		combo.setLayoutData(data);
		combo.setEnabled(!isReadOnly());
		fill();
		combo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int index = combo.getSelectionIndex();
				if (index >= 0) {
					setValue(values.get(index));
				}
			}
		});
		setControl(combo);
	}

	private void fill() {
		values.clear();
		values.addAll(getAllowedValues());
		String value = getValue();
		if (value.length() > 0 && !values.contains(value)) {
			// a value no longer offered stays until it is changed
			values.add(value);
		}
		combo.setItems(values.toArray(new String[values.size()]));
		int index = values.indexOf(value);
		if (index >= 0) {
			combo.select(index);
		}
	}

	/**
	 * @return the values offered: "None" unless the field is required, then
	 *         the field's values that the parent field's value allows
	 */
	List<String> getAllowedValues() {
		List<String> allowed = new ArrayList<String>();
		if (!TrackerArtifactUtil.isRequired(getTaskAttribute())) {
			allowed.add(NONE);
		}
		Field field = TrackerArtifactUtil.getField(getTaskAttribute());
		if (field == null || field.getValues() == null) {
			return allowed;
		}
		String parentValueId = null;
		HierarchicalSingleSelectionAttributeEditor parentEditor = getParentEditor();
		if (parentEditor != null) {
			parentValueId = parentEditor.getSelectedValueId();
		}
		for (Field.FieldValue fieldValue : field.getValues()) {
			if (parentEditor == null || (parentValueId != null && fieldValue.getParentValues() != null
					&& Arrays.asList(fieldValue.getParentValues()).contains(parentValueId))) {
				allowed.add(fieldValue.getValue());
			}
		}
		return allowed;
	}

	/**
	 * @return the id of the field value that is chosen, or <code>null</code>
	 */
	String getSelectedValueId() {
		Field field = TrackerArtifactUtil.getField(getTaskAttribute());
		if (field == null || field.getValues() == null) {
			return null;
		}
		String value = getValue();
		for (Field.FieldValue fieldValue : field.getValues()) {
			if (value.equals(fieldValue.getValue())) {
				return fieldValue.getId();
			}
		}
		return null;
	}

	private HierarchicalSingleSelectionAttributeEditor getParentEditor() {
		String parentFieldId = getTaskAttribute().getMetaData().getValue(TrackerArtifactUtil.PARENT_FIELD_ID);
		if (parentFieldId == null || editorPage.getSingleSelectEditors() == null) {
			return null;
		}
		return editorPage.getSingleSelectEditors().get(parentFieldId);
	}

	public String getValue() {
		String value = getAttributeMapper().getValue(getTaskAttribute());
		return value == null ? "" : value; //$NON-NLS-1$
	}

	/**
	 * Sets the value and updates the fields that depend on this one.
	 */
	public void setValue(String value) {
		getAttributeMapper().setValue(getTaskAttribute(), value);
		attributeChanged();
		updateChildren();
	}

	private void updateChildren() {
		String fieldId = getTaskAttribute().getMetaData().getValue(TrackerArtifactUtil.FIELD_ID);
		if (fieldId == null || editorPage.getSingleSelectEditors() == null) {
			return;
		}
		for (HierarchicalSingleSelectionAttributeEditor child : editorPage.getSingleSelectEditors().values()) {
			if (child != this && fieldId.equals(
					child.getTaskAttribute().getMetaData().getValue(TrackerArtifactUtil.PARENT_FIELD_ID))) {
				child.parentChanged();
			}
		}
	}

	/**
	 * Offers the values the parent's new value allows; a value it does not
	 * allow is cleared.
	 */
	void parentChanged() {
		List<String> allowed = getAllowedValues();
		if (getValue().length() > 0 && !allowed.contains(getValue())) {
			setValue(allowed.contains(NONE) ? NONE : ""); //$NON-NLS-1$
		}
		refresh();
	}

	@Override
	public void refresh() {
		if (combo != null && !combo.isDisposed()) {
			fill();
		}
	}

}
