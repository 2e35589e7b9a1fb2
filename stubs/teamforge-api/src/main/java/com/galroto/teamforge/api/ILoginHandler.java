// Stand-in for the TeamForge SDK: the hooks around the log in of a connection
package com.galroto.teamforge.api;

import java.rmi.RemoteException;

/**
 * Called by a {@link Connection} when it logs in, which it does before its first call.
 */
public interface ILoginHandler {
	/**
	 * Called before the connection logs in; throwing stops the log in.
	 */
	void preLoginCheck() throws RemoteException;

	/**
	 * Called when the log in fails (a wrong password is an {@code AxisFault} with the fault code
	 * {@code LoginFault}); the exception is thrown on afterwards.
	 */
	void handleException(RemoteException e) throws RemoteException;
}
