package com.galroto.ee.tracker.ui;

import com.galroto.ee.tracker.core.common.model.Project;

import java.util.Set;

/**
 * Is told, in the user interface thread, what a background job read from a
 * tracker repository.
 */
public interface ITrackerJobListener {

	/**
	 * @param projects
	 *            the projects of the repository the user can see; empty if
	 *            they could not be read
	 */
	void projectsReturned(Set<Project> projects);

}
