/*
 * Collects one parent id, a comma-separated list of child ids and an optional comment for creating
 * a dependency. The parent and child values may be preset through the setters before opening.
 * createDialogArea fills the fields from them and places initial focus on the first field still
 * missing a value, while createButton leaves OK enabled only when both values were preset. The
 * Browse buttons call getArtifactIds: it picks artifacts from a ProjectSite if setProjectSite was
 * called, and otherwise picks tasks from the tracker repository that matches the SourceForgeSite's
 * connection URL. okPressed normalises the fields into the values the getters return.
 */
package com.galroto.ee.dialogs;

import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.ee.ArtifactSite;
import com.galroto.ee.Messages;
import com.galroto.ee.ProjectSite;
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

public class CreateDependencyDialog extends GalroToTrayDialog {

	private SourceForgeSite sourceForgeSite;
	
	/**
	 * Stays null unless setProjectSite is called before the user presses Browse. It decides which
	 * selection dialog getArtifactIds opens.
	 */
	private ProjectSite projectSite;
	
	private Text parentText;
	private Text childText;
	private Text commentText;
	
	private Button okButton;
	
	private String parentId;
	private String[] childIds;
	private String comment;

	public CreateDependencyDialog(Shell shell, SourceForgeSite sourceForgeSite) {
		super(shell);
		this.sourceForgeSite = sourceForgeSite;

		// make the dialog resizable
		int shellStyle = getShellStyle();
		setShellStyle(shellStyle | SWT.RESIZE);
	}

	protected Control createDialogArea(Composite parent) {
		getShell().setText(Messages.CreateDependencyDialog_title);

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// parent text
		Label parentLabel = new Label(composite, SWT.NONE);
		parentLabel.setText(Messages.CreateDependencyDialog_parentId);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		parentLabel.setLayoutData(data);

		parentText = new Text(composite, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 250;
		parentText.setLayoutData(data);
		// The preset parent id is shown as given and is only lowercased later, in okPressed.
		if (parentId != null) {
			parentText.setText(parentId);
		}

		Button parentBrowseButton = new Button(composite, SWT.PUSH);
		parentBrowseButton.setText(Messages.CreateDependencyDialog_browse);
		parentBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// false requests single selection because the parent field holds exactly one id.
				String ids = getArtifactIds(false);
				if (ids != null) {
					parentText.setText(ids);
				}
			}
		});
		
		// child text
		Label childLabel = new Label(composite, SWT.NONE);
		childLabel.setText(Messages.CreateDependencyDialog_childIds);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		childLabel.setLayoutData(data);
		childText = new Text(composite, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 250;
		childText.setLayoutData(data);
		if (childIds != null) {
			StringBuffer children = new StringBuffer();
			for (int i=0; i<childIds.length; ++i) {				
				if (i>0) {
					children.append(",");
				}
				children.append(childIds[i]);
			}
			childText.setText(children.toString());
		}
		
		Button childBrowseButton = new Button(composite, SWT.PUSH);
		childBrowseButton.setText(Messages.CreateDependencyDialog_browse2);
		childBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// true allows several children, which are joined with commas into the child field.
				String ids = getArtifactIds(true);
				if (ids != null) {
					childText.setText(ids);
				}
			}
		});
		
		// comment text
		Label commentLabel = new Label(composite, SWT.NONE);
		commentLabel.setText(Messages.CreateDependencyDialog_enterComment);
		data = new GridData();
		data.horizontalSpan = 2;
		commentLabel.setLayoutData(data);
		commentText = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.WRAP);
		data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 100;
		data.widthHint = 250;
		data.grabExcessHorizontalSpace = true;
		data.horizontalSpan = 2;
		commentText.setLayoutData(data);
				
		// add listeners
		ModifyListener modifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				okButton.setEnabled(canFinish());
			}
		};		
		// These listeners are added after the preset text is set, because okButton is only created
		// with the button bar after this method returns.
		parentText.addModifyListener(modifyListener);
		childText.addModifyListener(modifyListener);
		
		FocusListener focusListener = new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				((Text)e.getSource()).selectAll();
			}
			public void focusLost(FocusEvent e) {
				((Text)e.getSource()).setText(((Text)e.getSource()).getText());
			}
		};
		parentText.addFocusListener(focusListener);
		childText.addFocusListener(focusListener);
		commentText.addFocusListener(focusListener);
		
		// grab focus on the text field
		if (parentId == null) {
			parentText.setFocus();
		} else if (childIds == null || childIds.length == 0) {			
			childText.setFocus();
		} else {
			commentText.setFocus();
		}

		return composite;
	};
	
	protected void okPressed() {
		// Unlike the child list, the parent value is trimmed and lowercased as a single id.
		parentId = parentText.getText().trim().toLowerCase();
		// The whole field is trimmed before splitting but the pieces are not, so " A,B " becomes
		// {"a","b"} while "a, b" becomes {"a"," b"}.
		childIds = childText.getText().trim().toLowerCase().split(",");
		comment = commentText.getText().trim();
		super.okPressed();
	}	
	
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		if (id == IDialogConstants.OK_ID) {
			okButton = button;
			// OK starts disabled unless both values were preset, since canFinish only runs on
			// later edits.
			if (parentId == null || childIds == null) {
				okButton.setEnabled(false);				
			}
		}
		return button;
	}
	
	/**
	 * Returns the chosen ids joined by commas, or null if the chooser is cancelled. If OK is
	 * pressed with nothing chosen, the result is an empty string, and the caller writes it into
	 * the field.
	 */
	private String getArtifactIds(boolean multipleSelection) {
		String artifactIds = null;
		if (projectSite != null) {
			ArtifactSelectionDialog dialog = new ArtifactSelectionDialog(getShell(), projectSite, multipleSelection);
			if (Window.OK == dialog.open()) {
				ArtifactSite[] artifacts = dialog.getSelectedArtifacts();
				StringBuffer idList = new StringBuffer();
				for (int i=0; i<artifacts.length; ++i) {
					if (i>0) {
						idList.append(",");
					}
					idList.append(artifacts[i].getArtifactId());
				}
				artifactIds = idList.toString();
			}
		} else {
			// The repository is looked up by the connector kind "galroto.tracker" together with
			// the site's connection URL. The task ids then come from that repository's tasks.
			TaskRepository repository = TasksUiPlugin.getRepositoryManager().getRepository("galroto.tracker", sourceForgeSite.getConnectionUrl());
			TaskSelectionDialog dialog = new TaskSelectionDialog(getShell(), repository, multipleSelection, true, false);
			if (Window.OK == dialog.open()) {
				AbstractTask[] tasks = dialog.getSelectedTasks();
				StringBuffer idList = new StringBuffer();
				for (int i=0; i<tasks.length; ++i) {
					if (i>0) {
						idList.append(",");
					}
					idList.append(tasks[i].getTaskId());
				}
				artifactIds = idList.toString();
			}
		}
		return artifactIds;
	}
	
	/**
	 * Both the parent and child fields must hold non-whitespace text. The comment is not checked.
	 */
	private boolean canFinish() {
		if (parentText.getText().trim().length() > 0 && childText.getText().trim().length() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public String getParentId() {
		return parentId;
	}
	
	public void setProjectSite(ProjectSite projectSite) {
		this.projectSite = projectSite;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String[] getChildIds() {
		return childIds;
	}

	public void setChildIds(String[] childIds) {
		this.childIds = childIds;
	}

	public String getComment() {
		return comment;
	}
}
