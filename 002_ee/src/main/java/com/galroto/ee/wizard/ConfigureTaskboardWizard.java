/*
 * Builds a task board configuration from a multi-page wizard and creates any missing trackers on
 * the server. The constructor fetches the project's trackers once and caches them. addPages builds
 * a tracker page, a page for a tracker still to be created, one story-size page per tracker, a
 * fields page and a templates page, in that order. getNextPage uses the tracker page's selection
 * to visit only the story pages of selected trackers, and canFinish checks only those pages.
 * performFinish runs getNewTaskBoardConfiguration, which reads every page, creates a stories or
 * tasks tracker when asked, sets their fields and status values, and assembles the new
 * configuration. addPages must run before navigation, canFinish or finish, because those read the
 * pages it creates.
 */
package com.galroto.ee.wizard;

import com.galroto.desktop.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.taskboard.TaskBoardConfiguration;
import com.galroto.ee.taskboard.TaskBoardStoryTemplate;
import com.galroto.ee.taskboard.TaskBoardStoryTracker;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.tracker.TrackerDO;
import com.galroto.teamforge.api.tracker.TrackerFieldDO;
import com.galroto.teamforge.api.tracker.TrackerFieldValueDO;
import com.galroto.teamforge.api.tracker.TrackerRow;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

/**
 * Wizard for configuring which tracker corresponds to stories and which tracker tasks have
 * to create new stories and tasks trackers depending on choice. Fill fixed fields in trackers
 * depending on choice.
 */
public class ConfigureTaskboardWizard extends Wizard {

    private ProjectSite projectSite;
    private TaskBoardConfiguration taskBoardConfiguration;
    private SoapClient connector;
    /**
     * Shared by getTrackers and performFinish to carry a failure out of their BusyIndicator
     * Runnables; after a fetch failure addPages hands it to the tracker page.
     */
    private Exception exception;
    /**
     * Null until getTrackers first runs; an empty array after a RemoteException, so addPages then
     * creates no per-tracker pages.
     */
    private TrackerRow[] trackers;
    /**
     * Keyed by tracker id; lets navigation and finish find the story-size page of a selected
     * tracker.
     */
    private Map<String,ConfigureTaskboardWizardStoryFieldsPage> storyFieldsPageMap = 
    	new HashMap<String,ConfigureTaskboardWizardStoryFieldsPage>();   	
    
    private ConfigureTaskboardWizardTrackerPage trackerPage;
    /**
     * Page for a stories tracker that does not exist yet, so it has no tracker and defaults the
     * size field to "points".
     */
    private ConfigureTaskboardWizardStoryFieldsPage newStoryTrackerFieldsPage;
    /**
     * Same order as the trackers array; getNextPage relies on this order to pick the next selected
     * tracker's page.
     */
    private ConfigureTaskboardWizardStoryFieldsPage[] storyFieldsPages;
    private ConfigureTaskboardWizardFieldsPage fieldsPage;
    private ConfigureTaskBoardWizardTemplatesPage templatesPage;
    
    public ConfigureTaskboardWizard(ProjectSite projectSite, TaskBoardConfiguration taskBoardConfiguration) {
        this.projectSite = projectSite;
        this.taskBoardConfiguration = taskBoardConfiguration;

        this.connector = SoapClient
                .getSoapClient(projectSite.getSourceForgeSite());
        
        // Fetched eagerly so the later getTrackers call in addPages returns the cached array
        // without another remote call.
        getTrackers();
    }
    
    public void setTaskBoardConfiguration(TaskBoardConfiguration taskBoardConfiguration){
    	this.taskBoardConfiguration = taskBoardConfiguration;
    }

