/*
 * Collects two comma-separated lists of object ids and an optional comment for creating an
 * association on a SourceForgeSite. A caller may preset both lists with setTargetIds and
 * setOriginIds before opening. createDialogArea joins any preset lists into the text fields, and
 * createButton leaves OK enabled only when both lists were preset. Each Browse button goes through
 * getObjectIds to an AssociationSelectionDialog and replaces its field with the joined selection.
 * A modify listener enables OK whenever both id fields hold non-blank text, and okPressed splits
 * the fields back into arrays that the getters return once the dialog has closed.
 */
package com.galroto.ee.dialogs;

import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.ee.Messages;
import com.galroto.ee.SourceForgeSite;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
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

public class CreateAssociationDialog extends GalroToTrayDialog {

	private SourceForgeSite sourceForgeSite;
	
	private Text targetText;
	private Text originText;
	private Text commentText;
	
	private Button okButton;
	
	/**
	 * Stays null unless preset through the setter or filled by okPressed. createButton checks it
	 * for null to decide whether OK starts enabled.
	 */
	private String[] targetIds;
	private String[] originIds;
	private String comment;

	public CreateAssociationDialog(Shell shell, SourceForgeSite sourceForgeSite) {
		super(shell);
		this.sourceForgeSite = sourceForgeSite;

		// make the dialog resizable
		int shellStyle = getShellStyle();
		setShellStyle(shellStyle | SWT.RESIZE);
	}

	protected Control createDialogArea(Composite parent) {
		getShell().setText(Messages.CreateAssociationDialog_title);

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// target text
		Label targetLabel = new Label(composite, SWT.NONE);
		targetLabel.setText(Messages.CreateAssociationDialog_associateText);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		targetLabel.setLayoutData(data);

		targetText = new Text(composite, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 250;
		targetText.setLayoutData(data);
		// Joins the preset ids with commas and no spaces, so {"a","b"} shows as "a,b". This is the
		// same format that okPressed splits on.
		if (targetIds != null) {
			StringBuffer target = new StringBuffer();
			for (int i=0; i<targetIds.length; ++i) {				
				if (i>0) {
					target.append(",");
				}
				target.append(targetIds[i]);
			}
			targetText.setText(target.toString());
		}

		Button targetBrowseButton = new Button(composite, SWT.PUSH);
		targetBrowseButton.setText(Messages.CreateAssociationDialog_browse);
		targetBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// getObjectIds returns null on Cancel or on an empty selection, so the field keeps
				// its current text in those cases.
				String ids = getObjectIds();
				if (ids != null) {
					targetText.setText(ids);
				}
			}
		});
		
		// origin text
		Label originLabel = new Label(composite, SWT.NONE);
		originLabel.setText(Messages.CreateAssociationDialog_associateWithText);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		originLabel.setLayoutData(data);
		originText = new Text(composite, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 250;
		originText.setLayoutData(data);
		if (originIds != null) {
			StringBuffer origin = new StringBuffer();
			for (int i=0; i<originIds.length; ++i) {				
				if (i>0) {
					origin.append(",");
				}
				origin.append(originIds[i]);
			}
			originText.setText(origin.toString());
		}
		
		Button originBrowseButton = new Button(composite, SWT.PUSH);
		originBrowseButton.setText(Messages.CreateAssociationDialog_browse2);
		originBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String ids = getObjectIds();
				if (ids != null) {
					originText.setText(ids);
				}
			}
		});
		
		// comment text
		Label commentLabel = new Label(composite, SWT.NONE);
		commentLabel.setText(Messages.CreateAssociationDialog_enterComment);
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
		// The listeners are attached after any preset text has been written. JFace builds the
		// dialog area before the button bar, so okButton is still null at this point, and an
		// earlier modify event would reach it unset.
		targetText.addModifyListener(modifyListener);
		originText.addModifyListener(modifyListener);
		
		FocusListener focusListener = new FocusAdapter() {
			// Selecting the whole entry on focus means typing replaces the existing id list
			// instead of appending to it.
			public void focusGained(FocusEvent e) {
				((Text)e.getSource()).selectAll();
			}
			public void focusLost(FocusEvent e) {
				((Text)e.getSource()).setText(((Text)e.getSource()).getText());
			}
		};
		targetText.addFocusListener(focusListener);
		originText.addFocusListener(focusListener);
		commentText.addFocusListener(focusListener);
		
		// now focus on the text field
		targetText.setFocus();

		return composite;
	};
	
	protected void okPressed() {
		// The text is lowercased and split on commas with no per-item trim, so "A, B" becomes
		// {"a"," b"}. A blank field still yields a one-element array {""}.
		targetIds = targetText.getText().toLowerCase().split(",");
		originIds = originText.getText().toLowerCase().split(",");
		// The comment is only trimmed and may be empty.
		comment = commentText.getText().trim();
		super.okPressed();
	}	
	
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		if (id == IDialogConstants.OK_ID) {
			okButton = button;
			// The modify listener only runs after an edit, so OK starts disabled unless both id
			// lists were supplied in advance.
			if (targetIds == null || originIds == null) {
				okButton.setEnabled(false);				
			}
		}
		return button;
	}
	
	/**
	 * Opens the selection dialog modally and joins the returned ids with commas, for example
	 * {"x","y"} becomes "x,y". It returns null if the user cancels or the selection is null or
	 * empty.
	 */
	private String getObjectIds() {
		String objectIds = null;
		AssociationSelectionDialog dialog = new AssociationSelectionDialog(getShell(), sourceForgeSite);
		if (Window.OK == dialog.open()) {
			String[] ids = dialog.getObjectIds();
			if (ids != null && ids.length>0) {
				StringBuffer idList = new StringBuffer();
				for (int i=0; i<ids.length; ++i) {
					if (i>0) {
						idList.append(",");
					}
					idList.append(ids[i]);
				}
				objectIds = idList.toString();
			}
		}
		return objectIds;
	}
	
	/**
	 * Both id fields must contain something other than whitespace. A field holding only "  " keeps
	 * OK disabled.
	 */
	private boolean canFinish() {
		if (targetText.getText().trim().length() > 0 && originText.getText().trim().length() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Before OK is pressed this returns only what was preset, or null.
	 */
	public String[] getTargetIds() {
		return targetIds;
	}

	public String[] getOriginIds() {
		return originIds;
	}

	public void setTargetIds(String[] targetIds) {
		this.targetIds = targetIds;
	}

	public void setOriginIds(String[] originIds) {
		this.originIds = originIds;
	}

	public String getComment() {
		return comment;
	}
}
