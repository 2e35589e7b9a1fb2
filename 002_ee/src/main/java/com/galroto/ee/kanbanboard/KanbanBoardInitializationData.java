/*
 * Loads everything a Kanban board needs for one project in a single blocking pass over a SOAP
 * client. It fetches tracker units, planning folders (split into a root list and a
 * parent-to-children map), project users, teams, the trackers the board configuration accepts with
 * their fields and workflow transitions, and the artifacts of one chosen planning folder.
 * initialize must run before the getters; until then, every field except the three maps created at
 * declaration is null. Each stage names a sub task on the progress monitor and checks for
 * cancellation, and any caught exception also makes initialize return false.
 */
package com.galroto.ee.kanbanboard;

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
import com.galroto.teamforge.api.tracker.WorkflowTransitionRow;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class KanbanBoardInitializationData {

	private List<BoardTeam> teams;
	private List<IGalroToSite> projectPlanningFolders;
	private Map<String, PlanningFolderSite> planningFolders;
	private List<PlanningFolder> rootPlanningFolders;
	/**
	 * Keyed by parent folder id; each list holds that parent's child folders in server order.
	 */
	private Map<String, List<PlanningFolder>> childMap;
	private Set<IGalroToSite> projectTrackers;
	private List<Tracker> trackers;
	private List<TrackerSite> trackerSites;
	private Map<String, TrackerFieldDO[]> fieldsMap;
	private Map<String, WorkflowTransitionRow[]> workflowTransitionMap;
	/**
	 * Keyed by artifact id and holding only artifacts from Kanban trackers. It is created once per
	 * instance and never cleared, so repeated initialize calls add to it.
	 */
	private Map<String, Artifact> allArtifacts = new HashMap<String, Artifact>();
	/**
	 * Keyed by planning folder id; each initialize call that picks a folder adds or replaces that
	 * folder's entry.
	 */
	private Map<String, Artifact[]> artifactMap = new HashMap<String, Artifact[]>();
	/**
	 * Cache of team id to highlighting configuration, filled lazily so each team is fetched at
	 * most once.
	 */
	private Map<String, TeamHighlightingConfiguration> teamHighlightingMap = new HashMap<String, TeamHighlightingConfiguration>();
	private TrackerUnit[] trackerUnits;
	private Set<User> users;
	/**
	 * Each user is stored under both full name and user name, so either can be looked up.
	 */
	private Map<String, User> userMap;

	/**
	 * Returns false when the monitor is cancelled between stages or when an exception is caught,
	 * and true otherwise. planningFolderSelected decides whether the selected site's own folder is
	 * loaded or a remembered or default one is used.
	 */
	public boolean initialize(boolean planningFolderSelected, final PlanningFolderSite selectedPlanningFolderSite, KanbanBoardConfiguration kanbanBoardConfiguration, IProgressMonitor monitor) {
		// These three are rebuilt on every call, unlike the artifact maps.
		rootPlanningFolders = new ArrayList<PlanningFolder>();
		childMap = new HashMap<String, List<PlanningFolder>>();
		planningFolders = new HashMap<String, PlanningFolderSite>();
		IDialogSettings settings = Activator.getDefault().getDialogSettings();
		// Connection URL, credentials and timeout all come from the selected site's forge
		// connection.
		SoapClient soapClient = SoapClient.getSoapClient(
				selectedPlanningFolderSite.getSourceForgeSite().getConnectionUrl(), 
				selectedPlanningFolderSite.getSourceForgeSite().getUserId(), 
				selectedPlanningFolderSite.getSourceForgeSite().getPassword(), 
				null, null, null, false, null, selectedPlanningFolderSite.getSourceForgeSite().getTimeout());
		try { 
			monitor.subTask(Messages.PlanningBoardEditor_131);
			trackerUnits = soapClient.getUnitsByProject(selectedPlanningFolderSite.getProjectId());
			if (monitor.isCanceled())
				return false;
			monitor.subTask(Messages.TaskBoardEditor_16);
			projectPlanningFolders = soapClient.getPlanningFolders(selectedPlanningFolderSite.getProjectId(), true, false, selectedPlanningFolderSite.getProjectId());
			for (IGalroToSite site : projectPlanningFolders) {
				PlanningFolderSite planningFolderSite = (PlanningFolderSite)site;
				planningFolders.put(planningFolderSite.getPlanningFolderId(), planningFolderSite);
				// A parent id starting with "PlanningApp" marks a top-level folder; any other
				// parent id groups the folder under that parent in childMap.
				if (planningFolderSite.getPlanningFolder().getParentFolderId().startsWith("PlanningApp")) {  //$NON-NLS-1$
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

			// A second pass is needed because parent lookups require planningFolders to hold every
			// folder first. A parent id that is not in the map sets the parent to null.
			for (IGalroToSite site : projectPlanningFolders) {
				PlanningFolderSite planningFolderSite = (PlanningFolderSite)site;
				PlanningFolder planningFolder = planningFolderSite.getPlanningFolder();
				if (planningFolder.getParentFolderId() != null && planningFolder.getParentFolderId().startsWith("plan")) { //$NON-NLS-1$
					PlanningFolder parentFolder = null;
					PlanningFolderSite parent = planningFolders.get(planningFolder.getParentFolderId());
					if (parent != null)
						parentFolder = parent.getPlanningFolder();
					planningFolder.setParentPlanningFolder(parentFolder);
				}
			}
			if (monitor.isCanceled())
				return false;
			monitor.subTask(Messages.PlanningBoardEditor_143);
			userMap = new HashMap<String, User>();
			// A failure loading users does not abort the load: it is reported, users becomes an
			// empty set and userMap stays empty.
			try {
				users = soapClient.getAllUsersForProject(selectedPlanningFolderSite.getProjectId());
				if (monitor.isCanceled())
					return false;
				for (User user : users) {
					// If two users share a key, the one iterated later replaces the earlier entry.
					userMap.put(user.getFullName(), user);
					userMap.put(user.getUserName(), user);
				}
			} catch (RemoteException e) {
				com.galroto.desktop.Activator.handleError(e);
				users = new HashSet<User>();
			}
			monitor.subTask(Messages.TaskBoardInitializationData_4);
			// With 6.5 support, the list starts with a team whose id is null, followed by the
			// server's teams. Otherwise teams come from the board team configuration; if that
			// configuration is null, teams keeps its previous value, which is null on a first
			// call.
			if (soapClient.supports65()) {
				teams = new ArrayList<BoardTeam>();
				teams.add(new BoardTeam(null));
				for (BoardTeam team : soapClient.getTeams(selectedPlanningFolderSite.getProjectId(), false)) {
					teams.add(team);
				}
			} else {
				BoardTeamConfiguration teamConfiguration = soapClient.getBoardTeamConfiguration(selectedPlanningFolderSite.getProjectId());
				if (teamConfiguration != null) {
					teams = teamConfiguration.getTeams();
				}
			}
			if (monitor.isCanceled())
				return false;

			monitor.subTask(Messages.TaskBoardInitializationData_0);
			trackers = new ArrayList<Tracker>();
			trackerSites = new ArrayList<TrackerSite>();
			projectTrackers = soapClient.getProjectTrackers(selectedPlanningFolderSite.getProjectId());
			// Only TrackerSite entries are considered; each is re-parented to the selected site,
			// and only trackers the configuration marks as Kanban trackers are kept.
			for (IGalroToSite site : projectTrackers) {
				if (site instanceof TrackerSite) {
					TrackerSite trackerSite = (TrackerSite)site;
					trackerSite.setParent(selectedPlanningFolderSite);
					if (kanbanBoardConfiguration.isKanbanTracker(trackerSite.getTracker().getId())) {
						trackers.add(trackerSite.getTracker());
						trackerSites.add(trackerSite);
					}
				}
			}
			if (monitor.isCanceled())
				return false;
			monitor.subTask(Messages.KanbanBoardInitializationData_0);
			fieldsMap = new HashMap<String, TrackerFieldDO[]>();
			// Fields and, below, workflow transitions are fetched for every configured tracker id,
			// whether or not that tracker was found among the project's trackers.
			for (KanbanBoardTracker tracker : kanbanBoardConfiguration.getTrackers()) {
				TrackerFieldDO[] fields = soapClient.getConnection().getTrackerClient().getFields(tracker.getTrackerId());
				fieldsMap.put(tracker.getTrackerId(), fields);
				if (monitor.isCanceled())
					return false;
			}
			monitor.subTask(Messages.KanbanBoardInitializationData_1);
			workflowTransitionMap = new HashMap<String, WorkflowTransitionRow[]>();
			for (KanbanBoardTracker tracker : kanbanBoardConfiguration.getTrackers()) {
				WorkflowTransitionRow[] workflowTransitions = soapClient.getWorkflowTransitions(tracker.getTrackerId());
				workflowTransitionMap.put(tracker.getTrackerId(), workflowTransitions);
				if (monitor.isCanceled())
					return false;
			}
			// Without an explicit selection, the folder saved in dialog settings is used if it
			// still exists. Otherwise the first root folder is used, or the project id when there
			// are no roots.
			String planningFolderId = null;
			if (!planningFolderSelected) {
				// The settings key joins the connection URL and the project id, so each server and
				// project pair remembers its own folder.
				String lastSelection = settings.get("PlanningFolderEditor." + selectedPlanningFolderSite.getSourceForgeSite().getConnectionUrl() + "." + selectedPlanningFolderSite.getProjectId()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if (lastSelection != null) {
					PlanningFolderSite lastSite = planningFolders.get(lastSelection);
					if (lastSite != null) {
						planningFolderId = lastSite.getPlanningFolderId();
					} else {
						planningFolderId = rootPlanningFolders.isEmpty() ? selectedPlanningFolderSite.getProjectId() : rootPlanningFolders.get(0).getId();
					}
				} else {
					planningFolderId = rootPlanningFolders.isEmpty() ? selectedPlanningFolderSite.getProjectId() : rootPlanningFolders.get(0).getId();
				}
			} else {
				planningFolderId = selectedPlanningFolderSite.getPlanningFolderId();
			}
			if (planningFolderId != null) {
				monitor.subTask(Messages.TaskBoardInitializationData_3);
				Collection<Artifact> folderArtifacts = soapClient.getPlanningFolderArtifacts(planningFolderId, false);
				if (monitor.isCanceled())
					return false;
				List<Artifact> artifactsList = new ArrayList<Artifact>();
				// Artifacts from trackers outside the Kanban configuration are dropped here and
				// appear in no map.
				for (Artifact artifact : folderArtifacts) {
					if (kanbanBoardConfiguration.isKanbanTracker(artifact.getTrackerId())) {
						artifactsList.add(artifact);
						allArtifacts.put(artifact.getId(), artifact);
					}
				}
				Artifact[] artifacts = new Artifact[artifactsList.size()];
				artifactsList.toArray(artifacts);
				
				if (soapClient.supports65())
					monitor.subTask(Messages.KanbanBoardInitializationData_2);
				// A parent is linked only when it is present in allArtifacts, so a parent outside
				// the Kanban trackers stays unlinked.
				for (Artifact artifact : artifacts) {
					if (artifact.getParentId() != null) {
						Artifact parentArtifact = allArtifacts.get(artifact.getParentId());
						if (parentArtifact != null)
							artifact.setParentArtifact(parentArtifact);
					}
					if (soapClient.supports65()) {
						// Artifacts with no team or with "team-root" get no highlighting lookup.
						if (artifact.getTeamId() != null && !artifact.getTeamId().equals("team-root")) { //$NON-NLS-1$
							TeamHighlightingConfiguration highlightingConfiguration = teamHighlightingMap.get(artifact.getTeamId());
							if (highlightingConfiguration == null) {
								highlightingConfiguration = soapClient.getTeamHighlightingConfiguration(artifact.getTeamId());
								teamHighlightingMap.put(artifact.getTeamId(), highlightingConfiguration);
							}
						}
					}
				}
				if (soapClient.supports65()) {
					// The placeholder team with a null id is skipped; a team gets configured only
					// when at least one loaded artifact referenced it.
					for (BoardTeam team : teams) {
						if (team.getId() != null) {
							TeamHighlightingConfiguration highlightingConfiguration = teamHighlightingMap.get(team.getId());
							if (highlightingConfiguration != null)
								team.configure(highlightingConfiguration);
						}
					}
				}
				// toArray reuses the artifacts array when allArtifacts fits in it. For example, 3
				// filtered artifacts with 3 map entries reuse the array, while 5 map entries left
				// from an earlier call produce a new array of 5.
				artifactMap.put(planningFolderId, allArtifacts.values().toArray(artifacts));
			}
		} catch (final Exception e) {	
			// The error is logged, then the dialog is opened through syncExec so it runs on the UI
			// thread; this call blocks until the dialog is closed.
			com.galroto.desktop.Activator.handleError(e);
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.PlanningFolderEditorPage_getPlanningFolders, e.getMessage());
				}
			});
			return false;
		}
		return true;
	}

	/**
	 * @return the projectPlanningFolders
	 */
	public List<IGalroToSite> getProjectPlanningFolders() {
		return projectPlanningFolders;
	}

	/**
	 * @return the planningFolders
	 */
	public Map<String, PlanningFolderSite> getPlanningFolders() {
		return planningFolders;
	}

	/**
	 * @return the rootPlanningFolders
	 */
	public List<PlanningFolder> getRootPlanningFolders() {
		return rootPlanningFolders;
	}

	/**
	 * @return the childMap
	 */
	public Map<String, List<PlanningFolder>> getChildMap() {
		return childMap;
	}

	/**
	 * @return the trackers
	 */
	public List<Tracker> getTrackers() {
		return trackers;
	}

	/**
	 * @return the trackerSites
	 */
	public List<TrackerSite> getTrackerSites() {
		return trackerSites;
	}

	/**
	 * @return the fieldsMap
	 */
	public Map<String, TrackerFieldDO[]> getFieldsMap() {
		return fieldsMap;
	}

	/**
	 * @return the workflowTransitionMap
	 */
	public Map<String, WorkflowTransitionRow[]> getWorkflowTransitionMap() {
		return workflowTransitionMap;
	}

	/**
	 * @return the allArtifacts
	 */
	public Map<String, Artifact> getAllArtifacts() {
		// Because this map is never cleared, it may hold artifacts from folders loaded by earlier
		// initialize calls.
		return allArtifacts;
	}

	/**
	 * @return the artifactMap
	 */
	public Map<String, Artifact[]> getArtifactMap() {
		return artifactMap;
	}

	/**
	 * @return the trackerUnits
	 */
	public TrackerUnit[] getTrackerUnits() {
		return trackerUnits;
	}

	/**
	 * @return the users
	 */
	public Set<User> getUsers() {
		return users;
	}

	/**
	 * @return the userMap
	 */
	public Map<String, User> getUserMap() {
		// Lookups work by either full name or user name.
		return userMap;
	}

	/**
	 * @return the teams
	 */
	public List<BoardTeam> getTeams() {
		// Can be null when the server lacks 6.5 support and returns no board team configuration.
		return teams;
	}

	/**
	 * @return the teamHighlightingMap
	 */
	public Map<String, TeamHighlightingConfiguration> getTeamHighlightingMap() {
		return teamHighlightingMap;
	}

	/**
	 * @return the projectTrackers
	 */
	public Set<IGalroToSite> getProjectTrackers() {
		// Holds every site the server returned, including ones that are not TrackerSite instances
		// or not Kanban trackers.
		return projectTrackers;
	}

}
