/*
 * Shows a resizable JFace dialog for archiving the artifacts of one Kanban column group. The user
 * picks a target planning folder and one of four modes: all, selected, not modified within N days,
 * or sorted. The sorted mode is offered only when a column maximum is exceeded. createDialogArea
 * builds the widgets and restores each earlier choice from dialog settings keyed by project id.
 * Shared listeners keep the days and sort fields and the OK button in step through setEnablement
 * and canFinish. okPressed copies the widget state into result fields and saves it to settings,
 * and callers read those fields through the getters after the dialog closes.
 */
package com.galroto.ee.dialogs;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.editor.KanbanBoardEditor;
import com.galroto.ee.kanbanboard.KanbanBoardConstraint;
import com.galroto.ee.kanbanboard.KanbanGroupState;
import com.galroto.ee.model.PlanningFolder;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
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

public class ArchiveKanbanArtifactsDialog extends Dialog {
	
	private KanbanBoardEditor editor;
	private KanbanGroupState groupState;
	/**
	 * True when the caller has a selection; it enables the Selected radio and forces it as the
	 * initial mode.
	 */
	private boolean artifactsSelected;
	private Combo planningFolderCombo;
	private Combo sortCombo;
	private Button allButton;
	private Button selectedButton;
	private Button notModifiedButton;
	private Button sortButton;
	private Text daysText;
	private Label daysLabel;
	private Label sortByLabel;
	/**
	 * Captured in createButton, which the base dialog runs after createDialogArea, so it is null
	 * while the dialog area is being built.
	 */
	private Button okButton;
	
	/**
	 * Result fields are filled only in okPressed; archiveFolderId stays null for Unscheduled, and
	 * the days and sort values are set only when their mode is chosen.
	 */
	private String archiveFolderId;
	private int artifactsToArchive;
	private int notModifiedWithinDays;
	private String sortBy;
	
	private IDialogSettings settings = Activator.getDefault().getDialogSettings();
	/**
	 * These codes are written to settings and read back on the next open, so their values must
	 * stay stable for saved choices to keep their meaning.
	 */
	public static final int ALL_ARTIFACTS = 0;
	public static final int SELECTED_ARTIFACTS = 1;
	public static final int NOT_MODIFIED_ARTIFACTS = 2;
	public static final int SORTED_ARTIFACTS = 3;

	/**
	 * Each prefix gets the project id appended, so every project remembers its own choices.
	 */
	private static final String PREVIOUS_ARCHIVE_FOLDER = "Kanban.previousArchiveFolder.";
	private static final String PREVIOUS_ARCHIVE_HOW = "Kanban.previousArchiveHow.";
	private static final String PREVIOUS_ARCHIVE_DAYS = "Kanban.previousArchiveDays.";
	private static final String PREVIOUS_ARCHIVE_SORT = "Kanban.previousArchiveSort.";
	
	public ArchiveKanbanArtifactsDialog(Shell parentShell, KanbanBoardEditor editor, KanbanGroupState groupState, boolean artifactsSelected) {
		super(parentShell);
		this.editor = editor;
		this.groupState = groupState;
		this.artifactsSelected = artifactsSelected;
		
	    int shellStyle = getShellStyle();
	    shellStyle |= SWT.RESIZE;
	    setShellStyle(shellStyle);
	}
	
