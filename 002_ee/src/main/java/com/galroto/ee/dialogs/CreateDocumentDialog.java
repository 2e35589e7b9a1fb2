/*
 * Shows a resizable SWT dialog that collects the details for creating a new document or, when
 * given a DocumentFileSite, for updating an existing one. The dialog has three sections: details,
 * content source (a local file or directory, or a URL), and an optional association. The content
 * source is picked with a pair of radio buttons. createDialogArea builds the widgets and attaches
 * listeners. These listeners keep the name field in step with the chosen source and re-run
 * canFinish to enable or disable OK. okPressed validates the input and copies widget values into
 * plain fields, which callers read through the getters after the dialog closes. setFileName and
 * setLock must be called before the dialog opens, because createDialogArea reads them only while
 * building the widgets.
 */
package com.galroto.ee.dialogs;

import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.ee.DocumentFileSite;
import com.galroto.ee.Messages;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.webclient.ServerConfiguration;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CreateDocumentDialog extends GalroToTrayDialog {

	/**
	 * Set only by the update constructor. When non-null it switches the dialog into update mode: a
	 * different title, prefilled name, description and status, a single browse button, no
	 * directory picker, and looser OK rules.
	 */
	private DocumentFileSite documentFileSite;
	/**
	 * Preset through setFileName and read only in createDialogArea, where it prefills the file
	 * field and the document name.
	 */
	private String fileName;

	private Text nameText;
	private Button useFileButton;
	private Text descriptionText;
	private Combo statusCombo;
	private Button lockButton;
	private Button fileButton;
	private Text fileText;
	private Button selectButton;
	private Button directorySelectButton;
	private Button urlButton;
	private Text urlText;
	private Text commentText;
	private Text associationText;
	private Text associationDescriptionText;
	private Button okButton;

	/**
	 * Result fields filled by okPressed and left at their defaults if the dialog is cancelled;
	 * lock also supplies the initial checkbox state.
	 */
	private String documentName;
	private String description;
	private String status;
	private boolean lock;
	private File file;
	private URL url;
	private String comment;
	private String association;
	private String associationDescription;

	private boolean canCreateDocumentWithAssociation;
	private SourceForgeSite sourceForgeSite;
    private ServerConfiguration serverConfiguration;
	
	/**
	 * Height hint in pixels shared by the description, version comment and association description
	 * boxes.
	 */
	private static final int DESCRIPTION_HEIGHT = 75;

	/**
	 * Create-mode constructor; the association group is built only when the flag is true, and a
	 * null serverConfiguration means no association is ever required.
	 */
	public CreateDocumentDialog(Shell parentShell,
			boolean canCreateDocumentWithAssociation,
            SourceForgeSite sourceForgeSite,
            ServerConfiguration serverConfiguration) {
		super(parentShell);
		this.canCreateDocumentWithAssociation = canCreateDocumentWithAssociation;
		this.sourceForgeSite = sourceForgeSite;
        this.serverConfiguration = serverConfiguration;
		
		// ORs in RESIZE so the style flags inherited from the parent dialog are kept.
		int shellStyle = getShellStyle();
		setShellStyle(shellStyle | SWT.RESIZE);
	}

	/**
	 * Update-mode constructor; it chains with association disabled and a null site and
	 * configuration, so the association group never appears and canFinish skips the association
	 * rules.
	 */
	public CreateDocumentDialog(Shell parentShell, DocumentFileSite documentFileSite) {
		this(parentShell, false, null, null);
		this.documentFileSite = documentFileSite;
	}
	
	protected Control createDialogArea(Composite parent) {
		if (documentFileSite == null) {
			getShell().setText(Messages.CreateDocumentDialog_createTitle);
		} else {
			getShell().setText(Messages.CreateDocumentDialog_updateTitle);
		}
		
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Group detailsGroup = new Group(composite, SWT.NONE);
		detailsGroup.setText(Messages.CreateDocumentDialog_documentDetails);
		GridLayout detailsLayout = new GridLayout();
		detailsLayout.numColumns = 3;
		detailsGroup.setLayout(detailsLayout);
		detailsGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

		// first row
		Label nameLabel = new Label(detailsGroup, SWT.NONE);
		nameLabel.setText(Messages.CreateDocumentDialog_documentName);
		nameText = new Text(detailsGroup, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 250;
		nameText.setLayoutData(data);
		useFileButton = new Button(detailsGroup, SWT.CHECK);
		useFileButton.setText(Messages.CreateDocumentDialog_useFileName);
		// In update mode the use-file-name box is ticked only when the stored filename equals the
		// document name exactly; e.g. name "spec.pdf" with filename "spec.pdf" locks the name,
		// while a URL document with a null filename leaves it editable.
		if (documentFileSite != null) {
			nameText.setText(documentFileSite.getDocument().getName());

			String fileName = documentFileSite.getDocument().getFilename();
			if (fileName == null ||
					!fileName.equals(documentFileSite.getDocument().getName())) {
				nameText.setEnabled(true);
				useFileButton.setSelection(false);
			} else {
				nameText.setEnabled(false);
				useFileButton.setSelection(true);
			}
		} else {
			nameText.setEnabled(false);
			useFileButton.setSelection(true);
		}
		// Toggling only enables or disables the name field; the name is recomputed on the next
		// file or URL edit, or in okPressed.
		useFileButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				nameText.setEnabled(!useFileButton.getSelection());
				
				if (!useFileButton.getSelection()) {
					nameText.setFocus();
				}
			}
		});

		// second row
		Label descriptionLabel = new Label(detailsGroup, SWT.NONE);
		descriptionLabel.setText(Messages.CreateDocumentDialog_description);
		data = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		descriptionLabel.setLayoutData(data);
		descriptionText = new Text(detailsGroup, SWT.MULTI | SWT.BORDER | SWT.WRAP);
		data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 2;
		data.heightHint = DESCRIPTION_HEIGHT;
		data.widthHint = 250;
		data.grabExcessHorizontalSpace = true;
		descriptionText.setLayoutData(data);
		if (documentFileSite != null) {
			descriptionText.setText(documentFileSite.getDocument().getDescription());
		}
		
		// third row
		Label statusLabel = new Label(detailsGroup, SWT.NONE);
		statusLabel.setText(Messages.CreateDocumentDialog_status);
		// Read-only, so only listed values can be chosen; "Review" is offered only when an
		// existing document is already in review.
		statusCombo = new Combo(detailsGroup, SWT.READ_ONLY);
		statusCombo.add("Draft"); //$NON-NLS-1$
		statusCombo.add("Final"); //$NON-NLS-1$
		if (documentFileSite == null) {
			statusCombo.setText("Draft"); //$NON-NLS-1$
		} else {
			// Compared case-insensitively; the existing document's status must be non-null here.
			if (documentFileSite.getDocument().getStatus().equalsIgnoreCase("review")) { //$NON-NLS-1$
				statusCombo.add("Review"); //$NON-NLS-1$
				statusCombo.setText("Review"); //$NON-NLS-1$
			} else if (documentFileSite.getDocument().getStatus().equalsIgnoreCase(Messages.CreateDocumentDialog_13)) {
				statusCombo.setText("Final"); //$NON-NLS-1$
			} else {
				statusCombo.setText("Draft"); //$NON-NLS-1$
			}
		}
		data = new GridData();
		data.horizontalSpan = 2;
		statusCombo.setLayoutData(data);
		
		// fourth row
		lockButton = new Button(detailsGroup, SWT.CHECK);
		lockButton.setText(Messages.CreateDocumentDialog_lockDocument);
		data = new GridData();
		data.horizontalSpan = 3;
		lockButton.setLayoutData(data);
		// Reflects any value passed to setLock before the dialog opened.
		lockButton.setSelection(lock);
		
		Group documentGroup = new Group(composite, SWT.NONE);
		documentGroup.setText(Messages.CreateDocumentDialog_document);
		GridLayout documentLayout = new GridLayout();
		documentLayout.numColumns = 4;
		documentGroup.setLayout(documentLayout);
		documentGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// first row
		fileButton = new Button(documentGroup, SWT.RADIO);
		fileButton.setText(Messages.CreateDocumentDialog_uploadFromFileOrDirectory);
		fileText = new Text(documentGroup, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 250;
		fileText.setLayoutData(data);
		// Prefill from setFileName; setDocumentName takes the last path component, e.g.
		// "/home/u/plan.txt" gives the name "plan.txt".
		if (fileName != null) {
			fileText.setText(fileName);
			setDocumentName(fileText);
		}
		selectButton = new Button(documentGroup, SWT.PUSH);
		if (documentFileSite == null) {
			selectButton.setText(Messages.CreateDocumentDialog_browseFiles);
		} else {
			selectButton.setText(Messages.CreateDocumentDialog_browse);
		}
		selectButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// A chosen file is converted to OS path form and enables the version comment; the
				// directory picker below does not enable the comment.
				FileDialog d = new FileDialog(getShell(), SWT.OPEN | SWT.PRIMARY_MODAL);
				d.setText(Messages.CreateDocumentDialog_uploadFile);
				String file = d.open();
				if (file != null) {
					IPath path = new Path(file);
					fileText.setText(path.toOSString());
					commentText.setEnabled(true);
				}
			}
		});
		// Directory upload exists only in create mode; update mode adds an empty label so the
		// four-column grid rows still line up.
		if (documentFileSite == null) {
			directorySelectButton = new Button(documentGroup, SWT.PUSH);
			directorySelectButton.setText(Messages.CreateDocumentDialog_browseDirectories);
			directorySelectButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					DirectoryDialog d = new DirectoryDialog(getShell(), SWT.OPEN | SWT.PRIMARY_MODAL);
					d.setText(Messages.CreateDocumentDialog_uploadDirectory);
					String directory = d.open();
					if (directory != null) {
						IPath path = new Path(directory);
						fileText.setText(path.toOSString());
					}
				}
			});
		} else {
			// consume extra column
			new Label(documentGroup, SWT.NONE);
		}
		
		// second row
		urlButton = new Button(documentGroup, SWT.RADIO);
		urlButton.setText(Messages.CreateDocumentDialog_enterUrl);
		urlText = new Text(documentGroup, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 250;
		data.horizontalSpan = 3;
		urlText.setLayoutData(data);
		// An existing document with no filename is URL-based, so it opens with the URL radio
		// selected and the file controls disabled; every other case starts on the file radio.
		if (documentFileSite != null &&
				documentFileSite.getDocument().getFilename() == null) {
			urlButton.setSelection(true);
			urlText.setText(documentFileSite.getDocumentUrl());
			fileText.setEnabled(false);
			selectButton.setEnabled(false);
			if (directorySelectButton != null) {
				directorySelectButton.setEnabled(false);
			}
		} else {
			fileButton.setSelection(true);
			urlText.setEnabled(false);
		}
		
		// third row
		Label commentLabel = new Label(documentGroup, SWT.NONE);
		commentLabel.setText(Messages.CreateDocumentDialog_versionComment);
		data = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		commentLabel.setLayoutData(data);
		commentText = new Text(documentGroup, SWT.MULTI | SWT.BORDER | SWT.WRAP);
		data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 3;
		data.heightHint = DESCRIPTION_HEIGHT;
		data.widthHint = 250;
		data.grabExcessHorizontalSpace = true;
		commentText.setLayoutData(data);
		// Starts disabled; it is enabled by browsing to a file or by switching radios while the
		// selected field holds text.
		commentText.setEnabled(false);
		
		if (canCreateDocumentWithAssociation) {
			Group associationGroup = new Group(composite, SWT.NONE);
			associationGroup.setText(Messages.CreateDocumentDialog_association); 
			GridLayout associationLayout = new GridLayout();
			associationLayout.numColumns = 3;
			associationGroup.setLayout(associationLayout);
			associationGroup.setLayoutData(new GridData(GridData.FILL_BOTH)); 
			
			// first row
			Label artifactLabel = new Label(associationGroup, SWT.NONE);
			// The label marks the association as required when the server configuration demands
			// it; the "Tracker Artifact" wording matches the "artf" prefix check in canFinish.
			if (serverConfiguration != null &&
			        serverConfiguration.requireAssociationOnDocumentCreate()) {
			    if (serverConfiguration.getAllowedAssociationTypeOnDocumentCreate() != null &&
			            serverConfiguration.getAllowedAssociationTypeOnDocumentCreate().equals("Tracker Artifact")) {  //$NON-NLS-1$
			        artifactLabel.setText(Messages.CreateDocumentDialog_artifactIdRequired); 
			    } else {
			        artifactLabel.setText(Messages.CreateDocumentDialog_associationIdRequired);
			    }
			} else {
			    artifactLabel.setText(Messages.CreateDocumentDialog_associationId);
			}
			associationText = new Text(associationGroup, SWT.BORDER);
			data = new GridData();
			data.widthHint = 100;
			associationText.setLayoutData(data);
			Button associationBrowseButton = new Button(associationGroup, SWT.PUSH);
			associationBrowseButton.setText(Messages.CreateDocumentDialog_browse); 
			associationBrowseButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Only the first selected id is used; cancelling or a null id leaves the field
					// unchanged.
					AssociationSelectionDialog dialog = new AssociationSelectionDialog(getShell(), sourceForgeSite);
					if (dialog.open() == Window.OK) {
						String associationId = dialog.getFirstObjectId();
						if (associationId != null) {
							associationText.setText(associationId);
						}
					}
				}
			});
			
			// second row
			Label associationDescriptionLabel = new Label(associationGroup, SWT.NONE);
			associationDescriptionLabel.setText(Messages.CreateDocumentDialog_associationDescription); 
			associationDescriptionText = new Text(associationGroup, SWT.MULTI | SWT.BORDER
			        | SWT.WRAP);
			data = new GridData(GridData.FILL_BOTH);
			data.horizontalSpan = 2;
			data.heightHint = DESCRIPTION_HEIGHT;
			data.widthHint = 250;
			data.grabExcessHorizontalSpace = true;
			associationDescriptionText.setLayoutData(data);
		}
		
		// Listeners are attached only after all the initial setText calls. JFace creates okButton
		// in the button bar after createDialogArea returns, so an earlier event would reach a null
		// okButton. Edits to the file or URL field rewrite the name while use-file-name is ticked.
		ModifyListener modifyListener = new ModifyListener() { 
			public void modifyText(ModifyEvent e) {
				if (e.getSource() == fileText || e.getSource() == urlText) {
					if (useFileButton.getSelection()) {
						setDocumentName((Text)e.getSource());
					}
				}
				
				okButton.setEnabled(canFinish());
			}
		};
		nameText.addModifyListener(modifyListener);
		descriptionText.addModifyListener(modifyListener);
		fileText.addModifyListener(modifyListener);
		urlText.addModifyListener(modifyListener);
		// The association field exists only when the association group was built.
		if (associationText != null) {
		    associationText.addModifyListener(modifyListener);
		}
		
		// Reads the current state of both radios instead of relying on the event source, so the
		// outcome is the same whichever radio fires. The name is recomputed only in create mode,
		// so switching radios in update mode keeps the existing name.
		SelectionListener selectionListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				okButton.setEnabled(canFinish());

				if (fileButton.getSelection()) {
					commentText.setEnabled(fileText.getText().trim().length() > 0);
					fileText.setEnabled(true);
					selectButton.setEnabled(true);
					if (directorySelectButton != null) {
						directorySelectButton.setEnabled(true);
					}
					urlText.setEnabled(false);
					if (useFileButton.getSelection()) {
						if (documentFileSite == null) {
							setDocumentName(fileText);
						}
					}
					
					// Focus moves only when the clicked radio is itself the source, not when the
					// other radio reports its deselection.
					if (e.getSource() == fileButton) {
						fileText.setFocus();
					}
				}
				if (urlButton.getSelection()) {
					commentText.setEnabled(urlText.getText().trim().length() > 0);
					fileText.setEnabled(false);
					selectButton.setEnabled(false);
					if (directorySelectButton != null) {
						directorySelectButton.setEnabled(false);
					}
					urlText.setEnabled(true);
					if (useFileButton.getSelection()) {
						if (documentFileSite == null) {
							setDocumentName(urlText);
						}
					}
					
					if (e.getSource() == urlButton) {
						urlText.setFocus();
					}
				}
			}
		};
		fileButton.addSelectionListener(selectionListener);
		urlButton.addSelectionListener(selectionListener);
		
		// add focus listener so all input in text boxes gets selected
		FocusListener focusListener = new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				((Text)e.getSource()).selectAll();
			}
			
			public void focusLost(FocusEvent e) {
			}
		};
		nameText.addFocusListener(focusListener);
		descriptionText.addFocusListener(focusListener);
		fileText.addFocusListener(focusListener);
		urlText.addFocusListener(focusListener);
		commentText.addFocusListener(focusListener);
		if (associationText != null) {
			associationText.addFocusListener(focusListener);
		}
		if (associationDescriptionText != null) {
			associationDescriptionText.addFocusListener(focusListener);
		}
		
		// Update mode usually means new content, so focus goes to the upload field; create mode
		// starts at the description because the name follows the file.
		if (documentFileSite != null) {
			// be convenient, put focus on upload field
			fileText.setFocus();
		} else {
			// be convenient, put focus on description field
			descriptionText.setFocus();
		}
		
		return composite;
	}
	
	/**
	 * Copies widget values into the result fields and validates them. On an invalid URL, a missing
	 * file or a declined directory prompt it returns without calling super, so the dialog stays
	 * open with some fields already updated.
	 */
	protected void okPressed() {
		documentName = nameText.getText().trim();
		description = descriptionText.getText().trim();
		// Stored in lower case, e.g. "Final" becomes "final".
		status = statusCombo.getText().toLowerCase();
		lock = lockButton.getSelection();
		// The comment is kept untrimmed, unlike the other text values.
		comment = commentText.getText();
		// A blank association leaves the field at its previous value, null on first use.
		if (associationText != null &&
				associationText.getText().trim().length() > 0) {
			association = associationText.getText().trim();
		}
		if (associationDescriptionText != null) {
			associationDescription = associationDescriptionText.getText().trim();
		}
		// Blank URL text always yields null; otherwise the URL is parsed only when the URL radio
		// is selected.
		if (urlText.getText().trim().length() == 0) {
			url = null;
		} else if (urlButton.getSelection()) {
			try {
				url = new URL(urlText.getText().trim());
			} catch (MalformedURLException e) {
				MessageDialog.openError(getShell(), Messages.CreateDocumentDialog_createTitle,
						Messages.CreateDocumentDialog_invalidUrl);
				return;
			}
		}
		// The file is null when the field is blank or the URL radio is selected; otherwise it must
		// exist, and a directory needs the user's confirmation.
		if (fileText.getText().trim().length() == 0 || !fileButton.getSelection()) {
			file = null;
		} else {
			file = new File(fileText.getText().trim());	
			if (!file.exists()) {
				MessageDialog.openError(getShell(), Messages.CreateDocumentDialog_createTitle,
						Messages.CreateDocumentDialog_fileDoesNotExist);
				return;
			}
			if (file.isDirectory()) {
				if (!MessageDialog.openQuestion(getShell(), Messages.CreateDocumentDialog_createTitle,
						Messages.CreateDocumentDialog_directorySelected)) {
					return;
				}
			}
		}

		// With use-file-name ticked the final name comes from the file, e.g. "/tmp/report.doc"
		// gives "report.doc"; in update mode with no new file the stored filename is used instead.
		if (useFileButton.getSelection()) {
			if (file != null) {
				documentName = file.getName();
			} else if (documentFileSite != null) {
				documentName = documentFileSite.getDocument().getFilename();
			}
		}

		// Reached only after all checks pass; super closes the dialog with the OK return code.
		super.okPressed();
	}
	
	/**
	 * Captures the OK button so the listeners can toggle it. It starts disabled in create mode and
	 * in update mode when the document URL is null, and stays so until canFinish passes.
	 */
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		if (id == IDialogConstants.OK_ID) {
			okButton = button;
			// initial state is disabled
			if (documentFileSite == null ||
					documentFileSite.getDocumentUrl() == null) {
				okButton.setEnabled(false);
			}
		}
		return button;
	}
	
	/**
	 * Derives the document name from the given source field and writes it into the name field; a
	 * text other than fileText or urlText changes nothing.
	 */
	private void setDocumentName(Text text) {
		if (text == fileText) {
			if (fileText.getText().trim().length() == 0) {
				nameText.setText(""); //$NON-NLS-1$
			} else {
				File file = new File(fileText.getText().trim());
				nameText.setText(file.getName());
			}
		}
		if (text == urlText) {
			if (urlText.getText().trim().length() == 0 ||
					urlText.getText().trim().equals("/")) { //$NON-NLS-1$
				nameText.setText(""); //$NON-NLS-1$
			} else {
				String url = urlText.getText().trim();
				if (url.endsWith("/")) { //$NON-NLS-1$
					url = url.substring(0, url.length() - 1);
				}
				String[] segments = urlText.getText().trim().split("/"); //$NON-NLS-1$
				if (segments.length > 1) {
					nameText.setText(segments[segments.length - 1]);
				}
			}
		}
	}
	
	/**
	 * Name and description must be non-blank. In create mode the selected source field must also
	 * be non-blank; update mode accepts an empty source so the existing content is kept.
	 */
	private boolean canFinish() {
		if (nameText.getText().trim().length() == 0) {
			return false;
		}
		if (descriptionText.getText().trim().length() == 0) {
			return false;
		}
		if (documentFileSite == null) {
			if (fileButton.getSelection()) {
				if (fileText.getText().trim().length() == 0) {
					return false;
				}
			}
			if (urlButton.getSelection()) {
				if (urlText.getText().trim().length() == 0) {
					return false;
				}
			}
		}
		// Association rules apply only when the association field exists and the configuration
		// requires one. With the "Tracker Artifact" type the id must start with "artf", e.g.
		// "artf1234" passes and "1234" fails.
		if (associationText != null && serverConfiguration != null &&
		        serverConfiguration.requireAssociationOnDocumentCreate()) {
		    if (associationText.getText().trim().length() == 0) {
		        return false;
		    }
		    
		    if (serverConfiguration.getAllowedAssociationTypeOnDocumentCreate() != null &&
		            serverConfiguration.getAllowedAssociationTypeOnDocumentCreate().equals("Tracker Artifact")) { //$NON-NLS-1$
		        if (!associationText.getText().trim().startsWith("artf")) { //$NON-NLS-1$
		            return false;
		        }
		    }
		}
		
		return true;
	}

	/**
	 * These getters return values captured by okPressed and hold their defaults after a cancel.
	 */
	public String getDocumentName() {
		return documentName;
	}

	public String getDescription() {
		return description;
	}

	public String getStatus() {
		return status;
	}

    public boolean isLock() {
		return lock;
	}

	public File getFile() {
		return file;
	}

	public URL getUrl() {
		return url;
	}

	public String getComment() {
		return comment;
	}

	/**
	 * Must be called before the dialog opens to have any effect.
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Sets the initial lock checkbox; after OK, isLock returns the checkbox state instead.
	 */
	public void setLock(boolean lock) {
		this.lock = lock;
	}

	/**
	 * Null when the field was blank or the association group was not shown.
	 */
	public String getAssociation() {
		return association;
	}

	/**
	 * Null when the association group was not shown, and an empty string when it was left blank.
	 */
	public String getAssociationDescription() {
		return associationDescription;
	}
}
