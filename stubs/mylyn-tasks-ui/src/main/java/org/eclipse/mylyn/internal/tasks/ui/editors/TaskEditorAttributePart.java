// Stand-in for the Mylyn task UI: the attributes of the task
package org.eclipse.mylyn.internal.tasks.ui.editors;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.ui.editors.AbstractAttributeEditor;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPart;
import org.eclipse.mylyn.tasks.ui.editors.LayoutHint;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * A section with an editor for each attribute of the default kind, two to a
 * row.
 */
public class TaskEditorAttributePart extends AbstractTaskEditorPart {

	private static final int COLUMNS = 4;

	public TaskEditorAttributePart() {
		setPartName("Attributes");
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		Section section = createSection(parent, toolkit, shouldExpandOnCreate());
		Composite composite = toolkit.createComposite(section);
		composite.setLayout(new GridLayout(COLUMNS, false));
		for (TaskAttribute attribute : getTaskData().getRoot().getAttributes().values()) {
			if (!TaskAttribute.KIND_DEFAULT.equals(attribute.getMetaData().getKind())) {
				continue;
			}
			AbstractAttributeEditor editor = createAttributeEditor(attribute);
			if (editor == null) {
				continue;
			}
			editor.createLabelControl(composite, toolkit);
			editor.createControl(composite, toolkit);
			GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
			data.widthHint = 140;
			LayoutHint hint = editor.getLayoutHint();
			if (hint != null && hint.columnSpan == LayoutHint.ColumnSpan.MULTIPLE) {
				data.horizontalSpan = COLUMNS - 1;
			}
			if (hint != null && hint.rowSpan == LayoutHint.RowSpan.MULTIPLE) {
				data.heightHint = 60;
			}
			editor.getControl().setLayoutData(data);
			getTaskEditorPage().getAttributeEditorToolkit().adapt(editor);
		}
		toolkit.paintBordersFor(composite);
		section.setClient(composite);
		setSection(toolkit, section);
	}

	/**
	 * @return whether the section is expanded at first: for a new task
	 */
	protected boolean shouldExpandOnCreate() {
		return getTaskData().isNew();
	}

}
