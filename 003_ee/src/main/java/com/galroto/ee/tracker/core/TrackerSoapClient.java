/*
 * Connects the Mylyn tracker connector to a remote SOAP server so it can read and write projects,
 * trackers, task groups, artifacts, tasks, associations, dependencies and attachments. The
 * constructor builds one Connection for the server URL and user and installs a login handler that
 * invalidates rejected credentials. It also installs the shared Axis transport configuration.
 * Query methods turn Mylyn query attributes into lists of SOAP Filter objects, choose a list API
 * from the tracker and planning folder IDs, and convert each returned row into TaskData with its
 * comments, attachments and associations. The updateRepository methods refill the
 * TrackerClientData cache given through setRepositoryData; several lookups read that cache, so it
 * must be set before they or executeTrackerQuery run. Item kinds are told apart by ID prefixes
 * such as "artf", "task", "tracker", "taskgrp", "plan" and "team".
 */
package com.galroto.ee.tracker.core;

import com.galroto.ee.core.common.model.TaskGroup;
import com.galroto.ee.core.model.ApplicationFolderReportElement;
import com.galroto.ee.core.model.BoardTeam;
import com.galroto.ee.core.model.BoardTeamConfiguration;
import com.galroto.ee.core.model.BoardTeamMember;
import com.galroto.ee.core.model.taskgroup.TaskGroupReportElement;
import com.galroto.ee.tracker.core.common.model.ArtifactDependency;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.tracker.core.common.model.FlexField;
import com.galroto.ee.tracker.core.common.model.FrsPackage;
import com.galroto.ee.tracker.core.common.model.PlanningFolder;
import com.galroto.ee.tracker.core.common.model.Project;
import com.galroto.ee.tracker.core.common.model.Release;
import com.galroto.ee.tracker.core.common.model.SeparatorField;
import com.galroto.ee.tracker.core.common.model.Tag;
import com.galroto.ee.tracker.core.common.model.TaskDependency;
import com.galroto.ee.tracker.core.common.model.Team;
import com.galroto.ee.tracker.core.common.model.Tracker;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.tracker.core.common.model.Version;
import com.galroto.ee.tracker.core.common.model.WorkflowTransition;
import com.galroto.ee.tracker.core.httpClient.TrackerConnectionHelper;
import com.galroto.ee.tracker.core.httpClient.TrackerHttpSender;
import com.galroto.ee.tracker.core.model.Association;
import com.galroto.ee.tracker.core.model.TrackerClientData;
import com.galroto.ee.tracker.core.model.TrackerReportElement;
import com.galroto.teamforge.api.Connection;
import com.galroto.teamforge.api.Filter;
import com.galroto.teamforge.api.ILoginHandler;
import com.galroto.teamforge.api.NamedValues;
import com.galroto.teamforge.api.PlanningFolderRuleViolationException;
import com.galroto.teamforge.api.SortKey;
import com.galroto.teamforge.api.frs.PackageList;
import com.galroto.teamforge.api.frs.PackageRow;
import com.galroto.teamforge.api.frs.ReleaseList;
import com.galroto.teamforge.api.frs.ReleaseRow;
import com.galroto.teamforge.api.main.AssociationList;
import com.galroto.teamforge.api.main.AttachmentList;
import com.galroto.teamforge.api.main.CommentList;
import com.galroto.teamforge.api.main.ProjectDO;
import com.galroto.teamforge.api.main.ProjectList;
import com.galroto.teamforge.api.main.ProjectMemberList;
import com.galroto.teamforge.api.main.ProjectMemberRow;
import com.galroto.teamforge.api.main.ProjectRow;
import com.galroto.teamforge.api.main.UserDO;
import com.galroto.teamforge.api.main.UserList;
import com.galroto.teamforge.api.main.UserRow;
import com.galroto.teamforge.api.planning.ArtifactsInPlanningFolderList;
import com.galroto.teamforge.api.planning.ArtifactsInPlanningFolderRow;
import com.galroto.teamforge.api.planning.PlanningFolderList;
import com.galroto.teamforge.api.planning.PlanningFolderRow;
import com.galroto.teamforge.api.planning.PlanningStatusValueDO;
import com.galroto.teamforge.api.scm.CommitDO;
import com.galroto.teamforge.api.scm.RepositoryDO;
import com.galroto.teamforge.api.tag.TagList;
import com.galroto.teamforge.api.tag.TagRow;
import com.galroto.teamforge.api.task.TaskDO;
import com.galroto.teamforge.api.task.TaskGroupDO;
import com.galroto.teamforge.api.task.TaskGroupList;
import com.galroto.teamforge.api.task.TaskGroupRow;
import com.galroto.teamforge.api.task.TaskList;
import com.galroto.teamforge.api.task.TaskRow;
import com.galroto.teamforge.api.team.TeamList;
import com.galroto.teamforge.api.team.TeamRow;
import com.galroto.teamforge.api.tracker.ArtifactDO;
import com.galroto.teamforge.api.tracker.ArtifactDependencyList;
import com.galroto.teamforge.api.tracker.ArtifactDependencyRow;
import com.galroto.teamforge.api.tracker.ArtifactDetailList;
import com.galroto.teamforge.api.tracker.ArtifactDetailRow;
import com.galroto.teamforge.api.tracker.ArtifactList;
import com.galroto.teamforge.api.tracker.ArtifactRow;
import com.galroto.teamforge.api.tracker.OrderedTrackerFieldList;
import com.galroto.teamforge.api.tracker.OrderedTrackerFieldRow;
import com.galroto.teamforge.api.tracker.TrackerDO;
import com.galroto.teamforge.api.tracker.TrackerFieldDO;
import com.galroto.teamforge.api.tracker.TrackerFieldValueDO;
import com.galroto.teamforge.api.tracker.TrackerList;
import com.galroto.teamforge.api.tracker.TrackerRow;
import com.galroto.teamforge.api.tracker.TrackerUnit;
import com.galroto.teamforge.api.tracker.TrackerUnitList;
import com.galroto.teamforge.api.tracker.TrackerUnitRow;
import com.galroto.teamforge.api.tracker.WorkflowTransitionList;
import com.galroto.teamforge.api.tracker.WorkflowTransitionRow;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.AxisFault;
import org.apache.axis.EngineConfiguration;
import org.apache.axis.SimpleTargetedChain;
import org.apache.axis.configuration.SimpleProvider;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.mylyn.commons.core.StatusHandler;
import org.eclipse.mylyn.commons.net.Policy;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.ITaskAttachment;
import org.eclipse.mylyn.tasks.core.RepositoryStatus;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskAttachmentSource;
import org.eclipse.mylyn.tasks.core.data.TaskAttachmentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One instance serves one server URL and one user, holding the credentials, proxy, keystore and
 * connection for its whole life. The cached fields version, teamConfiguration, teamsNamespaceId
 * and repositoryData are plain fields. updateRepositoryTagsFor is the only synchronized method.
 */
public class TrackerSoapClient {
	private final String httpAuthPassword;

	private final String httpAuthUser;

	private final java.net.Proxy proxy;

	private final String password;

	private final String userId;

	private final String serverUrl;

	/**
	 * Client-side cache of projects and folders. updateTrackerData, updateTaskGroupData, the flex
	 * field lookup in executeTrackerQuery and the error messages in postArtifact and postTask
	 * dereference it, so setRepositoryData must run before any of them.
	 */
	private TrackerClientData repositoryData;

	/**
	 * Filled lazily by getVersion from the server's API version and cleared by checkConnection, so
	 * that the next getVersion call asks the server again.
	 */
	private Version version;

	/**
	 * Starts as true in the constructor. When it is true and the server is not in hosted mode,
	 * getAllProjects asks only for the user's own projects; otherwise it asks for the full project
	 * list.
	 */
	private boolean userProjectsOnly;

	/**
	 * When it is non-null at construction, its file, passphrase, type and certificate go into a
	 * TrackerConnectionHelper that is set on the connection.
	 */
	private Keystore keystore;

	/**
	 * Built once in the constructor, with anonymous or user-and-password credentials. Every remote
	 * call in this class goes through one of its sub-clients.
	 */
	private Connection connection;

	/**
	 * Board team configuration read from the integration data store. executeTrackerQuery resets it
	 * to null, getBoardTeamConfiguration fills it, and getTeamMemberValues reuses it without
	 * refreshing when the server is older than 6.5.
	 */
	private BoardTeamConfiguration teamConfiguration;
	
	/**
	 * Holds the ID returned the last time getTeamsNamespaceId ran. That method overwrites it on
	 * every call and never reads the stored value first.
	 */
	private String teamsNamespaceId;
	
	/**
	 * Maximum file size that can be uploaded into file storage app.
	 */
	public static final long MAX_FILE_STORAGE_APP_UPLOAD_SIZE = 124 * 1024 * 1024;
	/**
	 * Chunk of file size that can be uploaded in one step.
	 */
	public static final int UPLOAD_FILE_CHUNK_SIZE = 600 * 1300;
	/**
	 * Parses the yyyy-MM-dd start and end bounds of flex date ranges in addFlexDateFilters; a
	 * single static instance is shared by every client.
	 */
	private static final SafeSimpleDateFormat formatter = new SafeSimpleDateFormat("yyyy-MM-dd");

	/**
	 * The anonymous flag decides which credentials the connection gets. In both cases the login
	 * handler and the static engine configuration are installed before the constructor returns.
	 */
	public TrackerSoapClient(String url, String userId, String password,
			java.net.Proxy proxy, String httpAuthUser, String httpAuthPass,
			boolean isAnonymous, Keystore keystore) {
		serverUrl = url;
		this.userId = userId;
		this.password = password;
		this.proxy = proxy;
		this.httpAuthUser = httpAuthUser;
		this.httpAuthPassword = httpAuthPass;
		version = null;
		userProjectsOnly = true;
		this.keystore = keystore;
		// In the anonymous branch only the password string is passed to the builder; the user ID,
		// HTTP auth pair and proxy are kept in fields but not given to this connection.
		if (isAnonymous) {
			connection = Connection.builder(serverUrl).anonymous(password).build();
		}
		else {
			connection = Connection.builder(serverUrl).userNamePassword(userId, password)
			.httpAuth(httpAuthUser, httpAuthPass).proxy(proxy).build();
		}
		// The helper gets the server URL plus every keystore setting, so the connection uses the
		// supplied keystore for this server.
		if (keystore!=null) {
			connection.setConnectionHelper(new TrackerConnectionHelper(serverUrl, keystore.getKeystoreFile(), keystore.getKeystorePassphrase(), keystore.getKeystoreType(), keystore.getKeystoreCertificate()));
		}
		connection.setLoginHandler(getLoginHandler());
		// This is a static call on Connection, so each new client replaces the engine
		// configuration for every Connection, not only this one.
		Connection.setEngineConfiguration(getEngineConfiguration());
	}

	public String getPassword() {
		return this.password;
	}

	public String getUserId() {
		return this.userId;
	}
	
	public Connection getConnection() {
		return this.connection;
	}
	
	public Keystore getKeystore() {
		return keystore;
	}

	/**
	 * @return true if this server supports 5.3 stuff
	 */
	public boolean supports53() {
		return connection.supports53();
	}

	/**
	 * @return true if this server supports 5.4 stuff
	 */
	public boolean supports54() {
		return connection.supports54();
	}

	/**
	 * @return true if this server supports 6.1 stuff
	 */
	public boolean supports61() {
		return connection.supports61();
	}
	/**
	 * @return true if this server supports 6.5 stuff
	 */
	public boolean supports65() {
		return connection.supports65();
	}

	/**
	 * @return true if this server supports 6.9.3 stuff
	 */
	public boolean supports693() {
		return connection.supports693();
	}

	/**
	 * @return true if this server supports 6.9.4 stuff
	 */
	public boolean supports694() {
		return connection.supports694();
	}

	/**
	 * Return the login handler.
	 * 
	 * @return the login handler for this client
	 */
	private ILoginHandler getLoginHandler() {
		// The connection calls handleException when a remote call fails and preLoginCheck before
		// it logs in.
		ILoginHandler loginHandler = new ILoginHandler() {
			public void handleException(RemoteException e) throws RemoteException {
				if (e instanceof AxisFault) {
					AxisFault af = (AxisFault) e;
					// A fault whose local code is exactly "LoginFault" marks this URL, user and
					// password as invalid in ClientStatusManager, and checkCredentials will then
					// refuse later logins.
					if (af.getFaultCode().getLocalPart().equals("LoginFault")) {
						handleInvalidLogin();
					}
					// Runs for every AxisFault, login-related or not, so the client manager drops
					// this client and a later request builds a new one.
					TrackerCorePlugin.getDefault().getRepositoryConnector().getClientManager()
					.removeClient(serverUrl, userId);
				}
				// The original exception is always rethrown, so the handler only records state and
				// never swallows a failure.
				throw e;
			}
			
			public void preLoginCheck() throws RemoteException {
				// Fails before any network login once the same URL, user and password have been
				// invalidated, so rejected credentials are not retried.
				if (!checkCredentials()) {
					throw new RemoteException(Messages.TrackerSoapClient_errorLoggingIn);
				}
			}			
		};
		return loginHandler;
	}
	
	// Project APIs
	public Set<Project> getAllProjects() throws RemoteException {
		Set<Project> projects = new HashSet<Project>();

		ProjectList projList;
		/* Do not use the getUserProjectList for hosted mode */
		if ((!userProjectsOnly) || (connection.getTeamForgeClient().isHostedMode())) {
			projList = connection.getTeamForgeClient().getProjectList();
		} else {
			projList = connection.getTeamForgeClient().getUserProjectList();
		}
		ProjectRow[] projRows = projList.getDataRows();
		// Each row becomes a Project with its locked flag. The result is a HashSet, so the
		// server's row order is lost.
		for (ProjectRow projRow : projRows) {
			String projectId = projRow.getId();

			Project project = new Project(projectId, projRow.getTitle(),
					projRow.getPath(), projRow.getDescription(), projRow
							.getDateCreated());
			project.setLocked(projRow.getLocked());

			projects.add(project);
		}
		return projects;
	}

	public Project getProject(String projectId) throws RemoteException {
		Project project = null;
    	// Returns null when the server returns no data object. Otherwise each of the six update
    	// calls below fetches one kind of child data with its own remote requests and stores it on
    	// the new Project.
    	ProjectDO projectData = this.connection.getTeamForgeClient().getProjectData(projectId);
    	if (projectData != null) {
    		project = new Project(projectData.getId(), projectData.getTitle(), projectData.getPath(), projectData.getDescription(),
    				projectData.getCreatedDate());
			// updateRepositoryTrackersFor goes through updateTrackerData, which reads
			// repositoryData, so getProject also depends on setRepositoryData having run.
			updateRepositoryTrackersFor(project);
			updateRepositoryTaskGroupsFor(project);
			updateRepositoryUsersFor(project);
			updateRepositoryPlanningFoldersFor(project);
			updateRepositoryReleasesFor(project);
			updateRepositoryTeamsFor(project);
    	}
    	return project;
	}
	
	public Set<TaskGroup> getAllTaskGroupsForProject(String projectId) throws RemoteException
	{
		Set<TaskGroup> taskGroups = new HashSet<TaskGroup>();
		// The ID may be a project ID or a task group ID; the recursive
		// updateRepositoryTaskGroupsFor passes a group ID here to list its child groups.
		TaskGroupList taskGroupList = this.connection.getTaskClient().getTaskGroupList(projectId);
		TaskGroupRow[] taskGroupRows = taskGroupList.getDataRows();
		for (TaskGroupRow taskGroupRow : taskGroupRows) {
			TaskGroup taskGroup = new TaskGroup(taskGroupRow.getId(), taskGroupRow.getTitle(), taskGroupRow.getPath(), taskGroupRow.getDescription(),
					taskGroupRow.getParentFolderId(),taskGroupRow.getProjectId());
			taskGroups.add(taskGroup);
		}
	
		return taskGroups;
	}
	
