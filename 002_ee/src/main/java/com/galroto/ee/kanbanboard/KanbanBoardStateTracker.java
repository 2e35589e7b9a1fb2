/*
 * Holds the statuses that one tracker contributes to one board state. Identity combines the state
 * id with the inherited tracker id, so one tracker can have a separate entry in each state.
 */
package com.galroto.ee.kanbanboard;

import java.util.ArrayList;
import java.util.List;

/**
 * Definition of a tracker state on a board state.  Each tracker can contain
 * any number of statuses.
 *
 */
public class KanbanBoardStateTracker extends KanbanBoardTracker {

	private String stateId;
	private List<String> statuses = new ArrayList<String>();

	public KanbanBoardStateTracker(String stateId, String trackerId) {
		super(trackerId);
		this.stateId = stateId;
	}
	
	public String getStateId() {
		return this.stateId;
	}
	
	/**
	 * Duplicate statuses are ignored. getStatuses returns the live list, and
	 * KanbanBoardState.getTrackerStatuses hands that list to its callers.
	 */
	public void addStatus(String status) {
		if (!this.statuses.contains(status)) {
			this.statuses.add(status);
		}
	}
	
	public void removeStatus(String status) {
		this.statuses.remove(status);
	}
	
	public List<String> getStatuses() {
		return this.statuses;
	}

	
	public boolean equals(Object compareTo) {
		if (compareTo instanceof KanbanBoardStateTracker) {
			if (this.stateId.equals(((KanbanBoardStateTracker)compareTo).getStateId()) && getTrackerId().equals(((KanbanBoardStateTracker)compareTo).getTrackerId())) {
				return true;
			}
			return false;
		}
		return super.equals(compareTo);
	}
	
	public int hashCode() {
		// Hashes the concatenation of state id and tracker id, which is consistent with equals.
		// String.valueOf turns a null state id into "null" instead of throwing.
		return new StringBuilder(String.valueOf(this.stateId)).append(getTrackerId()).toString().hashCode();
	}

}
