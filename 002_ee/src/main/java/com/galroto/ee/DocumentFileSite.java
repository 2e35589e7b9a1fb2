/*
 * A tree node for one document, either a stored file or a link, that keeps a Document model for
 * its data and a fixed document URL. A null file name in the model marks a link, and that choice
 * decides whether the node expands (to a single DocumentVersionsSite), which URL a double-click
 * opens and whether an extension picks the icon, which is then decorated for this site. The
 * property sheet adds ten document fields to the inherited descriptors, and getPropertyValue turns
 * each into a String.
 */
package com.galroto.ee;

import com.galroto.ee.model.Document;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * A document: its children are its versions. A document is a file or a URL.
 */
public class DocumentFileSite extends DocumentSite {

	/**
	 * Each P_ID_ constant is the key matched in getPropertyValue; its P_ partner is the label
	 * shown for it.
	 */
	public static String P_ID_DOCUMENT_ID = "documentId"; //$NON-NLS-1$

	public static String P_DOCUMENT_ID = Messages.DocumentFileSite_documentId;

	public static String P_ID_FILE_NAME = "fileName"; //$NON-NLS-1$

	public static String P_FILE_NAME = Messages.DocumentFileSite_fileName;

	public static String P_ID_STATUS = "status"; //$NON-NLS-1$

	public static String P_STATUS = Messages.DocumentFileSite_status;

	public static String P_ID_CURRENT_VERSION = "currentVersion"; //$NON-NLS-1$

	public static String P_CURRENT_VERSION = Messages.DocumentFileSite_currentVersion;

	public static String P_ID_SIZE = "size"; //$NON-NLS-1$

	public static String P_SIZE = Messages.DocumentFileSite_size;

	public static String P_ID_CREATED_BY = "createdBy"; //$NON-NLS-1$

	public static String P_CREATED_BY = Messages.DocumentFileSite_createdBy;

	public static String P_ID_CREATED_ON = "createdOn"; //$NON-NLS-1$

	public static String P_CREATED_ON = Messages.DocumentFileSite_createdOn;

	public static String P_ID_LAST_EDITED_BY = "lastEditedBy"; //$NON-NLS-1$

	public static String P_LAST_EDITED_BY = Messages.DocumentFileSite_lastEditedBy;

	public static String P_ID_LAST_EDITED_ON = "lastEditedOn"; //$NON-NLS-1$

	public static String P_LAST_EDITED_ON = Messages.DocumentFileSite_lastEditedOn;

	public static String P_ID_VERSION_COMMENT = "versionComment"; //$NON-NLS-1$

	public static String P_VERSION_COMMENT = Messages.DocumentFileSite_versionComment;

	/**
	 * Built once for the class: the inherited descriptors, then the ten below in this order.
	 */
	public static List<PropertyDescriptor> customDescriptors = new ArrayList<PropertyDescriptor>();

	static {
		customDescriptors.addAll(descriptors);
		customDescriptors.add(new PropertyDescriptor(P_ID_DOCUMENT_ID, P_DOCUMENT_ID));
		customDescriptors.add(new PropertyDescriptor(P_ID_FILE_NAME, P_FILE_NAME));
		customDescriptors.add(new PropertyDescriptor(P_ID_STATUS, P_STATUS));
		customDescriptors.add(new PropertyDescriptor(P_ID_CURRENT_VERSION, P_CURRENT_VERSION));
		customDescriptors.add(new PropertyDescriptor(P_ID_SIZE, P_SIZE));
		customDescriptors.add(new PropertyDescriptor(P_ID_CREATED_BY, P_CREATED_BY));
		customDescriptors.add(new PropertyDescriptor(P_ID_CREATED_ON, P_CREATED_ON));
		customDescriptors.add(new PropertyDescriptor(P_ID_LAST_EDITED_BY, P_LAST_EDITED_BY));
		customDescriptors.add(new PropertyDescriptor(P_ID_LAST_EDITED_ON, P_LAST_EDITED_ON));
		customDescriptors.add(new PropertyDescriptor(P_ID_VERSION_COMMENT, P_VERSION_COMMENT));
	}

	private Document document;

	private final String documentUrl;

	/**
	 * @param path
	 *            the URL of the document: the URL a URL document points to,
	 *            else its TeamForge URL
	 */
	public DocumentFileSite(String documentId, String title, String path) {
		super(documentId, title);
		this.documentUrl = path;
		// The node starts with an unlocked model holding only id and title; setDocument can
		// replace it, and every getter here reads whichever model is current.
		document = new Document(documentId, title);
		document.setLocked(false);
	}