	public Set<Tracker> getAllTrackersForProject(String projectId) throws RemoteException {
		Set<Tracker> trackers = new HashSet<Tracker>();
		TrackerList trackerList = connection.getTrackerClient()
				.getTrackerList(projectId);
		// Each row becomes a Tracker with its icon. Fields, assignments and workflow transitions
		// stay unloaded until updateTrackerData or getTracker fills them.
		TrackerRow[] trackerRows = trackerList.getDataRows();
		for (TrackerRow trackerRow : trackerRows) {
			Tracker project = new Tracker(trackerRow.getId(), trackerRow
					.getTitle(), trackerRow.getPath(), trackerRow
					.getDescription(), trackerRow.getParentFolderId(),
					trackerRow.getProjectId(), trackerRow.getTrackerUnitId());
			project.setIcon(trackerRow.getIcon());
			trackers.add(project);
		}
		return trackers;
	}

	public Set<TrackerUnit> getTrackerUnitsForProject(String projectId) throws RemoteException {
		Set<TrackerUnit> trackerUnits = new HashSet<TrackerUnit>();
		// Servers that do not report 6.2 support are never asked; the method then returns an empty
		// set.
		if (this.connection.supports62()) {
			TrackerUnitList trackerUnitList = connection.getTrackerClient()
					.getUnitsByProject(projectId);
			// A null list from the server is treated the same as an empty one.
			if (trackerUnitList == null) {
				return trackerUnits;
			}
			TrackerUnitRow[] trackerUnitRows = trackerUnitList.getDataRows();
			for (TrackerUnitRow trackerUnitRow : trackerUnitRows) {
				TrackerUnit trackerUnit = new TrackerUnit();
				trackerUnit.setBaseUnitMultiplier(trackerUnitRow.getBaseUnitMultiplier());
				trackerUnit.setConversionUnitId(trackerUnitRow.getConversionUnitId());
				trackerUnit.setConversionUnitMultiplier(trackerUnitRow.getConversionUnitMultiplier());
				trackerUnit.setDisplayOrder(trackerUnitRow.getDisplayOrder());
				trackerUnit.setId(trackerUnitRow.getId());
				trackerUnit.setLastEditedDate(trackerUnitRow.getLastEditedDate());
				trackerUnit.setName(trackerUnitRow.getName());
				trackerUnit.setProjectId(trackerUnitRow.getProjectId());
				trackerUnit.setVersion(trackerUnitRow.getVersion());
				trackerUnits.add(trackerUnit);
			}
		}
		return trackerUnits;
	}

	// Tracker APIs
	public Tracker getTracker(String trackerId) throws RemoteException {
		Tracker tracker = null;
		try {
			// The tracker is read here and read again by updateTrackerAssignmentData, so one
			// getTracker call makes at least four remote requests: the data twice, the fields and
			// the workflow transitions.
			TrackerDO trackerData = connection.getTrackerClient()
					.getTrackerData(trackerId);
			tracker = new Tracker(trackerData.getId(), trackerData.getTitle(),
					trackerData.getPath(), trackerData.getDescription(),
					trackerData.getParentFolderId(), trackerData.getProjectId(),
					trackerData.getTrackerUnitId());
			tracker.setAutoAssignField(trackerData.getAutoAssignField());
			tracker.setIcon(trackerData.getIcon());

			updateTrackerAssignmentData(tracker);
			updateTrackerFieldData(tracker);
			updateTrackerWorkflowTransitionData(tracker);
		} catch (AxisFault af) {
			// A missing tracker ("NoSuchObjectFault") makes the method return null; any other
			// fault is rethrown.
			if (!af.getFaultCode().getLocalPart().equals(
					"NoSuchObjectFault")) {
				throw af;
			}
		}
		return tracker;
	}
	
	/**
	 * Follows the same pattern as getTracker: null for a missing tracker, other faults rethrown,
	 * and only the project ID is kept.
	 */
	public String getTrackerProjectId(String trackerId) throws RemoteException {
		String result = null;
		try {
			TrackerDO trackerData = connection.getTrackerClient()
					.getTrackerData(trackerId);
			result = trackerData.getProjectId();
		} catch (AxisFault af) {
			if (!af.getFaultCode().getLocalPart().equals(
					"NoSuchObjectFault")) {
				throw af;
			}
		}
		return result;
	}
	/**
	 * Like getTrackerProjectId, but for task groups, read through the task client.
	 */
	public String getTaskGroupProjectId(String taskGroupId) throws RemoteException {
		String result = null;
		try {
			TaskGroupDO taskGroupData = connection.getTaskClient()
				.getTaskGroupData(taskGroupId);
			result = taskGroupData.getProjectId();
		} catch (AxisFault af) {
			if (!af.getFaultCode().getLocalPart().equals(
					"NoSuchObjectFault")) {
				throw af;
			}
		}
		return result;
	}
	/**
	 * Returns null when the group does not exist. updateTaskGroupFieldData only marks the fields
	 * as cached and makes no remote call.
	 */
	public TaskGroup getTaskGroup(String taskGroupId) throws RemoteException {
		TaskGroup taskGroup = null;
		try {
			TaskGroupDO taskGroupData = connection.getTaskClient()
				.getTaskGroupData(taskGroupId);
			taskGroup = new TaskGroup(taskGroupData.getId(), taskGroupData.getTitle(),
					taskGroupData.getPath(), taskGroupData.getDescription(),
					taskGroupData.getParentFolderId(), taskGroupData.getProjectId());
			updateTaskGroupFieldData(taskGroup);
		} catch (AxisFault af) {
			if (!af.getFaultCode().getLocalPart().equals(
					"NoSuchObjectFault")) {
				throw af;
			}
		}
		return taskGroup;
	}
	private void updateTrackerData( Tracker tracker ) throws RemoteException {
		// Refreshes only the parts that the tracker already cached in repositoryData had loaded. A
		// tracker that is not in the cache gets none of its details loaded, so callers that need
		// fields must call updateTrackerFieldData directly.
		Tracker oldTracker = this.repositoryData.findTracker(tracker.getId());
		if (oldTracker!=null) {
			if (oldTracker.isAssignmentsCached()) {
				updateTrackerAssignmentData(tracker);
			}
			if (oldTracker.isFieldsCached()) {
				updateTrackerFieldData(tracker);
			}
			if (oldTracker.isWorkflowTransitionsCached()) {
				updateTrackerWorkflowTransitionData(tracker);
			}
		}
	}
	
	/**
	 * Returns true is this is a custom flex field (i.e. not a default field for an artifact).
	 * @param fieldName the name of the field
	 * @return true if the name does not match one of the default artifact fields
	 */
	private boolean isFlexField(String fieldName) {
		// A name counts as a default field only if it matches one of these report element key
		// strings exactly. Every other name is a flex field.
		boolean isFlexField = ! (fieldName.equals(TrackerReportElement.GROUP.getKeyString())
				|| fieldName.equals(TrackerReportElement.PRIORITY.getKeyString())
				|| fieldName.equals(TrackerReportElement.ASSIGNEDTO.getKeyString())
				|| fieldName.equals(TrackerReportElement.STATUS.getKeyString())
				|| fieldName.equals(TrackerReportElement.CATEGORY.getKeyString())
				|| fieldName.equals(TrackerReportElement.CUSTOMER.getKeyString())
				|| fieldName.equals(TrackerReportElement.TEAM.getKeyString())
				|| fieldName.equals(TrackerReportElement.REPORTEDINRELEASE.getKeyString())
				|| fieldName.equals(TrackerReportElement.RESOLVEDINRELEASE.getKeyString())
				|| fieldName.equals(TrackerReportElement.AUTOSUMMINGEFFORTS.getKeyString())
				|| fieldName.equals(TrackerReportElement.AUTOSUMMING.getKeyString())
				|| fieldName.equals(TrackerReportElement.AUTOSUMMINGPOINTS.getKeyString())
				|| fieldName.equals(TrackerReportElement.ACTUALEFFORT.getKeyString())
				|| fieldName.equals(TrackerReportElement.ESTIMATEDEFFORT.getKeyString())
				|| fieldName.equals(TrackerReportElement.REMAININGEFFORT.getKeyString())
				|| fieldName.equals(TrackerReportElement.POINTS.getKeyString())
				|| fieldName.equals(TrackerReportElement.ESTIMATEDHOURS.getKeyString())
				|| fieldName.equals(TrackerReportElement.ACTUALHOURS.getKeyString()));

		// A name that matched a key string must also be the name of a TrackerReportElement
		// constant once trimmed and upper-cased with English rules. If valueOf rejects it, the
		// field is treated as flex after all.
		if (!isFlexField) {
			try {
				TrackerReportElement.valueOf(fieldName.trim().toUpperCase(Locale.ENGLISH));
			}
			catch (IllegalArgumentException iae) {
				isFlexField = true;
			}
		}
		return isFlexField;
	}

	private void updateOrderedTrackerFieldData(Tracker tracker) throws RemoteException {
		// Used on 5.4.1 servers. The rows already come in display order and include layout
		// separators, so no grouping or sorting is needed, unlike the older path below.
		OrderedTrackerFieldList orderedTrackerFieldList = this.connection.getTrackerClient().getOrderedTrackerFields(tracker.getId());
		OrderedTrackerFieldRow[] orderedTrackerFieldRows = orderedTrackerFieldList.getDataRows();

		// Never changed, so each field's display order equals the row's own display order.
		int displayOrderOffset = 0;

		for (OrderedTrackerFieldRow orderedTrackerFieldRow : orderedTrackerFieldRows)
		{
			String fieldName = orderedTrackerFieldRow.getFieldName();

			int displayOrder = displayOrderOffset + orderedTrackerFieldRow.getDisplayOrder();
			// These three names are layout markers. They become SeparatorField entries with a
			// label and a position but no values.
			if (fieldName.equals("sectionSeparator")  || fieldName.equals("columnSeparator") || fieldName.equals("rowSeparator"))
			{
				Field separatorField = new SeparatorField(fieldName, orderedTrackerFieldRow.getLabel(), displayOrder);
				tracker.addField(separatorField);
			} else {
				boolean isFlexField = isFlexField(fieldName);

				// Uses the same default-versus-flex rule as the older path, but a repeated name is
				// not forced to flex here, because this path does not group by name.
				Field trackerField = (isFlexField? new FlexField(orderedTrackerFieldRow.getFieldId(), fieldName,
					orderedTrackerFieldRow.getValueType(), orderedTrackerFieldRow.getFieldDisplayType()):
						new Field(orderedTrackerFieldRow.getFieldId(), fieldName,
						orderedTrackerFieldRow.getValueType(), orderedTrackerFieldRow.getFieldDisplayType()));
				trackerField.setDisplayOrder(displayOrder);
				trackerField.setDefaultTextValue(orderedTrackerFieldRow.getDefaultTextValue());
				trackerField.setdefaultUsernames(orderedTrackerFieldRow.getDefaultUsernames());
				trackerField.setDisabled(orderedTrackerFieldRow.getDisabled());
				trackerField.setHelpText(orderedTrackerFieldRow.getHelpText());
				trackerField.setPattern(orderedTrackerFieldRow.getPattern());
				trackerField.setDisplayLines(orderedTrackerFieldRow.getDisplayLines());
				trackerField.setDisplaySize(orderedTrackerFieldRow.getDisplaySize());
				trackerField.setParentFieldId(orderedTrackerFieldRow.getParentFieldId());
				TrackerFieldValueDO[] fieldValues = orderedTrackerFieldRow.getFieldValues();
				NamedValues nameValues = orderedTrackerFieldRow.getParentChildfieldValueMap();
				for (TrackerFieldValueDO fieldValue : fieldValues) {
					String fieldValueId = fieldValue.getId();
					boolean fieldValueIsDefault = fieldValue.getIsDefault();
					String fieldValueValue = fieldValue.getValue();
					String fieldValueValueClass = fieldValue.getValueClass();
					String[] parentValues = null;
					// For each allowed value, the parent values are the names in the parent-child
					// map whose paired value equals this value. parentValues stays null when the
					// map or its names are null, and is an empty array when nothing matches.
					if (nameValues != null) {
						String[] names = nameValues.getNames();
						String[] values = nameValues.getValues();
						ArrayList<String> parentValueList = new ArrayList<String>();
						if (names != null) {
							for (int i = 0; i < names.length; i++) {
								// Names and values are paired by index, so the two arrays are
								// assumed to have the same length.
								if (values[i].equals(fieldValueValue)) {
									parentValueList.add(names[i]);
								}
							}
							parentValues = new String[parentValueList.size()];
							parentValueList.toArray(parentValues);
						}
					}
					trackerField.addFieldValue(fieldValueId, fieldValueIsDefault, fieldValueValue, fieldValueValueClass, parentValues);
				}
				trackerField.setHiddenOnCreate(orderedTrackerFieldRow.getHiddenOnCreate());
				trackerField.setRequired(orderedTrackerFieldRow.getRequired());
				trackerField.setUserFilter(orderedTrackerFieldRow.getUserFilter());
				tracker.addField(trackerField);
			}
			// Checked for every row, separators included, so the comment position is known even
			// though comments are not an editable field here.
			if (orderedTrackerFieldRow.getFieldName().equals("comment")) {
				tracker.setCommentDisplayOrder(displayOrder);
			}

		}

	}
	public void updateTrackerFieldData( Tracker tracker ) throws RemoteException {
		// The cached flag is set before any remote call, so it stays set even when a call below
		// throws.
		tracker.setFieldsCached();
		// If the 5.4.1 server is there
		if (this.connection.supports5410())
		{
			// use getOrderedTrackerFields
			updateOrderedTrackerFieldData(tracker);
			return;
		}

		TrackerFieldDO[] fields =
			this.connection.getTrackerClient().getFields(tracker.getId());

		// Groups fields by upper-cased name so that names differing only in case land together.
		// The TreeMap then visits the groups in sorted key order.
		Map<String, List<TrackerFieldDO>> fieldNameFieldSoapMap = new TreeMap<String, List<TrackerFieldDO>>();

		// For all fields
		for (TrackerFieldDO field : fields) {
			// Group by the uppercase version of the name
			String fieldName = field.getName();
			// Example: fields named "Priority" and "priority" both go under the key PRIORITY.
			String key = fieldName.toUpperCase(Locale.ENGLISH);
			List<TrackerFieldDO> fieldsForName = fieldNameFieldSoapMap.get(key);
			if (fieldsForName == null)
			{
				fieldsForName = new ArrayList<TrackerFieldDO>();
				fieldNameFieldSoapMap.put(key, fieldsForName);
			}
			fieldsForName.add(field);
		}

		// For each name group
		for (Map.Entry<String, List<TrackerFieldDO>> entry : fieldNameFieldSoapMap.entrySet())
		{
			List<TrackerFieldDO> fieldsForName = entry.getValue();

			// Sort the fields so the oldest comes first
			if (fieldsForName.size() > 1)
			{
				// Oldest created date first. Collections.sort is stable, so fields with equal
				// dates keep the server's order.
				Collections.sort(fieldsForName, new Comparator<TrackerFieldDO>()
					{
						public int compare(TrackerFieldDO o1, TrackerFieldDO o2)
						{
							return o1.getCreatedDate().compareTo(o2.getCreatedDate());
						}
					});
			}

			// For all fields sharing the same name
			int index = 0;
			for (TrackerFieldDO field : fieldsForName){
				String fieldType = field.getFieldType();
				String valueType = field.getValueType();
				String id = field.getId();
				String name = field.getName();
				// Only the oldest field of a name group can be a default field. Every later one
				// with the same name is forced to be a FlexField, so a custom field that reuses a
				// default name does not take the default's place.
				boolean isFlexField = (index > 0)?true: isFlexField(name);
				index++;

				Field trackerField = (isFlexField? new FlexField(id, name, valueType, fieldType):new Field(id, name, valueType, fieldType));
				trackerField.setCreatedBy(field.getCreatedBy());
				trackerField.setCreatedDate(field.getCreatedDate());
				trackerField.setDefaultTextValue(field.getDefaultTextValue());
				trackerField.setdefaultUsernames(field.getDefaultUsernames());
				trackerField.setDisabled(field.getDisabled());
				trackerField.setHelpText(field.getHelpText());
				trackerField.setPattern(field.getPattern());
				trackerField.setDisplayLines(field.getDisplayLines());
				trackerField.setDisplaySize(field.getDisplaySize());
				TrackerFieldValueDO[] fieldValues = field.getFieldValues();
				trackerField.setParentFieldId(field.getParentFieldId());
				NamedValues nameValues = field.getParentChildFieldValueMap();
				for (TrackerFieldValueDO fieldValue : fieldValues) {
					String fieldValueId = fieldValue.getId();
					boolean fieldValueIsDefault = fieldValue.getIsDefault();
					String fieldValueValue = fieldValue.getValue();
					String fieldValueValueClass = fieldValue.getValueClass();
					String[] parentValues = null;
					if (nameValues != null) {
						String[] names = nameValues.getNames();
						String[] values = nameValues.getValues();
						ArrayList<String> parentValueList = new ArrayList<String>();
						if (names != null) {
							for (int i = 0; i < names.length; i++) {
								if (values[i].equals(fieldValueValue)) {
									parentValueList.add(names[i]);
								}
							}
							parentValues = new String[parentValueList.size()];
							parentValueList.toArray(parentValues);
						}
					}
					trackerField.addFieldValue(fieldValueId, fieldValueIsDefault, fieldValueValue, fieldValueValueClass, parentValues);
				}
				trackerField.setHiddenOnCreate(field.getHiddenOnCreate());
				trackerField.setLastModifiedBy(field.getLastModifiedBy());
				trackerField.setLastModifiedDate(field.getLastModifiedDate());
				trackerField.setRequired(field.getRequired());
				trackerField.setUserFilter(field.getUserFilter());
				trackerField.setVersion(field.getVersion());
				tracker.addField(trackerField);
			}
		}
	}

