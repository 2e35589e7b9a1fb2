/*
 * Represents one saved tracker query as a node in a site tree. storeQuery copies the query's
 * criteria into a preferences node under the container's query preferences and records that node
 * on the site, so discard can remove it later. When the tree expands the site, getChildSites runs
 * the query through the SOAP client and falls back to the REST client if the SOAP reply can't be
 * parsed; each result becomes an ArtifactSite child. setDescriptors builds the property list from
 * the non-null criteria, and getPropertyValue turns each property key into display text. Both need
 * query to be set first.
 */
package com.galroto.ee;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.actions.EditTrackerQueryAction;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.model.Query;
import com.galroto.ee.rest.RestClient;
import com.galroto.ee.rest.SimpleArtifacts;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.tracker.core.common.model.FlexFieldQueryCriteria;
import com.galroto.ee.webclient.SoapClient;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;
import org.xml.sax.SAXParseException;

/**
 * Model site with query preferences
 */
public class QuerySite extends AbstractSourceForgeSite implements IQuerySite {
    /**
     * Name of the child node, under the plugin's instance preferences, that holds saved queries.
     */
    public static final String PREF_SFEE_QUERIES_NODE = "sfeeQueries"; //$NON-NLS-1$

    public static Preferences getParentPreferences() {
        // Preferences.node creates the child node if it does not exist yet, so callers always get
        // a node back.
        return Activator.getDefault().getInstancePreferences().node(PREF_SFEE_QUERIES_NODE);
    }
    
