/*
 * Project node for discussions: it always reports children and fetches the project's forums
 * through the site's SoapClient by project id. A failed fetch is reported and shown as one
 * ExceptionSite child parented here.
 */
package com.galroto.ee;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.webclient.SoapClient;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.swt.graphics.Image;

/**
 * The discussions of a project: its forums.
 */
public class ForumsSite extends AbstractSourceForgeSite {

	public boolean hasChildren() {
		return true;
	}

	public String getText() {
		return Messages.ForumsSite_discussions;
	}

	public Image getImage() {
		return Activator.getDefault().getImageRegistry().get(Activator.IMG_FORUMS);
	}

	protected IGalroToSite[] getChildSites() {
		SoapClient connector = SoapClient.getSoapClient(getSourceForgeSite());
		Collection<IGalroToSite> forums;
		try {
			forums = connector.getForums(getProjectId());
		} catch (Exception e) {
			com.galroto.desktop.Activator.handleError(e);
			ExceptionSite exceptionSite = new ExceptionSite(e);
			exceptionSite.setParent(this);
			return new IGalroToSite[] { exceptionSite };
		}
		// A null answer from the client gives an empty array rather than an error node.
		return forums == null ? new IGalroToSite[0] : new ArrayList<IGalroToSite>(forums).toArray(new IGalroToSite[0]);
	}
}
