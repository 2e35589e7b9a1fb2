/*
 * Loads, in one call to initialize, the data a planning board needs for one project, using a
 * SoapClient built from the selected folder site's connection settings. It fetches server
 * capability flags, tracker units, the planning folder tree, teams, users, saved view settings
 * with filter and highlight queries, and the artifacts of the folders the saved view shows.
 * initialize fills the fields that the getters later expose, reports progress and checks the
 * monitor for cancellation between steps, and returns false on cancellation or failure.
 * getArtifacts relies on planningFolders and childMap built by initialize, shares artifactMap with
 * it as a cache, and can be called again later to load more folders.
 */
package com.galroto.ee.planningboard;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.QuerySite;
import com.galroto.ee.core.model.BoardTeam;
import com.galroto.ee.core.model.BoardTeamConfiguration;
import com.galroto.ee.core.model.TeamHighlightingConfiguration;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.model.PlanningFolder;
import com.galroto.ee.model.Query;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.team.TeamList;
import com.galroto.teamforge.api.team.TeamRow;
import com.galroto.teamforge.api.tracker.TrackerUnit;

import java.rmi.RemoteException;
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
import org.eclipse.swt.widgets.Display;

/**
 * Fields stay null until initialize sets them, except artifactMap and teamHighlightingMap, which
 * start empty and act as caches across getArtifacts calls.
 */
public class PlanningBoardInitializationData {

    /**
     * Set from getTeams on 6.5-capable servers, otherwise from the board team configuration; left
     * unset when that configuration comes back null.
     */
    private List<BoardTeam> teams;
    /**
     * Every planning folder of the project as returned by the server; each entry is cast to
     * PlanningFolderSite when read.
     */
    private List<IGalroToSite> projectPlanningFolders;
    /**
     * Folders whose parent id starts with "PlanningApp", in server order; the first one is the
     * fallback folder when no saved selection applies.
     */
    private List<PlanningFolder> rootPlanningFolders;
    /**
     * Planning folder id to its site, covering every fetched folder; lookups for ids outside the
     * project return null.
     */
    private Map<String, PlanningFolderSite> planningFolders;
    /**
     * Parent folder id to its direct children; a folder with no entry has no children, which lets
     * getArtifacts store one fetch under both recursive keys.
     */
    private Map<String, List<PlanningFolder>> childMap;
    private TrackerUnit[] trackerUnits;
    /**
     * Either the configured subset of project users or all of them.
     */
    private Set<User> users;
    /**
     * Real users sorted, preceded on pre-6.5 servers by one "Team:" pseudo-user per board team.
     */
    private PlanningBoardUser[] planningBoardUsers;
    /**
     * Each user is stored under both full name and user name, team pseudo-users included, so
     * either form resolves to the same User.
     */
    private Map<String, User> userMap;
    private PlanningBoardContext context;
    /**
     * Artifact cache keyed by folder id, recursive flag and "false" concatenated, e.g. folder
     * "plan1" loaded recursively is "plan1truefalse".
     */
    private Map<String, Artifact[]> artifactMap = new HashMap<String, Artifact[]>();
    /**
     * Team id to highlighting configuration, filled only when the server supports 6.5; failed
     * fetches leave no entry.
     */
    private Map<String, TeamHighlightingConfiguration> teamHighlightingMap = new HashMap<String, TeamHighlightingConfiguration>();
    /**
     * Built only on 6.5-capable servers from the team list; null otherwise.
     */
    private PlanningBoardTeam[] planningBoardTeams;
    private Map<String, PlanningBoardTeam> planningBoardTeamMap;
    /**
     * Capability flags read from the client at the start of initialize; supports65 decides which
     * team API is used.
     */
    private boolean supports54;
    private boolean supports63;
    private boolean supports65;