	public void updateTrackerAssignmentData( Tracker tracker ) throws RemoteException {
		// Marked as cached before the read, like the other update methods. The tracker data is
		// fetched again even when the caller has just read it.
		tracker.setAssignmentsCached();
		TrackerDO trackerData =
			this.connection.getTrackerClient().getTrackerData(tracker.getId());
		tracker.setAutoAssignField(trackerData.getAutoAssignField());
		NamedValues assignments = trackerData.getAssignments();
		// Assignment names and values are paired by index and added one pair at a time.
		String[] assignmentNames = assignments.getNames();
		String[] assignmentValues = assignments.getValues();

		for (int i = 0; i < assignmentNames.length; i++) {
			tracker.addAssignment(assignmentNames[i], assignmentValues[i]);
		}
	}

	public void updateTrackerWorkflowTransitionData( Tracker tracker ) throws RemoteException {
		// Each allowed transition row is turned into a WorkflowTransition by TrackerArtifactUtil
		// and added to the tracker.
		tracker.setWorkflowTransitionsCached();
		WorkflowTransitionList workflowList =
			connection.getTrackerClient().getAllowedWorkflowTransitionList(tracker.getId());
		WorkflowTransitionRow[] workflowRows = workflowList.getDataRows();
		for (WorkflowTransitionRow workflowRow : workflowRows) {
			WorkflowTransition workflowTransition = TrackerArtifactUtil
					.createWorkflowTransition(tracker, workflowRow);
			tracker.addWorkflowTransition(workflowTransition);
		}
	}

// TaskGroup APIs
// ----------------
	private void updateTaskGroupData( TaskGroup taskGroup ) throws RemoteException {
		// Refreshes a group's fields only when the group cached in repositoryData had them loaded;
		// repositoryData must already be set.
		TaskGroup oldTaskGroup = this.repositoryData.findTaskGroup(taskGroup.getId());
		if (oldTaskGroup!=null) {
			if (oldTaskGroup.isFieldsCached()) {
				updateTaskGroupFieldData(taskGroup);
			}
		}
	}

	public void updateTaskGroupFieldData( TaskGroup taskGroup ) throws RemoteException {
		// Only sets the flag; no task group field data is fetched.
		taskGroup.setFieldsCached();
	}
	
	// User APIs
	public Set<User> getAllUsersForProject(String projectId) throws RemoteException {
		Set<User> users = new HashSet<User>();
		// Project members become Users built from user name, full name and email.
		ProjectMemberList userList = connection.getTeamForgeClient()
				.getProjectMemberList(projectId);
		ProjectMemberRow[] userRows = userList.getDataRows();
		for (ProjectMemberRow userRow : userRows) {
			User user = new User(userRow.getUserName(), userRow.getFullName(),
					userRow.getEmail());
			users.add(user);
		}
		return users;
	}

	public User getUser(String userName) throws RemoteException {
		// Any fault from the server, including a missing user, reaches the caller; unlike
		// getRepositoryUsers, nothing is caught here.
		UserDO userDO = connection.getTeamForgeClient().getUserData(userName);
		return new User(userDO.getUsername(), userDO.getFullName(), userDO.getEmail());
	}

	// Planning folder APIs
	public Set<PlanningFolder> getAllPlanningFoldersForProject(
			String projectId) throws RemoteException {
		// Built at most once per call and only when some folder has a status but no status class,
		// so most calls avoid the extra status-values request.
		Map<String, PlanningStatusValueDO> statusMap = null;
		Set<PlanningFolder> planningFolders = new HashSet<PlanningFolder>();
		PlanningFolderList planningFolderList = connection
				.getPlanningClient().getPlanningFolderList(projectId, true);
		// A null folder list gives an empty set.
		if (planningFolderList == null) {
			return planningFolders;
		}
		PlanningFolderRow[] planningFolderRows = planningFolderList.getDataRows();
		int sequence = 0;
		for (PlanningFolderRow planningFolderRow : planningFolderRows) {
			PlanningFolder planningFolder = new PlanningFolder();
			planningFolder.setDescription(planningFolderRow.getDescription());
			planningFolder.setEndDate(planningFolderRow.getEndDate());
			planningFolder.setParentFolderId(planningFolderRow.getParentFolderId());
			planningFolder.setPath(planningFolderRow.getPath());
			planningFolder.setPlanningFolderId(planningFolderRow.getId());
			planningFolder.setProjectId(planningFolderRow.getProjectId());
			planningFolder.setStartDate(planningFolderRow.getStartDate());
			planningFolder.setTitle(planningFolderRow.getTitle());
			planningFolder.setReleaseId(planningFolderRow.getReleaseId());
			planningFolder.setCapacity(planningFolderRow.getCapacity());
			planningFolder.setStatus(planningFolderRow.getStatus());
			planningFolder.setStatusClass(planningFolderRow.getStatusClass());
			// Rows without a status class get one from the project's status values, matched on the
			// status text. An unknown status leaves the class null.
			if ((planningFolderRow.getStatus() != null) && (planningFolderRow.getStatusClass()==null)) {
				if (statusMap == null) {
					statusMap = new HashMap<String, PlanningStatusValueDO>();
					PlanningStatusValueDO[] statusValues = getPlanningStatusValues(projectId);
					if (statusValues!=null) {
						for (PlanningStatusValueDO statusValue : statusValues) {
							statusMap.put(statusValue.getValue(), statusValue);
						}
					}
				}
				PlanningStatusValueDO statusValue = statusMap.get(planningFolder.getStatus());
				if (statusValue !=null) {
					planningFolder.setStatusClass(statusValue.getValueClass());
				}
			}
			// The set does not keep order, so this counter records the server's row order: the
			// first row gets 0, the next 1, and so on.
			planningFolder.setSequence(sequence++);

			planningFolders.add(planningFolder);
		}
		
		return planningFolders;
	}
	
	// Tag APIs
	public Set<Tag> getAllTagsForProject(String projectId) throws RemoteException {
		Set<Tag> tags = new HashSet<Tag>();
		// A null tag list gives an empty set; each row is converted by Tag.create.
		TagList tagList = this.connection.getTagClient().listTags(projectId);
		if (tagList != null) {
			TagRow[] tagRows = tagList.getDataRows();
			for (TagRow tagRow : tagRows) {
				tags.add(Tag.create(tagRow));
			}
		}
		return tags;
	}
	
	// Team APIs
	public Set<Team> getAllTeamsForProject(String projectId) throws RemoteException
	{
		Set<Team> teams = new HashSet<Team>();
		// A null team list gives an empty set. Parent teams are linked later by
		// updateRepositoryTeamsFor, not here.
		TeamList teamList = connection.getTeamClient().getTeamListForProject(projectId);
		if (teamList == null) {
			return teams;
		}
		TeamRow[] teamRows = teamList.getDataRows();
		for (TeamRow teamRow : teamRows) {
			Team team = new Team();
			team.setDescription(teamRow.getDescription());
			team.setId(teamRow.getId());
			team.setMemberUserNames(teamRow.getMemberUserNames());
			team.setParentTeamId(teamRow.getParentTeamId());
			team.setProjectId(teamRow.getProjectId());
			team.setTeamOwnerUserName(teamRow.getTeamOwnerUserName());
			team.setTitle(teamRow.getTitle());
			team.setVersion(teamRow.getVersion());
			teams.add(team);
		}
		return teams;

	}

	public PlanningStatusValueDO[] getPlanningStatusValues(String projectId) throws RemoteException {
		return connection.getPlanningClient().getPlanningStatusValues(projectId);		
	}
	// Release APIs
	public Set<FrsPackage> getFileReleasePackages(String projectId) throws RemoteException
	{
		Set<FrsPackage> packages = new HashSet<FrsPackage>();
		PackageList packageList = connection.getFrsClient().getPackageList(projectId);
		PackageRow[] packageRows = packageList.getDataRows();
		// Example: a package path "p" on server URL S becomes S + "/sf/frs/do/listReleases/p".
		String urlBase = serverUrl + "/sf/frs/do/listReleases/";
		for(PackageRow packageRow : packageRows) {
			FrsPackage frsPackage = new FrsPackage(packageRow.getId(), packageRow.getTitle(), urlBase + packageRow.getPath());
			packages.add(frsPackage);
		}
		return packages;
	}

	public Set<Release> getFrsPackageReleases( FrsPackage frsPackage ) throws RemoteException {
		Set<Release> releases = new HashSet<Release>();
		ReleaseList releaseList = connection.getFrsClient().getReleaseList(frsPackage.getFrsPackageId());
		ReleaseRow[] releaseRows = releaseList.getDataRows();
		// Release URLs follow the same pattern with "/sf/frs/do/viewRelease/" and keep each
		// release's status.
		String urlBase = serverUrl + "/sf/frs/do/viewRelease/";
		for(ReleaseRow releaseRow : releaseRows) {
			Release release = new Release(frsPackage, releaseRow.getId(), releaseRow.getTitle(), 
				urlBase + releaseRow.getPath(), releaseRow.getStatus());
			releases.add(release);
		}
		return releases;
	}

	/**
	 * Makes one request for the packages and then one per package, so the cost grows with the
	 * number of packages.
	 */
	public Set<Release> getAllFrsPackageReleasesForProject( String projectId ) throws RemoteException {
		Set<Release> releases = new HashSet<Release>();

		Set<FrsPackage> packages = getFileReleasePackages(projectId);
		for (FrsPackage frsPackage : packages) {
			Set<Release> packageReleases = getFrsPackageReleases(frsPackage);
			for (Release release :packageReleases) {
				releases.add(release);
			}
		}
		return releases;
	}
	
	// Find user APIs
	public Set<User> getRepositoryUsers(String[] queryUserNames) throws RemoteException {
		// A null array gives an empty immutable set, so callers must not add to that result.
		if (queryUserNames==null)
			return Collections.emptySet();
		Set<User> result = new HashSet<User>();
		for (String userName : queryUserNames) {
			try {
				UserDO userData = connection.getTeamForgeClient().getUserData(userName);
				result.add(new User(userData.getUsername(), userData.getFullName(), userData.getEmail()));
			}
			catch (AxisFault af) {
				// Users that do not exist are skipped one by one; any other fault stops the loop
				// and is rethrown.
				if (!af.getFaultCode().getLocalPart().equals(
					"NoSuchObjectFault")) {
					throw af;
				}
			}
		}
		return result;
	}

	public Set<User> findRepositoryUsers(String query ) throws RemoteException {
		Set<User> result = new HashSet<User>();
		try {
			// Each matching row becomes a User; faults are passed on to the caller.
			UserList users = this.connection.getTeamForgeClient().findUsers(query);
			for (UserRow userRow : users.getDataRows()) {
				result.add(new User(userRow.getUserName(), userRow.getFullName(), userRow.getEmail()));
			}
		}
		catch (AxisFault af) {
			throw af;
		}
		return result;
	}

	private void updateUserData( User user ) throws RemoteException {
		//TODO Implement this if needed...
	}
	private void updatePlanningFolderData( PlanningFolder planningFolder ) throws RemoteException {
		//TODO Implement this if needed...
	}
	private void updateTeamData( Team team ) throws RemoteException {
		//TODO Implement this if needed...
	}
	private void updateReleaseData( Release release ) throws RemoteException {
		//TODO Implement this if needed...
	}
	private void updateTagData( Tag tag ) throws RemoteException {
		//TODO Implement this if needed...
	}
	public Set<TaskData> executeRepositoryQuery(IRepositoryQuery query) throws RemoteException {
		// Every repository query is treated as a tracker query; task group queries go through
		// executeTaskGroupQuery.
		return executeTrackerQuery(query);
	}

	private void addDateFilter(String filterName, String dateString,
			List<Filter> filterList) {
		addDateFilter(filterName, dateString, filterList, false);
	}

	private void addDateFilter(String filterName, String dateString,
			List<Filter> filterList, boolean flexField) {
		// The string must be epoch milliseconds. A non-numeric value leaves date null, and no
		// filter is added.
		Date date = null;
		try {
			long dateLong = Long.parseLong(dateString);
			date = new Date(dateLong);
		} catch (NumberFormatException e) {
			// nothing to do for now
		}
		if (date != null) {
			// The date is formatted with the Filter class's own date format before it goes into a
			// filter.
			String filterString = Filter.DATE_FORMAT.format(date);
			if (flexField) {
				// Zero out the time part
				 filterString = filterString.substring(0,12) + "00:00:00.000" + filterString.substring(24);
			}
			Filter soapFilter = new Filter(filterName, filterString);
			filterList.add(soapFilter);
		}
	}

	private void addDaysFilter(String filterName, String daysString,
			List<Filter> filterList) {
		addDaysFilter(filterName, daysString, filterList, false);
	}

	private void addDaysFilter(String filterName, String daysString, List<Filter> filterList, boolean flexField) {
		// Counts days back from now on a GMT calendar, then hands the result to addDateFilter as a
		// millisecond string.
		Calendar newCalendar = Calendar.getInstance();
		newCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Example: "7" becomes -7, which means seven days before now. A non-numeric string throws
		// NumberFormatException out of the query.
		int days = Integer.parseInt(daysString) * -1;
		newCalendar.add(Calendar.DAY_OF_MONTH, days);
		long dateLong = newCalendar.getTimeInMillis();
		addDateFilter(filterName, Long.toString(dateLong), filterList, flexField);
	}
	
