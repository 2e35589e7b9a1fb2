// Stand-in for the Mylyn task UI: the operations of the task and the submit button
package org.eclipse.mylyn.internal.tasks.ui.editors;

import java.util.List;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;
import org.eclipse.mylyn.tasks.core.data.TaskOperation;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * A section with a radio button for each operation the task data offers and
 * a button that submits the task.
 */
public class TaskEditorActionPart extends AbstractTaskEditorPart {

	public TaskEditorActionPart() {
		setPartName("Actions");
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		Section section = createSection(parent, toolkit, true);
		Composite composite = toolkit.createComposite(section);
		composite.setLayout(new GridLayout());
		final TaskAttribute selectedOperationAttribute = getTaskData().getRoot().getMappedAttribute(
				TaskAttribute.OPERATION);
		if (selectedOperationAttribute != null) {
			final TaskAttributeMapper mapper = getTaskData().getAttributeMapper();
			List<TaskOperation> operations = mapper.getTaskOperations(selectedOperationAttribute);
			TaskOperation selectedOperation = mapper.getTaskOperation(selectedOperationAttribute);
			for (final TaskOperation operation : operations) {
				final Button button = toolkit.createButton(composite, operation.getLabel(), SWT.RADIO);
				button.setSelection(selectedOperation != null
						&& operation.getOperationId().equals(selectedOperation.getOperationId()));
				button.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						if (button.getSelection()) {
							mapper.setTaskOperation(selectedOperationAttribute, operation);
							getModel().attributeChanged(selectedOperationAttribute);
						}
					}
				});
			}
		}
		Button submitButton = toolkit.createButton(composite, "Submit", SWT.PUSH);
		submitButton.setToolTipText("Submit the changes to the repository");
		submitButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				getTaskEditorPage().doSubmit();
			}
		});
		section.setClient(composite);
		setSection(toolkit, section);
	}

}
