/*
 * Wraps one tracker artifact as a tree site whose text is "id: title" and whose children are an
 * associations container and two dependency containers. Properties, icon, colour, font and sort
 * order are derived from the artifact; the icon and monitoring URL are looked up through the
 * SoapClient of the enclosing source forge site. As a drop target it creates associations from
 * dragged sites, whose "sfeeId:" text is produced by toString here, and opens an attachment dialog
 * for dropped files.
 */
package com.galroto.ee;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.IDesktopChangeSetMergeInput;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.actions.DeleteArtifactAction;
import com.galroto.ee.dialogs.AddAttachmentDialog;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.tracker.core.Keystore;
import com.galroto.ee.tracker.ui.TrackerUIPlugin;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.tracker.ArtifactDO;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * An artifact site is contained by a source forge site (maybe).
 */
public class ArtifactSite extends AbstractSourceForgeSite implements IMonitorable, IAssociatable, IArtifact, IDesktopChangeSetMergeInput {
	
	/**
	 * The wrapped artifact; the constructor dereferences it, so it must not be null.
	 */
	private Artifact task;
	private String monitoringUrl;
	
	public static String P_ID_ID = "id";
	public static String P_ID = Messages.ArtifactSite_taskId;
	
	public static String P_ID_TITLE = "title";
	public static String P_TITLE = Messages.ArtifactSite_title;
	
	public static String P_ID_STATUS = "status";
	public static String P_STATUS = Messages.ArtifactSite_status;
	
	public static String P_ID_ASSIGNED_TO = "assignedTo";
	public static String P_ASSIGNED_TO = Messages.ArtifactSite_assignedTo;

	public static String P_ID_PROJECT = "project";
	public static String P_PROJECT = Messages.ArtifactSite_project;
	
	public static String P_ID_TRACKER = "tracker";
	public static String P_TRACKER = Messages.ArtifactSite_tracker;
	
	/**
	 * Hides the inherited list of the same name; built once per class load from the base
	 * descriptors plus the six artifact properties.
	 */
	public static List<PropertyDescriptor> customDescriptors = new ArrayList<PropertyDescriptor>();

	static {
		customDescriptors.addAll(descriptors);
		customDescriptors.add(new PropertyDescriptor(P_ID_ID,P_ID));
		customDescriptors.add(new PropertyDescriptor(P_ID_TITLE,P_TITLE));
		customDescriptors.add(new PropertyDescriptor(P_ID_STATUS,P_STATUS));
		customDescriptors.add(new PropertyDescriptor(P_ID_ASSIGNED_TO,P_ASSIGNED_TO));	
		customDescriptors.add(new PropertyDescriptor(P_ID_PROJECT,P_PROJECT));
		customDescriptors.add(new PropertyDescriptor(P_ID_TRACKER,P_TRACKER));
	}
	
	public ArtifactSite(Artifact task) {
		super();
		this.task = task;
		setText(task.getId() + ": " + task.getTitle());
	}

	public boolean hasChildren() {
		//TODO: we should only return true if some associations exist
		return true;
	}

	protected IGalroToSite[] getChildSites() {
		// New container objects are built on each call, each with this site set as parent; the
		// three are always present, matching hasChildren returning true.
		AssociationsSite associationsSite = new AssociationsSite(task.getId());
		associationsSite.setParent(this);
		
		// type 1 lists parent dependencies, type 0 child dependencies
		DependenciesSite parentDependenciesSite = new DependenciesSite(task.getId(), 1);
		parentDependenciesSite.setParent(this);

		DependenciesSite childDependenciesSite = new DependenciesSite(task.getId(), 0);
		childDependenciesSite.setParent(this);
		
		IGalroToSite[] childSites = new IGalroToSite[] {associationsSite, parentDependenciesSite, childDependenciesSite};
		return childSites;
	}
	

	public Image getImage() {
		SoapClient connector = SoapClient.getSoapClient(getSourceForgeSite());
		Keystore keystore = connector.getKeystore();
		return TrackerUIPlugin.getDefault().getTrackerIcon(getSourceForgeSite().getSiteUrl(), keystore, task.getIcon());
	}
	
	public void doubleClick(StructuredViewer viewer) {
		SourceForgeSiteProvider.getInstance().openTask(getSourceForgeSite(), getSiteUrl());
	}
	
	/**
	 * Returns the monitoring user list url for this artifact.
	 */
	public String getMonitoringUrl() {
		// Cached after the first successful build; if the artifact or its path is missing, or the
		// call throws, the field stays null and the next call retries.
		if (monitoringUrl == null) {
			SoapClient connector = SoapClient.getSoapClient(getSourceForgeSite());
			try {
				ArtifactDO artifactDO = connector.getArtifact(task.getId());
				if (artifactDO != null && artifactDO.getPath() != null) {
					StringBuffer url = new StringBuffer(getConnectionUrl());
					// A connection URL without a trailing slash gets one, so the path is never
					// glued onto the last segment.
					if (!getConnectionUrl().endsWith("/")) {
						url.append("/");
					}
					url.append("sf/sfmain/do/listMonitoringUsers/" + artifactDO.getPath());
					monitoringUrl = url.toString();
				}
			} catch (RemoteException e) {
				com.galroto.desktop.Activator.handleError(e);
			}
		}
		return monitoringUrl;
	}

