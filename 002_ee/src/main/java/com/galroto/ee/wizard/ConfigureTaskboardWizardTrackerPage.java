/*
 * Lets the user name a task board configuration, choose existing trackers for stories (several
 * allowed) and for tasks (one), or instead give titles for new trackers to be created.
 * createControl builds the widgets and wires the listeners. setVisible loads trackers through
 * getTrackers and pre-checks rows from the saved configuration or from default titles. Every edit
 * runs canFinish, which validates the choices and sets page completion and error text. The two
 * viewers both read the shared trackers array, so table row i is trackers[i]. The wizard reads the
 * results through the getters.
 */
package com.galroto.ee.wizard;

import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.taskboard.TaskBoardConfiguration;
import com.galroto.ee.taskboard.TaskBoardStoryTemplate;
import com.galroto.ee.taskboard.TaskBoardStoryTracker;
import com.galroto.ee.tracker.ui.TrackerUIPlugin;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.tracker.TrackerRow;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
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

public class ConfigureTaskboardWizardTrackerPage extends WizardPage {

    /**
     * Error handed in by the wizard; when non-null the page starts incomplete and shows its
     * message instead of the usual prompt.
     */
    private Exception exception;

    /**
     * Trackers of the current project, shared by both viewers through TrackersContentProvider; it
     * stays null until getTrackers has run.
     */
    private TrackerRow[] trackers;

    /**
     * Titles of all loaded trackers, used by canFinish to reject a new tracker title that already
     * exists; built in setVisible.
     */
    private List<String> trackerTitles;

    private Text nameText;

    private Button newStoriesTrackerButton;

    private Text newStoriesTrackerText;

    private Table storiesTable;

    private TableViewer storiesViewer;

    private Button newTasksTrackerButton;

    private Text newTasksTrackerText;

    private Table tasksTable;

    private TableViewer tasksViewer;

    private ConfigureTaskboardWizard wizard;

    /**
     * Saved story tracker ids that the server still resolves; ids whose lookup threw are left out.
     */
    private List<String> storiesTrackerIds;

    /**
     * Saved tasks tracker id, or null when none was saved or the server lookup failed; null makes
     * setVisible fall back to the "Tasks" title.
     */
    private String tasksTrackerId;

    private String tasksEffortField;

    private String[] tasksStatuses;

    private List<TaskBoardStoryTemplate> storyTemplates;

    private String nameSpaceId;

    private String[] storyColumnHeaders = new String[] { Messages.ConfigureTaskboardWizardTrackerPage_1 };

    private String[] taskColumnHeaders = new String[] { Messages.ConfigureTaskboardWizardTrackerPage_0 };

    /**
     * One layout entry per column; createTable indexes this array with the header index, so it
     * needs at least as many entries as any header array.
     */
    private ColumnLayoutData[] columnLayouts = new ColumnLayoutData[] { new ColumnWeightData(450, 450, true) };

    private List<TrackerRow> selectedStoriesTrackers;

    private TrackerRow selectedTasksTracker;

    /**
     * Project whose trackers are currently shown; setVisible reloads only when the wizard's
     * project differs from it.
     */
    private String projectId;

    private boolean createNewStoriesTracker;

    private String newStoriesTrackerTitle;

    private String newTasksTrackerTitle;

    private Exception getTrackersError;

    private TaskBoardConfiguration taskBoardConfiguration;

    /**
     * Set by user edits of the tracker choices or new titles, and cleared after setVisible applies
     * its defaults.
     */
    private boolean dirty;

    /**
     * Id of the tasks row that is currently checked, used to tell which row the user has just
     * checked.
     */
    private String previousTasksTrackerId;

    /**
     * The page can be completed only when no exception was given; createControl shows that
     * exception's message as the error.
     */
    public ConfigureTaskboardWizardTrackerPage(Exception e) {
        super("trackerPage", Messages.ConfigureTaskboardWizardTrackerPage_2, //$NON-NLS-1$
                Activator.getDefault()
                        .getImageDescriptor("tracker_query_wizban.gif")); //$NON-NLS-1$
        exception = e;
        this.setPageComplete(exception == null);
    }

