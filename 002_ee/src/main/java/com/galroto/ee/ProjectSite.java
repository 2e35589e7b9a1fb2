package com.galroto.ee;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.ICeeSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.tracker.core.common.model.Project;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.pluggable.LinkPluggableComponentRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.osgi.service.prefs.Preferences;

/**
 * A TeamForge project. Its children are the project's tools (trackers,
 * planning folders, teams, documents, file releases, source code,
 * discussions, integrated apps, the project-wide queries and, on servers
 * before 8.0, the task groups), as many as the site's and the project's tool
 * settings show.
 */
public class ProjectSite extends AbstractSourceForgeSite implements ISourceForgeObjectSite, IQueryContainer {

	/** tool names, as in the favorite tools of a project */
	public static final String TOOL_PROJECT_WIDE_QUERIES = "projectWideQueries"; //$NON-NLS-1$

	public static final String TOOL_DISCUSSIONS = "discussions"; //$NON-NLS-1$

	public static final String TOOL_DOCUMENTS = "documents"; //$NON-NLS-1$

	public static final String TOOL_FILE_RELEASES = "fileReleases"; //$NON-NLS-1$

	public static final String TOOL_PLANNING_FOLDERS = "planningFolders"; //$NON-NLS-1$

	public static final String TOOL_TEAMS = "teams"; //$NON-NLS-1$

	public static final String TOOL_SOURCE_CODE = "sourceCode"; //$NON-NLS-1$

	public static final String TOOL_TRACKERS = "trackers"; //$NON-NLS-1$

	public static final String TOOL_INTEGRATED_APPS = "integratedApps"; //$NON-NLS-1$

	public static String P_ID_ID = "id"; //$NON-NLS-1$

	public static String P_ID = Messages.General_projectId;

	public static String P_ID_SVN_URL = "svnUrl"; //$NON-NLS-1$

	public static String P_SVN_URL = Messages.ProjectSite_svnUrl;

	private final Project project;

	private SourceForgeSite sourceForgeSite;

	/**
	 * Until setDescriptors is called, the Properties view gets only the inherited descriptors,
	 * without the id and Subversion URL rows.
	 */
	private List<PropertyDescriptor> projectDescriptors = new ArrayList<PropertyDescriptor>(descriptors);

	public ProjectSite(String projectId, String title, SourceForgeSite parent) {
		// Only the id and title are known here; the other project fields stay null.
		this(new Project(projectId, title, null, null, null), parent);
	}

	public ProjectSite(Project project, SourceForgeSite parent) {
		this.project = project;
		this.sourceForgeSite = parent;
		setParent(parent);
		setText(project.getTitle());
	}

	/**
	 * The site this project is on, also while it is listed outside the
	 * site's tree.
	 */
	public SourceForgeSite getSourceForgeSite() {
		// The site remembered here is the last SourceForgeSite parent, so a project re-parented
		// elsewhere keeps its site; super is asked only when none was ever set.
		return sourceForgeSite != null ? sourceForgeSite : super.getSourceForgeSite();
	}

	public void setParent(IGalroToSite parent) {
		super.setParent(parent);
		// A parent of any other type leaves the remembered site unchanged.
		if (parent instanceof SourceForgeSite) {
			sourceForgeSite = (SourceForgeSite) parent;
		}
	}

	public Project getProject() {
		return project;
	}

	public String getId() {
		return project.getId();
	}

	public String getObjectId() {
		return getId();
	}

	public String getProjectId() {
		return getId();
	}

	public String getTitle() {
		return project.getTitle();
	}

	public String getProjectText() {
		return getText();
	}

	public boolean hasChildren() {
		return true;
	}

	public Image getImage() {
		return Activator.getDefault().getImageRegistry()
				.get(project.isLocked() ? Activator.IMG_PROJECT_LOCKED : Activator.IMG_PROJECT);
	}

