/*
 * Acts as the plug-in's activator and shared service point: it holds preference keys, image keys
 * and id prefixes, registers the icons, lazily creates and later disposes SWT colors, loads
 * extension-point providers, and passes planning-folder and team change events on to listeners.
 * The platform calls start, which fills the four static provider arrays from the extension
 * registry, publishes the instance through getDefault, tells Axis which class loader to use, adds
 * the default sites-view listeners and subscribes to proxy changes. Stop reverses this: it clears
 * the instance, disposes the colors it has cached and the decorator's images, then unsubscribes.
 * Colors, the decorator and the provider arrays are built on first request and kept in fields, so
 * callers share one object each. Code that runs before start reaches its plugin assignment, or
 * after stop, gets null from getDefault.
 */
package com.galroto.ee;

import com.galroto.ee.model.PlanningFolder;
import com.galroto.ee.planningboard.PlanningBoardTeam;
import com.galroto.ee.webclient.SoapClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.axis.utils.ClassUtils;
import org.eclipse.core.internal.net.ProxyManager;
import org.eclipse.core.net.proxy.IProxyChangeEvent;
import org.eclipse.core.net.proxy.IProxyChangeListener;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.service.prefs.Preferences;

/**
 * The Activator.
 * 
 */
public class Activator extends AbstractUIPlugin implements IProxyChangeListener {

    /**
     * Receives planning-folder events from notifyPlanningFolderListeners in list order, and start
     * puts a sites-view listener first. A list keeps duplicates, so a listener added twice is
     * called twice and one remove drops only one of its entries.
     */
    private List<IPlanningFolderListener> planningFolderListeners = new ArrayList<IPlanningFolderListener>();

    /**
     * Team counterpart of the planning-folder list, filled the same way: start adds a sites-view
     * listener, then callers add theirs, and notifyTeamListeners walks it in insertion order.
     */
    private List<ITeamListener> teamListeners = new ArrayList<ITeamListener>();

    /**
     * Created on the first getDecorator call and kept for the life of the instance; stop disposes
     * its images only if it was ever created.
     */
    private TeamForgeDecorator decorator;
    
	/**
	 * Preference keys come in pairs with a DEFAULT_ value of matching type. The key string is the
	 * name under which the preference store saves the setting, so renaming a key leaves values
	 * users already saved under the old name unread.
	 */
	public static final String PREFERENCES_STRIKEOUT_CLOSED_ARTIFACTS = "pref_strikeout_closed_artifacts"; //$NON-NLS-1$

	public static final boolean DEFAULT_STRIKEOUT_CLOSED_ARTIFACTS = true;	

	public static final String PREFERENCES_SHOW_PROJECT_WIDE_QUERIES = "pref_show_projectWideQueries"; //$NON-NLS-1$

	public static final boolean DEFAULT_SHOW_PROJECT_WIDE_QUERIES = true;

	public static final String PREFERENCES_SHOW_DISCUSSIONS = "pref_show_discussions"; //$NON-NLS-1$

	public static final boolean DEFAULT_SHOW_DISCUSSIONS = true;

	public static final String PREFERENCES_SHOW_DOCUMENTS = "pref_show_documents"; //$NON-NLS-1$

	public static final boolean DEFAULT_SHOW_DOCUMENTS = true;
	
	public static final String PREFERENCES_SHOW_FILE_RELEASES = "pref_show_fileReleases"; //$NON-NLS-1$

	public static final boolean DEFAULT_SHOW_FILE_RELEASES = true;
	
	public static final String PREFERENCES_SHOW_PLANNING_FOLDERS = "pref_show_planningFolders"; //$NON-NLS-1$

	public static final boolean DEFAULT_SHOW_PLANNING_FOLDERS = true;
	
	public static final String PREFERENCES_SHOW_TEAMS = "pref_show_teams"; //$NON-NLS-1$
	
	public static final boolean DEFAULT_SHOW_TEAMS = true;
	
	public static final String PREFERENCES_SHOW_SOURCE_CODE = "pref_show_sourceCode"; //$NON-NLS-1$

	public static final boolean DEFAULT_SHOW_SOURCE_CODE = true;

	public static final String PREFERENCES_SHOW_TRACKERS = "pref_show_trackers"; //$NON-NLS-1$

	public static final boolean DEFAULT_SHOW_TRACKERS = true;
	
	public static final String PREFERENCES_SHOW_INTEGRATED_APPS = "pref_show_integrated_apps"; //$NON-NLS-1$

	public static final boolean DEFAULT_SHOW_INTEGRATED_APPS = true;
	
	/**
	 * Polling and automatic refresh are configured separately for the task board and the kanban
	 * board. Both poll switches default to on and both intervals default to the plain int 20; this
	 * class neither reads nor scales the interval.
	 */
	public static final String PREFERENCES_TASKBOARD_POLL_FOR_CHANGES = "pref_taskboard_poll_for_changes"; //$NON-NLS-1$
	
	public static final boolean DEFAULT_TASKBOARD_POLL_FOR_CHANGES = true;
	
	public static final String PREFERENCES_TASKBOARD_POLL_INTERVAL = "pref_taskboard_poll_interval"; //$NON-NLS-1$

	public static final int DEFAULT_TASKBOARD_POLL_INTERVAL = 20;	
	
	public static final String PREFERENCES_TASKBOARD_REFRESH_AUTOMATICALLY = "pref_taskboard_refresh_automatically"; //$NON-NLS-1$
	
	public static final boolean DEFAULT_TASKBOARD_REFRESH_AUTOMATICALLY = true;
	
	public static final String PREFERENCES_KANBANBOARD_POLL_FOR_CHANGES = "pref_kanbanboard_poll_for_changes"; //$NON-NLS-1$

	public static final boolean DEFAULT_KANBANBOARD_POLL_FOR_CHANGES = true;
	
	public static final String PREFERENCES_KANBANBOARD_POLL_INTERVAL = "pref_kanbanboard_poll_interval"; //$NON-NLS-1$

	public static final int DEFAULT_KANBANBOARD_POLL_INTERVAL = 20;	
	
	public static final String PREFERENCES_KANBANBOARD_REFRESH_AUTOMATICALLY = "pref_kanbanboard_refresh_automatically"; //$NON-NLS-1$

	public static final boolean DEFAULT_KANBANBOARD_REFRESH_AUTOMATICALLY = true;

	/**
	 * Unlike most switches here, the kanban show-children default and the task-board simple-tasks
	 * default are false.
	 */
	public static final String PREFERENCES_KANBANBOARD_SHOW_CHILDREN = "pref_kanbanboard_show_children"; //$NON-NLS-1$

	public static final boolean DEFAULT_KANBANBOARD_SHOW_CHILDREN = false;
	
	/**
	 * Card size defaults are plain ints, 385 for the maximum card height and 270 for the card
	 * width; nothing in this class reads them.
	 */
	public static final String PREFERENCES_TASKBOARD_MAXIMUM_CARD_HEIGHT = "pref_taskboard_maximum_card_height"; //$NON-NLS-1$
	
	public static final int DEFAULT_TASKBOARD_MAXIMUM_CARD_HEIGHT = 385;
	
	public static final String PREFERENCES_TASKBOARD_CARD_WIDTH = "pref_taskboard_card_width"; //$NON-NLS-1$
	
	public static final int DEFAULT_TASKBOARD_CARD_WIDTH = 270;
	
	public static final String PREFERENCES_TASKBOARD_SIMPLE_TASKS = "pref_taskboard_simple_tasks"; //$NON-NLS-1$
	
	public static final boolean DEFAULT_TASKBOARD_SIMPLE_TASKS = false;
	
	/**
	 * Allowed values for the automation-effort preferences. Both boards default to the string
	 * "none", the task board through this constant and the kanban board through a literal, so an
	 * equals test against BOARD_AUTOMATION_EFFORT_NONE matches either default.
	 */
	public static final String BOARD_AUTOMATION_EFFORT_NONE = "none"; //$NON-NLS-1$
	
	public static final String BOARD_AUTOMATION_EFFORT_ZERO = "zero"; //$NON-NLS-1$
	
	public static final String BOARD_AUTOMATION_EFFORT_TRANSFER = "transfer"; //$NON-NLS-1$
	
	public static final String PREFERENCES_TASKBOARD_AUTOMATION_EFFORT = "pref_taskboard_automation_effort"; //$NON-NLS-1$
	
	public static final String DEFAULT_BOARD_AUTOMATION_EFFORT = BOARD_AUTOMATION_EFFORT_NONE;
	
	public static final String PREFERENCES_KANBANBOARD_AUTOMATION_EFFORT = "pref_kanbanboard_automation_effort"; //$NON-NLS-1$
	
	public static final String DEFAULT_KANBANBOARD_AUTOMATION_EFFORT = "none"; //$NON-NLS-1$
	
