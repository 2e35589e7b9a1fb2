/*
 * Builds and runs a wizard page where the user enters a query title and criteria across trackers.
 * createControl lays out the title field, category/priority/status lists, assigned-to and
 * submitted-by user pickers, optional planning folder and team pickers, and two date groups that
 * each take either a date range or a maximum day count. When the wizard carries an existing query
 * site, selectQueryOptions pre-fills every widget from that query. Edits trigger validate, which
 * turns the date texts into GMT epoch-millisecond strings and day counts, and stores them in
 * fields that the getters expose. Multi-value getters join their selections with "_%", and the
 * planning folder and team choices go back to the wizard through its setters.
 */
package com.galroto.ee.wizard;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.dialogs.DateSelectionDialog;
import com.galroto.ee.Messages;
import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.dialogs.PlanningFolderSelectionDialog;
import com.galroto.ee.model.PlanningFolder;
import com.galroto.ee.model.Query;
import com.galroto.ee.tracker.core.Choices;
import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.ee.tracker.core.IApplicationFolderConstants.Priority;
import com.galroto.ee.tracker.core.IApplicationFolderConstants.SpecialQueryValues;
import com.galroto.ee.tracker.core.IApplicationFolderConstants.WildCards;
import com.galroto.ee.tracker.core.ITrackerConstants;
import com.galroto.ee.tracker.core.common.model.Team;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.tracker.ui.editor.TeamSelectionDialog;
import com.galroto.ee.tracker.ui.widget.UserDialogComboViewer;
import com.galroto.teamforge.api.team.TeamRow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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
import org.eclipse.swt.widgets.Text;

/**
 * Holds two kinds of state: the SWT widgets built in createControl, and the derived strings
 * (modifiedAfter, submittedDays and the rest) that only validate writes. The wizard reference is
 * assigned in createControl, so every method that touches the wizard depends on that call having
 * run first; updateStatusList and updateCategoryList are the only ones that check for this.
 */
public class TrackerQueryCrossTrackerCriteriaPage extends WizardPage {
   
    /** Reference to the wizard associated with this page. */
    private TrackerQueryWizard wizard;
    
    /** Query Title. */
    private Text titleText;
    
    /** Category selection. */
    private ListViewer categoryViewer;
    
    /** Priority selection. */
    private ListViewer priorityViewer;
    
    /** Status selection. */
    private ListViewer statusViewer;
    
    /** Assigned-to selection. */
    private UserDialogComboViewer assignedToDialogCombo;
    
    /** Submitted-by selection. */
    private UserDialogComboViewer submittedByDialogCombo;
    
    /** Planning folder. */
    private Text planningFolderText;
    
    /** Planning folder browse button. */
    private Button planningFolderBrowseButton;
    
    /** Team. */
    private Text teamText;

    /** Team browse button. */
    private Button teamBrowseButton;

   /** Group for Modified widgets. */
    private Group modifiedGroup;
    
    /** Modified date button. */
    private Button modifiedDateButton;
    
    /** Modified days button. */
    private Button modifiedDaysButton;
    
    /** Modified after label. */
    private Label modifiedAfterLabel;
    
    /** Modified after date widget. */
    private Text modifiedAfterText;
    
    /** Modified after calendar pop-up button. */
    private Button modifiedAfterButton;
    
    /** Modified before label. */
    private Label modifiedBeforeLabel;
    
    /** Modified before date widget. */
    private Text modifiedBeforeText;
    
    /** Modified before calendar pop-up button. */
    private Button modifiedBeforeButton;
        
    /** Maximum days widget. */
    private Text modifiedDaysText;
   
    /** Group for Submitted date widgets. */
    private Group submittedGroup;
    
    /** Submitted date button. */
    private Button submittedDateButton;
    
    /** Submitted days button. */
    private Button submittedDaysButton;
    
    /** Submitted after label. */
    private Label submittedAfterLabel;
    
    /** Submitted after date widget. */
    private Text submittedAfterText;
    
    /** Submitted after calendar pop-up button. */
    private Button submittedAfterButton;
    
    /** Submitted before label. */
    private Label submittedBeforeLabel;
    
    /** Submitted before date widget. */
    private Text submittedBeforeText;
    
    /** Submitted before calendar pop-up button. */
    private Button submittedBeforeButton;
        
    /** Maximum days widget. */
    private Text submittedDaysText;
    
    /** Modified after date. */
    private String modifiedAfter;
    
    /** Modified before date. */
    private String modifiedBefore;
         
    /** Submitted after date. */
    private String submittedAfter;
    
    /** Submitted before date. */
    private String submittedBefore;
    
    /** Modified days. */
    private String modifiedDays;
    
    /** Submitted days. */
    private String submittedDays;
    
    /**
     * Height hint in pixels for the assigned-to and submitted-by pickers when the connection
     * passes supports53, so those pickers have room to show several selected users at once.
     */
    private static final int USER_WIDGET_HEIGHT = 60;

    /**
     * One static formatter handles both display and parsing of every date field: the dialog
     * listener, setDateText and getDateString all use it. Because of that, any text this page
     * writes into a date field can always be parsed back by validate.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat();
    
    static {
        // Pinning the zone to GMT makes formatted text and stored epoch milliseconds map
        // one-to-one, whatever the local zone of the machine.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Parsing needs the whole pattern: date, time and zone name. Text that holds only a date
        // part fails to parse, and validate then reports it as an invalid date.
        formatter.applyPattern("yyyy-MM-dd HH:mm:ss z");
    }

    /**
     * Constructor.
     * 
     * @param pageName
     * @param title
     * @param titleImage
     */
    public TrackerQueryCrossTrackerCriteriaPage(String pageName, String title,
            ImageDescriptor titleImage) {
        super(pageName, title, titleImage);
        // The description is a fixed message. Error messages from validate are shown separately
        // through setErrorMessage.
        setDescription(Messages.TrackerQueryCrossTrackerCriteriaPage_enterTitleAndCriteria);
    }

    public void createControl(Composite parent) {
        // The cast assumes the page was added to a TrackerQueryWizard; any other wizard throws
        // ClassCastException here.
        wizard = (TrackerQueryWizard) getWizard();
        // A missing query site means a new query. Its title starts empty, so the page starts
        // incomplete. For an existing query the page starts complete, because the title is filled
        // from the site.
        if (wizard.getQuerySite() == null) {
            setPageComplete(false);
        }
        
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);
        GridData data = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(data);

        Label titleLabel = new Label(composite, SWT.NONE);
        titleLabel.setText(Messages.NewTrackerQueryDialog_queryTitle);

