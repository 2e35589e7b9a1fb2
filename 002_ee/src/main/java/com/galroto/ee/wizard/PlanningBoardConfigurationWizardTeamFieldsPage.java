/*
 * A wizard page that lets the user choose and order the team fields, using two side-by-side SWT
 * lists with add and remove buttons between them and up and down buttons beside the selected list.
 * createControl builds the widgets, then fills both lists through initializeValues, using the
 * wizard's existing configuration or a default selection. The add and remove handlers edit the
 * backing selectedFields and availableFields collections and ask initializeValues to redraw both
 * lists. The up and down handlers reorder the selected widget directly and then copy its order
 * back into selectedFields. getSelectedFields reads the final order straight from the widget.
 */
package com.galroto.ee.wizard;

import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.planningboard.PlanningBoardConfiguration;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

public class PlanningBoardConfigurationWizardTeamFieldsPage extends WizardPage {

    private List availableFieldsList;

    private List selectedFieldsList;

    private Button addButton;

    private Button removeButton;

    private Button upButton;

    private Button downButton;

    /**
     * Every name a caller asks for is checked against this set, and names not selected are offered
     * as available; it starts as defaultFields.
     */
    private String[] allFields = defaultFields;

    /**
     * Set to true by every add, remove, up and down action.
     */
    protected boolean needsRefresh;
    
	/**
	 * Stays null until the first initializeValues call, and the add and remove handlers assume it
	 * is not null; createControl makes that call at its end, before any button can be pressed.
	 */
	protected java.util.List<String> availableFields;

	protected java.util.List<String> selectedFields;

	/**
	 * Of these four names, createControl's default selection leaves out "Member List", so that
	 * name starts in the available list.
	 */
	public final static String[] defaultFields = { "Owner", "Member Count", 
		"Member List", "Description" };

