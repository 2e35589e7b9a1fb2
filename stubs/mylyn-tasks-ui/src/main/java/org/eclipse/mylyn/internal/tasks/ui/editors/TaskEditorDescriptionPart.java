// Stand-in for the Mylyn task UI: the description of the task
package org.eclipse.mylyn.internal.tasks.ui.editors;

import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * A section with the description in a {@link RichTextAttributeEditor}.
 */
public class TaskEditorDescriptionPart extends AbstractTaskEditorPart {

	private int sectionStyle = ExpandableComposite.TITLE_BAR | ExpandableComposite.TWISTIE
			| ExpandableComposite.EXPANDED;

	private TaskAttribute attribute;

	private RichTextAttributeEditor editor;

	public TaskEditorDescriptionPart() {
		setPartName("Description");
	}

	public void setSectionStyle(int sectionStyle) {
		this.sectionStyle = sectionStyle;
	}

	/**
	 * @return the description attribute, <code>null</code> if the task data
	 *         has none
	 */
	public TaskAttribute getAttribute() {
		return attribute;
	}

	protected RichTextAttributeEditor getEditor() {
		return editor;
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		attribute = getTaskData().getRoot().getMappedAttribute(TaskAttribute.DESCRIPTION);
		Section section = createSection(parent, toolkit, sectionStyle);
		Composite composite = toolkit.createComposite(section);
		composite.setLayout(new GridLayout());
		if (attribute != null) {
			editor = new RichTextAttributeEditor(getModel(), getModel().getTaskRepository(), attribute);
			editor.createControl(composite, toolkit);
			GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
			data.widthHint = 300;
			data.heightHint = 120;
			editor.getControl().setLayoutData(data);
			getTaskEditorPage().getAttributeEditorToolkit().adapt(editor);
		}
		toolkit.paintBordersFor(composite);
		section.setClient(composite);
		setSection(toolkit, section);
	}

}
