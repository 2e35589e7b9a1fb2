/*
 * Represents one tracker as a node in the site tree and builds the nodes below it. These are fixed
 * "assigned to me" and "submitted by me" categories, each holding open and closed queries, then an
 * optional saved-searches category, then the user queries stored for this tracker. Status,
 * category, customer and group values are loaded through SOAP at most once per tracker model, by
 * updateFields. Dropping an array of tracker nodes on it can reorder the project's trackers on the
 * server after the user confirms; other dropped site arrays become associations.
 */
package com.galroto.ee;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.model.Query;
import com.galroto.ee.rest.RestClient;
import com.galroto.ee.rest.SavedSearches;
import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.ee.tracker.core.Keystore;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.tracker.core.common.model.Tracker;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.tracker.core.model.TrackerReportElement;
import com.galroto.ee.tracker.ui.TrackerUIPlugin;
import com.galroto.ee.webclient.SoapClient;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.service.prefs.Preferences;

public class TrackerSite extends AbstractSourceForgeSite implements IQueryContainer, IAssociatable, IMonitorable {

	private String id;
	private Tracker tracker;
	private String title;
	/**
	 * A value of -1 means no sequence is set, and compareTo then orders by title.
	 */
	private int sequence = -1;
	/**
	 * Set inside the drop runnable, before the confirm dialog, so a cancelled reorder also stops
	 * drop from creating associations.
	 */
	private boolean resequenced;
	/**
	 * Holds a RemoteException from the drop runnable, because run cannot throw it; drop reports it
	 * after showWhile returns.
	 */
	private Exception exception;
	/**
	 * Built on the first getMonitoringUrl call that has a tracker id, then reused.
	 */
	private String monitoringUrl;

	public TrackerSite(String tracker_id, String tracker_title,
			String soap_url, String icon, String unitId) {
		this.id = tracker_id;
		this.title = tracker_title;
		super.setSiteUrl(soap_url);
		super.setText(tracker_title);
		this.tracker = new Tracker(tracker_id, tracker_title, soap_url,
				null, null, getProjectId(), unitId);
		// getImage uses this icon key to choose between a server-provided icon and the bundled
		// default.
		this.tracker.setIcon(icon);
	}

	public Preferences getQueryPreferences() {
		// Returns null when this node has no owning site.
		SourceForgeSite site = getSourceForgeSite();
		if (site == null)
			return null;
		else
			return site.getQueryPreferences();
	}

	public boolean hasChildren() {
		return true;
	}

	public String getId() {
		return this.id;
	}

	public Image getImage() {
		if (this.tracker.getIcon() != null) {
			// A server icon is looked up by the owning site's URL together with the keystore of
			// its SOAP client.
			SoapClient connector = SoapClient
					.getSoapClient(getSourceForgeSite());
			Keystore keystore = connector.getKeystore();
			return TrackerUIPlugin.getDefault().getTrackerIcon(
					getSourceForgeSite().getSiteUrl(), keystore,
					this.tracker.getIcon());
		} else {
			return Activator.getDefault().getImageRegistry().get(
					"obj16/tracker.gif");
		}
	}

