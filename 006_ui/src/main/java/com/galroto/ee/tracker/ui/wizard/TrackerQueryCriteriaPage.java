/*
 * Builds the criteria page of a repository query wizard. It collects the category, priority and
 * status lists, the assigned-to and submitted-by user pickers, an optional planning folder and
 * team, and submitted or last-modified limits given either as a date range or as a maximum number
 * of days. The page shares its state with TrackerQueryProjectPage: it reads the selected project,
 * client data, folder page and original query from it, writes the chosen planning folder and team
 * ids back to it, and delegates applyTo and the query title to it. createControl builds the
 * widgets before restoring values from an existing query, because every restore step writes into
 * those widgets. validate turns the date and day texts into the values the getters expose, and the
 * getSelected methods join multi-selections with "_%".
 */
package com.galroto.ee.tracker.ui.wizard;

import static com.galroto.ee.tracker.core.IApplicationFolderConstants.ANY_USER;
import static com.galroto.ee.tracker.core.IApplicationFolderConstants.NONE_USER;
import static com.galroto.ee.tracker.ui.editor.Messages.FindUsers_0;

import com.galroto.desktop.dialogs.DateSelectionDialog;
import com.galroto.ee.core.common.model.IApplicationFolder;
import com.galroto.ee.core.common.model.TaskGroup;
import com.galroto.ee.core.model.BoardTeam;
import com.galroto.ee.core.model.BoardTeamConfiguration;
import com.galroto.ee.tracker.core.Choices;
import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.ee.tracker.core.IApplicationFolderConstants.Priority;
import com.galroto.ee.tracker.core.IApplicationFolderConstants.SpecialQueryValues;
import com.galroto.ee.tracker.core.IApplicationFolderConstants.WildCards;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.TrackerSoapClient;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.tracker.core.common.model.PlanningFolder;
import com.galroto.ee.tracker.core.common.model.Project;
import com.galroto.ee.tracker.core.common.model.Team;
import com.galroto.ee.tracker.core.common.model.Tracker;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.tracker.core.model.TrackerClientData;
import com.galroto.ee.tracker.core.model.TrackerReportElement;
import com.galroto.ee.tracker.ui.Messages;
import com.galroto.ee.tracker.ui.editor.PlanningFolderSelectionDialog;
import com.galroto.ee.tracker.ui.editor.TeamSelectionDialog;
import com.galroto.ee.tracker.ui.widget.IUserProvider;
import com.galroto.ee.tracker.ui.widget.UserDialogComboViewer;
import com.galroto.ee.ui.provider.PlanningFolderProvider;
import com.galroto.ee.ui.provider.TaskGroupProvider;
import com.galroto.teamforge.api.team.TeamList;
import com.galroto.teamforge.api.team.TeamRow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskDataHandler;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.ui.wizards.AbstractRepositoryQueryPage;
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
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

/**
 * Most widget fields stay null until createControl runs. The planning folder widgets exist only
 * when projectPage.supports53() is true, and the team widgets only when supports65() is true as
 * well, which is why several public methods null-check them.
 */
@SuppressWarnings("deprecation")
public class TrackerQueryCriteriaPage extends AbstractRepositoryQueryPage {

	/**
	 * Source of the selected project, client data, folder page and original query, and the place
	 * where the chosen planning folder and team ids are stored.
	 */
	private TrackerQueryProjectPage projectPage;

	/**
	 * Each list viewer receives a Collection through updateList, and element 0 of that collection
	 * is the wildcard entry that updateList preselects.
	 */
	private ListViewer categoryViewer;

	private ListViewer priorityViewer;

	private ListViewer statusViewer;

	/**
	 * Null unless supports53 held when the page was built; setTaskSelected, setTrackerSelected and
	 * updateCategoryList check for that.
	 */
	private Group planningFolderGroup;

	private Text planningFolderText;

	private Button planningFolderBrowseButton;

	/**
	 * Null unless both supports53 and supports65 held when the page was built.
	 */
	private Group teamGroup;

	private Text teamText;

	private Button teamBrowseButton;

	/**
	 * Starts with an initial user provider and ANY_USER selected; updateAssignedToList replaces
	 * the provider once a project is selected.
	 */
	private UserDialogComboViewer assignedToDialogCombo;

	private UserDialogComboViewer submittedByDialogCombo;

	private Group modifiedGroup;

	private Group submittedGroup;

	/**
	 * modifiedDateButton and modifiedDaysButton are SWT radios in the same group, so selecting one
	 * in the UI clears the other; the selected one decides which texts validate reads.
	 */
	private Button modifiedDateButton;

	private Button modifiedDaysButton;

	private Label modifiedAfterLabel;

	private Text modifiedAfterText;

	private Button modifiedAfterButton;

	private Label modifiedBeforeLabel;

	private Text modifiedBeforeText;

	private Button modifiedBeforeButton;

	private Text modifiedDaysText;

	private Button submittedDateButton;

	private Button submittedDaysButton;

	private Label submittedAfterLabel;

	private Text submittedAfterText;

	private Button submittedAfterButton;

	private Label submittedBeforeLabel;

	private Text submittedBeforeText;

	private Button submittedBeforeButton;

	private Text submittedDaysText;

	/**
	 * The six fields from here down are written only by validate. The four date fields hold epoch
	 * milliseconds as decimal strings, the two day fields hold positive integers as text, and each
	 * is null when its field is empty, invalid, zero or negative, or belongs to the mode that is
	 * not selected.
	 */
	private String modifiedAfter;

	private String modifiedBefore;

	private String submittedAfter;

	private String submittedBefore;

	private String modifiedDays;

	private String submittedDays;

	/**
	 * When true, addQueryBuilderArea skips refilling the lists and user pickers, so whatever they
	 * already hold is kept.
	 */
	private boolean valuesUpdated;

	/**
	 * Height hint in pixels for each of the three selection lists.
	 */
	private static final int LIST_HEIGHT = 45;

	/**
	 * Height hint for the user pickers, applied only when they are multi-line (supports53).
	 */
	private static final int USER_WIDGET_HEIGHT = 60;

	private static final String DESCRIPTION = Messages.TrackerQueryCriteriaPage_Description;

	/**
	 * One static formatter is used both to show dates in the text fields and to parse them back.
	 * For example, epoch 0 displays as "1970-01-01 00:00:00 GMT", and only text that matches this
	 * pattern, zone included, parses.
	 */
	private static final SimpleDateFormat formatter = new SimpleDateFormat();

	static {
		// Fixing the zone to GMT makes the displayed text and the stored millisecond values agree
		// whatever the local time zone is.
		formatter.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
		formatter.applyPattern("yyyy-MM-dd HH:mm:ss z");
	}

	/**
	 * The repository and query come from the project page so that both pages work on the same
	 * query. The page starts complete, so the wizard can finish before any criterion is touched.
	 */
	public TrackerQueryCriteriaPage(TrackerQueryProjectPage projectPage) {
		super(Messages.TrackerQueryPage_Title, projectPage.getTaskRepository(),
				projectPage.getQuery());
		setDescription(DESCRIPTION);
		setPageComplete(true);
		setTitle(Messages.TrackerQueryCriteriaPage_Title);
		this.projectPage = projectPage;
	}

	// Delegates to the project page
	public void applyTo(IRepositoryQuery query) {
		projectPage.applyTo(query);
	}

	/**
	 * The title is owned by the project page; this page has no title field of its own.
	 */
	public String getQueryTitle() {
		return projectPage.getQueryTitle();
	}

