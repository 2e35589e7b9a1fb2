/*
 * Caches tracker data for one server URL: projects, pooled users, trackers, task groups, planning
 * folders, teams, tags, releases and tracker units. Missing data is fetched from the SOAP client
 * for that URL and kept for later calls. A lookup searches the `projects` set first, then the
 * `otherProjects` map, then the server; per-project lists load on first use through the
 * `ensure...` helpers, which test the project's cached flags. Whether an id names a tracker or a
 * task group is decided by its "tracker" or "taskgrp" prefix. Remote errors are logged or ignored,
 * and callers then get an empty set or null.
 */
package com.galroto.ee.tracker.core.model;

import com.galroto.ee.core.common.model.IApplicationFolder;
import com.galroto.ee.core.common.model.TaskGroup;
import com.galroto.ee.tracker.core.Messages;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.TrackerSoapClient;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.tracker.core.common.model.PlanningFolder;
import com.galroto.ee.tracker.core.common.model.Project;
import com.galroto.ee.tracker.core.common.model.Release;
import com.galroto.ee.tracker.core.common.model.Tag;
import com.galroto.ee.tracker.core.common.model.Team;
import com.galroto.ee.tracker.core.common.model.Tracker;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.tracker.core.common.model.WorkflowTransition;
import com.galroto.teamforge.api.tracker.TrackerUnit;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.commons.core.StatusHandler;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.TaskRepository;

/**
 * This class contains various cached data, projects, trackers, etc., to avoid
 * communicating with the server as much as possible.
 * 
 */
