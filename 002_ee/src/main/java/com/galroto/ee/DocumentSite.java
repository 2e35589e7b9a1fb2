package com.galroto.ee;

/**
 * Superclass of the document manager sites below a project's documents: the
 * folders, the documents and their versions.
 */
public abstract class DocumentSite extends AbstractSourceForgeSite {

	private final String id;

	protected DocumentSite(String id, String title) {
		this.id = id;
		setText(title);
	}

	/**
	 * The id of the folder or document.
	 */
	public String getId() {
		return id;
	}

	/**
	 * The TeamForge URL of the folder or document.
	 */
	protected String getGoUrl() {
		String url = getConnectionUrl();
		return (url.endsWith("/") ? url : url + "/") + "sf/go/" + id; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
