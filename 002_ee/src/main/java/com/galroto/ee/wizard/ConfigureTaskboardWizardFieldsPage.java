/*
 * A wizard page that lets the user choose which effort field a taskboard uses and which tracker
 * status values it shows, in order. When the page is shown, setVisible loads the status values for
 * the tracker picked elsewhere in the wizard. For the "New" tracker it uses a fixed list,
 * otherwise it reads the tracker's fields and caches the result per tracker id. initializeValues
 * then builds the availableStatuses and selectedStatuses models and fills both list widgets from
 * them. Add and Remove edit the models and rebuild the widgets, while Up and Down reorder the
 * widget first and copy the order back. createControl must run before setVisible or
 * initializeValues, because both use its widgets.
 */
package com.galroto.ee.wizard;

import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.teamforge.api.tracker.TrackerFieldDO;
import com.galroto.teamforge.api.tracker.TrackerFieldValueDO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

public class ConfigureTaskboardWizardFieldsPage extends WizardPage {

	/**
	 * map of tracker id -> status values
	 */
	private Map<String, String[]> statusValueMap = new HashMap<String, String[]>();
	/**
	 * Status values of the tracker now loaded: the fixed three for "New", the fetched values
	 * otherwise, or an empty array after a failed fetch.
	 */
	private String[] allStatuses;
	
	/**
	 * Written inside the BusyIndicator runnable so the code after showWhile can tell whether the
	 * fetch failed; null means success.
	 */
	private Exception exception;
	
	/**
	 * Tracker whose statuses are loaded; setVisible reloads only when the wizard's chosen id
	 * differs from this, and it is reset to null after a failed fetch so the next showing tries
	 * again.
	 */
	private String tasksTrackerId;
	private Button tasksEstimatedEffortButton;
	private Button tasksRemainingEffortButton;
	private Button tasksActualEffortButton;
	private Button tasksNoneEffortButton;
	
	private List availableStatusesList;
	private List selectedStatusesList;
	private Button addButton;
	private Button removeButton;
	private Button upButton;
	private Button downButton;

	/**
	 * Set by every user change to the effort radios or the status lists, and reported by isDirty.
	 */
	private boolean dirty;
	/**
	 * Whether each effort radio button may be chosen, taken from the tracker field's disabled flag
	 * or fixed for "New"; applied only when initializeValues runs with firstTime true.
	 */
	private boolean tasksEstimatedEffortEnabled;
	private boolean tasksRemainingEffortEnabled;
	private boolean tasksActualEffortEnabled;

	/**
	 * Set whenever the selected list's contents or order change.
	 */
	protected boolean needsRefresh;

	/**
	 * Models behind the two list widgets; null until initializeValues first builds them, and
	 * setVisible nulls them to force a full rebuild.
	 */
	protected java.util.List<String> availableStatuses;

	protected java.util.List<String> selectedStatuses;

	/**
	 * Create the wizard page
	 */
	public ConfigureTaskboardWizardFieldsPage() {
		super("fieldsPage", //$NON-NLS-1$
				Messages.ConfigureTaskboardWizardFieldsPage_0,
				Activator.getDefault().getImageDescriptor("tracker_query_wizban.gif")); //$NON-NLS-1$
		// Starts incomplete because canFinish needs more than one selected status, and nothing is
		// selected before the page is shown.
		setPageComplete(false);
	}

