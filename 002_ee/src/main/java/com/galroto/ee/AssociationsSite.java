/*
 * A tree node that lists an object's associations as AssociationSite children, fetched through the
 * site's SOAP client when children are asked for, and turns sites dropped on it into new
 * associations. Listing is all or nothing: any failure replaces the children with a single
 * ExceptionSite. For artifact targets getArtifact fetches status, tracker and icon, and a failure
 * there only drops that extra data.
 */
package com.galroto.ee;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.model.Association;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.main.AssociationRow;
import com.galroto.teamforge.api.tracker.ArtifactDO;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Image;

/**
 * The associations of an object (artifact, task, file release, ...). Sites
 * dropped here are associated with it.
 */
public class AssociationsSite extends AbstractSourceForgeSite {

	private final String objectId;

	public AssociationsSite(String objectId) {
		this.objectId = objectId;
	}

	public String getObjectId() {
		return objectId;
	}

	public boolean hasChildren() {
		return true;
	}

	public String getText() {
		return Messages.AssociationsSite_associations;
	}

	public Image getImage() {
		return Activator.getDefault().getImageRegistry().get(Activator.IMG_ASSOCIATIONS);
	}

	protected IGalroToSite[] getChildSites() {
		SoapClient connector = SoapClient.getSoapClient(getSourceForgeSite());
		List<IGalroToSite> associations = new ArrayList<IGalroToSite>();
		try {
			// Each row is copied into a new Association whose origin is this node's object id.
			for (AssociationRow row : connector.getAssociationList(objectId).getDataRows()) {
				Association association = new Association();
				association.setOriginId(objectId);
				association.setTargetId(row.getTargetId());
				association.setTargetTitle(row.getTargetTitle());
				association.setDescription(row.getDescription());
				association.setCreatedBy(row.getCreatedBy());
				association.setDateCreated(row.getDateCreated());
				// For artifact rows getArtifact makes up to two more server calls, one for the
				// artifact and one for its icon.
				AssociationSite associationSite = new AssociationSite(association, getArtifact(connector, association));
				associationSite.setParent(this);
				associations.add(associationSite);
			}
		} catch (Exception e) {
			com.galroto.desktop.Activator.handleError(e);
			ExceptionSite exceptionSite = new ExceptionSite(e);
			exceptionSite.setParent(this);
			return new IGalroToSite[] { exceptionSite };
		}
		return associations.toArray(new IGalroToSite[associations.size()]);
	}

	/**
	 * The associated artifact (with its status, for closed artifacts to be
	 * struck out), or <code>null</code> for other objects.
	 */
	private static Artifact getArtifact(SoapClient connector, Association association) {
		if (association.getAssociationType() != Association.ARTIFACT) {
			return null;
		}
		// Starts with only id and title and a null status, which is what is shown when the lookup
		// below fails or returns null.
		Artifact artifact = new Artifact(association.getTargetId(), association.getTargetTitle(), null, null);
		try {
			ArtifactDO artifactDO = connector.getArtifact(association.getTargetId());
			if (artifactDO != null) {
				artifact.setStatus(artifactDO.getStatus());
				artifact.setStatusClass(artifactDO.getStatusClass());
				artifact.setTrackerId(artifactDO.getFolderId());
				artifact.setIcon(connector.getIcon(artifactDO.getFolderId()));
			}
		} catch (Exception e) {
			// the artifact may not be viewable: show it without its status
			com.galroto.desktop.Activator.log(e);
		}
		return artifact;
	}

	public boolean canDrop(DropTargetEvent event) {
		return true;
	}

	public void drop(DropTargetEvent event) {
		// canDrop accepts every event; data that is not an array of sites is ignored here.
		if (event.data instanceof IGalroToSite[]) {
			createAssociations(objectId, (IGalroToSite[]) event.data, this);
		}
	}
}
