package com.galroto.ee.ui.provider;

import com.galroto.ee.core.common.model.IApplicationFolder;
import com.galroto.ee.tracker.core.common.model.PlanningFolder;
import com.galroto.ee.tracker.ui.Messages;
import com.galroto.ee.tracker.ui.TrackerUIPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.WorkbenchAdapter;

/**
 * The node of the planning folders of a project; its children are the
 * top-level planning folders.
 */
public class ProjectPlanningFolderProvider extends WorkbenchAdapter {

	private final ProjectApplicationFolderProvider parent;

	public ProjectPlanningFolderProvider(ProjectApplicationFolderProvider parent) {
		this.parent = parent;
	}

	@Override
	public Object[] getChildren(Object object) {
		List<PlanningFolderProvider> children = new ArrayList<PlanningFolderProvider>();
		for (PlanningFolder planningFolder : getPlanningFolders()) {
			String parentId = planningFolder.getParentFolderId();
			// the parent of a top-level folder is the project's planning application ("PlanningApp…")
			if (parentId == null || !parentId.startsWith(IApplicationFolder.PLANNING_FOLDER_ID_PREFIX)) {
				children.add(new PlanningFolderProvider(this, planningFolder));
			}
		}
		return children.toArray();
	}

	/**
	 * @return all planning folders of the project
	 */
	Iterable<PlanningFolder> getPlanningFolders() {
		return parent.getClientData().getPlanningFolders(parent.getProjectId());
	}

	String getProjectId() {
		return parent.getProjectId();
	}

	@Override
	public Object getParent(Object object) {
		return parent;
	}

	@Override
	public String getLabel(Object object) {
		return Messages.ProjectPlanningFolderProvider_label;
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		TrackerUIPlugin plugin = TrackerUIPlugin.getDefault();
		return plugin == null ? null : plugin.getImageRegistry().getDescriptor("icon-planning-folder"); //$NON-NLS-1$
	}

}