	/**
	 * Allowed values for the assignment automation preferences. "none" here is the same string as
	 * the effort value "none", so the value alone does not tell which of the two preferences it
	 * was read from.
	 */
	public static final String BOARD_AUTOMATION_ASSIGN_MYSELF = "myself"; //$NON-NLS-1$
	
	public static final String BOARD_AUTOMATION_ASSIGN_NONE = "none"; //$NON-NLS-1$
	
	public static final String BOARD_AUTOMATION_ASSIGN_CONFIGURE = "configure"; //$NON-NLS-1$
	
	public static final String PREFERENCES_TASKBOARD_AUTOMATION_ASSIGN = "pref_taskboard_automation_assign"; //$NON-NLS-1$
	
	public static final String PREFERENCES_KANBANBOARD_AUTOMATION_ASSIGN = "pref_kanbanboard_automation_assign"; //$NON-NLS-1$

	/**
	 * Color defaults are stored as the text that StringConverter builds from an RGB, which
	 * PreferenceConverter.getColor parses back in createColor. The highlight and bottleneck colors
	 * default to RGB(255,0,0) and the underused color to RGB(255,255,0).
	 */
	public static final String PREFERENCES_PLANNINGBOARD_HIGHTLIGHT_COLOR = "pref_planningboard_highlight_color"; //$NON-NLS-1$
	
	public static final String DEFAULT_PLANNINGBOARD_HIGHLIGHT_COLOR = StringConverter.asString(new RGB(255,0,0));

	public static final String PREFERENCES_KANBANBOARD_BOTTLENECK_COLOR = "pref_kanbanboard_bottleneck_color"; //$NON-NLS-1$
	
	public static final String DEFAULT_KANBANBOARD_BOTTLENECK_COLOR = StringConverter.asString(new RGB(255,0,0));
	
	public static final String PREFERENCES_KANBANBOARD_UNDERUSED_COLOR = "pref_kanbanboard_underused_color"; //$NON-NLS-1$
	
	public static final String DEFAULT_KANBANBOARD_UNDERUSED_COLOR = StringConverter.asString(new RGB(255,255,0));

	public static final String SHOW_MY_PROJECTS_ONLY = "showMyProjectsOnly"; //$NON-NLS-1$
	
	/**
	 * Image keys double as file paths inside this bundle. For each key it lists,
	 * initializeImageRegistry registers a descriptor for "icons/" plus the key, so IMG_TASK loads
	 * icons/obj16/artf.gif, and getImageRegistry().get(key) returns that image later. A key with
	 * no reg.put entry gets null from the registry.
	 */
	public static final String IMG_INFORMATION = "information.gif"; //$NON-NLS-1$

	public static final String IMG_BOARD_PREFERENCES = "board_preferences.png"; //$NON-NLS-1$
	
	public static final String IMG_TASKBOARD_PREFERENCES = "taskboard_preferences.gif"; //$NON-NLS-1$
	
	public static final String IMG_ADMIN = "admin16.gif"; //$NON-NLS-1$
	
	public static final String IMG_KANBAN = "kanban16.png"; //$NON-NLS-1$

	public static final String IMG_NEW_ARTIFACT_WIZBAN = "new_artifact_wizban.png"; //$NON-NLS-1$

	public static final String IMG_EDIT_ARTIFACT_WIZBAN = "edit_artifact_wizban.png"; //$NON-NLS-1$

	public static final String IMG_SAVE_CHANGES_WIZBAN = "save_changes_wizban.png"; //$NON-NLS-1$

	public static final String IMG_AUDIT_HISTORY = "audit_history.gif"; //$NON-NLS-1$

	public static final String IMG_MERGE = "merge.gif"; //$NON-NLS-1$
	
	public static final String IMG_GROUP_BY = "group_by.gif"; //$NON-NLS-1$
	
	public static final String IMG_CTF = "ctf-16.png"; //$NON-NLS-1$
	
	public static final String IMG_TASK_NEW = "task-new.gif"; //$NON-NLS-1$
	
	public static final String IMG_ASSOCIATIONS = "associations.gif"; //$NON-NLS-1$
	
	public static final String IMG_DEPENDENCIES_PARENT = "dependencies_parent.gif"; //$NON-NLS-1$
	
	public static final String IMG_DEPENDENCIES_CHILD = "dependencies_child.gif"; //$NON-NLS-1$

	/**
	 * Keys with a subfolder such as obj16/ keep that folder both in the registry key and in the
	 * path that is loaded.
	 */
	public static final String IMG_PROJECT = "obj16/proj.gif"; //$NON-NLS-1$

	public static final String IMG_PROJECT_LOCKED = "project_locked.gif"; //$NON-NLS-1$
	
	public static final String IMG_TRACKER = "obj16/tracker.gif"; //$NON-NLS-1$
	
	public static final String IMG_RANK = "obj16/rank.png"; //$NON-NLS-1$
	
	public static final String IMG_QUERY_CATEGORY = "query_category.gif"; //$NON-NLS-1$
	
	public static final String IMG_QUERY = "query.gif"; //$NON-NLS-1$
	
	public static final String IMG_TASK_QUERY = "task_query.gif"; //$NON-NLS-1$

	public static final String IMG_USER_TASK_QUERY = "user_task_query.gif"; //$NON-NLS-1$
	
	public static final String IMG_USER_QUERY = "user_query.gif"; //$NON-NLS-1$
	
	public static final String IMG_TASK = "obj16/artf.gif"; //$NON-NLS-1$
	
	public static final String IMG_TASK_GROUP = "obj16/taskgrp.gif"; //$NON-NLS-1$

	public static final String IMG_TASKS_TASK = "obj16/task.gif"; //$NON-NLS-1$
	
	public static final String IMG_TRACKER_QUERY_WIZBAN = "tracker_query_wizban.gif"; //$NON-NLS-1$

	public static final String IMG_PROJECT_TRACKERS = "project-trackers.gif"; //$NON-NLS-1$
	
	public static final String IMG_PLANNING_FOLDERS = "planning_folders.gif"; //$NON-NLS-1$
	
	public static final String IMG_PLANNING_FOLDER = "planning_folder.gif"; //$NON-NLS-1$
	
	public static final String IMG_PLANNING_FOLDER_HIDDEN = "planning_folder_hidden.gif"; //$NON-NLS-1$
		
	public static final String IMG_PLANNING_FOLDER_ITERATION = "activeiteration16.png"; //$NON-NLS-1$
	
	public static final String IMG_PLANNING_FOLDER_ITERATION_HIDDEN = "inactiveiteration16.png"; //$NON-NLS-1$
	
	public static final String IMG_PLANNING_FOLDER_RELEASE = "activerelease16.png"; //$NON-NLS-1$
	
	public static final String IMG_PLANNING_FOLDER_RELEASE_HIDDEN = "inactiverelease16.png"; //$NON-NLS-1$
	
	public static final String IMG_SHOW_CLOSED = "show_closed.gif"; //$NON-NLS-1$
	
	public static final String IMG_EXPORT = "export.gif"; //$NON-NLS-1$
	
	public static final String IMG_MONITOR = "monitor.gif"; //$NON-NLS-1$
	
	public static final String IMG_SAVE = "save.gif"; //$NON-NLS-1$
	
	public static final String IMG_REFRESH = "refresh.gif"; //$NON-NLS-1$
	
	public static final String IMG_BACKLOG_BROWSER = "backlog_browser.gif"; //$NON-NLS-1$
	
	public static final String IMG_PLANNING_FOLDER_BURNDOWN = "burndown.gif"; //$NON-NLS-1$
	
	public static final String IMG_PLANNING_FOLDER_CAPACITY = "capacity.gif"; //$NON-NLS-1$
	
	public static final String IMG_PLANNING_FOLDER_OPEN_BY_PRIORITY = "barcharticon.gif"; //$NON-NLS-1$
	
	public static final String IMG_PLANNING_FOLDER_OPEN_VS_CLOSED = "piecharticon.gif"; //$NON-NLS-1$
	
	public static final String IMG_EDIT_PLANNING_FOLDER = "edit_planning_folder.gif"; //$NON-NLS-1$
	
	public static final String IMG_CREATE_PLANNING_FOLDER = "create_planning_folder.gif"; //$NON-NLS-1$

	public static final String IMG_REORDER_PLANNING_FOLDERS = "reorder_planning_folders.gif"; //$NON-NLS-1$
	
	public static final String IMG_SELECT_PLANNING_FOLDER = "select_planning_folder.gif"; //$NON-NLS-1$

	public static final String IMG_TRACKER_QUERIES = "tracker_queries.gif"; //$NON-NLS-1$

	public static final String IMG_PROJECT_TASKS = "project-tasks.gif"; //$NON-NLS-1$

	public static final String IMG_PROJECT_FRS = "project-frs.gif"; //$NON-NLS-1$

