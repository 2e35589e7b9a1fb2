/*
 * Hosts the planning board. createPartControl copies the project data prepared by the editor input
 * into fields, restores the view, mode, shown folder and column folders from the dialog settings,
 * then builds a header of controls and the board. showPlanningBoard is the main redraw path: it
 * gets the artifacts of the shown folder or of the three column folders through the getArtifacts
 * cache (artifactMap, filled from the server on a miss), lays local changes over them and feeds
 * the cards, columns or list viewer. Folder moves of artifacts that are not new go to the server
 * at once, while assignee, priority and team changes, edits and deletions collect in
 * updatedArtifacts and deletedArtifacts until doSave sends them and rereads everything. Listeners
 * for planning folder, team and artifact events keep the board in step with changes made
 * elsewhere.
 */
package com.galroto.ee.editor;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.actions.ActionDelegateWrapper;
import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.desktop.wizards.GalroToWizard;
import com.galroto.desktop.wizards.GalroToWizardDialog;
import com.galroto.ee.Activator;
import com.galroto.ee.IArtifactBoard;
import com.galroto.ee.IArtifactReportActionProvider;
import com.galroto.ee.IPlanningFolderListener;
import com.galroto.ee.ITeamListener;
import com.galroto.ee.Messages;
import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.TrackerSite;
import com.galroto.ee.actions.ArtifactReportAction;
import com.galroto.ee.actions.UpdatePlanningFolderAction;
import com.galroto.ee.core.model.BoardTeam;
import com.galroto.ee.core.model.TeamHighlightingConfiguration;
import com.galroto.ee.dialogs.PlanningBoardQuerySelectionDialog;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.model.ArtifactDependency;
import com.galroto.ee.model.PlanningFolder;
import com.galroto.ee.model.Query;
import com.galroto.ee.planningboard.IPlanningBoardConstants;
import com.galroto.ee.planningboard.PlanningBoard;
import com.galroto.ee.planningboard.PlanningBoardColumn;
import com.galroto.ee.planningboard.PlanningBoardColumns;
import com.galroto.ee.planningboard.PlanningBoardConfiguration;
import com.galroto.ee.planningboard.PlanningBoardContext;
import com.galroto.ee.planningboard.PlanningBoardDropTarget;
import com.galroto.ee.planningboard.PlanningBoardInitializationData;
import com.galroto.ee.planningboard.PlanningBoardPlanningFolder;
import com.galroto.ee.planningboard.PlanningBoardRankChange;
import com.galroto.ee.planningboard.PlanningBoardTeam;
import com.galroto.ee.planningboard.PlanningBoardUser;
import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.ee.tracker.core.IArtifactUpdateListener;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.tracker.ui.widget.IUserProvider;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.ee.wizard.PlanningBoardConfigurationsWizard;
import com.galroto.teamforge.api.Connection;
import com.galroto.teamforge.api.tracker.ArtifactDO;
import com.galroto.teamforge.api.tracker.TrackerUnit;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.KeyHandler;
import org.eclipse.gef.editparts.SimpleRootEditPart;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.HyperlinkSettings;
import org.eclipse.ui.part.EditorPart;

/**
 * The planning board: the artifacts of a project's planning folders, shown as
 * cards, in three planning folder columns side by side, or as a list. Beside
 * the board a list of drop targets (planning folders, assignees, priorities or
 * teams, after the board's mode) selects what the board shows; artifacts
 * dropped on a target move to the planning folder or are given to the user,
 * priority or team.
 */
