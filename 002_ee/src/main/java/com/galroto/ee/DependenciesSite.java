/*
 * A tree node for one direction of an artifact's dependencies, chosen by its type: it lists the
 * parents or the children as ArtifactDependencySite leaves built from the rows the SOAP client
 * returns. Label, icon and the fetch all follow the type. A failed fetch shows a single
 * ExceptionSite instead of any rows, and artifacts dropped on the node become new dependencies.
 */
package com.galroto.ee;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.model.ArtifactDependency;
import com.galroto.ee.webclient.SoapClient;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Image;

/**
 * The dependencies of an artifact: its parents (type 1) or its children
 * (type 0). Artifacts dropped here become such dependencies.
 */
public class DependenciesSite extends AbstractSourceForgeSite {

	/** lists the children of the artifact */
	public static final int CHILD = 0;

	/** lists the parents of the artifact */
	public static final int PARENT = 1;

	private final String artifactId;

	private final int type;

	public DependenciesSite(String artifactId, int type) {
		this.artifactId = artifactId;
		this.type = type;
	}

	public String getArtifactId() {
		return artifactId;
	}

	public int getType() {
		return type;
	}

	public boolean hasChildren() {
		return true;
	}

	public String getText() {
		// Any type other than PARENT is treated as children, here as in getImage and
		// getChildSites.
		return type == PARENT ? Messages.DependenciesSite_parentDependency : Messages.DependenciesSite_childrenDependencies;
	}

	public Image getImage() {
		return Activator.getDefault().getImageRegistry()
				.get(type == PARENT ? Activator.IMG_DEPENDENCIES_PARENT : Activator.IMG_DEPENDENCIES_CHILD);
	}

	protected IGalroToSite[] getChildSites() {
		SoapClient connector = SoapClient.getSoapClient(getSourceForgeSite());
		List<IGalroToSite> dependencies = new ArrayList<IGalroToSite>();
		try {
			// For parents the related artifact is each row's origin, for children its target, as
			// the branch below reflects.
			ArtifactDependency[] rows = type == PARENT ? connector.getParentDependencies(artifactId)
					: connector.getChildDependencies(artifactId);
			// Built once; each child's URL is this base followed by the artifact id.
			String urlBase = getConnectionUrl() + "/sf/go/"; //$NON-NLS-1$
			for (ArtifactDependency dependency : rows) {
				Artifact artifact;
				if (type == PARENT) {
					artifact = new Artifact(dependency.getOriginId(), dependency.getOriginTitle(),
							dependency.getOriginStatus(), null);
					artifact.setStatusClass(dependency.getOriginStatusClass());
				} else {
					artifact = new Artifact(dependency.getTargetId(), dependency.getTargetTitle(),
							dependency.getTargetStatus(), null);
					artifact.setStatusClass(dependency.getTargetStatusClass());
				}
				// Tracker and icon come from the dependency row in both directions.
				artifact.setTrackerId(dependency.getTrackerId());
				artifact.setIcon(dependency.getIcon());
				ArtifactDependencySite dependencySite = new ArtifactDependencySite(artifact);
				// The dependency's description is kept on the child as its comment.
				dependencySite.setDependencyComment(dependency.getDescription());
				dependencySite.setSiteUrl(urlBase + artifact.getId());
				dependencySite.setParent(this);
				dependencies.add(dependencySite);
			}
		} catch (Exception e) {
			com.galroto.desktop.Activator.handleError(e);
			ExceptionSite exceptionSite = new ExceptionSite(e);
			exceptionSite.setParent(this);
			return new IGalroToSite[] { exceptionSite };
		}
		return dependencies.toArray(new IGalroToSite[dependencies.size()]);
	}

	/**
	 * Parents are listed before children.
	 */
	public int compareTo(Object compareToObject) {
		if (compareToObject instanceof DependenciesSite) {
			// The other's type minus this one is negative when this is PARENT and the other CHILD
			// (0 - 1 = -1), so parents sort first; equal types give 0.
			return ((DependenciesSite) compareToObject).getType() - type;
		}
		// Against any other kind of site the superclass order applies.
		return super.compareTo(compareToObject);
	}

	public boolean canDrop(DropTargetEvent event) {
		return true;
	}

	public void drop(DropTargetEvent event) {
		if (event.data instanceof IGalroToSite[]) {
			// canDrop accepts every event; only an array of sites becomes dependencies, with this
			// node passed along.
			createDependencies((IGalroToSite[]) event.data, this);
		}
	}
}
