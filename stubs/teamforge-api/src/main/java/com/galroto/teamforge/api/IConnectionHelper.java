// Stand-in for the TeamForge SDK: a hook that prepares each HTTP connection to the server
package com.galroto.teamforge.api;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Prepares each HTTP connection a {@link Connection} opens, before the request is sent, e.g. sets
 * the SSL socket factory of an {@code HttpsURLConnection} for client certificates.
 */
public interface IConnectionHelper {
	void configureConnection(HttpURLConnection connection) throws IOException;
}
