/*
 * Presents an Eclipse preference page with one checkbox for striking out closed artifacts and a
 * group of checkboxes for tools, each tied to one boolean key in the plug-in's preference store.
 * createContents builds the widgets and then loads their state through initializeValues, so the
 * buttons must exist before that call. performOk writes every checkbox back under the same keys
 * and then walks the site tree view to refresh projects whose favorite tools are not overridden.
 * The button fields are shared between these methods and stay null until createContents has run,
 * so performOk and performDefaults depend on it having run first.
 */
package com.galroto.ee.preferences;

import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.SourceForgeSite;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents a preference page that is contributed to the
 * Preferences dialog.
 * <p>
 * This page is used to modify preferences only. They are stored in the
 * preference store that belongs to the main plug-in class. That way,
 * preferences can be accessed directly via the preference store.
 */

@SuppressWarnings("restriction")
public class TeamForgePreferencePage extends PreferencePage implements
    IWorkbenchPreferencePage
{

    /**
     * Checkbox for the "pref_strikeout_closed_artifacts" key; each of the following buttons maps
     * to exactly one "pref_show_*" key in both performOk and initializeValues.
     */
    private Button strikeoutClosedButton;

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
     * Resolved once, when the page object is constructed, from the plug-in activator; every read
     * and write this page makes goes through this store.
     */
    private IPreferenceStore store = Activator.getDefault().getPreferenceStore();

    public TeamForgePreferencePage()
    {
    }

    /**
     * Only passes title and image to PreferencePage; no widgets or values are set here, since they
     * are built later in createContents.
     */
    public TeamForgePreferencePage(String title, ImageDescriptor image)
    {
        super(title, image);
    }

    public TeamForgePreferencePage(String title)
    {
        super(title);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse
     * .swt.widgets.Composite)
     */
    @Override
    protected Control createContents(Composite parent)
    {
        // A single-column grid that fills and grabs space in both directions, so the strikeout
        // checkbox and the tools group stack vertically.
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        composite.setLayout(layout);
        GridData gd = new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL
            | GridData.GRAB_VERTICAL);
        composite.setLayoutData(gd);

        strikeoutClosedButton = new Button(composite, SWT.CHECK);
        strikeoutClosedButton.setText(Messages.TeamForgePreferencePage_strikeoutClosedArtifacts);

        // The tools group fills horizontally only, and its own single-column layout lists one
        // checkbox per row.
        Group toolsGroup = new Group(composite, SWT.NONE);
        toolsGroup.setText(Messages.TeamForgePreferencePage_0);
        GridLayout toolsLayout = new GridLayout();
        toolsLayout.numColumns = 1;
        toolsGroup.setLayout(toolsLayout);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        toolsGroup.setLayoutData(gd);

        // Each tool checkbox gets an icon looked up by file name through the activator and a label
        // from Messages. The creation order here is the on-screen order, which differs from the
        // order used in performOk and initializeValues, where teams comes before source code.
        projectWideQueriesButton = new Button(toolsGroup, SWT.CHECK);
        projectWideQueriesButton.setImage(Activator.getDefault().getImage(
            "project-queries-container.gif")); //$NON-NLS-1$
        projectWideQueriesButton.setText(Messages.TeamForgePreferencePage_1);

        discussionsButton = new Button(toolsGroup, SWT.CHECK);
        discussionsButton.setImage(Activator.getDefault().getImage(
            "forums.gif")); //$NON-NLS-1$
        discussionsButton.setText(Messages.TeamForgePreferencePage_2);

        documentsButton = new Button(toolsGroup, SWT.CHECK);
        documentsButton.setImage(Activator.getDefault().getImage(
            "project-docs.gif")); //$NON-NLS-1$
        documentsButton.setText(Messages.TeamForgePreferencePage_3);

        fileReleasesButton = new Button(toolsGroup, SWT.CHECK);
        fileReleasesButton.setImage(Activator.getDefault().getImage(
            "project-frs.gif")); //$NON-NLS-1$
        fileReleasesButton.setText(Messages.TeamForgePreferencePage_4);

        planningFoldersButton = new Button(toolsGroup, SWT.CHECK);
        planningFoldersButton.setImage(Activator.getDefault().getImage(
            "planning_folders.gif")); //$NON-NLS-1$
        planningFoldersButton.setText(Messages.TeamForgePreferencePage_5);

        sourceCodeButton = new Button(toolsGroup, SWT.CHECK);
        sourceCodeButton.setImage(Activator.getDefault().getImage(
            "project-scm.gif")); //$NON-NLS-1$
        sourceCodeButton.setText(Messages.TeamForgePreferencePage_6);

        teamsButton = new Button(toolsGroup, SWT.CHECK);
        teamsButton.setImage(Activator.getDefault().getImage(
            "teams.png")); //$NON-NLS-1$
        // Unlike the other tool labels, this text is a fixed literal rather than a Messages entry.
        teamsButton.setText("Teams"); //$NON-NLS-1$

        trackersButton = new Button(toolsGroup, SWT.CHECK);
        trackersButton.setImage(Activator.getDefault().getImage(
            "project-trackers.gif")); //$NON-NLS-1$
        trackersButton.setText(Messages.TeamForgePreferencePage_8);

        integratedAppsButton = new Button(toolsGroup, SWT.CHECK);
        integratedAppsButton.setImage(Activator.getDefault().getImage(
            "integrated_app.gif")); //$NON-NLS-1$
        integratedAppsButton.setText(Messages.TeamForgePreferencePage_9);

        // Must come after every button is created, because initializeValues calls setSelection on
        // each field.
        initializeValues();

        return composite;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.preference.PreferencePage#performOk()
     */
    @Override
    public boolean performOk()
    {
        // The keys written here must match the ones read in initializeValues character for
        // character. If one differed, the saved value would never be loaded back, and getBoolean
        // would report the store's default for the other key.
        store.setValue("pref_strikeout_closed_artifacts", //$NON-NLS-1$
            strikeoutClosedButton.getSelection());
        store.setValue("pref_show_projectWideQueries", //$NON-NLS-1$
            projectWideQueriesButton.getSelection());
        store.setValue("pref_show_discussions", //$NON-NLS-1$
            discussionsButton.getSelection());
        store.setValue("pref_show_documents", //$NON-NLS-1$
            documentsButton.getSelection());
        store.setValue("pref_show_fileReleases", //$NON-NLS-1$
            fileReleasesButton.getSelection());
        store.setValue("pref_show_planningFolders", //$NON-NLS-1$
            planningFoldersButton.getSelection());
        store
            .setValue("pref_show_teams", teamsButton //$NON-NLS-1$
                .getSelection());
        store.setValue("pref_show_sourceCode", //$NON-NLS-1$
            sourceCodeButton.getSelection());
        store.setValue("pref_show_trackers", //$NON-NLS-1$
            trackersButton.getSelection());
        store.setValue("pref_show_integrated_apps", //$NON-NLS-1$
            integratedAppsButton.getSelection());
        // The store is written first, then the open view is refreshed, and super.performOk returns
        // true so the dialog can close.
        refreshView();
        return super.performOk();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
     */
    @Override
    protected void performDefaults()
    {
        // Every box is set to true here, and only the widgets change; the store is written only
        // when the user then presses Apply or OK, which go through performOk.
        strikeoutClosedButton.setSelection(true);
        projectWideQueriesButton.setSelection(true);
        discussionsButton.setSelection(true);
        documentsButton.setSelection(true);
        fileReleasesButton.setSelection(true);
        planningFoldersButton.setSelection(true);
        teamsButton.setSelection(true);
        sourceCodeButton.setSelection(true);
        trackersButton.setSelection(true);
        integratedAppsButton.setSelection(true);
    }

    /**
     * Reads each key with getBoolean. A key that has neither a stored value nor a default in the
     * store reads as false, so its box starts unchecked.
     */
    private void initializeValues()
    {
        boolean strikeoutClosed = store.getBoolean(
            "pref_strikeout_closed_artifacts"); //$NON-NLS-1$
        strikeoutClosedButton.setSelection(strikeoutClosed);
        
        boolean showProjectWide = store
            .getBoolean("pref_show_projectWideQueries"); //$NON-NLS-1$
        projectWideQueriesButton.setSelection(showProjectWide);

        boolean showDisc = store
            .getBoolean("pref_show_discussions"); //$NON-NLS-1$
        discussionsButton.setSelection(showDisc);

        boolean showDocs = store
            .getBoolean("pref_show_documents"); //$NON-NLS-1$
        documentsButton.setSelection(showDocs);

        boolean showFRS = store
            .getBoolean("pref_show_fileReleases"); //$NON-NLS-1$
        fileReleasesButton.setSelection(showFRS);

        boolean showPlanning = store
            .getBoolean("pref_show_planningFolders"); //$NON-NLS-1$
        planningFoldersButton.setSelection(showPlanning);

        boolean showTeams = store
            .getBoolean("pref_show_teams"); //$NON-NLS-1$
        teamsButton.setSelection(showTeams);
        
        boolean showSCM = store
            .getBoolean("pref_show_sourceCode"); //$NON-NLS-1$
        sourceCodeButton.setSelection(showSCM);

        boolean showTrackers = store
            .getBoolean("pref_show_trackers"); //$NON-NLS-1$
        trackersButton.setSelection(showTrackers);

        boolean showIntApps = store
            .getBoolean("pref_show_integrated_apps"); //$NON-NLS-1$
        integratedAppsButton.setSelection(showIntApps);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
     */
    public void init(IWorkbench workbench)
    {
    }

    /**
     * Visits only the top-level items of the view's tree and their direct children. Top-level
     * items whose data is not a SourceForgeSite, and children whose data is not a ProjectSite, are
     * skipped.
     */
    private void refreshView()
    {
        // getView returns null when the view is not available, and then nothing is refreshed; it
        // is called again for each access below.
        if (GalroToSiteView.getView() != null)
        {
            TreeItem[] items = GalroToSiteView.getView().getTreeViewer()
                .getTree().getItems();

            for (TreeItem siteItem : items)
            {
                if (siteItem.getData() instanceof SourceForgeSite)
                {
                    SourceForgeSite site = (SourceForgeSite) siteItem
                        .getData();
                    // A site whose favorite tools are overridden skips all of its projects,
                    // including projects that do not override their own favorites.
                    if (site.isFavoriteToolsOverridden())
                    {
                        // if favorites overriden, then nothing to do with it
                        continue;
                    }
                    // Only child items that currently exist in the SWT tree are visited.
                    TreeItem[] projectItems = siteItem.getItems();
                    for (TreeItem projectItem : projectItems)
                    {
                        if (projectItem.getData() instanceof ProjectSite)
                        {
                            ProjectSite project = (ProjectSite) projectItem
                                .getData();
                            if (project.isFavoriteToolsOverridden())
                            {
                                // if favorites overriden, then nothing to do
                                // with it
                                continue;
                            }
                            // The model object is refreshed first, and then the view is asked to
                            // refresh that element so the tree shows its new state. For example,
                            // with one site and two projects where only the second overrides
                            // favorites, only the first project is refreshed.
                            project.refresh();
                            GalroToSiteView.getView().refresh(project);
                        }
                    }
                }
            }
        }
    }

}
