/*
 * Wizard page that lets the user pick which stories-tracker field measures story size: story
 * points (only when supports54 is true), estimated, remaining or actual effort, shown as SWT radio
 * buttons. createControl builds the buttons. The first time the page becomes visible, setVisible
 * asks the tracker client for the tracker's fields, enables each button by whether its field is
 * disabled, and preselects a button. Every radio selection marks the page dirty and recomputes
 * completion through canFinish. getStoriesStorySizeField reads the choice back, and like canFinish
 * it needs createControl to have run first.
 */
package com.galroto.ee.wizard;

import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.teamforge.api.tracker.TrackerFieldDO;
import com.galroto.teamforge.api.tracker.TrackerRow;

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

public class ConfigureTaskboardWizardStoryFieldsPage extends WizardPage {
	/**
	 * Null means no stories tracker is chosen, and an id of "New" marks one not yet on the server;
	 * in both cases the field lookup is skipped and fixed defaults are used.
	 */
	private TrackerRow storiesTracker;
	/**
	 * Incoming choice, used only to preselect a button; getStoriesStorySizeField overwrites it
	 * with the current selection.
	 */
	private String storySizeField;
	/**
	 * When false the story points button is never created, so every use of
	 * storiesStoryPointsButton is guarded by this flag.
	 */
	private boolean supports54;
	/**
	 * Written inside the BusyIndicator runnable so setVisible can show an error once the lookup
	 * returns.
	 */
	private Exception exception;
	private Button storiesStoryPointsButton;
	private Button storiesEstimatedEffortButton;
	private Button storiesRemainingEffortButton;
	private Button storiesActualEffortButton;
	/**
	 * These four flags stay false until setVisible fills them; canFinish treats all four false as
	 * a tracker with no usable size field.
	 */
	private boolean storiesStoryPointsEnabled;
	private boolean storiesEstimatedEffortEnabled;
	private boolean storiesRemainingEffortEnabled;
	private boolean storiesActualEffortEnabled;
	/**
	 * Keeps the server lookup and preselection to the first showing, so returning to the page
	 * keeps the user's choice.
	 */
	private boolean firstTime = true;
	/**
	 * Set by any radio selection and never cleared, so it reports whether the user touched the
	 * choice at all.
	 */
	private boolean dirty;

	public ConfigureTaskboardWizardStoryFieldsPage(TrackerRow storiesTracker, String storySizeField, boolean supports54) {
		super("storyFieldsPage", Messages.ConfigureTaskboardWizardStoryFieldsPage_0, Activator.getDefault().getImageDescriptor("tracker_query_wizban.gif"));
		this.storiesTracker = storiesTracker;
		this.storySizeField = storySizeField;
		this.supports54 = supports54;
		// Stays incomplete until setVisible has loaded the fields and a button is selected.
		this.setPageComplete(false);
	}
	