	public Set<TaskData> executeTrackerQuery(IRepositoryQuery query) throws RemoteException {
		// Cleared so that "Team:" values in this query read a fresh board team configuration
		// instead of one cached by an earlier query.
		teamConfiguration = null;
		Set<TaskData> artifacts = new HashSet<TaskData>();

		List<Filter> filterList = new ArrayList<Filter>();
		query.setAttribute(TrackerReportElement.TRACKER_ID.getKeyString(), query.getAttribute(TrackerReportElement.TRACKER_ID.getKeyString()));

		// These four attributes carry epoch milliseconds and become filters of the same name.
		if (query.getAttribute("modifiedAfter")!=null)
			addDateFilter("modifiedAfter",query.getAttribute("modifiedAfter"), filterList);
		if (query.getAttribute("modifiedBefore")!=null)
			addDateFilter("modifiedBefore",query.getAttribute("modifiedBefore"), filterList);

		if (query.getAttribute("submittedAfter")!=null)
			addDateFilter("submittedAfter",query.getAttribute("submittedAfter"), filterList);
		if (query.getAttribute("submittedBefore")!=null)
			addDateFilter("submittedBefore",query.getAttribute("submittedBefore"), filterList);

		// The relative forms reuse the absolute filter names: "modifiedDays" N becomes a
		// "modifiedAfter" filter set N days before now.
		if (query.getAttribute("modifiedDays")!=null)
			addDaysFilter("modifiedAfter",query.getAttribute("modifiedDays"), filterList);
		if (query.getAttribute("submittedDays")!=null)
			addDaysFilter("submittedAfter",query.getAttribute("submittedDays"), filterList);
				
		// Several selected values arrive joined by "_%". Each one becomes its own filter with the
		// same name, and the value "Any" (any case) means no filter.
		if (query.getAttribute("reportedInReleaseTitle") != null
				&& !query.getAttribute("reportedInReleaseTitle")
						.equalsIgnoreCase("Any")) {
			String reportedInRelease = query.getAttribute("reportedInReleaseTitle");
			String[] values = getValues(reportedInRelease);
			for (String value : values) {
				Filter filter = new Filter("reportedInReleaseTitle", value);
				filterList.add(filter);
			}
		}

		if (query.getAttribute("resolvedInReleaseTitle") != null
				&& !query.getAttribute("resolvedInReleaseTitle")
				.equalsIgnoreCase("Any")) {
			String resolvedInRelease = query.getAttribute("resolvedInReleaseTitle");
			String[] values = getValues(resolvedInRelease);
			for (String value: values) {
				Filter filter = new Filter("resolvedInReleaseTitle", value);
				filterList.add(filter);
			}
		}

		// Customer and group also skip values that are blank after trimming.
		if (query.getAttribute("customer") != null
				&& query.getAttribute("customer").trim().length() > 0
				&& !query.getAttribute("customer").equalsIgnoreCase("Any")) {
			String customer = query.getAttribute("customer");
			String[] values = getValues(customer);
			for (String value : values) {
				Filter filter = new Filter("customer", value);
				filterList.add(filter);
			}
		}
		if (query.getAttribute("group") != null
				&& query.getAttribute("group").trim().length() > 0
				&& !query.getAttribute("group").equalsIgnoreCase("Any")) {
			String group = query.getAttribute("group");
			String[] values = getValues(group);
			for (String value : values) {
				Filter filter = new Filter("group", value);
				filterList.add(filter);
			}
		}
		if (query.getAttribute(TrackerReportElement.PRIORITY.getKeyString()) != null
				&& !query.getAttribute(TrackerReportElement.PRIORITY.getKeyString())
						.equalsIgnoreCase("Any")) {
			String priority = query.getAttribute(TrackerReportElement.PRIORITY.getKeyString());
			String[] priorities = getValues(priority);
			for (String priorityValue : priorities) {
				Filter priorityFilter = new Filter(TrackerReportElement.PRIORITY.getKeyString(), priorityValue);
				// The value "none" (any case) is sent to the server as priority "0".
				if (priorityValue.equalsIgnoreCase("none")) {
					priorityFilter.setValue("0");
				}
				filterList.add(priorityFilter);
			}
		}
		if (query.getAttribute(TrackerReportElement.STATUS.getKeyString()) != null
				&& !query.getAttribute(TrackerReportElement.STATUS.getKeyString())
						.equalsIgnoreCase("Any")) {
			String status = query.getAttribute(TrackerReportElement.STATUS.getKeyString());
			String[] statuses = getValues(status);
			for (String statusValue : statuses) {
				String key = TrackerReportElement.STATUS.getKeyString();
				// Special values are sent under "statusClass" instead of "status": ALLOPEN becomes
				// "Open" and every other special value becomes "Close".
				if (isSpecialQueryValue(statusValue)) {
					key = "statusClass";
					if (statusValue.equalsIgnoreCase(IApplicationFolderConstants.SpecialQueryValues.ALLOPEN.toString()))
					{
						statusValue = "Open";
					}
					else
					{
						statusValue = "Close";
					}
				}
				Filter statusFilter = new Filter(key, statusValue);
				filterList.add(statusFilter);
			}
		}
		
		String trackerId = query.getAttribute(TrackerReportElement.TRACKER_ID
				.getKeyString());
		String planningFolderId = null;
		if (query.getAttribute(TrackerReportElement.PLANNINGFOLDER.getKeyString()) != null
				&& !query
						.getAttribute(TrackerReportElement.PLANNINGFOLDER.getKeyString())
						.equalsIgnoreCase("Any")) {
			planningFolderId = query
					.getAttribute(TrackerReportElement.PLANNINGFOLDER.getKeyString());
			// Planning folder filters are added only when a tracker ID is present. Without one,
			// planningFolderId still decides below which list API to call.
			if (trackerId != null) {
				String[] planningFolderIds = getValues(planningFolderId);
				for (String planningFolderIdValue : planningFolderIds) {
					Filter planningFolderFilter = new Filter("planningFolderId",
							planningFolderIdValue);
					filterList.add(planningFolderFilter);
				}
			}
		}
		
		if (query.getAttribute(TrackerReportElement.ASSIGNEDTO.getKeyString()) != null
				&& query.getAttribute(TrackerReportElement.ASSIGNEDTO.getKeyString())
						.length() > 0
				&& !query.getAttribute(TrackerReportElement.ASSIGNEDTO.getKeyString())
						.equalsIgnoreCase("Any")) {
			String[] assignedToValues = getValues(query
					.getAttribute(TrackerReportElement.ASSIGNEDTO.getKeyString()));
			for (String assignedToValue: assignedToValues) {
				// A "Team:" value is replaced by one filter for each team member returned by
				// getTeamMemberValues; if no members are found, no filter is added for that value.
				if (assignedToValue.startsWith("Team:")) {
					String[] teamMembers = getTeamMemberValues(query.getAttribute("projectId"), assignedToValue);
					for (String teamMember: teamMembers) {
						Filter assignedToFilter = new Filter(TrackerReportElement.ASSIGNEDTO.getKeyString(), teamMember);
						filterList.add(assignedToFilter);
					}
				}
				else {
					Filter assignedToFilter = new Filter(TrackerReportElement.ASSIGNEDTO.getKeyString(), assignedToValue);
					filterList.add(assignedToFilter);
				}
			}
		}

		if (query.getAttribute(TrackerReportElement.SUBMITTEDBY.getKeyString()) != null
				&& query.getAttribute(TrackerReportElement.SUBMITTEDBY.getKeyString())
						.length() > 0
						&& !query.getAttribute(TrackerReportElement.SUBMITTEDBY.getKeyString())
						.equalsIgnoreCase("Any")) {
			// Submitted-by values follow the same split and team expansion as assigned-to.
			String[] submittedByValues = getValues(query.getAttribute(TrackerReportElement.SUBMITTEDBY.getKeyString()));
			for (String submittedByValue: submittedByValues) {
				if (submittedByValue.startsWith("Team:")) {
					String[] teamMembers = getTeamMemberValues(query.getAttribute("projectId"), submittedByValue);
					for (String teamMember: teamMembers) {
						Filter submittedByFilter = new Filter(TrackerReportElement.SUBMITTEDBY.getKeyString(), teamMember);
						filterList.add(submittedByFilter);
					}
				}
				else {
					Filter submittedByFilter = new Filter(TrackerReportElement.SUBMITTEDBY.getKeyString(), submittedByValue);
					filterList.add(submittedByFilter);
				}
			}
		}
		if (query.getAttribute(TrackerReportElement.CATEGORY.getKeyString()) != null
				&& !query.getAttribute(TrackerReportElement.CATEGORY.getKeyString())
					.equalsIgnoreCase("Any")) {
				String[] categoryValues = getValues(query.getAttribute(TrackerReportElement.CATEGORY.getKeyString()));
				for (String categoryValue : categoryValues) {
				Filter categoryFilter = new Filter(TrackerReportElement.CATEGORY.getKeyString(),
						categoryValue);
				filterList.add(categoryFilter);
			}
		}

		if (query.getAttribute(TrackerReportElement.TEAM.getKeyString()) != null
				&& !query.getAttribute(TrackerReportElement.TEAM.getKeyString())
						.equalsIgnoreCase("Any")) {
			// The team attribute is sent whole as one "teamId" filter and is not split on "_%".
			Filter teamFilter = new Filter("teamId", query.getAttribute(TrackerReportElement.TEAM
					.getKeyString()));
			filterList.add(teamFilter);
		}

		boolean hasFlexCriteria = false;
		Map<String, String> attributes = query.getAttributes();
		Set<String> keys = attributes.keySet();
		for (String key : keys) {
			// The attribute key holds the field name after the 10-character "flexField_" prefix;
			// for "flexField_Severity" the filter name is "Severity".
			if (key.startsWith("flexField_")) {
				String flexValues = attributes.get(key);
				if (flexValues != null) {

					// The field is looked up in repositoryData by tracker ID and name to learn its
					// type. A field that is not found is handled like a text field.
					Field flexField = getRepositoryData()
							.getTrackerUserDefinedFieldByName(
									query
											.getAttribute(TrackerReportElement.TRACKER_ID
													.getKeyString()), key
									.substring(10));
					// Date flex fields become one filter per day through addFlexDateFilters and do
					// not set hasFlexCriteria.
					if (flexField!=null && flexField.getFieldType().equals("date")) {
						try {
							addFlexDateFilters(flexField.getName(), flexValues, filterList);
						} catch (ParseException e) {
							// A date range that cannot be parsed drops only this field's criteria;
							// the rest of the query still runs.
							continue;
						}
					}
					else
					{
						String[] values = getValues(flexValues);
						for (String value: values) {
							if (value.startsWith("Team:")) {
								String[] teamMembers = getTeamMemberValues(query.getAttribute("projectId"), value);
								for (String teamMember: teamMembers) {
									Filter flexFilter = new Filter(key
											.substring(10), teamMember);
									filterList.add(flexFilter);
								}
							}
							else {
								Filter flexFilter = new Filter(key
										.substring(10), value);
								filterList.add(flexFilter);
							}
						// Set only when a non-date flex field has criteria. It keeps the query off
						// the planning folder API, which is then not used.
						hasFlexCriteria = true;
						}
					}
				}
			}
		}

		Filter[] filters = null;
		// With no criteria at all, a null filter array is sent rather than an empty one.
		if (filterList.size() > 0) {
			filters = filterList.toArray(new Filter[0]);
		}
		SortKey[] sortKeys = null;

		// Project-wide ("proj...") queries, and queries with neither a tracker
		// nor a planning folder, use getArtifactList. It does not return the
		// planning folder of an item, so planning folder queries use the
		// APIs below.
		if ((trackerId != null && trackerId.startsWith("proj"))
				|| (trackerId == null && planningFolderId == null))
		{
			// This branch runs for project-wide IDs starting with "proj" and for queries with
			// neither a tracker nor a planning folder.
			ArtifactRow[] artifactRows = null;
			ArtifactList artifactList =
				connection.getTrackerClient().getArtifactList(trackerId,
																					 filters, true);
			artifactRows = artifactList.getDataRows();
			// Each row costs three more requests (comments, attachments, associations), so a large
			// result means many calls.
			for (ArtifactRow artifactRow : artifactRows) {
				String artifactId = artifactRow.getId();
				CommentList commentList =
					connection.getTeamForgeClient()
							.getCommentList(artifactId);
				AttachmentList attachmentList =
						getAttachmentList(artifactId, false);
				TaskData taskData = TrackerArtifactUtil.getTaskDataForSoapRow(
					artifactRow, commentList, attachmentList, serverUrl, connection);
				AssociationList associationList = connection.getTeamForgeClient().getAssociationList(artifactId);
				TrackerArtifactUtil.createAssociationAttributes(taskData, associationList,true, true);
				artifacts.add(taskData);
			}
		}
		// Otherwise, we support Tracker-specific queries based upon
		// filters.
		else {
			ArtifactDetailRow[] artifactDetailRows = null;
			// Use the planning folder API unless there are flex field criteria
			// or a specific tracker is selected.
			if (planningFolderId != null && !hasFlexCriteria && (trackerId == null || !trackerId.startsWith("tracker"))) {
				// This branch runs for a planning folder query with no non-date flex criteria,
				// when the tracker ID is null or does not start with "tracker".
				connection.getPlanningClient().getPlanningFolderData(planningFolderId);
				ArtifactsInPlanningFolderList planningFolderList = connection.getPlanningClient().getArtifactListInPlanningFolder(planningFolderId,
						filters, true);
				ArtifactsInPlanningFolderRow[] artifactInPlanningFolderRows = planningFolderList.getDataRows();
				for (ArtifactsInPlanningFolderRow artifactsInPlanningFolderRow : artifactInPlanningFolderRows) {
					String artifactId = artifactsInPlanningFolderRow.getId();
					CommentList commentList = connection.getTeamForgeClient()
							.getCommentList(artifactId);
					AttachmentList attachmentList = getAttachmentList(artifactId, false);
					TaskData taskData = TrackerArtifactUtil.getTaskDataForArtifactsInPlanningFolderSoapRow(
							artifactsInPlanningFolderRow, commentList,
							attachmentList, serverUrl, connection);
					AssociationList associationList = connection.getTeamForgeClient().getAssociationList(artifactId);
					TrackerArtifactUtil.createAssociationAttributes(taskData, associationList,true, true);
					artifacts.add(taskData);
				}
			}
			else {
				// A null sort key, start index 0 and count -1 are passed as given. Every other
				// combination of tracker and planning folder IDs ends here.
				ArtifactDetailList artifactList =
					connection.getTrackerClient().getArtifactDetailList(trackerId,
																						 null, filters,
																						 sortKeys, 0, -1, false, true);
				artifactDetailRows = artifactList.getDataRows();
				for (ArtifactDetailRow artifactRow : artifactDetailRows) {
                    // When both a planning folder and a tracker were chosen, rows whose folder is
                    // not that tracker are dropped, which narrows the result to that tracker.
                    if (planningFolderId != null && trackerId != null && !artifactRow.getFolderId().equals(trackerId)) {
                        continue;
                    }
					String artifactId = artifactRow.getId();
					CommentList commentList =
						connection.getTeamForgeClient()
								.getCommentList(artifactId);
					AttachmentList attachmentList =
							getAttachmentList(artifactId, false);
					TaskData taskData = TrackerArtifactUtil.getTaskDataForDetailSoapRow(
						artifactRow, commentList, attachmentList, serverUrl,connection);
					// Populate the association attributes
					AssociationList associationList =
						connection.getTeamForgeClient().getAssociationList(artifactId);
					TrackerArtifactUtil.createAssociationAttributes(taskData, associationList,true, true);
					artifacts.add(taskData);
				}
			}
		}
		return artifacts;
	}

	private void addFlexDateFilters(String filterName, String daysString, List<Filter> filterList) throws ParseException {
		// A value without "-" is a day count N. It produces N+1 midnight filters, for today and
		// each of the N days before; "2" gives filters for 0, 1 and 2 days ago.
		if (!daysString.contains("-"))
		{
			int days = Integer.parseInt(daysString) + 1;

			for (int i = 0; i < days;++i)
			{
				String ds = Integer.toString(i);
				addDaysFilter(filterName,ds, filterList, true);
			}
			return;
		}

		// Otherwise the value is "from_%to", with both dates in yyyy-MM-dd form. A missing second
		// part throws ArrayIndexOutOfBoundsException, not ParseException.
		String[] fromToDates = daysString.split("_%");
		Date parsedFromDate = formatter.parse(fromToDates[0]);
		Calendar newCalendar = Calendar.getInstance();
		newCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		newCalendar.setTime(parsedFromDate);
		Date parsedToDate = formatter.parse(fromToDates[1]);
		// The do-while always emits the start day and then steps one day at a time while the
		// current day is before the end date. From day D to day D+3 this gives D, D+1 and D+2, and
		// a start after the end still gives one filter.
		do {
			Date filterDate = newCalendar.getTime();
			Filter soapFilter = new Filter(filterName, Filter.DATE_FORMAT.format(filterDate));
			filterList.add(soapFilter);
			newCalendar.add(Calendar.DAY_OF_MONTH, 1);
		} while (newCalendar.getTime().before(parsedToDate));
		
	}

