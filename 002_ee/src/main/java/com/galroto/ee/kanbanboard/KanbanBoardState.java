/*
 * Models one board column: an id, label and description, plus constraints and a list of
 * per-tracker status sets. An artifact is in the column when the entry for its tracker lists its
 * status. The tracker list feeds a map keyed by tracker id, which is built lazily and read by
 * isArtifactInState and getTrackerStatuses; getTrackerStatuses also adds a new empty entry to
 * both. getDefaultState maps a tracker status value to one of the default column labels.
 */
package com.galroto.ee.kanbanboard;

import com.galroto.ee.model.Artifact;
import com.galroto.ee.tracker.core.common.model.Field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Definition of a card board state.  Each state corresponds with a column
 * on the board.  A state can contain any number of tracker statuses.
 *
 */
@SuppressWarnings("nls")
public class KanbanBoardState {

	private String id;
	private String label;
	private String description;
	private List<KanbanBoardConstraint> constraints = new ArrayList<KanbanBoardConstraint>();
	private List<KanbanBoardStateTracker> trackers = new ArrayList<KanbanBoardStateTracker>();
	/**
	 * Stays null until getTrackerMap first runs; after that it is the lookup used by
	 * isArtifactInState and getTrackerStatuses.
	 */
	private Map<String, KanbanBoardStateTracker> trackerMap;
	public static final String NEW = "New";
	public static final String IN_PROGRESS = "In Progress";
	public static final String IN_TESTING = "In Testing";
	public static final String DONE = "Done";
	/**
	 * Entries are lowercase with no spaces, because getDefaultState normalizes status values to
	 * that form before looking them up.
	 */
	private static final List<String> DEFAULT_NEW_STATUSES = new ArrayList<String>();
	private static final List<String> DEFAULT_IN_PROGRESS_STATUSES = new ArrayList<String>();
	private static final List<String> DEFAULT_IN_TESTING_STATUSES = new ArrayList<String>();
	
	static {
		DEFAULT_NEW_STATUSES.add("notstarted");
		DEFAULT_NEW_STATUSES.add("pending");
		DEFAULT_NEW_STATUSES.add("underconsideration");
		DEFAULT_NEW_STATUSES.add("new");
		DEFAULT_NEW_STATUSES.add("open");
		
		DEFAULT_IN_PROGRESS_STATUSES.add("inprogress");
		DEFAULT_IN_PROGRESS_STATUSES.add("indevelopment");
		
		DEFAULT_IN_TESTING_STATUSES.add("intesting");
		DEFAULT_IN_TESTING_STATUSES.add("testing");
		DEFAULT_IN_TESTING_STATUSES.add("qa");
	}

	/**
	 * A random UUID gives each new state a distinct id, and equals and hashCode depend on that id.
	 */
	public KanbanBoardState() {
		this(UUID.randomUUID().toString());
	}
	
	public KanbanBoardState(String id) {
		this.id = id;
	}
	
	public String getId() {
		return this.id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getLabel() {
		return this.label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Duplicates are detected with the constraint's equals, and getConstraints returns this same
	 * list rather than a copy.
	 */
	public void addConstraint(KanbanBoardConstraint constraint) {
		if (!constraints.contains(constraint)) {
			this.constraints.add(constraint);
		}
	}
	
	public void removeConstraint(KanbanBoardConstraint constraint) {
		this.constraints.remove(constraint);
	}
	
	public List<KanbanBoardConstraint> getConstraints() {
		return this.constraints;
	}
	
	/**
	 * contains uses KanbanBoardStateTracker.equals, so an entry with the same state id and tracker
	 * id counts as already present. This method adds to the list only, not to an already built
	 * trackerMap.
	 */
	public void addTracker(KanbanBoardStateTracker tracker) {
		if (!this.trackers.contains(tracker)) {
			this.trackers.add(tracker);
		}
	}
	
	public void removeTracker(KanbanBoardStateTracker tracker) {
		this.trackers.remove(tracker);
	}
	
	public List<KanbanBoardStateTracker> getTrackers() {
		return this.trackers;
	}
	
	public boolean isArtifactInState(Artifact artifact) {
		// An artifact whose tracker has no entry is never in this state. Otherwise the status must
		// match a listed status exactly, including case.
		KanbanBoardStateTracker tracker = getTrackerMap().get(artifact.getTrackerId());
		if (tracker != null) {
			return tracker.getStatuses().contains(artifact.getStatus());
		}
		return false;
	}
	
	/**
	 * Convenience method to return a map of tracker id's to KanbanBoardStateTracker's.
	 */
	public Map<String, KanbanBoardStateTracker> getTrackerMap() {
		// The map is built once from the trackers present at the first call and then reused. Later
		// addTracker or removeTracker calls do not change it, so trackers should be added before
		// the first lookup.
		if (this.trackerMap == null) {
			this.trackerMap = new HashMap<String, KanbanBoardStateTracker>();
			for (KanbanBoardStateTracker tracker : this.trackers) {
				this.trackerMap.put(tracker.getTrackerId(), tracker);
			}
		}
		return this.trackerMap;
	}
	
	/**
	 * Convenience method to return all the statuses for a given tracker id, which should
	 * be treated equally as part of a board state.
	 */
	public List<String> getTrackerStatuses(String trackerId) {
		KanbanBoardStateTracker stateTracker = getTrackerMap().get(trackerId);
		if (stateTracker == null) {
			// For an unknown tracker, this creates an empty entry owned by this state and
			// registers it in both the map and the list. Repeat calls then return the same list,
			// and callers may add statuses to it directly.
			stateTracker = new KanbanBoardStateTracker(getId(), trackerId);
			// The field is used directly here because the getTrackerMap call above has already
			// initialized it.
			this.trackerMap.put(trackerId, stateTracker);
			this.trackers.add(stateTracker);
		}
		return stateTracker.getStatuses();
	}
	
	public String toString() {
		return this.label + " (" + this.id + ")";
	}
	
	/**
	 * States are equal when their ids match, whatever their label or trackers. Objects of other
	 * types fall back to identity comparison.
	 */
	public boolean equals(Object compareTo) {
		if (compareTo instanceof KanbanBoardState) {
			return this.id.equals(((KanbanBoardState)compareTo).getId());
		}
		return super.equals(compareTo);
	}
	
	public int hashCode() {
		return this.id.hashCode();
	}
	
	/**
	 * A value class of "Close" wins first and gives DONE. Otherwise the value is lowercased with
	 * spaces removed, so "In Progress" becomes "inprogress" and maps to IN_PROGRESS. A value that
	 * matches no list gives null.
	 */
	public static String getDefaultState(Field.FieldValue fieldValue) {
		if (fieldValue.getValueClass().equals("Close")) {
			return DONE;
		} else if (DEFAULT_NEW_STATUSES.contains(fieldValue.getValue().toLowerCase().replace(" ", ""))) {
			return NEW;
		} else if (DEFAULT_IN_PROGRESS_STATUSES.contains(fieldValue.getValue().toLowerCase().replace(" ", ""))) {
			return IN_PROGRESS;
		} else if (DEFAULT_IN_TESTING_STATUSES.contains(fieldValue.getValue().toLowerCase().replace(" ", ""))) {
			return IN_TESTING;
		}
		return null;
	}
	
}
