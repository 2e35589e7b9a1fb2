/*
 * Shows a resizable dialog where the user picks which tool folders count as favorites, either for
 * a whole site or, when built with a ProjectSite, for one project on that site. Building the
 * dialog area first asks the server, through the site's SOAP client and under a busy cursor, which
 * features it supports and, for a project, which folders the user may view. It then creates the
 * checkboxes and seeds them through refreshToolsGroup from global preferences, the site's stored
 * flags or the project's stored tool list. The customize checkbox decides whether the tool boxes
 * can be edited, and a shared listener enables OK only while canFinish allows it. On OK, the
 * choices are written to the site's properties and in-memory model, the user may be offered a
 * favorite-only display mode, and the site tree view is refreshed.
 */
package com.galroto.ee.dialogs;

import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.SourceForgeSiteProvider;
import com.galroto.ee.model.ModelConstants;
import com.galroto.ee.webclient.SoapClient;

import java.util.Map;
import java.util.Properties;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;

public class FavoriteToolsDialog extends Dialog {

    /**
     * Site whose favorite settings are read and written; in the project constructor it is the site
     * that owns the project.
     */
    private SourceForgeSite sourceForgeSite;

    /**
     * Null for a site-wide dialog; when non-null, every branch below switches to per-project
     * storage and inheritance.
     */
    private ProjectSite projectSite;

    /**
     * Single "override" checkbox, placed in the site group for a site dialog or in the project
     * group for a project dialog; its state gates editing of every tool checkbox.
     */
    private Button customizeButton;

    /**
     * Container of the nine tool checkboxes, enabled and disabled as a whole together with them.
     */
    private Group toolsGroup;

    private Button projectWideQueriesButton;

    private Button discussionsButton;

    private Button documentsButton;

    private Button fileReleasesButton;

    private Button planningFoldersButton;
    
    private Button teamsButton;

    private Button sourceCodeButton;

    private Button trackersButton;

    private Button integratedAppsButton;

    /**
     * Set in createButton when JFace builds the button bar, which runs after createDialogArea; the
     * tool listener only fires on user clicks, so by then this is assigned.
     */
    private Button okButton;

    /**
     * Filled from the server feature check inside the busy runnable, and combined with tracker
     * permission to show the planning folders box.
     */
    private boolean supportsPlanningFolders;

    private boolean supportsTeams;

    /**
     * Each canView flag is true for a site dialog and comes from a per-folder permission query for
     * a project dialog; it only controls checkbox visibility.
     */
    private boolean canViewTrackers;

    private boolean canViewDiscussions;

    private boolean canViewDocuments;

    private boolean canViewFileReleases;

    private boolean canViewSourceCode;

    /**
     * Snapshot of the override checkbox when the dialog opened, used in okPressed to detect that
     * customizing was switched on during this session.
     */
    private boolean customize;

    /**
     * Plugin-wide preference store whose pref_show_* booleans act as the default favorites when
     * neither site nor project overrides them.
     */
    private IPreferenceStore preferences = Activator.getDefault().getPreferenceStore();

    public FavoriteToolsDialog(Shell parentShell,
            SourceForgeSite sourceForgeSite) {
        // Keeps the default dialog shell style and adds SWT.RESIZE so the user can resize the
        // window.
        super(parentShell);
        this.sourceForgeSite = sourceForgeSite;
        int shellStyle = getShellStyle();
        setShellStyle(shellStyle | SWT.RESIZE);
    }

    public FavoriteToolsDialog(Shell parentShell, ProjectSite projectSite) {
        // Delegates to the site constructor first, so projectSite is still null while that body
        // runs and is only assigned afterwards.
        this(parentShell, projectSite.getSourceForgeSite());
        this.projectSite = projectSite;
    }