    /**
     * Store data in query preferences, return its preference node.
     */
    public static Preferences storeQuery(QuerySite qs, IQueryContainer queryContainer){
        // The node name is the site text with every "/" replaced by "%slash%", because "/"
        // separates path segments in preference node names, followed by the project and tracker
        // ids. For example, text "My/Bugs" with project "p1" and tracker "t2" gives
        // "My%slash%Bugsp1t2". A null id is concatenated as the text "null".
        Preferences prefs = queryContainer.getQueryPreferences().node(qs.getText().replaceAll("/", "%slash%") + qs.getQuery().getProjectId() + qs.getQuery().getTrackerId()); //$NON-NLS-1$ //$NON-NLS-2$
        // The description is written every time. The keys below are written only when their
        // criterion is set.
        prefs.put("description", qs.getText()); //$NON-NLS-1$
        // Preferences.put rejects a null value, so each optional criterion is guarded. A missing
        // key stands for an unset criterion.
        if (qs.getQuery().getAssignedTo() != null) {
            prefs.put("assignedTo", qs.getQuery().getAssignedTo()); //$NON-NLS-1$
        }
        if (qs.getQuery().getCategory() != null) {
            prefs.put("category", qs.getQuery().getCategory()); //$NON-NLS-1$
        }
        if (qs.getQuery().getCustomer() != null) {
            prefs.put("customer", qs.getQuery().getCustomer()); //$NON-NLS-1$
        }
        if (qs.getQuery().getGroup() != null) {
            prefs.put("group", qs.getQuery().getGroup()); //$NON-NLS-1$
        }
        if (qs.getQuery().getPriority() != null) {
            prefs.put("priority", qs.getQuery().getPriority()); //$NON-NLS-1$
        }
        if (qs.getQuery().getProjectId() != null) {
            prefs.put("projectId", qs.getQuery().getProjectId()); //$NON-NLS-1$
        }
        if (qs.getQuery().getProjectText() != null) {
            prefs.put("projectText", qs.getQuery().getProjectText()); //$NON-NLS-1$
        }
        if (qs.getQuery().getReportedInReleaseId() != null) {
            prefs.put(P_ID_REPORTED_IN_RELEASE_ID, qs.getQuery()
                    .getReportedInReleaseId());
        }
        if (qs.getQuery().getReportedInReleaseText() != null) {
            prefs.put(P_ID_REPORTED_IN_RELEASE_TEXT, qs.getQuery()
                    .getReportedInReleaseText());
        }
        if (qs.getQuery().getResolvedInReleaseId() != null) {
            prefs.put(P_ID_RESOLVED_IN_RELEASE_ID, qs.getQuery()
                    .getResolvedInReleaseId());
        }
        if (qs.getQuery().getResolvedInReleaseText() != null) {
            prefs.put(P_ID_RESOLVED_IN_RELEASE_TEXT, qs.getQuery()
                    .getResolvedInReleaseText());
        }
        if (qs.getQuery().getStatus() != null) {
            prefs.put("status", qs.getQuery().getStatus()); //$NON-NLS-1$
        }
        if (qs.getQuery().getSubmittedBy() != null) {
            prefs.put("submittedBy", qs.getQuery().getSubmittedBy()); //$NON-NLS-1$
        }
        if (qs.getQuery().getTrackerId() != null) {
            prefs.put("trackerId", qs.getQuery().getTrackerId()); //$NON-NLS-1$
        }
        if (qs.getQuery().getTrackerText() != null) {
            prefs.put("trackerText", qs.getQuery().getTrackerText()); //$NON-NLS-1$
        }
        // Only a true flag is written. A false flag writes no key at all.
        if (qs.getQuery().isPlanningFolderQuery()) {
            prefs.put("planningFolderQuery", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (qs.getQuery().getPlanningFolderId() != null) {
            prefs.put("planningFolderId", qs.getQuery().getPlanningFolderId()); //$NON-NLS-1$
        }
        if (qs.getQuery().getPlanningFolderText() != null) {
            prefs.put("planningFolderText", qs.getQuery().getPlanningFolderText()); //$NON-NLS-1$
        }
        if (qs.getQuery().getTeamId() != null) {
            prefs.put("teamId", qs.getQuery().getTeamId()); //$NON-NLS-1$
        }
        if (qs.getQuery().getTeamText() != null) {
            prefs.put("teamText", qs.getQuery().getTeamText()); //$NON-NLS-1$
        }
        if (qs.getQuery().getModifiedAfter() != null) {
            prefs.put("modifiedAfter", qs.getQuery().getModifiedAfter()); //$NON-NLS-1$
        }
        if (qs.getQuery().getModifiedBefore() != null) {
            prefs.put("modifiedBefore", qs.getQuery().getModifiedBefore()); //$NON-NLS-1$
        }
        if (qs.getQuery().getSubmittedAfter() != null) {
            prefs.put("submittedAfter", qs.getQuery().getSubmittedAfter()); //$NON-NLS-1$
        }
        if (qs.getQuery().getSubmittedBefore() != null) {
            prefs.put("submittedBefore", qs.getQuery().getSubmittedBefore()); //$NON-NLS-1$
        }
        if (qs.getQuery().getMaximumDaysSinceModified() != null) {
            prefs.put("modifiedDays", qs.getQuery().getMaximumDaysSinceModified()); //$NON-NLS-1$
        }
        if (qs.getQuery().getMaximumDaysSinceSubmitted() != null) {
            prefs.put("submittedDays", qs.getQuery().getMaximumDaysSinceSubmitted()); //$NON-NLS-1$
        }
        // Each flex field criterion is stored under "flexField_" plus the field name, the same
        // prefix that setDescriptors and getPropertyValue use. Criteria with null query values
        // write nothing.
        FlexFieldQueryCriteria[] criteria = qs.getQuery().getFlexFieldCriteria();
        if (criteria != null) {
            for (FlexFieldQueryCriteria fc : criteria) {
                if (fc.getQueryValues() != null) {
                    prefs.put("flexField_" + fc.getField().getName(), fc.getQueryValues()); //$NON-NLS-1$
                }
            }
        }
        // flush writes the whole query preferences tree to the backing store. A failure is only
        // reported, not rethrown, so the node is still recorded and returned.
        try {
            queryContainer.getQueryPreferences().flush();
        } catch (BackingStoreException e) {
            com.galroto.desktop.Activator.handleError(e);
        }
        // Recording the node here is what lets discard remove this query's entry later.
        qs.setNode(prefs);
        return prefs;
    }

    /**
     * Removes this query's stored preference node and persists the removal. The parent's type
     * decides which query preferences root is flushed; if no branch supplies one, the site's own
     * SourceForgeSite is used. Returns true only when a node was recorded and both removeNode and
     * flush succeed. Returns false when no node was ever recorded, or after reporting a
     * backing-store error.
     */
    public boolean discard() {
        Preferences prefs = null;
        if (getParent() instanceof TrackersSite) {
            TrackersSite taskSite = (TrackersSite) getParent();
            SourceForgeSite site = taskSite.getSourceForgeSite();
            prefs = site.getQueryPreferences();
        } else if (getParent() instanceof QueryCategorySite) {
            QueryCategorySite taskSite = (QueryCategorySite) getParent();
            SourceForgeSite site = taskSite.getSourceForgeSite();
            prefs = site.getQueryPreferences();
        } else if (getParent() instanceof IQueryContainer) {
            prefs = ((IQueryContainer) getParent()).getQueryPreferences();
        }
        if (prefs == null) {
            SourceForgeSite site = getSourceForgeSite();
            prefs = site.getQueryPreferences();
        }
        // node is null unless storeQuery or setNode has run, so a query that was never stored
        // cannot be discarded.
        if (node != null) {
            try {
                node.removeNode();
                prefs.flush();
                return true;
            } catch (BackingStoreException e) {
                com.galroto.desktop.Activator.handleError(e);
            }
        }
        return false;
    }

    /**
     * Criteria that drive the remote search and the property sheet. Most methods dereference it
     * without a null check.
     */
    private Query query;

	/**
	 * Preference node holding the persisted copy of this query. discard removes it.
	 */
	private Preferences node;

    /**
     * Position among sibling query sites, used only by compareTo.
     */
    private int sequence;

    /**
     * Leaves query and customDescriptors unset. The caller must call setQuery and then
     * setDescriptors or refresh before properties are read.
     */
    public QuerySite() {
        super();
    }

    public QuerySite(String text, Query query, int sequence) {
        super();
        setText(text);
        this.query = query;
        this.sequence = sequence;
        // Runs last because it reads the query assigned just above.
        setDescriptors();
    }

    @Override
    public void refresh() {
        // The descriptors are rebuilt first so the property list matches the current query, for
        // example after setQuery replaced it.
        setDescriptors();
        super.refresh();
    }

    @Override
    public Image getImage() {
        return Activator.getDefault().getImageRegistry().get("query.gif"); //$NON-NLS-1$
    }

    @Override
    public boolean hasChildren() {
        // Returns true without running the query, so the tree offers expansion. Children are
        // fetched lazily in getChildSites and may turn out to be empty.
        return true;
    }

    /**
     * Runs the query remotely on every call and wraps the results as child sites. A failure is
     * shown as a single error child rather than thrown.
     */
    protected IGalroToSite[] getChildSites() {
        SoapClient connector = SoapClient.getSoapClient(getSourceForgeSite());
        Collection<Artifact> artifacts = null;
        try {
            artifacts = connector.getTrackerArtifacts(query.getProjectId(), query.getTrackerId(), query);
        } catch (RemoteException e) {
			// t holds the error to report. It is cleared only if the REST fallback call returns
			// without throwing.
			Exception t = e;
			// SOAP response could not be parsed: fall back to the REST API when available
			if (e.detail instanceof SAXParseException && supportsRest()) {
				try {
					SimpleArtifacts restArts = RestClient.getClient(getSourceForgeSite()).getArtifacts(this);
	            	// t is cleared as soon as the REST call returns, so even a null or empty REST
	            	// result suppresses the error. In that case artifacts stays null and the site
	            	// gets no children.
	            	t = null;
	            	if ((restArts != null) && (restArts.getItems() != null) && !restArts.getItems().isEmpty()) {
	            		Collection<Artifact> artfs = new ArrayList<Artifact>();
	            		// Each REST item is converted to an Artifact, and its icon is taken from
	            		// the SOAP client by tracker id, so the icons match those of SOAP results.
	            		restArts.getItems().stream().forEach(s -> {
	            			Artifact a = new Artifact(s);
	            			a.setIcon(connector.getIcon(a.getTrackerId()));
	            			artfs.add(a);
	            		});
	            		artifacts = artfs;
	            	}
				} catch (Exception e1) {
					// keep reporting the original error
				}
            }
			// t is still set when the fallback was skipped or threw. The user then sees one
			// ExceptionSite child carrying the error message in place of results.
			if (t != null) {
	            com.galroto.desktop.Activator.handleError(t);
	            ExceptionSite s = new ExceptionSite(t);
	            s.setText(t.getMessage());
	            s.setParent(this);
	            return new IGalroToSite[]{ s };
			}			
        }
        if (artifacts != null) {
            // The array is sized from the collection and filled in iteration order. The index i
            // tracks the next free slot.
            ArtifactSite[] tasks = new ArtifactSite[artifacts.size()];
            int i = 0;
            for (Artifact artifact : artifacts) {
                ArtifactSite task = new ArtifactSite(artifact);
                // Each artifact's link is the connection URL followed by "/sf/go/" and the
                // artifact id.
                task.setSiteUrl(getConnectionUrl() + "/sf/go/" + artifact.getId()); //$NON-NLS-1$
                task.setParent(this);
                tasks[i++] = task;
            }
            return tasks;
        } else {
            // Reached when SOAP returned null or the REST fallback produced no items.
            return new IGalroToSite[0];
        }
    }

    /**
     * Does not rebuild the descriptors. Call refresh or setDescriptors afterwards so the property
     * sheet matches the new query.
     */
    public void setQuery(Query query) {
        this.query = query;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    @Override
    public void doubleClick(StructuredViewer viewer) {
        // The action gets a selection containing this site before run is called, so it has this
        // site as its selection when it runs.
        EditTrackerQueryAction action = new EditTrackerQueryAction();
        // A fixed one-element selection: every accessor yields this site, size is 1, and isEmpty
        // is always false.
        action.selectionChanged(null, new IStructuredSelection() {
            public Object getFirstElement() {
                return QuerySite.this;
            }

            public Iterator iterator() {
                // Builds a fresh list on each call, so callers can't change what later calls see.
                return toList().iterator();
            }

            public int size() {
                return 1;
            }

            public Object[] toArray() {
                return new QuerySite[] { QuerySite.this };
            }

            public List toList() {
                List<QuerySite> list = new ArrayList<QuerySite>();
                list.add(QuerySite.this);
                return list;
            }

            public boolean isEmpty() {
                return false;
            }
        });
        action.run(null);
    }

    /**
     * Query sites sort before file, team and exception sites, and after every other kind of site.
     * Two query sites are ordered by sequence: 3 against 5 gives -1 and 5 against 3 gives 1. Equal
     * sequences give -1 from both sides, so this method never returns 0.
     */
    public int compareTo(Object compareToObject) {
        if (compareToObject instanceof FrsFileSite) {
            return -1;
        } else if (compareToObject instanceof TeamSite) {
            return -1;
        } else if (compareToObject instanceof ExceptionSite) {
            return -1;
        } else if (compareToObject instanceof IQuerySite) {
            IQuerySite querySite = (IQuerySite) compareToObject;
            return sequence > querySite.getSequence() ? 1 : -1;
        } else {
            return 1;
        }
    }

    public int getSequence() {
        return sequence;
    }

    public Query getQuery() {
        return query;
    }

    /**
     * Each P_ID_ constant is the property id used by setDescriptors and getPropertyValue, and it
     * matches the preference key storeQuery writes for the same criterion. The P_ constant after
     * it is the label shown for that property.
     */
    public static String P_ID_PROJECT_ID = "projectId"; //$NON-NLS-1$

    public static String P_PROJECT_ID = Messages.General_projectId;

    public static String P_ID_TRACKER_ID = "trackerId"; //$NON-NLS-1$

    public static String P_TRACKER_ID = Messages.General_trackerId;

    public static String P_ID_PLANNING_FOLDER_ID = "planningFolderId"; //$NON-NLS-1$

    public static String P_PLANNING_FOLDER_ID = Messages.QuerySite_planningFolderId;

    public static String P_ID_PROJECT_TEXT = "projectText"; //$NON-NLS-1$

    public static String P_PROJECT_TEXT = Messages.General_project;

    public static String P_ID_TRACKER_TEXT = "trackerText"; //$NON-NLS-1$

    public static String P_TRACKER_TEXT = Messages.General_tracker;

    public static String P_ID_PLANNING_FOLDER_TEXT = "planningFolderText"; //$NON-NLS-1$

    public static String P_PLANNING_FOLDER_TEXT = Messages.QuerySite_planningFolder;

    public static String P_ID_TEAM_TEXT = "teamText"; //$NON-NLS-1$

    /**
     * The team labels are literal strings, unlike most labels here, which come from Messages.
     */
    public static String P_TEAM_TEXT = "Team"; //$NON-NLS-1$

    public static String P_ID_TEAM_ID = "teamId"; //$NON-NLS-1$

    public static String P_TEAM_ID = "Team ID"; //$NON-NLS-1$

    public static String P_ID_PRIORITY = "priority"; //$NON-NLS-1$

    public static String P_PRIORITY = Messages.General_priority;

    public static String P_ID_STATUS = "status"; //$NON-NLS-1$

    public static String P_STATUS = Messages.General_status;

    public static String P_ID_CATEGORY = "category"; //$NON-NLS-1$

    public static String P_CATEGORY = Messages.General_category;

    public static String P_ID_ASSIGNED_TO = "assignedTo"; //$NON-NLS-1$

    public static String P_ASSIGNED_TO = Messages.General_assignedTo;

    public static String P_ID_SUBMITTED_BY = "submittedBy"; //$NON-NLS-1$

    public static String P_SUBMITTED_BY = Messages.General_submittedBy;

    public static String P_ID_MODIFIED_AFTER = "modifiedAfter"; //$NON-NLS-1$

    public static String P_MODIFIED_AFTER = Messages.QuerySite_modifiedAfter;

    public static String P_ID_SUBMITTED_AFTER = "submittedAfter"; //$NON-NLS-1$

    public static String P_SUBMITTED_AFTER = Messages.QuerySite_submittedAfter;

    public static String P_ID_MODIFIED_BEFORE = "modifiedBefore"; //$NON-NLS-1$

    public static String P_MODIFIED_BEFORE = Messages.QuerySite_modifiedBefore;

    public static String P_ID_SUBMITTED_BEFORE = "submittedBefore"; //$NON-NLS-1$

    public static String P_SUBMITTED_BEFORE = Messages.QuerySite_submittedBefore;

    public static String P_ID_MODIFIED_DAYS = "modifiedDays"; //$NON-NLS-1$

    public static String P_MODIFIED_DAYS = Messages.QuerySite_daysSinceModified;

    public static String P_ID_SUBMITTED_DAYS = "submittedDays"; //$NON-NLS-1$

    public static String P_SUBMITTED_DAYS = Messages.QuerySite_daysSinceSubmitted;

	public static String P_ID_REPORTED_IN_RELEASE_ID = "reportedInReleaseId"; //$NON-NLS-1$

	public static String P_REPORTED_IN_RELEASE_ID = Messages.General_reportedInReleaseId;

	public static String P_ID_REPORTED_IN_RELEASE_TEXT = "reportedInReleaseText"; //$NON-NLS-1$

	public static String P_REPORTED_IN_RELEASE_TEXT = Messages.General_reportedInRelease;

	public static String P_ID_RESOLVED_IN_RELEASE_ID = "resolvedInReleaseId"; //$NON-NLS-1$

	public static String P_RESOLVED_IN_RELEASE_ID = Messages.General_resolvedInReleaseId;

	public static String P_ID_RESOLVED_IN_RELEASE_TEXT = "resolvedInReleaseText"; //$NON-NLS-1$

	public static String P_RESOLVED_IN_RELEASE_TEXT = Messages.General_resolvedInRelease;

    public static String P_ID_CUSTOMER = "customer"; //$NON-NLS-1$

    public static String P_CUSTOMER = Messages.QuerySite_0;

    public static String P_ID_GROUP = "group"; //$NON-NLS-1$

    public static String P_GROUP = Messages.QuerySite_1;

    /**
     * Rebuilt from scratch by setDescriptors and null until its first call.
     */
    public List<PropertyDescriptor> customDescriptors;

    /**
     * Puts the description descriptor first, then one descriptor for each non-null criterion, then
     * one for each flex field criterion. Flex fields get a descriptor even when their query values
     * are null, unlike storeQuery, which skips those.
     */
    public void setDescriptors() {
        customDescriptors = new ArrayList<PropertyDescriptor>();
        customDescriptors.add(new PropertyDescriptor(P_ID_DESCRIPTION, P_DESCRIPTION));
        if (query.getProjectId() != null) {
            customDescriptors.add(new PropertyDescriptor(P_ID_PROJECT_ID, P_PROJECT_ID));
        }
        if (query.getTrackerId() != null) {
            customDescriptors.add(new PropertyDescriptor(P_ID_TRACKER_ID, P_TRACKER_ID));
        }
        if (query.getProjectText() != null) {
            customDescriptors.add(new PropertyDescriptor(P_ID_PROJECT_TEXT, P_PROJECT_TEXT));
        }
        if (query.getTrackerText() != null) {
            customDescriptors.add(new PropertyDescriptor(P_ID_TRACKER_TEXT, P_TRACKER_TEXT));
        }
        if (query.getPriority() != null) {
            customDescriptors.add(new PropertyDescriptor(P_ID_PRIORITY, P_PRIORITY));
        }
        if (query.getStatus() != null) {
            customDescriptors.add(new PropertyDescriptor(P_ID_STATUS, P_STATUS));
        }
        if (query.getCategory() != null) {
            customDescriptors.add(new PropertyDescriptor(P_ID_CATEGORY, P_CATEGORY));
        }
        if (query.getCustomer() != null) {
            customDescriptors.add(new PropertyDescriptor(P_ID_CUSTOMER, P_CUSTOMER));
        }
        if (query.getGroup() != null) {
            customDescriptors.add(new PropertyDescriptor(P_ID_GROUP, P_GROUP));
        }
        if (query.getAssignedTo() != null) {
            customDescriptors.add(new PropertyDescriptor(P_ID_ASSIGNED_TO, P_ASSIGNED_TO));
        }
        if (query.getSubmittedBy() != null) {
            customDescriptors.add(new PropertyDescriptor(P_ID_SUBMITTED_BY, P_SUBMITTED_BY));
        }
        if (query.getPlanningFolderId() != null) {
            customDescriptors.add(new PropertyDescriptor(P_ID_PLANNING_FOLDER_ID, P_PLANNING_FOLDER_ID));
        }
        if (query.getPlanningFolderText() != null) {
            customDescriptors.add(new PropertyDescriptor(P_ID_PLANNING_FOLDER_TEXT, P_PLANNING_FOLDER_TEXT));
        }
        if (query.getTeamId() != null) {
            customDescriptors.add(new PropertyDescriptor(P_ID_TEAM_ID, P_TEAM_ID));
        }
        if (query.getTeamText() != null) {
            customDescriptors.add(new PropertyDescriptor(P_ID_TEAM_TEXT, P_TEAM_TEXT));
        }
        if (query.getModifiedAfter() != null) {
            customDescriptors.add(new PropertyDescriptor(P_ID_MODIFIED_AFTER, P_MODIFIED_AFTER));
        }
        if (query.getModifiedBefore() != null) {
            customDescriptors.add(new PropertyDescriptor(P_ID_MODIFIED_BEFORE, P_MODIFIED_BEFORE));
        }
        if (query.getSubmittedAfter() != null) {
            customDescriptors.add(new PropertyDescriptor(P_ID_SUBMITTED_AFTER, P_SUBMITTED_AFTER));
        }
        if (query.getSubmittedBefore() != null) {
            customDescriptors.add(new PropertyDescriptor(P_ID_SUBMITTED_BEFORE, P_SUBMITTED_BEFORE));
        }
        if (query.getMaximumDaysSinceModified() != null) {
            customDescriptors.add(new PropertyDescriptor(P_ID_MODIFIED_DAYS, P_MODIFIED_DAYS));
        }
        if (query.getMaximumDaysSinceSubmitted() != null) {
            customDescriptors.add(new PropertyDescriptor(P_ID_SUBMITTED_DAYS, P_SUBMITTED_DAYS));
        }
        if (query.getReportedInReleaseText() != null) {
            customDescriptors.add(new PropertyDescriptor(
                    P_ID_REPORTED_IN_RELEASE_TEXT, P_REPORTED_IN_RELEASE_TEXT));
        }
        if (query.getReportedInReleaseId() != null) {
            customDescriptors.add(new PropertyDescriptor(P_ID_REPORTED_IN_RELEASE_ID,
                    P_REPORTED_IN_RELEASE_ID));
        }
        if (query.getResolvedInReleaseText() != null) {
            customDescriptors.add(new PropertyDescriptor(
                    P_ID_RESOLVED_IN_RELEASE_TEXT, P_RESOLVED_IN_RELEASE_TEXT));
        }
        if (query.getResolvedInReleaseId() != null) {
            customDescriptors.add(new PropertyDescriptor(P_ID_RESOLVED_IN_RELEASE_ID,
                    P_RESOLVED_IN_RELEASE_ID));
        }
        if (query.getFlexFieldCriteria() != null) {
            for (FlexFieldQueryCriteria criteria : query.getFlexFieldCriteria()) {
                // The id uses the "flexField_" prefix that getPropertyValue strips to find the
                // field again. The label is the bare field name.
                customDescriptors.add(new PropertyDescriptor("flexField_" + criteria.getField().getName(), //$NON-NLS-1$
                        criteria.getField().getName()));
            }
        }
    }

    /**
     * Requires setDescriptors to have run, since customDescriptors is null before that.
     */
    public IPropertyDescriptor[] getPropertyDescriptors() {
        return customDescriptors.toArray(new IPropertyDescriptor[customDescriptors.size()]);
    }

    @Override
    public Object getPropertyValue(Object propKey) {
        String propertyValue = null;
        if (P_ID_PROJECT_ID.equals(propKey)) {
            if (query.getProjectId() == null) {
                propertyValue = ""; //$NON-NLS-1$
            } else {
                propertyValue = query.getProjectId();
            }
        }
        if (P_ID_TRACKER_ID.equals(propKey)) {
            if (query.getTrackerId() == null) {
                propertyValue = ""; //$NON-NLS-1$
            } else {
                propertyValue = query.getTrackerId();
            }
        }
        if (P_ID_PLANNING_FOLDER_ID.equals(propKey)) {
            if (query.getPlanningFolderId() == null) {
                propertyValue = ""; //$NON-NLS-1$
            } else {
                propertyValue = query.getPlanningFolderId();
            }
        }
        if (P_ID_PROJECT_TEXT.equals(propKey)) {
            if (query.getProjectText() == null) {
                propertyValue = ""; //$NON-NLS-1$
            } else {
                propertyValue = query.getProjectText();
            }
        }
        if (P_ID_TRACKER_TEXT.equals(propKey)) {
            if (query.getTrackerText() == null) {
                propertyValue = ""; //$NON-NLS-1$
            } else {
                propertyValue = query.getTrackerText();
            }
        }
        if (P_ID_PLANNING_FOLDER_TEXT.equals(propKey)) {
            if (query.getPlanningFolderText() == null) {
                propertyValue = ""; //$NON-NLS-1$
            } else {
                propertyValue = query.getPlanningFolderText();
            }
        }
        if (P_ID_TEAM_TEXT.equals(propKey)) {
            if (query.getTeamText() == null) {
                propertyValue = ""; //$NON-NLS-1$
            } else {
                propertyValue = query.getTeamText();
            }
        }
        if (P_ID_TEAM_ID.equals(propKey)) {
            if (query.getTeamId() == null) {
                propertyValue = ""; //$NON-NLS-1$
            } else {
                propertyValue = query.getTeamId();
            }
        }
        if (P_ID_PRIORITY.equals(propKey)) {
            if (query.getPriority() == null) {
                propertyValue = ""; //$NON-NLS-1$
            } else {
                propertyValue = query.getPriority();
            }
        }
        if (P_ID_STATUS.equals(propKey)) {
            if (query.getStatus() == null) {
                propertyValue = ""; //$NON-NLS-1$
            } else {
                String queryStatus = query.getStatus();
                // A status containing "all" in any case becomes a localized label: "all-open" maps
                // to the all-open text, and "allClosed" or any other "all" value maps to the
                // all-closed text. A status such as "Open" is shown unchanged.
                if (queryStatus.toLowerCase().contains("all")) { //$NON-NLS-1$
                    if (queryStatus.toLowerCase().contains("open")) { //$NON-NLS-1$
                        propertyValue = Messages.QuerySite_allOpen;
                    } else {
                        propertyValue = Messages.QuerySite_allClosed;
                    }
                } else {
                    propertyValue = queryStatus;
                }
            }
        }
        if (P_ID_CATEGORY.equals(propKey)) {
            if (query.getCategory() == null) {
                propertyValue = ""; //$NON-NLS-1$
            } else {
                propertyValue = query.getCategory();
            }
        }
        if (P_ID_CUSTOMER.equals(propKey)) {
            if (query.getCustomer() == null) {
                propertyValue = ""; //$NON-NLS-1$
            } else {
                propertyValue = query.getCustomer();
            }
        }
        if (P_ID_GROUP.equals(propKey)) {
            if (query.getGroup() == null) {
                propertyValue = ""; //$NON-NLS-1$
            } else {
                propertyValue = query.getGroup();
            }
        }
        if (P_ID_ASSIGNED_TO.equals(propKey)) {
            if (query.getAssignedTo() == null) {
                propertyValue = ""; //$NON-NLS-1$
            } else {
                propertyValue = query.getAssignedTo();
            }
        }
        if (P_ID_SUBMITTED_BY.equals(propKey)) {
            if (query.getSubmittedBy() == null) {
                propertyValue = ""; //$NON-NLS-1$
            } else {
                propertyValue = query.getSubmittedBy();
            }
        }
        // Date criteria are stored as millisecond strings and formatted by getDateProperty.
        if (P_ID_MODIFIED_AFTER.equals(propKey)) {
            propertyValue = getDateProperty(query.getModifiedAfter());
        }
        if (P_ID_MODIFIED_BEFORE.equals(propKey)) {
            propertyValue = getDateProperty(query.getModifiedBefore());
        }
        if (P_ID_SUBMITTED_AFTER.equals(propKey)) {
            propertyValue = getDateProperty(query.getSubmittedAfter());
        }
        if (P_ID_SUBMITTED_BEFORE.equals(propKey)) {
            propertyValue = getDateProperty(query.getSubmittedBefore());
        }
        if (P_ID_MODIFIED_DAYS.equals(propKey)) {
            if (query.getMaximumDaysSinceModified() != null) {
                // Returns an Integer directly, bypassing separator conversion. A non-numeric
                // stored value makes parseInt throw NumberFormatException, which is not caught
                // here.
                return Integer.parseInt(query.getMaximumDaysSinceModified());
            } else {
                propertyValue = ""; //$NON-NLS-1$
            }
        }
        if (P_ID_SUBMITTED_DAYS.equals(propKey)) {
            if (query.getMaximumDaysSinceSubmitted() != null) {
                return Integer.parseInt(query.getMaximumDaysSinceSubmitted());
            } else {
                propertyValue = ""; //$NON-NLS-1$
            }
        }
        if (P_ID_REPORTED_IN_RELEASE_TEXT.equals(propKey)) {
            if (query.getReportedInReleaseText() == null) {
                propertyValue = ""; //$NON-NLS-1$
            } else {
                propertyValue = query.getReportedInReleaseText();
            }
        }
        if (P_ID_REPORTED_IN_RELEASE_ID.equals(propKey)) {
            if (query.getReportedInReleaseId() == null) {
                propertyValue = ""; //$NON-NLS-1$
            } else {
                propertyValue = query.getReportedInReleaseId();
            }
        }
        if (P_ID_RESOLVED_IN_RELEASE_TEXT.equals(propKey)) {
            if (query.getResolvedInReleaseText() == null) {
                propertyValue = ""; //$NON-NLS-1$
            } else {
                propertyValue = query.getResolvedInReleaseText();
            }
        }
        if (P_ID_RESOLVED_IN_RELEASE_ID.equals(propKey)) {
            if (query.getResolvedInReleaseId() == null) {
                propertyValue = ""; //$NON-NLS-1$
            } else {
                propertyValue = query.getResolvedInReleaseId();
            }
        }
        // "flexField_" is 10 characters long, so substring(10) gives the field name:
        // "flexField_Severity" yields "Severity". If several criteria share a name, the last one
        // wins.
        if (propKey.toString().startsWith("flexField_")) { //$NON-NLS-1$
            FlexFieldQueryCriteria[] criteria = query.getFlexFieldCriteria();
            if (criteria != null) {
                for (FlexFieldQueryCriteria fc : criteria) {
                    if (fc.getField().getName().equals(propKey.toString().substring(10))) {
                        propertyValue = convertIdsToValues(fc);
                    }
                }
            }
        }
        // A null value means no branch matched, or a flex field's conversion returned null. Either
        // way the superclass answers.
        if (propertyValue != null) {
            return convertSeparators(propertyValue);
        }
        return super.getPropertyValue(propKey);
    }

    /**
     * "_%" separates multiple values inside one stored string and is shown as a comma, so
     * "High_%Low" becomes "High,Low".
     */
    protected String convertSeparators(String propertyValue) {
        return propertyValue.replaceAll("_%", ","); //$NON-NLS-1$ //$NON-NLS-2$
    }

    
    @SuppressWarnings("unchecked")
    public String convertIdsToValues(FlexFieldQueryCriteria criteria) {
        if (criteria.getField().getFieldType().equals("single-select")) { //$NON-NLS-1$
            Set<Field.FieldValue> values = criteria.getField().getValues();
            List<String> convertedValues = new ArrayList<String>();
            String queryValue = criteria.getQueryValues();
            if (queryValue != null) {
                String[] aValues = queryValue.split("_%"); //$NON-NLS-1$
                for (String value : aValues) {
                    if (value.startsWith("fldv")) { //$NON-NLS-1$
                        for (Field.FieldValue fv : values) {
                            if (fv.getId().equals(value)) {
                                convertedValues.add(fv.getValue());
                                break;
                            }
                        }
                    } else {
                        convertedValues.add(value);
                    }
                }
            }
            // A separator is added only before the second and later values, so there is no leading
            // or trailing "_%".
            StringBuffer buffer = new StringBuffer();
            for (String value : convertedValues) {
                if (buffer.length() > 0) {
                    buffer.append("_%"); //$NON-NLS-1$
                }
                buffer.append(value);
            }
            return buffer.toString();
        } else {
            return criteria.getQueryValues();
        }
    }

    /**
     * The source is read as epoch milliseconds and formatted with Date.toString in the default
     * time zone. Null or non-numeric input gives "" instead of an error.
     */
    protected String getDateProperty(String source) {
        if (source == null) {
            return ""; //$NON-NLS-1$
        } else {
            Date date = null;
            try {
                long millis = Long.parseLong(source);
                date = new Date(millis);
            } catch (NumberFormatException e) {
                // ignore
            }
            return date == null ? "" : date.toString(); //$NON-NLS-1$
        }
    }

    /**
     * Called by storeQuery. The node recorded here is the one discard removes.
     */
    public void setNode(Preferences node) {
        this.node = node;

    }

	public Preferences getNode() {
		return this.node;
	}
    
}