	public void createControl(Composite parent) {
		Composite outerContainer = new Composite(parent, SWT.NONE);
        outerContainer.setLayout(new GridLayout());
        outerContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Group storySizeGroup = new Group(outerContainer, SWT.NONE);
        GridLayout storySizeLayout = new GridLayout();
        storySizeLayout.numColumns = 1;
        storySizeGroup.setLayout(storySizeLayout);
        GridData storySizeData = new GridData(GridData.FILL_HORIZONTAL);
        storySizeGroup.setLayoutData(storySizeData);
        storySizeGroup.setText(Messages.ConfigureTaskboardWizardStoryFieldsPage_1);
        
        // All radios share one parent group, which makes SWT keep at most one of them selected.
        if (supports54) {
        	storiesStoryPointsButton = new Button(storySizeGroup, SWT.RADIO);
	        storiesStoryPointsButton.setText(Messages.ConfigureTaskboardWizardFieldsPage_3);
        }
        
        storiesEstimatedEffortButton = new Button(storySizeGroup, SWT.RADIO);
        storiesEstimatedEffortButton.setText(Messages.ConfigureTaskboardWizardFieldsPage_4);
        
        storiesRemainingEffortButton = new Button(storySizeGroup, SWT.RADIO);
        storiesRemainingEffortButton.setText(Messages.ConfigureTaskboardWizardFieldsPage_5);	        

        storiesActualEffortButton = new Button(storySizeGroup, SWT.RADIO);
        storiesActualEffortButton.setText(Messages.ConfigureTaskboardWizardFieldsPage_6);
        
        // SWT sends widgetSelected to both the radio being deselected and the one being selected,
        // so completion is recomputed after each change.
        SelectionListener effortListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				setPageComplete(canFinish());
				dirty = true;
			}
		};

		if (supports54) {
			storiesStoryPointsButton.addSelectionListener(effortListener);
		}
        storiesEstimatedEffortButton.addSelectionListener(effortListener);
        storiesRemainingEffortButton.addSelectionListener(effortListener);
        storiesActualEffortButton.addSelectionListener(effortListener);
        
        if (storiesTracker == null) {
        	setMessage(Messages.ConfigureTaskboardWizardStoryFieldsPage_2);
        } else {
        	setMessage(Messages.ConfigureTaskboardWizardStoryFieldsPage_3 + storiesTracker.getTitle() + ".");
        }

        setControl(outerContainer);
	}
	
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		
		// Runs only on the first showing, after createControl, because it reads and sets the
		// buttons.
		if (visible && firstTime) {
			firstTime = false;
			
			if (storiesTracker != null && !storiesTracker.getId().equals("New")) {
				BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
					public void run() {
						try {
							// Assumes the hosting wizard is a ConfigureTaskboardWizard; the call
							// runs synchronously under the busy cursor.
							TrackerFieldDO[] fields = ((ConfigureTaskboardWizard)getWizard()).getConnector().getConnection().getTrackerClient().getFields(storiesTracker.getId());
							
							// Only these four field names matter; a field missing from the result
							// leaves its flag false and its button disabled.
							for (TrackerFieldDO field: fields) {
								if (field.getName().equals("estimatedEffort")) {
									storiesEstimatedEffortEnabled = !field.getDisabled();
								} else if (field.getName().equals("remainingEffort")) {
									storiesRemainingEffortEnabled = !field.getDisabled();
								} else if (field.getName().equals("actualEffort")) {
									storiesActualEffortEnabled = !field.getDisabled();
								} else if (field.getName().equals("points")) {
									storiesStoryPointsEnabled = !field.getDisabled();
								}
							}
						} catch (Exception e) {
							com.galroto.desktop.Activator.handleError(e);
							exception = e;
						}
					}
				});
				
				if (exception != null) {
					setErrorMessage(Messages.ConfigureTaskboardWizardFieldsPage_19);
				}
			} else {
				// Without a server tracker, points and remaining effort are offered and the two
				// other effort fields are not.
				storiesStoryPointsEnabled = true;
				storiesEstimatedEffortEnabled = false;
				storiesRemainingEffortEnabled = true;
				storiesActualEffortEnabled = false;
			}
			
			if (supports54) {
				storiesStoryPointsButton.setEnabled(storiesStoryPointsEnabled);
			}
        	storiesEstimatedEffortButton.setEnabled(storiesEstimatedEffortEnabled);
        	storiesRemainingEffortButton.setEnabled(storiesRemainingEffortEnabled);
        	storiesActualEffortButton.setEnabled(storiesActualEffortEnabled);
		        	
        	// Preselection prefers the stored field if its button is enabled, otherwise the first
        	// enabled of points, estimated, remaining, actual. For example, stored "actualEffort"
        	// with actual effort disabled and estimated enabled selects estimated effort. If
        	// nothing is enabled, no selection changes.
        	if (supports54 && storiesStoryPointsEnabled && "points".equals(storySizeField)) {
	        	storiesStoryPointsButton.setSelection(true);
	        	storiesEstimatedEffortButton.setSelection(false);
	        	storiesRemainingEffortButton.setSelection(false);
	        	storiesActualEffortButton.setSelection(false);
	        } else if (storiesEstimatedEffortEnabled && "estimatedEffort".equals(storySizeField)) {
	        	if (supports54) {
	        		storiesStoryPointsButton.setSelection(false);
	        	}
	        	storiesEstimatedEffortButton.setSelection(true);
	        	storiesRemainingEffortButton.setSelection(false);
	        	storiesActualEffortButton.setSelection(false);
	        } else if (storiesRemainingEffortEnabled && "remainingEffort".equals(storySizeField)) {
	        	if (supports54) {
	        		storiesStoryPointsButton.setSelection(false);
	        	}
	        	storiesEstimatedEffortButton.setSelection(false);
	        	storiesRemainingEffortButton.setSelection(true);
	        	storiesActualEffortButton.setSelection(false);
	        } else if (storiesActualEffortEnabled && "actualEffort".equals(storySizeField)) {
	        	if (supports54) {
	        		storiesStoryPointsButton.setSelection(false);
	        	}
	        	storiesEstimatedEffortButton.setSelection(false);
	        	storiesRemainingEffortButton.setSelection(false);
	        	storiesActualEffortButton.setSelection(true);
	        } else if (supports54 && storiesStoryPointsEnabled) {
	        	storiesStoryPointsButton.setSelection(true);
	        	storiesEstimatedEffortButton.setSelection(false);
	        	storiesRemainingEffortButton.setSelection(false);
	        	storiesActualEffortButton.setSelection(false);
	        } else if (storiesEstimatedEffortEnabled) {
	        	if (supports54) {
	        		storiesStoryPointsButton.setSelection(false);
	        	}
	        	storiesEstimatedEffortButton.setSelection(true);
	        	storiesRemainingEffortButton.setSelection(false);
	        	storiesActualEffortButton.setSelection(false);
	        } else if (storiesRemainingEffortEnabled) {
	        	if (supports54) {
	        		storiesStoryPointsButton.setSelection(false);
	        	}
	        	storiesEstimatedEffortButton.setSelection(false);
	        	storiesRemainingEffortButton.setSelection(true);
	        	storiesActualEffortButton.setSelection(false);
	        } else if (storiesActualEffortEnabled) {
	        	if (supports54) {
	        		storiesStoryPointsButton.setSelection(false);
	        	}
	        	storiesEstimatedEffortButton.setSelection(false);
	        	storiesRemainingEffortButton.setSelection(false);
	        	storiesActualEffortButton.setSelection(true);
	        }
			
        	// Evaluated here because setting selections in code does not fire the selection
        	// listener.
        	setPageComplete(canFinish());
		}
	}

	public TrackerRow getStoriesTracker() {
		return storiesTracker;
	}

	/**
	 * Starts from "points" so that when no button is selected the result is still "points"; the
	 * result is also stored back into storySizeField.
	 */
	public String getStoriesStorySizeField() {
		storySizeField = "points";
		
		if (supports54 && storiesStoryPointsButton.getSelection()) {
			storySizeField = "points";
		} else if (storiesEstimatedEffortButton.getSelection()) {
			storySizeField = "estimatedEffort";
		} else if (storiesRemainingEffortButton.getSelection()) {
			storySizeField = "remainingEffort";
		} else if (storiesActualEffortButton.getSelection()) {
			storySizeField = "actualEffort";
		}
		
		return storySizeField;
	}

	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Fails with an error message when the tracker offers none of the four fields, and fails
	 * silently when fields exist but none is selected.
	 */
	private boolean canFinish() {
		if (!storiesStoryPointsEnabled && !storiesEstimatedEffortEnabled && !storiesRemainingEffortEnabled && !storiesActualEffortEnabled) {
			this.setErrorMessage(Messages.ConfigureTaskboardWizardFieldsPage_21);
			return false;
		}
		
		boolean pointsFieldSelected = (supports54 && storiesStoryPointsButton.getSelection()) ||
			storiesEstimatedEffortButton.getSelection() ||
			storiesRemainingEffortButton.getSelection() ||
			storiesActualEffortButton.getSelection();
		
		if (!pointsFieldSelected) {
			return false;
		}
		
		return true;
	}	
}
