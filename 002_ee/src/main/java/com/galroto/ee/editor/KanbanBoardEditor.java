/*
 * Shows a kanban board for one project's planning folders inside an Eclipse editor and keeps it in
 * step with the server. Folder, tracker, user, team and artifact data come mostly from
 * initialization data held by the editor input; artifacts are fetched per planning folder and
 * cached in artifactMap. Every change of folder, grouping, search text, highlighting or board
 * preference ends in showKanbanBoard, which reloads the artifacts and hands a KanbanBoard model to
 * the GEF viewer. Local edits arrive through artifactUpdated(Artifact) and artifactDeleted, wait
 * in updatedArtifacts and deletedArtifacts, and are laid over server data on every fetch; doSave
 * writes them back in a progress dialog and then refetches. Server-side changes arrive through the
 * artifact update listener and an optional polling job that follows the preference store.
 * createPartControl must run before most other members, because they use the combos, buttons, save
 * action and viewer it creates.
 */
package com.galroto.ee.editor;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.desktop.wizards.GalroToWizard;
import com.galroto.desktop.wizards.GalroToWizardDialog;
import com.galroto.ee.Activator;
import com.galroto.ee.IArtifactBoard;
import com.galroto.ee.IPlanningFolderListener;
import com.galroto.ee.ITeamListener;
import com.galroto.ee.Messages;
import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.TrackerSite;
import com.galroto.ee.core.model.BoardTeam;
import com.galroto.ee.core.model.BoardTeamConfiguration;
import com.galroto.ee.core.model.TeamHighlightingConfiguration;
import com.galroto.ee.dialogs.TeamDialog;
import com.galroto.ee.kanbanboard.KanbanBoard;
import com.galroto.ee.kanbanboard.KanbanBoardConfiguration;
import com.galroto.ee.kanbanboard.KanbanBoardConstraint;
import com.galroto.ee.kanbanboard.KanbanBoardInitializationData;
import com.galroto.ee.kanbanboard.KanbanBoardState;
import com.galroto.ee.kanbanboard.KanbanBoardStateTracker;
import com.galroto.ee.kanbanboard.KanbanGroup;
import com.galroto.ee.kanbanboard.KanbanGroupHeader;
import com.galroto.ee.kanbanboard.KanbanGroupState;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.model.ArtifactDependency;
import com.galroto.ee.model.PlanningFolder;
import com.galroto.ee.planningboard.PlanningBoardPlanningFolder;
import com.galroto.ee.planningboard.PlanningBoardTeam;
import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.ee.tracker.core.IArtifactUpdateListener;
import com.galroto.ee.tracker.core.TrackerClientManager;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.TrackerSoapClient;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.tracker.core.common.model.Tracker;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.tracker.ui.widget.IUserProvider;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.ee.wizard.KanbanBoardConfigurationWizard;
import com.galroto.ee.wizard.KanbanBoardConfigurationsWizard;
import com.galroto.teamforge.api.Connection;
import com.galroto.teamforge.api.tracker.ArtifactDO;
import com.galroto.teamforge.api.tracker.TrackerFieldDO;
import com.galroto.teamforge.api.tracker.TrackerFieldValueDO;
import com.galroto.teamforge.api.tracker.TrackerUnit;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.AutoexposeHelper;
import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.KeyHandler;
import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gef.editparts.SimpleRootEditPart;
import org.eclipse.gef.editparts.ViewportAutoexposeHelper;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.forms.HyperlinkSettings;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.progress.IProgressService;

/**
 * An editor for displaying a kanban board in a planning folder.
 */