	/**
	 * The tools of the project that the tool settings show.
	 */
	protected IGalroToSite[] getChildSites() {
		List<IGalroToSite> childSites = new ArrayList<IGalroToSite>();
		SoapClient connector = SoapClient.getSoapClient(getSourceForgeSite());
		if (isShowTool(TOOL_PROJECT_WIDE_QUERIES)) {
			// Project-wide queries are shown regardless of the server; the flag passes on whether
			// the connector supports65.
			childSites.add(new ProjectQueriesSite(connector.supports65()));
		}
		if (isShowTool(TOOL_TRACKERS)) {
			childSites.add(new TrackersSite());
		}
		// Planning folders and teams need both the tool setting and the server's support.
		if (isShowTool(TOOL_PLANNING_FOLDERS) && connector.supports53()) {
			childSites.add(new PlanningFoldersSite());
		}
		if (isShowTool(TOOL_TEAMS) && connector.supports65()) {
			childSites.add(new TeamsSite());
		}
		// Task groups ignore the tool settings and appear whenever the server lacks supports80.
		if (!connector.supports80()) {
			childSites.add(new TaskGroupsSite());
		}
		if (isShowTool(TOOL_DOCUMENTS)) {
			childSites.add(new DocumentsSite());
		}
		if (isShowTool(TOOL_FILE_RELEASES)) {
			childSites.add(new FileReleasesSite());
		}
		if (isShowTool(TOOL_SOURCE_CODE)) {
			RepositoriesSite repositoriesSite = new RepositoriesSite();
			// The key is the project id followed by FAVORITE_REPOSITORIES; a missing or empty
			// value leaves the repositories site with its default favorites.
			String favoriteRepositories = getSourceForgeSite().getProperties()
					.getProperty(getId() + RepositoriesSite.FAVORITE_REPOSITORIES);
			if (favoriteRepositories != null && favoriteRepositories.length() > 0) {
				repositoriesSite.setFavoriteRepositories(favoriteRepositories.split(SourceForgeSite.ID_SEPARATOR));
			}
			childSites.add(repositoriesSite);
		}
		if (isShowTool(TOOL_DISCUSSIONS)) {
			childSites.add(new ForumsSite());
		}
		// Parents are set before the integrated app sites are added, because getIntegratedAppSites
		// sets theirs itself and leaves ICeeSite parents as the provider gave them.
		for (IGalroToSite site : childSites) {
			site.setParent(this);
		}
		if (isShowTool(TOOL_INTEGRATED_APPS)) {
			childSites.addAll(getIntegratedAppSites(connector));
		}
		return childSites.toArray(new IGalroToSite[childSites.size()]);
	}

	/**
	 * The sites the integrated app child site providers give for the apps
	 * linked to this project.
	 */
	private List<IGalroToSite> getIntegratedAppSites(SoapClient connector) {
		List<IGalroToSite> sites = new ArrayList<IGalroToSite>();
		try {
			IIntegratedAppChildSiteProvider[] providers = Activator.getDefault().getIntegratedAppChildSiteProviders();
			// Without providers the server is not asked for linked apps at all.
			if (providers.length == 0) {
				return sites;
			}
			LinkPluggableComponentRow[] linkedApps = connector.getConnection().getIntegratedAppClient(false)
					.getLinkedIntegratedApps(getId()).getDataRows();
			if (linkedApps == null || linkedApps.length == 0) {
				return sites;
			}
			for (IIntegratedAppChildSiteProvider provider : providers) {
				if (!provider.providesChildSitesForProjects(getSourceForgeSite())) {
					continue;
				}
				IGalroToSite[] providerSites = provider.getChildSites(this, linkedApps, true);
				if (providerSites != null) {
					for (IGalroToSite site : providerSites) {
						if (!(site instanceof ICeeSite)) {
							site.setParent(this);
						}
						sites.add(site);
					}
				}
			}
		} catch (Exception e) {
			com.galroto.desktop.Activator.handleError(e);
			ExceptionSite exceptionSite = new ExceptionSite(e);
			exceptionSite.setParent(this);
			sites.add(exceptionSite);
		}
		return sites;
	}