	/**
	 * Adds the query builder to the page
	 */
	private void addQueryBuilderArea(Composite parent) {
		// Lays out the rows from top to bottom: the three lists, the two user pickers, an optional
		// planning folder and team row, then the submitted and last-modified groups. It then wires
		// the listeners, applies the default radio selections, and finally fills the lists unless
		// valuesUpdated is set.
		GridData data;
		GridLayout gl;

		// QueryBuilderArea
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		gl = new GridLayout();
		gl.numColumns = 1;
		gl.makeColumnsEqualWidth = true;
		composite.setLayout(gl);

		//create the "OR" group which has the category, priority and status widgets
		//in it.
		Composite orGroup = new Composite(composite, SWT.NONE);
		// Category, priority and status share one row of three equal columns, and each group fills
		// both directions so the lists grow with the dialog.
		GridLayout orLayout = new GridLayout();
		orLayout.numColumns = 3;
		orGroup.setLayout(orLayout);
		data = new GridData(GridData.FILL_BOTH);
		orGroup.setLayoutData(data);

		// Category / Tracker field
		Group categoryGroup = new Group(orGroup, SWT.NONE);
		categoryGroup.setText(Messages.TrackerQueryPage_Category_Label);
		GridLayout categoryLayout = new GridLayout();
		categoryLayout.numColumns = 1;
		categoryGroup.setLayout(categoryLayout);
		data = new GridData(GridData.FILL_BOTH);
		categoryGroup.setLayoutData(data);

		// createListViewer allows multiple selection only under supports53, so the "_%" joins in
		// the getSelected methods see a single value otherwise.
		categoryViewer = createListViewer(categoryGroup);

		// Priority field
		Group priorityGroup = new Group(orGroup, SWT.NONE);
		priorityGroup.setText(Messages.TrackerQueryPage_Priority_Label);
		GridLayout priorityLayout = new GridLayout();
		priorityLayout.numColumns = 1;
		priorityGroup.setLayout(priorityLayout);
		data = new GridData(GridData.FILL_BOTH);
		priorityGroup.setLayoutData(data);

		priorityViewer = createListViewer(priorityGroup);

		Group statusGroup = new Group(orGroup, SWT.NONE);
		statusGroup.setText(Messages.TrackerQueryPage_Status_Label);
		GridLayout statusLayout = new GridLayout();
		statusLayout.numColumns = 1;
		statusGroup.setLayout(statusLayout);
		data = new GridData(GridData.FILL_BOTH);
		statusGroup.setLayoutData(data);
		statusViewer = createListViewer(statusGroup);

		//create the row that has the assigned to and submitted by widgets
		Composite userGroup = new Composite(composite, SWT.NONE);
		GridLayout userLayout = new GridLayout();
		userLayout.numColumns = 2;
		userGroup.setLayout(userLayout);
		data = new GridData(GridData.FILL_BOTH);
		userGroup.setLayoutData(data);

		// Read once here. supports53 decides whether the user pickers are tall multi-line widgets
		// and whether the planning folder row exists; supports65 decides whether the team picker
		// is added to that row.
		final boolean supports53 = projectPage.supports53();
		final boolean supports65 = projectPage.supports65();

		Group assignedToGroup = new Group(userGroup, SWT.NONE);
		assignedToGroup.setText(Messages.TrackerQueryPage_AssignedTo_Label);
		GridLayout assignedToLayout = new GridLayout();
		assignedToLayout.numColumns = 1;
		assignedToGroup.setLayout(assignedToLayout);
		data = new GridData(GridData.FILL_BOTH);
		assignedToGroup.setLayoutData(data);

		assignedToDialogCombo = createUserDialogViewer(assignedToGroup);

		// Under supports53 the picker is created with SWT.MULTI in createUserDialogViewer, so it
		// gets a fixed 60-pixel height; otherwise it is a single horizontal line.
		if (supports53) {
			data = new GridData(GridData.FILL_BOTH);
			data.heightHint = USER_WIDGET_HEIGHT;
		} else {
			data = new GridData(GridData.FILL_HORIZONTAL);
		}
		assignedToDialogCombo.getControl().setLayoutData(data);

		Group submittedByGroup = new Group(userGroup, SWT.NONE);
		submittedByGroup.setText(Messages.TrackerQueryPage_SubmittedBy_Label);
		GridLayout submittedByLayout = new GridLayout();
		submittedByLayout.numColumns = 1;
		submittedByGroup.setLayout(submittedByLayout);
		data = new GridData(GridData.FILL_BOTH);
		submittedByGroup.setLayoutData(data);

		submittedByDialogCombo = createUserDialogViewer(submittedByGroup);

		if (supports53) {
			data = new GridData(GridData.FILL_BOTH);
			data.heightHint = USER_WIDGET_HEIGHT;
		} else {
			data = new GridData(GridData.FILL_HORIZONTAL);
		}
		submittedByDialogCombo.getControl().setLayoutData(data);


		// Planning folder and team
		Composite projectSpecificGroup = null;
		// When this block is skipped, planningFolderGroup, planningFolderText, teamGroup and
		// teamText all stay null.
		if (supports53) {
			projectSpecificGroup = new Composite(composite, SWT.NONE);
			GridLayout projectSpecificLayout = new GridLayout();
			projectSpecificLayout.numColumns = 2;
			projectSpecificGroup.setLayout(projectSpecificLayout);
			data = new GridData(GridData.FILL_HORIZONTAL);
			projectSpecificGroup.setLayoutData(data);

			// Planning folder
			planningFolderGroup = new Group(projectSpecificGroup, SWT.NONE);
			planningFolderGroup.setText(Messages.TrackerQueryCriteriaPage_planningFolder);
			GridLayout planningFolderLayout = new GridLayout(2, false);
			planningFolderLayout.marginWidth = 0;
			planningFolderLayout.marginHeight = 0;
			planningFolderLayout.horizontalSpacing = 0;
			planningFolderGroup.setLayout(planningFolderLayout);
			data = new GridData(GridData.FILL_HORIZONTAL);
			planningFolderGroup.setLayoutData(data);

			// Read-only and not focusable: the text only shows the result of the browse dialog,
			// and the id itself is kept on the project page.
			int style = SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER | SWT.NO_FOCUS;
			planningFolderText = new Text(planningFolderGroup, style);
			data = new GridData(GridData.FILL_HORIZONTAL);
			planningFolderText.setLayoutData(data);

			planningFolderBrowseButton = new Button(planningFolderGroup, SWT.PUSH);
			data = GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.BEGINNING).grab(false, true).create();
			planningFolderBrowseButton.setLayoutData(data);
			planningFolderBrowseButton.setText("..."); //$NON-NLS-1$
			planningFolderBrowseButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent se) {
					// Needs a selected project, because the folders are looked up by its id; the
					// button is disabled at creation while no project is selected.
					TrackerClientData data = projectPage.getClientData();
					Set<PlanningFolder> planningFolders = data.getPlanningFolders(projectPage
							.getSelectedProject().getId());

					// prompt the user to pick a planning folder
					PlanningFolderSelectionDialog dialog = new PlanningFolderSelectionDialog(
							Display.getDefault().getActiveShell(), planningFolders);
					dialog.setShowAny(true);
					dialog.setShowNone(false);
					dialog.setPlanningFolder(projectPage.getPlanningFolderId());
					// Three outcomes are possible. A folder sets its id; the NONE entry stores ""
					// (which setOptionsFromOriginalQuery later shows as "None"); anything else is
					// treated as Any and stores null. A cancelled dialog changes nothing.
					if (dialog.open() == Window.OK) {
						PlanningFolder selectedPlanningFolder = dialog.getPlanningFolder();
						if (selectedPlanningFolder == null) {
							if (dialog.getSelected().equals(PlanningFolderSelectionDialog.NONE)) {
								planningFolderText.setText(PlanningFolderSelectionDialog.NONE);
								projectPage.setPlanningFolderId("");
							} else { // 'any' was selected
								planningFolderText.setText("Any");
								projectPage.setPlanningFolderId(null);
							}
						} else {
							planningFolderText.setText(selectedPlanningFolder.toString());
							projectPage.setPlanningFolderId(selectedPlanningFolder
									.getPlanningFolderId());
						}
					}
				}
			});
			// Initial enablement only; setProjectSelected and setTrackerSelected change it later.
			if (projectPage.getSelectedProject() == null) {
				planningFolderBrowseButton.setEnabled(false);
			} else {
				planningFolderBrowseButton.setEnabled(true);
			}

			if (supports65) {
				// Team selection
				teamGroup = new Group(projectSpecificGroup, SWT.NONE);
				teamGroup.setText("Team:");
				GridLayout teamLayout = new GridLayout(2, false);
				teamLayout.marginWidth = 0;
				teamLayout.marginHeight = 0;
				teamLayout.horizontalSpacing = 0;
				teamGroup.setLayout(teamLayout);
				data = new GridData(GridData.FILL_HORIZONTAL);
				teamGroup.setLayoutData(data);

				style = SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER | SWT.NO_FOCUS;
				teamText = new Text(teamGroup, style);
				data = new GridData(GridData.FILL_HORIZONTAL);
				teamText.setLayoutData(data);
				teamText.setEditable(false);

				teamBrowseButton = new Button(teamGroup, SWT.PUSH);
				data = GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.BEGINNING).grab(false, true).create();
				teamBrowseButton.setLayoutData(data);
				teamBrowseButton.setText("..."); //$NON-NLS-1$
				// Looks up the teams of the selected project. The current team id is passed to the
				// dialog only if a team in that set has the same id, so a stale id opens the
				// dialog without a preselection.
				teamBrowseButton.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent se) {
						TrackerClientData data = projectPage.getClientData();
						Set<Team> teamSet = data.getTeams(projectPage.getSelectedProject().getId());
						TeamSelectionDialog dialog = new TeamSelectionDialog(getShell(), teamSet);
						dialog.setShowAny(true);
						dialog.setShowNone(true);
						if(projectPage.getTeamId() != null){
							for (Team team : teamSet) {
								if(team.getId().equals(projectPage.getTeamId())){
									dialog.setTeam(team.getId());
									break;
								}
							}
						}
						if (dialog.open() == Window.OK) {
							Team selectedTeam = dialog.getTeam();
							// Same encoding as the planning folder: "" for None, null for Any, and
							// otherwise the team id. The team's display name is also stored on the
							// project page.
							if (selectedTeam == null) {
								if (dialog.getSelected().equals(PlanningFolderSelectionDialog.NONE)) {
									teamText.setText("None");
									projectPage.setTeamId("");
								} else { // 'any' was selected
									teamText.setText("Any");
									projectPage.setTeam(null);
									projectPage.setTeamId(null);
								}
							} else {
								teamText.setText(selectedTeam.toString());
								projectPage.setTeam(selectedTeam.toString());
								projectPage.setTeamId(selectedTeam.getId());
							}
						}
					}
				});
				if (projectPage.getSelectedProject() == null) {
					teamBrowseButton.setEnabled(false);
				} else {
					teamBrowseButton.setEnabled(true);
				}
			}
		}

		//create the submitted area
		submittedGroup = new Group(composite, SWT.NONE);
		submittedGroup.setText(Messages.TrackerQueryCriteriaPage_submitted);
		GridLayout submittedLayout = new GridLayout();
		submittedLayout.numColumns = 7;
		submittedGroup.setLayout(submittedLayout);
		data = new GridData(GridData.FILL_BOTH);
		submittedGroup.setLayoutData(data);

		submittedDateButton = new Button(submittedGroup, SWT.RADIO);
		submittedDateButton.setText(Messages.TrackerQueryCriteriaPage_date);
		submittedAfterLabel = new Label(submittedGroup, SWT.NONE);
		submittedAfterLabel.setText(Messages.TrackerQueryCriteriaPage_after);
		submittedAfterText = new Text(submittedGroup, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 150;
		submittedAfterText.setLayoutData(data);
		submittedAfterButton = new Button(submittedGroup, SWT.PUSH);
		submittedAfterButton.setText(Messages.TrackerQueryCriteriaPage_select);
		submittedBeforeLabel = new Label(submittedGroup, SWT.NONE);
		submittedBeforeLabel.setText(Messages.TrackerQueryCriteriaPage_before);
		submittedBeforeText = new Text(submittedGroup, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 150;
		submittedBeforeText.setLayoutData(data);
		submittedBeforeButton = new Button(submittedGroup, SWT.PUSH);
		submittedBeforeButton.setText(Messages.TrackerQueryCriteriaPage_select);
		submittedDaysButton = new Button(submittedGroup, SWT.RADIO);
		submittedDaysButton.setText(Messages.TrackerQueryCriteriaPage_maximumDaysSince);
		submittedDaysText = new Text(submittedGroup, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 75;
		// The span of two gives the days text the width of the after label plus the after text.
		data.horizontalSpan = 2;
		submittedDaysText.setLayoutData(data);

		//create the last modified area
		modifiedGroup = new Group(composite, SWT.NONE);
		modifiedGroup.setText(Messages.TrackerQueryCriteriaPage_lastModified);
		GridLayout modifiedLayout = new GridLayout();
		modifiedLayout.numColumns = 7;
		modifiedGroup.setLayout(modifiedLayout);
		data = new GridData(GridData.FILL_BOTH);
		modifiedGroup.setLayoutData(data);

		modifiedDateButton = new Button(modifiedGroup, SWT.RADIO);
		modifiedDateButton.setText(Messages.TrackerQueryCriteriaPage_date);
		modifiedAfterLabel = new Label(modifiedGroup, SWT.NONE);
		modifiedAfterLabel.setText(Messages.TrackerQueryCriteriaPage_after);
		modifiedAfterText = new Text(modifiedGroup, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 150;
		modifiedAfterText.setLayoutData(data);
		modifiedAfterButton = new Button(modifiedGroup, SWT.PUSH);
		modifiedAfterButton.setText(Messages.TrackerQueryCriteriaPage_select);
		modifiedBeforeLabel = new Label(modifiedGroup, SWT.NONE);
		modifiedBeforeLabel.setText(Messages.TrackerQueryCriteriaPage_before);
		modifiedBeforeText = new Text(modifiedGroup, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 150;
		modifiedBeforeText.setLayoutData(data);
		modifiedBeforeButton = new Button(modifiedGroup, SWT.PUSH);
		modifiedBeforeButton.setText(Messages.TrackerQueryCriteriaPage_select);
		modifiedDaysButton = new Button(modifiedGroup, SWT.RADIO);
		modifiedDaysButton.setText(Messages.TrackerQueryCriteriaPage_maximumDaysSince);
		modifiedDaysText = new Text(modifiedGroup, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 75;
		data.horizontalSpan = 2;
		modifiedDaysText.setLayoutData(data);

		// One listener serves all four Select buttons, telling them apart by event source. The
		// calendar starts at the current time in GMT and is moved to the date in the matching text
		// only if that text parses, so an empty or malformed field opens the dialog at today.
		SelectionListener dateListener = new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				Calendar newCalendar = GregorianCalendar.getInstance();
				newCalendar.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
				if (e.getSource() == modifiedAfterButton) {
					if (modifiedAfterText.getText().trim().length() > 0) {
						try {
							Date parsedDate = formatter.parse(modifiedAfterText.getText().trim());
							newCalendar.setTime(parsedDate);
						} catch (Exception ex) {
							// nothing to do
						}
					}
				}
				if (e.getSource() == modifiedBeforeButton) {
					if (modifiedBeforeText.getText().trim().length() > 0) {
						try {
							Date parsedDate = formatter.parse(modifiedBeforeText.getText().trim());
							newCalendar.setTime(parsedDate);
						} catch (Exception ex) {
							// nothing to do
						}
					}
				}
				if (e.getSource() == submittedAfterButton) {
					if (submittedAfterText.getText().trim().length() > 0) {
						try {
							Date parsedDate = formatter.parse(submittedAfterText.getText().trim());
							newCalendar.setTime(parsedDate);
						} catch (Exception ex) {
							// nothing to do
						}
					}
				}
				if (e.getSource() == submittedBeforeButton) {
					if (submittedBeforeText.getText().trim().length() > 0) {
						try {
							Date parsedDate = formatter.parse(submittedBeforeText.getText().trim());
							newCalendar.setTime(parsedDate);
						} catch (Exception ex) {
							// nothing to do
						}
					}
				}
				// Only an OK with a non-null date writes back; the result is formatted with the
				// shared formatter so that validate can parse it again.
				DateSelectionDialog dialog = new DateSelectionDialog(getShell(),
						newCalendar,
						Messages.TrackerQueryCriteriaPage_chooseDate);
				if (dialog.open() == Window.OK) {
					if (dialog.getDate() != null) {
						if (e.getSource() == modifiedAfterButton) {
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
						// setText above already fires the modify listener, which validates; this
						// call repeats it.
						validate();
					}
				}

			}

		};
		modifiedAfterButton.addSelectionListener(dateListener);
		modifiedBeforeButton.addSelectionListener(dateListener);
		submittedAfterButton.addSelectionListener(dateListener);
		submittedBeforeButton.addSelectionListener(dateListener);

		// One listener handles all four radios. It recomputes the enablement of both groups, and
		// moves focus to the first field of the selected mode only when the event comes from that
		// radio, so the event raised by the radio being cleared does not move the caret.
		SelectionListener radioListener = new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				setModifiedEnablement();
				if (modifiedDateButton.getSelection()) {
					if (e.getSource() == modifiedDateButton) {
						modifiedAfterText.setFocus();
					}
				} else {
					if (e.getSource() == modifiedDaysButton) {
						modifiedDaysText.setFocus();
					}
				}
				setSubmittedEnablement();
				if (submittedDateButton.getSelection()) {
					if (e.getSource() == submittedDateButton) {
						submittedAfterText.setFocus();
					}
				} else {
					if (e.getSource() == submittedDaysButton) {
						submittedDaysText.setFocus();
					}
				}
				validate();
			}

		};
		modifiedDateButton.addSelectionListener(radioListener);
		modifiedDaysButton.addSelectionListener(radioListener);
		submittedDateButton.addSelectionListener(radioListener);
		submittedDaysButton.addSelectionListener(radioListener);

		// A new page starts with neither radio selected, so date mode is chosen by default;
		// setOptionsFromOriginalQuery may later switch to days mode.
		if (!modifiedDateButton.getSelection() && !modifiedDaysButton.getSelection()) {
			modifiedDateButton.setSelection(true);
		}
		if (!submittedDateButton.getSelection() && !submittedDaysButton.getSelection()) {
			submittedDateButton.setSelection(true);
		}
		// Must run after the default selection so that the disabled fields match the chosen mode
		// from the start.
		setModifiedEnablement();
		setSubmittedEnablement();

		// Revalidating on every edit keeps the date and day fields, the error message and the
		// page-complete flag in step with the texts.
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

		FocusListener focusListener = new FocusAdapter() {

			// Selecting all text on focus lets a typed value replace the old one.
			public void focusGained(FocusEvent e) {
				((Text) e.getSource()).selectAll();
			}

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


		// fill in the various lists with previous values
		if (!valuesUpdated) {
			projectPage.getFolderPage().selectApplicationFolder();
			updateAssignedToList();
			updateSubmittedByList();
			updatePriorityList();
			updateStatusList();
			updateCategoryList();
		}
	}

	/**
	 * Date mode enables the after and before labels, texts and buttons and disables the days text;
	 * days mode does the reverse. The radios themselves stay enabled so the user can switch back.
	 */
	private void setModifiedEnablement() {
		if (modifiedDateButton.getSelection()) {
			modifiedAfterLabel.setEnabled(true);
			modifiedAfterText.setEnabled(true);
			modifiedBeforeLabel.setEnabled(true);
			modifiedBeforeText.setEnabled(true);
			modifiedBeforeButton.setEnabled(true);
			modifiedAfterButton.setEnabled(true);
			modifiedDaysText.setEnabled(false);
		} else {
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
	 * Same rule as setModifiedEnablement, applied to the submitted group.
	 */
	private void setSubmittedEnablement() {
		if (submittedDateButton.getSelection()) {
			submittedAfterLabel.setEnabled(true);
			submittedAfterText.setEnabled(true);
			submittedBeforeLabel.setEnabled(true);
			submittedBeforeText.setEnabled(true);
			submittedBeforeButton.setEnabled(true);
			submittedAfterButton.setEnabled(true);
			submittedDaysText.setEnabled(false);
		} else {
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
	 * Builds the page, registers it with setControl, then restores an existing query; the restore
	 * must come after addQueryBuilderArea because it selects items in the freshly filled lists and
	 * writes into the texts.
	 */
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData());
		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		gl.makeColumnsEqualWidth = true;
		composite.setLayout(gl);

		// Sets up the font metrics that JFace dialog-unit conversions rely on, before any child
		// widget is created.
		initializeDialogUnits(composite);

		// Give the defaults for the data
		addQueryBuilderArea(composite);

		setControl(composite);
		// if the user wants to edit an existing query, load the data back to the
		// page
		if(projectPage.getOriginalQuery() != null) {
			setOptionsFromOriginalQuery(projectPage.getSelectedProject());

			// now check if we are a task query taxonomy node, then we need to hide elements
			String projectId = projectPage.getOriginalQuery().getAttribute("projectId");
			if (projectId != null) {
				String folderId = projectPage.getOriginalQuery().getAttribute("folderId");
				if (folderId != null && (projectId.equals(folderId) || folderId.startsWith("taskgrp"))) {
					setTaskSelected(true);
				}
			}
		}
		
	}

	/**
	 * Labels are plain toString values, which is the same text that getSelectedCategory and
	 * getSelectedStatus compare with "Any".
	 */
	private ListViewer createListViewer(Composite parent) {
		List list = createList(parent);
		return createListViewer(list, new LabelProvider() {
			@Override
			public String getText(Object element) {
				return element.toString();
			}
		});
	}

	/**
	 * Without supports53 the list is single-select, so at most one value is sent per criterion.
	 */
	private List createList(Composite parent) {
		int style = SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL;
		if (projectPage.supports53()) {
			style |= SWT.MULTI;
		}
		List list = new List(parent, style);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = LIST_HEIGHT;
		list.setLayoutData(data);
		return list;
	}

	/**
	 * The content provider turns a Collection input into its array; updateList supplies only
	 * collections.
	 */
	private ListViewer createListViewer(List list, IBaseLabelProvider labelProvider) {
		ListViewer listViewer = new ListViewer(list);
		listViewer.setContentProvider(new IStructuredContentProvider() {
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				// not used
			}

			public void dispose() {
				// not used
			}

			public Object[] getElements(Object inputElement) {
				if (inputElement instanceof Collection<?>) {
					return ((Collection<?>) inputElement).toArray();
				}
				return null;
			}

		});
		listViewer.setLabelProvider(labelProvider);
		return listViewer;
	}

	/**
	 * Creates viewer that shows a single selected user formatted in the combo's text field. After
	 * clicking the combo button, a dialog is launched for selecting one or more users.
	 */
	private UserDialogComboViewer createUserDialogViewer(Composite parent) {
		// Starts from the parent's style bits and adds SWT.MULTI under supports53, matching the
		// taller layout applied in addQueryBuilderArea.
		int style = parent.getStyle();
		if (projectPage.supports53()) {
			style |= SWT.MULTI;
		}
		final UserDialogComboViewer viewer = new UserDialogComboViewer(parent, style);

		// use a single user provider for both the viewer and the dialog part of the widget
		IUserProvider userProvider = new IUserProvider() {
			public Collection getChoiceOfUsers() {
				return getUsers(""); //$NON-NLS-1$
			}

			public Collection findUsers(String query) {
				Set<User> users;
				try {
					users = projectPage.getTrackerClientData().getUsers(query);
				} catch (Exception e) {
					MessageDialog.openError(getShell(), FindUsers_0, e.getMessage());
					users = new HashSet<User>();
				}
				return new LinkedList<User>(users);
			}

			private java.util.List<User> getUsers(String query) {
				Set<User> users;
				try {
					users = projectPage.getUsers(query);
				} catch (Exception e) {
					MessageDialog.openError(getShell(), FindUsers_0, e.getMessage());
					users = new HashSet<User>();
				}
				return new LinkedList<User>(users);
			}

			public java.util.List getCurrentUsers() {
				return getUsers(""); //$NON-NLS-1$
			}

			public void updateCurrentUsers(Collection users) {
				// do nothing
			}

			public boolean isQuery() {
				return true;
			}
		};
		viewer.setInput(userProvider);

		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof String) {
					Collection choiceOfUsers = userProvider.getChoiceOfUsers();
					for (Object object : choiceOfUsers) {
						if (object instanceof User) {
							User user = (User) object;
							if (user.getUserName().equals(element)) {

								return getText(user);
							}
						}
					}
				}
				return element instanceof User ? ((User) element).getFullName() : element.toString();
			}
		});

		// With ANY_USER selected by default, an untouched picker means no user filter.
		viewer.setSelection(new StructuredSelection(ANY_USER));

		return viewer;
	}

	/*
	 * Populates the widgets from the original query
	 */
	public void selectQueryOptions() {
		// only do this when editing an existing query
		if (projectPage.getOriginalQuery() == null) {
			return;
		}
		// Restores the saved values only when the folder tree's first selected element is an
		// application folder and a project is selected; the instanceof test already rules out a
		// null selection.
		Project selectedProject = projectPage.getSelectedProject();
		// first check if the folder has been set (comes from query page and is task group or tracker folder)
		if (unwrapSelection(projectPage.getFolderPage().getFolderTree()) instanceof IApplicationFolder) {
			IApplicationFolder selectedFolder = (IApplicationFolder) unwrapSelection(projectPage.getFolderPage().getFolderTree());
			if (selectedProject != null && selectedFolder != null) {
				setOptionsFromOriginalQuery(selectedProject);
			}
		}
	}

	/**
	 * Hides the planning folder, team, submitted and last-modified groups for task queries. Each
	 * group is null-checked because the first two may never be built and none exist before
	 * createControl.
	 */
	public void setTaskSelected(boolean taskSelected) {
		if (planningFolderGroup != null) {
			planningFolderGroup.setVisible(!taskSelected);
		}
		if (teamGroup != null) {
			teamGroup.setVisible(!taskSelected);
		}
		if (submittedGroup != null) {
			submittedGroup.setVisible(!taskSelected);
		}
		if (modifiedGroup != null) {
			modifiedGroup.setVisible(!taskSelected);
		}
	}

	/**
	 * The date groups, category list, planning folder and team stay usable when a tracker is
	 * chosen, when no project is selected, or when all trackers are selected. Otherwise they are
	 * disabled and show "----". Re-enabling leaves that text in place until updateCategoryList
	 * writes it again.
	 */
	public void setTrackerSelected(boolean trackerSelected) {
		boolean enable = trackerSelected || (projectPage.getSelectedProject() == null)
				|| projectPage.getFolderPage().allTrackersSelected();
		modifiedGroup.setEnabled(enable);
		submittedGroup.setEnabled(enable);
		if (!enable) {
			categoryViewer.getList().setEnabled(false);
			if (planningFolderText != null) {
				planningFolderText.setText("----");
				planningFolderText.setEnabled(false);
				planningFolderBrowseButton.setEnabled(false);
			}
			if (teamText != null) {
				teamText.setText("----");
				teamText.setEnabled(false);
				teamBrowseButton.setEnabled(false);
			}
		} else {
			categoryViewer.getList().setEnabled(true);
			if (planningFolderText != null) {
				planningFolderText.setEnabled(true);
				planningFolderBrowseButton.setEnabled(true);
			}
			if (teamText != null) {
				teamText.setEnabled(true);
				teamBrowseButton.setEnabled(true);
			}
		}
	}

	/**
	 * Sets the options from the original query
	 * 
	 * @param selectedProject
	 */
	private void setOptionsFromOriginalQuery(Project selectedProject) {
		// priorities
		if (projectPage.getOriginalQuery().getAttribute(TrackerReportElement.PRIORITY.getKeyString()) != null) {

			// The stored attribute is split into values, and each value is matched against the
			// Priority key strings; values without a match are dropped. The priority list must
			// already be filled, because the selection only takes effect for elements in the
			// viewer's input.
			java.util.List<Priority> priorities = new ArrayList<Priority>();
			for (String value : TrackerSoapClient.getValues(projectPage.getOriginalQuery().getAttribute(
					TrackerReportElement.PRIORITY.getKeyString()))) {
				for (Priority priority : Priority.values()) {
					if (priority.getKeyString().equals(value)) {
						priorities.add(priority);
						break;
					}
				}
			}
			priorityViewer.setSelection(new StructuredSelection(priorities));
			priorityViewer.reveal(priorities.get(0));

		} else {
			// select the first item in the list (Any)
			priorityViewer.getList().select(0);
		}

		// status
		if (projectPage.getOriginalQuery().getAttribute(TrackerReportElement.STATUS.getKeyString()) != null) {

			// Status values are selected as strings directly, since the status list input is made
			// of strings built in updateStatusList.
			String[] values = TrackerSoapClient.getValues(projectPage.getOriginalQuery().getAttribute(
					TrackerReportElement.STATUS.getKeyString()));
			statusViewer.setSelection(new StructuredSelection(values));
			statusViewer.reveal(values[0]);
		} else {
			// select the first item in the list (All)
			statusViewer.getList().select(0);
		}

		// modified after
		if (projectPage.getOriginalQuery().getAttribute("modifiedAfter") != null) {
			// Dates are stored as epoch-millisecond strings, and setDateText turns them back into
			// the GMT display form. Any stored date also selects date mode.
			setDateText(modifiedAfterText, projectPage.getOriginalQuery()
					.getAttribute("modifiedAfter"));
			modifiedDateButton.setSelection(true);
		}
		// modified before
		if (projectPage.getOriginalQuery().getAttribute("modifiedBefore") != null) {
			setDateText(modifiedBeforeText, projectPage.getOriginalQuery()
					.getAttribute("modifiedBefore"));
			modifiedDateButton.setSelection(true);
		}
		// submitted after
		if (projectPage.getOriginalQuery().getAttribute("submittedAfter") != null) {
			setDateText(submittedAfterText, projectPage.getOriginalQuery()
					.getAttribute("submittedAfter"));
			submittedDateButton.setSelection(true);
		}
		// submitted before
		if (projectPage.getOriginalQuery().getAttribute("submittedBefore") != null) {
			setDateText(submittedBeforeText, projectPage.getOriginalQuery()
					.getAttribute("submittedBefore"));
			submittedDateButton.setSelection(true);
		}
		// modified days
		if (projectPage.getOriginalQuery().getAttribute("modifiedDays") != null) {
			modifiedDaysText.setText(projectPage.getOriginalQuery().getAttribute("modifiedDays"));
			// Programmatic setSelection on an SWT radio does not clear its sibling, so the date
			// radio is cleared explicitly.
			modifiedDaysButton.setSelection(true);
			modifiedDateButton.setSelection(false);
		}
		// submitted days
		if (projectPage.getOriginalQuery().getAttribute("submittedDays") != null) {
			submittedDaysText.setText(projectPage.getOriginalQuery().getAttribute("submittedDays"));
			submittedDaysButton.setSelection(true);
			submittedDateButton.setSelection(false);
		}

		// assigned to
		if (projectPage.getOriginalQuery().getAttribute(TrackerReportElement.ASSIGNEDTO.getKeyString()) != null) {
			// Values starting with "Team:" are the pseudo-users built in updateUserList. The other
			// values are resolved in order: the static Any and nobody users first, then the
			// selected project, or the project page when no project is selected. Values that still
			// cannot be resolved are dropped. For example, ["Any", "Team:Alpha (7)"] yields the
			// team pseudo-user followed by ANY_USER.
			java.util.List<Object> selectedUsers = new ArrayList<Object>();
			String[] assignedToUsers = TrackerSoapClient.getValues(projectPage.getOriginalQuery().getAttribute(
					TrackerReportElement.ASSIGNEDTO.getKeyString()));

			// Do the teams first. they won't be found in the static users list or the project roles
			// so we include them manually.
			for (String user : assignedToUsers) {
				if (user.startsWith("Team:")) {
					selectedUsers.add(new User(user, user, null));
				}
			}

			for (String value : assignedToUsers) {
				User selectedUser = getStaticUser(value);
				if (selectedUser == null) {
					if (selectedProject != null) {
						selectedUser = selectedProject.getUser(value);
					} else {
						selectedUser = projectPage.getUser(value);
					}
				}
				if (selectedUser != null) {
					selectedUsers.add(selectedUser);
				}
			}
			assignedToDialogCombo.setSelection(new StructuredSelection(selectedUsers));
		}

		// tracker widgets
		if (projectPage.getOriginalQuery() instanceof IRepositoryQuery) {
			IRepositoryQuery trackerQuery = (IRepositoryQuery) projectPage.getOriginalQuery();
			// categories
			if (trackerQuery.getAttribute(TrackerReportElement.CATEGORY.getKeyString()) != null) {
				// Handled like status: the stored strings are selected as they are, and the first
				// one is scrolled into view.
				String[] values = TrackerSoapClient.getValues(trackerQuery.getAttribute(TrackerReportElement.CATEGORY.getKeyString()));

				categoryViewer.setSelection(new StructuredSelection(values));
				categoryViewer.reveal(values[0]);

			} else {
				// select the first item in the list (Any)
				categoryViewer.getList().select(0);
			}

			// planning folder
			if (!projectPage.getFolderPage().isPlanningFolder() && trackerQuery.getAttribute(TrackerReportElement.PLANNINGFOLDER.getKeyString()) != null) {
				String planningFolderId = trackerQuery.getAttribute(TrackerReportElement.PLANNINGFOLDER.getKeyString());
				projectPage.setPlanningFolderId(planningFolderId);
				if (planningFolderId.trim().length() == 0) {
					planningFolderText.setText("None");
				} else {
					PlanningFolder planningFolder = selectedProject.getPlanningFolder(planningFolderId);
					if (planningFolder != null) {
						planningFolderText.setText(planningFolder.toString());
					}
				}
			}

			// team
			if(trackerQuery.getAttribute(TrackerReportElement.TEAM.getKeyString()) != null) {
				// Same handling as the planning folder: "" shows "None", and a known id shows the
				// team's name. Here too the project and teamText are used without checks.
				String teamId = trackerQuery.getAttribute(TrackerReportElement.TEAM.getKeyString());
				projectPage.setTeamId(teamId);
				if (teamId.trim().length() == 0) {
					teamText.setText("None");
				} else {
					Team team = selectedProject.getTeam(teamId);
					if (team != null) {
						teamText.setText(team.toString());
					}
				}
			}

			// submitted by
			if (!(trackerQuery.getAttribute(TrackerReportElement.SUBMITTEDBY.getKeyString()) == null)) {
				// Same resolution as assigned-to, but the values are read from the submitted-by
				// attribute.
				java.util.List<Object> selectedUsers = new ArrayList<Object>();
				String[] submittedByUsers = TrackerSoapClient.getValues(projectPage.getOriginalQuery().getAttribute(
						TrackerReportElement.SUBMITTEDBY.getKeyString()));

				// Do the teams first. they won't be found in the static users list or the project roles
				// so we include them manually.
				for (String user : submittedByUsers) {
					if (user.startsWith("Team:")) {
						selectedUsers.add(new User(user, user, null));
					}
				}

				for (String value : submittedByUsers) {
					User selectedUser = getStaticUser(value);
					if (selectedUser == null) {
						if (selectedProject != null) {
							selectedUser = selectedProject.getUser(value);
						} else {
							selectedUser = projectPage.getUser(value);
						}
					}
					if (selectedUser != null) {
						selectedUsers.add(selectedUser);
					}
				}
				submittedByDialogCombo.setSelection(new StructuredSelection(selectedUsers));
			}

		}

	}

	/**
	 * dateString must be a decimal number of epoch milliseconds, otherwise Long.parseLong throws.
	 * For example, "86400000" shows as "1970-01-02 00:00:00 GMT".
	 */
	private void setDateText(Text text, String dateString) {
		Calendar newCalendar = GregorianCalendar.getInstance();
		newCalendar.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
		newCalendar.setTimeInMillis(Long.parseLong(dateString));
		text.setText(formatter.format(newCalendar.getTime()));
	}

	/**
	 * Maps a username to a User object for the "static" users (Any, nobody)
	 */
	private User getStaticUser(String username) {
		// Only the literal names "Any" and "nobody" are mapped; every other name returns null so
		// the callers fall back to a project lookup.
		if (username == null) {
			return null;
		}
		if (username.equals("Any")) {
			return IApplicationFolderConstants.ANY_USER;
		}
		if (username.equals("nobody")) {
			return IApplicationFolderConstants.NONE_USER;
		}
		return null;
	}

	/**
	 * The assigned-to picker offers both Any and None.
	 */
	public void updateAssignedToList() {
		updateUserList(assignedToDialogCombo, true, true);
	}

	/**
	 * The submitted-by picker offers Any but not None.
	 */
	public void updateSubmittedByList() {
		updateUserList(submittedByDialogCombo, true, false);
	}

	/**
	 * Only the browse buttons depend on the project; each is skipped if it was never created.
	 */
	public void setProjectSelected(boolean projectSelected) {
		if (planningFolderBrowseButton != null) {
			planningFolderBrowseButton.setEnabled(projectSelected);
		}

		if (teamBrowseButton != null) {
			teamBrowseButton.setEnabled(projectSelected);
		}

	}

	/**
	 * Does nothing when no project is selected. Otherwise the choices are built in this order: Any
	 * if requested, None if requested, teams as pseudo-users, and then the project users sorted by
	 * full name.
	 */
	private void updateUserList(final UserDialogComboViewer viewer, boolean anySupport, boolean noneSupport) {
		Project project = projectPage.getSelectedProject();
		if (project != null) {
			final Collection<User> users = new ArrayList<User>();
			if (anySupport) {
				users.add(ANY_USER);
			}
			if (noneSupport) {
				users.add(NONE_USER);
			}

			// Also add any teams as if they are users
			try {
				// Under supports65 each team row becomes "Team:<title> (<id>)", so a team titled
				// Alpha with id 7 becomes "Team:Alpha (7)". Otherwise board teams become
				// "Team:<name>". Both carry the "Team:" prefix that setOptionsFromOriginalQuery
				// looks for. Any exception drops the teams but keeps the users.
				TrackerSoapClient soapClient = TrackerCorePlugin.getDefault()
				.getRepositoryConnector().getClientManager().getClient(getTaskRepository());
				if (soapClient.supports65()) {
					TeamList teamList = soapClient.getConnection().getTeamClient().getTeamListForProject(
							projectPage.getSelectedProject().getId());
					for (TeamRow team : teamList.getDataRows()) {
						String userName = "Team:" + team.getTitle() + " (" + team.getId() + ")";
						users.add(new User(userName, userName, null));
					}
				} else {
					// check to see if board is configured to use teams, and if so make the user a Team:<team> user
					BoardTeamConfiguration teamConfiguration = soapClient.getBoardTeamConfiguration(projectPage.getSelectedProject().getId());
					if (teamConfiguration != null) {
						java.util.List<BoardTeam> teams = teamConfiguration.getTeams();
						if (teams != null) {
							for (BoardTeam team : teams) {
								String userName = "Team:" + team.getName();
								users.add(new User(userName, userName, null));
							}
						}
					}
				}
			} catch (Exception e) {
				// teams are optional; continue without them
			}

			// Sort the project users before adding them so that special users like "Any" show up first
			java.util.List<User> projectUsers = new ArrayList<User>(project.getUsers());
			Collections.sort(projectUsers, User.FULL_NAME_COMPARATOR);
			users.addAll(projectUsers);

			// Replaces the initial provider from createUserDialogViewer. findUsers now queries the
			// project page, the fixed choices are the list built above, and the current users are
			// read back from the combo itself.
			viewer.setInput(new IUserProvider() {
				public Collection findUsers(String query) {
					try {
						return projectPage.getUsers(query);
					} catch (Exception e) {
						MessageDialog.openError(getShell(), FindUsers_0, e.getMessage());
						return new HashSet<User>();
					}
				}

				public Collection getChoiceOfUsers() {
					return users;
				}

				public java.util.List getCurrentUsers() {
					return new ArrayList<>(viewer.getUserDialogCombo().getUsers());
				}

				public void updateCurrentUsers(Collection users) {
					// do nothing
				}

				public boolean isQuery() {
					return true;
				}
			});
		}
	}

	/**
	 * Builds a throwaway TaskData with a status attribute so that the repository's attribute
	 * mapper can be asked for the status options; when a folder with an id is selected, that id is
	 * added under the tracker id key first.
	 */
	public void updateStatusList() {
		AbstractTaskDataHandler dataHandler = TrackerCorePlugin.getDefault().getRepositoryConnector().getTaskDataHandler();
		TaskAttributeMapper attributeMapper = dataHandler.getAttributeMapper(getTaskRepository());
		if (projectPage.getOriginalQuery() != null) {
			projectPage.getOriginalQuery().getAttribute(TrackerReportElement.STATUS.getKeyString());
		}
		IApplicationFolder selectedApplicationFolder = projectPage.getFolderPage().getSelectedApplicationFolder();

		if (selectedApplicationFolder != null || projectPage.getFolderPage().isTaskQuery()) {
			TaskData taskData = new TaskData(attributeMapper, "galroto.tracker",
					getTaskRepository().getUrl(), "temp"); //$NON-NLS-1$
			TaskAttribute statusAtt = taskData.getRoot().createMappedAttribute(TaskAttribute.STATUS);

			// get the tracker id if set (this is only set if we're using a tracker)
			if (selectedApplicationFolder != null && selectedApplicationFolder.getId() != null) {
				TaskAttribute attribute = taskData.getRoot().createMappedAttribute(
						TrackerReportElement.TRACKER_ID.getKeyString());
				attribute.setValue(selectedApplicationFolder.getId());
			}

			Collection<String> choices;
			// Task groups, task group providers and task queries get a fixed list of five
			// statuses; all other folders get the option values from the mapper.
			if (selectedApplicationFolder instanceof TaskGroup
					|| selectedApplicationFolder instanceof TaskGroupProvider
					|| projectPage.getFolderPage().isTaskQuery()) {
				choices = new ArrayList<String>();
				choices.add("Alert");
				choices.add("Complete");
				choices.add("NotStarted");
				choices.add("OK");
				choices.add("Warning");
			} else {
				Map<String, String> options = attributeMapper.getOptions(statusAtt);
				choices = options.values();
			}

			// The Any wildcard comes first so that updateList preselects it. A TaskGroup receives
			// only the ALLOPEN special value, while every other case receives all of them,
			// followed by the concrete statuses.
			java.util.List<String> choices2 = new LinkedList<String>();
			choices2.add(WildCards.ANY.toString());
			for (SpecialQueryValues wildCards : SpecialQueryValues.values()) {
				if (!(selectedApplicationFolder instanceof TaskGroup)
						|| wildCards.equals(SpecialQueryValues.ALLOPEN)) {
					choices2.add(wildCards.toString());
				}
			}
			choices2.addAll(choices);
			updateList(statusViewer, choices2);
		} else {
			// With no folder and no task query, only Any and the special values are offered.
			java.util.List<String> choices = new LinkedList<String>();
			choices.add(WildCards.ANY.toString());
			for (SpecialQueryValues wildCards : SpecialQueryValues.values()) {
				choices.add(wildCards.toString());
			}
			updateList(statusViewer, choices);
		}

	}

	public void updateCategoryList() {
		// The category entries depend on the kind of folder selected. A Tracker gives Any, None
		// and the values of its category field. No project, all trackers or no folder gives Any
		// and None. Task group and planning folder providers give only "----". The planning folder
		// and team texts are set to match.
		IApplicationFolder tracker = projectPage.getFolderPage().getSelectedApplicationFolder();
		java.util.List categoryList = new ArrayList();

		if (tracker instanceof Tracker) {
			categoryList.add("Any");
			categoryList.add("None");
			if (planningFolderText != null) {
				planningFolderText.setText("Any");
			}
			if (teamText != null) {
				teamText.setText("Any");
			}

			// get the categories for the tracker			
			Field categoryField = tracker.getFieldByName(TrackerReportElement.CATEGORY.getKeyString());
			if (categoryField != null) { // some trackers may not have a category
				Set fieldValues = categoryField.getValues();
				Iterator fieldValueIter = fieldValues.iterator();
				while (fieldValueIter.hasNext()) {
					Field.FieldValue currFieldValue = (Field.FieldValue) fieldValueIter.next();
					categoryList.add(currFieldValue.getValue());
				}
			}
		}

		// now handle the special cases like "all trackers", "unsorted tasks", etc.
		if ((projectPage.getSelectedProject() == null) || projectPage.getFolderPage().allTrackersSelected()
				|| tracker == null) {
			categoryList.add("Any");
			categoryList.add("None");
			if (planningFolderText != null) {
				planningFolderText.setText("Any");
			}
			if (teamText != null) {
				teamText.setText("Any");
			}
		}
		if (tracker instanceof TaskGroupProvider) {
			categoryList.add("----");
			if (planningFolderText != null) {
				planningFolderText.setText("----");
			}
			if (teamText != null) {
				teamText.setText("----");
			}
		}

		// A planning folder chosen in the folder tree fixes the query's planning folder id, so the
		// planning folder picker only shows "----".
		if (tracker instanceof PlanningFolderProvider) {
			categoryList.add("----");
			if (planningFolderText != null) {
				PlanningFolderProvider planningFolderProvider = (PlanningFolderProvider) tracker;
				String planningFolderId = planningFolderProvider.getPlanningFolder().getPlanningFolderId();
				projectPage.setPlanningFolderId(planningFolderId);
				planningFolderText.setText("----");
			}
		}

		updateList(categoryViewer, categoryList);

	}

	public void updatePriorityList() {
		// The list holds every wildcard followed by every priority except the one whose text is
		// "None".
		Priority[] priorities = Priority.values();
		java.util.List<Choices> choices = addBoth((Choices[]) (Object) priorities);
		updateList(priorityViewer, choices);
	}

	private java.util.List<Choices> addBoth(Choices[] priorities) {
		WildCards[] wildCardValues = WildCards.values();
	
		java.util.List<Choices> choices = new LinkedList<Choices>();
		// The wildcards are added through a raw List, since the list is typed to Choices.
		for (WildCards wildCards : wildCardValues) {
			((java.util.List) choices).add(wildCards);
		}
		for (Choices priority : priorities) {
	
			if (priority.toString().equals("None")) {
				continue;
			}
			choices.add(priority);
		}
	
		return choices;
	}

	/**
	 * The list widget is cleared before the new input is set, and item 0, the wildcard in every
	 * list built here, is selected; the getSelected methods treat that wildcard as no filter.
	 */
	private void updateList(ListViewer listViewer, Collection content) {
		listViewer.getList().removeAll();
		listViewer.setInput(content);
		// select the any element
		listViewer.getList().select(0);
	}

	public String getSelectedPriority() {
		String priority = null;
	
		// A selection that contains a wildcard returns null. Otherwise the Priority key strings
		// are joined with "_%", so priorities with keys "a" and "b" give "a_%b". An empty
		// selection returns an empty string rather than null.
		IStructuredSelection selection = (IStructuredSelection) priorityViewer.getSelection();
	
		StringBuffer priorityBuffer = new StringBuffer();
		Object[] priorities = selection.toArray();
		for (int i = 0; i < priorities.length; i++) {
			if (!(priorities[i] instanceof Priority)) {
				// We found a wildcard.  No need for a comparison to all values, so just
				// don't add the parameter to the query.
				priorityBuffer = null;
				break;
			}
			Priority selectedPriority = (Priority) priorities[i];
			if (i > 0) {
				priorityBuffer.append("_%"); //$NON-NLS-1$
			}
			priorityBuffer.append(selectedPriority.getKeyString());
		}
		if (priorityBuffer != null) {
			priority = priorityBuffer.toString();
		}

		return priority;
	}

	public String getSelectedCategory() {
		String category = null;
		StringBuffer categoryBuffer = new StringBuffer();
		// Only an entry whose text is "Any" counts as the wildcard; "None" is sent as a value. For
		// example, categories UI and Core give "UI_%Core".
		IStructuredSelection selection = (IStructuredSelection) categoryViewer.getSelection();
		Object[] categories = selection.toArray();
		for (int i = 0; i < categories.length; i++) {
			if (categories[i].toString().equals("Any")) {
				// We found a wildcard.  No need for a comparison to all values, so just
				// don't add the parameter to the query.
				categoryBuffer = null;
				break;
			}
			if (i > 0) {
				categoryBuffer.append("_%"); //$NON-NLS-1$
			}
			categoryBuffer.append(categories[i].toString());
		}
		if (categoryBuffer != null) {
			category = categoryBuffer.toString();
		}
		return category;
	}

	public String getSelectedStatus() {
		String status = null;
		StringBuffer statusBuffer = new StringBuffer();
		// Only "Any" is treated as the wildcard; the special query values are sent by their text
		// like any other status.
		IStructuredSelection selection = (IStructuredSelection) statusViewer.getSelection();
		Object[] statuses = selection.toArray();
		for (int i = 0; i < statuses.length; i++) {
			if (statuses[i].toString().equals("Any")) {
				// We found a wildcard.  No need for a comparison to all values, so just
				// don't add the parameter to the query.
				statusBuffer = null;
				break;
			}
			if (i > 0) {
				statusBuffer.append("_%"); //$NON-NLS-1$
			}
			statusBuffer.append(statuses[i].toString());
		}
		if (statusBuffer != null) {
			status = statusBuffer.toString();
		}
		return status;
	}

	/**
	 * Null before createControl has built the picker.
	 */
	public String getSelectedAssignedTo() {
		if (assignedToDialogCombo != null) {
			return getSelectedUsers(assignedToDialogCombo);
		} else {
			return null;
		}
	}

	public String getSelectedSubmittedBy() {
		if (submittedByDialogCombo != null) {
			return getSelectedUsers(submittedByDialogCombo);
		} else {
			return null;
		}
	}

	public String getSelectedUsers(Viewer viewer) {
		StringBuffer userBuffer = new StringBuffer();
		// Joins only when the first selected element is itself a Collection; its User entries
		// contribute their user names joined by "_%", and other entries are skipped. Any other
		// selection returns null.
		Object selected = unwrapSelection(viewer);
		if (selected instanceof Collection) {
			Iterator iter = ((Collection) selected).iterator();
			while (iter.hasNext()) {
				Object obj = iter.next();
				if (obj instanceof User) {
					if (userBuffer.length() > 0) {
						userBuffer.append("_%"); //$NON-NLS-1$
					}
					User user = (User) obj;
					userBuffer.append(user.getUserName());
				}
			}
			return userBuffer.toString();
		} else {
			return null;
		}
	}

	/**
	 * Returns only the first selected element. The result is null for a null viewer, an empty
	 * selection, or a selection that is not a StructuredSelection.
	 */
	private Object unwrapSelection(Viewer viewer) {
		Object result = null;
		if (viewer != null) {
			ISelection sel = viewer.getSelection();
			if (!sel.isEmpty()) {
				if (sel instanceof StructuredSelection) {
					result = ((StructuredSelection) sel).getFirstElement();
				}
			}
		}
		return result;
	}

	/**
	 * Parses with the shared GMT formatter and returns epoch milliseconds as a string, so
	 * "1970-01-02 00:00:00 GMT" gives "86400000". A parse failure is thrown to validate, which
	 * reports it.
	 */
	private String getDateString(Text text) throws Exception {
		Date parsedDate = formatter.parse(text.getText().trim());
		Calendar newCalendar = GregorianCalendar.getInstance();
		newCalendar.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
		newCalendar.setTime(parsedDate);
		return Long.toString(newCalendar.getTimeInMillis());
	}

	/**
	 * Both arguments must be decimal longs. The check is strict: from 1000 and to 1000 is
	 * rejected, while 1000 and 1001 passes.
	 */
	private boolean validateDateRange(String from, String to) {
		long fromLong = Long.parseLong(from);
		long toLong = Long.parseLong(to);
		if (toLong > fromLong) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * All six outputs are reset first, then only the selected mode of each group is parsed:
	 * modified dates, modified days, submitted dates, submitted days, and then the two range
	 * checks. The first error sets the message, marks the page incomplete and returns, so every
	 * output after that point stays null.
	 */
	public void validate() {
		setPageComplete(true);
		setErrorMessage(null);
		modifiedAfter = null;
		modifiedBefore = null;
		submittedAfter = null;
		submittedBefore = null;
		modifiedDays = null;
		submittedDays = null;

		if (modifiedDateButton.getSelection()) {
			if (modifiedAfterText.getText().trim().length() > 0) {
				try {
					modifiedAfter = getDateString(modifiedAfterText);
				} catch (Exception e) {
					setPageComplete(false);
					setErrorMessage(Messages.TrackerQueryCriteriaPage_invalidModifiedAfterDate);
					return;
				}
			}
			if (modifiedBeforeText.getText().trim().length() > 0) {
				try {
					modifiedBefore = getDateString(modifiedBeforeText);
				} catch (Exception e) {
					setPageComplete(false);
					setErrorMessage(Messages.TrackerQueryCriteriaPage_invalidModifiedBeforeDate);
					return;
				}
			}
		}
		if (modifiedDaysButton.getSelection()) {
			if (modifiedDaysText.getText().trim().length() > 0) {
				// check that this is a number
				try {
					// "5" is stored; "0" or "-3" parse but are ignored without an error; "1.5" or
					// "abc" set the whole-number error.
					int days = Integer.parseInt(modifiedDaysText.getText().trim());
					if (days > 0) {
						modifiedDays = modifiedDaysText.getText().trim();
					}
				} catch (NumberFormatException e) {
					setPageComplete(false);
					setErrorMessage("Maximum days must be a whole number"); //$NON-NLS-1$
					return;
				}
			}
		}
		if (submittedDateButton.getSelection()) {
			if (submittedAfterText.getText().trim().length() > 0) {
				try {
					submittedAfter = getDateString(submittedAfterText);
				} catch (Exception e) {
					setPageComplete(false);
					setErrorMessage(Messages.TrackerQueryCriteriaPage_invalidSubmittedAfterDate);
					return;
				}
			}
			if (submittedBeforeText.getText().trim().length() > 0) {
				try {
					submittedBefore = getDateString(submittedBeforeText);
				} catch (Exception e) {
					setPageComplete(false);
					setErrorMessage(Messages.TrackerQueryCriteriaPage_invalidSubmittedBeforeDate);
					return;
				}
			}
		}
		if (submittedDaysButton.getSelection()) {
			if (submittedDaysText.getText().trim().length() > 0) {
				// check that this is a number
				try {
					int days = Integer.parseInt(submittedDaysText.getText().trim());
					if (days > 0) {
						submittedDays = submittedDaysText.getText().trim();
					}
				} catch (NumberFormatException e) {
					setPageComplete(false);
					setErrorMessage("Maximum days must be a whole number"); //$NON-NLS-1$
					return;
				}
			}
		}

		// Compared only when both ends are present; an open-ended range is accepted.
		if ((modifiedAfter != null) && (modifiedBefore != null)) {
			if (!validateDateRange(modifiedAfter, modifiedBefore)) {
				setPageComplete(false);
				setErrorMessage(Messages.TrackerQueryCriteriaPage_lastModifiedBeforeModifiedAfter);
				return;
			}
		}

		if ((submittedAfter != null) && (submittedBefore != null)) {
			if (!validateDateRange(submittedAfter, submittedBefore)) {
				setPageComplete(false);
				setErrorMessage(Messages.TrackerQueryCriteriaPage_lastSubmittedBeforeSubmittedAfter);
				return;
			}
		}

	}

	/**
	 * Each getter returns what the last validate run left, and that run is triggered by the modify
	 * listeners, including the setText calls made while restoring an original query.
	 */
	public String getModifiedAfter() {
		return modifiedAfter;
	}

	public String getModifiedBefore() {
		return modifiedBefore;
	}

	public String getSubmittedAfter() {
		return submittedAfter;
	}

	public String getSubmittedBefore() {
		return submittedBefore;
	}

	public String getModifiedDays() {
		return modifiedDays;
	}

	public String getSubmittedDays() {
		return submittedDays;
	}

	/**
	 * Takes effect only if called before addQueryBuilderArea runs, because the flag is read there.
	 */
	public void setValuesUpdated(boolean valuesUpdated) {
		this.valuesUpdated = valuesUpdated;
	}

	@Override
	public IWizardPage getPreviousPage() {
		// Without a selected project the wizard goes straight back to the project page; otherwise
		// the default previous page is used.
		if (projectPage.getSelectedProject() == null) {
			return projectPage;
		}
		return super.getPreviousPage();
	}


}
