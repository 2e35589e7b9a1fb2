// Stand-in for the TeamForge SDK: the base of the SDK clients; each method is one call to the server
package com.galroto.teamforge.api.internal;

import com.galroto.teamforge.api.PlanningFolderRuleViolationException;

import java.lang.reflect.Type;
import java.rmi.RemoteException;

import org.apache.axis.AxisFault;

public abstract class AbstractClient {
	private final Channel channel;

	protected AbstractClient(Channel channel) {
		this.channel = channel;
	}

	/**
	 * Calls the method of this client (named by the class) on the server.
	 */
	protected <T> T call(Type resultType, String method, Object... args) throws RemoteException {
		return channel.call(getClass().getSimpleName(), method, resultType, args);
	}

	/**
	 * Like {@link #call}, for the methods that a planning folder rule can refuse.
	 */
	protected <T> T callChecked(Type resultType, String method, Object... args)
			throws RemoteException, PlanningFolderRuleViolationException {
		try {
			return call(resultType, method, args);
		}
		catch (AxisFault e) {
			if (Protocol.PLANNING_FOLDER_RULE_VIOLATION_FAULT.equals(e.getFaultCode().getLocalPart())) {
				throw new PlanningFolderRuleViolationException(e.getFaultString());
			}
			throw e;
		}
	}
}
