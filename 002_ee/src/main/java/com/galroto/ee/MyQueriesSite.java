/*
 * Builds the fixed tree of query groups for the current user and lists the parent site's saved
 * queries beneath it. getChildSites creates an assigned-to-me group and a submitted-by-me group,
 * each holding an open query, a closed query and a document review query. It then appends every
 * UserQuerySite from the parent, which must be a SourceForgeSite. Preferences and users come from
 * the owning site, while the tracker and project getters return null. Dropped file names are
 * imported as query definitions with this site as the selection.
 */
package com.galroto.ee;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.actions.ImportQueryDefinitionAction;
import com.galroto.ee.model.DocumentReviewQuery;
import com.galroto.ee.model.Query;
import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.ee.tracker.core.common.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Image;
import org.osgi.service.prefs.Preferences;

public class MyQueriesSite extends QueryCategorySite implements IQueryContainer {

	public MyQueriesSite() {
		// The value 999 goes in the same constructor slot that the child sites below fill from
		// seq.
		super(Messages.MyQueriesSite_siteWideQueries, 999);
	}

	@Override
	protected IGalroToSite[] getChildSites() {
		// seq is incremented at each creation, so the eight built sites get positions 0 to 7 in
		// build order: a group, then its open, closed and review children, then the next group.
		int seq = 0;
		List<IGalroToSite> childSites = new ArrayList<IGalroToSite>();
		QueryCategorySite assignedToMeSite = new QueryCategorySite(
					Messages.QueryCategorySite_assignedToMe, seq++);
		Query query = new Query();
		query.setAssignedTo(getUserId());
		query.setStatus(IApplicationFolderConstants.SpecialQueryValues.ALLOPEN.getKeyString());
		QuerySite querySite = new QuerySite(Messages.QuerySite_open, query, seq++);
		querySite.setParent(assignedToMeSite);
		assignedToMeSite.addQuery(querySite);
		query = new Query();
		query.setAssignedTo(getUserId());
		query.setStatus(IApplicationFolderConstants.SpecialQueryValues.ALLCLOSED.getKeyString());
		querySite = new QuerySite(Messages.QuerySite_closed, query, seq++);
		querySite.setParent(assignedToMeSite);
		assignedToMeSite.addQuery(querySite);
		DocumentReviewQuery reviewQuery = new DocumentReviewQuery();
		reviewQuery.setAssignedUser(getUserId());
		DocumentReviewQuerySite reviewQuerySite = new DocumentReviewQuerySite(
				Messages.MyQueriesSite_documentReviews, reviewQuery, seq++);
		reviewQuerySite.setParent(assignedToMeSite);
		assignedToMeSite.addQuery(reviewQuerySite);
		childSites.add(assignedToMeSite);
		
		QueryCategorySite submittedByMeSite = new QueryCategorySite(
				Messages.QueryCategorySite_submittedByMe, seq++);
		query = new Query();
		query.setSubmittedBy(getUserId());
		query.setStatus(IApplicationFolderConstants.SpecialQueryValues.ALLOPEN.getKeyString());
		querySite = new QuerySite(Messages.QuerySite_open, query, seq++);
		querySite.setParent(submittedByMeSite);
		submittedByMeSite.addQuery(querySite);
		query = new Query();
		query.setSubmittedBy(getUserId());
		query.setStatus(IApplicationFolderConstants.SpecialQueryValues.ALLCLOSED.getKeyString());
		querySite = new QuerySite(Messages.QuerySite_closed, query, seq++);
		querySite.setParent(submittedByMeSite);
		submittedByMeSite.addQuery(querySite);
		reviewQuery = new DocumentReviewQuery();
		reviewQuery.setCreatedByUser(getUserId());
		reviewQuerySite = new DocumentReviewQuerySite(
				Messages.MyQueriesSite_openDocumentReviews, reviewQuery, seq++);
		reviewQuerySite.setParent(submittedByMeSite);
		submittedByMeSite.addQuery(reviewQuerySite);
		childSites.add(submittedByMeSite);
		
		// The cast throws ClassCastException if the parent is not a SourceForgeSite, and each user
		// query is re-parented to this site and placed after the two built groups.
		SourceForgeSite sourceForgeSite = (SourceForgeSite) getParent();
		UserQuerySite[] userQueries = sourceForgeSite.getAllQueries();
		for (UserQuerySite userQuery : userQueries) {
			userQuery.setParent(this);
			childSites.add(userQuery);
		}
						
		return childSites.toArray(new IGalroToSite[childSites.size()]);
	}

	@Override
	public String getProjectText() {
		// This site has no tracker or project of its own, so these getters and getQueries return
		// null.
		return null;
	}

	@Override
	public QuerySite[] getQueries() {
		return null;
	}

	@Override
	public Preferences getQueryPreferences() {
		return getSourceForgeSite().getQueryPreferences();
	}

	@Override
	public String getTrackerId() {
		return null;
	}

	@Override
	public String getTrackerText() {
		return null;
	}

	@Override
	public Set<User> getUsers() {
		return getSourceForgeSite().getUsers();
	}

	@Override
	public void refreshTrackerData() {
	}

	public Image getImage() {
		return Activator.getDefault().getImageRegistry().get("site-queries-container.gif"); //$NON-NLS-1$
	}
	
	public boolean canDrop(DropTargetEvent event) {
		return true;
	}

	public void drop(DropTargetEvent event) {
		// Only a non-empty String array starts an import, and any other drop data is silently
		// ignored even though canDrop always returns true.
		if (event.data instanceof String[]) {
			String[] files = (String[]) event.data;
			if (files.length > 0) {
				ImportQueryDefinitionAction importAction = new ImportQueryDefinitionAction();
				importAction.setFiles(files);
				// The action is given a selection holding only this site before run is called with
				// a null argument.
				Object[] selection = { this };
				importAction.selectionChanged(null,
						new StructuredSelection(selection));
				importAction.run(null);
			}
		}
	}
}
