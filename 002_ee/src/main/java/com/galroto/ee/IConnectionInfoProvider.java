/*
 * Supplies the user id, password, connection URL and keystore for a connection.
 */
package com.galroto.ee;

import com.galroto.ee.tracker.core.Keystore;

public interface IConnectionInfoProvider {
	public String getUserId();

	public String getPassword();

	public String getConnectionUrl();

	public Keystore getKeystore();
}