    public void addPages() {
        super.addPages();

        setWindowTitle(Messages.ConfigureTaskboardWizard_0);

        trackers = getTrackers();
        List<TaskBoardStoryTracker> storyTrackers = taskBoardConfiguration.getStoryTrackers();
        // Maps each tracker already in the configuration to its stored story size field, so its
        // page starts with that choice; other trackers get null.
        Map<String, String> storySizeFieldMap = new HashMap<String, String>();
        if (storyTrackers != null) {
        	for (TaskBoardStoryTracker storyTracker : storyTrackers) {
				storySizeFieldMap.put(storyTracker.getTrackerId(), storyTracker.getStorySizeField());
			}
        }
        
        trackerPage = new ConfigureTaskboardWizardTrackerPage(exception);
        addPage(trackerPage);
        
        List<ConfigureTaskboardWizardStoryFieldsPage> storyFieldsPageList = new ArrayList<ConfigureTaskboardWizardStoryFieldsPage>();
        
       	// Pages are added as tracker page, new-tracker page, one page per tracker, fields page,
       	// templates page; super.getNextPage follows this order for any page not routed here, such
       	// as fields page to templates page.
       	newStoryTrackerFieldsPage = new ConfigureTaskboardWizardStoryFieldsPage(null, "points", connector.supports54()); //$NON-NLS-1$
       	addPage(newStoryTrackerFieldsPage);
        for (TrackerRow tracker : trackers) {
        	ConfigureTaskboardWizardStoryFieldsPage storyFieldsPage = 
        		new ConfigureTaskboardWizardStoryFieldsPage(tracker, storySizeFieldMap.get(tracker.getId()), connector.supports54());
        	storyFieldsPageList.add(storyFieldsPage);
        	storyFieldsPageMap.put(tracker.getId(), storyFieldsPage);
        	addPage(storyFieldsPage);
		}
        storyFieldsPages = new ConfigureTaskboardWizardStoryFieldsPage[storyFieldsPageList.size()];
        storyFieldsPageList.toArray(storyFieldsPages);
        fieldsPage = new ConfigureTaskboardWizardFieldsPage();
        addPage(fieldsPage);
        
        templatesPage = new ConfigureTaskBoardWizardTemplatesPage();
        addPage(templatesPage);
    }
    
    /**
     * Example with trackers A, B and C where A and C are selected: tracker page, A, C, fields
     * page, templates page, with B skipped. If creating a new stories tracker is also chosen, the
     * new-tracker page comes before A.
     */
    public IWizardPage getNextPage(IWizardPage page) {
    	List<TrackerRow> selectedTrackers = trackerPage.getSelectedStoriesTrackers();
    	List<String> selectedTrackerIds = new ArrayList<String>();
    	for (TrackerRow tracker : selectedTrackers) { 
    		selectedTrackerIds.add(tracker.getId());
    	}
    	
    	ConfigureTaskboardWizardStoryFieldsPage nextPage;
    	
    	// With nothing selected this branch returns nothing, so super.getNextPage gives the next
    	// added page, the new-tracker page.
    	if (page == trackerPage)
    	{
    		if ((selectedTrackers != null) && (selectedTrackers.size() > 0)) {
    			if (trackerPage.isCreateNewStoriesTracker()){
    				return newStoryTrackerFieldsPage;
    			}
    			TrackerRow firstStoriesTracker = selectedTrackers.get(0);
    			nextPage = storyFieldsPageMap.get(firstStoriesTracker.getId());
    			if (nextPage != null) {
    				return nextPage;
    			}
    		}
    	}
    	else if (page instanceof ConfigureTaskboardWizardStoryFieldsPage){
    		// The new-tracker page is not in storyFieldsPages, so starting the flag as true makes
    		// the scan take the first selected tracker's page after it.
    		boolean currentPageFound = (page == newStoryTrackerFieldsPage);
    		ConfigureTaskboardWizardStoryFieldsPage nextStoryFieldsPage = null;
    		for (ConfigureTaskboardWizardStoryFieldsPage storyFieldsPage : storyFieldsPages) {
    			if (storyFieldsPage == page) {
					currentPageFound = true;
				}
    			else if (currentPageFound) {
					if (selectedTrackerIds.contains(storyFieldsPage.getStoriesTracker().getId())) {
						nextStoryFieldsPage = storyFieldsPage;
						break;
					}
				}
			} 
    		// After the last selected tracker's page, or when none follows, navigation moves on to
    		// the fields page.
    		if (nextStoryFieldsPage != null){
    			return nextStoryFieldsPage;
    		}
    		else {
    			return fieldsPage;
    		}

    	}
    	return super.getNextPage(page);
    }
    
    public boolean canFinish(){
    			
    	// The per-tracker pages are checked below, and only for selected trackers; unselected
    	// trackers' pages cannot block finishing.
    	if (!trackerPage.isPageComplete() || !fieldsPage.isPageComplete() || !templatesPage.isPageComplete()){
    		return false;
    	}
    	
    	List<TrackerRow> selectedTrackers = trackerPage.getSelectedStoriesTrackers();
    	List<String> selectedTrackerIds = new ArrayList<String>();
    	for (TrackerRow tracker : selectedTrackers) {
    		selectedTrackerIds.add(tracker.getId());
    	}

    	for (ConfigureTaskboardWizardStoryFieldsPage storyFieldsPage : storyFieldsPages) {
    		if (selectedTrackerIds.contains(storyFieldsPage.getStoriesTracker().getId())) {
            	if (!storyFieldsPage.isPageComplete()) {        		
            		return false;
            	}
			} 
		}
    	return true;
    }