	public void createArtifactDependency( String parentId, String childId, String description ) throws RemoteException, PlanningFolderRuleViolationException {
		// The parent comes first and the child second; the server may refuse with
		// PlanningFolderRuleViolationException.
		this.connection.getTrackerClient().createArtifactDependency(parentId, childId, description);
	}

	public void removeArtifactDependency( String parentId, String childId ) throws RemoteException {
		this.connection.getTrackerClient().removeArtifactDependency(parentId, childId);
	}

	public ArtifactDependency[] getChildDependencies( String artifactId ) throws RemoteException {
		List<ArtifactDependency> dependencyList = new ArrayList<ArtifactDependency>();
		ArtifactDependencyList soapList =
			this.connection.getTrackerClient().getChildDependencyList(artifactId);
		ArtifactDependencyRow[] dependencyRows = soapList.getDataRows();
		for (ArtifactDependencyRow dependencyRow: dependencyRows) {
			ArtifactDependency dependency = getArtifactDependency(dependencyRow);
			dependencyList.add(dependency);
		}
		ArtifactDependency[] dependencies = new ArtifactDependency[dependencyList.size()];
		dependencyList.toArray(dependencies);
		// Child dependencies are returned sorted by ArtifactDependency's natural order; parent
		// dependencies keep the server's order.
		Arrays.sort(dependencies);
		return dependencies;
	}

	public ArtifactDependency[] getParentDependencies( String artifactId ) throws RemoteException {
		List<ArtifactDependency> dependencyList = new ArrayList<ArtifactDependency>();
		ArtifactDependencyList soapList =
			this.connection.getTrackerClient().getParentDependencyList(artifactId);
		ArtifactDependencyRow[] dependencyRows = soapList.getDataRows();
		for (ArtifactDependencyRow dependencyRow: dependencyRows) {
			ArtifactDependency dependency = getArtifactDependency(dependencyRow);
			dependencyList.add(dependency);
		}
		ArtifactDependency[] dependencies = new ArtifactDependency[dependencyList.size()];
		dependencyList.toArray(dependencies);
		return dependencies;
	}

	/**
	 * Copies every column of the row, including both ends' status class and whether the user may
	 * view them.
	 */
	private ArtifactDependency getArtifactDependency( ArtifactDependencyRow dependencyRow ) {
		ArtifactDependency dependency = new ArtifactDependency();
		dependency.setDescription(dependencyRow.getDescription());
		dependency.setHasViewPermission(dependencyRow.getHasViewPermission());
		dependency.setOriginId(dependencyRow.getOriginId());
		dependency.setOriginStatus(dependencyRow.getOriginStatus());
		dependency.setOriginStatusClass(dependencyRow.getOriginStatusClass());
		dependency.setOriginTitle(dependencyRow.getOriginTitle());
		dependency.setTargetId(dependencyRow.getTargetId());
		dependency.setTargetStatus(dependencyRow.getTargetStatus());
		dependency.setTargetStatusClass(dependencyRow.getTargetStatusClass());
		dependency.setTargetTitle(dependencyRow.getTargetTitle());
		return dependency;
	}

	public TaskDependency[] getParentTaskDependencies( String taskId ) throws RemoteException {
		List<TaskDependency> dependencyList = new ArrayList<TaskDependency>();
		TaskList soapList =
			this.connection.getTaskClient().getPredecessorTaskList(taskId);
		// Predecessor tasks are the parents; each row is copied by getTask into a TaskDependency.
		TaskRow[] dependencyRows = soapList.getDataRows();
		for (TaskRow dependencyRow: dependencyRows) {
			TaskDependency task = getTask(dependencyRow);
			dependencyList.add(task);
		}
		TaskDependency[] dependencies = new TaskDependency[dependencyList.size()];
		dependencyList.toArray(dependencies);
		return dependencies;
	}

	public TaskDependency[] getChildTaskDependencies( String taskId ) throws RemoteException {
		return getChildTaskDependencies(taskId, new ArrayList<TaskDependency>(), false, null);
	}

	public TaskDependency[] getChildTaskDependencies( String taskId, boolean includeNested ) throws RemoteException {
		return getChildTaskDependencies(taskId, new ArrayList<TaskDependency>(), includeNested, null);
	}
	/**
	 * Successors are appended to the caller's list. With includeNested the walk recurses
	 * depth-first into each successor, so a task reachable along two paths is added once per path.
	 */
	public TaskDependency[] getChildTaskDependencies( String taskId, List<TaskDependency> dependencyList, boolean includeNested, String sessionId ) throws RemoteException {
		if (dependencyList==null) {
			dependencyList = new ArrayList<TaskDependency>();
		}
		TaskList soapList =
			this.connection.getTaskClient().getSuccessorTaskList(taskId);
		TaskRow[] dependencyRows = soapList.getDataRows();
		for (TaskRow dependencyRow: dependencyRows) {
			TaskDependency task = getTask(dependencyRow);
			dependencyList.add(task);
			if (includeNested) {
				// The same list is passed down, so the array built at each level holds everything
				// collected so far, and the outermost call returns the full walk.
				getChildTaskDependencies(task.getId(), dependencyList, true, sessionId);
			}
		}
		TaskDependency[] dependencies = new TaskDependency[dependencyList.size()];
		dependencyList.toArray(dependencies);
		return dependencies;
	}

	/**
	 * Copies the task row field by field into a TaskDependency, including dates, hours, folder and
	 * project details.
	 */
	private TaskDependency getTask( TaskRow taskRow ) {
		TaskDependency task = new TaskDependency();
		task.setAccomplished(taskRow.getAccomplished());
		task.setAssignedToFullName(taskRow.getAssignedToFullName());
		task.setAssignedToUsername(taskRow.getAssignedToUsername());
		task.setCreatedByFullName(taskRow.getCreatedByFullName());
		task.setCreatedByUsername(taskRow.getCreatedByUsername());
		task.setDescription(taskRow.getDescription());
		task.setEndDate(taskRow.getEndDate());
		task.setEstimatedHours(taskRow.getEstimatedHours());
		task.setFolderId(taskRow.getFolderId());
		task.setFolderPath(taskRow.getFolderPath());
		task.setFolderTitle(taskRow.getFolderTitle());
		task.setId(taskRow.getId());
		task.setIncludeWeekends(taskRow.getIncludeWeekends());
		task.setIssues(taskRow.getIssues());
		task.setParentFolderId(taskRow.getParentFolderId());
		task.setPlanned(taskRow.getPlanned());
		task.setPriority(taskRow.getPriority());
		task.setProjectId(taskRow.getProjectId());
		task.setProjectTitle(taskRow.getProjectTitle());
		task.setRequiredHours(taskRow.getRequiredHours());
		task.setStartDate(taskRow.getStartDate());
		task.setStatus(taskRow.getStatus());
		task.setTitle(taskRow.getTitle());
		return task;
	}

	public void createTaskDependency( String parentId, String childId ) throws RemoteException {
		this.connection.getTaskClient().createTaskDependency(parentId, childId);
	}

	public void removeTaskDependency( String parentId, String childId ) throws RemoteException {
		this.connection.getTaskClient().deleteTaskDependency(parentId, childId);
	}
	public Set<TaskData> executeTaskGroupQuery(IRepositoryQuery query) throws RemoteException {
		Set<TaskData> tasks = new HashSet<TaskData>();

		List<Filter> filterList = new ArrayList<Filter>();

		// Priority works as in tracker queries: values are split on "_%", and "none" is sent as
		// "0".
		if (query.getAttribute(TrackerReportElement.PRIORITY.getKeyString()) != null
				&& !query.getAttribute(TrackerReportElement.PRIORITY.getKeyString())
						.equalsIgnoreCase("Any")) {
			String priorityValues = query.getAttribute(TrackerReportElement.PRIORITY.getKeyString());
			String[] values = getValues(priorityValues);
			for (String value : values) {
				Filter priorityFilter = new Filter(TrackerReportElement.PRIORITY.getKeyString(), value);
				if (value.equalsIgnoreCase("none")) {
					priorityFilter.setValue("0");
				}
				filterList.add(priorityFilter);
			}
		}
		String status = null;
		if (query.getAttribute(TrackerReportElement.STATUS.getKeyString()) != null
				&& !query.getAttribute(TrackerReportElement.STATUS.getKeyString())
						.equalsIgnoreCase("Any")) {
			status = query.getAttribute(TrackerReportElement.STATUS.getKeyString());
			String[] values = getValues(status);
			String key = TrackerReportElement.STATUS.getKeyString();
			for (String value : values) {
				// For tasks, ALLOPEN expands into four status filters: "Alert", "NotStarted", "OK"
				// and "Warning".
				if (value.equalsIgnoreCase(IApplicationFolderConstants.SpecialQueryValues.ALLOPEN.toString())) {
					Filter filterAlert = new Filter("status", "Alert");
					filterList.add(filterAlert);
					Filter filterNotStarted = new Filter("status", "NotStarted");
					filterList.add(filterNotStarted);
					Filter filterOk = new Filter("status", "OK");
					filterList.add(filterOk);
					Filter filterWarning = new Filter("status", "Warning");
					filterList.add(filterWarning);
				} else {
					Filter statusFilter = new Filter(key, value);
					// Any other value that contains "All" (case-sensitive) adds no filter, so such
					// values do not narrow the status.
					if (!value.contains("All"))
						filterList.add(statusFilter);
				}
			}
		}

		if (query.getAttribute(TrackerReportElement.ASSIGNEDTO.getKeyString()) != null
				&& query.getAttribute(TrackerReportElement.ASSIGNEDTO.getKeyString())
						.length() > 0
				&& !query.getAttribute(TrackerReportElement.ASSIGNEDTO.getKeyString())
						.equalsIgnoreCase("Any")) {
			String assignedTo = query
					.getAttribute(TrackerReportElement.ASSIGNEDTO.getKeyString());
			String[] values = getValues(assignedTo);
			for (String value: values) {
				if (value.startsWith("Team:")) {
					String[] teamMembers = getTeamMemberValues(query.getAttribute("projectId"), value);
					for (String teamMember: teamMembers) {
						Filter assignedToFilter = new Filter(TrackerReportElement.ASSIGNEDTO.getKeyString(), teamMember);
						filterList.add(assignedToFilter);
					}
				}
				else {
					Filter assignedToFilter = new Filter(TrackerReportElement.ASSIGNEDTO.getKeyString(), value);
					filterList.add(assignedToFilter);
				}
			}
		}

		if (query.getAttribute(TrackerReportElement.SUBMITTEDBY.getKeyString()) != null
				&& query.getAttribute(TrackerReportElement.SUBMITTEDBY.getKeyString())
						.length() > 0
				&& !query.getAttribute(TrackerReportElement.SUBMITTEDBY.getKeyString())
						.equalsIgnoreCase("Any")) {
			String submittedBy = query
					.getAttribute(TrackerReportElement.SUBMITTEDBY.getKeyString());
			String[] values = getValues(submittedBy);
			for (String value: values) {
				if (value.startsWith("Team:")) {
					String[] teamMembers = getTeamMemberValues(query.getAttribute("projectId"), value);
					for (String teamMember: teamMembers) {
						// For tasks, the submitter is filtered under "createdBy", not the report
						// element key used for artifacts.
						Filter submittedByFilter = new Filter("createdBy", teamMember);
						filterList.add(submittedByFilter);
					}
				}
				else {
					Filter submittedByFilter = new Filter("createdBy", value);
					filterList.add(submittedByFilter);
				}
			}
		}

		Filter[] filters = null;
		if (filterList.size() > 0) {
			filters = filterList.toArray(new Filter[0]);
		}
		// Tasks are listed from the folder in the FOLDERID attribute, with a null filter array
		// when there are no criteria.
		TaskList taskList =
			this.connection.getTaskClient().getTaskList(query.getAttribute(TrackerReportElement.FOLDERID
							.getKeyString()), filters);
		TaskRow[] taskRows = taskList.getDataRows();
		for (TaskRow taskRow : taskRows) {
			String taskId = taskRow.getId();
			CommentList commentList =
				connection.getTeamForgeClient().getCommentList(taskId);
			// Task rows carry no attachments, so only comments and associations are fetched for
			// each task.
			TaskData taskData = TrackerArtifactUtil.getTaskDataForDetailSoapRow(
					taskRow, commentList, serverUrl);
			// Populate the association attributes
			AssociationList associationList =
				connection.getTeamForgeClient().getAssociationList(taskId);
			TrackerArtifactUtil.createAssociationAttributes(taskData, associationList,
					true, true);
			tasks.add(taskData);
		}
		// Each task is read again to fill in its modified date; failures are ignored so that the
		// query still returns its tasks.
		updateTaskModifiedDates(tasks);
		return tasks;
	}
	private void updateTaskModifiedDates (Set<TaskData> tasks) {
		for (TaskData taskData: tasks) {
			try {
				updateTaskModifiedDate(taskData);
			} catch (RemoteException e) {
				// if there are any errors, might as well just ignore them.
			}
		}
		
	}
	private void updateTaskModifiedDate(TaskData taskData) throws RemoteException {
		// The task ID is read from the TRACKER_ID attribute of the TaskData built above.
		TaskDO taskDo = connection.getTaskClient().getTaskData(taskData.getRoot()
				.getAttribute(TrackerReportElement.TRACKER_ID.getKeyString())
				.getValue());
		TrackerArtifactUtil.updateTaskData(taskData, taskDo);
	}

	public void deleteArtifact( String artifactId ) throws RemoteException {
		try {
			// Deleting an artifact that no longer exists counts as success; other faults are
			// rethrown.
			this.connection.getTrackerClient().deleteArtifact(artifactId);
		}
		catch (AxisFault af) {
			if (!af.getFaultCode().getLocalPart().equals(
					"NoSuchObjectFault")) {
				throw af;
			}
		}
	}
	public TaskData getRepositoryItem (String itemId) throws RemoteException
	{
		// The ID prefix picks the reader: "artf" for artifacts, "task" for tasks, and any other ID
		// gives null.
		if (itemId.startsWith("artf")) {
			return getArtifact(itemId);
		} else if (itemId.startsWith("task"))
		{
			return getTask(itemId);
		}
		return null;
	}
	
	public void deleteAttachment (String objectId, String attachmentId) throws RemoteException {
		this.connection.getTeamForgeClient().deleteAttachment(objectId, attachmentId);
	}
	
