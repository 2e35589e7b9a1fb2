/*
 * Lets the user reorder a site's trackers in a JFace table, then sends the resulting order to the
 * server. The table's content provider returns the trackers array directly, and trackerList is a
 * copy kept in step with it. The up and down handlers edit trackerList and rebuild trackers from
 * it, while alphabetize sorts trackers and rebuilds trackerList; each then refreshes the viewer.
 * OK starts disabled until one of those edits. It converts the array to tracker ids, calls
 * SoapClient.reorderTrackers, then refreshes the trackers site and the site view. A
 * RemoteException keeps the dialog open with an error message.
 */
package com.galroto.ee.dialogs;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.Messages;
import com.galroto.ee.TrackerSite;
import com.galroto.ee.TrackersSite;
import com.galroto.ee.webclient.SoapClient;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class ReorderTrackersDialog extends GalroToTrayDialog {

    /**
     * Refreshed in the site tree after a successful reorder.
     */
    private TrackersSite trackersSite;
    /**
     * Current display order. The content provider returns this array itself, so every reassignment
     * is followed by viewer.refresh.
     */
    private IGalroToSite[] trackers;
    /**
     * Raw list copy of trackers used for index-based removes and inserts, which arrays cannot do.
     */
    private List trackerList;
    private SoapClient connector;
    
    private Table table;
    private TableViewer viewer;
    private Button upButton;
    private Button downButton;
    private Button alphabetizeButton;
    /**
     * Set inside the busy runnable in okPressed and read after it returns, because the runnable
     * cannot throw the checked exception out.
     */
    private Exception error;
    private Button okButton;

    public ReorderTrackersDialog(Shell shell, TrackersSite trackersSite, 
            IGalroToSite[] trackers, SoapClient connector) {
        
        super(shell);
        
        int shellStyle = getShellStyle();
        setShellStyle(shellStyle | SWT.RESIZE);
        
        this.trackersSite = trackersSite;
        this.trackers = trackers;
        this.connector = connector;
        
        // Sorts the caller's array in place by the elements' natural ordering, which requires them
        // to be Comparable. The table therefore starts in that order.
        Arrays.sort(trackers);
        
        trackerList = new ArrayList();
        for (IGalroToSite tracker : trackers) {
            trackerList.add(tracker);
        }
    }
    
    protected Control createDialogArea(Composite parent) {
        
        getShell().setText(Messages.ReorderTrackersDialog_0);
        
        Composite composite = new Composite(parent, SWT.NONE);
        
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        Group trackerGroup = new Group(composite, SWT.NONE);
        trackerGroup.setText(Messages.ReorderTrackersDialog_1);
        
        GridLayout trackerLayout = new GridLayout();
        trackerLayout.numColumns = 2;
        trackerGroup.setLayout(trackerLayout);
        GridData data = new GridData(GridData.FILL_BOTH);
        data.horizontalSpan = 2;
        trackerGroup.setLayoutData(data);
        
        // MULTI and FULL_SELECTION let a block of rows move together, with each row selected
        // across its full width.
        table = new Table(trackerGroup, SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI 
                | SWT.FULL_SELECTION);
        table.setLinesVisible(false);
        table.setHeaderVisible(false);
        data = new GridData(GridData.FILL_BOTH);
        data.widthHint = 200;
        data.heightHint = 300;
        table.setLayoutData(data);
        
        // TableViewer stores each element as its TableItem's data, which the move handlers read
        // back with getData.
        viewer = new TableViewer(table);
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
            
            public void selectionChanged(SelectionChangedEvent evt) {
                upButton.setEnabled(ReorderTrackersDialog.this.isUpButtonEnabled());
                downButton.setEnabled(ReorderTrackersDialog.this.isDownButtonEnabled());
            }
        });

        Composite buttonGroup = new Composite(trackerGroup, SWT.NONE);
        GridLayout buttonLayout = new GridLayout();
        buttonLayout.numColumns = 1;
        buttonGroup.setLayout(buttonLayout);
        buttonGroup.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
        
        upButton = new Button(buttonGroup, SWT.PUSH);
        upButton.setText(Messages.ReorderTrackersDialog_2);
        data = new GridData(GridData.FILL_HORIZONTAL);
        upButton.setLayoutData(data);
        upButton.setEnabled(false);
        upButton.addSelectionListener(new SelectionAdapter() {
            
            public void widgetSelected(SelectionEvent evt) {
                // Snapshot of the rows before the edit, so allItems[k] still holds the element
                // originally at index k.
                TableItem[] allItems = table.getItems();
                int[] selectedIndices = table.getSelectionIndices();
                
                // Ascending order moves each selected element into the slot freed by the previous
                // one. Each index is decremented so the same array re-selects the moved rows.
                // Example: with A,B,C,D and rows 1 and 2 selected, the list becomes B,A,C,D, then
                // B,C,A,D, and rows 0 and 1 end up selected.
                for (int i = 0; i < selectedIndices.length; i++) {
                    trackerList.remove(selectedIndices[i]);
                    trackerList.add(selectedIndices[i] - 1, allItems[selectedIndices[i]].getData());
                    selectedIndices[i]--;
                }
                
                // Rebuilt because the content provider serves the trackers array, not trackerList.
                trackers = new IGalroToSite[trackerList.size()];
                trackerList.toArray(trackers);
                viewer.refresh();
                // Selection is restored by index after the refresh, so the moved rows stay
                // selected for further clicks.
                table.setSelection(selectedIndices);

                upButton.setEnabled(ReorderTrackersDialog.this.isUpButtonEnabled());
                downButton.setEnabled(ReorderTrackersDialog.this.isDownButtonEnabled());
                okButton.setEnabled(true);
            }
        });
        
        downButton = new Button(buttonGroup, SWT.PUSH);
        downButton.setText(Messages.ReorderTrackersDialog_3);
        data = new GridData(GridData.FILL_HORIZONTAL);
        downButton.setLayoutData(data);
        downButton.setEnabled(false);
        downButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent evt) {
                TableItem[] allItems = table.getItems();
                int[] selectedIndices = table.getSelectionIndices();
                
                // Descending order, with each index incremented, mirrors the up case.
                // isDownButtonEnabled keeps the last index plus one within the list.
                for (int i = selectedIndices.length - 1; i >= 0; i--) {
                    trackerList.remove(selectedIndices[i]);
                    trackerList.add(selectedIndices[i] + 1, allItems[selectedIndices[i]].getData());
                    selectedIndices[i]++;
                }

                trackers = new IGalroToSite[trackerList.size()];
                trackerList.toArray(trackers);
                viewer.refresh();
                table.setSelection(selectedIndices);
                
                upButton.setEnabled(ReorderTrackersDialog.this.isUpButtonEnabled());
                downButton.setEnabled(ReorderTrackersDialog.this.isDownButtonEnabled());
                okButton.setEnabled(true);
            }
        });
        
        alphabetizeButton = new Button(buttonGroup, SWT.PUSH);
        alphabetizeButton.setText(Messages.ReorderTrackersDialog_4);
        data = new GridData(GridData.FILL_HORIZONTAL);
        alphabetizeButton.setLayoutData(data);
        alphabetizeButton.addSelectionListener(new SelectionAdapter() {
            
            public void widgetSelected(SelectionEvent evt) {
                ReorderTrackersDialog.this.alphabetize();
                okButton.setEnabled(true);
            }
        });

        viewer.setContentProvider(new TrackersContentProvider());
        viewer.setLabelProvider(new TrackersLabelProvider());
        viewer.setInput(this);
        
        return composite;
    }
    
    /**
     * Tracker ids are sent in the order of the trackers array, which matches the order the table
     * shows.
     */
    protected void okPressed() {
        
        // Cleared first so that a failure from an earlier press does not block a retry.
        error = null;
        
        BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
            public void run() {
                try {
                    String[] trackerIds = new String[trackers.length];
                    for (int i = 0; i < trackers.length; i++) {
                        // Every element must be a TrackerSite; only RemoteException is caught
                        // around this loop.
                        TrackerSite trackerSite = (TrackerSite) trackers[i];
                        trackerIds[i] = trackerSite.getTrackerId();
                    }
                    connector.reorderTrackers(trackerIds);
                    // The local site and view are refreshed only after the server call returns,
                    // because an exception skips these lines.
                    trackersSite.refresh();
                    GalroToSiteView.getView().refresh(trackersSite);
                } catch (RemoteException e) {
                    error = e;
                }
            }
        });
        
        // On failure the dialog stays open with the order as edited, so the user can retry or
        // cancel.
        if (error != null) {
            MessageDialog.openError(getShell(), 
                    Messages.ReorderTrackersDialog_5, 
                    error.getMessage());
        } else {
            super.okPressed();
        }
    }
    
    /**
     * Up is allowed only with a selection whose first index is not zero, so a block that touches
     * the top cannot move.
     */
    private boolean isUpButtonEnabled() {
        int[] selectedRows = table.getSelectionIndices();
        if (selectedRows.length == 0 || selectedRows[0] == 0) {
            return false;
        }
        return true;
    }
    
    /**
     * Compares the last selected index with the final row. With five rows, a selection whose last
     * index is 4 disables down.
     */
    private boolean isDownButtonEnabled() {
        int[] selectedRows = table.getSelectionIndices();
        if (selectedRows.length == 0 || selectedRows[table.getSelectionCount() - 1] 
                == table.getItemCount() - 1) {
            return  false;
        }
        return true;
    }
    
    /**
     * Sorts by title via Alphabetizer and rebuilds trackerList to match, keeping the two in step
     * for later moves. Before any up or down move, trackers is still the caller's array, so that
     * array is sorted too.
     */
    private void alphabetize() {
        Arrays.sort(trackers, new Alphabetizer());
        trackerList = new ArrayList();
        for (IGalroToSite tracker : trackers) {
            trackerList.add(tracker);
        }
        viewer.refresh();
    }
    
    /**
     * JFace calls this for each button in the bar. Only OK is captured, and it starts disabled
     * until a move or alphabetize marks the order as changed.
     */
    protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
        
        Button button = super.createButton(parent, id, label, defaultButton);
        
        if (id == IDialogConstants.OK_ID) {
            okButton = button;
            okButton.setEnabled(false);
        }
        
        return button;
    }

    /**
     * Ignores its input and returns the dialog's current trackers array, so each refresh picks up
     * whichever array is assigned at that moment.
     */
    class TrackersContentProvider implements IStructuredContentProvider {

        public void dispose() {}

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
    
        public Object[] getElements(Object input) {
            return trackers;
        }
    }
    
    /**
     * Every column shows the tracker's own text and image; the column index is ignored.
     */
    class TrackersLabelProvider extends LabelProvider implements ITableLabelProvider {

        public String getColumnText(Object element, int columnIndex) {
            TrackerSite trackerSite = (TrackerSite) element;
            return trackerSite.getText();
        }

        public Image getColumnImage(Object element, int columnIndex) {
            TrackerSite trackerSite = (TrackerSite) element;
            return trackerSite.getImage();
        }
    }
    
    /**
     * Compares titles with String.compareTo, which is case-sensitive. Both arguments must be
     * TrackerSite instances.
     */
    class Alphabetizer implements Comparator {

        public int compare(Object o1, Object o2) {
            TrackerSite tracker1 = (TrackerSite) o1;
            TrackerSite tracker2 = (TrackerSite) o2;
            return tracker1.getTitle().compareTo(tracker2.getTitle());
        }
    }
}
