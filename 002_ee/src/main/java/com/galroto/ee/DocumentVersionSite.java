package com.galroto.ee;

import com.galroto.ee.actions.OpenWithWebBrowserAction;
import com.galroto.ee.model.Document;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;

/**
 * A version of a document.
 */
public class DocumentVersionSite extends DocumentSite {

	private Document document;

	private final String documentUrl;

	/**
	 * @param path
	 *            the TeamForge URL of the version
	 */
	public DocumentVersionSite(String documentId, String title, String path) {
		super(documentId, title);
		this.documentUrl = path;
		document = new Document(documentId, title);
	}

	/**
	 * The document's data as of this version ({@link Document#getVersion()}).
	 */
	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public String getDocumentUrl() {
		return documentUrl;
	}

	public String getSiteUrl() {
		return documentUrl;
	}

	public boolean hasChildren() {
		return false;
	}

	/**
	 * "Version N".
	 */
	public String getText() {
		return Messages.DocumentVersionSite_0 + document.getVersion();
	}

	public Image getImage() {
		return Activator.getDefault().getImageRegistry().get(Activator.IMG_DOCUMENT);
	}

	/**
	 * Open the version in the web browser.
	 */
	public void doubleClick(StructuredViewer viewer) {
		OpenWithWebBrowserAction.OpenSsoUrl(getSourceForgeSite(), documentUrl);
	}

	/**
	 * Versions are listed newest first.
	 */
	public int compareTo(Object compareToObject) {
		if (compareToObject instanceof DocumentVersionSite) {
			return ((DocumentVersionSite) compareToObject).getDocument().getVersion() - document.getVersion();
		}
		return super.compareTo(compareToObject);
	}
}