	public static final String IMG_PROJECT_SCM = "project-scm.gif"; //$NON-NLS-1$

	public static final String IMG_PROJECT_DOCS = "project-docs.gif"; //$NON-NLS-1$

	public static final String IMG_FRS_PACKAGE = "obj16/pkg.gif"; //$NON-NLS-1$

	public static final String IMG_FRS_RELEASE = "obj16/rel.gif"; //$NON-NLS-1$

	public static final String IMG_FRS_FILE = "obj16/frs.gif"; //$NON-NLS-1$

	public static final String IMG_SOURCE_SVN = "source-svn.gif"; //$NON-NLS-1$

	public static final String IMG_SOURCE_CVS = "source-cvs.gif"; //$NON-NLS-1$

	public static final String IMG_FILE_OBJ = "file_obj.gif"; //$NON-NLS-1$

	public static final String IMG_TASKS = "tasks.gif"; //$NON-NLS-1$
	
	public static final String IMG_ALL_PROJECTS = "all_projects.gif"; //$NON-NLS-1$
	
	public static final String IMG_MY_PROJECTS = "my_projects.gif"; //$NON-NLS-1$
	
	public static final String IMG_WEB_BROWSER = "browser16.gif"; //$NON-NLS-1$
	
	public static final String IMG_DOCUMENT = "obj16/doc.gif"; //$NON-NLS-1$

	public static final String IMG_DOCUMENT_VERSIONS = "obj16/docversions16.gif"; //$NON-NLS-1$
	
	public static final String IMG_DOCUMENT_FOLDER = "obj16/docf.gif"; //$NON-NLS-1$
	
	public static final String IMG_DOCUMENT_FOLDER_VIEW_ONLY = "obj16/docfolderview16.png"; //$NON-NLS-1$
	
	public static final String IMG_DOCUMENT_REVIEW = "obj16/docr.gif"; //$NON-NLS-1$
	
	public static final String IMG_DOCUMENT_REVIEW_QUERY = "document_review_query.gif"; //$NON-NLS-1$

	public static final String IMG_FORUMS =	"forums.gif"; //$NON-NLS-1$
	
	public static final String IMG_CHECKBOX_UNCHECKED = "autoSummingOff.gif"; //$NON-NLS-1$
	
	public static final String IMG_CHECKBOX_CHECKED = "autoSummingOn.gif"; //$NON-NLS-1$
	
	public static final String IMG_SORT = "sort.gif"; //$NON-NLS-1$
	
	public static final String IMG_SELECT_CARDWALL_COLUMNS = "select_cardwall_columns.gif"; //$NON-NLS-1$
	
	public static final String IMG_HIGHLIGHT_TASKS = "highlightTasks.png"; //$NON-NLS-1$
	
	public static final String IMG_FILTER_HIGHLIGHT_USERS = "filter_highlight_users.gif"; //$NON-NLS-1$
	
	public static final String IMG_TASKBOARD_AUTOMATION_PREFERENCES = "taskboard_automate_preferences.gif"; //$NON-NLS-1$
	
	public static final String IMG_TASKBOARD_TEMPLATES = "templates.gif"; //$NON-NLS-1$
	
	public static final String IMG_GIT = "git16.png"; //$NON-NLS-1$
	
	public static final String IMG_REVIEWBOARD = "reviewboard-icon.png"; //$NON-NLS-1$
	
	public static final String IMG_ORCHESTRATE = "orchestrate.gif"; //$NON-NLS-1$
	
	public static final String IMG_BINARIES = "binaries.gif"; //$NON-NLS-1$
	
	public static final String IMG_REVIEW = "review.gif"; //$NON-NLS-1$
	
	public static final String IMG_GERRIT = "gerrit.png"; //$NON-NLS-1$
	
	public static final String IMG_PLANNING_BOARD_CONTEXT = "planning_board_context.gif"; //$NON-NLS-1$

	public static final String IMG_EXPAND_ALL = "expandall.gif"; //$NON-NLS-1$

	public static final String IMG_COLLAPSE_ALL = "collapseall.gif"; //$NON-NLS-1$

	public static final String IMG_EXPAND = "expand.gif"; //$NON-NLS-1$

	public static final String IMG_EXPAND_15 = "expand15.gif"; //$NON-NLS-1$

	public static final String IMG_COLLAPSE = "collapse.gif"; //$NON-NLS-1$

	public static final String IMG_COLLAPSE_15 = "collapse15.gif"; //$NON-NLS-1$
	
	public static final String IMG_LIST = "list.gif"; //$NON-NLS-1$
	
	public static final String IMG_DETAILS = "details.gif"; //$NON-NLS-1$
	
	public static final String IMG_TEAMS= "teams.png"; //$NON-NLS-1$
	
	public static final String IMG_TEAM= "team16.png"; //$NON-NLS-1$
	
	public static final String IMG_TEAM_OWNER= "owner-team.png"; //$NON-NLS-1$

	public static final String IMG_COMMIT = "obj16/commit16.png"; //$NON-NLS-1$

	public static final String IMG_COMMENT = "obj16/cmmt.gif"; //$NON-NLS-1$

	public static final String IMG_FORUM = "obj16/forum.gif"; //$NON-NLS-1$

	public static final String IMG_NEWS = "obj16/news.gif"; //$NON-NLS-1$

	public static final String IMG_PAGE = "obj16/page.gif"; //$NON-NLS-1$

	public static final String IMG_POST = "obj16/post.gif"; //$NON-NLS-1$

	public static final String IMG_REPORT = "obj16/report.gif"; //$NON-NLS-1$

	public static final String IMG_REPS = "obj16/reps.gif"; //$NON-NLS-1$

	public static final String IMG_SEARCH = "obj16/srch.gif"; //$NON-NLS-1$

	public static final String IMG_TOPIC = "obj16/topc.gif"; //$NON-NLS-1$

	public static final String IMG_USER = "obj16/user.gif"; //$NON-NLS-1$

	public static final String IMG_WIKI = "obj16/wiki.gif"; //$NON-NLS-1$
	
	public static final String IMG_SITE_QUERIES = "site-queries-container.gif"; //$NON-NLS-1$

	public static final String IMG_PROJECT_QUERIES = "project-queries-container.gif"; //$NON-NLS-1$
	
	public static final String IMG_EDITOR_PROJECT_TRACKERS = "editor/project-trackers.gif"; //$NON-NLS-1$
	
	public static final String IMG_EDITOR_PROJECT_TASKS = "editor/project-tasks.gif"; //$NON-NLS-1$

	public static final String IMG_EDITOR_PROJECT_FRS = "editor/project-releases.gif"; //$NON-NLS-1$

	public static final String IMG_EDITOR_PROJECT_DOCUMENTS = "editor/project-documents.gif"; //$NON-NLS-1$

	public static final String IMG_ACTION_CONFIGURE_TABLE = "editor/configure-table.gif"; //$NON-NLS-1$
	
	public static final String IMG_FOLDER_ITEM = "folder-item.gif"; //$NON-NLS-1$
	
	public static final String IMG_LOCK_OVERLAY= "lock.gif"; //$NON-NLS-1$
	
	public static final String IMG_ALIEN_ARTIFACT_OVERLAY= "alien_artifact_overlay.gif"; //$NON-NLS-1$	
	
	public static final String IMG_INTEGRATED_APP = "integrated_app.gif"; //$NON-NLS-1$
	
	public static final String IMG_BUILD = "link16.gif"; //$NON-NLS-1$
	
	public static final String IMG_WEBHOOK = "webhook.png"; //$NON-NLS-1$
	
	public static final String IMG_WEBHOOK_WIZBAN = "webhook_wizban.png"; //$NON-NLS-1$
	
	/**
	 * Passed to imageDescriptorFromPlugin for every icon, so it must name this bundle for the
	 * icons to resolve.
	 */
	public static final String PLUGIN_ID = "com.galroto.ee"; //$NON-NLS-1$

	/**
	 * Path segments that resolveRepositoryUrl replaces with a base supplied by the caller; the sf-
	 * form is tested before the plain form.
	 */
	public static final String SVNROOT = "/svnroot/"; //$NON-NLS-1$

	public static final String SVNROOT6 = "/sf-svnroot/"; //$NON-NLS-1$
	
    /**
     * Read from Messages once, when the class initializes, so the text stays fixed for as long as
     * the class is loaded.
     */
    public static final String LOGIN_ERROR_MESSAGE = Messages.Activator_4;

    /**
     * Id prefixes identify an object's kind by the start of its id string. Some are prefixes of
     * others, "doc" of "docf" and "docr" and "task" of "taskgrp", so any startsWith chain, such as
     * the one in getImageForId, has to test the longer prefix first.
     */
    public static final String ARTIFACT_ID_PREFIX = "artf"; //$NON-NLS-1$

    public static final String COMMIT_ID_PREFIX = "cmmt"; //$NON-NLS-1$

