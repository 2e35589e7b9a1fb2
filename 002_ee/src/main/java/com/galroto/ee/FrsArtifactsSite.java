/*
 * Node listing the artifacts tied to one file release: reported in it for type 0, resolved in it
 * for any other type. getChildSites queries the tracker client once with a single filter on the
 * project. For each returned row it builds an Artifact and an ArtifactSite with a direct link
 * under the connection URL. Any failure, even partway through the rows, replaces all children with
 * a single ExceptionSite.
 */
package com.galroto.ee;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.Filter;
import com.galroto.teamforge.api.tracker.ArtifactList;
import com.galroto.teamforge.api.tracker.ArtifactRow;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * The artifacts reported in (type 0) or resolved in (type 1) a file release.
 */
public class FrsArtifactsSite extends AbstractSourceForgeSite {

	private final String releaseId;

	private final int type;

	public FrsArtifactsSite(String releaseId, int type) {
		this.releaseId = releaseId;
		this.type = type;
	}

	public String getReleaseId() {
		return releaseId;
	}

	public int getType() {
		return type;
	}

	public boolean hasChildren() {
		return true;
	}

	public String getText() {
		return type == 0 ? Messages.FrsArtifactsSite_0 : Messages.FrsArtifactsSite_1;
	}

	public Image getImage() {
		return Activator.getDefault().getImageRegistry().get(Activator.IMG_PROJECT_TRACKERS);
	}

	protected IGalroToSite[] getChildSites() {
		SoapClient connector = SoapClient.getSoapClient(getSourceForgeSite());
		// Type 0 filters by the reported-in release and every other value by the resolved-in one;
		// in both cases the filter value is the release id.
		String filter = type == 0 ? "reportedInReleaseTitle" : "resolvedInReleaseTitle"; //$NON-NLS-1$ //$NON-NLS-2$
		List<IGalroToSite> artifacts = new ArrayList<IGalroToSite>();
		try {
			ArtifactList artifactList = connector.getConnection().getTrackerClient().getArtifactList(getProjectId(),
					new Filter[] { new Filter(filter, releaseId) });
			// Each artifact's link is this base plus its row id, for example the connection URL
			// followed by /sf/go/artf1001.
			String urlBase = getConnectionUrl() + "/sf/go/"; //$NON-NLS-1$
			for (ArtifactRow row : artifactList.getDataRows()) {
				Artifact artifact = new Artifact(row.getId(), row.getTitle(), row.getStatus(),
						row.getAssignedToUsername());
				artifact.setStatusClass(row.getStatusClass());
				artifact.setTrackerId(row.getFolderId());
				artifact.setFolderTitle(row.getFolderTitle());
				artifact.setProjectId(row.getProjectId());
				artifact.setProjectTitle(row.getProjectTitle());
				// The icon is looked up by the row's folder id, the same id that was set as the
				// tracker id above.
				artifact.setIcon(connector.getIcon(row.getFolderId()));
				ArtifactSite artifactSite = new ArtifactSite(artifact);
				artifactSite.setSiteUrl(urlBase + row.getId());
				artifactSite.setParent(this);
				artifacts.add(artifactSite);
			}
		} catch (Exception e) {
			com.galroto.desktop.Activator.handleError(e);
			ExceptionSite exceptionSite = new ExceptionSite(e);
			exceptionSite.setParent(this);
			return new IGalroToSite[] { exceptionSite };
		}
		return artifacts.toArray(new IGalroToSite[artifacts.size()]);
	}
}