    protected Control createDialogArea(Composite parent) {
    	String stateLabel;
    	// A group with no state uses a fixed message in place of a state label in the title.
    	if (groupState.getState() == null)
    		stateLabel = Messages.ArchiveKanbanArtifactsDialog_4;
    	else
    		stateLabel = groupState.getState().getLabel();
    	getShell().setText(Messages.ArchiveKanbanArtifactsDialog_5 + stateLabel + Messages.ArchiveKanbanArtifactsDialog_6);
        
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Label folderLabel = new Label(composite, SWT.NONE);
		folderLabel.setText(Messages.ArchiveKanbanArtifactsDialog_7);

		// May be null if nothing was saved, or empty if Unscheduled was saved, and then no folder
		// matches.
		String previousArchiveFolderId = settings.get(PREVIOUS_ARCHIVE_FOLDER + editor.getProjectId());
		String selectedFolder = null;
		planningFolderCombo = new Combo(composite, SWT.BORDER | SWT.READ_ONLY);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		planningFolderCombo.setLayoutData(data);
		List<IGalroToSite> planningFolderList = editor.getPlanningFolderList();
		// Index 0 is always Unscheduled, and okPressed treats index 0 as meaning no archive
		// folder.
		planningFolderCombo.add("Unscheduled");//$NON-NLS-1$
		for (IGalroToSite planningFolder : planningFolderList) {
			PlanningFolder pf = ((PlanningFolderSite) planningFolder).getPlanningFolder();
			planningFolderCombo.add(pf.toString());
			// The match is by folder id, but the combo is selected by display text, so the saved
			// folder is restored even though the list has no ids.
			if (pf.getId().equals(previousArchiveFolderId))
				selectedFolder = pf.toString();
		}
		if (selectedFolder == null)
			planningFolderCombo.select(0);
		else
			planningFolderCombo.setText(selectedFolder);
		
		Group howGroup = new Group(composite, SWT.NONE);
		howGroup.setText(Messages.ArchiveKanbanArtifactsDialog_8);
		layout = new GridLayout();
		layout.numColumns = 3;
		howGroup.setLayout(layout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		howGroup.setLayoutData(data);
		
		allButton = new Button(howGroup, SWT.RADIO);
		allButton.setText(Messages.ArchiveKanbanArtifactsDialog_9);
		data = new GridData();
		data.horizontalSpan = 3;
		allButton.setLayoutData(data);

		selectedButton = new Button(howGroup, SWT.RADIO);
		selectedButton.setText(Messages.ArchiveKanbanArtifactsDialog_10);
		data = new GridData();
		data.horizontalSpan = 3;
		selectedButton.setLayoutData(data);
		selectedButton.setEnabled(artifactsSelected);

		notModifiedButton = new Button(howGroup, SWT.RADIO);
		notModifiedButton.setText(Messages.ArchiveKanbanArtifactsDialog_11);
		daysText = new Text(howGroup, SWT.BORDER);
		data = new GridData();
		data.widthHint = 50;
		daysText.setLayoutData(data);
		// IDialogSettings.getInt throws when the key is missing or unparsable, so the empty catch
		// keeps the default of 30.
		int days = 30;
		try {
			days = settings.getInt(PREVIOUS_ARCHIVE_DAYS + editor.getProjectId());
		} catch (Exception e) {}
		daysText.setText(Integer.toString(days));
		daysText.addVerifyListener(new VerifyListener() {
			// Rejects any inserted text containing a non-digit, so pasting "12a" is refused whole;
			// deletions carry empty text and always pass.
			public void verifyText(VerifyEvent e) {
				String text = e.text;
				for (int i = 0; i < text.length(); i++) {
					if ("0123456789".indexOf(text.substring(i, i + 1)) == -1) { //$NON-NLS-1$
						e.doit = false;
						break;
					}
				}
			}
		});
		// Registered after setText so the initial value does not fire it while okButton is still
		// null.
		daysText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				okButton.setEnabled(canFinish());
			}
		});

		daysLabel = new Label(howGroup, SWT.NONE);
		daysLabel.setText(Messages.ArchiveKanbanArtifactsDialog_12);
				
		sortButton = new Button(howGroup, SWT.RADIO);
		sortButton.setText(Messages.ArchiveKanbanArtifactsDialog_13);
		data = new GridData();
		data.horizontalSpan = 3;
		sortButton.setLayoutData(data);
		
		Composite sortComposite = new Composite(howGroup, SWT.NONE);
		layout = new GridLayout();
		layout.numColumns = 2;
		sortComposite.setLayout(layout);
		data = new GridData();
		data.horizontalSpan = 3;
		data.horizontalIndent = 10;
		sortComposite.setLayoutData(data);
		
		sortByLabel = new Label(sortComposite, SWT.NONE);
		sortByLabel.setText(Messages.ArchiveKanbanArtifactsDialog_14);
		
		// Not read-only, so the user can type a value and sortBy may differ from the three items.
		sortCombo = new Combo(sortComposite, SWT.BORDER);
		sortCombo.add("Rank");//$NON-NLS-1$
		sortCombo.add("ID");         //$NON-NLS-1$
		sortCombo.add("Priority");      //$NON-NLS-1$
		String sort = settings.get(PREVIOUS_ARCHIVE_SORT + editor.getProjectId());
		// A saved sort is restored only if it names one of the listed items; otherwise Rank is
		// selected.
		if (sort != null && sortCombo.indexOf(sort) != -1) 
			sortCombo.setText(sort);
		else
			sortCombo.select(0);
		
		// A maximum of -1 means no limit, so only a bounded constraint that is violated allows the
		// sorted mode.
		boolean maximumViolation = false;
		if (groupState.getState() != null) {
			List<KanbanBoardConstraint> constraints = groupState.getState().getConstraints();
			for (KanbanBoardConstraint constraint : constraints) {
				if (constraint.getMaximum() != -1 && constraint.violatesMaximum()) {
					maximumViolation = true;
					break;
				}
			}
		}
		sortButton.setEnabled(maximumViolation);
		
		// A current selection always wins; otherwise the saved mode is used, defaulting to ALL.
		int how; 
		if (artifactsSelected)
			how = SELECTED_ARTIFACTS;
		else {
			how = ALL_ARTIFACTS;
			try {
				how = settings.getInt(PREVIOUS_ARCHIVE_HOW + editor.getProjectId());
			} catch (Exception e) {}
			// Saved modes that are invalid now fall back to ALL; a saved 3 with no violation
			// becomes 0, and a saved 1 becomes 0 because nothing is selected.
			if ((how == SORTED_ARTIFACTS && !maximumViolation) || how == SELECTED_ARTIFACTS)
				how = ALL_ARTIFACTS;
		}

		switch (how){
		case ALL_ARTIFACTS: 
			allButton.setSelection(true);
			break;
		case SELECTED_ARTIFACTS:
			selectedButton.setSelection(true);
			break;
		case NOT_MODIFIED_ARTIFACTS:
			notModifiedButton.setSelection(true);
			break;
		case SORTED_ARTIFACTS:
			sortButton.setSelection(true);
			break;
		}
		
		// Shared by the folder combo and all four radios, so any change refreshes field enablement
		// and then the OK state.
		SelectionListener selectionListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setEnablement();
				okButton.setEnabled(canFinish());
			}
		};
		planningFolderCombo.addSelectionListener(selectionListener);
		allButton.addSelectionListener(selectionListener);
		selectedButton.addSelectionListener(selectionListener);
		notModifiedButton.addSelectionListener(selectionListener);
		sortButton.addSelectionListener(selectionListener);

		// Sets the initial enablement to match the restored mode; the OK state is left at its
		// default until the first user change.
		setEnablement();
		return composite;
    }
    
    protected void okPressed() {
    	// Unscheduled saves an empty id and leaves archiveFolderId null.
    	if (planningFolderCombo.getSelectionIndex() != 0) {
    		// Resolves the folder by its display text in the editor's path map, so the map keys
    		// must match the strings added to the combo.
    		archiveFolderId = ((PlanningFolder) editor.getPlanningFolderPathMap().get(planningFolderCombo.getText())).getId();
        	settings.put(PREVIOUS_ARCHIVE_FOLDER + editor.getProjectId(), archiveFolderId);		
    	} else {
    		settings.put(PREVIOUS_ARCHIVE_FOLDER + editor.getProjectId(), ""); //$NON-NLS-1$
    	}
    	if (allButton.getSelection()) 
    		artifactsToArchive = ALL_ARTIFACTS;
  		else if (selectedButton.getSelection()) 
  			artifactsToArchive = SELECTED_ARTIFACTS;
  		else if (notModifiedButton.getSelection()) {
  			artifactsToArchive = NOT_MODIFIED_ARTIFACTS;
  			// The verify listener allows only digits, and canFinish blocks an empty value before
  			// OK can be pressed.
  			notModifiedWithinDays = Integer.parseInt(daysText.getText().trim());
  			settings.put(PREVIOUS_ARCHIVE_DAYS + editor.getProjectId(), notModifiedWithinDays);
  		} else if (sortButton.getSelection()) {
  			artifactsToArchive = SORTED_ARTIFACTS;
  			sortBy = sortCombo.getText();
  			settings.put(PREVIOUS_ARCHIVE_SORT + editor.getProjectId(), sortBy);
  		}
  		// The mode is always saved, whereas the days and sort values are saved only for their own
  		// modes.
  		settings.put(PREVIOUS_ARCHIVE_HOW + editor.getProjectId(), artifactsToArchive);
    	super.okPressed();
    }
    
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		// Keeps a reference to OK so the listeners can enable and disable it.
		if (id == IDialogConstants.OK_ID) {
			okButton = button;
		}
		return button;
	}
    
    private void setEnablement() {
    	// Only the input widgets are toggled; daysLabel stays enabled whichever mode is chosen.
    	daysText.setEnabled(notModifiedButton.getSelection());
    	sortByLabel.setEnabled(sortButton.getSelection());
    	sortCombo.setEnabled(sortButton.getSelection());
    }
    
    private boolean canFinish() {
    	// The combo is read-only and index 0 is selected at startup, so its text is empty only if
    	// no item is selected.
    	if (planningFolderCombo.getText().length() == 0) 
    		return false;
    	if (notModifiedButton.getSelection()) {
    		// In the not-modified mode, an empty days field or exactly "0" disables OK, while "7"
    		// allows it.
    		if (daysText.getText().trim().length() <= 0 || daysText.getText().trim().equals("0")) //$NON-NLS-1$
    			return false;
    	}
    	return true;
    }

	/**
	 * These results are meaningful only after the dialog closed through OK.
	 */
	public String getArchiveFolderId() {
		return archiveFolderId;
	}
	
	public int getArtifactsToArchive() {
		return artifactsToArchive;
	}
	
	public int getNotModifiedWithinDays() {
		return notModifiedWithinDays;
	}
	
	public String getSortBy() {
		return sortBy;
	}

}
