/*
 * Builds or edits a planning board configuration for a project site as a JFace wizard. The
 * constructor gets a SOAP client for the site and loads the project's tracker list once, caching
 * the rows and any RemoteException in fields. addPages then creates the pages and adds the team
 * fields page only when the server reports the needed support. performFinish copies each page's
 * choices into the configuration, creating one if none was given. The getters let pages reach the
 * shared connector, site, configuration and tracker selection.
 */
package com.galroto.ee.wizard;

import com.galroto.ee.ProjectSite;
import com.galroto.ee.planningboard.PlanningBoardConfiguration;
import com.galroto.ee.planningboard.PlanningBoardProperties;
import com.galroto.ee.planningboard.PlanningBoardTracker;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.tracker.TrackerRow;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

public class PlanningBoardConfigurationWizard extends Wizard {

	private ProjectSite projectSite;

	private PlanningBoardConfiguration planningBoardConfiguration;
	
	private SoapClient connector;

	/**
	 * Cached tracker rows: null until loaded, and an empty array after a failed load.
	 */
	private TrackerRow[] trackers;

	/**
	 * Holds the RemoteException from the last tracker load, or null if the load succeeded; it is
	 * handed to the trackers page so the failure can be shown there.
	 */
	private Exception exception;

	private PlanningBoardConfigurationWizardTrackersPage trackersPage;

	private PlanningBoardConfigurationWizardTrackerFieldsPage trackerFieldsPage;

	private PlanningBoardConfigurationWizardPlanningFolderFieldsPage planningFolderFieldsPage;
	
	private PlanningBoardConfigurationWizardTeamFieldsPage teamFieldsPage;
	
	private PlanningBoardConfigurationWizardUsersPage usersPage;
	
	public PlanningBoardConfigurationWizard(ProjectSite projectSite, PlanningBoardConfiguration planningBoardConfiguration) {
		super();
		this.projectSite = projectSite;
		this.planningBoardConfiguration = planningBoardConfiguration;
		connector = SoapClient.getSoapClient(projectSite.getSourceForgeSite());
		// Loads trackers up front, so the later call in addPages returns the cached array without
		// another server call.
		getTrackers();
	}
	
	public void setPlanningBoardConfiguration(PlanningBoardConfiguration planningBoardConfiguration) {
		this.planningBoardConfiguration = planningBoardConfiguration;
	}
		
	public void addPages() {
		super.addPages();
		setWindowTitle("Planning Board Configuration");
		Map<String,String> sizeFieldMap = new HashMap<String,String>();
		if (planningBoardConfiguration != null) {
			List<PlanningBoardTracker> planningBoardTrackers = planningBoardConfiguration.getTrackers();
			for (PlanningBoardTracker tracker:planningBoardTrackers) {
				sizeFieldMap.put(tracker.getTrackerId(), tracker.getSizeField());
			}
		}
		trackers = getTrackers();
		
		trackersPage = new PlanningBoardConfigurationWizardTrackersPage(exception);
		addPage(trackersPage);

		trackerFieldsPage = new PlanningBoardConfigurationWizardTrackerFieldsPage(connector.supports54(), connector.supports65());
		addPage(trackerFieldsPage);

		planningFolderFieldsPage = new PlanningBoardConfigurationWizardPlanningFolderFieldsPage(connector.supports54(), connector.supports63());
		addPage(planningFolderFieldsPage);

		// Without this support teamFieldsPage stays null, and performFinish checks for that before
		// reading team fields.
		if (connector.supports65()) {
			teamFieldsPage = new PlanningBoardConfigurationWizardTeamFieldsPage();
			addPage(teamFieldsPage);
		}

		usersPage = new PlanningBoardConfigurationWizardUsersPage();
		addPage(usersPage);
	}

	public boolean performFinish() {
		if (planningBoardConfiguration == null) {
			planningBoardConfiguration = new PlanningBoardConfiguration();
		}
		planningBoardConfiguration.setProjectId(projectSite.getProjectId());
		// The version is always written as 1, whether the configuration is new or edited.
		planningBoardConfiguration.setVersion(1);
		planningBoardConfiguration.setId(trackersPage.getConfigurationName());
		PlanningBoardProperties planningBoardProperties = new PlanningBoardProperties();
		planningBoardProperties.setAllTrackers(trackersPage.isAllTrackers());
		planningBoardConfiguration.setPlanningBoardProperties(planningBoardProperties);
		List<TrackerRow> selectedTrackers = trackersPage.getSelectedTrackers();
		List<PlanningBoardTracker> planningBoardTrackers = new ArrayList<PlanningBoardTracker>();
        for (TrackerRow tracker:selectedTrackers) {
        	// Reuses an existing entry for this tracker id so its earlier settings survive. The
        	// list is rebuilt from the selection, so trackers that are no longer selected are
        	// dropped.
        	PlanningBoardTracker planningBoardTracker = planningBoardConfiguration.getTracker(tracker.getId());
        	if (planningBoardTracker == null) {
        		// creates new tracker
        		planningBoardTracker = trackerFieldsPage.getInitialPlanningBoardTracker(tracker);
        	}
        	// With "use for all" set, the shared card fields, size field and owner field overwrite
        	// each selected tracker's own values, including reused ones.
        	if (trackerFieldsPage.isUseForAll()) {
        		planningBoardTracker.setCardModeFields(trackerFieldsPage.getSelectedFields());
        		planningBoardTracker.setSizeField(trackerFieldsPage.getSizeField());
        		planningBoardTracker.setOwnerField(trackerFieldsPage.getOwnerField());
        	}
        	planningBoardTrackers.add(planningBoardTracker);
        }
        planningBoardConfiguration.setTrackers(planningBoardTrackers);
        planningBoardConfiguration.setPlanningFolderFields(planningFolderFieldsPage.getSelectedFields());
       	// When the page was never created, the configuration's team fields are left as they were.
       	if (teamFieldsPage != null) {
       		planningBoardConfiguration.setTeamFields(teamFieldsPage.getSelectedFields());
       	}
        planningBoardConfiguration.setAllProjectUsers(usersPage.isAllUsers());
        planningBoardConfiguration.setUsers(usersPage.getSelectedUsers());
        return true;
	}

	public boolean needsProgressMonitor() {
		return true;
	}
    
    public SoapClient getConnector() {
    	return connector;
    }

	public ProjectSite getProjectSite() {
		return projectSite;
	}

	public PlanningBoardConfiguration getPlanningBoardConfiguration() {
		return planningBoardConfiguration;
	}

	/**
	 * Only valid after addPages has created trackersPage; before that it is null.
	 */
	public List<TrackerRow> getSelectedTrackers() {
		return trackersPage.getSelectedTrackers();
	}
	
	public TrackerRow[] getTrackers() {
		// Fetches only once. After a failure the cache holds an empty array, not null, so later
		// calls return that array and do not retry.
		if (trackers == null) {
			exception = null;
			// showWhile runs the runnable on the calling thread and shows a busy cursor meanwhile,
			// so the fields it sets are ready when this method returns.
			BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
				public void run() {				
					try {
						trackers = connector.getConnection()
							.getTrackerClient().getTrackerList(
									projectSite.getId()).getDataRows();
					} catch (RemoteException e) {
						exception = e;
						trackers = new TrackerRow[0];
					}
				}
			});
		}		
		return trackers;
	}
	
	/**
	 * Only valid after addPages, because trackerFieldsPage is null until then.
	 */
	public void resetTrackerCombo() {
		trackerFieldsPage.resetTrackerCombo();
	}
}