	/**
	 * The document's data (name, file name, versions, lock, ...).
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

	/**
	 * Whether the document is a URL rather than a file.
	 */
	public boolean isUrlDocument() {
		// Follows the current model, so the answer can change after setDocument.
		return document.getFilename() == null;
	}

	/**
	 * The extension of the document's file name, or <code>null</code>.
	 */
	public String getExtension() {
		String fileName = document.getFilename();
		// No file name or no dot gives null; otherwise the text after the last dot, e.g.
		// report.v2.pdf gives pdf.
		if (fileName == null || fileName.lastIndexOf('.') == -1) {
			return null;
		}
		return fileName.substring(fileName.lastIndexOf('.') + 1);
	}

	/**
	 * The URL of the page that starts a review of the document.
	 */
	public String getReviewUrl() {
		String url = getConnectionUrl();
		// As in getGoUrl, exactly one slash joins the connection URL and the path, which is
		// followed by the document id.
		return (url.endsWith("/") ? url : url + "/") + "sf/docman/do/createReview/" + getId(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public String getSiteUrl() {
		// A site URL set on the superclass wins; otherwise the document's /sf/go/ URL is used.
		String url = super.getSiteUrl();
		return url == null ? getGoUrl() : url;
	}

	public boolean hasChildren() {
		// Link documents are leaves; file documents expand to their versions.
		return !isUrlDocument();
	}

	protected com.galroto.desktop.IGalroToSite[] getChildSites() {
		// Nothing is fetched here: each call makes a new versions node parented to this one.
		DocumentVersionsSite versionsSite = new DocumentVersionsSite(getId());
		versionsSite.setParent(this);
		return new com.galroto.desktop.IGalroToSite[] { versionsSite };
	}

	/**
	 * The image of the file type, with a lock on locked documents.
	 */
	public Image getImage() {
		Image image = null;
		String extension = getExtension();
		if (extension != null) {
			// The plugin is asked for an image by dotted extension, e.g. .pdf; when it yields null
			// the generic document image is used.
			image = Activator.getDefault().getImage("." + extension); //$NON-NLS-1$
		}
		if (image == null) {
			image = Activator.getDefault().getImageRegistry().get(Activator.IMG_DOCUMENT);
		}
		return Activator.getDefault().getDecorator().getImage(image, this);
	}

	/**
	 * Open the document in the web browser.
	 */
	public void doubleClick(StructuredViewer viewer) {
		// Link documents open their stored URL; file documents open their /sf/go/ URL rather than
		// getSiteUrl, so a site URL set on the superclass is not used here.
		com.galroto.ee.actions.OpenWithWebBrowserAction.OpenSsoUrl(getSourceForgeSite(),
				isUrlDocument() ? documentUrl : getGoUrl());
	}

	public IPropertyDescriptor[] getPropertyDescriptors() {
		return customDescriptors.toArray(new IPropertyDescriptor[customDescriptors.size()]);
	}

	public Object getPropertyValue(Object propKey) {
		Object value = null;
		if (P_ID_DOCUMENT_ID.equals(propKey)) {
			value = getId();
		} else if (P_ID_FILE_NAME.equals(propKey)) {
			value = document.getFilename();
		} else if (P_ID_STATUS.equals(propKey)) {
			value = document.getStatus();
		} else if (P_ID_CURRENT_VERSION.equals(propKey)) {
			// Current version and size are not typed fields of the model; they are read by these
			// field keys.
			value = document.getFieldValue("com.galroto.desktop.ee.docman.document.currentversion"); //$NON-NLS-1$
		} else if (P_ID_SIZE.equals(propKey)) {
			value = document.getFieldValue("com.galroto.desktop.ee.docman.document.size"); //$NON-NLS-1$
		} else if (P_ID_CREATED_BY.equals(propKey)) {
			value = document.getCreatedBy();
		} else if (P_ID_CREATED_ON.equals(propKey)) {
			value = document.getDateCreated();
		} else if (P_ID_LAST_EDITED_BY.equals(propKey)) {
			value = document.getLastEditedBy();
		} else if (P_ID_LAST_EDITED_ON.equals(propKey)) {
			value = document.getDateLastEdited();
		} else if (P_ID_VERSION_COMMENT.equals(propKey)) {
			value = document.getComment();
		} else {
			// Other keys go to the superclass, and its value is returned as it comes, without the
			// empty-string step below.
			return super.getPropertyValue(propKey);
		}
		// A null value shows as the empty string and any other by its toString.
		return value == null ? "" : value.toString(); //$NON-NLS-1$
	}
}