	/**
	 * Returns null for items without attachment support and when listing fails. The failure is
	 * logged, and a dialog is shown only when showDialog is true.
	 */
	private AttachmentList getAttachmentList(String taskId, boolean showDialog) {
		AttachmentList attachmentList = null;
		if (supportsAttachments(taskId))
		{
			try {
				attachmentList =
					this.connection.getTeamForgeClient().listAttachments(taskId);
			} catch (RemoteException e) {
				Status status = new Status(IStatus.ERROR, "com.galroto.ee.tracker.core",
						Messages.TrackerSoapClient_15 + taskId, e);
				StatusHandler.log(status);
				if (showDialog) {
					// syncExec runs the dialog on the UI thread and blocks the calling thread
					// until the user closes it.
					Display.getDefault().syncExec(new Runnable() {
						public void run() {
							MessageDialog
							.openError(Display.getDefault().getActiveShell(),
									Messages.TrackerSoapClient_16, Messages.TrackerSoapClient_17
											+ taskId
											+ Messages.TrackerSoapClient_18);
						}
					});
				}
			}
		}
		return attachmentList;

	}
	public TaskData getArtifact( String taskId ) throws RemoteException {
		TaskData taskData = null;
		// Reading an artifact takes four requests: the artifact, its comments, its attachments (a
		// dialog appears if that fails) and its associations.
		ArtifactDO artifactSoapDo =
			this.connection.getTrackerClient().getArtifactData(taskId);
		CommentList commentList =
			this.connection.getTeamForgeClient().getCommentList(artifactSoapDo.getId());
		AttachmentList attachmentList =
			getAttachmentList(taskId, true);
		taskData = TrackerArtifactUtil.getTaskDataForSoapDo(artifactSoapDo,
				commentList, attachmentList, serverUrl, connection);
		AssociationList associationList =
			this.connection.getTeamForgeClient().getAssociationList(artifactSoapDo.getId());
		TrackerArtifactUtil.createAssociationAttributes(taskData, associationList, true, true);
		return taskData;
	}

	public String postRepositoryItem (TaskData taskData) throws RemoteException, CoreException, PlanningFolderRuleViolationException
	{
		// Prefer the folder ID attribute; fall back to the tracker ID attribute.
	    TaskAttribute attribute = taskData.getRoot().getMappedAttribute(
	                     ApplicationFolderReportElement.FOLDERID.getKeyString());
	    // The folder ID attribute wins. If it is missing or empty, the tracker ID attribute is
	    // used, and that one must exist or getValue below throws.
	    if (attribute == null || attribute.getValue().equals("")) {
				attribute = taskData.getRoot().getMappedAttribute(
	        TrackerReportElement.TRACKER_ID.getKeyString());
			}
		String folderId = attribute.getValue();
		if (folderId != null) {
			// "tracker" folders post artifacts and "taskgrp" folders post tasks. Other folders
			// return null without contacting the server.
			if (folderId.startsWith("tracker")) {
				return postArtifact(taskData);
			} else if (folderId.startsWith("taskgrp")) {
				return postTask(taskData);
			}
		}
		return null;

	}
	
	public String postArtifact( TaskData taskData ) throws RemoteException, CoreException, PlanningFolderRuleViolationException {
		if (taskData.isNew()) {
			// The supports flags tell ArtifactDO which server version fields it may carry. The
			// task data is then copied in, resolving values against serverUrl.
			ArtifactDO artifactSoapDo = new ArtifactDO(
					connection.supports692(),
					connection.supports65(),
					connection.supports61(),
					connection.supports54(),
					connection.supports53());
			TrackerArtifactUtil.getSoapDoForTaskData(taskData, artifactSoapDo,
					serverUrl);
			ArtifactDO newArtifactSoapDO =
				this.connection.getTrackerClient().createArtifact(
					artifactSoapDo.getFolderId(), artifactSoapDo.getTitle(),
					artifactSoapDo.getDescription(), artifactSoapDo
							.getGroup(), artifactSoapDo.getCategory(),
					artifactSoapDo.getStatus(), artifactSoapDo.getCustomer(),
					artifactSoapDo.getPriority(), artifactSoapDo
							.getEstimatedEffort(), artifactSoapDo
							.getRemainingEffort(), artifactSoapDo.getAutosumming(), 
							artifactSoapDo.getPoints(), artifactSoapDo.getAutoSummingPoints(),
							artifactSoapDo
							.getAssignedTo(), artifactSoapDo
							.getReportedReleaseId(), artifactSoapDo.getPlanningFolderId(),
							artifactSoapDo.getTeamId(), artifactSoapDo
							.getFlexFields(), null, null, null);

			// Set the create clone comment
			   TaskAttribute cloneAttribute =
		             taskData.getRoot().getMappedAttribute(TrackerReportElement.CLONE_COMMENT.getKeyString());
		           // A non-empty clone comment is added with a second update right after creation.
		           if (cloneAttribute != null) {
		               String comment = cloneAttribute.getValue();
		               if (comment != null && !comment.isEmpty()) {
		                   this.connection.getTrackerClient().setArtifactData(newArtifactSoapDO,
		                           comment, null, null, null);
		               }
		           }

		           cloneAttribute =
		               taskData.getRoot().getMappedAttribute(TrackerReportElement.CLONE_PARENT_ID.getKeyString());
		           // A non-empty clone parent ID links the parent to the new artifact as a
		           // dependency, with the parent first.
		           if (cloneAttribute != null) {
		               String parentId = cloneAttribute.getValue();
		               if (parentId != null && !parentId.isEmpty()) {
		                   createArtifactDependency(parentId,newArtifactSoapDO.getId(),null);
		               }
		           }

			return newArtifactSoapDO.getId();
		}
		try {
			// The current server copy is read first, so the update carries the server's version
			// and keeps fields that the task data does not set.
			ArtifactDO artifactSoapDo =
				this.connection.getTrackerClient().getArtifactData(
					taskData.getRoot().getAttribute(
							TrackerReportElement.TRACKER_ID.getKeyString())
							.getValue());
			int oldEstimated = artifactSoapDo.getEstimatedEffort();
			int oldActual = artifactSoapDo.getActualEffort();
			int oldRemaining = artifactSoapDo.getRemainingEffort();
			int oldPoints = artifactSoapDo.getPoints();
			TrackerArtifactUtil.getSoapDoForTaskData(taskData, artifactSoapDo,
					serverUrl);
			// When autosumming is on, the efforts read from the server are put back over the
			// values from the task data, so edited efforts are not sent. Points follow the same
			// rule under autosumming points.
			if (artifactSoapDo.getAutosumming()) {
				artifactSoapDo.setEstimatedEffort(oldEstimated);
				artifactSoapDo.setActualEffort(oldActual);
				artifactSoapDo.setRemainingEffort(oldRemaining);
			}
			if (artifactSoapDo.getAutoSummingPoints()) {
				artifactSoapDo.setPoints(oldPoints);
			}
			// The new comment attribute must exist, since getValue is called on it directly;
			// attachments are not passed in this call.
			this.connection.getTrackerClient().setArtifactData(artifactSoapDo,
					taskData.getRoot().getMappedAttribute(
							"task.common.comment.new").getValue(), null, null,
							null);
			for (TaskAttribute attachmentAttribute : taskData
					.getAttributeMapper()
					.getAttributesByType(taskData, "attachment")) {
				TaskAttachmentMapper attachment =
					TaskAttachmentMapper.createFrom(attachmentAttribute);
				// Attachments marked as deleted are removed after the update. One that is already
				// gone is skipped, and other faults abort the post.
				if (TrackerArtifactUtil.isAttachmentDeleted(attachmentAttribute)) {
					try {
						String attachmentTaskId = taskData.getTaskId();
						String attachmentItemId =
							 attachment.getAttachmentId();
						deleteAttachment(attachmentTaskId,attachmentItemId);
					}
					catch (AxisFault af) {
						if (!af.getFaultCode().getLocalPart().equals(
								"NoSuchObjectFault")) {
							throw af;
						}
					}
				}
			}
			// Plugin listeners are told after the server accepted the update and the attachment
			// deletions.
			TrackerCorePlugin.notifyArtifactUpdated(this.connection, artifactSoapDo);
		} catch (RemoteException e) {
			// An unknown host becomes a CoreException that names the repository URL.
			if (TrackerRepositoryConnector.isUnknownHostException(e)) {
				throw new CoreException(RepositoryStatus.createStatus(repositoryData
						.getServerUrl(), IStatus.ERROR,
						"com.galroto.ee.tracker.core",
						Messages.TrackerSoapClient_5 + repositoryData.getServerUrl()));
			} else {
				// A message starting with the version mismatch text becomes a collision error,
				// which tells Mylyn that someone else changed the item.
				if (e.getMessage().startsWith(Messages.TrackerSoapClient_versionMismatch)) {
					throw new CoreException(RepositoryStatus.createCollisionError(repositoryData
							.getServerUrl(), "com.galroto.ee.tracker.core"));
				}
				// The transition violation text must appear after the first character, since
				// indexOf must be greater than 0. It becomes a workflow constraint error that
				// carries the server message.
				if (e.getMessage().indexOf(
						Messages.TrackerSoapClient_transitionViolation) > 0) {
					throw new CoreException(RepositoryStatus.createStatus(repositoryData
							.getServerUrl(), IStatus.ERROR,
							"com.galroto.ee.tracker.core",
							Messages.TrackerSoapClient_workflowConstraintsError
									+ e.getMessage()));
				}
				throw e;
			}
		}
		// Returns the existing item's ID from the TRACKER_ID attribute, not a value from the
		// server.
		return taskData.getRoot().getAttribute(
				TrackerReportElement.TRACKER_ID.getKeyString()).getValue();
	}
	public TaskData getTask( String taskId ) throws RemoteException {
		TaskData taskData = null;
		// Task data is built from the task, its comments and its associations; tasks have no
		// attachment list here.
		TaskDO taskSoapDo =
			connection.getTaskClient().getTaskData(taskId);
		String useId = taskSoapDo.getId();
		CommentList commentList =
			connection.getTeamForgeClient().getCommentList(useId);
		taskData =
			TrackerArtifactUtil.getTaskDataForSoapDo(taskSoapDo, commentList,
					serverUrl);
		AssociationList associationList =
			connection.getTeamForgeClient().getAssociationList(useId);
		TrackerArtifactUtil.createAssociationAttributes(taskData, associationList, true, true);
		return taskData;
	}

	public String postTask( TaskData taskData ) throws RemoteException, CoreException {
		String comment = null;
		TaskAttribute attribute =
			taskData.getRoot().getMappedAttribute("task.common.comment.new");
		if (attribute != null) {
			comment = attribute.getValue();
		}
		return postTask(taskData, comment);
	}
	public String postTask( TaskData taskData, String comment ) throws RemoteException, CoreException {
		String repositoryTimeZoneId = null;
		// The time zone comes from the Mylyn repository registered under this server URL; it stays
		// null when none is registered.
		TaskRepository repository =
			TasksUiPlugin.getRepositoryManager().getRepository(
					serverUrl);
		if (repository != null) {
			repositoryTimeZoneId =
				repository.getTimeZoneId();
		}
		if (taskData.isNew()) {
			TaskDO taskSoapDo = new TaskDO();
			TrackerArtifactUtil.getSoapDoForTaskData(taskData, taskSoapDo, repositoryTimeZoneId);
			// Returns the ID the server gives the new task.
			TaskDO newTaskSoapDO =
				this.connection.getTaskClient().createTask(
					taskSoapDo.getFolderId(), taskSoapDo.getTitle(),
					taskSoapDo.getDescription(), taskSoapDo.getPriority(),
					taskSoapDo.getAssignedTo(), taskSoapDo.getStatus(),
					taskSoapDo.getStartDate(), taskSoapDo.getEndDate(),
					taskSoapDo.getEstimatedHours(), taskSoapDo
							.getRequiredHours(), taskSoapDo
							.getIncludeWeekends());
			taskSoapDo.setId(taskData.getRoot().getAttribute(
					TaskGroupReportElement.ID.getKeyString()).getValue());

			return newTaskSoapDO.getId();
		}
		try {
			// The current task is read first, so the update carries the server's version; a
			// version mismatch becomes a collision error as with artifacts.
			TaskDO taskSoapDo =
				this.connection.getTaskClient().getTaskData(
						taskData.getTaskId());
			TrackerArtifactUtil.getSoapDoForTaskData(taskData, taskSoapDo, repositoryTimeZoneId);
			if (comment == null) {
				comment = "";
			}
			this.connection.getTaskClient().setTaskData(taskSoapDo, comment);
		} catch (RemoteException e) {
			if (e.getMessage().startsWith(Messages.TrackerSoapClient_versionMismatch)) {
				throw new CoreException(RepositoryStatus.createCollisionError(repositoryData
						.getServerUrl(), "com.galroto.ee.tracker.core"));
			}
			throw e;
		}
		return taskData.getRoot().getAttribute(
				TrackerReportElement.TRACKER_ID.getKeyString()).getValue();
	}
	
	public void deleteTask( String taskId ) throws RemoteException {
		try {
			// Deleting a task that no longer exists counts as success.
			this.connection.getTaskClient().deleteTask(taskId);
		}
		catch (AxisFault af) {
			if (!af.getFaultCode().getLocalPart().equals(
					"NoSuchObjectFault")) {
				throw af;
			}
		}
	}
	public void postAssociation( TaskData taskData ) throws RemoteException, PlanningFolderRuleViolationException {
		Map<String, String> targetIdMessageMap = new HashMap<String, String>();
		boolean isNewItem = false;
		// For a new item without a task ID, the source ID comes from the ID attribute, but only
		// when it starts with "task" or "artf".
		String srcId = taskData.getTaskId();
		if (srcId == null || srcId.isEmpty()) {
		    TaskAttribute attr =
                taskData.getRoot().getMappedAttribute(ApplicationFolderReportElement.ID.getKeyString());
		    if (attr != null) {
		        String v = attr.getValue();
		        if (v != null && (v.startsWith("task") || v.startsWith("artf"))) {
		            srcId = v;	            	
		        }
		    }
		    isNewItem = true;
		}
		// Without a usable source ID, nothing is posted.
		if (srcId == null || srcId.isEmpty()) {
			return;
		}
		
	    String targetId = null;
		// Each removal first tries source to target. On "IllegalArgumentFault" it tries target to
		// the task ID instead, in case the association was stored in the other direction.
		for (Association deletedAssociation : TrackerArtifactUtil.getAssociationDeleteSoapDO(taskData)) {
		    targetId = null;
			try {
				this.connection.getTeamForgeClient().deleteAssociation(srcId, 
						deletedAssociation.getTargetItem());
				targetId = deletedAssociation.getTargetItem();
			} catch (AxisFault af) {
				AxisFault axisFault = af;
				QName faultCode = af.getFaultCode();
				if (faultCode.getLocalPart().equals("IllegalArgumentFault")) 
				{
					try {
						this.connection.getTeamForgeClient().deleteAssociation(deletedAssociation.getTargetItem(),
								taskData.getTaskId());
						faultCode = null;
						targetId = deletedAssociation.getTargetItem();
					}
					catch (AxisFault af2) {
						axisFault = af2;
						faultCode = af2.getFaultCode();
					}
				}
				// A fault code set to null means the reverse delete worked. A missing association
				// is ignored, and any other fault from either attempt is rethrown.
				if (faultCode != null && !faultCode.getLocalPart().equals(
						"NoSuchObjectFault")) {
					throw axisFault;
				}
			}
		    // Only artifact and task targets get a message, for example "A - B association has
		    // been removed."
		    if (targetId != null && (targetId.startsWith("artf") || targetId.startsWith("task"))) {
		        // modifiy editModifiedDate for associated artifact
		        Object[] params = {taskData.getTaskId(), targetId, "removed"};
		        String comment = new MessageFormat("{0} - {1} association has been {2}.").format(params);
		        targetIdMessageMap.put(targetId, comment);
		    }
		}

		for (Association newAssociation : TrackerArtifactUtil.getAssociationCreateSoapDO(taskData, true)) {
		    targetId = null;
			try {
				this.connection.getTeamForgeClient().createAssociation(srcId, 
						newAssociation.getTargetItem(), newAssociation.getDescription());
				targetId = newAssociation.getTargetItem();
			} catch (AxisFault af) {
				if (!af.getFaultCode().getLocalPart().equals(
						"NoSuchObjectFault")) {
					throw af;
				}
			}
			// "Added" messages are only recorded for items that already existed. Since the map is
			// keyed by target, an add overwrites an earlier removal message for the same target.
			if (!isNewItem && targetId != null && (targetId.startsWith("artf") || targetId.startsWith("task"))) {
			    // modifiy editModifiedDate for associated artifact
			    Object[] params = {taskData.getTaskId(), targetId, "added"};
			    String comment = new MessageFormat("{0} - {1} association has been {2}.").format(params);
			    targetIdMessageMap.put(targetId, comment);	
			}
		}
		// Each affected target is then updated on the server with its message as a comment.
		updateTrackerDataOnServer(targetIdMessageMap);
	}
	/**
	 * When associating changes are done
	 * update Modified date for Artifact
	 * @param artifactIdCommentMap
	 * @throws RemoteException
	 * @throws PlanningFolderRuleViolationException
	 */
	public void updateTrackerDataOnServer(Map<String, String> artifactIdCommentMap) throws RemoteException, PlanningFolderRuleViolationException {
	    // Every entry costs one read and one write. A null comment sets the last modified date to
	    // the time this method started, shared by all entries.
	    Set<Map.Entry<String, String>> artifactIdCommentsSet =  artifactIdCommentMap.entrySet();
	    ArtifactDO asd = null;
	    String comment = null;
	    String artifactId = null;
	    Date modifiedDate = new Date();
	    for (Map.Entry<String, String> entry : artifactIdCommentsSet) {
	        try {
	            artifactId = entry.getKey();
	            asd = connection.getTrackerClient().getArtifactData(artifactId);
	            comment = entry.getValue();
	            if (comment == null) {
	                asd.setLastModifiedDate(modifiedDate);
	            }
	            // Writing the item back with the comment updates the target's modified date.
	            // Targets that no longer exist are skipped.
	            connection.getTrackerClient().setArtifactData(asd, comment, null, null, null);
	        }
	        catch (AxisFault af) {
	            if (!af.getFaultCode().getLocalPart().equals(
	                    "NoSuchObjectFault")) {
	                throw af;
	            }
	        }
	    }
	}