public class PlanningBoardEditor extends EditorPart implements IArtifactEditor,
		IPlanningFolderListener, IArtifactUpdateListener, IArtifactBoard,
		ITeamListener {

	public static final String ID = "com.galroto.ee.editor.PlanningBoardEditor"; //$NON-NLS-1$

	/** Width of an artifact card. */
	public static final int CARD_WIDTH = 280;

	// Highlighting of the cards. The values are kept in the dialog settings.
	public static final String HIGHLIGHT_BY_NONE = "none"; //$NON-NLS-1$
	public static final String HIGHLIGHT_BY_ASSIGNEE = "assignee"; //$NON-NLS-1$
	public static final String HIGHLIGHT_BY_PRIORITY = "priority"; //$NON-NLS-1$
	public static final String HIGHLIGHT_BY_TEAM = "team"; //$NON-NLS-1$
	public static final String HIGHLIGHT_BY_QUERY = "query"; //$NON-NLS-1$

	/**
	 * The order matches the items of the highlight combo, whose selection index picks the value.
	 * indexOf maps a stored value back and falls to none (index 0) when the value is unknown.
	 */
	private static final String[] HIGHLIGHT_VALUES = { HIGHLIGHT_BY_NONE,
			HIGHLIGHT_BY_ASSIGNEE, HIGHLIGHT_BY_PRIORITY, HIGHLIGHT_BY_TEAM,
			HIGHLIGHT_BY_QUERY };

	/**
	 * The order matches the view combo's items: index 0 is cards, 1 columns and 2 list.
	 */
	private static final String[] VIEWS = { IPlanningBoardConstants.VIEW_CARDS,
			IPlanningBoardConstants.VIEW_COLUMNS, IPlanningBoardConstants.VIEW_LIST };

	/**
	 * The order matches the mode combo's items, and a mode's position is also its drop target type
	 * (see getDropTargetType). The team mode is last, so indices 0 to 2 stay aligned whether or
	 * not the combo offers it.
	 */
	private static final String[] MODES = {
			IPlanningBoardConstants.MODE_PLANNING_FOLDER,
			IPlanningBoardConstants.MODE_ASSIGNEE,
			IPlanningBoardConstants.MODE_PRIORITY,
			IPlanningBoardConstants.MODE_TEAM };

	/**
	 * Sort field names kept in the context, in the order of the sort combo's items.
	 */
	private static final String[] SORT_FIELDS = { "rank", "priority", "id" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	// Columns of the list view, numbered as PlanningBoardArtifactSorter expects.
	private static final int COLUMN_TEAM = 8;
	/**
	 * Columns 0 to 7 are matched by literal numbers in ListViewLabelProvider. These numbers and
	 * the titles array in createListViewViewer must stay in step.
	 */
	private static final int COLUMN_POINTS = 9;
	private static final int COLUMN_ESTIMATED = 10;
	private static final int COLUMN_REMAINING = 11;
	private static final int COLUMN_ACTUAL = 12;
	private static final int COLUMN_CALCULATE_EFFORT = 13;
	private static final int COLUMN_CALCULATE_POINTS = 14;

	/**
	 * A single static instance, built when the class loads, is shared by every planning board
	 * editor. The default display must exist at that time.
	 */
	private static HyperlinkSettings hyperlinkSettings = new HyperlinkSettings(
			Display.getDefault());

	/**
	 * Plug-in dialog settings. View, mode, sort and queries are stored under keys ending with the
	 * project id, and folder selections under keys that also hold the server URL, so each project
	 * keeps its own. highlightBy is stored once for all projects.
	 */
	private IDialogSettings settings = Activator.getDefault().getDialogSettings();

	private PlanningBoardConfiguration planningBoardConfiguration;

	/**
	 * Sort, search, filter and highlight state of the board. createPartControl builds a default
	 * one sorted by rank when the initialization data has none.
	 */
	private PlanningBoardContext context;

	// Project data, from the editor input's initialization data
	private List<IGalroToSite> projectPlanningFolders;
	private List<PlanningFolder> rootPlanningFolders;
	/**
	 * Planning folder id to its site. Lookups into it decide whether a stored or selected id is
	 * still valid.
	 */
	private Map<String, PlanningFolderSite> planningFolders;
	/**
	 * Parent folder id to its child folders. The lists are sorted in place by sequence whenever
	 * the folder list is built.
	 */
	private Map<String, List<PlanningFolder>> childMap;
	private TrackerUnit[] trackerUnits;
	private Set<User> users;
	/**
	 * Keyed by the assignee string that artifacts carry; getUserName and getUser read it.
	 */
	private Map<String, User> userMap;
	private PlanningBoardUser[] planningBoardUsers;
	private PlanningBoardTeam[] planningBoardTeams;
	private Map<String, PlanningBoardTeam> planningBoardTeamMap;
	private List<BoardTeam> teams;
	private Map<String, TeamHighlightingConfiguration> teamHighlightingMap;

	// Artifacts of the planning folders, keyed by planning folder id +
	// recursive + false
	private Map<String, Artifact[]> artifactMap = new HashMap<String, Artifact[]>();

	// All artifacts read, keyed by id
	private Map<String, Artifact> allArtifacts = new HashMap<String, Artifact>();

	/**
	 * Locally changed or new artifacts waiting for a save, each held once by equals.
	 * getBoardArtifacts shows these in place of the copies read from the server.
	 */
	private List<Artifact> updatedArtifacts = new ArrayList<Artifact>();
	/**
	 * Artifacts that are not new and are to be deleted on save. New artifacts are not queued here;
	 * they are taken out of updatedArtifacts instead.
	 */
	private List<Artifact> deletedArtifacts = new ArrayList<Artifact>();
	/**
	 * Filled through addRankChange and emptied by every refresh.
	 */
	private List<PlanningBoardRankChange> rankChanges = new ArrayList<PlanningBoardRankChange>();

	/**
	 * Null until getTrackerSites first reads it successfully; setTrackerSites can replace it.
	 */
	private List<TrackerSite> trackerSites;
	/**
	 * Tracker fields per tracker id, cached by getTrackerFields after a successful read.
	 */
	private Map<String, Field[]> trackerFieldsMap = new HashMap<String, Field[]>();

	/**
	 * Expansion state of cards, keyed by the column number followed by the artifact id.
	 */
	private Set<String> expandedArtifacts = new HashSet<String>();
	private Set<String> expandedUsers = new HashSet<String>();
	private Set<String> expandedPlanningFolders = new HashSet<String>();

	/**
	 * Created on first use by getSoapClient.
	 */
	private SoapClient soapClient;
	private String projectId;

	// The planning folder shown (the project id for unscheduled artifacts)
	private String selectedId;
	/**
	 * Folder of selectedId, or null when the project (unscheduled) is shown. showPlanningBoard
	 * sets it.
	 */
	private PlanningFolder currentFolder;

	// The planning folders of the columns view
	private String[] columnPlanningFolderIds = new String[3];

	/**
	 * One of VIEWS; it picks which viewer createBoard builds.
	 */
	private String view;
	/**
	 * One of MODES; it picks what the drop target list holds and which selection isSelected
	 * applies.
	 */
	private String mode;

	// What is selected among the assignees, priorities or teams; null for all
	private PlanningBoardUser selectedUser;
	/**
	 * -1 stands for all priorities, as isSelected and getAssigneePriority check.
	 */
	private int selectedPriority = -1;
	private PlanningBoardTeam selectedTeam;

	private boolean dirty;
	/**
	 * True while doSave's progress dialog runs; isBusy reports it.
	 */
	private boolean saving;
	/**
	 * Carries an exception out of BusyIndicator runnables, which cannot throw. Each reader resets
	 * it to null before running.
	 */
	private Exception error;
	private Exception saveError;
	/**
	 * The artifact data object being sent when the save failed. It is named in the error message.
	 */
	private ArtifactDO saveArtifact;
	/**
	 * Server time of the last refresh as a decimal string, or null when it could not be read.
	 */
	private String lastRefreshTime;

	// The artifacts of the cards or list view
	private List<Artifact> boardArtifacts = new ArrayList<Artifact>();
	/**
	 * The three columns of the columns view, rebuilt by showPlanningBoard. It is null until the
	 * columns view is first shown.
	 */
	private PlanningBoardColumns planningBoardColumns;

	/**
	 * A single edit domain, made in the constructor, serves every GEF viewer the editor creates.
	 */
	private EditDomain editDomain;
	private Composite boardComposite;
	private Combo planningFolderCombo;
	private Combo viewCombo;
	private Combo modeCombo;
	private Combo sortCombo;
	private Button descendingButton;
	private Combo highlightCombo;
	private Button filterButton;
	private Text searchText;
	/**
	 * Combos of the columns view, one per column; null in the other views.
	 */
	private Combo[] columnCombos;
	private Action saveAction;
	/**
	 * Only the viewer of the current view is non-null, because createBoard resets the others to
	 * null first.
	 */
	private GraphicalViewer graphicalViewer;
	private GraphicalViewer columnsViewer;
	private GraphicalViewer dropTargetViewer;
	private TreeViewer listViewViewer;
	/**
	 * Set when the cards viewer is created; isBusy asks it whether a drag is running.
	 */
	private BoardDragSourceListener dragSourceListener;
	/**
	 * Maps a display path (the folder's toString) to its folder. It is rebuilt each time
	 * getPlanningFolderPaths runs, and the combos map their text back through it.
	 */
	private Map<String, PlanningFolder> planningFolderPathMap;

	/**
	 * Registers for planning folder, team and artifact update events; dispose removes the same
	 * three registrations.
	 */
	public PlanningBoardEditor() {
		editDomain = new DefaultEditDomain(this);
		Activator.getDefault().addPlanningFolderListener(this);
		Activator.getDefault().addTeamListener(this);
		TrackerCorePlugin.addArtifactUpdateListener(this);
	}

	@Override
	public void dispose() {
		Activator.getDefault().removePlanningFolderListener(this);
		Activator.getDefault().removeTeamListener(this);
		TrackerCorePlugin.removeArtifactUpdateListener(this);
		super.dispose();
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// Only stores the site and input. The input is read, and cast to
		// PlanningFolderEditorInput, in createPartControl.
		setSite(site);
		setInput(input);
		setPartName(input.getName());
	}

	@Override
	public void createPartControl(Composite parent) {
		PlanningFolderEditorInput editorInput = (PlanningFolderEditorInput) getEditorInput();
		// If the input failed to load or has no server site, the editor closes at once.
		// boardComposite then stays null, so showPlanningBoard returns early if a listener fires
		// later.
		if (editorInput.getException() != null
				|| editorInput.getPlanningFolderSite().getSourceForgeSite() == null) {
			getSite().getPage().closeEditor(this, false);
			return;
		}
		planningBoardConfiguration = editorInput.getPlanningBoardConfiguration();
		PlanningBoardInitializationData initializationData = editorInput
				.getPlanningBoardInitializationData();
		// The initialization data is usually prepared beforehand. When it is missing it is built
		// here synchronously, with no progress shown.
		if (initializationData == null) {
			editorInput.initializePlanningBoard(new NullProgressMonitor());
			initializationData = editorInput.getPlanningBoardInitializationData();
		}
		projectPlanningFolders = initializationData.getProjectPlanningFolders();
		rootPlanningFolders = initializationData.getRootPlanningFolders();
		planningFolders = initializationData.getPlanningFolders();
		childMap = initializationData.getChildMap();
		trackerUnits = initializationData.getTrackerUnits();
		users = initializationData.getUsers();
		userMap = initializationData.getUserMap();
		planningBoardUsers = initializationData.getPlanningBoardUsers();
		planningBoardTeams = initializationData.getPlanningBoardTeams();
		planningBoardTeamMap = initializationData.getPlanningBoardTeamMap();
		teams = initializationData.getTeams();
		// An empty list lets loops over teams run when none were read.
		if (teams == null) {
			teams = new ArrayList<BoardTeam>();
		}
		teamHighlightingMap = initializationData.getTeamHighlightingMap();
		context = initializationData.getContext();
		if (context == null) {
			// the project's users could not be read
			context = new PlanningBoardContext();
			context.setId(PlanningBoardContext.DEFAULT);
			context.setSortField("rank"); //$NON-NLS-1$
		}
		artifactMap = initializationData.getArtifactMap();
		// Registers every preloaded artifact by id so getArtifact and the listeners can find it.
		for (Artifact[] artifacts : artifactMap.values()) {
			for (Artifact artifact : artifacts) {
				putArtifact(artifact);
			}
		}
		// Dropped from the input once copied, so the input no longer holds it; the check above
		// rebuilds it on another call.
		editorInput.setPlanningBoardInitializationData(null);
		projectId = editorInput.getPlanningFolderSite().getProjectId();
		// Creates the cached client before any server call.
		getSoapClient();
		updateLastRefreshTime();

		// No stored view, or a stored summaries view, falls back to cards, because the view combo
		// does not offer summaries.
		view = settings.get("PlanningBoardEditor.view." + projectId); //$NON-NLS-1$
		if (view == null || view.equals(IPlanningBoardConstants.VIEW_SUMMARIES)) {
			view = IPlanningBoardConstants.VIEW_CARDS;
		}
		mode = settings.get("PlanningBoardEditor.mode." + projectId); //$NON-NLS-1$
		// The team mode falls back to planning folders when the project has no teams, since the
		// mode combo then has no team item.
		if (mode == null || (mode.equals(IPlanningBoardConstants.MODE_TEAM) && planningBoardTeams == null)) {
			mode = IPlanningBoardConstants.MODE_PLANNING_FOLDER;
		}
		// An input opened on a folder wins over the stored selection. Otherwise a stored id is
		// kept only if it still names a folder or is the project id. Failing that, the first root
		// folder is taken, or the project when there are no roots.
		if (editorInput.isPlanningFolderSelected()) {
			selectedId = editorInput.getPlanningFolderSite().getPlanningFolderId();
		} else {
			selectedId = settings.get(getSelectionKey(null));
			if (selectedId == null || (planningFolders.get(selectedId) == null && !selectedId.equals(projectId))) {
				selectedId = rootPlanningFolders.isEmpty() ? projectId : rootPlanningFolders.get(0).getId();
			}
		}
		// Column folders are restored one by one. An id whose folder no longer exists leaves that
		// column empty (null).
		for (int i = 0; i < 3; i++) {
			String columnId = settings.get(getSelectionKey(i + 1));
			if (columnId != null && planningFolders.get(columnId) != null) {
				columnPlanningFolderIds[i] = columnId;
			}
		}

		GridLayout parentLayout = new GridLayout();
		parentLayout.marginHeight = 0;
		parentLayout.marginWidth = 0;
		parent.setLayout(parentLayout);
		// The header is built first. It reads the context and view set above and builds the folder
		// combo and path map that createBoard and showPlanningBoard use.
		createHeader(parent);
		boardComposite = new Composite(parent, SWT.NONE);
		boardComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout boardLayout = new GridLayout();
		boardLayout.numColumns = 2;
		boardLayout.marginHeight = 0;
		boardLayout.marginWidth = 0;
		boardComposite.setLayout(boardLayout);
		// createBoard only builds the viewers; showPlanningBoard fills them.
		createBoard();
		showPlanningBoard();
	}

	/**
	 * Null gives the key of the shown folder, and a column number 1 to 3 gives that column's key.
	 * Both end with the server URL and the project id; for example, column 2 gives
	 * PlanningFolderEditor.column2.<url>.<projectId>.
	 */
	private String getSelectionKey(Integer column) {
		String prefix = column == null ? "PlanningFolderEditor." : "PlanningFolderEditor.column" + column + "."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return prefix + getPlanningFolderSite().getSourceForgeSite().getConnectionUrl() + "." + projectId; //$NON-NLS-1$
	}

	private void createHeader(Composite parent) {
		Composite header = new Composite(parent, SWT.NONE);
		header.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout headerLayout = new GridLayout();
		// Eleven grid cells per row. The first row runs from the view label to the action toolbar.
		// The second runs from the search label (its field spanning seven cells) to the charts
		// toolbar.
		headerLayout.numColumns = 11;
		header.setLayout(headerLayout);

		new Label(header, SWT.NONE).setText(Messages.PlanningBoardEditor_35);
		viewCombo = new Combo(header, SWT.READ_ONLY);
		viewCombo.setItems(new String[] { Messages.PlanningBoardEditor_38,
				Messages.PlanningBoardEditor_36, Messages.PlanningBoardEditor_37 });
		// indexOf falls back to 0, so the combo gets a selection even for an unknown value.
		viewCombo.select(indexOf(VIEWS, view));
		viewCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The whole board is rebuilt, since each view uses its own viewer.
				view = VIEWS[viewCombo.getSelectionIndex()];
				settings.put("PlanningBoardEditor.view." + projectId, view); //$NON-NLS-1$
				createBoard();
				showPlanningBoard();
			}
		});

		modeCombo = new Combo(header, SWT.READ_ONLY);
		modeCombo.add(Messages.CardWallGroupSelectionDialog_5);
		modeCombo.add(Messages.CardWallGroupSelectionDialog_3);
		modeCombo.add(Messages.CardWallGroupSelectionDialog_4);
		// The team item is added only when teams are known; mode indices 0 to 2 do not depend on
		// it.
		if (planningBoardTeams != null) {
			modeCombo.add(Messages.CardWallGroupSelectionDialog_6);
		}
		modeCombo.select(indexOf(MODES, mode));
		modeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				mode = MODES[modeCombo.getSelectionIndex()];
				settings.put("PlanningBoardEditor.mode." + projectId, mode); //$NON-NLS-1$
				// Switching mode drops any user, priority or team picked in the old mode, so the
				// board shows everything until a new target is chosen.
				selectedUser = null;
				selectedPriority = -1;
				selectedTeam = null;
				refreshDropTarget();
				showPlanningBoard();
			}
		});

		new Label(header, SWT.NONE).setText(Messages.PlanningBoardEditor_34);
		planningFolderCombo = new Combo(header, SWT.READ_ONLY);
		GridData data = new GridData();
		data.widthHint = 250;
		planningFolderCombo.setLayoutData(data);
		refreshPlanningFolderCombo();
		planningFolderCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The first item is not in the path map and yields null, which
				// selectPlanningFolder turns into the project (unscheduled).
				selectPlanningFolder(planningFolderPathMap.get(planningFolderCombo.getText()));
			}
		});

		new Label(header, SWT.NONE).setText(Messages.PlanningBoardEditor_22);
		sortCombo = new Combo(header, SWT.READ_ONLY);
		sortCombo.setItems(new String[] { Messages.PlanningBoardEditor_23,
				Messages.PlanningBoardEditor_24, Messages.PlanningBoardEditor_25 });
		// A stored sort field that is not in SORT_FIELDS shows as rank (index 0).
		sortCombo.select(Math.max(0, indexOf(SORT_FIELDS, context.getSortField())));
		sortCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				context.setSortField(SORT_FIELDS[sortCombo.getSelectionIndex()]);
				context.clearComparator();
				settings.put("PlanningBoardEditor.sortBy." + projectId, context.getSortField()); //$NON-NLS-1$
				showPlanningBoard();
			}
		});
		descendingButton = new Button(header, SWT.CHECK);
		descendingButton.setText(Messages.PlanningBoardEditor_27);
		descendingButton.setSelection(context.isSortDescending());
		descendingButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				context.setSortDescending(descendingButton.getSelection());
				context.clearComparator();
				settings.put("PlanningBoardEditor.sortDescending." + projectId, descendingButton.getSelection()); //$NON-NLS-1$
				showPlanningBoard();
			}
		});

		new Label(header, SWT.NONE).setText(Messages.PlanningBoardEditor_30);
		highlightCombo = new Combo(header, SWT.READ_ONLY);
		highlightCombo.setItems(new String[] { Messages.PlanningBoardEditor_31,
				Messages.Artifact_26, Messages.Artifact_10, Messages.Artifact_7,
				Messages.PlanningBoardEditor_7 });
		highlightCombo.select(indexOf(HIGHLIGHT_VALUES, getHighlightBy()));
		highlightCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The choice is stored globally and then read back through getHighlightBy, which
				// turns team into none when the client's supports65 check fails. Choosing query
				// asks for the highlight query first.
				settings.put("PlanningBoardEditor.highlightBy", HIGHLIGHT_VALUES[highlightCombo.getSelectionIndex()]); //$NON-NLS-1$
				if (HIGHLIGHT_BY_QUERY.equals(getHighlightBy())) {
					selectQuery(PlanningBoardQuerySelectionDialog.TYPE_HIGHLIGHT);
				}
				showPlanningBoard();
			}
		});

		ToolBarManager toolBarManager = new ToolBarManager(SWT.FLAT | SWT.HORIZONTAL);
		PlanningBoardNewTaskAction newTaskAction = new PlanningBoardNewTaskAction(this, null, null);
		newTaskAction.setToolTipText(Messages.PlanningBoardEditor_57);
		newTaskAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("task-new.gif")); //$NON-NLS-1$
		toolBarManager.add(newTaskAction);
		toolBarManager.add(new Separator());
		Action configureAction = new Action() {
			@Override
			public void run() {
				configure();
			}
		};
		configureAction.setToolTipText(Messages.PlanningBoardEditor_11);
		configureAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("admin16.gif")); //$NON-NLS-1$
		toolBarManager.add(configureAction);
		saveAction = new Action() {
			@Override
			public void run() {
				doSave(new NullProgressMonitor());
			}
		};
		saveAction.setToolTipText(Messages.PlanningBoardEditor_10);
		saveAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("save.gif")); //$NON-NLS-1$
		// Disabled until setDirty(true) enables it.
		saveAction.setEnabled(false);
		toolBarManager.add(saveAction);
		Action refreshAction = new Action() {
			@Override
			public void run() {
				refreshArtifacts();
			}
		};
		refreshAction.setToolTipText(Messages.PlanningBoardEditor_1);
		refreshAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("refresh.gif")); //$NON-NLS-1$
		toolBarManager.add(refreshAction);
		toolBarManager.createControl(header);

		new Label(header, SWT.NONE).setText(Messages.PlanningBoardEditor_28);
		searchText = new Text(header, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 7;
		searchText.setLayoutData(data);
		// Every keystroke updates the search and redraws the board.
		searchText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				context.setSearch(searchText.getText());
				showPlanningBoard();
			}
		});

		new Label(header, SWT.NONE).setText(Messages.PlanningBoardEditor_29);
		filterButton = new Button(header, SWT.PUSH);
		filterButton.setText(getQueryText(context.getFilterQuery()));
		filterButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The board is redrawn even when the query dialog is cancelled.
				selectQuery(PlanningBoardQuerySelectionDialog.TYPE_FILTER);
				showPlanningBoard();
			}
		});
		ToolBarManager chartsToolBarManager = new ToolBarManager(SWT.FLAT | SWT.HORIZONTAL);
		chartsToolBarManager.add(new ChartsAction());
		chartsToolBarManager.createControl(header);
	}

	/**
	 * Lets the user choose the filter or highlight query (None clears it) and
	 * keeps the choice in the dialog settings.
	 * 
	 * @param type
	 *            {@link PlanningBoardQuerySelectionDialog#TYPE_FILTER} or
	 *            {@link PlanningBoardQuerySelectionDialog#TYPE_HIGHLIGHT}
	 */
	private void selectQuery(int type) {
		PlanningBoardQuerySelectionDialog dialog = new PlanningBoardQuerySelectionDialog(getSite().getShell(),
				getProjectSite(), planningBoardConfiguration, type);
		if (dialog.open() != Window.OK) {
			return;
		}
		Query query = dialog.getQuery();
		// the form PlanningBoardInitializationData reads
		String value = query == null ? null : query.getTrackerId() + "." + query.getDescription(); //$NON-NLS-1$
		// A filter change also relabels the button and lays out the header again, because the
		// description can change the button's width. Either way, the cached filter or highlight
		// results are cleared in the context.
		if (type == PlanningBoardQuerySelectionDialog.TYPE_FILTER) {
			context.setFilterQuery(query);
			context.clearFilterArtifacts();
			settings.put("PlanningBoardEditor.filterQuery." + projectId, value); //$NON-NLS-1$
			filterButton.setText(getQueryText(query));
			filterButton.getParent().layout();
		} else {
			context.setHighlightQuery(query);
			context.clearHighlightArtifacts();
			settings.put("PlanningBoardEditor.highlightQuery." + projectId, value); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the none label when there is no query, otherwise the query description.
	 */
	private static String getQueryText(Query query) {
		return query == null ? Messages.PlanningBoardEditor_31 : query.getDescription();
	}

	/**
	 * @return the artifacts the board shows
	 */
	@SuppressWarnings("unchecked")
	private Artifact[] getVisibleArtifacts() {
		// The list view gives its current input, which is already filtered. The graphical views
		// give the model of every artifact part in the viewer's registry, in the registry's
		// iteration order.
		List<Artifact> artifacts = new ArrayList<Artifact>();
		if (listViewViewer != null) {
			artifacts.addAll((List<Artifact>) listViewViewer.getInput());
		} else {
			GraphicalViewer viewer = graphicalViewer != null ? graphicalViewer : columnsViewer;
			for (Object editPart : viewer.getEditPartRegistry().values()) {
				if (editPart instanceof PlanningBoardArtifactEditPart) {
					artifacts.add((Artifact) ((EditPart) editPart).getModel());
				}
			}
		}
		return artifacts.toArray(new Artifact[artifacts.size()]);
	}

	/**
	 * Linear search. An unknown or null value gives 0, the first entry, not -1.
	 */
	private static int indexOf(String[] values, String value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Creates the drop target list and the board for the current view.
	 */
	private void createBoard() {
		// Disposing the old controls and nulling the viewer fields keeps the getters, setFocus and
		// getVisibleArtifacts from reaching a viewer of the previous view.
		for (org.eclipse.swt.widgets.Control control : boardComposite.getChildren()) {
			control.dispose();
		}
		graphicalViewer = null;
		columnsViewer = null;
		listViewViewer = null;
		columnCombos = null;

		// The drop target list is rebuilt with the board. It is both a drag source and a drop
		// target.
		dropTargetViewer = new ScrollingGraphicalViewer();
		dropTargetViewer.createControl(boardComposite);
		GridData data = new GridData(GridData.FILL_VERTICAL);
		data.widthHint = 240;
		dropTargetViewer.getControl().setLayoutData(data);
		dropTargetViewer.getControl().setBackground(ColorConstants.listBackground);
		dropTargetViewer.setRootEditPart(new SimpleRootEditPart());
		dropTargetViewer.setEditPartFactory(new PlanningBoardEditPartFactory(this, getPlanningFolderSite()));
		editDomain.addViewer(dropTargetViewer);
		dropTargetViewer.addDragSourceListener(new BoardDragSourceListener(dropTargetViewer));

		if (view.equals(IPlanningBoardConstants.VIEW_COLUMNS)) {
			createColumnsViewer();
		} else if (view.equals(IPlanningBoardConstants.VIEW_LIST)) {
			createListViewViewer();
		} else {
			createCardsViewer();
		}
		// the artifacts dropped are those selected on the board (in the list
		// view, where there is no board viewer, those selected in the list)
		dropTargetViewer.addDropTargetListener(new PlanningBoardDropTargetListener(
				graphicalViewer != null ? graphicalViewer : columnsViewer, dropTargetViewer, this));
		// The contents are set after the drop listener is attached.
		refreshDropTarget();
		boardComposite.layout(true, true);
	}

	private void createCardsViewer() {
		graphicalViewer = new ScrollingGraphicalViewer();
		graphicalViewer.createControl(boardComposite);
		graphicalViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		graphicalViewer.getControl().setBackground(ColorConstants.listBackground);
		graphicalViewer.setRootEditPart(new SimpleRootEditPart());
		graphicalViewer.setEditPartFactory(new PlanningBoardEditPartFactory(this, getPlanningFolderSite()));
		graphicalViewer.setContextMenu(new PlanningBoardMenuProvider(graphicalViewer, this));
		editDomain.addViewer(graphicalViewer);
		dragSourceListener = new BoardDragSourceListener(graphicalViewer);
		graphicalViewer.addDragSourceListener(dragSourceListener);
		graphicalViewer.addDropTargetListener(new PlanningBoardDropTargetListener(graphicalViewer, this));
		// DEL removes the selected cards locally; see getDeleteKeyHandler.
		graphicalViewer.setKeyHandler(getDeleteKeyHandler(graphicalViewer));
		// The workbench selection follows this viewer while the cards view is shown.
		getSite().setSelectionProvider(graphicalViewer);
	}

	private void createColumnsViewer() {
		Composite columnsComposite = new Composite(boardComposite, SWT.NONE);
		columnsComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		layout.makeColumnsEqualWidth = false;
		layout.marginHeight = 0;
		columnsComposite.setLayout(layout);
		columnCombos = new Combo[3];
		for (int i = 0; i < 3; i++) {
			final int column = i;
			columnCombos[i] = new Combo(columnsComposite, SWT.READ_ONLY);
			GridData data = new GridData();
			data.widthHint = 350;
			columnCombos[i].setLayoutData(data);
			// The empty first item clears the column. It is not in the path map, so the column id
			// becomes null.
			columnCombos[i].add(""); //$NON-NLS-1$
			for (String path : getPlanningFolderPaths()) {
				columnCombos[i].add(path);
			}
			// The stored folder is shown by its path text, and an empty column shows the empty
			// item.
			PlanningFolderSite site = columnPlanningFolderIds[i] == null ? null : planningFolders.get(columnPlanningFolderIds[i]);
			columnCombos[i].setText(site == null ? "" : site.getPlanningFolder().toString()); //$NON-NLS-1$
			columnCombos[i].addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					PlanningFolder planningFolder = planningFolderPathMap.get(columnCombos[column].getText());
					// Clearing a column is not written to the settings, so the previously stored
					// folder returns when the editor is next opened.
					columnPlanningFolderIds[column] = planningFolder == null ? null : planningFolder.getId();
					if (planningFolder != null) {
						settings.put(getSelectionKey(column + 1), planningFolder.getId());
					}
					showPlanningBoard();
				}
			});
		}
		// A single graphical viewer holds all three columns and spans the three combo cells above
		// it.
		columnsViewer = new ScrollingGraphicalViewer();
		columnsViewer.createControl(columnsComposite);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 3;
		columnsViewer.getControl().setLayoutData(data);
		columnsViewer.getControl().setBackground(ColorConstants.listBackground);
		columnsViewer.setRootEditPart(new SimpleRootEditPart());
		columnsViewer.setEditPartFactory(new PlanningBoardEditPartFactory(this, getPlanningFolderSite()));
		columnsViewer.setContextMenu(new PlanningBoardMenuProvider(columnsViewer, this));
		editDomain.addViewer(columnsViewer);
		columnsViewer.setKeyHandler(getDeleteKeyHandler(columnsViewer));
		getSite().setSelectionProvider(columnsViewer);
	}

	private void createListViewViewer() {
		listViewViewer = new TreeViewer(boardComposite, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		listViewViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
		listViewViewer.getTree().setHeaderVisible(true);
		listViewViewer.getTree().setLinesVisible(true);
		String[] titles = { Messages.Artifact_2, Messages.Artifact_4,
				Messages.Artifact_10, Messages.CardWallSavePage_13,
				Messages.Artifact_26, Messages.Artifact_24, Messages.Artifact_12,
				Messages.Artifact_28, Messages.Artifact_7, Messages.Artifact_1,
				Messages.Artifact_17, Messages.Artifact_19, Messages.Artifact_21,
				Messages.Artifact_3, Messages.Artifact_5 };
		// One width per title, in the same order. The label provider's column numbers follow this
		// order too.
		int[] widths = { 80, 250, 60, 150, 120, 120, 80, 80, 100, 60, 80, 80, 80, 60, 60 };
		for (int i = 0; i < titles.length; i++) {
			final int column = i;
			final TreeColumn treeColumn = new TreeColumn(listViewViewer.getTree(), SWT.LEFT);
			treeColumn.setText(titles[i]);
			treeColumn.setWidth(widths[i]);
			treeColumn.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					PlanningBoardArtifactSorter sorter = (PlanningBoardArtifactSorter) listViewViewer.getSorter();
					// Clicking the same column again reverses the order, and a third click
					// restores it. For example, clicking column 2 three times gives ascending,
					// then descending, then ascending again. Clicking a different column starts
					// ascending.
					boolean reversed = sorter != null && sorter.getColumnNumber() == column && !sorter.isReversed();
					sorter = new PlanningBoardArtifactSorter(PlanningBoardEditor.this, column);
					sorter.setReversed(reversed);
					listViewViewer.setSorter(sorter);
				}
			});
		}
		listViewViewer.setContentProvider(new ListViewContentProvider());
		listViewViewer.setLabelProvider(new ListViewLabelProvider());
		// The list starts sorted by column 0, ascending.
		listViewViewer.setSorter(new PlanningBoardArtifactSorter(this, 0));
		Transfer[] transfers = { LocalSelectionTransfer.getTransfer() };
		// The selection goes into LocalSelectionTransfer at drag start and is also given as the
		// event data.
		listViewViewer.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE, transfers, new DragSourceAdapter() {
			@Override
			public void dragStart(DragSourceEvent event) {
				LocalSelectionTransfer.getTransfer().setSelection(listViewViewer.getSelection());
			}

			@Override
			public void dragSetData(DragSourceEvent event) {
				event.data = listViewViewer.getSelection();
			}
		});
		listViewViewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE, transfers,
				new PlanningBoardListViewDropAdapter(listViewViewer, this));
		getSite().setSelectionProvider(listViewViewer);
	}

	private KeyHandler getDeleteKeyHandler(final GraphicalViewer viewer) {
		return new KeyHandler() {
			@Override
			public boolean keyPressed(KeyEvent event) {
				if (event.keyCode == SWT.DEL) {
					boolean deleted = false;
					for (Object editPart : viewer.getSelectedEditParts()) {
						if (editPart instanceof PlanningBoardArtifactEditPart) {
							artifactDeleted((Artifact) ((EditPart) editPart).getModel());
							deleted = true;
						}
					}
					if (deleted) {
						showPlanningBoard();
						// Dirty is recomputed rather than set, so deleting only new, unsaved
						// artifacts can leave the editor clean.
						setDirty(hasPendingUpdates());
					}
				}
				// The key is passed on after handling, so other bindings still see it.
				return super.keyPressed(event);
			}
		};
	}

	/**
	 * Opens the configurations wizard; the board is not redrawn here.
	 */
	private void configure() {
		PlanningBoardConfigurationsWizard wizard = new PlanningBoardConfigurationsWizard(getProjectSite());
		WizardDialog dialog = new ClosableWizardDialog(Display.getDefault().getActiveShell(), wizard);
		dialog.open();
	}

	/**
	 * Shows the board again from the artifacts read, for the current view,
	 * mode and selection.
	 */
	public void showPlanningBoard() {
		// Returns when the board was never built or is gone, for example when the editor closed
		// itself in createPartControl or a listener fires after closing.
		if (boardComposite == null || boardComposite.isDisposed()) {
			return;
		}
		// No site exists for the project id, so currentFolder becomes null for the unscheduled
		// view.
		PlanningFolderSite planningFolderSite = planningFolders.get(selectedId);
		currentFolder = planningFolderSite == null ? null : planningFolderSite.getPlanningFolder();
		((PlanningFolderEditorInput) getEditorInput()).setPlanningFolderId(selectedId);
		// The shown folder is written to the settings on every redraw, and the editor input
		// follows it as well.
		settings.put(getSelectionKey(null), selectedId);
		if (planningFolderCombo != null && !planningFolderCombo.isDisposed()) {
			planningFolderCombo.setText(currentFolder == null ? Messages.PlanningFolderFigure_4 : currentFolder.toString());
		}
		if (view.equals(IPlanningBoardConstants.VIEW_COLUMNS)) {
			// Each column is read from its own folder; selectedId only sets the header combo here.
			planningBoardColumns = new PlanningBoardColumns();
			planningBoardColumns.setColumn1(getColumn(1));
			planningBoardColumns.setColumn2(getColumn(2));
			planningBoardColumns.setColumn3(getColumn(3));
			columnsViewer.setContents(planningBoardColumns);
			// The columns view does not update boardArtifacts.
			return;
		}
		// a folder with its sub-folders; for Unscheduled (the project), only the artifacts in none
		boardArtifacts = getBoardArtifacts(getArtifacts(selectedId, !selectedId.equals(projectId)));
		// The list view applies the context and configuration filters in refreshListView; the
		// cards view passes the artifacts on as they are.
		if (view.equals(IPlanningBoardConstants.VIEW_LIST)) {
			refreshListView();
		} else {
			PlanningBoard planningBoard = new PlanningBoard();
			planningBoard.setPlanningBoardArtifacts(boardArtifacts);
			graphicalViewer.setContents(planningBoard);
		}
	}

	private PlanningBoardColumn getColumn(int column) {
		// Columns are numbered 1 to 3 and stored at index column - 1. A column without a folder is
		// empty, and each folder is read without its sub-folders.
		PlanningBoardColumn planningBoardColumn = new PlanningBoardColumn(column);
		String planningFolderId = columnPlanningFolderIds[column - 1];
		List<Artifact> artifacts;
		if (planningFolderId == null) {
			artifacts = new ArrayList<Artifact>();
		} else {
			artifacts = getBoardArtifacts(getArtifacts(planningFolderId, false));
		}
		planningBoardColumn.setPlanningBoardArtifacts(artifacts);
		return planningBoardColumn;
	}

	/**
	 * The artifacts to show: those read, with the local changes, without the
	 * deleted ones, and in the assignees, priorities and teams modes only those
	 * of the selected user, priority or team.
	 */
	List<Artifact> getBoardArtifacts(Artifact[] artifacts) {
		List<Artifact> result = new ArrayList<Artifact>();
		if (artifacts == null) {
			return result;
		}
		for (Artifact artifact : artifacts) {
			// Matches by equals. The local copy replaces the one read, so unsaved edits show.
			Artifact local = getUpdatedArtifact(artifact);
			// Deleted artifacts, and those outside the selected user, priority or team, are left
			// out.
			if (deletedArtifacts.contains(local) || !isSelected(local)) {
				continue;
			}
			result.add(local);
		}
		return result;
	}

	private boolean isSelected(Artifact artifact) {
		// The columns view shows all of its artifacts whatever is selected in the drop target
		// list.
		if (view.equals(IPlanningBoardConstants.VIEW_COLUMNS)) {
			return true;
		}
		if (mode.equals(IPlanningBoardConstants.MODE_ASSIGNEE) && selectedUser != null) {
			if (selectedUser == PlanningBoardUser.UNASSIGNED_USER) {
				return isUnassigned(artifact);
			}
			// The assignee may be held as a user id or a name, so both are compared.
			return selectedUser.getId().equals(artifact.getAssignedTo())
					|| selectedUser.getName().equals(artifact.getAssignedTo());
		}
		if (mode.equals(IPlanningBoardConstants.MODE_PRIORITY) && selectedPriority != -1) {
			return artifact.getPriority() == selectedPriority;
		}
		if (mode.equals(IPlanningBoardConstants.MODE_TEAM) && selectedTeam != null) {
			if (selectedTeam == PlanningBoardTeam.NO_TEAM) {
				// No team matches a null or empty team id.
				return artifact.getTeamId() == null || artifact.getTeamId().length() == 0;
			}
			return selectedTeam.getTeam().getId().equals(artifact.getTeamId());
		}
		return true;
	}

	private static boolean isUnassigned(Artifact artifact) {
		String assignedTo = artifact.getAssignedTo();
		// Any of these counts as nobody: null, an empty string, the literal "No user", the
		// configuration's unassigned value, and the two localized labels.
		return assignedTo == null || assignedTo.length() == 0
				|| assignedTo.equals("No user") //$NON-NLS-1$
				|| assignedTo.equals(PlanningBoardConfiguration.UNASSIGNED)
				|| assignedTo.equals(Messages.PlanningFolderEditor_none)
				|| assignedTo.equals(Messages.PlanningFolderEditor_noUser);
	}

	/**
	 * Returns the artifacts of a planning folder (with those of its
	 * sub-folders if recursive), read from the server the first time.
	 */
	public Artifact[] getArtifacts(final String planningFolderId, final boolean recursive) {
		// The cache key is the id, the recursive flag and a constant false run together. For
		// example, folder pf1 read recursively gives "pf1truefalse". readArtifacts writes the same
		// form.
		final String key = planningFolderId + recursive + false;
		Artifact[] artifacts = artifactMap.get(key);
		if (artifacts == null) {
			// Reset here because the runnable sets it and cannot throw.
			error = null;
			BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
				public void run() {
					try {
						readArtifacts(planningFolderId, recursive);
					} catch (RemoteException e) {
						error = e;
					}
				}
			});
			// On failure the key stays absent, so null is returned and the next call tries the
			// server again.
			if (error != null) {
				com.galroto.desktop.Activator.handleError(error);
				MessageDialog.openError(Display.getDefault().getActiveShell(),
						Messages.PlanningFolderEditorPage_getArtifacts, error.getMessage());
			}
			artifacts = artifactMap.get(key);
		}
		return artifacts;
	}

	private void readArtifacts(String planningFolderId, boolean recursive) throws RemoteException {
		// Artifacts of trackers outside the configuration are dropped. Each kept artifact gets its
		// folder object when that folder is known and is registered by id.
		Collection<Artifact> folderArtifacts = getSoapClient().getPlanningFolderArtifacts(planningFolderId, recursive);
		List<Artifact> artifacts = new ArrayList<Artifact>();
		for (Artifact artifact : folderArtifacts) {
			if (planningBoardConfiguration.isPlanningBoardTracker(artifact.getTrackerId())) {
				if (artifact.getPlanningFolderId() != null) {
					PlanningFolderSite planningFolderSite = planningFolders.get(artifact.getPlanningFolderId());
					if (planningFolderSite != null) {
						artifact.setPlanningFolder(planningFolderSite.getPlanningFolder());
					}
				}
				putArtifact(artifact);
				artifacts.add(artifact);
			}
		}
		// Stored even when empty, so an empty folder is not read again until the cache is cleared.
		artifactMap.put(planningFolderId + recursive + false, artifacts.toArray(new Artifact[artifacts.size()]));
	}

	private Artifact getUpdatedArtifact(Artifact artifact) {
		// indexOf uses equals, so a separate object equal to an updated artifact is replaced by
		// the updated one.
		int index = updatedArtifacts.indexOf(artifact);
		return index == -1 ? artifact : updatedArtifacts.get(index);
	}

	public void refreshListView() {
		if (listViewViewer != null && !listViewViewer.getControl().isDisposed()) {
			List<Artifact> artifacts = new ArrayList<Artifact>();
			for (Artifact artifact : boardArtifacts) {
				// A filter that throws for one artifact only leaves that artifact out; the rest
				// are still shown.
				try {
					if (context.includeArtifact(this, artifact)
							&& planningBoardConfiguration.includeArtifact(this, artifact)) {
						artifacts.add(artifact);
					}
				} catch (RemoteException e) {
					com.galroto.desktop.Activator.handleError(e);
				}
			}
			listViewViewer.setInput(artifacts);
			// Children are shown expanded.
			listViewViewer.expandAll();
		}
	}

	/**
	 * Shows the drop targets of the current mode again.
	 */
	public void refreshDropTarget() {
		if (dropTargetViewer != null && !dropTargetViewer.getControl().isDisposed()) {
			// A new drop target model for the current mode replaces the old one.
			dropTargetViewer.setContents(new PlanningBoardDropTarget(getDropTargetType()));
		}
	}

	private void refreshPlanningFolderCombo() {
		// Item 0 is the unscheduled entry, and the folder paths follow in tree order.
		planningFolderCombo.removeAll();
		planningFolderCombo.add(Messages.PlanningFolderFigure_4);
		for (String path : getPlanningFolderPaths()) {
			planningFolderCombo.add(path);
		}
		planningFolderCombo.setText(currentFolder == null ? Messages.PlanningFolderFigure_4 : currentFolder.toString());
	}

	private List<String> getPlanningFolderPaths() {
		// The path map is rebuilt as a side effect, so every combo built from these paths can map
		// its text back. Folders with equal paths share one key, and the later one wins.
		planningFolderPathMap = new HashMap<String, PlanningFolder>();
		List<String> paths = new ArrayList<String>();
		for (IGalroToSite site : getPlanningFolderList()) {
			PlanningFolder planningFolder = ((PlanningFolderSite) site).getPlanningFolder();
			// Hidden or frozen folders are left out unless the preference shows them.
			if (showHiddenPlanningFolders() || !new PlanningBoardPlanningFolder(planningFolder).isHiddenOrFrozen()) {
				paths.add(planningFolder.toString());
				planningFolderPathMap.put(planningFolder.toString(), planningFolder);
			}
		}
		return paths;
	}

	/**
	 * @return the planning folders of the project, each followed by its
	 *         sub-folders
	 */
	public List<IGalroToSite> getPlanningFolderList() {
		// Depth first: each root comes first, then its children ordered by sequence, each followed
		// by its own children. A folder without a site is skipped together with its whole subtree.
		List<IGalroToSite> planningFolderList = new ArrayList<IGalroToSite>();
		for (PlanningFolder planningFolder : rootPlanningFolders) {
			PlanningFolderSite site = planningFolders.get(planningFolder.getId());
			if (site != null) {
				planningFolderList.add(site);
				addChildPlanningFolders(planningFolder.getId(), planningFolderList);
			}
		}
		return planningFolderList;
	}

	private void addChildPlanningFolders(String planningFolderId, List<IGalroToSite> planningFolderList) {
		List<PlanningFolder> childFolders = childMap.get(planningFolderId);
		if (childFolders != null) {
			// Sorts the list held in childMap in place, so the new order persists there.
			Collections.sort(childFolders, new Comparator<PlanningFolder>() {
				public int compare(PlanningFolder pf1, PlanningFolder pf2) {
					return Integer.valueOf(pf1.getSequence()).compareTo(Integer.valueOf(pf2.getSequence()));
				}
			});
			for (PlanningFolder childFolder : childFolders) {
				PlanningFolderSite child = planningFolders.get(childFolder.getId());
				if (child != null) {
					planningFolderList.add(child);
					addChildPlanningFolders(childFolder.getId(), planningFolderList);
				}
			}
		}
	}

	public boolean showHiddenPlanningFolders() {
		// The preference is read on each call, so a change applies the next time paths are built.
		return Activator.getDefault().getPreferenceStore().getBoolean("pref_planningboard_show_hidden_folders"); //$NON-NLS-1$
	}

	/**
	 * Reads the planning folders of the project again.
	 */
	public void refreshPlanningFolderList() {
		// The read runs on the UI thread under a busy cursor.
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			public void run() {
				try {
					List<IGalroToSite> sites = getSoapClient().getPlanningFolders(projectId, true, false, projectId);
					Map<String, PlanningFolderSite> folders = new HashMap<String, PlanningFolderSite>();
					List<PlanningFolder> roots = new ArrayList<PlanningFolder>();
					Map<String, List<PlanningFolder>> children = new HashMap<String, List<PlanningFolder>>();
					for (IGalroToSite site : sites) {
						PlanningFolderSite planningFolderSite = (PlanningFolderSite) site;
						PlanningFolder planningFolder = planningFolderSite.getPlanningFolder();
						folders.put(planningFolderSite.getPlanningFolderId(), planningFolderSite);
						// A parent id that starts with "PlanningApp" marks a root folder. Any
						// other parent id groups the folder under that parent.
						if (planningFolder.getParentFolderId().startsWith("PlanningApp")) { //$NON-NLS-1$
							roots.add(planningFolder);
						} else {
							List<PlanningFolder> childList = children.get(planningFolder.getParentFolderId());
							if (childList == null) {
								childList = new ArrayList<PlanningFolder>();
								children.put(planningFolder.getParentFolderId(), childList);
							}
							childList.add(planningFolder);
						}
					}
					// A second pass links each folder to its parent object, since a parent may
					// come later in the list.
					for (IGalroToSite site : sites) {
						PlanningFolder planningFolder = ((PlanningFolderSite) site).getPlanningFolder();
						PlanningFolderSite parent = folders.get(planningFolder.getParentFolderId());
						if (parent != null) {
							planningFolder.setParentPlanningFolder(parent.getPlanningFolder());
						}
					}
					// The fields are replaced only after a complete read; on error the old folder
					// data stays.
					projectPlanningFolders = sites;
					planningFolders = folders;
					rootPlanningFolders = roots;
					childMap = children;
				} catch (RemoteException e) {
					com.galroto.desktop.Activator.handleError(Messages.PlanningBoardEditor_144, e);
				}
			}
		});
		// The combo is rebuilt after the read. The selected id and the column ids are not checked
		// against the new folders here.
		if (planningFolderCombo != null && !planningFolderCombo.isDisposed()) {
			refreshPlanningFolderCombo();
		}
		refreshDropTarget();
	}

	public void selectPlanningFolder(PlanningFolder planningFolder) {
		// Null selects the project, which shows the unscheduled artifacts.
		selectedId = planningFolder == null ? projectId : planningFolder.getId();
		showPlanningBoard();
	}

	public void selectUser(PlanningBoardUser user) {
		selectedUser = user;
		showPlanningBoard();
	}

	public void selectPriority(int priority) {
		selectedPriority = priority;
		showPlanningBoard();
	}

	public void selectTeam(PlanningBoardTeam team) {
		selectedTeam = team;
		showPlanningBoard();
	}

	public void selectTeam(BoardTeam team) {
		// A BoardTeam is mapped to its board team by id. A null team, a missing map or an unknown
		// id selects all teams.
		selectTeam(team == null || planningBoardTeamMap == null ? null : planningBoardTeamMap.get(team.getId()));
	}

	/**
	 * Opens the update dialog of the planning folder shown.
	 */
	public void updatePlanningFolder() {
		// The project id has no site, so nothing opens for the unscheduled view.
		PlanningFolderSite planningFolderSite = planningFolders.get(selectedId);
		if (planningFolderSite != null) {
			UpdatePlanningFolderAction action = new UpdatePlanningFolderAction();
			// The update action runs through a wrapper, with the shown folder as its selection.
			ActionDelegateWrapper wrapper = new ActionDelegateWrapper(null, null, action);
			action.selectionChanged(wrapper, new StructuredSelection(planningFolderSite));
			wrapper.run();
		}
	}

	// -----------------------------------------------------------------------
	// Moves
	// -----------------------------------------------------------------------

	/**
	 * Moves the artifacts to the planning folder on the server (none: to the
	 * project, unscheduled) and shows the board again.
	 */
	public void assignToPlanningFolder(final List<Artifact> artifacts,
			final String planningFolderId, final List<Artifact> movedArtifacts) {
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) {
				monitor.beginTask(Messages.PlanningFolderEditor_updatingArtifacts, artifacts.size());
				assignToPlanningFolder(artifacts, planningFolderId, movedArtifacts, false, monitor);
				monitor.done();
			}
		};
		try {
			// With fork false the moves run in the UI thread, so the error dialogs inside can
			// open. The dialog cannot be cancelled.
			new ProgressMonitorDialog(Display.getDefault().getActiveShell()).run(false, false, runnable);
		} catch (Exception e) {
			com.galroto.desktop.Activator.handleError(e);
		}
		// The board is redrawn whatever the outcome.
		showPlanningBoard();
	}

	/**
	 * Moves the artifacts to the planning folder on the server; a new artifact
	 * is moved locally and saved with the others.
	 * 
	 * @param movedArtifacts
	 *            collects the artifacts moved
	 * @param refresh
	 *            whether to show the board again
	 * @return false if a move failed (the error has been shown)
	 */
	public boolean assignToPlanningFolder(List<Artifact> artifacts,
			String planningFolderId, List<Artifact> movedArtifacts,
			boolean refresh, IProgressMonitor monitor) {
		// A null or unknown folder id means the project: planningFolder becomes null and targetId
		// the project id.
		PlanningFolderSite planningFolderSite = planningFolderId == null ? null : planningFolders.get(planningFolderId);
		PlanningFolder planningFolder = planningFolderSite == null ? null : planningFolderSite.getPlanningFolder();
		String targetId = planningFolder == null ? projectId : planningFolderId;
		boolean success = true;
		for (Artifact artifact : artifacts) {
			// Artifacts already in the target are skipped. For example, moving A (in pf1) and B
			// (in pf2) to pf1 moves only B.
			if (targetId.equals(artifact.getPlanningFolderId())
					|| (planningFolder == null && artifact.getPlanningFolderId() == null)) {
				continue;
			}
			monitor.subTask(artifact.getId());
			try {
				// Artifacts that are not new are moved on the server at once, where an empty
				// folder id removes them from their folder. A new artifact only gets its folder
				// flag set, and saveArtifacts sends it with the rest.
				if (!artifact.isNew()) {
					ArtifactDO artifactDO = getSoapClient().getArtifact(artifact.getId());
					// an empty id takes the artifact out of its planning folder
					artifactDO.setPlanningFolderId(planningFolder == null ? "" : planningFolderId); //$NON-NLS-1$
					getSoapClient().setArtifactData(artifactDO, null);
				} else {
					artifact.setPlanningFolderIdDirty(true);
					artifactUpdated(artifact);
				}
				// The local object follows the move only after the server call or local flagging
				// succeeds.
				artifact.setPlanningFolderId(planningFolder == null ? null : planningFolderId);
				artifact.setPlanningFolder(planningFolder);
				movedArtifacts.add(artifact);
			} catch (Exception e) {
				success = false;
				com.galroto.desktop.Activator.handleError(e);
				MessageDialog.openError(Display.getDefault().getActiveShell(),
						Messages.PlanningFolderEditor_updateArtifacts,
						Messages.PlanningFolderEditor_errorUpdating + artifact.getId() + ":\n\n" + e.getMessage()); //$NON-NLS-1$
				// The first failure stops the loop. Artifacts moved before it stay moved and stay
				// in movedArtifacts.
				break;
			}
			monitor.worked(1);
		}
		if (!movedArtifacts.isEmpty()) {
			// the planning folders' artifacts have changed
			artifactMap.clear();
		}
		if (refresh) {
			showPlanningBoard();
		}
		return success;
	}

	/**
	 * Assigns the artifacts to the user locally; saving sends the change.
	 */
	public void assignToUser(List<Artifact> artifacts, PlanningBoardUser user) {
		for (Artifact artifact : artifacts) {
			// Unassigning sets the no-user label as both assignee and full name. getUserName later
			// turns it into null, and the save sends an empty assignee.
			if (user == PlanningBoardUser.UNASSIGNED_USER) {
				if (isUnassigned(artifact)) {
					continue;
				}
				artifact.setAssignedToDirty(true);
				artifact.setAssignedTo(Messages.PlanningFolderEditor_noUser);
				artifact.setAssignedToFullName(Messages.PlanningFolderEditor_noUser);
			} else {
				// An artifact already assigned to this user id is left unchanged.
				if (user.getId().equals(artifact.getAssignedTo())) {
					continue;
				}
				artifact.setAssignedToDirty(true);
				artifact.setAssignedTo(user.getId());
				artifact.setAssignedToFullName(user.getName());
			}
			artifactUpdated(artifact);
			// Dirty is set only for a changed artifact, so when nothing changes the editor keeps
			// its state.
			setDirty(true);
		}
		showPlanningBoard();
	}

	/**
	 * Gives the artifacts the priority locally; saving sends the change.
	 */
	public void assignToPriority(List<Artifact> artifacts, int priority) {
		for (Artifact artifact : artifacts) {
			if (artifact.getPriority() != priority) {
				artifact.setPriorityDirty(true);
				artifact.setPriority(priority);
				artifactUpdated(artifact);
				setDirty(true);
			}
		}
		showPlanningBoard();
	}

	/**
	 * Gives the artifacts to the team (none: no team) locally; saving sends
	 * the change.
	 */
	public void assignToTeam(List<Artifact> artifacts, PlanningBoardTeam team) {
		// an empty id takes the artifact out of its team
		String teamId = team == PlanningBoardTeam.NO_TEAM ? "" : team.getTeam().getId(); //$NON-NLS-1$
		for (Artifact artifact : artifacts) {
			// A missing team id counts as empty, so moving an artifact that has no team to no team
			// skips it.
			String oldTeamId = artifact.getTeamId() == null ? "" : artifact.getTeamId(); //$NON-NLS-1$
			if (teamId.equals(oldTeamId)) {
				continue;
			}
			// the save page shows the team titles: the current one is kept as the previous one
			PlanningBoardTeam oldTeam = getPlanningBoardTeamMap().get(oldTeamId);
			artifact.setTeamTitle(oldTeam == null ? null : oldTeam.getTeam().getTitle());
			artifact.setTeamIdDirty(true);
			artifact.setTeamId(teamId);
			artifact.setTeamTitle(team == PlanningBoardTeam.NO_TEAM ? Messages.PlanningFolderSavePage_none
					: team.getTeam().getTitle());
			artifactUpdated(artifact);
			setDirty(true);
		}
		showPlanningBoard();
	}

	public void addRankChange(PlanningBoardRankChange rankChange) {
		// Rank changes build up here until a refresh empties the list; getRankChanges returns the
		// live list.
		rankChanges.add(rankChange);
	}

	public List<PlanningBoardRankChange> getRankChanges() {
		return rankChanges;
	}

	// -----------------------------------------------------------------------
	// Local changes and saving
	// -----------------------------------------------------------------------

	/**
	 * Remembers a locally changed (or new) artifact until it is saved.
	 */
	public void artifactUpdated(Artifact artifact) {
		// Each artifact is kept once. putArtifact then makes this object the one getArtifact
		// returns for its id.
		if (!updatedArtifacts.contains(artifact)) {
			updatedArtifacts.add(artifact);
		}
		putArtifact(artifact);
	}

	public void artifactDeleted(Artifact artifact) {
		// For a new artifact only its pending update is dropped; others are queued for deletion on
		// save.
		if (artifact.isNew()) {
			updatedArtifacts.remove(artifact);
		} else if (!deletedArtifacts.contains(artifact)) {
			deletedArtifacts.add(artifact);
		}
	}

	public boolean hasPendingUpdates() {
		return updatedArtifacts.size() > 0 || deletedArtifacts.size() > 0;
	}

	public void clearPendingUpdates() {
		// Fresh lists are assigned instead of clearing, so any holder of the old list objects
		// still sees their contents.
		updatedArtifacts = new ArrayList<Artifact>();
		deletedArtifacts = new ArrayList<Artifact>();
		setDirty(false);
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
		if (saveAction != null) {
			saveAction.setEnabled(dirty);
		}
		// Tells the workbench the dirty state changed.
		firePropertyChange(PROP_DIRTY);
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void doSaveAs() {
	}

	/**
	 * Sends the local changes to the server: new artifacts are created,
	 * changed fields set, parent changes made and deleted artifacts deleted.
	 */
	@Override
	public void doSave(IProgressMonitor progressMonitor) {
		// The save page lists the pending changes and collects a comment. Cancelling marks the
		// monitor cancelled and sends nothing.
		TaskBoardSavePage savePage = new TaskBoardSavePage(this, updatedArtifacts,
				deletedArtifacts, getPlanningFolderSite().getConnectionUrl(), getTrackerUnit());
		GalroToWizard wizard = new GalroToWizard(savePage);
		GalroToWizardDialog dialog = new GalroToWizardDialog(Display.getDefault().getActiveShell(), wizard);
		wizard.setParentDialog(dialog);
		if (dialog.open() != Window.OK) {
			progressMonitor.setCanceled(true);
			return;
		}
		final String comment = savePage.getComment();
		saveError = null;
		saveArtifact = null;
		// Runs away from the UI thread. Exceptions are kept in saveError so the UI thread can
		// report them after the dialog closes.
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				monitor.beginTask(Messages.PlanningFolderEditor_updatingArtifacts,
						updatedArtifacts.size() + deletedArtifacts.size());
				try {
					saveArtifacts(comment, monitor);
				} catch (Exception e) {
					saveError = e;
					com.galroto.desktop.Activator.handleError(e);
				} finally {
					monitor.done();
				}
			}
		};
		try {
			// saving makes isBusy return true while the dialog runs.
			saving = true;
			// With fork true, saveArtifacts runs in a separate thread. The dialog cannot be
			// cancelled.
			new ProgressMonitorDialog(Display.getDefault().getActiveShell()).run(true, false, runnable);
		} catch (Exception e) {
			com.galroto.desktop.Activator.handleError(e);
			saveError = e;
		} finally {
			saving = false;
		}
		// On failure the pending lists stay as they are. The message names the artifact being sent
		// at the time, if any.
		if (saveError != null) {
			StringBuffer message = new StringBuffer();
			if (saveArtifact != null) {
				message.append(Messages.PlanningFolderEditor_errorUpdating + saveArtifact.getId() + ":\n\n"); //$NON-NLS-1$
			}
			message.append(saveError.getMessage());
			MessageDialog.openError(Display.getDefault().getActiveShell(),
					Messages.PlanningFolderEditor_updateArtifacts, message.toString());
			progressMonitor.setCanceled(true);
			return;
		}
		// Success clears the pending changes and rereads everything without asking, since nothing
		// is dirty any more.
		clearPendingUpdates();
		refreshArtifacts(null, false);
	}

	private void saveArtifacts(String comment, IProgressMonitor monitor) throws Exception {
		SoapClient connector = getSoapClient();
		// Maps the local id of each artifact created in this save to the artifact, so children can
		// be linked to their new parents' server ids.
		Map<String, Artifact> newArtifactMap = new HashMap<String, Artifact>();
		List<Artifact> newDependencies = new ArrayList<Artifact>();
		// Three passes in order: updates and creations, then deletions, then parent links. The
		// links come last so that a new parent exists before a child points to it.
		for (Artifact artifact : updatedArtifacts) {
			// An artifact that is both changed and deleted is only deleted.
			if (deletedArtifacts.contains(artifact)) {
				continue;
			}
			if (artifact.isNew()) {
				// A new artifact is sent with all its fields, and its assignee is turned into a
				// user name.
				ArtifactDO artifactDO = new ArtifactDO(connector.supports692(), connector.supports80(),
						connector.supports61(), connector.supports54(), true);
				artifactDO.setFolderId(artifact.getFolderId());
				artifactDO.setTitle(artifact.getTitle());
				artifactDO.setDescription(artifact.getDescription());
				artifactDO.setStatus(artifact.getStatus());
				artifactDO.setPriority(artifact.getPriority());
				artifactDO.setCategory(artifact.getCategory());
				artifactDO.setGroup(artifact.getGroup());
				artifactDO.setCustomer(artifact.getCustomer());
				artifactDO.setAssignedTo(getUserName(artifact.getAssignedTo()));
				artifactDO.setEstimatedEffort(artifact.getEstimatedEffort());
				artifactDO.setRemainingEffort(artifact.getRemainingEffort());
				artifactDO.setActualEffort(artifact.getActualEffort());
				artifactDO.setAutosumming(artifact.isAutosumEfforts());
				artifactDO.setAutoSummingPoints(artifact.isAutosumPoints());
				artifactDO.setPoints(artifact.getPoints());
				artifactDO.setPlanningFolderId(artifact.getPlanningFolderId());
				artifactDO.setTeamId(artifact.getTeamId());
				artifactDO.setFlexFields(artifact.getFlexFields());
				// Recorded before the call, so an error names this artifact.
				saveArtifact = artifactDO;
				artifactDO = connector.createArtifact(artifactDO);
				newArtifactMap.put(artifact.getId(), artifact);
				// The artifact takes the server's id, while its old local id stays a key in
				// newArtifactMap.
				artifact.setId(artifactDO.getId());
				if (artifact.getParentId() != null) {
					newDependencies.add(artifact);
				}
			} else {
				// Parent changes are queued for the third pass whether or not any other field
				// changed.
				if (artifact.isParentArtifactDirty()) {
					newDependencies.add(artifact);
				}
				if (isFieldDirty(artifact)) {
					// The current server data is fetched, and only the dirty fields are copied
					// over it; the other fields keep their server values.
					ArtifactDO artifactDO = connector.getArtifact(artifact.getId());
					saveArtifact = artifactDO;
					if (artifact.isTitleDirty()) {
						artifactDO.setTitle(artifact.getTitle());
					}
					if (artifact.isDescriptionDirty()) {
						artifactDO.setDescription(artifact.getDescription());
					}
					if (artifact.isStatusDirty()) {
						artifactDO.setStatus(artifact.getStatus());
					}
					if (artifact.isPriorityDirty()) {
						artifactDO.setPriority(artifact.getPriority());
					}
					if (artifact.isCategoryDirty()) {
						artifactDO.setCategory(artifact.getCategory());
					}
					if (artifact.isGroupDirty()) {
						artifactDO.setGroup(artifact.getGroup());
					}
					if (artifact.isCustomerDirty()) {
						artifactDO.setCustomer(artifact.getCustomer());
					}
					if (artifact.isReportedInReleaseDirty()) {
						artifactDO.setReportedReleaseId(artifact.getReportedInReleaseId());
					}
					if (artifact.isResolvedInReleaseDirty()) {
						artifactDO.setResolvedReleaseId(artifact.getResolvedInReleaseId());
					}
					if (artifact.isAssignedToDirty()) {
						String assignedTo = getUserName(artifact.getAssignedTo());
						// Null (nobody, or an unknown user) is sent as an empty assignee.
						artifactDO.setAssignedTo(assignedTo == null ? "" : assignedTo); //$NON-NLS-1$
					}
					if (artifact.isPlanningFolderIdDirty()) {
						artifactDO.setPlanningFolderId(artifact.getPlanningFolderId());
					}
					if (artifact.isTeamIdDirty()) {
						artifactDO.setTeamId(artifact.getTeamId());
					}
					if (artifact.isAutosumEffortsDirty()) {
						artifactDO.setAutosumming(artifact.isAutosumEfforts());
					}
					if (artifact.isAutosumPointsDirty()) {
						artifactDO.setAutoSummingPoints(artifact.isAutosumPoints());
					}
					// Efforts are sent only when they are not summed automatically, and points
					// only when points are not.
					if (!artifact.isAutosumEfforts()) {
						if (artifact.isEstimatedEffortDirty()) {
							artifactDO.setEstimatedEffort(artifact.getEstimatedEffort());
						}
						if (artifact.isRemainingEffortDirty()) {
							artifactDO.setRemainingEffort(artifact.getRemainingEffort());
						}
						if (artifact.isActualEffortDirty()) {
							artifactDO.setActualEffort(artifact.getActualEffort());
						}
					}
					if (!artifact.isAutosumPoints() && artifact.isPointsDirty()) {
						artifactDO.setPoints(artifact.getPoints());
					}
					// Flex fields are copied whenever any field is dirty.
					artifactDO.setFlexFields(artifact.getFlexFields());
					connector.setArtifactData(artifactDO, comment);
					// Dirty flags are cleared only after a successful update; a failure leaves
					// them set for the next save.
					artifact.clearDirtyFlags();
				}
			}
			monitor.worked(1);
		}
		for (Artifact artifact : deletedArtifacts) {
			connector.deleteArtifact(artifact.getId());
			monitor.worked(1);
		}
		for (Artifact artifact : newDependencies) {
			// A parent id that starts with "new" is looked up among the artifacts created in this
			// save. For example, a child of new1 is pointed at new1's server id once that artifact
			// has been created.
			if (artifact.getParentId() != null && artifact.getParentId().startsWith("new")) { //$NON-NLS-1$
				Artifact parentArtifact = newArtifactMap.get(artifact.getParentId());
				if (parentArtifact != null) {
					artifact.setParentArtifact(parentArtifact);
					artifact.setParentId(parentArtifact.getId());
				}
			}
			// Every current parent link is removed, then a single link to the new parent is made;
			// a null parent only removes the links.
			for (ArtifactDependency dependency : connector.getParentDependencies(artifact.getId())) {
				connector.removeArtifactDependency(dependency.getOriginId(), dependency.getTargetId());
			}
			if (artifact.getParentId() != null) {
				connector.createArtifactDependency(artifact.getParentId(), artifact.getId(), null);
			}
		}
	}

	/**
	 * Must name every dirty flag that saveArtifacts copies. A flag left out here would stop that
	 * field from being sent when it is the only change.
	 */
	private static boolean isFieldDirty(Artifact artifact) {
		return artifact.isTitleDirty() || artifact.isDescriptionDirty()
				|| artifact.isStatusDirty() || artifact.isPriorityDirty()
				|| artifact.isCategoryDirty() || artifact.isGroupDirty()
				|| artifact.isCustomerDirty() || artifact.isReportedInReleaseDirty()
				|| artifact.isResolvedInReleaseDirty() || artifact.isAssignedToDirty()
				|| artifact.isPlanningFolderIdDirty() || artifact.isTeamIdDirty()
				|| artifact.isAutosumEffortsDirty() || artifact.isAutosumPointsDirty()
				|| artifact.isEstimatedEffortDirty() || artifact.isRemainingEffortDirty()
				|| artifact.isActualEffortDirty() || artifact.isPointsDirty();
	}

	/**
	 * @return the user name of an assignee kept as user name or full name, or
	 *         null for nobody
	 */
	private String getUserName(String assignedTo) {
		// Null and the unassigned labels give null. Any other string is looked up in userMap, and
		// an unknown one also gives null.
		if (assignedTo == null || isUnassignedName(assignedTo)) {
			return null;
		}
		User user = userMap.get(assignedTo);
		return user == null ? null : user.getUserName();
	}

	private static boolean isUnassignedName(String assignedTo) {
		return assignedTo.equals(Messages.PlanningFolderEditor_none)
				|| assignedTo.equals(Messages.PlanningFolderEditor_noUser)
				|| assignedTo.equals(PlanningBoardConfiguration.UNASSIGNED);
	}

	// -----------------------------------------------------------------------
	// Refreshing
	// -----------------------------------------------------------------------

	public void refreshArtifacts() {
		// Runs under a busy cursor and asks about unsaved changes first.
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			public void run() {
				refreshArtifacts(null);
			}
		});
	}

	public void refreshArtifacts(IProgressMonitor monitor) {
		refreshArtifacts(monitor, true);
	}

	private void refreshArtifacts(IProgressMonitor monitor, boolean askToSave) {
		// Button 0 discards the changes and goes on. Button 2, the default, saves, and the save
		// rereads by itself on success. Any other answer, including closing the dialog, stops.
		if (askToSave && isDirty()) {
			String[] buttons = { Messages.PlanningFolderEditor_no, Messages.TaskBoardEditor_12,
					Messages.PlanningFolderEditor_yes };
			MessageDialog dialog = new MessageDialog(Display.getDefault().getActiveShell(),
					Messages.PlanningFolderDetailsPage_1, null, Messages.KanbanBoardEditor_14,
					MessageDialog.QUESTION, buttons, 2);
			switch (dialog.open()) {
			case 0:
				clearPendingUpdates();
				break;
			case 2:
				doSave(new NullProgressMonitor());
				return;
			default:
				return;
			}
		}
		updateLastRefreshTime();
		// Every cache is emptied; showPlanningBoard then reads what it needs from the server.
		artifactMap.clear();
		allArtifacts.clear();
		rankChanges.clear();
		context.clearFilterArtifacts();
		context.clearHighlightArtifacts();
		showPlanningBoard();
	}

	/**
	 * Reads the artifacts of the columns again (all of them are read again
	 * when shown next).
	 * 
	 * @param showBoard
	 *            whether to show the board afterwards
	 */
	public void refreshArtifacts(boolean refreshColumn1, boolean refreshColumn2,
			boolean refreshColumn3, boolean showBoard, IProgressMonitor monitor) {
		artifactMap.clear();
		rankChanges.clear();
		boolean[] refresh = { refreshColumn1, refreshColumn2, refreshColumn3 };
		for (int i = 0; i < 3; i++) {
			// All caches were dropped above; only flagged columns that have a folder are read
			// again, without sub-folders. A non-null monitor is needed whenever one is read. A
			// read error is reported, and that column is read again when shown.
			if (refresh[i] && columnPlanningFolderIds[i] != null) {
				monitor.subTask(Messages.PlanningBoardEditor_130);
				try {
					readArtifacts(columnPlanningFolderIds[i], false);
				} catch (RemoteException e) {
					com.galroto.desktop.Activator.handleError(e);
				}
			}
		}
		if (showBoard) {
			showPlanningBoard();
		}
	}

	private void updateLastRefreshTime() {
		try {
			// The server's current time, as the string form of the returned number.
			lastRefreshTime = Long.toString(getSoapClient().getConnection().getTeamForgeClient().getCurrentTime());
		} catch (RemoteException e) {
			lastRefreshTime = null;
		}
	}

	public void refreshBoard() {
		showPlanningBoard();
	}

	public void needsRefresh() {
		// Nothing is reread while there are local changes, so they are neither asked about nor
		// lost.
		if (!isDirty()) {
			refreshArtifacts();
		}
	}

	public String getLastRefreshTime() {
		return lastRefreshTime;
	}

	public boolean isBusy() {
		// The editor is also busy while a drag from the cards viewer runs.
		return saving || (dragSourceListener != null && dragSourceListener.isDragging());
	}

	// -----------------------------------------------------------------------
	// Listeners
	// -----------------------------------------------------------------------

	public void artifactUpdated(Connection connection, final ArtifactDO artifactDO) {
		// Only updates from this editor's connection count. The work moves to the UI thread, since
		// the event may arrive on another thread.
		if (getSoapClient().getConnection().equals(connection)) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					Artifact artifact = getArtifact(artifactDO.getId());
					// Artifacts not yet read, and those with unsaved local changes, are left
					// alone, so local edits are not overwritten.
					if (artifact != null && !updatedArtifacts.contains(artifact)) {
						getSoapClient().setArtifactAttributes(artifactDO, artifact);
						PlanningFolderSite planningFolderSite = artifactDO.getPlanningFolderId() == null ? null
								: planningFolders.get(artifactDO.getPlanningFolderId());
						artifact.setPlanningFolder(planningFolderSite == null ? null : planningFolderSite.getPlanningFolder());
						// The folder caches are dropped because the artifact may now be in another
						// folder.
						artifactMap.clear();
						showPlanningBoard();
					}
				}
			});
		}
	}

	public void planningFolderCreated(PlanningFolder planningFolder) {
		// Only changes in this project reread the folder list.
		if (projectId.equals(planningFolder.getProjectId())) {
			refreshPlanningFolderList();
		}
	}

	public void planningFolderUpdated(PlanningFolder planningFolder) {
		if (projectId.equals(planningFolder.getProjectId())) {
			refreshPlanningFolderList();
		}
	}

	public void planningFoldersDeleted(List<PlanningFolder> deletedFolders) {
		for (PlanningFolder planningFolder : deletedFolders) {
			if (projectId.equals(planningFolder.getProjectId())) {
				refreshPlanningFolderList();
				// A single reread covers all the deleted folders.
				break;
			}
		}
	}

	public void subfoldersReordered(PlanningFolder planningFolder) {
		// A null folder also triggers a reread.
		if (planningFolder == null || projectId.equals(planningFolder.getProjectId())) {
			refreshPlanningFolderList();
		}
	}

	public void refreshAllTeams() {
		// Rereads the folder list and then the teams.
		refreshPlanningFolderList();
		refreshTeams();
	}

	public void teamCreated(PlanningBoardTeam team) {
		refreshTeams();
	}

	public void teamUpdated(PlanningBoardTeam team) {
		refreshTeams();
	}

	public void teamsDeleted(List<PlanningBoardTeam> deletedTeams) {
		refreshTeams();
	}

	public void childTeamsReordered(PlanningBoardTeam team) {
		refreshTeams();
	}

	public void refreshTeams() {
		// Teams are reread only when the client's supports65 check passes, and on error the old
		// list stays. The board is redrawn either way.
		if (getSoapClient().supports65()) {
			try {
				teams = getSoapClient().getTeams(projectId, false);
			} catch (Exception e) {
				com.galroto.desktop.Activator.handleError(e);
			}
		}
		showPlanningBoard();
	}

	public void updateTeamHighlightingConfiguration(TeamHighlightingConfiguration configuration) {
		// Stores the configuration and applies it to the matching team; nothing is redrawn here.
		teamHighlightingMap.put(configuration.getTeamId(), configuration);
		for (BoardTeam team : teams) {
			if (configuration.getTeamId().equals(team.getId())) {
				team.configure(configuration);
			}
		}
	}

	@Override
	public void setFocus() {
		// Focus goes to the first viewer that exists and is not disposed.
		if (graphicalViewer != null && !graphicalViewer.getControl().isDisposed()) {
			graphicalViewer.getControl().setFocus();
		} else if (columnsViewer != null && !columnsViewer.getControl().isDisposed()) {
			columnsViewer.getControl().setFocus();
		} else if (listViewViewer != null && !listViewViewer.getControl().isDisposed()) {
			listViewViewer.getControl().setFocus();
		}
	}

	// -----------------------------------------------------------------------
	// Accessors for the edit parts, figures, pages and commands
	// -----------------------------------------------------------------------

	public PlanningFolderSite getPlanningFolderSite() {
		return ((PlanningFolderEditorInput) getEditorInput()).getPlanningFolderSite();
	}

	public ProjectSite getProjectSite() {
		return ((PlanningFolderEditorInput) getEditorInput()).getProjectSite();
	}

	public String getProjectId() {
		return projectId;
	}

	public SoapClient getSoapClient() {
		if (soapClient == null) {
			// Created once per editor from the input's server site.
			soapClient = SoapClient.getSoapClient(getPlanningFolderSite().getSourceForgeSite());
		}
		return soapClient;
	}

	public PlanningBoardConfiguration getPlanningBoardConfiguration() {
		return planningBoardConfiguration;
	}

	/**
	 * Takes a changed configuration; the board is shown again by the caller.
	 */
	public void setPlanningBoardConfiguration(PlanningBoardConfiguration planningBoardConfiguration) {
		// The configuration is also stored in the editor input.
		this.planningBoardConfiguration = planningBoardConfiguration;
		((PlanningFolderEditorInput) getEditorInput()).setPlanningBoardConfiguration(planningBoardConfiguration);
	}

	public PlanningBoardContext getContext() {
		return context;
	}

	public GraphicalViewer getViewer() {
		return graphicalViewer;
	}

	public GraphicalViewer getColumnsViewer() {
		return columnsViewer;
	}

	public TreeViewer getListViewViewer() {
		return listViewViewer;
	}

	/**
	 * @return the view: {@link IPlanningBoardConstants#VIEW_CARDS},
	 *         {@link IPlanningBoardConstants#VIEW_COLUMNS} or
	 *         {@link IPlanningBoardConstants#VIEW_LIST}
	 */
	public String getView() {
		return view;
	}

	/**
	 * @return the mode: what the drop target list holds, one of the
	 *         IPlanningBoardConstants.MODE_ constants
	 */
	public String getMode() {
		return mode;
	}

	/**
	 * @return the type of drop target of the mode, a PlanningBoardDropTarget
	 *         constant
	 */
	public int getDropTargetType() {
		// The mode's position in MODES is the type: planning folders 0, assignees 1, priorities 2,
		// teams 3. An unknown mode gives 0.
		return indexOf(MODES, mode);
	}

	/**
	 * @return in the assignees, priorities and teams modes the user name,
	 *         priority or team title selected, or "All"
	 */
	public String getAssigneePriority() {
		if (mode.equals(IPlanningBoardConstants.MODE_ASSIGNEE) && selectedUser != null) {
			return selectedUser == PlanningBoardUser.UNASSIGNED_USER ? Messages.PlanningFolderEditor_none : selectedUser.getName();
		}
		if (mode.equals(IPlanningBoardConstants.MODE_PRIORITY) && selectedPriority != -1) {
			return Integer.toString(selectedPriority);
		}
		if (mode.equals(IPlanningBoardConstants.MODE_TEAM) && selectedTeam != null && selectedTeam != PlanningBoardTeam.NO_TEAM) {
			return selectedTeam.getTeam().getTitle();
		}
		// Returned when nothing is selected, and for the no-team entry.
		return "All"; //$NON-NLS-1$
	}

	/**
	 * @return the id of the planning folder shown, or the project id for the
	 *         unscheduled artifacts
	 */
	public String getSelectedId() {
		return selectedId;
	}

	public PlanningFolder getCurrentFolder() {
		return currentFolder;
	}

	public String getColumn1PlanningFolderId() {
		return columnPlanningFolderIds[0];
	}

	public String getColumn2PlanningFolderId() {
		return columnPlanningFolderIds[1];
	}

	public String getColumn3PlanningFolderId() {
		return columnPlanningFolderIds[2];
	}

	/**
	 * @return true when the artifacts are sorted by rank, so that moving them
	 *         ranks them
	 */
	public boolean isRankMode() {
		return "rank".equals(context.getSortField()); //$NON-NLS-1$
	}

	public boolean isShowCardDetails() {
		return true;
	}

	public String getHighlightBy() {
		// Read from the shared key. Null, or team when the client's supports65 check fails, gives
		// none.
		String highlightBy = settings.get("PlanningBoardEditor.highlightBy"); //$NON-NLS-1$
		if (highlightBy == null || (highlightBy.equals(HIGHLIGHT_BY_TEAM) && !getSoapClient().supports65())) {
			highlightBy = HIGHLIGHT_BY_NONE;
		}
		return highlightBy;
	}

	/**
	 * @return the highlight color of the artifact's team, or null
	 */
	public Color getTeamHighlightColor(Artifact artifact) {
		if (artifact.getTeamId() != null) {
			// The first team with this id whose highlighting is on decides; the plug-in turns its
			// RGB into a color.
			for (BoardTeam team : teams) {
				if (artifact.getTeamId().equals(team.getId()) && team.isHighlight()) {
					RGB rgb = team.getHighlightColor();
					return rgb == null ? null : Activator.getDefault().getTaskBoardColor(rgb);
				}
			}
		}
		return null;
	}

	public Color getHyperlinkColor() {
		return hyperlinkSettings.getActiveForeground();
	}

	public Map<String, Artifact[]> getArtifactMap() {
		return artifactMap;
	}

	public Artifact getArtifact(String artifactId) {
		// Only artifacts already read or updated locally are found.
		return artifactId == null ? null : allArtifacts.get(artifactId);
	}

	public void putArtifact(Artifact artifact) {
		// Replaces any artifact with the same id.
		allArtifacts.put(artifact.getId(), artifact);
	}

	public boolean isArtifactOnBoard(Artifact artifact) {
		// True for any artifact read or updated in this editor, whether it is shown or not.
		return allArtifacts.containsKey(artifact.getId());
	}

	/**
	 * @return whether the artifact is shown on the cards or list view
	 */
	public boolean isArtifactOnBoard(String artifactId) {
		// boardArtifacts is rebuilt only by the cards and list views, so in the columns view it
		// still holds what those views last showed.
		for (Artifact artifact : boardArtifacts) {
			if (artifact.getId().equals(artifactId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return whether the artifact is in the column (1 to 3) of the columns
	 *         view
	 */
	public boolean isArtifactOnBoard(String artifactId, int column) {
		if (planningBoardColumns != null) {
			// Any column other than 1 or 2 reads column 3.
			PlanningBoardColumn planningBoardColumn = column == 1 ? planningBoardColumns.getColumn1()
					: column == 2 ? planningBoardColumns.getColumn2() : planningBoardColumns.getColumn3();
			for (Artifact artifact : planningBoardColumn.getPlanningBoardArtifacts()) {
				if (artifact.getId().equals(artifactId)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return whether a child of the artifact is in the artifact's planning
	 *         folder
	 */
	public boolean hasChildrenInSamePlanningFolder(Artifact artifact) {
		// Scans every artifact read; a child with no folder never counts.
		for (Artifact child : allArtifacts.values()) {
			if (artifact.getId().equals(child.getParentId()) && child.getPlanningFolderId() != null
					&& child.getPlanningFolderId().equals(artifact.getPlanningFolderId())) {
				return true;
			}
		}
		return false;
	}

	public boolean isArtifactExpanded(int column, String artifactId) {
		// The key is the column number followed by the id; for example, column 2 and artf5 give
		// "2artf5".
		return expandedArtifacts.contains(column + artifactId);
	}

	public void setArtifactExpanded(int column, String artifactId, boolean expanded) {
		if (expanded) {
			expandedArtifacts.add(column + artifactId);
		} else {
			expandedArtifacts.remove(column + artifactId);
		}
	}

	public boolean isUserExpanded(String userId) {
		return expandedUsers.contains(userId);
	}

	public void setUserExpanded(String userId, boolean expanded) {
		if (expanded) {
			expandedUsers.add(userId);
		} else {
			expandedUsers.remove(userId);
		}
	}

	public boolean isPlanningFolderExpanded(String planningFolderId) {
		return expandedPlanningFolders.contains(planningFolderId);
	}

	public void setPlanningFolderExpanded(String planningFolderId, boolean expanded) {
		if (expanded) {
			expandedPlanningFolders.add(planningFolderId);
		} else {
			expandedPlanningFolders.remove(planningFolderId);
		}
	}

	public Map<String, PlanningFolderSite> getPlanningFolderMap() {
		return planningFolders;
	}

	public List<IGalroToSite> getProjectPlanningFolders() {
		return projectPlanningFolders;
	}

	public PlanningBoardUser[] getPlanningBoardUsers() {
		return planningBoardUsers;
	}

	public PlanningBoardTeam[] getPlanningBoardTeams() {
		return planningBoardTeams == null ? new PlanningBoardTeam[0] : planningBoardTeams;
	}

	public Map<String, PlanningBoardTeam> getPlanningBoardTeamMap() {
		return planningBoardTeamMap == null ? new HashMap<String, PlanningBoardTeam>() : planningBoardTeamMap;
	}

	public List<BoardTeam> getTeams() {
		return teams;
	}

	public Set<User> getUsers() {
		return users;
	}

	public User getUser(String user) {
		return userMap.get(user);
	}

	public IUserProvider getUserProvider(final User currentUser) {
		return new IUserProvider() {
			@SuppressWarnings("rawtypes")
			public Collection findUsers(String query) {
				List<User> found = new ArrayList<User>();
				for (User user : users) {
					// Case-sensitive substring match on the user name or the full name.
					if (user.getUserName().contains(query) || (user.getFullName() != null && user.getFullName().contains(query))) {
						found.add(user);
					}
				}
				return found;
			}

			@SuppressWarnings("rawtypes")
			public Collection getChoiceOfUsers() {
				// Sorted by full name, with the none user moved to the front.
				List<User> choice = new ArrayList<User>(users);
				Collections.sort(choice, User.FULL_NAME_COMPARATOR);
				choice.remove(IApplicationFolderConstants.NONE_USER);
				choice.add(0, IApplicationFolderConstants.NONE_USER);
				return choice;
			}

			@SuppressWarnings("rawtypes")
			public List getCurrentUsers() {
				List<User> currentUsers = new ArrayList<User>();
				currentUsers.add(currentUser);
				return currentUsers;
			}

			// Updates are ignored.
			@SuppressWarnings("rawtypes")
			public void updateCurrentUsers(Collection users) {
			}

			public boolean isQuery() {
				return false;
			}
		};
	}

	/**
	 * @return the tracker sites of the project that the configuration shows
	 */
	public List<TrackerSite> getTrackerSites() {
		// Read once and cached. On error an empty list is returned and nothing is cached, so the
		// next call tries again.
		if (trackerSites == null) {
			error = null;
			BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
				public void run() {
					try {
						List<TrackerSite> sites = new ArrayList<TrackerSite>();
						for (IGalroToSite site : getSoapClient().getProjectTrackers(projectId)) {
							// Only trackers the configuration names are kept, and each gets the
							// planning folder site as its parent.
							if (site instanceof TrackerSite && planningBoardConfiguration
									.isPlanningBoardTracker(((TrackerSite) site).getTrackerId())) {
								((TrackerSite) site).setParent(getPlanningFolderSite());
								sites.add((TrackerSite) site);
							}
						}
						trackerSites = sites;
					} catch (RemoteException e) {
						error = e;
					}
				}
			});
			if (error != null) {
				MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.PlanningBoardEditor_144,
						error.getMessage());
				return new ArrayList<TrackerSite>();
			}
		}
		return trackerSites;
	}

	public void setTrackerSites(List<TrackerSite> trackerSites) {
		this.trackerSites = trackerSites;
	}

	public TrackerSite getTrackerSite(String trackerId) {
		// Linear search; null when the tracker is not among the configured ones.
		for (TrackerSite trackerSite : getTrackerSites()) {
			if (trackerSite.getTrackerId().equals(trackerId)) {
				return trackerSite;
			}
		}
		return null;
	}

	public Field[] getTrackerFields(final String trackerId) {
		// Fields are cached per tracker after a successful read. On error an empty array is
		// returned and the next call tries again.
		if (trackerFieldsMap.get(trackerId) == null) {
			error = null;
			BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
				public void run() {
					try {
						trackerFieldsMap.put(trackerId, getSoapClient().getTrackerFields(trackerId, true, true));
					} catch (RemoteException e) {
						error = e;
					}
				}
			});
			if (error != null) {
				MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.PlanningBoardEditor_145,
						error.getMessage());
				return new Field[0];
			}
		}
		return trackerFieldsMap.get(trackerId);
	}

	public TrackerUnit[] getTrackerUnits() {
		return trackerUnits;
	}

	/**
	 * @return the tracker unit of the planning folder shown, or null
	 */
	public TrackerUnit getTrackerUnit() {
		// Null when the project (unscheduled) is shown.
		return currentFolder == null ? null : getTrackerUnit(currentFolder.getTrackerUnitId());
	}

	/**
	 * @return the tracker unit of the planning folder of the column (1 to 3)
	 *         of the columns view, or of the planning folder shown
	 */
	public TrackerUnit getTrackerUnit(int column) {
		// Columns 1 to 3 that have a folder use that folder's unit. Other column numbers, columns
		// without a folder, and folders without a site fall back to the shown folder's unit.
		if (column >= 1 && column <= 3 && columnPlanningFolderIds[column - 1] != null) {
			PlanningFolderSite site = planningFolders.get(columnPlanningFolderIds[column - 1]);
			if (site != null) {
				return getTrackerUnit(site.getPlanningFolder().getTrackerUnitId());
			}
		}
		return getTrackerUnit();
	}

	public TrackerUnit getTrackerUnit(String trackerUnitId) {
		// Linear search; a null id or no units gives null.
		if (trackerUnits != null && trackerUnitId != null) {
			for (TrackerUnit unit : trackerUnits) {
				if (unit.getId().equals(trackerUnitId)) {
					return unit;
				}
			}
		}
		return null;
	}

	public String getTrackerUnitId() {
		TrackerUnit trackerUnit = getTrackerUnit();
		return trackerUnit == null ? null : trackerUnit.getId();
	}

	public int getColumnTeam() {
		return COLUMN_TEAM;
	}

	public int getColumnPoints() {
		return COLUMN_POINTS;
	}

	public int getColumnEstimated() {
		return COLUMN_ESTIMATED;
	}

	public int getColumnRemaining() {
		return COLUMN_REMAINING;
	}

	public int getColumnActual() {
		return COLUMN_ACTUAL;
	}

	public int getColumnCalculateEffort() {
		return COLUMN_CALCULATE_EFFORT;
	}

	public int getColumnCalculatePoints() {
		return COLUMN_CALCULATE_POINTS;
	}

	/**
	 * The Charts menu: the actions of the artifact report action providers,
	 * run on the artifacts the board shows.
	 */
	private class ChartsAction extends Action implements IMenuCreator {

		private Menu menu;

		public ChartsAction() {
			setText(Messages.TaskBoardEditor_32);
			setImageDescriptor(Activator.getDefault().getImageDescriptor("barcharticon.gif")); //$NON-NLS-1$
			// The action supplies its own drop-down menu, built by getMenu.
			setMenuCreator(this);
		}

		public void dispose() {
			if (menu != null) {
				menu.dispose();
				menu = null;
			}
		}

		public Menu getMenu(Control parent) {
			// The previous menu is disposed and a fresh one is built on each request, so the
			// provider actions are looked up again.
			dispose();
			menu = new Menu(parent);
			try {
				for (IArtifactReportActionProvider provider : Activator.getDefault().getArtifactReportActionProviders()) {
					for (final ArtifactReportAction action : provider.getPlanningFolderReportActions(
							IArtifactReportActionProvider.TYPE_PLANNING_BOARD, getSoapClient().getConnection())) {
						Action reportActionWrapper = new Action() {
							@Override
							public void run() {
								// The artifacts and the title are taken when the report runs, not
								// when the menu was built.
								action.setArtifacts(getVisibleArtifacts());
								action.setTitle(planningFolderCombo.getText());
								action.run();
							}
						};
						reportActionWrapper.setImageDescriptor(action.getImageDescriptor());
						reportActionWrapper.setText(action.getText());
						new ActionContributionItem(reportActionWrapper).fill(menu, -1);
					}
				}
			} catch (CoreException e) {
				com.galroto.desktop.Activator.handleError(e);
			}
			return menu;
		}

		public Menu getMenu(Menu parent) {
			// No submenu form is offered.
			return null;
		}
	}

	/**
	 * Shows the artifacts of the list view as a tree of parents and children.
	 */
	private class ListViewContentProvider implements ITreeContentProvider {

		private List<Artifact> artifacts = new ArrayList<Artifact>();

		@SuppressWarnings("unchecked")
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// A null input becomes an empty list.
			artifacts = newInput == null ? new ArrayList<Artifact>() : (List<Artifact>) newInput;
		}

		public Object[] getElements(Object inputElement) {
			// An artifact is a root when its parent is not in the list, so a child whose parent
			// was filtered out shows at the top level.
			List<Artifact> roots = new ArrayList<Artifact>();
			for (Artifact artifact : artifacts) {
				if (getParent(artifact) == null) {
					roots.add(artifact);
				}
			}
			return roots.toArray();
		}

		public Object[] getChildren(Object parentElement) {
			List<Artifact> children = new ArrayList<Artifact>();
			for (Artifact artifact : artifacts) {
				// Children are found by scanning the whole list for this parent id.
				if (((Artifact) parentElement).getId().equals(artifact.getParentId())) {
					children.add(artifact);
				}
			}
			return children.toArray();
		}

		public Object getParent(Object element) {
			String parentId = ((Artifact) element).getParentId();
			for (Artifact artifact : artifacts) {
				if (artifact.getId().equals(parentId)) {
					return artifact;
				}
			}
			return null;
		}

		public boolean hasChildren(Object element) {
			return getChildren(element).length > 0;
		}

		public void dispose() {
		}
	}

	private class ListViewLabelProvider extends LabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			Artifact artifact = (Artifact) element;
			// Cases 0 to 7 and the column constants follow the order of the titles in
			// createListViewViewer.
			switch (columnIndex) {
			case 0:
				return artifact.getId();
			case 1:
				return artifact.getTitle();
			case 2:
				return Integer.toString(artifact.getPriority());
			case 3:
				return artifact.getPlanningFolder() == null ? "" : artifact.getPlanningFolder().toString(); //$NON-NLS-1$
			case 4:
				// Shows the full name when known, otherwise the raw assignee.
				return artifact.getAssignedToFullName() != null ? artifact.getAssignedToFullName() : artifact.getAssignedTo();
			case 5:
				return artifact.getSubmittedBy();
			case 6:
				return artifact.getStatus();
			case 7:
				return artifact.getCategory();
			case COLUMN_TEAM:
				// A missing or unknown team gives an empty cell.
				PlanningBoardTeam team = artifact.getTeamId() == null ? null : getPlanningBoardTeamMap().get(artifact.getTeamId());
				return team == null ? "" : team.getTeam().getTitle(); //$NON-NLS-1$
			case COLUMN_POINTS:
				return Integer.toString(artifact.getPoints());
			case COLUMN_ESTIMATED:
				return Integer.toString(artifact.getEstimatedEffort());
			case COLUMN_REMAINING:
				return Integer.toString(artifact.getRemainingEffort());
			case COLUMN_ACTUAL:
				return Integer.toString(artifact.getActualEffort());
			case COLUMN_CALCULATE_EFFORT:
				return Boolean.toString(artifact.isAutosumEfforts());
			case COLUMN_CALCULATE_POINTS:
				return Boolean.toString(artifact.isAutosumPoints());
			default:
				return ""; //$NON-NLS-1$
			}
		}
	}
}
