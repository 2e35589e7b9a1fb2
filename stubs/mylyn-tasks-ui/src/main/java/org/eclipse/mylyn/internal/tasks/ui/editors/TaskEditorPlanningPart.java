// Stand-in for the Mylyn task UI: the user's own notes on the task
package org.eclipse.mylyn.internal.tasks.ui.editors;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.mylyn.internal.tasks.core.AbstractTask;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * A section with the notes the user keeps on the task in the task list; they
 * are saved with the editor and never submitted.
 */
public class TaskEditorPlanningPart extends AbstractTaskEditorPart {

	private Text notesText;

	public TaskEditorPlanningPart() {
		setPartName("Personal Planning");
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		// This stub's section holds only the notes. The Mylyn planning part also offers the
		// scheduled date, the due date and the estimate.
		Section section = createSection(parent, toolkit, false);
		Composite composite = toolkit.createComposite(section);
		composite.setLayout(new GridLayout());
		toolkit.createLabel(composite, "Notes:");
		String notes = getTask() instanceof AbstractTask ? ((AbstractTask) getTask()).getNotes() : null;
		notesText = toolkit.createText(composite, notes == null ? "" : notes, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL); //$NON-NLS-1$
		GridDataFactory.fillDefaults().grab(true, false).hint(300, 60).applyTo(notesText);
		notesText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				markDirty();
			}
		});
		toolkit.paintBordersFor(composite);
		section.setClient(composite);
		setSection(toolkit, section);
	}

	@Override
	public void commit(boolean onSave) {
		ITask task = getTask();
		if (task instanceof AbstractTask && notesText != null && !notesText.isDisposed()) {
			((AbstractTask) task).setNotes(notesText.getText());
			TasksUiPlugin.getTaskList().notifyElementChanged(task);
		}
		super.commit(onSave);
	}

	private ITask getTask() {
		return getTaskEditorPage().getTask();
	}

}
