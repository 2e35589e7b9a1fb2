package com.galroto.ee.ui.provider;

import com.galroto.ee.tracker.ui.TrackerUIPlugin;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.WorkbenchAdapter;

/**
 * The node of all trackers of a project; its children are the trackers.
 * Choosing it means all trackers of the project.
 */
public class ProjectTrackerProvider extends WorkbenchAdapter {

	private final ProjectApplicationFolderProvider parent;

	private final String label;

	public ProjectTrackerProvider(ProjectApplicationFolderProvider parent, String label) {
		this.parent = parent;
		this.label = label;
	}

	@Override
	public Object[] getChildren(Object object) {
		return parent.getClientData().getProjectTrackers(parent.getProjectId()).toArray();
	}

	@Override
	public Object getParent(Object object) {
		return parent;
	}

	@Override
	public String getLabel(Object object) {
		return label;
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		TrackerUIPlugin plugin = TrackerUIPlugin.getDefault();
		return plugin == null ? null : plugin.getImageRegistry().getDescriptor("icon-tracker"); //$NON-NLS-1$
	}

}
