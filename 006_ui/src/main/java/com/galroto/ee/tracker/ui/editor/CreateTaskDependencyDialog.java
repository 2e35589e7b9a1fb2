/*
 * Shows a dialog that collects two comma-separated lists of task ids: predecessors ("parent") and
 * successors ("child"). Before opening, callers may preset either list with
 * setParentIds/setChildIds and lock a field with setAllowParentChange/setAllowChildChange.
 * createDialogArea reads those fields only once, when it builds the widgets. Each Browse button
 * opens a TaskSelectionDialog for the repository and writes the chosen ids into its field. The OK
 * button's state follows canFinish as the text changes, and okPressed turns both fields back into
 * id arrays that the getters return.
 */
package com.galroto.ee.tracker.ui.editor;

import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.ee.tracker.ui.Messages;
import com.galroto.ee.tracker.ui.widget.TaskSelectionDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.mylyn.internal.tasks.core.AbstractTask;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CreateTaskDependencyDialog extends GalroToTrayDialog {

	private TaskRepository repository;
	private Text parentText;
	private Text childText;

	private Button okButton;
	/**
	 * Hold the preset ids before the dialog opens and the parsed field text after OK; null means
	 * nothing was preset.
	 */
	private String[] parentIds;
	private String[] childIds;
	/**
	 * Set these before open(), since they only take effect when the dialog area is built.
	 */
	private boolean allowParentChange = true;
	private boolean allowChildChange = true;

	public CreateTaskDependencyDialog(Shell shell, TaskRepository repository) {
		super(shell);
		this.repository = repository;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText(Messages.CreateTaskDependencyDialog_title);

		Composite dialogComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		dialogComposite.setLayout(layout);
		dialogComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label label = new Label(dialogComposite, SWT.NONE);
		label.setText(Messages.CreateTaskDependencyDialog_predecessorTasks);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		label.setLayoutData(gd);
		parentText = new Text(dialogComposite, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 250;
		parentText.setLayoutData(gd);
		// Joins preset ids with commas, e.g. {"12","15"} becomes "12,15", the same format that
		// okPressed splits.
		if (parentIds != null) {
			StringBuffer parents = new StringBuffer();
			for (int i = 0; i < parentIds.length; ++i) {
				if (i > 0) {
					parents.append(",");
				}
				parents.append(parentIds[i]);
			}
			parentText.setText(parents.toString());
		}
		parentText.setEnabled(allowParentChange);

		final Button browse1 = new Button(dialogComposite, SWT.PUSH);
		browse1.setText(Messages.CreateTaskDependencyDialog_browse);
		// The button is hidden rather than removed, so it still fills its grid cell and keeps the
		// two-column layout aligned.
		browse1.setVisible(allowParentChange);
		browse1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A null result means the selection dialog was cancelled, so the field keeps its
				// current text.
				String taskIds = getTaskIds(true);
				if (taskIds != null) {
					parentText.setText(taskIds);
				}
			}
		});
		
		label = new Label(dialogComposite, SWT.NONE);
		label.setText(Messages.CreateTaskDependencyDialog_successorTasks);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		label.setLayoutData(gd);
		childText = new Text(dialogComposite, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 250;
		childText.setLayoutData(gd);
		if (childIds != null) {
			StringBuffer children = new StringBuffer();
			for (int i = 0; i < childIds.length; ++i) {
				if (i > 0) {
					children.append(",");
				}
				children.append(childIds[i]);
			}
			childText.setText(children.toString());
		}
		childText.setEnabled(allowChildChange);

		final Button browse2 = new Button(dialogComposite, SWT.PUSH);
		browse2.setText(Messages.CreateTaskDependencyDialog_browse);
		browse2.setVisible(allowChildChange);
		browse2.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Like the parent button, this allows several tasks to be selected, and the chosen
				// ids replace the field's whole text.
				String taskIds = getTaskIds(true);
				if (taskIds != null) {
					childText.setText(taskIds);
				}
			}
		});

		ModifyListener modifyListener = new ModifyListener() {

			public void modifyText(ModifyEvent event) {
				// okButton is assigned in createButton, which runs after the dialog area is built.
				// Edits made after that re-check whether both fields are filled.
				okButton.setEnabled(canFinish());
			}

		};
		parentText.addModifyListener(modifyListener);
		childText.addModifyListener(modifyListener);

		FocusListener focusListener = new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				((Text) e.getSource()).selectAll();
			}

			@Override
			public void focusLost(FocusEvent e) {
				((Text) e.getSource()).setText(((Text) e.getSource()).getText());
			}
		};
		parentText.addFocusListener(focusListener);
		childText.addFocusListener(focusListener);

		//Set the focus to the field that hasn't been filled in yet
		if (parentIds == null) {
			parentText.setFocus();
		} else {
			childText.setFocus();
		}

		return dialogComposite;
	}

	@Override
	protected void okPressed() {
		// Only the whole text is trimmed, not each piece, e.g. " 12, AB " gives ["12"," ab"]. Ids
		// are lowercased before they are stored.
		parentIds = parentText.getText().trim().toLowerCase().split(",");
		childIds = childText.getText().trim().toLowerCase().split(",");
		// The arrays are stored before super.okPressed() closes the dialog, so the getters return
		// them after open() returns OK.
		super.okPressed();
	}

	@Override
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		if (id == IDialogConstants.OK_ID) {
			okButton = button;
			// OK starts disabled unless both lists were preset, because an empty field could not
			// yet pass canFinish.
			if (parentIds == null || childIds == null) {
				okButton.setEnabled(false);
			}
		}
		return button;
	}
	
	/**
	 * Returns null on cancel, otherwise the selected tasks' ids joined with commas; an empty
	 * selection yields "".
	 */
	private String getTaskIds(boolean multipleSelection) {
		String taskIds = null;
		TaskSelectionDialog dialog = new TaskSelectionDialog(getShell(),
				repository, multipleSelection, false, true);
		if (dialog.open() == Window.OK) {
			AbstractTask[] selectedTasks = dialog.getSelectedTasks();
			StringBuffer idList = new StringBuffer();
			for (int i=0; i<selectedTasks.length; ++i) {
				if (i > 0) {
					idList.append(",");
				}
				idList.append(selectedTasks[i].getTaskId());
			}
			taskIds = idList.toString();
		}
		return taskIds;
	}

	private boolean canFinish() {
		// Trimming means a field holding only spaces counts as empty.
		if (parentText.getText().trim().length() > 0 && childText.getText().trim().length() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the preset array until OK is pressed, then the parsed field text.
	 */
	public String[] getParentIds() {
		return parentIds;
	}

	public void setParentIds(String[] parentIds) {
		this.parentIds = parentIds;
	}

	public String[] getChildIds() {
		return childIds;
	}

	public void setChildIds(String[] childIds) {
		this.childIds = childIds;
	}
	
	public void setAllowParentChange(boolean allowParentChange) {
		this.allowParentChange = allowParentChange;
	}
	
	public void setAllowChildChange(boolean allowChildChange) {
		this.allowChildChange = allowChildChange;
	}
}