	protected IGalroToSite[] getChildSites() {
		// Stays false if the permission call throws, so a remote failure shows the not-authorized
		// node instead of the query tree.
		boolean canViewTasks = false;
		SoapClient connector = SoapClient.getSoapClient(getSourceForgeSite());
		try {
			canViewTasks = connector.hasPermission(this.getProjectId(),
					"Tracker.view.view", this.getTrackerId());
		} catch (RemoteException e) {
			com.galroto.desktop.Activator.handleError(e);
		}

		if (!canViewTasks) {
			return new IGalroToSite[] { new NotAuthorizedSite() };
		} else {
			// The counter goes up once for each category or query node, in creation order:
			// assigned 0, its open 1, its closed 2, submitted 3, its open 4, its closed 5, then
			// saved searches 6 if added.
			int seq = 0;
			List<IGalroToSite> childSites = new ArrayList<IGalroToSite>();
			QueryCategorySite assignedToMeSite = new QueryCategorySite(
					Messages.QueryCategorySite_assignedToMe, seq++);
			assignedToMeSite.setParent(this);
			Query query = new Query();
			query.setProjectId(this.getProjectId());
			query.setTrackerId(this.id);
			query.setAssignedTo(this.getUserId());
			query.setStatus(IApplicationFolderConstants.SpecialQueryValues.ALLOPEN.getKeyString());
			QuerySite querySite = new ProjectSpecificQuerySite(
					Messages.QuerySite_open, query, seq++);
			querySite.setParent(assignedToMeSite);
			assignedToMeSite.addQuery(querySite);
			// The closed query repeats the open one except for its status value.
			query = new Query();
			query.setProjectId(this.getProjectId());
			query.setTrackerId(this.id);
			query.setAssignedTo(this.getUserId());
			query
					.setStatus(IApplicationFolderConstants.SpecialQueryValues.ALLCLOSED
							.getKeyString());
			querySite = new ProjectSpecificQuerySite(
					Messages.QuerySite_closed, query, seq++);
			querySite.setParent(assignedToMeSite);
			assignedToMeSite.addQuery(querySite);
			childSites.add(assignedToMeSite);

			QueryCategorySite submittedByMeSite = new QueryCategorySite(
					Messages.QueryCategorySite_submittedByMe, seq++);
			submittedByMeSite.setParent(this);
			query = new Query();
			query.setProjectId(this.getProjectId());
			query.setTrackerId(this.id);
			query.setSubmittedBy(this.getUserId());
			query.setStatus(IApplicationFolderConstants.SpecialQueryValues.ALLOPEN.getKeyString());
			querySite = new ProjectSpecificQuerySite(
					Messages.QuerySite_open, query, seq++);
			querySite.setParent(submittedByMeSite);
			submittedByMeSite.addQuery(querySite);
			query = new Query();
			query.setProjectId(this.getProjectId());
			query.setTrackerId(this.id);
			query.setSubmittedBy(this.getUserId());
			query
					.setStatus(IApplicationFolderConstants.SpecialQueryValues.ALLCLOSED
							.getKeyString());
			querySite = new ProjectSpecificQuerySite(
					Messages.QuerySite_closed, query, seq++);
			querySite.setParent(submittedByMeSite);
			submittedByMeSite.addQuery(querySite);
			childSites.add(submittedByMeSite);

			// Both conditions must hold. Any exception from the REST call turns saved searches off
			// on the owning site, so later builds skip the call. The category is added only when
			// at least one search comes back, and it is only flagged here, with no queries
			// attached.
			if (!getSourceForgeSite().isSavedSearchesDisabled()
					&& SoapClient.getSoapClient(getSourceForgeSite()).supports80()) {
				RestClient restClient = RestClient.getClient(getSourceForgeSite());
				try {
					SavedSearches savedSearches = restClient.getSavedSearches(getId(), null);
					if (savedSearches != null && !savedSearches.getItems().isEmpty()) {
						QueryCategorySite savedSearchesSite = new QueryCategorySite("Remote tracker searches", seq++);
						savedSearchesSite.setSavedSearchesQueryCategory(true);
						childSites.add(savedSearchesSite);
					}
				} 
				catch (Exception e) {
					getSourceForgeSite().setSavedSearchesDisabled(true);
				}
			}

			// Stored user queries come last and are re-parented to this tracker.
			QuerySite[] queries = this.getQueries();
			for (int i = 0; i < queries.length; i++) {
				queries[i].setParent(this);
				childSites.add(queries[i]);
			}
			return childSites.toArray(new IGalroToSite[childSites.size()]);
		}
	}

	public QuerySite[] getQueries() {
		// Keeps the stored queries whose tracker id equals this tracker's id. Mylyn query sites
		// are added as the same instance and re-parented. Other sites are cloned, so one stored
		// query can appear under several parents. If cloning fails, the error is reported and that
		// query is left out.
		UserQuerySite[] allQueries = getSourceForgeSite().getAllQueries();
		Collection<UserQuerySite> sites = new ArrayList<UserQuerySite>();
		for (UserQuerySite site : allQueries) {
			if (site.getQuery().getTrackerId() != null
					&& site.getQuery().getTrackerId()
							.equals(this.tracker.getId())) {
				try {
					if (site instanceof MylynQuerySite) {
						site.setParent(this);
						sites.add(site);
					} else {
						UserQuerySite clone = (UserQuerySite) site.clone();
						clone.setParent(this);
						sites.add(clone);
					}
				} catch (CloneNotSupportedException e) {
					com.galroto.desktop.Activator.handleError(e);
				}
			}
		}
		QuerySite[] siteArray = new QuerySite[sites.size()];
		sites.toArray(siteArray);
		return siteArray;
	}

	public String getTrackerId() {
		return this.getId();
	}

	public String getTrackerText() {
		return getText();
	}