	/**
	 * Whether the tool settings show the tool: a project shows the site's
	 * choice ("site", the default), all tools ("teamForge") or its own
	 * favorite tools ("favorite"); a site shows all tools or its favorite
	 * tools, which are the preferences' unless the site has its own.
	 */
	boolean isShowTool(String tool) {
		SourceForgeSite site = getSourceForgeSite();
		// Null when the project has no choice of its own, which then counts as "site".
		String showTools = site.getShowProjectTools().get(getId());
		if ("teamForge".equals(showTools)) { //$NON-NLS-1$
			return true;
		}
		// "favorite" without favorites of the project's own falls through to the site's favorite
		// tools, even when the site otherwise shows all tools.
		if ("favorite".equals(showTools)) { //$NON-NLS-1$
			if (isFavoriteToolsOverridden()) {
				String favoriteTools = site.getFavoriteProjectTools().get(getId());
				// A substring test on the stored text, e.g. "trackers,documents" contains
				// "documents".
				return favoriteTools != null && favoriteTools.contains(tool);
			}
		} else if (!site.isShowFavoriteToolsOnly()) {
			return true;
		}
		// The site's own favorites replace the preferences; a tool name not listed here is shown.
		if (site.isFavoriteToolsOverridden()) {
			switch (tool) {
			case TOOL_PROJECT_WIDE_QUERIES:
				return site.isShowProjectWideQueries();
			case TOOL_DISCUSSIONS:
				return site.isShowDiscussions();
			case TOOL_DOCUMENTS:
				return site.isShowDocuments();
			case TOOL_FILE_RELEASES:
				return site.isShowFileReleases();
			case TOOL_PLANNING_FOLDERS:
				return site.isShowPlanningFolders();
			case TOOL_TEAMS:
				return site.isShowTeams();
			case TOOL_SOURCE_CODE:
				return site.isShowSourceCode();
			case TOOL_TRACKERS:
				return site.isShowTrackers();
			case TOOL_INTEGRATED_APPS:
				return site.isShowIntegratedApps();
			default:
				return true;
			}
		}
		return Activator.getDefault().getPreferenceStore().getBoolean(getPreferenceName(tool));
	}

	private static String getPreferenceName(String tool) {
		switch (tool) {
		case TOOL_PROJECT_WIDE_QUERIES:
			return Activator.PREFERENCES_SHOW_PROJECT_WIDE_QUERIES;
		case TOOL_DISCUSSIONS:
			return Activator.PREFERENCES_SHOW_DISCUSSIONS;
		case TOOL_DOCUMENTS:
			return Activator.PREFERENCES_SHOW_DOCUMENTS;
		case TOOL_FILE_RELEASES:
			return Activator.PREFERENCES_SHOW_FILE_RELEASES;
		case TOOL_PLANNING_FOLDERS:
			return Activator.PREFERENCES_SHOW_PLANNING_FOLDERS;
		case TOOL_TEAMS:
			return Activator.PREFERENCES_SHOW_TEAMS;
		case TOOL_SOURCE_CODE:
			return Activator.PREFERENCES_SHOW_SOURCE_CODE;
		case TOOL_TRACKERS:
			return Activator.PREFERENCES_SHOW_TRACKERS;
		// Any other name, integrated apps included, maps to the integrated apps preference.
		default:
			return Activator.PREFERENCES_SHOW_INTEGRATED_APPS;
		}
	}

	/**
	 * Whether this project has favorite tools of its own.
	 */
	public boolean isFavoriteToolsOverridden() {
		return getSourceForgeSite().getOverriddenProjects().contains(getId());
	}

	/**
	 * The planning folders site of this project: the child if it was fetched,
	 * else a new one.
	 */
	public PlanningFoldersSite getPlanningFoldersSite() {
		// children stays null until the child sites were fetched; reading it once makes the check
		// and the loop use the same array.
		IGalroToSite[] fetched = children;
		if (fetched != null) {
			for (IGalroToSite site : fetched) {
				if (site instanceof PlanningFoldersSite) {
					return (PlanningFoldersSite) site;
				}
			}
		}
		// This new site is not added to children, so each call without fetched children makes
		// another one.
		PlanningFoldersSite planningFoldersSite = new PlanningFoldersSite();
		planningFoldersSite.setParent(this);
		return planningFoldersSite;
	}

	/**
	 * The queries the user saved for this project.
	 */
	public QuerySite[] getQueries() {
		List<QuerySite> queries = new ArrayList<QuerySite>();
		for (UserQuerySite querySite : getSourceForgeSite().getAllQueries()) {
			// The site's query project id may be null; calling equals on this project's id avoids
			// a NullPointerException.
			if (getId().equals(querySite.getQuery().getProjectId())) {
				queries.add(querySite);
			}
		}
		return queries.toArray(new QuerySite[queries.size()]);
	}

	/**
	 * The site's query preferences.
	 */
	public Preferences getQueryPreferences() {
		return getSourceForgeSite().getQueryPreferences();
	}

	public String getTrackerId() {
		return null;
	}

	public String getTrackerText() {
		return null;
	}

	public void refreshTrackerData() {
		// the project's trackers are read by its trackers site
	}

