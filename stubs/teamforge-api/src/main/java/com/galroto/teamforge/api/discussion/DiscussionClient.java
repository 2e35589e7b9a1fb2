// Stand-in for the TeamForge SDK: the client of discussion forums
package com.galroto.teamforge.api.discussion;

import com.galroto.teamforge.api.internal.AbstractClient;
import com.galroto.teamforge.api.internal.Channel;

import java.rmi.RemoteException;

public class DiscussionClient extends AbstractClient {
	public DiscussionClient(Channel channel) {
		super(channel);
	}

	public ForumList getForumList(String projectId) throws RemoteException {
		return call(ForumList.class, "getForumList", projectId); //$NON-NLS-1$
	}
}
