/*
 * Wizard page where the user names a kanban board configuration and ticks the trackers it covers.
 * createControl takes the configuration from the owning KanbanBoardConfigurationWizard and builds
 * a name field plus a one-column checkbox table. The table rows come from the wizard's tracker
 * list, and each is ticked if its id is already in the configuration, or ticked unconditionally
 * when there is no configuration. The name field and the check-state handlers write back into that
 * shared configuration object and recompute page completion through canFinish. The wizard reads
 * the results afterwards through getSelectedTrackers and getConfigurationName.
 */
package com.galroto.ee.wizard;

import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.kanbanboard.KanbanBoardConfiguration;
import com.galroto.ee.kanbanboard.KanbanBoardTracker;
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

public class KanbanBoardConfigurationWizardTrackersPage extends WizardPage {

	/**
	 * Failure passed in by the caller; when non-null, createControl shows its message as the page
	 * error instead of the usual prompt.
	 */
	private Exception exception;
	private KanbanBoardConfigurationWizard wizard;
	private KanbanBoardConfiguration kanbanBoardConfiguration;
	/**
	 * The rows currently ticked, in table order; handleSelectionChange replaces this list with a
	 * new one, so callers of getSelectedTrackers should not keep an old reference.
	 */
	private List<TrackerRow> selectedTrackers = new ArrayList<TrackerRow>();
	private Text nameText;
	private Table table;
	private TableViewer viewer;
	private Button selectAllButton;
	private Button deselectAllButton;

	/**
	 * Parallel to columnLayouts; the column loop indexes both arrays by this array's length, so
	 * they must stay the same size.
	 */
	private String[] columnHeaders = {
	    Messages.PlanningBoardConfigurationWizardTrackersPage_0
	};
	private ColumnLayoutData[] columnLayouts = { 
		new ColumnWeightData(450, 450, true) 
	};
	
	public KanbanBoardConfigurationWizardTrackersPage(Exception exception) {
		super("trackersPage", "Kanban Board Trackers", Activator.getDefault().getImageDescriptor("tracker_query_wizban.gif"));
		this.exception = exception;
	}