    /**
     * Returns true only when every step finished without cancellation; returns false as soon as
     * the monitor reports cancellation or an exception escapes, leaving whatever was loaded so far
     * in the fields. planningFolderSelected chooses whether the board opens on
     * selectedPlanningFolderSite itself or on a saved or default folder.
     */
    public boolean initialize(boolean planningFolderSelected,
            PlanningFolderSite selectedPlanningFolderSite,
            PlanningBoardConfiguration planningBoardConfiguration,
            IProgressMonitor monitor) {
        // Folder structures are recreated on each call so a repeated initialize does not mix
        // folder trees.
        rootPlanningFolders = new ArrayList<PlanningFolder>();
        childMap = new HashMap<String, List<PlanningFolder>>();
        planningFolders = new HashMap<String, PlanningFolderSite>();
        // Every setting read below is keyed by project id, and folder selections also by
        // connection URL, so each project keeps its own board state.
        IDialogSettings settings = Activator.getDefault().getDialogSettings();
        // The client is built only from the selected site's URL, user id, password and timeout;
        // every server call here and in the getArtifacts calls below goes through it.
        SoapClient soapClient = SoapClient.getSoapClient(
                selectedPlanningFolderSite.getSourceForgeSite()
                        .getConnectionUrl(),
                selectedPlanningFolderSite.getSourceForgeSite().getUserId(),
                selectedPlanningFolderSite.getSourceForgeSite().getPassword(),
                null,
                null,
                null,
                false,
                null,
                selectedPlanningFolderSite.getSourceForgeSite()
                        .getTimeout());
        try {
            monitor.subTask(Messages.PlanningBoardInitializationData_0);
            // Flags are fetched before anything else because the team and highlighting steps below
            // branch on supports65.
            supports54 = soapClient.supports54();
            supports63 = soapClient.supports63();
            supports65 = soapClient.supports65();
            if (monitor.isCanceled()) {
                return false;
            }
            monitor.subTask(Messages.PlanningBoardEditor_131);
            trackerUnits = soapClient.getUnitsByProject(selectedPlanningFolderSite.getProjectId());
            if (monitor.isCanceled()) {
                return false;
            }
            monitor.subTask(Messages.TaskBoardEditor_16);
            projectPlanningFolders = soapClient.getPlanningFolders(
                    selectedPlanningFolderSite.getProjectId(), true, false,
                    selectedPlanningFolderSite.getProjectId());
            if (monitor.isCanceled()) {
                return false;
            }
            // First pass indexes every folder by id and sorts it into roots or child lists; roots
            // are recognised by a parent id beginning with "PlanningApp".
            for (IGalroToSite site : projectPlanningFolders) {
                PlanningFolderSite planningFolderSite = (PlanningFolderSite) site;
                planningFolders.put(planningFolderSite.getPlanningFolderId(),
                        planningFolderSite);
                if (planningFolderSite.getPlanningFolder().getParentFolderId()
                        .startsWith("PlanningApp")) { //$NON-NLS-1$
                    rootPlanningFolders.add(planningFolderSite
                            .getPlanningFolder());
                } else {
                    // Children are grouped under their parent id; the list is created on first
                    // use, so only parents with at least one child get an entry.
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
            // Second pass runs after the index is complete, so a parent listed after its child is
            // still found. Only parent ids beginning with "plan" are linked, and a parent missing
            // from the fetched folders links as null.
            for (IGalroToSite site : projectPlanningFolders) {
                PlanningFolderSite planningFolderSite = (PlanningFolderSite) site;
                PlanningFolder planningFolder = planningFolderSite.getPlanningFolder();
                if (planningFolder.getParentFolderId() != null && planningFolder.getParentFolderId().startsWith("plan")) { //$NON-NLS-1$
                    PlanningFolder parentFolder = null;
                    PlanningFolderSite parent = planningFolders.get(planningFolder.getParentFolderId());
                    if (parent != null) {
                        parentFolder = parent.getPlanningFolder();
                    }
                    planningFolder.setParentPlanningFolder(parentFolder);
                }
            }
            monitor.subTask(Messages.PlanningBoardInitializationData_1);
            // Newer servers return teams directly; older ones carry them in a board team
            // configuration, which may be absent.
            if (supports65) {
                teams = soapClient.getTeams(
                        selectedPlanningFolderSite.getProjectId(), false);
            } else {
                BoardTeamConfiguration teamConfiguration = soapClient
                        .getBoardTeamConfiguration(selectedPlanningFolderSite
                                .getProjectId());
                if (teamConfiguration != null) {
                    teams = teamConfiguration.getTeams();
                }
            }

            if (monitor.isCanceled()) {
                return false;
            }
            // On 6.5 servers the team list rows become PlanningBoardTeam objects kept both as an
            // array and in a map by team id.
            if (supports65) {
                TeamList teamList = soapClient.getConnection().getTeamClient().getTeamListForProject(selectedPlanningFolderSite.getProjectId());
                if (monitor.isCanceled()) {
                    return false;
                }
                List<PlanningBoardTeam> planningBoardTeamList = new ArrayList<PlanningBoardTeam>();
                planningBoardTeamMap = new HashMap<String, PlanningBoardTeam>();
                // All teams are created and mapped before any parent is linked, so a row whose
                // parent appears later in the list still finds it.
                for (TeamRow teamRow : teamList.getDataRows()) {
                    PlanningBoardTeam team = new PlanningBoardTeam(teamRow);
                    planningBoardTeamList.add(team);
                    planningBoardTeamMap.put(teamRow.getId(), team);
                }
                planningBoardTeams = new PlanningBoardTeam[planningBoardTeamList.size()];
                planningBoardTeamList.toArray(planningBoardTeams);
                for (PlanningBoardTeam team : planningBoardTeams) {
                    // Root teams keep no parent; a parent id not in the map links as null.
                    if (!team.isRootTeam()) {
                        team.setParentTeam(planningBoardTeamMap.get(team.getTeam().getParentTeamId()));
                    }
                }
            }
            monitor.subTask(Messages.PlanningBoardEditor_143);
            userMap = new HashMap<String, User>();
            // A RemoteException in this block is not fatal: the catch below empties users and
            // planningBoardUsers and loading goes on with the folder view, and the context is not
            // created when the failure comes before it.
            try {
                Set<User> allUsers = soapClient
                        .getAllUsersForProject(selectedPlanningFolderSite
                                .getProjectId());
                if (monitor.isCanceled()) {
                    return false;
                }
                // A user is kept when its user name is among the configured ids or its full name
                // among the configured names; either match is enough.
                if (!planningBoardConfiguration.isAllProjectUsers()) {
                    users = new HashSet<User>();
                    for (User user : allUsers) {
                        if (planningBoardConfiguration.getUserIds().contains(
                                user.getUserName())
                                || planningBoardConfiguration.getUserNames()
                                        .contains(user.getFullName())) {
                            users.add(user);
                        }
                    }
                } else {
                    users = allUsers;
                }
                // Users are copied to an array so index i fills the same slot in
                // planningBoardUsers.
                Object[] userArray = users.toArray();
                planningBoardUsers = new PlanningBoardUser[users.size()];
                for (int i = 0; i < userArray.length; i++) {
                    User user = (User) userArray[i];
                    userMap.put(user.getFullName(), user);
                    userMap.put(user.getUserName(), user);
                    planningBoardUsers[i] = new PlanningBoardUser(user
                            .getUserName(), user.getFullName(), user.getEmail());
                }
                // Sorting happens before team pseudo-users are added, so those stay at the front
                // in team order rather than sorted in.
                Arrays.sort(planningBoardUsers);
                // Only older servers get team pseudo-users: a team named Alpha becomes user name
                // "Team:Alpha" with full name "Alpha" and no email, stored in userMap under both
                // and placed ahead of all real users. On 6.5 servers teams are carried by
                // planningBoardTeams instead.
                if (teams != null && teams.size() > 0 && !supports65) {
                    List<PlanningBoardUser> teamsAndUsers = new ArrayList<PlanningBoardUser>();
                    for (BoardTeam team : teams) {
                        User user = new User("Team:" + team.getName(), team.getName(), null); //$NON-NLS-1$
                        userMap.put(user.getFullName(), user);
                        userMap.put(user.getUserName(), user);
                        teamsAndUsers.add(new PlanningBoardUser(user
                                .getUserName(), user.getFullName(), null));
                    }
                    for (PlanningBoardUser user : planningBoardUsers) {
                        teamsAndUsers.add(user);
                    }
                    planningBoardUsers = new PlanningBoardUser[teamsAndUsers
                            .size()];
                    teamsAndUsers.toArray(planningBoardUsers);
                }
                // The default context is rebuilt from per-project settings; an absent boolean key
                // reads as false, so grouping and descending sort start off.
                context = new PlanningBoardContext();
                context.setGroupHierarchically(settings
                        .getBoolean("PlanningBoardEditor.groupHierarchically." + selectedPlanningFolderSite //$NON-NLS-1$
                                .getProjectId()));
                context.setSortDescending(settings
                        .getBoolean("PlanningBoardEditor.sortDescending." + selectedPlanningFolderSite //$NON-NLS-1$
                                .getProjectId()));
                context.setId("Default"); //$NON-NLS-1$
                String sortField = settings
                        .get("PlanningBoardEditor.sortBy." + selectedPlanningFolderSite.getProjectId()); //$NON-NLS-1$
                // With no saved sort field the board sorts by rank.
                if (sortField == null) {
                    sortField = "rank"; //$NON-NLS-1$
                }
                context.setSortField(sortField);
                // Saved queries are stored as "trackerId.description" text and resolved against
                // the project's current queries; a saved query that no longer matches is skipped
                // and the context keeps no filter.
                String filterQuery = settings.get("PlanningBoardEditor.filterQuery." + selectedPlanningFolderSite.getProjectId()); //$NON-NLS-1$
                if (filterQuery != null) {
                    Query query = getQuery(filterQuery, selectedPlanningFolderSite);
                    if (query != null) {
                        context.setFilterQuery(query);
                    }
                }
                String highlightQuery = settings.get("PlanningBoardEditor.highlightQuery." + selectedPlanningFolderSite.getProjectId()); //$NON-NLS-1$
                if (highlightQuery != null) {
                    Query query = getQuery(highlightQuery, selectedPlanningFolderSite);
                    if (query != null) {
                        context.setHighlightQuery(query);
                    }
                }
                // Filter loading errors are shown but do not stop initialization; a message-less
                // exception gets a generic text, otherwise the server's message is shown. syncExec
                // runs the dialog on the UI thread and waits for it to close.
                try {
                    context.getFilterArtifacts(soapClient, monitor);
                } catch (final RemoteException e) {
                    com.galroto.desktop.Activator.handleError(e);
                    Display.getDefault().syncExec(new Runnable() {
                        public void run() {
                            if (e.getMessage() == null || e.getMessage().length() == 0) {
                                com.galroto.desktop.Activator.handleError(
                                        Messages.PlanningBoardEditor_2, e);
                                MessageDialog.openError(Display.getDefault()
                                        .getActiveShell(),
                                        Messages.PlanningBoardEditor_3,
                                        Messages.PlanningBoardEditor_4
                                                + Messages.PlanningFolderEditorPage_16);
                            } else {
                                MessageDialog.openError(Display.getDefault()
                                        .getActiveShell(),
                                        Messages.PlanningBoardEditor_5,
                                        e.getMessage());
                            }
                        }
                    });
                }
                if (monitor.isCanceled()) {
                    return false;
                }
                // Highlight loading errors are handled the same way as filter errors, with their
                // own message set.
                try {
                    context.getHighlightArtifacts(soapClient, monitor);
                } catch (final RemoteException e) {
                    com.galroto.desktop.Activator.handleError(e);
                    Display.getDefault().syncExec(new Runnable() {
                        public void run() {
                            if (e.getMessage() == null || e.getMessage().length() == 0) {
                                com.galroto.desktop.Activator.handleError(
                                        Messages.PlanningBoardEditor_6, e);
                                MessageDialog.openError(Display.getDefault()
                                        .getActiveShell(),
                                        Messages.PlanningBoardEditor_7,
                                        Messages.PlanningBoardEditor_8
                                                + Messages.PlanningFolderEditorPage_16);
                            } else {
                                MessageDialog.openError(Display.getDefault()
                                        .getActiveShell(),
                                        Messages.PlanningBoardEditor_9,
                                        e.getMessage());
                            }
                        }
                    });
                }
                if (monitor.isCanceled()) {
                    return false;
                }
            } catch (RemoteException e) {
                com.galroto.desktop.Activator.handleError(e);
                users = new HashSet<User>();
                planningBoardUsers = new PlanningBoardUser[0];
            }
            // The artifact cache is reset before loading, so artifacts from an earlier initialize
            // are fetched again.
            artifactMap = new HashMap<String, Artifact[]>();
            String view = settings.get("PlanningBoardEditor.view." + selectedPlanningFolderSite.getProjectId()); //$NON-NLS-1$
            // The "Summaries" view and an absent setting both fall back to "Cards"; any value
            // other than "Columns" takes the single-folder branch.
            if (view == null || view.equals("Summaries")) { //$NON-NLS-1$
                view = "Cards"; //$NON-NLS-1$
            }
            // Columns view preloads up to three saved folders, each non-recursively; a saved id
            // not among the fetched folders is skipped without error.
            if (view.equals("Columns")) { //$NON-NLS-1$
                String lastSelection1 = settings.get("PlanningFolderEditor.column1." //$NON-NLS-1$
                        + selectedPlanningFolderSite.getSourceForgeSite()
                                .getConnectionUrl() + "." //$NON-NLS-1$
                        + selectedPlanningFolderSite.getProjectId());
                if (lastSelection1 != null) {
                    PlanningFolderSite lastSite1 = planningFolders
                            .get(lastSelection1);
                    if (lastSite1 != null) {
                        getArtifacts(soapClient, planningBoardConfiguration,
                                lastSite1.getPlanningFolderId(), false, monitor);
                    }
                }
                if (monitor.isCanceled()) {
                    return false;
                }
                String lastSelection2 = settings.get("PlanningFolderEditor.column2." //$NON-NLS-1$
                        + selectedPlanningFolderSite.getSourceForgeSite()
                                .getConnectionUrl() + "." //$NON-NLS-1$
                        + selectedPlanningFolderSite.getProjectId());
                if (lastSelection2 != null) {
                    PlanningFolderSite lastSite2 = planningFolders
                            .get(lastSelection2);
                    if (lastSite2 != null) {
                        getArtifacts(soapClient, planningBoardConfiguration,
                                lastSite2.getPlanningFolderId(), false, monitor);
                    }
                }
                if (monitor.isCanceled()) {
                    return false;
                }
                String lastSelection3 = settings.get("PlanningFolderEditor.column3." //$NON-NLS-1$
                        + selectedPlanningFolderSite.getSourceForgeSite()
                                .getConnectionUrl() + "." //$NON-NLS-1$
                        + selectedPlanningFolderSite.getProjectId());
                if (lastSelection3 != null) {
                    PlanningFolderSite lastSite3 = planningFolders
                            .get(lastSelection3);
                    if (lastSite3 != null) {
                        getArtifacts(soapClient, planningBoardConfiguration,
                                lastSite3.getPlanningFolderId(), false, monitor);
                    }
                }
                if (monitor.isCanceled()) {
                    return false;
                }
            } else {
                // Folder choice order: the selected folder, then the saved last selection, then
                // the first root folder, then the project id.
                String planningFolderId = null;
                if (planningFolderSelected) {
                    planningFolderId = selectedPlanningFolderSite.getPlanningFolderId();
                } else {
                	String lastSelection = settings
                        .get("PlanningFolderEditor." //$NON-NLS-1$
                                + selectedPlanningFolderSite
                                        .getSourceForgeSite()
                                        .getConnectionUrl() + "." //$NON-NLS-1$
                                + selectedPlanningFolderSite.getProjectId());
	                if (lastSelection != null) {
	                    PlanningFolderSite lastSite = planningFolders
	                            .get(lastSelection);
	                    if (lastSite != null) {
	                        planningFolderId = lastSite.getPlanningFolderId();
	                    } else {
	                        // A saved id that no longer exists falls back to the first root
	                        // folder, or to the project id itself when the project has no root
	                        // folders.
	                        planningFolderId = rootPlanningFolders.isEmpty() ? selectedPlanningFolderSite.getProjectId() : rootPlanningFolders.get(0).getId();
	                    }
	                } else {
	                    planningFolderId = rootPlanningFolders.isEmpty() ? selectedPlanningFolderSite.getProjectId() : rootPlanningFolders.get(0).getId();
	                }
                }
                // Loads recursively unless the pendingIssuesOnly setting is true, so an absent
                // setting means a recursive load; the result reaches callers through artifactMap.
                getArtifacts(
                        soapClient,
                        planningBoardConfiguration,
                        planningFolderId,
                        !settings.getBoolean("PlanningBoardEditor.pendingIssuesOnly." + selectedPlanningFolderSite.getProjectId()), //$NON-NLS-1$
                        monitor);
            }

            if (monitor.isCanceled()) {
                return false;
            }
            return true;
        } catch (final Exception e) {
            com.galroto.desktop.Activator.handleError(e);
            Display.getDefault().syncExec(new Runnable() {
                public void run() {
                    MessageDialog.openError(
                            Display.getDefault().getActiveShell(),
                            Messages.PlanningFolderEditorPage_getPlanningFolders,
                            e.getMessage());
                }
            });
        }
        return false;
    }

    /**
     * Returns the board-tracker artifacts of one folder, with those of sub-folders when recursive,
     * or null when the server call fails. It first tries to derive the list from the nearest
     * ancestor whose recursive list is cached and only otherwise calls the server; either way the
     * result is cached in artifactMap. On 6.5 servers it then loads team highlighting for the
     * artifacts' teams.
     */
    public Artifact[] getArtifacts(SoapClient soapClient, PlanningBoardConfiguration planningBoardConfiguration,
            String planningFolderId, boolean recursive, IProgressMonitor monitor) {
        Artifact[] artifacts = null;
        // An id not in planningFolders, such as a project id used as a fallback, skips derivation
        // and goes straight to the server.
        PlanningFolderSite planningFolderSite = planningFolders.get(planningFolderId);
        if (planningFolderSite != null) {
            monitor.subTask(Messages.PlanningBoardInitializationData_4
                    + planningFolderSite.getPlanningFolder().getTitle());
            PlanningFolder planningFolder = planningFolderSite.getPlanningFolder();
            PlanningFolder parentFolder = planningFolder.getParentPlanningFolder();
            // Walks up the parent chain and stops at the first ancestor with a cached recursive
            // list, e.g. for folder plan2 under plan1 the key tried is "plan1truefalse"; an
            // ancestor cached only non-recursively is passed over.
            while (parentFolder != null) {
                Artifact[] parentArtifacts = artifactMap.get(parentFolder.getId() + true + false);
                if (parentArtifacts != null) {
                    List<Artifact> artifactList = new ArrayList<Artifact>();
                    for (Artifact parentArtifact : parentArtifacts) {
                        // Artifacts directly in this folder are always kept; for a recursive
                        // request an artifact is also kept when its folder's toString begins with
                        // this folder's toString followed by " > ".
                        if (planningFolderId.equals(parentArtifact.getPlanningFolderId())) {
                            artifactList.add(parentArtifact);
                        } else if (recursive) {
                            PlanningFolderSite artifactPlanningFolderSite = planningFolders.get(parentArtifact.getPlanningFolderId());
                            if (artifactPlanningFolderSite != null && artifactPlanningFolderSite.getPlanningFolder().toString().startsWith(
                                    planningFolder.toString() + " > ")) { //$NON-NLS-1$
                                artifactList.add(parentArtifact);
                            }
                        }
                    }
                    artifacts = new Artifact[artifactList.size()];
                    artifactList.toArray(artifacts);
                    break;
                }
                parentFolder = parentFolder.getParentPlanningFolder();
            }
            // A derived list is cached only when an ancestor supplied it; otherwise artifacts is
            // still null and the server fetch below runs.
            if (artifacts != null) {
                artifactMap.put(planningFolderId + recursive + false, artifacts);
            }
        }
        if (artifacts == null) {
            try {
                // The server list is reduced to artifacts from trackers shown on the board.
                Collection<Artifact> folderArtifacts = soapClient.getPlanningFolderArtifacts(planningFolderId, recursive);
                List<Artifact> selectedTrackersArtifacts = new ArrayList<Artifact>();
                for (Artifact artifact : folderArtifacts) {
                    if (planningBoardConfiguration.isPlanningBoardTracker(artifact.getTrackerId())) {
                        // Each kept artifact whose folder id is known here is linked to that
                        // PlanningFolder object; unknown ids leave the artifact unlinked.
                        if (artifact.getPlanningFolderId() != null) {
                            PlanningFolderSite planningFolder = planningFolders.get(artifact.getPlanningFolderId());
                            if (planningFolder != null) {
                                artifact.setPlanningFolder(planningFolder.getPlanningFolder());
                            }
                        }
                        selectedTrackersArtifacts.add(artifact);
                    }
                }
                artifacts = new Artifact[selectedTrackersArtifacts.size()];
                selectedTrackersArtifacts.toArray(artifacts);
                artifactMap.put(planningFolderId + recursive + false, artifacts);
                // A folder with no children has the same artifacts either way, so the list is
                // stored under both keys, e.g. "plan3truefalse" and "plan3falsefalse".
                List<PlanningFolder> childFolders = childMap.get(planningFolderId);
                if (childFolders == null || childFolders.size() == 0) {
                    artifactMap.put(planningFolderId + !recursive + false,
                            artifacts);
                }
            } catch (final RemoteException e) {
                com.galroto.desktop.Activator.handleError(e);
                Display.getDefault().syncExec(new Runnable() {
                    public void run() {
                        if (e.getMessage() == null || e.getMessage().length() == 0) {
                            com.galroto.desktop.Activator.handleError(
                                    Messages.PlanningFolderEditorPage_15,
                                    e);
                            MessageDialog.openError(
                                    Display.getDefault().getActiveShell(),
                                    Messages.PlanningFolderEditorPage_getArtifacts,
                                    Messages.PlanningFolderEditorPage_15
                                            + Messages.PlanningFolderEditorPage_16);
                        } else {
                            MessageDialog.openError(
                                    Display.getDefault().getActiveShell(),
                                    Messages.PlanningFolderEditorPage_getArtifacts,
                                    e.getMessage());
                        }
                    }
                });
            }
        }
        // Checks the client's own supports65 rather than the field. Artifacts without a team or on
        // "team-root" are skipped, and each team id is fetched only until it succeeds, since a
        // failed fetch leaves no entry and the next artifact with that team tries again.
        if (artifacts != null && soapClient.supports65()) {
            monitor.subTask(Messages.KanbanBoardInitializationData_2);
            for (Artifact artifact : artifacts) {
                if (artifact.getTeamId() != null && !artifact.getTeamId().equals("team-root")) { //$NON-NLS-1$
                    TeamHighlightingConfiguration highlightingConfiguration = teamHighlightingMap.get(artifact.getTeamId());
                    if (highlightingConfiguration == null) {
                        try {
                            highlightingConfiguration = soapClient.getTeamHighlightingConfiguration(artifact.getTeamId());
                            teamHighlightingMap.put(artifact.getTeamId(), highlightingConfiguration);
                        } catch (final Exception e) {
                            com.galroto.desktop.Activator.handleError(
                                    Messages.PlanningBoardInitializationData_2, e);
                            Display.getDefault().syncExec(new Runnable() {
                                public void run() {
                                    MessageDialog.openError(
                                            Display.getDefault().getActiveShell(),
                                            Messages.PlanningBoardInitializationData_3,
                                            Messages.PlanningBoardInitializationData_5
                                                    + Messages.PlanningFolderEditorPage_16);
                                }
                            });
                        }
                    }
                }
            }
           // Applies every cached configuration to the matching board team, including ones loaded
           // by earlier calls; teams without an id or without a cached entry are left unchanged.
           for (BoardTeam team : teams) {
               if (team.getId() != null) {
                   TeamHighlightingConfiguration highlightingConfiguration = teamHighlightingMap.get(team.getId());
                   if (highlightingConfiguration != null) {
                       team.configure(highlightingConfiguration);
                   }
            }
        }
        }
        return artifacts;
    }

    /**
     * Returns the live cache keyed by team id, so callers also see entries added by later
     * getArtifacts calls.
     */
    public Map<String, TeamHighlightingConfiguration> getTeamHighlightingMap() {
        return teamHighlightingMap;
    }

    /**
     * Returns the first project query whose "trackerId.description" text equals previousQuery, or
     * null when none does; e.g. tracker id "tracker1" with description "Open" matches
     * "tracker1.Open".
     */
    private Query getQuery(String previousQuery, PlanningFolderSite planningFolderSite) {
        QuerySite[] queries = getProjectSite(planningFolderSite).getQueries();
        for (QuerySite query : queries) {
            if ((query.getQuery().getTrackerId() + "." + query.getQuery() //$NON-NLS-1$
                    .getDescription()).equals(previousQuery)) {
                return query.getQuery();
            }
        }
        return null;
    }

    /**
     * Walks up the site's parents and returns the nearest ProjectSite, or null when the chain ends
     * without one.
     */
    private ProjectSite getProjectSite(PlanningFolderSite planningFolderSite) {
        ProjectSite projectSite = null;
        IGalroToSite parent = planningFolderSite.getParent();
        while (parent != null) {
            if (parent instanceof ProjectSite) {
                projectSite = (ProjectSite) parent;
                break;
            }
            parent = parent.getParent();
        }
        return projectSite;
    }

    public List<IGalroToSite> getProjectPlanningFolders() {
        return projectPlanningFolders;
    }

    public void setProjectPlanningFolders(
            List<IGalroToSite> projectPlanningFolders) {
        this.projectPlanningFolders = projectPlanningFolders;
    }

    /**
     * Roots in server order; initialize uses the first one as its default folder.
     */
    public List<PlanningFolder> getRootPlanningFolders() {
        return rootPlanningFolders;
    }

    public void setRootPlanningFolders(List<PlanningFolder> rootPlanningFolders) {
        this.rootPlanningFolders = rootPlanningFolders;
    }

    public Map<String, PlanningFolderSite> getPlanningFolders() {
        return planningFolders;
    }

    public void setPlanningFolders(
            Map<String, PlanningFolderSite> planningFolders) {
        this.planningFolders = planningFolders;
    }

    /**
     * Only parents with at least one child have an entry.
     */
    public Map<String, List<PlanningFolder>> getChildMap() {
        return childMap;
    }

    public void setChildMap(Map<String, List<PlanningFolder>> childMap) {
        this.childMap = childMap;
    }

    public TrackerUnit[] getTrackerUnits() {
        return trackerUnits;
    }

    public void setTrackerUnits(TrackerUnit[] trackerUnits) {
        this.trackerUnits = trackerUnits;
    }

    /**
     * May be null when an older server returns no team configuration.
     */
    public List<BoardTeam> getTeams() {
        return teams;
    }

    public Set<User> getUsers() {
        return users;
    }

    public void setUsers(Set<User> users) {
        this.users = users;
    }

    /**
     * Keys are both full names and user names, so a full name equal to another user's user name
     * overwrites that entry.
     */
    public Map<String, User> getUserMap() {
        return userMap;
    }

    public void setUserMap(Map<String, User> userMap) {
        this.userMap = userMap;
    }

    /**
     * Sorted real users, preceded on pre-6.5 servers by team pseudo-users; empty when user loading
     * failed.
     */
    public PlanningBoardUser[] getPlanningBoardUsers() {
        return planningBoardUsers;
    }

    /**
     * Null unless initialize ran against a 6.5-capable server.
     */
    public PlanningBoardTeam[] getPlanningBoardTeams() {
        return planningBoardTeams;
    }

    /**
     * Keyed by team id; null under the same condition as the team array.
     */
    public Map<String, PlanningBoardTeam> getPlanningBoardTeamMap() {
        return planningBoardTeamMap;
    }

    public void setPlanningBoardUsers(PlanningBoardUser[] planningBoardUsers) {
        this.planningBoardUsers = planningBoardUsers;
    }

    public PlanningBoardContext getContext() {
        return context;
    }

    public void setContext(PlanningBoardContext context) {
        this.context = context;
    }

    /**
     * Keys follow the folder id plus recursive plus "false" pattern used by getArtifacts.
     */
    public Map<String, Artifact[]> getArtifactMap() {
        return artifactMap;
    }

    public void setArtifactMap(Map<String, Artifact[]> artifactMap) {
        this.artifactMap = artifactMap;
    }

    public boolean isSupports54() {
        return supports54;
    }

    public void setSupports54(boolean supports54) {
        this.supports54 = supports54;
    }

    public boolean isSupports63() {
        return supports63;
    }

    public void setSupports63(boolean supports63) {
        this.supports63 = supports63;
    }

    /**
     * Set once by initialize; getArtifacts asks the client directly instead of reading this flag.
     */
    public boolean isSupports65() {
        return supports65;
    }

    public void setSupports65(boolean supports65) {
        this.supports65 = supports65;
    }

}
