/*
 * Dialog for reordering the sort fields of an ArtifactComparator and flipping their direction. The
 * list shows each field's toString form, and the up, down and toggle buttons rearrange or rewrite
 * those strings in place; after each change the handlers re-run the three enable checks against
 * the current selection. okPressed turns the final strings back into fields through
 * ArtifactSortField.getArtifactSortField, stores them in the preference store and builds a new
 * comparator, which getArtifactComparator returns afterwards. If the dialog is cancelled, the
 * comparator passed to the constructor is returned unchanged.
 */
package com.galroto.ee.editor;

import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.taskboard.ArtifactComparator;
import com.galroto.ee.taskboard.ArtifactSortField;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

public class TaskBoardSortDialog extends GalroToTrayDialog {

	/**
	 * Starts as the caller's comparator and is replaced only in okPressed.
	 */
	private ArtifactComparator artifactComparator;

	/**
	 * Holds the toString text of each sort field in sort order; these strings are the only record
	 * of order and direction until OK is pressed.
	 */
	private List sortList;
	private Button upButton;
	private Button downButton;
	private Button okButton;
	private Button toggleButton;

	public TaskBoardSortDialog(Shell shell, ArtifactComparator artifactComparator) {
		super(shell);
		this.artifactComparator = artifactComparator;
		int shellStyle = getShellStyle();
		setShellStyle(shellStyle | SWT.RESIZE);
	}