	/**
	 * The users of the project.
	 */
	public Set<User> getUsers() {
		return getSourceForgeSite().getProjectUsers(getId());
	}

	/**
	 * The project tracker site among the children (an integrated app), or
	 * <code>null</code>.
	 */
	public IGalroToSite getPtProject() {
		IGalroToSite[] fetched = children;
		if (fetched != null) {
			for (IGalroToSite site : fetched) {
				if (site instanceof ICeeSite) {
					return site;
				}
			}
		}
		return null;
	}

	public boolean hasProjectTracker() {
		return getPtProject() != null;
	}

	/**
	 * Whether the user set another URL for the Subversion repository than the
	 * server's (for this repository or for the whole site).
	 */
	public boolean isSvnRepositoryUrlOverridden(String defaultUrl, String repoPath) {
		// The per-repository setting is kept in a preference node named by the default URL without
		// slashes; without a default URL only the site-wide URL counts.
		String url = defaultUrl == null ? null : getSourceForgeSite().getSvnRepositoryPreferences().node(stripSlashes(defaultUrl)).get("url", null); //$NON-NLS-1$
		if (url != null && url.trim().length() > 0) {
			return true;
		}
		String siteUrl = getSourceForgeSite().getSvnRepositoryUrl();
		return siteUrl != null && siteUrl.trim().length() > 0;
	}

	/**
	 * The URL of the Subversion repository: the one the user set for it, else
	 * the repository path under the site's repository root (the one the user
	 * set, else <code>svn/repos/</code> of the site).
	 */
	public String getSvnRepositoryUrl(String defaultUrl, String repoPath) {
		if (defaultUrl != null) {
			String url = getSourceForgeSite().getSvnRepositoryPreferences().node(stripSlashes(defaultUrl)).get("url", //$NON-NLS-1$
					null);
			if (url != null && url.trim().length() > 0) {
				return url;
			}
		}
		String root = getSourceForgeSite().getSvnRepositoryUrl();
		if (root == null || root.trim().length() == 0) {
			String siteUrl = getSourceForgeSite().getSiteUrl();
			root = (siteUrl.endsWith("/") ? siteUrl : siteUrl + "/") + "svn/repos/"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return Activator.resolveRepositoryUrl(repoPath, root);
	}

	/**
	 * The URL without slashes, as a preference node name.
	 */
	public static String stripSlashes(String url) {
		return url == null ? null : url.replaceAll("/", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Make the descriptors of the Properties view.
	 */
	public void setDescriptors() {
		projectDescriptors = new ArrayList<PropertyDescriptor>(descriptors);
		projectDescriptors.add(new PropertyDescriptor(P_ID_ID, P_ID));
		projectDescriptors.add(new PropertyDescriptor(P_ID_SVN_URL, P_SVN_URL));
	}

	public IPropertyDescriptor[] getPropertyDescriptors() {
		return projectDescriptors.toArray(new IPropertyDescriptor[projectDescriptors.size()]);
	}

	public Object getPropertyValue(Object propKey) {
		if (P_ID_ID.equals(propKey)) {
			return getId();
		}
		if (P_ID_SVN_URL.equals(propKey)) {
			String url = getSourceForgeSite().getSvnRepositoryUrl();
			// An empty string rather than null when the site has no Subversion URL.
			return url == null ? "" : url; //$NON-NLS-1$
		}
		return super.getPropertyValue(propKey);
	}

	/**
	 * Projects are sorted by title.
	 */
	public int compareTo(Object compareToObject) {
		if (compareToObject instanceof ProjectSite) {
			// String.valueOf turns a null text into "null", so a project without text still
			// compares without an exception.
			return String.valueOf(getText()).compareToIgnoreCase(String.valueOf(((ProjectSite) compareToObject).getText()));
		}
		return super.compareTo(compareToObject);
	}

	/**
	 * Projects are the same project when they have the same id on the same
	 * site.
	 */
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof ProjectSite)) {
			return false;
		}
		ProjectSite other = (ProjectSite) obj;
		SourceForgeSite site = getSourceForgeSite();
		// Both projects on no site count as the same site.
		return getId().equals(other.getId())
				&& (site == null ? other.getSourceForgeSite() == null : site.equals(other.getSourceForgeSite()));
	}

	public int hashCode() {
		// Only the id is hashed, which stays consistent with equals because equal projects always
		// have equal ids.
		return getId().hashCode();
	}
}
