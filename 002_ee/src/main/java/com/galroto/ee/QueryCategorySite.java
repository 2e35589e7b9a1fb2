/*
 * A grouping node for queries with three modes set by flags. A plain category returns whatever
 * addQuery supplied. A user-query category pulls all of the connection's user queries and can
 * filter them by projectId. A saved-search category reloads remote saved searches on every
 * getChildSites call. If both flags are set, the user-query branch wins because it returns first.
 * The sequence given at construction orders categories in compareTo.
 */
package com.galroto.ee;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.rest.RestClient;
import com.galroto.ee.rest.SavedSearch;
import com.galroto.ee.rest.SavedSearches;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * The site for a query category under a project.
 * 
 */
public class QueryCategorySite extends AbstractSourceForgeSite {

	/**
	 * Holds children added with addQuery; in saved-search mode it is cleared and refilled on each
	 * build.
	 */
	private List<IGalroToSite> queries;
	/**
	 * Used only in user-query mode; null means no project filter.
	 */
	private String projectId;
	private int sequence;
	private boolean userQueryCategory;

	private boolean savedSearchesQueryCategory;
	
	public QueryCategorySite(String text, int sequence) {
		this.queries = new ArrayList<IGalroToSite>();
		setText(text);
		this.sequence = sequence;
	}

	public Image getImage() {
		return Activator.getDefault().getImageRegistry()
				.get("query_category.gif"); //$NON-NLS-1$
	}

	public void addQuery(IGalroToSite query) {
		queries.add(query);
	}

	public boolean hasChildren() {
		return true;
	}
	

	protected IGalroToSite[] getChildSites() {
		if (userQueryCategory) {
			// the series of queries for this category will be all of the user
			// queries
			QuerySite[] userQueries = getSourceForgeSite().getAllQueries();
			// All user queries are reparented here, including those the project filter drops
			// below.
			for (QuerySite site : userQueries) {
				site.setParent(this);
			}
			// With no projectId, every user query is returned. Otherwise only queries whose
			// project id equals it are kept, and queries without a project id are dropped.
			if (projectId == null) {
				return userQueries;
			} else {
				// filter only queries for the current project
				List<IGalroToSite> projectQueries = new ArrayList<IGalroToSite>();
				for (QuerySite site : userQueries) {
					if ((site.getQuery().getProjectId() != null)
							&& site.getQuery().getProjectId().equals(projectId)) {
						projectQueries.add(site);
					}
				}
				return projectQueries.toArray(new IGalroToSite[projectQueries
						.size()]);
			}

		}
		if (savedSearchesQueryCategory) {
			queries.clear();
			String folderId = null;
			// The folder is the tracker id under a TrackerSite and otherwise the project id. Any
			// other parent type is cast to ProjectQueriesSite, so the parent must be one of these
			// two.
			IGalroToSite parent = getParent();
			if (parent instanceof TrackerSite) {
				folderId = ((TrackerSite) parent).getTrackerId();
			} else {
				folderId = ((ProjectQueriesSite) parent).getProjectId();
			}
			RestClient restClient = RestClient.getClient(getSourceForgeSite());
			try {
				SavedSearches savedSearches = restClient.getSavedSearches(folderId, null);
				for (SavedSearch savedSearch:savedSearches.getItems()) {
					SavedSearchSite savedSearchSite = new SavedSearchSite(savedSearch);
					savedSearchSite.setParent(this);
					// Each link is the connection URL plus /sf/go/ plus the search id; for
					// example, id srch7 becomes <url>/sf/go/srch7.
					savedSearchSite.setSiteUrl(getConnectionUrl()+"/sf/go/"+savedSearch.getId());
					addQuery(savedSearchSite);
				}
			} catch (Exception e) {
				// Any error replaces all children with one ExceptionSite, while queries keeps
				// whatever was refilled before the error.
				return new IGalroToSite[] {new ExceptionSite(e)};
			}				
		} 
		return queries.toArray(new IGalroToSite[queries.size()]);
	}

	/**
	 * Categories sort by ascending sequence, so 0 comes before 4. Equal sequences fall through and
	 * return -1, not 0. A category sorts after a RecentHistorySite and before any other site type.
	 */
	public int compareTo(Object o) {
		// compare the sequence so we display these in a predetermined order
		if (o instanceof QueryCategorySite) {
			if (sequence > ((QueryCategorySite) o).getSequence()) {
				return 1;
			} else if (sequence < ((QueryCategorySite) o).getSequence()) {
				return -1;
			}
		}
		// sort after the recent history site
		if (o instanceof RecentHistorySite) {
			return 1;
		}
		return -1;
	}

	public int getSequence() {
		return sequence;
	}

	public void setUserQueryCategory(boolean userQueryCategory) {
		this.userQueryCategory = userQueryCategory;
	}

	public void setSavedSearchesQueryCategory(boolean savedSearchesQueryCategory) {
		this.savedSearchesQueryCategory = savedSearchesQueryCategory;
	}
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
	
}
