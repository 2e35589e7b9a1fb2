package com.galroto.ee;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IArtifactLogMessageProvider;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.tracker.core.IApplicationFolderConstants.SpecialQueryValues;
import com.galroto.ee.tracker.core.Keystore;
import com.galroto.ee.tracker.core.TrackerClientManager;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.model.TrackerReportElement;
import com.galroto.ee.model.Query;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.tracker.core.common.model.FlexFieldQueryCriteria;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.pluggable.PluggableComponentRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.mylyn.internal.tasks.core.RepositoryQuery;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * A TeamForge site: its URL and account, the settings the user chose for it
 * (which projects and tools to show) and its children: the projects, the
 * site-wide queries and the recent history.
 * <p>
 * A site is made from the properties the New Site wizard collects and is
 * remembered with the properties {@link #getProperties()} gives.
 */
public class SourceForgeSite extends AbstractSourceForgeSite implements IQueryContainer, IArtifactLogMessageProvider {

	public static final String SHOW_PROJECTS_MINE = "mine"; //$NON-NLS-1$

	public static final String SHOW_PROJECTS_ALL = "all"; //$NON-NLS-1$

	public static final String SHOW_PROJECTS_FAVORITE = "favorite"; //$NON-NLS-1$

	/** separates the ids of favorite projects in the properties */
	public static final String ID_SEPARATOR = "_%"; //$NON-NLS-1$

	private static final String FAVORITE_TOOLS_OVERRIDDEN = "_favoriteToolsOverridden"; //$NON-NLS-1$

	private static final String SHOW_PROJECT_TOOLS = "_showProjectTools"; //$NON-NLS-1$

	/**
	 * The criteria a Mylyn query names otherwise than the preferences of the
	 * user's queries: Mylyn's name, then the preferences' name.
	 */
	private static final Map<String, String> MYLYN_CRITERIA = Map.of(TrackerReportElement.TRACKER_ID.getKeyString(),
			"trackerId", TrackerReportElement.PLANNINGFOLDER.getKeyString(), "planningFolderId", //$NON-NLS-1$ //$NON-NLS-2$
			TrackerReportElement.TEAM.getKeyString(), "teamId", "reportedInReleaseTitle", //$NON-NLS-1$ //$NON-NLS-2$
			QuerySite.P_ID_REPORTED_IN_RELEASE_TEXT, "resolvedInReleaseTitle", QuerySite.P_ID_RESOLVED_IN_RELEASE_TEXT); //$NON-NLS-1$

	public static String P_ID_TIME_ZONE = "timeZone"; //$NON-NLS-1$

	public static String P_TIME_ZONE = Messages.SourceForgeSite_timeZone;

	public static String P_ID_SVN_URL = "svnUrl"; //$NON-NLS-1$

	public static String P_SVN_URL = Messages.SourceForgeSite_svnUrl;

	public static List<PropertyDescriptor> customDescriptors = new ArrayList<PropertyDescriptor>();

	static {
		customDescriptors.addAll(descriptors);
		customDescriptors.add(new PropertyDescriptor(P_ID_TIME_ZONE, P_TIME_ZONE));
		customDescriptors.add(new PropertyDescriptor(P_ID_SVN_URL, P_SVN_URL));
	}

	private Properties properties = new Properties();

	private String user;

	private String password;

	private boolean savePassword = true;

	private boolean useClientCertificate;

	private String timeZone;

	private int timeout = 100;

	private String svnRepositoryUrl;

	private String showProjects = SHOW_PROJECTS_MINE;

	private String[] favoriteProjects = new String[0];

	private boolean favoriteToolsOverridden;

	private boolean showProjectWideQueries = Activator.DEFAULT_SHOW_PROJECT_WIDE_QUERIES;

	private boolean showDiscussions = Activator.DEFAULT_SHOW_DISCUSSIONS;

	private boolean showDocuments = Activator.DEFAULT_SHOW_DOCUMENTS;

	private boolean showFileReleases = Activator.DEFAULT_SHOW_FILE_RELEASES;

	private boolean showPlanningFolders = Activator.DEFAULT_SHOW_PLANNING_FOLDERS;

	private boolean showTeams = Activator.DEFAULT_SHOW_TEAMS;

	private boolean showSourceCode = Activator.DEFAULT_SHOW_SOURCE_CODE;

	private boolean showTrackers = Activator.DEFAULT_SHOW_TRACKERS;

	private boolean showIntegratedApps = Activator.DEFAULT_SHOW_INTEGRATED_APPS;

	/** the favorite tools are the preferences' until the site has its own */
	private boolean showFavoriteToolsOnly = true;

	/** project id -> "site", "teamForge" or "favorite" */
	private Map<String, String> showProjectTools = new HashMap<String, String>();

	/** project id -> the names of its favorite tools */
	private Map<String, String> favoriteProjectTools = new HashMap<String, String>();

	/** the projects whose favorite tools are their own */
	private Set<String> overriddenProjects = new HashSet<String>();

	private boolean savedSearchesDisabled;

	/** whether the server takes SOAP posts at the redirected URL only, once asked */
	private Boolean redirectPostOnly;

	/** project id -> its tracker sites, as last fetched */
	private Map<String, Set<TrackerSite>> trackers = new HashMap<String, Set<TrackerSite>>();

	/** the projects shown, as last fetched */
	private Set<ProjectSite> projects;

	/** project id -> its users, as last fetched */
	private Map<String, Set<User>> projectUsers = new HashMap<String, Set<User>>();

	public SourceForgeSite() {
		super();
	}

	/**
	 * A site made from the properties of the New Site wizard (or remembered
	 * ones).
	 */
	public SourceForgeSite(Properties properties) {
		super();
		setProperties(properties);
	}

	/**
	 * Take the settings from the properties; they become the ones
	 * {@link #getProperties()} starts from.
	 */
	public void setProperties(Properties properties) {
		this.properties = (Properties) properties.clone();
		setSiteUrl(properties.getProperty("url")); //$NON-NLS-1$
		String description = properties.getProperty("description"); //$NON-NLS-1$
		setText(description == null || description.trim().length() == 0 ? getSiteUrl() : description);
		user = properties.getProperty("user"); //$NON-NLS-1$
		password = properties.getProperty("password"); //$NON-NLS-1$
		savePassword = !"false".equals(properties.getProperty("savePassword")); //$NON-NLS-1$ //$NON-NLS-2$
		useClientCertificate = Boolean.parseBoolean(properties.getProperty("keystoreUseClientCertificate")); //$NON-NLS-1$
		timeZone = properties.getProperty("timezone"); //$NON-NLS-1$
		try {
			timeout = Integer.parseInt(properties.getProperty("timeout", "100")); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (NumberFormatException e) {
			timeout = 100;
		}
		svnRepositoryUrl = properties.getProperty("svnRepositoryUrl", ""); //$NON-NLS-1$ //$NON-NLS-2$
		showProjects = properties.getProperty("showProjects", SHOW_PROJECTS_MINE); //$NON-NLS-1$
		setFavoriteProjects(properties.getProperty("favoriteProjects", "")); //$NON-NLS-1$ //$NON-NLS-2$
		favoriteToolsOverridden = Boolean.parseBoolean(properties.getProperty("favoriteToolsOverridden")); //$NON-NLS-1$
		showProjectWideQueries = getBoolean(properties, "showProjectWideQueries", Activator.DEFAULT_SHOW_PROJECT_WIDE_QUERIES); //$NON-NLS-1$
		showDiscussions = getBoolean(properties, "showDiscussions", Activator.DEFAULT_SHOW_DISCUSSIONS); //$NON-NLS-1$
		showDocuments = getBoolean(properties, "showDocuments", Activator.DEFAULT_SHOW_DOCUMENTS); //$NON-NLS-1$
		showFileReleases = getBoolean(properties, "showFileReleases", Activator.DEFAULT_SHOW_FILE_RELEASES); //$NON-NLS-1$
		showPlanningFolders = getBoolean(properties, "showPlanningFolders", Activator.DEFAULT_SHOW_PLANNING_FOLDERS); //$NON-NLS-1$
		showTeams = getBoolean(properties, "showTeams", Activator.DEFAULT_SHOW_TEAMS); //$NON-NLS-1$
		showSourceCode = getBoolean(properties, "showSourceCode", Activator.DEFAULT_SHOW_SOURCE_CODE); //$NON-NLS-1$
		showTrackers = getBoolean(properties, "showTrackers", Activator.DEFAULT_SHOW_TRACKERS); //$NON-NLS-1$
		showIntegratedApps = getBoolean(properties, "showIntegratedApps", Activator.DEFAULT_SHOW_INTEGRATED_APPS); //$NON-NLS-1$
		showFavoriteToolsOnly = getBoolean(properties, "showFavoriteToolsOnly", true); //$NON-NLS-1$
		showProjectTools.clear();
		favoriteProjectTools.clear();
		overriddenProjects.clear();
		for (String name : properties.stringPropertyNames()) {
			if (!name.startsWith(Activator.PROJECT_ID_PREFIX)) {
				continue;
			}
			if (name.endsWith(FAVORITE_TOOLS_OVERRIDDEN)) {
				if (Boolean.parseBoolean(properties.getProperty(name))) {
					overriddenProjects.add(name.substring(0, name.length() - FAVORITE_TOOLS_OVERRIDDEN.length()));
				}
			} else if (name.endsWith(SHOW_PROJECT_TOOLS)) {
				showProjectTools.put(name.substring(0, name.length() - SHOW_PROJECT_TOOLS.length()),
						properties.getProperty(name));
			} else if (name.indexOf('_') == -1) {
				favoriteProjectTools.put(name, properties.getProperty(name));
			}
		}
	}

	/**
	 * The properties the site is remembered with.
	 */
	Properties getRememberedProperties() {
		return properties;
	}

	/**
	 * Keep the properties the site is now remembered with, leaving its
	 * settings as they are.
	 */
	void setRememberedProperties(Properties properties) {
		this.properties = (Properties) properties.clone();
	}

	private static boolean getBoolean(Properties properties, String name, boolean defaultValue) {
		String value = properties.getProperty(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	/**
	 * The properties this site is remembered with: the ones it was made from,
	 * with its current settings.
	 */
	public Properties getProperties() {
		Properties result = (Properties) properties.clone();
		result.setProperty("url", getSiteUrl() == null ? "" : getSiteUrl()); //$NON-NLS-1$ //$NON-NLS-2$
		result.setProperty("description", getText() == null ? "" : getText()); //$NON-NLS-1$ //$NON-NLS-2$
		setOrRemove(result, "user", user); //$NON-NLS-1$
		setOrRemove(result, "password", password); //$NON-NLS-1$
		result.setProperty("savePassword", Boolean.toString(savePassword)); //$NON-NLS-1$
		result.setProperty("keystoreUseClientCertificate", Boolean.toString(useClientCertificate)); //$NON-NLS-1$
		setOrRemove(result, "timezone", timeZone); //$NON-NLS-1$
		result.setProperty("timeout", Integer.toString(timeout)); //$NON-NLS-1$
		result.setProperty("svnRepositoryUrl", svnRepositoryUrl == null ? "" : svnRepositoryUrl); //$NON-NLS-1$ //$NON-NLS-2$
		result.setProperty("showProjects", showProjects); //$NON-NLS-1$
		result.setProperty("favoriteProjects", String.join(ID_SEPARATOR, favoriteProjects)); //$NON-NLS-1$
		result.setProperty("favoriteToolsOverridden", Boolean.toString(favoriteToolsOverridden)); //$NON-NLS-1$
		result.setProperty("showProjectWideQueries", Boolean.toString(showProjectWideQueries)); //$NON-NLS-1$
		result.setProperty("showDiscussions", Boolean.toString(showDiscussions)); //$NON-NLS-1$
		result.setProperty("showDocuments", Boolean.toString(showDocuments)); //$NON-NLS-1$
		result.setProperty("showFileReleases", Boolean.toString(showFileReleases)); //$NON-NLS-1$
		result.setProperty("showPlanningFolders", Boolean.toString(showPlanningFolders)); //$NON-NLS-1$
		result.setProperty("showTeams", Boolean.toString(showTeams)); //$NON-NLS-1$
		result.setProperty("showSourceCode", Boolean.toString(showSourceCode)); //$NON-NLS-1$
		result.setProperty("showTrackers", Boolean.toString(showTrackers)); //$NON-NLS-1$
		result.setProperty("showIntegratedApps", Boolean.toString(showIntegratedApps)); //$NON-NLS-1$
		result.setProperty("showFavoriteToolsOnly", Boolean.toString(showFavoriteToolsOnly)); //$NON-NLS-1$
		for (String name : new ArrayList<String>(result.stringPropertyNames())) {
			if (name.startsWith(Activator.PROJECT_ID_PREFIX)
					&& (name.endsWith(FAVORITE_TOOLS_OVERRIDDEN) || name.endsWith(SHOW_PROJECT_TOOLS))) {
				result.remove(name);
			}
		}
		for (String projectId : overriddenProjects) {
			result.setProperty(projectId + FAVORITE_TOOLS_OVERRIDDEN, "true"); //$NON-NLS-1$
		}
		for (Map.Entry<String, String> entry : showProjectTools.entrySet()) {
			result.setProperty(entry.getKey() + SHOW_PROJECT_TOOLS, entry.getValue());
		}
		for (Map.Entry<String, String> entry : favoriteProjectTools.entrySet()) {
			result.setProperty(entry.getKey(), entry.getValue());
		}
		return result;
	}

	private static void setOrRemove(Properties properties, String name, String value) {
		if (value == null) {
			properties.remove(name);
		} else {
			properties.setProperty(name, value);
		}
	}

	public boolean hasChildren() {
		return true;
	}

	/**
	 * The projects (the user's own, all or the favorite ones), the site-wide
	 * queries and, on servers with the REST API, the recent history.
	 */
	protected IGalroToSite[] getChildSites() {
		List<IGalroToSite> childSites = new ArrayList<IGalroToSite>();
		checkCredentials();
		SoapClient connector = SoapClient.getSoapClient(this);
		try {
			List<String> favorites = Arrays.asList(favoriteProjects);
			for (ProjectSite project : connector.getProjects(SHOW_PROJECTS_MINE.equals(showProjects))) {
				if (SHOW_PROJECTS_FAVORITE.equals(showProjects) && !favorites.contains(project.getId())) {
					continue;
				}
				project.setParent(this);
				project.setDescriptors();
				childSites.add(project);
			}
		} catch (Exception e) {
			com.galroto.desktop.Activator.handleError(e);
			ExceptionSite exceptionSite = new ExceptionSite(e);
			exceptionSite.setParent(this);
			return new IGalroToSite[] { exceptionSite };
		}
		childSites.addAll(getIntegratedAppSites(connector));
		MyQueriesSite myQueriesSite = new MyQueriesSite();
		myQueriesSite.setParent(this);
		childSites.add(myQueriesSite);
		if (supportsRest()) {
			RecentHistorySite recentHistorySite = new RecentHistorySite();
			recentHistorySite.setParent(this);
			childSites.add(recentHistorySite);
		}
		return childSites.toArray(new IGalroToSite[childSites.size()]);
	}

	/**
	 * Let the integrated app child site providers see the apps integrated
	 * into the server (so that they can give the projects' sites later), and
	 * take the sites they give for the site itself.
	 */
	private List<IGalroToSite> getIntegratedAppSites(SoapClient connector) {
		List<IGalroToSite> sites = new ArrayList<IGalroToSite>();
		try {
			IIntegratedAppChildSiteProvider[] providers = Activator.getDefault().getIntegratedAppChildSiteProviders();
			if (providers.length == 0) {
				return sites;
			}
			PluggableComponentRow[] integratedApps = connector.getConnection().getIntegratedAppClient(false)
					.getIntegratedApps().getDataRows();
			for (IIntegratedAppChildSiteProvider provider : providers) {
				IGalroToSite[] providerSites = provider.getChildSites(this, integratedApps);
				if (providerSites != null) {
					for (IGalroToSite site : providerSites) {
						site.setParent(this);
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

	public Image getImage() {
		return Activator.getDefault().getImageRegistry().get(Activator.IMG_CTF);
	}

	/**
	 * Forget the fetched children and what was cached for them.
	 */
	public void refresh() {
		synchronized (this) {
			trackers.clear();
			projectUsers.clear();
			projects = null;
		}
		super.refresh();
	}

	/**
	 * The projects shown for this site (the user's, all or the favorite
	 * ones), fetched on the first call.
	 */
	public Set<ProjectSite> getProjects() {
		Set<ProjectSite> result;
		synchronized (this) {
			result = projects;
		}
		if (result == null) {
			result = new HashSet<ProjectSite>();
			try {
				List<String> favorites = Arrays.asList(favoriteProjects);
				for (ProjectSite project : SoapClient.getSoapClient(this).getProjects(
						SHOW_PROJECTS_MINE.equals(showProjects))) {
					if (!SHOW_PROJECTS_FAVORITE.equals(showProjects) || favorites.contains(project.getId())) {
						project.setParent(this);
						result.add(project);
					}
				}
			} catch (Exception e) {
				com.galroto.desktop.Activator.handleError(e);
				return result;
			}
			synchronized (this) {
				projects = result;
			}
		}
		return result;
	}

	/**
	 * Read the projects again on the next {@link #getProjects()}.
	 */
	public synchronized void refreshProjects() {
		projects = null;
	}

	/**
	 * Whether the user may create artifacts in the tracker.
	 */
	public boolean hasCreatePermission(TrackerSite trackerSite) {
		try {
			return SoapClient.getSoapClient(this).hasPermission(trackerSite.getProjectId(),
					"Tracker.create.createArtifact", trackerSite.getTrackerId()); //$NON-NLS-1$
		} catch (Exception e) {
			com.galroto.desktop.Activator.log(e);
			return false;
		}
	}

	/**
	 * The query as now kept in the preferences (e.g. after it was edited),
	 * or the query site itself if it is not kept.
	 */
	public UserQuerySite getQuery(UserQuerySite querySite) {
		for (UserQuerySite site : getAllQueries()) {
			if (!(site instanceof MylynQuerySite) && site.getText().equals(querySite.getText())
					&& String.valueOf(site.getQuery().getProjectId()).equals(String.valueOf(querySite.getQuery().getProjectId()))
					&& String.valueOf(site.getQuery().getTrackerId()).equals(String.valueOf(querySite.getQuery().getTrackerId()))) {
				site.setParent(querySite.getParent());
				return site;
			}
		}
		return querySite;
	}

	/**
	 * Sites are the same site when they have the same URL and user.
	 */
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof SourceForgeSite)) {
			return false;
		}
		SourceForgeSite other = (SourceForgeSite) obj;
		return String.valueOf(getSiteUrl()).equals(String.valueOf(other.getSiteUrl()))
				&& String.valueOf(user).equals(String.valueOf(other.user));
	}

	public int hashCode() {
		return String.valueOf(getSiteUrl()).hashCode();
	}

	// the site is its own root

	public SourceForgeSite getSourceForgeSite() {
		return this;
	}

	// IConnectionInfoProvider

	public String getConnectionUrl() {
		return getSiteUrl();
	}

	public String getUserId() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Asks for the password if the site has none (it was not saved).
	 */
	public void checkCredentials() {
		if (password != null && password.length() > 0) {
			return;
		}
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				InputDialog dialog = new InputDialog(Display.getDefault().getActiveShell(), Messages.password,
						Messages.SourceForgeSiteProvider_enterNameAndPassword, "", null) { //$NON-NLS-1$
					@Override
					protected int getInputTextStyle() {
						return super.getInputTextStyle() | SWT.PASSWORD;
					}
				};
				if (dialog.open() == Window.OK) {
					password = dialog.getValue();
				}
			}
		});
	}

	public Keystore getKeystore() {
		return useClientCertificate ? TrackerClientManager.keystores.get(getSiteUrl() + user) : null;
	}

	// IQueryContainer: the site-wide queries

	/**
	 * The preferences the queries of this site are kept in.
	 */
	public Preferences getQueryPreferences() {
		return QuerySite.getParentPreferences().node(getText().replaceAll("/", "%slash%")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The preferences the task queries of this site are kept in.
	 */
	public Preferences getTaskQueryPreferences() {
		return TaskQuerySite.getParentPreferences().node(getText().replaceAll("/", "%slash%")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The preferences the overridden Subversion repository URLs of this site
	 * are kept in.
	 */
	public Preferences getSvnRepositoryPreferences() {
		return Activator.getDefault().getInstancePreferences().node(RepositoriesSite.PREF_SVN_REPOSITORIES_NODE)
				.node(getText().replaceAll("/", "%slash%")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The queries the user saved for this site, then the queries of the site's
	 * repository in Mylyn's task list.
	 */
	public UserQuerySite[] getAllQueries() {
		List<UserQuerySite> queries = new ArrayList<UserQuerySite>();
		Preferences queryPreferences = getQueryPreferences();
		try {
			for (String name : queryPreferences.childrenNames()) {
				Preferences node = queryPreferences.node(name);
				UserQuerySite querySite = new UserQuerySite(node.get("description", name), readQuery(node)); //$NON-NLS-1$
				querySite.setNode(node);
				querySite.setParent(this);
				queries.add(querySite);
			}
		} catch (BackingStoreException e) {
			com.galroto.desktop.Activator.handleError(e);
		}
		for (RepositoryQuery mylynQuery : TasksUiPlugin.getTaskList().getRepositoryQueries(getSiteUrl())) {
			if (TrackerCorePlugin.REPOSITORY_KIND.equals(mylynQuery.getConnectorKind())) {
				MylynQuerySite querySite = new MylynQuerySite(mylynQuery.getSummary(), readQuery(mylynQuery), mylynQuery);
				querySite.setParent(this);
				queries.add(querySite);
			}
		}
		return queries.toArray(new UserQuerySite[queries.size()]);
	}

	/**
	 * The query of a Mylyn query: its summary and the criteria the connector's
	 * query wizard wrote ("Any" and empty are no criterion).
	 */
	public static Query readQuery(IRepositoryQuery mylynQuery) {
		Map<String, String> criteria = new HashMap<String, String>();
		for (Map.Entry<String, String> attribute : mylynQuery.getAttributes().entrySet()) {
			String value = attribute.getValue();
			if (value != null && value.length() > 0 && !value.equalsIgnoreCase("Any")) { //$NON-NLS-1$
				criteria.put(MYLYN_CRITERIA.getOrDefault(attribute.getKey(), attribute.getKey()), value);
			}
		}
		if (criteria.containsKey("status")) { //$NON-NLS-1$
			criteria.put("status", criteria.get("status") //$NON-NLS-1$ //$NON-NLS-2$
					.replace(SpecialQueryValues.ALLOPEN.toString(), SpecialQueryValues.ALLOPEN.getKeyString())
					.replace(SpecialQueryValues.ALLCLOSED.toString(), SpecialQueryValues.ALLCLOSED.getKeyString()));
		}
		criteria.put("description", mylynQuery.getSummary()); //$NON-NLS-1$
		return readQuery(criteria);
	}

	/**
	 * The query kept in the node by {@link QuerySite#storeQuery}.
	 */
	private static Query readQuery(Preferences node) {
		Map<String, String> criteria = new HashMap<String, String>();
		try {
			for (String key : node.keys()) {
				criteria.put(key, node.get(key, null));
			}
		} catch (BackingStoreException e) {
			com.galroto.desktop.Activator.log(e);
		}
		criteria.putIfAbsent("description", node.name()); //$NON-NLS-1$
		return readQuery(criteria);
	}

	/**
	 * The query of the criteria, by the names {@link QuerySite#storeQuery}
	 * keeps them under.
	 */
	private static Query readQuery(Map<String, String> criteria) {
		Query query = new Query();
		query.setDescription(criteria.get("description")); //$NON-NLS-1$
		QueryXmlHelper.setCriteria(query, criteria::get);
		query.setPlanningFolderQuery(Boolean.parseBoolean(criteria.get("planningFolderQuery"))); //$NON-NLS-1$
		List<FlexFieldQueryCriteria> flexFieldCriteria = new ArrayList<FlexFieldQueryCriteria>();
		for (Map.Entry<String, String> criterion : criteria.entrySet()) {
			if (criterion.getKey().startsWith("flexField_")) { //$NON-NLS-1$
				FlexFieldQueryCriteria flexFieldCriterion = new FlexFieldQueryCriteria(new Field(criterion.getKey().substring(10)));
				flexFieldCriterion.setQueryValues(criterion.getValue());
				flexFieldCriteria.add(flexFieldCriterion);
			}
		}
		if (!flexFieldCriteria.isEmpty()) {
			query.setFlexFieldCriteria(flexFieldCriteria.toArray(new FlexFieldQueryCriteria[flexFieldCriteria.size()]));
		}
		return query;
	}

	public QuerySite[] getQueries() {
		return getAllQueries();
	}

	/**
	 * The log message of a commit for the artifact, in the form by which
	 * TeamForge links a commit to the artifacts it names: "[artf1001] title".
	 */
	public String getArtifactLogMessage(String kind, String artifactId, String title) {
		return "[" + artifactId + "] " + title; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getTrackerId() {
		return null;
	}

	public String getProjectText() {
		return null;
	}

	public String getTrackerText() {
		return null;
	}

	/**
	 * The users of the projects the user is a member of.
	 */
	public Set<User> getUsers() {
		Set<User> users = new HashSet<User>();
		try {
			for (ProjectSite project : SoapClient.getSoapClient(this).getProjects(true)) {
				users.addAll(getProjectUsers(project.getId()));
			}
		} catch (Exception e) {
			com.galroto.desktop.Activator.handleError(e);
		}
		return users;
	}

	public void refreshTrackerData() {
		// the trackers are read again when the projects are
	}

	/**
	 * Forget the queries kept for this site, e.g. after it was renamed.
	 * 
	 * @param queriesOnly
	 *            whether to keep the overridden Subversion repository URLs
	 */
	public void discard(boolean queriesOnly) {
		try {
			getQueryPreferences().removeNode();
			QuerySite.getParentPreferences().flush();
			getTaskQueryPreferences().removeNode();
			TaskQuerySite.getParentPreferences().flush();
			if (!queriesOnly) {
				getSvnRepositoryPreferences().removeNode();
				Activator.getDefault().getInstancePreferences().node(RepositoriesSite.PREF_SVN_REPOSITORIES_NODE).flush();
			}
		} catch (BackingStoreException e) {
			com.galroto.desktop.Activator.handleError(e);
		}
	}

	// trackers and users of the projects, kept as read

	/**
	 * Keep the tracker sites of a project, as fetched.
	 */
	public synchronized void putTrackers(Set<TrackerSite> trackerSites) {
		for (TrackerSite trackerSite : trackerSites) {
			String projectId = trackerSite.getTracker().getProjectId();
			if (projectId == null) {
				projectId = trackerSite.getProjectId();
			}
			trackers.computeIfAbsent(projectId, id -> new HashSet<TrackerSite>()).add(trackerSite);
		}
	}

	/**
	 * The tracker sites of the project, fetched if they are not kept yet.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Set<TrackerSite> getProjectTrackers(String projectId) {
		Set<TrackerSite> result;
		synchronized (this) {
			result = trackers.get(projectId);
		}
		if (result == null) {
			try {
				Collection<IGalroToSite> trackerSites = SoapClient.getSoapClient(this).getProjectTrackers(projectId);
				result = new HashSet<TrackerSite>((Collection) trackerSites);
				for (TrackerSite trackerSite : result) {
					trackerSite.setParent(this);
				}
				synchronized (this) {
					trackers.put(projectId, result);
				}
			} catch (Exception e) {
				com.galroto.desktop.Activator.handleError(e);
				return new HashSet<TrackerSite>();
			}
		}
		return result;
	}

	/**
	 * The tracker site of the project with the id, or <code>null</code>.
	 */
	public TrackerSite getTracker(String projectId, String trackerId) {
		for (TrackerSite trackerSite : getProjectTrackers(projectId)) {
			if (trackerSite.getTrackerId().equals(trackerId)) {
				return trackerSite;
			}
		}
		return null;
	}

	/**
	 * The flex fields of the tracker that queries can filter by, or
	 * <code>null</code> if the tracker is not known.
	 */
	public Field[] getQueryableFlexFields(String trackerId) {
		TrackerSite trackerSite = null;
		synchronized (this) {
			for (Set<TrackerSite> trackerSites : trackers.values()) {
				for (TrackerSite site : trackerSites) {
					if (site.getTrackerId().equals(trackerId)) {
						trackerSite = site;
					}
				}
			}
		}
		if (trackerSite == null) {
			return null;
		}
		// reading the statuses reads the fields of the tracker
		trackerSite.getStatuses();
		List<Field> flexFields = new ArrayList<Field>();
		for (Field field : trackerSite.getTracker().getFields()) {
			if (field.isUserDefined() && !field.isDisabled()) {
				flexFields.add(field);
			}
		}
		return flexFields.toArray(new Field[flexFields.size()]);
	}

	/**
	 * The users of the project, fetched on the first call.
	 */
	public Set<User> getProjectUsers(String projectId) {
		Set<User> users;
		synchronized (this) {
			users = projectUsers.get(projectId);
		}
		if (users == null) {
			try {
				users = SoapClient.getSoapClient(this).getAllUsersForProject(projectId);
			} catch (Exception e) {
				com.galroto.desktop.Activator.handleError(e);
				return new HashSet<User>();
			}
			synchronized (this) {
				projectUsers.put(projectId, users);
			}
		}
		return users;
	}

	/**
	 * The user of the project with the user name, or <code>null</code>.
	 */
	public User getUser(String projectId, String userName) {
		for (User user : getProjectUsers(projectId)) {
			if (user.getUserName().equals(userName)) {
				return user;
			}
		}
		return null;
	}

	/**
	 * The URL of the Gerrit server of a TeamForge site.
	 */
	public static String getGerritUrl(String siteUrl) {
		return siteUrl.endsWith("/") ? siteUrl + "gerrit" : siteUrl + "/gerrit"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Whether the server wants SOAP requests posted to the redirected URL
	 * only.
	 */
	public boolean isRedirectPostOnly() {
		if (redirectPostOnly == null) {
			try {
				redirectPostOnly = Boolean.valueOf(SoapClient.getSoapClient(this).getConnection().getTeamForgeClient()
						.isSoapRedirectPostOnlyMode());
			} catch (Exception e) {
				com.galroto.desktop.Activator.log(e);
				return false;
			}
		}
		return redirectPostOnly.booleanValue();
	}

	// Properties view

	public IPropertyDescriptor[] getPropertyDescriptors() {
		return customDescriptors.toArray(new IPropertyDescriptor[customDescriptors.size()]);
	}

	public Object getPropertyValue(Object propKey) {
		if (P_ID_TIME_ZONE.equals(propKey)) {
			return timeZone == null ? "" : timeZone; //$NON-NLS-1$
		}
		if (P_ID_SVN_URL.equals(propKey)) {
			return svnRepositoryUrl == null ? "" : svnRepositoryUrl; //$NON-NLS-1$
		}
		return super.getPropertyValue(propKey);
	}

	// settings

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isSavePassword() {
		return savePassword;
	}

	public void setSavePassword(boolean savePassword) {
		this.savePassword = savePassword;
	}

	public boolean isUseClientCertificate() {
		return useClientCertificate;
	}

	public void setUseClientCertificate(boolean useClientCertificate) {
		this.useClientCertificate = useClientCertificate;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String getSvnRepositoryUrl() {
		return svnRepositoryUrl;
	}

	public void setSvnRepositoryUrl(String svnRepositoryUrl) {
		this.svnRepositoryUrl = svnRepositoryUrl;
	}

	/**
	 * Which projects are shown: "mine", "all" or "favorite".
	 */
	public String getShowProjects() {
		return showProjects;
	}

	public void setShowProjects(String showProjects) {
		this.showProjects = showProjects;
	}

	public String[] getFavoriteProjects() {
		return favoriteProjects;
	}

	/**
	 * @param favoriteProjects
	 *            the ids of the favorite projects, separated by
	 *            {@link #ID_SEPARATOR}
	 */
	public void setFavoriteProjects(String favoriteProjects) {
		this.favoriteProjects = favoriteProjects == null || favoriteProjects.length() == 0 ? new String[0]
				: favoriteProjects.split(ID_SEPARATOR);
	}

	public boolean isFavoriteToolsOverridden() {
		return favoriteToolsOverridden;
	}

	public void setFavoriteToolsOverridden(boolean favoriteToolsOverridden) {
		this.favoriteToolsOverridden = favoriteToolsOverridden;
	}

	public boolean isShowProjectWideQueries() {
		return showProjectWideQueries;
	}

	public void setShowProjectWideQueries(boolean showProjectWideQueries) {
		this.showProjectWideQueries = showProjectWideQueries;
	}

	public boolean isShowDiscussions() {
		return showDiscussions;
	}

	public void setShowDiscussions(boolean showDiscussions) {
		this.showDiscussions = showDiscussions;
	}

	public boolean isShowDocuments() {
		return showDocuments;
	}

	public void setShowDocuments(boolean showDocuments) {
		this.showDocuments = showDocuments;
	}

	public boolean isShowFileReleases() {
		return showFileReleases;
	}

	public void setShowFileReleases(boolean showFileReleases) {
		this.showFileReleases = showFileReleases;
	}

	public boolean isShowPlanningFolders() {
		return showPlanningFolders;
	}

	public void setShowPlanningFolders(boolean showPlanningFolders) {
		this.showPlanningFolders = showPlanningFolders;
	}

	public boolean isShowTeams() {
		return showTeams;
	}

	public void setShowTeams(boolean showTeams) {
		this.showTeams = showTeams;
	}

	public boolean isShowSourceCode() {
		return showSourceCode;
	}

	public void setShowSourceCode(boolean showSourceCode) {
		this.showSourceCode = showSourceCode;
	}

	public boolean isShowTrackers() {
		return showTrackers;
	}

	public void setShowTrackers(boolean showTrackers) {
		this.showTrackers = showTrackers;
	}

	public boolean isShowIntegratedApps() {
		return showIntegratedApps;
	}

	public void setShowIntegratedApps(boolean showIntegratedApps) {
		this.showIntegratedApps = showIntegratedApps;
	}

	/**
	 * Whether the projects show only the site's favorite tools.
	 */
	public boolean isShowFavoriteToolsOnly() {
		return showFavoriteToolsOnly;
	}

	public void setShowFavoriteToolsOnly(boolean showFavoriteToolsOnly) {
		this.showFavoriteToolsOnly = showFavoriteToolsOnly;
	}

	/**
	 * Project id -> which tools the project shows: "site" (the site's
	 * choice, the default), "teamForge" (all) or "favorite" (its own
	 * favorites).
	 */
	public Map<String, String> getShowProjectTools() {
		return showProjectTools;
	}

	/**
	 * Project id -> the names of the project's favorite tools
	 * ("projectWideQueries", "discussions", "documents", ...).
	 */
	public Map<String, String> getFavoriteProjectTools() {
		return favoriteProjectTools;
	}

	/**
	 * The ids of the projects that have favorite tools of their own.
	 */
	public Set<String> getOverriddenProjects() {
		return overriddenProjects;
	}

	public boolean isSavedSearchesDisabled() {
		return savedSearchesDisabled;
	}

	public void setSavedSearchesDisabled(boolean savedSearchesDisabled) {
		this.savedSearchesDisabled = savedSearchesDisabled;
	}
}
