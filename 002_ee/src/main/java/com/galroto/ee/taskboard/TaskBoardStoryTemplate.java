package com.galroto.ee.taskboard;

import com.galroto.ee.model.Artifact;

import java.util.ArrayList;
import java.util.List;

/**
 * A story template of a task board configuration: a name and the tasks (title
 * and description) that are created with a new story made from the template.
 */
public class TaskBoardStoryTemplate {

	private String name;
	private List<Artifact> tasks = new ArrayList<Artifact>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Artifact> getTasks() {
		return tasks;
	}

	public void addTask(Artifact task) {
		tasks.add(task);
	}

	public void removeTask(Artifact task) {
		tasks.remove(task);
	}

	@Override
	public String toString() {
		return name;
	}
}
