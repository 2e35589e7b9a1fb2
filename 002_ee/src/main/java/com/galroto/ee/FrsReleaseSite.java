/*
 * Shows one file release as a node of the site tree: it builds the release's child nodes, gives
 * the release's fields to the Eclipse properties view, accepts drops and builds a monitoring link.
 * The release data is passed in through setFrsRelease after construction. getPropertyValue,
 * getMaturity and getMonitoringUrl read that data, so it must be set before they run. Child nodes
 * come from the SoapClient tied to the owning site: an associations node first, two artifact nodes
 * when the client supports53, then the release's files, fetched again each time the children are
 * requested.
 */
package com.galroto.ee;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.actions.DeleteFrsReleaseAction;
import com.galroto.ee.actions.NewFrsFileAction;
import com.galroto.ee.model.FrsRelease;
import com.galroto.ee.webclient.SoapClient;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class FrsReleaseSite extends AbstractSourceForgeSite implements IMonitorable, IAssociatable {

	/**
	 * Release identifier given at construction; it is also the object id used for associations and
	 * for toString.
	 */
	private String id;
	private FrsRelease frsRelease;
	/**
	 * Cached by the first successful build in getMonitoringUrl; stays null while the release has
	 * no path.
	 */
	private String monitoringUrl;

	public static String P_ID_ID = "id";
	public static String P_ID = Messages.FrsReleaseSite_fileId;
	public static String P_ID_TITLE = "title";
	public static String P_TITLE = Messages.FrsReleaseSite_title;
	public static String P_ID_STATUS = "status";
	public static String P_STATUS = Messages.FrsReleaseSite_statust;
	public static String P_ID_MATURITY = "maturity";
	public static String P_MATURITY = Messages.FrsReleaseSite_maturity;
	public static String P_ID_PARENT_FOLDER_ID = "parentFolderId";
	public static String P_PARENT_FOLDER_ID = Messages.FrsReleaseSite_parentFolderId;
	public static String P_ID_PATH = "path";
	public static String P_PATH = Messages.FrsReleaseSite_path;
	public static String P_ID_PROJECT_ID = "projectId";
	public static String P_PROJECT_ID = Messages.FrsReleaseSite_projectId;
	public static String P_ID_CREATED_ON = "createdOn";
	public static String P_CREATED_ON = Messages.FrsReleaseSite_0;

	/**
	 * Shared by all instances and filled once by the static block: the inherited descriptors
	 * first, then the eight release keys declared above. getPropertyValue answers each of these
	 * keys by its P_ID_ constant.
	 */
	public static List customDescriptors = new ArrayList();

	static {
		customDescriptors.addAll(descriptors);
		customDescriptors.add(new PropertyDescriptor(P_ID_ID, P_ID));
		customDescriptors.add(new PropertyDescriptor(P_ID_TITLE, P_TITLE));
	    customDescriptors.add(new PropertyDescriptor(P_ID_STATUS, P_STATUS));
	    customDescriptors.add(new PropertyDescriptor(P_ID_MATURITY, P_MATURITY));
	    customDescriptors.add(new PropertyDescriptor(P_ID_PARENT_FOLDER_ID, P_PARENT_FOLDER_ID));
	    customDescriptors.add(new PropertyDescriptor(P_ID_PATH, P_PATH));
	    customDescriptors.add(new PropertyDescriptor(P_ID_PROJECT_ID, P_PROJECT_ID));
	    customDescriptors.add(new PropertyDescriptor(P_ID_CREATED_ON, P_CREATED_ON));
	}

	public FrsReleaseSite(String id, String title, String url) {
		this.id = id;
		setSiteUrl(url);
		setText(title);
	}

	/**
	 * Always true because getChildSites adds the associations node every time, so no server call
	 * is needed to answer.
	 */
	public boolean hasChildren() {
		return true;
	}

	public Image getImage() {
		return Activator.getDefault().getImageRegistry().get("obj16/rel.gif");
	}

	public IActionDelegate getDeleteAction() {
		DeleteFrsReleaseAction deleteAction = new DeleteFrsReleaseAction();
		// The action is primed with the view's current selection rather than with this node, so it
		// acts on whatever is selected in the view.
		deleteAction.selectionChanged(null, GalroToSiteView.getView().getSelection());
		return deleteAction;
	}

	protected IGalroToSite[] getChildSites() {
		List<IGalroToSite> childSites = new ArrayList<IGalroToSite>();

		AssociationsSite associationsSite = new AssociationsSite(getId());
		associationsSite.setParent(this);
		childSites.add(associationsSite);

		// A new client lookup, and through getFiles a server call, happen on every request;
		// nothing here is cached.
		SoapClient connector = SoapClient.getSoapClient(getSourceForgeSite());
		if (connector.supports53()) {
			// 0: reported in this release, 1: resolved in this release
			FrsArtifactsSite reportedInSite = new FrsArtifactsSite(getId(), 0);
			reportedInSite.setParent(this);
			childSites.add(reportedInSite);
			FrsArtifactsSite resolvedInSite = new FrsArtifactsSite(getId(), 1);
			resolvedInSite.setParent(this);
			childSites.add(resolvedInSite);
		}

		// Files follow the fixed nodes; when fetching them fails, this adds one error node
		// instead.
		for (IGalroToSite site : getFiles()) {
			childSites.add(site);
		}

		return childSites.toArray(new IGalroToSite[childSites.size()]);
	}

	public IGalroToSite[] getFiles() {
		SoapClient connector = SoapClient.getSoapClient(getSourceForgeSite());
		Collection<IGalroToSite> files = null;
		try {
			files = connector.getFrsReleaseFiles(getId());
		} catch (RemoteException e) {
			// A remote failure is reported and then shown in the tree as one ExceptionSite
			// carrying the message, so expanding the release does not throw.
			com.galroto.desktop.Activator.handleError(e);
			ExceptionSite exceptionSite = new ExceptionSite(e);
			exceptionSite.setText(e.getMessage());
			exceptionSite.setParent(this);
			return new IGalroToSite[] { exceptionSite };
		}

		// A null result from the client gives an empty array, the same as a release with no files.
		if (files != null) {
			return new ArrayList<IGalroToSite>(files).toArray(new IGalroToSite[0]);
		}

		return new IGalroToSite[0];
	}

	public String getId() {
		return id;
	}
	
	public FrsRelease getFrsRelease() {
		return frsRelease;
	}

	public void setFrsRelease(FrsRelease frsRelease) {
		this.frsRelease = frsRelease;
	}

	public IPropertyDescriptor[] getPropertyDescriptors() {
		// Builds a new array on each call, so callers cannot change the shared list through the
		// result.
		return (IPropertyDescriptor[]) customDescriptors.toArray(new IPropertyDescriptor[customDescriptors.size()]);
	}

	/**
	 * The id comes from this site's own field, not from frsRelease. The title is returned as
	 * stored and may be null, while each other release field maps null to an empty string;
	 * createdOn is turned into its toString text. Keys not matched here go to the superclass.
	 */
	public Object getPropertyValue(Object propKey) {
		if (P_ID_ID.equals(propKey)) {
			return getId();
		}
		if (P_ID_TITLE.equals(propKey)) {
			return frsRelease.getTitle();
		}
		// The description key is not declared in this class; it comes with the inherited
		// descriptor set.
		if (P_ID_DESCRIPTION.equals(propKey)) {
			if (frsRelease.getDescription() == null) {
				return "";
			}
			return frsRelease.getDescription();
		}
		if (P_ID_STATUS.equals(propKey)) {
			if (frsRelease.getStatus() == null) {
				return "";
			}
			return frsRelease.getStatus();
		}
		if (P_ID_MATURITY.equals(propKey)) {
			if (frsRelease.getMaturity() == null) {
				return "";
			}
			return frsRelease.getMaturity();
		}
		if (P_ID_PARENT_FOLDER_ID.equals(propKey)) {
			if (frsRelease.getParentFolderId() == null) {
				return "";
			}
			return frsRelease.getParentFolderId();
		}
		if (P_ID_PATH.equals(propKey)) {
			if (frsRelease.getPath() == null) {
				return "";
			}
			return frsRelease.getPath();
		}
		if (P_ID_PROJECT_ID.equals(propKey)) {
			if (frsRelease.getProjectId() == null) {
				return "";
			}
			return frsRelease.getProjectId();
		}
		if (P_ID_CREATED_ON.equals(propKey)) {
			if (frsRelease.getCreatedOn() == null) {
				return "";
			}
			return frsRelease.getCreatedOn().toString();
		}

		return super.getPropertyValue(propKey);
	}

	/**
	 * Accepts every drop; drop ignores payloads that are neither site arrays nor string arrays.
	 */
	public boolean canDrop(DropTargetEvent event) {
		return true;
	}

	public void drop(DropTargetEvent event) {
		if (event.data instanceof IGalroToSite[]) {
			// Dropped tree nodes are linked to this release by its object id.
			AbstractSourceForgeSite.createAssociations(getObjectId(), (IGalroToSite[]) event.data, this);
		}
		if (event.data instanceof String[]) {
			String[] files = (String[]) event.data;
			// An empty file list is ignored, so no upload action is started.
			if (files.length > 0) {
				// upload file to the release
				NewFrsFileAction newFrsFileAction = new NewFrsFileAction();
				newFrsFileAction.setFiles(files);
				// The action's selection holds only this node, which makes this release the upload
				// target.
				Object[] selection = new Object[]{this};
				newFrsFileAction.selectionChanged(null, new StructuredSelection(selection));
				newFrsFileAction.run(null);				
			}
		}
	}

	/**
	 * Maps the maturity name to its rank in the fixed order from Prototype 1 to Obsolete 9, by
	 * exact and case-sensitive match; null, empty or any other text gives 0. For example Beta
	 * gives 4, while beta gives 0.
	 */
	public int getMaturity() {
		String maturity = frsRelease.getMaturity();
		if (maturity != null && maturity.length() > 0) {
			if (maturity.equals("Prototype")) {
				return 1;
			} else if (maturity.equals("Development Build")) {
				return 2;
			} else if (maturity.equals("Alpha")) {
				return 3;
			} else if (maturity.equals("Beta")) {
				return 4;
			} else if (maturity.equals("Early Access")) {
				return 5;
			} else if (maturity.equals("Pre-General Availability")) {
				return 6;
			} else if (maturity.equals("General Availability")) {
				return 7;
			} else if (maturity.equals("Stable")) {
				return 8;
			} else if (maturity.equals("Obsolete")) {
				return 9;
			}
		}
		
		return 0;
	}

	public String getMonitoringUrl() {
		// Built lazily: with no path it returns null and tries again on the next call; once built,
		// the value is reused even if the release or the connection URL changes. A connection URL
		// base gets a slash added, giving base/sf/sfmain/do/listMonitoringUsers/ followed by the
		// path.
		if (monitoringUrl == null && frsRelease.getPath() != null) {
			StringBuffer url = new StringBuffer(getConnectionUrl());
			if (!getConnectionUrl().endsWith("/")) {
				url.append("/");
			}
			url.append("sf/sfmain/do/listMonitoringUsers/");
			url.append(frsRelease.getPath());
			monitoringUrl = url.toString();
		}
		return monitoringUrl;
	}

	/**
	 * Same value as getId; drop passes it when creating associations.
	 */
	public String getObjectId() {
		return getId();
	}

	@Override
	public String toString() {
		// Labels the node as sfeeId: followed by the release id, so id 42 gives sfeeId:42.
		return "sfeeId:" + getObjectId();
	}
}
