/*
 * Shows the accomplished, planned and issues attributes of the task data as a collapsed form
 * section. The three labels and then the three multi-line editors fill a three-column grid. Each
 * editor is built by briefly switching its attribute's type to long text.
 */
package com.galroto.ee.tracker.ui.editor;

import com.galroto.ee.core.model.taskgroup.TaskGroupReportElement;
import com.galroto.ee.tracker.ui.Messages;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.ui.editors.AbstractAttributeEditor;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class TaskProgressPart extends AbstractTaskEditorPart {

	public TaskProgressPart(ITask task) {
		this.setPartName(Messages.TaskProgressPart_0);
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		Section progressSection = createSection(parent, toolkit, false);
		Composite progressComposite = toolkit.createComposite(progressSection);
		// Three equal columns, so the three labels fill the first row and the three editors wrap
		// into the second, each editor under its label.
		progressComposite.setLayout(new GridLayout(3, true));
		progressSection.setClient(progressComposite);
		progressSection.setExpanded(false);


		GridLayout gl = new GridLayout();
		GridData gd = new GridData(SWT.FILL, SWT.NONE, true, false);
		progressSection.setLayout(gl);
		progressSection.setLayoutData(gd);


		// All three keys must be present on the root, because the results are used below without a
		// null check.
		TaskAttribute plannedAttribute = getTaskData().getRoot().getAttribute(
				TaskGroupReportElement.PLANNED.getKeyString());
		TaskAttribute issuesAttribute = getTaskData().getRoot().getAttribute(
				TaskGroupReportElement.ISSUES.getKeyString());
		TaskAttribute accomplishedAttribute = getTaskData().getRoot()
				.getAttribute(
						TaskGroupReportElement.ACCOMPLISHED.getKeyString());

		// The order here must match the createEditor order so that each label lines up with its
		// own editor.
		createAttributeLabel(progressComposite, accomplishedAttribute, false);
		createAttributeLabel(progressComposite, plannedAttribute, false);
		createAttributeLabel(progressComposite, issuesAttribute, false);

		createEditor(toolkit, progressComposite, accomplishedAttribute);
		createEditor(toolkit, progressComposite, plannedAttribute);
		createEditor(toolkit, progressComposite, issuesAttribute);

		toolkit.paintBordersFor(progressComposite);

	}

	private void createEditor(FormToolkit toolkit, Composite progressComposite,
			TaskAttribute attribute) {
		// The type is set to "longText" before createAttributeEditor so that the factory builds a
		// multi-line editor.
		attribute.getMetaData().setType("longText");
		AbstractAttributeEditor editor = super
				.createAttributeEditor(attribute);
		editor.createControl(progressComposite, toolkit);
		GridData gd2 = new GridData(SWT.FILL, SWT.NONE, true, true);
		editor.getControl().setLayoutData(gd2);

		getTaskEditorPage().getAttributeEditorToolkit().adapt(editor);
		
		// This replaces the layout data set above: the editor fills horizontally and asks for a
		// height of 100 pixels, enough for several lines.
		GridData textData=new GridData(GridData.FILL_HORIZONTAL);
        textData.heightHint=100;
        editor.getControl().setLayoutData(textData);
        // The type is reset to "shortText" whatever it was before, so the metadata reads short
        // text after the editor is built.
        attribute.getMetaData().setType("shortText");

	}

	/**
	 * Defaults to right alignment.
	 */
	public void createAttributeLabel(Composite attributesComposite,
			TaskAttribute attribute) {
		createAttributeLabel(attributesComposite, attribute, true);
	}

	public void createAttributeLabel(Composite attributesComposite,
			TaskAttribute attribute, boolean alignRight) {
		Label label = new Label(attributesComposite, SWT.LEFT);
		label.setText(attribute.getMetaData().getLabel());
		if (alignRight) {
		GridDataFactory.fillDefaults().align(SWT.RIGHT, SWT.CENTER).applyTo(
				label);
		}else {
			GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(
					label);	
		}
		// Appends a colon only if one is missing, so "Issues" becomes "Issues:" while "Issues:"
		// stays the same.
		if (!label.getText().endsWith(":")) {
			label.setText(label.getText() + ":");
		}
	}

}
