/*
 * A tree node for a document folder whose children, its folders and documents, come from one SOAP
 * call, and onto which documents can be dropped to move them. A failed call shows a single
 * ExceptionSite instead; a null result gives no children.
 */
package com.galroto.ee;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.actions.MoveDocumentAction;
import com.galroto.ee.webclient.SoapClient;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Image;

/**
 * A document folder: its children are its folders and documents.
 */
public class DocumentFolderSite extends DocumentSite {

	/**
	 * @param path
	 *            the TeamForge URL of the folder
	 */
	public DocumentFolderSite(String folderId, String title, String path) {
		super(folderId, title);
		// The given path becomes the site URL right away.
		setSiteUrl(path);
	}

	public boolean hasChildren() {
		return true;
	}

	public Image getImage() {
		return Activator.getDefault().getImageRegistry().get(Activator.IMG_DOCUMENT_FOLDER);
	}

	protected IGalroToSite[] getChildSites() {
		SoapClient connector = SoapClient.getSoapClient(getSourceForgeSite());
		Collection<IGalroToSite> items;
		try {
			items = connector.getDocumentFolderItems(getId());
		} catch (Exception e) {
			com.galroto.desktop.Activator.handleError(e);
			ExceptionSite exceptionSite = new ExceptionSite(e);
			exceptionSite.setParent(this);
			return new IGalroToSite[] { exceptionSite };
		}
		return items == null ? new IGalroToSite[0] : new ArrayList<IGalroToSite>(items).toArray(new IGalroToSite[0]);
	}

	public boolean canDrop(DropTargetEvent event) {
		return true;
	}

	public void drop(DropTargetEvent event) {
		// The move action is given this folder as its target before the shared drop handling in
		// DocumentsSite receives it.
		MoveDocumentAction moveDocumentAction = new MoveDocumentAction();
		moveDocumentAction.setDocumentFolderSite(this);
		DocumentsSite.drop(event, this, moveDocumentAction);
	}

	/**
	 * Folders are listed before documents.
	 */
	public int compareTo(Object compareToObject) {
		if (compareToObject instanceof DocumentFileSite) {
			// Against any document this folder sorts first; against anything else, another folder
			// included, the superclass decides.
			return -1;
		}
		return super.compareTo(compareToObject);
	}
}