	/**
	 * Walks up the parents to the nearest ProjectSite and returns its text, or null if there is
	 * none.
	 */
	public String getProjectText() {
		IGalroToSite parent = getParent();
		while (parent != null) {
			if (parent instanceof ProjectSite) {
				return parent.getText();
			}
			parent = parent.getParent();
		}
		return null;
	}

	public Set<User> getUsers() {
		// Uses the same upward walk as getProjectText and returns null when no ProjectSite is
		// found.
		IGalroToSite parent = getParent();
		while (parent != null) {
			if (parent instanceof ProjectSite) {
				return ((ProjectSite) parent).getUsers();
			}
			parent = parent.getParent();
		}
		return null;
	}

	public Set<Field.FieldValue> getStatuses() {
		// Loads field data only on the first lookup for this tracker model. Returns null when the
		// tracker has no status field.
		if (!this.tracker.isFieldsCached())
			this.updateFields();
		Field categoryField = this.tracker.getFieldByName(TrackerReportElement.STATUS.getKeyString());
		if (categoryField != null)
			return categoryField.getValues();
		else
			return null;
	}

	public Set<Field.FieldValue> getCategories() {
		if (!this.tracker.isFieldsCached())
			this.updateFields();
		Field categoryField = this.tracker.getFieldByName(TrackerReportElement.CATEGORY.getKeyString());
		if (categoryField != null)
			return categoryField.getValues();
		else
			return null;
	}

	public Set<Field.FieldValue> getCustomers() {
		if (!this.tracker.isFieldsCached())
			this.updateFields();
		Field customerField = this.tracker.getFieldByName(TrackerReportElement.CUSTOMER.getKeyString());
		// A disabled customer field is treated as a missing one: both give null.
		if (customerField != null && customerField.isDisabled())
			return null;
		else if (customerField != null)
			return customerField.getValues();
		else
			return null;
	}

	public Set<Field.FieldValue> getGroups() {
		if (!this.tracker.isFieldsCached())
			this.updateFields();
		Field groupField = this.tracker.getFieldByName(TrackerReportElement.GROUP.getKeyString());
		// Same rule as getCustomers: a disabled or missing group field gives null.
		if (groupField != null && groupField.isDisabled())
			return null;
		else if (groupField != null)
			return groupField.getValues();
		else
			return null;
	}

	private void updateFields() {
		// The tracker is marked cached before the remote call, so a failed update is reported once
		// and later lookups do not retry it.
		tracker.setFieldsCached();
		SoapClient connector = SoapClient.getSoapClient(getSourceForgeSite());
		try {
			connector.updateTrackerFieldData(tracker);
		} catch (RemoteException e) {
			com.galroto.desktop.Activator.handleError(e);
		}
	}

	public void refreshTrackerData() {
	}

