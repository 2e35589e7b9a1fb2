/*
 * Builds the main page of a document wizard: an SWT form for a document's name, description,
 * status, lock options, content source (local files or directories, or a URL), version comment and
 * association. createControl lays out the widgets and fills them from the wizard's document and
 * arguments through populateExistingValues. Listeners are wired only after that fill, so the
 * initial values trigger no handlers. Every user change funnels into updateDocumentButtons, which
 * recomputes enabled states and page completion through canFinish, and often into setDocumentName,
 * which derives the name from the first file or from the URL's last segment. When the wizard
 * finishes, applyValues validates the input and copies it into the wizard arguments and the
 * Document.
 */
package com.galroto.ee.wizard;

import com.galroto.ee.DocumentFileSite;
import com.galroto.ee.Messages;
import com.galroto.ee.dialogs.AssociationSelectionDialog;
import com.galroto.ee.model.Document;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.webclient.ServerConfiguration;
import com.galroto.ee.wizard.DocumentWizard.DocumentWizardArguments;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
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
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Reads its context (new or existing document, server configuration, initial file paths) from the
 * owning DocumentWizard through getDocumentWizard.
 */
public class DocumentWizardMainPage extends WizardPage {
    /**
     * Height hint in pixels shared by the three multi-line text areas.
     */
    private static final int DESCRIPTION_HEIGHT = 70;
  
    private Text nameText;
    private Button useFileButton;
    private Text descriptionText;
    private Combo statusCombo;
    private Button lockButton;
    private Button fileButton;
    private List filesList;
    private Button selectButton;
    /**
     * Created only when a new document is being made, so it stays null while editing and every use
     * checks for null.
     */
    private Button directorySelectButton;
    private Button removeSelectedButton;
    private Button urlButton;
    private Text urlText;
    private Text commentText;
    /**
     * Holds the association id, which canFinish checks against the server's association
     * requirement.
     */
    private Text associationText;
    private Text associationDescriptionText;
    private Button forceUnlockButton;
    private Button preventDownloadButton;

    public static final String PAGE_NAME = "mainPage";
    
    protected DocumentWizardMainPage() {
        super(PAGE_NAME);
        setTitle(Messages.DocumentWizardMainPage_title);
        setDescription(Messages.DocumentWizardMainPage_description);
    }

