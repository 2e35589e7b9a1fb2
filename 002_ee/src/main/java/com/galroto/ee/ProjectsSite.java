/*
 * Lists the projects of one connection as children, either every project or only the user's own.
 * The constructor flag picks the fetch, the label and the icon. Projects are fetched through the
 * SOAP client each time getChildSites runs, and each returned ProjectSite is reparented here and
 * given its descriptors before it is returned.
 */
package com.galroto.ee;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.webclient.SoapClient;

import java.rmi.RemoteException;
import java.util.Collection;

import org.eclipse.swt.graphics.Image;

/**
 * Site that represents the projects on an instance of SourceForge, either all
 * of them or only the user's own.
 * 
 */
public class ProjectsSite extends AbstractSourceForgeSite {

	private boolean userProjectsOnly;
	
	public ProjectsSite(boolean userProjectsOnly) {
		this.userProjectsOnly = userProjectsOnly;
		if (userProjectsOnly) {
			setText(Messages.ProjectsSite_myProjects);
		} else {
			setText(Messages.ProjectsSite_allProjects);
		}
	}

	public Image getImage() {
		if (userProjectsOnly) {
			return Activator.getDefault().getImageRegistry().get("my_projects.gif"); //$NON-NLS-1$
		} else {
			return Activator.getDefault().getImageRegistry().get("all_projects.gif"); //$NON-NLS-1$
		}
	}

	/**
	 * Always true, so the node can be expanded before any remote call is made.
	 */
	public boolean hasChildren() {
		return true;
	}

	protected IGalroToSite[] getChildSites() {
		SoapClient connector = SoapClient.getSoapClient(getSourceForgeSite());
		Collection<ProjectSite> projects = null;
		try {
			projects = connector.getProjects(userProjectsOnly);
		} catch (RemoteException e) {
			com.galroto.desktop.Activator.handleError(e);
			ExceptionSite exceptionSite = new ExceptionSite(e);
			exceptionSite.setText(e.getMessage());
			exceptionSite.setParent(this);
			return new IGalroToSite[] { exceptionSite };
		}
		// A null collection gives an empty child array.
		if (projects != null) {
			for (ProjectSite project : projects) {
				project.setParent(this);
				project.setDescriptors();
			}
			return projects.toArray(new ProjectSite[projects.size()]);
		} else {
			return new IGalroToSite[0];
		}
	}
}
