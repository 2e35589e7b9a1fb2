package com.galroto.ee.webclient;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.Activator;
import com.galroto.ee.DocumentFileSite;
import com.galroto.ee.DocumentFolderSite;
import com.galroto.ee.DocumentVersionSite;
import com.galroto.ee.ForumSite;
import com.galroto.ee.FrsFileSite;
import com.galroto.ee.FrsPackageSite;
import com.galroto.ee.FrsReleaseSite;
import com.galroto.ee.IReplicaRepository;
import com.galroto.ee.IRepositorySiteProvider;
import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.ProjectSitePre80;
import com.galroto.ee.RepositoriesSite;
import com.galroto.ee.RepositorySite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.TaskGroupSite;
import com.galroto.ee.TaskSite;
import com.galroto.ee.TrackerSite;
import com.galroto.ee.core.model.BoardTeam;
import com.galroto.ee.core.model.BoardTeamConfiguration;
import com.galroto.ee.core.model.BoardTeamMember;
import com.galroto.ee.core.model.TeamHighlightingConfiguration;
import com.galroto.ee.kanbanboard.IKanbanBoardConstants;
import com.galroto.ee.kanbanboard.KanbanBoardConfiguration;
import com.galroto.ee.kanbanboard.KanbanBoardConstraint;
import com.galroto.ee.kanbanboard.KanbanBoardState;
import com.galroto.ee.kanbanboard.KanbanBoardStateTracker;
import com.galroto.ee.kanbanboard.KanbanBoardTracker;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.model.ArtifactDependency;
import com.galroto.ee.model.AuditHistory;
import com.galroto.ee.model.Document;
import com.galroto.ee.model.FrsFile;
import com.galroto.ee.model.FrsPackage;
import com.galroto.ee.model.FrsRelease;
import com.galroto.ee.model.ModelConstants;
import com.galroto.ee.model.PlanningFolder;
import com.galroto.ee.model.Query;
import com.galroto.ee.model.Task;
import com.galroto.ee.model.TaskGroup;
import com.galroto.ee.model.TaskQuery;
import com.galroto.ee.planningboard.IPlanningBoardConstants;
import com.galroto.ee.planningboard.PlanningBoardConfiguration;
import com.galroto.ee.planningboard.PlanningBoardProperties;
import com.galroto.ee.planningboard.PlanningBoardTracker;
import com.galroto.ee.planningboard.PlanningBoardUser;
import com.galroto.ee.taskboard.ITaskBoardConstants;
import com.galroto.ee.taskboard.TaskBoardConfiguration;
import com.galroto.ee.taskboard.TaskBoardStoryTemplate;
import com.galroto.ee.taskboard.TaskBoardStoryTracker;
import com.galroto.ee.tracker.core.ClientStatusManager;
import com.galroto.ee.tracker.core.IApplicationFolderConstants.SpecialQueryValues;
import com.galroto.ee.tracker.core.Keystore;
import com.galroto.ee.tracker.core.TrackerSoapClient;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.tracker.core.common.model.FlexField;
import com.galroto.ee.tracker.core.common.model.FlexFieldQueryCriteria;
import com.galroto.ee.tracker.core.common.model.Project;
import com.galroto.ee.tracker.core.common.model.Tag;
import com.galroto.ee.tracker.core.common.model.Tracker;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.teamforge.api.Connection;
import com.galroto.teamforge.api.FieldValues;
import com.galroto.teamforge.api.Filter;
import com.galroto.teamforge.api.PlanningFolderRuleViolationException;
import com.galroto.teamforge.api.discussion.ForumRow;
import com.galroto.teamforge.api.document.DocumentDO;
import com.galroto.teamforge.api.document.DocumentFolderRow;
import com.galroto.teamforge.api.document.DocumentRow;
import com.galroto.teamforge.api.document.OrderedDocumentFolderFieldRow;
import com.galroto.teamforge.api.frs.FrsFileDO;
import com.galroto.teamforge.api.frs.FrsFileRow;
import com.galroto.teamforge.api.frs.PackageDO;
import com.galroto.teamforge.api.frs.PackageRow;
import com.galroto.teamforge.api.frs.ReleaseDO;
import com.galroto.teamforge.api.frs.ReleaseRow;
import com.galroto.teamforge.api.main.AssociationList;
import com.galroto.teamforge.api.main.AuditHistoryRow;
import com.galroto.teamforge.api.main.ProjectList;
import com.galroto.teamforge.api.main.ProjectRow;
import com.galroto.teamforge.api.main.UserDO;
import com.galroto.teamforge.api.main.UserRow;
import com.galroto.teamforge.api.planning.ArtifactsInPlanningFolderRow;
import com.galroto.teamforge.api.planning.PlanningFolderDO;
import com.galroto.teamforge.api.planning.PlanningFolderRow;
import com.galroto.teamforge.api.planning.PlanningStatusValueDO;
import com.galroto.teamforge.api.scm.CommitDO;
import com.galroto.teamforge.api.scm.RepositoryDO;
import com.galroto.teamforge.api.scm.RepositoryRow;
import com.galroto.teamforge.api.tag.TagRow;
import com.galroto.teamforge.api.task.TaskDO;
import com.galroto.teamforge.api.task.TaskGroupDO;
import com.galroto.teamforge.api.task.TaskGroupRow;
import com.galroto.teamforge.api.task.TaskRow;
import com.galroto.teamforge.api.team.TeamRow;
import com.galroto.teamforge.api.tracker.ArtifactDO;
import com.galroto.teamforge.api.tracker.ArtifactDependencyRow;
import com.galroto.teamforge.api.tracker.ArtifactDetailRow;
import com.galroto.teamforge.api.tracker.TrackerDO;
import com.galroto.teamforge.api.tracker.TrackerRow;
import com.galroto.teamforge.api.tracker.TrackerUnit;
import com.galroto.teamforge.api.tracker.TrackerUnitRow;
import com.galroto.teamforge.api.tracker.WorkflowTransitionRow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLConnection;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.RGB;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The client of one TeamForge site for one user: every call the product
 * makes to the server goes through it. One client is kept per site URL and
 * user ({@link #getSoapClient(SourceForgeSite)}); it logs in with the site's
 * account before its first call. The calls it shares with the tracker
 * connector are those of {@link TrackerSoapClient}, which it delegates to.
 * <p>
 * Lists of objects that the Sites view shows come back as sites (projects,
 * trackers, planning folders, task groups, tasks, packages, releases, files,
 * documents, repositories); the boards' configurations are kept as XML in the
 * server's integration data of the project.
 */
public class SoapClient {
	private static final Map<String, SoapClient> clients = new HashMap<String, SoapClient>();

	/** The status class of closed artifacts and planning folders. */
	private static final String STATUS_CLASS_CLOSE = "Close"; //$NON-NLS-1$

	/** The status class of open artifacts. */
	private static final String STATUS_CLASS_OPEN = "Open"; //$NON-NLS-1$

	/** Task statuses from best to worst, for the roll-up of a task group. */
	private static final List<String> TASK_STATUSES = Arrays.asList("Complete", "NotStarted", "OK", "Warning", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"Alert"); //$NON-NLS-1$

	private final String serverUrl;

	private final String userId;

	private final String password;

	private final TrackerSoapClient trackerClient;

	/** Tracker ids and their icons, read once. */
	private final Map<String, String> trackerIcons = new HashMap<String, String>();

	/** Team ids and how the teams are highlighted, as last read or saved. */
	private final Map<String, TeamHighlightingConfiguration> teamHighlightings = new HashMap<String, TeamHighlightingConfiguration>();

	private SoapClient(String url, String userId, String password, Proxy proxy, String httpAuthUser,
			String httpAuthPassword, boolean anonymous, Keystore keystore) {
		this.serverUrl = stripSlash(url);
		this.userId = userId;
		this.password = password;
		this.trackerClient = new TrackerSoapClient(serverUrl, userId, password, proxy, httpAuthUser,
				httpAuthPassword, anonymous, keystore);
	}

	/**
	 * @return the client of the site, logging in with the site's account
	 */
	public static SoapClient getSoapClient(SourceForgeSite site) {
		return getSoapClient(site.getConnectionUrl(), site.getUserId(), site.getPassword(),
				getProxy(site.getConnectionUrl()), null, null, false, site.getKeystore(), site.getTimeout());
	}

	/**
	 * @return the client of the server URL and user; a kept client is given
	 *         again unless its password differs
	 * @param timeout
	 *            the timeout of the site in seconds, -1 for the default (the
	 *            SDK keeps its own)
	 */
	public static synchronized SoapClient getSoapClient(String url, String userId, String password, Proxy proxy,
			String httpAuthUser, String httpAuthPassword, boolean anonymous, Keystore keystore, int timeout) {
		String key = getKey(url, userId);
		SoapClient client = clients.get(key);
		if (client == null || !String.valueOf(client.password).equals(String.valueOf(password))) {
			// new credentials: a log in refused before no longer blocks the URL
			ClientStatusManager.INSTANCE.validate(stripSlash(url));
			client = new SoapClient(url, userId, password, proxy, httpAuthUser, httpAuthPassword, anonymous,
					keystore);
			clients.put(key, client);
		}
		return client;
	}

	/**
	 * Forgets the client of the site, e.g. after its account changed.
	 */
	public static synchronized void removeSoapClient(SourceForgeSite site) {
		clients.remove(getKey(site.getConnectionUrl(), site.getUserId()));
	}

	/**
	 * Forgets all clients, e.g. after the proxy settings changed.
	 */
	public static synchronized void clearClients() {
		clients.clear();
	}

	private static String getKey(String url, String userId) {
		return stripSlash(url) + "|" + userId; //$NON-NLS-1$
	}

	private static String stripSlash(String url) {
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url; //$NON-NLS-1$
	}

	/**
	 * @return the proxy the platform chose for the URL, or null to connect
	 *         directly
	 */
	private static Proxy getProxy(String url) {
		try {
			for (Proxy proxy : ProxySelector.getDefault().select(new URI(url))) {
				if (proxy.type() != Proxy.Type.DIRECT) {
					return proxy;
				}
			}
		} catch (Exception e) {
			// connect directly
		}
		return null;
	}

	// ---- the connection

	/**
	 * @return the URL of the server, without a trailing slash
	 */
	public String getServerUrl() {
		return serverUrl;
	}

	public Connection getConnection() {
		return trackerClient.getConnection();
	}

	public Keystore getKeystore() {
		return trackerClient.getKeystore();
	}

	/**
	 * Logs in if not logged in yet.
	 */
	public void login() throws RemoteException {
		getSessionId();
	}

	/**
	 * @return the id of the session on the server, logging in first if needed
	 */
	public String getSessionId() throws RemoteException {
		return getConnection().getSessionId();
	}

	public boolean supports53() {
		return trackerClient.supports53();
	}

	public boolean supports54() {
		return trackerClient.supports54();
	}

	public boolean supports61() {
		return trackerClient.supports61();
	}

	public boolean supports62() {
		return getConnection().supports62();
	}

	public boolean supports63() {
		return getConnection().supports63();
	}

	public boolean supports64() {
		return getConnection().supports64();
	}

	public boolean supports65() {
		return trackerClient.supports65();
	}

	public boolean supports67() {
		return getConnection().supports67();
	}

	public boolean supports692() {
		return getConnection().supports692();
	}

	public boolean supports80() {
		return getConnection().supports80();
	}

	/**
	 * @return the settings of the server for new documents
	 */
	public ServerConfiguration getServerConfiguration() throws RemoteException {
		String require = getConnection().getTeamForgeClient().getConfigurationValue(
				"requireAssociationOnDocumentCreate"); //$NON-NLS-1$
		String allowedType = getConnection().getTeamForgeClient().getConfigurationValue(
				"allowedAssociationTypeOnDocumentCreate"); //$NON-NLS-1$
		return new ServerConfiguration(Boolean.parseBoolean(require), allowedType);
	}

	// ---- permissions and users

	/**
	 * @return true if the user may do the operation (e.g.
	 *         {@code Project.admin.admin}) on the object of the project
	 */
	public boolean hasPermission(String projectId, String operation, String objectId) throws RemoteException {
		return getConnection().getTeamForgeClient().hasPermission(projectId, operation, objectId);
	}

	/**
	 * @return true if the user may view the application folder of the project
	 *         (false if the server cannot tell)
	 */
	public boolean canViewApplicationFolder(String projectId, ModelConstants.ApplicationFolder folder) {
		String operation = folder == ModelConstants.ApplicationFolder.DOCUMENTS ? "DocumentFolder.view.view" //$NON-NLS-1$
				: "Tracker.view.view"; //$NON-NLS-1$
		try {
			return getConnection().getTeamForgeClient().hasGeneralPermission(projectId, operation, null);
		} catch (RemoteException e) {
			return false;
		}
	}

	public Set<User> getAllUsersForProject(String projectId) throws RemoteException {
		return trackerClient.getAllUsersForProject(projectId);
	}

	public UserDO getUser(String userName) throws RemoteException {
		return getConnection().getTeamForgeClient().getUserData(userName);
	}

	/**
	 * @return the users whose user name, full name or email contains the text
	 */
	public Set<User> findUsers(String query) throws RemoteException {
		Set<User> users = new HashSet<User>();
		for (UserRow row : getConnection().getTeamForgeClient().findUsers(query).getDataRows()) {
			users.add(new User(row.getUserName(), row.getFullName(), row.getEmail()));
		}
		return users;
	}

	/**
	 * Reads the users of the project into it.
	 */
	public void updateRepositoryUsersFor(Project project) throws RemoteException {
		trackerClient.updateRepositoryUsersFor(project);
	}

	// ---- projects

	/**
	 * @param userProjectsOnly
	 *            true for the projects the user is a member of, false for all
	 *            the user can see
	 * @return the projects, as sites without a parent
	 */
	public Set<ProjectSite> getProjects(boolean userProjectsOnly) throws RemoteException {
		ProjectList list = userProjectsOnly ? getConnection().getTeamForgeClient().getUserProjectList()
				: getConnection().getTeamForgeClient().getProjectList();
		boolean supports80 = supports80();
		Set<ProjectSite> projects = new LinkedHashSet<ProjectSite>();
		for (ProjectRow row : list.getDataRows()) {
			Project project = new Project(row.getId(), row.getTitle(), row.getPath(), row.getDescription(),
					row.getDateCreated());
			project.setLocked(row.getLocked());
			ProjectSite site = supports80 ? new ProjectSite(project, null) : new ProjectSitePre80(project, null);
			site.setSiteUrl(serverUrl + "/sf/projects/" + row.getPath()); //$NON-NLS-1$
			projects.add(site);
		}
		return projects;
	}

	// ---- trackers and fields

	/**
	 * @return the trackers of the project, as {@link TrackerSite}s
	 */
	public Set<IGalroToSite> getProjectTrackers(String projectId) throws RemoteException {
		Set<IGalroToSite> trackers = new LinkedHashSet<IGalroToSite>();
		for (TrackerRow row : getConnection().getTrackerClient().getTrackerList(projectId).getDataRows()) {
			TrackerSite site = new TrackerSite(row.getId(), row.getTitle(), serverUrl + "/sf/go/" + row.getId(), //$NON-NLS-1$
					row.getIcon(), row.getTrackerUnitId());
			site.getTracker().setIcon(row.getIcon());
			trackerIcons.put(row.getId(), row.getIcon());
			trackers.add(site);
		}
		return trackers;
	}

	public TrackerDO getTracker(String trackerId) throws RemoteException {
		return getConnection().getTrackerClient().getTrackerData(trackerId);
	}

	/**
	 * @return the icon of the tracker (read once), or null if it cannot be
	 *         read
	 */
	public String getIcon(String trackerId) {
		synchronized (trackerIcons) {
			if (!trackerIcons.containsKey(trackerId) && trackerId != null) {
				try {
					trackerIcons.put(trackerId, getTracker(trackerId).getIcon());
				} catch (RemoteException e) {
					return null;
				}
			}
			return trackerIcons.get(trackerId);
		}
	}

	/**
	 * Reads the fields of the tracker into it.
	 */
	public void updateTrackerFieldData(Tracker tracker) throws RemoteException {
		trackerClient.updateTrackerFieldData(tracker);
	}

	/**
	 * @return the fields of the tracker: its flex fields, its other fields or
	 *         both
	 */
	public Field[] getTrackerFields(String trackerId, boolean includeFlexFields, boolean includeNonFlexFields)
			throws RemoteException {
		TrackerDO trackerDO = getTracker(trackerId);
		Tracker tracker = new Tracker(trackerDO.getId(), trackerDO.getTitle(), trackerDO.getPath(),
				trackerDO.getDescription(), trackerDO.getParentFolderId(), trackerDO.getProjectId(),
				trackerDO.getTrackerUnitId());
		trackerClient.updateTrackerFieldData(tracker);
		List<Field> fields = new ArrayList<Field>();
		for (Field field : tracker.getFields()) {
			boolean flex = field instanceof FlexField;
			if (flex ? includeFlexFields : includeNonFlexFields) {
				fields.add(field);
			}
		}
		return fields.toArray(new Field[fields.size()]);
	}

	public WorkflowTransitionRow[] getWorkflowTransitions(String trackerId) throws RemoteException {
		return getConnection().getTrackerClient().getAllowedWorkflowTransitionList(trackerId).getDataRows();
	}

	/**
	 * @return the units of effort of the project
	 */
	public TrackerUnit[] getUnitsByProject(String projectId) throws RemoteException {
		TrackerUnitRow[] rows = getConnection().getTrackerClient().getUnitsByProject(projectId).getDataRows();
		TrackerUnit[] units = new TrackerUnit[rows.length];
		for (int i = 0; i < rows.length; i++) {
			units[i] = new TrackerUnit();
			units[i].setBaseUnitMultiplier(rows[i].getBaseUnitMultiplier());
			units[i].setConversionUnitId(rows[i].getConversionUnitId());
			units[i].setConversionUnitMultiplier(rows[i].getConversionUnitMultiplier());
			units[i].setDisplayOrder(rows[i].getDisplayOrder());
			units[i].setId(rows[i].getId());
			units[i].setLastEditedDate(rows[i].getLastEditedDate());
			units[i].setName(rows[i].getName());
			units[i].setProjectId(rows[i].getProjectId());
			units[i].setVersion(rows[i].getVersion());
		}
		return units;
	}

	/**
	 * Puts the trackers of a project in the given order.
	 */
	public void reorderTrackers(String[] trackerIds) throws RemoteException {
		getConnection().getTrackerClient().reorderTrackers(trackerIds);
	}

	// ---- artifacts

	public ArtifactDO getArtifact(String artifactId) throws RemoteException {
		return getConnection().getTrackerClient().getArtifactData(artifactId);
	}

	/**
	 * Creates the artifact in its tracker ({@code folderId}).
	 * 
	 * @return the new artifact
	 */
	public ArtifactDO createArtifact(ArtifactDO artifact) throws RemoteException, PlanningFolderRuleViolationException {
		return getConnection().getTrackerClient().createArtifact(artifact.getFolderId(), artifact.getTitle(),
				artifact.getDescription(), artifact.getGroup(), artifact.getCategory(), artifact.getStatus(),
				artifact.getCustomer(), artifact.getPriority(), artifact.getEstimatedEffort(),
				artifact.getRemainingEffort(), artifact.getAutosumming(), artifact.getPoints(),
				artifact.getAutoSummingPoints(), artifact.getAssignedTo(), artifact.getReportedReleaseId(),
				artifact.getPlanningFolderId(), artifact.getTeamId(), artifact.getFlexFields(), null, null, null);
	}

	public void setArtifactData(ArtifactDO artifact) throws RemoteException, PlanningFolderRuleViolationException {
		setArtifactData(artifact, null);
	}

	/**
	 * Saves the changed artifact with a comment (none if null).
	 */
	public void setArtifactData(ArtifactDO artifact, String comment)
			throws RemoteException, PlanningFolderRuleViolationException {
		getConnection().getTrackerClient().setArtifactData(artifact, comment, null, null, null);
	}

	/**
	 * Copies the values of the artifact read from the server into the
	 * artifact of a board.
	 */
	public void setArtifactAttributes(ArtifactDO artifactDO, Artifact artifact) {
		artifact.setTitle(artifactDO.getTitle());
		artifact.setDescription(artifactDO.getDescription());
		artifact.setStatus(artifactDO.getStatus());
		artifact.setStatusClass(artifactDO.getStatusClass());
		artifact.setPriority(artifactDO.getPriority());
		artifact.setCategory(artifactDO.getCategory());
		artifact.setCustomer(artifactDO.getCustomer());
		artifact.setGroup(artifactDO.getGroup());
		artifact.setAssignedTo(artifactDO.getAssignedTo());
		artifact.setEstimatedEffort(artifactDO.getEstimatedEffort());
		artifact.setRemainingEffort(artifactDO.getRemainingEffort());
		artifact.setActualEffort(artifactDO.getActualEffort());
		artifact.setAutosumEfforts(artifactDO.getAutosumming());
		artifact.setPoints(artifactDO.getPoints());
		artifact.setAutosumPoints(artifactDO.getAutoSummingPoints());
		artifact.setPlanningFolderId(artifactDO.getPlanningFolderId());
		artifact.setTeamId(artifactDO.getTeamId());
		artifact.setReportedInReleaseId(artifactDO.getReportedReleaseId());
		artifact.setResolvedInReleaseId(artifactDO.getResolvedReleaseId());
		artifact.setFlexFields(artifactDO.getFlexFields());
		artifact.setLastModified(artifactDO.getLastModifiedDate());
		artifact.setClosed(artifactDO.getCloseDate());
	}

	public void deleteArtifact(String artifactId) throws RemoteException {
		trackerClient.deleteArtifact(artifactId);
	}

	/**
	 * Moves the artifact in the rank order of the planning folder: after one
	 * artifact or before another (either may be null).
	 */
	public void setArtifactRank(String planningFolderId, String artifactId, String afterArtifactId,
			String beforeArtifactId) throws RemoteException {
		getConnection().getPlanningClient().setArtifactRank(planningFolderId, artifactId, afterArtifactId,
				beforeArtifactId);
	}

	/**
	 * @return the artifacts of the project changed after the time (server
	 *         milliseconds, as text)
	 */
	public Collection<Artifact> getArtifactsChangedAfter(String projectId, String time) throws RemoteException {
		Filter[] filters = new Filter[] {
				new Filter("modifiedAfter", Filter.DATE_FORMAT.format(new Date(Long.parseLong(time)))) }; //$NON-NLS-1$
		List<Artifact> artifacts = new ArrayList<Artifact>();
		for (ArtifactDetailRow row : getConnection().getTrackerClient()
				.getArtifactDetailList(projectId, null, filters, null, 0, -1, false, true).getDataRows()) {
			artifacts.add(getArtifact(row));
		}
		return artifacts;
	}

	/**
	 * @return the artifacts of the tracker (or of the project if the tracker
	 *         is null) that match the query
	 */
	public Collection<Artifact> getTrackerArtifacts(String projectId, String trackerId, Query query)
			throws RemoteException {
		List<Filter> filters = new ArrayList<Filter>();
		addFilters(filters, "status", query.getStatus()); //$NON-NLS-1$
		addFilters(filters, "priority", query.getPriority()); //$NON-NLS-1$
		addFilters(filters, "category", query.getCategory()); //$NON-NLS-1$
		addFilters(filters, "customer", query.getCustomer()); //$NON-NLS-1$
		addFilters(filters, "group", query.getGroup()); //$NON-NLS-1$
		addFilters(filters, "assignedTo", query.getAssignedTo()); //$NON-NLS-1$
		addFilters(filters, "submittedBy", query.getSubmittedBy()); //$NON-NLS-1$
		addFilters(filters, "planningFolderId", query.getPlanningFolderId()); //$NON-NLS-1$
		addFilters(filters, "teamId", query.getTeamId()); //$NON-NLS-1$
		addFilters(filters, "reportedInReleaseTitle", query.getReportedInReleaseText()); //$NON-NLS-1$
		addFilters(filters, "resolvedInReleaseTitle", query.getResolvedInReleaseText()); //$NON-NLS-1$
		addDateFilter(filters, "modifiedAfter", query.getModifiedAfter()); //$NON-NLS-1$
		addDateFilter(filters, "modifiedBefore", query.getModifiedBefore()); //$NON-NLS-1$
		addDateFilter(filters, "submittedAfter", query.getSubmittedAfter()); //$NON-NLS-1$
		addDateFilter(filters, "submittedBefore", query.getSubmittedBefore()); //$NON-NLS-1$
		addDaysFilter(filters, "modifiedAfter", query.getMaximumDaysSinceModified()); //$NON-NLS-1$
		addDaysFilter(filters, "submittedAfter", query.getMaximumDaysSinceSubmitted()); //$NON-NLS-1$
		if (query.getFlexFieldCriteria() != null) {
			for (FlexFieldQueryCriteria criteria : query.getFlexFieldCriteria()) {
				addFilters(filters, criteria.getField().getName(), criteria.getQueryValues());
			}
		}
		String containerId = trackerId != null ? trackerId : projectId != null ? projectId : null;
		List<Artifact> artifacts = new ArrayList<Artifact>();
		for (ArtifactDetailRow row : getConnection().getTrackerClient().getArtifactDetailList(containerId, null,
				filters.toArray(new Filter[filters.size()]), null, 0, -1, false, true).getDataRows()) {
			Artifact artifact = getArtifact(row);
			artifact.setIcon(getIcon(row.getFolderId()));
			artifacts.add(artifact);
		}
		return artifacts;
	}

	/**
	 * Adds one filter per value; the special status values become filters
	 * on the status class.
	 */
	private static void addFilters(List<Filter> filters, String name, String values) {
		if (values == null || values.length() == 0) {
			return;
		}
		for (String value : Query.getValues(values)) {
			if ("status".equals(name) && SpecialQueryValues.ALLOPEN.getKeyString().equals(value)) { //$NON-NLS-1$
				filters.add(new Filter("statusClass", STATUS_CLASS_OPEN)); //$NON-NLS-1$
			} else if ("status".equals(name) && SpecialQueryValues.ALLCLOSED.getKeyString().equals(value)) { //$NON-NLS-1$
				filters.add(new Filter("statusClass", STATUS_CLASS_CLOSE)); //$NON-NLS-1$
			} else {
				filters.add(new Filter(name, value));
			}
		}
	}

	/**
	 * @param millis
	 *            the date as milliseconds, as text
	 */
	private static void addDateFilter(List<Filter> filters, String name, String millis) {
		if (millis != null && millis.length() > 0) {
			filters.add(new Filter(name, Filter.DATE_FORMAT.format(new Date(Long.parseLong(millis)))));
		}
	}

	/**
	 * @param days
	 *            the number of days before now, as text
	 */
	private static void addDaysFilter(List<Filter> filters, String name, String days) {
		if (days != null && days.length() > 0) {
			long millis = System.currentTimeMillis() - Long.parseLong(days) * 24L * 3600L * 1000L;
			filters.add(new Filter(name, Filter.DATE_FORMAT.format(new Date(millis))));
		}
	}

	private static Artifact getArtifact(ArtifactDetailRow row) {
		Artifact artifact = new Artifact(row.getId(), row.getTitle(), row.getStatus(), row.getAssignedToUsername());
		artifact.setDescription(row.getDescription());
		artifact.setStatusClass(row.getStatusClass());
		artifact.setGroup(row.getArtifactGroup());
		artifact.setCategory(row.getCategory());
		artifact.setCustomer(row.getCustomer());
		artifact.setPriority(row.getPriority());
		artifact.setEstimatedEffort(row.getEstimatedEffort());
		artifact.setRemainingEffort(row.getRemainingEffort());
		artifact.setActualEffort(row.getActualEffort());
		artifact.setAutosumEfforts(row.getAutosumming());
		artifact.setPoints(row.getPoints());
		artifact.setAutosumPoints(row.getAutoSummingPoints());
		artifact.setAssignedToFullName(row.getAssignedToFullname());
		artifact.setSubmittedBy(row.getSubmittedByUsername());
		artifact.setSubmittedByFullName(row.getSubmittedByFullname());
		artifact.setSubmittedOn(row.getSubmittedDate());
		artifact.setLastModified(row.getLastModifiedDate());
		artifact.setClosed(row.getCloseDate());
		artifact.setFolderId(row.getFolderId());
		artifact.setFolderTitle(row.getFolderTitle());
		artifact.setTrackerId(row.getFolderId());
		artifact.setTrackerTitle(row.getFolderTitle());
		artifact.setProjectId(row.getProjectId());
		artifact.setProjectTitle(row.getProjectTitle());
		artifact.setPlanningFolderId(row.getPlanningFolderId());
		artifact.setTeamId(row.getTeamId());
		artifact.setReportedInReleaseTitle(row.getReportedInReleaseTitle());
		artifact.setResolvedInReleaseTitle(row.getResolvedInReleaseTitle());
		artifact.setFlexFields(row.getFlexFields());
		return artifact;
	}

	private static Artifact getArtifact(ArtifactsInPlanningFolderRow row) {
		Artifact artifact = new Artifact(row.getId(), row.getTitle(), row.getStatus(), row.getAssignedToUsername());
		artifact.setDescription(row.getDescription());
		artifact.setStatusClass(row.getStatusClass());
		artifact.setGroup(row.getArtifactGroup());
		artifact.setCategory(row.getCategory());
		artifact.setCustomer(row.getCustomer());
		artifact.setPriority(row.getPriority());
		artifact.setEstimatedEffort(row.getEstimatedEffort());
		artifact.setRemainingEffort(row.getRemainingEffort());
		artifact.setActualEffort(row.getActualEffort());
		artifact.setAutosumEfforts(row.getAutosumming());
		artifact.setPoints(row.getPoints());
		artifact.setAutosumPoints(row.getAutoSummingPoints());
		artifact.setAssignedToFullName(row.getAssignedToFullname());
		artifact.setSubmittedBy(row.getSubmittedByUsername());
		artifact.setSubmittedByFullName(row.getSubmittedByFullname());
		artifact.setSubmittedOn(row.getSubmittedDate());
		artifact.setLastModified(row.getLastModifiedDate());
		artifact.setClosed(row.getCloseDate());
		artifact.setFolderId(row.getFolderId());
		artifact.setFolderTitle(row.getFolderTitle());
		artifact.setTrackerId(row.getFolderId());
		artifact.setTrackerTitle(row.getFolderTitle());
		artifact.setProjectId(row.getProjectId());
		artifact.setProjectTitle(row.getProjectTitle());
		artifact.setPlanningFolderId(row.getPlanningFolderId());
		artifact.setTeamId(row.getTeamId());
		artifact.setReportedInReleaseTitle(row.getReportedInReleaseTitle());
		artifact.setResolvedInReleaseTitle(row.getResolvedInReleaseTitle());
		return artifact;
	}

	// ---- associations and dependencies

	public AssociationList getAssociationList(String objectId) throws RemoteException {
		return trackerClient.getAssociationList(objectId);
	}

	public void createAssociation(String originId, String targetId, String description) throws RemoteException {
		getConnection().getTeamForgeClient().createAssociation(originId, targetId, description);
	}

	public void deleteAssociation(String originId, String targetId) throws RemoteException {
		getConnection().getTeamForgeClient().deleteAssociation(originId, targetId);
	}

	public void createArtifactDependency(String parentId, String childId, String description)
			throws RemoteException, PlanningFolderRuleViolationException {
		trackerClient.createArtifactDependency(parentId, childId, description);
	}

	public void removeArtifactDependency(String parentId, String childId) throws RemoteException {
		trackerClient.removeArtifactDependency(parentId, childId);
	}

	/**
	 * @return the dependencies on the parents of the artifact
	 */
	public ArtifactDependency[] getParentDependencies(String artifactId) throws RemoteException {
		return getDependencies(getConnection().getTrackerClient().getParentDependencyList(artifactId).getDataRows());
	}

	/**
	 * @return the dependencies on the children of the artifact
	 */
	public ArtifactDependency[] getChildDependencies(String artifactId) throws RemoteException {
		return getDependencies(getConnection().getTrackerClient().getChildDependencyList(artifactId).getDataRows());
	}

	private static ArtifactDependency[] getDependencies(ArtifactDependencyRow[] rows) {
		ArtifactDependency[] dependencies = new ArtifactDependency[rows.length];
		for (int i = 0; i < rows.length; i++) {
			ArtifactDependency dependency = new ArtifactDependency();
			dependency.setOriginId(rows[i].getOriginId());
			dependency.setOriginTitle(rows[i].getOriginTitle());
			dependency.setOriginStatus(rows[i].getOriginStatus());
			dependency.setOriginStatusClass(rows[i].getOriginStatusClass());
			dependency.setTargetId(rows[i].getTargetId());
			dependency.setTargetTitle(rows[i].getTargetTitle());
			dependency.setTargetStatus(rows[i].getTargetStatus());
			dependency.setTargetStatusClass(rows[i].getTargetStatusClass());
			dependency.setDescription(rows[i].getDescription());
			dependency.setHasViewPermission(rows[i].getHasViewPermission());
			dependencies[i] = dependency;
		}
		return dependencies;
	}

	// ---- audit history

	/**
	 * @param includeDerivedChanges
	 *            true to include the changes the server made as a consequence
	 *            (e.g. roll-ups of efforts)
	 * @return the changes of the object, the latest first
	 */
	public List<AuditHistory> getAuditHistory(String objectId, boolean includeDerivedChanges) throws RemoteException {
		List<AuditHistory> history = new ArrayList<AuditHistory>();
		for (AuditHistoryRow row : getConnection().getTeamForgeClient()
				.getAuditHistoryList(objectId, includeDerivedChanges).getDataRows()) {
			AuditHistory change = new AuditHistory(objectId);
			change.setPropertyName(row.getPropertyName());
			change.setOldValue(row.getOldValue());
			change.setNewValue(row.getNewValue());
			change.setDateModified(row.getDateModified());
			change.setModifiedBy(row.getModifiedBy());
			change.setModifierFullName(row.getModifierFullName());
			change.setComment(row.getComment());
			history.add(change);
		}
		return history;
	}

	// ---- planning folders

	/**
	 * @param parentId
	 *            a project or a planning folder
	 * @param recursive
	 *            true for all folders below, false for the direct children
	 * @param includeSummary
	 *            true to read the effort summary of each folder
	 * @return the planning folders, as {@link PlanningFolderSite}s in the
	 *         server's order, each with its parent folder when it is listed
	 */
	public List<IGalroToSite> getPlanningFolders(String parentId, boolean recursive, boolean includeSummary,
			String projectId) throws RemoteException {
		Map<String, String> releaseTitles = null;
		Map<String, String> statusClasses = getStatusClasses(projectId);
		Map<String, PlanningFolder> folders = new HashMap<String, PlanningFolder>();
		List<IGalroToSite> sites = new ArrayList<IGalroToSite>();
		int sequence = 0;
		for (PlanningFolderRow row : getConnection().getPlanningClient().getPlanningFolderList(parentId, recursive)
				.getDataRows()) {
			PlanningFolder folder = new PlanningFolder();
			folder.setId(row.getId());
			folder.setTitle(row.getTitle());
			folder.setDescription(row.getDescription());
			folder.setProjectId(row.getProjectId());
			folder.setParentFolderId(row.getParentFolderId());
			folder.setStartDate(row.getStartDate());
			folder.setEndDate(row.getEndDate());
			folder.setStatus(row.getStatus());
			folder.setStatusClass(row.getStatusClass() != null ? row.getStatusClass() : statusClasses.get(row.getStatus()));
			folder.setReleaseId(row.getReleaseId());
			folder.setCapacity(row.getCapacity());
			folder.setPointsCapacity(row.getPointsCapacity());
			folder.setTrackerUnitId(row.getTrackerUnitId());
			folder.setBurndownViewMode(row.getBurndownViewMode());
			folder.setFolderType(row.getFolderType());
			folder.setSequence(sequence++);
			if (row.getReleaseId() != null) {
				if (releaseTitles == null) {
					releaseTitles = getReleaseTitles(projectId);
				}
				folder.setReleaseTitle(releaseTitles.get(row.getReleaseId()));
			}
			if (includeSummary) {
				folder.setSummary(getConnection().getPlanningClient().getPlanningFolderSummary(row.getId()));
			}
			folders.put(folder.getId(), folder);
			PlanningFolderSite site = new PlanningFolderSite(row.getId(), row.getTitle(),
					serverUrl + "/sf/go/" + row.getId()); //$NON-NLS-1$
			site.setPlanningFolder(folder);
			sites.add(site);
		}
		for (PlanningFolder folder : folders.values()) {
			folder.setParentPlanningFolder(folders.get(folder.getParentFolderId()));
		}
		return sites;
	}

	/**
	 * @return the planning folder, or null if there is none
	 */
	public PlanningFolder getPlanningFolder(String planningFolderId) throws RemoteException {
		PlanningFolderDO folderDO = getConnection().getPlanningClient().getPlanningFolderData(planningFolderId);
		if (folderDO == null) {
			return null;
		}
		PlanningFolder folder = new PlanningFolder();
		folder.setId(folderDO.getId());
		folder.setTitle(folderDO.getTitle());
		folder.setDescription(folderDO.getDescription());
		folder.setProjectId(folderDO.getProjectId());
		folder.setParentFolderId(folderDO.getParentFolderId());
		folder.setStartDate(folderDO.getStartDate());
		folder.setEndDate(folderDO.getEndDate());
		folder.setStatus(folderDO.getStatus());
		folder.setStatusClass(folderDO.getStatusClass() != null ? folderDO.getStatusClass()
				: getStatusClasses(folderDO.getProjectId()).get(folderDO.getStatus()));
		folder.setReleaseId(folderDO.getReleaseId());
		if (folderDO.getReleaseId() != null) {
			folder.setReleaseTitle(getReleaseTitles(folderDO.getProjectId()).get(folderDO.getReleaseId()));
		}
		folder.setCapacity(folderDO.getCapacity());
		folder.setPointsCapacity(folderDO.getPointsCapacity());
		folder.setTrackerUnitId(folderDO.getTrackerUnitId());
		folder.setBurndownViewMode(folderDO.getBurndownViewMode());
		folder.setFolderType(folderDO.getFolderType());
		return folder;
	}

	/**
	 * Creates a planning folder.
	 * 
	 * @param parentId
	 *            a project (for a top-level folder) or a planning folder
	 * @return the id of the new folder
	 */
	public String createPlanningFolder(String parentId, String title, String description, Date startDate,
			Date endDate, String status, int capacity, int pointsCapacity, String releaseId, String trackerUnitId,
			String burndownViewMode, String folderType) throws RemoteException {
		return getConnection().getPlanningClient().createPlanningFolder(parentId, title, description, startDate,
				endDate, status, capacity, pointsCapacity, releaseId, trackerUnitId, burndownViewMode, folderType)
				.getId();
	}

	/**
	 * Saves the changed values of the planning folder.
	 */
	public void updatePlanningFolder(PlanningFolder planningFolder) throws RemoteException {
		PlanningFolderDO folderDO = getConnection().getPlanningClient()
				.getPlanningFolderData(planningFolder.getId());
		folderDO.setTitle(planningFolder.getTitle());
		folderDO.setDescription(planningFolder.getDescription());
		folderDO.setStartDate(planningFolder.getStartDate());
		folderDO.setEndDate(planningFolder.getEndDate());
		folderDO.setStatus(planningFolder.getStatus());
		folderDO.setReleaseId(planningFolder.getReleaseId());
		folderDO.setCapacity(planningFolder.getCapacity());
		folderDO.setPointsCapacity(planningFolder.getPointsCapacity());
		folderDO.setTrackerUnitId(planningFolder.getTrackerUnitId());
		folderDO.setBurndownViewMode(planningFolder.getBurndownViewMode());
		folderDO.setFolderType(planningFolder.getFolderType());
		getConnection().getPlanningClient().setPlanningFolderData(folderDO);
	}

	public void deletePlanningFolder(String planningFolderId) throws RemoteException {
		getConnection().getPlanningClient().deletePlanningFolder(planningFolderId);
	}

	/**
	 * Moves the planning folder into another one, or to the top level of the
	 * project when the new parent is the project.
	 */
	public void movePlanningFolder(String planningFolderId, String newParentId)
			throws RemoteException, PlanningFolderRuleViolationException {
		getConnection().getPlanningClient().movePlanningFolder(planningFolderId, newParentId);
	}

	/**
	 * Puts the child folders of a project or planning folder in the given
	 * order.
	 */
	public void reorderPlanningFolders(String parentId, String[] planningFolderIds) throws RemoteException {
		getConnection().getPlanningClient().reorderPlanningFolders(parentId, planningFolderIds);
	}

	/**
	 * @return true if the folder is the other folder or one of its sub
	 *         folders
	 */
	public boolean isSubPlanningFolder(String planningFolderId, String otherFolderId) throws RemoteException {
		String id = otherFolderId;
		while (id != null && id.startsWith("plan")) { //$NON-NLS-1$
			if (id.equals(planningFolderId)) {
				return true;
			}
			id = getConnection().getPlanningClient().getPlanningFolderData(id).getParentFolderId();
		}
		return false;
	}

	public PlanningStatusValueDO[] getPlanningStatusValues(String projectId) throws RemoteException {
		return trackerClient.getPlanningStatusValues(projectId);
	}

	/**
	 * @return the artifacts of the planning folder (and of its sub folders
	 *         if recursive)
	 */
	public Collection<Artifact> getPlanningFolderArtifacts(String planningFolderId, boolean recursive)
			throws RemoteException {
		List<Artifact> artifacts = new ArrayList<Artifact>();
		for (ArtifactsInPlanningFolderRow row : getConnection().getPlanningClient()
				.getArtifactListInPlanningFolder(planningFolderId, null, recursive).getDataRows()) {
			Artifact artifact = getArtifact(row);
			artifact.setIcon(getIcon(row.getFolderId()));
			ArtifactDependency[] parents = getParentDependencies(row.getId());
			if (parents.length > 0) {
				artifact.setParentId(parents[0].getOriginId());
			}
			artifacts.add(artifact);
		}
		return artifacts;
	}

	/**
	 * @return the planning status values and their classes
	 */
	private Map<String, String> getStatusClasses(String projectId) throws RemoteException {
		Map<String, String> classes = new HashMap<String, String>();
		if (projectId != null) {
			for (PlanningStatusValueDO value : getPlanningStatusValues(projectId)) {
				classes.put(value.getValue(), value.getValueClass());
			}
		}
		return classes;
	}

	/**
	 * @return the ids and titles of the releases of the project
	 */
	private Map<String, String> getReleaseTitles(String projectId) throws RemoteException {
		Map<String, String> titles = new HashMap<String, String>();
		for (PackageRow packageRow : getConnection().getFrsClient().getPackageList(projectId).getDataRows()) {
			for (ReleaseRow row : getConnection().getFrsClient().getReleaseList(packageRow.getId()).getDataRows()) {
				titles.put(row.getId(), row.getTitle());
			}
		}
		return titles;
	}

	// ---- teams

	/**
	 * @param topLevelOnly
	 *            true for the teams without a parent team only
	 * @return the teams of the project with their members, each linked to its
	 *         parent team
	 */
	public List<BoardTeam> getTeams(String projectId, boolean topLevelOnly) throws RemoteException {
		Map<String, BoardTeam> teams = new HashMap<String, BoardTeam>();
		List<BoardTeam> result = new ArrayList<BoardTeam>();
		for (TeamRow row : getConnection().getTeamClient().getTeamListForProject(projectId).getDataRows()) {
			if (topLevelOnly && row.getParentTeamId() != null) {
				continue;
			}
			BoardTeam team = new BoardTeam(row.getTitle());
			team.setId(row.getId());
			team.setParentId(row.getParentTeamId());
			for (UserRow user : getConnection().getTeamClient().getTeamMemberList(row.getId()).getDataRows()) {
				team.addTeamMember(new BoardTeamMember(user.getUserName(), user.getFullName(), false));
			}
			teams.put(team.getId(), team);
			result.add(team);
		}
		for (BoardTeam team : result) {
			team.setParent(teams.get(team.getParentId()));
		}
		return result;
	}

	public BoardTeamConfiguration getBoardTeamConfiguration(String projectId) {
		return trackerClient.getBoardTeamConfiguration(projectId);
	}

	/**
	 * Saves the team configuration of a project (servers before 6.5, which
	 * have no teams of their own).
	 */
	public void setBoardTeamConfiguration(BoardTeamConfiguration configuration) throws RemoteException {
		putData(BoardTeamConfiguration.INTEGRATION_DATA_NAMESPACE, configuration.getProjectId(),
				BoardTeamConfiguration.INTEGRATION_DATA_KEY_CONFIGURATION, configuration::toXml);
	}

	/**
	 * Replaces the team of the same id (or name) in the team configuration of
	 * the project, adding it if it is new, and saves the configuration.
	 */
	public void updateBoardTeamConfigurationTeam(String projectId, BoardTeam team) throws RemoteException {
		BoardTeamConfiguration configuration = getBoardTeamConfiguration(projectId);
		if (configuration == null) {
			configuration = new BoardTeamConfiguration(projectId);
		}
		for (BoardTeam existing : new ArrayList<BoardTeam>(configuration.getTeams())) {
			if (existing == team || (team.getId() != null && team.getId().equals(existing.getId()))) {
				configuration.removeTeam(existing);
			}
		}
		configuration.addTeam(team);
		setBoardTeamConfiguration(configuration);
	}

	/**
	 * @return how the team and its members are highlighted on the boards, as
	 *         read before
	 */
	public TeamHighlightingConfiguration getTeamHighlightingConfiguration(String teamId) throws RemoteException {
		return getTeamHighlightingConfiguration(teamId, false);
	}

	/**
	 * @param refresh
	 *            true to read it from the server again
	 * @return how the team and its members are highlighted on the boards
	 */
	public TeamHighlightingConfiguration getTeamHighlightingConfiguration(String teamId, boolean refresh)
			throws RemoteException {
		synchronized (teamHighlightings) {
			if (!refresh && teamHighlightings.containsKey(teamId)) {
				return teamHighlightings.get(teamId);
			}
		}
		TeamHighlightingConfiguration configuration = new TeamHighlightingConfiguration(teamId);
		Map<String, Element> savedUsers = new HashMap<String, Element>();
		String xml = getData(TeamHighlightingConfiguration.INTEGRATION_DATA_NAMESPACE, teamId,
				TeamHighlightingConfiguration.INTEGRATION_DATA_KEY_CONFIGURATION);
		if (xml != null) {
			Element team = parse(xml);
			configuration.setHighlight(Boolean.parseBoolean(team.getAttribute(TeamHighlightingConfiguration.HIGHLIGHT)));
			configuration.setHighlightColor(getColor(team));
			for (Element user : getChildren(team, TeamHighlightingConfiguration.USER)) {
				savedUsers.put(user.getAttribute(TeamHighlightingConfiguration.ID), user);
			}
		}
		// the team's members, as getTeams lists them, highlighted as saved
		for (UserRow row : getConnection().getTeamClient().getTeamMemberList(teamId).getDataRows()) {
			Element user = savedUsers.get(row.getUserName());
			BoardTeamMember member = new BoardTeamMember(row.getUserName(), row.getFullName(),
					user != null && Boolean.parseBoolean(user.getAttribute(TeamHighlightingConfiguration.HIGHLIGHT)));
			member.setHighlightColor(user == null ? null : getColor(user));
			configuration.addTeamMember(member);
		}
		synchronized (teamHighlightings) {
			teamHighlightings.put(teamId, configuration);
		}
		return configuration;
	}

	public void setTeamHighlightingConfiguration(TeamHighlightingConfiguration configuration)
			throws RemoteException {
		putData(TeamHighlightingConfiguration.INTEGRATION_DATA_NAMESPACE, configuration.getTeamId(),
				TeamHighlightingConfiguration.INTEGRATION_DATA_KEY_CONFIGURATION, configuration::toXml);
		synchronized (teamHighlightings) {
			teamHighlightings.put(configuration.getTeamId(), configuration);
		}
	}

	/**
	 * @return the color of the element's {@code HighlightColor} child, or
	 *         null
	 */
	private static RGB getColor(Element element) {
		for (Element color : getChildren(element, TeamHighlightingConfiguration.HIGHLIGHT_COLOR)) {
			return new RGB(Integer.parseInt(color.getAttribute(TeamHighlightingConfiguration.RED)),
					Integer.parseInt(color.getAttribute(TeamHighlightingConfiguration.GREEN)),
					Integer.parseInt(color.getAttribute(TeamHighlightingConfiguration.BLUE)));
		}
		return null;
	}

	// ---- task groups and tasks

	/**
	 * @param parentId
	 *            the project or the task group whose task groups are listed
	 * @return the task groups, as {@link TaskGroupSite}s
	 */
	public Set<IGalroToSite> getTaskGroups(String projectId, String parentId) throws RemoteException {
		Set<IGalroToSite> sites = new LinkedHashSet<IGalroToSite>();
		for (TaskGroupRow row : getConnection().getTaskClient().getTaskGroupList(parentId).getDataRows()) {
			TaskGroup taskGroup = new TaskGroup(row.getId(), row.getTitle(), row.getPath(), row.getDescription(),
					row.getParentFolderId(), projectId);
			int worst = 0;
			for (TaskRow task : getConnection().getTaskClient().getTaskList(row.getId(), null).getDataRows()) {
				worst = Math.max(worst, TASK_STATUSES.indexOf(task.getStatus()));
				if (task.getEndDate() != null && task.getEndDate().before(new Date())
						&& !Task.STATUS_COMPLETE.equals(task.getStatus())) {
					taskGroup.setOverDueTasks(true);
				}
			}
			taskGroup.setStatusRollup(TASK_STATUSES.get(worst));
			TaskGroupSite site = new TaskGroupSite(row.getId(), row.getTitle(), serverUrl + "/sf/go/" + row.getId()); //$NON-NLS-1$
			site.setTaskGroup(taskGroup);
			sites.add(site);
		}
		return sites;
	}

	/**
	 * @return the task groups and (if asked) tasks of the task group, as
	 *         sites
	 */
	public Set<IGalroToSite> getTaskGroupChildren(String projectId, String taskGroupId, boolean includeTaskGroups,
			boolean includeTasks) throws RemoteException {
		Set<IGalroToSite> sites = new LinkedHashSet<IGalroToSite>();
		if (includeTaskGroups) {
			sites.addAll(getTaskGroups(projectId, taskGroupId));
		}
		if (includeTasks) {
			sites.addAll(getTasks(projectId, taskGroupId, null));
		}
		return sites;
	}

	/**
	 * @param taskGroupId
	 *            the task group, or null for all task groups of the project
	 * @param query
	 *            the criteria, or null for all tasks
	 * @return the tasks, as {@link TaskSite}s
	 */
	public Collection<IGalroToSite> getTasks(String projectId, String taskGroupId, TaskQuery query)
			throws RemoteException {
		List<Filter> filters = new ArrayList<Filter>();
		if (query != null) {
			addFilters(filters, "priority", query.getPriority()); //$NON-NLS-1$
			addFilters(filters, "assignedTo", query.getAssignedTo()); //$NON-NLS-1$
			addFilters(filters, "createdBy", query.getSubmittedBy()); //$NON-NLS-1$
			if (query.getStatus() != null && !query.getStatus().isEmpty()) {
				for (String status : Query.getValues(query.getStatus())) {
					if (SpecialQueryValues.ALLOPEN.getKeyString().equals(status)) {
						for (String open : TASK_STATUSES.subList(1, TASK_STATUSES.size())) {
							filters.add(new Filter("status", open)); //$NON-NLS-1$
						}
					} else if (SpecialQueryValues.ALLCLOSED.getKeyString().equals(status)) {
						filters.add(new Filter("status", Task.STATUS_COMPLETE)); //$NON-NLS-1$
					} else {
						filters.add(new Filter("status", status)); //$NON-NLS-1$
					}
				}
			}
		}
		List<String> taskGroupIds = new ArrayList<String>();
		if (taskGroupId != null) {
			taskGroupIds.add(taskGroupId);
		} else if (projectId != null) {
			addTaskGroupIds(projectId, taskGroupIds);
		} else {
			for (ProjectSite project : getProjects(true)) {
				addTaskGroupIds(project.getProjectId(), taskGroupIds);
			}
		}
		List<IGalroToSite> sites = new ArrayList<IGalroToSite>();
		for (String groupId : taskGroupIds) {
			for (TaskRow row : getConnection().getTaskClient()
					.getTaskList(groupId, filters.toArray(new Filter[filters.size()])).getDataRows()) {
				TaskSite site = new TaskSite(row.getId(), row.getTitle(), serverUrl);
				site.setSiteUrl(serverUrl + "/sf/go/" + row.getId()); //$NON-NLS-1$
				site.setTask(getTask(row));
				sites.add(site);
			}
		}
		return sites;
	}

	private void addTaskGroupIds(String parentId, List<String> taskGroupIds) throws RemoteException {
		for (TaskGroupRow row : getConnection().getTaskClient().getTaskGroupList(parentId).getDataRows()) {
			taskGroupIds.add(row.getId());
			addTaskGroupIds(row.getId(), taskGroupIds);
		}
	}

	private static Task getTask(TaskRow row) {
		Task task = new Task();
		task.setId(row.getId());
		task.setTitle(row.getTitle());
		task.setDescription(row.getDescription());
		task.setPriority(row.getPriority());
		task.setStatus(row.getStatus());
		task.setAssignedToFullName(row.getAssignedToFullName());
		task.setCreatedByFullName(row.getCreatedByFullName());
		task.setStartDate(row.getStartDate());
		task.setEndDate(row.getEndDate());
		task.setEstimatedHours(row.getEstimatedHours());
		task.setRequiredHours(row.getRequiredHours());
		task.setIncludeWeekends(row.getIncludeWeekends());
		task.setAccomplished(row.getAccomplished());
		task.setPlanned(row.getPlanned());
		task.setIssues(row.getIssues());
		task.setFolderTitle(row.getFolderTitle());
		task.setProjectTitle(row.getProjectTitle());
		return task;
	}

	public TaskDO getTask(String taskId) throws RemoteException {
		return getConnection().getTaskClient().getTaskData(taskId);
	}

	/**
	 * @return the tasks that come before the task
	 */
	public Task[] getParentTaskDependencies(String taskId) throws RemoteException {
		return getTasks(getConnection().getTaskClient().getPredecessorTaskList(taskId).getDataRows());
	}

	/**
	 * @return the tasks that follow the task
	 */
	public Task[] getChildTaskDependencies(String taskId) throws RemoteException {
		return getTasks(getConnection().getTaskClient().getSuccessorTaskList(taskId).getDataRows());
	}

	public void deleteTask(String taskId) throws RemoteException {
		getConnection().getTaskClient().deleteTask(taskId);
	}

	/**
	 * Deletes the task group with its tasks and task groups.
	 */
	public void deleteTaskGroup(String taskGroupId) throws RemoteException {
		getConnection().getTaskClient().deleteTaskGroup(taskGroupId);
	}

	/**
	 * Makes the successor task depend on the predecessor.
	 */
	public void createTaskDependency(String predecessorId, String successorId) throws RemoteException {
		getConnection().getTaskClient().createTaskDependency(predecessorId, successorId);
	}

	private static Task[] getTasks(TaskRow[] rows) {
		Task[] tasks = new Task[rows.length];
		for (int i = 0; i < rows.length; i++) {
			tasks[i] = getTask(rows[i]);
		}
		return tasks;
	}

	/**
	 * Creates a task group in a project or task group.
	 * 
	 * @return the id of the new task group
	 */
	public String createTaskGroup(String parentId, String title, String description) throws RemoteException {
		return getConnection().getTaskClient().createTaskGroup(parentId, title, description).getId();
	}

	public void renameTaskGroup(String taskGroupId, String title) throws RemoteException {
		TaskGroupDO taskGroup = getConnection().getTaskClient().getTaskGroupData(taskGroupId);
		taskGroup.setTitle(title);
		getConnection().getTaskClient().setTaskGroupData(taskGroup);
	}

	// ---- file releases

	/**
	 * @return the packages of the project, as {@link FrsPackageSite}s
	 */
	public Set<IGalroToSite> getProjectFileReleasePackages(String projectId) throws RemoteException {
		Set<IGalroToSite> sites = new LinkedHashSet<IGalroToSite>();
		for (PackageRow row : getConnection().getFrsClient().getPackageList(projectId).getDataRows()) {
			sites.add(getFrsPackage(row.getId()));
		}
		return sites;
	}

	/**
	 * @return the package, as a site
	 */
	public FrsPackageSite getFrsPackage(String packageId) throws RemoteException {
		PackageDO packageDO = getConnection().getFrsClient().getPackageData(packageId);
		FrsPackage frsPackage = new FrsPackage();
		frsPackage.setId(packageDO.getId());
		frsPackage.setTitle(packageDO.getTitle());
		frsPackage.setDescription(packageDO.getDescription());
		frsPackage.setPath(packageDO.getPath());
		frsPackage.setParentFolderId(packageDO.getParentFolderId());
		frsPackage.setProjectId(packageDO.getProjectId());
		frsPackage.setStatus(packageDO.getStatus());
		FrsPackageSite site = new FrsPackageSite(packageDO.getId(), packageDO.getTitle(),
				serverUrl + "/sf/frs/do/listReleases/" + packageDO.getPath()); //$NON-NLS-1$
		site.setFrsPackage(frsPackage);
		return site;
	}

	public void updateFrsPackage(FrsPackage frsPackage) throws RemoteException {
		PackageDO packageDO = getConnection().getFrsClient().getPackageData(frsPackage.getId());
		packageDO.setTitle(frsPackage.getTitle());
		packageDO.setDescription(frsPackage.getDescription());
		packageDO.setStatus(frsPackage.getStatus());
		getConnection().getFrsClient().setPackageData(packageDO);
	}

	public void deleteFrsPackage(String packageId) throws RemoteException {
		getConnection().getFrsClient().deletePackage(packageId);
	}

	/**
	 * @return the releases of the package, as {@link FrsReleaseSite}s
	 */
	public Set<IGalroToSite> getFrsPackageReleases(String projectId, String packageId) throws RemoteException {
		Set<IGalroToSite> sites = new LinkedHashSet<IGalroToSite>();
		for (ReleaseRow row : getConnection().getFrsClient().getReleaseList(packageId).getDataRows()) {
			ReleaseDO releaseDO = getConnection().getFrsClient().getReleaseData(row.getId());
			FrsRelease release = new FrsRelease();
			release.setId(releaseDO.getId());
			release.setTitle(releaseDO.getTitle());
			release.setDescription(releaseDO.getDescription());
			release.setPath(releaseDO.getPath());
			release.setParentFolderId(releaseDO.getParentFolderId());
			release.setProjectId(releaseDO.getProjectId() != null ? releaseDO.getProjectId() : projectId);
			release.setStatus(releaseDO.getStatus());
			release.setMaturity(releaseDO.getMaturity());
			release.setCreatedOn(releaseDO.getCreatedDate());
			FrsReleaseSite site = new FrsReleaseSite(row.getId(), row.getTitle(),
					serverUrl + "/sf/frs/do/viewRelease/" + row.getPath()); //$NON-NLS-1$
			site.setFrsRelease(release);
			sites.add(site);
		}
		return sites;
	}

	public void updateFrsRelease(FrsRelease release) throws RemoteException {
		ReleaseDO releaseDO = getConnection().getFrsClient().getReleaseData(release.getId());
		releaseDO.setTitle(release.getTitle());
		releaseDO.setDescription(release.getDescription());
		releaseDO.setStatus(release.getStatus());
		releaseDO.setMaturity(release.getMaturity());
		getConnection().getFrsClient().setReleaseData(releaseDO);
	}

	public void deleteFrsRelease(String releaseId) throws RemoteException {
		getConnection().getFrsClient().deleteRelease(releaseId);
	}

	/**
	 * @return the files of the release, as {@link FrsFileSite}s
	 */
	public Set<IGalroToSite> getFrsReleaseFiles(String releaseId) throws RemoteException {
		Set<IGalroToSite> sites = new LinkedHashSet<IGalroToSite>();
		for (FrsFileRow row : getConnection().getFrsClient().getFrsFileList(releaseId).getDataRows()) {
			FrsFile file = new FrsFile();
			file.setId(row.getId());
			file.setTitle(row.getTitle());
			file.setDescription(row.getDescription());
			file.setFileName(row.getFilename());
			file.setContentId(row.getContentId());
			file.setFileSize(row.getSize());
			file.setMimeType(row.getMimeType());
			file.setDateCreated(row.getDateCreated());
			file.setPackageId(row.getPackageId());
			file.setPackageTitle(row.getPackageTitle());
			file.setReleaseId(row.getReleaseId());
			file.setReleaseTitle(row.getReleaseTitle());
			file.setProjectId(row.getProjectId());
			file.setProjectTitle(row.getProjectTitle());
			file.setProjectPath(row.getProjectPath());
			file.setFolderPath(row.getFolderPath());
			FrsFileSite site = new FrsFileSite(row.getId(), row.getTitle(), serverUrl + "/sf/go/" + row.getId()); //$NON-NLS-1$
			site.setFrsFile(file);
			sites.add(site);
		}
		return sites;
	}

	public FrsFileDO getFrsFile(String frsFileId) throws RemoteException {
		return getConnection().getFrsClient().getFrsFileData(frsFileId);
	}

	/**
	 * Replaces the content of the file of the release by the local file.
	 */
	public void updateFrsFile(String releaseId, String frsFileId, String fileName, File file,
			IProgressMonitor monitor) throws IOException {
		String fileId = uploadFile(new FileInputStream(file), file.length(), monitor);
		getConnection().getFrsClient().setFrsFileContent(frsFileId, fileName,
				URLConnection.guessContentTypeFromName(fileName), fileId);
	}

	/**
	 * Adds the local file to the release under the file name.
	 */
	public void createFrsFile(String releaseId, String fileName, File file, IProgressMonitor monitor)
			throws IOException {
		String fileId = uploadFile(new FileInputStream(file), file.length(), monitor);
		getConnection().getFrsClient().createFrsFile(releaseId, fileName,
				URLConnection.guessContentTypeFromName(fileName), fileId);
	}

	public void deleteFrsFile(String frsFileId) throws RemoteException {
		getConnection().getFrsClient().deleteFrsFile(frsFileId);
	}

	/**
	 * Saves the content of the file of a release in the local file.
	 */
	public void downloadFrsFile(String frsFileId, File file, IProgressMonitor monitor) throws IOException {
		write(getConnection().getFrsClient().getFrsFileContent(frsFileId), file, monitor);
	}

	// ---- documents

	/**
	 * @return the id of the root document folder of the project
	 */
	public String getProjectRootFolderId(String projectId) throws RemoteException {
		return getConnection().getDocumentClient().getRootFolder(projectId).getId();
	}

	/**
	 * @return the folders and then the documents of the folder, as
	 *         {@link DocumentFolderSite}s and {@link DocumentFileSite}s
	 */
	public List<IGalroToSite> getDocumentFolderItems(String folderId) throws RemoteException {
		List<IGalroToSite> sites = new ArrayList<IGalroToSite>();
		for (DocumentFolderRow row : getConnection().getDocumentClient().getDocumentFolderList(folderId)
				.getDataRows()) {
			sites.add(new DocumentFolderSite(row.getId(), row.getTitle(), serverUrl + "/sf/go/" + row.getId())); //$NON-NLS-1$
		}
		for (DocumentRow row : getConnection().getDocumentClient().getDocumentList(folderId).getDataRows()) {
			DocumentFileSite site = new DocumentFileSite(row.getId(), row.getTitle(),
					serverUrl + "/sf/go/" + row.getId()); //$NON-NLS-1$
			site.setDocument(getDocument(row));
			sites.add(site);
		}
		return sites;
	}

	/**
	 * @return the versions of the document, as {@link DocumentVersionSite}s
	 */
	public List<IGalroToSite> getDocumentVersions(String documentId) throws RemoteException {
		List<IGalroToSite> sites = new ArrayList<IGalroToSite>();
		for (DocumentRow row : getConnection().getDocumentClient().getDocumentVersionList(documentId)
				.getDataRows()) {
			DocumentVersionSite site = new DocumentVersionSite(row.getId(), row.getTitle(),
					serverUrl + "/sf/go/" + row.getId() + "?version=" + row.getVersion()); //$NON-NLS-1$ //$NON-NLS-2$
			site.setDocument(getDocument(row));
			sites.add(site);
		}
		return sites;
	}

	private static Document getDocument(DocumentRow row) {
		Document document = new Document(row.getId(), row.getTitle());
		document.setDescription(row.getDescription());
		document.setStatus(row.getStatus());
		document.setFilename(row.getFileName());
		document.setMimeType(row.getMimeType());
		document.setSize(row.getFileSize());
		document.setCurrentVersion(row.getActiveVersion());
		document.setVersion(row.getVersion());
		document.setComment(row.getVersionComment());
		document.setCreatedBy(row.getCreatedBy());
		document.setDateCreated(row.getCreatedDate());
		document.setLastEditedBy(row.getLastModifiedBy());
		document.setDateLastEdited(row.getLastModifiedDate());
		document.setLockedBy(row.getLockedBy());
		document.setLocked(row.getLockedBy() != null);
		document.setAllowForceUnlock(false);
		document.setDownloadRestricted(false);
		document.setFolderId(row.getFolderId());
		document.setFilePath(row.getUrl());
		return document;
	}

	/**
	 * @return the id of the new folder
	 */
	public String createDocumentFolder(String parentId, String title, String description) throws RemoteException {
		return getConnection().getDocumentClient().createDocumentFolder(parentId, title, description).getId();
	}

	public void deleteDocumentFolder(String folderId) throws RemoteException {
		getConnection().getDocumentClient().deleteDocumentFolder(folderId);
	}

	public void moveDocumentFolder(String folderId, String newParentId) throws RemoteException {
		getConnection().getDocumentClient().moveDocumentFolder(folderId, newParentId);
	}

	/**
	 * @return true if the folder is the other folder or one of its sub
	 *         folders
	 */
	public boolean isSubDocumentFolder(String folderId, String otherFolderId) throws RemoteException {
		String id = otherFolderId;
		while (id != null && id.startsWith("docf")) { //$NON-NLS-1$
			if (id.equals(folderId)) {
				return true;
			}
			id = getConnection().getDocumentClient().getDocumentFolderData(id).getParentFolderId();
		}
		return false;
	}

	/**
	 * Creates a document from a local file.
	 * 
	 * @return the id of the new document
	 */
	public String createDocument(String folderId, String title, String description, String versionComment,
			String status, boolean lock, File file, IProgressMonitor monitor) throws IOException {
		return createDocumentWithAssociation(folderId, title, description, versionComment, status, lock, false,
				false, file, null, null, null, monitor);
	}

	/**
	 * Creates a document from a local file, associated with an object when
	 * an id is given.
	 * 
	 * @return the id of the new document
	 */
	public String createDocumentWithAssociation(String folderId, String title, String description,
			String versionComment, String status, boolean lock, boolean allowForceUnlock, boolean downloadRestricted,
			File file, String associationId, String associationDescription, FieldValues flexFields,
			IProgressMonitor monitor) throws IOException {
		String fileId = uploadFile(new FileInputStream(file), file.length(), monitor);
		DocumentDO document = getConnection().getDocumentClient().createDocument(folderId, title, description,
				versionComment, status, lock, file.getName(), URLConnection.guessContentTypeFromName(file.getName()),
				fileId, null, flexFields, associationId, associationDescription);
		return document.getId();
	}

	/**
	 * Creates a document that is a link, associated with an object when an id
	 * is given.
	 * 
	 * @return the id of the new document
	 */
	public String createDocumentWithUrlWithAssociation(String folderId, String title, String description,
			String versionComment, String status, boolean lock, String url, String associationId,
			String associationDescription, FieldValues flexFields) throws RemoteException {
		DocumentDO document = getConnection().getDocumentClient().createDocument(folderId, title, description,
				versionComment, status, lock, null, null, null, url, flexFields, associationId, associationDescription);
		return document.getId();
	}

	/**
	 * Saves the changed document; a new file or URL makes a new version.
	 * 
	 * @param url
	 *            the new link, or null
	 * @param file
	 *            the new content, or null
	 */
	public void updateDocument(Document document, boolean lock, String url, File file, String associationId,
			String associationDescription, IProgressMonitor monitor) throws IOException {
		DocumentDO documentDO = getConnection().getDocumentClient().getDocumentData(document.getId(), 0);
		documentDO.setTitle(document.getName());
		documentDO.setDescription(document.getDescription());
		documentDO.setStatus(document.getStatus());
		documentDO.setFlexFields(document.getFlexFields());
		documentDO.setLocked(lock);
		String fileId = null;
		String fileName = null;
		if (file != null) {
			fileId = uploadFile(new FileInputStream(file), file.length(), monitor);
			fileName = file.getName();
		}
		getConnection().getDocumentClient().setDocumentData(documentDO, document.getComment(), fileName,
				fileName == null ? null : URLConnection.guessContentTypeFromName(fileName), fileId, url);
		if (associationId != null && associationId.length() > 0) {
			createAssociation(document.getId(), associationId, associationDescription);
		}
	}

	public void deleteDocument(String documentId) throws RemoteException {
		getConnection().getDocumentClient().deleteDocument(documentId);
	}

	public void moveDocument(String documentId, String folderId) throws RemoteException {
		getConnection().getDocumentClient().moveDocument(documentId, folderId);
	}

	/**
	 * Makes the version the one shown by default.
	 */
	public void setDocumentActiveVersion(String documentId, int version) throws RemoteException {
		getConnection().getDocumentClient().setActiveVersion(documentId, version);
	}

	/**
	 * Saves a version of the document in the local file.
	 * 
	 * @param version
	 *            the version, 0 for the active one
	 */
	public void downloadDocument(String documentId, File file, int version, IProgressMonitor monitor)
			throws IOException {
		write(getConnection().getDocumentClient().getDocumentFileContent(documentId, version), file, monitor);
	}

	/**
	 * Saves the documents of the folder and its sub folders under the local
	 * folder.
	 */
	public void downloadFolder(String folderId, File folder, IProgressMonitor monitor) throws IOException {
		folder.mkdirs();
		for (DocumentFolderRow row : getConnection().getDocumentClient().getDocumentFolderList(folderId)
				.getDataRows()) {
			downloadFolder(row.getId(), new File(folder, row.getTitle()), monitor);
		}
		for (DocumentRow row : getConnection().getDocumentClient().getDocumentList(folderId).getDataRows()) {
			if (monitor != null && monitor.isCanceled()) {
				return;
			}
			if (row.getFileName() != null) {
				downloadDocument(row.getId(), new File(folder, row.getFileName()), 0, monitor);
			}
		}
	}

	/**
	 * @return the fields of the documents of the project
	 */
	public Field[] getDocumentFolderFields(String projectId) throws RemoteException {
		OrderedDocumentFolderFieldRow[] rows = getConnection().getDocumentClient()
				.getOrderedDocumentFolderFields(projectId);
		Field[] fields = new Field[rows.length];
		for (int i = 0; i < rows.length; i++) {
			fields[i] = Field.create(rows[i]);
		}
		return fields;
	}

	/**
	 * Reads the fields of the documents of the project into it.
	 */
	public void updateDocumentFolderFieldData(Project project) throws RemoteException {
		project.getDocumentFolder().setFieldsCached();
		for (Field field : getDocumentFolderFields(project.getId())) {
			project.getDocumentFolder().addField(field);
		}
	}

	/**
	 * Reads the tags of the project into it.
	 */
	public void updateTagsData(Project project) throws RemoteException {
		trackerClient.updateRepositoryTagsFor(project);
	}

	/**
	 * @return the tags of the object
	 */
	public Collection<Tag> getObjectTags(String objectId) throws RemoteException {
		List<Tag> tags = new ArrayList<Tag>();
		for (TagRow row : getConnection().getTagClient().getObjectTagList(objectId).getDataRows()) {
			tags.add(Tag.create(row));
		}
		return tags;
	}

	// ---- discussions

	/**
	 * @return the forums of the project, as {@link ForumSite}s
	 */
	public List<IGalroToSite> getForums(String projectId) throws RemoteException {
		List<IGalroToSite> sites = new ArrayList<IGalroToSite>();
		for (ForumRow row : getConnection().getDiscussionClient().getForumList(projectId).getDataRows()) {
			sites.add(new ForumSite(row.getId(), row.getTitle(), serverUrl + "/sf/go/" + row.getId())); //$NON-NLS-1$
		}
		return sites;
	}

	// ---- source code

	/**
	 * @return the repositories of the project, as the sites the repository
	 *         providers make (replicas included)
	 */
	public Set<IGalroToSite> getProjectRepositories(ProjectSite projectSite) throws RemoteException {
		return getProjectRepositories(projectSite, null);
	}

	/**
	 * @param favoriteRepositories
	 *            the favorite repositories of the project;
	 *            {@link RepositoriesSite#MASTER_REPOSITORIES_ONLY} first leaves
	 *            out the replicas
	 */
	public Set<IGalroToSite> getProjectRepositories(ProjectSite projectSite, String[] favoriteRepositories)
			throws RemoteException {
		boolean mastersOnly = favoriteRepositories != null && favoriteRepositories.length > 0
				&& RepositoriesSite.MASTER_REPOSITORIES_ONLY.equals(favoriteRepositories[0]);
		String projectId = projectSite.getProjectId();
		boolean admin = hasPermission(projectId, "Project.admin.admin", projectId); //$NON-NLS-1$
		List<String> connectionProblems = new ArrayList<String>();
		Set<IGalroToSite> sites = new LinkedHashSet<IGalroToSite>();
		for (RepositoryRow row : getConnection().getScmClient().getRepositoryList(projectId).getDataRows()) {
			RepositoryDO repository = getRepositoryData(row.getId());
			List<IGalroToSite> repositorySites = new ArrayList<IGalroToSite>();
			for (IRepositorySiteProvider provider : getRepositorySiteProviders()) {
				IGalroToSite[] provided = provider.getRepositorySites(projectSite, row, repository, getConnection(),
						admin, connectionProblems);
				if (provided != null) {
					repositorySites.addAll(Arrays.asList(provided));
				}
			}
			if (repositorySites.isEmpty()) {
				repositorySites.add(new RepositorySite(repository));
			}
			for (IGalroToSite site : repositorySites) {
				if (!mastersOnly || !(site instanceof IReplicaRepository)) {
					sites.add(site);
				}
			}
		}
		return sites;
	}

	private static IRepositorySiteProvider[] getRepositorySiteProviders() throws RemoteException {
		try {
			return Activator.getDefault().getRepositorySiteProviders();
		} catch (CoreException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	public RepositoryDO getRepositoryData(String repositoryId) throws RemoteException {
		return trackerClient.getRepositoryData(repositoryId);
	}

	public CommitDO getCommitData(String commitId) throws RemoteException {
		return trackerClient.getCommitData(commitId);
	}

	/**
	 * @return the URL to check out the repository with, from the server's
	 *         checkout command, or null if it has none
	 */
	public String getRepositoryCheckoutUrl(String repositoryId) throws RemoteException {
		String command = getConnection().getScmClient().getSCMCheckoutCommand(repositoryId, userId);
		if (command != null) {
			for (String part : command.trim().split("\\s+")) { //$NON-NLS-1$
				if (part.contains("://")) { //$NON-NLS-1$
					return part;
				}
			}
		}
		return null;
	}

	// ---- Kanban board configurations

	/**
	 * @param logErrors
	 *            true to pass on an unreadable configuration as an error,
	 *            false to treat it as none
	 * @return the Kanban board configurations of the project, none if it has
	 *         none
	 */
	public KanbanBoardConfiguration[] getKanbanBoardConfigurations(String projectId, boolean logErrors)
			throws RemoteException {
		String xml = getData(IKanbanBoardConstants.INTEGRATION_DATA_NAMESPACE, projectId,
				IKanbanBoardConstants.INTEGRATION_DATA_KEY_CONFIGURATIONS);
		List<KanbanBoardConfiguration> configurations = new ArrayList<KanbanBoardConfiguration>();
		if (xml != null) {
			try {
				for (Element element : getChildren(parse(xml), KanbanBoardConfiguration.CONFIGURATION)) {
					configurations.add(getKanbanBoardConfiguration(projectId, element));
				}
			} catch (RuntimeException | RemoteException e) {
				if (logErrors) {
					throw new RemoteException(e.getMessage(), e);
				}
				configurations.clear();
			}
		}
		return configurations.toArray(new KanbanBoardConfiguration[configurations.size()]);
	}

	private static KanbanBoardConfiguration getKanbanBoardConfiguration(String projectId, Element element) {
		KanbanBoardConfiguration configuration = new KanbanBoardConfiguration();
		configuration.setProjectId(projectId);
		configuration.setId(element.getAttribute(KanbanBoardConfiguration.ID));
		configuration.setOriginalId(configuration.getId());
		for (Element version : getChildren(element, KanbanBoardConfiguration.CONFIG_VERSION)) {
			configuration.setVersion(Integer.parseInt(version.getTextContent().trim()));
		}
		for (Element trackers : getChildren(element, KanbanBoardConfiguration.TRACKERS)) {
			for (Element tracker : getChildren(trackers, KanbanBoardConfiguration.TRACKER)) {
				configuration.addTracker(new KanbanBoardTracker(tracker.getAttribute(KanbanBoardConfiguration.ID)));
			}
		}
		for (Element states : getChildren(element, KanbanBoardConfiguration.STATES)) {
			for (Element stateElement : getChildren(states, KanbanBoardConfiguration.STATE)) {
				KanbanBoardState state = new KanbanBoardState(stateElement.getAttribute(KanbanBoardConfiguration.ID));
				state.setLabel(getChildText(stateElement, KanbanBoardConfiguration.LABEL));
				state.setDescription(getChildText(stateElement, KanbanBoardConfiguration.DESCRIPTION));
				for (Element constraints : getChildren(stateElement, KanbanBoardConfiguration.CONSTRAINTS)) {
					for (Element constraintElement : getChildren(constraints, KanbanBoardConfiguration.CONSTRAINT)) {
						KanbanBoardConstraint constraint = new KanbanBoardConstraint(state.getId(),
								getChildText(constraintElement, KanbanBoardConfiguration.CONSTRAINS_BY));
						constraint.setMinimum(Integer.parseInt(getChildText(constraintElement,
								KanbanBoardConfiguration.MINIMUM)));
						constraint.setMaximum(Integer.parseInt(getChildText(constraintElement,
								KanbanBoardConfiguration.MAXIMUM)));
						state.addConstraint(constraint);
					}
				}
				for (Element trackers : getChildren(stateElement, KanbanBoardConfiguration.TRACKERS)) {
					for (Element trackerElement : getChildren(trackers, KanbanBoardConfiguration.TRACKER)) {
						KanbanBoardStateTracker stateTracker = new KanbanBoardStateTracker(state.getId(),
								getChildText(trackerElement, KanbanBoardConfiguration.TRACKER_ID));
						for (Element statuses : getChildren(trackerElement, KanbanBoardConfiguration.STATUSES)) {
							for (Element status : getChildren(statuses, KanbanBoardConfiguration.STATUS)) {
								stateTracker.addStatus(status.getTextContent());
							}
						}
						state.addTracker(stateTracker);
					}
				}
				configuration.addState(state);
			}
		}
		return configuration;
	}

	/**
	 * Saves the Kanban board configurations of the project, replacing those
	 * it had.
	 */
	public void setKanbanBoardConfiguration(String projectId, KanbanBoardConfiguration[] configurations)
			throws RemoteException {
		putData(IKanbanBoardConstants.INTEGRATION_DATA_NAMESPACE, projectId,
				IKanbanBoardConstants.INTEGRATION_DATA_KEY_CONFIGURATIONS,
				() -> KanbanBoardConfiguration.toXml(configurations));
	}

	/**
	 * Makes the default Kanban board configuration of the project: every
	 * tracker, each status in the default state of its status class and
	 * name.
	 * 
	 * @param save
	 *            true to add it to the configurations of the project
	 */
	public KanbanBoardConfiguration createDefaultKanbanBoardConfiguration(String projectId, boolean save)
			throws RemoteException {
		KanbanBoardConfiguration configuration = new KanbanBoardConfiguration();
		configuration.setProjectId(projectId);
		configuration.setId(IKanbanBoardConstants.DEFAULT);
		Map<String, KanbanBoardState> states = new HashMap<String, KanbanBoardState>();
		for (IGalroToSite site : getProjectTrackers(projectId)) {
			String trackerId = ((TrackerSite) site).getTrackerId();
			configuration.addTracker(new KanbanBoardTracker(trackerId));
			Map<String, KanbanBoardStateTracker> stateTrackers = new HashMap<String, KanbanBoardStateTracker>();
			for (Field field : getTrackerFields(trackerId, false, true)) {
				if (!"status".equals(field.getName())) { //$NON-NLS-1$
					continue;
				}
				for (Object value : field.getValues()) {
					Field.FieldValue fieldValue = (Field.FieldValue) value;
					String stateId = KanbanBoardState.getDefaultState(fieldValue);
					if (stateId == null) {
						continue;
					}
					KanbanBoardState state = states.get(stateId);
					if (state == null) {
						state = new KanbanBoardState(stateId);
						state.setLabel(stateId);
						states.put(stateId, state);
						configuration.addState(state);
					}
					KanbanBoardStateTracker stateTracker = stateTrackers.get(stateId);
					if (stateTracker == null) {
						stateTracker = new KanbanBoardStateTracker(stateId, trackerId);
						stateTrackers.put(stateId, stateTracker);
						state.addTracker(stateTracker);
					}
					stateTracker.addStatus(fieldValue.getValue());
				}
			}
		}
		if (save) {
			List<KanbanBoardConfiguration> configurations = new ArrayList<KanbanBoardConfiguration>(
					Arrays.asList(getKanbanBoardConfigurations(projectId, false)));
			configurations.add(configuration);
			setKanbanBoardConfiguration(projectId,
					configurations.toArray(new KanbanBoardConfiguration[configurations.size()]));
		}
		return configuration;
	}

	// ---- Planning board configurations

	/**
	 * @param logErrors
	 *            true to pass on an unreadable configuration as an error,
	 *            false to treat it as none
	 * @return the Planning board configurations of the project, none if it
	 *         has none
	 */
	public PlanningBoardConfiguration[] getPlanningBoardConfigurations(String projectId, boolean logErrors)
			throws RemoteException {
		String xml = getData(IPlanningBoardConstants.INTEGRATION_DATA_NAMESPACE, projectId,
				IPlanningBoardConstants.INTEGRATION_DATA_KEY_CONFIGURATIONS);
		List<PlanningBoardConfiguration> configurations = new ArrayList<PlanningBoardConfiguration>();
		if (xml != null) {
			try {
				Element root = parse(xml);
				for (Element element : getChildren(root, PlanningBoardConfiguration.PLANNING_BOARD_CONFIG)) {
					configurations.add(getPlanningBoardConfiguration(projectId, root, element));
				}
			} catch (RuntimeException | RemoteException e) {
				if (logErrors) {
					throw new RemoteException(e.getMessage(), e);
				}
				configurations.clear();
			}
		}
		return configurations.toArray(new PlanningBoardConfiguration[configurations.size()]);
	}

	private static PlanningBoardConfiguration getPlanningBoardConfiguration(String projectId, Element root,
			Element element) {
		PlanningBoardConfiguration configuration = new PlanningBoardConfiguration();
		configuration.setProjectId(projectId);
		configuration.setId(element.getAttribute(PlanningBoardConfiguration.ID));
		configuration.setOriginalId(configuration.getId());
		String version = root.getAttribute(PlanningBoardConfiguration.VERSION);
		configuration.setVersion(version.isEmpty() ? 0 : Integer.parseInt(version));
		PlanningBoardProperties properties = new PlanningBoardProperties();
		for (Element propertiesElement : getChildren(element, PlanningBoardConfiguration.PROPERTIES)) {
			for (Element property : getChildren(propertiesElement, PlanningBoardConfiguration.PROPERTY)) {
				if (PlanningBoardConfiguration.ALL_TRACKERS.equals(property.getAttribute(PlanningBoardConfiguration.ID))) {
					properties.setAllTrackers(Boolean.parseBoolean(getChildText(property,
							PlanningBoardConfiguration.VALUE)));
				}
			}
		}
		configuration.setPlanningBoardProperties(properties);
		for (Element trackers : getChildren(element, PlanningBoardConfiguration.TRACKERS)) {
			for (Element trackerElement : getChildren(trackers, PlanningBoardConfiguration.TRACKER)) {
				PlanningBoardTracker tracker = new PlanningBoardTracker();
				tracker.setTrackerId(trackerElement.getAttribute(PlanningBoardConfiguration.ID));
				tracker.setSizeField(getChildText(trackerElement, PlanningBoardConfiguration.SIZE_FIELD));
				tracker.setOwnerField(getChildText(trackerElement, PlanningBoardConfiguration.OWNER_FIELD));
				for (Element fields : getChildren(trackerElement, PlanningBoardConfiguration.CARD_MODE_FIELDS)) {
					for (Element field : getChildren(fields, PlanningBoardConfiguration.FIELD)) {
						tracker.addCardModeField(field.getAttribute(PlanningBoardConfiguration.ID));
					}
				}
				configuration.addTracker(tracker);
			}
		}
		for (Element fields : getChildren(element, PlanningBoardConfiguration.PLANNING_FOLDER_FIELDS)) {
			for (Element field : getChildren(fields, PlanningBoardConfiguration.FIELD)) {
				configuration.addPlanningFolderField(field.getAttribute(PlanningBoardConfiguration.ID));
			}
		}
		for (Element fields : getChildren(element, PlanningBoardConfiguration.TEAM_FIELDS)) {
			for (Element field : getChildren(fields, PlanningBoardConfiguration.FIELD)) {
				configuration.addTeamField(field.getAttribute(PlanningBoardConfiguration.ID));
			}
		}
		for (Element users : getChildren(element, PlanningBoardConfiguration.USERS)) {
			configuration.setAllProjectUsers(Boolean.parseBoolean(users
					.getAttribute(PlanningBoardConfiguration.ALL_PROJECT_USERS)));
			for (Element user : getChildren(users, PlanningBoardConfiguration.USER)) {
				configuration.addUser(new PlanningBoardUser(user.getAttribute(PlanningBoardConfiguration.ID),
						user.getTextContent(), null));
			}
		}
		return configuration;
	}

	/**
	 * Saves the Planning board configurations of the project, replacing those
	 * it had.
	 */
	public void setPlanningBoardConfiguration(String projectId, PlanningBoardConfiguration[] configurations)
			throws RemoteException {
		putData(IPlanningBoardConstants.INTEGRATION_DATA_NAMESPACE, projectId,
				IPlanningBoardConstants.INTEGRATION_DATA_KEY_CONFIGURATIONS,
				() -> PlanningBoardConfiguration.toXml(configurations));
	}

	/**
	 * Makes the default Planning board configuration of the project: all
	 * trackers with their default fields, all project users.
	 * 
	 * @param save
	 *            true to add it to the configurations of the project
	 */
	public PlanningBoardConfiguration createDefaultPlanningBoardConfiguration(String projectId, boolean save)
			throws RemoteException {
		PlanningBoardConfiguration configuration = new PlanningBoardConfiguration();
		configuration.setProjectId(projectId);
		configuration.setId(IPlanningBoardConstants.DEFAULT);
		configuration.setVersion(PlanningBoardConfiguration.CURRENT_VERSION);
		PlanningBoardProperties properties = new PlanningBoardProperties();
		properties.setAllTrackers(true);
		configuration.setPlanningBoardProperties(properties);
		configuration.setAllProjectUsers(true);
		for (IGalroToSite site : getProjectTrackers(projectId)) {
			configuration.addTracker(PlanningBoardTracker
					.getDefaultPlanningBoardTracker(((TrackerSite) site).getTrackerId(), getConnection()));
		}
		if (save) {
			List<PlanningBoardConfiguration> configurations = new ArrayList<PlanningBoardConfiguration>(
					Arrays.asList(getPlanningBoardConfigurations(projectId, false)));
			configurations.add(configuration);
			setPlanningBoardConfiguration(projectId,
					configurations.toArray(new PlanningBoardConfiguration[configurations.size()]));
		}
		return configuration;
	}

	// ---- Task board configurations

	/**
	 * @return the Task board configurations of the project, none if it has
	 *         none
	 */
	public TaskBoardConfiguration[] getTaskBoardConfigurations(String projectId) throws RemoteException {
		String xml = getData(ITaskBoardConstants.INTEGRATION_DATA_NAMESPACE, projectId,
				ITaskBoardConstants.INTEGRATION_DATA_KEY_CONFIGURATIONS);
		List<TaskBoardConfiguration> configurations = new ArrayList<TaskBoardConfiguration>();
		if (xml != null) {
			Element root = parse(xml);
			String version = root.getAttribute(TaskBoardConfiguration.VERSION);
			for (Element element : getChildren(root, TaskBoardConfiguration.TASK_BOARD_CONFIG)) {
				TaskBoardConfiguration configuration = new TaskBoardConfiguration();
				configuration.setProjectId(projectId);
				configuration.setId(element.getAttribute(TaskBoardConfiguration.ID));
				configuration.setOriginalId(configuration.getId());
				configuration.setVersion(version.isEmpty() ? 0 : Integer.parseInt(version));
				for (Element trackers : getChildren(element, TaskBoardConfiguration.STORY_TRACKERS)) {
					for (Element tracker : getChildren(trackers, TaskBoardConfiguration.STORY_TRACKER)) {
						configuration.addStoryTracker(new TaskBoardStoryTracker(tracker
								.getAttribute(TaskBoardConfiguration.ID), getChildText(tracker,
								TaskBoardConfiguration.SIZE_FIELD)));
					}
				}
				for (Element tracker : getChildren(element, TaskBoardConfiguration.TASKS_TRACKER)) {
					configuration.setTasksTrackerId(tracker.getAttribute(TaskBoardConfiguration.ID));
				}
				List<String> statuses = new ArrayList<String>();
				for (Element statusesElement : getChildren(element, TaskBoardConfiguration.TASKS_STATUSES)) {
					for (Element status : getChildren(statusesElement, TaskBoardConfiguration.STATUS)) {
						statuses.add(status.getTextContent());
					}
				}
				configuration.setTasksStatuses(statuses.toArray(new String[statuses.size()]));
				configuration.setTaskEffortField(getChildText(element, TaskBoardConfiguration.TASK_EFFORT_FIELD));
				for (Element templates : getChildren(element, TaskBoardConfiguration.STORY_TEMPLATES)) {
					for (Element templateElement : getChildren(templates, TaskBoardConfiguration.STORY_TEMPLATE)) {
						TaskBoardStoryTemplate template = new TaskBoardStoryTemplate();
						template.setName(templateElement.getAttribute(TaskBoardConfiguration.NAME));
						for (Element taskElement : getChildren(templateElement, TaskBoardConfiguration.TASK)) {
							Artifact task = new Artifact(null, getChildText(taskElement, TaskBoardConfiguration.TITLE),
									null, null);
							task.setDescription(getChildText(taskElement, TaskBoardConfiguration.DESCRIPTION));
							template.addTask(task);
						}
						configuration.addStoryTemplate(template);
					}
				}
				configurations.add(configuration);
			}
		}
		return configurations.toArray(new TaskBoardConfiguration[configurations.size()]);
	}

	/**
	 * Saves the Task board configurations of the project, replacing those it
	 * had.
	 */
	public void setTaskBoardConfiguration(String projectId, TaskBoardConfiguration[] configurations)
			throws RemoteException {
		putData(ITaskBoardConstants.INTEGRATION_DATA_NAMESPACE, projectId,
				ITaskBoardConstants.INTEGRATION_DATA_KEY_CONFIGURATIONS, () -> TaskBoardConfiguration.toXml(configurations));
	}

	/**
	 * Makes the default Task board configuration of the project: its tasks
	 * are the artifacts of the tracker titled like "Tasks" (else the first
	 * tracker) with the statuses of that tracker; the other trackers hold the
	 * stories, sized in points.
	 * 
	 * @param save
	 *            true to add it to the configurations of the project
	 */
	public TaskBoardConfiguration createDefaultTaskBoardConfiguration(String projectId, boolean save)
			throws RemoteException {
		TaskBoardConfiguration configuration = new TaskBoardConfiguration();
		configuration.setProjectId(projectId);
		configuration.setId(IPlanningBoardConstants.DEFAULT);
		configuration.setVersion(TaskBoardConfiguration.CURRENT_VERSION);
		List<TrackerSite> trackers = new ArrayList<TrackerSite>();
		TrackerSite tasksTracker = null;
		for (IGalroToSite site : getProjectTrackers(projectId)) {
			TrackerSite tracker = (TrackerSite) site;
			trackers.add(tracker);
			if (tasksTracker == null && tracker.getText().toLowerCase().contains("task")) { //$NON-NLS-1$
				tasksTracker = tracker;
			}
		}
		if (tasksTracker == null && !trackers.isEmpty()) {
			tasksTracker = trackers.get(0);
		}
		for (TrackerSite tracker : trackers) {
			if (tracker != tasksTracker) {
				configuration.addStoryTracker(new TaskBoardStoryTracker(tracker.getTrackerId(),
						ITaskBoardConstants.FIELD_NAME_POINTS));
			}
		}
		if (tasksTracker != null) {
			configuration.setTasksTrackerId(tasksTracker.getTrackerId());
			configuration.setTaskEffortField(ITaskBoardConstants.FIELD_NAME_REMAINING_EFFORT);
			List<String> statuses = new ArrayList<String>();
			for (Field field : getTrackerFields(tasksTracker.getTrackerId(), false, true)) {
				if (ITaskBoardConstants.FIELD_NAME_STATUS.equals(field.getName())) {
					for (Object value : field.getValues()) {
						statuses.add(((Field.FieldValue) value).getValue());
					}
				}
			}
			configuration.setTasksStatuses(statuses.toArray(new String[statuses.size()]));
		}
		if (save) {
			List<TaskBoardConfiguration> configurations = new ArrayList<TaskBoardConfiguration>(
					Arrays.asList(getTaskBoardConfigurations(projectId)));
			configurations.add(configuration);
			setTaskBoardConfiguration(projectId,
					configurations.toArray(new TaskBoardConfiguration[configurations.size()]));
		}
		return configuration;
	}

	// ---- integration data and XML

	/**
	 * @return the value kept for the object under the key in the namespace,
	 *         or null if there is none
	 */
	private String getData(String namespace, String objectId, String key) throws RemoteException {
		String namespaceId = getConnection().getIntegrationDataClient().registerNamespace(namespace);
		return getConnection().getIntegrationDataClient().getDataByKey(namespaceId, objectId, key);
	}

	/**
	 * Saves the XML that the callable makes; an error making it comes back as a
	 * RemoteException.
	 */
	private void putData(String namespace, String objectId, String key, Callable<String> xml) throws RemoteException {
		try {
			putData(namespace, objectId, key, xml.call());
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	private void putData(String namespace, String objectId, String key, String value) throws RemoteException {
		String namespaceId = getConnection().getIntegrationDataClient().registerNamespace(namespace);
		getConnection().getIntegrationDataClient().putDataByKey(namespaceId, objectId, key, value);
	}

	/**
	 * @return the root element of the XML text
	 */
	private static Element parse(String xml) throws RemoteException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Reject DTDs so that no external entities are resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			factory.setExpandEntityReferences(false);
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	/**
	 * @return the child elements of the given name
	 */
	private static List<Element> getChildren(Element parent, String name) {
		List<Element> children = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element && name.equals(node.getNodeName())) {
				children.add((Element) node);
			}
		}
		return children;
	}

	/**
	 * @return the text of the first child element of the name, or null
	 */
	private static String getChildText(Element parent, String name) {
		for (Element child : getChildren(parent, name)) {
			return child.getTextContent();
		}
		return null;
	}

	// ---- files

	/**
	 * Uploads the content to the file storage of the server in chunks.
	 * 
	 * @return the id of the uploaded file
	 */
	public String uploadFile(InputStream stream, long length, IProgressMonitor monitor) throws IOException {
		try {
			if (monitor != null) {
				monitor.beginTask("", (int) Math.max(1, length / TrackerSoapClient.UPLOAD_FILE_CHUNK_SIZE)); //$NON-NLS-1$
			}
			String fileId = getConnection().getFileStorageClient().startFileUpload();
			byte[] buffer = new byte[TrackerSoapClient.UPLOAD_FILE_CHUNK_SIZE];
			int count;
			while ((count = stream.read(buffer)) != -1) {
				getConnection().getFileStorageClient().write(fileId,
						TrackerSoapClient.getFirstNBytesOfBuffer(buffer, count));
				if (monitor != null) {
					monitor.worked(1);
				}
			}
			getConnection().getFileStorageClient().endFileUpload(fileId);
			return fileId;
		} finally {
			stream.close();
			if (monitor != null) {
				monitor.done();
			}
		}
	}

	private static void write(byte[] content, File file, IProgressMonitor monitor) throws IOException {
		if (monitor != null) {
			monitor.subTask(file.getName());
		}
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(content);
		}
	}
}
