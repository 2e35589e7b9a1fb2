// Stand-in for the TeamForge SDK: the client of role based permissions
package com.galroto.teamforge.api.rbac;

import com.galroto.teamforge.api.internal.AbstractClient;
import com.galroto.teamforge.api.internal.Channel;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.List;

public class RbacClient extends AbstractClient {
	public RbacClient(Channel channel) {
		super(channel);
	}

	/**
	 * @return the permissions the user has on an integrated application linked to the project
	 *         (e.g. {@code view}, {@code admin})
	 */
	public List<String> getIntegratedAppPermissionsForProject(String projectId, String projIntegratedAppId)
			throws RemoteException {
		return Arrays.asList(call(String[].class, "getIntegratedAppPermissionsForProject", projectId, //$NON-NLS-1$
				projIntegratedAppId));
	}
}
