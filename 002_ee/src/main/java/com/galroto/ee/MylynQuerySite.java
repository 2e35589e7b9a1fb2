/*
 * A tree node for a Mylyn query against a "galroto.tracker" repository, showing its results as
 * child nodes and its filter settings in a property sheet. When children are requested,
 * getChildSites runs the query through the tracker SOAP client and turns each returned TaskData
 * into an ArtifactSite. The constructor stores the Mylyn query and then builds the descriptor
 * list, keeping only the filters the query actually constrains. getPropertyValue reads those same
 * query attributes back for display. Node identity is the wrapped query plus the parent node.
 */
package com.galroto.ee;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.model.Query;
import com.galroto.ee.tracker.core.TrackerClientManager;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.TrackerSoapClient;
import com.galroto.ee.tracker.core.model.TrackerReportElement;
import com.galroto.ee.webclient.SoapClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.mylyn.internal.tasks.core.RepositoryQuery;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.ui.views.properties.PropertyDescriptor;

@SuppressWarnings("restriction")
public class MylynQuerySite extends UserQuerySite {

	/**
	 * The wrapped Mylyn query, and the source of the repository URL, the filter attributes and the
	 * node's identity. It is dereferenced without null checks in setDescriptors, hashCode and
	 * equals, so it must be non-null.
	 */
	private IRepositoryQuery mylynQuery;

	public MylynQuerySite(String text, Query query,
			IRepositoryQuery mylynQuery) {
		setText(text);
		setQuery(query);
		setSequence(999);
		// The query must be assigned before setDescriptors runs, because that method reads its
		// attributes. Calling setDescriptors first would dereference a null field.
		this.mylynQuery = mylynQuery;
		setDescriptors();
	}

	/**
	 * Builds the child nodes on each call by running the query remotely. Nothing is cached, so
	 * every call costs a full query plus one icon lookup per result.
	 */
	protected IGalroToSite[] getChildSites() {
		List<IGalroToSite> childSites = new ArrayList<IGalroToSite>();
		TrackerClientManager clientManager = TrackerCorePlugin.getDefault()
				.getRepositoryConnector().getClientManager();
		// The repository is found by connector kind and by the query's own URL. The SOAP client
		// for it then comes from the tracker plugin's client manager.
		TaskRepository repository = TasksUi.getRepositoryManager()
				.getRepository(
						"galroto.tracker", //$NON-NLS-1$
						mylynQuery
								.getRepositoryUrl());
		// A single try covers the client lookup, the query and the parsing of every result.
		// Artifacts added before a failure stay in the list, and one ExceptionSite describing the
		// failure is appended after them.
		try {
			TrackerSoapClient soapClient = clientManager.getClient(repository);
			Set<TaskData> taskData = soapClient.executeTrackerQuery(mylynQuery);
			for (TaskData td : taskData) {
				// Each attribute is read from the TaskData root by its report key and then
				// dereferenced. An attribute missing from a result throws here, which ends the
				// loop and goes to the catch block.
				String assignedTo = td.getRoot().getAttribute(
						TrackerReportElement.ASSIGNEDTO.getKeyString())
						.getValue();
				String status = td.getRoot().getAttribute(
						TrackerReportElement.STATUS.getKeyString()).getValue();
				String title = td.getRoot().getAttribute(
						TrackerReportElement.TITLE.getKeyString()).getValue();
				Artifact artifact = new Artifact(td
						.getTaskId(), title, status,
						assignedTo);
				artifact.setAssignedToFullName(td.getRoot().getAttribute(TrackerReportElement.ASSIGNEDTOFULLNAME.getKeyString()).getValue());
				// Integer.parseInt needs a plain integer string for each effort, points and
				// priority value. A value such as "" or "2.5" throws NumberFormatException, and
				// the node then shows an exception child after the artifacts parsed so far.
				artifact.setActualEffort(Integer.parseInt(td.getRoot().getAttribute(TrackerReportElement.ACTUALEFFORT.getKeyString()).getValue()));
				artifact.setEstimatedEffort(Integer.parseInt(td.getRoot().getAttribute(TrackerReportElement.ESTIMATEDEFFORT.getKeyString()).getValue()));
				artifact.setRemainingEffort(Integer.parseInt(td.getRoot().getAttribute(TrackerReportElement.REMAININGEFFORT.getKeyString()).getValue()));
				artifact.setPoints(Integer.parseInt(td.getRoot().getAttribute(TrackerReportElement.POINTS.getKeyString()).getValue()));
				artifact.setPriority(Integer.parseInt(td.getRoot().getAttribute(TrackerReportElement.PRIORITY.getKeyString()).getValue()));
				artifact.setStatusClass(td.getRoot().getAttribute(TrackerReportElement.STATUSCLASS.getKeyString()).getValue());
				artifact.setSubmittedBy(td.getRoot().getAttribute(TrackerReportElement.CREATEDBY.getKeyString()).getValue());
				artifact.setSubmittedByFullName(td.getRoot().getAttribute(TrackerReportElement.CREATEDBYFULLNAME.getKeyString()).getValue());
				artifact.setTrackerId(td.getRoot().getAttribute(TrackerReportElement.FOLDERID.getKeyString()).getValue());
				artifact.setTrackerTitle(td.getRoot().getAttribute(TrackerReportElement.FOLDERTITLE.getKeyString()).getValue());
				artifact.setFolderTitle(td.getRoot().getAttribute(TrackerReportElement.FOLDERTITLE.getKeyString()).getValue());
				artifact.setProjectId(td.getRoot().getAttribute(TrackerReportElement.PROJECTID.getKeyString()).getValue());
				artifact.setProjectTitle(td.getRoot().getAttribute(TrackerReportElement.PROJECTTITLE.getKeyString()).getValue());
				artifact.setCategory(td.getRoot().getAttribute(TrackerReportElement.CATEGORY.getKeyString()).getValue());
				artifact.setCustomer(td.getRoot().getAttribute(TrackerReportElement.CUSTOMER.getKeyString()).getValue());
				artifact.setGroup(td.getRoot().getAttribute(TrackerReportElement.GROUP.getKeyString()).getValue());
				// The icon is looked up per artifact, keyed by its tracker id, through the SOAP
				// client for this node's site. This adds one remote call for each result.
				artifact.setIcon(SoapClient.getSoapClient(getSourceForgeSite()).getIcon(artifact.getTrackerId()));
				ArtifactSite artifactSite = new ArtifactSite(artifact);
				artifactSite.setParent(this);
				artifactSite.setSiteUrl(getConnectionUrl() + "/sf/go/" //$NON-NLS-1$
						+ artifact.getId());
				childSites.add(artifactSite);
			}
		} catch (Exception e) {
			ExceptionSite exceptionSite = new ExceptionSite(e);
			exceptionSite.setParent(this);
			childSites.add(exceptionSite);
		}
		// Copies into an array of exactly the list's size, so an empty result or a lone exception
		// node still yields a correctly sized array.
		IGalroToSite[] childArray = new IGalroToSite[childSites.size()];
		childSites.toArray(childArray);
		return childArray;
	}