    /**
     * Passes the page name, the title and a banner image loaded through the plugin activator.
     */
    public PlanningBoardConfigurationWizardTeamFieldsPage() {
        super("teamFieldsPage", "Planning Board Configuration", Activator //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                .getDefault().getImageDescriptor("tracker_query_wizban.gif"));
        
    }

    public void createControl(Composite parent) {

        // Create container object for explicit children
        Composite fieldsGroup = new Composite(parent, SWT.NONE);
        // The grid has four columns: the available list, the add/remove buttons, the selected list
        // and the up/down buttons.
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.numColumns = 4;

        fieldsGroup.setLayout(layout);
        fieldsGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        Label availableLabel = new Label(fieldsGroup, SWT.NONE);
        availableLabel.setText(Messages.ConfigureTaskboardWizardFieldsPage_12);

        // The blank labels fill the second and fourth columns, so each heading sits above its own
        // list.
        new Label(fieldsGroup, SWT.NONE);

        Label selectedLabel = new Label(fieldsGroup, SWT.NONE);
        selectedLabel.setText(Messages.ConfigureTaskboardWizardFieldsPage_13);

        new Label(fieldsGroup, SWT.NONE);

        availableFieldsList = new List(fieldsGroup, SWT.MULTI | SWT.V_SCROLL
                | SWT.H_SCROLL | SWT.BORDER);
        GridData gd = new GridData();
        gd.widthHint = 200;
        gd.heightHint = 300;
        availableFieldsList.setLayoutData(gd);
        availableFieldsList.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent evt) {
                // Add stays enabled only while at least one available item is selected.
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
        gd = new GridData(GridData.FILL_HORIZONTAL);
        addButton.setLayoutData(gd);
        addButton.setText(Messages.ConfigureTaskboardWizardFieldsPage_14);
        // The buttons start disabled because nothing is selected yet.
        addButton.setEnabled(false);

        addButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent evt) {
                // Moved names are appended to the end of selectedFields, so newly added fields
                // appear last.
                String[] selectedItems = availableFieldsList.getSelection();

                for (int i = 0; i < selectedItems.length; i++) {
                    selectedFields.add(selectedItems[i]);
                    availableFields.remove(selectedItems[i]);
                }

                // Repopulate both lists from the updated field collections.
                String[] selectedFieldsArray = new String[selectedFields.size()];
                selectedFields.toArray(selectedFieldsArray);
                // Because selectedFields already exists, initializeValues only repopulates both
                // widgets from the collections and ignores the array it is given; the repopulation
                // also clears the widget selection, which is why Add is disabled next.
                initializeValues(selectedFieldsArray, false);
                addButton.setEnabled(false);
                needsRefresh = true;
            }
        });

        removeButton = new Button(addRemoveGroup, SWT.PUSH);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        removeButton.setLayoutData(gd);
        removeButton.setText(Messages.ConfigureTaskboardWizardFieldsPage_15);
        removeButton.setEnabled(false);

        removeButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent evt) {
                String[] selectedItems = selectedFieldsList.getSelection();

                for (int i = 0; i < selectedItems.length; i++) {
                    selectedFields.remove(selectedItems[i]);
                    // Removed names go to the end of availableFields, so the available order can
                    // drift from defaultFields.
                    availableFields.add(selectedItems[i]);
                }

                // Repopulate both lists from the updated field collections.
                String[] selectedFieldsArray = new String[selectedFields.size()];
                selectedFields.toArray(selectedFieldsArray);
                initializeValues(selectedFieldsArray, false);
                removeButton.setEnabled(false);
                needsRefresh = true;
            }
        });

        selectedFieldsList = new List(fieldsGroup, SWT.MULTI | SWT.V_SCROLL
                | SWT.H_SCROLL | SWT.BORDER);
        gd = new GridData();
        gd.widthHint = 200;
        gd.heightHint = 300;
        selectedFieldsList.setLayoutData(gd);
        selectedFieldsList.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent evt) {
                removeButton.setEnabled(selectedFieldsList
                        .getSelectionCount() > 0);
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
        gd = new GridData(GridData.FILL_HORIZONTAL);
        upButton.setLayoutData(gd);
        upButton.setText(Messages.ConfigureTaskboardWizardFieldsPage_16);
        upButton.setEnabled(false);

        upButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent evt) {
                // allItems is captured before any change, so each moved value is taken from its
                // original position.
                String[] allItems = selectedFieldsList.getItems();
                String[] selectedItems = selectedFieldsList.getSelection();
                int[] selectedIndices = selectedFieldsList.getSelectionIndices();

                selectedFieldsList.setSelection(selectedItems);

                // Indices are handled in ascending order, so moving one item never shifts the
                // items still waiting to move. For [A,B,C,D] with B and C selected (indices 1 and
                // 2), B goes to 0 giving [B,A,C,D], then C goes to 1 giving [B,C,A,D]. The up
                // button is disabled when index 0 is selected, so index minus one is never
                // negative.
                for (int i = 0; i < selectedIndices.length; i++) {
                    selectedFieldsList.remove(selectedIndices[i]);
                    selectedFieldsList.add(allItems[selectedIndices[i]],
                            selectedIndices[i] - 1);
                }

                // Now update the selections after the move.
                selectedFieldsList.setSelection(selectedItems);

                needsRefresh = true;
                upButton.setEnabled(isUpButtonEnabled());
                downButton.setEnabled(isDownButtonEnabled());
                // This copies the new widget order into selectedFields, so a later add or remove
                // redraw keeps the user's ordering.
                refreshSelectedFields();
            }
        });

        downButton = new Button(upDownGroup, SWT.PUSH);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        downButton.setLayoutData(gd);
        downButton.setText(Messages.ConfigureTaskboardWizardFieldsPage_17);
        downButton.setEnabled(false);

        downButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent evt) {
                String[] allItems = selectedFieldsList.getItems();
                String[] selectedItems = selectedFieldsList.getSelection();
                int[] selectedIndices = selectedFieldsList.getSelectionIndices();

                selectedFieldsList.setSelection(selectedItems);

                // Indices are handled from last to first, mirroring the up handler. For [A,B,C,D]
                // with B selected, B is removed and reinserted at index 2, giving [A,C,B,D].
                for (int i = selectedIndices.length - 1; i >= 0; i--) {
                    selectedFieldsList.remove(selectedIndices[i]);
                    selectedFieldsList.add(allItems[selectedIndices[i]],
                            selectedIndices[i] + 1);
                }

                // Now update the selections after the move.
                selectedFieldsList.setSelection(selectedItems);
                needsRefresh = true;
                upButton.setEnabled(isUpButtonEnabled());
                downButton.setEnabled(isDownButtonEnabled());
                refreshSelectedFields();
            }
        });

		// Use the existing configuration's team fields, or the default selection when there is none.
		PlanningBoardConfigurationWizard planningBoardConfigWizard = (PlanningBoardConfigurationWizard) getWizard();
		// getWizard is cast, so this page must be hosted by a PlanningBoardConfigurationWizard;
		// otherwise the cast throws ClassCastException.
		PlanningBoardConfiguration taskboardConfiguration = planningBoardConfigWizard
				.getPlanningBoardConfiguration();
		if (taskboardConfiguration == null) {
			initializeValues(new String[] { "Owner", "Member Count", "Description" }, true);
		} else {
			java.util.List<String> selectedFieldList = taskboardConfiguration.getTeamFields();
			String[] selectedFieldsArray = new String[selectedFieldList.size()];
			selectedFieldList.toArray(selectedFieldsArray);
			initializeValues(selectedFieldsArray, true);
		}
		
        setMessage("Select the fields to display for teams.");
        // The page counts as complete at once, even with an empty selection.
        setPageComplete(true);
        setControl(fieldsGroup);
    }
    
	/**
	 * Builds a fresh list from the widget items, so the result reflects reordering; the widget
	 * exists only after createControl has run.
	 */
	public java.util.List<String> getSelectedFields() {
		java.util.List<String> selectedFields = new ArrayList<String>();
        String[] fields = selectedFieldsList.getItems();
        for (String field : fields) {
        	selectedFields.add(field);
        }
		return selectedFields;
	}

	/**
	 * The collections are rebuilt only while selectedFields is null, whatever firstTime is. For
	 * example, ["Owner","Description"] gives selected [Owner, Description] and available [Member
	 * Count, Member List].
	 */
	public void initializeValues(String[] selectedFieldsArray, boolean firstTime) {
	    selectedFieldsList.removeAll();
	    availableFieldsList.removeAll();
	    
	    if (selectedFields == null) {
		    selectedFields = new ArrayList<String>();
			availableFields = new ArrayList<String>();

			java.util.List<String> availableFieldList = new ArrayList<String>(allFields.length);
			for (String field : allFields) {
				availableFieldList.add(field);
			}
			
			/*
			 * Keep only the requested fields that are known, mapping the
			 * old field name to its replacement.
			 */
			for (int i = 0; i < selectedFieldsArray.length; i++) {
				String field = selectedFieldsArray[i];
				// The old name is replaced with the new one. With the default field set the new
				// name is not listed either, so the contains check below drops it.
				if (field.equals("Story Points Total")) {
					field = "Open Points Total";
				}
				// Unknown names are dropped without notice, and a null element would throw at
				// equals above.
				if (availableFieldList.contains(field)) {
					selectedFields.add(field);
				}
			}
			
			/*
			 * We always add the non-selected fields in the available list.
			 */
			for (int i = 0; i < allFields.length; i++) {
				// Available fields keep the order of allFields.
				if (!selectedFields.contains(allFields[i])) {
					availableFields.add(allFields[i]);
				}
			}
	    }
		// Both widgets were cleared above and are refilled from the collections on every call.
		Iterator<String> iter = availableFields.iterator();
		while (iter.hasNext()) {
			availableFieldsList.add(iter.next());
		}

		iter = selectedFields.iterator();
		while (iter.hasNext()) {
			selectedFieldsList.add(iter.next());
		}
	}

	private void refreshSelectedFields() {
	    // Replaces the collection rather than clearing it in place.
	    selectedFields = new ArrayList<String>();
	    String[] selectedItems = selectedFieldsList.getItems();
	    for (int i = 0; i < selectedItems.length; i++) {
	        selectedFields.add(selectedItems[i]);
	    }
    }

    private boolean isUpButtonEnabled() {
        int[] selectedRows = selectedFieldsList.getSelectionIndices();
        // Up is disabled when nothing is selected or the first selected row is already at the top.
        if (selectedRows.length == 0 || selectedRows[0] == 0) {
            return false;
        }
        return true;
    }

    private boolean isDownButtonEnabled() {
        int[] selectedRows = selectedFieldsList.getSelectionIndices();
        // The last selected index is taken as getSelectionCount() - 1. With four items and rows 1
        // and 3 selected, 3 equals the last index 3, so Down is disabled.
        if (selectedRows.length == 0 || selectedRows[selectedFieldsList
                .getSelectionCount() - 1] == selectedFieldsList
                .getItemCount() - 1) {
            return false;
        }
        return true;
    }
}
