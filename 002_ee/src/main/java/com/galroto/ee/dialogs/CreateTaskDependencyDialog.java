/*
 * Resizable dialog that collects two comma-separated lists of task ids, one for predecessor
 * (parent) tasks and one for successor (child) tasks. Callers may preset either list with the
 * setters before opening; this fills the text fields, decides which field gets focus and whether
 * OK starts enabled. Each Browse button opens a TaskSelectionDialog on the site's tracker
 * repository and writes the chosen ids into its field. OK is enabled only while both fields hold
 * non-blank text. On OK the fields are trimmed, lowercased and split on commas back into the two
 * arrays, which the getters return.
 */
package com.galroto.ee.dialogs;

import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.ee.Messages;
import com.galroto.ee.SourceForgeSite;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.mylyn.internal.tasks.core.AbstractTask;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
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

/**
 * Dialog for creating a task dependency relationship between one or more parent
 * tasks and one or more child tasks
 * 
 */
public class CreateTaskDependencyDialog extends GalroToTrayDialog {

	private SourceForgeSite sourceForgeSite;
	private Text parentText;
	private Text childText;
	private Button okButton;
	private String[] parentIds;
	private String[] childIds;
	
	/**
	 * Adds SWT.RESIZE to the inherited shell style so the dialog can be resized.
	 */
	public CreateTaskDependencyDialog(Shell shell, SourceForgeSite sourceForgeSite) {
		super(shell);
		this.sourceForgeSite = sourceForgeSite;
		int shellStyle = getShellStyle();
		this.setShellStyle(shellStyle | SWT.RESIZE);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		
		this.getShell().setText(Messages.CreateTaskDependencyDialog_title);
		
		Composite composite = new Composite(parent, SWT.NONE);
		
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);
		
		GridData data = new GridData(GridData.FILL_BOTH);		
		composite.setLayoutData(data);
	
		// Parent Tasks
		Label parentLabel = new Label(composite, SWT.NONE);
		parentLabel.setText(Messages.CreateTaskDependencyDialog_predecessorTasks);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		parentLabel.setLayoutData(data);
		
		parentText = new Text(composite, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 250;
		parentText.setLayoutData(data);
		
		// Prefills from ids set before opening, e.g. {"12","15"} becomes the text "12,15".
		if (parentIds != null) {
			StringBuffer parents = new StringBuffer();
			for (int i = 0; i < parentIds.length; i++) {
				if (i > 0) {
					parents.append(",");
				}
				parents.append(parentIds[i]);
			}
			parentText.setText(parents.toString());
		}
		
		Button parentBrowseButton = new Button(composite, SWT.PUSH);
		parentBrowseButton.setText(Messages.CreateTaskDependencyDialog_browse);
		parentBrowseButton.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				// getTaskIds returns null on cancel, which keeps the current text; otherwise the
				// browsed ids replace, rather than extend, what was typed.
				String ids = getTaskIds();
				if (ids != null) {
					parentText.setText(ids);
				}				
			}
			
		});
		
		// Child Tasks
		Label childLabel = new Label(composite, SWT.NONE);
		childLabel.setText(Messages.CreateTaskDependencyDialog_successorTasks);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		childLabel.setLayoutData(data);
		
		childText = new Text(composite, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 250;
		childText.setLayoutData(data);
		
		if (childIds != null) {
			StringBuffer children = new StringBuffer();
			for (int i = 0; i < childIds.length; i++) {
				if (i > 0) {
					children.append(",");
				}
				children.append(childIds[i]);
			}
			childText.setText(children.toString());
		}

		Button childBrowseButton = new Button(composite, SWT.PUSH);
		childBrowseButton.setText(Messages.CreateTaskDependencyDialog_browse);
		childBrowseButton.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				String ids = getTaskIds();
				if (ids != null) {
					childText.setText(ids);
				}				
			}
			
		});	
		
		// Re-evaluates OK on every edit of either field; okButton is assigned in createButton,
		// which JFace runs after createDialogArea, so it is set before any user edit.
		ModifyListener modifyListener = new ModifyListener() {
			
			public void modifyText(ModifyEvent e) {
				okButton.setEnabled(canFinish());	
			}

		};
		
		parentText.addModifyListener(modifyListener);
		childText.addModifyListener(modifyListener);
		
		FocusListener focusListener = new FocusAdapter() {

			// Selecting the whole field on focus lets newly typed ids replace the old list.
			public void focusGained(FocusEvent e) {
				((Text)e.getSource()).selectAll();
			}

			public void focusLost(FocusEvent e) {
				((Text)e.getSource()).setText(((Text)e.getSource()).getText());
			}
			
		};
				
		parentText.addFocusListener(focusListener);
		childText.addFocusListener(focusListener);
		
		// Focus starts in the successor field only when predecessor ids were preset and non-empty.
		if (parentIds == null || parentIds.length == 0) {
			parentText.setFocus();
		}
		else {
			childText.setFocus();			
		}

		return composite;
	}
	
	@Override
	protected void okPressed() {
		// Trimming covers only the ends of the whole string: "A1, B2 " gives ["a1", " b2"], so
		// spaces inside the list stay; split drops trailing empty entries, so "a1," gives ["a1"].
		parentIds = parentText.getText().trim().toLowerCase().split(",");
		childIds = childText.getText().trim().toLowerCase().split(",");

		super.okPressed();
	}

	@Override
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		if (id == IDialogConstants.OK_ID) {
			okButton = button;
			
			// OK starts disabled unless both arrays were preset; the modify listener enables it
			// once both fields hold non-blank text.
			if (parentIds == null || childIds == null) {
				okButton.setEnabled(false);
			}
		}
		return button;
	}
	
	/**
	 * Looks up the repository by the "galroto.tracker" kind and the site's connection URL. It
	 * returns the chosen tasks' ids joined by commas, e.g. tasks 7 and 9 give "7,9". It returns
	 * null when the selection dialog is not closed with OK.
	 */
	private String getTaskIds() {
		String taskIds = null;
		TaskRepository repository = TasksUiPlugin.getRepositoryManager()
		.getRepository("galroto.tracker", sourceForgeSite.getConnectionUrl());

		TaskSelectionDialog dialog = new TaskSelectionDialog(getShell(), repository, true, false, true);
			
		if (dialog.open() == Window.OK) {
			AbstractTask[] tasks = dialog.getSelectedTasks();
			StringBuffer idList = new StringBuffer();
			for (int i = 0; i < tasks.length; i++) {
				if (i > 0) {
					idList.append(",");
				}
				idList.append(tasks[i].getTaskId());
			}
			taskIds = idList.toString();
			return taskIds;
		}
		
		return taskIds;		
	}
	
	private boolean canFinish() {
    	
        // Whitespace-only input in either field counts as empty.
        if (parentText.getText().trim().length() > 0 && childText.getText().trim().length() > 0) {
        	return true;
        }
                
        return false;
	}
	
	/**
	 * @return the parentIds
	 */
	public String[] getParentIds() {
		// Null until set by setParentIds or until OK is pressed; after OK it holds the split,
		// lowercased field contents.
		return parentIds;
	}

	/**
	 * @param parentIds the parentIds to set
	 */
	public void setParentIds(String[] parentIds) {
		// Takes effect on the prefill, the initial focus and the initial OK state only if called
		// before the dialog opens.
		this.parentIds = parentIds;
	}

	/**
	 * @return the childIds
	 */
	public String[] getChildIds() {
		return childIds;
	}

	/**
	 * @param childIds the childIds to set
	 */
	public void setChildIds(String[] childIds) {
		this.childIds = childIds;
	}
}
