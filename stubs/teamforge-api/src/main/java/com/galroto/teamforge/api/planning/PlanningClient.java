// Stand-in for the TeamForge SDK: the client of planning folders
package com.galroto.teamforge.api.planning;

import com.galroto.teamforge.api.Filter;
import com.galroto.teamforge.api.PlanningFolderRuleViolationException;
import com.galroto.teamforge.api.internal.AbstractClient;
import com.galroto.teamforge.api.internal.Channel;

import java.rmi.RemoteException;
import java.util.Date;

public class PlanningClient extends AbstractClient {
	public PlanningClient(Channel channel) {
		super(channel);
	}

	/**
	 * @param parentId a project or a planning folder
	 * @param recursive true for all folders below, false for the direct children only
	 */
	public PlanningFolderList getPlanningFolderList(String parentId, boolean recursive) throws RemoteException {
		return call(PlanningFolderList.class, "getPlanningFolderList", parentId, recursive); //$NON-NLS-1$
	}

	public PlanningFolderDO getPlanningFolderData(String planningFolderId) throws RemoteException {
		return call(PlanningFolderDO.class, "getPlanningFolderData", planningFolderId); //$NON-NLS-1$
	}

	public PlanningStatusValueDO[] getPlanningStatusValues(String projectId) throws RemoteException {
		return call(PlanningStatusValueDO[].class, "getPlanningStatusValues", projectId); //$NON-NLS-1$
	}

	/**
	 * @param recursive true to include the artifacts of the folders below
	 */
	public ArtifactsInPlanningFolderList getArtifactListInPlanningFolder(String planningFolderId, Filter[] filters,
			boolean recursive) throws RemoteException {
		return call(ArtifactsInPlanningFolderList.class, "getArtifactListInPlanningFolder", planningFolderId, //$NON-NLS-1$
				filters, recursive);
	}

	public PlanningFolderSummaryDO getPlanningFolderSummary(String planningFolderId) throws RemoteException {
		return call(PlanningFolderSummaryDO.class, "getPlanningFolderSummary", planningFolderId); //$NON-NLS-1$
	}

	/**
	 * @param parentId a project (for a top-level folder) or a planning folder
	 */
	public PlanningFolderDO createPlanningFolder(String parentId, String title, String description, Date startDate,
			Date endDate, String status, int capacity, int pointsCapacity, String releaseId, String trackerUnitId,
			String burndownViewMode, String folderType) throws RemoteException {
		return call(PlanningFolderDO.class, "createPlanningFolder", parentId, title, description, startDate, endDate, //$NON-NLS-1$
				status, capacity, pointsCapacity, releaseId, trackerUnitId, burndownViewMode, folderType);
	}

	public void setPlanningFolderData(PlanningFolderDO planningFolder) throws RemoteException {
		call(Void.class, "setPlanningFolderData", planningFolder); //$NON-NLS-1$
	}

	/**
	 * Deletes the folder with its sub folders; their artifacts leave the folder.
	 */
	public void deletePlanningFolder(String planningFolderId) throws RemoteException {
		call(Void.class, "deletePlanningFolder", planningFolderId); //$NON-NLS-1$
	}

	/**
	 * @param newParentId a planning folder, or the project for the top level
	 */
	public void movePlanningFolder(String planningFolderId, String newParentId)
			throws RemoteException, PlanningFolderRuleViolationException {
		callChecked(Void.class, "movePlanningFolder", planningFolderId, newParentId); //$NON-NLS-1$
	}

	/**
	 * Puts the direct sub folders of a project or planning folder in the given order.
	 */
	public void reorderPlanningFolders(String parentId, String[] planningFolderIds) throws RemoteException {
		call(Void.class, "reorderPlanningFolders", parentId, planningFolderIds); //$NON-NLS-1$
	}

	/**
	 * Moves the artifact in the rank order of the planning folder, after one artifact or before
	 * another (either may be null).
	 */
	public void setArtifactRank(String planningFolderId, String artifactId, String afterArtifactId,
			String beforeArtifactId) throws RemoteException {
		call(Void.class, "setArtifactRank", planningFolderId, artifactId, afterArtifactId, beforeArtifactId); //$NON-NLS-1$
	}
}
