package com.galroto.ee.taskboard;

import java.util.List;

/**
 * Task board, holding the rows shown on the board: the header row and one row
 * per story with its tasks.
 */
public class TaskBoard {

	private List<TaskBoardStory> taskBoardStories;

	public List<TaskBoardStory> getTaskBoardStories() {
		return taskBoardStories;
	}

	public void setTaskBoardStories(List<TaskBoardStory> taskBoardStories) {
		this.taskBoardStories = taskBoardStories;
	}
}
