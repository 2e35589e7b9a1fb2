/*
 * Shows one planning folder as a GEF task board in which each backlog item (story) becomes a
 * TaskBoardStory that holds that item's tasks, laid out under the configured task statuses.
 * Project data such as planning folders, teams, users, trackers and tracker units comes from the
 * editor input's TaskBoardInitializationData when present; otherwise getPlanningFolderMap fetches
 * it through SoapClient, and getArtifacts caches each folder's stories and tasks in storiesMap and
 * tasksMap. showTaskBoard and refreshArtifacts rebuild the TaskBoard model and set it as viewer
 * contents. The search text, team combo and highlight menu only filter or restyle that model and
 * set it again. Local edits collect in updatedArtifacts and deletedArtifacts, are merged into
 * every rebuilt board, and are written to the server by doSave, which then clears them and
 * reloads. Preference changes, team events, server-side artifact updates and a polling job all
 * lead back into these refresh paths.
 */
package com.galroto.ee.editor;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.Utils;
import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.desktop.wizards.GalroToWizard;
import com.galroto.desktop.wizards.GalroToWizardDialog;
import com.galroto.ee.Activator;
import com.galroto.ee.IArtifactBoard;
import com.galroto.ee.IArtifactReportActionProvider;
import com.galroto.ee.ITeamListener;
import com.galroto.ee.Messages;
import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.TrackerSite;
import com.galroto.ee.actions.ArtifactReportAction;
import com.galroto.ee.core.model.BoardTeam;
import com.galroto.ee.core.model.BoardTeamConfiguration;
import com.galroto.ee.core.model.TeamHighlightingConfiguration;
import com.galroto.ee.dialogs.PlanningFolderChartDialog;
import com.galroto.ee.dialogs.PlanningFolderSelectionDialog;
import com.galroto.ee.dialogs.TeamDialog;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.model.ArtifactDependency;
import com.galroto.ee.model.PlanningFolder;
import com.galroto.ee.planningboard.PlanningBoardTeam;
import com.galroto.ee.taskboard.ArtifactComparator;
import com.galroto.ee.taskboard.ArtifactSortField;
import com.galroto.ee.taskboard.TaskBoard;
import com.galroto.ee.taskboard.TaskBoardConfiguration;
import com.galroto.ee.taskboard.TaskBoardFindArtifactDialog;
import com.galroto.ee.taskboard.TaskBoardInitializationData;
import com.galroto.ee.taskboard.TaskBoardStory;
import com.galroto.ee.taskboard.TaskBoardStoryTracker;
import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.ee.tracker.core.IArtifactUpdateListener;
import com.galroto.ee.tracker.core.TrackerClientManager;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.TrackerSoapClient;
import com.galroto.ee.tracker.core.common.model.Tracker;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.tracker.ui.widget.IUserProvider;
import com.galroto.ee.tracker.ui.widget.UserSelectionDialog;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.ee.wizard.ConfigureTaskboardTemplatesWizard;
import com.galroto.teamforge.api.Connection;
import com.galroto.teamforge.api.main.UserDO;
import com.galroto.teamforge.api.tracker.ArtifactDO;
import com.galroto.teamforge.api.tracker.TrackerFieldDO;
import com.galroto.teamforge.api.tracker.TrackerFieldValueDO;
import com.galroto.teamforge.api.tracker.TrackerUnit;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.KeyHandler;
import org.eclipse.gef.MouseWheelHandler;
import org.eclipse.gef.MouseWheelZoomHandler;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.editparts.ScalableRootEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.ui.actions.ZoomInAction;
import org.eclipse.gef.ui.actions.ZoomOutAction;
import org.eclipse.gef.ui.parts.GraphicalEditor;
import org.eclipse.gef.ui.parts.GraphicalViewerImpl;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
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
import org.eclipse.ui.IEditorPart;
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
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * Listens in three roles: as an artifact update listener (registered in the constructor and
 * removed when the part closes), as a team listener (registered in the constructor and removed in
 * dispose), and as a preference store listener (registered in init and removed in init's
 * partClosed callback).
 */
