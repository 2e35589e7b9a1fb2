// Stand-in for the TeamForge SDK: the client of trackers and artifacts
package com.galroto.teamforge.api.tracker;

import com.galroto.teamforge.api.FieldValues;
import com.galroto.teamforge.api.Filter;
import com.galroto.teamforge.api.PlanningFolderRuleViolationException;
import com.galroto.teamforge.api.SortKey;
import com.galroto.teamforge.api.internal.AbstractClient;
import com.galroto.teamforge.api.internal.Channel;

import java.rmi.RemoteException;

public class TrackerClient extends AbstractClient {
	public TrackerClient(Channel channel) {
		super(channel);
	}

	public TrackerList getTrackerList(String projectId) throws RemoteException {
		return call(TrackerList.class, "getTrackerList", projectId); //$NON-NLS-1$
	}

	public TrackerDO getTrackerData(String trackerId) throws RemoteException {
		return call(TrackerDO.class, "getTrackerData", trackerId); //$NON-NLS-1$
	}

	public TrackerUnitList getUnitsByProject(String projectId) throws RemoteException {
		return call(TrackerUnitList.class, "getUnitsByProject", projectId); //$NON-NLS-1$
	}

	public TrackerFieldDO[] getFields(String trackerId) throws RemoteException {
		return call(TrackerFieldDO[].class, "getFields", trackerId); //$NON-NLS-1$
	}

	public OrderedTrackerFieldList getOrderedTrackerFields(String trackerId) throws RemoteException {
		return call(OrderedTrackerFieldList.class, "getOrderedTrackerFields", trackerId); //$NON-NLS-1$
	}

	public WorkflowTransitionList getAllowedWorkflowTransitionList(String trackerId) throws RemoteException {
		return call(WorkflowTransitionList.class, "getAllowedWorkflowTransitionList", trackerId); //$NON-NLS-1$
	}

	/**
	 * @param containerId a tracker, a project (all its trackers), a planning folder, or null (all)
	 */
	public ArtifactList getArtifactList(String containerId, Filter[] filters) throws RemoteException {
		return call(ArtifactList.class, "getArtifactList", containerId, filters); //$NON-NLS-1$
	}

	/**
	 * @param reserved accepted for the SDK's signature; the stand-in does not use it
	 */
	public ArtifactList getArtifactList(String containerId, Filter[] filters, boolean reserved) throws RemoteException {
		return call(ArtifactList.class, "getArtifactList", containerId, filters, reserved); //$NON-NLS-1$
	}

	/**
	 * @param selectedColumns accepted for the SDK's signature; all columns are returned
	 * @param maxRows -1 for all rows
	 * @param suppressGroupCount accepted for the SDK's signature; the stand-in does not use it
	 * @param reserved accepted for the SDK's signature; the stand-in does not use it
	 */
	public ArtifactDetailList getArtifactDetailList(String containerId, String[] selectedColumns, Filter[] filters,
			SortKey[] sortKeys, int startIndex, int maxRows, boolean suppressGroupCount, boolean reserved)
			throws RemoteException {
		return call(ArtifactDetailList.class, "getArtifactDetailList", containerId, selectedColumns, filters, //$NON-NLS-1$
				sortKeys, startIndex, maxRows, suppressGroupCount, reserved);
	}

	public ArtifactDO getArtifactData(String artifactId) throws RemoteException {
		return call(ArtifactDO.class, "getArtifactData", artifactId); //$NON-NLS-1$
	}

	/**
	 * Creates an artifact; with a file id (from the file storage client) the file is attached.
	 */
	public ArtifactDO createArtifact(String trackerId, String title, String description, String group,
			String category, String status, String customer, int priority, int estimatedEffort, int remainingEffort,
			boolean autosumming, int points, boolean autoSummingPoints, String assignedTo, String reportedReleaseId,
			String planningFolderId, String teamId, FieldValues flexFields, String attachmentFileName,
			String attachmentMimeType, String attachmentFileId)
			throws RemoteException, PlanningFolderRuleViolationException {
		return callChecked(ArtifactDO.class, "createArtifact", trackerId, title, description, group, category, //$NON-NLS-1$
				status, customer, priority, estimatedEffort, remainingEffort, autosumming, points, autoSummingPoints,
				assignedTo, reportedReleaseId, planningFolderId, teamId, flexFields, attachmentFileName,
				attachmentMimeType, attachmentFileId);
	}

	/**
	 * Updates an artifact (its version must be the one on the server), adds the comment if there is
	 * one, and attaches the file if there is a file id.
	 */
	public void setArtifactData(ArtifactDO artifact, String comment, String attachmentFileName,
			String attachmentMimeType, String attachmentFileId)
			throws RemoteException, PlanningFolderRuleViolationException {
		callChecked(Void.class, "setArtifactData", artifact, comment, attachmentFileName, attachmentMimeType, //$NON-NLS-1$
				attachmentFileId);
	}

	public void deleteArtifact(String artifactId) throws RemoteException {
		call(Void.class, "deleteArtifact", artifactId); //$NON-NLS-1$
	}

	public void createArtifactDependency(String parentId, String childId, String description)
			throws RemoteException {
		call(Void.class, "createArtifactDependency", parentId, childId, description); //$NON-NLS-1$
	}

	public void removeArtifactDependency(String parentId, String childId) throws RemoteException {
		call(Void.class, "removeArtifactDependency", parentId, childId); //$NON-NLS-1$
	}

	/**
	 * @return the dependencies whose parent (origin) is the artifact
	 */
	public ArtifactDependencyList getChildDependencyList(String artifactId) throws RemoteException {
		return call(ArtifactDependencyList.class, "getChildDependencyList", artifactId); //$NON-NLS-1$
	}

	/**
	 * @return the dependencies whose child (target) is the artifact
	 */
	public ArtifactDependencyList getParentDependencyList(String artifactId) throws RemoteException {
		return call(ArtifactDependencyList.class, "getParentDependencyList", artifactId); //$NON-NLS-1$
	}

	/**
	 * Creates a tracker with the standard fields.
	 * 
	 * @param trackerName the name in the tracker's path, made from the title if null
	 */
	public TrackerDO createTracker(String projectId, String trackerName, String title, String description, String icon)
			throws RemoteException {
		return call(TrackerDO.class, "createTracker", projectId, trackerName, title, description, icon); //$NON-NLS-1$
	}

	/**
	 * Saves a field of the tracker (whether it is disabled, its values, ...).
	 */
	public void setField(String trackerId, TrackerFieldDO field) throws RemoteException {
		call(Void.class, "setField", trackerId, field); //$NON-NLS-1$
	}

	/**
	 * Puts the trackers of their project in the given order.
	 */
	public void reorderTrackers(String[] trackerIds) throws RemoteException {
		call(Void.class, "reorderTrackers", (Object) trackerIds); //$NON-NLS-1$
	}
}
