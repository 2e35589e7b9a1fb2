/*
 * Loads, in one blocking pass over a SOAP client, everything a task board needs for one project:
 * tracker units, the planning folder tree, users, teams, trackers and their fields, and the
 * stories and tasks of one planning folder. initialize fills the fields stage by stage and reports
 * each stage to the progress monitor. It returns false as soon as the monitor is cancelled, so
 * after a false return only the earlier stages are filled. Any exception is shown in an error
 * dialog and also yields false. The getters hand the collected objects directly to callers.
 */
package com.galroto.ee.taskboard;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.TrackerSite;
import com.galroto.ee.core.model.BoardTeam;
import com.galroto.ee.core.model.BoardTeamConfiguration;
import com.galroto.ee.core.model.TeamHighlightingConfiguration;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.model.PlanningFolder;
import com.galroto.ee.tracker.core.common.model.Tracker;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.tracker.TrackerFieldDO;
import com.galroto.teamforge.api.tracker.TrackerUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;

/**
 * Instances are not reset as a whole: initialize recreates the folder collections, but tasksMap,
 * storiesMap, allArtifacts and teamHighlightingMap are created once with the object and keep
 * entries from earlier calls.
 */
public class TaskBoardInitializationData {

	private List<BoardTeam> teams;
	private List<IGalroToSite> projectPlanningFolders;
	/**
	 * Every planning folder of the project, keyed by planning folder id; it is filled in the first
	 * pass so that the second pass and the last-selection lookup can resolve ids.
	 */
	private Map<String, PlanningFolderSite> planningFolders;
	private List<PlanningFolder> rootPlanningFolders;
	/**
	 * Non-root folders grouped under their parent folder id, each list in the order the server
	 * returned them.
	 */
	private Map<String, List<PlanningFolder>> childMap;
	private Set<User> users;
	/**
	 * Each user is stored twice, under full name and under user name, so the stored auto-assign
	 * name can be either; when two users share a key, the one iterated later wins.
	 */
	private Map<String, User> userMap;
	private Set<IGalroToSite> trackers;
	private TrackerSite tasksTrackerSite;
	private List<TrackerSite> storiesTrackerSites;
	private List<Tracker> storiesTrackers;
	private Map<String, TrackerSite> storiesTrackerSiteMap;
	/**
	 * Field definitions keyed by story tracker id, one entry per configured story tracker.
	 */
	private Map<String, TrackerFieldDO[]> storyFieldsMap;
	private TrackerFieldDO[] taskFields;
	/**
	 * tasksMap and storiesMap are keyed by planning folder id; each successful initialize adds one
	 * entry, for the folder it loaded.
	 */
	private Map<String, Artifact[]> tasksMap = new HashMap<String, Artifact[]>();
	private Map<String, Artifact[]> storiesMap = new HashMap<String, Artifact[]>();
	/**
	 * Tasks that passed the filter in initialize, plus every story of the loaded folder whether
	 * closed or not, keyed by artifact id.
	 */
	private Map<String, Artifact> allArtifacts = new HashMap<String, Artifact>();
	/**
	 * Cache of highlighting configuration per team id, so each team is fetched at most once per
	 * instance.
	 */
	private Map<String, TeamHighlightingConfiguration> teamHighlightingMap = new HashMap<String, TeamHighlightingConfiguration>();
	private TrackerUnit[] trackerUnits;
	private User autoAssignUser;
	