	/**
	 * Lets a Mylyn attachment be used as a DataSource, reporting the attachment's content type and
	 * file name.
	 */
	public class AttachmentDataSource implements DataSource {
		private final ITaskAttachment attachment;

		public AttachmentDataSource(ITaskAttachment attachment) {
			this.attachment = attachment;
		}

		public String getContentType() {
			return attachment.getContentType();
		}

		public InputStream getInputStream() throws IOException {
			try {
				// Only AbstractTaskAttachmentSource attachments can be read. Other attachments, or
				// a failure opening the stream, give null.
				return attachment instanceof AbstractTaskAttachmentSource
						? ((AbstractTaskAttachmentSource) attachment)
								.createInputStream(Policy.monitorFor(null))
						: null;
			} catch (CoreException e) {
				e.printStackTrace();
				return null;
			}
		}

		public String getName() {
			return attachment.getFileName();
		}

		public OutputStream getOutputStream() throws IOException {
			return System.out;
		}
	}

	public InputStream downloadAttachmentAsStream( String taskId, String attachmentFileId ) throws IOException {
		try {
			// Any failure, including a null handler stream, is reported through StatusHandler.fail
			// with the file ID and the error message, and null is returned.
			DataHandler handler =
				this.connection.getFileStorageClient().downloadFileDirect(taskId,
						attachmentFileId);
			if (handler==null)
				return null;
			return handler.getInputStream();
		} catch (Exception e) {
			StringBuilder mBuilder = new StringBuilder();
			mBuilder.append(Messages.TrackerSoapClient_downloadError);
			mBuilder.append(attachmentFileId);
			mBuilder.append(Messages.TrackerSoapClient_downloadError2);
			mBuilder.append("\n"); //$NON-NLS-1$
			mBuilder.append(e.getMessage());
			StatusHandler.fail(new Status(IStatus.ERROR,
					"com.galroto.ee.tracker.core", mBuilder
							.toString(), e));
		}
		return null;
	}

	public static byte[] getFirstNBytesOfBuffer( byte[] buffer, int n ) {
		// n must be no larger than the buffer. When n equals the length, the same array is
		// returned, not a copy.
		if (buffer.length == n) {
			return buffer;
		} else {
			// Example: a 780,000-byte buffer with a last read of 440,000 bytes gives a new
			// 440,000-byte array.
			byte[] trimmedBuffer = new byte[n];
			for (int i = 0; i < n; i++) {
				trimmedBuffer[i] = buffer[i];
			}
			return trimmedBuffer;
		}
	}

	/**
	 * @param stream
	 *            - the stream to upload
	 * @param totalLength
	 *            - the actual data length of the stream
	 * @param monitor
	 *            - the monitor to track progress
	 * @return - the file ID to send to the server
	 * @throws IOException
	 */
	private String uploadFile( InputStream stream, long totalLength, IProgressMonitor monitor) throws IOException {
		// Starts a server upload session, writes the stream in chunks and closes the session with
		// endFileUpload unless the monitor was cancelled. The stream is always closed by this
		// method.
		long totalUploaded = 0;
		int count;
		int chunks = 0;
		if (monitor!=null) {
			try {
				// Sets the monitor's total work in chunks. A 2,000,000-byte file gives 2,000,000 /
				// 780,000 = 2 by integer division, and 0 becomes 1.
				chunks = ((int) totalLength)/UPLOAD_FILE_CHUNK_SIZE;
			} catch (Exception eep) {
				;
			}
			if (chunks == 0) {
				chunks = 1;
			}
			monitor.setTaskName(Messages.TrackerSoapClient_2);
			monitor.beginTask(Messages.TrackerSoapClient_2, chunks);
		}
		String fileId =
			this.connection.getFileStorageClient().startFileUpload();
		// UPLOAD_FILE_CHUNK_SIZE is 600 × 1300 = 780,000 bytes. Each read may return fewer bytes,
		// and only the bytes read are written.
		byte[] buffer = new byte[UPLOAD_FILE_CHUNK_SIZE];
		while ((count = stream.read(buffer)) != -1) {
			this.connection.getFileStorageClient().write(fileId,
					getFirstNBytesOfBuffer(buffer, count));
			if (monitor != null) {
				// Cancellation is checked after each chunk is written, so the chunk being written
				// is still sent before the loop stops.
				if (monitor.isCanceled())
					break;
				monitor.worked(1);
				totalUploaded += count;
				subTask(monitor, totalUploaded, totalLength);
			}
		}
		// A cancelled upload never gets endFileUpload, but its file ID is still returned.
		if (monitor == null || !monitor.isCanceled())
			this.connection.getFileStorageClient().endFileUpload(fileId);
		stream.close();
		if (monitor != null)
			monitor.done();
		return fileId;
	}

	/**
	 * Shows the upload progress as a sub task of the monitor.
	 * 
	 * @param monitor
	 * @param totalUploaded
	 * @param grandTotal
	 */
	private void subTask( IProgressMonitor monitor, long totalUploaded, long grandTotal) {
		// Shows text such as "1.5 kB" and "2.3 MB" joined by a message separator.
		String uploadedUnits = getUnits(totalUploaded);
		String totalUnits = getUnits(grandTotal);
		monitor.subTask(uploadedUnits + Messages.TrackerSoapClient_4 + totalUnits);		
	}

	/**
	 * @param totalUploaded
	 * @return the byte count formatted in bytes, kB or MB
	 */
	private String getUnits( long totalUploaded ) {
		String units = null;
		Number amount = null;
		String unit; 
		// Below 1000 the count is shown as whole bytes, for example "999 bytes". Below one million
		// it is divided by 1000 and shown in kB, otherwise by 1,000,000 and shown in MB.
		if (totalUploaded < 1000) {
			amount = new Long(totalUploaded);
			unit = " bytes";
		}
		else if (totalUploaded < 1000000) {
			amount = new Double(totalUploaded/1000.0);
			unit = " kB";
		}
		else {
			amount = new Double(totalUploaded/1000000.0);
			unit = " MB";
		}
		String roundedTotal;
		if (amount instanceof Double) {
			// The pattern keeps at most one decimal and drops a trailing zero: 1000 becomes "1 kB"
			// and 2,345,678 becomes "2.3 MB".
			DecimalFormat df = new DecimalFormat("###.#");
			roundedTotal = df.format(amount.doubleValue());
		}
		else {
			roundedTotal = amount.toString();
		}
		units = roundedTotal + unit;
		return units;
	}

	
	public void postAttachment( String taskId, String comment, ITaskAttachment attachment, IProgressMonitor monitor ) throws RemoteException {
		try {

			DataHandler attachmentHandler =
				new DataHandler(new AttachmentDataSource(attachment));
			
			String fileId;
			// MAX_FILE_STORAGE_APP_UPLOAD_SIZE is 124 × 1024 × 1024 = 130,023,424 bytes. Longer
			// attachments go through the chunked uploadFile; shorter ones are sent whole in one
			// uploadFile call.
			if (attachment.getLength()>MAX_FILE_STORAGE_APP_UPLOAD_SIZE)
			{
				fileId = uploadFile(attachmentHandler.getInputStream(), attachment.getLength(), monitor);
			}
			else
			{
				fileId =
					this.connection.getFileStorageClient().uploadFile(attachmentHandler);
			}
			// The artifact is updated with the file only when an upload ID came back; it is read
			// first so that the update carries its current version.
			if (fileId != null && !fileId.equals("")) {
				ArtifactDO artifactSoapDo =
					this.connection.getTrackerClient().getArtifactData(taskId);
				this.connection.getTrackerClient().setArtifactData(artifactSoapDo,
						comment, attachment.getFileName(), attachment
								.getContentType(), fileId);
			}
		} catch (Exception e) {
			// Any failure, including a local I/O error, becomes a RemoteException with no message
			// or cause attached.
			throw new RemoteException();
		}
	}
	public void setRepositoryData( TrackerClientData data ) {
		this.repositoryData = data;
	}

	public TrackerClientData getRepositoryData() {
		return this.repositoryData;
	}

	public java.net.Proxy getProxy() {
		return proxy;
	}

	/**
	 * Get HTTP user ID
	 *
	 * @return the HTTP user ID
	 */
	public String getHttpUser() {
		return httpAuthUser;
	}

	/**
	 * Get HTTP password
	 *
	 * @return the HTTP password
	 */
	public String getHttpPassword() {
		return httpAuthPassword;
	}

	/**
	 * Check connection
	 *
	 * @return the version string
	 * @throws RemoteException
	 */
	public String checkConnection() throws RemoteException {
		// Clearing the cached version forces getVersion to ask the server, which checks the
		// connection.
		version = null;
		return getVersion().toString();
	}
	
	public void updateRepositoryData() throws RemoteException {
		// Application folders and other projects are replaced with empty maps before the projects
		// are reloaded.
		this.repositoryData.setApplicationFolders( new HashMap<>() );
		this.repositoryData.setOtherProjects( new HashMap<>() );
		updateRepositoryProjects();
	}
	
	public void updateRepositoryProjects() throws RemoteException
	{
		// The cached projects are only used to decide which fresh projects get their trackers
		// reloaded; the fresh set replaces the cache at the end.
		Set<Project> cachedProjects = this.repositoryData.getProjects();

		Set<Project> projects = getAllProjects();

		Map<String, Project> projectMap = new HashMap<String, Project>();
		for(Project project : projects) {
			projectMap.put(project.getId(), project);
		}
		
		Set<Project> projectsToRemove = new HashSet<Project>();
		if (cachedProjects != null) {
			for (Project cachedProject : cachedProjects) {
				Project updateProject =
					projectMap.get(cachedProject.getId());
				if (updateProject != null) {
					// Trackers are loaded only for projects whose cached copy already had
					// trackers. A "PermissionDeniedFault" removes the project from the result, and
					// other faults stop the refresh.
					if (cachedProject.isTrackersCached()) {
						try {
							updateRepositoryTrackersFor( updateProject );
						} catch (AxisFault af) {
							if (af.getFaultCode().getLocalPart().equals(
									"PermissionDeniedFault")) {
								projectsToRemove.add(updateProject);
							}
							else {
					           throw af;
					        }
						}
					}
				}
			}
		}
		projects.removeAll(projectsToRemove);
		
		// Users, planning folders and teams are loaded for each remaining project. On
		// "PermissionDeniedFault" the rest of that project's loads are skipped, but the project
		// stays in the result.
		for (Project project : projects) {
			try {
				updateRepositoryUsersFor( project );
				updateRepositoryPlanningFoldersFor( project );
				updateRepositoryTeamsFor( project );
			} catch (AxisFault af) {
				if (af.getFaultCode().getLocalPart().equals("PermissionDeniedFault")) {
					continue;
				}
		       throw af;
			}
		}
		
		this.repositoryData.setProjects(projects);
	}
	public void updateRepositoryUsersFor( Project project ) throws RemoteException {
		if (project==null)
			return;
		// Marked as cached before loading; each user is added to the project, since updateUserData
		// does nothing.
		project.setUsersCached();
		Set<User> users = getAllUsersForProject(project.getId());
		for (User user : users) {
			updateUserData(user);
			project.addUser(user);
		}
	}
	public void updateRepositoryPlanningFoldersFor( Project project ) throws RemoteException {
		if (project==null)
			return;
		project.setPlanningFoldersCached();
		Set<PlanningFolder> planningFolders = getAllPlanningFoldersForProject(project.getId());
		for (PlanningFolder planningFolder : planningFolders) {
			updatePlanningFolderData(planningFolder);
			project.addPlanningFolder(planningFolder);
		}
		// Parents are linked only after every folder is added, so a child listed before its parent
		// still finds it; only parent IDs starting with "plan" are linked.
		for (PlanningFolder planningFolder : project.getPlanningFolders()) {
			if ((planningFolder.getParentFolderId()!=null)
					&& planningFolder.getParentFolderId().startsWith("plan")) {
				planningFolder.setParentPlanningFolder( project.getPlanningFolder(planningFolder.getParentFolderId()));
			}
		}
	}
	public synchronized void updateRepositoryTagsFor( Project project ) throws RemoteException {
		if (project==null)
			return;
		// Unlike the other loaders, the cached flag is set only after the tags have been fetched,
		// so a failed fetch leaves it unset.
		Set<Tag> tags = getAllTagsForProject(project.getId());
		project.setTagsCached(true);
		for (Tag tag : tags) {
			updateTagData(tag);
			project.addTag(tag);
		}
	}
	public void updateRepositoryTeamsFor( Project project ) throws RemoteException {
		if (project==null)
			return;
		project.setTeamsCached();
		Set<Team> teams = getAllTeamsForProject(project.getId());
		for (Team team : teams) {
			updateTeamData(team);
			project.addTeam(team);
		}
		// Parent teams are linked after all teams are added, and only for parent IDs starting with
		// "team".
		for (Team team : project.getTeams()) {
			if ((team.getParentTeamId()!=null)
					&& team.getParentTeamId().startsWith("team")) {
				team.setParentTeam( project.getTeam( team.getParentTeamId() ));
			}
		}		
	}
	public void updateRepositoryTrackersFor( Project project ) throws RemoteException {
		if (project==null)
			return;
		project.setTrackersCached();
		Set<Tracker> trackers = getAllTrackersForProject(project.getId());
		for (Tracker tracker : trackers) {
			updateTrackerData( tracker );
			project.addTracker(tracker);
		}
	}
	public void updateRepositoryTrackerFor( Project project, Tracker tracker) throws RemoteException {
		if (project==null)
			return;
		// The fresh tracker from getTracker replaces the old entry. updateTrackerData then reloads
		// the parts that repositoryData had cached for it.
		Tracker updatedTracker = this.getTracker(tracker.getId());
		project.removeTracker(tracker);
		updateTrackerData(updatedTracker);
		project.addTracker(updatedTracker);
	}

	public void updateTrackerUnitsFor( Project project ) throws RemoteException {
		if (project==null)
			return;
		// Marks the units as cached and adds each unit; servers without 6.2 support add none.
		project.setTrackerUnitsCached();
		Set<TrackerUnit> trackerUnits = getTrackerUnitsForProject(project.getId());
		for (TrackerUnit trackerUnit : trackerUnits) {
			project.addTrackerUnit(trackerUnit);
		}
	}