public class KanbanBoardEditor extends EditorPart implements
		IArtifactEditor, IPlanningFolderListener, IArtifactUpdateListener,
		IPropertyChangeListener, IArtifactBoard,
		ITeamListener {

	/**
	 * Dialog settings hold UI state across sessions: per-project header expansion, group-by label
	 * and show-unmapped flag, the last selected folder per connection and project, the
	 * highlighting mode, and whether the highlight dialog was open.
	 */
	private IDialogSettings settings = Activator.getDefault()
			.getDialogSettings();

	/**
	 * Preference store read for the polling, automatic refresh and auto-assign settings; the
	 * editor also receives its change events through propertyChange, registered in init.
	 */
	private IPreferenceStore store = Activator.getDefault().getPreferenceStore();

	/**
	 * Board model created on first use by getKanbanBoard and then reused for every redraw; only
	 * its artifact list is replaced.
	 */
	private KanbanBoard kanbanBoard;

	// Metadata for the planning folders in the project.
	private List<IGalroToSite> projectPlanningFolders;

	/**
	 * Planning folder sites keyed by planning folder id; null means "not loaded", so
	 * getPlanningFolderMap rebuilds it, and refreshPlanningFolderList sets it to null to force a
	 * reload.
	 */
	private Map<String, PlanningFolderSite> planningFolders;

	/**
	 * Maps each folder combo label (the folder's toString) to its folder; rebuilt by
	 * refreshPlanningFolderCombo and missing any hidden or frozen folder and the "Unscheduled"
	 * entry.
	 */
	private Map<String, PlanningFolder> planningFolderPathMap;

	// List of the root planning folders
	private List<PlanningFolder> rootPlanningFolders;

	// Map of planning folder ids to a lists of direct sub-folders. Used for
	// building the hierarchical list.
	private Map<String, List<PlanningFolder>> childMap;

	// Map of closed statuses. Keys are tracker ids.
	private Map<String, List<String>> closedStatusesMap = new HashMap<String, List<String>>();

	// Field metadata for all project trackers.
	private Map<String, Field[]> trackerFieldsMap;

	// Tracker query/metadata for trackers in the project.
	private Set<IGalroToSite> projectTrackers;

	// Tracker metadata for all trackers in the project
	private List<Tracker> trackers;

	/**
	 * Tracker sites restricted to trackers the kanban configuration accepts; stays null until
	 * getTrackerSites loads it successfully.
	 */
	private List<TrackerSite> trackerSites;

	// Tracker metadata. Keyed off the tracker id
	private Map<String, Tracker> trackerMap;

	// Artifacts which have been updated locally
	private List<Artifact> updatedArtifacts = new ArrayList<Artifact>();

	// Artifacts which are to be deleted on the server.
	private List<Artifact> deletedArtifacts = new ArrayList<Artifact>();

	/**
	 * Groups the user has collapsed; lookups use List.contains, so they rely on KanbanGroup
	 * equality and survive redraws until expandAllGroups clears the list.
	 */
	private List<KanbanGroup> collapsedGroups = new ArrayList<KanbanGroup>();

	/**
	 * Board states (columns) the user has collapsed, kept without duplicates by setStateCollapsed.
	 */
	private List<KanbanBoardState> collapsedStates = new ArrayList<KanbanBoardState>();

	/**
	 * Ids of expanded artifact cards; getArtifacts copies this onto each artifact's expanded flag
	 * after every fetch, so expansion outlives a reload.
	 */
	private List<String> expandedArtifacts = new ArrayList<String>();

	/**
	 * Collapse flag for the unmapped column; stored here and only changed through its setter.
	 */
	private boolean unmappedCollapsed;

	/**
	 * Raw tracker field metadata keyed by tracker id, taken from the initialization data; its
	 * "status" field supplies the values used by getUnmappedStatuses and isClosed.
	 */
	private Map<String, TrackerFieldDO[]> fieldsMap;

	/**
	 * Artifacts per planning folder id as fetched and reconciled with queued local copies; a
	 * cached entry skips the server until refreshArtifacts clears the map.
	 */
	private Map<String, Artifact[]> artifactMap = new HashMap<String, Artifact[]>();

	/**
	 * Every fetched artifact by id across all folders loaded so far; used to link parents and by
	 * getArtifact to match server notifications to local objects.
	 */
	private Map<String, Artifact> allArtifacts = new HashMap<String, Artifact>();

	// Highlighting configurations for teams. The map key is the team id.
	private Map<String, TeamHighlightingConfiguration> teamHighlightingMap = new HashMap<String, TeamHighlightingConfiguration>();

	// Artifacts in the selected planning folder.
	private Artifact[] artifacts;

	/**
	 * Tracker units of the project, searched one by one by getTrackerUnit(String).
	 */
	private TrackerUnit[] trackerUnits;

	/**
	 * Teams used for grouping and highlighting; when soapClient.supports65() is true, refreshTeams
	 * puts a team with a null id first to collect artifacts with no team, and without it the list
	 * may be null when no board team configuration exists.
	 */
	private List<BoardTeam> teams;

	/**
	 * All project users, offered by the user provider's choice list.
	 */
	private Set<User> users;

	/**
	 * Users keyed by the strings artifacts hold in their assigned-to and created-by values; doSave
	 * maps these keys to user names and full names.
	 */
	private Map<String, User> userMap;

	/**
	 * Shared client created on first use by getSoapClient; several methods call this field
	 * directly, so createPartControl calls getSoapClient early to make sure it is set.
	 */
	private SoapClient soapClient;

	/**
	 * Board configuration from the editor input; it decides which trackers belong on the board,
	 * which states exist and which artifacts are unmapped.
	 */
	private KanbanBoardConfiguration kanbanBoardConfiguration;

	/**
	 * Folder currently shown, or null for the project-level "Unscheduled" view; set by
	 * showKanbanBoard and used for the combo text and the tracker unit.
	 */
	private PlanningFolder currentFolder;

	private FormToolkit toolkit = new FormToolkit(Display.getDefault());

	private Section headerSection;

	private Combo planningFolderCombo;

	private Combo groupByCombo;

	private Button expandAllGroupsButton;

	private Button collapseAllGroupsButton;

	private EditDomain editDomain;

	private Composite cardGroup;

	private GraphicalViewer graphicalViewer;

	private Text searchText;

	/**
	 * Current search text, replaced on every keystroke in searchText and matched by
	 * includeArtifact.
	 */
	private String search;

	private Button showUnmappedButton;

	/**
	 * Project id, set once in createPartControl and used when reading and writing the board
	 * configurations on the server.
	 */
	private String projectId;

	// Planning folder id of selected folder
	private String selectedId;

	// Occasionally used to track exceptions for later processing
	private Exception error;

	// True if there are local updates which have not been saved to the server.
	private boolean dirty;

	// True if the editor is saving changes to the server.
	private boolean saving;

	// True after a successful refresh of artifact.
	private boolean artifactsRefreshed;

	// Updated artifact. Set from doSave().
	private ArtifactDO saveArtifact;

	// Artifact created on the server when creation is retried after a status
	// transition constraint violation.
	private ArtifactDO createdArtifactDO;

	// Error on save.
	private Exception saveError;

	/**
	 * Kept so isBusy can report a drag in progress.
	 */
	private BoardDragSourceListener kanbanBoardDragSourceListener;

	/**
	 * Toolbar save button created in createHeaderToolbar; setDirty enables it, so setDirty must
	 * not run before the toolbar exists.
	 */
	private Action saveAction;

	/**
	 * Folder id of the last draw, compared by showKanbanBoard to decide whether scroll positions
	 * should be kept.
	 */
	private String previousId;

	/**
	 * Group-by index of the last draw; -1 means nothing has been drawn yet, which forces a fresh
	 * layout.
	 */
	private int previousGroupBy = -1;

	/**
	 * Vertical scroll of the groups area captured before a redraw and restored afterwards.
	 */
	private int verticalScroll;

	private int horizontalScroll;

	/**
	 * True when the current redraw shows the same folder with the same grouping as the previous
	 * one.
	 */
	private boolean unchanged;

	/**
	 * Per-column scroll offsets keyed by state label, or "Unmapped" for the column without a
	 * state; filled only when group-by is 0, where each column scrolls on its own.
	 */
	private Map<String, Integer> scrollMap;

	/**
	 * Set by needsRefresh when an automatic refresh cannot run now; cleared by refreshArtifacts.
	 */
	private boolean outOfDate;

	/**
	 * Server time as a string at the last refresh; only set when getSoapClient().supports61() is
	 * true and kept unchanged if the call fails.
	 */
	private String lastRefreshTime;

	/**
	 * Polling job for server changes; null whenever polling is off.
	 */
	private ArtifactChangeNotificationJob artifactChangeNotificationJob;

	/**
	 * This editor's highlight dialog, created lazily by getHighlightTasksDialog.
	 */
	private TeamDialog highlightTasksDialog;

	/**
	 * Static, so one highlight dialog is shared across all editors: opening one here closes any
	 * other editor's dialog.
	 */
	private static TeamDialog openHighlightDialog;

	// Field named in a status transition constraint violation.
	private String statusTransitionViolationField;

	// Comment used when retrying an update which violated a status transition
	// constraint.
	private String submitComment;

	/**
	 * Written inside the syncExec block when the user cancels the status transition wizard and
	 * read afterwards on the calling thread.
	 */
	private boolean updateCanceled;

	/**
	 * Values entered with "use for all" in the status transition wizard, keyed as
	 * trackerId.previousStatus.newStatus.field; doSave resets it, so reuse lasts only for one
	 * save.
	 */
	private Map<String, Object> valuesMap;

	// Content type of attachment specified by the status transition error
	// handling code.
	private String attachmentContentType;

	// File id of attachment specified by the status transition error handling
	// code.
	private String attachmentFileId;

	// File name of an attachment specified by the status transition error
	// handling code.
	private String attachmentFileName;

	/**
	 * Shared by all instances; only its active foreground colour is read, by getHyperlinkColor.
	 */
	private static HyperlinkSettings hyperlinkSettings = new HyperlinkSettings(
			Display.getDefault());

	/**
	 * Settings key prefix; the project id is appended, so each project keeps its own header state.
	 */
	private static final String PREVIOUS_HEADER_EXPANDED = "KanbanBoardEditor.headerExpanded"; //$NON-NLS-1$

	public static final String PREVIOUS_GROUP_BY = "KanbanBoardEditor.groupBy"; //$NON-NLS-1$

	public static final String PREVIOUS_SHOW_UNMAPPED = "KanbanBoardEditor.showUnmapped"; //$NON-NLS-1$

	/**
	 * Stored codes for the header section state; a missing value is treated as expanded.
	 */
	private static final String STATE_CONTRACTED = "C"; //$NON-NLS-1$

	private static final String STATE_EXPANDED = "E"; //$NON-NLS-1$

	/**
	 * Card and column widths in pixels, public for use by other classes; a collapsed column
	 * shrinks to CELL_WIDTH_COLLAPSED.
	 */
	public static final int CARD_WIDTH = 270;

	public static final int CELL_WIDTH = 300;

	public static final int CELL_WIDTH_COLLAPSED = 26;

	// The values of these constants are used to store the highlighting
	// configuration in the dialog settings. DO NOT CHANGE.
	public static final String PREVIOUS_HIGHLIGHT_BY = "KanbanBoardEditor.highlightBy"; //$NON-NLS-1$

	/**
	 * Values stored under PREVIOUS_HIGHLIGHT_BY; getHighlightBy falls back to HIGHLIGHT_BY_NONE
	 * when nothing is stored.
	 */
	public static final String HIGHLIGHT_BY_NONE = "none"; //$NON-NLS-1$

	public static final String HIGHLIGHT_BY_ASSIGNEE = "assignee"; //$NON-NLS-1$

	public static final String HIGHLIGHT_BY_PRIORITY = "priority"; //$NON-NLS-1$

	public static final String HIGHLIGHT_BY_TEAM = "team"; //$NON-NLS-1$

	public final static String ID = "com.galroto.ee.editor.KanbanBoardEditor"; //$NON-NLS-1$

	/**
	 * Registers for planning folder, team and artifact update events at construction; dispose
	 * removes the first two, and the part listener added in init removes the artifact update and
	 * preference listeners when this editor closes.
	 */
	public KanbanBoardEditor() {
		editDomain = new DefaultEditDomain(this);
		Activator.getDefault().addPlanningFolderListener(this);
		Activator.getDefault().addTeamListener(this);
		TrackerCorePlugin.addArtifactUpdateListener(this);
	}

	@Override
	public void dispose() {
		super.dispose();
		Activator.getDefault().removePlanningFolderListener(this);
		Activator.getDefault().removeTeamListener(this);
	}

	/**
	 * Pushes all queued edits to the server. A save wizard collects a comment; cancelling it
	 * leaves everything queued. The work runs forked in a non-cancelable progress dialog: new
	 * artifacts are created, changed parent links are rewritten, dirty fields are written onto a
	 * fresh server copy, deletions follow, and deferred parent links come last. On any failure the
	 * queues stay filled and an error naming the failing artifact is shown; on success the queues
	 * are cleared and the board refetched.
	 */
	@Override
	public void doSave(final IProgressMonitor monitor) {

		// A new map for each save, so answers given with "use for all" in the status transition
		// wizard never carry over into a later save.
		valuesMap = new HashMap<String, Object>();

		final List<Artifact> successfulUpdates = new ArrayList<Artifact>();

		TaskBoardSavePage savePage = new TaskBoardSavePage(this,
				updatedArtifacts, deletedArtifacts, getPlanningFolderSite()
						.getConnectionUrl(), getTrackerUnit());
		GalroToWizard wizard = new GalroToWizard(savePage);

		GalroToWizardDialog dialog = new GalroToWizardDialog(Display
				.getDefault().getActiveShell(), wizard);
				wizard.setParentDialog(dialog);
				if (dialog.open() != Window.OK) {
					return;
				}

				// Read on the UI thread into a final local so the background runnable can pass the
				// same comment to every server update.
				final String comment = savePage.getComment();
				// Both are reset so the error dialog after the run reflects only this save.
				saveError = null;
				saveArtifact = null;
				IRunnableWithProgress runnable = new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor)
							throws InvocationTargetException, InterruptedException {
						// Total work is one unit per queued update plus one per deletion.
						monitor
						.beginTask(
								Messages.PlanningFolderEditor_updatingArtifacts,
								updatedArtifacts.size() + deletedArtifacts.size());

						try { 
							// Builds a client from the planning folder site's URL, user, password
							// and timeout for this save, separate from the editor's shared
							// soapClient.
							SoapClient connector = SoapClient.getSoapClient(
									getPlanningFolderSite().getConnectionUrl(),
									getPlanningFolderSite().getUserId(),
									getPlanningFolderSite().getPassword(), null, null,
									null, false, null, getPlanningFolderSite()
									.getSourceForgeSite().getTimeout());
							// Artifacts whose parent link must wait until every creation is done,
							// because a new parent has no server id until it is created.
							List<Artifact> newArtifactDependencies = new ArrayList<Artifact>();

							// Map used to temporarily store ids of newly created
							// artifacts, used in the case where subtasks are
							// saved with tasks as embedded subtasks are created
							// before tasks.
							Map<String, Artifact> newArtifactMap = new HashMap<String, Artifact>();

							for (final Artifact artifact : updatedArtifacts) {
								// Artifacts also queued for deletion are skipped here; the
								// deletion loop below removes them from the server.
								if (!deletedArtifacts.contains(artifact)) {
									boolean newArtifact = false;
									// A new artifact gets a complete ArtifactDO built with the
									// connector's capability flags, with every field copied from
									// the local artifact before creation.
									if (artifact.isNew()) {
										newArtifact = true;
										ArtifactDO artifactDO = new ArtifactDO(connector
												.supports692(), connector.supports80(),
												connector.supports61(), connector
												.supports54(), true);
										artifactDO.setActualEffort(artifact
												.getActualEffort());
										// The "none" and "no user" placeholder labels and keys
										// missing from userMap are sent as null; a known key is
										// sent as that user's user name.
										String assignedTo = artifact.getAssignedTo();
										if (assignedTo != null
												&& !assignedTo
												.equals(Messages.PlanningFolderEditor_none)
												&& !assignedTo
												.equals(Messages.PlanningFolderEditor_noUser)) {
											User user = userMap.get(artifact
													.getAssignedTo());
											if (user == null) {
												assignedTo = null;
											} else {
												assignedTo = user.getUserName();
											}
										} else {
											assignedTo = null;
										}
										artifactDO.setAssignedTo(assignedTo);
										artifactDO.setAutosumming(artifact
												.isAutosumEfforts());
										artifactDO.setAutoSummingPoints(artifact
												.isAutosumPoints());
										artifactDO.setCategory(artifact.getCategory());
										artifactDO.setCustomer(artifact.getCustomer());
										artifactDO.setGroup(artifact.getGroup());
										artifactDO.setDescription(artifact
												.getDescription());
										artifactDO.setEstimatedEffort(artifact
												.getEstimatedEffort());
										artifactDO.setFlexFields(artifact
												.getFlexFields());
										artifactDO.setFolderId(artifact.getFolderId());
										artifactDO.setPlanningFolderId(artifact
												.getPlanningFolderId());
										artifactDO
										.setPriority(artifact.getPriority());
										artifactDO.setRemainingEffort(artifact
												.getRemainingEffort());
										artifactDO.setStatus(artifact.getStatus());
										artifactDO.setTeamId(artifact.getTeamId());
										artifactDO.setTitle(artifact.getTitle());
										artifactDO.setPoints(artifact.getPoints());
										// On failure, checkForConstraintViolation either rethrows,
										// which aborts the whole save, or asks for the missing
										// field, retries, and leaves the created object in
										// createdArtifactDO.
										try { 
											artifactDO = connector
											.createArtifact(artifactDO);
										} catch (Exception e) {
											checkForConstraintViolation(e, artifact,
													artifactDO, comment, connector);
											artifactDO = createdArtifactDO;
										}
										// The local artifact takes the server id, but
										// newArtifactMap still holds it under its temporary id, so
										// children that still name that temporary id as parent can
										// find it later.
										successfulUpdates.add(artifact);
										newArtifactMap.put(artifact.getId(),
												artifact);
										artifact.setId(artifactDO.getId());
										String submittedBy = artifactDO
										.getCreatedBy();
										// Converts the creator's key to a full name when userMap
										// knows it; otherwise the raw value is shown.
										User user = userMap.get(submittedBy);
										if (user != null) {
											submittedBy = user.getFullName();
										}
										artifact.setSubmittedBy(submittedBy);
										// When no assignee was sent, the artifact adopts whatever
										// assignee the server returned, provided userMap knows it.
										if (assignedTo == null) {
											assignedTo = artifactDO.getAssignedTo();
											user = userMap.get(assignedTo);
											if (user != null) {
												artifact.setAssignedTo(assignedTo);
												artifact.setAssignedToFullName(user
														.getFullName());
											}
										}
									}

									// Parent link changes: new artifacts and artifacts whose new
									// parent id starts with "new" (a parent not yet created) are
									// deferred; for the rest every existing parent dependency is
									// removed and, when a parent id is set, one new dependency is
									// created. A null parent id therefore just unlinks.
									if (artifact.isParentArtifactDirty()) {
										if (newArtifact) {
											newArtifactDependencies.add(artifact);
										} else if (artifact.getParentId() == null
												|| !artifact.getParentId().startsWith(
														"new")) { //$NON-NLS-1$
											ArtifactDependency[] parentDependencies = connector
											.getParentDependencies(artifact.getId());
											for (ArtifactDependency parentDependency : parentDependencies) {
												connector.removeArtifactDependency(
														parentDependency.getOriginId(),
														parentDependency.getTargetId());
											}
											if (artifact.getParentId() != null) {
												connector.createArtifactDependency(
														artifact.getParentId(), artifact
														.getId(), null);
											}
										} else {
											newArtifactDependencies.add(artifact);
										}

									}

									// The server is contacted for an existing or just-created
									// artifact only when at least one tracked field is dirty.
									if (artifact.isActualEffortDirty()
											|| artifact.isAssignedToDirty()
											|| artifact.isAutosumEffortsDirty()
											|| artifact.isAutosumPointsDirty()
											|| artifact.isCategoryDirty()
											|| artifact.isEstimatedEffortDirty()
											|| artifact.isPlanningFolderIdDirty()
											|| artifact.isPriorityDirty()
											|| artifact.isRemainingEffortDirty()
											|| artifact.isTeamIdDirty()
											|| artifact.isTitleDirty()
											|| artifact.isDescriptionDirty()
											|| artifact.isGroupDirty()
											|| artifact.isCustomerDirty()
											|| artifact.isReportedInReleaseDirty()
											|| artifact.isResolvedInReleaseDirty()
											|| artifact.isPlanningFolderIdDirty()
											|| artifact.isPointsDirty()
											|| artifact.isStatusDirty()) {

										// Reads the current server copy and overwrites only the
										// dirty fields on it, so fields changed on the server by
										// others are written back unchanged.
										final ArtifactDO artifactDO = connector
										.getArtifact(artifact.getId());

										if (artifactDO != null) {

											// Compared before any field is overwritten, to know
											// later whether server-computed values need rereading;
											// status is compared by value, not by dirty flag.
											boolean statusUpdated = !artifact
											.getStatus().equals(
													artifactDO.getStatus());

											boolean autosumUpdated = artifact
											.isAutosumEfforts() != artifactDO
											.getAutosumming();

											boolean autosumPointsUpdated = artifact
											.isAutosumPoints() != artifactDO
											.getAutoSummingPoints();

											// Remembered so the error message can name the
											// artifact that failed.
											saveArtifact = artifactDO;
											if (artifact.isPriorityDirty()) {
												artifactDO.setPriority(artifact
														.getPriority());
											}
											if (artifact.isPlanningFolderIdDirty()) {
												artifactDO.setPlanningFolderId(artifact
														.getPlanningFolderId());
											}
											// Effort values are only sent when effort autosumming
											// is off for the local artifact.
											if (!artifact.isAutosumEfforts()) {
												if (artifact.isEstimatedEffortDirty()) {
													artifactDO
													.setEstimatedEffort(artifact
															.getEstimatedEffort());

												}
												if (artifact.isRemainingEffortDirty()) {
													artifactDO
													.setRemainingEffort(artifact
															.getRemainingEffort());
												}
												if (artifact.isActualEffortDirty()) {
													artifactDO
													.setActualEffort(artifact
															.getActualEffort());
												}
											}
											// Placeholder labels and keys unknown to userMap are
											// sent as an empty string here, unlike creation, which
											// sends null; known keys become the user name.
											if (artifact.isAssignedToDirty()) {
												String assignedTo;
												if (artifact
														.getAssignedTo()
														.equals(
																Messages.PlanningFolderEditor_none)
																|| artifact
																.getAssignedTo()
																.equals(
																		Messages.PlanningFolderEditor_noUser)) {
													assignedTo = ""; //$NON-NLS-1$
												} else {
													User user = userMap
													.get(artifact
															.getAssignedTo());
													if (user == null) {
														assignedTo = ""; //$NON-NLS-1$
													} else {
														assignedTo = user
														.getUserName();
													}
												}
												artifactDO
												.setAssignedTo(assignedTo);

											}
											if (artifact.isStatusDirty()) {
												artifactDO.setStatus(artifact
														.getStatus());
											}
											if (artifact.isAutosumEffortsDirty()) {
												artifactDO
												.setAutosumming(artifact
														.isAutosumEfforts());
											}
											if (artifact.isAutosumPointsDirty()) {
												artifactDO
												.setAutoSummingPoints(artifact
														.isAutosumPoints());
											}
											if (artifact.isTitleDirty()) {
												artifactDO.setTitle(artifact
														.getTitle());
											}
											if (artifact.isTeamIdDirty()) {
												artifactDO.setTeamId(artifact
														.getTeamId());
											}
											if (artifact.isDescriptionDirty()) {
												artifactDO.setDescription(artifact
														.getDescription());
											}

											if (artifact.isCustomerDirty()) {
												artifactDO.setCustomer(artifact
														.getCustomer());
											}
											if (artifact.isReportedInReleaseDirty()) {
												artifactDO
												.setReportedReleaseId(artifact
														.getReportedInReleaseId());
											}
											if (artifact.isResolvedInReleaseDirty()) {
												artifactDO
												.setResolvedReleaseId(artifact
														.getResolvedInReleaseId());
											}
											if (artifact.isCategoryDirty()) {
												artifactDO.setCategory(artifact
														.getCategory());
											}
											if (artifact.isGroupDirty()) {
												artifactDO.setGroup(artifact.getGroup());
											}
											// Points are only sent when point autosumming is off
											// and the points were edited.
											if (!artifact.isAutosumPoints()
													&& artifact.isPointsDirty()) {
												artifactDO.setPoints(artifact
														.getPoints());
											}
											// Constraint violations are handled the same way as
											// for creation; any other failure ends the save.
											try {
												connector.setArtifactData(artifactDO,
														comment);
											} catch (Exception e) {
												checkForConstraintViolation(e, artifact,
														artifactDO, comment, connector);
											}
											// Reached only when the write succeeded, directly or
											// through a retry; clearing the dirty flags keeps the
											// artifact from being written again.
											successfulUpdates.add(artifact);
											artifact.clearDirtyFlags();

											// A status or autosum change can change the status
											// class and the summed efforts and points on the
											// server, so they are read back into the local
											// artifact.
											if (statusUpdated || autosumUpdated
													|| autosumPointsUpdated) {
												ArtifactDO updatedDO = connector
												.getArtifact(artifact.getId());
												artifact.setStatusClass(updatedDO
														.getStatusClass());
												artifact.setEstimatedEffort(updatedDO
														.getEstimatedEffort());
												artifact.setActualEffort(updatedDO
														.getActualEffort());
												artifact.setRemainingEffort(updatedDO
														.getRemainingEffort());
												artifact
												.setPoints(updatedDO.getPoints());
											}
										}
									}
									monitor.worked(1);
								}
							}
							// Deletions run after all updates, each reporting one unit of
							// progress.
							for (Artifact artifact : deletedArtifacts) {
								connector.deleteArtifact(artifact.getId());
								monitor.worked(1);
							}
							// Deferred parent links: a parent id still holding a temporary "new"
							// id is resolved through newArtifactMap to the now-created parent,
							// whose id was already replaced by the server id, before the link is
							// rewritten.
							for (Artifact artifact : newArtifactDependencies) {
								if (!deletedArtifacts.contains(artifact)) {
									if (artifact.getParentId() != null
											&& artifact.getParentId().startsWith("new")) { //$NON-NLS-1$
										Artifact parentArtifact = newArtifactMap
										.get(artifact.getParentId());
										artifact.setParentArtifact(parentArtifact);
										artifact.setParentId(parentArtifact.getId());
									}
									ArtifactDependency[] parentDependencies = connector
									.getParentDependencies(artifact.getId());
									for (ArtifactDependency parentDependency : parentDependencies) {
										connector.removeArtifactDependency(
												parentDependency.getOriginId(),
												parentDependency.getTargetId());
									}
									if (artifact.getParentId() != null) {
										connector
										.createArtifactDependency(artifact
												.getParentId(), artifact.getId(),
												null);
									}
								}
							}
							// The queues are replaced only after the whole loop succeeds; after an
							// exception they stay filled so the user can retry, although writes
							// already made stay on the server.
							updatedArtifacts = new ArrayList<Artifact>();
							deletedArtifacts = new ArrayList<Artifact>();
						} catch (Exception e) {
							// Any exception stops the loop; saveError makes the UI-thread code
							// after the dialog show it and skip clearing.
							saveError = e;
							com.galroto.desktop.Activator.handleError(e);
						} finally {
							monitor.done();
						}

					}
				};
				try {
					// Makes isBusy report true while the progress dialog runs.
					saving = true;
					new ProgressMonitorDialog(Display.getDefault().getActiveShell()).run(
							true, false, runnable);
					saving = false;
				} catch (Exception e) {
					// Failure to run the progress dialog itself; the queues and dirty state stay
					// as they were.
					MessageDialog
					.openError(
							Display.getDefault().getActiveShell(),
							Messages.PlanningFolderEditor_updateArtifacts,
							e.getMessage());
					com.galroto.desktop.Activator.handleError(e);
					monitor.setCanceled(true);
					saving = false;
					return;
				}

				// Server errors: the message is prefixed with the failing artifact's id when one
				// had been reached.
				if (saveError != null) {
					StringBuffer error = new StringBuffer();
					if (saveArtifact != null) {
						error.append(Messages.PlanningFolderEditor_errorUpdating
								+ saveArtifact.getId() + ":\n\n"); //$NON-NLS-1$
					}
					error.append(saveError.getMessage());

					MessageDialog
					.openError(
							Display.getDefault().getActiveShell(),
							Messages.PlanningFolderEditor_updateArtifacts,
							error.toString());
					monitor.setCanceled(true);
					return;
				}

				// Success: the queues are emptied, the dirty flag cleared, and the board refetched
				// from the server.
				clearPendingUpdates();

				refreshArtifacts();

	}

	@Override
	public void doSaveAs() {
	}

	/**
	 * Registers for preference changes and adds a page part listener that cleans up when this
	 * editor closes.
	 */
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		Activator.getDefault().getPreferenceStore().addPropertyChangeListener(this);
		setSite(site);
		setInput(input);
		IWorkbenchPage page = getSite().getPage();
		page.addPartListener(new IPartListener2() {

			public void partActivated(IWorkbenchPartReference partRef) {
			}

			public void partBroughtToTop(IWorkbenchPartReference partRef) {
			}

			public void partClosed(IWorkbenchPartReference partRef) {

				// The page reports every part, so only the closing of this editor triggers
				// cleanup: removing the listeners, recording whether the highlight dialog was
				// open, closing it, and stopping the polling job.
				if (partRef.getPart(false) == KanbanBoardEditor.this) {
					Activator.getDefault().getPreferenceStore()
					.removePropertyChangeListener(KanbanBoardEditor.this);
					TrackerCorePlugin
					.removeArtifactUpdateListener(KanbanBoardEditor.this);
					settings
					.put(
							"KanbanBoardEditor.highlightTasksDialogOpen", highlightTasksDialog != null && !highlightTasksDialog.isClosed()); //$NON-NLS-1$
					if (highlightTasksDialog != null
							&& !highlightTasksDialog.isClosed()) {
						highlightTasksDialog.close();
					}
					if (artifactChangeNotificationJob != null) {
						artifactChangeNotificationJob.stop();
					}
				}

			}

			public void partDeactivated(IWorkbenchPartReference partRef) {
			}

			public void partHidden(IWorkbenchPartReference partRef) {
			}

			public void partInputChanged(IWorkbenchPartReference partRef) {
			}

			public void partOpened(IWorkbenchPartReference partRef) {
			}

			public void partVisible(IWorkbenchPartReference partRef) {
			}

		});

	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * Builds the editor UI only when the input carries no exception and has a site; otherwise the
	 * editor closes itself. Initialization data held by the input is copied into fields and then
	 * cleared on the input so it is used once. The header gets the folder combo and toolbar, the
	 * show-unmapped, search and group-by controls, and the expand and collapse buttons; the viewer
	 * follows, the first board is drawn, and polling starts when enabled.
	 */
	@Override
	public void createPartControl(Composite parent) {

		if (((PlanningFolderEditorInput) getEditorInput()).getException() == null
				&& ((PlanningFolderEditorInput) getEditorInput())
				.getPlanningFolderSite().getSourceForgeSite() != null) {

			kanbanBoardConfiguration = ((PlanningFolderEditorInput) getEditorInput())
			.getKanbanBoardConfiguration();
			KanbanBoardInitializationData initializationData = ((PlanningFolderEditorInput) getEditorInput())
			.getKanbanBoardInitializationData();
			// When no initialization data was prepared, it is computed here synchronously on the
			// UI thread without progress feedback.
			if (initializationData == null) {
				((PlanningFolderEditorInput) getEditorInput())
				.initializeKanbanBoard(new NullProgressMonitor());
				initializationData = ((PlanningFolderEditorInput) getEditorInput())
				.getKanbanBoardInitializationData();

			}
			// If the data is still missing, these fields keep their defaults and
			// getPlanningFolderMap later loads the folders directly.
			if (initializationData != null) {
				this.childMap = initializationData.getChildMap();
				this.planningFolders = initializationData.getPlanningFolders();
				projectPlanningFolders = initializationData
				.getProjectPlanningFolders();
				this.rootPlanningFolders = initializationData
				.getRootPlanningFolders();
				this.fieldsMap = initializationData.getFieldsMap();
				this.trackers = initializationData.getTrackers();
				this.trackerMap = new HashMap<String, Tracker>();
				// Index of trackers by id, used by getTracker.
				for (Tracker tracker : trackers) {
					this.trackerMap.put(tracker.getId(), tracker);
				}
				this.trackerUnits = initializationData.getTrackerUnits();
				this.allArtifacts = initializationData.getAllArtifacts();
				this.artifactMap = initializationData.getArtifactMap();
				this.teamHighlightingMap = initializationData
				.getTeamHighlightingMap();
				this.users = initializationData.getUsers();
				this.userMap = initializationData.getUserMap();
				this.teams = initializationData.getTeams();
				this.projectTrackers = initializationData.getProjectTrackers();
				((PlanningFolderEditorInput) getEditorInput())
				.setKanbanBoardInitializationData(null);
			}
			// Creates the shared client before any code that reads the soapClient field directly.
			getSoapClient();
			projectId = ((PlanningFolderEditorInput) getEditorInput())
			.getPlanningFolderSite().getProjectId();


			setKanbanBoardConfiguration(((PlanningFolderEditorInput) getEditorInput())
					.getKanbanBoardConfiguration());


			GridLayout parentLayout = new GridLayout();
			parentLayout.numColumns = 1;
			parentLayout.verticalSpacing = 0;
			parentLayout.marginHeight = 0;
			parentLayout.marginWidth = 0;
			parent.setLayout(parentLayout);

			headerSection = toolkit.createSection(parent, Section.TWISTIE
					| Section.TITLE_BAR | Section.NO_TITLE_FOCUS_BOX);
			headerSection.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			createHeaderToolbar();

			Composite headerGroup = new Composite(headerSection, SWT.NONE);
			GridLayout headerLayout = new GridLayout();
			headerLayout.numColumns = 1;
			headerGroup.setLayout(headerLayout);
			headerGroup.setBackground(ColorConstants.listBackground);
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			headerGroup.setLayoutData(data);
			headerSection.setClient(headerGroup);
			// Remembers the header's expanded or contracted state per project.
			headerSection.addExpansionListener(new ExpansionAdapter() {

				@Override
				public void expansionStateChanged(ExpansionEvent e) {
					if (e.getState()) {
						settings.put(PREVIOUS_HEADER_EXPANDED + '.'
								+ getProjectId(), STATE_EXPANDED);
					} else {
						settings.put(PREVIOUS_HEADER_EXPANDED + '.'
								+ getProjectId(), STATE_CONTRACTED);
					}
				}
			});

			Composite headerGroup3 = new Composite(headerGroup, SWT.NONE);
			GridLayout headerLayout3 = new GridLayout();
			headerLayout3.numColumns = 3;
			headerLayout3.marginHeight = 0;
			headerLayout3.marginWidth = 0;
			headerGroup3.setLayout(headerLayout3);
			headerGroup3.setBackground(ColorConstants.listBackground);
			data = new GridData(GridData.FILL_HORIZONTAL);
			headerGroup3.setLayoutData(data);

			showUnmappedButton = toolkit.createButton(headerGroup3,
					Messages.KanbanBoardEditor_7, SWT.CHECK);
			showUnmappedButton.setSelection(settings
					.getBoolean(PREVIOUS_SHOW_UNMAPPED + "." + getProjectId())); //$NON-NLS-1$
			// Toggling stores the choice per project and redraws the board.
			showUnmappedButton.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					settings.put(KanbanBoardEditor.PREVIOUS_SHOW_UNMAPPED + "."
							+ getProjectId(), showUnmappedButton.getSelection()); //$NON-NLS-1$
					showKanbanBoard();
				}

			});

			Label searchLabel = new Label(headerGroup3, SWT.NONE);
			searchLabel.setText(Messages.PlanningBoardEditor_28);

			searchText = new Text(headerGroup3, SWT.FLAT | SWT.BORDER);
			data = new GridData();
			data.widthHint = 400;
			searchText.setLayoutData(data);
			// Every keystroke updates the search text and redraws the whole board.
			searchText.addModifyListener(new ModifyListener() {

				public void modifyText(ModifyEvent e) {
					search = searchText.getText();
					showKanbanBoard();
				}
			});

			Composite headerGroup2 = new Composite(headerGroup, SWT.NONE);
			GridLayout headerLayout2 = new GridLayout();
			headerLayout2.numColumns = 4;
			headerLayout2.marginHeight = 0;
			headerLayout2.marginWidth = 0;
			headerGroup2.setLayout(headerLayout2);
			headerGroup2.setBackground(ColorConstants.listBackground);
			headerGroup2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			toolkit.createLabel(headerGroup2, Messages.KanbanBoardEditor_0,
					SWT.NONE);
			groupByCombo = new Combo(headerGroup2, SWT.FLAT | SWT.BORDER
					| SWT.READ_ONLY);
			// The index of each entry is what getGroupBy returns and what getGroupKeys switches
			// on: 0 None, 1 Assigned to, 2 Team, 3 Priority, 4 Tracker, 5 Category, 6 Group;
			// reordering entries changes the meaning of stored choices.
			groupByCombo.add("None"); //$NON-NLS-1$
			groupByCombo.add("Assigned to"); //$NON-NLS-1$
			groupByCombo.add("Team"); //$NON-NLS-1$
			groupByCombo.add("Priority"); //$NON-NLS-1$
			groupByCombo.add("Tracker"); //$NON-NLS-1$
			groupByCombo.add("Category"); //$NON-NLS-1$
			groupByCombo.add("Group"); //$NON-NLS-1$
			// Restores the stored label for this project, or "None" on first use.
			String groupBy = settings.get(PREVIOUS_GROUP_BY + '.'
					+ getProjectId());
			if (groupBy == null) {
				groupByCombo.setText("None"); //$NON-NLS-1$
			} else {
				groupByCombo.setText(groupBy);
			}
			groupByCombo.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					settings.put(
							PREVIOUS_GROUP_BY + "." + getProjectId(), groupByCombo.getText());
					showKanbanBoard();
				}

			});

			// One adapter serves both buttons and tells them apart by event source.
			SelectionAdapter expandCollapseAllAdapter = new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					if (e.getSource() == expandAllGroupsButton) {
						expandAllGroups();
					} else if (e.getSource() == collapseAllGroupsButton) {
						collapseAllGroups();
					}
				}
			};

			expandAllGroupsButton = toolkit.createButton(headerGroup2, "",
					SWT.PUSH);
			expandAllGroupsButton.setImage(Activator.getDefault().getImage(
					"expandall.gif")); //$NON-NLS-1$
			expandAllGroupsButton.setToolTipText(Messages.KanbanBoardEditor_10);
			expandAllGroupsButton.addSelectionListener(expandCollapseAllAdapter);

			collapseAllGroupsButton = toolkit.createButton(headerGroup2, "",
					SWT.PUSH);
			collapseAllGroupsButton.setImage(Activator.getDefault().getImage(
					"collapseall.gif")); //$NON-NLS-1$
			collapseAllGroupsButton
			.setToolTipText(Messages.KanbanBoardEditor_18);
			collapseAllGroupsButton
			.addSelectionListener(expandCollapseAllAdapter);

			toolkit.paintBordersFor(headerGroup);
			// A missing stored state counts as expanded.
			String expansionState = settings.get(PREVIOUS_HEADER_EXPANDED + '.'
					+ getProjectId());
			headerSection.setExpanded(expansionState == null
					|| expansionState.equals(STATE_EXPANDED));

			// Loads the folder map if it is not loaded yet; otherwise returns the cached map.
			getPlanningFolderMap();

			cardGroup = new Composite(parent, SWT.NONE);
			GridLayout cardLayout = new GridLayout();
			cardLayout.numColumns = 1;
			cardLayout.marginHeight = 0;
			cardLayout.marginWidth = 0;
			cardGroup.setLayout(cardLayout);
			data = new GridData(GridData.FILL_BOTH);
			cardGroup.setLayoutData(data);
			// Creating the viewer also picks the initial folder through initializeKanbanBoard,
			// which showKanbanBoard then draws.
			createGraphicalViewer();
			showKanbanBoard();
			updateLastRefreshTime();
			// Polling starts only when enabled and the interval is positive; the interval is in
			// seconds, as the job is scheduled after interval * 1000 ms.
			if (store
					.getBoolean("pref_kanbanboard_poll_for_changes")) { //$NON-NLS-1$
				int interval = store
				.getInt("pref_kanbanboard_poll_interval"); //$NON-NLS-1$
				if (interval > 0) {
					scheduleArtifactChangeNotificationJob(interval);
				}
			}

		} else {
			getSite().getPage().closeEditor(this, false);
		}

	}

	/**
	 * Builds the header's title-bar area: the folder combo followed by toolbar buttons for
	 * configuration, preferences, highlighting, new task, save and refresh. It creates saveAction,
	 * so setDirty can only be called after this method has run.
	 */
	public void createHeaderToolbar() {

		Composite headerToolbarComposite = toolkit
		.createComposite(headerSection);
		headerToolbarComposite.setBackground(null);
		RowLayout headerRowLayout = new RowLayout();
		headerRowLayout.marginHeight = 0;
		headerRowLayout.marginWidth = 0;
		headerRowLayout.marginTop = 0;
		headerRowLayout.marginBottom = 0;
		headerRowLayout.marginLeft = 0;
		headerRowLayout.marginRight = 0;
		headerToolbarComposite.setLayout(headerRowLayout);
		headerSection.setTextClient(headerToolbarComposite);

		getPlanningFolderMap();
		planningFolderCombo = new Combo(headerToolbarComposite, SWT.BORDER
				| SWT.READ_ONLY);

		refreshPlanningFolderCombo();

		// Keeps the combo at least 300 pixels wide even when all folder labels are short.
		Point size = planningFolderCombo.computeSize(-1, -1);
		if (size.x < 300) {
			RowData data = new RowData();
			data.width = 300;
			planningFolderCombo.setLayoutData(data);
		}
		// Maps the chosen label through planningFolderPathMap; "Unscheduled" has no entry, so it
		// selects the project id and shows the project-level artifacts.
		planningFolderCombo.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				BusyIndicator.showWhile(Display.getDefault(), new Runnable() {

					@Override
					public void run() {
						final PlanningFolder planningFolder = planningFolderPathMap
						.get(planningFolderCombo.getText());
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								if (planningFolder == null) {
									selectedId = getPlanningFolderSite()
									.getProjectId();
								} else {
									selectedId = planningFolder.getId();
								}
								showKanbanBoard();
							}
						});
					}
				});

			}
		});

		ToolBarManager headerToolBarManager = new ToolBarManager(SWT.FLAT
				| SWT.HORIZONTAL);

		// Opens the configuration wizard for this board. Field metadata is fetched for every
		// tracker site, skipping trackers whose fetch fails. On OK, the server's configuration
		// list is reread, the entry whose id equals this board's original id is replaced by the
		// edited configuration, the list is written back, and the wizard refreshes the boards.
		Action configureAction = new Action() {
			@Override
			public void run() {
				KanbanBoardConfigurationsWizard wizard = new KanbanBoardConfigurationsWizard(
						getProjectSite());
				wizard
				.setKanbanBoardConfigurations(new KanbanBoardConfiguration[] { kanbanBoardConfiguration });
				wizard.setTrackers(projectTrackers);
				final Map<String, Field[]> fieldsMap = new HashMap<String, Field[]>();
				final SoapClient connector = SoapClient.getSoapClient(
						getPlanningFolderSite().getConnectionUrl(),
						getPlanningFolderSite().getUserId(),
						getPlanningFolderSite().getPassword(), null, null,
						null, false, null, getPlanningFolderSite().getSourceForgeSite()
						.getTimeout());
				BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
					public void run() {
						for (IGalroToSite site : projectTrackers) {
							if (site instanceof TrackerSite) {
								TrackerSite trackerSite = (TrackerSite) site;
								try {
									Field[] fields = connector.getTrackerFields(
											trackerSite.getTrackerId(), false, true);
									fieldsMap.put(trackerSite.getTrackerId(), fields);
								} catch (Exception e) {
								}
							}
						}
					}
				});
				wizard.setFieldsMap(fieldsMap);
				KanbanBoardConfigurationWizard configurationWizard = new KanbanBoardConfigurationWizard(
						getProjectSite(), kanbanBoardConfiguration, wizard);

				WizardDialog wizardDialog = new ClosableWizardDialog(Display
						.getDefault().getActiveShell(), configurationWizard);
				if (wizardDialog.open() == Window.OK) {
					BusyIndicator.showWhile(Display.getDefault(),
							new Runnable() {
						public void run() {
							try {
								KanbanBoardConfiguration[] configurations = connector
								.getKanbanBoardConfigurations(projectId,
										false);
								List<KanbanBoardConfiguration> updatedConfigurations = new ArrayList<KanbanBoardConfiguration>();
								for (KanbanBoardConfiguration configuration : configurations) {
									if (configuration.getId().equals(
											kanbanBoardConfiguration
											.getOriginalId())) {
										updatedConfigurations
										.add(kanbanBoardConfiguration);
									} else {
										updatedConfigurations
										.add(configuration);
									}
								}
								// The new list has as many entries as the array it came from, so
								// toArray fills that same array in place, and the array written
								// back already holds the replacement.
								updatedConfigurations.toArray(configurations);
								connector.setKanbanBoardConfiguration(
										projectId, configurations);
							} catch (Exception e) {
								com.galroto.desktop.Activator.handleError(e);
							}
						}
					});
					wizard.refreshBoards();
				}
			}
		};
		configureAction.setImageDescriptor(Activator.getDefault()
				.getImageDescriptor("admin16.gif")); //$NON-NLS-1$
		configureAction.setToolTipText(Messages.KanbanBoardEditor_1);

		// Only users with admin permission on the input can configure the board.
		configureAction
		.setEnabled(((PlanningFolderEditorInput) getEditorInput())
				.hasAdminPermission());
		headerToolBarManager.add(configureAction);

		Action preferencesAction = new Action() {
			@Override
			public void run() {
				PreferenceDialog pref = PreferencesUtil
				.createPreferenceDialogOn(Display.getDefault()
						.getActiveShell(),
						"com.galroto.ee.preferences.kanbanboard", null, //$NON-NLS-1$
						null);
				if (pref != null) {
					pref.open();
				}
			}
		};
		preferencesAction.setImageDescriptor(Activator.getDefault()
				.getImageDescriptor("board_preferences.png")); //$NON-NLS-1$
		preferencesAction.setToolTipText(Messages.KanbanBoardEditor_3);

		headerToolBarManager.add(preferencesAction);

		headerToolBarManager.add(new HighlightAction());

		headerToolBarManager.add(new Separator());

		KanbanBoardNewTaskAction newTaskAction = new KanbanBoardNewTaskAction(
				this, null, null);
		newTaskAction.setToolTipText(Messages.PlanningBoardEditor_57);
		newTaskAction.setImageDescriptor(Activator.getDefault()
				.getImageDescriptor("task-new.gif"));//$NON-NLS-1$
		headerToolBarManager.add(newTaskAction);

		headerToolBarManager.add(new Separator());

		// Uses a fresh NullProgressMonitor, so any cancellation doSave signals on it is discarded.
		saveAction = new Action() {
			@Override
			public void run() {
				doSave(new NullProgressMonitor());
			}
		};
		saveAction.setImageDescriptor(Activator.getDefault().getImageDescriptor(
		"save.gif")); //$NON-NLS-1$
		saveAction.setToolTipText(Messages.KanbanBoardEditor_4);
		headerToolBarManager.add(saveAction);
		saveAction.setEnabled(isDirty());

		Action headerRefreshAction = new Action() {
			@Override
			public void run() {
				refresh();
			}
		};

		headerRefreshAction.setImageDescriptor(Activator.getDefault()
				.getImageDescriptor("refresh.gif")); //$NON-NLS-1$
		headerToolBarManager.add(headerRefreshAction);

		headerToolBarManager.createControl(headerToolbarComposite);

	}

	/**
	 * Creates the dialog when there is none or it was closed, first closing any other editor's
	 * open dialog through the static reference, so at most one highlight dialog is open across
	 * editors. Selection changes in the dialog redraw this board.
	 */
	public TeamDialog getHighlightTasksDialog() {
		if (highlightTasksDialog == null || highlightTasksDialog.isClosed()) {
			if (openHighlightDialog != null && !openHighlightDialog.isClosed()) {
				openHighlightDialog.close();
			}
			highlightTasksDialog = new TeamDialog(Display.getDefault()
					.getActiveShell(), this);
			openHighlightDialog = highlightTasksDialog;
			highlightTasksDialog.setAssociatedPart(this);
			highlightTasksDialog
			.setSelectionChangedListener(new ISelectionChangedListener() {

				@Override
				public void selectionChanged(SelectionChangedEvent evt) {
					showKanbanBoard();
				}
			});
		}
		return highlightTasksDialog;
	}

	/**
	 * Order matters: the control must exist before it joins the edit domain,
	 * configureGraphicalViewer sets the root part, factory, menu and initial folder, and the drag,
	 * drop and key handlers are added last.
	 */
	protected void createGraphicalViewer() {

		graphicalViewer = new ScrollingGraphicalViewer();
		graphicalViewer.createControl(cardGroup);
		GridData data = new GridData(GridData.FILL_BOTH);
		graphicalViewer.getControl().setLayoutData(data);

		editDomain.addViewer(graphicalViewer);
		configureGraphicalViewer();

		getSite().setSelectionProvider(graphicalViewer);
		initializeGraphicalViewer();

	}

	/**
	 * Sets the viewer background, a root part whose auto-expose helper scrolls while dragging near
	 * the edges, the edit part factory, placeholder contents and the context menu, then picks the
	 * initial folder.
	 */
	protected void configureGraphicalViewer() {
		graphicalViewer.getControl().setBackground(ColorConstants.listBackground);
		PlanningFolderEditorInput editorInput = (PlanningFolderEditorInput) getEditorInput();
		final GraphicalViewer viewer = graphicalViewer;
		final Viewport port = ((FigureCanvas) viewer.getControl()).getViewport();
		// The canvas always matches the viewport width, so horizontal scrolling happens inside the
		// board's own scroll pane, which the helper below drives.
		port.setContentsTracksWidth(true);
		SimpleRootEditPart rootEditPart = new SimpleRootEditPart() {
			public Object getAdapter(Class adapter) {
				if (adapter == AutoexposeHelper.class) {
					ViewportAutoexposeHelper helper = new ViewportAutoexposeHelper(
							this, new Insets(80)) {

						// Band 80 pixels wide along each viewport edge; dragging inside it
						// scrolls.
						private Insets threshold = new Insets(80);

						private long lastStepTime = 0;

						protected Viewport findViewport(GraphicalEditPart part) {
							return ((FigureCanvas) viewer.getControl())
							.getViewport();
						}

						// Returns false outside the viewport or inside the inner area, which ends
						// auto-expose, and true inside the edge band. The scroll step grows with
						// the time since the last step: 45 ms gives 45 / 3 = 15 pixels, and
						// anything under 3 ms still scrolls 1 pixel.
						@SuppressWarnings("unchecked")
						public boolean step(org.eclipse.draw2d.geometry.Point where) {
							Rectangle rect = Rectangle.SINGLETON;
							port.getClientArea(rect);
							port.translateToParent(rect);
							port.translateToAbsolute(rect);

							if (!rect.contains(where)) {
								return false;
							} else if (rect.crop(threshold).contains(where)) {
								return false;
							} else {
								int scrollOffset = 0;

								// The first step only starts the clock: the difference is 0,
								// nothing scrolls, but true keeps auto-expose running.
								if (lastStepTime == 0) {
									lastStepTime = System.currentTimeMillis();
								}
								long difference = System.currentTimeMillis()
								- lastStepTime;
								if (difference > 0) {
									// The longer since the last scroll step, the
									// larger the scroll offset.

									scrollOffset = (int) difference / 3;
									lastStepTime = System.currentTimeMillis();

									if (scrollOffset == 0) {
										scrollOffset = 1;
									}

									// pan
									rect.crop(threshold);
									// After cropping to the inner area, getPosition gives the
									// compass region of the point, such as EAST when it lies right
									// of the inner area.
									int region = rect.getPosition(where);

									KanbanBoardEditPart boardEditPart = (KanbanBoardEditPart) viewer
									.getContents();
									// Horizontal scrolling applies only when the point is over the
									// board figure and moves its scroll pane by the computed step.
									if (boardEditPart.getFigure().getBounds()
											.contains(where)) {
										if ((region & PositionConstants.EAST) != 0) {
											boardEditPart.getScrollPane()
											.scrollHorizontalTo(
													boardEditPart
													.getScrollPane()
													.getHorizontalScrollBar()
													.getValue()
													+ scrollOffset);
										} else if ((region & PositionConstants.WEST) != 0) {
											boardEditPart.getScrollPane()
											.scrollHorizontalTo(
													boardEditPart
													.getScrollPane()
													.getHorizontalScrollBar()
													.getValue()
													- scrollOffset);
										}
									}

									@SuppressWarnings("rawtypes")
									List<AbstractEditPart> childEditParts = boardEditPart
									.getChildren();
									for (AbstractEditPart childEditPart : childEditParts) {
										if (childEditPart instanceof KanbanGroupsEditPart) {
											KanbanGroupsEditPart groupsEditPart = (KanbanGroupsEditPart) childEditPart;

											// Without grouping, the single group's columns each
											// have a scroll pane and the column under the pointer
											// scrolls; with grouping the whole groups area scrolls
											// vertically.
											if (getGroupBy() == 0) {
												KanbanGroupEditPart groupEditPart = (KanbanGroupEditPart) groupsEditPart
												.getChildren().get(0);
												@SuppressWarnings("rawtypes")
												List<AbstractEditPart> groupStateEditParts = groupEditPart
												.getChildren();
												for (EditPart editPart : groupStateEditParts) {
													KanbanGroupStateEditPart groupStateEditPart = (KanbanGroupStateEditPart) editPart;
													if (groupStateEditPart
															.getFigure().getBounds()
															.contains(where)) {
														if ((region & PositionConstants.SOUTH) != 0) {
															groupStateEditPart
															.getScrollPane()
															.scrollVerticalTo(
																	groupStateEditPart
																	.getScrollPane()
																	.getVerticalScrollBar()
																	.getValue()
																	+ scrollOffset);
														} else if ((region & PositionConstants.NORTH) != 0) {
															groupStateEditPart
															.getScrollPane()
															.scrollVerticalTo(
																	groupStateEditPart
																	.getScrollPane()
																	.getVerticalScrollBar()
																	.getValue()
																	- scrollOffset);
														}
													}
												}
											} else {
												if (groupsEditPart.getFigure()
														.getBounds().contains(where)) {
													if ((region & PositionConstants.SOUTH) != 0) {
														groupsEditPart
														.getScrollPane()
														.scrollVerticalTo(
																groupsEditPart
																.getScrollPane()
																.getVerticalScrollBar()
																.getValue()
																+ scrollOffset);
													} else if ((region & PositionConstants.NORTH) != 0) {
														groupsEditPart
														.getScrollPane()
														.scrollVerticalTo(
																groupsEditPart
																.getScrollPane()
																.getVerticalScrollBar()
																.getValue()
																- scrollOffset);
													}
												}
											}
										}
									}
									return true;
								}
								return true;
							}
						}

					};

					return helper;

				}
				return super.getAdapter(adapter);
			}

		};
		viewer.setRootEditPart(rootEditPart);
		viewer.setEditPartFactory(new KanbanBoardEditPartFactory(this,
				editorInput.getPlanningFolderSite()));
		// Placeholder contents until showKanbanBoard sets the real board model.
		viewer.setContents(Messages.PlanningBoardEditor_127);

		ContextMenuProvider menuProvider = new KanbanBoardMenuProvider(viewer,
				this);
		viewer.setContextMenu(menuProvider);
		getSite().setSelectionProvider(viewer);
		// Sets selectedId, which showKanbanBoard draws next.
		initializeKanbanBoard(editorInput);

	}

	/**
	 * Picks the initial folder only when none is selected yet. If the input names no folder, the
	 * last selection stored for this connection and project is used while it still exists;
	 * otherwise the first root folder, or the project id when there are no root folders. A folder
	 * named by the input is selected and stored as the last selection.
	 */
	public void initializeKanbanBoard(PlanningFolderEditorInput editorInput) {
		getPlanningFolderMap(null, true);
		if (selectedId == null) {
			if (!editorInput.isPlanningFolderSelected()) {
				String lastSelection = settings
				.get("PlanningFolderEditor." //$NON-NLS-1$
						+ editorInput.getPlanningFolderSite()
						.getSourceForgeSite().getConnectionUrl() + "." //$NON-NLS-1$
						+ editorInput.getPlanningFolderSite().getProjectId());
				if (lastSelection != null) {
					PlanningFolderSite lastSite = (PlanningFolderSite) getPlanningFolderMap()
					.get(lastSelection);
					if (lastSite != null) {
						selectedId = lastSite.getPlanningFolderId();
					} else {
						selectedId = rootPlanningFolders.isEmpty() ? editorInput
								.getPlanningFolderSite().getProjectId()
								: rootPlanningFolders.get(0).getId();
					}
				} else {
					selectedId = rootPlanningFolders.isEmpty() ? editorInput
							.getPlanningFolderSite().getProjectId()
							: rootPlanningFolders.get(0).getId();
				}
			} else {
				selectedId = editorInput.getPlanningFolderSite()
				.getPlanningFolderId();
				settings
				.put("PlanningFolderEditor." //$NON-NLS-1$
						+ editorInput.getPlanningFolderSite()
						.getSourceForgeSite().getConnectionUrl() + "." //$NON-NLS-1$
						+ editorInput.getPlanningFolderSite().getProjectId(),
						selectedId);
			}
		}
	}

	/**
	 * Saves the flag, enables the save button to match, and notifies the workbench so the editor's
	 * dirty marker updates.
	 */
	@Override
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
		saveAction.setEnabled(dirty);
		firePropertyChange(PROP_DIRTY);
	}

	/**
	 * Queues a locally edited artifact. When an equal artifact is already queued, only the fields
	 * flagged dirty on the incoming one are copied onto the queued instance and flagged there, so
	 * earlier edits to other fields survive; flex fields are always copied.
	 */
	public void artifactUpdated(Artifact artifact) {

		if (!updatedArtifacts.contains(artifact)) {
			updatedArtifacts.add(artifact);
		} else {
			int index = updatedArtifacts.indexOf(artifact);
			if (index != -1) {
				Artifact updatedArtifact = updatedArtifacts.get(index);
				if (artifact.isActualEffortDirty()) {
					updatedArtifact.setActualEffort(artifact.getActualEffort());
					updatedArtifact.setActualEffortDirty(true);
				}
				if (artifact.isAssignedToDirty()) {
					updatedArtifact.setAssignedTo(artifact.getAssignedTo());
					updatedArtifact.setAssignedToFullName(artifact
							.getAssignedToFullName());
					updatedArtifact.setAssignedToDirty(true);
				}
				if (artifact.isAutosumEffortsDirty()) {
					updatedArtifact.setAutosumEfforts(artifact
							.isAutosumEfforts());
					updatedArtifact.setAutosumEffortsDirty(true);
				}
				if (artifact.isCategoryDirty()) {
					updatedArtifact.setCategory(artifact.getCategory());
					updatedArtifact.setCategoryDirty(true);
				}
				if (artifact.isEstimatedEffortDirty()) {
					updatedArtifact.setEstimatedEffort(artifact
							.getEstimatedEffort());
					updatedArtifact.setEstimatedEffortDirty(true);
				}
				if (artifact.isParentArtifactDirty()) {
					updatedArtifact.setParentArtifact(artifact
							.getParentArtifact());
					updatedArtifact.setParentArtifactDirty(true);
				}

				if (artifact.isPlanningFolderIdDirty()) {
					updatedArtifact.setPlanningFolderId(artifact
							.getPlanningFolderId());
					updatedArtifact.setPlanningFolderIdDirty(true);
				}
				if (artifact.isPriorityDirty()) {
					updatedArtifact.setPriority(artifact.getPriority());
					updatedArtifact.setPriorityDirty(true);
				}
				if (artifact.isRemainingEffortDirty()) {
					updatedArtifact.setRemainingEffort(artifact
							.getRemainingEffort());
					updatedArtifact.setRemainingEffortDirty(true);
				}
				if (artifact.isStatusDirty()) {
					updatedArtifact.setStatus(artifact.getStatus());
					updatedArtifact.setStatusDirty(true);
				}
				updatedArtifact.setFlexFields(artifact.getFlexFields());
			}

		}

	}

	/**
	 * Shows the given folder, or the project-level "Unscheduled" view for null.
	 */
	public void selectPlanningFolder(PlanningFolder planningFolder) {
		if (planningFolder == null) {
			planningFolderCombo.setText("Unscheduled"); //$NON-NLS-1$
			selectedId = getPlanningFolderSite().getProjectId();
		} else {
			planningFolderCombo.setText(planningFolder.toString());
			selectedId = planningFolder.getId();
		}
		showKanbanBoard();
	}

	/**
	 * A new artifact never reached the server, so it is just dropped from the update queue; an
	 * existing one is queued for deletion once.
	 */
	public void artifactDeleted(Artifact artifact) {

		if (artifact.isNew()) {
			updatedArtifacts.remove(artifact);
		} else {
			if (!deletedArtifacts.contains(artifact)) {
				deletedArtifacts.add(artifact);
			}
		}

	}

	/**
	 * True when any update or deletion is queued.
	 */
	public boolean hasPendingUpdates() {
		if (updatedArtifacts.size() > 0 || deletedArtifacts.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Forces a reload of the folder map under a busy cursor and rebuilds the combo.
	 */
	public void refreshPlanningFolderList() {

		planningFolders = null;
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			public void run() {
				getPlanningFolderMap();
			}
		});

		refreshPlanningFolderCombo();

	}

	public Map<String, PlanningFolderSite> getPlanningFolderMap() {
		return getPlanningFolderMap(null, true);
	}

	/**
	 * Loads folders only when the map is null. Folders whose parent id starts with "PlanningApp"
	 * become roots; every other folder is listed under its parent id in childMap. A second pass
	 * links each folder to its parent object when the parent id starts with "plan" and that parent
	 * is loaded. After a RemoteException the map stays non-null but partial, so no reload happens
	 * until refreshPlanningFolderList clears it.
	 */
	public Map<String, PlanningFolderSite> getPlanningFolderMap(
			IProgressMonitor monitor, boolean getTrackerUnits) {
		error = null;
		if (planningFolders == null) {
			rootPlanningFolders = new ArrayList<PlanningFolder>();
			childMap = new HashMap<String, List<PlanningFolder>>();
			planningFolders = new HashMap<String, PlanningFolderSite>();
			soapClient = getSoapClient();
			try {
				if (getTrackerUnits) {
					if (monitor != null) {
						monitor.subTask(Messages.PlanningBoardEditor_131);
					}
					trackerUnits = getSoapClient().getUnitsByProject(
							getPlanningFolderSite().getProjectId());
				}
				if (monitor != null) {
					monitor.subTask(Messages.TaskBoardEditor_16);
				}
				projectPlanningFolders = getSoapClient()
				.getPlanningFolders(
						getPlanningFolderSite().getProjectId(), true, false,
						getPlanningFolderSite().getProjectId());
				for (IGalroToSite site : projectPlanningFolders) {
					PlanningFolderSite planningFolderSite = (PlanningFolderSite) site;
					planningFolders.put(planningFolderSite.getPlanningFolderId(),
							planningFolderSite);
					if (planningFolderSite.getPlanningFolder()
							.getParentFolderId().startsWith("PlanningApp")) { //$NON-NLS-1$
						rootPlanningFolders.add(planningFolderSite
								.getPlanningFolder());
					} else {
						List<PlanningFolder> childList = childMap
						.get(planningFolderSite.getPlanningFolder()
								.getParentFolderId());
						if (childList == null) {
							childList = new ArrayList<PlanningFolder>();
							childMap.put(planningFolderSite.getPlanningFolder()
									.getParentFolderId(), childList);
						}
						childList.add(planningFolderSite.getPlanningFolder());
					}
				}

				for (IGalroToSite site : projectPlanningFolders) {
					PlanningFolderSite planningFolderSite = (PlanningFolderSite) site;
					PlanningFolder planningFolder = planningFolderSite
					.getPlanningFolder();
					if (planningFolder.getParentFolderId() != null
							&& planningFolder.getParentFolderId().startsWith("plan")) { //$NON-NLS-1$
						PlanningFolder parentFolder = null;
						PlanningFolderSite parent = planningFolders.get(planningFolder
								.getParentFolderId());
						if (parent != null) {
							parentFolder = parent.getPlanningFolder();
						}
						planningFolder.setParentPlanningFolder(parentFolder);
					}
				}

			} catch (RemoteException e) {
				com.galroto.desktop.Activator.handleError(e);
				error = e;
				// The error dialog runs through syncExec because this method can be called with a
				// progress monitor off the UI thread.
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						MessageDialog.openError(Display.getDefault()
								.getActiveShell(),
								Messages.PlanningFolderEditorPage_getPlanningFolders,
								error.getMessage());
					}
				});
			}
		}
		return planningFolders;
	}

	/**
	 * Keeps the drag source listener for isBusy and installs the drop target and the Delete-key
	 * handler.
	 */
	protected void initializeGraphicalViewer() {

		kanbanBoardDragSourceListener = new BoardDragSourceListener(
				graphicalViewer);
		graphicalViewer.addDragSourceListener(kanbanBoardDragSourceListener);
		graphicalViewer
		.addDropTargetListener(new KanbanBoardDropTargetListener(
				graphicalViewer, this));
		KeyHandler keyHandler = getDeleteKeyHandler(graphicalViewer);
		graphicalViewer.setKeyHandler(keyHandler);

	}

	/**
	 * The Delete key queues every selected artifact card for deletion, then redraws and updates
	 * the dirty state; other selected parts are ignored, and every key is still passed to the
	 * default handler.
	 */
	private KeyHandler getDeleteKeyHandler(final GraphicalViewer viewer) {
		KeyHandler keyHandler = new KeyHandler() {

			public boolean keyPressed(KeyEvent event) {
				if (event.keyCode == SWT.DEL) {
					@SuppressWarnings("rawtypes")
					List selectedEditParts = viewer.getSelectedEditParts();
					boolean artifactDeleted = false;
					for (Object o : selectedEditParts) {
						EditPart editPart = (EditPart) o;
						if (editPart instanceof KanbanArtifactEditPart) {
							KanbanArtifactEditPart artifactEditPart = (KanbanArtifactEditPart) editPart;
							Artifact artifact = (Artifact) artifactEditPart
							.getModel();
							artifactDeleted(artifact);
							artifactDeleted = true;
						}
					}
					if (artifactDeleted) {
						refreshBoard();
						setDirty(hasPendingUpdates());
						setFocus();
					}
				}
				return super.keyPressed(event);
			}
		};
		return keyHandler;
	}

	public Map<String, PlanningFolder> getPlanningFolderPathMap() {
		return planningFolderPathMap;
	}

	/**
	 * Rebuilds the combo: "Unscheduled" first, then folders in getPlanningFolderList order,
	 * skipping hidden or frozen ones. Two folders with the same label leave only the later one in
	 * the path map. The text is reset to the current folder afterwards.
	 */
	private void refreshPlanningFolderCombo() {
		planningFolderPathMap = new HashMap<String, PlanningFolder>();
		List<IGalroToSite> planningFolderList = getPlanningFolderList();
		planningFolderCombo.removeAll();
		planningFolderCombo.add("Unscheduled"); //$NON-NLS-1$
		for (IGalroToSite planningFolder : planningFolderList) {
			PlanningFolder pf = ((PlanningFolderSite) planningFolder)
			.getPlanningFolder();
			PlanningBoardPlanningFolder planningBoardPlanningFolder = new PlanningBoardPlanningFolder(
					pf);
			if (!planningBoardPlanningFolder.isHiddenOrFrozen()) {
				planningFolderCombo.add(pf.toString());
				planningFolderPathMap.put(pf.toString(), pf);
			}
		}
		if (currentFolder == null) {
			planningFolderCombo.setText("Unscheduled"); //$NON-NLS-1$
		} else {
			planningFolderCombo.setText(currentFolder.toString());
		}
	}

	/**
	 * When another editor owns the open highlight dialog, focusing this editor moves the dialog
	 * here by closing it and opening this editor's own dialog.
	 */
	public void setFocus() {

		if (((PlanningFolderEditorInput) getEditorInput()).getException() == null) {
			if (openHighlightDialog != null
					&& !openHighlightDialog.isClosed()
					&& openHighlightDialog.getAssociatedPart() != this) {
				openHighlightDialog.close();
				highlightTasksDialog = null;
				getHighlightTasksDialog().open();
			}
		}
	}

	public void showKanbanBoard() {

		showKanbanBoard(selectedId);

	}

	private void showKanbanBoard(final String planningFolderId) {

		showKanbanBoard(planningFolderId, null);

	}

	/**
	 * Redraws the board for a folder. When the folder and grouping match the last draw, scroll
	 * positions of the board, the groups area and, without grouping, each column are captured
	 * first and restored after the new contents are set. The selection is stored in the dialog
	 * settings on every draw.
	 */
	private void showKanbanBoard(final String planningFolderId,
			IProgressMonitor monitor) {
		PlanningFolderEditorInput editorInput = (PlanningFolderEditorInput) getEditorInput();
		editorInput.setPlanningFolderId(planningFolderId);
		verticalScroll = 0;
		horizontalScroll = 0;
		scrollMap = new HashMap<String, Integer>();
		// Both the previous id and group-by must match; a previous group-by of -1 means nothing
		// was drawn yet.
		unchanged = this.previousId != null
		&& this.previousId.equals(planningFolderId)
		&& this.previousGroupBy != -1
		&& this.previousGroupBy == getGroupBy();
		if (unchanged) {
			// Relies on the edit part layout: the board is the root's first child, and its second
			// child is the groups area.
			KanbanBoardEditPart boardEditPart = (KanbanBoardEditPart) graphicalViewer
			.getRootEditPart().getChildren().get(0);
			horizontalScroll = boardEditPart.getScrollValue();
			KanbanGroupsEditPart groupsEditPart = (KanbanGroupsEditPart) boardEditPart
			.getChildren().get(1);
			verticalScroll = groupsEditPart.getScrollValue();
			if (getGroupBy() == 0) {
				KanbanGroupEditPart groupEditPart = (KanbanGroupEditPart) groupsEditPart
				.getChildren().get(0);
				@SuppressWarnings("rawtypes")
				List<AbstractEditPart> groupStateEditParts = groupEditPart
				.getChildren();
				for (AbstractEditPart editPart : groupStateEditParts) {
					KanbanGroupStateEditPart groupStateEditPart = (KanbanGroupStateEditPart) editPart;
					KanbanGroupState groupState = (KanbanGroupState) groupStateEditPart
					.getModel();
					String key;
					if (groupState.getState() == null) {
						key = "Unmapped"; //$NON-NLS-1$
					} else {
						key = groupState.getState().getLabel();
					}
					scrollMap.put(key, groupStateEditPart.getScrollValue());
				}

			}
		}
		this.previousId = planningFolderId;
		this.previousGroupBy = getGroupBy();
		PlanningFolderSite planningFolderSite = null;
		// A null or empty id, or the project id, finds no site, so the view becomes "Unscheduled".
		if (planningFolderId != null && planningFolderId.length() > 0) {
			planningFolderSite = planningFolders.get(planningFolderId);
		}
		if (planningFolderSite != null) {
			currentFolder = planningFolderSite.getPlanningFolder();
		} else {
			currentFolder = null;
		}
		if (currentFolder == null) {
			planningFolderCombo.setText("Unscheduled"); //$NON-NLS-1$
		} else {
			planningFolderCombo.setText(currentFolder.toString());
		}
		settings
		.put(
				"PlanningFolderEditor." //$NON-NLS-1$
				+ editorInput.getPlanningFolderSite().getSourceForgeSite()
				.getConnectionUrl() + "." //$NON-NLS-1$
				+ this.projectId, planningFolderId);
		if (editorInput != null) {
			setPartName(editorInput.getName());
		}
		// Loads from the cache, or from the server on a cache miss, with local edits merged in.
		artifacts = getArtifacts(planningFolderId, monitor);
		graphicalViewer.setContents(getKanbanBoard());
		// Expand all and collapse all only apply when artifacts are grouped.
		expandAllGroupsButton.setEnabled(getGroupBy() != 0);
		collapseAllGroupsButton.setEnabled(getGroupBy() != 0);
		if (unchanged) {
			// Queued to run later on the UI thread, after the new contents have been set, so the
			// saved offsets apply to the new parts; columns are matched by label, and a column
			// with no saved offset keeps its default.
			Display.getDefault().asyncExec(new Runnable() {

				@Override
				public void run() {
					KanbanBoardEditPart boardEditPart = (KanbanBoardEditPart) graphicalViewer
					.getRootEditPart().getChildren().get(0);
					KanbanGroupsEditPart groupsEditPart = (KanbanGroupsEditPart) boardEditPart
					.getChildren().get(1);
					boardEditPart.scrollTo(horizontalScroll);
					groupsEditPart.scrollTo(verticalScroll);
					if (getGroupBy() == 0) {
						KanbanGroupEditPart groupEditPart = (KanbanGroupEditPart) groupsEditPart
						.getChildren().get(0);
						@SuppressWarnings("rawtypes")
						List<AbstractEditPart> groupStateEditParts = groupEditPart
						.getChildren();
						for (AbstractEditPart editPart : groupStateEditParts) {
							KanbanGroupStateEditPart groupStateEditPart = (KanbanGroupStateEditPart) editPart;
							KanbanGroupState groupState = (KanbanGroupState) groupStateEditPart
							.getModel();
							String key;
							if (groupState.getState() == null) {
								key = "Unmapped"; //$NON-NLS-1$
							} else {
								key = groupState.getState().getLabel();
							}
							Integer stateScroll = scrollMap.get(key);
							if (stateScroll != null) {
								groupStateEditPart.scrollTo(stateScroll);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Creates the model once, then replaces its artifact list on each call.
	 */
	public KanbanBoard getKanbanBoard() {
		if (kanbanBoard == null) {
			kanbanBoard = new KanbanBoard();
		}
		List<Artifact> kanbanBoardArtifacts = getKanbanBoardArtifacts();
		kanbanBoard.setKanbanBoardArtifacts(kanbanBoardArtifacts);
		return kanbanBoard;
	}

	/**
	 * Returns a new empty list on each call.
	 */
	public List<Artifact> getKanbanBoardArtifacts() {
		List<Artifact> kanbanBoardArtifacts = new ArrayList<Artifact>();
		return kanbanBoardArtifacts;
	}

	public PlanningFolderSite getPlanningFolderSite() {
		return ((PlanningFolderEditorInput) getEditorInput())
		.getPlanningFolderSite();
	}

	/**
	 * Lists root folders (parent id not starting with "plan"), each followed depth-first by its
	 * descendants in sequence order. Example: root A with children B (sequence 2) and C (sequence
	 * 1) gives A, C and C's subfolders, then B.
	 */
	public List<IGalroToSite> getPlanningFolderList() {
		List<IGalroToSite> planningFolderList = new ArrayList<IGalroToSite>();
		for (IGalroToSite site : projectPlanningFolders) {
			PlanningFolderSite planningFolderSite = (PlanningFolderSite) site;
			PlanningFolder planningFolder = planningFolderSite
			.getPlanningFolder();
			if (!planningFolder.getParentFolderId().startsWith("plan")) { //$NON-NLS-1$
				planningFolderList.add(planningFolderSite);
				addChildPlanningFolders(planningFolder.getId(),
						planningFolderList);
			}
		}
		return planningFolderList;
	}

	/**
	 * Sorts the child list stored in childMap in place, so the sorted order also persists for
	 * later calls.
	 */
	private void addChildPlanningFolders(String planningFolderId,
			List<IGalroToSite> planningFolderList) {

		List<PlanningFolder> childFolders = childMap.get(planningFolderId);
		if (childFolders != null) {
			Collections.sort(childFolders, new Comparator<PlanningFolder>() {
				public int compare(PlanningFolder pf1, PlanningFolder pf2) {
					return Integer.valueOf(pf1.getSequence()).compareTo(
							Integer.valueOf(pf2.getSequence()));
				}
			});
			for (PlanningFolder childFolder : childFolders) {
				PlanningFolderSite child = planningFolders.get(childFolder.getId());
				if (child != null) {
					planningFolderList.add(child);
					addChildPlanningFolders(child.getId(), planningFolderList);
				}
			}
		}

	}

	public boolean isShowUnmappedArtifacts() {
		return showUnmappedButton.getSelection();
	}

	/**
	 * The selected combo index, -1 when nothing is selected.
	 */
	public int getGroupBy() {
		return groupByCombo.getSelectionIndex();
	}

	public String getProjectId() {
		return getPlanningFolderSite().getProjectId();
	}

	/**
	 * Only when getSoapClient().supports61() is true; a remote failure keeps the previous time.
	 */
	private void updateLastRefreshTime() {
		if (getSoapClient().supports61()) {
			try {
				lastRefreshTime = Long.toString(getSoapClient().getConnection()
						.getTeamForgeClient().getCurrentTime());
			} catch (RemoteException e) {
			}
		}
	}

	public PlanningFolder getCurrentFolder() {
		return currentFolder;
	}

	/**
	 * Returns the current connection's user when the auto-assign preference is "myself", and null
	 * for any other value or a user missing from userMap.
	 */
	public User getAutoAssignUser() {
		User autoAssignUser = null;
		String autoAssign = store
		.getString("pref_kanbanboard_automation_assign"); //$NON-NLS-1$
		if (autoAssign
				.equals("myself")) { //$NON-NLS-1$
			autoAssignUser = userMap.get(getSoapClient().getConnection()
					.getUserId());
		}
		return autoAssignUser;
	}

	/**
	 * Created on first use with the credentials and timeout of the planning folder site's parent
	 * site.
	 */
	public SoapClient getSoapClient() {
		if (soapClient == null) {
			soapClient = SoapClient.getSoapClient(getPlanningFolderSite()
					.getSourceForgeSite().getConnectionUrl(),
					getPlanningFolderSite().getSourceForgeSite().getUserId(),
					getPlanningFolderSite().getSourceForgeSite().getPassword(),
					null, null, null, false, null, getPlanningFolderSite()
					.getSourceForgeSite().getTimeout());
		}
		return soapClient;
	}

	public KanbanBoardConfiguration getKanbanBoardConfiguration() {
		return kanbanBoardConfiguration;
	}

	public void setKanbanBoardConfiguration(
			KanbanBoardConfiguration kanbanBoardConfiguration) {
		this.kanbanBoardConfiguration = kanbanBoardConfiguration;
	}

	/**
	 * Server notification for an artifact. Only notifications from the same connection as this
	 * board's site count. The work is queued on the UI thread: artifacts never fetched are
	 * ignored; a known one is first queued as a local update, then given the server's values, the
	 * assignee's full name and the resolved folder object, and the board is redrawn.
	 */
	public void artifactUpdated(Connection connection, final ArtifactDO artifactDO) {
		final SoapClient connector = SoapClient.getSoapClient(
				getPlanningFolderSite().getConnectionUrl(),
				getPlanningFolderSite().getUserId(),
				getPlanningFolderSite().getPassword(), null, null, null, false,
				null, getPlanningFolderSite().getSourceForgeSite()
				.getTimeout());
		if (connector.getConnection().equals(connection)) {
			Display.getDefault().asyncExec(new Runnable() {

				@Override
				public void run() {
					final Artifact artifact = getArtifact(artifactDO.getId());
					if (artifact != null) {
						artifactUpdated(artifact);
						// Update the local version with notification from the server.
						User user = null;
						PlanningFolder planningFolder = null;
						if (artifactDO.getAssignedTo() != null) {
							user = userMap.get(artifactDO.getAssignedTo());
						}

						connector.setArtifactAttributes(artifactDO, artifact);
						if (user != null) {
							artifact.setAssignedTo(user.getFullName());
						}

						if (artifactDO.getPlanningFolderId() != null) {
							PlanningFolderSite planningFolderSite = planningFolders
							.get(artifactDO.getPlanningFolderId());
							if (planningFolderSite != null) {
								planningFolder = planningFolderSite
								.getPlanningFolder();
							}
						}
						artifact.setPlanningFolder(planningFolder);
						refreshBoard();
					}
				}
			});
		}

	}

	public void planningFolderCreated(PlanningFolder planningFolder) {
		if (planningFolder.getProjectId().equals(getProjectId())) {
			refreshPlanningFolderList();
		}
	}

	public void planningFolderUpdated(PlanningFolder planningFolder) {
		if (planningFolder.getProjectId().equals(getProjectId())) {
			refreshPlanningFolderList();
		}
	}

	public void planningFoldersDeleted(List<PlanningFolder> planningFolders) {

		for (PlanningFolder planningFolder : planningFolders) {
			if (planningFolder.getProjectId().equals(getProjectId())) {
				refreshPlanningFolderList();
				break;
			}
		}
	}

	public void subfoldersReordered(PlanningFolder planningFolder) {
		if (planningFolder == null
				|| planningFolder.getProjectId().equals(getProjectId())) {
			refreshPlanningFolderList();
		}
	}

	public void refreshAllTeams() {
		refreshPlanningFolderList();
	}

	public Artifact[] getArtifacts() {
		return artifacts;
	}

	public Artifact[] getArtifacts(KanbanGroupState groupState, KanbanGroup group) {
		return getArtifacts(groupState, group, getGroupBy());
	}

	/**
	 * Artifacts for one cell. With grouping, an artifact must have the group's name among its
	 * group keys, which come from the combo's current grouping while the parameter only decides
	 * whether to filter; with groupBy 0 the group may be null. A column with a state takes
	 * artifacts that state accepts, the column without a state takes artifacts the configuration
	 * calls unmapped.
	 */
	public Artifact[] getArtifacts(KanbanGroupState groupState,
			KanbanGroup group, int groupBy) {
		List<Artifact> artifactList = new ArrayList<Artifact>();
		if (artifacts != null) {
			for (Artifact artifact : artifacts) {
				boolean include = true;
				if (groupBy != 0) {
					List<String> groupKeys = getGroupKeys(artifact);
					include = groupKeys.contains(group.getName());
				}
				if (include) {
					if (groupState.getState() != null
							&& groupState.getState().isArtifactInState(artifact)) {
						artifactList.add(artifact);
					} else if (groupState.getState() == null
							&& getKanbanBoardConfiguration().isUnmapped(artifact)) {
						artifactList.add(artifact);
					}
				}
			}
		}
		Artifact[] artifactArray = new Artifact[artifactList.size()];
		artifactList.toArray(artifactArray);
		return artifactArray;
	}

	/**
	 * Recomputes the current values of a column's limits across all groups. Example: three
	 * artifacts with 5, 8 and 0 story points set "Story_Points" to 13 and "Artifact_Count" to 3;
	 * constraints with other keys are left unchanged.
	 */
	public void updateConstraintCounts(KanbanGroupState groupState) {
		if (groupState != null && groupState.getState() != null) {
			List<KanbanBoardConstraint> constraints = groupState.getState()
			.getConstraints();
			if (constraints != null && constraints.size() > 0) {
				int artifactCount = 0;
				int estimatedEffort = 0;
				int remainingEffort = 0;
				int actualEffort = 0;
				int storyPoints = 0;
				Artifact[] stateArtifacts = getArtifacts(groupState, null, 0);
				for (Artifact artifact : stateArtifacts) {
					artifactCount++;
					estimatedEffort += artifact.getEstimatedEffort();
					remainingEffort += artifact.getRemainingEffort();
					actualEffort += artifact.getActualEffort();
					storyPoints += artifact.getPoints();
				}
				for (KanbanBoardConstraint constraint : constraints) {
					if (constraint.getConstrainsBy().equals(
							"Estimated_Effort")) { //$NON-NLS-1$
						constraint.setCurrentCount(estimatedEffort);
					} else if (constraint.getConstrainsBy().equals(
							"Artifact_Count")) { //$NON-NLS-1$
						constraint.setCurrentCount(artifactCount);
					} else if (constraint.getConstrainsBy().equals(
							"Story_Points")) { //$NON-NLS-1$
						constraint.setCurrentCount(storyPoints);
					} else if (constraint.getConstrainsBy().equals(
							"Remaining_Effort")) { //$NON-NLS-1$
						constraint.setCurrentCount(remainingEffort);
					} else if (constraint.getConstrainsBy().equals(
							"Actual_Effort")) { //$NON-NLS-1$
						constraint.setCurrentCount(actualEffort);
					}
				}

			}
		}

	}

	/**
	 * Returns the folder's artifacts with local edits merged. A cache miss fetches from the
	 * server: with no monitor, the fetch runs forked inside a blocking progress dialog; with a
	 * monitor, it runs directly. Fetch errors are shown once. Then expansion flags are applied,
	 * and when soapClient.supports65() is true, missing team highlighting configurations are
	 * fetched, cached and applied to the teams.
	 */
	public Artifact[] getArtifacts(final String planningFolderId,
			IProgressMonitor monitor) {
		error = null;
		artifacts = artifactMap.get(planningFolderId);
		if (artifacts == null) {

			if (monitor == null) {
				IRunnableWithProgress runnable = new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor) {
						getArtifacts(planningFolderId, monitor, true);
					}
				};

				try {
					new ProgressMonitorDialog(Display.getDefault()
							.getActiveShell()).run(true, false, runnable);
				} catch (Exception e) {
					com.galroto.desktop.Activator.handleError(e);
					error = e;
				}
			} else {
				getArtifacts(planningFolderId, monitor, false);
			}

			if (error != null) {
				if (error.getMessage() == null
						|| error.getMessage().length() == 0) {
					com.galroto.desktop.Activator.handleError(
							Messages.PlanningFolderEditorPage_15, error);

					MessageDialog.openError(Display.getDefault()
							.getActiveShell(),
							Messages.PlanningFolderEditorPage_getArtifacts,
							Messages.PlanningFolderEditorPage_15
							+ Messages.PlanningFolderEditorPage_16);
				} else {
					MessageDialog.openError(Display.getDefault()
							.getActiveShell(),
							Messages.PlanningFolderEditorPage_getArtifacts,
							error.getMessage());
				}
			}

		}
		Artifact[] mergedArtifacts = mergePlanningFolderUpdates(artifacts,
				planningFolderId);
		for (Artifact artifact : mergedArtifacts) {
			artifact.setExpanded(expandedArtifacts.contains(artifact.getId()));
			// The "team-root" team id gets no highlighting configuration fetched.
			if (soapClient.supports65() && artifact.getTeamId() != null
					&& !artifact.getTeamId().equals("team-root")) { //$NON-NLS-1$
				TeamHighlightingConfiguration highlightingConfiguration = teamHighlightingMap
				.get(artifact.getTeamId());
				if (highlightingConfiguration == null) {
					try {
						highlightingConfiguration = soapClient
						.getTeamHighlightingConfiguration(artifact.getTeamId());
						teamHighlightingMap.put(artifact.getTeamId(),
								highlightingConfiguration);
					} catch (Exception e) {
						com.galroto.desktop.Activator.handleError(e);
						error = e;
					}
				}
			}
		}
		if (soapClient.supports65()) {
			for (BoardTeam team : teams) {
				if (team.getId() != null) {
					TeamHighlightingConfiguration highlightingConfiguration = teamHighlightingMap
					.get(team.getId());
					if (highlightingConfiguration != null) {
						team.configure(highlightingConfiguration);
					}
				}
			}

			return mergedArtifacts;
		}
		return mergedArtifacts;
	}

	/**
	 * Fetches the folder's artifacts, keeps those from kanban trackers, attaches their folder
	 * objects, and substitutes any queued local instance after reconciling it with the server
	 * copy. Every result is indexed in allArtifacts before parents are linked, so a parent is
	 * found if it was loaded from this or an earlier folder. done() is called only when notifyDone
	 * is set, leaving it to the caller otherwise.
	 */
	public void getArtifacts(final String planningFolderId,
			IProgressMonitor monitor, boolean notifyDone) {
		if (monitor != null) {
			monitor
			.beginTask(
					Messages.PlanningFolderEditorPage_gettingArtifactsForPlanningFolder,
					IProgressMonitor.UNKNOWN);
			monitor.subTask("");
		}
		try {
			Collection<Artifact> folderArtifacts = getSoapClient()
			.getPlanningFolderArtifacts(planningFolderId, false);
			List<Artifact> selectedTrackersArtifacts = new ArrayList<Artifact>();
			for (Artifact artifact : folderArtifacts) {
				if (kanbanBoardConfiguration.isKanbanTracker(artifact
						.getTrackerId())) {
					if (artifact.getPlanningFolderId() != null) {
						PlanningFolderSite planningFolder = planningFolders
						.get(artifact.getPlanningFolderId());
						if (planningFolder != null) {
							artifact.setPlanningFolder(planningFolder
									.getPlanningFolder());
						}
					}
					selectedTrackersArtifacts.add(artifact);
				}

			}
			artifacts = new Artifact[selectedTrackersArtifacts.size()];
			selectedTrackersArtifacts.toArray(artifacts);
			for (int i = 0; i < artifacts.length; i++) {
				Artifact serverArtifact = artifacts[i];
				Artifact localArtifact = getUpdatedArtifact(serverArtifact);
				if (serverArtifact != localArtifact) {
					localArtifact.reconcile(serverArtifact);
					artifacts[i] = localArtifact;
				}
				allArtifacts.put(artifacts[i].getId(), artifacts[i]);
			}
			for (Artifact artifact : artifacts) {
				if (artifact.getParentId() != null) {
					Artifact parentArtifact = allArtifacts.get(artifact
							.getParentId());
					if (parentArtifact != null) {
						artifact.setParentArtifact(parentArtifact);
					}
				}
			}
			artifactMap.put(planningFolderId, artifacts);
		} catch (RemoteException e) {
			com.galroto.desktop.Activator.handleError(e);
			error = e;
		} finally {
			if (notifyDone && monitor != null) {
				monitor.done();
			}
		}
	}

	/**
	 * Returns the queued instance equal to the given artifact, or the artifact itself when none is
	 * queued.
	 */
	public Artifact getUpdatedArtifact(Artifact artifact) {

		int index = updatedArtifacts.indexOf(artifact);
		if (index != -1) {
			return updatedArtifacts.get(index);
		}
		return artifact;
	}

	/**
	 * Keys naming the groups an artifact belongs to. Example with Priority: priority 0 gives
	 * "None", priority 3 gives "3". Team grouping can give several keys, since without
	 * soapClient.supports65() an assignee belonging to two teams lands in both; with it, teams
	 * match by id and the null-id team takes artifacts with no team. Group-by 0 or -1 gives an
	 * empty list, and a null tracker id gives no key.
	 */
	public List<String> getGroupKeys(Artifact artifact) {
		List<String> groupKeys = new ArrayList<String>();
		String groupKey = null;
		switch (getGroupBy()) {
		case 1:
			groupKey = artifact.getAssignedTo();
			if (groupKey == null || groupKey.equals("No user")) { //$NON-NLS-1$
				groupKey = "None"; //$NON-NLS-1$
			}
			break;
		case 2:
			if (teams != null) {
				for (BoardTeam team : teams) {
					if (soapClient.supports65()) {
						if (team.getId() == null && artifact.getTeamId() == null) {
							groupKeys.add(team.toString());
						} else if (team.getId() != null
								&& team.getId().equals(artifact.getTeamId())) {
							groupKeys.add(team.toString());
						}
					} else {
						String assignedTo = artifact.getAssignedTo();
						if (assignedTo == null || assignedTo.equals("No user")) { //$NON-NLS-1$
							assignedTo = "None"; //$NON-NLS-1$
						}
						if (team.includeUser(assignedTo)) {
							groupKeys.add(team.getName());
						}
					}
				}
			}
			if (groupKeys.size() == 0) {
				groupKey = "None"; //$NON-NLS-1$
			}
			break;
		case 3:
			if (artifact.getPriority() == 0) {
				groupKey = "None"; //$NON-NLS-1$
			} else {
				groupKey = Integer.toString(artifact.getPriority());
			}
			break;
		case 4:
			groupKey = artifact.getTrackerId();
			break;
		case 5:
			groupKey = artifact.getCategory();
			if (groupKey == null || groupKey.length() == 0) {
				groupKey = "None"; //$NON-NLS-1$
			}
			break;
		case 6:
			groupKey = artifact.getGroup();
			if (groupKey == null || groupKey.length() == 0) {
				groupKey = "None"; //$NON-NLS-1$
			}
			break;
		}
		if (groupKey != null) {
			groupKeys.add(groupKey);
		}
		return groupKeys;
	}

	/**
	 * Builds the list to display: server artifacts minus deletions, swapped for queued local
	 * versions; then queued artifacts that now belong to this folder, or for the project view
	 * (null, empty or "proj" id) those with no folder; finally, a queued artifact whose parent
	 * changed to a non-queued artifact of this list is linked to the instance in the list, which
	 * records the child id.
	 */
	private Artifact[] mergePlanningFolderUpdates(Artifact[] artifacts,
			String planningFolderId) {
		List<Artifact> mergedArtifacts = new ArrayList<Artifact>();
		for (Artifact artifact : artifacts) {
			if (!deletedArtifacts.contains(artifact)) {
				Artifact updatedArtifact = getUpdatedArtifact(artifact);
				mergedArtifacts.add(updatedArtifact);
			}
		}

		for (Artifact updatedArtifact : updatedArtifacts) {
			if (!deletedArtifacts.contains(updatedArtifact)) {
				if (planningFolderId != null && planningFolderId.length() != 0
						&& !planningFolderId.startsWith("proj")) { //$NON-NLS-1$
					boolean include = false;
					if (updatedArtifact.getPlanningFolderId() != null
							&& updatedArtifact.getPlanningFolderId().equals(
									planningFolderId)) {
						include = true;
					}
					if (include && !mergedArtifacts.contains(updatedArtifact)) {
						mergedArtifacts.add(updatedArtifact);
					}
				} else {
					if ((updatedArtifact.getPlanningFolderId() == null
							|| updatedArtifact.getPlanningFolderId().length() == 0 || updatedArtifact
							.getPlanningFolderId().startsWith("proj")) //$NON-NLS-1$
							&& !mergedArtifacts.contains(updatedArtifact)) {
						mergedArtifacts.add(updatedArtifact);
					}
				}
			}
		}

		// If a parent is set in the updates, replace with the server version in
		// the final artifact list.
		for (Artifact updatedArtifact : updatedArtifacts) {
			if (updatedArtifact.isParentArtifactDirty()) {
				Artifact parentArtifactLocal = updatedArtifact.getParentArtifact();
				if (parentArtifactLocal != null
						&& Arrays.asList(artifacts).contains(parentArtifactLocal)
						&& !updatedArtifacts.contains(parentArtifactLocal)) {
					int indexOfServerVersion = mergedArtifacts
					.indexOf(parentArtifactLocal);
					if (indexOfServerVersion >= 0) {
						Artifact parentArtifactServer = mergedArtifacts
						.get(indexOfServerVersion);
						updatedArtifact.setParentArtifact(parentArtifactServer);
						parentArtifactServer.addChildId(updatedArtifact.getId());
					}
				}
			}

		}
		// Assigns to the parameter, not the field; callers store the returned array themselves.
		artifacts = new Artifact[mergedArtifacts.size()];
		mergedArtifacts.toArray(artifacts);
		return artifacts;
	}

	/**
	 * Loads the tracker sites on first call under a busy cursor, keeping only kanban trackers with
	 * this site as parent. A remote error is shown, and the result stays null if it happened
	 * before the list was created.
	 */
	public List<TrackerSite> getTrackerSites() {
		error = null;
		if (trackerSites == null) {
			BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
				public void run() {
					try {
						Set<IGalroToSite> trackers = soapClient
						.getProjectTrackers(getPlanningFolderSite()
								.getProjectId());
						trackerSites = new ArrayList<TrackerSite>();
						for (IGalroToSite site : trackers) {
							if (site instanceof TrackerSite) {
								TrackerSite trackerSite = (TrackerSite) site;
								trackerSite.setParent(getPlanningFolderSite());
								if (kanbanBoardConfiguration
										.isKanbanTracker(trackerSite
												.getTrackerId())) {
									trackerSites.add(trackerSite);
								}
							}
						}

					} catch (RemoteException e) {
						error = e;
					}
				}
			});

		}
		if (error != null) {
			MessageDialog.openError(Display.getDefault().getActiveShell(),
					Messages.PlanningBoardEditor_144, error.getMessage());
		}
		return trackerSites;
	}

	/**
	 * True while saving or while a card is being dragged.
	 */
	public boolean isBusy() {
		if (saving
				|| (kanbanBoardDragSourceListener != null && kanbanBoardDragSourceListener
						.isDragging())) {
			return true;
		}
		return false;
	}

	public GraphicalViewer getViewer() {
		return graphicalViewer;
	}

	public Tracker getTracker(String trackerId) {
		return trackerMap.get(trackerId);
	}

	public boolean isUnmappedCollapsed() {
		return unmappedCollapsed;
	}

	public void setUnmappedCollapsed(boolean unmappedCollapsed) {
		this.unmappedCollapsed = unmappedCollapsed;
	}

	/**
	 * Adds a state to the collapsed list without duplicates, or removes it.
	 */
	public void setStateCollapsed(KanbanBoardState state, boolean collapsed) {
		if (collapsed) {
			if (!collapsedStates.contains(state)) {
				collapsedStates.add(state);
			}
		} else {
			collapsedStates.remove(state);
		}
	}

	public boolean isStateCollapsed(KanbanBoardState state) {
		return collapsedStates.contains(state);
	}

	public void setGroupCollapsed(KanbanGroup group, boolean collapsed) {
		if (collapsed) {
			if (!collapsedGroups.contains(group)) {
				collapsedGroups.add(group);
			}
		} else {
			collapsedGroups.remove(group);
		}
	}

	public boolean isGroupCollapsed(KanbanGroup group) {
		return collapsedGroups.contains(group);
	}

	/**
	 * Collects groups shown by header parts in the groups area that are not yet collapsed, then
	 * collapses them together and redraws once, queued later on the UI thread; nothing is queued
	 * when all are already collapsed.
	 */
	private void collapseAllGroups() {
		KanbanBoardEditPart boardEditPart = (KanbanBoardEditPart) graphicalViewer
		.getRootEditPart().getChildren().get(0);
		KanbanGroupsEditPart groupsEditPart = (KanbanGroupsEditPart) boardEditPart
		.getChildren().get(1);
		final List<KanbanGroup> collapseGroups = new ArrayList<KanbanGroup>();
		for (Object o : groupsEditPart.getChildren()) {
			if (o instanceof KanbanGroupHeaderEditPart) {
				KanbanGroupHeaderEditPart p = (KanbanGroupHeaderEditPart) o;
				if (p.getModel() instanceof KanbanGroupHeader) {
					KanbanGroupHeader header = (KanbanGroupHeader) p.getModel();
					KanbanGroup group = header.getKanbanGroup();
					if (group != null && !isGroupCollapsed(group)) {
						collapseGroups.add(group);
					}
				}
			}
		}
		if (collapseGroups.size() > 0) {
			Display.getDefault().asyncExec(new Runnable() {

				@Override
				public void run() {
					for (KanbanGroup g : collapseGroups) {
						setGroupCollapsed(g, true);
					}
					showKanbanBoard();
				}
			});
		}
	}

	/**
	 * Clears every collapsed group and redraws, queued later on the UI thread, only when something
	 * was collapsed.
	 */
	private void expandAllGroups() {
		if (collapsedGroups.size() > 0) {
			Display.getDefault().asyncExec(new Runnable() {

				@Override
				public void run() {
					collapsedGroups.clear();
					showKanbanBoard();
				}
			});
		}
	}

	public boolean isArtifactExpanded(String artifactId) {
		return expandedArtifacts.contains(artifactId);
	}

	/**
	 * Keeps each id at most once in the expanded list.
	 */
	public void setArtifactExpanded(String artifactId, boolean expanded) {
		if (expanded) {
			if (!isArtifactExpanded(artifactId)) {
				expandedArtifacts.add(artifactId);
			}
		} else {
			expandedArtifacts.remove(artifactId);
		}
	}

	/**
	 * Walks up the parent chain from the planning folder site to the first ProjectSite; null when
	 * there is none.
	 */
	public ProjectSite getProjectSite() {
		ProjectSite projectSite = null;
		PlanningFolderSite planningFolderSite = ((PlanningFolderEditorInput) getEditorInput())
		.getPlanningFolderSite();
		IGalroToSite parent = planningFolderSite.getParent();
		while (parent != null) {
			if (parent instanceof ProjectSite) {
				projectSite = (ProjectSite) parent;
				break;
			} else {
				parent = parent.getParent();
			}
		}
		return projectSite;

	}

	public Color getHyperlinkColor() {
		return hyperlinkSettings.getActiveForeground();
	}

	/**
	 * Status values of a tracker that no board state maps for that tracker. Example: statuses
	 * Open, Fixed and Closed with states mapping Open and Closed return [Fixed]. Only the first
	 * field named "status" is examined; a tracker missing from fieldsMap gives an empty array.
	 */
	public String[] getUnmappedStatuses(String trackerId) {

		List<KanbanBoardState> states = kanbanBoardConfiguration.getStates();
		List<String> unmappedStatuses = new ArrayList<String>();
		TrackerFieldDO[] trackerFields = fieldsMap.get(trackerId);
		if (trackerFields != null) {
			for (TrackerFieldDO trackerField : trackerFields) {
				if (trackerField.getName().equals("status")) { //$NON-NLS-1$
					TrackerFieldValueDO[] fieldValues = trackerField
					.getFieldValues();
					for (TrackerFieldValueDO fieldValue : fieldValues) {
						boolean valueFound = false;
						for (KanbanBoardState state : states) {
							KanbanBoardStateTracker stateTracker = state
							.getTrackerMap().get(trackerId);
							if (stateTracker != null) {
								if (stateTracker.getStatuses().contains(
										fieldValue.getValue())) {
									valueFound = true;
									break;
								}
							}
						}
						if (!valueFound) {
							unmappedStatuses.add(fieldValue.getValue());
						}
					}
					break;
				}
			}
		}
		String[] unmappedStatusArray = new String[unmappedStatuses.size()];
		unmappedStatuses.toArray(unmappedStatusArray);
		return unmappedStatusArray;
	}

	public User getUser(String user) {
		return userMap.get(user);
	}

	/**
	 * Tracker unit of the current folder; null for the "Unscheduled" view, a folder with no unit
	 * id, or an id not in trackerUnits.
	 */
	public TrackerUnit getTrackerUnit() {
		TrackerUnit trackerUnit = null;
		PlanningFolder planningFolder = getCurrentFolder();
		if (planningFolder != null) {

			String trackerUnitId = planningFolder.getTrackerUnitId();
			if (trackerUnitId != null) {
				trackerUnit = getTrackerUnit(trackerUnitId);
			}
		}
		return trackerUnit;
	}

	public TrackerUnit getTrackerUnit(String trackerUnitId) {
		TrackerUnit trackerUnit = null;
		if (trackerUnits != null) {
			for (TrackerUnit unit : trackerUnits) {
				if (unit.getId().equals(trackerUnitId)) {
					trackerUnit = unit;
					break;
				}
			}
		}
		return trackerUnit;
	}

	public String getTrackerUnitId() {
		String trackerUnitId = null;
		TrackerUnit trackerUnit = getTrackerUnit();
		if (trackerUnit != null) {
			trackerUnitId = trackerUnit.getId();
		}
		return trackerUnitId;
	}

	public void refreshArtifacts() {
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {

			@Override
			public void run() {
				refreshArtifacts(null);

			}
		});
	}

	/**
	 * When edits are queued, asks first: button 0 discards them and continues, button 1 leaves
	 * everything as is, and button 2 saves, after which doSave refetches by itself. A refresh
	 * empties the whole per-folder cache and reloads the selected folder; artifactsRefreshed tells
	 * refresh whether to go on.
	 */
	public void refreshArtifacts(IProgressMonitor monitor) {

		artifactsRefreshed = false;
		if (isDirty()) {
			String[] buttons = { Messages.PlanningFolderEditor_no,
					Messages.TaskBoardEditor_12,
					Messages.PlanningFolderEditor_yes };
			MessageDialog dialog = new MessageDialog(Display.getDefault()
					.getActiveShell(), Messages.PlanningFolderDetailsPage_1,
					null, Messages.KanbanBoardEditor_14,
					MessageDialog.QUESTION, buttons, 2);
			switch (dialog.open()) {
			case 0:
				clearPendingUpdates();
				break;
			case 1:
				return;
			case 2:
				doSave(new NullProgressMonitor());
				return;
			}
		}
		updateLastRefreshTime();
		outOfDate = false;
		artifacts = null;
		artifactMap.clear();
		artifacts = getArtifacts(
				selectedId, monitor);
		graphicalViewer.setContents(getKanbanBoard());
		artifactsRefreshed = true;
	}

	/**
	 * Replaces the queues with new lists rather than clearing them, so lists handed out earlier by
	 * getUpdatedArtifacts keep their contents.
	 */
	public void clearPendingUpdates() {
		updatedArtifacts = new ArrayList<Artifact>();
		deletedArtifacts = new ArrayList<Artifact>();
		setDirty(false);

	}

	public void refreshBoard() {
		showKanbanBoard();

	}

	/**
	 * Caches the configuration only when soapClient.supports65() is true; otherwise it is ignored.
	 */
	public void updateTeamHighlightingConfiguration(
			TeamHighlightingConfiguration teamHighlightingConfiguration) {
		if (soapClient.supports65()) {
			teamHighlightingMap.put(teamHighlightingConfiguration.getTeamId(),
					teamHighlightingConfiguration);
		}
	}

	/**
	 * User lookups for widgets: searches go through the tracker client and show an error with an
	 * empty result on failure; the choice list is every project user sorted by full name with the
	 * none-user moved to the front; the current users are just the given user, and updates to them
	 * are ignored.
	 */
	public IUserProvider getUserProvider(final User currentUser) {

		IUserProvider userProvider = new IUserProvider() {

			@SuppressWarnings("rawtypes")
			public Collection findUsers(String query) {
				try {
					return getTrackerClient().getRepositoryData().getUsers(query);
				} catch (Exception e) {
					MessageDialog.openError(Display.getDefault()
							.getActiveShell(),
							Messages.TrackerQueryWizard_findUsers,
							e.getMessage());
					return Collections.emptySet();
				}
			}

			@SuppressWarnings("rawtypes")
			public Collection getChoiceOfUsers() {
				Set<User> userSet = getUsers();
				List<User> users = new ArrayList<User>();
				for (User user : userSet) {
					users.add(user);
				}
				Collections.sort(users, User.FULL_NAME_COMPARATOR);
				users.remove(IApplicationFolderConstants.NONE_USER);
				users.add(0, IApplicationFolderConstants.NONE_USER);
				return users;
			}

			@SuppressWarnings("rawtypes")
			public List getCurrentUsers() {
				List<User> currentUsers = new ArrayList<User>();
				currentUsers.add(currentUser);
				return currentUsers;
			}

			@SuppressWarnings("rawtypes")
			public void updateCurrentUsers(Collection users) {
			}

			public boolean isQuery() {
				return false;
			}

		};
		return userProvider;
	}

	public Set<User> getUsers() {
		return users;
	}

	/**
	 * Client for a repository built from the connection URL; a malformed URL leaves the result
	 * null.
	 */
	private TrackerSoapClient getTrackerClient() {
		TrackerClientManager clientManager = TrackerCorePlugin.getDefault()
		.getRepositoryConnector().getClientManager();
		TaskRepository taskRepository = new TaskRepository("galroto.tracker", //$NON-NLS-1$
				getPlanningFolderSite().getConnectionUrl());
		TrackerSoapClient client = null;
		try {
			client = clientManager.getClient(taskRepository);
		} catch (MalformedURLException e) {
		}

		return client;
	}

	public TrackerFieldDO[] getTrackerFields(String trackerId) {
		return fieldsMap.get(trackerId);
	}

	/**
	 * Field metadata for one tracker, fetched once and cached; the tracker site list is loaded
	 * first if needed. A fetch error is shown and an empty array returned.
	 */
	public Field[] getFields(final String trackerId) {
		error = null;
		if (trackerFieldsMap == null) {
			trackerFieldsMap = new HashMap<String, Field[]>();
		}
		if (trackerSites == null) {
			getTrackerSites();
		}
		if (trackerFieldsMap.get(trackerId) == null) {
			BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
				public void run() {
					try {
						Field[] trackerFields = getSoapClient()
						.getTrackerFields(trackerId, true, true);
						trackerFieldsMap.put(trackerId, trackerFields);
					} catch (RemoteException e) {
						error = e;
					}
				}
			});
		}
		if (error != null) {
			MessageDialog.openError(Display.getDefault().getActiveShell(),
					Messages.PlanningBoardEditor_145, error.getMessage());
			return new Field[0];

		}
		return trackerFieldsMap.get(trackerId);
	}

	public String getSelectedId() {
		return selectedId;
	}

	public TrackerUnit[] getTrackerUnits() {
		return trackerUnits;
	}

	public Set<IGalroToSite> getProjectTrackers() {
		return projectTrackers;
	}

	public Artifact getArtifact(String artifactId) {
		return allArtifacts.get(artifactId);
	}

	public Map<String, Artifact[]> getArtifactMap() {
		return artifactMap;
	}

	public void setProjectTrackers(Set<IGalroToSite> projectTrackers) {
		this.projectTrackers = projectTrackers;
	}

	public void setTrackerSites(List<TrackerSite> trackerSites) {
		this.trackerSites = trackerSites;

	}

	/**
	 * True when the artifact's status is one whose value class is "Close" in its tracker's status
	 * field. Example: statuses Open and Done with Done in class Close make only Done closed. The
	 * list is computed once per tracker and cached for the editor's life; fieldsMap must hold
	 * fields for the artifact's tracker.
	 */
	public boolean isClosed(Artifact artifact) {
		List<String> closedStatuses = closedStatusesMap.get(artifact
				.getTrackerId());

		// If the statuses are not cached, precalculate them.
		if (closedStatuses == null) {
			closedStatuses = new ArrayList<String>();
			TrackerFieldDO[] trackerFields = fieldsMap.get(artifact
					.getTrackerId());
			for (TrackerFieldDO trackerField : trackerFields) {
				if (trackerField.getName().equals("status")) { //$NON-NLS-1$
					TrackerFieldValueDO[] values = trackerField.getFieldValues();
					for (TrackerFieldValueDO value : values) {
						if (value.getValueClass() != null
								&& value.getValueClass().equals("Close")) { //$NON-NLS-1$
							closedStatuses.add(value.getValue());
						}
					}
					break;
				}
			}
			closedStatusesMap.put(artifact.getTrackerId(), closedStatuses);
		}

		return closedStatuses.contains(artifact.getStatus());
	}

	/**
	 * First call creates the job and schedules its first run after interval seconds (60 gives
	 * 60000 ms); later calls update the interval, or stop and discard the job when the interval is
	 * not positive.
	 */
	public void scheduleArtifactChangeNotificationJob(int interval) {
		if (artifactChangeNotificationJob == null) {
			artifactChangeNotificationJob = new ArtifactChangeNotificationJob(
					Messages.KanbanBoardEditor_9, this, interval);
			artifactChangeNotificationJob.setSystem(false);
			artifactChangeNotificationJob.schedule(interval * 1000);
		} else {
			if (interval > 0) {
				artifactChangeNotificationJob.setInterval(interval);
			} else {
				artifactChangeNotificationJob.stop();
				artifactChangeNotificationJob = null;
			}
		}
	}

	/**
	 * Polling preferences start, update or stop the polling job; the bottleneck and underused
	 * colour preferences clear cached board colours before a redraw; the show-children preference
	 * just redraws. Other properties are ignored.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		String property = event.getProperty();
		if (property
				.equals("pref_kanbanboard_poll_for_changes") //$NON-NLS-1$
				|| property
				.equals("pref_kanbanboard_poll_interval")) { //$NON-NLS-1$
			boolean pollForChanges = store
			.getBoolean("pref_kanbanboard_poll_for_changes"); //$NON-NLS-1$
			int interval = store
			.getInt("pref_kanbanboard_poll_interval"); //$NON-NLS-1$

			if (pollForChanges && interval > 0) {
				scheduleArtifactChangeNotificationJob(interval);
			} else {
				if (artifactChangeNotificationJob != null) {
					artifactChangeNotificationJob.stop();
					artifactChangeNotificationJob = null;
				}
			}
		} else if (property
				.equals("pref_kanbanboard_bottleneck_color") //$NON-NLS-1$
				|| property
				.equals("pref_kanbanboard_underused_color") //$NON-NLS-1$
				|| property
				.equals("pref_kanbanboard_show_children")) { //$NON-NLS-1$
			if (property
					.equals("pref_kanbanboard_bottleneck_color") //$NON-NLS-1$
					|| property
					.equals("pref_kanbanboard_underused_color")) { //$NON-NLS-1$
				Activator.getDefault().clearKanbanBoardColors();
			}
			showKanbanBoard();
		}
	}

	public String getLastRefreshTime() {
		return lastRefreshTime;
	}

	public boolean isArtifactOnBoard(Artifact artifact) {
		if (allArtifacts != null && allArtifacts.containsKey(artifact.getId())) {
			return true;
		}
		return false;
	}

	/**
	 * Refreshes at once only when no edits are queued and automatic refresh is on; otherwise the
	 * board is just marked out of date.
	 */
	public void needsRefresh() {
		if (!isDirty()
				&& store
				.getBoolean("pref_kanbanboard_refresh_automatically")) { //$NON-NLS-1$
			refreshArtifacts();
		} else {
			outOfDate = true;
		}

	}

	/**
	 * Case-insensitive substring search over id, parent id, title, description, assignee, full
	 * name, group, status, category and folder name; one match includes the artifact. Example:
	 * "bug" matches title "Fix BUG". A blank search includes everything; title, description and
	 * status are read without null checks.
	 */
	public boolean includeArtifact(Artifact artifact) {
		if (search != null && search.trim().length() > 0) {
			boolean include = false;
			if (artifact.getId().toUpperCase().contains(search.toUpperCase())) {
				include = true;
			} else if (artifact.getParentId() != null
					&& artifact.getParentId().toUpperCase().contains(
							search.toUpperCase())) {
				include = true;
			} else if (artifact.getTitle().toUpperCase().contains(
					search.toUpperCase())) {
				include = true;
			} else if ((artifact.getDescription()).toUpperCase().contains(
					search.toUpperCase())) {
				include = true;
			} else if (artifact.getAssignedTo() != null
					&& (artifact.getAssignedTo()).toUpperCase().contains(
							search.toUpperCase())) {
				include = true;
			} else if (artifact.getAssignedToFullName() != null
					&& (artifact.getAssignedToFullName()).toUpperCase().contains(
							search.toUpperCase())) {
				include = true;
			} else if (artifact.getGroup() != null
					&& (artifact.getGroup()).toUpperCase().contains(
							search.toUpperCase())) {
				include = true;
			} else if ((artifact.getStatus()).toUpperCase().contains(
					search.toUpperCase())) {
				include = true;
			} else if (artifact.getCategory() != null
					&& (artifact.getCategory()).toUpperCase().contains(
							search.toUpperCase())) {
				include = true;
			} else if (artifact.getPlanningFolder() != null
					&& artifact.getPlanningFolder().toString().toUpperCase()
							.contains(search.toUpperCase())) {
				include = true;
			}
			if (!include) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Handles a failed create or update. Only messages ending "violates status transition
	 * constraints." count: the field name lies between "Setting field " (14 characters, hence
	 * index1 + 14) and " in folder ", so "Setting field comment in folder ..." names "comment".
	 * Anything else is rethrown. A value remembered for the same tracker, transition and field is
	 * reused without asking; otherwise a wizard asks, and cancelling rethrows. The request is then
	 * retried with the entered comment or attachment.
	 */
	private void checkForConstraintViolation(Exception e,
			final Artifact artifact, final ArtifactDO artifactDO, String comment,
			final SoapClient connector) throws Exception {
		statusTransitionViolationField = null;
		attachmentFileName = null;
		attachmentContentType = null;
		attachmentFileId = null;
		String message = e.getMessage();
		if (message != null
				&& message
				.endsWith("violates status transition constraints.")) { //$NON-NLS-1$
			int index1 = message.indexOf("Setting field "); //$NON-NLS-1$
			if (index1 != -1) {
				int index2 = message.indexOf(" in folder "); //$NON-NLS-1$
				if (index2 != -1) {
					statusTransitionViolationField = message.substring(
							index1 + 14, index2);
				}
			}
		}
		if (statusTransitionViolationField == null) {
			throw e;
		}
		updateCanceled = false;
		submitComment = null;
		// syncExec because doSave calls this from the forked progress thread, while the wizard
		// must run on the UI thread.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				PlanningFolderStatusTransitionPage statusTransitionPage = new PlanningFolderStatusTransitionPage(
						artifact, artifactDO, statusTransitionViolationField,
						connector);

				Object value = valuesMap.get(artifact.getTrackerId() + "." //$NON-NLS-1$
						+ artifact.getPreviousStatus() + "." + artifact.getStatus() //$NON-NLS-1$
						+ "." + statusTransitionViolationField); //$NON-NLS-1$
				if (value != null) {
					statusTransitionPage.setValue(value);
					statusTransitionPage.setMissingValue();
					if (statusTransitionViolationField.equals("comment")) { //$NON-NLS-1$
						submitComment = value.toString();
					}
				} else {
					GalroToWizard wizard = new GalroToWizard(
							statusTransitionPage);
					GalroToWizardDialog dialog = new GalroToWizardDialog(
							Display.getDefault().getActiveShell(), wizard);
							wizard.setParentDialog(dialog);
							if (dialog.open() != Window.OK) {
								updateCanceled = true;
							} else {
								value = statusTransitionPage.getValue();
								if (value != null) {
									if (statusTransitionViolationField
											.equals("comment")) { //$NON-NLS-1$
										submitComment = value.toString();
									} else if (statusTransitionViolationField
											.equals("attachment")) { //$NON-NLS-1$
										attachmentContentType = statusTransitionPage
										.getAttachmentContentType();
										attachmentFileId = statusTransitionPage
										.getAttachmentFileId();
										attachmentFileName = value.toString();
									}
								}
								if (statusTransitionPage.isUseForAll()
										&& value != null) {
									valuesMap.put(artifact.getTrackerId() + "." //$NON-NLS-1$
											+ artifact.getPreviousStatus() + "." //$NON-NLS-1$
											+ artifact.getStatus() + "." //$NON-NLS-1$
											+ statusTransitionViolationField,
											value);
								}
							}
				}
			}
		});
		// Recording saveError makes doSave report the failure after the progress dialog closes.
		if (updateCanceled) {
			saveError = e;
			throw e;
		}
		statusTransitionViolationField = null;
		// Falls back to the save comment when no comment was entered.
		if (submitComment == null) {
			submitComment = comment;
		}
		try {
			if (artifact.isNew()) {
				createdArtifactDO = connector.createArtifact(artifactDO);
			} else {
				if (attachmentFileId != null && attachmentFileId.length() > 0) {
					connector.getConnection().getTrackerClient()
					.setArtifactData(artifactDO, submitComment,
							attachmentFileName, attachmentContentType,
							attachmentFileId);
				} else {
					connector.setArtifactData(artifactDO, submitComment);
				}
			}
		} catch (Exception e1) {
			// A different constraint message on retry asks for the next missing field; the same
			// message again, or any other error, is rethrown, which stops repeated prompts for one
			// field.
			if (e1.getMessage() != null
					&& e1.getMessage().endsWith(
					"violates status transition constraints.") && !e1.getMessage().equals(e.getMessage())) { //$NON-NLS-1$
				checkForConstraintViolation(e1, artifact, artifactDO, comment,
						connector);
			} else {
				throw e1;
			}
		}
	}

	public void selectTeam(BoardTeam team) {
	}

	/**
	 * When soapClient.supports65() is true, rebuilds the team list as a null-id team followed by
	 * the server's teams and clears the highlighting cache so getArtifacts refetches it; otherwise
	 * takes teams from the board team configuration, or null when there is none. Then redraws.
	 */
	public void refreshTeams() {
		if (soapClient.supports65()) {
			teams = new ArrayList<BoardTeam>();
			teams.add(new BoardTeam(null));
			try {
				for (BoardTeam team : soapClient.getTeams(getProjectId(), false)) {
					teams.add(team);
				}
			} catch (Exception e) {
				com.galroto.desktop.Activator.handleError(e);
			}
			teamHighlightingMap.clear();
		} else {
			BoardTeamConfiguration teamConfiguration = getSoapClient()
			.getBoardTeamConfiguration(getProjectId());
			if (teamConfiguration == null) {
				teams = null;
			} else {
				teams = teamConfiguration.getTeams();
			}
		}
		showKanbanBoard(selectedId);
	}

	public List<BoardTeam> getTeams() {
		return teams;
	}

	public List<Artifact> getUpdatedArtifacts() {
		return updatedArtifacts;
	}

	/**
	 * Runs in the workbench progress service on the UI thread (fork false), since the refresh
	 * touches widgets and dialogs. Teams and board are reloaded only when refreshArtifacts
	 * actually refreshed, not after the user chose to cancel or to save; exceptions from the run
	 * are ignored.
	 */
	public void refresh() {
		IRunnableWithProgress refreshJob = new IRunnableWithProgress() {

			@Override
			public void run(IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {
				monitor.beginTask(Messages.KanbanBoardEditor_2, -1);
				monitor.subTask(Messages.KanbanBoardEditor_5);
				refreshArtifacts(monitor);
				if (artifactsRefreshed) {
					monitor.subTask(Messages.KanbanBoardEditor_6);
					refreshTeams();
					refreshBoard();
				}
				monitor.done();

			}
		};
		try {
			IProgressService service = PlatformUI.getWorkbench()
			.getProgressService();
			service.run(false, false, refreshJob);
		} catch (Exception e) {
		}

	}

	/**
	 * Reads one highlighting mode shared by all projects; nothing stored means none, and team mode
	 * also falls back to none when soapClient.supports65() is false.
	 */
	public String getHighlightBy() {
		String highlightBy = settings.get(PREVIOUS_HIGHLIGHT_BY);
		if (highlightBy == null
				|| (highlightBy.equals(HIGHLIGHT_BY_TEAM) && !soapClient
						.supports65())) {
			highlightBy = HIGHLIGHT_BY_NONE;
		}
		return highlightBy;
	}

	/**
	 * Opens the highlight dialog and, unless assignee highlighting is already on, asks whether to
	 * switch to it, redrawing after a yes.
	 */
	private void setAssigneeHighlighting() {
		getHighlightTasksDialog().open();
		if (!getHighlightBy().equals(HIGHLIGHT_BY_ASSIGNEE)
				&& MessageDialog.openQuestion(Display.getDefault()
						.getActiveShell(),
						Messages.PlanningBoardEditor_81,
						Messages.PlanningBoardEditor_82)) {
			settings.put(PREVIOUS_HIGHLIGHT_BY, HIGHLIGHT_BY_ASSIGNEE);
			showKanbanBoard();
		}

	}

	/**
	 * Drop-down toolbar action: clicking runs assignee highlighting, while the arrow shows a menu
	 * rebuilt on each opening with check items for assignee, priority and, when
	 * soapClient.supports65() is true, team highlighting, plus a settings entry. Unchecking the
	 * active item stores the none mode.
	 */
	public class HighlightAction extends Action implements IMenuCreator {

		private Menu menu;

		public HighlightAction() {
			setText(Messages.KanbanBoardEditor_12);
			setImageDescriptor(Activator.getDefault().getImageDescriptor(
					"highlightTasks.png")); //$NON-NLS-1$
			setMenuCreator(this);
		}

		/**
		 * Returns null, so the action offers no menu inside another menu.
		 */
		public Menu getMenu(Menu parent) {
			return null;
		}

		@Override
		public void run() {
			setAssigneeHighlighting();
		}

		public void dispose() {
			if (menu != null) {
				menu.dispose();
				menu = null;
			}
		}

		public Menu getMenu(Control parent) {

			String highlightBy = getHighlightBy();
			// The previous menu is disposed before a new one is built, so only one exists at a
			// time.
			if (menu != null) {
				menu.dispose();
			}
			menu = new Menu(parent);
			Action assigneeAction = new Action(Messages.KanbanBoardEditor_13,
					IAction.AS_CHECK_BOX) {
				@Override
				public void run() {
					if (isChecked()) {
						settings.put(PREVIOUS_HIGHLIGHT_BY,
								HIGHLIGHT_BY_ASSIGNEE);
					} else {
						settings.put(PREVIOUS_HIGHLIGHT_BY, HIGHLIGHT_BY_NONE);
					}
					showKanbanBoard();
				}
			};
			assigneeAction.setChecked(highlightBy
					.equals(HIGHLIGHT_BY_ASSIGNEE));
			addActionToMenu(menu, assigneeAction);

			Action priorityAction = new Action(Messages.KanbanBoardEditor_15,
					IAction.AS_CHECK_BOX) {
				@Override
				public void run() {
					if (isChecked()) {
						settings.put(PREVIOUS_HIGHLIGHT_BY,
								HIGHLIGHT_BY_PRIORITY);
					} else {
						settings.put(PREVIOUS_HIGHLIGHT_BY, HIGHLIGHT_BY_NONE);
					}
					showKanbanBoard();
				}
			};
			priorityAction.setChecked(highlightBy
					.equals(HIGHLIGHT_BY_PRIORITY));
			addActionToMenu(menu, priorityAction);

			if (soapClient.supports65()) {
				Action teamAction = new Action(Messages.KanbanBoardEditor_16,
						IAction.AS_CHECK_BOX) {
					@Override
					public void run() {
						if (isChecked()) {
							settings.put(PREVIOUS_HIGHLIGHT_BY, HIGHLIGHT_BY_TEAM);
						} else {
							settings.put(PREVIOUS_HIGHLIGHT_BY, HIGHLIGHT_BY_NONE);
						}
						showKanbanBoard();
					}
				};
				teamAction.setChecked(highlightBy.equals(HIGHLIGHT_BY_TEAM));
				addActionToMenu(menu, teamAction);
			}

			new Separator()
			.fill(menu, -1);
			Action settingsAction = new Action(Messages.KanbanBoardEditor_17) {

				@Override
				public void run() {
					setAssigneeHighlighting();
				}
			};
			addActionToMenu(menu, settingsAction);

			return menu;
		}

		/**
		 * Wraps the action in a contribution item and appends it at the end of the menu.
		 */
		private void addActionToMenu(Menu parent, Action action) {
			ActionContributionItem item = new ActionContributionItem(action);
			item.fill(parent, -1);
		}

	}

	/**
	 * Team events reload teams only when they concern this project.
	 */
	public void teamCreated(PlanningBoardTeam team) {
		if (team.getTeam().getProjectId().equals(getProjectId())) {
			refreshTeams();
		}
	}

	public void teamUpdated(PlanningBoardTeam team) {
		if (team.getTeam().getProjectId().equals(getProjectId())) {
			refreshTeams();
		}
	}

	/**
	 * Reloads teams once even when several deleted teams belong to this project.
	 */
	public void teamsDeleted(List<PlanningBoardTeam> teams) {
		for (PlanningBoardTeam team : teams) {
			if (team.getTeam().getProjectId().equals(getProjectId())) {
				refreshTeams();
				break;
			}
		}
	}

	public void childTeamsReordered(PlanningBoardTeam team) {
		if (team.getTeam().getProjectId().equals(getProjectId())) {
			refreshTeams();
		}
	}

}
