/*
 * A leaf tree node for one association, a link from an origin object to a target. Its label, URL,
 * icon and property-sheet values all come from the wrapped Association, plus an optional Artifact
 * when the target is an artifact. The icon prefers the artifact's tracker icon and otherwise picks
 * a registry image key by association type. The property sheet adds five association fields to the
 * inherited descriptors.
 */
package com.galroto.ee;

import com.galroto.ee.actions.OpenWithWebBrowserAction;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.model.Association;
import com.galroto.ee.tracker.ui.TrackerUIPlugin;
import com.galroto.ee.webclient.SoapClient;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * An association of an object with another one (its target);
 * double-clicking it opens the target.
 */
public class AssociationSite extends AbstractSourceForgeSite {

	/**
	 * Each P_ID_ constant is the key that getPropertyValue matches; its P_ partner is the label
	 * shown for it.
	 */
	public static String P_ID_ORIGIN_ID = "originId"; //$NON-NLS-1$

	public static String P_ORIGIN_ID = Messages.AssociationSite_originId;

	public static String P_ID_TARGET_ID = "targetId"; //$NON-NLS-1$

	public static String P_TARGET_ID = Messages.AssociationSite_targetId;

	public static String P_ID_TARGET_TITLE = "targetTitle"; //$NON-NLS-1$

	public static String P_TARGET_TITLE = Messages.AssociationSite_targetTitle;

	public static String P_ID_CREATED_BY = "createdBy"; //$NON-NLS-1$

	public static String P_CREATED_BY = Messages.AssociationSite_createdBy;

	public static String P_ID_CREATED_ON = "createdOn"; //$NON-NLS-1$

	public static String P_CREATED_ON = Messages.AssociationSite_createdOn;

	/**
	 * Shared by all instances: the inherited descriptors first, then the five added below, in that
	 * order.
	 */
	public static List<PropertyDescriptor> customDescriptors = new ArrayList<PropertyDescriptor>();

	static {
		customDescriptors.addAll(descriptors);
		customDescriptors.add(new PropertyDescriptor(P_ID_ORIGIN_ID, P_ORIGIN_ID));
		customDescriptors.add(new PropertyDescriptor(P_ID_TARGET_ID, P_TARGET_ID));
		customDescriptors.add(new PropertyDescriptor(P_ID_TARGET_TITLE, P_TARGET_TITLE));
		customDescriptors.add(new PropertyDescriptor(P_ID_CREATED_BY, P_CREATED_BY));
		customDescriptors.add(new PropertyDescriptor(P_ID_CREATED_ON, P_CREATED_ON));
	}

	private final Association association;

	private final Artifact artifact;

	/**
	 * @param artifact
	 *            the target if it is an artifact, else <code>null</code>
	 */
	public AssociationSite(Association association, Artifact artifact) {
		this.association = association;
		this.artifact = artifact;
		// The label is fixed at construction, e.g. target id artf1001 with title Crash gives
		// "artf1001: Crash".
		setText(association.getTargetId() + ": " + association.getTargetTitle()); //$NON-NLS-1$
	}

	public Association getAssociation() {
		return association;
	}

	/**
	 * The target if it is an artifact, else <code>null</code>.
	 */
	public Artifact getArtifact() {
		return artifact;
	}

	public boolean hasChildren() {
		return false;
	}