	/**
	 * Replaces customDescriptors with a new list on every call, so calling it again rebuilds the
	 * list rather than appending to it. Description is always the first entry; the rest appear
	 * only when the query restricts that field.
	 */
	public void setDescriptors() {
		customDescriptors = new ArrayList<PropertyDescriptor>();
		customDescriptors.add(new PropertyDescriptor(P_ID_DESCRIPTION,
				P_DESCRIPTION));
		// Project and tracker ids come from the plain Query model, not from the Mylyn attributes,
		// and are shown whenever they are non-null.
		if (getQuery().getProjectId() != null) {
			customDescriptors.add(new PropertyDescriptor(P_ID_PROJECT_ID,
					P_PROJECT_ID));
		}
		if (getQuery().getTrackerId() != null) {
			customDescriptors.add(new PropertyDescriptor(P_ID_TRACKER_ID,
					P_TRACKER_ID));
		}
		// For list-type filters, a missing attribute or the value "Any" (in any letter case) means
		// "no restriction", so no row is shown.
		if (mylynQuery.getAttribute(TrackerReportElement.PRIORITY.getKeyString()) != null
				&& !mylynQuery.getAttribute(TrackerReportElement.PRIORITY.getKeyString()).equalsIgnoreCase("Any")) { //$NON-NLS-1$
			customDescriptors.add(new PropertyDescriptor(P_ID_PRIORITY,
					P_PRIORITY));
		}
		if (mylynQuery.getAttribute(TrackerReportElement.STATUS.getKeyString()) != null
				&& !mylynQuery.getAttribute(TrackerReportElement.STATUS.getKeyString()).equalsIgnoreCase("Any")) { //$NON-NLS-1$
			customDescriptors.add(new PropertyDescriptor(P_ID_STATUS, P_STATUS));
		}
		if (mylynQuery.getAttribute(TrackerReportElement.CATEGORY.getKeyString()) != null
				&& !mylynQuery.getAttribute(TrackerReportElement.CATEGORY.getKeyString()).equalsIgnoreCase("Any")) { //$NON-NLS-1$
			customDescriptors.add(new PropertyDescriptor(P_ID_CATEGORY,
					P_CATEGORY));
		}
		// Customer and group also drop values that are blank after trimming. For example, "  " is
		// hidden here, though it would pass the untrimmed length check used for assigned-to and
		// submitted-by.
		if (mylynQuery.getAttribute("customer") != null //$NON-NLS-1$
				&& mylynQuery.getAttribute("customer").trim().length() > 0 //$NON-NLS-1$
				&& !mylynQuery.getAttribute("customer").equalsIgnoreCase("Any")) { //$NON-NLS-1$ //$NON-NLS-2$
			customDescriptors.add(new PropertyDescriptor(P_ID_CUSTOMER,
					P_CUSTOMER));
		}
		if (mylynQuery.getAttribute("group") != null //$NON-NLS-1$
				&& mylynQuery.getAttribute("group").trim().length() > 0 //$NON-NLS-1$
				&& !mylynQuery.getAttribute("group").equalsIgnoreCase("Any")) { //$NON-NLS-1$ //$NON-NLS-2$
			customDescriptors.add(new PropertyDescriptor(P_ID_GROUP,
					P_GROUP));
		}
		if (mylynQuery.getAttribute(TrackerReportElement.ASSIGNEDTO.getKeyString()) != null
				&& mylynQuery.getAttribute(TrackerReportElement.ASSIGNEDTO.getKeyString()).length() > 0
				&& !mylynQuery.getAttribute(TrackerReportElement.ASSIGNEDTO.getKeyString()).equalsIgnoreCase("Any")) { //$NON-NLS-1$
			customDescriptors.add(new PropertyDescriptor(P_ID_ASSIGNED_TO,
					P_ASSIGNED_TO));
		}
		if (mylynQuery.getAttribute(TrackerReportElement.SUBMITTEDBY.getKeyString()) != null
				&& mylynQuery.getAttribute(TrackerReportElement.SUBMITTEDBY.getKeyString()).length() > 0
				&& !mylynQuery.getAttribute(TrackerReportElement.SUBMITTEDBY.getKeyString()).equalsIgnoreCase("Any")) { //$NON-NLS-1$
			customDescriptors.add(new PropertyDescriptor(P_ID_SUBMITTED_BY,
					P_SUBMITTED_BY));
		}
		if (mylynQuery.getAttribute(TrackerReportElement.PLANNINGFOLDER.getKeyString()) != null
				&& !mylynQuery.getAttribute(TrackerReportElement.PLANNINGFOLDER.getKeyString()).equalsIgnoreCase("Any")) { //$NON-NLS-1$
			customDescriptors.add(new PropertyDescriptor(
					P_ID_PLANNING_FOLDER_ID, P_PLANNING_FOLDER_ID));
		}
		// Date and day-count filters are shown whenever the attribute exists, with no "Any" or
		// blank check.
		if (mylynQuery.getAttribute("modifiedAfter") != null) {
			customDescriptors.add(new PropertyDescriptor(
					P_ID_MODIFIED_AFTER, P_MODIFIED_AFTER));
		}
		if (mylynQuery.getAttribute("modifiedBefore") != null) {
			customDescriptors.add(new PropertyDescriptor(
					P_ID_MODIFIED_BEFORE, P_MODIFIED_BEFORE));
		}
		if (mylynQuery.getAttribute("submittedAfter") != null) {
			customDescriptors.add(new PropertyDescriptor(
					P_ID_SUBMITTED_AFTER, P_SUBMITTED_AFTER));
		}
		if (mylynQuery.getAttribute("submittedBefore") != null) {
			customDescriptors.add(new PropertyDescriptor(
					P_ID_SUBMITTED_BEFORE, P_SUBMITTED_BEFORE));
		}
		if (mylynQuery.getAttribute("modifiedDays") != null) {
			customDescriptors.add(new PropertyDescriptor(
					P_ID_MODIFIED_DAYS, P_MODIFIED_DAYS));
		}
		if (mylynQuery.getAttribute("submittedDays") != null) {
			customDescriptors.add(new PropertyDescriptor(
					P_ID_SUBMITTED_DAYS, P_SUBMITTED_DAYS));
		}
		if (mylynQuery.getAttribute("reportedInReleaseTitle") != null
				&& !mylynQuery.getAttribute("reportedInReleaseTitle").equalsIgnoreCase("Any")){ //$NON-NLS-1$
			customDescriptors.add(new PropertyDescriptor(
					P_ID_REPORTED_IN_RELEASE_TEXT, P_REPORTED_IN_RELEASE_TEXT));
		}
		if (mylynQuery.getAttribute("resolvedInReleaseTitle") != null
				&& !mylynQuery.getAttribute("resolvedInReleaseTitle").equalsIgnoreCase("Any")){ //$NON-NLS-1$
			customDescriptors.add(new PropertyDescriptor(
					P_ID_RESOLVED_IN_RELEASE_TEXT, P_RESOLVED_IN_RELEASE_TEXT));
		}
		if (mylynQuery.getAttribute("reportedInReleaseId") != null
				&& !mylynQuery.getAttribute("reportedInReleaseId").equalsIgnoreCase("Any")){ //$NON-NLS-1$
			customDescriptors.add(new PropertyDescriptor(
					P_ID_REPORTED_IN_RELEASE_ID, P_REPORTED_IN_RELEASE_ID));
		}
		if (mylynQuery.getAttribute("resolvedInReleaseId") != null
				&& !mylynQuery.getAttribute("resolvedInReleaseId").equalsIgnoreCase("Any")){ //$NON-NLS-1$
			customDescriptors.add(new PropertyDescriptor(
					P_ID_RESOLVED_IN_RELEASE_ID, P_RESOLVED_IN_RELEASE_ID));
		}
		
		Map<String, String> attributes = mylynQuery.getAttributes();
		Set<String> keys = attributes.keySet();
		
		// Each key with the prefix "flexField_" becomes a row whose id is the full key and whose
		// label drops the 10-character prefix. For example, "flexField_Severity" is labelled
		// "Severity". These rows follow the map's key order.
		for (String key : keys) {
			if (key.startsWith("flexField_")) { //$NON-NLS-1$
				customDescriptors.add(new PropertyDescriptor(key, key
						.substring(10)));
			}
		}
	}

