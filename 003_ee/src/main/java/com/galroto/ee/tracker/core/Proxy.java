package com.galroto.ee.tracker.core;

import java.net.URI;

/**
 * The proxy a site is reached through, from the platform's proxy settings.
 */
public class Proxy {

	private final String host;
	private final int port;
	private final boolean requiresAuthentication;
	private final String userId;
	private final String password;

	public Proxy(String host, int port, boolean requiresAuthentication,
			String userId, String password) {
		this.host = host;
		this.port = port;
		this.requiresAuthentication = requiresAuthentication;
		this.userId = userId;
		this.password = password;
	}

	/**
	 * @return the host name of the url, or the url itself when it has none
	 */
	public static String getDomain(String url) {
		String host = URI.create(url.trim()).getHost();
		return host == null ? url : host;
	}
}