    public static final String DOCUMENT_ID_PREFIX = "doc"; //$NON-NLS-1$
    
    public static final String DOCUMENTAPP_ID_PREFIX = "DocumentApp"; //$NON-NLS-1$
    
    public static final String DOCUMENTFOLDER_ID_PREFIX = "docf"; //$NON-NLS-1$

    public static final String DOCUMENTREVIEW_ID_PREFIX = "docr"; //$NON-NLS-1$

    public static final String FIELD_VALUE_ID_PREFIX = "fldv"; //$NON-NLS-1$

    public static final String FORUM_ID_PREFIX = "forum"; //$NON-NLS-1$

    public static final String FRSPACKAGE_ID_PREFIX = "pkg"; //$NON-NLS-1$

    public static final String PLANNINGAPP_ID_PREFIX = "PlanningApp"; //$NON-NLS-1$

    public static final String PLANNINGFOLDER_ID_PREFIX = "plan"; //$NON-NLS-1$

    public static final String POST_ID_PREFIX = "post"; //$NON-NLS-1$

    public static final String PROJECT_ID_PREFIX = "proj"; //$NON-NLS-1$

    public static final String RELEASE_ID_PREFIX = "rel"; //$NON-NLS-1$

    public static final String RELEASEFILE_ID_PREFIX = "frs"; //$NON-NLS-1$

    public static final String REPOSITORY_ID_PREFIX = "reps"; //$NON-NLS-1$

    public static final String TASK_ID_PREFIX = "task"; //$NON-NLS-1$

    public static final String TAG_ID_PREFIX = "tag"; //$NON-NLS-1$

    public static final String TEAM_ID_PREFIX = "team"; //$NON-NLS-1$

    public static final String TASKGROUP_ID_PREFIX = "taskgrp"; //$NON-NLS-1$
    
    public static final String TOPIC_ID_PREFIX = "topc"; //$NON-NLS-1$

    public static final String TRACKER_ID_PREFIX = "tracker"; //$NON-NLS-1$

    public static final String USER_ID_PREFIX = "user"; //$NON-NLS-1$

    public static final String WIKI_ID_PREFIX = "wiki"; //$NON-NLS-1$

    // The shared instance.
    private static Activator plugin;
    
    /**
     * Colors this instance allocates on first use and frees in stop. Each stays null until its
     * getter runs, which is why stop checks for null before disposing.
     */
    private Color priority1Color;
    private Color priority2Color;
    private Color priority3Color;
    private Color priority4Color;
    private Color priority5Color;
    private Color dirtyColor;
    private Color taskBoardTasksBackgroundColor;
    private Color planningBoardHighlightColor;
    /**
     * The two kanban colors are not disposed by name in stop. They are reached through
     * kanbanColors, which also holds colors that clearKanbanBoardColors has already dropped from
     * these fields.
     */
    private Color kanbanBoardBottleneckColor;
    private Color kanbanBoardUnderusedColor;
    
    /**
     * Cache of task-board colors keyed by the exact "r,g,b" text requested. Nothing removes an
     * entry, and stop disposes every value, so each distinct string holds one Color until then.
     */
    private Map<String, Color> taskBoardColors = new HashMap<String, Color>();
    
    /**
     * Every color created by the two kanban getters, including ones later dropped by
     * clearKanbanBoardColors, so that stop can still dispose them.
     */
    private List<Color> kanbanColors = new ArrayList<Color>();
    
    /**
     * Static, so a loaded provider array outlives a single activation; stop does not reset these
     * fields, and a later instance reuses the arrays instead of reading the registry again.
     */
    private static IIntegratedAppChildSiteProvider[] integratedAppChildSiteProviders;

    /**
     * Extension point id read by the matching provider getter. Each contributed element needs a
     * class attribute naming an implementation of the expected interface; any other type fails the
     * cast in the getter.
     */
    public static final String INTEGRATED_APP_CHILD_SITE_PROVIDERS ="com.galroto.ee.integratedAppChildSiteProviders"; //$NON-NLS-1$
    
    private static IRepositorySiteProvider[] repositorySiteProviders; 
    
    public static final String REPOSITORY_SITE_PROVIDERS = "com.galroto.ee.repositorySiteProviders"; //$NON-NLS-1$
    
    private static IGitRepositoryChildProvider[] gitRepositoryChildProviders; 
    
    public static final String GIT_REPOSITORY_CHILD_PROVIDERS = "com.galroto.ee.gitRepositoryChildProviders"; //$NON-NLS-1$
    
    private static IArtifactReportActionProvider[] artifactReportActionProviders; 
    
    public static final String ARTIFACT_REPORT_ACTION_PROVIDERS = "com.galroto.ee.artifactReportActionProviders"; //$NON-NLS-1$
    
    /**
     * The constructor.
     */
    public Activator() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception {
        // The superclass starts first. Provider loading then runs before plugin is assigned, so an
        // extension class that calls getDefault from its constructor during this start gets null.
        super.start(context);
        // Each getter already stores its result in the static field; these assignments only repeat
        // that. Because the fields are static, an array loaded during an earlier activation is
        // kept rather than read again.
        integratedAppChildSiteProviders = getIntegratedAppChildSiteProviders();
        repositorySiteProviders = getRepositorySiteProviders();
        gitRepositoryChildProviders = getGitRepositoryChildProviders();
        artifactReportActionProviders = getArtifactReportActionProviders();
        // Published only after the providers load. createColor and every other getDefault caller
        // depend on this being set.
        plugin = this;
        // Let Axis load these classes through this plugin's class loader.
        ClassUtils.setClassLoader("org.apache.axis.attachments.AttachmentsImpl", //$NON-NLS-1$
                this.getClass().getClassLoader());
        ClassUtils.setClassLoader(
        		"com.galroto.ee.webclient.SourceForgeHTTPSender", //$NON-NLS-1$
        		this.getClass().getClassLoader());
        // The default listeners are added on every start, ahead of any that callers register
        // later.
        planningFolderListeners.add(new SitesViewPlanningFolderListener());
        teamListeners.add(new SitesViewTeamListener());
    	// Subscribes so that proxyInfoChanged runs on proxy changes; stop removes this same
    	// registration, so the two must stay paired.
    	ProxyManager.getProxyManager().addProxyChangeListener(this);
    }

    /**
     * Builds the array once. It asks the extension registry for every element contributed to
     * INTEGRATED_APP_CHILD_SITE_PROVIDERS, instantiates each element's class attribute, and copies
     * the results into the static field in registry order. With no contributions the field becomes
     * a zero-length array, which is non-null and so is not queried again. If an instantiation
     * throws CoreException, the exception propagates before the field is assigned, leaving it
     * null, so the next call retries the whole lookup.
     */
    public IIntegratedAppChildSiteProvider[] getIntegratedAppChildSiteProviders() throws CoreException {
    	if(integratedAppChildSiteProviders == null) {
        	ArrayList<IIntegratedAppChildSiteProvider> integratedAppChildSiteProviderList = new ArrayList<IIntegratedAppChildSiteProvider>();
    		IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
    		IConfigurationElement[] configurationElements = extensionRegistry.getConfigurationElementsFor(INTEGRATED_APP_CHILD_SITE_PROVIDERS);

    		for (int i = 0; i < configurationElements.length; i++) {
    			IConfigurationElement configurationElement = configurationElements[i];
    			IIntegratedAppChildSiteProvider integratedAppChildSiteProvider;
    			
    			// createExecutableExtension builds a new object on each call; the caching around
    			// this loop is what keeps one provider object per contribution.
    			integratedAppChildSiteProvider = (IIntegratedAppChildSiteProvider) configurationElement.createExecutableExtension("class"); //$NON-NLS-1$
    			integratedAppChildSiteProviderList.add(integratedAppChildSiteProvider);
    		}
    		integratedAppChildSiteProviders = new IIntegratedAppChildSiteProvider[integratedAppChildSiteProviderList.size()];
        	integratedAppChildSiteProviderList.toArray(integratedAppChildSiteProviders);
    	}
		return integratedAppChildSiteProviders;
	}

    /**
     * Same lazy, retry-on-failure loading as the integrated-app getter, applied to
     * REPOSITORY_SITE_PROVIDERS. An empty registry result gives a cached zero-length array, and a
     * CoreException leaves the field null for a later retry.
     */
    public IRepositorySiteProvider[] getRepositorySiteProviders() throws CoreException {
    	if(repositorySiteProviders == null) {
        	ArrayList<IRepositorySiteProvider> repositorySiteProviderList = new ArrayList<IRepositorySiteProvider>();
    		IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
    		IConfigurationElement[] configurationElements = extensionRegistry.getConfigurationElementsFor(REPOSITORY_SITE_PROVIDERS);

    		for (int i = 0; i < configurationElements.length; i++) {
    			IConfigurationElement configurationElement = configurationElements[i];
    			IRepositorySiteProvider repositorySiteProvider;
    			
    			repositorySiteProvider = (IRepositorySiteProvider) configurationElement.createExecutableExtension("class"); //$NON-NLS-1$
    			repositorySiteProviderList.add(repositorySiteProvider);
    		}
    		repositorySiteProviders = new IRepositorySiteProvider[repositorySiteProviderList.size()];
        	repositorySiteProviderList.toArray(repositorySiteProviders);
    	}
		return repositorySiteProviders;
	}