public class TrackerClientData implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1982949463000791421L;

	/**
	 * The cached collection of all projects known on the GalroTo Enterprise
	 * Edition server.
	 */
	private Set<Project> projects;

	/**
	 * The pooled collection of all users obtained from servers.
	 */
	private List<User> pooledUsers;

	/**
	 * Application folders fetched individually by id, keyed by their id.
	 */
	private Map<String, IApplicationFolder> applicationFolders;

	/**
	 * Projects retrieved individually by id that are not part of the cached
	 * project collection, keyed by their id.
	 */
	private Map<String, Project> otherProjects;

	/**
	 * The URL of the GalroTo Enterprise Edition installation that this
	 * object's cached data comes from.
	 */
	private String serverUrl;

	/**
	 * Only the URL is set here; every collection stays null until a setter or a lazy getter fills
	 * it, so lookups must allow a null `projects`.
	 */
	public TrackerClientData(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public Set<Project> getProjects() {
		return projects;
	}

	public void setProjects(Set<Project> allProjects) {
		this.projects = allProjects;
	}

	/**
	 * Scans the local pool by exact, case-sensitive name match and never contacts the server;
	 * returns null when no pooled user has that name.
	 */
	public User getPooledUser(String userName) {
		for (User user : getPooledUsers()) {
			if (user.getUserName().equals(userName)) {
				return user;
			}
		}
		return null;
	}

	/**
	 * Returns the live field rather than a copy, so callers that add to the list grow the shared
	 * pool.
	 */
	public List<User> getPooledUsers() {
		if (pooledUsers == null) {
			pooledUsers = new ArrayList<User>();
		}
		return pooledUsers;
	}

	/**
	 * Returns the server's result as given, possibly null, after merging each user not already
	 * contained in the pool; unlike the other lookups, a RemoteException propagates to the caller.
	 */
	public Set<User> getUsers(String query) throws RemoteException {
		Set<User> users = getSoapClient().findRepositoryUsers(query);
		if (users != null) {
			for (User user : users) {
				if (!getPooledUsers().contains(user)) {
					getPooledUsers().add(user);
				}
			}
		}
		return users;
	}

	/**
	 * Resolves login names against the project's members; names not found there are handled by
	 * `askProjectOnly` and `update`. Example: names {a, b}, where only a is a member: with
	 * `askProjectOnly` and `update` set, the project's users are refreshed and the lookup reruns
	 * once; otherwise b is looked up in the pool and, if absent and `update` is set, fetched from
	 * the server. A null name array yields an empty set.
	 */
	public Set<User> getUsers(String projectId, String[] userLoginNames,
			boolean askProjectOnly, boolean update) {
		Set<User> users = new HashSet<User>();
		if (userLoginNames != null) {
			Collection<String> missingUserNames = new HashSet<String>();
			Project project = getProject(projectId);
			for (String userName : userLoginNames) {
				User user = project.getUser(userName);
				if (user == null) {
					missingUserNames.add(userName);
				} else {
					users.add(user);
				}
			}
			// With `askProjectOnly` set and `update` clear, missing names are dropped and only the
			// members found are returned.
			if (!missingUserNames.isEmpty()) {
				if (askProjectOnly) {
					if (update) {
						try {
							getSoapClient().updateRepositoryUsersFor(project);
							// Rerun with `update` false so that at most one refresh happens, even
							// if the name is still missing afterwards.
							users = getUsers(projectId, userLoginNames, true,
									false);
						} catch (RemoteException e) {
							// On failure the result keeps the members found before the refresh
							// attempt.
							StatusHandler.log(new Status(IStatus.ERROR,
									"com.galroto.ee.tracker.core",
									Messages.TrackerClientData_syncFailed
											+ project.getTitle(), e));
						}
					}
				} else {
					// Falls back to the server-wide pool; the loop stops at the first pooled user
					// with a matching name.
					Collection<String> unpooledUserNames = new HashSet<String>();
					for (String userName : missingUserNames) {
						User user = null;
						for (java.util.Iterator<User> it = getPooledUsers()
								.iterator(); it.hasNext() && user == null;) {
							User poolUser = (User) it.next();
							if (userName.equals(poolUser.getUserName())) {
								user = poolUser;
							}
						}
						if (user == null) {
							unpooledUserNames.add(userName);
						} else {
							users.add(user);
						}
					}
					if (update && !unpooledUserNames.isEmpty()) {
						try {
							// Users fetched here are added to the pool so later calls find them
							// without a server round trip.
							Set<User> unpooledUsers = getSoapClient()
									.getRepositoryUsers(
											unpooledUserNames
													.toArray(new String[] {}));
							getPooledUsers().addAll(unpooledUsers);
							users.addAll(unpooledUsers);
						} catch (RemoteException e) {
							// nothing to do here
						}
					}
				}
			}
		}
		return users;
	}

	/**
	 * Same pattern as the user lookup: unknown ids trigger one refresh of the project's planning
	 * folders, then a single rerun with `update` false. On failure, the folders found before the
	 * refresh are returned.
	 */
	public Set<PlanningFolder> getPlanningFolders(String projectId,
			String[] planningFolderIds, boolean update) {
		Set<PlanningFolder> planningFolders = new HashSet<PlanningFolder>();
		if (planningFolderIds != null) {
			Collection<String> missingPlanningFolders = new HashSet<String>();
			Project project = getProject(projectId);
			for (String planningFolderId : planningFolderIds) {
				PlanningFolder planningFolder = project
						.getPlanningFolder(planningFolderId);
				if (planningFolder == null) {
					missingPlanningFolders.add(planningFolderId);
				} else {
					planningFolders.add(planningFolder);
				}
			}
			if (!missingPlanningFolders.isEmpty() && update) {
				try {
					getSoapClient()
							.updateRepositoryPlanningFoldersFor(project);
					planningFolders = getPlanningFolders(projectId,
							planningFolderIds, false);
				} catch (RemoteException e) {
					StatusHandler.log(new Status(IStatus.ERROR,
							"com.galroto.ee.tracker.core",
							Messages.TrackerClientData_syncFailed
									+ project.getTitle(), e));
				}
			}
		}
		return planningFolders;
	}

	/**
	 * Same single-refresh pattern as `getPlanningFolders`, applied to the project's teams.
	 */
	public Set<Team> getTeams(String projectId, String[] teamIds, boolean update) {
		Set<Team> teams = new HashSet<Team>();
		if (teamIds != null) {
			Collection<String> missingTeams = new HashSet<String>();
			Project project = getProject(projectId);
			for (String teamId : teamIds) {
				Team team = project.getTeam(teamId);
				if (team == null) {
					missingTeams.add(teamId);
				} else {
					teams.add(team);
				}
			}
			if (!missingTeams.isEmpty() && update) {
				try {
					getSoapClient().updateRepositoryTeamsFor(project);
					teams = getTeams(projectId, teamIds, false);
				} catch (RemoteException e) {
					StatusHandler.log(new Status(IStatus.ERROR,
							"com.galroto.ee.tracker.core",
							Messages.TrackerClientData_syncFailed
									+ project.getTitle(), e));
				}
			}
		}
		return teams;
	}

	/**
	 * Same single-refresh pattern, applied to tags, which are matched by name rather than by id.
	 */
	public Set<Tag> getTags(String projectId, String[] tagNames, boolean update) {
		Set<Tag> tags = new HashSet<Tag>();
		if (tagNames != null) {
			Collection<String> missingTags = new HashSet<String>();
			Project project = getProject(projectId);
			for (String tagName : tagNames) {
				Tag tag = project.getTag(tagName);
				if (tag == null) {
					missingTags.add(tagName);
				} else {
					tags.add(tag);
				}
			}
			if (!missingTags.isEmpty() && update) {
				try {
					getSoapClient().updateRepositoryTagsFor(project);
					tags = getTags(projectId, tagNames, false);
				} catch (RemoteException e) {
					StatusHandler.log(new Status(IStatus.ERROR,
							"com.galroto.ee.tracker.core",
							Messages.TrackerClientData_syncFailed
									+ project.getTitle(), e));
				}
			}
		}
		return tags;
	}

	/**
	 * Lookup project with given projectId. First check the server-wide list,
	 * second check in a special list holding individually retrieved projects,
	 * third query connected server.
	 */
	public Project getProject(String projectId) {
		// A null id skips the scan of the server-wide set and goes straight to the individually
		// fetched projects.
		if (projects != null && projectId != null) {
			for (Project project : projects) {
				if (project.getId().equals(projectId)) {
					return project;
				}
			}
		}
		// Created lazily because a deserialized or newly built instance may hold null here.
		if (otherProjects == null) {
			otherProjects = new HashMap<String, Project>();
		}
		Project otherProject = otherProjects.get(projectId);
		if (otherProject == null) {
			try {
				// The result is stored under the id the server returned. A RemoteException or a
				// null answer is not cached, so the next call asks the server again.
				otherProject = getSoapClient().getProject(projectId);
				if (otherProject != null) {
					otherProjects.put(otherProject.getId(), otherProject);
				}
			} catch (RemoteException e) {
				// nothing to do here
			}
		}
		return otherProject;
	}
	
	/**
	 * Returns whatever user set the project holds; an unknown project yields an immutable empty
	 * set.
	 */
	public Set<User> getProjectMembers(String projectId) {
		Project project = getProject(projectId);
		if (project == null) {
			return Collections.emptySet();
		}
		project.isUsersCached();
		return project.getUsers();
	}

	/**
	 * Loads the project's trackers on first use, then returns the project's own set; an unknown
	 * project gives an immutable empty set. The getters down to `getTeams` follow this same
	 * pattern for their kinds.
	 */
	public Set<Tracker> getProjectTrackers(String projectId) {
		Project project = getProject(projectId);
		if (project != null) {
			ensureProjectTrackersAreInitialized(project);
			return project.getTrackers();
		} else {
			return Collections.emptySet();
		}
	}

	public Set<TrackerUnit> getProjectTrackerUnits(String projectId) {
		Project project = getProject(projectId);
		if (project != null) {
			ensureProjectTrackerUnitsAreInitialized(project);
			return project.getTrackerUnits();
		} else {
			return Collections.emptySet();
		}
	}

	public Set<Release> getProjectReleases(String projectId) {
		Project project = getProject(projectId);
		if (project != null) {
			ensureProjectReleasesAreInitialized(project);
			return project.getReleases();
		} else {
			return Collections.emptySet();
		}
	}

	public Set<PlanningFolder> getPlanningFolders(String projectId) {
		Project project = getProject(projectId);
		if (project != null) {
			ensurePlanningFoldersAreInitialized(project);
			return project.getPlanningFolders();
		} else {
			return Collections.emptySet();
		}
	}

	public Set<Tag> getTags(String projectId) {
		Project project = getProject(projectId);
		if (project != null) {
			ensureTagsAreInitialized(project);
			return project.getTags();
		} else {
			return Collections.emptySet();
		}
	}

	public Set<Team> getTeams(String projectId) {
		Project project = getProject(projectId);
		if (project != null) {
			ensureTeamsAreInitialized(project);
			return project.getTeams();
		} else {
			return Collections.emptySet();
		}
	}
	
	/**
	 * Unlike the getters above, this returns null for an unknown project;
	 * `getProjectApplicationFolders` turns that null into an empty set.
	 */
	public Set<TaskGroup> getProjectTaskGroups(String projectId) {
		Project project = getProject(projectId);
		if (project != null) {
			ensureProjectTaskGroupsAreInitialized(project);
			return project.getTaskGroups();
		} else {
			return null;
		}
	}

	/**
	 * Dispatches on the prefix: "taskgrp", "tracker" or "plan". Any other prefix returns an empty
	 * set, and a null prefix fails on `equals`. Example: for "plan", a folder whose parent id
	 * starts with "PlanningApp" is kept, while a folder nested under another planning folder is
	 * skipped.
	 */
	public Set<IApplicationFolder> getProjectApplicationFolders(
			String projectId, String folderIdPrefix) {
		Collection folders = null;
		if (folderIdPrefix.equals("taskgrp")) {
			folders = getProjectTaskGroups(projectId);
		} else if (folderIdPrefix.equals("tracker")) {
			folders = getProjectTrackers(projectId);
		} else if (folderIdPrefix.equals("plan")) {
			folders = new HashSet<PlanningFolder>();
			Set<PlanningFolder> pfs = getPlanningFolders(projectId);
			for (PlanningFolder pf : pfs) {
				// only top-level planning folders
				if (pf.getParentFolderId().startsWith("PlanningApp")) {
					folders.add(pf);
				}
			}
		}
		if (folders == null) {
			return Collections.emptySet();
		}
		// The raw `Collection` lets three differently typed sets leave through one return type;
		// this cast is unchecked.
		return (Set<IApplicationFolder>) folders;
	}

	public Tracker getProjectTracker(String projectId, String trackerId) {
		Project project = getProject(projectId);
		if (project != null) {
			ensureProjectTrackersAreInitialized(project);
			return project.getTracker(trackerId);
		} else {
			return null;
		}
	}

	public TrackerUnit getProjectTrackerUnit(String projectId,
			String trackerUnitId) {
		Project project = getProject(projectId);
		if (project != null) {
			ensureProjectTrackerUnitsAreInitialized(project);
			return project.getTrackerUnit(trackerUnitId);
		} else {
			return null;
		}
	}

	public Release getProjectRelease(String projectId, String releaseId) {
		Project project = getProject(projectId);
		if (project != null) {
			ensureProjectReleasesAreInitialized(project);
			return project.getRelease(releaseId);
		} else {
			return null;
		}
	}

	public PlanningFolder getPlanningFolder(String projectId,
			String planningFolderId) {
		Project project = getProject(projectId);
		if (project != null) {
			ensurePlanningFoldersAreInitialized(project);
			return project.getPlanningFolder(planningFolderId);
		} else {
			return null;
		}
	}

	public Team getTeam(String projectId, String teamId) {
		Project project = getProject(projectId);
		if (project != null) {
			ensureTeamsAreInitialized(project);
			return project.getTeam(teamId);
		} else {
			return null;
		}
	}

	public TaskGroup getProjectTaskGroup(String projectId, String taskGroupId) {
		Project project = getProject(projectId);
		if (project != null) {
			ensureProjectTaskGroupsAreInitialized(project);
			return project.getTaskGroup(taskGroupId);
		} else {
			return null;
		}
	}

	/**
	 * Only tracker and task group ids are recognised; any other id, including a planning folder
	 * id, gives null.
	 */
	public IApplicationFolder getProjectApplicationFolder(String projectId,
            String folderId) {
	    if (isTrackerId(folderId)) {
			return getProjectTracker(projectId, folderId);
		} else if (isTaskGroupId(folderId)) {
			return getProjectTaskGroup(projectId, folderId);
		} else {
			return null;
		}
    }

	/**
	 * Resolves the folder, which may contact the server, then fills each missing detail with its
	 * own call. Each call has its own try block, so a failed field load does not stop assignments
	 * or workflow transitions from loading.
	 */
	public IApplicationFolder getApplicationFolder(String folderId) {
	    if (isTrackerId(folderId)) {
	    	Tracker tracker = getTracker(folderId);
	    	if (tracker != null) {
		        if (!tracker.isFieldsCached()) {
		        	try {
		            	getSoapClient().updateTrackerFieldData(tracker);
	                } catch (RemoteException e) {
	                	// nothing to do here
	                }
		        }
		        if (!tracker.isAssignmentsCached()) {
		        	try {
		        		getSoapClient().updateTrackerAssignmentData(tracker);
	                } catch (RemoteException e) {
	                	// nothing to do here
	                }
		        }
		        if (!tracker.isWorkflowTransitionsCached()) {
		        	try {
		        		getSoapClient().updateTrackerWorkflowTransitionData(tracker);
	                } catch (RemoteException e) {
	                	// nothing to do here
	                }
		        }
	    	}
	    	return tracker;
	    } else if (isTaskGroupId(folderId)) {
	    	TaskGroup taskGroup = getTaskGroup(folderId);
	    	if (taskGroup != null && !taskGroup.isFieldsCached()) {
	        	try {
	            	getSoapClient().updateTaskGroupFieldData(taskGroup);
                } catch (RemoteException e) {
                	// nothing to do here
                }
	    	}
	    	return taskGroup;
	    }
	    return null;
    }

	/**
	 * Search order: cached projects; then the server's owning-project id, loaded through
	 * `getProjectTracker`; then the `applicationFolders` map; and last, a direct fetch of the
	 * tracker alone.
	 */
	public Tracker getTracker(String trackerId) {
		if (!isTrackerId(trackerId)) {
			return null;
		}
		Tracker tracker = findTracker(trackerId);
		if (tracker == null) {
			String projectId = null;
			try {
				projectId = getSoapClient().getTrackerProjectId(trackerId);
			} catch (RemoteException e) {
				// The error is only logged; the later steps still try to find the tracker.
				StatusHandler.log(new Status(IStatus.ERROR,
						"com.galroto.ee.tracker.core",
						Messages.TrackerClientData_trackerNotFound
								+ trackerId
								+ Messages.TrackerClientData_trackerNotFound2,
						e));
			}
			if (projectId != null) {
				tracker = getProjectTracker(projectId, trackerId);
			}
		}
		if (tracker == null) {
			// Created here so that the direct-fetch branch below always has a map to store into.
			if (applicationFolders == null) {
				applicationFolders = new HashMap<String, IApplicationFolder>();
			}
			IApplicationFolder applicationFolder = applicationFolders
					.get(trackerId);
			if (applicationFolder != null
					&& applicationFolder instanceof Tracker) {
				tracker = (Tracker) applicationFolder;
			}
		}
		if (tracker == null) {
			try {
				tracker = getSoapClient().getTracker(trackerId);
				if (tracker != null) {
					applicationFolders.put(tracker.getId(), tracker);
				}
			} catch (RemoteException e) {
				StatusHandler.log(new Status(IStatus.ERROR,
						"com.galroto.ee.tracker.core",
						Messages.TrackerClientData_trackerNotFound
								+ trackerId
								+ Messages.TrackerClientData_trackerNotFound2,
						e));
			}
		}
		return tracker;
	}

	/**
	 * Search order differs from `getTracker`: the `applicationFolders` map is checked before any
	 * server call. A task group found through its project is also stored in that map.
	 */
	public TaskGroup getTaskGroup(String taskGroupId) {
		TaskGroup taskGroup = findTaskGroup(taskGroupId);
		if (taskGroup == null) {
			if (applicationFolders == null) {
				applicationFolders = new HashMap<String, IApplicationFolder>();
			}
			IApplicationFolder applicationFolder = applicationFolders
					.get(taskGroupId);
			if (applicationFolder != null
					&& applicationFolder instanceof TaskGroup) {
				taskGroup = (TaskGroup) applicationFolder;
			}
		}
		// still not found anywhere ... download from server
		if (taskGroup == null) {
			String projectId = null;
			try {
				projectId = getSoapClient().getTaskGroupProjectId(taskGroupId);
			} catch (RemoteException e) {
				StatusHandler.log(new Status(IStatus.ERROR,
						"com.galroto.ee.tracker.core",
						Messages.TrackerClientData_taskGroupNotFound
								+ taskGroupId
								+ Messages.TrackerClientData_taskGroupNotFound2,
						e));
			}
			if (projectId != null) {
				taskGroup = getProjectTaskGroup(projectId, taskGroupId);
			}
			if (taskGroup == null) {
				try {
					taskGroup = getSoapClient().getTaskGroup(taskGroupId);
				} catch (RemoteException e) {
					StatusHandler.log(new Status(IStatus.ERROR,
							"com.galroto.ee.tracker.core",
							Messages.TrackerClientData_taskGroupNotFound
									+ taskGroupId
									+ Messages.TrackerClientData_taskGroupNotFound2,
							e));
				}
			}
			// Reached only after the map was created above, so the `put` has a target.
			if (taskGroup != null) {
				applicationFolders.put(taskGroup.getId(), taskGroup);
			}
		}
		return taskGroup;
	}

	/**
	 * Reads only the users the project already holds and never refreshes membership.
	 */
	public User findProjectMember(String projectId, String userName) {
		Project project = getProject(projectId);
		if (project == null) {
			return null;
		}
		return project.getUser(userName);
	}

	/**
	 * `findTracker` searches only data already cached, so a tracker not yet loaded into any known
	 * project gives null; the task group by-id and by-name lookups use `getTaskGroup` instead,
	 * which may go to the server.
	 */
	public Field getTrackerFieldById(String trackerId, String fieldId) {
		Tracker tracker = findTracker(trackerId);
		Field field = null;
		if (tracker != null) {
			ensureTrackerFieldsAreCached(tracker);
			field = tracker.getFieldById(fieldId);
		}
		return field;
	}

	public Field getTrackerFieldByName(String trackerId, String name) {
		Tracker tracker = findTracker(trackerId);
		Field field = null;
		if (tracker != null) {
			ensureTrackerFieldsAreCached(tracker);
			field = tracker.getFieldByName(name);
		}
		return field;
	}

	public Field getTrackerUserDefinedFieldByName(String trackerId, String name) {
		Tracker tracker = findTracker(trackerId);
		Field field = null;
		if (tracker != null) {
			ensureTrackerFieldsAreCached(tracker);
			field = tracker.getUserDefinedFieldByName(name);
		}
		return field;
	}

	public Set<Field> getTrackerFields(String trackerId) {
		Tracker tracker = findTracker(trackerId);
		Set<Field> fields = Collections.emptySet();
		if (tracker != null) {
			ensureTrackerFieldsAreCached(tracker);
			fields = tracker.getFields();
		}
		return fields;
	}

	/**
	 * Loads assignments inline instead of through the helper, so that a RemoteException returns an
	 * immutable empty map rather than the tracker's unfilled map.
	 */
	public Map<String, String> getTrackerAssignments(String trackerId) {
		Tracker tracker = findTracker(trackerId);
		if (tracker == null) {
			return Collections.emptyMap();
		}
		if (tracker.isAssignmentsCached()) {
			return tracker.getAssignments();
		}
		try {
			getSoapClient().updateTrackerAssignmentData(tracker);
			return tracker.getAssignments();
		} catch (RemoteException e) {
			return Collections.emptyMap();
		}
	}

	/**
	 * Returns null both for an unknown tracker and for a name with no assignment.
	 */
	public String getTrackerAssignment(String trackerId, String name) {
		Tracker tracker = findTracker(trackerId);
		if (tracker != null) {
			ensureTrackerAssignmentsAreCached(tracker);
			return tracker.getAssignment(name);
		}
		return null;
	}

	public Set<WorkflowTransition> getTrackerWorkflowTransitions(
			String trackerId) {
		Tracker tracker = findTracker(trackerId);
		if (tracker != null) {
			ensureTrackerWorkflowTransitionsAreCached(tracker);
			return tracker.getWorkflowTransitions();
		}
		return Collections.emptySet();
	}

	/**
	 * The prefix check keeps non-tracker ids away from the cast, and also skips the project fetch
	 * that `findApplicationFolder` would do.
	 */
	public Tracker findTracker(String projectId, String trackerId) {
		return isTrackerId(trackerId) ? (Tracker) findApplicationFolder(
				projectId, "tracker", trackerId) : null;
	}

	public Tracker findTracker(String trackerId) {
		return isTrackerId(trackerId) ? (Tracker) findApplicationFolder(
				"tracker", trackerId) : null;
	}

	public Field getTaskGroupFieldById(String taskGroupId, String fieldId) {
		TaskGroup taskGroup = getTaskGroup(taskGroupId);
		Field field = null;
		if (taskGroup != null) {
			ensureTaskGroupFieldsAreCached(taskGroup);
			field = taskGroup.getFieldById(fieldId);
		}
		return field;
	}

	public Field getTaskGroupFieldByName(String taskGroupId, String name) {
		TaskGroup taskGroup = getTaskGroup(taskGroupId);
		Field field = null;
		if (taskGroup != null) {
			ensureTaskGroupFieldsAreCached(taskGroup);
			field = taskGroup.getFieldByName(name);
		}
		return field;
	}

	/**
	 * Uses the cache-only `findTaskGroup`, so a task group known only to the server gives an empty
	 * set here, even though the by-id and by-name lookups would fetch it.
	 */
	public Set<Field> getTaskGroupFields(String taskGroupId) {
		TaskGroup taskGroup = findTaskGroup(taskGroupId);
		Set<Field> fields = Collections.emptySet();
		if (taskGroup != null) {
			ensureTaskGroupFieldsAreCached(taskGroup);
			fields = taskGroup.getFields();
		}
		return fields;
	}

	/**
	 * No prefix guard here, unlike `findTracker`; the cast relies on the project returning a
	 * TaskGroup for the "taskgrp" prefix.
	 */
	public TaskGroup findTaskGroup(String projectId, String taskGroupId) {
		return (TaskGroup) findApplicationFolder(projectId, "taskgrp", taskGroupId);
	}

	public TaskGroup findTaskGroup(String taskGroupId) {
		return (TaskGroup) findApplicationFolder("taskgrp", taskGroupId);
	}

	/**
	 * Picks the tracker or task group path by id prefix; any other id yields an empty set.
	 */
	public Set<Field> getApplicationFolderFields(String folderId) {
		if (isTrackerId(folderId)) {
			return getTrackerFields(folderId);
		} else if (isTaskGroupId(folderId)) {
			return getTaskGroupFields(folderId);
		} else {
			return Collections.emptySet();
		}
	}

	/**
	 * `getProject` may fetch the project from the server, so this variant can reach the network,
	 * while the two-argument one cannot.
	 */
	public IApplicationFolder findApplicationFolder(String projectId,
			String folderIdPrefix, String folderId) {
		Project project = getProject(projectId);
		if (project == null) {
			return null;
		}
		return project.getApplicationFolder(folderIdPrefix, folderId);
	}

	/**
	 * The first match wins, and the server-wide set is searched before the individually fetched
	 * projects; this variant never contacts the server.
	 */
	public IApplicationFolder findApplicationFolder(String folderIdPrefix, String folderId) {
		if (projects == null && otherProjects == null) {
			return null;
		}
		if (projects != null) {
			for (Project project : projects) {
				IApplicationFolder applicationFolder = project.getApplicationFolder(folderIdPrefix, folderId);
				if (applicationFolder != null) {
					return applicationFolder;
				}
			}
		}
		if (otherProjects != null) {
			Collection<Project> values = otherProjects.values();
			for (Project otherProject : values) {
				IApplicationFolder applicationFolder = otherProject.getApplicationFolder(folderIdPrefix, folderId);
				if (applicationFolder != null) {
					return applicationFolder;
				}
			}
		}
		return null;
	}

	/**
	 * Like the prefix variant but keyed by id alone. It falls back to `getApplicationFolder`,
	 * which may fetch from the server and load the folder's details.
	 */
	public IApplicationFolder findApplicationFolder(String folderId) {
		if (projects == null && otherProjects == null) {
			return null;
		}
		if (projects != null) {
			for (Project project : projects) {
				IApplicationFolder applicationFolder = project.getApplicationFolder(folderId);
				if (applicationFolder != null) {
					return applicationFolder;
				}
				else if (folderId.startsWith("taskgrp")) {
					applicationFolder = project.getTaskGroup(folderId);
					if (applicationFolder != null) {
						return applicationFolder;
					}
				}
			}
		}
		if (otherProjects != null) {
			Collection<Project> values = otherProjects.values();
			for (Project otherProject : values) {
				IApplicationFolder applicationFolder = otherProject.getApplicationFolder(folderId);
				if (applicationFolder != null) {
					return applicationFolder;
				}
			}
		}
		return getApplicationFolder(folderId);
	}

	/**
	 * Reuses the client the connector manages for this URL. Otherwise it builds one from the task
	 * repository registered under the same URL, and gives null when no such repository exists or
	 * its URL is malformed.
	 */
	private TrackerSoapClient getSoapClient() {
		TrackerSoapClient soapClient = TrackerCorePlugin.getDefault()
				.getRepositoryConnector().getClientManager()
				.getClient(getServerUrl());
		if (soapClient == null) {
			// no client yet, create one for the configured repository
			TaskRepository repository = TasksUiPlugin.getRepositoryManager()
					.getRepository(getServerUrl());
			if (repository != null) {
				try {
					soapClient = TrackerCorePlugin.getDefault()
							.getRepositoryConnector().getClientManager()
							.createClient(repository);
				} catch (MalformedURLException e) {
					// nothing to do here
				}
			}
		}
		return soapClient;
	}

	/**
	 * Each `ensure...` helper below checks one cached flag and makes at most one server update.
	 * Failures are ignored, so the caller then reads whatever the project or folder already holds.
	 */
	private void ensureProjectTaskGroupsAreInitialized(Project project) {
		if (!project.isTaskGroupsCached()) {
			try {
				getSoapClient().updateRepositoryTaskGroupsFor(project);
			} catch (RemoteException e) {
				// nothing to do here
			}
		}
	}

	private void ensureProjectTrackersAreInitialized(Project project) {
		if (!project.isTrackersCached()) {
			try {
				getSoapClient().updateRepositoryTrackersFor(project);
			} catch (RemoteException e) {
				// nothing to do here
			}
		}
	}

	private void ensureProjectTrackerUnitsAreInitialized(Project project) {
		if (!project.isTrackerUnitsCached()) {
			try {
				getSoapClient().updateTrackerUnitsFor(project);
			} catch (RemoteException e) {
				// nothing to do here
			}
		}
	}

	private void ensureProjectReleasesAreInitialized(Project project) {
		if (!project.isReleasesCached()) {
			try {
				getSoapClient().updateRepositoryReleasesFor(project);
			} catch (RemoteException e) {
				// nothing to do here
			}
		}
	}

	private void ensurePlanningFoldersAreInitialized(Project project) {
		if (!project.isPlanningFoldersCached()) {
			try {
				getSoapClient().updateRepositoryPlanningFoldersFor(project);
			} catch (RemoteException e) {
				// nothing to do here
			}
		}
	}

	private void ensureTagsAreInitialized(Project project) {
		if (!project.isTagsCached()) {
			try {
				getSoapClient().updateRepositoryTagsFor(project);
			} catch (RemoteException e) {
				// nothing to do here
			}
		}
	}

	private void ensureTeamsAreInitialized(Project project) {
		if (!project.isTeamsCached()) {
			try {
				getSoapClient().updateRepositoryTeamsFor(project);
			} catch (RemoteException e) {
				// nothing to do here
			}
		}
	}

	/**
	 * Shared by the tracker field getters, so each field lookup costs at most one load per
	 * tracker.
	 */
	private void ensureTrackerFieldsAreCached(Tracker tracker) {
		if (!tracker.isFieldsCached()) {
			try {
				getSoapClient().updateTrackerFieldData(tracker);
			} catch (RemoteException e) {
				// nothing to do here
			}
		}
	}

	private void ensureTrackerAssignmentsAreCached(Tracker tracker) {
		if (!tracker.isAssignmentsCached()) {
			try {
				getSoapClient().updateTrackerAssignmentData(tracker);
			} catch (RemoteException e) {
				// nothing to do here
			}
		}
	}

	private void ensureTrackerWorkflowTransitionsAreCached(Tracker tracker) {
		if (!tracker.isWorkflowTransitionsCached()) {
			try {
				getSoapClient().updateTrackerWorkflowTransitionData(tracker);
			} catch (RemoteException e) {
				// nothing to do here
			}
		}
	}

	private void ensureTaskGroupFieldsAreCached(TaskGroup taskGroup) {
		if (!taskGroup.isFieldsCached()) {
			try {
				getSoapClient().updateTaskGroupFieldData(taskGroup);
			} catch (RemoteException e) {
				// nothing to do here
			}
		}
	}

	/**
	 * Prefix tests classify folder ids; a null id is neither a tracker nor a task group.
	 */
	private boolean isTrackerId(String id) {
		return id != null && id.startsWith("tracker");
	}

	private boolean isTaskGroupId(String id) {
		return id != null && id.startsWith("taskgrp");
	}

	/**
	 * @param applicationFolders the applicationFolders to set
	 */
	public void setApplicationFolders(
			Map<String, IApplicationFolder> applicationFolders) {
		// Replaces the map wholesale; null is accepted, because the tracker and task group lookups
		// recreate it on demand.
		this.applicationFolders = applicationFolders;
	}

	/**
	 * @param otherProjects the otherProjects to set
	 */
	public void setOtherProjects(Map<String, Project> otherProjects) {
		// Replaces the map wholesale; a null value is recreated empty by the next `getProject`
		// call.
		this.otherProjects = otherProjects;
	}
}
