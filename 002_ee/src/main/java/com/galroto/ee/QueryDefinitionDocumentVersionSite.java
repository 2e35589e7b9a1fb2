package com.galroto.ee;

/**
 * Represents a version of a query definition document.
 * 
 */
public class QueryDefinitionDocumentVersionSite extends DocumentVersionSite {

	/**
	 * Adds no fields of its own; all three arguments pass unchanged to DocumentVersionSite.
	 */
	public QueryDefinitionDocumentVersionSite(String documentId, String title,
			String path) {
		super(documentId, title, path);
	}
}