	public IPropertyDescriptor[] getPropertyDescriptors() {
		return (IPropertyDescriptor[])customDescriptors.toArray(new IPropertyDescriptor[customDescriptors.size()]);
	}
	
	public Object getPropertyValue(Object propKey) {

		// Each known key maps to one artifact field, with null fields shown as empty strings;
		// unknown keys go to the superclass.
		if (P_ID_PROJECT.equals(propKey)) {
			if (task.getProjectTitle() == null) {
				return "";
			}
			return task.getProjectTitle();
		}

		if (P_ID_TRACKER.equals(propKey)) {
			if (task.getFolderTitle() == null) {
				return "";
			}
			return task.getFolderTitle();
		}
		
		if (P_ID_ID.equals(propKey)) {
			if (task.getId() == null) {
				return "";
			}
			return task.getId();
		}
		
		if (P_ID_TITLE.equals(propKey)) {
			if (task.getTitle() == null) {
				return "";
			}
			return task.getTitle();
		}
		
		if (P_ID_STATUS.equals(propKey)) {
			if (task.getStatus() == null) {
				return "";
			}
			return task.getStatus();
		}
		
		if (P_ID_ASSIGNED_TO.equals(propKey)) {
			if (task.getAssignedTo() == null) {
				return "";
			}
			return task.getAssignedTo();
		}
		
		return super.getPropertyValue(propKey);
	}
	
	public String getObjectId() {
		return task.getId();
	}
	
	/**
	 * Must implement toString to put in into the "format" of a dragged object id.
	 */
	public String toString() {
		// The prefix is the one createAssociations strips when this site is dragged, so both must
		// stay in step.
		return "sfeeId:" + getObjectId();
	}

	public boolean canDrop(DropTargetEvent event) {
		return true;
	}

	public void drop(DropTargetEvent event) {
		// Dropped sites become association targets with this artifact as the single origin.
		if (event.data instanceof IGalroToSite[]) {
			AbstractSourceForgeSite.createAssociations(getObjectId(), (IGalroToSite[])event.data, this);
		}
		
		if (event.data instanceof String[]) {
			String[] files = (String[])event.data;
			// Only the first dropped file is offered for attachment; an empty array does nothing.
			if (files.length > 0) {
				String fileName = files[0];
				AddAttachmentDialog dialog = new AddAttachmentDialog(Display.getDefault().getActiveShell(), this, fileName);
				dialog.open();
			}
		}
	}

	public String getId() {
		return task.getId();
	}

	public String getArtifactId() {
		return getId();
	}
	
	public String getRepositoryUrl() {
		return getSourceForgeSite().getSiteUrl();
	}

	public Artifact getArtifact() {
		return task;
	}
	
	public Color getForeground() {
		if (task.isClosed()) {
		    return Display.getDefault().getSystemColor(17);
		} else {
			return super.getForeground();
		}
	}
	
	public Font getFont() {
		if (Activator.getDefault().getPreferenceStore().getBoolean("pref_strikeout_closed_artifacts") && task.isClosed()) {
			return com.galroto.desktop.Activator.getDefault().getStrikethroughFont();
		} else {
			return super.getFont();
		}
	}
	
	public IActionDelegate getDeleteAction() {
		DeleteArtifactAction deleteAction = new DeleteArtifactAction();
		deleteAction.selectionChanged(null, GalroToSiteView.getView().getSelection());
		return deleteAction;
	}
	
	/**
	 * Get the project id this site belongs to.
	 */
	public String getProjectId() {
		// The artifact's own project id wins; otherwise the id is looked up through the parent
		// chain.
		if (task != null && task.getProjectId() != null) {
			return task.getProjectId();
		}
		return super.getProjectId();
	}
	
	public int compareTo(Object compareToObject) {
		if (compareToObject instanceof ArtifactSite) {
			ArtifactSite compareToArtifact = (ArtifactSite)compareToObject;
			// Both ids must start with "artf" for numeric order, e.g. artf9 sorts before artf10,
			// whereas plain text order would put artf10 first; any other pair uses the superclass
			// order.
			if (getId().startsWith("artf") && compareToArtifact.getId().startsWith("artf")) {
				int compareToNumber = Integer.parseInt(compareToArtifact.getId().substring(4));
				int number = Integer.parseInt(getId().substring(4));
				
				if (compareToNumber > number) {
					return -1;
				} else if (compareToNumber < number) {
					return 1;
				} else {
					return 0;
				}
			}
		}
		
		return super.compareTo(compareToObject);
	}
}
