/*
 * Builds the user's recent-history list from the REST recent-objects call. Artifact entries are
 * resolved in one batch request and wrapped as RecentHistoryArtifactSite with tracker icons. All
 * other entries, and artifacts missing from the batch result, become RecentHistoryItemSite. Every
 * entry gets a sequence in the order the server returned it, so both site types sort together.
 */
package com.galroto.ee;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.rest.RecentObject;
import com.galroto.ee.rest.RecentObjects;
import com.galroto.ee.rest.RestClient;
import com.galroto.ee.rest.SimpleArtifact;
import com.galroto.ee.rest.SimpleArtifacts;
import com.galroto.ee.webclient.SoapClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Image;

/**
 * An IGalroToSite representing recent history for the user.
 * 
 * 
 */
public class RecentHistorySite extends AbstractSourceForgeSite{

	protected IGalroToSite[] getChildSites() {
		return getRecentHistory();
	}

	public String getText() {
		return "Recent History";
	}

	public Image getImage() {
		return Activator.getDefault().getImageRegistry().get("obj16/tracker.gif"); //$NON-NLS-1$
	}

	public boolean hasChildren() {
		return true;
	}

	public IGalroToSite[] getRecentHistory() {
		List<IGalroToSite> childSites = new ArrayList<IGalroToSite>();
		SoapClient connector = SoapClient.getSoapClient(getSourceForgeSite());
		// Non-artifact links use the SOAP server URL, while artifact links below use
		// getConnectionUrl; both append /sf/go/ and the object id.
		String urlBase = connector.getServerUrl() + "/sf/go/"; //$NON-NLS-1$
		RestClient restClient = RestClient.getClient(getSourceForgeSite());

		try {
			RecentObjects recentObjects = restClient.getMyRecentObjects(null);
			// A null or empty response gives an empty child list rather than an error.
			if (recentObjects != null && recentObjects.getItems() != null && !recentObjects.getItems().isEmpty()) {
				Map<String,RecentHistoryArtifactSite> artifactMap = new HashMap<String,RecentHistoryArtifactSite>();
				List<String> artifactIds = new ArrayList<String>();
				for (RecentObject recentObject:recentObjects.getItems()) {
					// Only ids starting with "artf" go into the batch artifact request.
					if (recentObject.getId().startsWith("artf")) {
						artifactIds.add(recentObject.getId());
					}
				}
				if (!artifactIds.isEmpty()) {
					SimpleArtifacts artifacts = restClient.getArtifacts(artifactIds, "id");
					for (SimpleArtifact artf:artifacts.getItems()) {
						Artifact artifact = new Artifact(artf);
						artifact.setIcon(connector.getIcon(artifact.getTrackerId()));
						RecentHistoryArtifactSite artifactSite = new RecentHistoryArtifactSite(artifact);
						artifactSite.setSiteUrl(getConnectionUrl()+"/sf/go/"+artifact.getId());
						artifactSite.setParent(this);
						// The map is keyed by the returned artifact id, so the second pass can
						// restore the server's recent-history order.
						artifactMap.put(artf.getId(), artifactSite);
					}
				}
				// This second pass walks the entries in server order and increments sequence for
				// every entry, with no gaps; for example, [artf1, doc2, artf3] gets 0, 1, 2. An
				// artf id not found in the map falls to the item branch.
				int sequence = 0;
				for (RecentObject recentObject:recentObjects.getItems()) {
					if (recentObject.getId().startsWith("artf") && artifactMap.containsKey(recentObject.getId())) {
						RecentHistoryArtifactSite artifactSite = artifactMap.get(recentObject.getId()); 
						artifactSite.setSequence(sequence++);
						childSites.add(artifactSite);
					} else {
						// handle non-artifact items
						RecentHistoryItemSite recentHistoryItemSite = new RecentHistoryItemSite(
								recentObject.getId(), recentObject.getTitle(), sequence++);
						recentHistoryItemSite.setSiteUrl(urlBase + recentObject.getId());
						childSites.add(recentHistoryItemSite);
					}
				}
			}
		} catch (Exception e) {
			// Any exception adds one ExceptionSite after whatever entries were already collected.
			childSites.add(new ExceptionSite(e));	
		}
		IGalroToSite[] sites = new IGalroToSite[childSites.size()];
		childSites.toArray(sites);
		return sites;
	}
}