        titleText = new Text(composite, SWT.BORDER);
        data = new GridData(GridData.FILL_HORIZONTAL);
        // Width hint only. FILL_HORIZONTAL still lets the field grow with the dialog.
        data.widthHint = 350;
        titleText.setLayoutData(data);
        if (wizard.getQuerySite() != null) {
            // When editing, the title comes from the site's display text and not from the query
            // object.
            titleText.setText(wizard.getQuerySite().getText());
        }
        // Revalidates on every keystroke, so an empty title blocks completion at once.
        titleText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                validate();
            }
        });
        
        /********** Category / Priority / Status *********/

        Composite orGroup = new Composite(composite, SWT.NONE);
        // A three-column row spanning both columns of the outer grid holds the category, priority
        // and status lists side by side.
        layout = new GridLayout();
        layout.numColumns = 3;
        orGroup.setLayout(layout);
        data = new GridData(GridData.FILL_BOTH);
        data.horizontalSpan = 2;
        orGroup.setLayoutData(data);

        Group categoryGroup = new Group(orGroup, SWT.NONE);
        layout = new GridLayout();
        layout.numColumns = 1;
        categoryGroup.setLayout(layout);
        categoryGroup.setText(Messages.NewTrackerQueryDialog_category);
        data = new GridData(GridData.FILL_BOTH);
        categoryGroup.setLayoutData(data);
        // The wizard builds each list viewer, so list styling and behaviour stay the same as in
        // the wizard's other pages.
        categoryViewer = wizard.createListViewer(categoryGroup);

        Group priorityGroup = new Group(orGroup, SWT.NONE);
        layout = new GridLayout();
        layout.numColumns = 1;
        priorityGroup.setLayout(layout);
        priorityGroup.setText(Messages.NewTrackerQueryDialog_priority);
        data = new GridData(GridData.FILL_BOTH);
        priorityGroup.setLayoutData(data);
        priorityViewer = wizard.createListViewer(priorityGroup);

        Group statusGroup = new Group(orGroup, SWT.NONE);
        layout = new GridLayout();
        layout.numColumns = 1;
        statusGroup.setLayout(layout);
        statusGroup.setText(Messages.NewTrackerQueryDialog_status);
        data = new GridData(GridData.FILL_BOTH);
        statusGroup.setLayoutData(data);
        statusViewer = wizard.createListViewer(statusGroup);

        /********** Assigned To / Submitted By *********/

        Composite userGroup = new Composite(composite, SWT.NONE);
        layout = new GridLayout();
        layout.numColumns = 2;
        userGroup.setLayout(layout);
        data = new GridData(GridData.FILL_BOTH);
        data.horizontalSpan = 2;
        userGroup.setLayoutData(data);

        Group assignedToGroup = new Group(userGroup, SWT.NONE);
        layout = new GridLayout();
        layout.numColumns = 1;
        assignedToGroup.setLayout(layout);
        assignedToGroup
                .setText(Messages.TrackerQueryCrossTrackerCriteriaPage_0);
        data = new GridData(GridData.FILL_BOTH);
        assignedToGroup.setLayoutData(data);
        // Assigned-to and submitted-by are built by the same helper and differ only in their
        // parent group and in the flags later passed to updateUserList.
        assignedToDialogCombo = createUserDialogViewer(assignedToGroup);

        // With supports53 the picker is multi-select (see createUserDialogViewer), so it gets
        // vertical fill plus a fixed height hint; otherwise it stays a single-line horizontal
        // field.
        if (wizard.getTrackerClient().getConnection().supports53()) {
            data = new GridData(GridData.FILL_BOTH);
            data.heightHint = USER_WIDGET_HEIGHT;
        } else {
            data = new GridData(GridData.FILL_HORIZONTAL);
        }
        assignedToDialogCombo.getControl().setLayoutData(data);

        Group submittedByGroup = new Group(userGroup, SWT.NONE);
        layout = new GridLayout();
        layout.numColumns = 1;
        submittedByGroup.setLayout(layout);
        submittedByGroup
                .setText(Messages.TrackerQueryCrossTrackerCriteriaPage_1);
        data = new GridData(GridData.FILL_BOTH);
        submittedByGroup.setLayoutData(data);
        // Same construction as the assigned-to picker.
        submittedByDialogCombo = createUserDialogViewer(submittedByGroup);

        // The same capability check as for assigned-to keeps the two user pickers the same size.
        if (wizard.getTrackerClient().getConnection().supports53()) {
            data = new GridData(GridData.FILL_BOTH);
            data.heightHint = USER_WIDGET_HEIGHT;
        } else {
            data = new GridData(GridData.FILL_HORIZONTAL);
        }
        submittedByDialogCombo.getControl().setLayoutData(data);
        
        // Stays null when supports53 fails. In that case the planning folder widgets are never
        // created, and later code finds out by checking planningFolderText for null.
        Composite projectSpecificGroup = null;
        if (wizard.getTrackerClient().getConnection().supports53()) {
            projectSpecificGroup = new Composite(composite, SWT.NONE);
            layout = new GridLayout();
            layout.numColumns = 2;
            projectSpecificGroup.setLayout(layout);
            data = new GridData(GridData.FILL_HORIZONTAL);
            data.horizontalSpan = 2;
            projectSpecificGroup.setLayoutData(data);

            /********** Planning Folder *********/

            Group planningFolderGroup = new Group(projectSpecificGroup, SWT.NONE);
            planningFolderGroup.setText(Messages.TrackerQueryCrossTrackerCriteriaPage_2);
            layout = new GridLayout(2, false);
            layout.marginWidth = 0;
            layout.marginHeight = 0;
            layout.horizontalSpacing = 0;
            planningFolderGroup.setLayout(layout);
            data = new GridData(GridData.FILL_HORIZONTAL);
            planningFolderGroup.setLayoutData(data);
            // Read-only and not focusable: this text changes only through the browse dialog and
            // the reset paths, never by typing.
            int style = SWT.READ_ONLY | SWT.SINGLE | SWT.BORDER | SWT.NO_FOCUS;
            planningFolderText = new Text(planningFolderGroup, style);
            data = new GridData(GridData.FILL_HORIZONTAL);
            planningFolderText.setLayoutData(data);
            planningFolderText.setEditable(false);
            planningFolderBrowseButton = new Button(planningFolderGroup, SWT.PUSH);
            data = GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.BEGINNING)
            .grab(false, true).create();
            planningFolderBrowseButton.setLayoutData(data);
            planningFolderBrowseButton.setText("..."); //$NON-NLS-1$
            planningFolderBrowseButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent se) {
                    // Folders are fetched on every click for the wizard's current project, so a
                    // change of project shows up without rebuilding the page.
                    List<IGalroToSite> planningFolders =
                        wizard.getPlanningFolders(wizard.getProjectId());

                    PlanningFolderSelectionDialog dialog =
                        new PlanningFolderSelectionDialog(Display.getDefault().getActiveShell(),
                                planningFolders, wizard.getProjectId());
                    // Both Any and None are offered as choices, and they map to different wizard
                    // states once the dialog closes.
                    dialog.setShowAny(true);
                    dialog.setShowNone(true);
                    // The supports54 flag is passed straight from the connection to the dialog.
                    dialog.setSupports54(wizard.getTrackerClient().getConnection()
                            .supports54());
                    // Preselects the folder whose id matches the wizard's current planning folder
                    // id. Every site in the list is cast to PlanningFolderSite for the comparison.
                    if (wizard.getPlanningFolderId() != null) {
                        for (IGalroToSite site : planningFolders) {
                            if (((PlanningFolderSite)site).getPlanningFolder().getId()
                                    .equals(wizard.getPlanningFolderId())) {
                                dialog.setPlanningFolder(((PlanningFolderSite)site).getPlanningFolder());
                                break;
                            }
                        }
                    }

                    // Cancel leaves both the text and the wizard state unchanged.
                    if (dialog.open() == Window.OK) {
                        PlanningFolder selectedPlanningFolder = dialog.getPlanningFolder();
                        // A null folder means the user picked one of the two special entries, not
                        // a real folder.
                        if (selectedPlanningFolder == null) {
                            if (dialog.getSelected().equals(PlanningFolderSelectionDialog.NONE)) {
                                planningFolderText.setText(PlanningFolderSelectionDialog.NONE);
                                // An empty-string id stands for None and a null id for Any.
                                // selectQueryOptions reads the same rule back, treating an id
                                // whose trimmed length is zero as None.
                                wizard.setPlanningFolderId("");
                            } else {
                                planningFolderText.setText(PlanningFolderSelectionDialog.ANY);
                                // Any clears both the folder name and the id. The None branch
                                // above sets only the id and leaves the stored name as it was.
                                wizard.setPlanningFolder(null);
                                wizard.setPlanningFolderId(null);
                            }
                        } else {
                            // The folder's toString serves as both the displayed text and the name
                            // stored in the wizard.
                            planningFolderText.setText(selectedPlanningFolder.toString());
                            wizard.setPlanningFolder(selectedPlanningFolder.toString());
                            wizard.setPlanningFolderId(selectedPlanningFolder.getId());
                        }
                    }
                }
            });
        } else {
            // Without the project-specific row, an empty label is added to the
            // category/priority/status composite instead.
            new Label(orGroup, SWT.NONE);
        }

        // The team row goes into the same project-specific composite as the planning folder row,
        // so the two pickers share one line.
        if (wizard.getTrackerClient().getConnection().supports65()) {
            Group teamGroup = new Group(projectSpecificGroup, SWT.NONE);
            teamGroup.setText("Team:"); //$NON-NLS-1$
            layout = new GridLayout(2, false);
            layout.marginWidth = 0;
            layout.marginHeight = 0;
            layout.horizontalSpacing = 0;
            teamGroup.setLayout(layout);
            data = new GridData(GridData.FILL_HORIZONTAL);
            teamGroup.setLayoutData(data);
            int style = SWT.READ_ONLY | SWT.SINGLE | SWT.BORDER | SWT.NO_FOCUS;
            teamText = new Text(teamGroup, style);
            data = new GridData(GridData.FILL_HORIZONTAL);
            teamText.setLayoutData(data);
            teamText.setEditable(false);

            teamBrowseButton = new Button(teamGroup, SWT.PUSH);
            data = GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.BEGINNING)
            .grab(false, true).create();
            teamBrowseButton.setLayoutData(data);
            teamBrowseButton.setText("..."); //$NON-NLS-1$
            teamBrowseButton.addSelectionListener(new SelectionAdapter() {  
                @Override
                public void widgetSelected(SelectionEvent se) {
                    // Converts each TeamRow from the service into the dialog's Team model by
                    // copying its fields one by one, and collects the results in a set.
                    TeamRow[] teams = wizard.getTeams(wizard.getProjectId());
                    Set<Team> teamSet = new HashSet<Team>();
                    for (TeamRow teamRow : teams) {
                        Team team = new Team();
                        team.setDescription(teamRow.getDescription());
                        team.setId(teamRow.getId());
                        team.setMemberUserNames(teamRow.getMemberUserNames());
                        team.setParentTeamId(teamRow.getParentTeamId());
                        team.setProjectId(teamRow.getProjectId());
                        team.setTeamOwnerUserName(teamRow.getTeamOwnerUserName());
                        team.setTitle(teamRow.getTitle());
                        team.setVersion(teamRow.getVersion());
                        teamSet.add(team);
                    }
                    
                    TeamSelectionDialog dialog =
                        new TeamSelectionDialog(TrackerQueryCrossTrackerCriteriaPage.this.getShell(), teamSet);
                    // Like the folder dialog, the team dialog offers both Any and None.
                    dialog.setShowAny(true);
                    dialog.setShowNone(true);
                    // Preselects the team whose id matches the wizard's current team id, if one is
                    // set.
                    if (wizard.getTeamId() != null) {
                        for (Team team : teamSet) {
                            if (team.getId().equals(wizard.getTeamId())) {
                                dialog.setTeam(team.getId());
                                break;
                            }
                        }
                    }

                    if (dialog.open() == Window.OK) {
                        Team selectedTeam = dialog.getTeam();
                        // Same id rule as the planning folder: None stores an empty-string id, Any
                        // clears both the name and the id to null.
                        if (selectedTeam == null) {
                            if (dialog.getSelected().equals(
                                PlanningFolderSelectionDialog.NONE)) {
                                teamText.setText("None"); //$NON-NLS-1$
                                wizard.setTeamId("");
                            } else {
                                teamText.setText("Any"); //$NON-NLS-1$
                                wizard.setTeam(null);
                                wizard.setTeamId(null);
                            }
                        } else {
                            // For a real team, its toString is both the displayed text and the
                            // name kept by the wizard.
                            teamText.setText(selectedTeam.toString());
                            wizard.setTeam(selectedTeam.toString());
                            wizard.setTeamId(selectedTeam.getId());
                        }
                    }
                }
            });
        }

        /********* Submitted group ************/
        
        submittedGroup = new Group(composite, SWT.NONE);
        // Seven columns fit the first row exactly: date radio, after label, after text, select
        // button, before label, before text, select button. The days radio and the days text
        // (which spans two columns) wrap onto a second row.
        submittedGroup.setText(Messages.NewTrackerQueryDialog_submitted);
        layout = new GridLayout();
        layout.numColumns = 7;
        submittedGroup.setLayout(layout);
        data = new GridData(GridData.FILL_BOTH);
        data.horizontalSpan = 2;
        submittedGroup.setLayoutData(data);
        
        submittedDateButton = new Button(submittedGroup, SWT.RADIO);
        submittedDateButton.setText(Messages.TrackerQueryCrossTrackerCriteriaPage_3);

        submittedAfterLabel = new Label (submittedGroup, SWT.NONE);
        submittedAfterLabel.setText(Messages.TrackerQueryCrossTrackerCriteriaPage_4);
        submittedAfterText = new Text(submittedGroup, SWT.BORDER);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 150;
        submittedAfterText.setLayoutData(data);
        submittedAfterButton = new Button(submittedGroup, SWT.PUSH);
        submittedAfterButton.setText(Messages.NewTrackerQueryDialog_select);
        
        submittedBeforeLabel = new Label (submittedGroup, SWT.NONE);
        submittedBeforeLabel.setText(Messages.TrackerQueryCrossTrackerCriteriaPage_5);
        submittedBeforeText = new Text(submittedGroup, SWT.BORDER);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 150;
        submittedBeforeText.setLayoutData(data);
        submittedBeforeButton = new Button(submittedGroup, SWT.PUSH);
        submittedBeforeButton.setText(Messages.NewTrackerQueryDialog_select2);
        
        submittedDaysButton = new Button(submittedGroup, SWT.RADIO);
        submittedDaysButton.setText(Messages.TrackerQueryCrossTrackerCriteriaPage_6);
        submittedDaysText = new Text(submittedGroup, SWT.BORDER);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 75;
        data.horizontalSpan = 2;
        submittedDaysText.setLayoutData(data);

        /********* Last Modified Group ***********/
        
        modifiedGroup = new Group(composite, SWT.NONE);
        // Same seven-column layout as the submitted group, with the last-modified widgets.
        modifiedGroup.setText(Messages.NewTrackerQueryDialog_lastModified);
        layout = new GridLayout();
        layout.numColumns = 7;
        modifiedGroup.setLayout(layout);
        data = new GridData(GridData.FILL_BOTH);
        data.horizontalSpan = 2;
        modifiedGroup.setLayoutData(data);
        
        modifiedDateButton = new Button(modifiedGroup, SWT.RADIO);
        modifiedDateButton.setText(Messages.TrackerQueryCrossTrackerCriteriaPage_7);

        modifiedAfterLabel = new Label (modifiedGroup, SWT.NONE);
        modifiedAfterLabel.setText(Messages.NewTrackerQueryDialog_after2);
        modifiedAfterText = new Text(modifiedGroup, SWT.BORDER);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 150;
        modifiedAfterText.setLayoutData(data);
        modifiedAfterButton = new Button(modifiedGroup, SWT.PUSH);
        modifiedAfterButton.setText(Messages.TrackerQueryCrossTrackerCriteriaPage_8);
        
        modifiedBeforeLabel = new Label (modifiedGroup, SWT.NONE);
        modifiedBeforeLabel.setText(Messages.NewTrackerQueryDialog_before2);
        modifiedBeforeText = new Text(modifiedGroup, SWT.BORDER);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 150;
        modifiedBeforeText.setLayoutData(data);
        modifiedBeforeButton = new Button(modifiedGroup, SWT.PUSH);
        modifiedBeforeButton.setText(Messages.NewTrackerQueryDialog_select4);

        modifiedDaysButton = new Button(modifiedGroup, SWT.RADIO);
        modifiedDaysButton.setText(Messages.TrackerQueryCrossTrackerCriteriaPage_9);
        modifiedDaysText = new Text(modifiedGroup, SWT.BORDER);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 75;
        data.horizontalSpan = 2;
        modifiedDaysText.setLayoutData(data);
               
        // One listener serves all four calendar buttons and tells them apart by event source. Only
        // the text next to the clicked button is read or written.
        SelectionListener dateListener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The calendar defaults to the current time in GMT, which the dialog opens on when
                // the field is empty or cannot be parsed.
                Calendar newCalendar = GregorianCalendar.getInstance();
                newCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
                if (e.getSource() == modifiedAfterButton &&
                        (modifiedAfterText.getText().trim().length() > 0)) {
                    // A parse failure is ignored on purpose, so the dialog still opens, on the
                    // current time.
                    try {
                        Date parsedDate = formatter.parse(modifiedAfterText.getText().trim());
                        newCalendar.setTime(parsedDate);
                    }
                    catch (Exception ex) {
                    
                    }
                }
                if (e.getSource() == modifiedBeforeButton &&
                        (modifiedBeforeText.getText().trim().length() > 0)) {
                    try {
                        Date parsedDate = formatter.parse(modifiedBeforeText.getText().trim());
                        newCalendar.setTime(parsedDate);
                    }
                    catch (Exception ex) {
                    
                    }
                }
                if (e.getSource() == submittedAfterButton &&
                        (submittedAfterText.getText().trim().length() > 0)) {
                    try {
                        Date parsedDate = formatter.parse(submittedAfterText.getText().trim());
                        newCalendar.setTime(parsedDate);
                    }
                    catch (Exception ex) {
                    
                    }
                }
                if (e.getSource() == submittedBeforeButton &&
                        (submittedBeforeText.getText().trim().length() > 0)) {
                    try {
                        Date parsedDate = formatter.parse(submittedBeforeText.getText().trim());
                        newCalendar.setTime(parsedDate);
                    }
                    catch (Exception ex) {
                    
                    }
                }

                // The seeded calendar decides which date the dialog shows first.
                DateSelectionDialog dialog = new DateSelectionDialog(getShell(), newCalendar, Messages.NewTrackerQueryDialog_chooseDate);
                if (dialog.open() == Window.OK) {
                    // Both OK and a non-null date are needed before any text changes.
                    if (dialog.getDate() != null) {
                        if (e.getSource() == modifiedAfterButton) {
                            // Writing through the shared formatter makes the new text parseable by
                            // getDateString.
                            modifiedAfterText.setText(formatter.format(dialog.getDate()));
                        }
                        if (e.getSource() == modifiedBeforeButton) {
                            modifiedBeforeText.setText(formatter.format(dialog.getDate()));
                        }
                        if (e.getSource() == submittedAfterButton) {
                            submittedAfterText.setText(formatter.format(dialog.getDate()));
                        }
                        if (e.getSource() == submittedBeforeButton) {
                            submittedBeforeText.setText(formatter.format(dialog.getDate()));
                        }
                        
                        // Revalidates right away, so that after/before order errors show up as
                        // soon as a date is picked.
                        validate();
                    }
                }
            }
        };
        
        // All four calendar buttons share the one dateListener defined above.
        modifiedAfterButton.addSelectionListener(dateListener);
        modifiedBeforeButton.addSelectionListener(dateListener);
        submittedAfterButton.addSelectionListener(dateListener);
        submittedBeforeButton.addSelectionListener(dateListener);
        
        // Priority choices are built on this page from the Priority enum with an Any entry first.
        // Category and status lists come from the wizard's cached lists.
        updatePriorityList();
        wizard.updateCategoryList();
        wizard.updateList(categoryViewer, wizard.getCategoryList());
        wizard.updateStatusList();
        wizard.updateList(statusViewer, wizard.getStatusList());
        // The user lists and flex lists are refreshed by the wizard, which calls back into the
        // update methods of this page.
        wizard.updateAssignedToList();
        wizard.updateSubmittedByList();
        wizard.updateFlexList();
        
        // planningFolderText is non-null only when the supports53 branch ran. Browsing needs a
        // project, so the button stays disabled while the wizard has no project id.
        if (planningFolderText != null) {
            planningFolderBrowseButton.setEnabled(wizard.getProjectId() != null);
            if (wizard.getQuerySite() == null) {
                // A new query starts with the planning folder shown as Any. An existing query gets
                // its text from selectQueryOptions.
                planningFolderText.setText(Messages.TrackerQueryCrossTrackerCriteriaPage_any);
            }
        }
        
        // teamText exists only when supports65 passed. Team browsing, like folder browsing, needs
        // a project id.
        if (teamText != null) {
            teamBrowseButton.setEnabled(wizard.getProjectId() != null);
            if (wizard.getQuerySite() == null) {
                teamText.setText(Messages.TrackerQueryCrossTrackerCriteriaPage_any);
            }        
        }
        
        // Every radio click refreshes both groups' enablement and then revalidates. Focus moves to
        // the first field of the newly chosen mode only when the clicked button is that mode's own
        // radio.
        SelectionListener radioListener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Runs first, so the target field is already enabled when focus moves to it.
                setModifiedEnablement();
                if (modifiedDateButton.getSelection()) {
                    if (e.getSource() == modifiedDateButton) {
                        modifiedAfterText.setFocus();
                    }
                }
                else {
                    if (e.getSource() == modifiedDaysButton) {
                        modifiedDaysText.setFocus();
                    }
                }
                setSubmittedEnablement();
                if (submittedDateButton.getSelection()) {
                    if (e.getSource() == submittedDateButton) {
                        submittedAfterText.setFocus();
                    }
                }
                else {
                    if (e.getSource() == submittedDaysButton) {
                        submittedDaysText.setFocus();
                    }
                }
                validate();
            }
        };

        // The same listener is attached to all four radio buttons.
        modifiedDateButton.addSelectionListener(radioListener);
        modifiedDaysButton.addSelectionListener(radioListener);
        submittedDateButton.addSelectionListener(radioListener);
        submittedDaysButton.addSelectionListener(radioListener);
                
        // An existing query sets list selections, pickers, dates and radio buttons from its stored
        // values.
        if (wizard.getQuerySite() != null) {
            selectQueryOptions();
        }
        else {
            // Index 0 is the first entry of each list. For priority that is the Any wildcard that
            // addBoth puts at the front.
            categoryViewer.getList().select(0);
            priorityViewer.getList().select(0);
            statusViewer.getList().select(0);
        }
        
        // If neither radio in a group was selected (a new query, or one with no stored dates or
        // day counts), date mode is the default.
        if (!modifiedDateButton.getSelection() && !modifiedDaysButton.getSelection()) {
            modifiedDateButton.setSelection(true);
        }
        if (!submittedDateButton.getSelection() && !submittedDaysButton.getSelection()) {
            submittedDateButton.setSelection(true);
        }
        // Sets enablement to match the radio state decided above.
        setModifiedEnablement();
        setSubmittedEnablement();
        
        // Modify listeners are attached only after all the initial values are written, so filling
        // the fields does not start validation.
        ModifyListener modifyListener = new ModifyListener() {
            public void modifyText(ModifyEvent evt) {
                validate();
            }
        };
        
        modifiedAfterText.addModifyListener(modifyListener);
        modifiedBeforeText.addModifyListener(modifyListener);
        submittedAfterText.addModifyListener(modifyListener);
        submittedBeforeText.addModifyListener(modifyListener);
        modifiedDaysText.addModifyListener(modifyListener);
        submittedDaysText.addModifyListener(modifyListener);
        
        // Selecting everything on focus lets a typed value replace the old one. On focus loss the
        // current text is written back into the same field.
        FocusListener focusListener = new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                ((Text) e.getSource()).selectAll();
            }
            @Override
            public void focusLost(FocusEvent e) {
                ((Text) e.getSource()).setText(((Text) e.getSource()).getText());
            }
        };
        
        modifiedAfterText.addFocusListener(focusListener);
        modifiedBeforeText.addFocusListener(focusListener);
        submittedAfterText.addFocusListener(focusListener);
        submittedBeforeText.addFocusListener(focusListener);
        modifiedDaysText.addFocusListener(focusListener);
        submittedDaysText.addFocusListener(focusListener);
        
        // Hands the composite to the JFace page as its control.
        setControl(composite);
    }
    
    /**
     * Fills the priority list with Any followed by every Priority constant, in enum order.
     */
    private void updatePriorityList() {
        Priority[] priorities = Priority.values();
        // The array cast works through Java array covariance, because Priority implements Choices.
        List<Choices> choices = addBoth((Choices[]) priorities);
        wizard.updateList(priorityViewer, choices);
    }
    
    /**
     * @param priorities
     * @return Updated List
     */
    private List<Choices> addBoth(Choices[] priorities) {
        // Of all WildCards values, only the one whose toString equals ANY's is kept. For
        // priorities P1 to P5 the result is [ANY, P1, P2, P3, P4, P5].
        WildCards[] wc = WildCards.values();
        List<Choices> choices = new LinkedList<Choices>();
        for (WildCards wildCards : wc) {
            if (wildCards.toString().equals(WildCards.ANY.toString())) {
                choices.add(wildCards);
            }
        }
        // The given choices follow the wildcard in their original order.
        for (Choices priority : priorities) {
            choices.add(priority);
        }
        return choices;
    }

    /**
     * @param content
     */
    public void updateStatusList(Collection content) {
        // Calls that arrive before createControl has set the wizard are ignored.
        if (wizard != null) {
            wizard.updateList(statusViewer, content);
        }
    }

    /**
     * @param content
     */
    public void updateCategoryList(Collection content) {
        if (wizard != null) {
            wizard.updateList(categoryViewer, content);
        }
    }
    
    /**
     * Call the method to update the Assigned To list.
     */
    public void updateAssignedToList() {
        // Refreshes the assigned-to picker. Its flags differ from the submitted-by call only in
        // the second boolean.
        wizard.updateUserList(assignedToDialogCombo, true, true, false);
    }
    
    /**
     * Call the method to update the Submitted By list.
     */
    public void updateSubmittedByList() {
        // Refreshes the submitted-by picker; see updateAssignedToList for how the flags differ.
        wizard.updateUserList(submittedByDialogCombo, true, false, false);
    }

    /**
     * Set the enablement of the planning folder and team widgets.
     */
    public void setProjectSpecificFieldEnablement() {
        // Without planning folder widgets (no supports53) the method returns at once, and the team
        // widgets are not touched either.
        if (planningFolderBrowseButton == null) {
            return;
        }
        // Re-enables browsing only when a project is now chosen, then resets the folder to Any,
        // both in the wizard state and in the text.
        planningFolderBrowseButton.setEnabled(wizard.getProjectId() != null);
        wizard.setPlanningFolder(null);
        wizard.setPlanningFolderId(null);
        planningFolderText.setText(Messages.TrackerQueryCrossTrackerCriteriaPage_any);

        // The team row exists only under supports65, so it is reset only when its button was
        // created.
        if (teamBrowseButton == null) {
            return;
        }
        teamBrowseButton.setEnabled(wizard.getProjectId() != null);
        // Clears the team name and id to null (the Any state) and shows the Any message.
        wizard.setTeam(null);
        wizard.setTeamId(null);
        teamText.setText(Messages.TrackerQueryCrossTrackerCriteriaPage_any);
    }

    /**
     * @return Category
     */
    public String getCategory() {
        // Joins the string forms of the selected categories with "_%". Selecting A and B gives
        // "A_%B". If any selected item reads "Any" the result is null, meaning no category filter,
        // even when other items are also selected. An empty selection gives the empty string.
        String category = null;
        StringBuffer categoryBuffer = new StringBuffer();
        IStructuredSelection selection = (IStructuredSelection) categoryViewer.getSelection();
        Object[] categories = selection.toArray();
        for (int i = 0; i < categories.length; i++) {
            // The break leaves categoryBuffer null, and that null is what marks the result as
            // unconstrained.
            if (categories[i].toString().equals("Any") ) { //$NON-NLS-1$
                categoryBuffer = null;
                break;
            }
            if (i > 0) { 
                categoryBuffer.append("_%");
            }
            categoryBuffer.append(categories[i].toString());
        }
        if (categoryBuffer != null) {
            category = categoryBuffer.toString();
        }
        return category;            
    }

    /**
     * @return Priority
     */
    public String getPriority() {
        // Joins the key strings of the selected Priority constants with "_%". Any selected element
        // that is not a Priority, such as the ANY wildcard from addBoth, makes the whole result
        // null. An empty selection gives "".
        String priority = null;
        IStructuredSelection selection = (IStructuredSelection) priorityViewer.getSelection();
        StringBuffer priorityBuffer = new StringBuffer();
        Object[] priorities = selection.toArray();
        for (int i = 0; i < priorities.length; i++) {
            if (!(priorities[i] instanceof Priority)) {
                priorityBuffer = null;
                break;
            }
            Priority selectedPriority = (Priority) priorities[i];
            if (i > 0) {
                priorityBuffer.append("_%");
            }
            // Key strings are stored rather than display names. selectQueryOptions matches on
            // those keys when it restores the selection.
            priorityBuffer.append(selectedPriority.getKeyString());
        }

        if (priorityBuffer != null) {
            priority = priorityBuffer.toString();
        }
        return priority;
    }

    /**
     * @return Status
     */
    public String getStatus() {
        // Works like getCategory, but special status values are stored by their keys. Selecting
        // Open and a special value X gives "Open_%" followed by X's key. "Any" anywhere in the
        // selection gives null.
        String status = null;
        StringBuffer statusBuffer = new StringBuffer();
        IStructuredSelection selection = (IStructuredSelection) statusViewer.getSelection();
        Object[] statuses = selection.toArray();
        for (int i = 0; i < statuses.length; i++) {
            if (statuses[i].toString().equals("Any")) { //$NON-NLS-1$
                statusBuffer = null;
                break;
            }
            if (i > 0) { 
                statusBuffer.append("_%");
            }
            // All Open and All Closed are kept by their keys
            statusBuffer.append(statuses[i] instanceof SpecialQueryValues
                    ? ((SpecialQueryValues) statuses[i]).getKeyString() : statuses[i].toString());
        }
        if (statusBuffer != null) {
            status = statusBuffer.toString();
        }
        return status;
    }

    /**
     * @return Query title
     */
    public String getQueryTitle() {
        // Trimmed, so a title of only spaces counts as empty, which is the same test validate
        // uses.
        return titleText.getText().trim();
    }

    /**
     * @return Assigned To
     */
    public String getAssignedTo() {
        // Returns the "_%"-joined usernames, or null when the joined result is the literal "Any",
        // meaning no assigned-to filter.
        String assignedTo = null;
        String assigned = getSelectedUsers(assignedToDialogCombo);
        
        if (!assigned.equals("Any")) {
            assignedTo = assigned;
        }       
        return assignedTo;
    }

    /**
     * @return Submitted By
     */
    public String getSubmittedBy() {
        // Same rule as getAssignedTo, applied to the submitted-by picker.
        String submittedBy = null;
        String submitted = getSelectedUsers(submittedByDialogCombo);
        
        if (!submitted.equals("Any")) {
            submittedBy = submitted;
        }
        return submittedBy;               
    }
    
    /**
     * @param viewer
     * @return String buffer for users listed under assigned to or submitted by.
     */
    private String getSelectedUsers(Viewer viewer) {
        // Takes the first element of the viewer's selection. When that element is a Collection,
        // joins the usernames of its User entries with "_%" and skips everything else. Users alice
        // and bob give "alice_%bob". Any other kind of first element returns null.
        StringBuffer userBuffer = new StringBuffer();
        Object selected = unwrapSelection(viewer);
        if (selected instanceof Collection) {
            Iterator iter = ((Collection) selected).iterator();
            while (iter.hasNext()) {
                Object obj = iter.next();
                if (obj instanceof User) {
                    if (userBuffer.length() > 0) {
                        userBuffer.append("_%");
                    }
                    User user = (User) obj;
                    userBuffer.append(user.getUserName());
                }
            }
            return userBuffer.toString();
        }
        return null;         
    }

    /**
     * @param viewer The viewer to unwrap.
     * @return an object.
     */
    private Object unwrapSelection(Viewer viewer) {
        // Returns the first element of a non-empty StructuredSelection, and null for a null
        // viewer, an empty selection or another selection type.
        Object result = null;
        if (viewer != null) {
            ISelection sel = viewer.getSelection();
            if (!sel.isEmpty() && sel instanceof StructuredSelection) {
                result = ((StructuredSelection) sel).getFirstElement();
            }
        }
        return result;
    }

    /**
     * @param parent
     * @return User dialog viewer
     */
    private UserDialogComboViewer createUserDialogViewer(Composite parent) {
        // Starts from the parent's style bits and adds SWT.MULTI when the connection passes
        // supports53. That flag is what makes multi-user selection, and so "_%"-joined user lists,
        // possible.
        int style = parent.getStyle();
        if (wizard.getTrackerClient().getConnection().supports53()) {
            style |= SWT.MULTI;
        }
        UserDialogComboViewer viewer = 
            new UserDialogComboViewer(parent, style, wizard.getSourceForgeSite().getSiteUrl());
        // With no project chosen, real users show as "Full Name (username)" so that people with
        // the same name from different projects can be told apart. The ANY and NONE placeholders,
        // and all users inside a project, show just the full name. Non-User elements use their
        // toString.
        viewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof User) {
                    User user = (User) element;
                    if (wizard.getProjectId() == null &&
                            !user.equals(IApplicationFolderConstants.ANY_USER) &&
                            !user.equals(IApplicationFolderConstants.NONE_USER)) {
                        return user.getFullName() + " (" + user.getUserName() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    return user.getFullName();
                }
                else {
                    return element.toString();
                }
            }
        });
        // Every picker starts with ANY_USER selected, until selectQueryOptions or the user changes
        // it.
        viewer.setSelection(new StructuredSelection(IApplicationFolderConstants.ANY_USER));
        return viewer;
    }

    /**
     * Set the enablement of the date and maximum elapsed days widgets on the Last Modified group.
     */
    private void setModifiedEnablement() {
        // Date mode enables both date fields, their labels and their calendar buttons, and
        // disables the days field. Days mode does the reverse. The radio buttons themselves are
        // never disabled here.
        if (modifiedDateButton.getSelection()) {
            modifiedAfterLabel.setEnabled(true);
            modifiedAfterText.setEnabled(true);
            modifiedBeforeLabel.setEnabled(true);
            modifiedBeforeText.setEnabled(true);
            modifiedBeforeButton.setEnabled(true);
            modifiedAfterButton.setEnabled(true);
            modifiedDaysText.setEnabled(false);
        }
        else {
            modifiedAfterLabel.setEnabled(false);
            modifiedAfterText.setEnabled(false);
            modifiedBeforeLabel.setEnabled(false);
            modifiedBeforeText.setEnabled(false);
            modifiedBeforeButton.setEnabled(false);
            modifiedAfterButton.setEnabled(false);
            modifiedDaysText.setEnabled(true);
        }
    }
    
    /**
     * Set the enablement of the date and maximum elapsed days widgets on the Submitted group.
     */
    private void setSubmittedEnablement() {
        // Same switch as setModifiedEnablement, for the submitted group's widgets.
        if (submittedDateButton.getSelection()) {
            submittedAfterLabel.setEnabled(true);
            submittedAfterText.setEnabled(true);
            submittedBeforeLabel.setEnabled(true);
            submittedBeforeText.setEnabled(true);
            submittedBeforeButton.setEnabled(true);
            submittedAfterButton.setEnabled(true);
            submittedDaysText.setEnabled(false);
        }
        else {
            submittedAfterLabel.setEnabled(false);
            submittedAfterText.setEnabled(false);
            submittedBeforeLabel.setEnabled(false);
            submittedBeforeText.setEnabled(false);
            submittedBeforeButton.setEnabled(false);
            submittedAfterButton.setEnabled(false);
            submittedDaysText.setEnabled(true);
        }
    }

    /**
     * Set up the selection for the query options of the existing query.
     */
    private void selectQueryOptions() {
        // Requires a query site; createControl calls this only when getQuerySite is non-null. Each
        // block restores one criterion, and a missing value falls back to the list's first entry
        // or leaves the widget at its default.
        Query query = wizard.getQuerySite().getQuery();
        if (query.getCategory() != null) {
            // Query.getValues turns the stored criterion into an array. reveal scrolls the list so
            // the first restored value is visible.
            String[] values = Query.getValues(query.getCategory());
            categoryViewer.setSelection(new StructuredSelection(values));
            categoryViewer.reveal(values[0]);
        }
        else {
            categoryViewer.getList().select(0);
        }
        if (query.getStatus() != null) {
            String[] keys = Query.getValues(query.getStatus());
            Object[] values = new Object[keys.length];
            for (int i = 0; i < keys.length; i++) {
                // Turns stored keys back into SpecialQueryValues constants where one matches, and
                // leaves plain status names as strings. This is the reverse of getStatus.
                Choices specialValue = SpecialQueryValues.getKey(keys[i]);
                values[i] = specialValue != null ? specialValue : keys[i];
            }
            statusViewer.setSelection(new StructuredSelection(values));
            statusViewer.reveal(values[0]);
        }
        else {
            statusViewer.getList().select(0);
        }
        if (query.getPriority() != null) {
            // Maps each stored key string to its Priority constant by a linear scan. Keys that
            // match no constant are dropped.
            List<Priority> priorities = new ArrayList<Priority>();
            String[] values = Query.getValues(query.getPriority());
            for (String value : values) {
                for (Priority priority : Priority.values()) {
                    if (priority.getKeyString().equals(value)) {
                        priorities.add(priority);
                        break;
                    }
                }
            }
            priorityViewer.setSelection(new StructuredSelection(priorities));
            // Uses the first matched priority, so the list holds at least one value here only if
            // some stored key matched.
            priorityViewer.reveal(priorities.get(0));
        }
        else {
            priorityViewer.getList().select(0);
        }
        if (planningFolderText != null) {
            // The query's planning folder name and id are copied into the wizard, so the browse
            // dialog and the query builder start from the saved choice.
            wizard.setPlanningFolder(query.getPlanningFolderText());
            wizard.setPlanningFolderId(query.getPlanningFolderId());
            // A non-null but blank id is the None marker. Otherwise a null name means Any, and any
            // other name is shown as it is.
            if (wizard.getPlanningFolderId() != null &&
                wizard.getPlanningFolderId().trim().length() == 0) {
                planningFolderText.setText(Messages.TrackerQueryCrossTrackerCriteriaPage_none);
            }
            else {
                if (wizard.getPlanningFolder() == null) {
                    planningFolderText.setText(Messages.TrackerQueryCrossTrackerCriteriaPage_any);
                }
                else {
                    planningFolderText.setText(wizard.getPlanningFolder());
                }
            }        
        }
        if (teamText != null) {
            // Restores the team with the same None/Any/name rule as the planning folder.
            wizard.setTeam(query.getTeamText());
            wizard.setTeamId(query.getTeamId());
            if (wizard.getTeamId() != null &&
                wizard.getTeamId().trim().length() == 0) {
                teamText.setText(Messages.TrackerQueryCrossTrackerCriteriaPage_none);
            }
            else {
                if (wizard.getTeam() == null) {
                    teamText.setText(Messages.TrackerQueryCrossTrackerCriteriaPage_any);
                }
                else {
                    teamText.setText(wizard.getTeam());
                }
            }        
        }
        // Values starting with "Team:" become placeholder User objects whose full name and
        // username are both the stored value. Other values are matched against the current
        // project's users by username.
        if (query.getAssignedTo() != null) {
            List<Object> selectedUsers = new ArrayList<Object>();
            String[] assignedToUsers = Query.getValues(query.getAssignedTo());
            for (String user : assignedToUsers) {
                if (user.startsWith("Team:")) {
                    selectedUsers.add(new User(user, user, null));
                }
            }
            Set<User> users = wizard.getSourceForgeSite().getProjectUsers(wizard.getProjectId());
            IStructuredSelection selection = null;
            // For each project user every stored value is checked. A stored "Any" replaces the
            // whole selection with ANY_USER and ends both loops. Because the check sits inside the
            // user loop, it runs only when the project has at least one user.
            for (User user : users) { 
                for (int i = 0; i < assignedToUsers.length; i++) {
                    if (assignedToUsers[i].equals("Any")) {
                        selection = new StructuredSelection(ITrackerConstants.ANY_USER);
                        break;
                    }
                    if (user.getUserName().equals(assignedToUsers[i])) {
                        selectedUsers.add(user);
                    }
                }
                if (selection != null) {
                    break;
                }
            }
            // The stored value "nobody" maps to the NONE_USER placeholder, and the collected
            // users, teams and placeholder become the selection.
            if (selection == null) {
                for (String user : assignedToUsers) {
                    if (user.equals("nobody")) {
                        selectedUsers.add(IApplicationFolderConstants.NONE_USER);
                        break;
                    }
                }
                selection = new StructuredSelection(selectedUsers);
            }
            assignedToDialogCombo.setSelection(selection);
        }
        // Same restoration as assigned-to, except that "nobody" gets no special mapping here.
        if (query.getSubmittedBy() != null) {
            List<Object> selectedUsers = new ArrayList<Object>();
            String[] submittedByUsers = Query.getValues(query.getSubmittedBy());
            for (String user : submittedByUsers) {
                if (user.startsWith("Team:")) {
                    selectedUsers.add(new User(user, user, null));
                }
            }
            Set<User> users = wizard.getSourceForgeSite().getProjectUsers(wizard.getProjectId());
            IStructuredSelection selection = null;
            for (User user : users) {
                for (int i = 0; i < submittedByUsers.length; i++) {
                    if (submittedByUsers[i].equals("Any")) {
                        selection = new StructuredSelection(ITrackerConstants.ANY_USER);
                        break;
                    }
                    if (user.getUserName().equals(submittedByUsers[i])) {
                        selectedUsers.add(user);
                    }
                }
                if (selection != null) {
                    break;
                }
            }
            if (selection == null) {
                selection = new StructuredSelection(selectedUsers);
            }
            submittedByDialogCombo.setSelection(selection);
        }
        // Stored dates are millisecond strings. Each one present is formatted into its field and
        // switches its group into date mode.
        if (query.getModifiedAfter() != null) {
            setDateText(modifiedAfterText, query.getModifiedAfter());
            modifiedDateButton.setSelection(true);
        }
        if (query.getModifiedBefore() != null) {
            setDateText(modifiedBeforeText, query.getModifiedBefore());
            modifiedDateButton.setSelection(true);
        }
        if (query.getSubmittedAfter() != null) {
            setDateText(submittedAfterText, query.getSubmittedAfter());
            submittedDateButton.setSelection(true);
        }
        if (query.getSubmittedBefore() != null) {
            setDateText(submittedBeforeText, query.getSubmittedBefore());
            submittedDateButton.setSelection(true);
        }
		// Day counts are checked after the dates, so a stored day count also selects the days
		// radio of its group.
		if (query.getMaximumDaysSinceModified() != null) {
			modifiedDaysText.setText(query.getMaximumDaysSinceModified());
			modifiedDaysButton.setSelection(true);
		}
		if (query.getMaximumDaysSinceSubmitted() != null) {
            submittedDaysText.setText(query.getMaximumDaysSinceSubmitted());
            submittedDaysButton.setSelection(true);
        }
    }
    
    /**
     * Set the text widget for the date.
     * 
     * @param text
     * @param dateString
     */
    private void setDateText(Text text, String dateString) {
        // Parses the stored millisecond string as a long (non-numeric text throws
        // NumberFormatException) and formats it with the shared GMT formatter. The resulting text
        // parses back to the same value in getDateString.
        Calendar newCalendar = GregorianCalendar.getInstance();
        newCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        newCalendar.setTimeInMillis(Long.parseLong(dateString));
        text.setText(formatter.format(newCalendar.getTime()));
    }
    
    /**
     * Get the date as a string.
     * 
     * @param text
     * @return Date string
     * @throws Exception
     */
    private String getDateString(Text text) throws Exception {
        // Throws when the text does not match the formatter's pattern. On success it returns the
        // epoch milliseconds as a decimal string, the same form that setDateText reads.
        Date parsedDate = formatter.parse(text.getText().trim());
        Calendar newCalendar = GregorianCalendar.getInstance();
        newCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        newCalendar.setTime(parsedDate);
        return Long.toString(newCalendar.getTimeInMillis());
    }
    
    /**
     * Compare date strings to ensure the before date is in fact after the after date.
     * 
     * @param from
     * @param to
     * 
     * @return true or false
     */
    private boolean validateDateRange(String from, String to) {
        // Both arguments are millisecond strings from getDateString. Only a strictly later end
        // passes: "1000" to "2000" is true, while equal values or "2000" to "1000" are false.
        long fromLong = Long.parseLong(from);
        long toLong = Long.parseLong(to);
        
        if (toLong > fromLong) {
            return true;
        }
        else {
            return false;
        }     
    }
   
    /**
     * Validate the contents of the wizard page.
    * 
    */
    public void validate() {
        // Starts every pass from complete, with no error and all derived values cleared. The
        // getters therefore reflect only this run, and any failure returns at once with the page
        // incomplete and the first error shown.
        setPageComplete(true);
        setErrorMessage(null);
        modifiedAfter = null;
        modifiedBefore = null;
        submittedAfter = null;
        submittedBefore = null;
        modifiedDays = null;
        submittedDays = null;
        
        // An empty title blocks completion but sets no error message.
        if (titleText.getText().trim().length() == 0) {
            setPageComplete(false);
            return;
        }
        
        // Dates are read only in date mode, and an empty field is simply left as null.
        if (modifiedDateButton.getSelection()) {
            if (modifiedAfterText.getText().trim().length() > 0) {
                try {
                    modifiedAfter = getDateString(modifiedAfterText);
                }
                catch (Exception e) {
                    setPageComplete(false);
                    setErrorMessage(Messages.NewTrackerQueryDialog_invalidModifiedAfterDate);
                    return;
                }
            }
            if (modifiedBeforeText.getText().trim().length() > 0) {
                try {
                    modifiedBefore = getDateString(modifiedBeforeText);
                }
                catch (Exception e) {
                    setPageComplete(false);
                    setErrorMessage(Messages.NewTrackerQueryDialog_invalidModifiedBeforeDate);
                    return;
                }
            }
        }
        // In days mode the text must be a whole number, or an error is shown. Only counts above
        // zero are kept: "7" is stored, "0" or "-3" pass but leave modifiedDays null, and "7.5"
        // fails.
        if (modifiedDaysButton.getSelection()) {
            if (modifiedDaysText.getText().trim().length() > 0) {
                int days;
                try {
                    days = Integer.parseInt(modifiedDaysText.getText().trim());
                }
                catch (NumberFormatException e) {
                    setPageComplete(false);
                    setErrorMessage("Maximum days must be a whole number"); //$NON-NLS-1$
                    return;
                }
                if (days > 0) {
                    modifiedDays = modifiedDaysText.getText().trim();
                }
            }
        }
        
        // Same date handling as the modified group, with the submitted fields and messages.
        if (submittedDateButton.getSelection()) {
            if (submittedAfterText.getText().trim().length() > 0) {
                try {
                    submittedAfter = getDateString(submittedAfterText);
                }
                catch (Exception e) {
                    setPageComplete(false);
                    setErrorMessage(Messages.NewTrackerQueryDialog_invalidSubmittedAfterDate);
                    return;
                }
            }
            if (submittedBeforeText.getText().trim().length() > 0) {
                try {
                    submittedBefore = getDateString(submittedBeforeText);
                }
                catch (Exception e) {
                    setPageComplete(false);
                    setErrorMessage(Messages.NewTrackerQueryDialog_invalidSubmittedBeforeDate);
                    return;
                }
            }
        }
        // Same day-count rules as the modified group.
        if (submittedDaysButton.getSelection()) {
            if (submittedDaysText.getText().trim().length() > 0) {
                int days;
                try {
                    days = Integer.parseInt(submittedDaysText.getText().trim());
                }
                catch (NumberFormatException e) {
                    setPageComplete(false);
                    setErrorMessage("Maximum days must be a whole number"); //$NON-NLS-1$
                    return;
                }
                if (days > 0) {
                    submittedDays = submittedDaysText.getText().trim();
                }
            }
        }
        
        // Order is checked only when both ends of a range are set, and only after every field has
        // parsed. A half-open range always passes.
        if (modifiedAfter != null && modifiedBefore != null) {
            if (!validateDateRange(modifiedAfter, modifiedBefore)) {
                setPageComplete(false);
                setErrorMessage(Messages.NewTrackerQueryDialog_lastModifiedDateBeforeModifiedAfterDate);
                return;
            }
        }
        
        if (submittedAfter != null && submittedBefore != null) {
            if (!validateDateRange(submittedAfter, submittedBefore)) {
                setPageComplete(false);
                setErrorMessage(Messages.NewTrackerQueryDialog_submittedBeforeDateBeforeSubmittedAfterDate);
                return;
            }   
        }
    }
    
    /**
     * @return modifiedAfter string
     */
    public String getModifiedAfter() {
        // Value from the last validate run; null when the field was empty, invalid, or its group
        // was in days mode.
        return modifiedAfter;
    }
    
    /**
     * @return modifiedBefore string
     */
    public String getModifiedBefore() {
        // Value from the last validate run, under the same null rules as getModifiedAfter.
        return modifiedBefore;
    }
    
    /**
     * @return submittedAfter string
     */
    public String getSubmittedAfter() {
        // Epoch-millisecond string from the last validate run, or null.
        return submittedAfter;
    }
    
    /**
     * @return submittedBefore string
     */
    public String getSubmittedBefore() {
        // Epoch-millisecond string from the last validate run, or null.
        return submittedBefore;
    }
    
    /**
     * @return modifiedDays string
     */
    public String getModifiedDays() {
        // Positive day count as entered, or null when absent, not positive, or in date mode.
        return modifiedDays;
    }
        
    /**
     * @return submittedDays string
     */
    public String getSubmittedDays() {
        // Positive day count as entered, or null when absent, not positive, or in date mode.
        return submittedDays;
    }    
    
    /**
     * This value will be true or false based on which tracker is selected.
     * 
     * @param trackerSelected
     */
    public void setTrackerSelected(boolean trackerSelected) {
        // Criteria stay enabled when a tracker is selected, when the wizard has no project site,
        // or when all trackers are selected. Otherwise the date groups, the category list and the
        // planning folder are disabled.
        boolean enable = trackerSelected ||
            wizard.getProjectSite() == null ||
            wizard.isAllTrackersSelected();
        modifiedGroup.setEnabled(enable);
        submittedGroup.setEnabled(enable);
        if (!enable) {
            categoryViewer.getList().setEnabled(false);
            if (planningFolderText != null) {
                // "----" marks the disabled folder field. It is swapped back to the Any message
                // when the field is enabled again, which throws away any previous folder text.
                planningFolderText.setText("----");
                planningFolderText.setEnabled(false);
                planningFolderBrowseButton.setEnabled(false);
            }
        }
        else {
            categoryViewer.getList().setEnabled(true);
            if (planningFolderText != null) {
                planningFolderText.setEnabled(true);
                planningFolderBrowseButton.setEnabled(true);
                // Only the disabled marker is replaced, so a real folder or None choice still
                // shows after re-enabling.
                if (planningFolderText.getText().equals("----")) {
                    planningFolderText.setText(Messages.TrackerQueryCrossTrackerCriteriaPage_any);
                }
            }
        }
    }
}
