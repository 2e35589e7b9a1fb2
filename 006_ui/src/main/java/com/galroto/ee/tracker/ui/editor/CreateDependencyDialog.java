/*
 * Collects a parent task Id, one or more child task Ids and an optional comment for creating
 * dependencies in a task repository. Callers may preset the Ids with setParentId and setChildIds
 * and lock either field before opening the dialog. createDialogArea copies those presets into the
 * text fields, and the OK button stays enabled only while both Id fields hold non-blank text. The
 * browse buttons open a TaskSelectionDialog on the same repository and write the chosen task Ids
 * into the field. When OK is pressed, okPressed normalizes the field contents back into parentId,
 * childIds and comment, which the getters then return.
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

/**
 * Prompts user to enter a parent task Id and one or more child task Ids
 * when dependencies are created.
 */
public class CreateDependencyDialog extends GalroToTrayDialog {

	/**
	 * Passed to TaskSelectionDialog so that browsing lists this repository's tasks.
	 */
	private TaskRepository repository;
	private Text parentText, childText;
	private Text commentText;
	private Button okButton;
	/**
	 * parentId and childIds hold the caller's defaults before the dialog opens and are overwritten
	 * only when OK is pressed, so after a cancel the getters still return the defaults.
	 */
	private String parentId;
	private String[] childIds;
	private String comment;
	/**
	 * Both flags are read while the dialog area is built, so they must be set before open to have
	 * any effect.
	 */
	private boolean allowParentChange = true;
	private boolean allowChildChange = true;
	
	/**
	 * @param parentShell The parent shell.
	 * @param repository The task repository.
	 */
	public CreateDependencyDialog(Shell parentShell, TaskRepository repository) {
		super(parentShell);
		this.repository = repository;
		int shellStyle = getShellStyle();
		// Keeps the inherited style bits and adds SWT.RESIZE, which lets the FILL_BOTH comment box
		// grow with the shell.
		setShellStyle(shellStyle | SWT.RESIZE);
	}
	
