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

	public TagDO createTag(String projectId, String name, String description) throws RemoteException {
		return call(TagDO.class, "createTag", projectId, name, description); //$NON-NLS-1$
	}

	public TagDO updateTag(String tagId, String name, String description) throws RemoteException {
		return call(TagDO.class, "updateTag", tagId, name, description); //$NON-NLS-1$
	}

	/**
	 * Deletes the tag and takes it off the objects that have it.
	 */
	public void deleteTag(String tagId) throws RemoteException {
		call(Void.class, "deleteTag", tagId); //$NON-NLS-1$
	}

	/**
	 * Sets the tags of an object (artifact, document, ...), replacing those it had.
	 */
	public void setObjectTags(String objectId, String[] tagIds) throws RemoteException {
		call(Void.class, "setObjectTags", objectId, tagIds); //$NON-NLS-1$
	}

	/**
	 * @return the tags of the object
	 */
	public TagList getObjectTagList(String objectId) throws RemoteException {
		return call(TagList.class, "getObjectTagList", objectId); //$NON-NLS-1$
	}
}
