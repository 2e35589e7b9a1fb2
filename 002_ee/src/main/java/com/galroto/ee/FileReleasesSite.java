package com.galroto.ee;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.webclient.SoapClient;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.swt.graphics.Image;

/**
 * The file releases of a project: its packages.
 */
public class FileReleasesSite extends AbstractSourceForgeSite {

	public boolean hasChildren() {
		return true;
	}

	public String getText() {
		return Messages.FileReleasesSite_text;
	}

	public Image getImage() {
		return Activator.getDefault().getImageRegistry().get(Activator.IMG_PROJECT_FRS);
	}

	/**
	 * The packages.
	 * 
	 * @param fetch
	 *            whether to fetch them if they were not fetched yet; if not,
	 *            <code>null</code> is answered then
	 */
	public IGalroToSite[] getChildren(boolean fetch) {
		return fetch ? getChildren() : children;
	}

	protected IGalroToSite[] getChildSites() {
		SoapClient connector = SoapClient.getSoapClient(getSourceForgeSite());
		Collection<IGalroToSite> packages;
		try {
			packages = connector.getProjectFileReleasePackages(getProjectId());
		} catch (Exception e) {
			com.galroto.desktop.Activator.handleError(e);
			ExceptionSite exceptionSite = new ExceptionSite(e);
			exceptionSite.setParent(this);
			return new IGalroToSite[] { exceptionSite };
		}
		return packages == null ? new IGalroToSite[0] : new ArrayList<IGalroToSite>(packages).toArray(new IGalroToSite[0]);
	}
}