	/**
	 * Create contents of the wizard page
	 * @param parent
	 */
	public void createControl(Composite parent) {
		Composite outerContainer= new Composite(parent, SWT.NONE);
		outerContainer.setLayout(new GridLayout());
		outerContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Group taskEffortGroup = new Group(outerContainer, SWT.NONE);
		GridLayout taskEffortLayout = new GridLayout();
		taskEffortLayout.numColumns = 1;
		taskEffortGroup.setLayout(taskEffortLayout);
		taskEffortGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		taskEffortGroup.setText(Messages.ConfigureTaskboardWizardFieldsPage_7);
		
		tasksEstimatedEffortButton = new Button(taskEffortGroup, SWT.RADIO);
		tasksEstimatedEffortButton.setText(Messages.ConfigureTaskboardWizardFieldsPage_8);
		tasksRemainingEffortButton = new Button(taskEffortGroup, SWT.RADIO);
		tasksRemainingEffortButton.setText(Messages.ConfigureTaskboardWizardFieldsPage_9);
		tasksActualEffortButton = new Button(taskEffortGroup, SWT.RADIO);
		tasksActualEffortButton.setText(Messages.ConfigureTaskboardWizardFieldsPage_10);
		tasksNoneEffortButton = new Button(taskEffortGroup, SWT.RADIO);
		tasksNoneEffortButton.setText("None"); //$NON-NLS-1$

		// Any effort radio change re-checks completion and marks the page dirty.
		SelectionListener effortListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setPageComplete(canFinish());
				dirty = true;
			}
		};
		tasksEstimatedEffortButton.addSelectionListener(effortListener);
		tasksRemainingEffortButton.addSelectionListener(effortListener);
		tasksActualEffortButton.addSelectionListener(effortListener);
		tasksNoneEffortButton.addSelectionListener(effortListener);
		
		Group statusesGroup = new Group(outerContainer, SWT.NONE);
		GridLayout statusesLayout = new GridLayout();
		// Four columns hold the available list, the add/remove buttons, the selected list and the
		// up/down buttons; the header row uses empty labels in columns two and four to keep the
		// titles above the lists.
		statusesLayout.numColumns = 4;
		statusesGroup.setLayout(statusesLayout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		statusesGroup.setLayoutData(gd);
		statusesGroup.setText(Messages.ConfigureTaskboardWizardFieldsPage_11);

		Label availableLabel = new Label(statusesGroup, SWT.NONE);
		availableLabel.setText(Messages.ConfigureTaskboardWizardFieldsPage_12);
		new Label(statusesGroup, SWT.NONE);
		Label selectedLabel = new Label(statusesGroup, SWT.NONE);
		selectedLabel.setText(Messages.ConfigureTaskboardWizardFieldsPage_13);
		new Label(statusesGroup, SWT.NONE);

		availableStatusesList= new List(statusesGroup, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		gd = new GridData();
		gd.widthHint = 200;
		gd.heightHint = 300;
		availableStatusesList.setLayoutData(gd);
		availableStatusesList.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent evt) {
				addButton.setEnabled(availableStatusesList.getSelectionCount() > 0);
			}
		});

		Composite addRemoveGroup = new Composite(statusesGroup, SWT.NONE);
		GridLayout addRemoveLayout = new GridLayout();
		addRemoveLayout.numColumns = 1;
		addRemoveGroup.setLayout(addRemoveLayout);
		gd = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		addRemoveGroup.setLayoutData(gd);
		
		addButton = new Button(addRemoveGroup, SWT.PUSH);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		addButton.setLayoutData(gd);
		addButton.setText(Messages.ConfigureTaskboardWizardFieldsPage_14);
		addButton.setEnabled(false);
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent evt) {
				// Appends each selected item to the end of selectedStatuses and drops it from
				// availableStatuses. Because selectedStatuses is already non-null,
				// initializeValues skips its rebuild and ignores the array passed. It only refills
				// both widgets, leaving the radios alone since firstTime is false.
				String[] selectedItems = availableStatusesList.getSelection();
				for (int i = 0; i < selectedItems.length; i++) {
					selectedStatuses.add(selectedItems[i]);
					availableStatuses.remove(selectedItems[i]);
				}

				String[] selectedStatusesArray = new String[selectedStatuses.size()];
				selectedStatuses.toArray(selectedStatusesArray);
				initializeValues(selectedStatusesArray, false);
				// Refilling the widgets clears their selection, so the button is disabled until
				// the user selects again.
				addButton.setEnabled(false);
				needsRefresh = true;
				setPageComplete(canFinish());
				dirty = true;
			}
		});

		removeButton = new Button(addRemoveGroup, SWT.PUSH);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		removeButton.setLayoutData(gd);
		removeButton.setText(Messages.ConfigureTaskboardWizardFieldsPage_15);
		removeButton.setEnabled(false);
		removeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent evt) {
				// Removed items go to the end of availableStatuses, not back to their tracker
				// position: with available [A, C, B] before adding B, adding and then removing B
				// gives [A, C, B].
				String[] selectedItems = selectedStatusesList.getSelection();
				for (int i = 0; i < selectedItems.length; i++) {
					selectedStatuses.remove(selectedItems[i]);
					availableStatuses.add(selectedItems[i]);
				}

				String[] selectedStatusesArray = new String[selectedStatuses.size()];
				selectedStatuses.toArray(selectedStatusesArray);
				initializeValues(selectedStatusesArray, false);
				removeButton.setEnabled(false);
				needsRefresh = true;
				setPageComplete(canFinish());
				dirty = true;
			}
		});

		selectedStatusesList= new List(statusesGroup, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		gd = new GridData();
		gd.widthHint = 200;
		gd.heightHint = 300;
		selectedStatusesList.setLayoutData(gd);
		selectedStatusesList.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent evt) {
				// Up and Down depend on where the selection sits in the selected list, so their
				// state is recomputed on every selection change.
				removeButton.setEnabled(selectedStatusesList.getSelectionCount() > 0);
				upButton.setEnabled(isUpButtonEnabled());
				downButton.setEnabled(isDownButtonEnabled());
			}
		});

		Composite upDownGroup = new Composite(statusesGroup, SWT.NONE);
		GridLayout upDownLayout = new GridLayout();
		upDownLayout.numColumns = 1;
		upDownGroup.setLayout(upDownLayout);
		gd = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		upDownGroup.setLayoutData(gd);

		upButton = new Button(upDownGroup, SWT.PUSH);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		upButton.setLayoutData(gd);
		upButton.setText(Messages.ConfigureTaskboardWizardFieldsPage_16);
		upButton.setEnabled(false);
		upButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent evt) {
				// allItems is captured before any change, so each moved index still reads its
				// original text. Indices are ascending and the top item moves first. For [A, B, C,
				// D] with B and C selected, B goes to 0 giving [B, A, C, D], then C goes to 1
				// giving [B, C, A, D]. The button is enabled only when the top selection is not
				// row 0, so index minus one is never negative.
				String[] allItems = selectedStatusesList.getItems();
				String[] selectedItems = selectedStatusesList.getSelection();
				int[] selectedIndices = selectedStatusesList.getSelectionIndices();
				
				selectedStatusesList.setSelection(selectedItems);
				for (int i = 0; i < selectedIndices.length; i++) {
					selectedStatusesList.remove(selectedIndices[i]);
					selectedStatusesList.add(allItems[selectedIndices[i]], selectedIndices[i] - 1);
				}
				// Removing and re-adding items drops their selection, so the moved items are
				// reselected by text, letting repeated clicks keep moving the same items.
				selectedStatusesList.setSelection(selectedItems);
				needsRefresh = true;
				upButton.setEnabled(isUpButtonEnabled());
				downButton.setEnabled(isDownButtonEnabled());
				// Copies the widget order back into selectedStatuses; without it the next Add or
				// Remove would rebuild the list in the old order.
				refreshSelectedStatuses();
				dirty = true;
			}
		});

		downButton = new Button(upDownGroup, SWT.PUSH);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		downButton.setLayoutData(gd);
		downButton.setText(Messages.ConfigureTaskboardWizardFieldsPage_17);
		downButton.setEnabled(false);
		downButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent evt) {
				String[] allItems = selectedStatusesList.getItems();
				String[] selectedItems = selectedStatusesList.getSelection();
				int[] selectedIndices = selectedStatusesList.getSelectionIndices();
				
				selectedStatusesList.setSelection(selectedItems);
				// Walks the indices from the bottom so lower items move first. For [A, B, C, D]
				// with B and C selected, C goes to 3 giving [A, B, D, C], then B goes to 2 giving
				// [A, D, B, C]. The button is enabled only when the last selection is not the last
				// row.
				for (int i = selectedIndices.length - 1; i >= 0; i--) {
					selectedStatusesList.remove(selectedIndices[i]);
					selectedStatusesList.add(allItems[selectedIndices[i]], selectedIndices[i] + 1);
				}
				selectedStatusesList.setSelection(selectedItems);
				needsRefresh = true;
				upButton.setEnabled(isUpButtonEnabled());
				downButton.setEnabled(isDownButtonEnabled());
				refreshSelectedStatuses();
				dirty = true;
			}
		});

		setMessage(Messages.ConfigureTaskboardWizardFieldsPage_24);
		setControl(outerContainer);
	}
	
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			String selectedTasksTrackerId = ((ConfigureTaskboardWizard) getWizard()).getSelectedTasksTrackerId();
			// Work is done only when the tracker chosen on an earlier page differs from the one
			// already loaded; returning to the page with the same tracker keeps the user's edits.
			if (!selectedTasksTrackerId.equals(tasksTrackerId)) {
				tasksTrackerId = selectedTasksTrackerId;
				// Reuses statuses from an earlier successful load of this tracker without
				// contacting the server.
				allStatuses = statusValueMap.get(tasksTrackerId);
				if (allStatuses == null) {
					exception = null;
					// The "New" tracker has no server fields, so it gets fixed statuses, with
					// estimated and remaining effort enabled and actual effort disabled.
					if (selectedTasksTrackerId.equals("New")) { //$NON-NLS-1$
						allStatuses = new String[]{"Not Started", "In Progress", "Done"};
						tasksEstimatedEffortEnabled = true;
						tasksRemainingEffortEnabled = true;
						tasksActualEffortEnabled = false;
					} else {
						exception = null;
						// showWhile runs the runnable on this thread with a busy cursor and
						// returns when it finishes, so allStatuses and exception are set before
						// the check below.
						BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
							@Override
							public void run() {
								try {
									java.util.List<String> allValues = new ArrayList<String>();
									TrackerFieldDO[] fields = ((ConfigureTaskboardWizard) getWizard()).getConnector().getConnection().getTrackerClient().getFields(tasksTrackerId);
									// Effort fields set their enabled flags, and the "status"
									// field supplies the values in the order returned. The flags
									// are not reset first, so a flag whose field is absent keeps
									// its earlier value.
									for (TrackerFieldDO field : fields) {
										if (field.getName().equals("estimatedEffort")) { //$NON-NLS-1$
											tasksEstimatedEffortEnabled = !field.getDisabled();
										} else if (field.getName().equals("remainingEffort")) { //$NON-NLS-1$
											tasksRemainingEffortEnabled = !field.getDisabled();
										} else if (field.getName().equals("actualEffort")) { //$NON-NLS-1$
											tasksActualEffortEnabled = !field.getDisabled();
										} else if (field.getName().equals("status")) { //$NON-NLS-1$
											TrackerFieldValueDO[] values = field.getFieldValues();
									        if (values != null) {
									        	for (TrackerFieldValueDO value : values) {
									        		allValues.add(value.getValue());
										        }
									        }
										}
									}
									allStatuses = new String[allValues.size()];
									allValues.toArray(allStatuses);
								} catch (Exception e) {
									com.galroto.desktop.Activator.handleError(e);
									exception = e;
								}
							}
						});
						// On failure the user sees an error and both lists end up empty, which
						// also keeps the page incomplete.
						if (exception != null) {
							setErrorMessage(Messages.ConfigureTaskboardWizardFieldsPage_20);
							allStatuses = new String[0];
						}
					}
					// Only successful loads are cached; clearing the id after a failure makes the
					// next showing compare unequal and fetch again.
					if (exception == null) {
						statusValueMap.put(tasksTrackerId, allStatuses);
					} else {
						tasksTrackerId = null;
					}
				}
				// Statuses saved in the wizard take priority over showing all statuses as
				// selected. Nulling both models makes initializeValues rebuild them against the
				// newly loaded allStatuses.
				String[] tasksStatuses = ((ConfigureTaskboardWizard) getWizard()).getTasksStatuses();
				selectedStatuses = null;
				availableStatuses = null;
				if (tasksStatuses == null) {
					initializeValues(allStatuses, true);
				} else {
					initializeValues(tasksStatuses, true);
				}
			}
			// Completion is re-checked on every showing, even when nothing was reloaded.
			setPageComplete(canFinish());
		}
	}
	
	public java.util.List<String> getSelectedStatuses() {
		return selectedStatuses;
	}
	
	/**
	 * When the models are null, keeps the array entries that exist in allStatuses, in array order,
	 * and puts every other status in available, in tracker order. For example, allStatuses [Open,
	 * Working, Closed] with array [Closed, Gone] gives selected [Closed] and available [Open,
	 * Working]. With firstTime, it also sets the radios from the wizard's saved effort field.
	 */
	public void initializeValues(String[] selectedStatusesArray, boolean firstTime) {
		selectedStatusesList.removeAll();
		availableStatusesList.removeAll();
		if (selectedStatuses == null) {
			selectedStatuses = new ArrayList<String>();
			availableStatuses = new ArrayList<String>();
			java.util.List<String> availableStatusList = new ArrayList<String>(allStatuses.length);
			for (String status : allStatuses) {
				availableStatusList.add(status);
			}
			for (int i = 0; i < selectedStatusesArray.length; i++) {
				if (availableStatusList.contains(selectedStatusesArray[i])) {
					selectedStatuses.add(selectedStatusesArray[i]);
				}
			}
			for (int i = 0; i < allStatuses.length; i++) {
				if (!selectedStatuses.contains(allStatuses[i])) {
					availableStatuses.add(allStatuses[i]);
				}
			}
		}
		
		Iterator<String> iter = availableStatuses.iterator();
		while (iter.hasNext()) {
			availableStatusesList.add(iter.next());
		}
		iter = selectedStatuses.iterator();
		while (iter.hasNext()) {
			selectedStatusesList.add(iter.next());
		}
		if (firstTime) {
			tasksEstimatedEffortButton.setEnabled(tasksEstimatedEffortEnabled);
			tasksRemainingEffortButton.setEnabled(tasksRemainingEffortEnabled);
			tasksActualEffortButton.setEnabled(tasksActualEffortEnabled);
			String tasksEffortField = ((ConfigureTaskboardWizard) getWizard()).getTasksEffortField();
			// No saved field, or a saved "none" in any letter case, selects None.
			if (tasksEffortField == null || tasksEffortField.equalsIgnoreCase("none")) { //$NON-NLS-1$
				tasksEstimatedEffortButton.setSelection(false);
				tasksRemainingEffortButton.setSelection(false);
				tasksActualEffortButton.setSelection(false);
				tasksNoneEffortButton.setSelection(true);
			} else {
				// A saved field is honoured only if its radio button is enabled for this tracker.
				if (tasksEstimatedEffortEnabled && "estimatedEffort".equals(tasksEffortField)) { //$NON-NLS-1$
					tasksEstimatedEffortButton.setSelection(true);
					tasksRemainingEffortButton.setSelection(false);
					tasksActualEffortButton.setSelection(false);
					tasksNoneEffortButton.setSelection(false);
				} else if (tasksRemainingEffortEnabled && "remainingEffort".equals(tasksEffortField)) { //$NON-NLS-1$
					tasksEstimatedEffortButton.setSelection(false);
					tasksRemainingEffortButton.setSelection(true);
					tasksActualEffortButton.setSelection(false);
					tasksNoneEffortButton.setSelection(false);
				} else if (tasksActualEffortEnabled && "actualEffort".equals(tasksEffortField)) { //$NON-NLS-1$
					tasksEstimatedEffortButton.setSelection(false);
					tasksRemainingEffortButton.setSelection(false);
					tasksActualEffortButton.setSelection(true);
					tasksNoneEffortButton.setSelection(false);
				} else {
					// Otherwise the first enabled field is chosen in the order remaining,
					// estimated, actual, then None: a saved "actualEffort" with actual disabled
					// and remaining enabled selects Remaining.
					if (tasksRemainingEffortEnabled) {
						tasksEstimatedEffortButton.setSelection(false);
						tasksRemainingEffortButton.setSelection(true);
						tasksActualEffortButton.setSelection(false);
						tasksNoneEffortButton.setSelection(false);
					} else if (tasksEstimatedEffortEnabled) {
						tasksEstimatedEffortButton.setSelection(true);
						tasksRemainingEffortButton.setSelection(false);
						tasksActualEffortButton.setSelection(false);
						tasksNoneEffortButton.setSelection(false);
					} else if (tasksActualEffortEnabled) {
						tasksEstimatedEffortButton.setSelection(false);
						tasksRemainingEffortButton.setSelection(false);
						tasksActualEffortButton.setSelection(true);
						tasksNoneEffortButton.setSelection(false);
					} else {
						tasksEstimatedEffortButton.setSelection(false);
						tasksRemainingEffortButton.setSelection(false);
						tasksActualEffortButton.setSelection(false);
						tasksNoneEffortButton.setSelection(true);
					}
				}
			}

		}
	}

	/**
	 * Maps the selected radio to its field name, returning "none" for None and also when no radio
	 * is selected.
	 */
	public String getTasksEffortField() {
		String tasksEffortField = null;
		if (tasksEstimatedEffortButton.getSelection()) {
			tasksEffortField = "estimatedEffort"; //$NON-NLS-1$
		} else if (tasksRemainingEffortButton.getSelection()) {
			tasksEffortField = "remainingEffort"; //$NON-NLS-1$
		} else if (tasksActualEffortButton.getSelection()) {
			tasksEffortField = "actualEffort"; //$NON-NLS-1$
		} else {
			tasksEffortField = "none"; //$NON-NLS-1$
		}
		return tasksEffortField;
	}
	
	public boolean isDirty() {
		return dirty;
	}
	/**
	 * Rebuilds the model from the widget's current items so the model follows the Up/Down
	 * reordering.
	 */
	private void refreshSelectedStatuses() {
		selectedStatuses = new ArrayList<String>();
		String[] selectedItems = selectedStatusesList.getItems();
		for (int i = 0; i < selectedItems.length; i++) {
			selectedStatuses.add(selectedItems[i]);
		}
	}
	
	/**
	 * Selection indices come back ascending, so element 0 is the topmost selected row.
	 */
	private boolean isUpButtonEnabled() {
		int[] selectedRows = selectedStatusesList.getSelectionIndices();
		if (selectedRows.length != 0 && selectedRows[0] != 0) {
			return true;
		}
		return false;
	}

	private boolean isDownButtonEnabled() {
		int[] selectedRows = selectedStatusesList.getSelectionIndices();
		// The last selection index is compared with the last row; for four items with rows 1 and 3
		// selected, 3 equals 3 and Down stays disabled.
		if (selectedRows.length != 0 && selectedRows[selectedStatusesList.getSelectionCount() - 1] != selectedStatusesList.getItemCount() - 1) {
			return true;
		}
		return false;
	}
	
	private boolean canFinish() {
		// The message is cleared first so that fixing the selection removes a previous error; at
		// least two selected statuses are required.
		setErrorMessage(null);
		if (selectedStatusesList.getItemCount() > 1) {
			return true;
		}
		setErrorMessage(Messages.ConfigureTaskboardWizardFieldsPage_23);
		return false;
	}
}
