// Stand-in for the Mylyn task UI: the header of a task editor page, the summary and the task's state
package org.eclipse.mylyn.internal.tasks.ui.editors;

import java.text.DateFormat;
import java.util.Date;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;
import org.eclipse.mylyn.tasks.ui.editors.AbstractAttributeEditor;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * The summary, editable, and below it the status, the priority and the dates
 * of the task.
 */
public class TaskEditorSummaryPart extends AbstractTaskEditorPart {

	public TaskEditorSummaryPart() {
		setPartName("Summary");
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		Composite composite = toolkit.createComposite(parent);
		composite.setLayout(new GridLayout(2, false));
		TaskAttribute root = getTaskData().getRoot();
		AbstractAttributeEditor summaryEditor = createAttributeEditor(root.getMappedAttribute(TaskAttribute.SUMMARY));
		if (summaryEditor != null) {
			summaryEditor.createLabelControl(composite, toolkit);
			summaryEditor.createControl(composite, toolkit);
			summaryEditor.getControl().setFont(JFaceResources.getHeaderFont());
			GridDataFactory.fillDefaults().grab(true, false).hint(300, SWT.DEFAULT).applyTo(summaryEditor.getControl());
			getTaskEditorPage().getAttributeEditorToolkit().adapt(summaryEditor);
		}
		StringBuilder state = new StringBuilder();
		append(state, root.getMappedAttribute(TaskAttribute.STATUS), false);
		append(state, root.getMappedAttribute(TaskAttribute.PRIORITY), false);
		append(state, root.getMappedAttribute(TaskAttribute.DATE_CREATION), true);
		append(state, root.getMappedAttribute(TaskAttribute.DATE_MODIFICATION), true);
		if (state.length() > 0) {
			Label stateLabel = toolkit.createLabel(composite, state.toString());
			GridDataFactory.fillDefaults().span(2, 1).applyTo(stateLabel);
		}
		toolkit.paintBordersFor(composite);
		setControl(composite);
	}

	private void append(StringBuilder state, TaskAttribute attribute, boolean isDate) {
		if (attribute == null) {
			return;
		}
		TaskAttributeMapper mapper = attribute.getTaskData().getAttributeMapper();
		String value;
		if (isDate) {
			Date date = mapper.getDateValue(attribute);
			value = date == null ? null : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
		} else {
			value = mapper.getValueLabel(attribute);
		}
		if (value == null || value.isEmpty()) {
			return;
		}
		if (state.length() > 0) {
			state.append("    "); //$NON-NLS-1$
		}
		String label = mapper.getLabel(attribute);
		if (label != null && !label.isEmpty()) {
			state.append(label.endsWith(":") ? label : label + ":").append(' '); //$NON-NLS-1$ //$NON-NLS-2$
		}
		state.append(value);
	}

}