	protected Control createDialogArea(Composite parent) {
		getShell().setText(Messages.CreateDependencyDialog_title);
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Parent Id text and Browse button.
		Label parentLabel = new Label(composite, SWT.NONE);
		parentLabel.setText(Messages.CreateDependencyDialog_parentId);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		parentLabel.setLayoutData(data);
		parentText = new Text(composite, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 250;
		parentText.setLayoutData(data);
		
		if (parentId != null) {
			parentText.setText(parentId);
		}
		parentText.setEnabled(allowParentChange);
		
		Button parentBrowseButton = new Button(composite, SWT.PUSH);
		parentBrowseButton.setText(Messages.CreateDependencyDialog_browse);
		// A locked field also hides its browse button, so its text cannot be replaced through the
		// selection dialog either.
		parentBrowseButton.setVisible(allowParentChange);
		parentBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The parent allows only a single selection; a null result means the selection
				// dialog was cancelled, and the field is left unchanged.
				String ids = getArtifactIds(false);
				if (ids != null) {
					parentText.setText(ids);
				}
			}
		});
		
		// Child Id text and Browse button.
		Label childLabel = new Label(composite, SWT.NONE);
		childLabel.setText(Messages.CreateDependencyDialog_childArtifacts);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		childLabel.setLayoutData(data);
		childText = new Text(composite, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 250;
		childText.setLayoutData(data);
		
		if (childIds != null) {
			// Presets are joined with commas, so {"12", "15"} is shown as "12,15".
			StringBuffer children = new StringBuffer();
			for (int i = 0; i < childIds.length; i++) {
				if (i > 0) {
					children.append(","); //$NON-NLS-1$
				}
				children.append(childIds[i]);
			}
			childText.setText(children.toString());
		}
		childText.setEnabled(allowChildChange);
		
		Button childBrowseButton = new Button(composite, SWT.PUSH);
		childBrowseButton.setText(Messages.CreateDependencyDialog_browse);
		childBrowseButton.setVisible(allowChildChange);
		childBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String ids = getArtifactIds(true);
				if (ids != null) {
					childText.setText(ids);
				}
			}
		});
		
		Label commentLabel = new Label(composite, SWT.NONE);
		commentLabel.setText(Messages.CreateDependencyDialog_enterComment);
		data = new GridData();
		data.horizontalSpan = 2;
		commentLabel.setLayoutData(data);
		commentText = new Text(composite, SWT.MULTI | SWT.WRAP | SWT.BORDER);
		data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 100;
		data.widthHint = 250;
		data.grabExcessHorizontalSpace = true;
		data.horizontalSpan = 2;
		commentText.setLayoutData(data);
		
		ModifyListener modifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				okButton.setEnabled(canFinish());
			}
		};
		// The listeners are attached only after the presets are written, so those setText calls
		// fire no modify event; okButton is still null at that point, because JFace builds the
		// button bar after the dialog area.
		parentText.addModifyListener(modifyListener);
		childText.addModifyListener(modifyListener);

		// Selecting the whole text on focus means typing replaces a preset value instead of
		// appending to it.
		FocusListener focusListener = new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				((Text) e.getSource()).selectAll();
			}

			public void focusLost(FocusEvent e) {
				// Resetting the text clears the selection.
				((Text) e.getSource()).setText(((Text) e.getSource()).getText());
			}
		};

		parentText.addFocusListener(focusListener);
		childText.addFocusListener(focusListener);
		commentText.addFocusListener(focusListener);
		
		// Focus goes to the first field that has no preset value, falling through parent, then
		// children, then the comment.
		if (parentId == null) {
			parentText.setFocus();
		} else if (childIds == null || childIds.length == 0) {
			childText.setFocus();
		} else {
			commentText.setFocus();
		}
		
		return composite;
	}

	protected void okPressed() {
		// Values are trimmed and lowercased, so " ABC-1 " becomes "abc-1"; the child text is then
		// split by String.split, which treats the Messages separator as a regular expression.
		parentId = parentText.getText().trim().toLowerCase();
		childIds = childText.getText().trim().toLowerCase()
				.split(Messages.CreateDependencyDialog_7);
		// The comment is optional, and after OK it is an empty string rather than null.
		comment = commentText.getText().trim();
		// The widgets are read before calling super, because closing the dialog disposes them.
		super.okPressed();
	}

	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		// Sets the initial enablement from the presets alone: with no presets the button starts
		// disabled until both fields are typed in. This check tests only for null, not for blank
		// values.
		if (id == IDialogConstants.OK_ID) {
			okButton = button;
			if (parentId == null || childIds == null) {
				okButton.setEnabled(false);
			}
		}
		return button;
	}

	/**
	 * Returns null if the selection dialog is cancelled; otherwise it returns every selected task
	 * Id, joined with the Messages separator.
	 */
	private String getArtifactIds(boolean multipleSelection) {
		String artifactIds = null;
		TaskSelectionDialog dialog = new TaskSelectionDialog(getShell(),
				repository, multipleSelection, true, false);
		if (dialog.open() == Window.OK) {
			AbstractTask[] tasks = dialog.getSelectedTasks();
			StringBuffer idList = new StringBuffer();
			for (int i = 0; i < tasks.length; i++) {
				if (i > 0) {
					idList.append(Messages.CreateDependencyDialog_8);
				}
				idList.append(tasks[i].getTaskId());
			}
			artifactIds = idList.toString();
		}
		return artifactIds;
	}

	/**
	 * Only the two Id fields are checked; the comment never blocks OK.
	 */
	private boolean canFinish() {
		if (parentText.getText().trim().length() > 0
				&& childText.getText().trim().length() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * @return The parent Id.
	 */
	public String getParentId() {
		// Returns the caller's preset until OK is pressed, and the trimmed, lowercased entry
		// afterwards.
		return parentId;
	}
	
	/**
	 * Set the default parent Id.
	 * 
	 * @param parentId The parent Id.
	 */
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	
	/**
	 * @return The child Ids.
	 */
	public String[] getChildIds() {
		// Returns the array produced by the split in okPressed, or the preset array if OK was
		// never pressed.
		return childIds;
	}
	
	/**
	 * Set default child Ids.
	 * 
	 * @param childIds The child ids.
	 */
	public void setChildIds(String[] childIds) {
		this.childIds = childIds;
	}
	
	/**
	 * @return The comment entered by user.
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * Sets whether the parent Id is changeable.
	 * 
	 * @param allowParentChange true if parent changeable.
	 */
	public void setAllowParentChange(boolean allowParentChange) {
		// Locking disables the text field and hides its browse button, but a preset value is still
		// shown.
		this.allowParentChange = allowParentChange;
	}

	/**
	 * Sets whether the child Id is changeable.
	 * 
	 * @param allowChildChange true if child changeable.
	 */
	public void setAllowChildChange(boolean allowChildChange) {
		this.allowChildChange = allowChildChange;
	}
	
}