    /**
     * Must run after the page is added to a wizard, since it casts getWizard() and reads its
     * configuration right away.
     */
    public void createControl(final Composite parent) {

        wizard = (ConfigureTaskboardWizard) this.getWizard();
        taskBoardConfiguration = wizard.getTaskBoardConfiguration();

        // Create the top level container for the page
        Composite outerContainer = new Composite(parent, SWT.NONE);
        outerContainer.setLayout(new GridLayout());
        outerContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label label = new Label(outerContainer, SWT.NONE);
        label.setText(Messages.PlanningBoardConfigurationWizardTrackersPage_3);
        nameText = new Text(outerContainer, SWT.BORDER);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        nameText.setLayoutData(data);
        // Pre-fills the configuration name from the existing configuration's id; an empty name
        // keeps canFinish false.
        if (taskBoardConfiguration != null) {
            nameText.setText(taskBoardConfiguration.getId());
        }
        nameText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                setPageComplete(canFinish());
            }
        });

        Group storiesGroup = new Group(outerContainer, SWT.NONE);
        GridLayout storiesLayout = new GridLayout();
        storiesLayout.numColumns = 2;
        storiesGroup.setLayout(storiesLayout);
        storiesGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        storiesGroup.setText(Messages.ConfigureTaskboardWizardTrackerPage_15);

        newStoriesTrackerButton = new Button(storiesGroup, SWT.CHECK);
        newStoriesTrackerButton
                .setText(Messages.ConfigureTaskboardWizardTrackerPage_4);
        // Both create-new checkboxes start checked with default titles, so a project with no
        // matching trackers can still finish; setVisible unchecks them when it pre-checks an
        // existing tracker.
        newStoriesTrackerButton.setSelection(true);
        createNewStoriesTracker = true;
        newStoriesTrackerText = new Text(storiesGroup, SWT.BORDER);
        newStoriesTrackerText
                .setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        newStoriesTrackerTitle = "Stories"; //$NON-NLS-1$
        newStoriesTrackerText.setText(newStoriesTrackerTitle);
        storiesTable = createTable(storiesGroup, storyColumnHeaders);
        storiesViewer = createViewer(storiesTable);

        Group tasksGroup = new Group(outerContainer, SWT.NONE);
        GridLayout tasksLayout = new GridLayout();
        tasksLayout.numColumns = 2;
        tasksGroup.setLayout(tasksLayout);
        tasksGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        tasksGroup.setText(Messages.ConfigureTaskboardWizardTrackerPage_5);

        newTasksTrackerButton = new Button(tasksGroup, SWT.CHECK);
        newTasksTrackerButton
                .setText(Messages.ConfigureTaskboardWizardTrackerPage_6);
        newTasksTrackerButton.setSelection(true);
        newTasksTrackerText = new Text(tasksGroup, SWT.BORDER);
        newTasksTrackerText
                .setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        newTasksTrackerTitle = "Tasks"; //$NON-NLS-1$
        newTasksTrackerText.setText(newTasksTrackerTitle);
        tasksTable = createTable(tasksGroup, taskColumnHeaders);
        tasksViewer = createViewer(tasksTable);

        // One handler serves both checkboxes and tells them apart by event source; it always
        // finishes by rechecking completion.
        SelectionListener selectionListener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {

                if (e.getSource() == newStoriesTrackerButton) {
                    createNewStoriesTracker = newStoriesTrackerButton
                            .getSelection();
                    if (newStoriesTrackerButton.getSelection()
                            && newStoriesTrackerText.getText().trim().length() == 0) {
                        newStoriesTrackerText.setFocus();
                    }
                }

                if (e.getSource() == newTasksTrackerButton) {
                    // Checking "new tasks tracker" unchecks every tasks row, because only one
                    // tasks source may be active.
                    if (newTasksTrackerButton.getSelection()) {
                        // Uncheck any currently selected tasks tracker
                        TableItem[] tableItems = tasksViewer.getTable()
                                .getItems();
                        for (TableItem tableItem : tableItems) {
                            tableItem.setChecked(false);
                        }
                        if (newTasksTrackerText.getText().trim().length() == 0) {
                            newTasksTrackerText.setFocus();
                        }
                    }
                }
                setPageComplete(canFinish());
            }
        };

        newStoriesTrackerButton.addSelectionListener(selectionListener);
        newTasksTrackerButton.addSelectionListener(selectionListener);

        ISelectionChangedListener selectionChangedListener = new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {

                // Keeps at most one tasks row checked. Example: row A is checked
                // (previousTasksTrackerId = A) and the user checks B. The scan skips A because it
                // equals the previous id, finds B, records it and stops. The second loop then
                // unchecks every row but B.
                if (event.getSource() == tasksViewer) {
                    boolean updateCheckState = false;
                    TableItem[] tableItems = tasksViewer.getTable().getItems();
                    for (TableItem tableItem : tableItems) {
                        // Any checked row turns off the create-new tasks option, even when no new
                        // row was found.
                        if (tableItem.getChecked()) {
                            newTasksTrackerButton.setSelection(false);
                            String selectedTrackerId = ((TrackerRow) tableItem
                                    .getData()).getId();
                            if (!selectedTrackerId
                                    .equals(previousTasksTrackerId)) {
                                updateCheckState = true;
                                previousTasksTrackerId = selectedTrackerId;
                                selectedTasksTracker = (TrackerRow) tableItem
                                        .getData();
                                break;
                            }
                        }
                    }
                    // When no newly checked row was found, the check marks and
                    // selectedTasksTracker are left unchanged.
                    if (updateCheckState) {
                        for (TableItem tableItem : tableItems) {
                            String trackerId = ((TrackerRow) tableItem
                                    .getData()).getId();
                            if (!trackerId.equals(previousTasksTrackerId)) {
                                tableItem.setChecked(false);
                            }
                        }
                    }
                } else if (event.getSource() == storiesViewer) {
                    // Story selections are rebuilt from scratch from every checked row, so
                    // unchecking removes a tracker without extra bookkeeping.
                    selectedStoriesTrackers = new ArrayList<TrackerRow>();
                    TableItem[] tableItems = storiesViewer.getTable()
                            .getItems();
                    for (TableItem tableItem : tableItems) {
                        if (tableItem.getChecked()) {
                            selectedStoriesTrackers.add((TrackerRow) tableItem
                                    .getData());
                        }
                    }
                }
                dirty = true;
                setPageComplete(canFinish());
            }
        };

        storiesViewer.addSelectionChangedListener(selectionChangedListener);
        tasksViewer.addSelectionChangedListener(selectionChangedListener);

        // Shared by both title fields; it stores the trimmed text of both on every keystroke, so
        // the getters return trimmed titles.
        ModifyListener modifyListener = new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                newStoriesTrackerTitle = newStoriesTrackerText.getText().trim();
                newTasksTrackerTitle = newTasksTrackerText.getText().trim();
                setPageComplete(canFinish());
                dirty = true;
            }
        };

        newStoriesTrackerText.addModifyListener(modifyListener);
        newTasksTrackerText.addModifyListener(modifyListener);

        if (exception == null) {
            setMessage(Messages.ConfigureTaskboardWizardTrackerPage_16);
        } else {
            setErrorMessage(exception.getMessage());
        }

        setControl(outerContainer);

    }

    /**
     * Returns the trimmed name; canFinish has already required it to be non-empty.
     */
    public String getConfigurationName() {
        return nameText.getText().trim();
    }

    /**
     * Works from the live check states of the tables rather than the cached selection fields. It
     * clears any earlier error text first, so only a message set during this call stays visible.
     * It also enables each title field to match its checkbox.
     */
    private boolean canFinish() {
        setErrorMessage(null);

        boolean finish = true;
        boolean sameTrackerSelectedForBoth = false;

        List<String> selectedStoryTrackers = new ArrayList<String>();
        TableItem[] tableItems = storiesViewer.getTable().getItems();
        for (TableItem tableItem : tableItems) {
            if (tableItem.getChecked()) {
                selectedStoryTrackers.add(((TrackerRow) tableItem.getData())
                        .getId());
            }
        }

        // The scan stops at the first tasks row that is also checked as a stories tracker.
        List<String> selectedTaskTrackers = new ArrayList<String>();
        tableItems = tasksViewer.getTable().getItems();
        for (TableItem tableItem : tableItems) {
            if (tableItem.getChecked()) {
                selectedTaskTrackers
                        .add(((TrackerRow) tableItem.getData()).getId());
                if (selectedStoryTrackers.contains(((TrackerRow) tableItem.getData()).getId())) {
                    sameTrackerSelectedForBoth = true;
                    break;
                }
            }
        }

        // Rules are checked in order and the first failure wins. A side needs either some checked
        // rows or a non-blank new title. Only the same-tracker case sets an error message; the
        // other cases only block finishing.
        if (!newStoriesTrackerButton.getSelection()
                && selectedStoryTrackers.size() == 0) {
            finish = false;
        } else if (newStoriesTrackerButton.getSelection()
                && newStoriesTrackerText.getText().trim().length() == 0) {
            finish = false;
        } else if (!newTasksTrackerButton.getSelection()
                && selectedTaskTrackers.size() == 0) {
            finish = false;
        } else if (newTasksTrackerButton.getSelection()
                && newTasksTrackerText.getText().trim().length() == 0) {
            finish = false;
        } else if (sameTrackerSelectedForBoth) {
            finish = false;
            setErrorMessage(Messages.ConfigureTaskboardWizardTrackerPage_8);
        }

        // The title-clash check runs only after the earlier rules pass and a project site is
        // chosen. Example: creating a new stories tracker titled "Stories" while the project
        // already has a tracker titled "Stories" sets an error and blocks finishing.
        if (finish && ((ConfigureTaskboardWizard)this.getWizard()).getProjectSite() != null) {
            StringBuffer message = null;
            if (newStoriesTrackerButton.getSelection()
                    && trackerTitles.contains(newStoriesTrackerText.getText()
                            .trim())) {
                message = new StringBuffer(Messages.ConfigureTaskboardWizardTrackerPage_9
                        + newStoriesTrackerText.getText().trim()
                        + Messages.ConfigureTaskboardWizardTrackerPage_10);
            }
            if (newTasksTrackerButton.getSelection()
                    && trackerTitles.contains(newTasksTrackerText.getText()
                            .trim())) {
                // When both new titles clash, the two messages are joined by a newline into one
                // error.
                if (message == null) {
                    message = new StringBuffer();
                } else {
                    message.append("\n"); //$NON-NLS-1$
                }
                message.append(Messages.ConfigureTaskboardWizardTrackerPage_11
                        + newTasksTrackerText.getText().trim()
                        + Messages.ConfigureTaskboardWizardTrackerPage_12);
            }
            if (message != null) {
                String errorMessage = message.toString();
                setErrorMessage(errorMessage);
                finish = false;
            }
        }

        newStoriesTrackerText.setEnabled(newStoriesTrackerButton.getSelection());
        newTasksTrackerText.setEnabled(newTasksTrackerButton.getSelection());

        // A blank configuration name blocks finishing no matter what the tracker choices are, and
        // it sets no error message.
        if(nameText.getText().trim().length() == 0) {
            finish = false;
        }
        return finish;
    }

    /**
     * Builds a checkable, scrollable table that spans both columns of the two-column group, under
     * its checkbox and title field.
     */
    private Table createTable(final Group tableGroup, String[] columnHeaders) {
        Table table = new Table(tableGroup, SWT.FULL_SELECTION | SWT.CHECK
                | SWT.H_SCROLL | SWT.V_SCROLL);
        table.setLinesVisible(true);

        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.widthHint = 500;
        gd.heightHint = 200;
        gd.horizontalSpan = 2;
        table.setLayoutData(gd);

        TableLayout tableLayout = new TableLayout();

        // The loop runs once per header; columnLayouts supplies the weight and resizable flag for
        // the same index.
        for (int i = 0; i < columnHeaders.length; i++) {
            tableLayout.addColumnData(columnLayouts[i]);

            TableColumn tc = new TableColumn(table, SWT.NONE, i);
            tc.setResizable(columnLayouts[i].resizable);
            tc.setText(columnHeaders[i]);
        }
        table.setLayout(tableLayout);
        table.setHeaderVisible(true);

        return table;
    }

    /**
     * The viewer's input is the page itself, and the content provider ignores it and returns the
     * trackers field. A refresh() therefore shows whatever array trackers holds at that moment.
     */
    private TableViewer createViewer(Table table) {
        TableViewer viewer = new TableViewer(table);
        viewer.setContentProvider(new TrackersContentProvider());
        viewer.setLabelProvider(new TrackersLabelProvider());
        viewer.setInput(this);
        return viewer;
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if(visible) {
            String selectedProjectId = null;
            if(((ConfigureTaskboardWizard) this.getWizard()).getProjectSite() != null) {
                selectedProjectId = ((ConfigureTaskboardWizard) this.getWizard()).getProjectSite().getProjectId();
            }
            if(projectId == null || !projectId.equals(selectedProjectId)) {

                ProjectSite selectedProject = ((ConfigureTaskboardWizard)this.getWizard()).getProjectSite();
                projectId =  selectedProject.getProjectId();

                trackers = getTrackers(((ConfigureTaskboardWizard) this.getWizard()).getProjectSite().getProjectId());

                trackerTitles = new ArrayList<String>();

                // Refresh before the loop so the table rows exist; getItem(i) relies on row i
                // matching trackers[i].
                storiesViewer.refresh();
                tasksViewer.refresh();

                selectedStoriesTrackers = new ArrayList<TrackerRow>();

                for (int i = 0; i < trackers.length; i++) {

                    trackerTitles.add(trackers[i].getTitle());

                    // A stories row is pre-checked when its id is among the saved story ids. When
                    // no saved ids remain, a row titled "Stories" or "PBIs" is checked instead.
                    // Any such match turns off the create-new stories option and clears its title.
                    if (storiesTrackerIds != null
                            && storiesTrackerIds.contains(trackers[i].getId())
                            || ((storiesTrackerIds == null || storiesTrackerIds.size() == 0) && (trackers[i]
                                    .getTitle().equals("Stories") || trackers[i] //$NON-NLS-1$
                                    .getTitle().equals("PBIs")))) { //$NON-NLS-1$
                        storiesViewer.getTable().getItem(i).setChecked(true);
                        selectedStoriesTrackers.add(trackers[i]);
                        newStoriesTrackerButton.setSelection(false);
                        createNewStoriesTracker = false;
                        newStoriesTrackerText.setText(""); //$NON-NLS-1$
                    }

                    // The tasks row is pre-checked by saved id, or by the title "Tasks" when no id
                    // was saved. If several trackers match, the last one wins for
                    // selectedTasksTracker, but every match stays checked.
                    if (tasksTrackerId != null
                            && trackers[i].getId().equals(tasksTrackerId)
                            || (tasksTrackerId == null && trackers[i].getTitle()
                                    .equals("Tasks"))) { //$NON-NLS-1$
                        tasksViewer.getTable().getItem(i).setChecked(true);
                        previousTasksTrackerId = ((TrackerRow)tasksViewer.getTable().getItem(i).getData()).getId();
                        selectedTasksTracker = trackers[i];
                        newTasksTrackerButton.setSelection(false);
                        // Clearing the title also fires the modify listener and marks the page
                        // dirty; that is why dirty is reset to false after the loop.
                        newTasksTrackerText.setText("");
                        newTasksTrackerText.setEnabled(false);
                    }
                }

                this.setPageComplete(canFinish());
                this.dirty = false;
            }
        }
    }

    public boolean isCreateNewStoriesTracker() {
        return createNewStoriesTracker;
    }

    public List<TrackerRow> getSelectedStoriesTrackers() {
        return selectedStoriesTrackers;
    }

    public TrackerRow getSelectedTasksTracker() {
        return selectedTasksTracker;
    }

    public String getNewStoriesTrackerTitle() {
        return newStoriesTrackerTitle;
    }

    public String getNewTasksTrackerTitle() {
        return newTasksTrackerTitle;
    }

    public String getNameSpaceId() {
        return nameSpaceId;
    }

    /**
     * Loads data only while trackers is null; later calls return the cached array at once. A load
     * failure is logged and a general error message is shown on the page.
     */
    public TrackerRow[] getTrackers(final String projectId) {
        final TrackerRow[] retVal;

        getTrackersError = null;

        // Perform the fetch
        if (trackers == null) {
            // The runnable takes the tracker list and the saved configuration from the wizard. It
            // keeps the namespace, effort field, statuses and story templates from that
            // configuration. It uses the connector only to confirm that the saved tracker ids
            // still exist.
            IRunnableWithProgress runnable = new IRunnableWithProgress() {
                public void run(final IProgressMonitor monitor)
                        throws InvocationTargetException, InterruptedException {
                    String name = Messages.ConfigureTaskboardWizardTrackerPage_13;
                    monitor.setTaskName(name);
                    monitor.beginTask(name, IProgressMonitor.UNKNOWN);
                    monitor.subTask(""); //$NON-NLS-1$

                    SoapClient connector = ((ConfigureTaskboardWizard) getWizard())
                            .getConnector();

                    trackers = ((ConfigureTaskboardWizard) getWizard())
                            .getTrackers();
                    taskBoardConfiguration = ((ConfigureTaskboardWizard) getWizard())
                            .getTaskBoardConfiguration();
                    nameSpaceId = taskBoardConfiguration.getNameSpaceId();

                    List<TaskBoardStoryTracker> storyTrackers = taskBoardConfiguration
                            .getStoryTrackers();
                    storiesTrackerIds = new ArrayList<String>();
                    if (storyTrackers != null && storyTrackers.size() > 0) {
                        for (TaskBoardStoryTracker storyTracker : storyTrackers) {
                            // getTrackerData serves only as an existence check; its result is
                            // discarded and only ids that do not throw are kept.
                            try {
                                connector
                                        .getConnection().getTrackerClient()
                                        .getTrackerData(storyTracker.getTrackerId());
                                storiesTrackerIds.add(storyTracker.getTrackerId());
                            } catch (Exception e) {
                                // do nothing.  Most likely an invalid tracker id
                            }
                        }
                    }
                    tasksTrackerId = taskBoardConfiguration
                            .getTasksTrackerId();
                    // A saved tasks tracker id that the server cannot resolve is reset to null, so
                    // setVisible falls back to matching the "Tasks" title.
                    if (tasksTrackerId != null) {
                        try {
                            connector
                                    .getConnection().getTrackerClient()
                                    .getTrackerData(tasksTrackerId);
                        } catch (Exception e) {
                            // Clear the tasks tracker id, as it is most likely
                            // invalid.
                            tasksTrackerId = null;
                        }
                    }

                    tasksStatuses = taskBoardConfiguration.getTasksStatuses();

                    tasksEffortField = taskBoardConfiguration
                            .getTaskEffortField();

                    storyTemplates = taskBoardConfiguration.getStoryTemplates();

                    monitor.done();
                }
            };

            try {
                // The first argument forks the runnable onto a separate thread, and the second
                // makes it non-cancelable. The fields it assigns are read only after run returns.
                getContainer().run(true, false, runnable);
            } catch (Exception e) {
                // Logging the exception
                com.galroto.desktop.Activator.handleError(e);

                // The error is kept in getTrackersError so the error message is set after the
                // container call, not inside the runnable.
                getTrackersError = e;
            }

            if (getTrackersError != null) {
                setErrorMessage(Messages.ConfigureTaskboardWizardTrackerPage_14);
            }
        }
        retVal = trackers;

        return retVal;
    }

    public String getTasksEffortField() {
        return tasksEffortField;
    }

    public String[] getTasksStatuses() {
        return tasksStatuses;
    }

    public List<TaskBoardStoryTemplate> getStoryTemplates() {
        return storyTemplates;
    }

    public TaskBoardConfiguration getTaskBoardConfiguration() {
        return taskBoardConfiguration;
    }

    /**
     * Tells the wizard whether the user changed the tracker choices since setVisible last applied
     * its defaults.
     */
    public boolean isDirty() {
        return dirty;
    }

    class TrackersContentProvider implements IStructuredContentProvider {
        public void dispose() {
            // do nothing
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            // do nothing
        }

        /**
         * Returns an empty array until trackers are loaded, so both viewers can be created in
         * createControl before any fetch.
         */
        public Object[] getElements(Object obj) {
            Object[] retVal;

            if (trackers == null) {
                retVal = new TrackerRow[0];
            } else {
                retVal = trackers;
            }
            return retVal;
        }
    }

    class TrackersLabelProvider extends LabelProvider implements
            ITableLabelProvider {

        /**
         * Only column 0 exists; it shows the tracker title, and any other index gets an empty
         * string.
         */
        public String getColumnText(Object element, int columnIndex) {
            String retVal;
            TrackerRow tracker = (TrackerRow) element;

            switch (columnIndex) {
            case 0:
                retVal = tracker.getTitle();
                break;
            default:
                retVal = ""; //$NON-NLS-1$
            }

            return retVal;
        }

        /**
         * The icon is looked up through the tracker UI plugin with the project site's URL, the
         * connector's keystore and the tracker's icon value. This needs a project site and
         * connector on the wizard before rows are drawn.
         */
        public Image getColumnImage(Object element, int columnIndex) {
            TrackerRow tracker = (TrackerRow) element;
            return TrackerUIPlugin.getDefault().getTrackerIcon(
                    wizard.getProjectSite().getSourceForgeSite().getSiteUrl(),
                    wizard.getConnector().getKeystore(), tracker.getIcon());
        }
    }
}
