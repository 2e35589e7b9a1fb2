/*
 * Holds one project's details plus caches of its users, releases, planning folders, tracker units,
 * teams, tags and application folders, each loaded on demand. Each of these caches is a map that
 * stays null until its setXCached method creates an empty one. Until then add calls are silently
 * dropped, getters return an empty set or null, and isXCached reports false. Application folders
 * such as trackers and task groups sit in a two-level map keyed first by folder identifier (for
 * example "tracker" or "taskgrp") and then by folder id, and each identifier must be enabled on
 * its own. A loader must therefore call the matching setXCached before adding, and a clearX call
 * returns that cache to the unloaded state.
 */
package com.galroto.ee.tracker.core.common.model;

import com.galroto.ee.core.common.model.IApplicationFolder;
import com.galroto.ee.core.common.model.TaskGroup;
import com.galroto.teamforge.api.tracker.TrackerUnit;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Project implements Serializable {

	private String id;
	private String title;
	private String path;
	private String description;
	private Date dateCreated;
	private boolean locked;

	/**
	 * The outer key is the folder identifier and the inner key is the folder id. A null map means
	 * no folder type is loaded yet; a missing outer key means that one type is not loaded.
	 */
	private Map<String, Map<String, IApplicationFolder>> applicationFolders;
	private Map<String, Tag> tags;
	/**
	 * A second index of task groups by id, filled only while "taskgrp" is cached. getTaskGroup
	 * falls back to it for groups stored under another identifier through addTaskGroup(parentId,
	 * ...). It is replaced by a new empty map whenever setApplicationFoldersCached creates the
	 * outer map.
	 */
	private Map<String, TaskGroup> taskGroups = new HashMap<String, TaskGroup>();
	/**
	 * Keyed by user name. Like the other cache maps below, it stays null until its setXCached
	 * method runs.
	 */
	private Map<String, User> users;
	private Map<String, Release> releases;
	private Map<String, PlanningFolder> planningFolders;
	private Map<String, TrackerUnit> trackerUnits;
	private Map<String, Team> teams;

	/**
	 * Created on first use by getDocumentFolder.
	 */
	private DocumentFolder rootDocFolder;

	private static final long serialVersionUID = 1982949463000791421L;

	public Project(String id, String title, String path, String description,
			Date dateCreated) {
		this.id = id;
		this.title = title;
		this.path = path;
		this.description = description;
		this.dateCreated = dateCreated;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public String getDescription() {
		return description;
	}

	public String getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	public String getTitle() {
		return title;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	/**
	 * Setting the map to null makes isPlanningFoldersCached report false, so adds are dropped
	 * until setPlanningFoldersCached runs again.
	 */
	public void clearPlanningFolders() {
		this.planningFolders = null;
	}

	public void clearTrackerUnits() {
		this.trackerUnits = null;
	}

	public void clearTeams() {
		this.teams = null;
	}

	/**
	 * The map is emptied before it is dropped, so any code still holding this same map instance
	 * also sees it empty; afterwards tags count as uncached.
	 */
	public void clearTags() {
		if (this.tags != null) {
			this.tags.clear();
		}
		this.tags = null;
	}

	/**
	 * Merges every loaded folder type into one read-only set. An identifier whose inner map is
	 * empty adds nothing, and an unloaded outer map gives an empty set.
	 */
	public Set<IApplicationFolder> getApplicationFolders() {
		if (isApplicationFoldersCached()) {
			Set<IApplicationFolder> result = new HashSet<IApplicationFolder>();
			for (String folderIdentifier : this.applicationFolders.keySet()) {
				result.addAll(getApplicationFolders(folderIdentifier));
			}
			return Collections.unmodifiableSet(result);
		} else {
			return Collections.emptySet();
		}
	}

	/**
	 * Returns a read-only copy of one type's folders, or an empty set if
	 * setApplicationFoldersCached(folderIdentifier) never enabled that identifier.
	 */
	public Set<IApplicationFolder> getApplicationFolders(
			String folderIdentifier) {
		if (isApplicationFoldersCached(folderIdentifier)) {
			return Collections.unmodifiableSet(new HashSet<IApplicationFolder>(
					this.applicationFolders.get(folderIdentifier).values()));
		} else {
			return Collections.emptySet();
		}
	}

	public IApplicationFolder getApplicationFolder(String folderIdentifier,
			String id) {
		if (isApplicationFoldersCached(folderIdentifier)) {
			return this.applicationFolders.get(folderIdentifier).get(id);
		} else {
			return null;
		}
	}

	/**
	 * Uses the first identifier, in HashMap iteration order, that the id starts with; for example
	 * id "tracker1234" matches "tracker". The result is null when no identifier matches or nothing
	 * is loaded.
	 */
	public IApplicationFolder getApplicationFolder(String id) {
		if (isApplicationFoldersCached()) {
			// the folder id starts with the identifier of its folder type
			for (String folderPrefix : this.applicationFolders.keySet()) {
				if (id.startsWith(folderPrefix)) {
					return getApplicationFolder(folderPrefix, id);
				}
			}
		}
		return null;
	}

	/**
	 * Files the folder under its own identifier and replaces any entry with the same id. Nothing
	 * is stored if that identifier is not cached.
	 */
	public void addApplicationFolder(
			IApplicationFolder applicationFolder) {
		String folderIdentifier = applicationFolder.getFolderIdentifier();
		if (isApplicationFoldersCached(folderIdentifier)) {
			this.applicationFolders.get(folderIdentifier).put(
					applicationFolder.getId(), applicationFolder);
		}
	}

	public void removeApplicationFolder(
			IApplicationFolder applicationFolder) {
		String folderIdentifier = applicationFolder.getFolderIdentifier();
		if (isApplicationFoldersCached(folderIdentifier)) {
			this.applicationFolders.get(folderIdentifier).remove(
					applicationFolder.getId());
		}
	}

	/**
	 * Files the folder under the given identifier instead of its own, so one folder can be kept
	 * under another key. It is dropped if that key is not cached.
	 */
	public void addApplicationFolder(String folderIdentifier,
			IApplicationFolder applicationFolder) {
		if (isApplicationFoldersCached(folderIdentifier)) {
			this.applicationFolders.get(folderIdentifier).put(
					applicationFolder.getId(), applicationFolder);
		}
	}

	/**
	 * An unchecked cast of the read-only set of "tracker" folders; the set holds whatever was
	 * stored under that key.
	 */
	public Set<Tracker> getTrackers() {
		Collection result = getApplicationFolders("tracker");
		return (Set<Tracker>) result;
	}

	public void addTracker(Tracker tracker) {
		addApplicationFolder(tracker);
	}

	public void removeTracker(Tracker tracker) {
		removeApplicationFolder(tracker);
	}

	public Tracker getTracker(String trackerId) {
		return (Tracker) getApplicationFolder("tracker", trackerId);
	}

	public Set<TaskGroup> getTaskGroups() {
		Collection result = getApplicationFolders("taskgrp");
		return (Set<TaskGroup>) result;
	}

	public Set<TaskGroup> getTaskGroups(String folderId) {
		Collection result = getApplicationFolders(folderId);
		return (Set<TaskGroup>) result;
	}

	/**
	 * The group is stored under its own identifier and, when "taskgrp" is cached, also in the
	 * taskGroups index.
	 */
	public void addTaskGroup(TaskGroup taskGroup) {
		addApplicationFolder(taskGroup);
		if (isApplicationFoldersCached("taskgrp")) {
			taskGroups.put(taskGroup.getId(), taskGroup);
		}
	}

	/**
	 * The group is stored under parentId. The taskGroups entry lets getTaskGroup find it by id
	 * even though it is not under "taskgrp".
	 */
	public void addTaskGroup(String parentId, TaskGroup taskGroup) {
		addApplicationFolder(parentId, taskGroup);
		if (isApplicationFoldersCached("taskgrp")) {
			taskGroups.put(taskGroup.getId(), taskGroup);
		}
	}

	/**
	 * Looks under "taskgrp" first, then in the taskGroups index, and returns null if neither holds
	 * the id.
	 */
	public TaskGroup getTaskGroup(String taskGroupId) {
		TaskGroup taskGroup = (TaskGroup) getApplicationFolder("taskgrp",
				taskGroupId);
		if (taskGroup == null) {
			taskGroup = taskGroups.get(taskGroupId);
		}
		return taskGroup;
	}

	/**
	 * Returns a new modifiable set, so adding to or removing from it does not change the cache.
	 */
	public Set<User> getUsers() {
		if (isUsersCached()) {
			return new HashSet<User>(this.users.values());
		} else {
			return Collections.emptySet();
		}
	}

	public void addUser(User user) {
		if (isUsersCached()) {
			this.users.put(user.getUserName(), user);
		}
	}

	public User getUser(String userName) {
		if (isUsersCached()) {
			return this.users.get(userName);
		} else {
			return null;
		}
	}

	public Set<Release> getReleases() {
		if (isReleasesCached()) {
			return new HashSet<Release>(this.releases.values());
		} else {
			return Collections.emptySet();
		}
	}

	public Set<PlanningFolder> getPlanningFolders() {
		if (isPlanningFoldersCached()) {
			return new HashSet<PlanningFolder>(this.planningFolders.values());
		} else {
			return Collections.emptySet();
		}
	}

	public Set<TrackerUnit> getTrackerUnits() {
		if (isTrackerUnitsCached()) {
			return new HashSet<TrackerUnit>(this.trackerUnits.values());
		} else {
			return Collections.emptySet();
		}
	}

	public Set<Team> getTeams() {
		if (isTeamsCached()) {
			return new HashSet<Team>(this.teams.values());
		} else {
			return Collections.emptySet();
		}
	}

	public Set<Tag> getTags() {
		if (isTagsCached()) {
			return new HashSet<Tag>(this.tags.values());
		} else {
			return Collections.emptySet();
		}
	}

	public void addRelease(Release release) {
		if (isReleasesCached()) {
			this.releases.put(release.getReleaseId(), release);
		}
	}

	public void addPlanningFolder(PlanningFolder planningFolder) {
		if (isPlanningFoldersCached()) {
			this.planningFolders.put(planningFolder.getPlanningFolderId(),
					planningFolder);
		}
	}

	public void addTrackerUnit(TrackerUnit trackerUnit) {
		if (isTrackerUnitsCached()) {
			this.trackerUnits.put(trackerUnit.getId(), trackerUnit);
		}
	}

	public void addTeam(Team team) {
		if (isTeamsCached()) {
			this.teams.put(team.getId(), team);
		}
	}

	public void addTag(Tag tag) {
		if (isTagsCached()) {
			this.tags.put(tag.getId(), tag);
		}
	}

	/**
	 * getTag returns null when tags are uncached, so this check also keeps the remove away from a
	 * null map.
	 */
	public void removeTag(String tagId) {
		if (tagId != null && getTag(tagId) != null) {
			this.tags.remove(tagId);
		}
	}

	public Release getRelease(String releaseId) {
		if (isReleasesCached()) {
			return this.releases.get(releaseId);
		} else {
			return null;
		}
	}

	public PlanningFolder getPlanningFolder(String planningFolderId) {
		if (isPlanningFoldersCached()) {
			return this.planningFolders.get(planningFolderId);
		} else {
			return null;
		}
	}

	public TrackerUnit getTrackerUnit(String trackerUnitId) {
		if (isTrackerUnitsCached()) {
			return this.trackerUnits.get(trackerUnitId);
		} else {
			return null;
		}
	}

	public Team getTeam(String teamId) {
		if (isTeamsCached()) {
			return this.teams.get(teamId);
		} else {
			return null;
		}
	}

	public Tag getTag(String tagId) {
		if (isTagsCached()) {
			return this.tags.get(tagId);
		} else {
			return null;
		}
	}

	/**
	 * Scans the cached tags one by one; if two tags share a name, HashMap order decides which is
	 * returned. tagName must not be null.
	 */
	public Tag getTagByName(String tagName) {
		if (isTagsCached()) {
			return this.tags.values().stream()
					.filter(t -> tagName.equals(t.getName())).findFirst().orElse(null);
		} else {
			return null;
		}
	}

	public boolean isUsersCached() {
		if (this.users == null) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isReleasesCached() {
		if (this.releases == null) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isPlanningFoldersCached() {
		if (this.planningFolders == null) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isTrackerUnitsCached() {
		if (this.trackerUnits == null) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isTeamsCached() {
		if (this.teams == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Goes through getDocumentFolder, so the root folder is created on the first call instead of
	 * being checked for null.
	 */
	public boolean isDocumentFolderFieldsCached() {
		return getDocumentFolder().isFieldsCached();
	}

	public boolean isTagsCached() {
		if (this.tags == null) {
			return false;
		} else {
			return true;
		}
	}

	public void setUsersCached() {
		if (isUsersCached()) {
			return;
		} else {
			this.users = new HashMap<String, User>();
		}
	}

	public void setPlanningFoldersCached() {
		if (isPlanningFoldersCached()) {
			return;
		} else {
			this.planningFolders = new HashMap<String, PlanningFolder>();
		}
	}

	public void setTrackerUnitsCached() {
		if (isTrackerUnitsCached()) {
			return;
		} else {
			this.trackerUnits = new HashMap<String, TrackerUnit>();
		}
	}

	public void setTeamsCached() {
		if (isTeamsCached()) {
			return;
		} else {
			this.teams = new HashMap<String, Team>();
		}
	}

	/**
	 * If tags are already cached and clear is true, the existing map is emptied in place.
	 * Otherwise a cached map is left as it is, and an uncached one is created empty.
	 */
	public void setTagsCached(boolean clear) {
		if (isTagsCached()) {
			if (clear) {
				this.tags.clear();
			}
		} else {
			this.tags = new HashMap<String, Tag>();
		}
	}

	public void setTagsCached() {
		setTagsCached(false);
	}

	public boolean isApplicationFoldersCached() {
		if (this.applicationFolders == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * True only when the outer map exists and holds an inner map for this identifier.
	 */
	public boolean isApplicationFoldersCached(String folderIdentifier) {
		if (isApplicationFoldersCached()
				&& this.applicationFolders.get(folderIdentifier) != null) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isTrackersCached() {
		return isApplicationFoldersCached("tracker");
	}

	public boolean isTaskGroupsCached() {
		return isApplicationFoldersCached("taskgrp");
	}

	/**
	 * Creating the outer map also resets the taskGroups index, so the index starts empty along
	 * with the new folder maps.
	 */
	public void setApplicationFoldersCached() {
		if (isApplicationFoldersCached()) {
			return;
		} else {
			this.applicationFolders = 
					new HashMap<String, Map<String, IApplicationFolder>>();
			this.taskGroups = new HashMap<String, TaskGroup>();
		}
	}

	/**
	 * Makes sure the outer map exists, then adds an empty inner map for this identifier; an
	 * identifier that is already cached keeps its contents.
	 */
	public void setApplicationFoldersCached(String folderIdentifier) {
		if (isApplicationFoldersCached(folderIdentifier)) {
			return;
		} else {
			setApplicationFoldersCached();
			this.applicationFolders.put(folderIdentifier,
					new HashMap<String, IApplicationFolder>());
		}
	}

	public void setTrackersCached() {
		if (isTrackersCached()) {
			return;
		} else {
			setApplicationFoldersCached("tracker");
		}
	}

	public void setReleasesCached() {
		if (isReleasesCached()) {
			return;
		} else {
			this.releases = new HashMap<String, Release>();
		}
	}

	public void setTaskGroupsCached() {
		if (isTaskGroupsCached()) {
			return;
		} else {
			setApplicationFoldersCached("taskgrp");
		}
	}

	/**
	 * Builds the root document folder from the project id the first time it is needed and reuses
	 * it on later calls.
	 */
	public DocumentFolder getDocumentFolder() {
		if (rootDocFolder == null) {
			this.rootDocFolder = new DocumentFolder(getId());
		}
		return this.rootDocFolder;
	}
}
