/*
 * Holds one saved view of a planning board: its sort field and direction, grouping flag, filter
 * and highlight queries and a free-text search, plus results cached from them. The editor calls
 * includeArtifact and highlightArtifact for each artifact. On first use each runs its query
 * through the editor's SOAP client and keeps the returned collection until the matching clear
 * method drops it. The getFilterArtifacts and getHighlightArtifacts variants fill the same caches
 * ahead of time with progress reporting, so later per-artifact calls only read the cache. When
 * both queries match by tracker id and description, one fetched collection serves both.
 */
package com.galroto.ee.planningboard;

import com.galroto.ee.editor.PlanningBoardEditor;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.model.Query;
import com.galroto.ee.webclient.SoapClient;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Comparator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

public class PlanningBoardContext implements Comparable<PlanningBoardContext>{

	/**
	 * Identity of the context: equals, hashCode and compareTo all use it, and the DEFAULT and
	 * RANKING ids get fixed places in the ordering.
	 */
	private String id;
	private String description;
	
	// sorting metadata
	private String sortField;
	/**
	 * The comparator reads this field and sortField at each comparison instead of copying them, so
	 * changing either also changes the behaviour of an already cached comparator.
	 */
	private boolean sortDescending;
	
	// grouping metadata
	private boolean groupHierarchically;
	
	// filtering / highlighting metadata
	private Query filterQuery;
	private Query highlightQuery;
	/**
	 * Text matched case-insensitively against several artifact fields; null or blank turns search
	 * filtering off.
	 */
	private String search;
	
	// filtering / highlighting data (transient)
	private Collection<Artifact> filterArtifacts;
	/**
	 * Null means not fetched yet; the clear methods reset to null to force a new query. When the
	 * queries match, this may be the very same collection as filterArtifacts.
	 */
	private Collection<Artifact> highlightArtifacts;
	
	// sorting comparator (transient)
	private Comparator<Artifact> comparator;
	
	// an exception thrown in the middle of the context being loaded
	// since the context load is done in a BusyIndicator.showWhile block,
	// the load can't throw a checked exception so we capture it here
	// and it will get re-thrown (if not null) before the method which
	// initiated the load returns
	private RemoteException exception;
	

	/**
	 * Context ids with fixed positions in compareTo, ahead of all other ids.
	 */
	public static final String DEFAULT = "Default";
	public static final String RANKING = "Ranking";
	