    /**
     * Record configuration
     */
    public boolean performFinish() {
        // On failure the assignment inside the Runnable never completes, so taskBoardConfiguration
        // keeps its previous value and the method returns false, keeping the wizard open.
        exception = null;
        BusyIndicator.showWhile(Display.getDefault(),
                new Runnable() {
                    public void run() {
                        try {
                        	taskBoardConfiguration = getNewTaskBoardConfiguration();
                        } catch (Exception e) {
                        	exception = e;
                        }
                    }
                });
        if (exception != null){
        	Activator.handleError(exception);
            MessageDialog.openError(getShell(), Messages.ConfigureTaskboardWizard_3, exception.getMessage());
        }
        if (exception == null) {
            return true;
        } else {
            return false;
        }
            
    }
    
    /**
     * Check for dirty state before closing dialog
     */
    
    public boolean performCancel(){
    	// Any dirty page among the three asks for confirmation; answering no returns false and
    	// cancels nothing.
    	if (trackerPage.isDirty() || fieldsPage.isDirty() || templatesPage.isDirty()){
    		return MessageDialog.openQuestion(getShell(), Messages.ConfigureTaskboardWizard_4, Messages.ConfigureTaskboardWizard_5) && 
                super.performCancel();
    	} 
    	else {
    		return super.performCancel();
    	}
    }
    

    public boolean needsProgressMonitor() {
        return true;
    }

    public String[] getTasksStatuses(){
        return trackerPage.getTasksStatuses();
    }
    
	public List<TaskBoardStoryTemplate> getStoryTemplates() {
		return trackerPage.getStoryTemplates();
	}

    /**
     * Returns the first selected stories tracker, or the literal "New" when nothing is selected.
     */
    public String getSelectedStoriesTrackerId() {
    	List<TrackerRow> selectedStoriesTrackers = trackerPage.getSelectedStoriesTrackers();
    	if ((selectedStoriesTrackers == null) || (selectedStoriesTrackers.size() == 0)){
    		return "New";  //$NON-NLS-1$
    	}
        return selectedStoriesTrackers.get(0).getId();
    }
    
    /**
     * A null selection stands for a tasks tracker still to be created, reported as "New".
     */
    public String getSelectedTasksTrackerId() {
    	TrackerRow trackerRow = trackerPage.getSelectedTasksTracker();
        if (trackerRow != null) {
            return trackerRow.getId();
        } else {
            return "New"; //$NON-NLS-1$
        }
    }

    public String getTasksEffortField() {
        return trackerPage.getTasksEffortField();
    }

    public ProjectSite getProjectSite() {
        return projectSite;
    }

    public SoapClient getConnector() {
        return this.connector;
    }

    /**
     * Lazy fetch: the remote call and the reset of exception happen only while the cache is still
     * null.
     */
    public TrackerRow[] getTrackers() {
        if (trackers == null) {
            exception = null;
            BusyIndicator.showWhile(Display.getDefault(),
                    new Runnable() {
                        public void run() {
                            try {
                                trackers = connector.getConnection().getTrackerClient().getTrackerList(projectSite.getId()).getDataRows();
                            } catch (RemoteException e) {
                                exception = e;
                                trackers = new TrackerRow[0];
                            }
                        }
                    });
        }
        return this.trackers;
    }
    
	public TaskBoardConfiguration getTaskBoardConfiguration() {
		return taskBoardConfiguration;
	}
    
