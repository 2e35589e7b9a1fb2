// Stand-in for the TeamForge SDK: the client of integration data (values by namespace, object and key)
package com.galroto.teamforge.api.integration;

import com.galroto.teamforge.api.internal.AbstractClient;
import com.galroto.teamforge.api.internal.Channel;

import java.rmi.RemoteException;

public class IntegrationDataClient extends AbstractClient {
	public IntegrationDataClient(Channel channel) {
		super(channel);
	}

	/**
	 * Fails with {@code NoSuchObjectFault} if the namespace is not registered.
	 */
	public String getNamespaceId(String namespace) throws RemoteException {
		return call(String.class, "getNamespaceId", namespace); //$NON-NLS-1$
	}

	/**
	 * @return the id of the namespace, registered now if it was not
	 */
	public String registerNamespace(String namespace) throws RemoteException {
		return call(String.class, "registerNamespace", namespace); //$NON-NLS-1$
	}

	/**
	 * @return the value, or null if none is stored
	 */
	public String getDataByKey(String namespaceId, String objectId, String key) throws RemoteException {
		return call(String.class, "getDataByKey", namespaceId, objectId, key); //$NON-NLS-1$
	}

	/**
	 * Stores the value, replacing the one stored before.
	 */
	public void putDataByKey(String namespaceId, String objectId, String key, String value) throws RemoteException {
		call(Void.class, "putDataByKey", namespaceId, objectId, key, value); //$NON-NLS-1$
	}
}
