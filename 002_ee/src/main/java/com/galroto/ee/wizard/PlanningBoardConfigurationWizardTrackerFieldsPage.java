/*
 * Lets the user set up, for each tracker chosen earlier in the wizard, which field names a card's
 * owner, which field sizes a card, and which fields show on a card and in what order. setVisible
 * fills the tracker combo and loads the first tracker. Picking another tracker calls
 * setFieldsForTracker, which finds or creates that tracker's PlanningBoardTracker in the wizard's
 * shared PlanningBoardConfiguration, fetches its field list from the server once, then sets the
 * radio buttons and both lists. Every widget listener writes its change straight into the current
 * planningBoardTracker, so a tracker must be loaded before the user acts. canFinish decides page
 * completion.
 */
package com.galroto.ee.wizard;

import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.planningboard.PlanningBoardConfiguration;
import com.galroto.ee.planningboard.PlanningBoardTracker;
import com.galroto.teamforge.api.tracker.TrackerFieldDO;
import com.galroto.teamforge.api.tracker.TrackerRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

public class PlanningBoardConfigurationWizardTrackerFieldsPage extends
        WizardPage {

    /**
     * True until setVisible has filled the combo; resetTrackerCombo sets it back so the next
     * showing reloads the combo from the wizard's current tracker selection.
     */
    private boolean firstTime = true;

    /**
     * Friendly names selected as card fields when the configuration has no saved fields for a
     * tracker and supports54 is true; initializeValues drops any name not in allFields.
     */
    public static final String[] defaultFields = new String[] {
            "Summary", "Planning Folder", "Parent/Child Information",
            "Assigned To", "Story Points", "Category",
            "Status", "Priority" };

    /**
     * Used instead of defaultFields when supports54 is false; the lists differ only in "Estimated
     * Effort" taking the place of "Story Points".
     */
    public static final String[] defaultPre54Fields = new String[] {
        "Summary", "Planning Folder", "Parent/Child Information",
        "Assigned To", "Estimated Effort", "Category",
        "Status", "Priority" };

    private boolean supports54;
    private boolean supports65;
    /**
     * Holds the failure from the server field fetch in setFieldsForTracker; when it is non-null
     * after the fetch, the page shows an error message.
     */
    private Exception exception;

    /**
     * Tracker entry currently shown; owner, size and card-field listeners dereference it, so it
     * must be loaded by setFieldsForTracker before any of them fire.
     */
    private PlanningBoardTracker planningBoardTracker;
    /**
     * Friendly names of every field offered for cards on the current tracker, copied from the
     * tracker's all-fields list; initializeValues filters selections against it, so it must be set
     * first.
     */
    private String[] allFields;

    private Combo trackerCombo;
    private Button storyPointsButton;
    private Button estimatedEffortButton;
    private Button remainingEffortButton;
    private Button actualEffortButton;

    private Button assignedToButton;
    private Button teamButton;

    private List availableFieldsList;
    private List selectedFieldsList;
    private Button addButton;
    private Button removeButton;
    private Button upButton;
    private Button downButton;

    private Button useForAllButton;

    /**
     * Whether each sizing field is enabled on the server; these are fields rather than locals
     * because the anonymous Runnable in setFieldsForTracker assigns them.
     */
    private boolean storyPointsEnabled;
	private boolean estimatedEffortEnabled;
	private boolean remainingEffortEnabled;
	private boolean actualEffortEnabled;

    /**
     * Set to true whenever the card field list changes through add, remove, up or down.
     */
    protected boolean needsRefresh;
    /**
     * Both lists hold friendly names in the same order as their List widgets; when they are null,
     * initializeValues rebuilds them from allFields instead of just repainting.
     */
    protected java.util.List<String> availableFields;
    protected java.util.List<String> selectedFields;

    /**
     * The two flags decide whether the story points radio and the owner group are created; later
     * code checks the same flags before touching those widgets, so they must not change after
     * createControl.
     */
    public PlanningBoardConfigurationWizardTrackerFieldsPage(boolean supports54, boolean supports65) {
        super("trackerFieldsPage",
                Messages.PlanningBoardConfigurationWizardTrackerFieldsPage_1,
                Activator.getDefault().getImageDescriptor("tracker_query_wizban.gif")); //$NON-NLS-1$
        this.supports54 = supports54;
        this.supports65 = supports65;
    }

    /**
     * Only builds widgets: tracker combo, owner radios (when supports65), size radios, the card
     * field lists with their buttons, and the use-for-all checkbox. No tracker is loaded until
     * setVisible.
     */
    @Override
    public void createControl(Composite parent) {
        Composite outerContainer = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        outerContainer.setLayout(layout);
        outerContainer.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL
        		| GridData.GRAB_VERTICAL | GridData.FILL_BOTH));

        Group trackerGroup = new Group(outerContainer, SWT.NONE);
        GridLayout trackerLayout = new GridLayout();
        trackerLayout.numColumns = 1;
        trackerGroup.setLayout(trackerLayout);
        trackerGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        trackerGroup.setText(Messages.PlanningBoardConfigurationWizardTrackerFieldsPage_2);
        trackerCombo = new Combo(trackerGroup, SWT.BORDER | SWT.READ_ONLY);
        trackerCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        trackerCombo.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
        		// setVisible adds combo items in the order of getSelectedTrackers, so the combo's
        		// selection index is also the index into that list.
        		java.util.List<TrackerRow> selectedTrackers = ((PlanningBoardConfigurationWizard)getWizard()).getSelectedTrackers();
        		TrackerRow trackerRow = selectedTrackers.get(trackerCombo.getSelectionIndex());
        		setFieldsForTracker(trackerRow);
        	}
        });
        // When supports65 is false, teamButton and assignedToButton stay null; setFieldsForTracker
        // guards every use with the same flag.
        if (supports65) {
        	Group ownerGroup = new Group(outerContainer, SWT.NONE);
        	GridLayout ownerLayout = new GridLayout();
        	ownerLayout.numColumns = 1;
        	ownerGroup.setLayout(ownerLayout);
        	ownerGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        	ownerGroup.setText(Messages.PlanningBoardConfigurationWizardTrackerFieldsPage_0);

        	assignedToButton = new Button(ownerGroup, SWT.RADIO);
        	assignedToButton.setText(Messages.PlanningBoardConfigurationWizardTrackerFieldsPage_4);
        	teamButton = new Button(ownerGroup, SWT.RADIO);
        	teamButton.setText(Messages.PlanningBoardConfigurationWizardTrackerFieldsPage_7);

        	// SWT radio buttons send a selection event both to the button losing selection and to
        	// the one gaining it, so this may run twice; each run reads the current radio state
        	// and writes the same owner value.
        	SelectionListener ownerListener = new SelectionAdapter() {
        		@Override
        		public void widgetSelected(SelectionEvent e) {
        			planningBoardTracker.setOwnerField(getOwnerField());
        		}
        	};
        	assignedToButton.addSelectionListener(ownerListener);
        	teamButton.addSelectionListener(ownerListener);
        }

        Group sizeGroup = new Group(outerContainer, SWT.NONE);
        GridLayout storySizeLayout = new GridLayout();
        storySizeLayout.numColumns = 1;
        sizeGroup.setLayout(storySizeLayout);
        sizeGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        sizeGroup.setText(Messages.PlanningBoardConfigurationWizardTrackerFieldsPage_3);

        // storyPointsButton stays null when supports54 is false; getSizeField never reads it and
        // returns "points" when none of the three effort radios is selected.
        if (supports54) {
        	storyPointsButton = new Button(sizeGroup, SWT.RADIO);
        	storyPointsButton.setText(Messages.ConfigureTaskboardWizardFieldsPage_3);
        }
        estimatedEffortButton = new Button(sizeGroup, SWT.RADIO);
        estimatedEffortButton.setText(Messages.ConfigureTaskboardWizardFieldsPage_4);
        remainingEffortButton = new Button(sizeGroup, SWT.RADIO);
        remainingEffortButton.setText(Messages.ConfigureTaskboardWizardFieldsPage_5);
        actualEffortButton = new Button(sizeGroup, SWT.RADIO);
        actualEffortButton.setText(Messages.ConfigureTaskboardWizardFieldsPage_6);

        // Shared by all size radios; writes the size field chosen by getSizeField's priority into
        // the current tracker.
        SelectionListener effortListener = new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		planningBoardTracker.setSizeField(getSizeField());
        	}
        };
        if (supports54) {
        	storyPointsButton.addSelectionListener(effortListener);
        }
        estimatedEffortButton.addSelectionListener(effortListener);
        remainingEffortButton.addSelectionListener(effortListener);
        actualEffortButton.addSelectionListener(effortListener);

        Group fieldsGroup = new Group(outerContainer, SWT.NONE);
        GridLayout fieldsLayout = new GridLayout();
        // Four columns: available list, add/remove buttons, selected list, up/down buttons.
        fieldsLayout.numColumns = 4;
        fieldsGroup.setLayout(fieldsLayout);
        GridData gd = new GridData(GridData.VERTICAL_ALIGN_FILL
        		| GridData.GRAB_VERTICAL | GridData.FILL_BOTH);
        fieldsGroup.setLayoutData(gd);
        fieldsGroup.setText(Messages.PlanningBoardConfigurationWizardTrackerFieldsPage_CardDetailFields);

        Label availableLabel = new Label(fieldsGroup, SWT.NONE);
        availableLabel.setText(Messages.ConfigureTaskboardWizardFieldsPage_12);

        // Empty label filling the add/remove column of the header row, so the "selected" label
        // sits above the selected list.
        new Label(fieldsGroup, SWT.NONE);

        Label selectedLabel = new Label(fieldsGroup, SWT.NONE);
        selectedLabel.setText(Messages.ConfigureTaskboardWizardFieldsPage_13);

        // Empty label filling the up/down column of the header row.
        new Label(fieldsGroup, SWT.NONE);

        availableFieldsList = new List(fieldsGroup, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.BORDER);
        gd = new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL
                | GridData.FILL_BOTH);
        gd.widthHint = 200;
        gd.heightHint = 300;
        availableFieldsList.setLayoutData(gd);
        availableFieldsList.addSelectionListener(new SelectionAdapter() {
            @Override
			public void widgetSelected(SelectionEvent evt) {
                // Add is usable only while at least one available field is highlighted.
                addButton.setEnabled(availableFieldsList.getSelectionCount() > 0);
            }
        });

        Composite addRemoveGroup = new Composite(fieldsGroup, SWT.NONE);
        GridLayout addRemoveLayout = new GridLayout();
        addRemoveLayout.numColumns = 1;
        addRemoveGroup.setLayout(addRemoveLayout);
        gd = new GridData(GridData.VERTICAL_ALIGN_CENTER);
        addRemoveGroup.setLayoutData(gd);
        addButton = new Button(addRemoveGroup, SWT.PUSH);
        gd =  new GridData(GridData.FILL_HORIZONTAL);
        addButton.setLayoutData(gd);
        addButton.setText(Messages.ConfigureTaskboardWizardFieldsPage_14);
        addButton.setEnabled(false);
        addButton.addSelectionListener(new SelectionAdapter() {
            @Override
			public void widgetSelected(SelectionEvent evt) {
                // Each highlighted name moves from available to the end of selected, in the order
                // the widget returns the selection.
                String[] selectedItems = availableFieldsList.getSelection();
                for (int i = 0; i < selectedItems.length; i++) {
                    selectedFields.add(selectedItems[i]);
                    availableFields.remove(selectedItems[i]);
                }
                // selectedFields is non-null here, so initializeValues skips its rebuild and only
                // repaints both widgets from the two lists, which also clears their selection.
                String[] selectedFieldsArray = new String[selectedFields.size()];
                selectedFields.toArray(selectedFieldsArray);
                initializeValues(selectedFieldsArray);
                // The repaint left nothing highlighted, so the button is disabled to match.
                addButton.setEnabled(false);
                needsRefresh = true;
                // Stores system names on the tracker, then rechecks completion because the
                // selected list's size is part of canFinish.
                planningBoardTracker.setCardModeFields(getSelectedFields());
                setPageComplete(canFinish());
            }
        });
        removeButton = new Button(addRemoveGroup, SWT.PUSH);
        gd =  new GridData(GridData.FILL_HORIZONTAL);
        removeButton.setLayoutData(gd);
        removeButton.setText(Messages.ConfigureTaskboardWizardFieldsPage_15);
        removeButton.setEnabled(false);
        removeButton.addSelectionListener(new SelectionAdapter() {
            @Override
			public void widgetSelected(SelectionEvent evt) {
                // Removed names go back at the end of the available list, not into their sorted
                // position.
                String[] selectedItems = selectedFieldsList.getSelection();
                for (int i = 0; i < selectedItems.length; i++) {
                    selectedFields.remove(selectedItems[i]);
                    availableFields.add(selectedItems[i]);
                }
                String[] selectedFieldsArray = new String[selectedFields.size()];
                selectedFields.toArray(selectedFieldsArray);
                initializeValues(selectedFieldsArray);
                removeButton.setEnabled(false);
                needsRefresh = true;
                planningBoardTracker.setCardModeFields(getSelectedFields());
                setPageComplete(canFinish());
            }
        });

        selectedFieldsList = new List(fieldsGroup, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.BORDER);
        gd = new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL
                | GridData.FILL_BOTH);
        gd.widthHint = 200;
        gd.heightHint = 300;
        selectedFieldsList.setLayoutData(gd);
        selectedFieldsList.addSelectionListener(new SelectionAdapter() {
	        @Override
			public void widgetSelected(SelectionEvent evt) {
	            // Selection in the selected list drives remove, up and down together.
	            removeButton.setEnabled(selectedFieldsList.getSelectionCount() > 0);
	            upButton.setEnabled(isUpButtonEnabled());
	            downButton.setEnabled(isDownButtonEnabled());
	        }
        });

	    Composite upDownGroup = new Composite(fieldsGroup, SWT.NONE);
	    GridLayout upDownLayout = new GridLayout();
	    upDownLayout.numColumns = 1;
	    upDownGroup.setLayout(upDownLayout);
	    gd = new GridData(GridData.VERTICAL_ALIGN_CENTER);
	    upDownGroup.setLayoutData(gd);
	    upButton = new Button(upDownGroup, SWT.PUSH);
	    gd =  new GridData(GridData.FILL_HORIZONTAL);
	    upButton.setLayoutData(gd);
	    upButton.setText(Messages.ConfigureTaskboardWizardFieldsPage_16);
	    upButton.setEnabled(false);
	    upButton.addSelectionListener(new SelectionAdapter() {
	        @Override
			public void widgetSelected(SelectionEvent evt) {
		        // allItems is captured before any move, so each moved item is read from its old
		        // index. Ascending indices move one slot up each: A,B,C,D with B and C selected
		        // (1,2) gives B,A,C,D then B,C,A,D.
		        String[] allItems = selectedFieldsList.getItems();
		        String[] selectedItems = selectedFieldsList.getSelection();
		        int[] selectedIndices = selectedFieldsList.getSelectionIndices();

		        selectedFieldsList.setSelection(selectedItems);
		        for (int i = 0; i < selectedIndices.length; i++) {
		        	selectedFieldsList.remove(selectedIndices[i]);
		        	selectedFieldsList.add(allItems[selectedIndices[i]], selectedIndices[i] - 1);
		        }
		        // Reselects by name because remove and add drop the highlight, keeping the moved
		        // items highlighted for another press; isUpButtonEnabled keeps selectedIndices[i]
		        // - 1 from being negative.
		        selectedFieldsList.setSelection(selectedItems);
		        needsRefresh = true;
		        upButton.setEnabled(isUpButtonEnabled());
		        downButton.setEnabled(isDownButtonEnabled());
		        // Copies the new widget order back into selectedFields so a later add or remove
		        // repaints in this order.
		        refreshSelectedFields();
                planningBoardTracker.setCardModeFields(getSelectedFields());
	        }
	    });
	    downButton = new Button(upDownGroup, SWT.PUSH);
	    gd =  new GridData(GridData.FILL_HORIZONTAL);
	    downButton.setLayoutData(gd);
	    downButton.setText(Messages.ConfigureTaskboardWizardFieldsPage_17);
	    downButton.setEnabled(false);
	    downButton.addSelectionListener(new SelectionAdapter() {
	        @Override
			public void widgetSelected(SelectionEvent evt) {
		        String[] allItems = selectedFieldsList.getItems();
		        String[] selectedItems = selectedFieldsList.getSelection();
		        int[] selectedIndices = selectedFieldsList.getSelectionIndices();

		        selectedFieldsList.setSelection(selectedItems);
		        // Walks indices from last to first so a lower item moves before the one above it:
		        // A,B,C,D with B and C selected (1,2) gives A,B,D,C then A,D,B,C.
		        // isDownButtonEnabled keeps the insert index within the item count.
		        for (int i = selectedIndices.length - 1; i >= 0; i--) {
		        	selectedFieldsList.remove(selectedIndices[i]);
		        	selectedFieldsList.add(allItems[selectedIndices[i]], selectedIndices[i] + 1);
		        }
		        selectedFieldsList.setSelection(selectedItems);
		        needsRefresh = true;
		        upButton.setEnabled(isUpButtonEnabled());
		        downButton.setEnabled(isDownButtonEnabled());
		        refreshSelectedFields();
                planningBoardTracker.setCardModeFields(getSelectedFields());
	        }
	    });

	    // While checked, the tracker combo is disabled; the wizard reads the state through
	    // isUseForAll.
	    useForAllButton = new Button(outerContainer, SWT.CHECK);
	    useForAllButton.setText(Messages.PlanningBoardConfigurationWizardTrackerFieldsPage_5);
	    useForAllButton.addSelectionListener(new SelectionAdapter() {
        	@Override
			public void widgetSelected(SelectionEvent evt) {
        		trackerCombo.setEnabled(!useForAllButton.getSelection());
        	}
	    });


        setMessage(Messages.PlanningBoardConfigurationWizardTrackerFieldsPage_6);
        setControl(outerContainer);
    }


    /**
     * Order matters: make sure a configuration exists, find or create the tracker, fetch its field
     * list once, set the radios, copy allFields, then build the field lists, since
     * initializeValues reads allFields.
     */
    private void setFieldsForTracker(TrackerRow trackerRow) {
    	PlanningBoardConfiguration planningBoardConfiguration = ((PlanningBoardConfigurationWizard)getWizard()).getPlanningBoardConfiguration();
		// Creates the configuration when the wizard has none yet, so the getTracker and addTracker
		// calls below have a target.
		if (planningBoardConfiguration == null) {
			planningBoardConfiguration = new PlanningBoardConfiguration();
			((PlanningBoardConfigurationWizard)getWizard()).setPlanningBoardConfiguration(planningBoardConfiguration);
		}
		// Reusing a stored tracker keeps the user's earlier choices when switching back and forth
		// in the combo.
		planningBoardTracker = ((PlanningBoardConfigurationWizard)getWizard()).getPlanningBoardConfiguration().getTracker(trackerRow.getId());
		if (planningBoardTracker == null) {
			// A new tracker gets default owner, size and card fields and is added to the
			// configuration, so the next visit finds it.
			planningBoardTracker = getInitialPlanningBoardTracker(trackerRow);
			((PlanningBoardConfigurationWizard)getWizard()).getPlanningBoardConfiguration().addTracker(planningBoardTracker);
		}
        // The server is queried only while the tracker has no field list, so revisiting a tracker
        // does not repeat the call.
        if (planningBoardTracker.getAllFieldsList() == null) {
        	// These names are offered for every tracker; server fields that pass the filter below
        	// are appended.
        	java.util.List<String> allFieldsList = new ArrayList<String>();
        	allFieldsList.add("Summary");
        	allFieldsList.add("Parent/Child Information");
    		allFieldsList.add("Description");
        	allFieldsList.add("Priority");
        	allFieldsList.add("Submitted by");
        	allFieldsList.add("Submitted on");
        	allFieldsList.add("Modified on");
        	allFieldsList.add("Assigned To");
			// Reset before the fetch so flags from the previous tracker do not carry over; a
			// sizing field missing from the server response stays disabled.
			storyPointsEnabled = estimatedEffortEnabled = remainingEffortEnabled = actualEffortEnabled = false;
			// Copied into a final local so the anonymous Runnable can capture it.
			final TrackerRow trackerRow2 = trackerRow;
			// BusyIndicator.showWhile runs the Runnable on the calling thread while showing a busy
			// cursor, so the flags and the list are filled once it returns.
			BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
				public void run() {

					try {
						for (TrackerFieldDO field : ((PlanningBoardConfigurationWizard)getWizard()).getConnector().getConnection().getTrackerClient().getFields(trackerRow2.getId())) {
							// For the four sizing fields, the flag is the inverse of the field's
							// disabled state.
							if (field.getName().equals("estimatedEffort")) {
								estimatedEffortEnabled = !field.getDisabled();
							}
							else if (field.getName().equals("remainingEffort")) {
								remainingEffortEnabled = !field.getDisabled();
							}
							else if (field.getName().equals("actualEffort")) {
								actualEffortEnabled = !field.getDisabled();
							}
							else if (field.getName().equals("points")) {
								storyPointsEnabled = !field.getDisabled();
							}
	    				    // Only these field names are offered, and only when not disabled; each
	    				    // is added under its friendly name.
	    				    if ((field.getName().equals("group") ||
	    				    		field.getName().equals("status") ||
	    				    		field.getName().equals("category") ||
	    				    		field.getName().equals("estimatedEffort") ||
	    				    		field.getName().equals("actualEffort") ||
	    				    		field.getName().equals("remainingEffort") ||
	    				    		field.getName().equals("planningFolder") ||
	    				    		field.getName().equals("customer") ||
	    				    		field.getName().equals("reportedInRelease") ||
	    				    		field.getName().equals("resolvedInRelease") ||
	    				    		field.getName().equals("autosumming") ||
	    				    		field.getName().equals("autoSummingPoints") ||
	    				    		field.getName().equals("team") ||
	    				    		field.getName().equals("points")) && !field.getDisabled()) {
	    				    	allFieldsList.add(PlanningBoardConfiguration.getFriendlyFieldName(field.getName()));
	    				    }
						}
					}
					catch (Exception e) {
						com.galroto.desktop.Activator.handleError(e);
						exception = e;
					}
				}
				});
        	planningBoardTracker.setActualEffortEnabled(actualEffortEnabled);
        	planningBoardTracker.setEstimatedEffortEnabled(estimatedEffortEnabled);
        	planningBoardTracker.setRemainingEffortEnabled(remainingEffortEnabled);
        	planningBoardTracker.setStoryPointsEnabled(storyPointsEnabled);
        	// Sorted so the available list shows fields alphabetically.
        	Collections.sort(allFieldsList);
        	planningBoardTracker.setAllFieldsList(allFieldsList);
        }
        if (supports65) {
        	String ownerField = planningBoardTracker.getOwnerField();
        	// Any owner value other than "team", null included, selects Assigned To.
        	if ("team".equals(ownerField)) {
        		teamButton.setSelection(true);
        		assignedToButton.setSelection(false);
        	}
        	else {
        		teamButton.setSelection(false);
        		assignedToButton.setSelection(true);
        	}
        }
        // A stored size field wins if its field is enabled; otherwise the first enabled of story
        // points, estimated, remaining and actual is chosen. Example: stored "points" with story
        // points disabled and estimated enabled selects estimated. setSelection sends no selection
        // event, so the tracker's stored size field is not changed here. With none enabled, the
        // radios keep their previous state.
        String sizeField = planningBoardTracker.getSizeField();
    	if (supports54 && planningBoardTracker.isStoryPointsEnabled() && "points".equals(sizeField)) {
    		storyPointsButton.setSelection(true);
    		estimatedEffortButton.setSelection(false);
    		remainingEffortButton.setSelection(false);
    		actualEffortButton.setSelection(false);
    	}
    	else if (planningBoardTracker.isEstimatedEffortEnabled() && "estimatedEffort".equals(sizeField)) {
    		if (supports54) {
    			storyPointsButton.setSelection(false);
    		}
    		estimatedEffortButton.setSelection(true);
    		remainingEffortButton.setSelection(false);
    		actualEffortButton.setSelection(false);
    	}
    	else if (planningBoardTracker.isRemainingEffortEnabled() && "remainingEffort".equals(sizeField)) {
    		if (supports54) {
    			storyPointsButton.setSelection(false);
    		}
    		estimatedEffortButton.setSelection(false);
    		remainingEffortButton.setSelection(true);
    		actualEffortButton.setSelection(false);
    	}
    	else if (planningBoardTracker.isActualEffortEnabled() && "actualEffort".equals(sizeField)) {
    		if (supports54) {
    			storyPointsButton.setSelection(false);
    		}
    		estimatedEffortButton.setSelection(false);
    		remainingEffortButton.setSelection(false);
    		actualEffortButton.setSelection(true);
    	}
    	else if (supports54 && planningBoardTracker.isStoryPointsEnabled()) {
    		storyPointsButton.setSelection(true);
    		estimatedEffortButton.setSelection(false);
    		remainingEffortButton.setSelection(false);
    		actualEffortButton.setSelection(false);
    	}
    	else if (planningBoardTracker.isEstimatedEffortEnabled()) {
    		if (supports54) {
    			storyPointsButton.setSelection(false);
    		}
    		estimatedEffortButton.setSelection(true);
    		remainingEffortButton.setSelection(false);
    		actualEffortButton.setSelection(false);
    	}
    	else if (planningBoardTracker.isRemainingEffortEnabled()) {
    		if (supports54) {
    			storyPointsButton.setSelection(false);
    		}
    		estimatedEffortButton.setSelection(false);
    		remainingEffortButton.setSelection(true);
    		actualEffortButton.setSelection(false);
    	}
    	else if (planningBoardTracker.isActualEffortEnabled()) {
    		if (supports54) {
    			storyPointsButton.setSelection(false);
    		}
    		estimatedEffortButton.setSelection(false);
    		remainingEffortButton.setSelection(false);
    		actualEffortButton.setSelection(true);
    	}
        // Must come before initializeValues, which filters selections against allFields.
        allFields = new String[planningBoardTracker.getAllFieldsList().size()];
        planningBoardTracker.getAllFieldsList().toArray(allFields);

        if (exception != null) {
            setErrorMessage(Messages.ConfigureTaskboardWizardFieldsPage_19);
        }

        // Radios for fields disabled on the server are greyed out.
        if (supports54) {
        	storyPointsButton.setEnabled(planningBoardTracker.isStoryPointsEnabled());
        }
    	estimatedEffortButton.setEnabled(planningBoardTracker.isEstimatedEffortEnabled());
    	remainingEffortButton.setEnabled(planningBoardTracker.isRemainingEffortEnabled());
    	actualEffortButton.setEnabled(planningBoardTracker.isActualEffortEnabled());

        // The owner and size rules above are applied again, now after the enabled states are set.
        if (supports65) {
        	if ("team".equals(planningBoardTracker.getOwnerField())) {
        		teamButton.setSelection(true);
        		assignedToButton.setSelection(false);
        	}
        	else {
        		teamButton.setSelection(false);
        		assignedToButton.setSelection(true);
        	}
        }
    	if (supports54 && planningBoardTracker.isStoryPointsEnabled() && "points".equals(planningBoardTracker.getSizeField())) {
    		storyPointsButton.setSelection(true);
    		estimatedEffortButton.setSelection(false);
    		remainingEffortButton.setSelection(false);
    		actualEffortButton.setSelection(false);
    	}
    	else if (planningBoardTracker.isEstimatedEffortEnabled() && "estimatedEffort".equals(planningBoardTracker.getSizeField())) {
    		if (supports54) {
    			storyPointsButton.setSelection(false);
    		}
    		estimatedEffortButton.setSelection(true);
    		remainingEffortButton.setSelection(false);
    		actualEffortButton.setSelection(false);
    	}
    	else if (planningBoardTracker.isRemainingEffortEnabled() && "remainingEffort".equals(planningBoardTracker.getSizeField())) {
    		if (supports54) {
    			storyPointsButton.setSelection(false);
    		}
    		estimatedEffortButton.setSelection(false);
    		remainingEffortButton.setSelection(true);
    		actualEffortButton.setSelection(false);
    	}
    	else if (planningBoardTracker.isActualEffortEnabled() && "actualEffort".equals(planningBoardTracker.getSizeField())) {
    		if (supports54) {
    			storyPointsButton.setSelection(false);
    		}
    		estimatedEffortButton.setSelection(false);
    		remainingEffortButton.setSelection(false);
    		actualEffortButton.setSelection(true);
    	}
    	else if (supports54 && planningBoardTracker.isStoryPointsEnabled()) {
    		storyPointsButton.setSelection(true);
    		estimatedEffortButton.setSelection(false);
    		remainingEffortButton.setSelection(false);
    		actualEffortButton.setSelection(false);
    	}
    	else if (planningBoardTracker.isEstimatedEffortEnabled()) {
    		if (supports54) {
    			storyPointsButton.setSelection(false);
    		}
    		estimatedEffortButton.setSelection(true);
    		remainingEffortButton.setSelection(false);
    		actualEffortButton.setSelection(false);
    	}
    	else if (planningBoardTracker.isRemainingEffortEnabled()) {
    		if (supports54) {
    			storyPointsButton.setSelection(false);
    		}
    		estimatedEffortButton.setSelection(false);
    		remainingEffortButton.setSelection(true);
    		actualEffortButton.setSelection(false);
    	}
    	else if (planningBoardTracker.isActualEffortEnabled()) {
    		if (supports54) {
    			storyPointsButton.setSelection(false);
    		}
    		estimatedEffortButton.setSelection(false);
    		remainingEffortButton.setSelection(false);
    		actualEffortButton.setSelection(true);
    	}

    	// Saved fields come back as system names and are turned into friendly names before
    	// matching against allFields.
    	String[] fields = null;
    	if (planningBoardConfiguration != null) {
    		fields = planningBoardConfiguration.getFieldsForTracker(trackerRow.getId());
    	}
    	// Clearing both lists makes initializeValues rebuild them for this tracker rather than
    	// repaint the previous tracker's lists.
    	selectedFields = null;
        availableFields = null;
        if (fields != null) {
    		String[] friendlyFields = new String[fields.length];
    		for (int i = 0; i < fields.length; i++) {
    			friendlyFields[i] = PlanningBoardConfiguration.getFriendlyFieldName(fields[i]);
    		}
    		initializeValues(friendlyFields);
    	}
    	else {
    		// With no saved fields, the default list for supports54 is used; names not in
    		// allFields are dropped.
    		if (supports54) {
    			initializeValues(defaultFields);
    		}
    		else {
    			initializeValues(defaultPre54Fields);
    		}
    	}
    }


    @Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
	    // Runs on the first showing or after resetTrackerCombo; getSelectedTrackers must be
	    // non-empty, or get(0) throws IndexOutOfBoundsException.
	    if (visible && firstTime) {
	        trackerCombo.removeAll();
	        java.util.List<TrackerRow> selectedTrackers = ((PlanningBoardConfigurationWizard)getWizard()).getSelectedTrackers();
	        for (TrackerRow tracker : selectedTrackers) {
		        trackerCombo.add(tracker.getTitle());
	        }
	        trackerCombo.select(0);
	        setFieldsForTracker(selectedTrackers.get(0));
	        firstTime = false;
	        // canFinish also enables or disables the tracker combo.
	        setPageComplete(canFinish());
	    }
	}


	public void resetTrackerCombo() {
		// Makes the next setVisible(true) refill the combo and reload the first tracker.
		firstTime = true;
	}

	/**
	 * @return the selectedFields
	 */
	public java.util.List<String> getSelectedFields() {
		// Reads the widget, not selectedFields, so the result follows the on-screen order; each
		// name is converted to its system name.
		java.util.List<String> selectedFields = new ArrayList<String>();
		for (String field : selectedFieldsList.getItems()) {
			selectedFields.add(PlanningBoardConfiguration.getSystemFieldName(field));
		}
		return selectedFields;
	}

	/**
	 * Reads teamButton, which exists only when supports65 is true. Returns "team" only when that
	 * radio is selected, otherwise "assignedTo".
	 */
	public String getOwnerField() {
		if (teamButton.getSelection()) {
			return "team";
		}
		return "assignedTo";
	}

	/**
	 * Checks the effort radios in a fixed order and returns "points" when none is selected,
	 * including when no radio at all is selected.
	 */
	public String getSizeField() {
		if (estimatedEffortButton.getSelection()) {
			return "estimatedEffort";
		}
		if (remainingEffortButton.getSelection()) {
			return "remainingEffort";
		}
		if (actualEffortButton.getSelection()) {
			return "actualEffort";
		}
		return "points";
	}

	public boolean isUseForAll() {
		return useForAllButton.getSelection();
	}

    /**
     * Starts with size "points", owner "assignedTo" and the default card fields as system names.
     * No all-fields list is set, so setFieldsForTracker fetches it from the server.
     */
    public PlanningBoardTracker getInitialPlanningBoardTracker(TrackerRow trackerRow) {
        PlanningBoardTracker planningBoardTracker = new PlanningBoardTracker();
        planningBoardTracker.setTrackerId(trackerRow.getId());
        planningBoardTracker.setSizeField("points");
        planningBoardTracker.setOwnerField("assignedTo");
        java.util.List<String> fields = new ArrayList<String>();
        for (String field : (supports54 ? defaultFields : defaultPre54Fields)) {
        	fields.add(PlanningBoardConfiguration.getSystemFieldName(field));
        }
        planningBoardTracker.setCardModeFields(fields);
        return planningBoardTracker;
    }

    /**
     * When selectedFields is null, selected keeps the array's names that appear in allFields, in
     * array order, and available is allFields minus those, in allFields order. Example: allFields
     * [Assigned To, Category, Description, Summary] and array [Summary, Story Points, Category]
     * give selected [Summary, Category] and available [Assigned To, Description]. Otherwise both
     * widgets are only repainted from the existing lists.
     */
    public void initializeValues(String[] selectedFieldsArray) {
        // Clearing the widgets also drops any highlight, which callers rely on when they disable
        // their buttons.
        selectedFieldsList.removeAll();
        availableFieldsList.removeAll();

        if (selectedFields == null) {
            selectedFields = new ArrayList<String>();
            availableFields = new ArrayList<String>();
            java.util.List<String> availableFieldList = new ArrayList<String>(allFields.length);
            for (String field : allFields) {
            	availableFieldList.add(field);
            }
            for (int i = 0; i < selectedFieldsArray.length; i++) {
                if (availableFieldList.contains(selectedFieldsArray[i])) {
                    selectedFields.add(selectedFieldsArray[i]);
                }
            }
            for (int i = 0; i < allFields.length; i++) {
                if (!selectedFields.contains(allFields[i])) {
                    availableFields.add(allFields[i]);
                }
            }
        }

        Iterator<String> iter = availableFields.iterator();
        while (iter.hasNext()) {
            availableFieldsList.add(iter.next());
        }
        iter = selectedFields.iterator();
        while (iter.hasNext()) {
            selectedFieldsList.add(iter.next());
        }
    }

    /**
     * Rebuilds selectedFields from the widget, keeping it in the same order as the screen after an
     * up or down move.
     */
    private void refreshSelectedFields() {
        selectedFields = new ArrayList<String>();
        String[] selectedItems = selectedFieldsList.getItems();
        for (int i = 0; i < selectedItems.length; i++) {
            selectedFields.add(selectedItems[i]);
        }
    }

    private boolean isUpButtonEnabled() {
        // Up is allowed only when something is selected and the first entry in the selection
        // indices is not the top row.
        int[] selectedRows = selectedFieldsList.getSelectionIndices();
        if (selectedRows.length == 0 || selectedRows[0] == 0)
            return false;
        return true;
    }

    private boolean isDownButtonEnabled() {
        // The last selection index is found through getSelectionCount() - 1; down is refused when
        // it is the bottom row.
        int[] selectedRows = selectedFieldsList.getSelectionIndices();
        if (selectedRows.length == 0
                || selectedRows[selectedFieldsList.getSelectionCount() - 1] == selectedFieldsList
                        .getItemCount() - 1)
            return false;
        return true;
    }

    /**
     * The page is complete only when a size radio is selected and at least one card field is
     * chosen. The combo is enabled only in that state, so an incomplete tracker must be completed
     * before switching. Example: removing every card field disables the combo and marks the page
     * incomplete.
     */
    private boolean canFinish() {
    	boolean canFinish = true;

    	boolean pointsFieldSelected = (supports54 && storyPointsButton.getSelection() ||
    			estimatedEffortButton.getSelection() ||
    			remainingEffortButton.getSelection() ||
    			actualEffortButton.getSelection());

        if (!pointsFieldSelected || selectedFieldsList.getItemCount() == 0) {
        	canFinish = false;
        }
        trackerCombo.setEnabled(canFinish);
    	return canFinish;
	}
}
