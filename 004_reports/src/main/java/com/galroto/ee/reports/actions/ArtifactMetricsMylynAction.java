/*
 * Runs the artifact metrics report for a tracker query selected in the Mylyn task list.
 * selectionChanged keeps the latest structured selection and enables the action only when its
 * first element is a tracker query of the "galroto.tracker" connector. run gets a SOAP client for
 * that query's repository and executes the query under a busy indicator. It then turns each
 * returned TaskData into an Artifact and passes the artifacts, the connection and the query
 * summary to an ArtifactMetricsAction. A failure at any step is kept in the exception field and
 * shown in an error dialog instead of the report.
 */
package com.galroto.ee.reports.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.dialogs.ExceptionDetailsErrorDialog;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.tracker.core.TrackerArtifactUtil;
import com.galroto.ee.tracker.core.TrackerClientManager;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.TrackerSoapClient;
import com.galroto.ee.tracker.core.model.TrackerReportElement;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class ArtifactMetricsMylynAction extends ActionDelegate {

	/**
	 * Latest structured selection; a selection of any other kind leaves it unchanged.
	 */
	private IStructuredSelection fSelection;

	private TrackerSoapClient soapClient;

	/**
	 * Written from inside the busy-indicator runnable, which cannot assign local variables, so
	 * results pass through fields.
	 */
	private Set<TaskData> taskData;

	/**
	 * First failure of the current run; each later step checks it and is skipped once it is set.
	 */
	private Exception exception;

	@Override
	public void run(IAction action) {
		// Both results are reset so data or an error from a previous run cannot carry into this
		// one.
		taskData = null;
		exception = null;
		// Only the first selected element counts; if it is not a query, run does nothing.
		Object selectedItem = fSelection.getFirstElement();
		if (selectedItem instanceof IRepositoryQuery) {
			final IRepositoryQuery query = (IRepositoryQuery) selectedItem;
			TrackerClientManager clientManager = TrackerCorePlugin.getDefault().getRepositoryConnector().getClientManager();
			// The repository is found by connector kind together with the query's repository URL.
			TaskRepository repository = TasksUi.getRepositoryManager().getRepository("galroto.tracker", query.getRepositoryUrl());
			try {
				soapClient = clientManager.getClient(repository);
			} catch (MalformedURLException e1) {
				exception = e1;
			}
			if (exception == null) {
				try {
					// showWhile runs the runnable on the calling thread while a busy cursor is
					// shown, so taskData or exception is set by the time it returns.
					BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
						public void run() {
							try {
								taskData = soapClient.executeTrackerQuery(query);
							} catch (RemoteException e) {
								exception = e;
							}
						}
						
					});
				} catch (Exception e) {
					// Also catches unchecked failures, which the inner catch of RemoteException
					// alone would let through.
					exception = e;
				}
					
			}
			if (exception != null) {
				// The error is logged through the desktop activator and also shown to the user
				// with its details.
				Activator.handleError(exception);
				ExceptionDetailsErrorDialog.openError(
						Display.getDefault().getActiveShell(), "Artifact Metrics Report", 
						"Unexpected Error", new Status(Status.ERROR, "com.galroto.desktop", exception.getLocalizedMessage(), exception));
			} else {
				
				// The report goes through the same action as the planning folder menu, so the
				// empty-list message and the dialog behave the same on both paths.
				ArtifactMetricsAction metricsAction = new ArtifactMetricsAction();
				metricsAction.setConnection(soapClient.getConnection());
				metricsAction.setArtifacts(getArtifacts(taskData));
				metricsAction.setTitle(query.getSummary());
				metricsAction.run();
			}

		}

	}

	/**
	 * Builds one Artifact per TaskData, reading every field as the value of a root attribute keyed
	 * by a TrackerReportElement.
	 */
	private Artifact[] getArtifacts(Set<TaskData> taskData) {
		List<Artifact> artifactList = new ArrayList<Artifact>();
		for (TaskData td : taskData) {
			String assignedTo = td.getRoot().getAttribute(
					TrackerReportElement.ASSIGNEDTO.getKeyString()).getValue();
			String status = td.getRoot().getAttribute(
					TrackerReportElement.STATUS.getKeyString()).getValue();
			String title = td.getRoot().getAttribute(
					TrackerReportElement.TITLE.getKeyString())
					.getValue();
			// create new artifact
			Artifact artifact = new Artifact(td.getTaskId(), title, status,
					assignedTo);
			// add remaining artifact values 
			artifact.setAssignedToFullName(td.getRoot().getAttribute(
					TrackerReportElement.ASSIGNEDTOFULLNAME.getKeyString())
					.getValue());
			// Effort, points and priority values must hold integer text; anything else makes
			// Integer.parseInt throw NumberFormatException.
			artifact.setActualEffort(Integer.parseInt(td.getRoot().getAttribute(
					TrackerReportElement.ACTUALEFFORT.getKeyString())
					.getValue()));
			artifact.setEstimatedEffort(Integer.parseInt(td.getRoot().getAttribute(
					TrackerReportElement.ESTIMATEDEFFORT.getKeyString())
					.getValue()));
			artifact.setRemainingEffort(Integer.parseInt(td.getRoot().getAttribute(
					TrackerReportElement.REMAININGEFFORT.getKeyString())
					.getValue()));
			artifact.setPoints(Integer.parseInt(td.getRoot().getAttribute(
					TrackerReportElement.POINTS.getKeyString())
					.getValue()));
			artifact.setPriority(Integer.parseInt(td.getRoot().getAttribute(
					TrackerReportElement.PRIORITY.getKeyString())
					.getValue()));
			artifact.setStatusClass(td.getRoot().getAttribute(
					TrackerReportElement.STATUSCLASS.getKeyString())
					.getValue());
			artifact.setSubmittedBy(td.getRoot().getAttribute(
					TrackerReportElement.CREATEDBY.getKeyString())
					.getValue());
			artifact.setSubmittedByFullName(td.getRoot().getAttribute(
					TrackerReportElement.CREATEDBYFULLNAME.getKeyString())
					.getValue());
			artifact.setTrackerId(td.getRoot().getAttribute(
					TrackerReportElement.FOLDERID.getKeyString())
					.getValue());
			artifact.setTrackerTitle(td.getRoot().getAttribute(
					TrackerReportElement.FOLDERTITLE.getKeyString())
					.getValue());
			artifact.setCategory(td.getRoot().getAttribute(
					TrackerReportElement.CATEGORY.getKeyString()).getValue());
			artifact.setCustomer(td.getRoot().getAttribute(
					TrackerReportElement.CUSTOMER.getKeyString()).getValue());
			artifact.setGroup(td.getRoot().getAttribute(
					TrackerReportElement.GROUP.getKeyString()).getValue());
			artifact.setTeamId(td.getRoot().getAttribute(
					TrackerReportElement.TEAM.getKeyString()).getValue());
			artifactList.add(artifact);
		}
		// The array is sized to the list, and its order follows the set's iteration order.
		Artifact[] artifacts = new Artifact[artifactList.size()];
		artifactList.toArray(artifacts);
		return artifacts;
	}

	/**
	 * Enables the action only when a tracker query is the first selected element; action may be
	 * null, and then only the selection is stored.
	 */
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
		}

		if (action != null) {
			boolean teamForgeQuerySelected =false;
			
			if (fSelection != null && fSelection.getFirstElement() instanceof IRepositoryQuery) {
				// The query must pass both checks: the "galroto.tracker" connector kind and
				// TrackerArtifactUtil.isTrackerQuery.
				teamForgeQuerySelected = ((IRepositoryQuery)fSelection.getFirstElement()).getConnectorKind().equals("galroto.tracker") &&
				TrackerArtifactUtil.isTrackerQuery((IRepositoryQuery)fSelection.getFirstElement());  
			}
			action.setEnabled(teamForgeQuerySelected);
		}
		
	}
}