    /**
     * Same loading pattern for GIT_REPOSITORY_CHILD_PROVIDERS. The array keeps registry order and,
     * being static, is shared by every instance once it is filled.
     */
    public IGitRepositoryChildProvider[] getGitRepositoryChildProviders() throws CoreException {
    	if(gitRepositoryChildProviders == null) {
        	List<IGitRepositoryChildProvider> gitRepositoryChildProviderList = new ArrayList<IGitRepositoryChildProvider>();
    		IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
    		IConfigurationElement[] configurationElements = extensionRegistry.getConfigurationElementsFor(GIT_REPOSITORY_CHILD_PROVIDERS);

    		for (int i = 0; i < configurationElements.length; i++) {
    			IConfigurationElement configurationElement = configurationElements[i];
    			IGitRepositoryChildProvider gitRepositoryChildProvider;
    			
    			gitRepositoryChildProvider = (IGitRepositoryChildProvider) configurationElement.createExecutableExtension("class"); //$NON-NLS-1$
    			gitRepositoryChildProviderList.add(gitRepositoryChildProvider);
    		}
    		gitRepositoryChildProviders = new IGitRepositoryChildProvider[gitRepositoryChildProviderList.size()];
        	gitRepositoryChildProviderList.toArray(gitRepositoryChildProviders);
    	}
		return gitRepositoryChildProviders;
	}
    
