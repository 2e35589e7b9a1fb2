package com.galroto.desktop;

/**
 * A site a provider offers in the New Site wizard: a name, the server URL and
 * the URL of the page where one asks for an account (may be
 * <code>null</code>). Declared as <code>preconfiguredSite</code> elements of
 * the provider in the <code>com.galroto.desktop.siteProviders</code> extension
 * point.
 */
public class PreconfiguredSite {

	private String name;

	private String url;

	private String accountUrl;

	public PreconfiguredSite(String name, String url, String accountUrl) {
		this.name = name;
		this.url = url;
		this.accountUrl = accountUrl;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getAccountUrl() {
		return accountUrl;
	}
}
