/*
 * Collects one set of metadata (description, version comment, status, lock flag and an optional
 * association ID and description) for uploading several files as documents at once.
 * createDialogArea builds the widgets, and the association group is built only when the
 * constructor flag is set, so associationText and associationDescriptionText stay null otherwise
 * and later code checks for that. createButton starts OK disabled, and a modify listener
 * re-enables it whenever canFinish passes. okPressed copies widget values into plain fields before
 * the dialog closes, so the getters carry the user's input only after OK.
 */
package com.galroto.ee.dialogs;

import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.ee.Messages;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.webclient.ServerConfiguration;

import java.io.File;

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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CreateMultipleDocumentsDialog extends GalroToTrayDialog {

	/**
	 * Names of the files to upload; they are shown read-only in the list and turned into File
	 * objects by getFiles, in the same order.
	 */
	private String[] fileNames;
	/**
	 * Decides whether the association group is built at all; when false, the association fields
	 * and their values stay null.
	 */
	private boolean canCreateDocumentWithAssociation;
	private SourceForgeSite sourceForgeSite;
	/**
	 * May be null, in which case no association is required and the association label shows its
	 * optional wording.
	 */
	private ServerConfiguration serverConfiguration;

	private Text descriptionText;
	private Combo statusCombo;
	private Button lockButton;
	private Text commentText;
	private Text associationText;
	private Text associationDescriptionText;

	private Button okButton;

	/**
	 * Filled only by okPressed, so these stay null or false if the dialog is cancelled.
	 */
	private String description;
	private String status;
	private boolean lock;
	private String comment;
	private String association;
	private String associationDescription;

	/**
	 * Height hint in pixels shared by the three multi-line text fields and the file list.
	 */
	private static final int DESCRIPTION_HEIGHT = 75;

	public CreateMultipleDocumentsDialog(Shell parent, String[] fileNames,
			boolean canCreateDocumentWithAssociation,
			SourceForgeSite sourceForgeSite,
			ServerConfiguration serverConfiguration) {
		super(parent);
		// Adds SWT.RESIZE to the inherited style so the user can enlarge the multi-line fields;
		// the style has to be set here, before the shell is created.
		int shellStyle = getShellStyle();
		setShellStyle(shellStyle | SWT.RESIZE);
		this.fileNames = fileNames;
		this.canCreateDocumentWithAssociation = canCreateDocumentWithAssociation;
		this.sourceForgeSite = sourceForgeSite;
		this.serverConfiguration = serverConfiguration;
	}

	protected Control createDialogArea(Composite parent) {
		getShell().setText(Messages.CreateMultipleDocumentsDialog_title);

		Composite area = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		area.setLayout(layout);
		area.setLayoutData(new GridData(GridData.FILL_BOTH));

		Group detailsGroup = new Group(area, SWT.NONE);
		detailsGroup.setText(Messages.CreateMultipleDocumentsDialog_documentDetails);
		GridLayout detailsGroupLayout = new GridLayout();
		detailsGroupLayout.numColumns = 3;
		detailsGroup.setLayout(detailsGroupLayout);
		detailsGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label descriptionLabel = new Label(detailsGroup, SWT.NONE);
		descriptionLabel.setText(Messages.CreateMultipleDocumentsDialog_description);
		GridData gridData = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		descriptionLabel.setLayoutData(gridData);

		descriptionText = new Text(detailsGroup, SWT.MULTI | SWT.WRAP
				| SWT.BORDER);
		// Span 2 puts the field across the two columns to the right of its label in the
		// three-column details grid.
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 2;
		gridData.heightHint = DESCRIPTION_HEIGHT;
		gridData.widthHint = 250;
		gridData.grabExcessHorizontalSpace = true;
		descriptionText.setLayoutData(gridData);

		Label commentLabel = new Label(detailsGroup, SWT.NONE);
		commentLabel.setText(Messages.CreateMultipleDocumentsDialog_versionComment);
		gridData = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		commentLabel.setLayoutData(gridData);

		commentText = new Text(detailsGroup, SWT.MULTI | SWT.WRAP | SWT.BORDER);
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 2;
		gridData.heightHint = DESCRIPTION_HEIGHT;
		gridData.widthHint = 250;
		gridData.grabExcessHorizontalSpace = true;
		commentText.setLayoutData(gridData);

		Label statusLabel = new Label(detailsGroup, SWT.NONE);
		statusLabel.setText(Messages.CreateMultipleDocumentsDialog_status);

		// READ_ONLY limits the choice to the two entries, and okPressed lowercases it, so
		// getStatus yields "draft" or "final".
		statusCombo = new Combo(detailsGroup, SWT.READ_ONLY);
		statusCombo.add("Draft");
		statusCombo.add("Final");
		statusCombo.setText("Draft");
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		statusCombo.setLayoutData(gridData);

		lockButton = new Button(detailsGroup, SWT.CHECK);
		lockButton.setText(Messages.CreateMultipleDocumentsDialog_lockDocument);
		gridData = new GridData();
		gridData.horizontalSpan = 3;
		lockButton.setLayoutData(gridData);

		if (canCreateDocumentWithAssociation) {
			Group associationGroup = new Group(area, SWT.NONE);
			associationGroup.setText(Messages.CreateMultipleDocumentsDialog_association);
			GridLayout associationGroupLayout = new GridLayout();
			associationGroupLayout.numColumns = 3;
			associationGroup.setLayout(associationGroupLayout);
			associationGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

			Label associationLabel = new Label(associationGroup, SWT.NONE);
			// The label wording follows the same rules that canFinish enforces, and an
			// artifact-specific message is used when the allowed type is "Tracker Artifact".
			if (serverConfiguration != null
					&& serverConfiguration.requireAssociationOnDocumentCreate()) {
				if (serverConfiguration
						.getAllowedAssociationTypeOnDocumentCreate() != null
						&& serverConfiguration
								.getAllowedAssociationTypeOnDocumentCreate()
								.equals("Tracker Artifact")) { //$NON-NLS-1$
					associationLabel.setText(Messages.CreateMultipleDocumentsDialog_artifactIdRequired);
				} else {
					associationLabel.setText(Messages.CreateMultipleDocumentsDialog_associationIdRequired);
				}
			} else {
				associationLabel.setText(Messages.CreateMultipleDocumentsDialog_associationId);
			}

			associationText = new Text(associationGroup, SWT.BORDER);
			gridData = new GridData();
			gridData.widthHint = 100;
			associationText.setLayoutData(gridData);

			Button associationBrowseButton = new Button(associationGroup,
					SWT.PUSH);
			associationBrowseButton.setText(Messages.CreateMultipleDocumentsDialog_browse);
			associationBrowseButton
					.addSelectionListener(new SelectionAdapter() {
						public void widgetSelected(SelectionEvent event) {
							// Only the first selected object ID is used; a cancelled dialog or a
							// null ID leaves the field unchanged. Setting the text fires the
							// modify listener, so the OK state is checked again.
							AssociationSelectionDialog associationSelectionDialog = new AssociationSelectionDialog(
									getShell(), sourceForgeSite);
							if (associationSelectionDialog.open() == Window.OK) {
								String associationId = associationSelectionDialog
										.getFirstObjectId();
								if (associationId != null) {
									associationText.setText(associationId);
								}
							}
						}
					});

			Label associationDescriptionLabel = new Label(associationGroup,
					SWT.NONE);
			associationDescriptionLabel.setText(Messages.CreateMultipleDocumentsDialog_associationDescription);

			associationDescriptionText = new Text(associationGroup, SWT.MULTI
					| SWT.WRAP | SWT.BORDER);
			gridData = new GridData(GridData.FILL_BOTH);
			gridData.horizontalSpan = 2;
			gridData.heightHint = DESCRIPTION_HEIGHT;
			gridData.widthHint = 250;
			gridData.grabExcessHorizontalSpace = true;
			associationDescriptionText.setLayoutData(gridData);
		}

		Group documentGroup = new Group(area, SWT.NONE);
		documentGroup.setText(Messages.CreateMultipleDocumentsDialog_uploadFiles);
		GridLayout documentGroupLayout = new GridLayout();
		documentGroupLayout.numColumns = 1;
		documentGroup.setLayout(documentGroupLayout);
		documentGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

		org.eclipse.swt.widgets.List filesList = new org.eclipse.swt.widgets.List(
				documentGroup, SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 2;
		gridData.heightHint = DESCRIPTION_HEIGHT;
		gridData.widthHint = 250;
		gridData.grabExcessHorizontalSpace = true;
		filesList.setLayoutData(gridData);
		for (String fileName : fileNames) {
			filesList.add(fileName);
		}

		// Attached only to the description and association fields, because those are the only
		// inputs canFinish reads; it relies on okButton, which already exists by the time the user
		// types.
		ModifyListener modifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				// Enable the button if there is data
				okButton.setEnabled(canFinish());
			}
		};

		descriptionText.addModifyListener(modifyListener);
		if (associationText != null) {
			associationText.addModifyListener(modifyListener);
		}

		// Selecting everything on focus means typing replaces the old contents. On focus loss the
		// text is set to its own value, which also fires the modify listener on fields that have
		// one.
		FocusListener selectAllListener = new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				((Text) e.getSource()).selectAll();
			}

			public void focusLost(FocusEvent e) {
				((Text) e.getSource()).setText(((Text) e.getSource()).getText());
			}
		};

		descriptionText.addFocusListener(selectAllListener);
		commentText.addFocusListener(selectAllListener);
		if (associationText != null) {
			associationText.addFocusListener(selectAllListener);
		}
		if (associationDescriptionText != null) {
			associationDescriptionText.addFocusListener(selectAllListener);
		}

		// Focus starts on the description, the one field that is always required.
		descriptionText.setFocus();

		return area;
	}

	protected void okPressed() {
		// Description and association are trimmed, but the version comment is kept exactly as
		// typed.
		description = descriptionText.getText().trim();
		status = statusCombo.getText().toLowerCase();
		lock = lockButton.getSelection();
		comment = commentText.getText();
		// An empty or blank association field leaves association null, as does a dialog without
		// the association group.
		if (associationText != null
				&& associationText.getText().trim().length() > 0) {
			association = associationText.getText().trim();
		}
		if (associationDescriptionText != null) {
			associationDescription = associationDescriptionText.getText()
					.trim();
		}
		// The parent call closes the dialog and disposes the widgets, so every value must be read
		// before it.
		super.okPressed();
	}

	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		// JFace builds the dialog area before the button bar, so this runs after the listeners
		// exist. OK starts disabled because the description is empty at first.
		if (id == IDialogConstants.OK_ID) {
			okButton = button;
			okButton.setEnabled(false);
		}
		return button;
	}

	/**
	 * Returns false for a blank description. When the server requires an association, it also
	 * returns false for a blank association, and for an ID not starting with "artf" when only
	 * "Tracker Artifact" is allowed. For example, " artf42 " passes after trimming, while "42"
	 * fails.
	 */
	private boolean canFinish() {
		if (descriptionText.getText().trim().length() == 0) {
			return false;
		}
		// The association rules apply only when the field exists and a configuration is present
		// that demands it; otherwise any association, including none, is accepted.
		if (associationText != null && serverConfiguration != null
				&& serverConfiguration.requireAssociationOnDocumentCreate()) {
			if (associationText.getText().trim().length() == 0) {
				return false;
			}

			// Check if we also need to confirm that the association ID is in the correct format
			if (serverConfiguration.getAllowedAssociationTypeOnDocumentCreate() != null
					&& serverConfiguration
							.getAllowedAssociationTypeOnDocumentCreate()
							.equals("Tracker Artifact") //$NON-NLS-1$
					&& !associationText.getText().trim().startsWith("artf")) //$NON-NLS-1$
			{
				return false;
			}
		}
		return true;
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

	public String getComment() {
		return comment;
	}

	/**
	 * Builds new File objects on every call, one for each name and in the same order; relative
	 * names resolve as java.io.File resolves them.
	 */
	public File[] getFiles() {
		File[] files = new File[fileNames.length];
		for (int i = 0; i < fileNames.length; i++) {
			files[i] = new File(fileNames[i]);
		}
		return files;
	}

	/**
	 * Null when the field was blank, the group was not shown or the dialog was cancelled.
	 */
	public String getAssociation() {
		return association;
	}

	public String getAssociationDescription() {
		return associationDescription;
	}

}