public class TaskBoardEditor extends GraphicalEditor implements IArtifactEditor, IArtifactUpdateListener, IArtifactBoard, IPropertyChangeListener,
      ITeamListener {

   /**
    * Bound to the default display at construction; it builds the header section and paints borders
    * for the header group.
    */
   private FormToolkit toolkit = new FormToolkit(Display.getDefault());
   private Text searchText;
   /**
    * Latest text of the search box. includeArtifact reads it, and a null or blank value turns the
    * search filter off.
    */
   private String search;
   private GraphicalViewer progressViewer;
   private Section headerSection;
   private Combo planningFolderCombo;
   private Label teamLabel;
   private Combo teamCombo;
   private Button openOnlyButton;
   private Button autoAssignButton;
   private Hyperlink userLink;
   private Action saveAction;
   /**
    * Supplied through setToggleShowClosedActions. The open-only check box loops over this array,
    * so it has to be set before that box is toggled.
    */
   private Action[] toggleShowClosedActions;

   private TaskBoardConfiguration taskBoardConfiguration;
   /**
    * Pending edits, in the order they were first recorded. New, unsaved artifacts live here too,
    * and doSave sends every entry that is not also in deletedArtifacts.
    */
   private List<Artifact> updatedArtifacts = new ArrayList<Artifact>();
   /**
    * Existing artifacts marked for deletion. New artifacts are never added here; artifactDeleted
    * just drops them from updatedArtifacts.
    */
   private List<Artifact> deletedArtifacts = new ArrayList<Artifact>();
   private PlanningFolder currentFolder;
   private List<IGalroToSite> projectPlanningFolders;
   /**
    * Maps a planning folder id to its site. A null map means the folders are not loaded yet, and
    * getPlanningFolderMap loads them on the next call.
    */
   private Map<String, PlanningFolderSite> planningFolders;
   /**
    * Maps the text shown in the folder combo to its folder. refreshPlanningFolderCombo rebuilds
    * it, and only folders that are neither hidden nor frozen get an entry.
    */
   private Map<String, PlanningFolder> planningFolderPathMap;
   private List<PlanningFolder> rootPlanningFolders;
   /**
    * Maps a parent folder id to its child folders. Only folders whose parent id does not start
    * with "PlanningApp" appear here.
    */
   private Map<String, List<PlanningFolder>> childMap;
   private Set<User> users;
   /**
    * Each user is entered twice, under the full name and under the user name, so lookups by either
    * form succeed.
    */
   private Map<String, User> userMap;
   /**
    * Maps a team id to its highlighting settings. Filled lazily by getArtifacts and emptied on a
    * full refresh.
    */
   private Map<String, TeamHighlightingConfiguration> teamHighlightingMap = new HashMap<String, TeamHighlightingConfiguration>();
   /**
    * Every story and task loaded from any folder, keyed by artifact id. It survives folder
    * switches and feeds parent lookups and find.
    */
   private Map<String, Artifact> allArtifacts = new HashMap<String, Artifact>();
   private Set<IGalroToSite> trackers;
   private TrackerSite tasksTrackerSite;
   private List<BoardTeam> teams;
   private List<TrackerSite> storiesTrackerSites;
   private List<Tracker> storiesTrackers;
   private List<String> statuses;
   private Map<String, TrackerSite> storiesTrackerSiteMap;
   private Map<String, TrackerFieldDO[]> storyFieldsMap;
   private TrackerFieldDO[] taskFields;
   /**
    * Per-folder cache of task arrays. A missing key makes getArtifacts fetch the folder again from
    * the server.
    */
   private Map<String, Artifact[]> tasksMap = new HashMap<String, Artifact[]>();
   private Map<String, Artifact[]> storiesMap = new HashMap<String, Artifact[]>();
   /**
    * Tasks of the folder shown now, after pending edits have been merged in.
    */
   private Artifact[] tasksArtifacts;
   private Artifact[] storiesArtifacts;
   /**
    * Built lazily by isClosed from the task tracker's status field and never rebuilt afterwards.
    */
   private List<String> closedStatuses;
   private TrackerUnit[] trackerUnits;
   private List<TaskBoardStory> taskBoardStories;
   /**
    * Id of the planning folder shown now. Refreshes, the team combo and the highlight actions
    * reload this folder.
    */
   private String selectedId;
   /**
    * A field rather than a local so that the syncExec runnables that show error dialogs can read
    * it.
    */
   private Exception error;
   private IDialogSettings settings = Activator.getDefault().getDialogSettings();
   private IPreferenceStore store = Activator.getDefault().getPreferenceStore();
   private String projectId;
   private ArtifactComparator artifactComparator;
   /**
    * Server copy of the artifact currently being updated during a save. The save error message
    * names its id.
    */
   private ArtifactDO saveArtifact;
   private Exception saveError;
   /**
    * Artifact created by the retry inside checkForConstraintViolation. doSave uses it when the
    * first create attempt failed.
    */
   private ArtifactDO createdArtifact;
   /**
    * Set during a save when an update fails with a Messages.TaskBoardEditor_22 message. It
    * triggers one more pass over the updates that have not succeeded.
    */
   private boolean dependencyViolation = false;
   private boolean retrying;
   private boolean dirty;
   private TaskBoard taskBoard;
   private SoapClient soapClient;
   private Map<String, TaskBoardStory> storyMap;
   private TaskBoardOutlinePage taskBoardOutlinePage;
   private PlanningFolderSelectionDialog planningFolderSelectionDialog;
   private TeamDialog highlightTasksDialog;
   /**
    * Static, so it is shared by all task board editors; at most one selection dialog is open
    * across them, owned by the editor in its associated part.
    */
   private static PlanningFolderSelectionDialog openSelectionDialog;
   private static TeamDialog openHighlightDialog;
   private String statusTransitionViolationField;
   private String submitComment;
   private boolean updateCanceled;
   /**
    * Answers to status transition prompts that the user chose to apply to all. Keyed by tracker
    * id, previous status, new status and field, and reset at the start of each save.
    */
   private Map<String, Object> valuesMap;
   private String attachmentContentType;
   private String attachmentFileId;
   private String attachmentFileName;
   private PlanningFolderChartDialog burndownDialog;
   private PlanningFolderChartDialog openByPriorityDialog;
   private PlanningFolderChartDialog openVsClosedDialog;
   private PlanningFolderChartDialog capacityDialog;
   private User autoAssignUser;
   /**
    * Cached result of the admin permission check. Null means the server has not been asked yet.
    */
   private Boolean projectAdmin;
   private PaintListener progressPaintListener;
   private BoardDragSourceListener taskBoardDragSourceListener;
   /**
    * Set when a change was detected but the board could not be reloaded automatically. Cleared by
    * refreshArtifacts.
    */
   private boolean outOfDate;
   /**
    * Server time, as a decimal string, taken at the last refresh. Stays null when supports61() is
    * false.
    */
   private String lastRefreshTime;
   private boolean saving;
   private ArtifactChangeNotificationJob artifactChangeNotificationJob; 
   /**
    * Ids of artifacts the user collapsed. getArtifacts applies this to freshly loaded artifacts,
    * so the collapsed state survives reloads.
    */
   private List<String> collapsedArtifacts = new ArrayList<String>();
   private BoardTeam team;
   private static HyperlinkSettings hyperlinkSettings = new HyperlinkSettings(Display.getDefault());
   public static final String ID = "com.galroto.ee.editor.TaskBoardEditor";
   public static final String SORT_PREFERENCE_SET = "taskBoardEditorSortPreferenceSet";
   public static final String SORT_PREFERENCE = "taskBoardEditorSortPreference";
   /**
    * Combined with "." and the project id, so each project remembers its own header state.
    */
   private static final String PREVIOUS_HEADER_EXPANDED = "TaskBoardEditor.headerExpanded";
   private static final String STATE_CONTRACTED = "C";
   private static final String STATE_EXPANDED = "E";
   /**
    * Dialog setting for the chosen highlight mode. It holds one of the four HIGHLIGHT_BY values
    * below.
    */
   public static final String PREVIOUS_HIGHLIGHT_BY = "TaskBoardEditor.highlightBy";
   public static final String HIGHLIGHT_BY_NONE = "none";
   public static final String HIGHLIGHT_BY_ASSIGNEE = "assignee";
   public static final String HIGHLIGHT_BY_PRIORITY = "priority";
   public static final String HIGHLIGHT_BY_TEAM = "team";

	/**
	 * Listener registration happens before createPartControl, so it also takes place for editors
	 * that later close themselves because their input carries an exception.
	 */
	public TaskBoardEditor() {
        super();
        setEditDomain(new DefaultEditDomain(this));
        TrackerCorePlugin.addArtifactUpdateListener(this);
        Activator.getDefault().addTeamListener(this);
	}

   /**
    * This is a callback that will allow us to create the viewer and initialize it.
    */
   public void createPartControl(Composite parent) {
	   // Builds the UI only when the input carries no load exception and its planning folder site
	   // has a SourceForgeSite; otherwise the editor closes itself without saving.
	   if (((PlanningFolderEditorInput) getEditorInput()).getException() == null &&
		   ((PlanningFolderEditorInput) getEditorInput()).getPlanningFolderSite().getSourceForgeSite() != null) {
	      taskBoardConfiguration = ((PlanningFolderEditorInput) getEditorInput()).getTaskBoardConfiguration();
          // Data gathered before the editor opened is copied into the fields, and the input's
          // reference is then cleared, so a later build from the same input loads fresh data
          // instead.
          TaskBoardInitializationData initializationData = ((PlanningFolderEditorInput) getEditorInput()).getTaskBoardInitializationData();
          if (initializationData != null) {
             autoAssignUser = initializationData.getAutoAssignUser();
             childMap = initializationData.getChildMap();
             planningFolders = initializationData.getPlanningFolders();
             projectPlanningFolders = initializationData.getProjectPlanningFolders();
             rootPlanningFolders = initializationData.getRootPlanningFolders();
             storiesMap = initializationData.getStoriesMap();
             storiesTrackers = initializationData.getStoriesTrackers();
             storiesTrackerSiteMap = initializationData.getStoriesTrackerSiteMap();
             storiesTrackerSites = initializationData.getStoriesTrackerSites();
             storyFieldsMap = initializationData.getStoryFieldsMap();
             taskFields = initializationData.getTaskFields();
             tasksMap = initializationData.getTasksMap();
             tasksTrackerSite = initializationData.getTasksTrackerSite();
             trackers = initializationData.getTrackers();
             trackerUnits = initializationData.getTrackerUnits();
             userMap = initializationData.getUserMap();
             users = initializationData.getUsers();
             teams = initializationData.getTeams();
             allArtifacts = initializationData.getAllArtifacts();
             teamHighlightingMap = initializationData.getTeamHighlightingMap();
             ((PlanningFolderEditorInput) getEditorInput()).setTaskBoardInitializationData(null);
          }
          // projectId has to be set before createHeaderToolbar, because getPlanningFolderMap and
          // the auto-assign settings build their keys from it.
          projectId = ((PlanningFolderEditorInput) getEditorInput()).getPlanningFolderSite().getProjectId();
	      GridLayout parentLayout = new GridLayout();
	      parentLayout.numColumns = 1;
	      parentLayout.verticalSpacing = 0;
	      parentLayout.marginHeight = 0;
	      parentLayout.marginWidth = 0;
	      parent.setLayout(parentLayout);
	      // The header is a collapsible section. createHeaderToolbar puts the folder combo,
	      // toolbar and search box in its title area, so it must run after the section exists.
	      headerSection = toolkit.createSection(parent, Section.LEFT_TEXT_CLIENT_ALIGNMENT | Section.TITLE_BAR | Section.TWISTIE);
	      headerSection.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	      createHeaderToolbar();
	      Composite headerGroup = new Composite(headerSection, SWT.NONE);
	      GridLayout headerLayout = new GridLayout();
	      headerLayout.numColumns = 1;
	      headerLayout.marginHeight = 0;
	      headerLayout.marginWidth = 0;
	      headerLayout.marginBottom = 2;
	      headerGroup.setLayout(headerLayout);
	      headerGroup.setBackground(ColorConstants.listBackground);
	      GridData data = new GridData(GridData.FILL_HORIZONTAL);
	      headerGroup.setLayoutData(data);
	      headerSection.setClient(headerGroup);
	      // Saves the expanded or contracted state per project, so the next editor for the same
	      // project opens the header the same way.
	      headerSection.addExpansionListener(new ExpansionAdapter() {
		      public void expansionStateChanged(ExpansionEvent e) {
			      if (e.getState()) {
			    	  settings.put(PREVIOUS_HEADER_EXPANDED + "." + getProjectId(), STATE_EXPANDED);
			      } else {
			    	  settings.put(PREVIOUS_HEADER_EXPANDED + "." + getProjectId(), STATE_CONTRACTED);
			      }
		      }
	       });
	      // headerGroup2 has two columns: headerGroup3 spans both of them with the check boxes and
	      // team combo, and below it sit the progress label and the progress viewer.
	      Composite headerGroup2 = new Composite(headerGroup, SWT.NONE);
	      GridLayout headerLayout2 = new GridLayout();
	      headerLayout2.numColumns = 2;
	      headerLayout2.marginHeight = 0;
	      headerLayout2.marginWidth = 0;
	      headerGroup2.setLayout(headerLayout2);
	      headerGroup2.setBackground(ColorConstants.listBackground);
	      Composite headerGroup3 = new Composite(headerGroup2, SWT.NONE);
	      GridLayout headerLayout3 = new GridLayout();
	      headerLayout3.numColumns = 5;
	      headerLayout3.marginHeight = 0;
	      headerLayout3.marginWidth = 0;
	      headerGroup3.setLayout(headerLayout3);
	      headerGroup3.setBackground(ColorConstants.listBackground);
	      data = new GridData(GridData.FILL_HORIZONTAL);
	      data.horizontalSpan = 2;
	      headerGroup3.setLayoutData(data);
	      // The check box shows the inverse of the "taskboardShowClosedStories" preference: it is
	      // checked when closed stories are hidden.
	      openOnlyButton = new Button(headerGroup3, SWT.CHECK);
	      openOnlyButton.setBackground(ColorConstants.listBackground);
	      openOnlyButton.setText(Messages.TaskBoardEditor_21 + getBacklogTitle(false) + Messages.TaskBoardEditor_23);
	      boolean showClosed = store.getBoolean("taskboardShowClosedStories");
	      openOnlyButton.setSelection(!showClosed);
	      openOnlyButton.addSelectionListener(new SelectionAdapter() {
	          public void widgetSelected(SelectionEvent e) {
	      		// The actions do the real toggling. When the box is checked, every action whose
	      		// text equals Messages.TaskBoardActionBarContributor_0 is checked and run, and the
	      		// rest are unchecked; when the box is unchecked, the roles swap.
	      		for (Action action : toggleShowClosedActions) {
	      			boolean run;
	      			if (openOnlyButton.getSelection()) {
	      				run = action.getText().equals(Messages.TaskBoardActionBarContributor_0);
	      			} else {
	      				run = !action.getText().equals(Messages.TaskBoardActionBarContributor_0);
	      			}
	      			if (run) {
	      				action.setChecked(true);
	      				action.run();
	      			} else {
	      				action.setChecked(false);
	      			}
	      		}
	          }
	       });
	      teamLabel = new Label(headerGroup3, SWT.CHECK);
	      teamLabel.setText(Messages.TaskBoardEditor_28);
	      teamCombo = new Combo(headerGroup3, SWT.READ_ONLY);
	      data = new GridData(GridData.FILL_HORIZONTAL);
	      data.widthHint = 200;
	      teamCombo.setLayoutData(data);
	      // With no teams, the combo holds only the no-team entry, and both the combo and its
	      // label are disabled.
	      if (teams != null && teams.size() > 0) {
	    	  initializeTeamCombo();
	      } else {
	    	  teamCombo.add(getNoTeamText(true));
	    	  teamCombo.setText(teamCombo.getItem(0));
	          teamLabel.setEnabled(false);
	          teamCombo.setEnabled(false);
	      }
	      // Entries whose text starts with Messages.TaskBoardEditor_noTeamFilter mean "no team".
	      // Any other index maps straight into teams, because initializeTeamCombo adds the teams
	      // in list order before the no-team entry. Setting the existing model again rebuilds the
	      // edit parts with the new filter and fetches nothing.
	      teamCombo.addSelectionListener(new SelectionAdapter() {
	          public void widgetSelected(SelectionEvent e) {
	        	  BoardTeam team = null;
	        	  if (!teamCombo.getText().startsWith(Messages.TaskBoardEditor_noTeamFilter)) {
		        	  team = teams.get(teamCombo.getSelectionIndex());
	        	  }
	        	  selectTeam(team);
  	    	      getGraphicalViewer().setContents(taskBoard);
	          }
	       });
	      // The check state is saved per project. Checking it while no usable user is set (null or
	      // full name "None") prompts for one, and refreshAutoAssign unchecks the box again if
	      // none is chosen.
	      autoAssignButton = new Button(headerGroup3, SWT.CHECK);
	      autoAssignButton.setText(Messages.TaskBoardEditor_0);
	      autoAssignButton.setBackground(ColorConstants.listBackground);
	      autoAssignButton.setSelection(settings.getBoolean(TaskBoardEditor.class.getSimpleName() + "." + projectId + ".autoAssignSelected"));
	      autoAssignButton.addSelectionListener(new SelectionAdapter() {
	          public void widgetSelected(SelectionEvent e) {
	        	  settings.put(TaskBoardEditor.class.getSimpleName() + "." + projectId + ".autoAssignSelected", autoAssignButton.getSelection());
	        	  if (autoAssignButton.getSelection() && (autoAssignUser == null || autoAssignUser.getFullName().equals("None"))) {
	        		  autoAssignUser = promptForAutoAssignUser(IApplicationFolderConstants.NONE_USER);
	        		  refreshAutoAssign();
	        	  }
	          }
	       });
	      userLink = new Hyperlink(headerGroup3, SWT.NONE);
	      userLink.setToolTipText(Messages.TaskBoardEditor_6);
	      userLink.setBackground(ColorConstants.listBackground);
	      userLink.setForeground(getHyperlinkColor());
	      // The link shows the user name saved for this project. If nothing is saved, or the saved
	      // name is "None", the link is emptied and hidden.
	      String autoAssignName = settings.get(TaskBoardEditor.class.getSimpleName() + "." + projectId + ".autoAssignUser");
	      if (autoAssignName == null || autoAssignName.equals("None")) {
		      userLink.setText("");
		      userLink.setVisible(false);
	      } else {
	          userLink.setText(autoAssignName);
	      }
	      userLink.addHyperlinkListener(new IHyperlinkListener() {
			public void linkExited(HyperlinkEvent e) {
			}
			public void linkEntered(HyperlinkEvent e) {
			}
			// The prompt opens with the current auto-assign user preselected, and a cancel keeps
			// that user.
			public void linkActivated(HyperlinkEvent e) {
				autoAssignUser = promptForAutoAssignUser(autoAssignUser);
				refreshAutoAssign();
			}
	      });
	      // Has to come after the check box and link exist, because the automation preference can
	      // override their check state and visibility.
	      configureAutoAssign();
	      data = new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING);
	      userLink.setLayoutData(data);
	      Label progressLabel = new Label(headerGroup2, SWT.NONE);
	      progressLabel.setText(Messages.TaskBoardEditor_8);
	      progressLabel.setBackground(ColorConstants.listBackground);
	      data = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
	      progressLabel.setLayoutData(data);
	      // A second GEF viewer that shares the edit domain. refreshProgressBar sets the editor
	      // itself as its contents, so TaskBoardProgressEditPartFactory builds the bar from this
	      // editor's counts.
	      progressViewer = new GraphicalViewerImpl();
	      progressViewer.createControl(headerGroup2);
	      data = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
	      // Height is one text line plus 25 pixels. With a default font 15 pixels high, for
	      // example, the viewer is 40 pixels tall.
	      int fontHeight = FigureUtilities.getTextExtents("X", JFaceResources.getDefaultFont()).height;
	      data.heightHint = fontHeight + 25;
	      data.widthHint = 900;
	      progressViewer.getControl().setLayoutData(data);
	      getEditDomain().addViewer(progressViewer);
	      progressViewer.getControl().setBackground(ColorConstants.listBackground);
	      progressViewer.setRootEditPart(new ScalableRootEditPart());
	      progressViewer.setEditPartFactory(new TaskBoardProgressEditPartFactory(this));
	      // Re-applies the background on every paint of the progress control. The null check keeps
	      // the listener from being added twice.
	      if (progressPaintListener == null) {
		      progressPaintListener = new PaintListener() {
		  		public void paintControl(PaintEvent e) {
					progressViewer.getControl().setBackground(ColorConstants.listBackground);
		  		}
		      };
		      progressViewer.getControl().addPaintListener(progressPaintListener);
	      }
	      toolkit.paintBordersFor(headerGroup);
	      // The header starts expanded when no state is saved or the saved state is STATE_EXPANDED
	      // ("E").
	      String expansionState = settings.get(PREVIOUS_HEADER_EXPANDED + "." + getProjectId());
	      headerSection.setExpanded(expansionState == null || expansionState.equals(STATE_EXPANDED));
	      // The main board viewer created by super.createPartControl goes into this fill-layout
	      // composite, which grabs all remaining space below the header.
	      Composite taskBoardGroup = new Composite(parent, SWT.NONE);
	      FillLayout taskBoardLayout = new FillLayout();
	      taskBoardGroup.setLayout(taskBoardLayout);
	      data = new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_VERTICAL | GridData.GRAB_HORIZONTAL);
	      taskBoardGroup.setLayoutData(data);
	      // Records the server time as the baseline that getLastRefreshTime returns.
	      updateLastRefreshTime();
	      // Polling starts only when the preference is on and the interval is positive. The
	      // interval is in seconds, since scheduleArtifactChangeNotificationJob multiplies it by
	      // 1000 for the first delay.
	      if (store.getBoolean("pref_taskboard_poll_for_changes")) {
	    	  int interval = store.getInt("pref_taskboard_poll_interval");
	    	  if (interval > 0) {
	    		  scheduleArtifactChangeNotificationJob(interval);
	    	  }
	      }
	      // GEF creates the main viewer here and calls configureGraphicalViewer and then
	      // initializeGraphicalViewer, which show the first board. It must come last because those
	      // steps use the header widgets, such as planningFolderCombo and teamCombo.
	      super.createPartControl(taskBoardGroup);
	   } else {
		   getSite().getPage().closeEditor(this, false);
	   }
   }
   
   /**
    * Only the team listener is removed here. The artifact update listener and the preference
    * listener are removed by the part listeners when the part closes.
    */
   public void dispose() {
	   super.dispose();
	   Activator.getDefault().removeTeamListener(this);
   }
   
   /**
    * Rebuilds the combo with the teams in list order followed by the no-team entry, so the index
    * teams.size() is always the no-team entry. isIncluded relies on that order.
    */
   public void initializeTeamCombo() {
	      teamCombo.removeAll();
	      if (teams == null || teams.size() == 0) {
	          teamLabel.setEnabled(false);
	          teamCombo.setEnabled(false);
	      } else {
	          teamLabel.setEnabled(true);
	          teamCombo.setEnabled(true);
	      }
	      if (teams != null) {
	          for (BoardTeam team : teams) {
	    	      teamCombo.add(team.toString());
	          }
	      }
	      teamCombo.add(getNoTeamText(true));
	      String previousTeam = null;
	      // A settings read that fails leaves previousTeam null, and the combo then falls back to
	      // the no-team entry.
	      try {
	    	  previousTeam = settings.get(getClass().getSimpleName() + Messages.TaskBoardEditor_29 + getProjectId());
	      } catch (Exception e) {			  
	      }
	      // The stored value HIGHLIGHT_BY_NONE ("none") stands for no team. Otherwise the first
	      // team whose toString matches is selected, and a name that no longer matches any team
	      // selects nothing.
	      if (teams != null && previousTeam != null && !previousTeam.equals(HIGHLIGHT_BY_NONE)) {
	    	  for (BoardTeam team : teams) {
	    		  if (team.toString().equals(previousTeam)) {
	    			  selectTeam(team);
	    			  break;
	    		  }
	    	  }
		  }
	      // If restoring selected nothing, the combo shows the no-team entry, so its text is never
	      // left empty.
	      if (teamCombo.getText() == null || teamCombo.getText().length() ==0 ) {
	    	  teamCombo.setText(getNoTeamText(true));
	      }
   	  
   }
   
   /**
    * Builds the header's title-area controls: the planning folder combo, a toolbar with folder,
    * template, preference, highlight, automation, sort, find, save, refresh and chart actions, and
    * the search box.
    */
   private void createHeaderToolbar() {
      Composite headerToolbarComposite = toolkit.createComposite(headerSection);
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
      // Loads project data first, because getBacklogTitle further down reads storiesTrackers,
      // which getPlanningFolderMap fills.
      getPlanningFolderMap();
      planningFolderCombo = new Combo(headerToolbarComposite, SWT.READ_ONLY | SWT.BORDER);
      Point size = planningFolderCombo.computeSize(SWT.DEFAULT, SWT.DEFAULT);
      // The combo is widened to at least 300 pixels when its natural width is smaller.
      if (size.x < 300) {
    	 RowData data = new RowData();
         data.width = 300;
         planningFolderCombo.setLayoutData(data);
      }
      ToolBarManager headerToolBarManager = new ToolBarManager(SWT.FLAT | SWT.HORIZONTAL);
      Action planningFolderAction = new Action() {        
         public void run() {
            selectPlanningFolder();
         }
      };
      planningFolderAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("select_planning_folder.gif"));
      planningFolderAction.setToolTipText(Messages.TaskBoardActionBarContributor_15);
      headerToolBarManager.add(planningFolderAction);
      headerToolBarManager.add(new Separator());
      Action templatesAction = new Action() {
          public void run() {
              configureTemplates();
          }
      };
      templatesAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("templates.gif"));
      templatesAction.setToolTipText(Messages.TaskBoardEditor_5);
      // Only project admins can use the templates action. isProjectAdmin asks the server once and
      // caches the answer.
      templatesAction.setEnabled(isProjectAdmin());
      headerToolBarManager.add(templatesAction);
      Action pollingPreferencesAction = new Action() {
          public void run() {
            PreferenceDialog pref = PreferencesUtil.createPreferenceDialogOn(Display.getDefault().getActiveShell(), "com.galroto.ee.preferences.taskboard", null, null);
            if (pref != null ){
               pref.open(); 
            }
          }
       };
       pollingPreferencesAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("board_preferences.png"));
       pollingPreferencesAction.setToolTipText(Messages.TaskBoardEditor_26);
       headerToolBarManager.add(pollingPreferencesAction);
       headerToolBarManager.add(new HighlightAction());
       Action automationPreferencesAction = new Action() {
          public void run() {
            openAutomationPreferences();
          }
       };
       automationPreferencesAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("taskboard_automate_preferences.gif"));
       automationPreferencesAction.setToolTipText(Messages.TaskBoardEditor_27);
      headerToolBarManager.add(automationPreferencesAction);
      Action sortAction = new Action() {
          public void run() {
        	  sortTasks();
          }
      };
      sortAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("sort.gif"));
      sortAction.setToolTipText(Messages.TaskBoardActionBarContributor_14);
      headerToolBarManager.add(sortAction);      
      headerToolBarManager.add(new Separator());
      Action findArtifactAction = new Action() {        
          public void run() {
              findArtifact();
          }
       };
       findArtifactAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("obj16/srch.gif"));
       findArtifactAction.setToolTipText(Messages.TaskBoardActionBarContributor_7);
       headerToolBarManager.add(findArtifactAction);
      // Kept in a field because setDirty enables and disables it, so setDirty must not run before
      // this action exists.
      saveAction = new Action() {        
          public void run() {
              doSave(new NullProgressMonitor());
          }
      };
      saveAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("save.gif"));
      saveAction.setToolTipText(Messages.TaskBoardEditor_7);
      headerToolBarManager.add(saveAction);
      saveAction.setEnabled(isDirty());
      Action headerRefreshAction = new Action() {        
          public void run() {
        	  refreshAll();
          }
       };
       headerRefreshAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("refresh.gif"));
       headerRefreshAction.setToolTipText(Messages.TaskBoardActionBarContributor_13);
       headerToolBarManager.add(headerRefreshAction);
       headerToolBarManager.add(new Separator());      
       headerToolBarManager.add(new ChartsAction());
      headerToolBarManager.createControl(headerToolbarComposite);
      // Each keystroke stores the text and rebuilds the board for the selected folder. The rebuild
      // uses cached artifacts unless tasksMap lacks that folder.
      searchText = new Text(headerToolbarComposite, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
      searchText.setMessage(Messages.TaskBoardEditor_24 + getBacklogTitle(false) );
      RowData data = new RowData();
      data.width = 300;
      searchText.setLayoutData(data);
      searchText.addModifyListener(new ModifyListener() {
		public void modifyText(ModifyEvent e) {
			search = searchText.getText();
			showTaskBoard(selectedId, false);
		}
      });
   }
   
   /**
    * Applies the "pref_taskboard_automation_assign" preference. "none" unchecks auto-assign.
    * "myself" looks up the site's user in userMap and saves that user's full name, or "None" if
    * not found. "configure" restores the saved check state. The check box and link are visible
    * only for "configure".
    */
   private void configureAutoAssign() {
		String autoAssign = Activator.getDefault().getPreferenceStore().getString(
			"pref_taskboard_automation_assign");
		if (autoAssign.equals("none")) {
			autoAssignButton.setSelection(false);
		} else if (autoAssign.equals("myself")) {
		    // In "myself" mode the button is hidden but can still be checked, so getAutoAssignUser
		    // returns this user.
		    autoAssignUser = userMap.get(getPlanningFolderSite().getSourceForgeSite().getUser());
			if (autoAssignUser == null) {
				autoAssignButton.setSelection(false);
		    	settings.put(TaskBoardEditor.class.getSimpleName() + "." + projectId + ".autoAssignUser", "None");
			} else { 
				autoAssignButton.setSelection(true);
		    	settings.put(TaskBoardEditor.class.getSimpleName() + "." + projectId + ".autoAssignUser", autoAssignUser.getFullName());
			}
		} else if (autoAssign.equals("configure")) {
			autoAssignButton.setSelection(settings.getBoolean(TaskBoardEditor.class.getSimpleName() + "." + projectId + ".autoAssignSelected"));
		}
		autoAssignButton.setVisible(autoAssign.equals("configure"));
		userLink.setVisible(autoAssign.equals("configure"));
   }

   /**
    * Called by GEF while the main viewer is created. It sets the root edit part, the factory, a
    * placeholder content message and the context menu, then picks the starting folder and shows
    * it.
    */
   protected void configureGraphicalViewer() {
      super.configureGraphicalViewer();
      if (((PlanningFolderEditorInput) getEditorInput()).getException() == null) {
	      PlanningFolderEditorInput editorInput = (PlanningFolderEditorInput) getEditorInput();
	      projectId = editorInput.getPlanningFolderSite().getProjectId();
	      GraphicalViewer viewer = getGraphicalViewer();
	      ScalableRootEditPart root = new TaskBoardScalableRootEditPart();
	      viewer.setRootEditPart(root);
	      viewer.setEditPartFactory(new TaskBoardEditPartFactory(this, editorInput.getPlanningFolderSite()));
	      viewer.setContents(Messages.TaskBoardEditor_9);
	      ContextMenuProvider menuProvider = new TaskBoardMenuProvider(viewer, this);
	      viewer.setContextMenu(menuProvider);
	      getSite().setSelectionProvider(viewer);
	      getPlanningFolderMap();
	      // Without a folder chosen in the input, the folder saved for this connection URL and
	      // project is reused if it still exists; otherwise the first root folder is used. A
	      // folder named by the input is saved as the new last choice.
	      if (!editorInput.isPlanningFolderSelected()) {
	          String lastSelection = settings.get("PlanningFolderEditor." + editorInput.getPlanningFolderSite().getSourceForgeSite().getConnectionUrl() + "."
	                + editorInput.getPlanningFolderSite().getProjectId());
	          if (lastSelection != null) {
	             PlanningFolderSite lastSite = (PlanningFolderSite) getPlanningFolderMap().get(lastSelection);
	             if (lastSite != null) {
	                selectedId = lastSite.getPlanningFolderId();
	             } else {
	                selectedId = rootPlanningFolders.get(0).getId();
	             }
	          } else {
	             selectedId = rootPlanningFolders.get(0).getId();
	          } 
	      } else {
	         selectedId = editorInput.getPlanningFolderSite().getPlanningFolderId();
	         settings.put("PlanningFolderEditor." + editorInput.getPlanningFolderSite().getSourceForgeSite().getConnectionUrl() + "."
	               + editorInput.getPlanningFolderSite().getProjectId(), selectedId);
	      }
	      IWorkbenchPage page = getSite().getPage();
	      // When this part closes, it saves whether its selection and highlight dialogs were open,
	      // closes them, stops listening for artifact updates and stops the polling job.
	      page.addPartListener(new IPartListener2() {
	         public void partActivated(IWorkbenchPartReference partRef) {
	         }
	         public void partBroughtToTop(IWorkbenchPartReference partRef) {
	         }
	         public void partClosed(IWorkbenchPartReference partRef) {
	            if (partRef.getPart(false) == TaskBoardEditor.this) {
	            	   settings.put("TaskBoardEditor.planningFolderSelectionDialogOpen", planningFolderSelectionDialog != null && !planningFolderSelectionDialog.isClosed());
	            	   if (planningFolderSelectionDialog != null && !planningFolderSelectionDialog.isClosed()) {
		                   planningFolderSelectionDialog.close();
		               }
	            	   settings.put("TaskBoardEditor.highlightTasksDialogOpen", highlightTasksDialog != null && !highlightTasksDialog.isClosed());
	            	   if (highlightTasksDialog != null && !highlightTasksDialog.isClosed()) {
	            		   highlightTasksDialog.close();
	            	   }
	            	   TrackerCorePlugin.removeArtifactUpdateListener(TaskBoardEditor.this);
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
	      // Zoom offers 25%, 50%, 75% and 100% plus the fit-all, fit-height and fit-width entries.
	      // The MOD1 key (Ctrl, or Command on macOS) with the mouse wheel zooms the board.
	      ZoomManager zoomManager = ((ScalableRootEditPart) viewer.getRootEditPart()).getZoomManager();
	      IAction zoomIn = new ZoomInAction(zoomManager);
	      IAction zoomOut = new ZoomOutAction(zoomManager);
	      getActionRegistry().registerAction(zoomIn);
	      getActionRegistry().registerAction(zoomOut);
	      getSite().getKeyBindingService().registerAction(zoomIn);
	      getSite().getKeyBindingService().registerAction(zoomOut);
	      List zoomContributions = Arrays.asList(new String[] { ZoomManager.FIT_ALL, ZoomManager.FIT_HEIGHT, ZoomManager.FIT_WIDTH });
	      zoomManager.setZoomLevelContributions(zoomContributions);
	      double d1 = 0.25;
	      double d2 = 0.5;
	      double d3 = 0.75;
	      double d4 = 1.0;
	      double zoomLevels[] = { d1, d2, d3, d4 };
	      zoomManager.setZoomLevels(zoomLevels);
	      viewer.setProperty(MouseWheelHandler.KeyGenerator.getKey(SWT.MOD1), MouseWheelZoomHandler.SINGLETON);
	      // syncExec runs showTaskBoard on the UI thread, right away when already on it, so
	      // currentFolder is set before the combo is filled below.
	      Display.getDefault().syncExec(new Runnable() {
	         public void run() {
	            showTaskBoard(selectedId, true);
	         }
	      });
	      // refreshPlanningFolderCombo reads currentFolder, so it has to follow showTaskBoard.
	      refreshPlanningFolderCombo();
	      // The combo text is looked up in planningFolderPathMap. The selection dialog, if open,
	      // is moved to the same folder, and then selectedId and the board follow.
	      planningFolderCombo.addSelectionListener(new SelectionAdapter() {
	          public void widgetSelected(SelectionEvent e) {
	             BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
	                public void run() {
	                   final PlanningFolder planningFolder = (PlanningFolder) planningFolderPathMap.get(planningFolderCombo.getText());
	                   Display.getDefault().syncExec(new Runnable() {
	                      public void run() {
	                          getPlanningFolderSelectionDialog().setPlanningFolder(planningFolder);
	                          if (!getPlanningFolderSelectionDialog().isClosed()) {
				                  getPlanningFolderSelectionDialog().setSelection();
				              }
	                          selectedId = planningFolder.getId();
	                          showTaskBoard(planningFolder.getId(), false);
	                      }
	                   });
	                }
	             });
	          }
	       });
      }
   }
   
   /**
    * Sorts the project's folders by toString, adds only folders that are neither hidden nor frozen
    * to the combo and the path map, and selects the current folder. Two folders with the same text
    * share a single map entry, so the later one wins.
    */
   private void refreshPlanningFolderCombo() {
	   planningFolderPathMap = new HashMap<String, PlanningFolder>();
	   List<IGalroToSite> planningFolderList = new ArrayList<IGalroToSite>();
       for (IGalroToSite planningFolder : projectPlanningFolders) {
    	   planningFolderList.add(planningFolder);
       }
       Collections.sort(planningFolderList, new Comparator<IGalroToSite>() {
    	   public int compare(IGalroToSite o1, IGalroToSite o2) {
    		   PlanningFolder pf1 = ((PlanningFolderSite) o1).getPlanningFolder();
    		   PlanningFolder pf2 = ((PlanningFolderSite) o2).getPlanningFolder();
    		   return pf1.toString().compareTo(pf2.toString());
    	   }
       });
       planningFolderCombo.removeAll();
       for (IGalroToSite planningFolder : planningFolderList) {
		  	 PlanningFolder pf = ((PlanningFolderSite) planningFolder).getPlanningFolder();
			 if (!pf.isHiddenOrFrozen()) {
			       planningFolderCombo.add(pf.toString());
			       planningFolderPathMap.put(pf.toString(), pf);
			 }
       }
	   planningFolderCombo.setText(currentFolder.toString());
   }

	
    public ProjectSite getProjectSite() {
        return ((PlanningFolderEditorInput) getEditorInput()).getProjectSite();
    }

	/**
	 * Asks the server once whether the user holds "Project.admin.admin" on the project. A
	 * RemoteException is reported and cached as false, so it is never asked again for this editor.
	 */
	public boolean isProjectAdmin() {
		if (projectAdmin == null) {
	        SoapClient connector = SoapClient.getSoapClient(getPlanningFolderSite().getConnectionUrl(), getPlanningFolderSite().getUserId(), getPlanningFolderSite().getPassword(), null, null, null,
	                false, null, getPlanningFolderSite().getSourceForgeSite().getTimeout());
	        try {
				projectAdmin = new Boolean(connector.getConnection().getTeamForgeClient().hasPermission(getProjectSite().getProjectId(), "Project.admin.admin", getProjectSite().getProjectId()));
			} catch (RemoteException e) {
                com.galroto.desktop.Activator.handleError(e);
                projectAdmin = new Boolean(false);
			}
		}
		return projectAdmin;
	}

    /**
     * Setting the focus on the viewer.
     */
    public void setFocus() {
    	// The selection and highlight dialogs are static and shared. If one belongs to another
    	// editor, it is closed and reopened for this editor, so it shows this board's folders and
    	// teams.
    	if (((PlanningFolderEditorInput) getEditorInput()).getException() == null) {
		    if (openSelectionDialog != null && !openSelectionDialog.isClosed() &&
		    	openSelectionDialog.getAssociatedPart() != this) {
		    	openSelectionDialog.close();
		    	planningFolderSelectionDialog = null;
		    	getPlanningFolderSelectionDialog().open();
		    }
		    if (openHighlightDialog != null && !openHighlightDialog.isClosed() &&
			    openHighlightDialog.getAssociatedPart() != this) {
		    	openHighlightDialog.close();
		    	highlightTasksDialog = null;
		    	getHighlightTasksDialog().open();
	    	}
    	}
    	super.setFocus();
    }

   /**
    * Returns this editor's selection dialog, creating a new one when it is missing or closed. Any
    * other editor's open dialog is closed first, so only one exists.
    */
   public PlanningFolderSelectionDialog getPlanningFolderSelectionDialog() {
	   if (planningFolderSelectionDialog == null || planningFolderSelectionDialog.isClosed()) {
	       if (openSelectionDialog != null && !openSelectionDialog.isClosed()) {
	    	   openSelectionDialog.close();
	       }
	       planningFolderSelectionDialog = new PlanningFolderSelectionDialog(Display.getDefault().getActiveShell(), getProjectPlanningFolders(), true, null, null);
	       openSelectionDialog = planningFolderSelectionDialog;
	       planningFolderSelectionDialog.setAssociatedPart(this);
	       planningFolderSelectionDialog.setShowNone(false);
	       planningFolderSelectionDialog.setPlanningFolder(getCurrentFolder());
	       Transfer[] dropTypes = new Transfer[] {LocalSelectionTransfer.getTransfer()};
	       // Drop support lets artifacts dragged from the board be dropped onto a folder in the
	       // dialog, handled by TaskBoardDropAdapter.
	       planningFolderSelectionDialog.addDropSupport(dropTypes, new TaskBoardDropAdapter(this));
	       planningFolderSelectionDialog.setSelectionChangedListener(new ISelectionChangedListener() {
			  @Override
			  public void selectionChanged(SelectionChangedEvent evt) {
				   PlanningFolder planningFolder = planningFolderSelectionDialog.getSelectedPlanningFolder();
				   // A null selection or the folder already shown is ignored. Otherwise the combo,
				   // selectedId and the board switch to the chosen folder.
				   if (planningFolder != null && (getCurrentFolder() == null || !planningFolder.getId().equals(getCurrentFolder().getId()))) {
				       planningFolderCombo.setText(planningFolder.toString());
				       selectedId = planningFolder.getId();
				       BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
					       public void run() {
					           Display.getDefault().syncExec(new Runnable() {
						          public void run() {
						        	  showTaskBoard(planningFolder.getId(), false);
						          }
						       });
					       }
				        });
				   }
			   }
		   });
	   }
	   return planningFolderSelectionDialog;
   }

   /**
    * Same single-instance rule as the selection dialog. The third argument passes
    * !soapClient.supports65(), so the soapClient field must already be set, which
    * updateLastRefreshTime did during createPartControl.
    */
   public TeamDialog getHighlightTasksDialog() {
	   if (highlightTasksDialog == null || highlightTasksDialog.isClosed()) {
	       if (openHighlightDialog != null && !openHighlightDialog.isClosed()) {
	    	   openHighlightDialog.close();
	       }
	       highlightTasksDialog = new TeamDialog(Display.getDefault().getActiveShell(), this, !soapClient.supports65(), isProjectAdmin());
	       openHighlightDialog = highlightTasksDialog;
	       highlightTasksDialog.setAssociatedPart(this);
	       highlightTasksDialog.setSelectionChangedListener(new ISelectionChangedListener() {
			  @Override
			  public void selectionChanged(SelectionChangedEvent evt) {
				   // Any change in the dialog re-sets the current model, so the board redraws with
				   // the new highlighting without fetching anything.
				   getGraphicalViewer().setContents(taskBoard);
			   }
		     });
	   }
	   return highlightTasksDialog;
   }

   /**
    * The viewer, zoom manager and outline adapters are offered only when the input loaded without
    * an exception; otherwise the superclass handles the request.
    */
   public Object getAdapter(Class adapter) {
	   if (((PlanningFolderEditorInput) getEditorInput()).getException() == null) {
	      if (adapter == GraphicalViewer.class || adapter == EditPartViewer.class) {
	         return getGraphicalViewer();
	      }
	      if (adapter == ZoomManager.class) {
	         return ((ScalableRootEditPart) getGraphicalViewer().getRootEditPart()).getZoomManager();
	      }
	      if (adapter == IContentOutlinePage.class) {
	    	  return getTaskBoardOutlinePage();
	      }
	   }
      return super.getAdapter(adapter);
   }
   
   /**
    * Created on first request. It stays null until the main viewer exists with a
    * ScalableRootEditPart root.
    */
   protected TaskBoardOutlinePage getTaskBoardOutlinePage() {
	   if (taskBoardOutlinePage == null && getGraphicalViewer() != null) {
		   RootEditPart rootEditPart = getGraphicalViewer().getRootEditPart();
		   if (rootEditPart instanceof ScalableRootEditPart) {
			   taskBoardOutlinePage = new TaskBoardOutlinePage((ScalableRootEditPart) rootEditPart);
		   }
	   }
	   return taskBoardOutlinePage;
   }

   /**
    * Shows the given folder. It records the folder in the input and settings, resolves
    * currentFolder (null for an empty or unknown id), loads artifacts from cache or server, and
    * sets a freshly built TaskBoard as contents before redrawing the progress bar.
    */
   public void showTaskBoard(String planningFolderId, boolean initializing) {
      PlanningFolderEditorInput editorInput = (PlanningFolderEditorInput) getEditorInput();
      editorInput.setPlanningFolderId(planningFolderId);
      // statuses must be rebuilt from the configuration before getArtifacts, which keeps only
      // tasks whose status is in this list.
      statuses = new ArrayList<String>();
      for (String status : taskBoardConfiguration.getTasksStatuses()) {
         statuses.add(status);
      }
      PlanningFolderSite planningFolderSite = null;
      if (planningFolderId != null && planningFolderId.length() > 0) {
         planningFolderSite = planningFolders.get(planningFolderId);
      }
      if (planningFolderSite != null) {
         currentFolder = planningFolderSite.getPlanningFolder();
      } else {
         currentFolder = null;
      }
      settings.put("PlanningFolderEditor." + editorInput.getPlanningFolderSite().getSourceForgeSite().getConnectionUrl() + "." + projectId, planningFolderId);
      if (editorInput != null) {
         setPartName(editorInput.getName());
      }
      tasksArtifacts = getArtifacts(planningFolderId);
      getGraphicalViewer().setContents(getTaskBoard());
      refreshProgressBar();
   }
    
   /**
    * Builds a new model. The first TaskBoardStory has no story and only carries the headers; then
    * each story gets an entry keyed by its id, and each task joins the entry of its parent. With
    * stories S1 and S2 and tasks T1 (parent S1) and T2 (parent S9), there are three entries, and
    * T2 is not placed.
    */
   private TaskBoard getTaskBoard() {
      taskBoard = new TaskBoard();
      storyMap = new HashMap<String, TaskBoardStory>();
      taskBoardStories = new ArrayList<TaskBoardStory>();
      TaskBoardStory headers = new TaskBoardStory();
      headers.setBacklogTitle(getBacklogTitle(true));
      headers.setTasksTrackerId(taskBoardConfiguration.getTasksTrackerId());
      headers.setTasksStatuses(taskBoardConfiguration.getTasksStatuses());
      taskBoardStories.add(headers);
      for (Artifact artifact : storiesArtifacts) {
         TaskBoardStory story = new TaskBoardStory();
         story.setStory(artifact);
         story.setBacklogTitle(getBacklogTitle(true));
         story.setTasksTrackerId(taskBoardConfiguration.getTasksTrackerId());
         story.setTasksStatuses(taskBoardConfiguration.getTasksStatuses());
         storyMap.put(artifact.getId(), story);
         taskBoardStories.add(story);
      }
      for (Artifact artifact : tasksArtifacts) {
         TaskBoardStory story = (TaskBoardStory) storyMap.get(artifact.getParentId());
         if (story != null) {
            story.addTask(artifact);
         }
      }
      taskBoard.setTaskBoardStories(taskBoardStories);
      return taskBoard;
   }
   
   /**
    * Reloads the tasks of the given folder into tasksArtifacts and then refreshes everything for
    * selectedId.
    */
   public void refreshPlanningFolder(String planningFolderId) {
	   tasksArtifacts = getArtifacts(planningFolderId);
	   refreshArtifacts();
   }
   
   public void refreshBoard() {
	   refreshGroups(true);
   }
   
   /**
    * Re-sets the existing model, so edit parts are rebuilt for new sorting, filtering or
    * highlighting without a server call.
    */
   public void refreshGroups(boolean refreshProgressBar) {
	   getGraphicalViewer().setContents(taskBoard);
	   if (refreshProgressBar) {
		   refreshProgressBar();
	   }
   }
   
   public void refreshArtifacts() {
	   BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
		   public void run() {
			   refreshArtifacts(null);
		   }
	   });
   }

   /**
    * With unsaved edits, the user picks from three buttons. Index 0 discards the edits and
    * continues. Index 1, or closing the dialog, cancels. Index 2, the default, saves, and doSave
    * reloads on its own when it succeeds.
    */
   public void refreshArtifacts(IProgressMonitor monitor) {
	   if (isDirty()) {
		   String[] buttons = {Messages.PlanningFolderEditor_no, Messages.TaskBoardEditor_12, Messages.PlanningFolderEditor_yes};
		   MessageDialog dialog = new MessageDialog(Display.getDefault().getActiveShell(), 
				       Messages.PlanningFolderDetailsPage_1, null, 
				       Messages.TaskBoardEditor_13, 
				       MessageDialog.QUESTION, 
				       buttons, 2);
	       switch (dialog.open()) {
	          case 0:
	        	 clearPendingUpdates();
	        	 break;
	          case 1:
	        	 return;
	          case 2:
	        	 doSave(new NullProgressMonitor());
                 return;
	          default:
	        	 return;
	       }
	   }
	   updateLastRefreshTime();
	   outOfDate = false;
	   // Existing stories are emptied first so that tasks which moved or were removed on the
	   // server do not linger.
	   for (TaskBoardStory story : taskBoardStories) {
		   story.clearTasks();
	   }	   
	   storiesArtifacts = null;
	   tasksArtifacts = null;
	   // Clearing the task cache makes getArtifacts fetch the selected folder again, which also
	   // replaces its stories in storiesMap.
	   tasksMap.clear();
	   tasksArtifacts =  getArtifacts(selectedId);
	   for (Artifact artifact : tasksArtifacts) {
		   TaskBoardStory story = storyMap.get(artifact.getParentId());
		   if (story != null) {
			   story.addTask(artifact);
		   }
	   }
	   for (Artifact artifact : storiesArtifacts) {
		   TaskBoardStory story = storyMap.get(artifact.getId());
		   if (story != null) {
			   story.setStory(artifact);
		   }
	   }	   	   
	   // The board is still rebuilt from the fresh arrays, so stories added or closed on the
	   // server appear or disappear.
	   getGraphicalViewer().setContents(getTaskBoard());
	   refreshProgressBar();
   }
 
	public boolean isArtifactCollapsed(String artifactId) {
		return collapsedArtifacts.contains(artifactId);
	}
	
	/**
	 * Adds the id at most once, so repeated collapse calls leave a single entry.
	 */
	public void setArtifactCollapsed(String artifactId, boolean collapsed) {
		if (collapsed) {
			if (!isArtifactCollapsed(artifactId)) {
				collapsedArtifacts.add(artifactId);
			}
		} else {
			collapsedArtifacts.remove(artifactId);
		}
	}
	
	/**
	 * Only when supports61() is true. The server's current time becomes the new baseline, and a
	 * RemoteException keeps the previous value.
	 */
	private void updateLastRefreshTime() {
		if (getSoapClient().supports61()) {
			try {
				lastRefreshTime = Long.toString(getSoapClient().getConnection().getTeamForgeClient().getCurrentTime());
			} catch (RemoteException e) {
				// ignore
			}
		}
	}
	
	public String getProjectId() {
		return projectId;
	}
	
	public Set<IGalroToSite> getTrackers() {
		return trackers;
	}

	/**
	 * After the superclass records the site and input, a valid input gets a preference listener,
	 * plus a part listener that removes it and closes the chart dialogs when this part closes.
	 */
	public void init(IEditorSite site, IEditorInput input)
	    throws PartInitException {
		
		super.init(site, input);
	if (((PlanningFolderEditorInput) getEditorInput()).getException() == null) {	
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
              if (partRef.getPart(false) == TaskBoardEditor.this) {
                Activator.getDefault().getPreferenceStore().removePropertyChangeListener(TaskBoardEditor.this);
                closeChartDialogs();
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
	}
	
	/**
	 * Skipped for inputs with an exception. Otherwise it wires drag from the board, drops of board
	 * items and files, and the Delete key.
	 */
	protected void initializeGraphicalViewer() {
		if (((PlanningFolderEditorInput) getEditorInput()).getException() != null) {
			return;
		}
		// Kept in a field so isBusy can tell whether a drag is in progress.
		taskBoardDragSourceListener = new BoardDragSourceListener(getGraphicalViewer());
		getGraphicalViewer().addDragSourceListener(taskBoardDragSourceListener);
		getGraphicalViewer().addDropTargetListener(new TaskBoardDropTargetListener(getGraphicalViewer(), this));
		getGraphicalViewer().addDropTargetListener(new FileTransferDropTargetListener(getGraphicalViewer(), this));
	    KeyHandler keyHandler = new KeyHandler() {  
	        public boolean keyPressed(KeyEvent event) {
	            // Delete marks every selected artifact card as deleted; new cards are simply
	            // forgotten. The board is then rebuilt, the dirty state recomputed and focus
	            // restored. The key still reaches the default handler afterwards.
	            if (event.keyCode == SWT.DEL) {
	            	List<EditPart> selectedEditParts = getGraphicalViewer().getSelectedEditParts();
	            	boolean artifactDeleted = false;
                    for (Iterator iterator = selectedEditParts.iterator(); iterator.hasNext();) {
                        EditPart editPart = (EditPart) iterator.next();
                        if (editPart instanceof ArtifactEditPart) {
                            ArtifactEditPart artifactEditPart = (ArtifactEditPart) editPart;
                            Artifact artifact = (Artifact) artifactEditPart.getModel();
                            artifactDeleted(artifact);
                            artifactDeleted = true;
                        }                        
                    }
                    if (artifactDeleted) {
   					    showTaskBoard(getSelectedId(), false);
   					    setDirty(hasPendingUpdates());
   					    setFocus();
                    }
	            }
	            return super.keyPressed(event);
	        }};
		    getGraphicalViewer().setKeyHandler(keyHandler);
	}
	
   public boolean isDirty() {
	   return dirty;
   }
   
   /**
    * Also enables or disables the save button and fires PROP_DIRTY, so the workbench updates the
    * editor's dirty marker. saveAction must already exist.
    */
   public void setDirty(boolean dirty) {
	   this.dirty = dirty;
       saveAction.setEnabled(dirty);
	   firePropertyChange(IEditorPart.PROP_DIRTY);	   
   }
  
	public boolean isSaveAsAllowed() {
		return false;
	}
	
	/**
	 * Uses List.contains, so any artifact equal to a deleted one counts, not just the same
	 * instance.
	 */
	public boolean isDeleted(Artifact artifact) {
		return deletedArtifacts.contains(artifact);
	}
	
	public boolean isUpdated(Artifact artifact) {
		if (updatedArtifacts != null && updatedArtifacts.contains(artifact)) {
			return true;
		} else {
			return false;
		}
	}
    
	/**
	 * Writes pending edits to the server. A save page lists them and collects a comment; a worker
	 * thread then creates, updates, deletes and re-links artifacts, and on success the pending
	 * lists are cleared and the board reloaded.
	 */
	public void doSave(final IProgressMonitor monitor) {
	   // Answers remembered for status transitions last for one save only.
	   valuesMap = new HashMap<String, Object>();
	   // Each pending artifact with a parent id gets its parent object from allArtifacts before
	   // sorting and before the save page reads it.
	   for (Artifact artifact : updatedArtifacts) {
	        if (artifact.getParentId() != null) {
	            artifact.setParentArtifact(allArtifacts.get(artifact.getParentId()));
	        }
	   }
       retrying = false;
       // Sorted with ArtifactUpdateOrderComparator, so both the save page and the server writes
       // follow that order.
       Collections.sort(updatedArtifacts, new ArtifactUpdateOrderComparator());
       List<Artifact> successfulUpdates = new ArrayList<Artifact>();
	   TaskBoardSavePage savePage = new TaskBoardSavePage(this, updatedArtifacts, deletedArtifacts, getPlanningFolderSite().getConnectionUrl(), getTrackerUnit());
       GalroToWizard wizard = new GalroToWizard(savePage);
       GalroToWizardDialog dialog = new GalroToWizardDialog(Display.getDefault().getActiveShell(), wizard);
       wizard.setParentDialog(dialog);
       // Canceling the save page leaves every pending edit in place.
       if (dialog.open() != Dialog.OK) {
          return;
       }
       final String comment = savePage.getComment();
       saveError = null;
       saveArtifact = null;
	   // Runs in a ProgressMonitorDialog on a worker thread. Anything that needs the UI, such as
	   // the transition prompts, goes through syncExec in checkForConstraintViolation.
	   IRunnableWithProgress runnable = new IRunnableWithProgress() {
		   public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			   // One unit of work per non-deleted update and one per deletion.
			   monitor.beginTask(Messages.PlanningFolderEditor_updatingArtifacts, updatedArtifacts.size() + deletedArtifacts.size());
			   try {
				   SoapClient connector = SoapClient.getSoapClient(getPlanningFolderSite().getConnectionUrl(), getPlanningFolderSite().getUserId(), getPlanningFolderSite().getPassword(), null, null, null, false,
					       null, getPlanningFolderSite().getSourceForgeSite().getTimeout());
				   List<Artifact> newArtifactDependencies = new ArrayList<Artifact>();
				   Map<String, Artifact> newArtifactMap = new HashMap<String, Artifact> ();
				   for (Artifact artifact : updatedArtifacts) {
				       if (!deletedArtifacts.contains(artifact)) {
				           boolean newArtifact = false;
				           String assignedTo;
				           // A new artifact is created from its local fields. The assignee becomes
				           // a user name through userMap, and the "none" or "no user" markers, as
				           // well as names not found in userMap, are sent as null.
				           if (artifact.isNew()) {
				        	   newArtifact = true;		 					   
				               ArtifactDO artifactDO = new ArtifactDO(connector.supports692(), connector.supports80(), connector.supports61(), connector.supports54(), true);
				               artifactDO.setActualEffort(artifact.getActualEffort());
				                assignedTo = artifact.getAssignedTo();
				                if (assignedTo == null || assignedTo.equals(Messages.PlanningFolderEditor_none) || assignedTo.equals(Messages.PlanningFolderEditor_noUser)) {
				                    assignedTo = null;
				                } else {
				                	User user = userMap.get(artifact.getAssignedTo());
				                	if (user == null) {
				                		assignedTo = null;
				                	} else {
				                		assignedTo = user.getUserName();
				                	}			                   
				                }
				                artifactDO.setAssignedTo(assignedTo);
				                artifactDO.setAutosumming(artifact.isAutosumEfforts());
				                artifactDO.setAutoSummingPoints(artifact.isAutosumPoints());
				                artifactDO.setCategory(artifact.getCategory());
				                artifactDO.setCustomer(artifact.getCustomer());
				                artifactDO.setGroup(artifact.getGroup());
				                artifactDO.setDescription(artifact.getDescription());
				                artifactDO.setEstimatedEffort(artifact.getEstimatedEffort());
				                artifactDO.setFlexFields(artifact.getFlexFields());
				                artifactDO.setFolderId(artifact.getFolderId());
				                artifactDO.setPlanningFolderId(artifact.getPlanningFolderId());
				                artifactDO.setPriority(artifact.getPriority());
				                artifactDO.setRemainingEffort(artifact.getRemainingEffort());
				                artifactDO.setStatus(artifact.getStatus());
				                artifactDO.setTitle(artifact.getTitle());
				                artifactDO.setTeamId(artifact.getTeamId());
				                artifactDO.setPoints(artifact.getPoints());
				                // If the create fails, checkForConstraintViolation either rethrows
				                // or creates the artifact again after prompting and leaves the
				                // result in createdArtifact.
				                try {
				                	artifactDO = connector.createArtifact(artifactDO);
				                } catch (Exception e) {
				                	checkForConstraintViolation(e, artifact, artifactDO, comment, connector);
				                	artifactDO = createdArtifact;
				                }
				                successfulUpdates.add(artifact);
				                // The map is keyed by the temporary id before setId replaces it
				                // with the server id, so children still pointing at that "new..."
				                // parent can be resolved after the loop.
				                newArtifactMap.put(artifact.getId(), artifact);
				                artifact.setId(artifactDO.getId());
				                // The creator is shown by full name when userMap knows it, and by
				                // the raw server value otherwise.
				                String submittedBy = artifactDO.getCreatedBy();
				                User user = userMap.get(submittedBy);
				                if (user != null) {
				                	submittedBy = user.getFullName();
				                }
					            artifact.setSubmittedBy(submittedBy);					            
				                // When no assignee was sent but the server assigned one, the local
				                // card takes that assignee if userMap knows the user.
				                if (assignedTo == null) {
				                	assignedTo = artifactDO.getAssignedTo();
					                user = userMap.get(assignedTo);
				                	if (user != null) {
				                        artifact.setAssignedTo(assignedTo);
				                        artifact.setAssignedToFullName(user.getFullName());
				                	}
				                }
				            }
				            // Parent links of new artifacts, or of artifacts whose parent is still
				            // new, wait until after the loop, when all server ids exist. Other
				            // artifacts have their parent links replaced now: all removed, then
				            // one created if a parent is set.
				            if (artifact.isParentArtifactDirty()) {
				                if (newArtifact) {
				                	newArtifactDependencies.add(artifact);
				                } else if (artifact.getParentId() == null || !artifact.getParentId().startsWith("new")) {
				                    ArtifactDependency[] parentDependencies = connector.getParentDependencies(artifact.getId());
				                    for (ArtifactDependency parentDependency : parentDependencies) {
				                        connector.removeArtifactDependency(parentDependency.getOriginId(), parentDependency.getTargetId());
				                    }
				                    if (artifact.getParentId() != null) {
				                        connector.createArtifactDependency(artifact.getParentId(), artifact.getId(), null);
				                    }
				                } else {
				                	newArtifactDependencies.add(artifact);
				                }
				            }
				            // Any dirty field causes the current server copy to be fetched and
				            // only the dirty fields to be overlaid on it, so fields changed by
				            // others on the server are kept.
				            if (artifact.isActualEffortDirty() || 
				            	artifact.isAssignedToDirty() ||
				            	artifact.isAutosumEffortsDirty() ||
				            	artifact.isAutosumPointsDirty() ||
				            	artifact.isCategoryDirty() ||
				            	artifact.isEstimatedEffortDirty() || 
				            	artifact.isPlanningFolderIdDirty() ||
				            	artifact.isPriorityDirty() ||
				            	artifact.isRemainingEffortDirty() ||
				            	artifact.isTitleDirty() ||
				            	artifact.isTeamIdDirty() ||
				            	artifact.isDescriptionDirty() ||
				            	artifact.isGroupDirty() ||
				            	artifact.isCustomerDirty() ||
				            	artifact.isReportedInReleaseDirty() ||
				            	artifact.isResolvedInReleaseDirty() ||
				            	artifact.isPlanningFolderIdDirty()||
				            	artifact.isPointsDirty() ||
								artifact.isStatusDirty()) {
				                ArtifactDO artifactDO = connector.getArtifact(artifact.getId());
				                if (artifactDO != null) {
				                	// These comparisons run before the overlay, to decide
				                	// afterwards whether the server's recomputed status class,
				                	// efforts and points must be read back.
				                	boolean statusUpdated = !artifact.getStatus().equals(artifactDO.getStatus());
				                	boolean autosumUpdated = artifact.isAutosumEfforts() != artifactDO.getAutosumming();
				                	boolean autosumPointsUpdated = artifact.isAutosumPoints() != artifactDO.getAutoSummingPoints();
				                    saveArtifact = artifactDO;
				                    if (artifact.isPriorityDirty()) {
				                        artifactDO.setPriority(artifact.getPriority());
				                    }
				                    if (artifact.isPlanningFolderIdDirty()){
				                        artifactDO.setPlanningFolderId(artifact.getPlanningFolderId());
				                    }
				                    // Effort values are sent only when effort autosumming is off.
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
				                    if (artifact.isAssignedToDirty()) {
				                       // Unlike creation, clearing an assignee sends an empty
				                       // string, both for the "none" markers and for names missing
				                       // from userMap.
				                       if (artifact.getAssignedTo().equals(Messages.PlanningFolderEditor_none) || artifact.getAssignedTo().equals(Messages.PlanningFolderEditor_noUser)) {
				                           assignedTo = "";
				                       } else {
					                	  User user = userMap.get(artifact.getAssignedTo());
					                	  if (user == null) {
					                		  assignedTo = "";
					                	  } else {
					                		  assignedTo = user.getUserName();
					                	  }
				                       }
				                       artifactDO.setAssignedTo(assignedTo);
				                    }
				                    if (artifact.isStatusDirty()){
				                    	artifactDO.setStatus(artifact.getStatus());
				                    }
				                    if (artifact.isAutosumEffortsDirty()) {
				                        artifactDO.setAutosumming(artifact.isAutosumEfforts());
				                    }
				                    if (artifact.isAutosumPointsDirty()) {
				                        artifactDO.setAutoSummingPoints(artifact.isAutosumPoints());
				                    }		                                                            
				                    if (artifact.isTitleDirty()) {
				                        artifactDO.setTitle(artifact.getTitle());
				                    }
				                    if (artifact.isTeamIdDirty()) {
				                        artifactDO.setTeamId(artifact.getTeamId());
				                    }
				                    if (artifact.isDescriptionDirty()) {
				                        artifactDO.setDescription(artifact.getDescription());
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
				                    if (artifact.isCategoryDirty()) {
				                        artifactDO.setCategory(artifact.getCategory());
				                    }
				                    if (artifact.isGroupDirty()) {
				                        artifactDO.setGroup(artifact.getGroup());
				                    }
				                    // Points are sent only when points autosumming is off.
				                    if (!artifact.isAutosumPoints() && artifact.isPointsDirty()) {
				                        artifactDO.setPoints(artifact.getPoints());
				                    }
				                    try {
					                    // The inner catch gives status transition violations a
					                    // chance to be resolved through prompts. The outer catch
					                    // turns a failure whose message starts with
					                    // Messages.TaskBoardEditor_22 into a retry on the first
					                    // pass; any other failure aborts the whole save.
					                    try {
					                        connector.setArtifactData(artifactDO, comment);
					                    } catch (Exception e) {
					                        checkForConstraintViolation(e, artifact, artifactDO, comment, connector);
					                    }
					                    successfulUpdates.add(artifact);
					                    artifact.clearDirtyFlags();
					                    // When status or autosumming changed, the server copy is
					                    // read again so the card shows the status class, efforts
					                    // and points the server computed.
					                    if (statusUpdated || autosumUpdated || autosumPointsUpdated) {
					                    	ArtifactDO updatedDO = connector.getArtifact(artifact.getId());
					                    	artifact.setStatusClass(updatedDO.getStatusClass());
					                    	artifact.setEstimatedEffort(updatedDO.getEstimatedEffort());
					                    	artifact.setActualEffort(updatedDO.getActualEffort());
					                    	artifact.setRemainingEffort(updatedDO.getRemainingEffort());
					                    	artifact.setPoints(updatedDO.getPoints());
					                    }
				                    } catch (Exception e) {
				                    	if (!retrying && e.getMessage().startsWith(Messages.TaskBoardEditor_22)) {
				                    		dependencyViolation = true;
				                    	} else {
				                    		throw e;
				                    	}
				                    }
				                }
				            }
				            monitor.worked(1);
				       }
				   }
				   // Deletions and deferred parent links run only on the first pass, so a retry
				   // does not repeat them.
				   if (!retrying) {
					   for (Artifact artifact : deletedArtifacts) {
						   connector.deleteArtifact(artifact.getId());
						   monitor.worked(1);
					   }
						for (Artifact artifact : newArtifactDependencies) {
							if (!deletedArtifacts.contains(artifact)) {
					            // A parent id starting with "new" is swapped for the server id of
					            // the parent created earlier in this save.
					            if (artifact.getParentId() != null && artifact.getParentId().startsWith("new")) {
					            	Artifact parentArtifact = newArtifactMap.get(artifact.getParentId());
					            	artifact.setParentArtifact(parentArtifact);
					            	artifact.setParentId(parentArtifact.getId());
					            }
								ArtifactDependency[] parentDependencies = connector.getParentDependencies(artifact.getId());
								for (ArtifactDependency parentDependency : parentDependencies) {
									connector.removeArtifactDependency(parentDependency.getOriginId(), parentDependency.getTargetId());
								}
								if (artifact.getParentId() != null) {
									connector.createArtifactDependency(artifact.getParentId(), artifact.getId(), null);
								}
						   }
					   }
				   }
				   // A second pass runs over the updates that did not succeed, sorted with the
				   // comparator's true variant. Because retrying is now true, a failure in that
				   // pass is thrown instead of starting a third pass.
				   if (dependencyViolation) {
					   updatedArtifacts.removeAll(successfulUpdates);
					   successfulUpdates.clear();
		               Collections.sort(updatedArtifacts, new ArtifactUpdateOrderComparator(true));
		               dependencyViolation = false;
		               retrying = true;
		               run(monitor);
				   }
				   // Reached only without an exception, so a failed save keeps the pending lists
				   // for another try.
				   updatedArtifacts = new ArrayList<Artifact>();
				   deletedArtifacts = new ArrayList<Artifact>();
			   } catch (Exception e) {

				   // Stored so the UI thread can report it after the progress dialog has closed.
				   saveError = e;
				   com.galroto.desktop.Activator.handleError(e);
			   } finally {
			   	   monitor.done();
			   }
		   }
	   };
	   try {
		   saving = true;
	       // Fork is true and cancel is false, so the save runs off the UI thread and cannot be
	       // canceled by the user.
	       new ProgressMonitorDialog(Display.getDefault().getActiveShell()).run(true, false, runnable);
	       saving = false;
	      } catch (Exception e) {
	    	MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.PlanningFolderEditor_updateArtifacts, e.getMessage());
	        com.galroto.desktop.Activator.handleError(e);
	        monitor.setCanceled(true);
	        saving = false;
	        return;
	    }
		// The error message names the artifact being updated when there was one. The method
		// returns with edits still pending and the editor still dirty.
		if (saveError != null) {
			StringBuffer error = new StringBuffer();
			if (saveArtifact != null) {
				error.append(Messages.PlanningFolderEditor_errorUpdating + saveArtifact.getId() + ":\n\n");
			}
			error.append(saveError.getMessage());
			MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.PlanningFolderEditor_updateArtifacts, error.toString());
			monitor.setCanceled(true);
   	        return;
		}
		// On success, pending state is cleared and the board is reloaded from the server.
		clearPendingUpdates();
		refreshArtifacts();
  }

	/**
	 * A new artifact was never on the server, so dropping it from the pending updates is enough.
	 * An existing one is queued for deletion at most once.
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
	
	public boolean hasPendingUpdates() {
		if (updatedArtifacts.size() > 0 || deletedArtifacts.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Loads project data once, while planningFolders is null. Users and trackers load only while
	 * their own fields are null, so a folder reload keeps them. On error, the new, partly filled
	 * folder map stays in place and is not reloaded until refresh(true) sets it to null.
	 */
	public Map<String, PlanningFolderSite> getPlanningFolderMap() {		
		error = null;
		if (planningFolders == null) {
			rootPlanningFolders = new ArrayList<PlanningFolder>();
			childMap = new HashMap<String, List<PlanningFolder>>();
			planningFolders = new HashMap<String, PlanningFolderSite>();
	        SoapClient soapClient = SoapClient.getSoapClient(getPlanningFolderSite().getSourceForgeSite().getConnectionUrl(),
	            getPlanningFolderSite().getSourceForgeSite().getUserId(),
	            getPlanningFolderSite().getSourceForgeSite().getPassword(), null, null, null, false, null, getPlanningFolderSite().getSourceForgeSite().getTimeout());
	        try {
	           trackerUnits = soapClient.getUnitsByProject(getPlanningFolderSite().getProjectId());
	           // When supports65() is true, teams come from getTeams; otherwise from the board
	           // team configuration, and a null configuration leaves teams as it was.
	           if (soapClient.supports65()) {
	        	   teams = soapClient.getTeams(getPlanningFolderSite().getProjectId(), false);
	           } else {
		           BoardTeamConfiguration teamConfiguration = soapClient.getBoardTeamConfiguration(getPlanningFolderSite().getProjectId());
		           if (teamConfiguration != null) {
		               teams = teamConfiguration.getTeams();
		           } 
	           }
	           projectPlanningFolders = soapClient.getPlanningFolders(getPlanningFolderSite().getProjectId(), true, false, getPlanningFolderSite().getProjectId());
	           for (IGalroToSite site : projectPlanningFolders) {
	        	  PlanningFolderSite planningFolderSite = (PlanningFolderSite) site;
	        	  planningFolders.put(planningFolderSite.getPlanningFolderId(), planningFolderSite);
		          // Folders whose parent id starts with "PlanningApp" are roots; all others are
		          // grouped under their parent id in childMap.
		          if (planningFolderSite.getPlanningFolder().getParentFolderId().startsWith("PlanningApp")) {
		        	  rootPlanningFolders.add(planningFolderSite.getPlanningFolder());
		          } else {
		        	  List<PlanningFolder> childList = childMap.get(planningFolderSite.getPlanningFolder().getParentFolderId());
		        	  if (childList == null) {
		        		  childList = new ArrayList<PlanningFolder>();
		        		  childMap.put(planningFolderSite.getPlanningFolder().getParentFolderId(), childList);
		        	  }
		        	  childList.add(planningFolderSite.getPlanningFolder());
		          }
	           }
	           // A second pass links each folder whose parent id starts with "plan" to its parent
	           // object, because parents may come after their children in the list. An unknown
	           // parent yields null.
	           for (IGalroToSite site : projectPlanningFolders) {
		           	PlanningFolderSite planningFolderSite = (PlanningFolderSite) site;
		           	PlanningFolder planningFolder = planningFolderSite.getPlanningFolder();
		            if (planningFolder.getParentFolderId() != null &&
		            	planningFolder.getParentFolderId().startsWith("plan")) {
		            	PlanningFolder parentFolder = null;
		            	PlanningFolderSite parent = planningFolders.get(planningFolder.getParentFolderId());
		            	if (parent != null) {
		            		parentFolder = parent.getPlanningFolder();
		            	}
		            	planningFolder.setParentPlanningFolder(parentFolder);
		            }
	           }
	           if (userMap == null) {
	                users = soapClient.getAllUsersForProject(getPlanningFolderSite().getProjectId());
	                userMap = new HashMap<String, User>();
	                for (User user : users) {
	                    userMap.put(user.getFullName(), user);
	                    userMap.put(user.getUserName(), user);
	                }
	    			// The saved auto-assign name is resolved to a user as soon as the user map
	    			// exists, unless the saved name is "None".
	    			String autoAssignName = settings.get(TaskBoardEditor.class.getSimpleName() + "." + projectId + ".autoAssignUser");
	    			if (autoAssignName != null && !autoAssignName.equals("None")) {
		                autoAssignUser = userMap.get(autoAssignName);
	    			}
	           }
	           if (trackers == null) {	              
	              storiesTrackers = new ArrayList<Tracker>();
	              storiesTrackerSites = new ArrayList<TrackerSite>();
	              trackers = soapClient.getProjectTrackers(getPlanningFolderSite().getProjectId());
	              for (IGalroToSite site : trackers) {
	                 if (site instanceof TrackerSite) {
	                    TrackerSite trackerSite = (TrackerSite) site;
	                    trackerSite.setParent(getPlanningFolderSite());
	                    // Of the project's tracker sites, the one matching the tasks tracker id
	                    // becomes tasksTrackerSite, and those the configuration marks as story
	                    // trackers become story trackers. All others are ignored.
	                    if (trackerSite.getTracker().getId().equals(taskBoardConfiguration.getTasksTrackerId())) {
	                       tasksTrackerSite = trackerSite;
	                    } else if (taskBoardConfiguration.isStoryTracker(trackerSite.getTracker().getId())) {
	                      storiesTrackers.add(trackerSite.getTracker());
	                      storiesTrackerSites.add(trackerSite);
	                    }
	                 }
	              }
	           }
	        } catch (Exception e) {
	        	com.galroto.desktop.Activator.handleError(e);
	        	error = e;
	            Display.getDefault().syncExec(new Runnable() {
	         	    public void run() {
	            	   MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.PlanningFolderEditorPage_getPlanningFolders, error.getMessage());
	            }});
	        }
		}
		return planningFolders;
	}
	
	public void refresh() {
		refresh(false, null);
	}
	
	/**
	 * Reloads the board. With refreshPlanningFolders it also reloads highlighting, folders, the
	 * combo and this editor's open selection dialog, and finally the teams. With a monitor it runs
	 * inline and finishes the monitor; without one it runs under a busy cursor.
	 */
	public void refresh(final boolean refreshPlanningFolders, final IProgressMonitor monitor) {
        if (monitor != null) {
            monitor.beginTask(Messages.TaskBoardEditor_38, IProgressMonitor.UNKNOWN);
	    }
	    Runnable runnable = new Runnable() {
	        @Override
	        public void run() {
	            if (refreshPlanningFolders) {
	            	if (monitor != null) {
	                    monitor.subTask(Messages.TaskBoardEditor_39);
	            	}
					teamHighlightingMap.clear();
					planningFolders = null;
					getPlanningFolderMap();
					refreshPlanningFolderCombo();
	                if (openSelectionDialog != null && !openSelectionDialog.isClosed() &&
	            		openSelectionDialog.getAssociatedPart() == TaskBoardEditor.this) {
	                	getPlanningFolderSelectionDialog().setProjectPlanningFolders(projectPlanningFolders);
	                	getPlanningFolderSelectionDialog().refresh();
	                }
	            	if (monitor != null) {
	                    monitor.subTask(Messages.TaskBoardEditor_40);
	            	}
	            }
	            // Dropping the cached tasks for the selected folder makes the reload fetch it from
	            // the server. refreshArtifacts may still ask about unsaved edits and stop.
	            tasksMap.remove(selectedId);
            	if (monitor != null) {
                    monitor.subTask(Messages.TaskBoardEditor_41);
            	}
            	refreshArtifacts();
            	if (refreshPlanningFolders) {
            		refreshTeams();
            	}
	        }
	    };
	    if (monitor == null) {
	        BusyIndicator.showWhile(Display.getDefault(), runnable);	        
	    } else {
	        runnable.run();
	        monitor.done();
	    }
    }
	
	public void setArtifactComparator(ArtifactComparator artifactComparator) {
	    this.artifactComparator = artifactComparator;
	}

	/**
	 * Built once and reused until setArtifactComparator replaces it. If SORT_PREFERENCE_SET is
	 * true, nine fields are read from the keys SORT_PREFERENCE0 to SORT_PREFERENCE8; otherwise the
	 * fields 8, 1, 0, 2, 3, 4, 5, 6 and 7 are used in that order, all with false.
	 */
	public ArtifactComparator getArtifactComparator() {
		if (artifactComparator == null) {
			List<ArtifactSortField> sortFields = new ArrayList<ArtifactSortField>();
			if (store.getBoolean(SORT_PREFERENCE_SET)) {
				ArtifactSortField sortField0 = ArtifactSortField.getArtifactSortField(store.getString(SORT_PREFERENCE + 0));
				sortFields.add(sortField0);
				ArtifactSortField sortField1 = ArtifactSortField.getArtifactSortField(store.getString(SORT_PREFERENCE + 1));
				sortFields.add(sortField1);
				ArtifactSortField sortField2 = ArtifactSortField.getArtifactSortField(store.getString(SORT_PREFERENCE + 2));
				sortFields.add(sortField2);
				ArtifactSortField sortField3 = ArtifactSortField.getArtifactSortField(store.getString(SORT_PREFERENCE + 3));
				sortFields.add(sortField3);
				ArtifactSortField sortField4 = ArtifactSortField.getArtifactSortField(store.getString(SORT_PREFERENCE + 4));
				sortFields.add(sortField4);
				ArtifactSortField sortField5 = ArtifactSortField.getArtifactSortField(store.getString(SORT_PREFERENCE + 5));
				sortFields.add(sortField5);
				ArtifactSortField sortField6 = ArtifactSortField.getArtifactSortField(store.getString(SORT_PREFERENCE + 6));
				sortFields.add(sortField6);
				ArtifactSortField sortField7 = ArtifactSortField.getArtifactSortField(store.getString(SORT_PREFERENCE + 7));
				sortFields.add(sortField7);
				ArtifactSortField sortField8 = ArtifactSortField.getArtifactSortField(store.getString(SORT_PREFERENCE + 8));
				sortFields.add(sortField8);
			} else {
				ArtifactSortField rankSortField = new ArtifactSortField(8, false);
				sortFields.add(rankSortField);
				ArtifactSortField prioritySortField = new ArtifactSortField(1, false);
				sortFields.add(prioritySortField);
				ArtifactSortField idSortField = new ArtifactSortField(0, false);
				sortFields.add(idSortField);
				ArtifactSortField assignedToSortField = new ArtifactSortField(2, false);
				sortFields.add(assignedToSortField);
				ArtifactSortField statusSortField = new ArtifactSortField(3, false);
				sortFields.add(statusSortField);
				ArtifactSortField titleSortField = new ArtifactSortField(4, false);
				sortFields.add(titleSortField);
				ArtifactSortField estimatedSortField = new ArtifactSortField(5, false);
				sortFields.add(estimatedSortField);
				ArtifactSortField remainingSortField = new ArtifactSortField(6, false);
				sortFields.add(remainingSortField);
				ArtifactSortField actualSortField = new ArtifactSortField(7, false);
				sortFields.add(actualSortField);
			}
			artifactComparator = new ArtifactComparator(sortFields);
		}
		return artifactComparator;
	}
	
	public void updateTasksMap(String planningFolderId, Artifact[] artifacts) {
		tasksMap.put(planningFolderId, artifacts);
	}
	
	public void updateStoriesMap(String planningFolderId, Artifact[] artifacts) {
		storiesMap.put(planningFolderId, artifacts);
	}

	/**
	 * Returns the tasks to show for a folder, with pending edits merged, and sets storiesArtifacts
	 * to the matching stories. The server is asked only when tasksMap has no entry for the folder;
	 * otherwise the cached arrays are used.
	 */
	public Artifact[] getArtifacts(final String planningFolderId) {
		error = null;
		tasksArtifacts = tasksMap.get(planningFolderId);
		storiesArtifacts = storiesMap.get(planningFolderId);
		if (tasksArtifacts == null) {
	        SoapClient soapClient = SoapClient.getSoapClient(getPlanningFolderSite().getSourceForgeSite().getConnectionUrl(),
	            getPlanningFolderSite().getSourceForgeSite().getUserId(),
	            getPlanningFolderSite().getSourceForgeSite().getPassword(), null, null, null, false, null, getPlanningFolderSite().getSourceForgeSite().getTimeout());
			try {
				// Field definitions are fetched again for every story tracker and for the task
				// tracker, so isClosed and the edit parts see current values.
				storyFieldsMap = new HashMap<String, TrackerFieldDO[]>();
				for (TaskBoardStoryTracker storyTracker : taskBoardConfiguration.getStoryTrackers()) {
					TrackerFieldDO[] storyFields = soapClient.getConnection().getTrackerClient().getFields(storyTracker.getTrackerId());
					storyFieldsMap.put(storyTracker.getTrackerId(), storyFields);
				}
				taskFields = soapClient.getConnection().getTrackerClient().getFields(taskBoardConfiguration.getTasksTrackerId());
                Collection<Artifact> folderArtifacts = soapClient.getPlanningFolderArtifacts(planningFolderId, false);
				// Collects the ids of all story-tracker artifacts in the folder, closed ones
				// included, so the task filter below can check parents.
				List<String> storyIds = new ArrayList<String>();
				for (Artifact folderArtifact : folderArtifacts) {
			           if (taskBoardConfiguration.isStoryTracker(folderArtifact.getTrackerId())) {
			        	   storyIds.add(folderArtifact.getId());
			           }
				}
				List<Artifact> storiesArtifactsList = new ArrayList<Artifact>();
				List<Artifact> taskArtifactsList = new ArrayList<Artifact>();
				boolean showClosed = store.getBoolean("taskboardShowClosedStories");
	            for (Artifact artifact : folderArtifacts) {
	            	artifact.setExpanded(!collapsedArtifacts.contains(artifact.getId()));
	    			if (artifact.getTrackerId().equals(taskBoardConfiguration.getTasksTrackerId())) {
	                    // A task is kept only if its status is one of the board's statuses and its
	                    // parent is a story in this folder. With statuses Open and Done, a task in
	                    // Open under a story of the folder is kept, while a task in Blocked, or
	                    // one whose parent lies elsewhere, is dropped.
	                    if (statuses.contains(artifact.getStatus()) && 
	                        artifact.getParentId() != null &&
	        				storyIds.contains(artifact.getParentId())) {
	                    	taskArtifactsList.add(artifact);
	                    }
	    			} else if (taskBoardConfiguration.isStoryTracker(artifact.getTrackerId()) && (!artifact.isClosed() || showClosed)) {
	                    storiesArtifactsList.add(artifact);
	                }
	            }
	    	    storiesArtifacts = new Artifact[storiesArtifactsList.size()];
	            storiesArtifactsList.toArray(storiesArtifacts);
      			List<ArtifactSortField> storiesSortFields = new ArrayList<ArtifactSortField>();
      			storiesSortFields.add(new ArtifactSortField(8, false));
      			storiesSortFields.add(new ArtifactSortField(1, false));
      			storiesSortFields.add(new ArtifactSortField(0, false));
      			// Stories are sorted by fields 8, 1 and 0, independently of the user's task sort.
      			Arrays.sort(storiesArtifacts, new ArtifactComparator(storiesSortFields));
	            tasksArtifacts = new Artifact[taskArtifactsList.size()];
	            taskArtifactsList.toArray(tasksArtifacts);
	            // Each loaded artifact is replaced by its pending edited copy, if there is one,
	            // and indexed in allArtifacts.
	            for (int i = 0; i < tasksArtifacts.length; i++) {
	                tasksArtifacts[i] = getUpdatedArtifact(tasksArtifacts[i]);
	                allArtifacts.put(tasksArtifacts[i].getId(), tasksArtifacts[i]);
	            }
	            for (int i = 0; i < storiesArtifacts.length; i++) {
	            	storiesArtifacts[i] = getUpdatedArtifact(storiesArtifacts[i]); 
	                allArtifacts.put(storiesArtifacts[i].getId(), storiesArtifacts[i]);
	            }
	            updateTasksMap(planningFolderId, tasksArtifacts);
	            updateStoriesMap(planningFolderId, storiesArtifacts);
			} catch (RemoteException e) {
				com.galroto.desktop.Activator.handleError(e);
				error = e;
				// On a server error both arrays fall back to empty. The cache is not filled, so
				// the next call tries the server again.
				if (tasksArtifacts == null) {
					tasksArtifacts = new Artifact[0];
				}
				if (storiesArtifacts == null) {
					storiesArtifacts = new Artifact[0];
				}
			}
	        if (error != null) {
	            Display.getDefault().syncExec(new Runnable() {
		         	   public void run() {
		            	   MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.PlanningFolderEditorPage_getArtifacts, error.getMessage());
		            }});
	        }
		}
	    // Pending edits are merged separately for the story trackers and the task tracker, so only
	    // artifacts of the right kind join each list.
	    storiesArtifacts = mergePlanningFolderUpdates(storiesArtifacts, planningFolderId, storyFieldsMap.keySet());
	    Set<String> tasksSet = new HashSet<String>();
	    tasksSet.add(taskBoardConfiguration.getTasksTrackerId());
	    Artifact[] mergedArtifacts = mergePlanningFolderUpdates(tasksArtifacts, planningFolderId, tasksSet);
	    // When supports65() is true, the highlighting settings of every team used by these tasks,
	    // except "team-root", are fetched once and cached. A failed fetch is reported and does not
	    // stop the load.
	    if (soapClient.supports65()) {
	    	for (Artifact artifact : mergedArtifacts) {
	    		if (artifact.getTeamId() != null && !artifact.getTeamId().equals("team-root")) {
	    			TeamHighlightingConfiguration highlightingConfiguration = teamHighlightingMap.get(artifact.getTeamId());
	    			if (highlightingConfiguration == null) {
	    				try {
	    					highlightingConfiguration = soapClient.getTeamHighlightingConfiguration(artifact.getTeamId());
	    					teamHighlightingMap.put(artifact.getTeamId(), highlightingConfiguration);
	    				} catch (Exception e) {
	    					com.galroto.desktop.Activator.handleError(e);
	    					error = e;
	    				}
	    			}
	    		}
	    	}
	    	configureTeams();
		}
	    return mergedArtifacts;
	}
	
	/**
	 * Applies the cached highlighting to each team that has an id and a cached entry; other teams
	 * are left unchanged. teams must be loaded before this runs.
	 */
	private void configureTeams() {
		for (BoardTeam team : teams) {
			if (team.getId() != null) {
				TeamHighlightingConfiguration highlightingConfiguration = teamHighlightingMap.get(team.getId());
				if (highlightingConfiguration != null) {
					team.configure(highlightingConfiguration);
				}
			}
		}
	}
	
	public TrackerUnit[] getTrackerUnits() {
		return trackerUnits;
	}
	
	/**
	 * Returns the unit named by the current folder, or null when there is no folder, the folder
	 * names no unit, or no loaded unit has that id.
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
		if (trackerUnits != null && trackerUnits.length > 0) {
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
	
	public Artifact getArtifact(String artifactId) {
		return allArtifacts.get(artifactId);
	}

	public GraphicalViewer getViewer() {
		return getGraphicalViewer();
	}
	
	public PlanningFolderSite getPlanningFolderSite() {
		return ((PlanningFolderEditorInput) getEditorInput()).getPlanningFolderSite();
	}
	
	public List<IGalroToSite> getProjectPlanningFolders() {
		return projectPlanningFolders;
	}
	
	/**
	 * @return the currentFolder
	 */
	public PlanningFolder getCurrentFolder() {
		return currentFolder;
	}

	/**
	 * @return the selectedId
	 */
	public String getSelectedId() {
		return selectedId;
	}

	public void clearPendingUpdates() {
		updatedArtifacts = new ArrayList<Artifact>();
		deletedArtifacts = new ArrayList<Artifact>();
		setDirty(false);
	}
	
	/**
	 * Matched with equals, so a freshly loaded artifact equal to a pending one is swapped for the
	 * pending copy and local edits survive reloads.
	 */
	public Artifact getUpdatedArtifact(Artifact artifact) {
		int index = updatedArtifacts.indexOf(artifact);
		if (index != -1) {
			return updatedArtifacts.get(index);
		} else {
		    return artifact;
		}
	}

	/**
	 * @return the taskBoardConfiguration
	 */
	public TaskBoardConfiguration getTaskBoardConfiguration() {
		return taskBoardConfiguration;
	}

	/**
	 * @param taskBoardConfiguration the taskBoardConfiguration to set
	 */
	public void setTaskBoardConfiguration(
			TaskBoardConfiguration taskBoardConfiguration) {
		this.taskBoardConfiguration = taskBoardConfiguration;
	}
		
	/**
	 * Returns the artifacts that belong to the folder after local edits. The first pass keeps
	 * loaded, non-deleted artifacts whose edited folder id still matches; an empty id means
	 * artifacts with no folder. The second pass adds pending artifacts of the given trackers that
	 * now match and are not yet listed. For folder F with A and B loaded, B moved locally to G,
	 * and a new C in F, the result is A then C.
	 */
	private Artifact[] mergePlanningFolderUpdates(Artifact[] artifacts, String planningFolderId, Set<String> trackerIds) {
		List<Artifact> mergedArtifacts = new ArrayList<Artifact>();
		for (Artifact artifact : artifacts) {
			if (!deletedArtifacts.contains(artifact)) {
			    Artifact updatedArtifact = getUpdatedArtifact(artifact);
			    if (planningFolderId == null || planningFolderId.length() == 0) {
			    	if (updatedArtifact.getPlanningFolderId() == null ||
			    	    updatedArtifact.getPlanningFolderId().length() == 0) {
			    	    mergedArtifacts.add(updatedArtifact);
			    	}
			    } else if (updatedArtifact.getPlanningFolderId() != null &&
			    	       updatedArtifact.getPlanningFolderId().equals(planningFolderId)) {
				    mergedArtifacts.add(updatedArtifact);
				}
			}
		}
		for (Artifact updatedArtifact : updatedArtifacts) {
			if (!deletedArtifacts.contains(updatedArtifact) &&
				trackerIds.contains(updatedArtifact.getTrackerId())) {
			    if (planningFolderId == null || planningFolderId.length() == 0) {
			    	if ((updatedArtifact.getPlanningFolderId() == null ||
						 updatedArtifact.getPlanningFolderId().length() == 0)
						&& !mergedArtifacts.contains(updatedArtifact)) {
						    mergedArtifacts.add(updatedArtifact);
			    	}
			    } else if (updatedArtifact.getPlanningFolderId() != null &&
                           updatedArtifact.getPlanningFolderId().equals(planningFolderId) &&
						   !mergedArtifacts.contains(updatedArtifact)) {
					    mergedArtifacts.add(updatedArtifact);
			    }
			}
		}
		artifacts = new Artifact[mergedArtifacts.size()];
		mergedArtifacts.toArray(artifacts);
		return artifacts;
	}
	
	/**
	 * When supports65() is true, a task is included if the combo shows the no-team entry (index
	 * teams.size()) or the selected team's id equals the task's team id. Otherwise per-user dialog
	 * settings decide: unassigned tasks count as "None", and only a stored "false" excludes.
	 */
	public boolean isIncluded(Artifact task) {
   	    if (getSoapClient().supports65()) {
   	    	int index = teamCombo.getSelectionIndex();
   	    	if (index == teams.size()) {
   	    		return true; 
   	    	} else {
      	        return teams.get(index).getId().equals(task.getTeamId());
   	    	}
   	    } else {
   		    String included = null;
   		    String user;
   		    if (task.getAssignedTo() == null || task.getAssignedTo().equals("No user") || task.getAssignedTo().equals("nobody")) {
   			    user = "None";
   		    } else {
   			    user =  task.getAssignedTo();
   		    }
   		    try {
   			    included = Activator.getDefault().getDialogSettings().get(getClass().getSimpleName() + ".includedUsers." + getProjectId() + "." + user);
   		    } catch (Exception e) {			  
   		    }
   		    if (included != null && included.equals("false")) {
   			    return false;
   		    } else {
   			    return true;
   		    }
   	    }
	}
	
	/**
	 * Counts tasks in the status that pass isIncluded. Tasks whose parent is closed are skipped
	 * unless closed stories are shown. getStatusCount below applies the same parent rule without
	 * the team filter.
	 */
	public int getStatusIncludedCount(String status) {
		boolean showClosed = store.getBoolean("taskboardShowClosedStories");
		int count = 0;
		for (Artifact artifact : tasksArtifacts) {
			Artifact parentArtifact = null;
			if (!showClosed && artifact.getParentId() != null) {
				parentArtifact = allArtifacts.get(artifact.getParentId());
			}
			if (artifact.getStatus().equals(status) &&
				(showClosed || parentArtifact == null || !parentArtifact.isClosed()) &&
				isIncluded(artifact)) {
				count++;
			}
		}
		return count;
	}
	
	public int getStatusCount(String status) {
		boolean showClosed = store.getBoolean("taskboardShowClosedStories");
		int count = 0;
		for (Artifact artifact : tasksArtifacts) {
			Artifact parentArtifact = null;
			if (!showClosed && artifact.getParentId() != null) {
				parentArtifact = allArtifacts.get(artifact.getParentId());
			}
			if ((showClosed || parentArtifact == null || !parentArtifact.isClosed()) &&
				artifact.getStatus().equals(status)) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Records a change. An artifact not yet pending is appended as is. For one already pending,
	 * only the fields flagged dirty on the incoming copy are copied into the stored copy and
	 * flagged there too, while flex fields are always copied.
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
					updatedArtifact.setAssignedToFullName(artifact.getAssignedToFullName());
					updatedArtifact.setAssignedToDirty(true);
				}
				if (artifact.isAutosumEffortsDirty()) {
					updatedArtifact.setAutosumEfforts(artifact.isAutosumEfforts());
					updatedArtifact.setAutosumEffortsDirty(true);
				}
				if (artifact.isAutosumPointsDirty()) {
					updatedArtifact.setAutosumPoints(artifact.isAutosumPoints());
					updatedArtifact.setAutosumPointsDirty(true);
				}
				if (artifact.isCategoryDirty()) {
					updatedArtifact.setCategory(artifact.getCategory());
					updatedArtifact.setCategoryDirty(true);
				}
				if (artifact.isTeamIdDirty()) {
					updatedArtifact.setTeamId(artifact.getTeamId());
					updatedArtifact.setTeamIdDirty(true);
				}				
				if (artifact.isEstimatedEffortDirty()) {
					updatedArtifact.setEstimatedEffort(artifact.getEstimatedEffort());
					updatedArtifact.setEstimatedEffortDirty(true);
				}
				if (artifact.isParentArtifactDirty()) {
					updatedArtifact.setParentArtifact(artifact.getParentArtifact());
					updatedArtifact.setParentArtifactDirty(true);
				}
				if (artifact.isPlanningFolderIdDirty()) {
					updatedArtifact.setPlanningFolderId(artifact.getPlanningFolderId());
					updatedArtifact.setPlanningFolderIdDirty(true);
				}
				if (artifact.isPriorityDirty()) {
					updatedArtifact.setPriority(artifact.getPriority());
					updatedArtifact.setPriorityDirty(true);
				}
				if (artifact.isRemainingEffortDirty()) {
					updatedArtifact.setRemainingEffort(artifact.getRemainingEffort());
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
	 * The closed statuses are the values of the task tracker's "status" field whose value class is
	 * "Close". They are computed once from taskFields and never refreshed.
	 */
	public boolean isClosed(String status) {
		if (closedStatuses == null) {
			closedStatuses = new ArrayList<String>();
			for (TrackerFieldDO taskField : taskFields) {
				if (taskField.getName().equals("status")) {
					TrackerFieldValueDO[] values = taskField.getFieldValues();
    			    for (TrackerFieldValueDO value : values) {
    			    	if (value.getValueClass() != null && value.getValueClass().equals("Close")) {
    			    		closedStatuses.add(value.getValue());
    			    	}
    			    }
    			    break;
				}
			}
		}
		return closedStatuses.contains(status);
	}
	
	public TrackerFieldDO[] getStoryFields(String trackerId) {
		return (TrackerFieldDO[]) storyFieldsMap.get(trackerId);
	}
	
	public TrackerFieldDO[] getTaskFields() {
		return taskFields;
	}
	
	public Set<User> getUsers() {
		return users;
	}
	
	public Artifact[] getStoriesArtifacts() {
		return storiesArtifacts;
	}
	
	public List<TrackerSite> getStoriesTrackerSites() {
		return storiesTrackerSites;
	}
	
	/**
	 * The tracker id map is built once from storiesTrackerSites, or comes from the initialization
	 * data.
	 */
	public TrackerSite getStoriesTrackerSite(String trackerId) {
		if (storiesTrackerSiteMap == null) {
			storiesTrackerSiteMap = new HashMap<String, TrackerSite>();
			for (TrackerSite trackerSite : storiesTrackerSites) {
				storiesTrackerSiteMap.put(trackerSite.getTrackerId(), trackerSite);
			}
		}
		return storiesTrackerSiteMap.get(trackerId);
	}
	
	public TrackerSite getTasksTrackerSite() {
		return tasksTrackerSite;
	}
	
	public Map<String, Artifact[]> getArtifactMap() {
		return tasksMap;
	}
	
	/**
	 * With exactly one story tracker, its title names the backlog; otherwise a fixed message is
	 * used, in one form when uppercase is requested and another when not.
	 */
	public String getBacklogTitle(boolean uppercase) {
		if (storiesTrackers.size() == 1) {
			return storiesTrackers.get(0).getTitle();
		} else if (uppercase) {
		    return Messages.TaskBoardEditor_11;
		} else {
		    return Messages.TaskBoardEditor_25;	
		}
	}
	
	public Artifact[] getTasksArtifacts() {
		return tasksArtifacts;
	}
	
	/**
	 * A cancel returns the current user unchanged. An OK with no user chosen returns null, which
	 * refreshAutoAssign treats as none.
	 */
	private User promptForAutoAssignUser(User currentUser) {
		User user = currentUser;
		ILabelProvider nameLabelProvider = new LabelProvider() {
			public String getText(Object element) {
				String text;
				if (element instanceof User) {
					text = ((User) element).getFullName();
				} else {
					text = super.getText(element);
				}
				return text;
			}
		};
		UserSelectionDialog selectionDialog = new UserSelectionDialog(Display.getDefault().getActiveShell(), getUserProvider(user), nameLabelProvider);
		if (selectionDialog.open() == Dialog.OK) {
			user = null;
			Object[] choice = selectionDialog.getResult();
			if (choice.length > 0 && choice[0] instanceof User) {
				user = (User) choice[0];
			}
		}
		return user;
	}
	
	/**
	 * With no user, or the "None" user, auto-assign is unchecked, the link hidden and the
	 * unchecked state saved. Otherwise the link shows the user and the user's full name is saved
	 * for the next editor.
	 */
	private void refreshAutoAssign() {
		if (autoAssignUser == null || autoAssignUser.getFullName().equals("None")) {
			autoAssignButton.setSelection(false);
		    userLink.setVisible(false);
			settings.put(TaskBoardEditor.class.getSimpleName() + "." + projectId + ".autoAssignSelected", false);
		} else {
		    userLink.setText(autoAssignUser.getFullName());
		    userLink.setVisible(true);
			settings.put(TaskBoardEditor.class.getSimpleName() + "." + projectId + ".autoAssignUser", autoAssignUser.getFullName());			
		}
	}

	/**
	 * Handles a server error from a create or update. Errors that are not status transition
	 * violations are rethrown. Otherwise the missing field is taken from the message, a value is
	 * obtained from the cache or a prompt on the UI thread, and the write is tried again. A new
	 * violation with a different message repeats the process for the next field.
	 */
	private void checkForConstraintViolation(Exception e, Artifact artifact, ArtifactDO artifactDO, String comment, SoapClient connector) throws Exception {
		statusTransitionViolationField = null;
		attachmentFileName = null;
		attachmentContentType = null;
		attachmentFileId = null;
		String message = e.getMessage();
		if (message != null && message.endsWith("violates status transition constraints.")) {
		    // 14 is the length of "Setting field ". For "Setting field comment in folder X
		    // violates status transition constraints." the field read is "comment".
		    int index1 = message.indexOf("Setting field ");
		    if (index1 != -1) {
			    int index2 = message.indexOf(" in folder ");
			    if (index2 != -1) {
				    statusTransitionViolationField = message.substring(index1 + 14, index2);
			    }
		    }
		}
		if (statusTransitionViolationField == null) {
			throw e;
		}
		updateCanceled = false;
		submitComment = null;
	    Display.getDefault().syncExec(new Runnable() {
	        public void run() {
	            PlanningFolderStatusTransitionPage statusTransitionPage = new PlanningFolderStatusTransitionPage(artifact, artifactDO, statusTransitionViolationField, connector);
	            // A remembered answer is reused without prompting. For tracker "tr1" moving from
	            // Open to Done with the field "comment", the key is "tr1.Open.Done.comment".
	            Object value = valuesMap.get(artifact.getTrackerId() + "." + artifact.getPreviousStatus() + "." + artifact.getStatus() + "." + statusTransitionViolationField);
	            if (value != null) {
	            	statusTransitionPage.setValue(value);
	            	statusTransitionPage.setMissingValue();
	                if (statusTransitionViolationField.equals("comment")) {
	                	submitComment = value.toString();
	                }
	            } else {
		            GalroToWizard wizard = new GalroToWizard(statusTransitionPage);
		            GalroToWizardDialog dialog = new GalroToWizardDialog(Display.getDefault().getActiveShell(), wizard);
		            wizard.setParentDialog(dialog);
		            if (dialog.open() != Dialog.OK) {
		            	updateCanceled = true;
		            } else {
		            	value = statusTransitionPage.getValue();
		            	if (value != null) {
		                    if (statusTransitionViolationField.equals("comment")) {
		                    	submitComment = value.toString();
		                    } else if (statusTransitionViolationField.equals("attachment")) {
			                    attachmentContentType = statusTransitionPage.getAttachmentContentType();
			                    attachmentFileId = statusTransitionPage.getAttachmentFileId();
		                    	attachmentFileName = value.toString();
		                    }
		            	}
			            // The answer is remembered only when the user ticked the use-for-all
			            // option and gave a value.
			            if (statusTransitionPage.isUseForAll() && value != null){
			            	valuesMap.put(artifact.getTrackerId() + "." + artifact.getPreviousStatus() + "." + artifact.getStatus() + "." + statusTransitionViolationField, value);
			            }
		            }
	            }
	        }
	    });
	    // A cancel also sets saveError, so doSave reports the original error.
	    if (updateCanceled) {
	        saveError = e;
	        throw e;
	    }
	    statusTransitionViolationField = null;
	    // If no comment was collected, the comment from the save page is used for the retry.
	    if (submitComment == null) {
	    	submitComment = comment;
	    }
		try {
			if (artifact.isNew()) {
			    createdArtifact = connector.createArtifact(artifactDO);
			} else if (attachmentFileId != null && attachmentFileId.length() > 0) {
				connector.getConnection().getTrackerClient().setArtifactData(
			            artifactDO,
			            submitComment,
				        attachmentFileName,
				        attachmentContentType,
				        attachmentFileId);
				      } else {
			    connector.setArtifactData(artifactDO, submitComment);
			}
		} catch (Exception e1) {
			// Recursion continues only while each retry fails with a different transition message.
			// A repeated message, or any other error, is thrown to doSave.
			if (e1.getMessage() != null &&
				e1.getMessage().endsWith("violates status transition constraints.") &&
				!e1.getMessage().equals(e.getMessage())) {
				checkForConstraintViolation(e1, artifact, artifactDO, comment, connector);
			} else {
				throw e1;
			}
		}
	}
	
	public void setToggleShowClosedActions(Action[] toggleShowClosedActions) {
		this.toggleShowClosedActions = toggleShowClosedActions;
	}
	
	public void setOpenOnlyButtonSelected(boolean selected) {
		openOnlyButton.setSelection(selected);
	}
	
	/**
	 * Setting the editor itself as contents makes the progress edit parts rebuild and read fresh
	 * counts.
	 */
	public void refreshProgressBar() {
        progressViewer.setContents(this);
	}
	
	/**
	 * Users missing from userMap are fetched from the server and cached under the name asked for.
	 * A RemoteException returns null.
	 */
	public User getUser(String userName) {
		User user = userMap.get(userName);
		if (user == null) {
			try {
			    UserDO userDO = getSoapClient().getUser(userName);
			    user = new User(userDO.getUsername(), userDO.getFullName(), userDO.getEmail());
			    userMap.put(userName, user);
			} catch (RemoteException e) {
				// swallow
			}
		}
		return user;
	}
	
	   /**
	    * Returns the auto-assign user only while the check box is checked, even when the box is
	    * hidden.
	    */
	   public User getAutoAssignUser() {
		   if (autoAssignButton.getSelection()) {
			   return autoAssignUser;
		   }
		   return null;
	   }
	   
	   /**
	    * Choice lists are sorted by full name with NONE_USER moved to the front. The provider
	    * ignores updates to the current users.
	    */
	   public IUserProvider getUserProvider(final User currentUser) {
		      IUserProvider userProvider = new IUserProvider() {
			         public Collection findUsers(String query) {
			          try {
			             return getTrackerClient().getRepositoryData().getUsers(query);
			          } catch (Exception e) {
			        	 MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.TrackerQueryWizard_findUsers, e.getMessage());
			             return Collections.emptySet();
			          }
			       }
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
			       public List getCurrentUsers() {
			          List<User> currentUsers = new ArrayList<User>();
			          currentUsers.add(currentUser);
    		          return currentUsers;
			       }
			       public void updateCurrentUsers(Collection users) {
			       }
			       public boolean isQuery() {
			          return false;
			       }
			    };
			    return userProvider;
		   }
	   
	   /**
	    * Called for artifacts changed through a connection. Only changes on this editor's own
	    * connection count, and the work moves to the UI thread with asyncExec. Only artifacts
	    * known in allArtifacts are handled.
	    */
	   public void artifactUpdated(Connection connection, final ArtifactDO artifactDO){
		   final SoapClient connector = SoapClient.getSoapClient(getPlanningFolderSite().getConnectionUrl(), getPlanningFolderSite().getUserId(), getPlanningFolderSite().getPassword(), 
				                                                 null, null, null, false, null, getPlanningFolderSite().getSourceForgeSite().getTimeout());
		   if (connector.getConnection().equals(connection)) {
			   Display.getDefault().asyncExec(new Runnable() {
				    public void run() {
                        Artifact artifact = getArtifact(artifactDO.getId());
                        if (artifact != null) {
                        	// The artifact is also recorded in updatedArtifacts through
                        	// artifactUpdated(Artifact).
                        	artifactUpdated(artifact);
    	    			    User user = null;
    	    			    PlanningFolder planningFolder = null;
    				        if (artifactDO.getAssignedTo() != null) {
    				            user = (User) userMap.get(artifactDO.getAssignedTo());
    				        }
    	    			    // Server values are copied into the board's artifact and into every
    	    			    // cached copy in tasksMap, with the assignee shown by full name when
    	    			    // known and the folder resolved from the loaded folders.
    	    			    connector.setArtifactAttributes(artifactDO, artifact);
    	    			    if (user != null) {
    	    			        artifact.setAssignedTo(user.getFullName());
    	    			    }
    	    			    if (artifactDO.getPlanningFolderId() != null) {
    	    				    PlanningFolderSite planningFolderSite = (PlanningFolderSite) planningFolders.get(artifactDO.getPlanningFolderId());
    	    				    if (planningFolderSite != null) {
    	    				        planningFolder = planningFolderSite.getPlanningFolder();
    	    				    }
    	    			    }
    	    			    artifact.setPlanningFolder(planningFolder);
    	    			    Set<String> keys = tasksMap.keySet();
    		     	        for (String key : keys) {
    		     	        	Artifact[] planningFolderArtifacts = tasksMap.get(key);
                                for (Artifact planningFolderArtifact : planningFolderArtifacts) {
                                    if (planningFolderArtifact.getId().equals(artifactDO.getId())) {
                            	        connector.setArtifactAttributes(artifactDO, planningFolderArtifact);
                                        if (user != null) {
                        	    	        planningFolderArtifact.setAssignedTo(user.getFullName());
                               	        }
                                        planningFolderArtifact.setPlanningFolder(planningFolder);
                                        break;
                                    }
                                }
    		     	        }
                            showTaskBoard(getSelectedId(), false);
                        }
				}});
		   }
	   }
	   
	   /**
	    * Closes whichever of the four chart dialogs are open. Called when the part closes.
	    */
	   public void closeChartDialogs() {
		   if (burndownDialog != null && !burndownDialog.isClosed()) {
			   burndownDialog.close();
			}
		   if (openByPriorityDialog != null && !openByPriorityDialog.isClosed()) {
			   openByPriorityDialog.close();
			}
		   if (openVsClosedDialog != null && !openVsClosedDialog.isClosed()) {
			   openVsClosedDialog.close();
			}
		   if (capacityDialog != null && !capacityDialog.isClosed()) {
			   capacityDialog.close();
			}
	   }
	   /**
	    * Opens a chart in a browser from Utils. Type 0 is burndown, 1 open by priority, 2 open
	    * versus closed, and 3 capacity. The title is the folder title plus the chart label.
	    * Capacity with a negative value only shows a notice.
	    */
	   public void showChartExternal(int type) {
		   String title = null;
		   String path = null;
		   SourceForgeSite sourceForgeSite = ((PlanningFolderEditorInput) getEditorInput()).getPlanningFolderSite().getSourceForgeSite();
		   switch (type) {
		      case 0:
		    	 title = currentFolder.getTitle() + " " + Messages.PlanningFolderBurndownChartAction_0;
		         path = currentFolder.getBurndownPath(sourceForgeSite);
		         break;
		      case 1:
		    	 title = currentFolder.getTitle() + " " + Messages.PlanningFolderOpenByPriorityChartAction_0;
		         path = currentFolder.getOpenByPriorityPath(sourceForgeSite);
		         break;
		      case 2:
		    	 title = currentFolder.getTitle() + " " + Messages.PlanningFolderOpenVsClosedChartAction_openVsClosed;
		         path = currentFolder.getOpenVsClosedPath(sourceForgeSite);
		         break;
		      case 3:
		    	 if (currentFolder.getCapacity() < 0) {
					MessageDialog.openInformation(Display.getDefault().getActiveShell(), 
							Messages.PlanningFolderDetailsPage_5,
							Messages.PlanningFolderDetailsPage_6);
					return;
		         }
				 title = currentFolder.getTitle() + " " + Messages.PlanningFolderCapacityChartAction_0;
		         path = currentFolder.getCapacityPath(sourceForgeSite);
		         break;
		      default:
		         break;
		   }
		   URL url = null;
		   // Failures to build the URL or open the browser are reported in an error dialog titled
		   // with the chart title.
		   try {
		       url = new URL(path);
			   Utils.createBrowser(32, null, title, title).openURL(url);
		   } catch (Exception e) {
               com.galroto.desktop.Activator.handleError(e);
			   MessageDialog.openError(Display.getDefault().getActiveShell(), title, e.getMessage());
		   }
	   }
	   
	   /**
	    * Without the internal browser, the chart opens externally. Otherwise each type keeps one
	    * dialog: an open one of that type is closed and replaced. An unknown type opens nothing.
	    */
	   public void showChart(int type) {
		   if (!Utils.useInternalWebBrowser()) {
			   showChartExternal(type);
			   return;
		   }
		   SourceForgeSite sourceForgeSite = ((PlanningFolderEditorInput) getEditorInput()).getPlanningFolderSite().getSourceForgeSite();
		   PlanningFolderChartDialog dialog = null;
		   switch (type) {
		      case 0:
		    	 if (burndownDialog != null && !burndownDialog.isClosed()) {
		    		 burndownDialog.close();
		    	 }
		    	 burndownDialog = new PlanningFolderChartDialog(Display.getDefault().getActiveShell(), sourceForgeSite, currentFolder, type);
		    	 dialog = burndownDialog;
		         break;
		      case 1:
		    	 if (openByPriorityDialog != null && !openByPriorityDialog.isClosed()) {
		    		 openByPriorityDialog.close();
		    	 }
		    	 openByPriorityDialog = new PlanningFolderChartDialog(Display.getDefault().getActiveShell(), sourceForgeSite, currentFolder, type);
		    	 dialog = openByPriorityDialog;
		         break;
		      case 2:
		    	 if (openVsClosedDialog != null && !openVsClosedDialog.isClosed()) {
		    		 openVsClosedDialog.close();
		    	 }
		    	 openVsClosedDialog = new PlanningFolderChartDialog(Display.getDefault().getActiveShell(), sourceForgeSite, currentFolder, type);
		    	 dialog = openVsClosedDialog;
		         break;
		      case 3:
		    	 if (currentFolder.getCapacity() < 0) {
					MessageDialog.openInformation(Display.getDefault().getActiveShell(), 
							Messages.PlanningFolderDetailsPage_5,
							Messages.PlanningFolderDetailsPage_6);
					return;
		         }
		    	 if (capacityDialog != null && !capacityDialog.isClosed()) {
		    		 capacityDialog.close();
		    	 }
		    	 capacityDialog = new PlanningFolderChartDialog(Display.getDefault().getActiveShell(), sourceForgeSite, currentFolder, type);
		    	 dialog = capacityDialog;
		         break;
		      default:
		         break;
		   }
		   if (dialog != null) {
			   dialog.open();
		   }
	   }
	   
	   public Color getHyperlinkColor() {
		   return hyperlinkSettings.getActiveForeground();
	   }
	   
	   /**
	    * Created on first use and reused. Several methods read the soapClient field directly, so
	    * they rely on this having run.
	    */
	   public SoapClient getSoapClient() {
		   if (soapClient == null) {
			   soapClient = SoapClient.getSoapClient(getPlanningFolderSite().getSourceForgeSite().getConnectionUrl(),
		              getPlanningFolderSite().getSourceForgeSite().getUserId(),
		              getPlanningFolderSite().getSourceForgeSite().getPassword(), null, null, null, false, null, getPlanningFolderSite().getSourceForgeSite().getTimeout());
		   }
		   return soapClient;
	   }
		 
		/**
		 * Gets a tracker client for the tasks tracker's URL through a task repository of kind
		 * "galroto.tracker". A malformed URL yields null.
		 */
		private TrackerSoapClient getTrackerClient() {
			TrackerClientManager clientManager = TrackerCorePlugin.getDefault().getRepositoryConnector().getClientManager();
			TaskRepository taskRepository = new TaskRepository("galroto.tracker", tasksTrackerSite.getConnectionUrl());
			TrackerSoapClient client = null;
			try {
			    client = clientManager.getClient(taskRepository);
			} catch (MalformedURLException e) {
			    // ignore
			}
			return client;
		}

		public String getLastRefreshTime() {
			return lastRefreshTime;
		}
		
		/**
		 * True when any cached story of the current folder fails includeArtifact, which can be
		 * used to show that the filters hide backlog items.
		 */
		public boolean isStoryExcluded() {
			if (getCurrentFolder() != null) {
				Artifact[] artifacts = storiesMap.get(getCurrentFolder().getId());
				if (artifacts != null) {
					for (Artifact artifact : artifacts) {
						if (!includeArtifact(artifact)) {
							return true;
						}
					}
					return false;
				} else {
					return false;
				}
			}
			return false;
			
		}

		/**
		 * An artifact counts as on the board when it is already loaded, or when its planning
		 * folder has cached tasks or stories. Artifacts without a folder that were never loaded do
		 * not count.
		 */
		@Override
		public boolean isArtifactOnBoard(Artifact artifact) {
			if (allArtifacts != null && allArtifacts.containsKey(artifact.getId())) {
				return true;
			} else if (artifact.getPlanningFolderId() == null) {
				return false;
			} else if (tasksMap != null && tasksMap.get(artifact.getPlanningFolderId()) != null) {
				return true;
			} else if (storiesMap != null && storiesMap.get(artifact.getPlanningFolderId()) != null) {
				return true;
			} else {
				return false;
			}
	    }

	    /**
	     * Applies the search filter and then the team filter. The search is a case-insensitive
	     * substring match over id, parent id, title, description, assignee, assignee full name,
	     * group, status, category and folder; "abc" matches the title "Fix ABC login". The team
	     * filter applies only to stories.
	     */
	    public boolean includeArtifact(Artifact artifact) {
			if (search == null || search.trim().length() == 0) {
				// no search: search filter includes everything
			} else if (artifact == null) {
				// no artifact: search filter includes everything
			} else {
				boolean include = false;
				if (artifact.getId().toUpperCase().contains(search.toUpperCase())) {
					include = true;
				} else if (artifact.getParentId() != null && artifact.getParentId().toUpperCase().contains(search.toUpperCase())) {
					include = true;
				} else if (artifact.getTitle().toUpperCase().contains(search.toUpperCase())) {
					include = true;
				} else if (artifact.getDescription().toUpperCase().contains(search.toUpperCase())) {
					include = true;
				} else if (artifact.getAssignedTo() != null && artifact.getAssignedTo().toUpperCase().contains(search.toUpperCase())) {
					include = true;
				} else if (artifact.getAssignedToFullName() != null && artifact.getAssignedToFullName().toUpperCase().contains(search.toUpperCase())) {
					include = true;
				} else if (artifact.getGroup() != null && artifact.getGroup().toUpperCase().contains(search.toUpperCase())) {
					include = true;
				} else if (artifact.getStatus().toUpperCase().contains(search.toUpperCase())) {
					include = true;
				} else if (artifact.getCategory() != null && artifact.getCategory().toUpperCase().contains(search.toUpperCase())) {
					include = true;
				} else if (artifact.getPlanningFolder() != null && artifact.getPlanningFolder().toString().toUpperCase().contains(search.toUpperCase())) {
					include = true;
				}
				if (!include) {
					return false;
				}
			}
			if (artifact == null) {
				// no artifact: team filter includes everything
			} else if (teamCombo.getText().startsWith(Messages.TaskBoardEditor_noTeamFilter)) {
				// team filter is none selected: include everything
			} else if (!taskBoardConfiguration.isStoryTracker(artifact.getTrackerId())) {
				// only apply team filter to backlog items
			} else if (isIncluded(artifact)) {
				// the team filter includes the current story
			} else {
				// check to see if the team filter includes any non-excluded children
				for (Artifact updatedArtifact : updatedArtifacts) {
				    if (updatedArtifact.getParentId() != null &&
				    	updatedArtifact.getParentId().equals(artifact.getId()) &&
				    	isIncluded(updatedArtifact)) {
				    	return true;
				    }
				}
				if (artifact.hasChildren()) {
			        for (String childId : artifact.getChildrenIds()) {
	   			        Artifact child = allArtifacts.get(childId);
				        if (child != null && isIncluded(child)) {
				        	return true;
				        }
				    }
				    return false;
				} else {
					return false;
				}
			}
			return true;
		}

		/**
		 * When the board is clean and the auto-refresh preference is on, it reloads at once.
		 * Otherwise it marks the board out of date and redraws the progress bar.
		 */
		@Override
		public void needsRefresh() {
			if (!isDirty() && store.getBoolean("pref_taskboard_refresh_automatically")) {
				refreshArtifacts();
			} else {
				outOfDate = true;
				refreshProgressBar();
			}
		}

		public boolean isOutOfDate() {
			return outOfDate;
		}

		/**
		 * Busy while a save runs or a card is being dragged from the board.
		 */
		public boolean isBusy() {
			if (saving || taskBoardDragSourceListener != null && taskBoardDragSourceListener.isDragging()) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * The first call creates the job and runs it first after interval seconds. Later calls
		 * with a positive interval only change the interval, and a non-positive interval stops and
		 * drops the job.
		 */
		public void scheduleArtifactChangeNotificationJob(int interval) {
			if (artifactChangeNotificationJob == null) {
				artifactChangeNotificationJob = new ArtifactChangeNotificationJob(Messages.TaskBoardEditor_10, this, interval);
		        artifactChangeNotificationJob.setSystem(false);
	            artifactChangeNotificationJob.schedule(interval * 1000);
			} else if (interval > 0) {
				artifactChangeNotificationJob.setInterval(interval);
			} else {
				artifactChangeNotificationJob.stop();
				artifactChangeNotificationJob = null;
			}			
		}

	   /**
	    * Polling preferences start, retune or stop the job. The automation preference reapplies
	    * auto-assign. Card size preferences redraw the current model.
	    */
	   public void propertyChange(PropertyChangeEvent event) {
		   String property = event.getProperty();
		   if (property.equals("pref_taskboard_poll_for_changes") || property.equals("pref_taskboard_poll_interval")) {
			   boolean pollForChanges = store.getBoolean("pref_taskboard_poll_for_changes");
			   int interval = store.getInt("pref_taskboard_poll_interval");
			   if (pollForChanges && interval > 0) {
				   scheduleArtifactChangeNotificationJob(interval);
			   } else if (artifactChangeNotificationJob != null) {
	    			artifactChangeNotificationJob.stop();
	    			artifactChangeNotificationJob = null;
	    		}
		   } else if (property.equals("pref_taskboard_automation_assign")) {
			   configureAutoAssign();
		   } else if (property.equals("pref_taskboard_maximum_card_height") || property.equals("pref_taskboard_card_width")){
			   getGraphicalViewer().setContents(taskBoard);
		   }
		}

		public void selectPlanningFolder() {
			PlanningFolderSelectionDialog dialog = getPlanningFolderSelectionDialog();
			dialog.setShowNone(false);
			dialog.open();
	    }

		public void configureTemplates() {
			ConfigureTaskboardTemplatesWizard wizard = new ConfigureTaskboardTemplatesWizard(getProjectSite(), taskBoardConfiguration);
	        WizardDialog wizardDialog = new ClosableWizardDialog(Display.getDefault().getActiveShell(), wizard);
			wizardDialog.open();
	    }
	      
		/**
		 * On OK the new comparator replaces the cached one, and the board redraws without fetching
		 * or redrawing the progress bar.
		 */
		public void sortTasks() {
			TaskBoardSortDialog dialog = new TaskBoardSortDialog(Display.getDefault().getActiveShell(), getArtifactComparator());
			if (dialog.open() == Dialog.OK) {
				final ArtifactComparator artifactComparator = dialog.getArtifactComparator();
				setArtifactComparator(artifactComparator);
				refreshGroups(false);
			}
		}

		/**
		 * The id is found only if the artifact is loaded and has an edit part on the board.
		 * Artifacts filtered out or never loaded produce an error dialog.
		 */
		public void findArtifact() {
			TaskBoardFindArtifactDialog dialog = new TaskBoardFindArtifactDialog(Display.getDefault().getActiveShell());
			if (dialog.open() == Dialog.OK) {
				ArtifactEditPart artifactEditPart = null;
				String artifactId = dialog.getArtifact();
				Artifact artifact = getArtifact(artifactId);
				if (artifact != null) {
					artifactEditPart = (ArtifactEditPart) getViewer().getEditPartRegistry().get(artifact);
				}
				if (artifactEditPart == null) {
					MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.TaskBoardActionBarContributor_8, Messages.TaskBoardActionBarContributor_9
							+ artifactId + Messages.TaskBoardActionBarContributor_10);
				} else {
					getViewer().reveal(artifactEditPart);
					getViewer().select(artifactEditPart);
				}
			}
		}
		
		/**
		 * Runs the full refresh with a progress dialog on the UI thread and cannot be canceled;
		 * its exceptions are ignored. The board is shown again afterwards.
		 */
		public void refreshAll() {
			IRunnableWithProgress refreshJob = new IRunnableWithProgress() {
		        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		        	refresh(true, monitor);
				}				
			};
			try {
				IProgressService service = PlatformUI.getWorkbench().getProgressService();
			    service.run(false, false, refreshJob);
			} catch (Exception e) {			
			}
			showTaskBoard(getSelectedId(), false);
		}      
		
		public void openAutomationPreferences() {
	        PreferenceDialog pref = PreferencesUtil.createPreferenceDialogOn(Display.getDefault().getActiveShell(), "com.galroto.ee.preferences.taskboard.automation", null, null);
	        if (pref != null ){
	              pref.open(); 
	        }
		}			

		/**
		 * Stores the team and selects its combo entry by toString. The name saved under
		 * ".previousteam." is the team's name, or "none" when no team is given or its entry is
		 * missing.
		 */
		public void selectTeam(BoardTeam team) {
			this.team = team;
			String teamName = null;
			if (team != null) {
		        int index = teamCombo.indexOf(team.toString());
		        if (index != -1) {
		            teamCombo.setText(teamCombo.getItem(index));
		            teamName = team.toString();
		        }
			} else {
				teamCombo.setText(getNoTeamText(true));
			}
			if (teamName == null) {
				teamName = HIGHLIGHT_BY_NONE;
			}
    	    settings.put(getClass().getSimpleName() + ".previousteam." + getProjectId(), teamName);
		}

		/**
		 * Cached only when supports65() is true; older servers keep no per-team highlighting here.
		 */
		public void updateTeamHighlightingConfiguration(TeamHighlightingConfiguration teamHighlightingConfiguration) {
			if (soapClient.supports65()) {
			    teamHighlightingMap.put(teamHighlightingConfiguration.getTeamId(), teamHighlightingConfiguration);
			}
		}
		
		/**
		 * Reloads teams from the server. A failure when supports65() is true, or a missing
		 * configuration on older servers, leaves no teams. The combo is then rebuilt and the board
		 * shown again.
		 */
		public void refreshTeams() {
	    	if (getSoapClient().supports65()) {
		        try {
		        	teams = getSoapClient().getTeams(getProjectId(), false);
		        } catch (Exception e) {
	                com.galroto.desktop.Activator.handleError(e);
			    	teams = null;
		        }
		        if (teams != null) {
		            configureTeams();
		        }
	    	} else {
		        BoardTeamConfiguration teamConfiguration = getSoapClient().getBoardTeamConfiguration(getProjectId());
		        if (teamConfiguration == null) {
		    	    teams = null;
		        } else {
		            teams = teamConfiguration.getTeams();
		        }
	    	} 
	    	initializeTeamCombo();
	    	showTaskBoard(selectedId, false);
		}
		
		public List<BoardTeam> getTeams() {
			return teams;
		}
		
		public BoardTeam getTeam() {
			return team;
		}
		
		/**
		 * Lists the users shown with the no-team filter, based on includeUser: the none user
		 * first, then users sorted by user name, separated by ", ", with a prefix for the combo.
		 * If nobody is excluded, the combo gets a fixed message and other callers get null.
		 */
		private String getNoTeamText(boolean forCombo) {
			boolean userExcluded = false;
			boolean userIncluded = false;
			StringBuffer sb;
			if (forCombo) {
				sb = new StringBuffer(Messages.TaskBoardEditor_43);
			} else {
                sb = new StringBuffer();
			}
			if (includeUser(IApplicationFolderConstants.NONE_USER)) {
				sb.append(IApplicationFolderConstants.NONE_USER.getUserName());
				userIncluded = true;
			} else {
				userExcluded = true;
			}
			List<User> userList = new ArrayList<User>(users);
			Collections.sort(userList, User.USER_NAME_COMPARATOR);
			for (User user : userList) {
				if (includeUser(user)) {
					if (userIncluded) {
						sb.append(", ");
					}
					userIncluded = true;
					sb.append(user.getUserName());
				} else {
					userExcluded = true;
				}
			}
			if (userExcluded) {
				return sb.toString();
			} else if (forCombo) {
		    	if (getSoapClient().supports65()) {
					return Messages.TaskBoardEditor_37;
		    	} else {
					return Messages.TaskBoardEditor_31;
		    	} 
			} else {
				return null;
			}
		}

		/**
		 * Users without a stored setting are included. A stored value counts as true only if
		 * Boolean.valueOf reads it so, which means "true" in any case.
		 */
		private boolean includeUser(User user) {
			boolean includeUser = true;
		    String include = null;
		    try {
			    include = settings.get(getClass().getSimpleName() + ".none.includedUsers." + getProjectId() + "." + user.getFullName());
		    } catch (Exception e) {			  
		    }
		    if (include != null) {
		    	includeUser = (Boolean) Boolean.valueOf(include);
		    }
		    return includeUser;
		}
		
		/**
		 * The tasks handed to report actions: the cached tasks of the current folder that pass the
		 * team filter. The search filter is not applied here.
		 */
		private Artifact[] getVisibleTasks() {
		    List<Artifact> visibleTaskList = new ArrayList<Artifact>();
		    if (getCurrentFolder() != null) {
			    Artifact[] artifacts = tasksMap.get(getCurrentFolder().getId());
			    if (artifacts != null) {
				    for (Artifact artifact : artifacts) {
					    if (isIncluded(artifact)) {
						    visibleTaskList.add(artifact);
					    }
				    }
			    }
		    }
		    Artifact[] visibleTasks = new Artifact[visibleTaskList.size()];
		    visibleTaskList.toArray(visibleTasks);
		    return visibleTasks;
		}
		
		/**
		 * Falls back to "none" when nothing is saved, or when "team" is saved while supports65()
		 * is false.
		 */
		public String getHighlightBy() {
			String highlightBy = settings.get(PREVIOUS_HIGHLIGHT_BY);
			if (highlightBy == null || highlightBy.equals(HIGHLIGHT_BY_TEAM) && !soapClient.supports65()) {
				highlightBy = HIGHLIGHT_BY_NONE;
			}
			return highlightBy;
		}

		/**
		 * Opens the highlight dialog and, unless assignee highlighting is already chosen, asks
		 * whether to switch to it. A yes saves the choice and redraws.
		 */
		private void setAssigneeHighlighting() {
       		getHighlightTasksDialog().open();
		    if (!getHighlightBy().equals(HIGHLIGHT_BY_ASSIGNEE)) {
		        if (MessageDialog.openQuestion(Display.getDefault().getActiveShell(), Messages.PlanningBoardEditor_81, Messages.PlanningBoardEditor_82)) {
			        settings.put(PREVIOUS_HIGHLIGHT_BY, HIGHLIGHT_BY_ASSIGNEE);
       		        showTaskBoard(selectedId, false);
		        }
		    }
		}
		
		/**
		 * Drop-down toolbar action. Clicking the button opens assignee highlighting, while the
		 * menu offers check items for the highlight modes and a settings entry.
		 */
		public class HighlightAction extends Action implements IMenuCreator {
			
			private Menu menu;

			public HighlightAction() {
				setText(Messages.KanbanBoardEditor_12);
			    setImageDescriptor(Activator.getDefault().getImageDescriptor("highlightTasks.png"));
				setMenuCreator(this);
			}
		    		
			public Menu getMenu(Menu parent) {
				return null;
			}
			
			public void run() {
				setAssigneeHighlighting();
			}
			
			public void dispose() {
				if (menu != null) {
					menu.dispose();
					menu = null;
				}
			}
			
			/**
			 * The menu is rebuilt on each request and the previous one disposed. Each check item
			 * shows the saved mode; checking an item saves its mode, unchecking saves "none", and
			 * the board redraws. The team item appears only when supports65() is true.
			 */
			public Menu getMenu(Control parent) {

				String highlightBy = getHighlightBy();

				if (menu != null) {
					menu.dispose();
				}
				menu = new Menu(parent);
				
				Action assigneeAction = new Action (Messages.KanbanBoardEditor_13, IAction.AS_CHECK_BOX) {
		            public void run() {
			            if (isChecked()) {
				            settings.put(PREVIOUS_HIGHLIGHT_BY, HIGHLIGHT_BY_ASSIGNEE);
			            } else {
				            settings.put(PREVIOUS_HIGHLIGHT_BY, HIGHLIGHT_BY_NONE);
			            }
  	    	            showTaskBoard(selectedId, false);
			        }
		        };
		        assigneeAction.setChecked(highlightBy.equals(HIGHLIGHT_BY_ASSIGNEE));
				addActionToMenu(menu, assigneeAction);
				
		        Action priorityAction = new Action (Messages.KanbanBoardEditor_15, IAction.AS_CHECK_BOX) {
		            public void run() {
			            if (isChecked()) {
				            settings.put(PREVIOUS_HIGHLIGHT_BY, HIGHLIGHT_BY_PRIORITY);
			            } else {
				            settings.put(PREVIOUS_HIGHLIGHT_BY, HIGHLIGHT_BY_NONE);
			            }
  	    	            showTaskBoard(selectedId, false);
			        }
		        };
		        priorityAction.setChecked(highlightBy.equals(HIGHLIGHT_BY_PRIORITY));
		        addActionToMenu(menu, priorityAction);
				
				if (soapClient.supports65()) {
			        Action teamAction = new Action (Messages.KanbanBoardEditor_16, IAction.AS_CHECK_BOX) {
			            public void run() {
				            if (isChecked()) {
					            settings.put(PREVIOUS_HIGHLIGHT_BY, HIGHLIGHT_BY_TEAM);
				            } else {
					            settings.put(PREVIOUS_HIGHLIGHT_BY, HIGHLIGHT_BY_NONE);
				            }
      	    	            showTaskBoard(selectedId, false);
				        }
			        };
			        teamAction.setChecked(highlightBy.equals(HIGHLIGHT_BY_TEAM));
			        addActionToMenu(menu, teamAction);
				}
			
	            new Separator().fill(menu, -1);
				
				Action settingsAction = new Action(Messages.KanbanBoardEditor_17) {
		            public void run() {
		          		setAssigneeHighlighting();
				    }
				};
		        addActionToMenu(menu, settingsAction);			
				
				return menu;
			}
			
		    private void addActionToMenu(Menu parent, Action action) {
			    ActionContributionItem item = new ActionContributionItem(action);
			    item.fill(parent, -1);
		    }

		}

		/**
		 * Drop-down chart menu. Four entries call showChart with types 0 to 3, followed by the
		 * report actions of every registered provider.
		 */
		public class ChartsAction extends Action implements IMenuCreator {

		      private Menu menu;

		      public ChartsAction() {
		         setText(Messages.TaskBoardEditor_32);
		         setImageDescriptor(Activator.getDefault().getImageDescriptor("barcharticon.gif"));
		         setMenuCreator(this);
		      }

		      public void dispose() {
		         if (menu != null) {
		            menu.dispose();
		            menu = null;
		         }
		      }

		      public Menu getMenu(Control parent) {
		         if (menu != null) {
		            menu.dispose();
		         }

		         menu = new Menu(parent);

			     Action burndownAction = new Action() {
	              public void run() {
	                 showChart(0);
	              }
	           };
	           burndownAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("burndown.gif"));
	           burndownAction.setText(Messages.TaskBoardEditor_33);
	           addActionToMenu(menu, burndownAction);

		       Action openByPriorityAction = new Action() {
	              public void run() {
	                 showChart(1);
	              }
	           };
	           openByPriorityAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("barcharticon.gif"));
	           openByPriorityAction.setText(Messages.TaskBoardEditor_34);
	           addActionToMenu(menu, openByPriorityAction);

	           Action openVsClosedAction = new Action() {
	              public void run() {
	                 showChart(2);
	              }
	           };
	           openVsClosedAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("piecharticon.gif"));
	           openVsClosedAction.setText(Messages.TaskBoardEditor_35);
	           addActionToMenu(menu, openVsClosedAction);

	           Action capacityAction = new Action() {
	              public void run() {
	                 showChart(3);
	              }
	           };
	           capacityAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("capacity.gif"));
	           capacityAction.setText(Messages.TaskBoardEditor_36);
	           addActionToMenu(menu, capacityAction);

			   try {
	               for (IArtifactReportActionProvider artifactReportActionProvider : Activator.getDefault().getArtifactReportActionProviders()) {
					   for (ArtifactReportAction artifactReportAction : artifactReportActionProvider.getPlanningFolderReportActions(0,
							                                                                                                        getSoapClient().getConnection())) {
                           final ArtifactReportAction action = artifactReportAction;
			   	           // Each report runs on the visible tasks, titled with the folder title
			   	           // plus the team name, or the no-team user list when one exists.
			   	           Action reportActionWrapper = new Action() {
						      public void run() {
  						         action.setArtifacts(getVisibleTasks());
  						         String subtitle;
  						         if (team != null) {
  						        	 subtitle = team.getName();
  						         } else {
  						        	 subtitle = getNoTeamText(false);
  						         }
  						         if (subtitle == null) {
						        	 action.setTitle(getCurrentFolder().getTitle());
  						         } else {
							    	 action.setTitle(getCurrentFolder().getTitle() + " - " + subtitle);
	  						     }
							     action.run();
						      }
	        	           };
	        	           reportActionWrapper.setImageDescriptor(action.getImageDescriptor());
	        	           reportActionWrapper.setText(action.getText());
	                       addActionToMenu(menu, reportActionWrapper);	        	   
					   }
				   }
			   } catch (CoreException  e) {
                   com.galroto.desktop.Activator.handleError(e);
			   }
		         return menu;
		      }

		      public Menu getMenu(Menu parent) {
		         return null;
		      }
		      private void addActionToMenu(Menu parent, Action action) {
		         ActionContributionItem item = new ActionContributionItem(action);
		         item.fill(parent, -1);
		      }
		   }

		/**
		 * Team events from other projects are ignored; only changes in this editor's project
		 * reload the team list.
		 */
		@Override
		public void teamCreated(PlanningBoardTeam team) {
			if (team.getTeam().getProjectId().equals(getProjectId())) {
				refreshTeamList();
			}
		}

		@Override
		public void teamUpdated(PlanningBoardTeam team) {
			if (team.getTeam().getProjectId().equals(getProjectId())) {
				refreshTeamList();
			}
		}

		@Override
		public void teamsDeleted(List<PlanningBoardTeam> teams) {
			for (PlanningBoardTeam team : teams) {
				if (team.getTeam().getProjectId().equals(getProjectId())) {
					refreshTeamList();
					break;
				}
			}
		}

		/**
		 * A null team also triggers a reload.
		 */
		@Override
		public void childTeamsReordered(PlanningBoardTeam team) {
			if (team == null || team.getTeam().getProjectId().equals(getProjectId())) {
			    refreshTeamList();
			}
		}

		@Override
		public void refreshAllTeams() {
		    refreshTeamList();	
		}
		
		public int getCardWidth() {
			return Activator.getDefault().getPreferenceStore().getInt("pref_taskboard_card_width");
		}
		
	    /**
	     * When supports65() is true, reloads teams under a busy cursor, and a failure leaves an
	     * empty list. Older servers keep the current list. The combo and board are then rebuilt
	     * either way.
	     */
	    private void refreshTeamList() {
	      	   BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
	  		   public void run() {
	  	    	   if (soapClient.supports65()) {
	  	 	          try {
	  		        	teams = soapClient.getTeams(getPlanningFolderSite().getProjectId(), false);
	  		          } catch (Exception e) {
	  	                 com.galroto.desktop.Activator.handleError(e);
	  		             teams = new ArrayList<BoardTeam>();
	  		          }
	  	    	   }
	  	       }
	  	      });
	      	   initializeTeamCombo();
	      	   getGraphicalViewer().setContents(taskBoard);
	       }

}
