/*
 * Builds the children shown under a project's query node. First come fixed "assigned to me" and
 * "submitted by me" categories, each holding an open and a closed project query. Then come an
 * optional remote saved-search category, one category per team the current user belongs to, the
 * project's own user queries, and any project tracker query sites from the factory. The parent
 * must be a ProjectSite, since getChildSites, getProjectText and getUsers cast getParent() to it.
 * One seq counter numbers each category and query in creation order, and
 * QueryCategorySite.compareTo sorts categories by it.
 */
package com.galroto.ee;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.ICeeSiteFactory;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.model.Query;
import com.galroto.ee.rest.RestClient;
import com.galroto.ee.rest.SavedSearches;
import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.team.TeamList;
import com.galroto.teamforge.api.team.TeamRow;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.graphics.Image;
import org.osgi.service.prefs.Preferences;

/**
 * The site for the project-wide queries under a project.
 * 
 */
public class ProjectQueriesSite extends QueryCategorySite implements IQueryContainer {

	/**
	 * Set at construction; when false, getChildSites skips the team lookup and adds no team
	 * categories.
	 */
	private boolean showTeams;

	public ProjectQueriesSite(boolean showTeams) {
		// Sequence 999 is larger than any value the seq counter reaches in normal use, so
		// QueryCategorySite.compareTo places this category after sibling categories with lower
		// numbers.
		super(Messages.ProjectQueriesSite_projectWideQueries, 999);
		this.showTeams = showTeams;
	}

