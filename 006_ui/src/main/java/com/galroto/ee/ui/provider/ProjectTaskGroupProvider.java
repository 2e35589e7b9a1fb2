/*
 * A workbench tree node below a project's application folder node that lists the project's
 * top-level task groups. Children come from the parent's client data, looked up by the parent's
 * project id, and each group is wrapped in a TaskGroupProvider whose parent is this node. Deeper
 * levels climb back to this node and call getProject to read their sub-groups.
 */
package com.galroto.ee.ui.provider;

import com.galroto.ee.core.common.model.TaskGroup;
import com.galroto.ee.tracker.core.common.model.Project;
import com.galroto.ee.tracker.ui.Messages;
import com.galroto.ee.tracker.ui.TrackerUIPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.WorkbenchAdapter;

/**
 * The node of the task groups of a project; its children are the top-level
 * task groups. Choosing it means a query of tasks.
 */
public class ProjectTaskGroupProvider extends WorkbenchAdapter {

	private final ProjectApplicationFolderProvider parent;

	public ProjectTaskGroupProvider(ProjectApplicationFolderProvider parent) {
		this.parent = parent;
	}

	@Override
	public Object[] getChildren(Object object) {
		return getTaskGroupProviders(this, parent.getClientData().getProjectTaskGroups(parent.getProjectId()));
	}

	/**
	 * @return the project, its task groups read
	 */
	Project getProject() {
		return parent.getClientData().getProject(parent.getProjectId());
	}

	/**
	 * Also used by TaskGroupProvider.getChildren. Each group is wrapped with the given parent, in
	 * the collection's order. A null collection gives an empty array, and two groups give two
	 * providers.
	 */
	static Object[] getTaskGroupProviders(Object parent, Collection<TaskGroup> taskGroups) {
		List<TaskGroupProvider> children = new ArrayList<TaskGroupProvider>();
		if (taskGroups != null) {
			for (TaskGroup taskGroup : taskGroups) {
				children.add(new TaskGroupProvider(parent, taskGroup));
			}
		}
		return children.toArray();
	}

	@Override
	public Object getParent(Object object) {
		return parent;
	}

	@Override
	public String getLabel(Object object) {
		return Messages.ProjectTaskGroupProvider_label;
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		TrackerUIPlugin plugin = TrackerUIPlugin.getDefault();
		return plugin == null ? null : plugin.getImageRegistry().getDescriptor("icon-task_group"); //$NON-NLS-1$
	}

}
