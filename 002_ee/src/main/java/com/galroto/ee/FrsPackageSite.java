/*
 * Models a package, a folder of releases in the release system, as an expandable node in the site
 * tree and supplies its details to the Eclipse property sheet. Its children are release nodes
 * fetched from the server each time they are requested, and a failed fetch is shown as a single
 * error node instead. Property values and the monitoring page path come from the FrsPackage model
 * set through setFrsPackage. The id and title come from the constructor.
 */
package com.galroto.ee;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.actions.DeleteFrsPackageAction;
import com.galroto.ee.model.FrsPackage;
import com.galroto.ee.webclient.SoapClient;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Folder in release system
 * 
 */
public class FrsPackageSite extends AbstractSourceForgeSite implements
		IMonitorable, IAssociatable {
	private String id;

	/**
	 * Must be set before property values or the monitoring URL are requested, since both
	 * dereference it.
	 */
	private FrsPackage frsPackage;

	/**
	 * Cached once built; it stays null while the package model has no path.
	 */
	private String monitoringUrl;

	private String title;

	public static String P_ID_ID = "id"; //$NON-NLS-1$

	public static String P_ID = Messages.FrsPackageSite_fileId;

	public static String P_ID_TITLE = "title"; //$NON-NLS-1$

	public static String P_TITLE = Messages.General_title;

	public static String P_ID_STATUS = "status"; //$NON-NLS-1$

	public static String P_STATUS = Messages.General_status;

	public static String P_ID_PARENT_FOLDER_ID = "parentFolderId"; //$NON-NLS-1$

	public static String P_PARENT_FOLDER_ID = Messages.General_parentFolderId;

	public static String P_ID_PATH = "path"; //$NON-NLS-1$

	public static String P_PATH = Messages.General_path;

	public static String P_ID_PROJECT_ID = "projectId"; //$NON-NLS-1$

	public static String P_PROJECT_ID = Messages.General_projectId;

	/**
	 * Shared by all instances: inherited descriptors first, then the six package properties in
	 * display order.
	 */
	public static List customDescriptors = new ArrayList();
	static {
		customDescriptors.addAll(descriptors);
		customDescriptors.add(new PropertyDescriptor(P_ID_ID, P_ID));
		customDescriptors.add(new PropertyDescriptor(P_ID_TITLE, P_TITLE));
		customDescriptors.add(new PropertyDescriptor(P_ID_STATUS, P_STATUS));
		customDescriptors.add(new PropertyDescriptor(P_ID_PARENT_FOLDER_ID,
				P_PARENT_FOLDER_ID));
		customDescriptors.add(new PropertyDescriptor(P_ID_PATH, P_PATH));
		customDescriptors
				.add(new PropertyDescriptor(P_ID_PROJECT_ID, P_PROJECT_ID));
	}

	/**
	 * The path becomes the site URL, and the title becomes both the sort key and the tree label.
	 */
	public FrsPackageSite(String frsPackageId, String title, String path) {
		super();
		this.id = frsPackageId;
		this.title = title;
		super.setSiteUrl(path);
		super.setText(title);
	}

	/**
	 * Always true, so the tree offers to expand before any releases are fetched.
	 */
	public boolean hasChildren() {
		return true;
	}

	public String getId() {
		return id;
	}

	public Image getImage() {
		return Activator.getDefault().getImageRegistry().get("obj16/pkg.gif"); //$NON-NLS-1$
	}

	/**
	 * Primed with the view's current selection rather than with this node.
	 */
	public IActionDelegate getDeleteAction() {
		DeleteFrsPackageAction deleteAction = new DeleteFrsPackageAction();
		deleteAction.selectionChanged(null, GalroToSiteView.getView()
				.getSelection());

		return deleteAction;

	}

	/**
	 * Nothing is cached, so every expansion queries the server again.
	 */
	protected IGalroToSite[] getChildSites() {
		return getReleases();
	}

	/**
	 * Asks the server for this package's releases within the inherited project id.
	 */
	public IGalroToSite[] getReleases() {
		SoapClient connector = SoapClient.getSoapClient(this
				.getSourceForgeSite());
		Collection<IGalroToSite> releases = null;
		try {
			releases = connector.getFrsPackageReleases(getProjectId(), getId());

		} catch (RemoteException e) {
			// On failure the error is reported, and the tree receives one error node labelled with
			// the exception message and parented here, in place of an empty list.
			com.galroto.desktop.Activator.handleError(e);
			ExceptionSite exceptionSite = new ExceptionSite(e);
			exceptionSite.setText(e.getMessage());
			exceptionSite.setParent(this);
			return new IGalroToSite[] { exceptionSite };

		}
		// A null result yields an empty array, so callers never receive null.
		if (releases != null) {
			return (IGalroToSite[]) new ArrayList<IGalroToSite>(releases)
					.toArray(new IGalroToSite[0]);
		} else {
			return new IGalroToSite[0];
		}
	}

	public FrsPackage getFrsPackage() {
		return frsPackage;
	}

	public void setFrsPackage(FrsPackage frsPackage) {
		this.frsPackage = frsPackage;
	}

	public IPropertyDescriptor[] getPropertyDescriptors() {
		return (IPropertyDescriptor[]) customDescriptors
				.toArray(new IPropertyDescriptor[customDescriptors.size()]);
	}

	/**
	 * A null model field is returned as an empty string; keys not matched here fall through to the
	 * superclass.
	 */
	public Object getPropertyValue(Object propKey) {
		if (P_ID_ID.equals(propKey)) {
			return getId();
		} else if (P_ID_TITLE.equals(propKey)) {
			return frsPackage.getTitle();
		} else if (P_ID_DESCRIPTION.equals(propKey)) {
			if (frsPackage.getDescription() == null) {
				return ""; //$NON-NLS-1$
			} else {
				return frsPackage.getDescription();
			}
		} else if (P_ID_STATUS.equals(propKey)) {
			if (frsPackage.getStatus() == null) {
				return ""; //$NON-NLS-1$
			} else {
				return frsPackage.getStatus();
			}
		} else if (P_ID_PARENT_FOLDER_ID.equals(propKey)) {
			if (frsPackage.getParentFolderId() == null) {
				return ""; //$NON-NLS-1$
			} else {
				return frsPackage.getParentFolderId();
			}
		} else if (P_ID_PATH.equals(propKey)) {
			if (frsPackage.getPath() == null) {
				return ""; //$NON-NLS-1$
			} else {
				return frsPackage.getPath();
			}
		} else if (P_ID_PROJECT_ID.equals(propKey)) {
			if (frsPackage.getProjectId() == null) {
				return ""; //$NON-NLS-1$
			} else {
				return frsPackage.getProjectId();
			}
		} else {
			return super.getPropertyValue(propKey);
		}
	}

	/**
	 * Orders package sites by title
	 */
	public int compareTo(Object compareToObject) {
		if (compareToObject instanceof FrsPackageSite) {

			FrsPackageSite frsPackageSite = (FrsPackageSite) compareToObject;
			return getTitle().compareTo(frsPackageSite.getTitle());
		}
		// Only another package is compared by title; query sites and all other types are left to
		// the superclass.
		return super.compareTo(compareToObject);
	}

	/**
	 * Builds the URL from the local model's path without a server call. A connection URL without a
	 * trailing slash gets one before the monitoring segment.
	 */
	public String getMonitoringUrl() {
		if (monitoringUrl == null && frsPackage.getPath() != null) {
			StringBuffer url = new StringBuffer(getConnectionUrl());
			if (!getConnectionUrl().endsWith("/")) { //$NON-NLS-1$
				url.append("/"); //$NON-NLS-1$
			}
			url.append("sf/sfmain/do/listMonitoringUsers/" + frsPackage.getPath()); //$NON-NLS-1$
			monitoringUrl = url.toString();
		}
		return monitoringUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getObjectId() {
		return getId();
	}

	public String toString() {
		return "sfeeId:" + getObjectId(); //$NON-NLS-1$
	}

	/**
	 * Accepts any drag; drop then acts only on a site array payload.
	 */
	public boolean canDrop(DropTargetEvent event) {
		
		return true;
	}

	/**
	 * Passes a dropped site array and this package's id to createAssociations; other payload types
	 * are ignored.
	 */
	public void drop(DropTargetEvent event) {
		if (event.data instanceof IGalroToSite[]) {
		 AbstractSourceForgeSite.createAssociations(getObjectId(),
					(IGalroToSite[])event.data,this);
		}

	}

}
