/*
 * Pairs a story tracker id with the name of its story size field; both are fixed at construction.
 */
package com.galroto.ee.taskboard;

public class TaskBoardStoryTracker {

	private String trackerId;
	private String storySizeField;

	public TaskBoardStoryTracker(String trackerId, String storySizeField) {
		this.trackerId = trackerId;
		this.storySizeField = storySizeField;
	}

	public String getTrackerId() {
		return trackerId;
	}

	public String getStorySizeField() {
		return storySizeField;
	}

}