	@Override
	protected IGalroToSite[] getChildSites() {
		ProjectSite projectSite = (ProjectSite) getParent();
		// seq goes up once for every category and every query site built below, so the numbers
		// follow creation order (0, 1, 2 for the first category and its two queries, then 3 for
		// the next category).
		int seq = 0;
		List<IGalroToSite> childSites = new ArrayList<IGalroToSite>();
		QueryCategorySite assignedToMeSite = new QueryCategorySite(Messages.QueryCategorySite_assignedToMe, seq++);
		Query query = new Query();
		query.setProjectId(projectSite.getProjectId());
		query.setProjectText(projectSite.getText());
		query.setAssignedTo(getUserId());
		query.setStatus(IApplicationFolderConstants.SpecialQueryValues.ALLOPEN.getKeyString());
		QuerySite querySite = new ProjectSpecificQuerySite(Messages.QuerySite_open, query, seq++);
		querySite.setParent(assignedToMeSite);
		assignedToMeSite.addQuery(querySite);

		query = new Query();
		query.setProjectId(projectSite.getProjectId());
		query.setProjectText(projectSite.getText());
		query.setAssignedTo(getUserId());
		query.setStatus(IApplicationFolderConstants.SpecialQueryValues.ALLCLOSED.getKeyString());
		querySite = new ProjectSpecificQuerySite(Messages.QuerySite_closed, query, seq++);
		querySite.setParent(assignedToMeSite);
		assignedToMeSite.addQuery(querySite);

		childSites.add(assignedToMeSite);

		QueryCategorySite submittedByMeSite = new QueryCategorySite(Messages.QueryCategorySite_submittedByMe, seq++);
		query = new Query();
		query.setProjectId(projectSite.getProjectId());
		query.setProjectText(projectSite.getText());
		query.setSubmittedBy(getUserId());
		query.setStatus(IApplicationFolderConstants.SpecialQueryValues.ALLOPEN.getKeyString());
		querySite = new ProjectSpecificQuerySite(Messages.QuerySite_open, query, seq++);
		querySite.setParent(submittedByMeSite);
		submittedByMeSite.addQuery(querySite);

		query = new Query();
		query.setProjectId(projectSite.getProjectId());
		query.setProjectText(projectSite.getText());
		query.setSubmittedBy(getUserId());
		query.setStatus(IApplicationFolderConstants.SpecialQueryValues.ALLCLOSED.getKeyString());
		querySite = new ProjectSpecificQuerySite(Messages.QuerySite_closed, query, seq++);
		querySite.setParent(submittedByMeSite);
		submittedByMeSite.addQuery(querySite);
		childSites.add(submittedByMeSite);
		
		// Saved searches are only requested when they are not disabled on the connection and the
		// SOAP client reports supports80. The category is added only if the project has at least
		// one saved search. Its entries are fetched again when the category itself is expanded.
		if (!getSourceForgeSite().isSavedSearchesDisabled() && SoapClient.getSoapClient(getSourceForgeSite()).supports80()) {
			RestClient restClient = RestClient.getClient(getSourceForgeSite());
			try {
				SavedSearches savedSearches = restClient.getSavedSearches(getProjectId(), null);
				if (savedSearches != null && !savedSearches.getItems().isEmpty()) {
					// When expanded, this category reads its folder id from its parent, so for a
					// ProjectQueriesSite parent the project id is the folder queried.
					QueryCategorySite savedSearchesSite = new QueryCategorySite("Remote tracker searches", seq++);
					savedSearchesSite.setSavedSearchesQueryCategory(true);
					childSites.add(savedSearchesSite);
				} 
			} catch (Exception e) {
				// The failure sets a flag on the connection, so later builds skip the saved-search
				// request; no error site is shown for it.
				getSourceForgeSite().setSavedSearchesDisabled(true);
			}
		}
		if (showTeams) {
			SoapClient connector = SoapClient.getSoapClient(getSourceForgeSite());
			try {
				TeamList teamList = connector.getConnection().getTeamClient().getTeamListForProject(getProjectId());
				// Team membership is an exact, case-sensitive match of member user names against
				// the connection's user. Teams without that user get no category.
				for (TeamRow teamRow:teamList.getDataRows()) {
					boolean include = false;
					// check if the current user is a member of this team
					for (String memberUserName:teamRow.getMemberUserNames()) {
						if (memberUserName.equals(getSourceForgeSite().getUser())) {
							// the current user is a member of this team
							include = true;
							break;
						}
					}
					if (!include) {
						// the current user isn't a member of this team, so don't include it
						continue;
					}
					QueryCategorySite assignedToTeamSite = new QueryCategorySite(Messages.ProjectQueriesSite_0+teamRow.getTitle(), seq++);
					query = new Query();
					query.setProjectId(projectSite.getProjectId());
					query.setProjectText(projectSite.getText());
					query.setTeamId(teamRow.getId());
					query.setTeamText(teamRow.getTitle());
					query.setStatus(IApplicationFolderConstants.SpecialQueryValues.ALLOPEN.getKeyString());
					querySite = new ProjectSpecificQuerySite(Messages.QuerySite_open, query, seq++);
					querySite.setParent(assignedToTeamSite);
					assignedToTeamSite.addQuery(querySite);

					query = new Query();
					query.setProjectId(projectSite.getProjectId());
					query.setProjectText(projectSite.getText());
					query.setTeamId(teamRow.getId());
					query.setTeamText(teamRow.getTitle());
					query.setStatus(IApplicationFolderConstants.SpecialQueryValues.ALLCLOSED.getKeyString());
					querySite = new ProjectSpecificQuerySite(Messages.QuerySite_closed, query, seq++);
					querySite.setParent(assignedToTeamSite);
					assignedToTeamSite.addQuery(querySite);
					childSites.add(assignedToTeamSite);
				}
			} catch (RemoteException e) {
				ExceptionSite exceptionSite = new ExceptionSite(e);
				childSites.add(exceptionSite);
			}
		}
		// User queries are reparented to this site so they appear beside the categories rather
		// than under the project.
		QuerySite[] userQueries = projectSite.getQueries();
		for (QuerySite userQuery : userQueries) {
			userQuery.setParent(this);
			childSites.add(userQuery);
		}
		// Tracker queries come from an optional factory; with no factory nothing is added. Only
		// the children of the factory's site are added, after parenting that site to the project
		// tracker project. Any exception becomes an ExceptionSite.
		if (projectSite.hasProjectTracker()) {
			try {
				ICeeSiteFactory ceeSiteFactory = com.galroto.desktop.Activator
						.getCeeSiteFactory();
				if (ceeSiteFactory != null) {
					IGalroToSite queriesSite = ceeSiteFactory
							.createQueriesSite();
					queriesSite.setParent(projectSite.getPtProject());
					IGalroToSite[] ptQueries = queriesSite.getChildren();
					for (IGalroToSite ptQuerySite : ptQueries) {
						childSites.add(ptQuerySite);
					}
				}
			} catch (Exception e) {
				childSites.add(new ExceptionSite(e));
			}
		}
		return childSites.toArray(new IGalroToSite[childSites.size()]);
	}

	@Override
	public String getProjectText() {
		ProjectSite projectSite = (ProjectSite) getParent();
		return projectSite.getText();
	}

	/**
	 * Returns null rather than an empty array, so callers of this method get null.
	 */
	@Override
	public QuerySite[] getQueries() {
		// not supported
		return null;
	}

	/**
	 * Query preferences are held per connection, not per project.
	 */
	@Override
	public Preferences getQueryPreferences() {
		return getSourceForgeSite().getQueryPreferences();
	}

	@Override
	public String getTrackerId() {
		// not supported
		return null;
	}

	@Override
	public String getTrackerText() {
		// not supported
		return null;
	}

	@Override
	public Set<User> getUsers() {
		ProjectSite projectSite = (ProjectSite) getParent();
		return projectSite.getUsers();
	}

	@Override
	public void refreshTrackerData() {
		// not supported
		
	}

	@Override
	public Image getImage() {
		return Activator.getDefault().getImageRegistry().get("project-queries-container.gif"); //$NON-NLS-1$
	}
}