	public Tracker getTracker() {
		return tracker;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public int getSequence() {
		return sequence;
	}

	public int compareTo(Object compareToObject) {
		// Any non-tracker object sorts after this one. Only this site's sequence picks the mode.
		// With a sequence set, the result is never 0: for example, 2 against 5 gives -1, while 5
		// against 5 gives 1.
		if (!(compareToObject instanceof TrackerSite))
			return 1;
		TrackerSite compareTo = (TrackerSite) compareToObject;
		if (this.sequence == -1) {
			return getTitle().compareTo(compareTo.getTitle());
		} else {
			if (compareTo.getSequence() > sequence)
				return -1;
			else
				return 1;
		}
	}

	public String getTitle() {
		return title;
	}

	public String getObjectId() {
		return this.getId();
	}

	public String toString() {
		// Gives "sfeeId:" plus the id; drop matches the same seven-character prefix on node text
		// and strips it with substring(7).
		return new StringBuilder("sfeeId:").append(getObjectId()).toString();
	}

	public boolean canDrop(DropTargetEvent event) {
		return true;
	}

	public void drop(DropTargetEvent event) {

		// Resets the state left by the previous drop.
		exception = null;
		resequenced = false;
		// Data that is not a site array is ignored entirely, with no association either.
		if (!(event.data instanceof IGalroToSite[]))
			return;

		IGalroToSite[] sites = (IGalroToSite[]) event.data;
		List<String> droppedIds = new ArrayList<String>();
		boolean allTrackers = true;
		// Stops at the first node that is not a tracker key or that is this tracker itself;
		// allTrackers then stays false and the drop falls through to associations.
		for (IGalroToSite site : sites) {
			if (!site.getText().startsWith("sfeeId:tracker")) {
				allTrackers = false;
				break;
			}

			if (site.getText().substring(7).equals(getId())) {
				allTrackers = false;
				break;
			}

			droppedIds.add(site.getText().substring(7));
		}

		if (allTrackers) {
			// showWhile runs the runnable to completion on the calling thread, so exception and
			// resequenced are set before the checks below.
			BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
				public void run() {
					SoapClient connector = SoapClient
							.getSoapClient(getSourceForgeSite());
					// Without 5.4 support, resequenced stays false and the drop creates
					// associations instead.
					if (!connector.supports54()) {
						return;
					}

					// Expects the parent to be a TrackersSite whose children are all TrackerSites.
					TrackersSite trackersSite = (TrackersSite) getParent();
					IGalroToSite[] trackerSites = trackersSite.getChildren();
					// Sorting with compareTo puts the trackers in their current order before the
					// scan.
					Arrays.sort(trackerSites);
					boolean droppedTrackerFound = false;
					boolean thisTrackerFound = false;
					for (IGalroToSite site : trackerSites) {
						TrackerSite trackerSite = (TrackerSite) site;
						if (trackerSite.getId().equals(getId())) {
							thisTrackerFound = true;
							break;
						}

						if (droppedIds.contains(trackerSite.getId()))
							droppedTrackerFound = true;
					}

					// The dropped trackers move up (are placed before this
					// tracker) only when this tracker comes before all of
					// them in the current order.
					boolean movingUp = thisTrackerFound && !droppedTrackerFound;

					resequenced = true;
					StringBuffer confirm = new StringBuffer(Messages.TrackerSite_0);

					if (movingUp)
						confirm.append(new StringBuilder(" ").append(Messages.TrackerSite_3).toString());
					else
						confirm.append(new StringBuilder(" ").append(Messages.TrackerSite_5).toString());
					confirm.append(new StringBuilder(" ").append(getText()).append("?").toString());
					if (!MessageDialog.openConfirm(Display.getDefault()
							.getActiveShell(), Messages.TrackerSite_1, confirm
							.toString())) {
						return;
					}

					// build new sequence
					List<String> newSequence = new ArrayList<String>();
					// Dropped ids leave their old places and are inserted as one block, in drop
					// order, before or after this tracker. Example: order A,B,C,D, this is C,
					// dropped [A]. A comes before C, so the block goes after C, giving B,C,A,D.
					// With this B and dropped [D], the result is A,D,B,C.
					for (IGalroToSite site : trackerSites) {
						TrackerSite trackerSite = (TrackerSite) site;
						if (trackerSite.getId().equals(getId())) {
							if (movingUp)
								for (String droppedId : droppedIds)
									newSequence.add(droppedId);
							newSequence.add(getId());
							if (!movingUp)
								for (String droppedId : droppedIds)
									newSequence.add(droppedId);
						} else {
							if (!droppedIds.contains(trackerSite.getId()))
								newSequence.add(trackerSite.getId());
						}
					}

					String[] newSequenceArray = new String[newSequence.size()];
					newSequence.toArray(newSequenceArray);

					try {
						// The view is refreshed only after the server accepts the new order.
						connector.reorderTrackers(newSequenceArray);
						trackersSite.refresh();
						GalroToSiteView.getView().refresh(trackersSite);
					} catch (RemoteException e) {
						exception = e;
					}
				}
			});
			// The error is shown and reported after the busy indicator is gone.
			if (exception != null) {
				MessageDialog.openError(Display.getDefault().getActiveShell(),
						Messages.TrackerSite_1, exception.getMessage());
				com.galroto.desktop.Activator.handleError(exception);
			}
		}

		if (resequenced)
			return;

		// Reached for drops of site arrays that did not resequence, including a drop on a server
		// without 5.4 support.
		AbstractSourceForgeSite.createAssociations(this.getObjectId(),
				(IGalroToSite[]) event.data, this);
	}

	public String getMonitoringUrl() {
		// Example: a connection URL without a trailing slash gets one before the
		// listMonitoringUsers path and the tracker id. While the tracker id is null, the result
		// stays null.
		if (monitoringUrl == null && tracker.getId() != null) {
			StringBuffer url = new StringBuffer(getConnectionUrl());
			if (!getConnectionUrl().endsWith("/")) //$NON-NLS-1$
				url.append("/");//$NON-NLS-1$
			url.append(new StringBuilder("sf/sfmain/do/listMonitoringUsers/?id=").append(tracker.getId()).toString()); //$NON-NLS-1$
			monitoringUrl = url.toString();
		}
		return monitoringUrl;
	}
	
}
