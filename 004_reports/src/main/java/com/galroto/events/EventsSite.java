package com.galroto.events;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.reports.events.EventsReportDialog;
import com.galroto.events.api.EventsClient;
import com.galroto.teamforge.api.pluggable.LinkPluggableComponentRow;
import com.galroto.teamforge.api.pluggable.PluggableComponentRow;

import org.eclipse.jface.viewers.StructuredViewer;

/**
 * The events app linked to a project, in the Sites view: a double-click opens
 * its events reports.
 */
public class EventsSite extends com.galroto.ee.integratedapps.EventsSite {

	private EventsClient apiClient;

	public EventsSite(PluggableComponentRow pluggableComponentRow,
			LinkPluggableComponentRow linkPluggableComponentRow, IGalroToSite parent) {
		super(pluggableComponentRow, linkPluggableComponentRow, parent);
	}

	/**
	 * The client of the app's events API, as the user of the TeamForge site.
	 */
	public synchronized EventsClient getApiClient() {
		if (apiClient == null) {
			SourceForgeSite site = getSourceForgeSite();
			apiClient = new EventsClient(getBaseUrl(), site.getUser(), site.getPassword());
		}
		return apiClient;
	}

	@Override
	public void doubleClick(StructuredViewer viewer) {
		// the dialog's constructor is protected
		new EventsReportDialog(viewer.getControl().getShell(), this) {
		}.open();
	}

}
