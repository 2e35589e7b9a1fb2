/*
 * Wraps one TaskGroup both as a tree node and as an IApplicationFolder, forwarding the folder and
 * field methods to the wrapped group. Its parent is either the project's task group node or
 * another TaskGroupProvider. To list sub-groups, getChildren climbs the parent chain to the
 * ProjectTaskGroupProvider and asks its project for the groups under this group's id, wrapping
 * them with this provider as their parent. Equality and hash code depend only on the group id.
 */
package com.galroto.ee.ui.provider;

import com.galroto.ee.core.common.model.IApplicationFolder;
import com.galroto.ee.core.common.model.TaskGroup;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.tracker.ui.TrackerUIPlugin;

import java.util.Set;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.WorkbenchAdapter;

/**
 * A task group in an application folder tree, as the application folder of
 * its tasks; its children are its sub-groups. Two providers of the same task
 * group are equal.
 */
public class TaskGroupProvider extends WorkbenchAdapter implements IApplicationFolder {

	private final Object parent;

	private final TaskGroup taskGroup;

	/**
	 * @param parent
	 *            the {@link ProjectTaskGroupProvider} or the
	 *            {@link TaskGroupProvider} above it
	 */
	public TaskGroupProvider(Object parent, TaskGroup taskGroup) {
		this.parent = parent;
		this.taskGroup = taskGroup;
	}

	public TaskGroup getTaskGroup() {
		return taskGroup;
	}

	@Override
	public Object[] getChildren(Object object) {
		// The parent chain is climbed until it reaches a node that is not a TaskGroupProvider. For
		// a group two levels deep, the climb passes through its TaskGroupProvider parent and stops
		// at the ProjectTaskGroupProvider. Any other root, including null, gives no children
		// instead of failing.
		Object node = parent;
		while (node instanceof TaskGroupProvider) {
			node = ((TaskGroupProvider) node).parent;
		}
		if (!(node instanceof ProjectTaskGroupProvider)) {
			return new Object[0];
		}
		// The project is looked up through the root node on each call rather than being kept in
		// this provider.
		return ProjectTaskGroupProvider.getTaskGroupProviders(this,
				((ProjectTaskGroupProvider) node).getProject().getTaskGroups(getId()));
	}

	@Override
	public Object getParent(Object object) {
		return parent;
	}

	@Override
	public String getLabel(Object object) {
		return taskGroup.getTitle();
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		TrackerUIPlugin plugin = TrackerUIPlugin.getDefault();
		return plugin == null ? null : plugin.getImageRegistry().getDescriptor("icon-task_group"); //$NON-NLS-1$
	}

	public String getId() {
		return taskGroup.getId();
	}

	public String getTitle() {
		return taskGroup.getTitle();
	}

	public String getDescription() {
		return taskGroup.getDescription();
	}

	public String getPath() {
		return taskGroup.getPath();
	}

	public String getParentFolderId() {
		return taskGroup.getParentFolderId();
	}

	public String getProjectId() {
		return taskGroup.getProjectId();
	}

	public String getFolderIdentifier() {
		return taskGroup.getFolderIdentifier();
	}

	public String getItemIdentifier() {
		return taskGroup.getItemIdentifier();
	}

	public boolean supportsUserDefinedFields() {
		return taskGroup.supportsUserDefinedFields();
	}

	public Set<Field> getFields() {
		return taskGroup.getFields();
	}

	/**
	 * This changes the wrapped group itself, so every provider that wraps the same TaskGroup
	 * object sees the new field.
	 */
	public void addField(Field field) {
		taskGroup.addField(field);
	}

	public Field getFieldById(String id) {
		return taskGroup.getFieldById(id);
	}

	public Field getFieldByName(String name) {
		return taskGroup.getFieldByName(name);
	}

	public Field getUserDefinedFieldByName(String name) {
		return taskGroup.getUserDefinedFieldByName(name);
	}

	public boolean isFieldsCached() {
		return taskGroup.isFieldsCached();
	}

	public void setFieldsCached() {
		taskGroup.setFieldsCached();
	}

	@Override
	public boolean equals(Object obj) {
		// Two providers that wrap different TaskGroup objects with the same id are equal. A
		// provider whose group has a null id is never equal to any provider.
		return obj instanceof TaskGroupProvider && getId() != null
				&& getId().equals(((TaskGroupProvider) obj).getId());
	}

	@Override
	public int hashCode() {
		// This matches equals: equal ids give equal hashes, and a null id gives 0.
		return getId() == null ? 0 : getId().hashCode();
	}

	@Override
	public String toString() {
		return taskGroup.getTitle();
	}

}
