/*
 * Wizard for editing one project's kanban board configuration through trackers, states and
 * statuses pages. The constructor gets a SoapClient for the project's site and loads the project's
 * tracker list once. getTrackers caches that list, stores any RemoteException in exception and
 * uses an empty array instead, and the trackers page receives that exception. getTracker looks
 * trackers up by id, getTrackerStatuses asks the parent configurations wizard, and performFinish
 * stamps the configuration with the project id.
 */
package com.galroto.ee.wizard;

import com.galroto.ee.Messages;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.kanbanboard.KanbanBoardConfiguration;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.tracker.TrackerRow;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

public class KanbanBoardConfigurationWizard extends Wizard
{

	private ProjectSite projectSite;

	private KanbanBoardConfiguration kanbanBoardConfiguration;

	private TrackerRow[] trackers;

	private Map<String, TrackerRow> trackerMap;

	// exception from tracker getter
	private Exception exception;

	private SoapClient connector;
	
	private KanbanBoardConfigurationsWizard configurationsWizard;

	private KanbanBoardConfigurationWizardTrackersPage trackersPage;

	private KanbanBoardConfigurationWizardStatesPage statesPage;

	private KanbanBoardConfigurationWizardStatusesPage statusesPage;

	public KanbanBoardConfigurationWizard(ProjectSite projectSite, KanbanBoardConfiguration kanbanBoardConfiguration, KanbanBoardConfigurationsWizard configurationsWizard)
	{
		this.projectSite = projectSite;
		this.kanbanBoardConfiguration = kanbanBoardConfiguration;
		this.configurationsWizard = configurationsWizard;
		// connector must be assigned before getTrackers runs, since the tracker load uses it.
		connector = SoapClient.getSoapClient(projectSite.getSourceForgeSite());
		// preload the trackers
		getTrackers();
	}

	public void setKanbanBoardConfiguration(KanbanBoardConfiguration kanbanBoardConfiguration)
	{
		this.kanbanBoardConfiguration = kanbanBoardConfiguration;
	}

	@Override
	public void addPages()
	{
		super.addPages();
		setWindowTitle(Messages.KanbanBoardConfigurationWizard_0);
		// The constructor has already loaded trackers, so this returns the cached array and
		// exception still reflects that first load.
		this.trackers = getTrackers();
		// The page receives exception as it is now: null when loading succeeded, otherwise the
		// RemoteException that left the tracker list empty.
		trackersPage = new KanbanBoardConfigurationWizardTrackersPage(exception);

		addPage(trackersPage);
		statesPage = new KanbanBoardConfigurationWizardStatesPage();
		addPage(statesPage);
		statusesPage = new KanbanBoardConfigurationWizardStatusesPage();
		addPage(statusesPage);
	}

	@Override
	public boolean performFinish()
	{
		// With no configuration passed in or set, a new one is created; otherwise the existing
		// object is updated in place.
		if (kanbanBoardConfiguration == null)
		{
			kanbanBoardConfiguration = new KanbanBoardConfiguration();
		}
		kanbanBoardConfiguration.setProjectId(projectSite.getProjectId());
		// The version is reset to 0 on every finish, for new and existing configurations alike.
		kanbanBoardConfiguration.setVersion(0);
		return true;
	}

	@Override
	public boolean needsProgressMonitor()
	{
		return true;
	}

	public SoapClient getConnector()
	{
		return connector;
	}

	public ProjectSite getProjectSite()
	{
		return projectSite;
	}

	public KanbanBoardConfiguration getKanbanBoardConfiguration()
	{
		return kanbanBoardConfiguration;
	}

	public List<TrackerRow> getSelectedTrackers()
	{
		// trackersPage is created in addPages, so this must not be called before the pages are
		// added.
		return trackersPage.getSelectedTrackers();
	}

	public TrackerRow[] getTrackers()
	{
		// lookup already loaded trackers
		if (trackers == null)
		{
			exception = null;

			// showWhile runs the Runnable synchronously, so trackers is set by the time it
			// returns.
			BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
				public void run()
				{
					try
					{
						trackers = connector.getConnection().getTrackerClient().getTrackerList(projectSite.getId()).getDataRows();
					}
					catch (RemoteException e)
					{
						exception = e;
						trackers = new TrackerRow[0];
					}
				}
			});
		}
		return trackers;
	}

	public TrackerRow getTracker(String trackerId)
	{
		// The id map is built once from the cached trackers. An unknown id returns null, and with
		// duplicate ids the last tracker wins.
		if (trackerMap == null)
		{
			trackerMap = new HashMap<String, TrackerRow>();
			for (TrackerRow tracker : getTrackers())
			{
				trackerMap.put(tracker.getId(), tracker);
			}
		}
		return trackerMap.get(trackerId);
	}

	public String[] getTrackerStatuses(String trackerId)
	{
		return configurationsWizard.getTrackerStatuses(trackerId);
	}

}
