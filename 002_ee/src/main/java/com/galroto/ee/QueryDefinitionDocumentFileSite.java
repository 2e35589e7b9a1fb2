package com.galroto.ee;

/**
 * Represents a file associated with a query definition document.
 *
 */
public class QueryDefinitionDocumentFileSite extends DocumentFileSite {

	/**
	 * Adds no fields of its own; all three arguments pass unchanged to DocumentFileSite.
	 */
	public QueryDefinitionDocumentFileSite(String documentId, String title,
			String path) {
		super(documentId, title, path);
	}
}
