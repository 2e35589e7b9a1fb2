// Stand-in for the TeamForge SDK: the client of integrated applications
package com.galroto.teamforge.api.pluggable;

import com.galroto.teamforge.api.internal.AbstractClient;
import com.galroto.teamforge.api.internal.Channel;

import java.rmi.RemoteException;

public class IntegratedAppClient extends AbstractClient {
	public IntegratedAppClient(Channel channel) {
		super(channel);
	}

	/**
	 * @return the integrated applications of the site
	 */
	public PluggableComponentList getIntegratedApps() throws RemoteException {
		return call(PluggableComponentList.class, "getIntegratedApps"); //$NON-NLS-1$
	}

	/**
	 * @return the integrated applications linked to the project
	 */
	public LinkPluggableComponentList getLinkedIntegratedApps(String projectId) throws RemoteException {
		return call(LinkPluggableComponentList.class, "getLinkedIntegratedApps", projectId); //$NON-NLS-1$
	}

	/**
	 * @return the id of the integrated application with the base URL, or null if there is none
	 */
	public String getPlugIdByBaseUrl(String baseUrl) throws RemoteException {
		return call(String.class, "getPlugIdByBaseUrl", baseUrl); //$NON-NLS-1$
	}
}
