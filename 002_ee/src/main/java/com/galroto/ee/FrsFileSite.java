/*
 * Models one file of the release system as a node in the site tree and supplies its details to the
 * Eclipse property sheet. The constructor stores the id and label. The FrsFile model, set later
 * through setFrsFile, supplies nearly every property value, the file extension used for the icon
 * and the id used to look up the monitoring page. The class-wide customDescriptors list is built
 * once at class load and names the properties that getPropertyValue answers. The node's only child
 * is an associations node, and dropping other sites onto it links them to this file.
 */
package com.galroto.ee;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.actions.DeleteFrsFileAction;
import com.galroto.ee.model.FrsFile;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.frs.FrsFileDO;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Represents a File in the File Release System
 * 
 */
public class FrsFileSite extends AbstractSourceForgeSite implements
		IMonitorable, IAssociatable {

	/**
	 * Remote object id; it is also returned by getObjectId and used as the key for associations
	 * and child lookup.
	 */
	private String id;

	/**
	 * Model behind most property values; getPropertyValue dereferences it for every key except the
	 * id and the superclass fallback, so it must be set before the property sheet asks.
	 */
	private FrsFile frsFile;

	/**
	 * Cached monitoring page address; it stays null until a lookup succeeds, so an unsuccessful
	 * lookup is retried on the next call.
	 */
	private String monitoringUrl;

	/**
	 * Label given at construction and used as the sort key in compareTo; the title shown in the
	 * property sheet comes from the model instead.
	 */
	private String title;

	/**
	 * Each P_ID_ constant is the key matched in getPropertyValue, and the paired constant without
	 * that prefix holds the localized display name.
	 */
	public static String P_ID_ID = "id"; //$NON-NLS-1$

	public static String P_ID = Messages.FrsFileSite_fileId;

	public static String P_ID_TITLE = "title"; //$NON-NLS-1$

	public static String P_TITLE = Messages.General_title;

	public static String P_ID_FILE_NAME = "fileName"; //$NON-NLS-1$

	public static String P_FILE_NAME = Messages.FrsFileSite_fileName;

	public static String P_ID_CONTENT_ID = "contentId"; //$NON-NLS-1$

	public static String P_CONTENT_ID = Messages.FrsFileSite_contentId;

	public static String P_ID_SIZE = "size"; //$NON-NLS-1$

	public static String P_SIZE = Messages.FrsFileSite_size;

	public static String P_ID_MIME_TYPE = "mimeType"; //$NON-NLS-1$

	public static String P_MIME_TYPE = Messages.FrsFileSite_mimeType;

	public static String P_ID_DATE_CREATED = "dateCreated"; //$NON-NLS-1$

	public static String P_DATE_CREATED = Messages.FrsFileSite_dateCreated;

	public static String P_ID_PACKAGE_ID = "packageId"; //$NON-NLS-1$

	public static String P_PACKAGE_ID = Messages.FrsFileSite_packageId;

	public static String P_ID_PACKAGE_TITLE = "packageTitle"; //$NON-NLS-1$

	public static String P_PACKAGE_TITLE = Messages.FrsFileSite_packageTitle;

	public static String P_ID_RELEASE_ID = "releaseId"; //$NON-NLS-1$

	public static String P_RELEASE_ID = Messages.FrsFileSite_releaseId;

	public static String P_ID_RELEASE_TITLE = "releaseTitle"; //$NON-NLS-1$

	public static String P_RELEASE_TITLE = Messages.FrsFileSite_releaseTitle;

	public static String P_ID_PROJECT_ID = "projectId"; //$NON-NLS-1$

	public static String P_PROJECT_ID = Messages.General_projectId;

	public static String P_ID_PROJECT_TITLE = "projectTitle"; //$NON-NLS-1$

	public static String P_PROJECT_TITLE = Messages.FrsFileSite_projectTitle;

	public static String P_ID_PROJECT_PATH = "projectPath"; //$NON-NLS-1$

	public static String P_PROJECT_PATH = Messages.FrsFileSite_projectPath;

	public static String P_ID_FOLDER_PATH = "folderPath"; //$NON-NLS-1$

	public static String P_FOLDER_PATH = Messages.FrsFileSite_folderPath;

	/**
	 * Shared by every instance and filled once in the static block: inherited descriptors first,
	 * then the fifteen file properties in display order.
	 */
	public static List customDescriptors = new ArrayList();
	static {
		customDescriptors.addAll(descriptors);
		customDescriptors.add(new PropertyDescriptor(P_ID_ID, P_ID));
		customDescriptors.add(new PropertyDescriptor(P_ID_TITLE, P_TITLE));
		customDescriptors.add(new PropertyDescriptor(P_ID_FILE_NAME,
				P_FILE_NAME));
		customDescriptors.add(new PropertyDescriptor(P_ID_CONTENT_ID,
				P_CONTENT_ID));
		customDescriptors.add(new PropertyDescriptor(P_ID_SIZE, P_SIZE));
		customDescriptors.add(new PropertyDescriptor(P_ID_MIME_TYPE,
				P_MIME_TYPE));
		customDescriptors.add(new PropertyDescriptor(P_ID_DATE_CREATED,
				P_DATE_CREATED));
		customDescriptors.add(new PropertyDescriptor(P_ID_PACKAGE_ID,
				P_PACKAGE_ID));
		customDescriptors.add(new PropertyDescriptor(P_ID_PACKAGE_TITLE,
				P_PACKAGE_TITLE));
		customDescriptors.add(new PropertyDescriptor(P_ID_RELEASE_ID,
				P_RELEASE_ID));
		customDescriptors.add(new PropertyDescriptor(P_ID_RELEASE_TITLE,
				P_RELEASE_TITLE));
		customDescriptors.add(new PropertyDescriptor(P_ID_PROJECT_ID,
				P_PROJECT_ID));
		customDescriptors.add(new PropertyDescriptor(P_ID_PROJECT_TITLE,
				P_PROJECT_TITLE));
		customDescriptors.add(new PropertyDescriptor(P_ID_PROJECT_PATH,
				P_PROJECT_PATH));
		customDescriptors.add(new PropertyDescriptor(P_ID_FOLDER_PATH,
				P_FOLDER_PATH));
	}

	/**
	 * The path becomes the site URL, and the title becomes both the stored sort key and the tree
	 * label.
	 */
	public FrsFileSite(String id, String title, String path) {
		this.id = id;
		this.title = title;
		super.setSiteUrl(path);
		super.setText(title);
	}

	/**
	 * Always reports a child so the tree offers to expand; the child itself is built only when
	 * requested.
	 */
	public boolean hasChildren() {
		return true;
	}

	/**
	 * A new associations node is made on each call, keyed by this file's id and parented here.
	 */
	protected IGalroToSite[] getChildSites() {
		AssociationsSite associationsSite = new AssociationsSite(getId());
		associationsSite.setParent(this);
		IGalroToSite[] childSites = { associationsSite };
		return childSites;
	}

	/**
	 * Looks up an icon keyed by the extension, for example ".zip" for "tools.zip". It falls back
	 * to the generic release-file icon when there is no extension or no image is registered for
	 * it.
	 */
	public Image getImage() {
		if (getExtension() != null) {
			Image image = Activator.getDefault().getImage(getExtension());
			if (image != null) {
				return image;
			}
		}
		return Activator.getDefault().getImageRegistry().get("obj16/frs.gif"); //$NON-NLS-1$
	}

	/**
	 * The action is primed with the view's current selection rather than with this node, so it
	 * acts on whatever is selected when it is invoked.
	 */
	public IActionDelegate getDeleteAction() {
		DeleteFrsFileAction deleteAction = new DeleteFrsFileAction();
		deleteAction.selectionChanged(null, GalroToSiteView.getView()
				.getSelection());
		return deleteAction;
	}

	public FrsFile getFrsFile() {
		return frsFile;
	}

	public void setFrsFile(FrsFile frsFile) {
		this.frsFile = frsFile;
	}

	public String getId() {
		return id;
	}

	/**
	 * Copies into a fresh array on each call, so callers cannot change the shared list through the
	 * result.
	 */
	public IPropertyDescriptor[] getPropertyDescriptors() {
		return (IPropertyDescriptor[]) customDescriptors
				.toArray(new IPropertyDescriptor[customDescriptors.size()]);
	}

	/**
	 * Each key matched here maps to one model field. A null field is returned as an empty string
	 * so the sheet cell shows blank, and the creation date is converted with toString. Unmatched
	 * keys go to the superclass.
	 */
	public Object getPropertyValue(Object propKey) {
		if (P_ID_ID.equals(propKey)) {
			return getId();
		} else if (P_ID_TITLE.equals(propKey)) {
			return frsFile.getTitle();
		} else if (P_ID_DESCRIPTION.equals(propKey)) {
			if (frsFile.getDescription() == null) {
				return ""; //$NON-NLS-1$
			} else {
				return frsFile.getDescription();
			}
		} else if (P_ID_FILE_NAME.equals(propKey)) {
			if (frsFile.getFileName() == null) {
				return ""; //$NON-NLS-1$
			} else {
				return frsFile.getFileName();
			}
		} else if (P_ID_CONTENT_ID.equals(propKey)) {
			if (frsFile.getContentId() == null) {
				return ""; //$NON-NLS-1$
			} else {
				return frsFile.getContentId();
			}
		} else if (P_ID_SIZE.equals(propKey)) {
			if (frsFile.getFileSizeAsString() == null) {
				return ""; //$NON-NLS-1$
			} else {
				return frsFile.getFileSizeAsString();
			}
		} else if (P_ID_MIME_TYPE.equals(propKey)) {
			if (frsFile.getMimeType() == null) {
				return ""; //$NON-NLS-1$
			} else {
				return frsFile.getMimeType();
			}
		} else if (P_ID_DATE_CREATED.equals(propKey)) {
			if (frsFile.getDateCreated() == null) {
				return ""; //$NON-NLS-1$
			} else {
				return frsFile.getDateCreated().toString();
			}
		} else if (P_ID_PACKAGE_ID.equals(propKey)) {
			if (frsFile.getPackageId() == null) {
				return ""; //$NON-NLS-1$
			} else {
				return frsFile.getPackageId();
			}
		} else if (P_ID_PACKAGE_TITLE.equals(propKey)) {
			if (frsFile.getPackageTitle() == null) {
				return ""; //$NON-NLS-1$
			} else {
				return frsFile.getPackageTitle();
			}
		} else if (P_ID_RELEASE_ID.equals(propKey)) {
			if (frsFile.getReleaseId() == null) {
				return ""; //$NON-NLS-1$
			} else {
				return frsFile.getReleaseId();
			}
		} else if (P_ID_RELEASE_TITLE.equals(propKey)) {
			if (frsFile.getReleaseTitle() == null) {
				return ""; //$NON-NLS-1$
			} else {
				return frsFile.getReleaseTitle();
			}
		} else if (P_ID_PROJECT_ID.equals(propKey)) {
			if (frsFile.getProjectId() == null) {
				return ""; //$NON-NLS-1$
			} else {
				return frsFile.getProjectId();
			}
		} else if (P_ID_PROJECT_TITLE.equals(propKey)) {
			if (frsFile.getProjectTitle() == null) {
				return ""; //$NON-NLS-1$
			} else {
				return frsFile.getProjectTitle();
			}
		} else if (P_ID_PROJECT_PATH.equals(propKey)) {
			if (frsFile.getProjectPath() == null) {
				return ""; //$NON-NLS-1$
			} else {
				return frsFile.getProjectPath();
			}
		} else if (P_ID_FOLDER_PATH.equals(propKey)) {
			if (frsFile.getFolderPath() == null) {
				return ""; //$NON-NLS-1$
			} else {
				return frsFile.getFolderPath();
			}
		} else {
			return super.getPropertyValue(propKey);
		}
	}

	/**
	 * Returns the text from the last dot onward, so "build.tar.gz" gives ".gz". A name without a
	 * dot, a name ending in ".", or a missing model or file name all give null.
	 */
	public String getExtension() {
		if (frsFile != null && frsFile.getFileName() != null
				&& !frsFile.getFileName().endsWith(".")) { //$NON-NLS-1$
			int index = frsFile.getFileName().lastIndexOf("."); //$NON-NLS-1$
			if (index != -1) {
				return frsFile.getFileName().substring(index);
			}

		}
		return null;
	}

	/**
	 * Orders file sites by title and places them after query sites
	 */
	public int compareTo(Object compareToObject) {
		if (compareToObject instanceof FrsFileSite) {

			FrsFileSite frsFileSite = (FrsFileSite) compareToObject;
			return getTitle().compareTo(frsFileSite.getTitle());
		} else if (compareToObject instanceof QuerySite) {
			return 1;
		}
		// Any site that is neither a file nor a query site is ordered by the superclass.
		return super.compareTo(compareToObject);
	}

	/**
	 * Built lazily: the first successful call fetches the file from the server through the
	 * connection's SOAP client and appends the returned server path to the connection URL.
	 */
	public String getMonitoringUrl() {
		if (monitoringUrl == null) {
			SoapClient connector = SoapClient.getSoapClient(this
					.getSourceForgeSite());
			try {
				FrsFileDO fileDO = connector.getFrsFile(frsFile.getId());
				// If the server returns no file or no path, nothing is cached and null is
				// returned.
				if (fileDO != null && fileDO.getPath() != null) {
					StringBuffer url = new StringBuffer(getConnectionUrl());
					// Adds a separator only when it is missing, so a connection URL with or
					// without a trailing slash yields exactly one slash before the monitoring
					// segment.
					if (!getConnectionUrl().endsWith("/")) { //$NON-NLS-1$
						url.append("/"); //$NON-NLS-1$
					}
					url.append("sf/sfmain/do/listMonitoringUsers/" + fileDO.getPath()); //$NON-NLS-1$
					monitoringUrl = url.toString();
				}
			} catch (RemoteException e) {
				// The error is reported and the field stays null, so this call returns null and
				// the next call asks the server again.
				com.galroto.desktop.Activator.handleError(e);
			}
		}
		return monitoringUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getObjectId() {
		return getId();
	}

	/**
	 * Prefixes the id, so an id of "abc" prints as "sfeeId:abc".
	 */
	public String toString() {
		return "sfeeId:" + getObjectId(); //$NON-NLS-1$
	}

	/**
	 * Accepts every drag; the payload type is checked only in drop.
	 */
	public boolean canDrop(DropTargetEvent event) {
		
		return true;
	}

	/**
	 * Passes a dropped site array and this file's id to createAssociations; any other payload is
	 * ignored without notice.
	 */
	public void drop(DropTargetEvent event) {
		if (event.data instanceof IGalroToSite[]) {
		 AbstractSourceForgeSite.createAssociations(getObjectId(),
					(IGalroToSite[])event.data,this);
		}

	}
}
