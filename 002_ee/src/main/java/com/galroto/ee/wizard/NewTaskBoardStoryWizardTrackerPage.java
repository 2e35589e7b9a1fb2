/*
 * Shows the given trackers in a single-column, single-selection table on a wizard page and exposes
 * the chosen one through getSelectedTracker. createControl builds the table and fills it through
 * TrackersContentProvider and TrackersLabelProvider from the list passed to the constructor. It
 * then preselects the tracker whose id was last stored in the plugin dialog settings for this
 * project. Each later selection in the table updates selectedTracker, the page-complete flag and
 * that stored id at once, so the remembered choice is recorded before the wizard finishes.
 */
package com.galroto.ee.wizard;

import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.TrackerSite;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * A wizard page for selecting the type of plannable to create.
 */
public class NewTaskBoardStoryWizardTrackerPage extends WizardPage {

    private String projectId;

    /**
     * Trackers shown in the table, in list order; the content provider reads this field directly
     * and yields an empty table when it is null.
     */
    private List<TrackerSite> storiesTrackers;

    private Table storiesTable;

    private TableViewer storiesViewer;

    private TrackerSite selectedTracker;

    /**
     * Plugin-wide dialog settings, used to remember the last chosen tracker id for each project.
     */
    private IDialogSettings settings = Activator.getDefault()
            .getDialogSettings();

    private String[] columnHeaders = { "Tracker" };
    
    /**
     * One entry for each header in columnHeaders; createControl indexes both arrays with the same
     * counter, so they must stay the same length. The entry is weight 450, minimum width 450,
     * resizable.
     */
    private ColumnLayoutData[] columnLayouts = { new ColumnWeightData(450,450, true) };

    /**
     * Settings key prefix; the project id is appended after an underscore, so project "p1" is
     * stored under NewTaskBoardStoryWizardTrackerPage_lastStoryTracker_p1.
     */
    private static final String LAST_STORY_TRACKER = "NewTaskBoardStoryWizardTrackerPage_lastStoryTracker";
    
    
    
    
    public NewTaskBoardStoryWizardTrackerPage(String projectId,
            List<TrackerSite> storiesTrackers) {
        super("trackerPage",//$NON-NLS-1$
                Messages.NewTaskBoardStoryWizardTrackerPage_2,
                Activator.getDefault().getImageDescriptor(
                        "tracker_query_wizban.gif"));//$NON-NLS-1$
        this.projectId = projectId;
        this.storiesTrackers = storiesTrackers;
        // The page starts complete because createControl always preselects a tracker; it turns
        // incomplete only when a selection event yields no element.
        setPageComplete(true);
    }

    public void createControl(Composite parent) {
        Composite outerContainer = new Composite(parent, SWT.NONE);
        outerContainer.setLayout(new GridLayout());
        outerContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // create columns
        storiesTable = new Table(outerContainer, SWT.SINGLE | SWT.H_SCROLL
                | SWT.V_SCROLL | SWT.FULL_SELECTION);
        storiesTable.setLinesVisible(true);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.widthHint = 500;
        gd.heightHint = 200;
        gd.horizontalSpan = 2;
        storiesTable.setLayoutData(gd);

        TableLayout tableLayout = new TableLayout();
        for (int i = 0; i < columnHeaders.length; i++) {
            tableLayout.addColumnData(columnLayouts[i]);
            TableColumn tc = new TableColumn(storiesTable, SWT.NONE, i);
            tc.setResizable(columnLayouts[i].resizable);
            tc.setText(columnHeaders[i]);
        }
        storiesTable.setLayout(tableLayout);
        storiesTable.setHeaderVisible(false);

        // create viewer
        storiesViewer = new TableViewer(storiesTable);
        storiesViewer.setContentProvider(new TrackersContentProvider());
        storiesViewer.setLabelProvider(new TrackersLabelProvider());
        // TrackersContentProvider ignores this input and reads storiesTrackers instead; setInput
        // creates the table items that the preselection lookup below walks.
        storiesViewer.setInput(this);

        // selection of last used tracker
        String lastTrackerId = settings.get(LAST_STORY_TRACKER + "_" + projectId);
        int selectionIndex = 0;
        // Defaults to the first row; this needs a non-empty storiesTrackers, since get(0) throws
        // on an empty list.
        selectedTracker = storiesTrackers.get(0);
        if (lastTrackerId != null) {
            // TableViewer stores each row's element as the item data, so getData returns the
            // TrackerSite shown in that row. If no stored id matches, index 0 is kept.
            TableItem[] tableItems = storiesTable.getItems();
            for (int i = 0; i < tableItems.length; i++) {
                TrackerSite trackerSite = (TrackerSite) tableItems[i].getData();
                if (trackerSite.getTrackerId().equals(lastTrackerId)) {
                    selectedTracker = trackerSite;
                    selectionIndex = i;
                    break;
                }
            }
        }
        // Programmatic selection fires no selection event, so selectedTracker was set directly
        // above.
        storiesTable.select(selectionIndex);
        storiesTable.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                IStructuredSelection selection = (IStructuredSelection) storiesViewer
                        .getSelection();
                selectedTracker = (TrackerSite) selection.getFirstElement();
                // An empty selection gives null here and marks the page incomplete.
                setPageComplete(selectedTracker != null);
                if (selectedTracker != null) {
                    // Stored on every selection change rather than on finish, so the next
                    // createControl for this project preselects this tracker.
                    settings.put(LAST_STORY_TRACKER + "_" + projectId,
                            selectedTracker.getTrackerId());
                }
            }
        });

        setMessage(Messages.NewTaskBoardStoryWizardTrackerPage_5);
        setControl(outerContainer);
    }

    /**
     * Returns the preselected or last clicked tracker; it is null until createControl has run.
     */
    public TrackerSite getSelectedTracker() {
        return selectedTracker;
    }

    /**
     * Static because it needs no page state; it casts every element to TrackerSite, so the content
     * provider must only supply TrackerSite objects.
     */
    static class TrackersLabelProvider extends LabelProvider implements
            ITableLabelProvider {
        public String getColumnText(Object element, int columnIndex) {
            TrackerSite tracker = (TrackerSite) element;
            switch (columnIndex) {
            case 0:
                return tracker.getText();
            default:
                // Only column 0 is defined, so any other index gets empty text.
                return "";
            }
        }

        /**
         * Returns the tracker image whatever the column index, unlike getColumnText.
         */
        public Image getColumnImage(Object element, int columnIndex) {
            return ((TrackerSite) element).getImage();
        }
    }

    /**
     * Not static because getElements reads the enclosing page's storiesTrackers instead of using
     * the viewer input.
     */
    class TrackersContentProvider implements IStructuredContentProvider {
        public void dispose() {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }

        public Object[] getElements(Object obj) {
            if (storiesTrackers == null) {
                return new TrackerSite[0];
            }
            // Copies the list into a new array in list order, which fixes the row order that
            // index-based preselection relies on.
            TrackerSite[] trackers = new TrackerSite[storiesTrackers.size()];
            storiesTrackers.toArray(trackers);
            return trackers;
        }
    }

}