    /**
     * Same loading pattern for ARTIFACT_REPORT_ACTION_PROVIDERS. A contribution whose class is not
     * an IArtifactReportActionProvider makes the cast throw, and the field stays null.
     */
    public IArtifactReportActionProvider[] getArtifactReportActionProviders() throws CoreException {
    	if(artifactReportActionProviders == null) {
        	List<IArtifactReportActionProvider> artifactReportActionProviderList = new ArrayList<IArtifactReportActionProvider>();
    		IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
    		IConfigurationElement[] configurationElements = extensionRegistry.getConfigurationElementsFor(ARTIFACT_REPORT_ACTION_PROVIDERS);

    		for (int i = 0; i < configurationElements.length; i++) {
    			IConfigurationElement configurationElement = configurationElements[i];
    			IArtifactReportActionProvider artifatReportActionProvider;
    			
    			artifatReportActionProvider = (IArtifactReportActionProvider) configurationElement.createExecutableExtension("class"); //$NON-NLS-1$
    			artifactReportActionProviderList.add(artifatReportActionProvider);
    		}
    		artifactReportActionProviders = new IArtifactReportActionProvider[artifactReportActionProviderList.size()];
        	artifactReportActionProviderList.toArray(artifactReportActionProviders);
    	}
		return artifactReportActionProviders;
	}
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext
     * )
     */
    public void stop(BundleContext context) throws Exception {
        // Cleared first, so getDefault returns null during and after shutdown. No lazy getter
        // should be called from here on: createColor would find no instance, and a color created
        // after its dispose step below would stay allocated.
        plugin = null;
        // Each color exists only if its getter ran, hence the null checks. The priority 0 color is
        // a shared ColorConstants color that this class did not allocate, so it is not disposed
        // here.
        if(priority1Color != null) {
        	priority1Color.dispose();
        }
        if(priority2Color != null) {
        	priority2Color.dispose();
        }
        if(priority3Color != null) {
        	priority3Color.dispose();
       	}
        if(priority4Color != null) {
        	priority4Color.dispose();
        }
        if(priority5Color != null) {
        	priority5Color.dispose();
        }
        if(dirtyColor != null) {
        	dirtyColor.dispose();
        }
        if(taskBoardTasksBackgroundColor != null) {
        	taskBoardTasksBackgroundColor.dispose();
        }
        // clearPlanningBoardHighlightColor disposes this color and nulls the field, so a cleared
        // color is not disposed a second time here.
        if(planningBoardHighlightColor != null) {
        	planningBoardHighlightColor.dispose();
        }

        // Kanban colors are disposed through the list rather than their fields, which reaches both
        // current and cleared colors; the isDisposed check skips any that are already disposed.
        for (Color color:kanbanColors) {
        	if(!color.isDisposed()) {
        		color.dispose();
        	}
        }

        // The decorator owns its own images; they are disposed only when getDecorator has created
        // one.
        if(decorator != null) {
            decorator.disposeImages();
        }
        // Disposes every cached task-board color. The map itself is left filled, and its entries
        // are disposed Colors from this point on.
        Collection<Color> colors = taskBoardColors.values();
        for (Color color : colors) {
			color.dispose();
		}
    	// Unsubscribes from proxy changes before the superclass stops, matching the registration
    	// made at the end of start.
    	ProxyManager.getProxyManager().removeProxyChangeListener(this);
        super.stop(context);
    }

    /**
     * Listeners are called in the order added, on whatever thread calls
     * notifyPlanningFolderListeners; this class does not switch threads.
     */
    public void addPlanningFolderListener(IPlanningFolderListener listener) {
        planningFolderListeners.add(listener);
    }

    public void removePlanningFolderListener(IPlanningFolderListener listener) {
        planningFolderListeners.remove(listener);
    }
    
    public void addTeamListener(ITeamListener listener) {
        teamListeners.add(listener);
    }
    
    public void removeTeamListener(ITeamListener listener) {
        teamListeners.remove(listener);
    }    

    /**
     * Creates the decorator on the first call and returns that same instance afterwards, so stop
     * can dispose its images through the field.
     */
    public TeamForgeDecorator getDecorator() {
        if (decorator == null) {
            decorator = new TeamForgeDecorator();
        }
        return decorator;
    }

    /**
     * Sends one event code to every registered listener. Codes 0 (created) and 1 (updated) pass
     * only the first folder, so the list must hold at least one element; 2 passes the whole list
     * as deleted; 3 passes the first folder, or null when the list is null or empty; 4 asks
     * listeners to refresh all teams and ignores the list; any other code calls nothing. Example:
     * type 1 with [f] calls planningFolderUpdated(f) on each listener in turn.
     */
    public void notifyPlanningFolderListeners(List<PlanningFolder> planningFolders, int type) {
        for (IPlanningFolderListener listener : planningFolderListeners) {
            switch(type) {
            case 0: listener.planningFolderCreated(planningFolders.get(0)); break;
            case 1: listener.planningFolderUpdated(planningFolders.get(0)); break;
            case 2: listener.planningFoldersDeleted(planningFolders); break;
            // Only this case accepts a null or empty list, and then it passes null on to
            // subfoldersReordered.
            case 3: 
            	PlanningFolder planningFolder = null;
            	if(planningFolders != null && planningFolders.size() > 0) {
            		planningFolder = planningFolders.get(0);
            	}
            	listener.subfoldersReordered(planningFolder); 
            	break;
            // The last case, so leaving out break does not fall into another case.
            case 4: listener.refreshAllTeams();
            }
        }	
    }
    
    /**
     * Same event codes as notifyPlanningFolderListeners, applied to teams: 0 and 1 need a
     * non-empty list, 2 passes the whole list, 3 passes the first team or null, 4 triggers
     * refreshAllTeams, and other codes do nothing.
     */
    public void notifyTeamListeners(List<PlanningBoardTeam> teams, int type) {
        for (ITeamListener listener : teamListeners) {
            switch(type) {
            case 0: listener.teamCreated(teams.get(0)); break;
            case 1: listener.teamUpdated(teams.get(0)); break;
            case 2: listener.teamsDeleted(teams); break;
            case 3: 
            	PlanningBoardTeam team = null;
            	if(teams != null && teams.size() > 0) {
            		team = teams.get(0);
            	}
            	listener.childTeamsReordered(team); 
            	break;
            case 4: listener.refreshAllTeams();
            }
        }	
    }

    /**
     * Returns the shared instance.
     */
    public static Activator getDefault() {
        // Null before start publishes the instance and again after stop clears it.
        return plugin;
    }

    /**
     * Looks up the key in this plugin's image registry. If not found, asks the
     * workbench editor registry for an image matching the extension and caches
     * it in the registry. Returns null if no image is found. Callers should use
     * <code>isDisposed</code> to determine if the image has been disposed.
     */
    public Image getImage(String extension) {
        Image image = getImageRegistry().get(extension);
        if (image == null) {
            // Reached only on a registry miss. A null descriptor leaves image null and nothing is
            // cached, so the same lookup repeats on every later call for that name.
            ImageDescriptor imageDescriptor = PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor(extension);
            if(imageDescriptor != null) {
                // The new image goes into the registry under the requested name, so later calls
                // return this same Image instead of allocating another.
                image = imageDescriptor.createImage();
                getImageRegistry().put(extension, image);
            }
        }
        return image;
    }
    /**
     * Returns the registry's descriptor for a registered key; unlike getImage, it does not consult
     * the editor registry on a miss.
     */
    public ImageDescriptor getImageDescriptor(String extension) {
        return getImageRegistry().getDescriptor(extension);
    }

    /**
     * A shared constant color not allocated here, so neither callers nor stop should dispose it.
     */
    public Color getPriority0Color() {    	
    	return ColorConstants.lightGray;
    }
    
    /**
     * Priority colors are fixed RGB values created on the default display on the first call and
     * cached. The same Color object is returned each time until stop disposes it, so callers must
     * not dispose it themselves.
     */
    public Color getPriority1Color() {    	
    	if(priority1Color == null) {
    		priority1Color = new Color(Display.getDefault(),248,76,73);
    	}
    	return priority1Color;
    }
    
    public Color getPriority2Color() {    	
    	if(priority2Color == null) {
    		priority2Color = new Color(Display.getDefault(),255,118,57);
    	}
    	return priority2Color;
    }
    
    public Color getPriority3Color() {    	
    	if(priority3Color == null) {
    		priority3Color = new Color(Display.getDefault(),255,161,43);
    	}

    	return priority3Color;
    }
    
    public Color getPriority4Color() {    	
    	if(priority4Color == null) {
    		priority4Color = new Color(Display.getDefault(),247,189,101);
    	}

    	return priority4Color;
    }
    
    public Color getPriority5Color() {    	
    	if(priority5Color == null) {
    		priority5Color = new Color(Display.getDefault(),239,229,128);
    	}

    	return priority5Color;
    }
    
    /**
     * Same lazy, cached pattern with a fixed RGB(224,255,255); stop frees it along with the
     * priority colors.
     */
    public Color getDirtyColor() {    	
    	if(dirtyColor == null) {
    		dirtyColor = new Color(Display.getDefault(),224,255,255);
    	}
    	return dirtyColor;
    }
    
    /**
     * Same lazy, cached pattern with a fixed light gray, RGB(246,246,246), disposed in stop.
     */
    public Color getTaskBoardTasksBackgroundColor() {    	
    	if(taskBoardTasksBackgroundColor == null) {
    		taskBoardTasksBackgroundColor = new Color(Display.getDefault(),246,246,246);
    	}
    	return taskBoardTasksBackgroundColor;
    }    

    /**
     * Reads the color from the preference store on the first call and caches it. A changed
     * preference therefore has no effect until clearPlanningBoardHighlightColor drops the cached
     * color.
     */
    public Color getPlanningBoardHighlightColor() {    	
    	if(planningBoardHighlightColor == null) {
    		planningBoardHighlightColor = createColor(Display.getDefault(), PREFERENCES_PLANNINGBOARD_HIGHTLIGHT_COLOR);
    	}
    	return planningBoardHighlightColor;
    }     

    /**
     * Disposes the cached highlight color and forgets it, so the next
     * getPlanningBoardHighlightColor rebuilds it from the current preference. A Color obtained
     * before the clear is disposed and must not be drawn with.
     */
    public void clearPlanningBoardHighlightColor() {
    	if(planningBoardHighlightColor != null) {
    		planningBoardHighlightColor.dispose();
    		planningBoardHighlightColor = null;
    	}
    }
    
    /**
     * Each new color is also recorded in kanbanColors, so stop can dispose it even after
     * clearKanbanBoardColors has dropped it from the field.
     */
    public Color getKanbanBoardBottleneckColor() {    	
    	if(kanbanBoardBottleneckColor == null) {
    		kanbanBoardBottleneckColor = createColor(Display.getDefault(), PREFERENCES_KANBANBOARD_BOTTLENECK_COLOR);
    		kanbanColors.add(kanbanBoardBottleneckColor);
    	}
    	return kanbanBoardBottleneckColor;
    }

    public Color getKanbanBoardUnderusedColor() {    	
    	if(kanbanBoardUnderusedColor == null) {
    		kanbanBoardUnderusedColor = createColor(Display.getDefault(), PREFERENCES_KANBANBOARD_UNDERUSED_COLOR);
    		kanbanColors.add(kanbanBoardUnderusedColor);
    	}
    	return kanbanBoardUnderusedColor;
    }

    /**
     * Forgets the kanban colors without disposing them, so anyone still holding the old Color
     * objects can keep drawing with them. The next getter call reads the preference again and adds
     * a new color to kanbanColors, and stop frees them all.
     */
    public void clearKanbanBoardColors() {
    	kanbanBoardBottleneckColor = null;
    	kanbanBoardUnderusedColor = null;
    }
    
    /**
     * Reads the preference as an RGB and allocates a new Color that the calling getter then
     * caches. It goes through getDefault, so it works only while the plugin is started.
     */
    private Color createColor(final Display display, final String preference) {
        RGB rgb = PreferenceConverter.getColor(Activator.getDefault().getPreferenceStore(), preference);
        return new Color(display, rgb);
    }    
    
    /**
     * Formats the RGB as "r,g,b" with no spaces, the key form the string overload caches under, so
     * both overloads share entries; RGB(10,20,30) becomes "10,20,30".
     */
    public Color getTaskBoardColor(RGB rgb) {
		return getTaskBoardColor(rgb.red + "," + rgb.green + "," + rgb.blue); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

    /**
     * Returns null for null or empty text. Otherwise it returns a cached Color stored under the
     * exact string, or it splits the string on commas, needs exactly three parts and parses each
     * one as a decimal int.
     */
    public Color getTaskBoardColor(String rgb) {
    	Color color = null;
    	if(rgb != null && rgb.length() > 0) {
    		color = taskBoardColors.get(rgb); 
    		if(color == null) {
    			// Example: "10,20,30" gives parts 10, 20 and 30 and a new cached Color, while
    			// "10,20" or "10,20,30,40" fail the length check and return null without caching.
    			String [] rgbArray = rgb.split("\\,"); //$NON-NLS-1$
    			if(rgbArray.length == 3) {
    				// A part that is not a plain int, such as " 20" with a space, or a component
    				// outside 0 to 255, makes parsing or the Color constructor throw. The catch
    				// turns that into null and nothing is cached, so the same bad string is parsed
    				// again on every call.
    				try {
						color = new Color(Display.getDefault(), Integer.parseInt(rgbArray[0]), Integer.parseInt(rgbArray[1]), Integer.parseInt(rgbArray[2]));
						taskBoardColors.put(rgb, color);
					}
					catch (Exception e) {
						color = null;
					}
    			}
    		}
    	}
    	return color;
    }
    
    /*
     * Return an image that represents an artifact id. Only support the most
     * common and only return null if it isn't found.
     */
    public Image getImageForId(String id) {

        // Prefixes are tested in a fixed order and the first match wins; the id must not be null.
        if (id.startsWith(COMMIT_ID_PREFIX)) {
            return getImageRegistry().get(IMG_COMMIT);
        }

        if (id.startsWith(REPOSITORY_ID_PREFIX)) {
            return getImageRegistry().get(IMG_REPS);
        }

        // docf must be tested before doc, since every docf id also starts with doc. Ids starting
        // with docr have no test of their own and so get the document image. Example: docf1001
        // returns the folder image and doc1001 the document image.
        if (id.startsWith(DOCUMENTFOLDER_ID_PREFIX)) {
            return getImageRegistry().get(IMG_DOCUMENT_FOLDER);
        }

        if (id.startsWith(DOCUMENT_ID_PREFIX)) {
            return getImageRegistry().get(IMG_DOCUMENT);
        }

        if (id.startsWith(FORUM_ID_PREFIX)) {
            return getImageRegistry().get(IMG_FORUM);
        }

        if (id.startsWith(POST_ID_PREFIX)) {
            return getImageRegistry().get(IMG_POST);
        }

        if (id.startsWith(TOPIC_ID_PREFIX)) {
            return getImageRegistry().get(IMG_TOPIC);
        }

        if (id.startsWith(WIKI_ID_PREFIX)) {
            return getImageRegistry().get(IMG_WIKI);
        }

        // Any other prefix, including artf, proj and task, gets null, as does an id of kind whose
        // key was never registered.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.ui.plugin.AbstractUIPlugin#initializeImageRegistry(org.eclipse
     * .jface.resource.ImageRegistry)
     */
    protected void initializeImageRegistry(ImageRegistry reg) {
        // Each entry pairs a key with a descriptor for "icons/" plus that same key inside this
        // bundle. The registry creates the actual image the first time the key is fetched.
        super.initializeImageRegistry(reg);
        reg.put(IMG_INFORMATION, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"+IMG_INFORMATION)); //$NON-NLS-1$
        reg.put(IMG_CTF, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"+IMG_CTF)); //$NON-NLS-1$
        reg.put(IMG_TRACKER_QUERY_WIZBAN, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"+IMG_TRACKER_QUERY_WIZBAN)); //$NON-NLS-1$
        reg.put(IMG_PROJECT_TRACKERS, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"+IMG_PROJECT_TRACKERS)); //$NON-NLS-1$
        reg.put(IMG_PLANNING_FOLDERS, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"+IMG_PLANNING_FOLDERS)); //$NON-NLS-1$
        reg.put(IMG_SAVE, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"+IMG_SAVE)); //$NON-NLS-1$	
        reg.put(IMG_REFRESH, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"+IMG_REFRESH)); //$NON-NLS-1$	        
        reg.put(IMG_BACKLOG_BROWSER, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"+IMG_BACKLOG_BROWSER)); //$NON-NLS-1$	        
        reg.put(IMG_PLANNING_FOLDER_BURNDOWN, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"+IMG_PLANNING_FOLDER_BURNDOWN)); //$NON-NLS-1$	        
        reg.put(IMG_PLANNING_FOLDER_CAPACITY, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"+IMG_PLANNING_FOLDER_CAPACITY)); //$NON-NLS-1$
        reg.put(IMG_PLANNING_FOLDER_OPEN_BY_PRIORITY, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"+IMG_PLANNING_FOLDER_OPEN_BY_PRIORITY)); //$NON-NLS-1$
        reg.put(IMG_PLANNING_FOLDER_OPEN_VS_CLOSED, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"+IMG_PLANNING_FOLDER_OPEN_VS_CLOSED)); //$NON-NLS-1$
        reg.put(IMG_EDIT_PLANNING_FOLDER, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"+IMG_EDIT_PLANNING_FOLDER)); //$NON-NLS-1$
        reg.put(IMG_CREATE_PLANNING_FOLDER, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"+IMG_CREATE_PLANNING_FOLDER)); //$NON-NLS-1$
        reg.put(IMG_REORDER_PLANNING_FOLDERS, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"+IMG_REORDER_PLANNING_FOLDERS)); //$NON-NLS-1$
        reg.put(IMG_SELECT_PLANNING_FOLDER, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"+IMG_SELECT_PLANNING_FOLDER)); //$NON-NLS-1$
        reg.put(IMG_PLANNING_FOLDER, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"+IMG_PLANNING_FOLDER)); //$NON-NLS-1$
        reg.put(IMG_PLANNING_FOLDER_HIDDEN, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"+IMG_PLANNING_FOLDER_HIDDEN)); //$NON-NLS-1$
        reg.put(IMG_PLANNING_FOLDER_ITERATION, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"+IMG_PLANNING_FOLDER_ITERATION)); //$NON-NLS-1$
        reg.put(IMG_PLANNING_FOLDER_ITERATION_HIDDEN, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"+IMG_PLANNING_FOLDER_ITERATION_HIDDEN)); //$NON-NLS-1$
        reg.put(IMG_PLANNING_FOLDER_RELEASE, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"+IMG_PLANNING_FOLDER_RELEASE)); //$NON-NLS-1$
        reg.put(IMG_PLANNING_FOLDER_RELEASE_HIDDEN, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"+IMG_PLANNING_FOLDER_RELEASE_HIDDEN)); //$NON-NLS-1$
        reg.put(IMG_SHOW_CLOSED, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"+IMG_SHOW_CLOSED)); //$NON-NLS-1$
        reg.put(IMG_EXPORT, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"+IMG_EXPORT)); //$NON-NLS-1$
        reg.put(IMG_MONITOR, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"+IMG_MONITOR)); //$NON-NLS-1$
        reg.put(IMG_TRACKER_QUERIES, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"+IMG_TRACKER_QUERIES)); //$NON-NLS-1$
        // Keys with subfolders resolve through them, so obj16/proj.gif loads icons/obj16/proj.gif.
        reg.put(IMG_PROJECT, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_PROJECT)); //$NON-NLS-1$

        reg.put(IMG_PROJECT_LOCKED, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_PROJECT_LOCKED)); //$NON-NLS-1$

        reg.put(IMG_TRACKER, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_TRACKER)); //$NON-NLS-1$

        reg.put(IMG_QUERY_CATEGORY, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_QUERY_CATEGORY)); //$NON-NLS-1$

        reg.put(IMG_QUERY, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_QUERY)); //$NON-NLS-1$

        reg.put(IMG_USER_QUERY, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_USER_QUERY)); //$NON-NLS-1$

        reg.put(IMG_TASK, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_TASK)); //$NON-NLS-1$

        reg.put(IMG_TASK_GROUP, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_TASK_GROUP)); //$NON-NLS-1$

        reg.put(IMG_TASKS_TASK, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_TASKS_TASK)); //$NON-NLS-1$

        reg.put(IMG_PROJECT_TASKS, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_PROJECT_TASKS)); //$NON-NLS-1$

        reg.put(IMG_PROJECT_FRS, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_PROJECT_FRS)); //$NON-NLS-1$

        reg.put(IMG_PROJECT_SCM, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_PROJECT_SCM)); //$NON-NLS-1$

        reg.put(IMG_FRS_PACKAGE, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_FRS_PACKAGE)); //$NON-NLS-1$

        reg.put(IMG_FRS_RELEASE, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_FRS_RELEASE)); //$NON-NLS-1$

        reg.put(IMG_FRS_FILE, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_FRS_FILE)); //$NON-NLS-1$

        reg.put(IMG_EDITOR_PROJECT_TRACKERS, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_EDITOR_PROJECT_TRACKERS)); //$NON-NLS-1$

        reg.put(IMG_EDITOR_PROJECT_TASKS, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_EDITOR_PROJECT_TASKS)); //$NON-NLS-1$

        reg.put(IMG_EDITOR_PROJECT_FRS, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_EDITOR_PROJECT_FRS)); //$NON-NLS-1$

        reg.put(IMG_EDITOR_PROJECT_DOCUMENTS, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_EDITOR_PROJECT_DOCUMENTS)); //$NON-NLS-1$

        reg.put(IMG_ACTION_CONFIGURE_TABLE, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_ACTION_CONFIGURE_TABLE)); //$NON-NLS-1$

        reg.put(IMG_FOLDER_ITEM, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_FOLDER_ITEM)); //$NON-NLS-1$

        reg.put(IMG_SOURCE_SVN, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_SOURCE_SVN)); //$NON-NLS-1$

        reg.put(IMG_SOURCE_CVS, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_SOURCE_CVS)); //$NON-NLS-1$

        reg.put(IMG_FILE_OBJ, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_FILE_OBJ)); //$NON-NLS-1$

        reg.put(IMG_PROJECT_DOCS, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_PROJECT_DOCS)); //$NON-NLS-1$

        reg.put(IMG_TASKS, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_TASKS)); //$NON-NLS-1$
        
        reg.put(IMG_ALL_PROJECTS, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_ALL_PROJECTS)); //$NON-NLS-1$

        reg.put(IMG_MY_PROJECTS, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_MY_PROJECTS)); //$NON-NLS-1$

        reg.put(IMG_SITE_QUERIES, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_SITE_QUERIES)); //$NON-NLS-1$

        reg.put(IMG_PROJECT_QUERIES, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_PROJECT_QUERIES)); //$NON-NLS-1$
        
        reg.put(IMG_WEB_BROWSER, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_WEB_BROWSER)); //$NON-NLS-1$

        reg.put(IMG_DOCUMENT, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_DOCUMENT)); //$NON-NLS-1$

        reg.put(IMG_DOCUMENT_VERSIONS, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_DOCUMENT_VERSIONS)); //$NON-NLS-1$

        reg.put(IMG_DOCUMENT_FOLDER, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_DOCUMENT_FOLDER)); //$NON-NLS-1$
        
        reg.put(IMG_DOCUMENT_FOLDER_VIEW_ONLY, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_DOCUMENT_FOLDER_VIEW_ONLY)); //$NON-NLS-1$

        reg.put(IMG_DOCUMENT_REVIEW, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_DOCUMENT_REVIEW)); //$NON-NLS-1$

        reg.put(IMG_DOCUMENT_REVIEW_QUERY, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_DOCUMENT_REVIEW_QUERY)); //$NON-NLS-1$

        reg.put(IMG_TASK_QUERY, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_TASK_QUERY)); //$NON-NLS-1$

        reg.put(IMG_USER_TASK_QUERY, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_USER_TASK_QUERY)); //$NON-NLS-1$

        reg.put(IMG_ASSOCIATIONS, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_ASSOCIATIONS)); //$NON-NLS-1$

        reg.put(IMG_WIKI, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_WIKI)); //$NON-NLS-1$

        reg.put(IMG_COMMENT, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_COMMENT)); //$NON-NLS-1$

        reg.put(IMG_FORUM, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_FORUM)); //$NON-NLS-1$

        reg.put(IMG_NEWS, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_NEWS)); //$NON-NLS-1$

        reg.put(IMG_PAGE, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_PAGE)); //$NON-NLS-1$

        reg.put(IMG_POST, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_POST)); //$NON-NLS-1$

        reg.put(IMG_REPORT, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_REPORT)); //$NON-NLS-1$

        reg.put(IMG_REPS, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_REPS)); //$NON-NLS-1$

        reg.put(IMG_SEARCH, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_SEARCH)); //$NON-NLS-1$

        reg.put(IMG_TOPIC, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_TOPIC)); //$NON-NLS-1$

        reg.put(IMG_USER, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_USER)); //$NON-NLS-1$

        reg.put(IMG_FORUMS, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_FORUMS)); //$NON-NLS-1$
        
        reg.put(IMG_DEPENDENCIES_PARENT, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_DEPENDENCIES_PARENT)); //$NON-NLS-1$
        
        reg.put(IMG_DEPENDENCIES_CHILD, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_DEPENDENCIES_CHILD)); //$NON-NLS-1$
        
        reg.put(IMG_TASK_NEW, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_TASK_NEW)); //$NON-NLS-1$
        
        reg.put(IMG_AUDIT_HISTORY, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_AUDIT_HISTORY)); //$NON-NLS-1$
        
        reg.put(IMG_MERGE, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_MERGE)); //$NON-NLS-1$

        reg.put(IMG_SAVE_CHANGES_WIZBAN, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_SAVE_CHANGES_WIZBAN)); //$NON-NLS-1$

        reg.put(IMG_NEW_ARTIFACT_WIZBAN, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_NEW_ARTIFACT_WIZBAN)); //$NON-NLS-1$
        
        reg.put(IMG_KANBAN, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_KANBAN)); //$NON-NLS-1$
        
        reg.put(IMG_ADMIN, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_ADMIN)); //$NON-NLS-1$
        
        reg.put(IMG_BOARD_PREFERENCES, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_BOARD_PREFERENCES)); //$NON-NLS-1$
        
        reg.put(IMG_EDIT_ARTIFACT_WIZBAN, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_EDIT_ARTIFACT_WIZBAN)); //$NON-NLS-1$

        reg.put(IMG_CHECKBOX_UNCHECKED, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_CHECKBOX_UNCHECKED)); //$NON-NLS-1$

        reg.put(IMG_CHECKBOX_CHECKED, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_CHECKBOX_CHECKED)); //$NON-NLS-1$

        reg.put(IMG_GROUP_BY, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_GROUP_BY)); //$NON-NLS-1$

        reg.put(IMG_SORT, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_SORT)); //$NON-NLS-1$
        
        reg.put(IMG_SELECT_CARDWALL_COLUMNS, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_SELECT_CARDWALL_COLUMNS)); //$NON-NLS-1$
        
        reg.put(IMG_LOCK_OVERLAY, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_LOCK_OVERLAY)); //$NON-NLS-1$
        
        reg.put(IMG_ALIEN_ARTIFACT_OVERLAY, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_ALIEN_ARTIFACT_OVERLAY)); //$NON-NLS-1$
        
        reg.put(IMG_RANK, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_RANK)); //$NON-NLS-1$
        
        reg.put(IMG_INTEGRATED_APP, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_INTEGRATED_APP)); //$NON-NLS-1$
        
        reg.put(IMG_HIGHLIGHT_TASKS, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_HIGHLIGHT_TASKS)); //$NON-NLS-1$
        
        reg.put(IMG_FILTER_HIGHLIGHT_USERS, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_FILTER_HIGHLIGHT_USERS)); //$NON-NLS-1$
        
        reg.put(IMG_TASKBOARD_AUTOMATION_PREFERENCES, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_TASKBOARD_AUTOMATION_PREFERENCES)); //$NON-NLS-1$
        
        reg.put(IMG_GIT, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_GIT)); //$NON-NLS-1$
        
        reg.put(IMG_PLANNING_BOARD_CONTEXT, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_PLANNING_BOARD_CONTEXT)); //$NON-NLS-1$
        
        reg.put(IMG_EXPAND_ALL, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_EXPAND_ALL)); //$NON-NLS-1$

        reg.put(IMG_COLLAPSE_ALL, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_COLLAPSE_ALL)); //$NON-NLS-1$

        reg.put(IMG_EXPAND, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_EXPAND)); //$NON-NLS-1$

        reg.put(IMG_EXPAND_15, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_EXPAND_15)); //$NON-NLS-1$

        reg.put(IMG_COLLAPSE, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_COLLAPSE)); //$NON-NLS-1$

        reg.put(IMG_COLLAPSE_15, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_COLLAPSE_15)); //$NON-NLS-1$

        reg.put(IMG_LIST, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_LIST)); //$NON-NLS-1$
        
        reg.put(IMG_REVIEWBOARD, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_REVIEWBOARD)); //$NON-NLS-1$
        
        reg.put(IMG_ORCHESTRATE, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_ORCHESTRATE)); //$NON-NLS-1$
        
        reg.put(IMG_BINARIES, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_BINARIES)); //$NON-NLS-1$

        reg.put(IMG_REVIEW, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_REVIEW)); //$NON-NLS-1$

        reg.put(IMG_GERRIT, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_GERRIT)); //$NON-NLS-1$
        
        reg.put(IMG_TASKBOARD_TEMPLATES, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_TASKBOARD_TEMPLATES)); //$NON-NLS-1$
        
        reg.put(IMG_DETAILS, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_DETAILS)); //$NON-NLS-1$
        
        reg.put(IMG_BUILD, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_BUILD)); //$NON-NLS-1$
        
        reg.put(IMG_TEAMS, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_TEAMS)); //$NON-NLS-1$

        reg.put(IMG_TEAM, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_TEAM)); //$NON-NLS-1$

        reg.put(IMG_TEAM_OWNER, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_TEAM_OWNER)); //$NON-NLS-1$
        
        reg.put(IMG_WEBHOOK, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_WEBHOOK)); //$NON-NLS-1$
        
        reg.put(IMG_WEBHOOK_WIZBAN, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_WEBHOOK_WIZBAN)); //$NON-NLS-1$

        // getImageForId returns the image registered here for commit ids; it would return null for
        // this prefix if this entry were removed.
        reg.put(IMG_COMMIT, imageDescriptorFromPlugin(PLUGIN_ID,
        		"icons/" + IMG_COMMIT)); //$NON-NLS-1$

    }
    
    /**
     * Returns the instance-scope preference node named after this bundle's symbolic name.
     */
    public Preferences getInstancePreferences() {
    	return new InstanceScope().getNode(getBundle().getSymbolicName());
    }

	/**
	 * Translate any svnroot to the repository base passed in if needed
	 */
	public static String resolveRepositoryUrl(String repositoryUrl,
			String repositoryBase) {
		if (repositoryUrl.indexOf(SVNROOT6) != -1) {
			return repositoryUrl.replaceAll(SVNROOT6, repositoryBase);
		} else if (repositoryUrl.indexOf(SVNROOT) != -1) {
			return repositoryUrl.replaceAll(SVNROOT, repositoryBase);
		} else {
			return repositoryUrl;
		}
	}

	/**
	 * Runs on each proxy settings change for as long as the start to stop subscription lasts, and
	 * asks SoapClient to clear its clients.
	 */
	public void proxyInfoChanged(IProxyChangeEvent event) {
		SoapClient.clearClients();
	}	
	
	public static String getPriorityText(int priority)
	{
		// Converts the int to decimal text and uses the string overload, so 0 becomes "0" and maps
		// to "None".
		return getPriorityText(Integer.toString(priority));		
	}

	public static String getPriorityText(String priorityString)
	{
		// Null and "4" share one message, while "1", "2", "3" and "5" each have their own. The
		// match is exact text, so "0", "04" or " 1" with a space all fall through to the literal
		// "None".
		if (priorityString == null || priorityString.equals("4")) //$NON-NLS-1$
		{
			return Messages.TaskBoardArtifactUpdatePage_17;
		}
		else if (priorityString.equals("1")) //$NON-NLS-1$
		{
			return Messages.TaskBoardArtifactUpdatePage_14;
		}
		else if (priorityString.equals("2")) //$NON-NLS-1$
		{
			return Messages.TaskBoardArtifactUpdatePage_15;
		}
		else if (priorityString.equals("3")) //$NON-NLS-1$
		{
			return Messages.TaskBoardArtifactUpdatePage_16;
		}
		else if (priorityString.equals("5")) //$NON-NLS-1$
		{
			return Messages.TaskBoardArtifactUpdatePage_18;
		}
		else
		{
			return "None"; //$NON-NLS-1$
		}
	}



}
