// Stand-in for the TeamForge SDK: the client of project tags
package com.galroto.teamforge.api.tag;

import com.galroto.teamforge.api.internal.AbstractClient;
import com.galroto.teamforge.api.internal.Channel;

import java.rmi.RemoteException;

public class TagClient extends AbstractClient {
	public TagClient(Channel channel) {
		super(channel);
	}

	public TagList listTags(String projectId) throws RemoteException {
		return call(TagList.class, "listTags", projectId); //$NON-NLS-1$
	}
}
