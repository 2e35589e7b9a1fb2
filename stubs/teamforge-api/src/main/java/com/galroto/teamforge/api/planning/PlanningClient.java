// Stand-in for the TeamForge SDK: the client of planning folders
package com.galroto.teamforge.api.planning;

import com.galroto.teamforge.api.Filter;
import com.galroto.teamforge.api.internal.AbstractClient;
import com.galroto.teamforge.api.internal.Channel;

import java.rmi.RemoteException;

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
}
