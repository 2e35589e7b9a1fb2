/*
 * Tree node for one document's versions. It always reports children. getChildSites fetches them
 * through the site's SoapClient, using the document id given at construction. A failed fetch is
 * passed to handleError and shown as a single ExceptionSite child parented to this node.
 */
package com.galroto.ee;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.webclient.SoapClient;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.swt.graphics.Image;

/**
 * The versions of a document.
 */
public class DocumentVersionsSite extends AbstractSourceForgeSite {

	private final String documentId;

	public DocumentVersionsSite(String documentId) {
		this.documentId = documentId;
	}

	public String getDocumentId() {
		return documentId;
	}

	public boolean hasChildren() {
		return true;
	}

	public String getText() {
		return Messages.DocumentVersionsSite_0;
	}

	public Image getImage() {
		return Activator.getDefault().getImageRegistry().get(Activator.IMG_DOCUMENT_VERSIONS);
	}

	protected IGalroToSite[] getChildSites() {
		SoapClient connector = SoapClient.getSoapClient(getSourceForgeSite());
		Collection<IGalroToSite> versions;
		try {
			versions = connector.getDocumentVersions(documentId);
		} catch (Exception e) {
			com.galroto.desktop.Activator.handleError(e);
			ExceptionSite exceptionSite = new ExceptionSite(e);
			exceptionSite.setParent(this);
			return new IGalroToSite[] { exceptionSite };
		}
		// A null answer from the client means no versions: an empty array, not an error node.
		return versions == null ? new IGalroToSite[0] : new ArrayList<IGalroToSite>(versions).toArray(new IGalroToSite[0]);
	}
}