	public PlanningBoardContext(){

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSortField() {
		return sortField;
	}

	public void setSortField(String sortField) {
		this.sortField = sortField;
	}

	public boolean isSortDescending() {
		return sortDescending;
	}

	public void setSortDescending(boolean sortDescending) {
		this.sortDescending = sortDescending;
	}

	public boolean isGroupHierarchically() {
		return groupHierarchically;
	}

	public void setGroupHierarchically(boolean groupHierarchically) {
		this.groupHierarchically = groupHierarchically;
	}

	public Query getFilterQuery() {
		return filterQuery;
	}

	public void setFilterQuery(Query filterQuery) {
		this.filterQuery = filterQuery;
	}
	
	public Query getHighlightQuery() {
		return highlightQuery;
	}
	
	public void setHighlightQuery(Query highlightQuery) {
		this.highlightQuery = highlightQuery;
	}
	
	// returns true if the queries are both non-null
	// and have the same tracker id and description
	public boolean queriesEqual() {
		// A missing query on either side means there is nothing to share, so callers always fetch
		// separately.
		if ((filterQuery == null) || (highlightQuery == null)) {
			return false;
		}
		// Each key is trackerId + "." + description, for example tracker "t1" with description
		// "Open" gives "t1.Open"; project id and the other query criteria are not compared.
		if ((filterQuery.getTrackerId() + "." + filterQuery.getDescription()).equals
				(highlightQuery.getTrackerId() + "." + highlightQuery.getDescription())) {			
			return true;
		}
		else {
			return false;
		}
	}
	
	public String getSearch() {
		return search;
	}

	public void setSearch(String search) {
		this.search = search;
	}
	
	public void clearFilterArtifacts() {
		this.filterArtifacts = null;
	}
	
	public void clearHighlightArtifacts() {
		this.highlightArtifacts = null;
	}
	
	public void clearComparator() {
		this.comparator = null;
	}
	
	/**
	 * Built on the first call and then reused, so the editor captured is the one passed on that
	 * first call; later callers get the same comparator even with another editor.
	 */
	public Comparator<Artifact> getComparator(final PlanningBoardEditor editor) {
		if (this.comparator == null) {
			this.comparator = new Comparator<Artifact>() {
				public int compare(Artifact o1, Artifact o2) {
					int compare = 0;						
					// Numeric fields compare by value: ranks 3 and 5 give -1, equal ranks give 0
					// and fall to the id tie-break below.
					if (sortField.equals("rank")) {
						if (o1.getRank() > o2.getRank()) {
							compare = 1;
						}
						else if (o2.getRank() > o1.getRank()){
							compare = -1;
						}	
					}
					else if (sortField.equals("priority")) {
						if (o1.getPriority() > o2.getPriority()) {
							compare = 1;
						}
						else if (o2.getPriority() > o1.getPriority()){
							compare = -1;
						}	
					}
					else if (sortField.equals("actualEffort")) {
						if (o1.getActualEffort() > o2.getActualEffort()) {
							compare = 1;
						}
						else if (o2.getActualEffort() > o1.getActualEffort()){
							compare = -1;
						}	
					}
					else if (sortField.equals("estimatedEffort")) {
						if (o1.getEstimatedEffort() > o2.getEstimatedEffort()) {
							compare = 1;
						}
						else if (o2.getEstimatedEffort() > o1.getEstimatedEffort()){
							compare = -1;
						}	
					}
					else if (sortField.equals("remainingEffort")) {
						if (o1.getRemainingEffort() > o2.getRemainingEffort()) {
							compare = 1;
						}
						else if (o2.getRemainingEffort() > o1.getRemainingEffort()){
							compare = -1;
						}	
					}
					else if (sortField.equals("points")) {
						if (o1.getPoints() > o2.getPoints()) {
							compare = 1;
						}
						else if (o2.getPoints() > o1.getPoints()){
							compare = -1;
						}	
					}
					else {
						// Text fields compare with String.compareTo after null becomes the empty
						// string; a sortField outside every branch leaves both values empty, so
						// the compare is 0 and only the id decides.
						String v1 = null;
						String v2 = null;
						if (sortField.equals("assignedTo")) {
							v1 = o1.getAssignedTo();
							v2 = o2.getAssignedTo();
						}
						else if (sortField.equals("category")) {
							v1 = o1.getCategory();
							v2 = o2.getCategory();
						}
						else if (sortField.equals("group")) {
							v1 = o1.getGroup();
							v2 = o2.getGroup();
						}
						else if (sortField.equals("status")) {
							v1 = o1.getStatus();
							v2 = o2.getStatus();
						}										
						else if (sortField.equals("planningFolder")) {
							// Planning folders compare by their toString text; an artifact without
							// one sorts as the empty string, ahead of any named folder.
							if (o1.getPlanningFolder() != null) {
								v1 = o1.getPlanningFolder().toString();	
							}
							if (o2.getPlanningFolder() != null) {
								v2 = o2.getPlanningFolder().toString();
							}
						}
						if (v1 == null) {
							v1 = "";
						}
						if (v2 == null) {
							v2 = "";
						}
						compare = v1.compareTo(v2);
					}
					// Ties fall back to artifact id so the order is stable; this is string order,
					// so "a10" sorts before "a9".
					if (compare == 0) {
						compare = o1.getId().compareTo(o2.getId());
					}						
					// Inverts the whole result, tie-break included; in rank mode the direction
					// flag is ignored and order stays ascending.
					if (sortDescending && !editor.isRankMode()) {
						compare = compare * -1;
					}						
					return compare;
				}};
		}
		return this.comparator;
	}
	
	/**
	 * An artifact must pass the search and then the filter query; with neither set it is always
	 * included.
	 */
	public boolean includeArtifact(final PlanningBoardEditor editor, Artifact artifact) throws RemoteException {
		// filter using search if necessary
		if ((this.search != null) && (this.search.trim().length() > 0)) {
			boolean include = false;
			// Tries the fields in turn and stops at the first that contains the search text, both
			// sides upper-cased so "abc" matches an id "ABC12"; id, title, description and status
			// are read without a null check.
			if (artifact.getId().toUpperCase().contains(this.search.toUpperCase())) {
				include = true;
			}					
			else if ((artifact.getParentId() != null) &&
					artifact.getParentId().toUpperCase().contains(this.search.toUpperCase())) {
				include = true;
			}
			else if (artifact.getTitle().toUpperCase().contains(this.search.toUpperCase())) {
				include = true;
			}				
			else if (artifact.getDescription().toUpperCase().contains(this.search.toUpperCase())) {
				include = true;
			}			
			else if ((artifact.getAssignedTo() != null) && 
					artifact.getAssignedTo().toUpperCase().contains(this.search.toUpperCase())) {
				include = true;
			}
			else if ((artifact.getAssignedToFullName() != null) && 
					artifact.getAssignedToFullName().toUpperCase().contains(this.search.toUpperCase())) {
				include = true;
			}
			else if ((artifact.getGroup() != null) && 
					artifact.getGroup().toUpperCase().contains(this.search.toUpperCase())) {
				include = true;
			}
			else if (artifact.getStatus().toUpperCase().contains(this.search.toUpperCase())) {
				include = true;
			}

			else if ((artifact.getCategory() != null) && 
					artifact.getCategory().toUpperCase().contains(this.search.toUpperCase())) {
				include = true;
			}
			else if ((artifact.getPlanningFolder() != null) && 
					artifact.getPlanningFolder().toString().toUpperCase().contains(this.search.toUpperCase())) {
				include = true;
			}

			// A search miss returns before the filter query is looked at, so no remote fetch
			// happens for that artifact.
			if (!include) {
				return false;
			}
		}
		if (this.filterQuery != null) {
			if (this.filterArtifacts == null) {
				// if the filter and highlight queries are identical, we can just use the highlight artifacts
				if (queriesEqual() && (highlightArtifacts != null)) {
					filterArtifacts = highlightArtifacts;
				}
				else {
					// Cleared first so an exception left from an earlier load is not thrown again.
					this.exception = null;
					// showWhile returns only after run has finished, so exception is already set
					// or left null when checked just below.
					BusyIndicator.showWhile(Display.getDefault(), new Runnable(){
						public void run() {
							try {
								filterArtifacts = editor.getSoapClient().getTrackerArtifacts(filterQuery.getProjectId(), filterQuery.getTrackerId(), filterQuery);
							} catch (RemoteException e) {
								exception = e;
							}
						}});
					if (exception != null) {
						throw exception;
					}
				}					
			}
			// Membership is decided by the collection's contains, so it depends on Artifact
			// equality.
			return this.filterArtifacts.contains(artifact);
			
		}
		return true;
	}
	
	/**
	 * Delegates with the editor's SOAP client.
	 */
	public void getFilterArtifacts(final PlanningBoardEditor editor, IProgressMonitor monitor) throws RemoteException {
		getFilterArtifacts(editor.getSoapClient(), monitor);
	}
	
	/**
	 * Preloads the filter cache; does nothing when there is no filter query or it is already
	 * cached. Unlike includeArtifact it shows no busy indicator and a RemoteException reaches the
	 * caller directly; monitor may be null.
	 */
	public void getFilterArtifacts(final SoapClient soapClient, final IProgressMonitor monitor) throws RemoteException {
		if ((this.filterQuery != null) && (this.filterArtifacts == null)) {
			// if the filter and highlight queries are identical, we can just use the highlight artifacts
			if (queriesEqual() && (highlightArtifacts != null)) {
				filterArtifacts = highlightArtifacts;
			}
			else {
				if (monitor != null) {
					monitor.subTask("Running filter query...");
				}
				filterArtifacts = soapClient.getTrackerArtifacts(filterQuery.getProjectId(), filterQuery.getTrackerId(), filterQuery);
			}
		}
	}
	
	

	/**
	 * Mirrors includeArtifact for the highlight query, but with no highlight query the answer is
	 * false instead of true.
	 */
	public boolean highlightArtifact(final PlanningBoardEditor editor, Artifact artifact) throws RemoteException {
		if (this.highlightQuery != null) {
			if (this.highlightArtifacts == null) {
				// if the filter and highlight queries are identical, we can just use the filter artifacts
				if (queriesEqual() && (filterArtifacts != null)) {
					highlightArtifacts = filterArtifacts;
				}
				else {
					this.exception = null;
					BusyIndicator.showWhile(Display.getDefault(), new Runnable(){
						public void run() {
							try {
								highlightArtifacts = editor.getSoapClient().getTrackerArtifacts(highlightQuery.getProjectId(), highlightQuery.getTrackerId(), highlightQuery);
							} catch (RemoteException e) {
								exception = e;
							}
						}});
					if (exception != null) {
						throw exception;
					}
				}
				
			}
			return this.highlightArtifacts.contains(artifact);	
		}

		return false;

	}
	
	/**
	 * Delegates with the editor's SOAP client.
	 */
	public void getHighlightArtifacts(final PlanningBoardEditor editor, IProgressMonitor monitor) throws RemoteException {
		getHighlightArtifacts(editor.getSoapClient(), monitor);
	}
	
	/**
	 * Preloads the highlight cache with the same rules as the filter preload, and reuses the
	 * filter results when both queries match.
	 */
	public void getHighlightArtifacts(final SoapClient soapClient, IProgressMonitor monitor) throws RemoteException {
		if ((this.highlightQuery != null) && (this.highlightArtifacts == null)) {
			// if the filter and highlight queries are identical, we can just use the filter artifacts
			if (queriesEqual() && (filterArtifacts != null)) {
				highlightArtifacts = filterArtifacts;
			}
			else {
				if (monitor != null) {
					monitor.subTask("Running highlight query...");
				}
				highlightArtifacts = soapClient.getTrackerArtifacts(highlightQuery.getProjectId(), highlightQuery.getTrackerId(), highlightQuery);
			}
		}
	}
	
	// Two PlanningBoardContexts are equal if they have the same id
	@Override
	public boolean equals(Object obj) {
		// Any other kind of object falls back to Object.equals, that is, identity.
		if (obj instanceof PlanningBoardContext){
			return ((PlanningBoardContext)obj).getId().equals(this.id);
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		// Based on id alone, matching equals.
		return id.hashCode();
	}

	// sort default to the top followed by Ranking, followed by all other alphabetically
	public int compareTo(PlanningBoardContext compareTo) {
		// Example: ids "beta", "Ranking", "Alpha", "Default" sort as Default, Ranking, Alpha,
		// beta, since plain string order puts capitals before lower case.
		if (id.equals(DEFAULT)) {
			return -1;
		}
		else if (id.equals(RANKING)) {
			if (compareTo.getId().equals(DEFAULT)) {
				return 1;
			}
			return -1;
		}
		else if (compareTo.getId().equals(DEFAULT) 
				|| compareTo.getId().equals(RANKING)) {
			return 1;
		}
		else {
			return id.compareTo(compareTo.getId());
		}
	}
	
	
}