	public String getSiteUrl() {
		String url = getConnectionUrl();
		// A slash is added only when the connection URL lacks one, so a base of x or x/ both give
		// x/sf/go/ followed by the target id.
		return (url.endsWith("/") ? url : url + "/") + "sf/go/" + association.getTargetId(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public Image getImage() {
		// An artifact with an icon gets its tracker's own icon, fetched through the tracker plugin
		// with the site URL and the SOAP client's keystore; without one, the association type
		// decides.
		if (artifact != null && artifact.getIcon() != null) {
			return TrackerUIPlugin.getDefault().getTrackerIcon(getSourceForgeSite().getSiteUrl(),
					SoapClient.getSoapClient(getSourceForgeSite()).getKeystore(), artifact.getIcon());
		}
		String image;
		// Each known association type maps to one image key in the plugin's registry; any other
		// type falls to the generic folder item image.
		switch (association.getAssociationType()) {
		case Association.ARTIFACT:
			image = Activator.IMG_TASK;
			break;
		case Association.TASK:
			image = Activator.IMG_TASKS_TASK;
			break;
		case Association.TASK_GROUP:
			image = Activator.IMG_TASK_GROUP;
			break;
		case Association.DOCUMENT:
			image = Activator.IMG_DOCUMENT;
			break;
		case Association.DOCUMENT_FOLDER:
			image = Activator.IMG_DOCUMENT_FOLDER;
			break;
		case Association.DOCUMENT_REVIEW:
			image = Activator.IMG_DOCUMENT_REVIEW;
			break;
		case Association.FRS_FILE:
			image = Activator.IMG_FRS_FILE;
			break;
		case Association.PACKAGE:
			image = Activator.IMG_FRS_PACKAGE;
			break;
		case Association.FRS_RELEASE:
			image = Activator.IMG_FRS_RELEASE;
			break;
		case Association.COMMENT:
			image = Activator.IMG_COMMENT;
			break;
		case Association.FORUM:
			image = Activator.IMG_FORUM;
			break;
		case Association.NEWS:
			image = Activator.IMG_NEWS;
			break;
		case Association.PAGE:
			image = Activator.IMG_PAGE;
			break;
		case Association.POST:
			image = Activator.IMG_POST;
			break;
		case Association.PROJECT:
			image = Activator.IMG_PROJECT;
			break;
		case Association.REPORT:
			image = Activator.IMG_REPORT;
			break;
		case Association.REPS:
			image = Activator.IMG_REPS;
			break;
		case Association.SEARCH:
			image = Activator.IMG_SEARCH;
			break;
		case Association.TOPIC:
			image = Activator.IMG_TOPIC;
			break;
		case Association.TRACKER:
			image = Activator.IMG_TRACKER;
			break;
		case Association.USER:
			image = Activator.IMG_USER;
			break;
		case Association.WIKI:
			image = Activator.IMG_WIKI;
			break;
		case Association.BUILD:
			image = Activator.IMG_BUILD;
			break;
		default:
			image = Activator.IMG_FOLDER_ITEM;
		}
		// The image comes from the JFace image registry, which owns it, so callers must not
		// dispose it.
		return Activator.getDefault().getImageRegistry().get(image);
	}

	/**
	 * Open an associated artifact or task in the task editor, anything else
	 * in the web browser.
	 */
	public void doubleClick(StructuredViewer viewer) {
		int type = association.getAssociationType();
		// Only artifacts and tasks go to the task editor, by their /sf/go/ URL; every other type
		// opens in the web browser.
		if (type == Association.ARTIFACT || type == Association.TASK) {
			SourceForgeSiteProvider.getInstance().openTask(getSourceForgeSite(), getSiteUrl());
		} else {
			OpenWithWebBrowserAction.OpenSsoUrl(getSourceForgeSite(), getSiteUrl());
		}
	}

	public IPropertyDescriptor[] getPropertyDescriptors() {
		// A new array on each call, filled from the shared list.
		return customDescriptors.toArray(new IPropertyDescriptor[customDescriptors.size()]);
	}

	public Object getPropertyValue(Object propKey) {
		Object value;
		// Keys are compared with equals against the id strings; any other key goes to the
		// superclass unchanged.
		if (P_ID_ORIGIN_ID.equals(propKey)) {
			value = association.getOriginId();
		} else if (P_ID_TARGET_ID.equals(propKey)) {
			value = association.getTargetId();
		} else if (P_ID_TARGET_TITLE.equals(propKey)) {
			value = association.getTargetTitle();
		} else if (P_ID_CREATED_BY.equals(propKey)) {
			value = association.getCreatedBy();
		} else if (P_ID_CREATED_ON.equals(propKey)) {
			value = association.getDateCreated();
		} else {
			return super.getPropertyValue(propKey);
		}
		// A null value becomes the empty string and any other its toString, so these five
		// properties always yield a String.
		return value == null ? "" : value.toString(); //$NON-NLS-1$
	}
}