    /**
     * {@inheritDoc}
     */
    public void createControl(Composite parent) {
        // These are final locals so the anonymous listeners below can capture them;
        // isCreatingDocument is read once, so the layout choices made from it stay fixed for the
        // page's life.
        final DocumentWizard dWiz = getDocumentWizard();
        final DocumentWizardArguments wArgs = dWiz.getArguments();
        final ServerConfiguration sCfg = dWiz.getServerConfiguration();
        final boolean isCreatingDocument = dWiz.isNewDocument();
        
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Group detailsGroup = new Group(composite, SWT.NONE);
        detailsGroup.setText(Messages.CreateDocumentDialog_documentDetails);

        GridLayout detailsLayout = new GridLayout();
        detailsLayout.numColumns = 3;
        detailsGroup.setLayout(detailsLayout);
        detailsGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label nameLabel = new Label(detailsGroup, SWT.NONE);
        nameLabel.setText(Messages.CreateDocumentDialog_documentName);
        nameText = new Text(detailsGroup, SWT.BORDER);
        GridData data = new GridData(SWT.FILL, SWT.NONE, true, false);
        data.widthHint = 250;
        nameText.setLayoutData(data);

        // When checked, the name field is disabled and setDocumentName overwrites it with a name
        // derived from the chosen file or URL.
        useFileButton = new Button(detailsGroup, SWT.CHECK);
        useFileButton.setText(Messages.CreateDocumentDialog_useFileName);

        Label descriptionLabel = new Label(detailsGroup, SWT.NONE);
        descriptionLabel.setText(Messages.CreateDocumentDialog_description);
        data = new GridData(GridData.VERTICAL_ALIGN_CENTER);
        descriptionLabel.setLayoutData(data);
        descriptionText = new Text(detailsGroup, SWT.BORDER | SWT.MULTI
                | SWT.WRAP);
        data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.horizontalSpan = 2;
        data.heightHint = DESCRIPTION_HEIGHT;
        data.widthHint = 250;
        descriptionText.setLayoutData(data);

        Label statusLabel = new Label(detailsGroup, SWT.NONE);
        statusLabel.setText(Messages.CreateDocumentDialog_status);
        statusCombo = new Combo(detailsGroup, SWT.READ_ONLY);
        data = new GridData();
        data.horizontalSpan = 2;
        statusCombo.setLayoutData(data);

        // The lock checkbox spans all three columns; the two option checkboxes below depend on it
        // and are enabled only while it is checked.
        lockButton = new Button(detailsGroup, SWT.CHECK);
        lockButton.setText(Messages.CreateDocumentDialog_lockDocument);
        data = new GridData();
        data.horizontalSpan = 3;
        lockButton.setLayoutData(data);

        // An empty label fills the first grid column so the checkbox sits indented under the lock
        // checkbox, in columns two and three.
        new Label(detailsGroup, SWT.NONE);
        forceUnlockButton = new Button(detailsGroup, SWT.CHECK);
        forceUnlockButton.setText("Allow document admins unlock");
        data = new GridData();
        data.horizontalSpan = 2;
        forceUnlockButton.setLayoutData(data);

        new Label(detailsGroup, SWT.NONE);
        preventDownloadButton = new Button(detailsGroup, SWT.CHECK);
        preventDownloadButton.setText("Prevent other users from downloading");
        data = new GridData();
        data.horizontalSpan = 2;
        preventDownloadButton.setLayoutData(data);

        Group documentGroup = new Group(composite, SWT.NONE);
        documentGroup.setText(Messages.CreateDocumentDialog_document);
        GridLayout documentLayout = new GridLayout(3, false);
        documentGroup.setLayout(documentLayout);
        documentGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // The two radio buttons choose the content source; updateDocumentButtons enables either
        // the file controls or the URL field, depending on which one is selected.
        fileButton = new Button(documentGroup, SWT.RADIO);
        fileButton.setText(Messages.CreateDocumentDialog_uploadFromFileOrDirectory);

        filesList = new List(documentGroup, SWT.READ_ONLY | SWT.MULTI
                | SWT.H_SCROLL | SWT.V_SCROLL);
        data = new GridData(SWT.FILL, SWT.NONE, true, false);
        data.heightHint = 70;
        data.widthHint = 250;
        filesList.setLayoutData(data);
        // Changing which list entries are selected only affects whether the remove button is
        // enabled.
        filesList.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                updateDocumentButtons();
            }
        });
      
        Composite fileActionsComposite = new Composite(documentGroup, SWT.NONE);
        
        data = new GridData(SWT.FILL, SWT.NONE, false, false);
        fileActionsComposite.setLayoutData(data);
        fileActionsComposite.setLayout(new GridLayout());

        selectButton = new Button(fileActionsComposite, SWT.PUSH);
        selectButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        selectButton.setText(Messages.CreateDocumentDialog_browseFiles);
        selectButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Multi-selection is offered only for new documents; an existing document takes at
                // most one replacement file.
                int style = SWT.PRIMARY_MODAL | SWT.OPEN;
                if (isCreatingDocument) {
                    style |= SWT.MULTI;
                }
                FileDialog d = new FileDialog(getShell(), style);
                d.setText(Messages.CreateDocumentDialog_uploadFile);
                String file = d.open();
                // open returns null on cancel. getFileNames gives bare names relative to
                // getFilterPath, so each is appended to that directory to build a full OS path;
                // e.g. filter path /home/u/docs with names a.txt and b.txt adds /home/u/docs/a.txt
                // and /home/u/docs/b.txt.
                if (file != null) {
                    String[] fileNames = d.getFileNames();
                    IPath filterPath = new Path(d.getFilterPath());
                    for (String f : fileNames) {
                        IPath path = filterPath.append(f);
                        filesList.add(path.toOSString());
                    }
                    
                    // Setting the derived name also fires the modify listener, which refreshes the
                    // buttons too, so both orders used in these handlers end with a refreshed
                    // page.
                    setDocumentName();
                    updateDocumentButtons();
                }
            }
        });
      
        // Directory upload exists only for new documents; a chosen directory is added to the list
        // as a single entry.
        if (isCreatingDocument) {
            directorySelectButton = new Button(fileActionsComposite, SWT.PUSH);
            directorySelectButton.setLayoutData(new GridData(
                                                GridData.FILL_HORIZONTAL));
            directorySelectButton.setText(Messages.CreateDocumentDialog_browseDirectories);
            directorySelectButton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    DirectoryDialog d = new DirectoryDialog(getShell(),
                                                            SWT.PRIMARY_MODAL | SWT.OPEN);
                    d.setText(Messages.CreateDocumentDialog_uploadDirectory);
                    String directory = d.open();
                    if (directory != null) {
                        IPath path = new Path(directory);
                        filesList.add(path.toOSString());
 
                        updateDocumentButtons();
                        setDocumentName();
                    }
                }
            });
        }
          
        removeSelectedButton = new Button(fileActionsComposite, SWT.PUSH);
        removeSelectedButton.setLayoutData(new GridData(
                                            GridData.FILL_HORIZONTAL));
        removeSelectedButton.setText(Messages.DocumentWizardMainPage_2);
        // Starts disabled because no list item is selected yet.
        removeSelectedButton.setEnabled(false);
        removeSelectedButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Removes all selected entries at once by index; afterwards the name is re-derived
                // from whatever entry is now first, or cleared when the list is empty.
                if (filesList.getSelectionCount() > 0) {
                    int[] selectedFiles = filesList.getSelectionIndices();
                    filesList.remove(selectedFiles);
                    
                    updateDocumentButtons();
                    setDocumentName();
                }          
            }
        });
      
        urlButton = new Button(documentGroup, SWT.RADIO);
        urlButton.setText(Messages.CreateDocumentDialog_enterUrl);

        urlText = new Text(documentGroup, SWT.BORDER);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 250;
        data.horizontalSpan = 2;
        urlText.setLayoutData(data);

        Label commentLabel = new Label(documentGroup, SWT.NONE);
        commentLabel.setText(Messages.CreateDocumentDialog_versionComment);
        data = new GridData(GridData.VERTICAL_ALIGN_CENTER);
        commentLabel.setLayoutData(data);
        commentText = new Text(documentGroup, SWT.BORDER | SWT.MULTI
                | SWT.WRAP);
        data = new GridData(GridData.FILL_BOTH);
        data.horizontalSpan = 2;
        data.heightHint = DESCRIPTION_HEIGHT;
        data.widthHint = 250;
        data.grabExcessHorizontalSpace = true;
        commentText.setLayoutData(data);
        // Disabled until canEnterComment sees a URL or at least one file; updateDocumentButtons
        // keeps it in step.
        commentText.setEnabled(false);
      
        boolean canCreateAssociation = true;
        if (canCreateAssociation) {
            // Create association group
            Group associationGroup = new Group(composite, SWT.NONE);
            associationGroup.setText(Messages.CreateDocumentDialog_association);
            
            GridLayout associationLayout = new GridLayout();
            associationLayout.numColumns = 3;
            associationGroup.setLayout(associationLayout);
            associationGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
            
            Label artifactLabel = new Label(associationGroup, SWT.NONE);
            // The label tells the user whether the server demands an association on create and
            // whether it must be a tracker artifact; canFinish enforces the same rules.
            if (sCfg != null && sCfg.requireAssociationOnDocumentCreate()) {
                String allowedAsscType = sCfg.getAllowedAssociationTypeOnDocumentCreate();
                if ("Tracker Artifact".equals(allowedAsscType)) {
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
                    // The dialog is rooted at the wizard context's site. Only the first selected
                    // object's id is copied; a cancel or a null id leaves the field unchanged.
                    AssociationSelectionDialog dialog = new AssociationSelectionDialog(
                            getShell(),
                            dWiz.getContextSite().getSourceForgeSite());
                    if (dialog.open() == Window.OK) {
                        String associationId = dialog.getFirstObjectId();
                        if (associationId != null) {
                            associationText.setText(associationId);
                        }
                    }
                }
            });
            
            Label associationDescriptionLabel = new Label(associationGroup, SWT.NONE);
            associationDescriptionLabel.setText(Messages.CreateDocumentDialog_associationDescription);
            associationDescriptionText = new Text(associationGroup, SWT.BORDER | SWT.MULTI
                    | SWT.WRAP);
            data = new GridData(GridData.FILL_BOTH);
            data.horizontalSpan = 2;
            data.heightHint = DESCRIPTION_HEIGHT;
            data.widthHint = 250;
            data.grabExcessHorizontalSpace = true;
            associationDescriptionText.setLayoutData(data);
        }

        // Populate the fields
        populateExistingValues(dWiz);

        // Register listeners
        useFileButton.addSelectionListener(new SelectionAdapter() {
            // Unchecking derived naming enables the name field and moves focus there so the user
            // can type; checking it disables the field but keeps its current text until the next
            // setDocumentName.
            public void widgetSelected(SelectionEvent e) {
                nameText.setEnabled(!useFileButton.getSelection());
                if (!useFileButton.getSelection()) {
                    nameText.setFocus();
                }
            }
        });

        // Shared by the name, description, URL and association fields. Only URL edits re-derive
        // the name, and only while derived naming is on; every edit re-evaluates the buttons and
        // page completion.
        ModifyListener modifyListener = new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                if (e.getSource() == urlText
                        && useFileButton.getSelection()) {
                    setDocumentName();
                }
                updateDocumentButtons();
            }
        };

        nameText.addModifyListener(modifyListener);
        descriptionText.addModifyListener(modifyListener);
        urlText.addModifyListener(modifyListener);
        if (associationText != null) {
            associationText.addModifyListener(modifyListener);
        }
         
        // Runs when either source radio is clicked: it refreshes the controls, re-derives the name
        // from the newly chosen source, and focuses that source's input.
        SelectionListener selectionListener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                updateDocumentButtons();
                setDocumentName();
                if (fileButton.getSelection()) {
                    selectButton.setFocus();
                }
                if (urlButton.getSelection()) {
                    urlText.setFocus();
                }
            }
        };
        fileButton.addSelectionListener(selectionListener);
        urlButton.addSelectionListener(selectionListener);
        
        // Selects a field's whole text when it gains focus so that typing replaces it; the cast
        // holds because this listener is attached only to Text widgets.
        FocusListener focusListener = new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                ((Text) e.getSource()).selectAll();
            }
            @Override
            public void focusLost(FocusEvent e) {
            }
        };
        nameText.addFocusListener(focusListener);
        descriptionText.addFocusListener(focusListener);
        urlText.addFocusListener(focusListener);
        commentText.addFocusListener(focusListener);
        
        lockButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Checking the lock enables the two options and proposes defaults. For a new
                // document, force-unlock is preselected. For an existing one, force-unlock is
                // preselected when the document is not locked yet or already allows it, and the
                // download restriction is copied from the document. Unchecking the lock clears and
                // disables both options.
                boolean isLocked = lockButton.getSelection();
                forceUnlockButton.setEnabled(isLocked);
                preventDownloadButton.setEnabled(isLocked);
                boolean forceUnlock = false;
                boolean prevent = false;
                if (isLocked) {
                    if (getDocumentWizard().isNewDocument()) {
                        forceUnlock = true;
                    } else {
                        Document doc = getDocumentWizard().getDocument();
                        forceUnlock = !doc.isLocked() || doc.isAllowForceUnlock();
                        prevent = doc.isDownloadRestricted();
                    }
                }
                forceUnlockButton.setSelection(forceUnlock);
                preventDownloadButton.setSelection(prevent);
            }
        });

        if (associationText != null) {
            associationText.addFocusListener(focusListener);
        }
        if (associationDescriptionText != null) {
            associationDescriptionText.addFocusListener(focusListener);
        }
        
        // Files passed in by the caller are already in the list, so the name is derived now rather
        // than waiting for a user event.
        if ((wArgs.newFilePaths != null) && (wArgs.newFilePaths.length > 0)) {
            setDocumentName();
        }
        
        // Focus goes to the first field that still needs input: the name when it is empty,
        // otherwise the description.
        if (DocumentWizard.isNullOrEmpty(nameText.getText())) {
            nameText.setFocus();
        } else {
            descriptionText.setFocus();
        }

        setControl(composite);
    }

    /**
     * Copies the wizard's document and arguments into the widgets. It runs before any listener is
     * attached, so none of its setText or setSelection calls trigger handlers, and it ends with an
     * explicit updateDocumentButtons to bring enabled states and page completion in line.
     */
    private void populateExistingValues(DocumentWizard dWiz) {
        final DocumentWizardArguments wArgs = dWiz.getArguments();
        
        Document doc = dWiz.getDocument();
        
        // Initialize values                                
        boolean useFileNameAsName = true;
        // These defaults apply to a new document (doc null): derived naming on, unlocked, file
        // source.
        boolean isLocked = false;
        boolean forceUnlock = false;
        boolean preventDownload = false;
        boolean isUrl = false;
        
        // Get the document values from an existing doc
        if (doc != null) {            
            nameText.setText(doc.getName());
            descriptionText.setText(doc.getDescription());
            // A document counts as locked when getLockedBy is non-empty; the two lock options are
            // taken from the document only while it is locked.
            isLocked = doc.getLockedBy() != null && doc.getLockedBy().length() > 0;
            forceUnlock = isLocked && doc.isAllowForceUnlock();
            preventDownload = isLocked && doc.isDownloadRestricted();
            
            // A document without a filename is treated as URL content. Its URL is shown when the
            // context site is a DocumentFileSite, and the URL radio is chosen unless new files
            // were passed in, in which case file mode is kept.
            if (doc.getFilename() == null) {
                useFileNameAsName = false;
                if (wArgs.contextSite instanceof DocumentFileSite) {
                    DocumentFileSite docSite = (DocumentFileSite) wArgs.contextSite;
                    urlText.setText(docSite.getDocumentUrl());
                }
                if (wArgs.newFilePaths == null || wArgs.newFilePaths.length == 0) {
                    isUrl = true;
                }
            } else {
                // For file content, derived naming starts on only when the stored name equals the
                // file name, e.g. name report.pdf with file report.pdf, but not name Q3 report
                // with file report.pdf.
                useFileNameAsName = doc.getFilename().equals(doc.getName());
            }
        }

        String defaultValue = null;
        String currentDocStatusValue = null;
        Field statusField = dWiz.getStatusField();
        if (statusField != null) {
            // Every field value becomes a combo entry. The default is the first value, replaced by
            // each value flagged as default, so with A, B (default), C the default is B. The
            // document's status is matched case-insensitively and shown in the field's own
            // spelling.
            for (Field.FieldValue fv: statusField.getValues()) {
                statusCombo.add(fv.getValue());
            
                if (defaultValue == null || fv.isDefault()) {
                    defaultValue = fv.getValue();
                }
            
                if (doc != null && doc.getStatus().equalsIgnoreCase(fv.getValue())) {
                    currentDocStatusValue = fv.getValue();
                }
            }
        }
        // With no status field or no values the combo is left empty; otherwise a matched document
        // status wins over the default.
        if (defaultValue != null) {
            statusCombo.setText(currentDocStatusValue == null
                                ? defaultValue : currentDocStatusValue);
        }
        lockButton.setSelection(isLocked);
        forceUnlockButton.setEnabled(isLocked);
        forceUnlockButton.setSelection(forceUnlock);
        preventDownloadButton.setEnabled(isLocked);
        preventDownloadButton.setSelection(preventDownload);
        useFileButton.setSelection(useFileNameAsName);
        nameText.setEnabled(!useFileNameAsName);
        fileButton.setSelection(!isUrl);
        urlButton.setSelection(isUrl);

        // Initial paths are added after the radio state is set; the explicit refresh below
        // accounts for them.
        if (wArgs.newFilePaths != null) {
            for (String filePath : wArgs.newFilePaths) {
                filesList.add(filePath);
            }                
        }
            
        updateDocumentButtons();
    }

    /**
     * Central refresh called after every change. File controls are enabled only in file mode;
     * browsing also needs canSelectFiles, and removal needs a selection.
     */
    private void updateDocumentButtons() {
        boolean isUrl = urlButton.getSelection();
        urlText.setEnabled(isUrl);
        filesList.setEnabled(!isUrl);
        selectButton.setEnabled(!isUrl && canSelectFiles());
        if (directorySelectButton != null) {
            directorySelectButton.setEnabled(!isUrl && canSelectFiles());
        }
        removeSelectedButton.setEnabled(!isUrl && canRemoveSelection());
        commentText.setEnabled(canEnterComment());
        // In file mode with two or more entries the name can only be derived, so the checkbox is
        // forced on; e.g. with three files listed, the name comes from the first one. URL mode, or
        // fewer than two files, leaves the choice to the user.
        boolean allowTogglingUseFileName = isUrl || filesList.getItemCount() < 2;
        useFileButton.setEnabled(allowTogglingUseFileName);
        if (!allowTogglingUseFileName) {
            useFileButton.setSelection(true);
        }
        // Page completion drives the wizard's navigation and finish buttons; canFinish decides it.
        setPageComplete(canFinish());
    }

    /**
     * True in file mode when creating a document, or when editing with an empty list. Editing with
     * one file already listed gives false, so a document gets at most one replacement file.
     */
    private boolean canSelectFiles() {
        boolean result = !urlButton.getSelection();
        if (result) {
            DocumentWizard dWiz = getDocumentWizard();
            if (dWiz != null) {
                boolean isCreating = dWiz.isNewDocument();
                result = isCreating || (filesList.getItemCount() == 0);
            }
        }
        return result;
    }
    
    /**
     * Needs file mode, an enabled list and at least one selected entry.
     */
    private boolean canRemoveSelection() {
        boolean result = !urlButton.getSelection();
        if (result) {
            result = filesList.getEnabled() && filesList.getSelectionCount() > 0;
        }
        return result;
    }

    /**
     * Called when the wizard finishes. It returns false to keep the wizard open when the URL is
     * invalid or the user declines the multi-file prompt. Otherwise it writes the page into the
     * wizard arguments and the given Document and returns true.
     */
    public boolean applyValues(Document doc) {
        DocumentWizard dWiz = getDocumentWizard();
        if (dWiz != null) {
            // Only the active source is passed on: newUrl is null in file mode and newFilePaths is
            // null in URL mode.
            String newUrl = urlButton.getSelection()
                ? urlText.getText().trim() : null;
                if (newUrl != null) {
                    try {
                        new URL(newUrl); // Will raise exception if not valid
                    } catch (MalformedURLException e) {
                        MessageDialog.openError(
                                getShell(),
                                Messages.CreateDocumentDialog_createTitle,
                                Messages.CreateDocumentDialog_invalidUrl);
                        return false;
                    }
                }

                String[] newFilePaths = fileButton.getSelection()
                ? filesList.getItems(): null;
                int length = (newFilePaths != null) ? newFilePaths.length : 0;
                // With more than one entry the user must confirm before continuing; a single entry
                // or URL mode skips the question.
                if (length > 1) {
                    boolean yes = MessageDialog.openQuestion(
                            getShell(),
                            Messages.CreateDocumentDialog_createTitle,
                            Messages.CreateDocumentDialog_directorySelected);
                    if (!yes) {
                        return false;
                    }
                }

                // Association, paths, URL and lock state go into the wizard arguments, while text
                // fields and lock options are set directly on the document. Text values are
                // trimmed, and the status is stored as the combo's displayed text.
                DocumentWizardArguments args = dWiz.getArguments();
                args.newAssociationDescription = associationDescriptionText.getText().trim();
                args.newAssociationId = associationText.getText().trim();
                args.newFilePaths = newFilePaths;
                args.newUrl = newUrl;
                args.newLock = lockButton.getSelection();
                doc.setComment(commentText.getText().trim());
                doc.setDescription(descriptionText.getText().trim());
                doc.setName(nameText.getText().trim());
                doc.setStatus(statusCombo.getText());
                doc.setAllowForceUnlock(forceUnlockButton.getSelection());
                doc.setDownloadRestricted(preventDownloadButton.getSelection());
        }
        
        return true;
    }

    /**
     * A comment is allowed only once the chosen source has content: a non-blank URL, or at least
     * one listed file.
     */
    private boolean canEnterComment() {
        boolean result = false;
        if (urlButton.getSelection()) {
            result = urlText.getText().trim().length() > 0;
        } else {
            result = filesList.getItemCount() > 0;
        }
        return result;
    }

    /**
     * Does nothing unless derived naming is checked. When no name can be derived (empty list or
     * blank URL) while editing, the existing document's name is restored instead of blanking the
     * field; for a new document the field is cleared.
     */
    private void setDocumentName() {
        if (useFileButton.getSelection()) {
            String newName = calculateDocumentName();
            if (newName.length() == 0
                    && !getDocumentWizard().isNewDocument()) {
                newName = getDocumentWizard().getDocument().getName();
            }
            nameText.setText(newName);
        }
    }

    private String calculateDocumentName() {
        if (urlButton.getSelection()) {
            String name = urlText.getText().trim();
            if (name.length() > 0 && !name.equals("/")) {
                if (name.endsWith("/")) {
                    name = name.substring(0, name.length() - 1);
                }
                String[] segments = name.split("/");
                return segments.length > 1 ? segments[segments.length-1] : name;
            }
        } else {
            if (filesList.getItemCount() > 0) {
                String name = filesList.getItem(0);
                File f = new File(name);
                return f.getName();
            }
        }
        return ""; //$NON-NLS-1$
    }

    /**
     * Decides page completion. Name and description must be non-blank for every document. A new
     * document also needs content in its chosen source, whereas an existing one can finish without
     * new content.
     */
    private boolean canFinish() {
        DocumentWizard dWiz = getDocumentWizard();
        
        if (dWiz == null) {
            return false;
        }
        
        if (nameText.getText().trim().length() == 0
                || descriptionText.getText().trim().length() == 0)
        return false;
        
        if (dWiz.isNewDocument()) {
            if (fileButton.getSelection() && filesList.getItemCount() == 0) {
                return false;
            }
            
            if (urlButton.getSelection() && urlText.getText().trim().length() == 0) {
                return false;
            }
        }
      
        // When the server requires an association on create, the id must be non-blank. If only
        // tracker artifacts are allowed, it must also start with artf, e.g. artf1234 passes and
        // 1234 fails. This check is not limited to new documents.
        if (associationText != null 
                && dWiz.getServerConfiguration() != null
                && dWiz.getServerConfiguration().requireAssociationOnDocumentCreate()) {
            if (associationText.getText().trim().length() == 0) {
                return false;
            }
            
            // Verify it's a tracker artifact if required by the server config
            String allowedAsscType = dWiz.getServerConfiguration().getAllowedAssociationTypeOnDocumentCreate();
            if ("Tracker Artifact".equals(allowedAsscType) && 
                    !associationText.getText().trim().startsWith("artf")) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Casts the owning wizard, so this page is meant to be added only to a DocumentWizard.
     */
    private DocumentWizard getDocumentWizard() {
        return (DocumentWizard) getWizard();
    }
}
