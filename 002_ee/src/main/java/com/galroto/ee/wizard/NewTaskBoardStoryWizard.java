/*
 * Builds a wizard that first asks for a tracker and then shows a form for creating an artifact in
 * it. addPages resolves one task repository from the first tracker's connection URL and reuses it
 * for every tracker. It adds an update page only for trackers whose application folder loads and
 * grants create permission, indexing those pages by tracker id. getNextPage, canFinish and
 * performFinish all look up the selected tracker's page in that map, so a tracker without a page
 * can be selected but never finished.
 */
package com.galroto.ee.wizard;

import com.galroto.ee.Messages;
import com.galroto.ee.TrackerSite;
import com.galroto.ee.core.common.model.IApplicationFolder;
import com.galroto.ee.editor.TaskBoardArtifactUpdatePage;
import com.galroto.ee.editor.TaskBoardEditor;
import com.galroto.ee.tracker.core.TrackerClientManager;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.common.model.Tracker;
import com.galroto.ee.tracker.core.model.TrackerClientData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.TaskRepository;

/**
 * A wizard for creating new artifacts on a planning board. Consists of the tracker page and
 * one update page per tracker the user may create artifacts in.
 */
public class NewTaskBoardStoryWizard extends Wizard {
    
    private TaskBoardEditor editor;

    private NewTaskBoardStoryWizardTrackerPage trackerPage;

    private List<TrackerSite> storiesTrackers;
    
    /**
     * Keyed by getTrackerId(); a tracker missing from the map had no update page built.
     */
    private Map<String,TaskBoardArtifactUpdatePage> trackerUpdatePageMap = new HashMap<String, TaskBoardArtifactUpdatePage>();
    
    public NewTaskBoardStoryWizard(TaskBoardEditor editor, List<TrackerSite> storiesTrackers) {
        this.editor = editor;
        this.storiesTrackers = storiesTrackers;
    }
    
    @Override
    public void addPages() {
        super.addPages();
        trackerPage = new NewTaskBoardStoryWizardTrackerPage(editor.getProjectId(),storiesTrackers);
        addPage(trackerPage);
        
        String folderId;
        IApplicationFolder applicationFolder = null;
        
        TaskRepository repository = null;
        for (TrackerSite storiesTracker : storiesTrackers) {
            // Only the first tracker's connection URL is used, and every later tracker is looked
            // up in that same repository.
            if (repository == null) {
                repository = TasksUiPlugin.getRepositoryManager().getRepository(
                        "galroto.tracker",
                        (storiesTracker).getConnectionUrl());
            }
            // The folder is looked up by getId(), while the page map below uses getTrackerId().
            folderId = storiesTracker.getId(); 
            TrackerClientManager clientManager = TrackerCorePlugin.getDefault().getRepositoryConnector()
                    .getClientManager();
            try {
                TrackerClientData clientData = clientManager.getClient(repository).getRepositoryData();
                applicationFolder = clientData.getApplicationFolder(folderId);
                // Permission is checked against the project that owns the folder, not the editor's
                // project.
                if (clientManager.getClient(repository)
                        .hasCreatePermission(applicationFolder.getProjectId(), folderId)) {
                    // The folder is cast to Tracker for the page; a failed cast, like any other
                    // exception in this block, silently skips this tracker.
                    TaskBoardArtifactUpdatePage trackerUpdatePage = new TaskBoardArtifactUpdatePage((Tracker) applicationFolder,storiesTracker, null, editor, true);
                    addPage(trackerUpdatePage);
                    trackerUpdatePageMap.put(storiesTracker.getTrackerId(), trackerUpdatePage);
                }
            } catch (Exception e) {
                // leave this one empty
            }
        }
        
        setWindowTitle(Messages.NewTaskBoardStoryWizard_0);
    }
    
    @Override
    public boolean canFinish() {
        // Finishing needs both a complete tracker page and a complete update page for the selected
        // tracker, so a tracker without a page keeps Finish disabled.
        if (!trackerPage.isPageComplete()) {
            return false;
        }
        TrackerSite trackerSite = trackerPage.getSelectedTracker();
        if (trackerSite != null) {
            TaskBoardArtifactUpdatePage updatePage = trackerUpdatePageMap.get(trackerSite.getTrackerId());
            if (updatePage != null && updatePage.isPageComplete()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IWizardPage getNextPage(IWizardPage page) {
        if (page == trackerPage) {
            TrackerSite trackerSite = trackerPage.getSelectedTracker();
            // Null when the selected tracker has no update page, which leaves the wizard with no
            // next page.
            return trackerUpdatePageMap.get(trackerSite.getTrackerId());
        } else if (page instanceof TaskBoardArtifactUpdatePage) {
            // An update page is always the last step.
            return null;
        }
        return super.getNextPage(page);
    }
    
    @Override
    public boolean performFinish() {
        // canFinish only returns true when the selected tracker's page exists, so this page is
        // non-null whenever finishing is allowed.
        return getUpdatePage().performFinish();
    }

    /**
     * Return the update page for selected tracker.
     * 
     * @return the update page
     */
    public TaskBoardArtifactUpdatePage getUpdatePage() {
        TrackerSite selectedTracker = trackerPage.getSelectedTracker();
        // Returns null when no update page was built for the selected tracker.
        return trackerUpdatePageMap.get(selectedTracker.getTrackerId());
    }

    /**
     * Return the tracker we're operating on.
     * 
     * @return the tracker site
     */
    public TrackerSite getTrackerSite() {
        return trackerPage.getSelectedTracker();
    }
    
}
