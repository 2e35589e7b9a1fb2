/*
 * Pairs a board tracker with one of its status values. toString returns only the status, so a
 * displayed instance shows the status text.
 */
package com.galroto.ee.kanbanboard;

/**
 * Object holder for a tracker and tracker status.
 *
 */
public class KanbanBoardTrackerStatus {

	private KanbanBoardTracker tracker;
	private String status;
	
	public KanbanBoardTrackerStatus(KanbanBoardTracker tracker, String status) {
		this.tracker = tracker;
		this.status = status;
	}
	
	public KanbanBoardTracker getTracker() {
		return this.tracker;
	}
	
	public String getStatus() {
		return this.status;
	}
	
	public String toString() {
		return this.status;
	}
}
