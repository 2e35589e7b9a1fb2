/*
 * Lists a project's trackers as child nodes. Each call to getTrackerSites fetches them over SOAP
 * and stores them on the owning site. A remote failure yields a single error node instead.
 * getQueries collects re-parented clones of the stored user queries that belong to this project.
 */
package com.galroto.ee;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.webclient.SoapClient;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.graphics.Image;

public class TrackersSite extends AbstractSourceForgeSite {

	protected IGalroToSite[] getChildSites() {
		// Children are exactly what getTrackerSites returns, including the single error node on
		// failure.
		List<IGalroToSite> childSites = new ArrayList<IGalroToSite>();
		IGalroToSite[] trackerSites = getTrackerSites();
		for (IGalroToSite trackerSite : trackerSites) {
			childSites.add(trackerSite);
		}

		return childSites.toArray(new IGalroToSite[childSites.size()]);
	}

	public boolean hasChildren() {
		return true;
	}

	public String getText() {
		return Messages.TrackersSite_text;
	}

	public Image getImage() {
		return Activator.getDefault().getImageRegistry().get(
				"project-trackers.gif");
	}

	public IGalroToSite[] getTrackerSites() {
		SoapClient connector = SoapClient.getSoapClient(getSourceForgeSite());
		// Every call makes a new remote request; nothing here caches the result.
		Collection<IGalroToSite> trackers = null;
		try {
			trackers = connector.getProjectTrackers(getProjectId());
			// The fetched collection is passed to the owning site as a raw Set.
			getSourceForgeSite().putTrackers((Set) trackers);
		} catch (RemoteException e) {
			com.galroto.desktop.Activator.handleError(e);
			ExceptionSite exceptionSite = new ExceptionSite(e);
			exceptionSite.setText(e.getMessage());
			exceptionSite.setParent(this);
			// The error node takes the exception message as its text and this node as its parent,
			// so it shows in the tree.
			return new IGalroToSite[] { exceptionSite };
		}
		// A null result becomes an empty array.
		if (trackers != null)
			return new ArrayList<IGalroToSite>(trackers)
					.toArray(new IGalroToSite[0]);
		else
			return new IGalroToSite[0];
	}

	public QuerySite[] getQueries() {
		// Matches on project id only, so queries for any tracker of this project are included.
		// Each match is cloned and re-parented; a clone failure drops that query.
		UserQuerySite[] allQueries = getSourceForgeSite().getAllQueries();
		Collection<UserQuerySite> sites = new ArrayList<UserQuerySite>();
		for (UserQuerySite site : allQueries) {
			if (site.getQuery().getProjectId() != null
					&& site.getQuery().getProjectId().equals(getProjectId())) {
				try {
					UserQuerySite clone = (UserQuerySite) site.clone();
					clone.setParent(this);
					sites.add(clone);
				} catch (CloneNotSupportedException e) {
					com.galroto.desktop.Activator.handleError(e);
				}
			}
		}
		QuerySite[] siteArray = new QuerySite[sites.size()];
		sites.toArray(siteArray);
		return siteArray;
	}
}