	@SuppressWarnings("deprecation")
	public Object getPropertyValue(Object propKey) {
		String propertyValue = null;
		if (P_ID_DESCRIPTION.equals(propKey)) {
			// The description returns the node text directly, without convertSeparators.
			return getText();
		}
		if (P_ID_PROJECT_ID.equals(propKey)) {
			if (getQuery().getProjectId() == null) {
				propertyValue = ""; //$NON-NLS-1$
			} else {
				propertyValue = getQuery().getProjectId();
			}
		}
		if (P_ID_TRACKER_ID.equals(propKey)) {
			if (getQuery().getTrackerId() == null) {
				propertyValue = ""; //$NON-NLS-1$
			} else {
				propertyValue = getQuery().getTrackerId();
			}
		}
		if (P_ID_PLANNING_FOLDER_ID.equals(propKey)) {
			propertyValue = mylynQuery.getAttribute(TrackerReportElement.PLANNINGFOLDER.getKeyString());
		}
		if (P_ID_PRIORITY.equals(propKey)) {
			propertyValue = mylynQuery.getAttribute(TrackerReportElement.PRIORITY.getKeyString());
		}
		// Relies on the status attribute being present, which setDescriptors ensures before it
		// offers this row. A status containing "all" in any letter case is replaced by a localized
		// label: "AllOpen" gives QuerySite_allOpen, while "All Closed" or any other "all" value
		// without "open" gives QuerySite_allClosed.
		if (P_ID_STATUS.equals(propKey)) {			
			String status = mylynQuery.getAttribute(TrackerReportElement.STATUS.getKeyString());
			if (status.toLowerCase().contains("all")) { //$NON-NLS-1$
				if (status.toLowerCase().contains("open")) { //$NON-NLS-1$
					propertyValue = Messages.QuerySite_allOpen;
				}
				else {
					propertyValue = Messages.QuerySite_allClosed;
				}
			}
			else {
				propertyValue = status;
			}
		}
		if (P_ID_CATEGORY.equals(propKey)) {
			propertyValue = mylynQuery.getAttribute(TrackerReportElement.CATEGORY.getKeyString());
		}
		if (P_ID_CUSTOMER.equals(propKey)) {
			propertyValue = mylynQuery.getAttribute("customer"); //$NON-NLS-1$
		}
		if (P_ID_GROUP.equals(propKey)) {
			propertyValue = mylynQuery.getAttribute("group"); //$NON-NLS-1$
		}
		if (P_ID_ASSIGNED_TO.equals(propKey)) {
			propertyValue = mylynQuery.getAttribute(TrackerReportElement.ASSIGNEDTO.getKeyString());
		}
		if (P_ID_SUBMITTED_BY.equals(propKey)) {
			propertyValue = mylynQuery.getAttribute(TrackerReportElement.SUBMITTEDBY.getKeyString());
		}
		if (P_ID_MODIFIED_AFTER.equals(propKey)) {
			// Date attributes are formatted through getDateProperty from the superclass before the
			// separator conversion.
			propertyValue = getDateProperty(mylynQuery.getAttribute("modifiedAfter")); //$NON-NLS-1$
		}
		if (P_ID_MODIFIED_BEFORE.equals(propKey)) {
			propertyValue = getDateProperty(mylynQuery.getAttribute("modifiedBefore")); //$NON-NLS-1$
		}
		if (P_ID_SUBMITTED_AFTER.equals(propKey)) {
			propertyValue = getDateProperty(mylynQuery.getAttribute("submittedAfter")); //$NON-NLS-1$
		}
		if (P_ID_SUBMITTED_BEFORE.equals(propKey)) {
			propertyValue = getDateProperty(mylynQuery.getAttribute("submittedBefore")); //$NON-NLS-1$
		}
		if (P_ID_MODIFIED_DAYS.equals(propKey)) {
			// Day counts are returned as Integer objects, skipping the string conversion and the
			// "" fallback. The attribute must hold an integer string, or parseInt throws.
			return Integer.parseInt(mylynQuery.getAttribute("modifiedDays")); //$NON-NLS-1$
		}
		if (P_ID_SUBMITTED_DAYS.equals(propKey)) {
			return Integer.parseInt(mylynQuery.getAttribute("submittedDays")); //$NON-NLS-1$
		}
		if (P_ID_REPORTED_IN_RELEASE_TEXT.equals(propKey)) {
			propertyValue = mylynQuery.getAttribute("reportedInReleaseTitle"); //$NON-NLS-1$
		}
		if (P_ID_REPORTED_IN_RELEASE_ID.equals(propKey)) {
			propertyValue = mylynQuery.getAttribute("reportedInReleaseId"); //$NON-NLS-1$
		}
		if (P_ID_RESOLVED_IN_RELEASE_TEXT.equals(propKey)) {
			propertyValue = mylynQuery.getAttribute("resolvedInReleaseTitle"); //$NON-NLS-1$
		}
		if (P_ID_RESOLVED_IN_RELEASE_ID.equals(propKey)) {
			propertyValue = mylynQuery.getAttribute("resolvedInReleaseId"); //$NON-NLS-1$
		}
		// Handles the dynamic rows built in setDescriptors, whose id is the full attribute key.
		// propKey must be non-null here, because toString is called on it.
		if (propKey.toString().startsWith("flexField_")) { //$NON-NLS-1$
			propertyValue = mylynQuery.getAttribute(propKey.toString());
		}
		
		// Every string value, including the localized status labels, passes through
		// convertSeparators. A key that matched nothing, or an attribute that was null, gives "".
		if (propertyValue != null) {
			return convertSeparators(propertyValue);
		}
		
		return ""; //$NON-NLS-1$
	}

	public IRepositoryQuery getMylynQuery() {
		return mylynQuery;
	}
	
	/**
	 * Removes the query from Mylyn's task list. The cast requires the wrapped query to be Mylyn's
	 * internal RepositoryQuery, and the method reports success in every case.
	 */
	public boolean discard() {
		TasksUiPlugin.getTaskList().deleteQuery(
				(org.eclipse.mylyn.internal.tasks.core.RepositoryQuery) mylynQuery);
		return true;
	}
	
	  public int hashCode() {
		// Hashes only the query, which fits equals: two sites that are equal wrap equal queries
		// and so share a hash code, even though equals also compares parents.
		return mylynQuery.hashCode();
	  }
	
	  public boolean equals(Object obj) {
	    if (obj instanceof MylynQuerySite) {
	    	// the query under another parent (its tracker, Site-wide Queries) is another node
	    	return ((MylynQuerySite) obj).getMylynQuery().equals(mylynQuery) && Objects.equals(((MylynQuerySite) obj).getParent(), getParent());
	    } 
	    else {
	    	// Objects of any other type, including other site kinds wrapping the same query, are
	    	// never equal to this node.
	    	return false;
	    }
	  }
}
