package com.galroto.ee.ui.provider;

import com.galroto.ee.core.common.model.IApplicationFolder;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.TrackerSoapClient;
import com.galroto.ee.tracker.core.model.TrackerClientData;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.model.WorkbenchAdapter;

/**
 * The application folders of a project of a repository, the input of an
 * application folder tree: its trackers, its planning folders (on servers
 * that have them) and its task groups, each under a node of its own.
 */
public class ProjectApplicationFolderProvider extends WorkbenchAdapter {

	private final String repositoryUrl;

	private final String projectId;

	private final ProjectTrackerProvider trackerProvider;

	private final ProjectPlanningFolderProvider planningFolderProvider;

	private final ProjectTaskGroupProvider taskGroupProvider;

	/**
	 * @param trackersLabel
	 *            the text of the node of the trackers
	 * @param supportsPlanningFolders
	 *            whether the server has planning folders (TeamForge 5.3 and
	 *            later)
	 */
	public ProjectApplicationFolderProvider(String repositoryUrl, String projectId, String trackersLabel,
			boolean supportsPlanningFolders) {
		this.repositoryUrl = repositoryUrl;
		this.projectId = projectId;
		trackerProvider = new ProjectTrackerProvider(this, trackersLabel);
		planningFolderProvider = supportsPlanningFolders ? new ProjectPlanningFolderProvider(this) : null;
		taskGroupProvider = new ProjectTaskGroupProvider(this);
	}

	public String getRepositoryUrl() {
		return repositoryUrl;
	}

	public String getProjectId() {
		return projectId;
	}

	/**
	 * @return the cached data of the repository
	 */
	public TrackerClientData getClientData() {
		TrackerSoapClient client = TrackerCorePlugin.getDefault().getRepositoryConnector().getClientManager()
				.getClient(repositoryUrl);
		return client.getRepositoryData();
	}

	/**
	 * @param folderIdentifier
	 *            the kind of application folder, e.g. "tracker" (see
	 *            {@link IApplicationFolder#getFolderIdentifier()})
	 * @return the node holding the folders of that kind, or
	 *         <code>null</code>
	 */
	public Object getApplicationFolderProvider(String folderIdentifier) {
		if (IApplicationFolder.TRACKER_ID_PREFIX.equals(folderIdentifier)) {
			return trackerProvider;
		} else if (IApplicationFolder.PLANNING_FOLDER_ID_PREFIX.equals(folderIdentifier)) {
			return planningFolderProvider;
		} else if (IApplicationFolder.TASKGROUP_ID_PREFIX.equals(folderIdentifier)) {
			return taskGroupProvider;
		}
		return null;
	}

	@Override
	public Object[] getChildren(Object object) {
		List<Object> children = new ArrayList<Object>(3);
		children.add(trackerProvider);
		if (planningFolderProvider != null) {
			children.add(planningFolderProvider);
		}
		children.add(taskGroupProvider);
		return children.toArray();
	}

}