    /**
     * First disables a fixed set of fields one setField call at a time, then replaces the status
     * field's values with Open (the default, class Open) and Done (class Close). Only the first
     * field named status is changed.
     */
    private void setStoriesTrackerFields(String storiesTrackerId) throws Exception {
		TrackerFieldDO[] fields = connector.getConnection().getTrackerClient().getFields(storiesTrackerId);

		for (TrackerFieldDO field : fields) {
			String fieldName = field.getName();
			if (fieldName.equals("group")        //$NON-NLS-1$
					|| fieldName.equals("customer")   //$NON-NLS-1$
					|| fieldName.equals("reportedInRelease")   //$NON-NLS-1$
					|| fieldName.equals("resolvedInRelease")   //$NON-NLS-1$
					|| fieldName.equals("estimatedEffort")   //$NON-NLS-1$
					|| fieldName.equals("actualEffort")) //$NON-NLS-1$
			{
				field.setDisabled(true);
				connector.getConnection().getTrackerClient().setField(storiesTrackerId, field);
			}
		}
		for (TrackerFieldDO field : fields) {
			if (field.getName().equals("status")) { //$NON-NLS-1$
				TrackerFieldValueDO[] oldValues = field.getFieldValues();
				TrackerFieldValueDO openValue = new TrackerFieldValueDO(connector.getConnection().supports60());
				openValue.setIsDefault(true);
				openValue.setValue("Open"); //$NON-NLS-1$
				openValue.setValueClass("Open"); //$NON-NLS-1$
				// Reuses the id of an existing value with the same text, so a server value is
				// updated rather than duplicated; null when there is no such value.
				openValue.setId(getFieldId("Open", oldValues)); //$NON-NLS-1$
				
				TrackerFieldValueDO closeValue = new TrackerFieldValueDO(connector.getConnection().supports60());
				closeValue.setIsDefault(false);
				closeValue.setValue("Done"); //$NON-NLS-1$
				closeValue.setValueClass("Close"); //$NON-NLS-1$
				closeValue.setId(getFieldId("Done", oldValues)); //$NON-NLS-1$
				
				TrackerFieldValueDO[] fieldValues = {
					openValue,
					closeValue,
				};
				field.setFieldValues(fieldValues );

				connector.getConnection().getTrackerClient().setField(storiesTrackerId, field);
				break;
			}
		}
    }
    
    /**
     * Same pattern as the stories tracker but with three status values, Not Started (default), In
     * Progress and Done. The points and autoSummingPoints fields are disabled only when the
     * connection reports support for them.
     */
    private void setTasksTrackerFields(String tasksTrackerId) throws RemoteException {
		TrackerFieldDO[] fields = connector.getConnection().getTrackerClient().getFields(tasksTrackerId);
		
		for (TrackerFieldDO field : fields) {
			String fieldName = field.getName();
			if (fieldName.equals("group")        //$NON-NLS-1$
					|| fieldName.equals("customer")   //$NON-NLS-1$
					|| fieldName.equals("reportedInRelease")   //$NON-NLS-1$
					|| fieldName.equals("resolvedInRelease")   //$NON-NLS-1$
					|| fieldName.equals("autosumming")   //$NON-NLS-1$
					|| fieldName.equals("actualEffort")   //$NON-NLS-1$
					|| (fieldName.equals("points") && connector.getConnection().supports54())  //$NON-NLS-1$
					|| (fieldName.equals("autoSummingPoints") && connector.getConnection().supports65())) //$NON-NLS-1$
			{
				field.setDisabled(true);
				connector.getConnection().getTrackerClient().setField(tasksTrackerId, field);
			}
		}
		for (TrackerFieldDO field : fields) {
			if (field.getName().equals("status")) { //$NON-NLS-1$
				TrackerFieldValueDO[] oldValues = field.getFieldValues();
				
				TrackerFieldValueDO notStartedValue = new TrackerFieldValueDO(connector.getConnection().supports60());
				notStartedValue.setIsDefault(true);
				notStartedValue.setValue("Not Started"); //$NON-NLS-1$
				notStartedValue.setValueClass("Open"); //$NON-NLS-1$
				notStartedValue.setId(getFieldId("Not Started", oldValues)); //$NON-NLS-1$

				TrackerFieldValueDO inProgressValue = new TrackerFieldValueDO(connector.getConnection().supports60());
				inProgressValue.setIsDefault(false);
				inProgressValue.setValue("In Progress"); //$NON-NLS-1$
				inProgressValue.setValueClass("Open"); //$NON-NLS-1$
				inProgressValue.setId(getFieldId("In Progress", oldValues)); //$NON-NLS-1$
				
				TrackerFieldValueDO doneValue = new TrackerFieldValueDO(connector.getConnection().supports60());
				doneValue.setIsDefault(false);
				doneValue.setValue("Done"); //$NON-NLS-1$
				doneValue.setValueClass("Close"); //$NON-NLS-1$
				doneValue.setId(getFieldId("Done", oldValues)); //$NON-NLS-1$
				
				TrackerFieldValueDO[] fieldValues = {
					notStartedValue,
					inProgressValue,
					doneValue
				};
				field.setFieldValues(fieldValues );
				
				connector.getConnection().getTrackerClient().setField(tasksTrackerId, field);
				break;
			}
		}
    }
    
