// Stand-in for the TeamForge SDK: the client of file release packages and releases
package com.galroto.teamforge.api.frs;

import com.galroto.teamforge.api.internal.AbstractClient;
import com.galroto.teamforge.api.internal.Channel;

import java.rmi.RemoteException;

public class FrsClient extends AbstractClient {
	public FrsClient(Channel channel) {
		super(channel);
	}

	public PackageList getPackageList(String projectId) throws RemoteException {
		return call(PackageList.class, "getPackageList", projectId); //$NON-NLS-1$
	}

	public ReleaseList getReleaseList(String packageId) throws RemoteException {
		return call(ReleaseList.class, "getReleaseList", packageId); //$NON-NLS-1$
	}
}
