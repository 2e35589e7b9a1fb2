/*
 * Wraps a tracker id. Equality, hash and string form all come from that id alone, and subclasses
 * that also carry a state id override equals and hashCode.
 */
package com.galroto.ee.kanbanboard;

/**
 * Base class for tracking what trackers are used in the board.
 *
 */
public class KanbanBoardTracker {

	private String trackerId;
	
	public KanbanBoardTracker(String trackerId) {
		this.trackerId = trackerId;
	}
	
	public String getTrackerId() {
		return this.trackerId;
	}
	
	public String toString() {
		return this.trackerId;
	}
	
	public boolean equals(Object compareTo) {
		if (compareTo instanceof KanbanBoardTracker) {
			return this.trackerId.equals(((KanbanBoardTracker)compareTo).getTrackerId());
		}
		return super.equals(compareTo);
	}
	
	public int hashCode() {
		return this.trackerId.hashCode();
	}

}
