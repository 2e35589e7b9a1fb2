package com.galroto.ee;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.webclient.SoapClient;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.swt.graphics.Image;

/**
 * The documents of a project: the folders and documents of its root document
 * folder.
 */
public class DocumentsSite extends AbstractSourceForgeSite {

	public boolean hasChildren() {
		return true;
	}

	public String getText() {
		return Messages.DocumentsSite_documents;
	}

	public Image getImage() {
		return Activator.getDefault().getImageRegistry().get(Activator.IMG_PROJECT_DOCS);
	}

	protected IGalroToSite[] getChildSites() {
		SoapClient connector = SoapClient.getSoapClient(getSourceForgeSite());
		Collection<IGalroToSite> items;
		try {
			String rootFolderId = connector.getProjectRootFolderId(getProjectId());
			items = connector.getDocumentFolderItems(rootFolderId);
		} catch (Exception e) {
			com.galroto.desktop.Activator.handleError(e);
			ExceptionSite exceptionSite = new ExceptionSite(e);
			exceptionSite.setParent(this);
			return new IGalroToSite[] { exceptionSite };
		}
		return items == null ? new IGalroToSite[0] : new ArrayList<IGalroToSite>(items).toArray(new IGalroToSite[0]);
	}
}