	/**
	 * Returns true only when every stage ran. When planningFolderSelected is true, artifacts are
	 * loaded for the selected site's folder; otherwise the last folder remembered in dialog
	 * settings is used. The selected site also supplies the connection URL, credentials, timeout
	 * and project id used by every request.
	 */
	public boolean initialize(final boolean planningFolderSelected,
			final PlanningFolderSite selectedPlanningFolderSite,
			final TaskBoardConfiguration taskBoardConfiguration,
			final IProgressMonitor monitor) {
		// Recreated on each call so the folder tree reflects only this load.
		rootPlanningFolders = new ArrayList<PlanningFolder>();
		childMap = new HashMap<String, List<PlanningFolder>>();
		planningFolders = new HashMap<String, PlanningFolderSite>();
		IDialogSettings settings = Activator.getDefault().getDialogSettings();
		// One client, built from the selected site's connection details, serves every request
		// below.
		SoapClient soapClient = SoapClient.getSoapClient(selectedPlanningFolderSite.getSourceForgeSite().getConnectionUrl(),
				selectedPlanningFolderSite.getSourceForgeSite().getUserId(),
				selectedPlanningFolderSite.getSourceForgeSite().getPassword(),
				null,
				null,
				null,
				false,
				null,
				selectedPlanningFolderSite.getSourceForgeSite().getTimeout());
		
		try {
			monitor.subTask(Messages.PlanningBoardEditor_131);
			trackerUnits = soapClient.getUnitsByProject(selectedPlanningFolderSite.getProjectId());

			// Each cancellation check returns false at once and leaves the fields of later stages
			// as they were.
			if (monitor.isCanceled()) {
				return false;
			}
			
			monitor.subTask(Messages.TaskBoardEditor_16);
			projectPlanningFolders = soapClient.getPlanningFolders(selectedPlanningFolderSite.getProjectId(),
					true, false, selectedPlanningFolderSite.getProjectId());

			// The first pass registers every folder before any parent lookup, because a child may
			// be listed before its parent. Folders whose parent id starts with "PlanningApp" are
			// roots; all others go into childMap under their parent id.
			for (IGalroToSite site : projectPlanningFolders) {
				PlanningFolderSite planningFolderSite = (PlanningFolderSite)site;
				planningFolders.put(planningFolderSite.getPlanningFolderId(), planningFolderSite);
				if (planningFolderSite.getPlanningFolder().getParentFolderId().startsWith("PlanningApp")) {
					rootPlanningFolders.add(planningFolderSite.getPlanningFolder());
				}else {
					List<PlanningFolder> childList = childMap.get(planningFolderSite.getPlanningFolder().getParentFolderId());
					if (childList == null) {
						childList = new ArrayList<PlanningFolder>();
						childMap.put(planningFolderSite.getPlanningFolder().getParentFolderId(), childList);
					}
					childList.add(planningFolderSite.getPlanningFolder());
				}
			}

			// The second pass links each folder to its parent object. A parent id starting with
			// "plan" that is not in the map links to null instead of failing.
			for (IGalroToSite site : projectPlanningFolders) {
				PlanningFolderSite planningFolderSite = (PlanningFolderSite)site;
				PlanningFolder planningFolder = planningFolderSite.getPlanningFolder();;
				if (planningFolder.getParentFolderId() != null && planningFolder.getParentFolderId().startsWith("plan")) {
					PlanningFolder parentFolder = null;
					PlanningFolderSite parent = planningFolders.get(planningFolder.getParentFolderId());
					if (parent != null) {
						parentFolder = parent.getPlanningFolder();
					}
					planningFolder.setParentPlanningFolder(parentFolder);
				}
			}

			if (monitor.isCanceled()) {
				return false;
			}

			monitor.subTask(Messages.PlanningBoardEditor_143);
			users = soapClient.getAllUsersForProject(selectedPlanningFolderSite.getProjectId());
			userMap = new HashMap<String, User>();
			// For a user with full name F and user name u, both F and u map to the same User
			// object.
			for (User user : users) {
				userMap.put(user.getFullName(), user);
				userMap.put(user.getUserName(), user);				
			}
			
			monitor.subTask(Messages.TaskBoardInitializationData_4);
			// When supports65 is true, teams come straight from getTeams. Otherwise they come from
			// the board team configuration, and a null configuration leaves teams unset.
			if (soapClient.supports65()) {
				teams = soapClient.getTeams(selectedPlanningFolderSite.getProjectId(), false);						
			} else {
				BoardTeamConfiguration teamConfiguration = soapClient.getBoardTeamConfiguration(selectedPlanningFolderSite.getProjectId());
				if (teamConfiguration != null) {
					teams = teamConfiguration.getTeams();	
				}
			}
			
			if (monitor.isCanceled()) {
				return false;
			}
						
			// The auto-assign choice is stored per project id. A missing key or the value "None"
			// leaves autoAssignUser unchanged, and a name not found in userMap sets it to null.
			String autoAssignName = settings.get("TaskBoardEditor." + selectedPlanningFolderSite.getProjectId() + ".autoAssignUser");
			if ((autoAssignName != null) && !autoAssignName.equals("None")) {
				autoAssignUser = userMap.get(autoAssignName);
			}
			
			if (monitor.isCanceled()) {
				return false;
			}

			monitor.subTask(Messages.TaskBoardInitializationData_0);
			storiesTrackers = new ArrayList<Tracker>();
			storiesTrackerSites = new ArrayList<TrackerSite>();
			trackers = soapClient.getProjectTrackers(selectedPlanningFolderSite.getProjectId());
			// Only TrackerSite entries are used, and each gets the selected site as parent. The
			// tasks tracker is matched first, so a tracker id configured as both tasks tracker and
			// story tracker counts only as the tasks tracker.
			for (IGalroToSite site : trackers) {
				if (site instanceof TrackerSite) {
					TrackerSite trackerSite = (TrackerSite) site;
					trackerSite.setParent(selectedPlanningFolderSite);
					if (trackerSite.getTracker().getId().equals(taskBoardConfiguration.getTasksTrackerId())) {
						this.tasksTrackerSite = trackerSite;
					} else if (taskBoardConfiguration.isStoryTracker(trackerSite.getTracker().getId())) {
						storiesTrackers.add(trackerSite.getTracker());
						storiesTrackerSites.add(trackerSite);
					}
				}
			}
			
			if (monitor.isCanceled()) {
				return false;
			}

			monitor.subTask(Messages.TaskBoardInitializationData_1);
			storyFieldsMap = new HashMap<String, TrackerFieldDO[]>();
			// Makes one field request per configured story tracker and checks for cancellation
			// after each, so a long list can be stopped midway.
			for (TaskBoardStoryTracker storyTracker : taskBoardConfiguration.getStoryTrackers()) {
				TrackerFieldDO[] storyFields = soapClient.getConnection().getTrackerClient().getFields(storyTracker.getTrackerId());		
				storyFieldsMap.put(storyTracker.getTrackerId(), storyFields);
				if (monitor.isCanceled()) {
					return false;
				}
			}

			monitor.subTask(Messages.TaskBoardInitializationData_2);
			taskFields = soapClient.getConnection().getTrackerClient().getFields(taskBoardConfiguration.getTasksTrackerId());		
			if (monitor.isCanceled()) {
				return false;
			}

			// The folder is the caller's folder if one was selected. Otherwise it is the last
			// selection remembered for this connection URL and project, if that folder still
			// exists. Failing both, it is the first root folder. With no root folders, get(0)
			// throws, and the catch turns that into an error dialog and false.
			String planningFolderId = null;
			if (!planningFolderSelected) {
				String lastSelection = settings.get("PlanningFolderEditor." + selectedPlanningFolderSite.getSourceForgeSite().getConnectionUrl() + "." + selectedPlanningFolderSite.getProjectId());
				if (lastSelection != null) {
					PlanningFolderSite lastSite = planningFolders.get(lastSelection);
					if (lastSite != null) {
						planningFolderId = lastSite.getPlanningFolderId();
					} else {
						planningFolderId = rootPlanningFolders.get(0).getId();
					}
				} else {
					planningFolderId = rootPlanningFolders.get(0).getId();
				}
			} else {
				planningFolderId = selectedPlanningFolderSite.getPlanningFolderId();
			}

			if (planningFolderId != null) {
				monitor.subTask(Messages.TaskBoardInitializationData_3);
				Collection<Artifact> folderArtifacts = soapClient.getPlanningFolderArtifacts(planningFolderId, false);
				if (monitor.isCanceled()) {
					return false;
				}

				// Collects the ids of every story in the folder, closed ones included, so tasks of
				// a hidden closed story still pass the parent check below.
				List<String> storyIds = new ArrayList<String>();
				for (Artifact folderArtifact : folderArtifacts) {
					if (taskBoardConfiguration.isStoryTracker(folderArtifact.getTrackerId())) {
						storyIds.add(folderArtifact.getId());
					}
				}
				
				List<Artifact> storiesArtifactsList = new ArrayList<Artifact>();
				List<Artifact> taskArtifactsList = new ArrayList<Artifact>();
				IPreferenceStore store = Activator.getDefault().getPreferenceStore();
				// When this preference is off, closed stories are left off the board but are still
				// recorded in allArtifacts.
				boolean showClosed = store.getBoolean("taskboardShowClosedStories");				
				List<String> statuses = new ArrayList<String>();
				for (String status : taskBoardConfiguration.getTasksStatuses()) {
					statuses.add(status);
				}
				// A task is kept only if its status is one of the configured task statuses and its
				// parent is a story in this folder; for example, a task whose parent story lies in
				// another folder is dropped. Artifacts of any other tracker are ignored.
				for (Artifact artifact : folderArtifacts) {
					if (artifact.getTrackerId().equals(taskBoardConfiguration.getTasksTrackerId())) {
						if (statuses.contains(artifact.getStatus()) && artifact.getParentId() != null && storyIds.contains(artifact.getParentId())) {
							taskArtifactsList.add(artifact);
							allArtifacts.put(artifact.getId(), artifact);
						}
					} else if (taskBoardConfiguration.isStoryTracker(artifact.getTrackerId())) {
						if (!artifact.isClosed() || showClosed) {
							artifact.setExpanded(true);							
							storiesArtifactsList.add(artifact);
						}
						allArtifacts.put(artifact.getId(), artifact);
					}
				}
				
				Artifact storiesArtifacts[] = new Artifact[storiesArtifactsList.size()];
				storiesArtifactsList.toArray(storiesArtifacts);

				// Stories are sorted with ArtifactComparator over three sort fields given in this
				// order. Tasks are not sorted and keep the order in which the folder's artifacts
				// were returned.
				List<ArtifactSortField> storiesSortFields = new ArrayList<ArtifactSortField>();
				storiesSortFields.add(new ArtifactSortField(8, false));
				storiesSortFields.add(new ArtifactSortField(1, false));
				storiesSortFields.add(new ArtifactSortField(0, false));
				Arrays.sort(storiesArtifacts, new ArtifactComparator(storiesSortFields));

				Artifact tasksArtifacts[] = new Artifact[taskArtifactsList.size()];
				taskArtifactsList.toArray(tasksArtifacts);

				// Both arrays are stored under the loaded folder id, replacing the arrays from an
				// earlier load of the same folder.
				tasksMap.put(planningFolderId, tasksArtifacts);
				storiesMap.put(planningFolderId, storiesArtifacts);

				if (soapClient.supports65()) {
					monitor.subTask(Messages.KanbanBoardInitializationData_2);				
					// Fetches highlighting only for team ids not yet cached, skipping "team-root"
					// and artifacts without a team. For example, five artifacts spread over two
					// uncached teams cause two requests.
					for (Artifact artifact : allArtifacts.values()) {
						if (artifact.getTeamId() != null) {
							if (!artifact.getTeamId().equals("team-root")) {
								TeamHighlightingConfiguration highlightingConfiguration = teamHighlightingMap.get(artifact.getTeamId());
								if (highlightingConfiguration == null) {
									highlightingConfiguration = soapClient.getTeamHighlightingConfiguration(artifact.getTeamId());
									teamHighlightingMap.put(artifact.getTeamId(), highlightingConfiguration);
								}
							}
						}
					}
					
					// Only teams whose id is already in the cache, from this call or an earlier
					// one, are configured; other teams stay as loaded.
					for (BoardTeam team : teams) {
						if (team.getId() != null) {
							TeamHighlightingConfiguration highlightingConfiguration = teamHighlightingMap.get(team.getId());
							if (highlightingConfiguration != null) {
								team.configure(highlightingConfiguration);
							}
						}
					}
				}
			}				
		} catch (Exception e) {
			// On any failure, users becomes an empty set so getUsers still returns a set. The
			// exception message is then shown in a dialog through syncExec on the display thread,
			// which blocks until the dialog closes.
			com.galroto.desktop.Activator.handleError(e);
			users = new HashSet<User>();
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openError(
							Display.getDefault().getActiveShell(),
							Messages.PlanningFolderEditorPage_getPlanningFolders,
							e.getMessage());				
				}
			});
			return false;			
		}
		return true;
	}
	
	/**
	 * @return the team highlighting configurations, keyed by team id
	 */
	public Map<String, TeamHighlightingConfiguration> getTeamHighlightingMap() {
		return teamHighlightingMap;
	}

	public List<IGalroToSite> getProjectPlanningFolders() {
		return projectPlanningFolders;
	}

	public void setProjectPlanningFolders(
			List<IGalroToSite> projectPlanningFolders) {
		this.projectPlanningFolders = projectPlanningFolders;
	}

	public Map<String, PlanningFolderSite> getPlanningFolders() {
		return planningFolders;
	}

	public void setPlanningFolders(Map<String, PlanningFolderSite> planningFolders) {
		this.planningFolders = planningFolders;
	}

	public List<PlanningFolder> getRootPlanningFolders() {
		return rootPlanningFolders;
	}

	public void setRootPlanningFolders(List<PlanningFolder> rootPlanningFolders) {
		this.rootPlanningFolders = rootPlanningFolders;
	}

	public Map<String, List<PlanningFolder>> getChildMap() {
		return childMap;
	}

	public void setChildMap(Map<String, List<PlanningFolder>> childMap) {
		this.childMap = childMap;
	}

	public Set<User> getUsers() {
		return users;
	}

	/**
	 * Null when teams were never set, for example when the server gave no board team
	 * configuration.
	 */
	public List<BoardTeam> getTeams() {
		return teams;
	}

	public void setUsers(Set<User> users) {
		this.users = users;
	}

	public Map<String, User> getUserMap() {
		return userMap;
	}

	public void setUserMap(Map<String, User> userMap) {
		this.userMap = userMap;
	}

	public Set<IGalroToSite> getTrackers() {
		return trackers;
	}

	public void setTrackers(Set<IGalroToSite> trackers) {
		this.trackers = trackers;
	}

	public TrackerSite getTasksTrackerSite() {
		return tasksTrackerSite;
	}

	public void setTasksTrackerSite(TrackerSite tasksTrackerSite) {
		this.tasksTrackerSite = tasksTrackerSite;
	}

	public List<TrackerSite> getStoriesTrackerSites() {
		return storiesTrackerSites;
	}

	public void setStoriesTrackerSites(List<TrackerSite> storiesTrackerSites) {
		this.storiesTrackerSites = storiesTrackerSites;
	}

	public List<Tracker> getStoriesTrackers() {
		return storiesTrackers;
	}

	public void setStoriesTrackers(List<Tracker> storiesTrackers) {
		this.storiesTrackers = storiesTrackers;
	}

	public Map<String, TrackerSite> getStoriesTrackerSiteMap() {
		return storiesTrackerSiteMap;
	}

	public void setStoriesTrackerSiteMap(Map<String, TrackerSite> storiesTrackerSiteMap) {
		this.storiesTrackerSiteMap = storiesTrackerSiteMap;
	}

	public Map<String, TrackerFieldDO[]> getStoryFieldsMap() {
		return storyFieldsMap;
	}

	public void setStoryFieldsMap(Map<String, TrackerFieldDO[]> storyFieldsMap) {
		this.storyFieldsMap = storyFieldsMap;
	}

	public TrackerFieldDO[] getTaskFields() {
		return taskFields;
	}

	public void setTaskFields(TrackerFieldDO[] taskFields) {
		this.taskFields = taskFields;
	}

	/**
	 * Tasks per planning folder id, holding only those that passed the status and parent-story
	 * filter.
	 */
	public Map<String, Artifact[]> getTasksMap() {
		return tasksMap;
	}

	public void setTasksMap(Map<String, Artifact[]> tasksMap) {
		this.tasksMap = tasksMap;
	}

	/**
	 * Sorted stories per planning folder id; closed stories appear only when the show-closed
	 * preference was on at load time.
	 */
	public Map<String, Artifact[]> getStoriesMap() {
		return storiesMap;
	}

	public void setStoriesMap(Map<String, Artifact[]> storiesMap) {
		this.storiesMap = storiesMap;
	}

	public TrackerUnit[] getTrackerUnits() {
		return trackerUnits;
	}

	public void setTrackerUnits(TrackerUnit[] trackerUnits) {
		this.trackerUnits = trackerUnits;
	}

	/**
	 * Null when the stored name matched no project user; it stays unchanged when the setting is
	 * missing or "None".
	 */
	public User getAutoAssignUser() {
		return autoAssignUser;
	}

	public void setAutoAssignUser(User autoAssignUser) {
		this.autoAssignUser = autoAssignUser;
	}

	/**
	 * Has no setter: the map is created with the instance and only grows across initialize calls.
	 */
	public Map<String, Artifact> getAllArtifacts() {
		return allArtifacts;
	}
}