    protected Control createDialogArea(Composite parent) {
        // One client per site; all capability and permission queries below go through it.
        final SoapClient connector = SoapClient.getSoapClient(sourceForgeSite);
        // showWhile runs the runnable synchronously on the calling thread with a busy cursor, so
        // every flag is set before the checkboxes below read them.
        BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
            public void run() {
                supportsPlanningFolders = connector.supports53();
                supportsTeams = connector.supports65();
                // With no project there is nothing to check permissions against, so every folder
                // is treated as viewable.
                if (projectSite == null) {
                    canViewDiscussions = true;
                    canViewDocuments = true;
                    canViewFileReleases = true;
                    canViewSourceCode = true;
                    canViewTrackers = true;
                } else {
                    // Each call asks the server whether the user may view that folder type in this
                    // project, identified by getId.
                    canViewDiscussions = connector.
                        canViewApplicationFolder(
                            projectSite.getId(), ModelConstants.ApplicationFolder.DISCUSSIONS);
                    canViewDocuments = connector.
                        canViewApplicationFolder(
                            projectSite.getId(), ModelConstants.ApplicationFolder.DOCUMENTS);
                    canViewFileReleases = connector.
                        canViewApplicationFolder(
                            projectSite.getId(), ModelConstants.ApplicationFolder.FILE_RELEASES);
                    canViewSourceCode = connector.
                        canViewApplicationFolder(
                            projectSite.getId(), ModelConstants.ApplicationFolder.SOURCE_CODE);
                    canViewTrackers = connector.
                        canViewApplicationFolder(
                            projectSite.getId(), ModelConstants.ApplicationFolder.TRACKERS);
                }
            }
        });
        // The same message serves as the dialog title and later as the title of the favorite-only
        // question.
        getShell().setText(Messages.FavoriteToolsDialog_0);
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        composite.setLayout(layout);
        GridData data = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(data);
        // Read-only, bordered label showing which site is being configured.
        Group siteGroup = new Group(composite, SWT.NONE);
        siteGroup.setText(Messages.FavoriteToolsDialog_1);
        GridLayout siteLayout = new GridLayout();
        siteLayout.numColumns = 1;
        siteGroup.setLayout(siteLayout);
        data = new GridData(GridData.FILL_HORIZONTAL);
        siteGroup.setLayoutData(data);
        Label siteText = new Label(siteGroup, SWT.BORDER);
        siteText.setText(sourceForgeSite.getText());
        data = new GridData(GridData.FILL_HORIZONTAL);
        siteText.setLayoutData(data);
        // In a site dialog the override checkbox sits in the site group; the project branch below
        // creates it in the project group instead, so exactly one is created.
        if (projectSite == null) {
            customizeButton = new Button(siteGroup, SWT.CHECK);
            customizeButton.setText(Messages.FavoriteToolsDialog_2);
        }
        if (projectSite != null) {
            Group projectGroup = new Group(composite, SWT.NONE);
            projectGroup.setText(Messages.FavoriteToolsDialog_3);
            GridLayout projectLayout = new GridLayout();
            projectLayout.numColumns = 1;
            projectGroup.setLayout(projectLayout);
            data = new GridData(GridData.FILL_HORIZONTAL);
            projectGroup.setLayoutData(data);
            Label projectText = new Label(projectGroup, SWT.BORDER);
            projectText.setText(projectSite.getText());
            data = new GridData(GridData.FILL_HORIZONTAL);
            projectText.setLayoutData(data);
            customizeButton = new Button(projectGroup, SWT.CHECK);
            customizeButton.setText(Messages.FavoriteToolsDialog_4);
        }
        // The checkbox starts from the stored override flag of whichever object this dialog edits.
        if (projectSite == null) {
            customizeButton.setSelection(sourceForgeSite
                    .isFavoriteToolsOverridden());
        } else {
            customizeButton.setSelection(projectSite.isFavoriteToolsOverridden());
        }
        customize = customizeButton.getSelection();
        // Toggling override re-runs refreshToolsGroup, which both changes enablement and reloads
        // the checkbox values from the matching source.
        customizeButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                refreshToolsGroup();
            }
        });
        toolsGroup = new Group(composite, SWT.NONE);
        toolsGroup.setText(Messages.TeamForgePreferencePage_0);
        GridLayout toolsLayout = new GridLayout();
        toolsLayout.numColumns = 1;
        toolsGroup.setLayout(toolsLayout);
        data = new GridData(GridData.FILL_HORIZONTAL);
        toolsGroup.setLayoutData(data);
        // Visibility follows the permission flags, but a hidden checkbox still has a selection
        // that okPressed saves and canFinish counts.
        projectWideQueriesButton = new Button(toolsGroup, SWT.CHECK);
        projectWideQueriesButton.setImage(Activator.getDefault().getImage(
                "project-queries-container.gif")); //$NON-NLS-1$
        projectWideQueriesButton.setText(Messages.TeamForgePreferencePage_1);
        projectWideQueriesButton.setVisible(canViewTrackers);
        discussionsButton = new Button(toolsGroup, SWT.CHECK);
        discussionsButton.setImage(Activator.getDefault().getImage(
                "forums.gif")); //$NON-NLS-1$
        discussionsButton.setText(Messages.TeamForgePreferencePage_2);
        discussionsButton.setVisible(canViewDiscussions);
        documentsButton = new Button(toolsGroup, SWT.CHECK);
        documentsButton.setImage(Activator.getDefault().getImage(
                "project-docs.gif")); //$NON-NLS-1$
        documentsButton.setText(Messages.TeamForgePreferencePage_3);
        documentsButton.setVisible(canViewDocuments);
        fileReleasesButton = new Button(toolsGroup, SWT.CHECK);
        fileReleasesButton.setImage(Activator.getDefault().getImage(
                "project-frs.gif")); //$NON-NLS-1$
        fileReleasesButton.setText(Messages.TeamForgePreferencePage_4);
        fileReleasesButton.setVisible(canViewFileReleases);
        planningFoldersButton = new Button(toolsGroup, SWT.CHECK);
        planningFoldersButton.setImage(Activator.getDefault().getImage(
                "planning_folders.gif")); //$NON-NLS-1$
        planningFoldersButton.setText(Messages.TeamForgePreferencePage_5);
        // Planning folders need both server support and tracker access, since they are shown only
        // when both flags are true.
        planningFoldersButton.setVisible(supportsPlanningFolders && canViewTrackers);
        sourceCodeButton = new Button(toolsGroup, SWT.CHECK);
        sourceCodeButton.setImage(Activator.getDefault().getImage(
                "project-scm.gif")); //$NON-NLS-1$
        sourceCodeButton.setText(Messages.TeamForgePreferencePage_6);
        sourceCodeButton.setVisible(canViewSourceCode);
        
        teamsButton = new Button(toolsGroup, SWT.CHECK);
        teamsButton.setImage(Activator.getDefault().getImage("teams.png"));
        teamsButton.setText("Teams");
        // Teams likewise need both the newer server feature and tracker access.
        teamsButton.setVisible(supportsTeams && canViewTrackers);
        
        trackersButton = new Button(toolsGroup, SWT.CHECK);
        trackersButton.setImage(Activator.getDefault().getImage(
                "project-trackers.gif")); //$NON-NLS-1$
        trackersButton.setText(Messages.TeamForgePreferencePage_8);
        trackersButton.setVisible(canViewTrackers);
        // The integrated apps checkbox has no visibility condition and is always shown.
        integratedAppsButton = new Button(toolsGroup, SWT.CHECK);
        integratedAppsButton.setImage(Activator.getDefault().getImage("integrated_app.gif"));
        integratedAppsButton.setText(Messages.FavoriteToolsDialog_5);
        // One listener shared by all nine tool checkboxes re-evaluates whether OK may be pressed
        // after each click.
        SelectionListener listener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                okButton.setEnabled(canFinish());
            }
        };
        projectWideQueriesButton.addSelectionListener(listener);
        discussionsButton.addSelectionListener(listener);
        documentsButton.addSelectionListener(listener);
        fileReleasesButton.addSelectionListener(listener);
        planningFoldersButton.addSelectionListener(listener);
        teamsButton.addSelectionListener(listener);
        sourceCodeButton.addSelectionListener(listener);
        trackersButton.addSelectionListener(listener);
        integratedAppsButton.addSelectionListener(listener);
        // Applies the initial enablement and selections; it does not touch okButton, so it is fine
        // to run before the button bar exists.
        refreshToolsGroup();
        return composite;
    }

    /**
     * Enables the tool boxes only while override is checked, then loads selections by precedence:
     * project list, site flags, then global preferences. For example, in a project dialog with
     * override checked, project not overridden and site overridden, the site's stored flags are
     * shown as the starting point.
     */
    private void refreshToolsGroup() {
        toolsGroup.setEnabled(customizeButton.getSelection());
        projectWideQueriesButton.setEnabled(customizeButton.getSelection());
        discussionsButton.setEnabled(customizeButton.getSelection());
        documentsButton.setEnabled(customizeButton.getSelection());
        fileReleasesButton.setEnabled(customizeButton.getSelection());
        planningFoldersButton.setEnabled(customizeButton.getSelection());
        teamsButton.setEnabled(customizeButton.getSelection());
        sourceCodeButton.setEnabled(customizeButton.getSelection());
        trackersButton.setEnabled(customizeButton.getSelection());
        integratedAppsButton.setEnabled(customizeButton.getSelection());
        // Customizing: start from the closest stored values so the user edits what currently
        // applies.
        if (customizeButton.getSelection()) {
            if (projectSite == null) {
                // The site has never been overridden, so editing starts from the global preference
                // defaults.
                if (!sourceForgeSite.isFavoriteToolsOverridden()) {
                    projectWideQueriesButton.setSelection(preferences
                            .getBoolean("pref_show_projectWideQueries"));
                    discussionsButton
                            .setSelection(preferences
                                    .getBoolean("pref_show_discussions"));
                    documentsButton.setSelection(preferences
                            .getBoolean("pref_show_documents"));
                    fileReleasesButton
                            .setSelection(preferences
                                    .getBoolean("pref_show_fileReleases"));
                    planningFoldersButton
                            .setSelection(preferences
                                    .getBoolean("pref_show_planningFolders"));
                    teamsButton
                    .setSelection(preferences
                            .getBoolean("pref_show_teams"));
                    sourceCodeButton.setSelection(preferences
                            .getBoolean("pref_show_sourceCode"));
                    trackersButton
                            .setSelection(preferences
                                    .getBoolean("pref_show_trackers"));
                    integratedAppsButton.setSelection(preferences.getBoolean("pref_show_integrated_apps"));
                } else {
                    // The site already has its own choices, so they are loaded for editing.
                    projectWideQueriesButton.setSelection(sourceForgeSite
                            .isShowProjectWideQueries());
                    discussionsButton
                            .setSelection(sourceForgeSite.isShowDiscussions());
                    documentsButton
                            .setSelection(sourceForgeSite.isShowDocuments());
                    fileReleasesButton
                            .setSelection(sourceForgeSite.isShowFileReleases());
                    planningFoldersButton
                            .setSelection(sourceForgeSite.isShowPlanningFolders());
                    teamsButton
                    .setSelection(sourceForgeSite.isShowTeams());
                    sourceCodeButton
                            .setSelection(sourceForgeSite.isShowSourceCode());
                    trackersButton.setSelection(sourceForgeSite.isShowTrackers());
                    integratedAppsButton.setSelection(sourceForgeSite.isShowIntegratedApps());
                }
            } else {
                // The project has no own list yet, so it starts from whatever it inherits: the
                // site's flags if the site overrides, otherwise the preferences.
                if (!projectSite.isFavoriteToolsOverridden()) {
                    if (!sourceForgeSite.isFavoriteToolsOverridden()) {
                        projectWideQueriesButton.setSelection(preferences
                                .getBoolean("pref_show_projectWideQueries"));
                        discussionsButton
                                .setSelection(preferences
                                        .getBoolean("pref_show_discussions"));
                        documentsButton
                                .setSelection(preferences
                                        .getBoolean("pref_show_documents"));
                        fileReleasesButton
                                .setSelection(preferences
                                        .getBoolean("pref_show_fileReleases"));
                        planningFoldersButton
                                .setSelection(preferences
                                        .getBoolean("pref_show_planningFolders"));
                        teamsButton
                        .setSelection(preferences
                                .getBoolean("pref_show_teams"));
                        sourceCodeButton
                                .setSelection(preferences
                                        .getBoolean("pref_show_sourceCode"));
                        trackersButton
                                .setSelection(preferences
                                        .getBoolean("pref_show_trackers"));
                        integratedAppsButton.setSelection(preferences.getBoolean("pref_show_integrated_apps"));
                    } else {
                        projectWideQueriesButton.setSelection(sourceForgeSite
                                .isShowProjectWideQueries());
                        discussionsButton.setSelection(sourceForgeSite
                                .isShowDiscussions());
                        documentsButton.setSelection(sourceForgeSite
                                .isShowDocuments());
                        fileReleasesButton.setSelection(sourceForgeSite
                                .isShowFileReleases());
                        planningFoldersButton.setSelection(sourceForgeSite
                                .isShowPlanningFolders());
                        teamsButton.setSelection(sourceForgeSite
                                .isShowTeams());
                        sourceCodeButton.setSelection(sourceForgeSite
                                .isShowSourceCode());
                        trackersButton.setSelection(sourceForgeSite
                                .isShowTrackers());
                        integratedAppsButton.setSelection(sourceForgeSite.isShowIntegratedApps());
                    }
                } else {
                    // The project's favorites are a comma-separated string stored per project id,
                    // such as "documents,trackers", which checks exactly documents and trackers
                    // via substring tests. If no entry exists, the selections are left as they
                    // were.
                    Map<String, String> siteToolFavorites = sourceForgeSite
                            .getFavoriteProjectTools();
                    String projectToolFavorites = siteToolFavorites.get(projectSite.getId());
                    if (projectToolFavorites != null) {
                        projectWideQueriesButton.setSelection(projectToolFavorites
                                .contains("projectWideQueries"));
                        discussionsButton.setSelection(projectToolFavorites
                                .contains("discussions"));
                        documentsButton.setSelection(projectToolFavorites
                                .contains("documents"));
                        fileReleasesButton.setSelection(projectToolFavorites
                                .contains("fileReleases"));
                        planningFoldersButton.setSelection(projectToolFavorites
                                .contains("planningFolders"));
                        teamsButton
                        .setSelection(projectToolFavorites.contains("teams"));
                        sourceCodeButton.setSelection(projectToolFavorites
                                .contains("sourceCode"));
                        trackersButton.setSelection(projectToolFavorites.contains("trackers"));
                        integratedAppsButton.setSelection(projectToolFavorites.contains("integratedApps"));
                    }
                }
            }
        } else if (projectSite != null &&
                sourceForgeSite.isFavoriteToolsOverridden()) {
            projectWideQueriesButton.setSelection(sourceForgeSite
                    .isShowProjectWideQueries());
            discussionsButton.setSelection(sourceForgeSite.isShowDiscussions());
            documentsButton.setSelection(sourceForgeSite.isShowDocuments());
            fileReleasesButton.setSelection(sourceForgeSite
                    .isShowFileReleases());
            planningFoldersButton.setSelection(sourceForgeSite
                    .isShowPlanningFolders());
            teamsButton.setSelection(sourceForgeSite
                    .isShowTeams());
            sourceCodeButton.setSelection(sourceForgeSite.isShowSourceCode());
            trackersButton.setSelection(sourceForgeSite.isShowTrackers());
            integratedAppsButton.setSelection(sourceForgeSite.isShowIntegratedApps());
        } else {
            projectWideQueriesButton.setSelection(preferences
                    .getBoolean("pref_show_projectWideQueries"));
            discussionsButton.setSelection(preferences
                    .getBoolean("pref_show_discussions"));
            documentsButton.setSelection(preferences
                    .getBoolean("pref_show_documents"));
            fileReleasesButton.setSelection(preferences
                    .getBoolean("pref_show_fileReleases"));
            planningFoldersButton
                    .setSelection(preferences
                            .getBoolean("pref_show_planningFolders"));
            teamsButton.setSelection(preferences
                    .getBoolean("pref_show_teams"));
            sourceCodeButton.setSelection(preferences
                    .getBoolean("pref_show_sourceCode"));
            trackersButton.setSelection(preferences
                    .getBoolean("pref_show_trackers"));
            integratedAppsButton.setSelection(preferences
                    .getBoolean("pref_show_integrated_apps"));
        }
    }

    /**
     * Refuses OK only when customizing with all nine tool boxes unchecked; hidden boxes count too,
     * and with override off any combination is allowed.
     */
    private boolean canFinish() {
        if (customizeButton.getSelection()) {
            if (!projectWideQueriesButton.getSelection()
                    && !discussionsButton.getSelection()
                    && !documentsButton.getSelection()
                    && !fileReleasesButton.getSelection()
                    && !planningFoldersButton.getSelection()
                    && !teamsButton.getSelection()
                    && !sourceCodeButton.getSelection()
                    && !integratedAppsButton.getSelection()
                    && !trackersButton.getSelection()) {
                return false;
            }
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createButton(org.eclipse.swt.widgets.Composite,
     *      int, java.lang.String, boolean)
     */
    protected Button createButton(Composite parent, int id, String label,
            boolean defaultButton) {
        // Captures the OK button so the tool listener can enable or disable it later.
        Button button = super.createButton(parent, id, label, defaultButton);
        if (id == IDialogConstants.OK_ID) {
            okButton = button;
        }
        return button;
    }

    protected void okPressed() {
        SourceForgeSiteProvider siteProvider = SourceForgeSiteProvider
                .getInstance();
        // The site's property set is changed in place and then handed to the site provider to
        // persist.
        Properties properties = sourceForgeSite.getProperties();
        if (projectSite == null) {
            if (customizeButton.getSelection()) {
                // A site dialog stores the override flag and all nine show flags as "true" or
                // "false" text, even when override is off.
                properties.setProperty("favoriteToolsOverridden", "true");
            } else {
                properties.setProperty("favoriteToolsOverridden", "false");
            }
            properties.setProperty("showProjectWideQueries", Boolean
                    .toString(projectWideQueriesButton.getSelection()));
            properties.setProperty("showDiscussions", Boolean
                    .toString(discussionsButton.getSelection()));
            properties.setProperty("showDocuments", Boolean
                    .toString(documentsButton.getSelection()));
            properties.setProperty("showFileReleases", Boolean
                    .toString(fileReleasesButton.getSelection()));
            properties.setProperty("showPlanningFolders", Boolean
                    .toString(planningFoldersButton.getSelection()));
            properties.setProperty("showTeams", Boolean
                    .toString(teamsButton.getSelection()));
            properties.setProperty("showSourceCode", Boolean
                    .toString(sourceCodeButton.getSelection()));
            properties.setProperty("showTrackers", Boolean
                    .toString(trackersButton.getSelection()));
            properties.setProperty("showIntegratedApps", Boolean.toString(integratedAppsButton.getSelection()));
        } else {
            // The project override key is built from getProjectId plus a suffix, while the tool
            // list below is keyed by getId alone.
            if (customizeButton.getSelection()) {
                properties.setProperty(
                        projectSite.getProjectId() + "_favoriteToolsOverridden",
                        "true");
            } else {
                properties.setProperty(
                        projectSite.getProjectId() + "_favoriteToolsOverridden",
                        "false");
            }
            String favoriteProjectTools = getFavoriteProjectTools();
            properties.setProperty(projectSite.getId(), favoriteProjectTools);
        }
        // Persists the property set, after which the in-memory model is updated to match.
        siteProvider.updateSite(properties, false);
        if (projectSite == null) {
            sourceForgeSite.setFavoriteToolsOverridden(customizeButton
                    .getSelection());
            sourceForgeSite.setShowProjectWideQueries(projectWideQueriesButton
                    .getSelection());
            sourceForgeSite.setShowDiscussions(discussionsButton.getSelection());
            sourceForgeSite.setShowDocuments(documentsButton.getSelection());
            sourceForgeSite.setShowFileReleases(fileReleasesButton.getSelection());
            sourceForgeSite.setShowPlanningFolders(planningFoldersButton.getSelection());
            sourceForgeSite.setShowTeams(teamsButton.getSelection());
            sourceForgeSite.setShowSourceCode(sourceCodeButton.getSelection());
            sourceForgeSite.setShowTrackers(trackersButton.getSelection());
            sourceForgeSite.setShowIntegratedApps(integratedAppsButton.getSelection());
            sourceForgeSite.refresh();
        } else {
            // Removing first and re-adding only when checked keeps the project's membership in the
            // overridden set in line with the checkbox.
            sourceForgeSite.getOverriddenProjects().remove(projectSite.getId());
            if (customizeButton.getSelection()) {
                sourceForgeSite.getOverriddenProjects().add(projectSite.getId());
            }
            // The in-memory tool list gets the same comma string as the one just stored in the
            // properties.
            sourceForgeSite.getFavoriteProjectTools().put(projectSite.getId(),
                    getFavoriteProjectTools());
            sourceForgeSite.refresh();
            projectSite.refresh();
        }
        // The favorite-only offer appears only when override was off at open and is on now, not on
        // every save.
        if (!customize && customizeButton.getSelection()) {
            boolean showFavoriteOnly;
            if (projectSite == null) {
                showFavoriteOnly = sourceForgeSite.isShowFavoriteToolsOnly();
            } else {
                SourceForgeSite sfeeSite = projectSite.getSourceForgeSite();
                // A project without an entry in the per-project mode map counts as "site", and
                // only "favorite" counts as favorite-only.
                String showProjects = (String) sfeeSite.getShowProjectTools().get(
                        projectSite.getId());
                if (showProjects == null) {
                    showProjects = "site";
                }
                showFavoriteOnly = showProjects.equals("favorite");
            }
            if (!showFavoriteOnly) {
                String message;
                if (projectSite == null) {
                    message = Messages.FavoriteToolsDialog_6;
                } else {
                    message = Messages.FavoriteToolsDialog_7;
                }
                // openQuestion returns true for Yes, and only then is the display mode switched
                // and saved again.
                if (MessageDialog.openQuestion(getShell(),
                        Messages.FavoriteToolsDialog_0, message)) {
                    if (projectSite == null) {
                        sourceForgeSite.setShowFavoriteToolsOnly(true);
                        // Persists the property set again after the display mode change.
                        siteProvider.updateSite(properties);
                    } else {
                        SourceForgeSite sfeeSite = projectSite
                                .getSourceForgeSite();
                        sfeeSite.getShowProjectTools().put(projectSite.getId(),
                                "favorite");
                        siteProvider.updateSite(properties);
                    }
                }
            }
        }
        // Refreshes the tree before super.okPressed closes the dialog.
        refreshView();
        super.okPressed();
    }

    /**
     * A project dialog refreshes only that node. A site dialog finds the top-level tree item whose
     * data is this same site object and refreshes each project under it.
     */
    private void refreshView() {
        if (projectSite != null) {
            projectSite.refresh();
            GalroToSiteView.getView().refresh(projectSite);
        } else {
            TreeItem[] items = GalroToSiteView.getView().getTreeViewer()
                    .getTree().getItems();
            for (TreeItem item : items) {
                // Identity comparison: the item must hold this exact site instance, not just an
                // equal one.
                if (item.getData() == sourceForgeSite) {
                    TreeItem[] children = item.getItems();
                    for (TreeItem childItem : children) {
                        if (childItem.getData() instanceof ProjectSite) {
                            ProjectSite project = (ProjectSite) childItem
                                    .getData();
                            // Within this branch projectSite is null, so the condition holds for
                            // every project child of the site.
                            if (projectSite == null || project == projectSite) {
                                project.refresh();
                                GalroToSiteView.getView().refresh(project);
                            }
                        }
                    }
                    // At most one top-level item is handled, since the loop stops after the first
                    // match.
                    break;
                }
            }
        }
    }

    /**
     * Builds the comma-separated favorite list in a fixed order from the checked boxes. For
     * example, discussions and trackers checked gives "discussions,trackers", and nothing checked
     * gives an empty string. refreshToolsGroup reads the same tokens back.
     */
    private String getFavoriteProjectTools() {
        boolean toolAdded = false;
        StringBuffer favoriteProjectTools = new StringBuffer();
        if (projectWideQueriesButton.getSelection()) {
            append(favoriteProjectTools, "projectWideQueries", toolAdded);
            toolAdded = true;
        }
        if (discussionsButton.getSelection()) {
            append(favoriteProjectTools, "discussions", toolAdded);
            toolAdded = true;
        }
        if (documentsButton.getSelection()) {
            append(favoriteProjectTools, "documents", toolAdded);
            toolAdded = true;
        }
        if (fileReleasesButton.getSelection()) {
            append(favoriteProjectTools, "fileReleases", toolAdded);
            toolAdded = true;
        }
        if (planningFoldersButton.getSelection()) {
            append(favoriteProjectTools, "planningFolders", toolAdded);
            toolAdded = true;
        }
        if (teamsButton.getSelection()) {
            append(favoriteProjectTools, "teams", toolAdded);
            toolAdded = true;
        }
        if (sourceCodeButton.getSelection()) {
            append(favoriteProjectTools, "sourceCode", toolAdded);
            toolAdded = true;
        }
        if (trackersButton.getSelection()) {
            append(favoriteProjectTools, "trackers", toolAdded);
            toolAdded = true;
        }
        if (integratedAppsButton.getSelection()) {
            append(favoriteProjectTools, "integratedApps", toolAdded);
            toolAdded = true;
        }
        return favoriteProjectTools.toString();
    }

    /**
     * Writes the separator only once an earlier tool has been added, so the result never starts
     * with or contains empty entries.
     */
    private void append(StringBuffer favoriteProjectTools, String tool,
            boolean toolAdded) {
        if (toolAdded) {
            favoriteProjectTools.append(","); //$NON-NLS-1$
        }
        favoriteProjectTools.append(tool);
    }
}
