/*
 * A wizard page where the user names a planning board configuration and chooses between all of the
 * wizard's trackers or only the checked rows of a checkbox table. createControl builds the widgets
 * and fills the table from the wizard's tracker array. It pre-checks rows from an existing
 * configuration, or every row when there is none. Radio, push-button and viewer selection events
 * all run handleSelectionChange, which rebuilds selectedTrackers, asks the wizard to reset its
 * tracker combo and recomputes page completion. The public getters read widget state, so they work
 * only after createControl has run.
 */
package com.galroto.ee.wizard;

import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.planningboard.PlanningBoardConfiguration;
import com.galroto.ee.planningboard.PlanningBoardTracker;
import com.galroto.ee.tracker.ui.TrackerUIPlugin;
import com.galroto.teamforge.api.tracker.TrackerRow;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class PlanningBoardConfigurationWizardTrackersPage extends WizardPage {

	/**
	 * Given at construction; when non-null, createControl shows its message as the page error
	 * instead of the default prompt.
	 */
	private Exception exception;

	private PlanningBoardConfigurationWizard wizard;

	private PlanningBoardConfiguration planningBoardConfiguration;

	/**
	 * handleSelectionChange replaces this list with a new one each time, so a reference obtained
	 * earlier does not see later changes; canFinish needs it non-empty.
	 */
	private List<TrackerRow> selectedTrackers = new ArrayList<TrackerRow>();

	private Text nameText;

	private Button allTrackersButton;

	private Button selectedTrackersButton;

	private Group trackersGroup;

	private Table table;

	private TableViewer viewer;

	private Button selectAllButton;

	private Button deselectAllButton;

	/**
	 * Read in parallel with columnLayouts by index in createControl, so both arrays must keep the
	 * same length.
	 */
	private String[] columnHeaders = {
		Messages.PlanningBoardConfigurationWizardTrackersPage_0
	};

	private ColumnLayoutData[] columnLayouts = { new ColumnWeightData(450, 450, true)
	};

	public PlanningBoardConfigurationWizardTrackersPage(Exception exception) {
		super("trackersPage", "Planning Board Configuration", Activator.getDefault().getImageDescriptor(
				"tracker_query_wizban.gif"));
		this.exception = exception;

	}

	public void createControl(Composite parent) {

		// The page must belong to a PlanningBoardConfigurationWizard or this cast throws; a null
		// configuration means a new one is being created.
		wizard = (PlanningBoardConfigurationWizard) getWizard();
		planningBoardConfiguration = wizard.getPlanningBoardConfiguration();

		Composite outerContainer = new Composite(parent, SWT.NONE);

		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.numColumns = 2;
		outerContainer.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);

		outerContainer.setLayoutData(data);

		Label nameLabel = new Label(outerContainer, SWT.NONE);
		nameLabel.setText(Messages.PlanningBoardConfigurationWizardTrackersPage_3);
		nameText = new Text(outerContainer, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		nameText.setLayoutData(data);

		if (planningBoardConfiguration != null) {
			nameText.setText(planningBoardConfiguration.getId());
		}

		nameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Completion is re-evaluated on every keystroke, so clearing the name disables
				// finishing at once.
				setPageComplete(canFinish());
			}

		});

		Group includeGroup = new Group(outerContainer, SWT.NONE);
		GridLayout includeLayout = new GridLayout();
		includeGroup.setLayout(includeLayout);
		data = new GridData(GridData.FILL_BOTH);
		includeGroup.setLayoutData(data);
		// This second GridData replaces the FILL_BOTH data set just above, so the group takes
		// default sizing while spanning both columns.
		data = new GridData();
		data.horizontalSpan = 2;
		includeGroup.setLayoutData(data);
		includeGroup.setText(Messages.PlanningBoardConfigurationWizardTrackersPage_4);
		allTrackersButton = new Button(includeGroup, SWT.RADIO);
		allTrackersButton.setText(Messages.PlanningBoardConfigurationWizardTrackersPage_5);
		selectedTrackersButton = new Button(includeGroup, SWT.RADIO);
		selectedTrackersButton.setText(Messages.PlanningBoardConfigurationWizardTrackersPage_6);

		trackersGroup = new Group(includeGroup, SWT.NONE);
		GridLayout trackersLayout = new GridLayout();
		trackersGroup.setLayout(trackersLayout);
		data = new GridData(GridData.FILL_BOTH);

		trackersGroup.setLayoutData(data);

		trackersGroup.setText(Messages.PlanningBoardConfigurationWizardTrackersPage_7);

		table = new Table(trackersGroup, SWT.CHECK
				| SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		table.setLinesVisible(true);

		data = new GridData(GridData.FILL_BOTH);
		data.widthHint = 500;
		data.heightHint = 200;
		table.setLayoutData(data);

		TableLayout tableLayout = new TableLayout();
		for (int i = 0; i < columnHeaders.length; i++) {
			tableLayout.addColumnData(columnLayouts[i]);
			TableColumn tc = new TableColumn(table, SWT.NONE, i);

			tc.setResizable(columnLayouts[i].resizable);
			tc.setText(columnHeaders[i]);
		}

		table.setLayout(tableLayout);
		table.setHeaderVisible(false);

		viewer = new TableViewer(table);

		viewer.setContentProvider(new TrackersContentProvider());
		viewer.setLabelProvider(new TrackersLabelProvider());

		// The page itself is the input, but the content provider ignores it and returns
		// wizard.getTrackers(), so every table item's data is a TrackerRow.
		viewer.setInput(this);

		TableItem[] items = table.getItems();

		// Rows are matched by tracker id. For example, a configuration with trackers A and C over
		// table rows A, B, C checks A and C and leaves selectedTrackers as [A, C].
		if (planningBoardConfiguration != null) {

			List<PlanningBoardTracker> planningBoardTrackers = planningBoardConfiguration.getTrackers();

			List<String> trackerIds = new ArrayList<String>();

			for (PlanningBoardTracker tracker : planningBoardTrackers) {
				trackerIds.add(tracker.getTrackerId());
			}

			for (TableItem item : items) {
				TrackerRow tracker = (TrackerRow) item.getData();
				if (trackerIds.contains(tracker.getId())) {
					item.setChecked(true);
					selectedTrackers.add(tracker);
				}

			}

		}
		else {
			// A new configuration starts with every row checked and selected.
			for (TableItem item : items) {
				TrackerRow tracker = (TrackerRow) item.getData();

				item.setChecked(true);
				selectedTrackers.add(tracker);
			}
		}

		// The selected-trackers mode is chosen only for an existing configuration that is not
		// marked all-trackers; new configurations default to all.
		if (planningBoardConfiguration != null && !planningBoardConfiguration.isAllTrackers()) {
			selectedTrackersButton.setSelection(true);
		}
		else {
			allTrackersButton.setSelection(true);
		}

		ISelectionChangedListener selectionChangedListener = new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				handleSelectionChange();
			}
		};

		viewer.addSelectionChangedListener(selectionChangedListener);

		Composite buttonGroup = new Composite(trackersGroup, SWT.NONE);

		GridLayout buttonLayout = new GridLayout();
		buttonLayout.numColumns = 2;
		buttonLayout.makeColumnsEqualWidth = true;

		buttonGroup.setLayout(buttonLayout);

		data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);

		buttonGroup.setLayoutData(data);
		selectAllButton = new Button(buttonGroup, SWT.PUSH);
		selectAllButton.setText(Messages.PlanningBoardConfigurationWizardTrackersPage_8);
		data = new GridData(GridData.FILL_HORIZONTAL);
		selectAllButton.setLayoutData(data);

		deselectAllButton = new Button(buttonGroup, SWT.PUSH);
		deselectAllButton.setText(Messages.PlanningBoardConfigurationWizardTrackersPage_9);
		data = new GridData(GridData.FILL_HORIZONTAL);
		deselectAllButton.setLayoutData(data);

		SelectionListener selectionListener = new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {

				// One listener serves all four buttons. The push buttons set every row's check
				// state, true for select-all and false for deselect-all. A radio change toggles
				// enablement, and either path then rebuilds the selection. SWT radio buttons fire
				// for both the deselected and the newly selected button, so a switch rebuilds
				// twice with the same result.
				if (e.getSource() == selectAllButton || e.getSource() == deselectAllButton) {
					TableItem[] items = viewer.getTable().getItems();
					for (TableItem item : items) {
						item.setChecked(e.getSource() == selectAllButton);
					}
				}
				else {
					// One of the radio buttons changed
					setEnablement();
				}

				handleSelectionChange();
			}
		};

		selectAllButton.addSelectionListener(selectionListener);
		deselectAllButton.addSelectionListener(selectionListener);
		allTrackersButton.addSelectionListener(selectionListener);
		selectedTrackersButton.addSelectionListener(selectionListener);

		// Must run after the radio selection and selectedTrackers are initialised, because both
		// calls read them.
		setEnablement();
		setPageComplete(canFinish());

		if (exception != null) {
			setErrorMessage(exception.getMessage());
		}
		else {
			setMessage("Enter configuration name and select the trackers to include.");
		}

		setControl(outerContainer);
	}

	/**
	 * Reads the radio widget directly, so it fails with a NullPointerException if called before
	 * createControl.
	 */
	public boolean isAllTrackers() {
		return allTrackersButton.getSelection();
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<TrackerRow> getSelectedTrackers() {
		return selectedTrackers;
	}

	public String getConfigurationName() {
		return nameText.getText().trim();
	}

	private boolean canFinish() {

		// Whitespace-only names count as empty, matching the trimming in getConfigurationName.
		if (nameText.getText().trim().length() == 0) {
			return false;
		}

		if (selectedTrackers.size() == 0) {
			return false;
		}

		return true;
	}

	/**
	 * In selected mode, only the checked rows are collected. In all mode, every tracker the wizard
	 * holds is taken regardless of check states, so deselecting all while in all mode still leaves
	 * the page completable.
	 */
	private void handleSelectionChange() {

		selectedTrackers = new ArrayList<TrackerRow>();

		if (selectedTrackersButton.getSelection()) {

			TableItem[] items = viewer.getTable().getItems();
			for (TableItem item : items) {
				if (item.getChecked()) {
					selectedTrackers.add((TrackerRow) item.getData());
				}
			}

		}
		else {
			for (TrackerRow tracker : wizard.getTrackers()) {
				selectedTrackers.add(tracker);
			}
		}

		((PlanningBoardConfigurationWizard) getWizard()).resetTrackerCombo();

		setPageComplete(canFinish());

	}

	/**
	 * All four widgets follow the selected-trackers radio, so check states cannot be edited while
	 * all trackers is chosen.
	 */
	private void setEnablement() {
		trackersGroup.setEnabled(selectedTrackersButton.getSelection());
		table.setEnabled(selectedTrackersButton.getSelection());
		selectAllButton.setEnabled(selectedTrackersButton.getSelection());
		deselectAllButton.setEnabled(selectedTrackersButton.getSelection());

	}

	/**
	 * Ignores the viewer input and always supplies the wizard's current tracker array.
	 */
	class TrackersContentProvider implements IStructuredContentProvider {

		public void dispose() {

		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		public Object[] getElements(Object obj) {
			return wizard.getTrackers();
		}
	}

	class TrackersLabelProvider extends LabelProvider implements ITableLabelProvider {

		/**
		 * The table has a single column showing the tracker title; any other index yields an empty
		 * string.
		 */
		public String getColumnText(Object element, int columnIndex) {

			TrackerRow tracker = (TrackerRow) element;

			switch (columnIndex) {
			case 0:
				return tracker.getTitle();
			default:
				return "";
			}
		}

		/**
		 * Each row's icon is looked up from the project site's URL, the connector's keystore and
		 * the tracker's icon value.
		 */
		public Image getColumnImage(Object element, int columnIndex) {

			TrackerRow tracker = (TrackerRow) element;

			return TrackerUIPlugin.getDefault().getTrackerIcon(
					wizard.getProjectSite().getSourceForgeSite().getSiteUrl(), wizard.getConnector().getKeystore(),
					tracker.getIcon());
		}

	}

}
