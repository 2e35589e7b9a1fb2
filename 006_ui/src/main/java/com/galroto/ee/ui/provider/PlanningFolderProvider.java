package com.galroto.ee.ui.provider;

import com.galroto.ee.core.common.model.IApplicationFolder;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.tracker.core.common.model.PlanningFolder;
import com.galroto.ee.tracker.ui.TrackerUIPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.WorkbenchAdapter;

/**
 * A planning folder in an application folder tree, as an application folder
 * (id "plan…"); its children are its sub-folders. Two providers of the same
 * planning folder are equal. Planning folders have no fields of their own.
 */
public class PlanningFolderProvider extends WorkbenchAdapter
		implements IApplicationFolder, Comparable<PlanningFolderProvider> {

	private final Object parent;

	private final PlanningFolder planningFolder;

	/**
	 * @param parent
	 *            the {@link ProjectPlanningFolderProvider} or the
	 *            {@link PlanningFolderProvider} above it; <code>null</code>
	 *            for a provider that only stands for the planning folder,
	 *            e.g. to select it
	 */
	public PlanningFolderProvider(Object parent, PlanningFolder planningFolder) {
		this.parent = parent;
		this.planningFolder = planningFolder;
	}

	public PlanningFolder getPlanningFolder() {
		return planningFolder;
	}

	@Override
	public Object[] getChildren(Object object) {
		ProjectPlanningFolderProvider root = getRoot();
		if (root == null) {
			return new Object[0];
		}
		List<PlanningFolderProvider> children = new ArrayList<PlanningFolderProvider>();
		for (PlanningFolder child : root.getPlanningFolders()) {
			if (getId().equals(child.getParentFolderId())) {
				children.add(new PlanningFolderProvider(this, child));
			}
		}
		return children.toArray();
	}

	private ProjectPlanningFolderProvider getRoot() {
		Object node = parent;
		while (node instanceof PlanningFolderProvider) {
			node = ((PlanningFolderProvider) node).parent;
		}
		return (ProjectPlanningFolderProvider) node;
	}

	@Override
	public Object getParent(Object object) {
		return parent;
	}

	@Override
	public String getLabel(Object object) {
		return planningFolder.getTitle();
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		TrackerUIPlugin plugin = TrackerUIPlugin.getDefault();
		if (plugin == null) {
			return null;
		}
		return plugin.getImageRegistry().getDescriptor(
				planningFolder.isHiddenOrFrozen() ? "icon-planning-folder-hidden" : "icon-planning-folder"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getId() {
		return planningFolder.getPlanningFolderId();
	}

	public String getTitle() {
		return planningFolder.getTitle();
	}

	/**
	 * @return <code>null</code>: the planning folders of the repository's
	 *         cache have no description
	 */
	public String getDescription() {
		return null;
	}

	/**
	 * @return the titles from the top-level folder down to this one
	 */
	public String getPath() {
		return planningFolder.toString();
	}

	public String getParentFolderId() {
		return planningFolder.getParentFolderId();
	}

	/**
	 * @return the project of the tree the folder is in, <code>null</code>
	 *         for a provider without parent
	 */
	public String getProjectId() {
		ProjectPlanningFolderProvider root = getRoot();
		return root == null ? null : root.getProjectId();
	}

	public String getFolderIdentifier() {
		return PLANNING_FOLDER_ID_PREFIX;
	}

	public String getItemIdentifier() {
		return TRACKER_ITEM_PREFIX;
	}

	public boolean supportsUserDefinedFields() {
		return false;
	}

	public Set<Field> getFields() {
		return Collections.emptySet();
	}

	public void addField(Field field) {
		throw new UnsupportedOperationException();
	}

	public Field getFieldById(String id) {
		return null;
	}

	public Field getFieldByName(String name) {
		return null;
	}

	public Field getUserDefinedFieldByName(String name) {
		return null;
	}

	public boolean isFieldsCached() {
		return true;
	}

	public void setFieldsCached() {
		// no fields to read
	}

	/**
	 * Orders the folders as the server lists them.
	 */
	public int compareTo(PlanningFolderProvider other) {
		return planningFolder.compareTo(other.planningFolder);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof PlanningFolderProvider && getId() != null
				&& getId().equals(((PlanningFolderProvider) obj).getId());
	}

	@Override
	public int hashCode() {
		return getId() == null ? 0 : getId().hashCode();
	}

	@Override
	public String toString() {
		return planningFolder.toString();
	}

}
