/*
 * Shows a wizard page with a tree: each kanban tracker is a parent row and its tracker statuses
 * are child rows, followed by one checkbox column per board state. A user ticks a cell to map a
 * status to a state, and column 1 shows whether a status belongs to no state at all. The tree is
 * built from the wizard's shared board configuration, and edits change that configuration's state
 * status lists directly. Each build records a fingerprint of the trackers and of the states, and
 * setVisible rebuilds the tree when either no longer matches. After every edit, checkStates
 * updates the page message.
 */
package com.galroto.ee.wizard;

import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.kanbanboard.KanbanBoardConfiguration;
import com.galroto.ee.kanbanboard.KanbanBoardState;
import com.galroto.ee.kanbanboard.KanbanBoardStateTracker;
import com.galroto.ee.kanbanboard.KanbanBoardTracker;
import com.galroto.ee.kanbanboard.KanbanBoardTrackerStatus;
import com.galroto.ee.tracker.ui.TrackerUIPlugin;
import com.galroto.teamforge.api.tracker.TrackerRow;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public class KanbanBoardConfigurationWizardStatusesPage extends WizardPage {

	/**
	 * Set in createControl, which must run before createTree or setVisible, because both read the
	 * configuration through these fields.
	 */
	private KanbanBoardConfigurationWizard wizard;
	private KanbanBoardConfiguration kanbanBoardConfiguration;
	private Composite outerContainer;
	/**
	 * Tracker and state fingerprints taken when the tree was last built. They stay null until
	 * createControl runs, so setVisible makes no comparison before then.
	 */
	private String trackerHash;
	private String stateHash;

    public KanbanBoardConfigurationWizardStatusesPage() {
        super("statusesPage", 
        	  "Kanban States - Tracker Status Associations", 
        	  Activator.getDefault().getImageDescriptor("tracker_query_wizban.gif"));
    }

    public void createControl(Composite parent) {

    	this.wizard = (KanbanBoardConfigurationWizard)getWizard();
    	this.kanbanBoardConfiguration = wizard.getKanbanBoardConfiguration();
    	
		outerContainer = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.numColumns = 1;
		outerContainer.setLayout(layout);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		outerContainer.setLayoutData(gridData);

		createTree(false);
		
		// canFinish always returns true, so this page never blocks the wizard.
		setPageComplete(canFinish());

		// Sets the first message, either the list of states without statuses or the default text.
		this.checkStates();
		
		setControl(outerContainer);

    }
    
    public void setVisible(boolean visible) {
    	boolean needsRefresh = false;
    	// A rebuild happens only when the page is being shown and the trackers or the states have
    	// changed since the last build, for example after an earlier page added a tracker or
    	// renamed a state.
    	if (visible && trackerHash != null && !trackerHash.equals(this.getTrackerHash())) {
    		needsRefresh = true;
    	} else if (visible && stateHash != null && !stateHash.equals(this.getStateHash())) {
    		needsRefresh = true;
    	}
    	if (needsRefresh) {
	    	// Passing false disposes the old tree but keeps outerContainer, so createTree can add
	    	// the new tree to the same parent.
	    	this.disposeControls(outerContainer, false);
	    	this.createTree(true);
    	}
    	super.setVisible(visible);
    }
    
    /**
     * Joins tracker ids in list order with no separator. Adding, removing or reordering trackers
     * therefore changes the result. Returns an empty string when there is no configuration.
     */
    private String getTrackerHash() {
    	if (kanbanBoardConfiguration == null) {
    		return "";
    	}
    	List<KanbanBoardTracker> trackers = kanbanBoardConfiguration.getTrackers();
    	StringBuffer stringBuffer = new StringBuffer();
    	for (KanbanBoardTracker tracker : trackers) {
    		stringBuffer.append(tracker.getTrackerId());
    	}
    	return stringBuffer.toString();
    }
    
    /**
     * Builds id:label for each state in order, so states 1 "Open" and 2 "Done" give
     * "1:Open2:Done". A renamed state changes a column header, and this detects it.
     */
    private String getStateHash() {
    	if (kanbanBoardConfiguration == null) {
    		return "";
    	}
    	List<KanbanBoardState> states = kanbanBoardConfiguration.getStates();
    	StringBuffer stringBuffer = new StringBuffer();
    	for (KanbanBoardState state : states) {
    		stringBuffer.append(state.getId() + ":" + state.getLabel());
    	}
    	return stringBuffer.toString();
    }

	private void createTree(boolean redraw) {
		// The fingerprints are taken before building, so they describe exactly the tree that
		// follows.
		trackerHash = this.getTrackerHash();
		stateHash = this.getStateHash();
		Tree statusTree= new Tree(outerContainer, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
	    statusTree.setLinesVisible(true);
	    statusTree.setHeaderVisible(true);
		GridData gridData= new GridData(GridData.FILL_BOTH);
		gridData.heightHint= 400;
		statusTree.setLayoutData(gridData);
		TreeViewer treeViewer = new TreeViewer(statusTree);
		// Columns are the two fixed headers and then one per state label in configuration order.
		// The labels also serve as column properties, and the cell modifier uses them to find a
		// state by name.
		List<String> columnHeaders = new ArrayList<String>();
		columnHeaders.add(Messages.KanbanBoardConfigurationWizardStatusesPage_1);
		columnHeaders.add(Messages.KanbanBoardConfigurationWizardStatusesPage_2);
		for (KanbanBoardState state : kanbanBoardConfiguration.getStates()) {
			columnHeaders.add(state.getLabel());
		}
		
		final String[] columnProperties = new String[columnHeaders.size()];
		columnHeaders.toArray(columnProperties);
		treeViewer.setColumnProperties(columnProperties);
		CellEditor[] cellEditors= new CellEditor[columnProperties.length];
		for (int i = 0; i < columnProperties.length; i++) {
			// Column 0 has a text editor, but canModify refuses columns 0 and 1, so only the state
			// checkboxes can actually be edited.
			if (i == 0) {
				cellEditors[i] = new TextCellEditor(statusTree);
			} else {
				cellEditors[i] = new CheckboxCellEditor(statusTree);
			}
		}
		treeViewer.setCellEditors(cellEditors);
		ICellModifier cellModifier = new ICellModifier() {

			public boolean canModify(Object element, String property) {
				if (element instanceof KanbanBoardTrackerStatus) {
					if (!property.equals(columnProperties[0]) && !property.equals(columnProperties[1])) {
						return true;
					}
				}
				return false;
			}

			public Object getValue(Object element, String property) {

				KanbanBoardTrackerStatus trackerStatus = (KanbanBoardTrackerStatus)element;

				// The unplanned column is true only when no state lists this status for the row's
				// tracker.
				if (property.equals(Messages.KanbanBoardConfigurationWizardStatusesPage_2)) {
					boolean unplanned = true;
					for (KanbanBoardState checkState : kanbanBoardConfiguration.getStates()) {
						List<String> checkStatuses = checkState.getTrackerStatuses(trackerStatus.getTracker().getTrackerId());
						if (checkStatuses.contains(trackerStatus.getStatus())) {
							unplanned = false;
							break;
						}
					}
					return Boolean.valueOf(unplanned);
				}

				KanbanBoardState state = null;
				// Finds the state whose label matches the column property. The first match wins.
				for (KanbanBoardState checkState : kanbanBoardConfiguration.getStates()) {
					if (checkState.getLabel().equals(property)) {
						state = checkState;
						break;
					}
				}
				List<String> stateStatuses = state.getTrackerStatuses(trackerStatus.getTracker().getTrackerId());
				if (stateStatuses.contains(trackerStatus.getStatus())) {
					return Boolean.valueOf(true);
				}
				return Boolean.valueOf(false);

			}

			public void modify(Object element, String property, Object value) {
				// Unlike getValue, modify receives the TreeItem, so the status is read from its
				// data.
				KanbanBoardTrackerStatus trackerStatus = (KanbanBoardTrackerStatus)((TreeItem)element).getData();
				KanbanBoardState state = null;
				List<KanbanBoardState> otherStates = new ArrayList<KanbanBoardState>();
				for (KanbanBoardState checkState : kanbanBoardConfiguration.getStates()) {
					if (checkState.getLabel().equals(property)) {
						state = checkState;
					} else {
						otherStates.add(checkState);
					}
				}
				// Checking adds the status to the list this state returns for the tracker.
				// Unchecking removes it.
				List<String> stateStatuses = state.getTrackerStatuses(trackerStatus.getTracker().getTrackerId());
				if (((Boolean)value).booleanValue()) {
					stateStatuses.add(trackerStatus.getStatus());
					
					// a tracker status can only be associated with one state on the board
					for (KanbanBoardState otherState : otherStates) {
						// For example, ticking "Open" under "In Progress" removes "Open" from
						// "Backlog" if it was listed there.
						List<String> otherStateStatuses = otherState.getTrackerStatuses(trackerStatus.getTracker().getTrackerId());
						if (otherStateStatuses.contains(trackerStatus.getStatus())) {
							otherStateStatuses.remove(trackerStatus.getStatus());
						}
					}
					
				} else {
					stateStatuses.remove(trackerStatus.getStatus());
				}
				// A null property array refreshes all labels of the edited row. checkStates then
				// recomputes the warning, because the edit may have emptied or filled a state.
				treeViewer.update(trackerStatus, null);
				checkStates();
			}

		};
		treeViewer.setCellModifier(cellModifier);
		// One GC is created the first time it is needed, measures every header, and is disposed
		// after the loop.
		GC gc = null;
		for (int i = 0; i < columnHeaders.size(); i++) {
			String columnHeader = columnHeaders.get(i);
			int style;
			if (i == 0) {
				style = SWT.LEFT;
			} else {
				style = SWT.CENTER;
			}

			TreeColumn column = new TreeColumn(statusTree, style);
	        column.setText(columnHeader);

	        if (gc == null) {
	        	gc = new GC(outerContainer);
	        }

	        if (i == 0) {
				column.setWidth(200);
			} else { 
		        // State columns are sized to fit their header plus 20 pixels, so a header 60
		        // pixels wide gives an 80-pixel column. The name column is fixed at 200.
		        column.setWidth(gc.textExtent(columnHeader).x + 20);
			}  
		}
		if (gc != null) {
			gc.dispose();
		}

		treeViewer.setLabelProvider(new StatusesLabelProvider());
		treeViewer.setContentProvider(new StatusesContentProvider());
		// The page itself is the input. The content provider recognises it as the root and returns
		// the trackers.
		treeViewer.setInput(this);

		// Every tracker is expanded, so all statuses are visible at once.
		treeViewer.expandAll();
		// Only a rebuild calls this, since the new tree is added to a container that is already
		// laid out.
		if (redraw) {
			outerContainer.layout(true);
			outerContainer.redraw();
		}
	}

    public boolean canFinish() {
        return true;
    }
    
    /**
     * A state counts as filled only if at least one of its trackers is a kanban tracker in the
     * configuration and has a status. The labels of all other states are joined with commas
     * between the two message parts, for example "Backlog, Done", and shown as a warning. If no
     * state is empty, the plain message is shown instead.
     */
    private void checkStates() {
    	List<String> emptyStates = new ArrayList<String>();
    	for (KanbanBoardState state : kanbanBoardConfiguration.getStates()) {
    		boolean hasStatus = false;
    		List<KanbanBoardStateTracker> stateTrackers = state.getTrackers();
    		for (KanbanBoardStateTracker stateTracker : stateTrackers) {
    			if (kanbanBoardConfiguration.isKanbanTracker(stateTracker.getTrackerId())) {
		    		if (stateTracker.getStatuses().size() > 0) {
		    			hasStatus = true;
		    			break;
		    		}
    			}
    		}
    		if (!hasStatus) {
    			emptyStates.add(state.getLabel());
    		}
    	}
    	if (emptyStates.size() > 0) {
    		StringBuffer message = new StringBuffer(Messages.KanbanBoardConfigurationWizardStatusesPage_4);
    		for (int i = 0; i < emptyStates.size(); i++) {
    			String emptyState = emptyStates.get(i);
    			if (i > 0) {
    				message.append(", ");
    			}
    			message.append(emptyState);
    		}
    		message.append(Messages.KanbanBoardConfigurationWizardStatusesPage_6);
        	this.setMessage(message.toString(), WizardPage.WARNING);
        	return;
    	}
    	this.setMessage(Messages.KanbanBoardConfigurationWizardStatusesPage_7);
    }
    
	/**
	 * Recursively disposes the leaf controls first and then each child composite. The top
	 * composite is kept when disposeParent is false.
	 */
	private void disposeControls(Composite parentComposite, boolean disposeParent) {
		Control[] controls = parentComposite.getChildren();
		for (Control control : controls) {
			if (!control.isDisposed()) {
				if (control instanceof Composite) {
					disposeControls((Composite)control, true);
				} else {
					control.dispose();
				}
			}
		}
		if (disposeParent && !parentComposite.isDisposed()) {
			parentComposite.dispose();
		}
	}

    /**
     * The page is the root, trackers are its children, and tracker statuses are leaves.
     * hasChildren returns true for anything that is not a status, which includes trackers.
     */
    class StatusesContentProvider implements ITreeContentProvider {

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		public Object[] getChildren(Object parentElement) {

	    	if (parentElement == KanbanBoardConfigurationWizardStatusesPage.this) {
	    		return kanbanBoardConfiguration.getTrackers().toArray();
	    	}
	    	if (parentElement instanceof KanbanBoardTracker) {
				// Status names come from the wizard for each tracker and are wrapped in new
				// KanbanBoardTrackerStatus objects on every call.
				String[] statuses = ((KanbanBoardConfigurationWizard)getWizard()).getTrackerStatuses(((KanbanBoardTracker)parentElement).getTrackerId());
				KanbanBoardTrackerStatus[] trackerStatuses = new KanbanBoardTrackerStatus[statuses.length];
				for (int i = 0; i < statuses.length; i++) {
					String status = statuses[i];
					KanbanBoardTrackerStatus trackerStatus = new KanbanBoardTrackerStatus((KanbanBoardTracker)parentElement, status);
					trackerStatuses[i] = trackerStatus;
				}
				return trackerStatuses;
	    	}
	    	// Any other element has no children.
	    	return null;
		}

		public Object getParent(Object element) {
	    	if (element instanceof KanbanBoardTrackerStatus) {
	    		return ((KanbanBoardTrackerStatus)element).getTracker();
	    	}
	    	return null;
		}

		public boolean hasChildren(Object element) {
	    	if (element instanceof KanbanBoardTrackerStatus) {
	    		return false;
	    	}
	    	return true;
		}
    	
    }

    /**
     * Draws the on/off images that stand in for checkboxes. Columns 2 and up map to states by
     * position, which relies on the headers having been built in the same order as getStates.
     */
    class StatusesLabelProvider implements ITableLabelProvider {

		public void addListener(ILabelProviderListener listener) {
		}

		public void dispose() {
		}

		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {
		}

		public Image getColumnImage(Object element, int columnIndex) {
	    	// Tracker rows show the tracker's icon, taken from the site URL, the connector
	    	// keystore and the tracker's icon value.
	    	if (columnIndex == 0 && element instanceof KanbanBoardTracker) {
	    		TrackerRow tracker = ((KanbanBoardConfigurationWizard)getWizard()).getTracker(((KanbanBoardTracker)element).getTrackerId());
	    		return TrackerUIPlugin.getDefault().getTrackerIcon(
	    				wizard.getProjectSite().getSourceForgeSite().getSiteUrl(), 
	    				wizard.getConnector().getKeystore(), 
	    				tracker.getIcon());
	    	} else if (columnIndex == 1 && element instanceof KanbanBoardTrackerStatus) {
	    		KanbanBoardTrackerStatus trackerStatus = (KanbanBoardTrackerStatus)element;
    			// Uses the same test as getValue, so the image matches the editor's value: "on"
    			// means the status is in no state.
    			boolean unplanned = true;
    			for (KanbanBoardState checkState : kanbanBoardConfiguration.getStates()) {
    				List<String> checkStatuses = checkState.getTrackerStatuses(trackerStatus.getTracker().getTrackerId());
    				if (checkStatuses.contains(trackerStatus.getStatus())) {
    					unplanned = false;
    					break;
    				}
    			}
    			if (unplanned) {
    		    	return Activator.getDefault().getImage("autoSummingOn.gif");
    			} else {
    		    	return Activator.getDefault().getImage("autoSummingOff.gif");
    			}
	    	} else if (columnIndex > 1 && element instanceof KanbanBoardTrackerStatus) {
	    		KanbanBoardTrackerStatus trackerStatus = (KanbanBoardTrackerStatus)element;
	    		// Column 2 is the first state, so the state index is columnIndex minus 2.
	    		KanbanBoardState state = kanbanBoardConfiguration.getStates().get(columnIndex-2);
	    		List<String> stateStatuses = state.getTrackerStatuses(trackerStatus.getTracker().getTrackerId());
	    		if (stateStatuses.contains(trackerStatus.getStatus())) {
	    	    	return Activator.getDefault().getImage("autoSummingOn.gif");
	    		} else {
	    	    	return Activator.getDefault().getImage("autoSummingOff.gif");
	    		}
	    	}
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			switch (columnIndex) {
				case 0:
					if (element instanceof KanbanBoardTracker) {
						TrackerRow tracker = ((KanbanBoardConfigurationWizard)getWizard()).getTracker(((KanbanBoardTracker)element).getTrackerId());
						return tracker.getTitle();
					}
			    	// Status rows use toString for their name. All other columns have no text,
			    	// only images.
			    	return element.toString();
				default:
				    return "";
			}
		}
    	
    }

}
