package com.galroto.ee.webclient;

/**
 * Settings of a TeamForge server that the product follows, read with
 * {@link SoapClient#getServerConfiguration()}.
 */
public class ServerConfiguration {
	private final boolean requireAssociationOnDocumentCreate;

	private final String allowedAssociationTypeOnDocumentCreate;

	public ServerConfiguration(boolean requireAssociationOnDocumentCreate,
			String allowedAssociationTypeOnDocumentCreate) {
		this.requireAssociationOnDocumentCreate = requireAssociationOnDocumentCreate;
		this.allowedAssociationTypeOnDocumentCreate = allowedAssociationTypeOnDocumentCreate;
	}

	/**
	 * @return true if a new document must be associated with an object
	 */
	public boolean requireAssociationOnDocumentCreate() {
		return requireAssociationOnDocumentCreate;
	}

	/**
	 * @return the kind of object a new document may be associated with, e.g.
	 *         {@code Tracker Artifact}, or null for any
	 */
	public String getAllowedAssociationTypeOnDocumentCreate() {
		return allowedAssociationTypeOnDocumentCreate;
	}
}