	public void updateRepositoryReleasesFor( Project project ) throws RemoteException {
		if (project==null)
			return;
		project.setReleasesCached();
		// Each package release is added to the project; updateReleaseData does nothing.
		Set<Release> releases = getAllFrsPackageReleasesForProject(project.getId());
		for (Release release : releases) {
			updateReleaseData(release);
			project.addRelease(release);
		}
	}
	public void updateRepositoryTaskGroupsFor( Project project ) throws RemoteException {

		if (project==null)
			return;
		project.setTaskGroupsCached();
		Set<TaskGroup> taskGroups = getAllTaskGroupsForProject(project.getId());
		// Each top-level group is added, then its subgroups are loaded recursively, one request
		// per group at every level.
		for (TaskGroup taskGroup : taskGroups) {
			updateTaskGroupData(taskGroup);
			project.addTaskGroup(taskGroup);
			updateRepositoryTaskGroupsFor( project, taskGroup);
		}
	}
	private void updateRepositoryTaskGroupsFor( Project project, TaskGroup taskGroup ) throws RemoteException {

		// Marks the group's folders as cached, adds each child under its parent's ID and recurses
		// depth-first into it.
		project.setApplicationFoldersCached(taskGroup.getId());
		Set<TaskGroup> taskGroups = getAllTaskGroupsForProject(taskGroup.getId());
		for (TaskGroup subTaskGroup : taskGroups) {
			updateTaskGroupData(subTaskGroup);
			project.addTaskGroup(taskGroup.getId(), subTaskGroup);
			updateRepositoryTaskGroupsFor( project, subTaskGroup);
		}
	}
	public void updateArtifactAssociationData( TaskData taskData ) throws RemoteException {
		if (taskData==null)
			return;
		String artifactId = taskData.getTaskId();
		if (artifactId==null)
			return;
		// Rebuilds only the association attributes of existing task data, using false for both
		// flags that the query paths set to true.
		AssociationList associationList =
			connection.getTeamForgeClient().getAssociationList(artifactId);
		TrackerArtifactUtil.createAssociationAttributes(taskData, associationList, false, false);
	}
	public Set<ITask> getChangedTasks( String dateString, Set<ITask> tasks ) throws RemoteException {
		Date date = null;
		// The date string is epoch milliseconds. If it cannot be parsed, every task is returned as
		// possibly changed.
		try {
			long dateLong = TrackerArtifactUtil.parseLong(dateString);
	        date = new Date(dateLong);
	    } catch (NumberFormatException e) {
	    	// nothing to do for now
	    	return tasks;
	    }
		Map<String, ITask> idMap = new HashMap<String, ITask>();
		Set<String> containerIds = new HashSet<String>();
		for (ITask task: tasks) {
			// The task kind holds the container ID. Task groups are left out, since task changes
			// are not queried by date.
			String folderId = task.getTaskKind();
			if (folderId!=null) {
				if (!folderId.startsWith("taskgrp"))
					containerIds.add(folderId);
			}
			idMap.put( task.getTaskId(), task );
		}
		// With no non-task-group containers, nothing is queried and the input set is returned
		// unchanged.
		if (containerIds.isEmpty())
			return tasks;
		Set<ITask> result = new HashSet<ITask>();
		try {
			Filter modifiedAfter =
				new Filter("modifiedAfter", Filter.DATE_FORMAT.format(date));
			Filter[] filters = new Filter[1];
			filters[0] = modifiedAfter;
			// Only "tracker" containers are asked for artifacts modified after the date; other
			// containers are collected but not queried.
			for (String containerId : containerIds) {
				if (containerId.startsWith("tracker")) {
					addChangedArtifacts(containerId, filters, idMap, result);
				}	
			}
		}
		catch (AxisFault af) {
			// A server that rejects the filter with "InvalidFilterFault" makes the whole set count
			// as changed.
			if (af.getFaultCode().getLocalPart().equals("InvalidFilterFault")) {
				return tasks;
			}
			throw af;
		}
		// Tasks are not filtered by modification date; every known task is added.
		addChangedTasks(null, null, idMap, result);
		return result;
	}

	/**
	 * Adds the known artifacts of the tracker that match the filters.
	 */
	private void addChangedArtifacts (String trackerId, 
										Filter[] filters,
										Map<String, ITask> idMap,
										Set<ITask> result) throws RemoteException
	{
		// Adds only artifacts that the caller already knows, matched by ID; new artifacts returned
		// by the server are ignored.
		ArtifactList modifiedArtifacts =
    		connection.getTrackerClient().getArtifactList(trackerId, filters );
    	for (ArtifactRow modifiedArtifact : modifiedArtifacts.getDataRows()) {
    		String modifiedId = modifiedArtifact.getId();
    		if (idMap.containsKey(modifiedId)) {
    			result.add(idMap.get(modifiedId));
    		}
    	}
	}
	/**
	 * Adds every known task; the filters are not applied.
	 */
	private void addChangedTasks(String taskGrpId, Filter[] filters, Map<String, ITask> idMap, Set<ITask> result) throws RemoteException {
		// Every known ID starting with "task" is added, whatever its modified date.
		for (Map.Entry<String, ITask> entry : idMap.entrySet()) {
			String taskId = entry.getKey();
			if (taskId.startsWith("task")) {
				result.add(entry.getValue());
			}
		}
	}
		
	// Version APIs
	public Version getVersion() throws RemoteException {
		// Reads the API version from the server once and keeps it until checkConnection clears it.
		if (version == null) {
			version = Version.create(this.connection.getTeamForgeClient().getApiVersion());
		}
		return version;
	}

    public void setUserProjectsOnly(boolean userProjectsOnly) {
        this.userProjectsOnly = userProjectsOnly;
    }

	public boolean supportsAttachments(String itemId) {		
		// A null ID counts as supporting attachments; otherwise only "artf" items do.
		if ((itemId == null) 
			|| (itemId.startsWith("artf"))) {
			return true;
		}
		return false;
	}
	
	public boolean supportsNewArtifactWorkflowTransitions(String folderId) {
		// Only trackers have workflow transitions for new artifacts.
		if ((folderId != null) && (folderId.startsWith("tracker"))) {
			return true;
		}
		return false;
	}

	public boolean hasCreatePermission(String projectId, String folderId) throws RemoteException {
		String operation = null;
		// The folder prefix picks the operation name. An unknown prefix or a null folder leaves it
		// null, and hasPermission then returns false.
		if (folderId==null) {
			operation = null;
		}
		else if (folderId.startsWith("tracker"))
		{
			operation = "Tracker.create.createArtifact";
		}
		else if (folderId.startsWith("taskgrp"))
		{
			operation = "TaskGroup.create.createTask";
		}
		return hasPermission(projectId, folderId, operation);
	}
	
	public boolean hasEditPermission(String projectId, String objectId) throws RemoteException {
		String operation = null;
		// Edit checks use the item prefix in the same way: "artf" for artifacts and "task" for
		// tasks.
		if (objectId==null) {
			operation = null;
		}
		else if (objectId.startsWith("artf"))
		{
			operation = "Artifact.edit.edit";
		}
		else if (objectId.startsWith("task"))
		{
			operation = "Task.edit.edit";
		}
		return hasPermission(projectId, objectId, operation);
	}
	public AssociationList getAssociationList(String objectId) throws RemoteException {
		AssociationList associationList = this.connection.getTeamForgeClient().getAssociationList(objectId); 
		return associationList;
	}
	public RepositoryDO getRepositoryData(String repositoryId) throws RemoteException
	{
		RepositoryDO repositoryDO = this.connection.getScmClient().getRepositoryData(repositoryId);
		return repositoryDO;
	}
	public CommitDO getCommitData(String commitId) throws RemoteException
	{
		CommitDO commitDO = this.connection.getScmClient().getCommitData(commitId);
		return commitDO;
	}
	/**
	 * Returns the id of the "teams" namespace, registering it if it cannot be read.
	 * 
	 * @return
	 * 	- namespace id for the teams data
	 * @throws RemoteException
	 */
	private String getTeamsNamespaceId() throws RemoteException {
		
		// If reading the "teams" namespace ID throws for any reason, the namespace is registered
		// instead and that ID is used.
		try {
			teamsNamespaceId = 
				this.connection.getIntegrationDataClient().getNamespaceId("teams");
		} catch (Exception e) {
			teamsNamespaceId = getConnection().getIntegrationDataClient()
			.registerNamespace("teams");
		}
		return teamsNamespaceId;
	}
	/**
	 * Reads the project team configuration.
	 * 
	 * @return project team configuration
	 */
	public BoardTeamConfiguration getBoardTeamConfiguration(String projectId) {
		return getBoardTeamConfiguration(projectId, true);
	}

	/**
	 * Reads the project team configuration.
	 * 
	 * @return project team configuration
	 */
	public BoardTeamConfiguration getBoardTeamConfiguration(String projectId, boolean refresh) {
		// Without refresh, a configuration cached by an earlier call is returned without a remote
		// call.
		if (!refresh && teamConfiguration!=null)
		{
			return teamConfiguration;
		}
		try {
			String configurationXml = getConnection()
			.getIntegrationDataClient().getDataByKey(
					getTeamsNamespaceId(), projectId, "configuration");
			if (configurationXml != null) {
				// The field is replaced before parsing, so a parse failure further down leaves a
				// partly filled configuration in place and returns it.
				teamConfiguration = new BoardTeamConfiguration(projectId);
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Reject DTDs so that no external entities are resolved
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				// Entity references are not expanded, in addition to rejecting DOCTYPE
				// declarations on the line above.
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				InputSource inStream = new InputSource();
				inStream.setCharacterStream(new StringReader(configurationXml));
				Document document = builder.parse(inStream);
				NodeList teamsNodes = document.getElementsByTagName("Teams");
				// Only the first Teams element is read; its version attribute is parsed as an
				// integer, and a bad value is ignored.
				if (teamsNodes.getLength() > 0) {
					Element teamsElement = (Element) teamsNodes.item(0);
					String version = teamsElement.getAttribute("version");
					if (version != null && version.length() > 0) {
						try {
							this.teamConfiguration.setVersion(Integer
									.parseInt(version));
						} catch (Exception eep) {
							;
						}
					}

					NodeList teamNodes = teamsElement
							.getElementsByTagName("Team");
					if (teamNodes != null && teamNodes.getLength() > 0) {
						// Each Team element becomes a BoardTeam named by its "name" attribute. Its
						// User elements become members with an ID, a name and a highlight flag.
						for (int i = 0; i < teamNodes.getLength(); ++i) {
							Element teamNode = (Element) teamNodes.item(i);
							BoardTeam boardTeam = new BoardTeam(teamNode
									.getAttribute("name"));
							NodeList userNodes = teamNode
									.getElementsByTagName("User");
							if (userNodes != null && userNodes.getLength() > 0) {
								for (int j = 0; j < userNodes.getLength(); ++j) {
									Element userNode = (Element) userNodes
											.item(j);
									BoardTeamMember teamMember = new BoardTeamMember(
											userNode.getAttribute("id"),userNode
													.getAttribute("name"),Boolean
													.parseBoolean(userNode
															.getAttribute("highlight")));
									NodeList colorNodes = userNode
											.getElementsByTagName("HighlightColor");
									if (colorNodes != null
											&& colorNodes.getLength() > 0) {
										Element colorElement = (Element) colorNodes
												.item(0);
										// A HighlightColor element must have integer red, green
										// and blue attributes; a bad value throws and ends the
										// parse through the catch below.
										int red = Integer
												.parseInt(colorElement
														.getAttribute("red"));
										int green = Integer
												.parseInt(colorElement
														.getAttribute("green"));
										int blue = Integer
												.parseInt(colorElement
														.getAttribute("blue"));
										teamMember
												.setHighlightColor(new RGB(red,
														green, blue));
									}
									boardTeam.addTeamMember(teamMember);
								}
							}
							teamConfiguration.addTeam(boardTeam);
						}
					}

				}

			}
		} catch (Exception eep) {
			;
		}
		// Any failure is swallowed, so callers may get null, the previous configuration or a
		// partial one.
		return teamConfiguration;
	}
	/**
	 * Returns the user names of the members of a "Team:" value.
	 * @param projectId
	 * @param value
	 * @return the team member user names, empty if none are found
	 */
	private String[] getTeamMemberValues(String projectId, String value) {
		List<String> teamMemberList = new ArrayList<String>();
		// Values must start with "Team:" and have something after it; anything else gives an empty
		// array.
		if ((value != null) && value.startsWith("Team:") && (value.length() > 5)) {
			if (this.supports65() ) {
				// On 6.5 servers the team ID sits between the last "(" and the last ")". For
				// example, "Team:Core (team1)" asks the server for the members of "team1", and a
				// failed lookup gives an empty list.
				int index = value.lastIndexOf("(");
				if (index !=-1) {
					int endIndex = value.lastIndexOf(")");
					if (endIndex!=-1) {
						String teamId = value.substring(index+1, endIndex);
						try {
							UserList userList = getConnection().getTeamClient().getTeamMemberList(teamId);
							for (UserRow user : userList.getDataRows()) {
								teamMemberList.add(user.getUserName());
							}
						}
						catch (Exception e) {
							// Just return an empty list
						}
					}
				}
			}
			else {
				// Older servers match the text after "Team:" against team names in the cached
				// board configuration. Members are returned by user ID.
				String teamName = value.substring(5);
				this.teamConfiguration = getBoardTeamConfiguration(
						projectId, false);
				if (teamConfiguration != null) {
					BoardTeam team = teamConfiguration.getTeam(teamName);
					if (team != null) {
						List<BoardTeamMember> teamMembers = team.getTeamMembers();
						if (teamMembers != null) {
							for (BoardTeamMember teamMember : teamMembers) {
								teamMemberList.add(teamMember.getUserId());
							}
						}
					}
				}
			}
		}
		String[] teamMemberArray = new String[teamMemberList.size()];
		teamMemberList.toArray(teamMemberArray);
		return teamMemberArray;
	}

	private boolean hasPermission( String projectId, String objectId, String operation ) throws RemoteException {
        // A null operation means the item kind is not supported, and false is returned without
        // asking the server.
        if (operation == null) {
            return false;
        }
        return this.connection.getTeamForgeClient().hasPermission(
            projectId, operation, objectId);
	}
		
	
	/**
	 * handle invalid login.
	 */
	private void handleInvalidLogin() {
		String repositoryUrl = serverUrl;
	    String userName = userId;
	    String password = this.password;
	    // Marks this URL, user and password as invalid, so checkCredentials blocks later logins
	    // with them.
	    ClientStatusManager.INSTANCE.invalidate(repositoryUrl, userName, password);
	}
	/**
	 * 
	 * @return true if hasn't been invalidated yet
	 */

	private boolean checkCredentials() {
	    String repositoryUrl = serverUrl;
	    String userName = userId;
	    String password = this.password;
	    // Asks ClientStatusManager whether this URL, user and password are still valid.
	    return ClientStatusManager.INSTANCE.isCredentialsValid(repositoryUrl, userName, password);
	}
	

	public static EngineConfiguration getEngineConfiguration() {
		// Create a SimpleProvider which will get properties
		SimpleProvider config = new SimpleProvider();

		// HTTP and HTTPS both use TrackerHttpSender as their Axis transport, each through its own
		// chain instance.
		config.deployTransport("http", new SimpleTargetedChain(
				new TrackerHttpSender()));
		config.deployTransport("https", new SimpleTargetedChain(
				new TrackerHttpSender()));

		return config;
	}
	public static String[] getValues(String filterValues) {
		// Multiple filter values are joined by "_%". For example "a_%b" gives ["a", "b"], and an
		// empty string gives one empty value; null throws.
		String[] values = filterValues.split("_%");
		return values;
	}

	private static boolean isSpecialQueryValue(String value) {
		// Compares against each special query value's toString, ignoring case.
		for (IApplicationFolderConstants.SpecialQueryValues special : IApplicationFolderConstants.SpecialQueryValues.values()) {
			if (value.equalsIgnoreCase(special.toString())) {
				return true;
			}
		}
		return false;
	}
}