	protected Control createDialogArea(Composite parent) {
		getShell().setText(Messages.TaskBoardSortDialog_0);
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, true) );

		Group sortGroup = new Group(composite, SWT.NONE);
		sortGroup.setText(Messages.TaskBoardSortDialog_1);
		GridLayout sortLayout = new GridLayout();
		sortLayout.numColumns = 2;
		sortGroup.setLayout(sortLayout);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		sortGroup.setLayoutData(data);
		
		// MULTI lets several fields be moved or toggled at once.
		sortList = new List(sortGroup, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 200;
		data.heightHint = 300;
		sortList.setLayoutData(data);
		java.util.List<ArtifactSortField> sortFields = artifactComparator.getArtifactSortFields();
		for (ArtifactSortField sortField : sortFields) {
			sortList.add(sortField.toString());
		}
		// Selecting rows only updates the move and toggle buttons; it does not enable OK.
		sortList.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				upButton.setEnabled(isUpButtonEnabled());
				downButton.setEnabled(isDownButtonEnabled());
				toggleButton.setEnabled(isToggleButtonEnabled());
			}
		});

		Composite buttonGroup = new Composite(sortGroup, SWT.NONE);
		GridLayout buttonLayout = new GridLayout();
		buttonLayout.numColumns = 1;
		buttonGroup.setLayout(buttonLayout);
		buttonGroup.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
		
		upButton = new Button(buttonGroup, SWT.PUSH);
		upButton.setText(Messages.TaskBoardSortDialog_2);
		data = new GridData(GridData.FILL_HORIZONTAL);
		upButton.setLayoutData(data);
		upButton.setEnabled(false);
		upButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				String[] allItems = sortList.getItems();
				String[] selectedItems = sortList.getSelection();
				// Indices are read before any change, and allItems keeps the original order so
				// each moved string can be looked up by its old index.
				int[] selectedIndices = sortList.getSelectionIndices();
				sortList.setSelection(selectedItems);
				// Moves each selected item one step up by removing it and reinserting it one index
				// lower. Example: A,B,C,D with C and D selected becomes A,C,B,D and then A,C,D,B.
				// isUpButtonEnabled keeps index 0 out of the selection, so the target index is
				// never negative.
				for (int i=0; i<selectedIndices.length; i++) {
					sortList.remove(selectedIndices[i]);
					sortList.add(allItems[selectedIndices[i]], selectedIndices[i]-1);
				}
				// The selection is restored by item text so the moved rows stay selected for
				// repeated presses.
				sortList.setSelection(selectedItems);
				upButton.setEnabled(isUpButtonEnabled());
				downButton.setEnabled(isDownButtonEnabled());
				toggleButton.setEnabled(isToggleButtonEnabled());
				okButton.setEnabled(true);
			}
		});
		
		downButton = new Button(buttonGroup, SWT.PUSH);
		downButton.setText(Messages.TaskBoardSortDialog_3);
		data = new GridData(GridData.FILL_HORIZONTAL);
		downButton.setLayoutData(data);
		downButton.setEnabled(false);
		downButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				String[] allItems = sortList.getItems();
				String[] selectedItems = sortList.getSelection();
				int[] selectedIndices = sortList.getSelectionIndices();
				sortList.setSelection(selectedItems);
				// Walks the selection from the end so that moving a higher item down does not push
				// it onto the slot of an item still to move. Example: A,B,C,D with A and B
				// selected becomes A,C,B,D and then C,A,B,D. isDownButtonEnabled keeps the last
				// row out of the selection.
				for (int i=selectedIndices.length-1; i>=0; i--) {
					sortList.remove(selectedIndices[i]);
					sortList.add(allItems[selectedIndices[i]], selectedIndices[i]+1);
				}
				sortList.setSelection(selectedItems);
				upButton.setEnabled(isUpButtonEnabled());
				downButton.setEnabled(isDownButtonEnabled());
				toggleButton.setEnabled(isToggleButtonEnabled());
				okButton.setEnabled(true);
			}
		});

		toggleButton = new Button(buttonGroup, SWT.PUSH);
		toggleButton.setText(Messages.TaskBoardSortDialog_4);
		data = new GridData(GridData.FILL_HORIZONTAL);
		toggleButton.setLayoutData(data);
		toggleButton.setEnabled(false);
		toggleButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				okButton.setEnabled(true);
				java.util.List<ArtifactSortField> sortFields = new ArrayList<ArtifactSortField>();
				int[] selectionIndices = sortList.getSelectionIndices();
				String[] sortFieldDescriptions = sortList.getItems();
				// Each string is parsed back into a field, and the direction is flipped only for
				// rows whose index is selected; the order of rows is kept.
				for (int i=0; i<sortFieldDescriptions.length; i++) {
					ArtifactSortField artifactSortField =
						ArtifactSortField.getArtifactSortField(sortFieldDescriptions[i]);
					for (int index : selectionIndices) {
						if (index == i) {
							artifactSortField.setDescending(!artifactSortField.isDescending());
							break;
						}
					}
					sortFields.add(artifactSortField);
				}
				// Repopulates the list with the updated strings; removeAll also drops the
				// selection, so the checks below disable all three buttons until rows are selected
				// again.
				sortList.removeAll();
				for (ArtifactSortField sortField : sortFields) {
					sortList.add(sortField.toString());
				}
				upButton.setEnabled(isUpButtonEnabled());
				downButton.setEnabled(isDownButtonEnabled());
				toggleButton.setEnabled(isToggleButtonEnabled());
			}
		});

		return composite;
	}

	protected void okPressed() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// Flags that a saved sort order exists, alongside the numbered entries written below.
		store.setValue("taskBoardEditorSortPreferenceSet", true);
		int i = 0;
		java.util.List<ArtifactSortField> sortFields = new ArrayList<ArtifactSortField>();
		for (String sortFieldDescription : sortList.getItems()) {
			ArtifactSortField artifactSortField =
				ArtifactSortField.getArtifactSortField(sortFieldDescription);
			// Strings that do not parse into a field are skipped, and i counts only stored fields,
			// so the keys stay numbered 0, 1, 2 without gaps.
			if (artifactSortField == null) {
				continue;
			}
			sortFields.add(artifactSortField);
			store.setValue("taskBoardEditorSortPreference" + i, artifactSortField.toString());
			i++;
		}
		// Replaces the comparator that getArtifactComparator hands back after the dialog closes.
		artifactComparator = new ArtifactComparator(sortFields);
		super.okPressed();
	}

	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		// Keeps a handle on OK and disables it, so OK can only be pressed after a move or toggle
		// has enabled it.
		if (id == IDialogConstants.OK_ID) {
			okButton = button;
			okButton.setEnabled(false);
		}
		return button;
	}

	private boolean isUpButtonEnabled() {
		int[] selectedRows = sortList.getSelectionIndices();
		// Up is disabled with no selection or when the first selected index is the top row.
		if ((selectedRows.length == 0) || (selectedRows[0] == 0)) {
			return false;
		}
		return true;
	}

	private boolean isDownButtonEnabled() {
		int[] selectedRows = sortList.getSelectionIndices();
		// Down is disabled with no selection or when the last selected index is the bottom row;
		// with four items and rows 1 and 3 selected it returns false.
		if ((selectedRows.length == 0) ||
				(selectedRows[sortList.getSelectionCount()-1] == sortList.getItemCount()-1)) {
			return false;
		}
		return true;
	}

	private boolean isToggleButtonEnabled() {
		if (sortList.getSelectionCount() > 0) {
			return true;
		}
		return false;
	}

	public ArtifactComparator getArtifactComparator() {
		return artifactComparator;
	}

}