    /**
     * Linear search returning the first exact match; for example, old values Open and Closed give
     * null for "Done" and the id of Open for "Open".
     */
    private String getFieldId(String value, TrackerFieldValueDO[] oldValues ){
    	String id = null;
		for (TrackerFieldValueDO oldValue : oldValues) {
			if (oldValue.getValue().equals(value)) {
				id = oldValue.getId();
				break;
			}
		}
		return id;
    }
    
    /**
     * Builds story tracker entries for existing selections first, then appends a newly created
     * stories tracker, then resolves the tasks tracker. Each tracker creation and field update is
     * a separate remote call made before the configuration is assembled.
     */
    private TaskBoardConfiguration getNewTaskBoardConfiguration() throws RemoteException, Exception {
        String tasksTrackerId = null;
        
        List<TrackerRow> selectedStoriesTrackers = trackerPage.getSelectedStoriesTrackers();
        List<TaskBoardStoryTracker> storyTrackers = new ArrayList<TaskBoardStoryTracker>();
        if (selectedStoriesTrackers.size() > 0) {
        	for (TrackerRow trackerRow : selectedStoriesTrackers) {
				ConfigureTaskboardWizardStoryFieldsPage storyFieldsPage = storyFieldsPageMap.get(trackerRow.getId());
				// Selected trackers without a story fields page are left out of the configuration.
				if (storyFieldsPage != null) {
					TaskBoardStoryTracker storyTracker = new TaskBoardStoryTracker(trackerRow.getId(), storyFieldsPage.getStoriesStorySizeField());
					storyTrackers.add(storyTracker);
				}
			}
        }
        if (trackerPage.isCreateNewStoriesTracker()) {
        	TrackerDO trackerDO = connector.getConnection().getTrackerClient().createTracker(projectSite.getProjectId(), null, trackerPage.getNewStoriesTrackerTitle(), Messages.ConfigureTaskboardWizard_1, "icon_41.png");  //$NON-NLS-1$
        	String storiesTrackerId = trackerDO.getId();
			setStoriesTrackerFields(storiesTrackerId);
			TaskBoardStoryTracker storyTracker = new TaskBoardStoryTracker(storiesTrackerId, newStoryTrackerFieldsPage.getStoriesStorySizeField());
			storyTrackers.add(storyTracker);
        }
        // No tasks tracker selected means one is created on the server and given the fixed task
        // fields and statuses.
        if (trackerPage.getSelectedTasksTracker() == null) {
        	TrackerDO trackerDO = connector.getConnection().getTrackerClient().createTracker(projectSite.getProjectId(), null, trackerPage.getNewTasksTrackerTitle(), Messages.ConfigureTaskboardWizard_2, "icon_35.png"); //$NON-NLS-1$
        	tasksTrackerId = trackerDO.getId();
	        setTasksTrackerFields(tasksTrackerId);
        }
        else {
        	tasksTrackerId = trackerPage.getSelectedTasksTracker().getId();
        }
        TaskBoardConfiguration configuration = new TaskBoardConfiguration();
        // The configuration id is the name typed on the tracker page, and every configuration
        // built here gets version 1.
        configuration.setId(trackerPage.getConfigurationName());
        configuration.setVersion(1);
        configuration.setProjectId(projectSite.getProjectId());
        configuration.setTasksTrackerId(tasksTrackerId);
        configuration.clearStoryTrackers();
        for (TaskBoardStoryTracker storyTracker : storyTrackers) {
			configuration.addStoryTracker(storyTracker);
		}
        configuration.setTaskEffortField(fieldsPage.getTasksEffortField());
        List<String> selectedStatuses = fieldsPage.getSelectedStatuses();
        String[] selectedStatusArray = new String[selectedStatuses.size()];
        selectedStatuses.toArray(selectedStatusArray);
        configuration.setTasksStatuses(selectedStatusArray);
        
        // Templates are copied only when the templates page exists and returns a list; otherwise
        // the new configuration keeps its default templates.
        if ((templatesPage != null) && (templatesPage.getStoryTemplates()!= null)){
        	configuration.clearStoryTemplates();
    		List<TaskBoardStoryTemplate> storyTemplates =  templatesPage.getStoryTemplates();
    		for (TaskBoardStoryTemplate storyTemplate : storyTemplates) {
    			configuration.addStoryTemplate(storyTemplate);
			}
        }

        
        return configuration;
    }    
}