	public void createControl(Composite parent) {
		// The page only works inside a KanbanBoardConfigurationWizard; the cast fails under any
		// other wizard.
		wizard = ((KanbanBoardConfigurationWizard)this.getWizard());
		kanbanBoardConfiguration = wizard.getKanbanBoardConfiguration();
		
	    // create the composite to hold the widgets
	    Composite outerContainer = new Composite(parent, SWT.NONE);
	
	    // create the desired layout for this wizard page
	    GridLayout layout = new GridLayout();
	    layout.marginHeight = 0;
	    layout.marginWidth = 0;
	    layout.numColumns = 2;
	    outerContainer.setLayout(layout);
		outerContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
	
	    Label nameLabel = new Label(outerContainer, SWT.NONE);
	    nameLabel.setText(Messages.PlanningBoardConfigurationWizardTrackersPage_3);
		
		nameText = new Text(outerContainer, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		nameText.setLayoutData(data);
		// With no configuration the name field starts empty, which keeps canFinish false until the
		// user types a name.
		if (kanbanBoardConfiguration != null) {
			nameText.setText(kanbanBoardConfiguration.getId());
		}
		nameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Every keystroke renames the configuration right away with the trimmed text, so
				// the configuration always matches what the field shows.
				kanbanBoardConfiguration.setId(nameText.getText().trim());
				setPageComplete(canFinish());
			}
		});

		Group trackersGroup = new Group(outerContainer, SWT.NONE);
		GridLayout trackersLayout = new GridLayout();
		trackersGroup.setLayout(trackersLayout);
		data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 2;
		trackersGroup.setLayoutData(data);
		trackersGroup.setText(Messages.KanbanBoardConfigurationWizardTrackersPage_0);
		// SWT.CHECK gives each row its own checkbox; the tick state, not the highlighted row,
		// decides which trackers are selected.
		table = new Table(trackersGroup, SWT.CHECK | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		table.setLinesVisible(true);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 500;
		gd.heightHint = 200;
		table.setLayoutData(gd);
		TableLayout tableLayout = new TableLayout();
		for (int i = 0; i < columnHeaders.length; i++) {
			tableLayout.addColumnData(columnLayouts[i]);
			TableColumn tc = new TableColumn(table, SWT.NONE, i);
			tc.setResizable(columnLayouts[i].resizable);
			tc.setText(columnHeaders[i]);
		}
		table.setLayout(tableLayout);
		// Headers stay hidden because the single title column needs no caption.
		table.setHeaderVisible(false);
	
		viewer = new TableViewer(table);
		viewer.setContentProvider(new TrackersContentProvider());
		viewer.setLabelProvider(new TrackersLabelProvider());
		// The input object is never read: TrackersContentProvider ignores it and asks the wizard
		// for its trackers.
		viewer.setInput(this);
	
		// check the trackers already included in the configuration, or all trackers for a new one
		TableItem[] items = table.getItems();
		// Rows are matched to configuration trackers by id. Only selectedTrackers is filled here;
		// the configuration's own tracker list is rewritten the first time handleSelectionChange
		// runs.
		if (kanbanBoardConfiguration != null) {
			List<KanbanBoardTracker> kanbanBoardTrackers = kanbanBoardConfiguration.getTrackers();
			List<String> trackerIds = new ArrayList<String>();
			for (KanbanBoardTracker tracker : kanbanBoardTrackers) {
				trackerIds.add(tracker.getTrackerId());
			}
			for (TableItem item : items) {
				TrackerRow tracker = (TrackerRow)item.getData();
				if (trackerIds.contains(tracker.getId())) {
					item.setChecked(true);
					selectedTrackers.add(tracker);
				}
			}
		} else {
			for (TableItem item : items) {
				TrackerRow tracker = (TrackerRow)item.getData();
				item.setChecked(true);
				selectedTrackers.add(tracker);
			}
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
		buttonGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		
		selectAllButton = new Button(buttonGroup, SWT.PUSH);
		selectAllButton.setText(Messages.PlanningBoardConfigurationWizardTrackersPage_8);
		selectAllButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		deselectAllButton = new Button(buttonGroup, SWT.PUSH);
		deselectAllButton.setText(Messages.PlanningBoardConfigurationWizardTrackersPage_9);
		deselectAllButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		SelectionListener selectionListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TableItem[] items = viewer.getTable().getItems();
				for (TableItem item : items) {
					// Both buttons share this listener, and the event source picks the state:
					// Select All ticks every row and Deselect All clears every row. The selection
					// is then rebuilt from the new tick states.
					item.setChecked(e.getSource() == selectAllButton);
				}
				handleSelectionChange();
			}			
		};
		selectAllButton.addSelectionListener(selectionListener);
		deselectAllButton.addSelectionListener(selectionListener);
		
	    // Sets the starting state from the name and ticks loaded above, before the user changes
	    // anything.
	    setPageComplete(canFinish());
			  	    
		if (exception != null) {
	    	setErrorMessage(exception.getMessage());
	    } else {
	    	setMessage("Enter configuration name and select the trackers to include."); //$NON-NLS-1$	    	
	    }

	    setControl(outerContainer);
	}
	
	public List<TrackerRow> getSelectedTrackers() {
		return selectedTrackers;
	}
	
	public String getConfigurationName() {
		return nameText.getText().trim();
	}
		
	/**
	 * Finishing needs a non-blank trimmed name and at least one ticked tracker; a name of only
	 * spaces counts as empty.
	 */
	private boolean canFinish() {
		if (nameText.getText().trim().length() == 0 || selectedTrackers.size() == 0) {
			return false;
		}
				
		return true;
	}

	/**
	 * Rebuilds the selection from the table's tick states, then replaces the configuration's
	 * tracker list with one KanbanBoardTracker per ticked row, keeping the ids in row order. For
	 * example, with three rows where the first and third are ticked, the configuration ends up
	 * with exactly two trackers, those two ids in that order.
	 */
	private void handleSelectionChange() {
		selectedTrackers = new ArrayList<TrackerRow>();
		for (TableItem item : viewer.getTable().getItems()) {
			if (item.getChecked()) {
				selectedTrackers.add((TrackerRow)item.getData());
			}
		}
		
		List<KanbanBoardTracker> kanbanBoardTrackers = new ArrayList<KanbanBoardTracker>();
		// This local shadows the field but holds the same list that was just built above.
		List<TrackerRow> selectedTrackers = getSelectedTrackers();
		for (TrackerRow tracker : selectedTrackers) {
			KanbanBoardTracker kanbanBoardTracker = new KanbanBoardTracker(tracker.getId());
			kanbanBoardTrackers.add(kanbanBoardTracker);
		}
		kanbanBoardConfiguration.setTrackers(kanbanBoardTrackers);
		setPageComplete(canFinish());
	}

	class TrackersLabelProvider extends LabelProvider implements
			ITableLabelProvider {
		public String getColumnText(Object element, int columnIndex) {
			TrackerRow tracker = (TrackerRow) element;

			switch (columnIndex) {
			case 0:
				return tracker.getTitle();
			// The table has only one column, so any other index gets an empty string.
			default:
				return "";
			}
		}

		/**
		 * The icon is looked up for each row from the wizard's site URL and connector keystore,
		 * using the tracker's own icon key.
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			TrackerRow tracker = (TrackerRow) element;
			return TrackerUIPlugin.getDefault().getTrackerIcon(
					wizard.getProjectSite().getSourceForgeSite().getSiteUrl(),
					wizard.getConnector().getKeystore(), tracker.getIcon());
		}
	}

	class TrackersContentProvider implements IStructuredContentProvider {

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		/**
		 * The argument is ignored; the rows always come straight from the wizard, so the table
		 * shows whatever the wizard holds when the viewer asks for them.
		 */
		public Object[] getElements(Object obj) {
		    return wizard.getTrackers();		  
		}		
	}		
}
