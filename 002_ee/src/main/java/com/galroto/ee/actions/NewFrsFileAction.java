/*
 * Adds local files to a file release on the server. run takes the first file release node in the
 * selection, checks under a busy cursor that the user may create files in it, then gets the files
 * either from setFiles (dropped paths, directories skipped, with a confirmation) or from a file
 * dialog. The upload runs in a background job that tracks each file on a progress monitor and,
 * when done, refreshes the release node on the UI thread.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.FrsReleaseSite;
import com.galroto.ee.Messages;
import com.galroto.ee.dialogs.CreateFrsFileDialog;
import com.galroto.ee.webclient.SoapClient;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * Adds files to a file release: the files dropped on the release (see
 * {@link #setFiles(String[])}), or else the file chosen in a dialog.
 */
public class NewFrsFileAction extends ActionDelegate {

	/**
	 * The latest structured selection, stored by selectionChanged.
	 */
	private IStructuredSelection fSelection;

	/**
	 * Paths given by setFiles; when null, run asks for a single file in a dialog instead. run
	 * never clears it.
	 */
	private String[] files;

	/**
	 * Kept in fields rather than locals because the anonymous runnable writes them and run reads
	 * them afterwards.
	 */
	private boolean hasPermission;

	private RemoteException error;

	/** {@inheritDoc} **/
	@Override
	public void run(IAction action) {
		Iterator iter = fSelection.iterator();
		while (iter.hasNext()) {
			Object site = iter.next();
			if (!(site instanceof FrsReleaseSite)) {
				continue;
			}
			final FrsReleaseSite frsReleaseSite = (FrsReleaseSite) site;
			final SoapClient connector = SoapClient.getSoapClient(frsReleaseSite.getSourceForgeSite());

			// Cleared before each check so an error from an earlier run is not reported again.
			error = null;
			BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
				public void run() {
					try {
						hasPermission = connector.hasPermission(frsReleaseSite.getProjectId(),
								"FrsRelease.create.createFrsFile", frsReleaseSite.getId()); //$NON-NLS-1$
					} catch (RemoteException e) {
						error = e;
					}
				}
			});
			if (error != null) {
				Activator.handleError(Messages.NewFrsFileAction_addFileError, error);
				MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.NewFrsFileAction_addFile,
						error.getMessage());
				return;
			}
			if (!hasPermission) {
				MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.NewFrsFileAction_addFile,
						Messages.NewFrsFileAction_noPermission);
				return;
			}

			List<File> newFiles = new ArrayList<File>();
			if (files == null) {
				CreateFrsFileDialog dialog = new CreateFrsFileDialog(Display.getDefault().getActiveShell());
				// Cancelling the dialog ends the whole action without uploading.
				if (dialog.open() != Window.OK) {
					return;
				}
				newFiles.add(dialog.getFile());
			} else {
				for (String path : files) {
					File file = new File(path);
					// Each directory is reported and left out while the other paths still go
					// through.
					if (file.isDirectory()) {
						MessageDialog.openError(Display.getDefault().getActiveShell(),
								Messages.NewFrsFileAction_addFile, file.getName()
										+ Messages.NewFrsFileAction_isDirectory);
					} else {
						newFiles.add(file);
					}
				}
				// When every path was a directory nothing is uploaded and no question is asked.
				if (newFiles.isEmpty()) {
					return;
				}
				String message;
				if (newFiles.size() == 1) {
					message = Messages.NewFrsFileAction_confirm + newFiles.get(0).getName()
							+ Messages.NewFrsFileAction_confirm2 + frsReleaseSite.getText() + "?"; //$NON-NLS-1$
				} else {
					message = Messages.NewFrsFileAction_confirmMultiple + newFiles.size()
							+ Messages.NewFrsFileAction_confirmMultiple2 + frsReleaseSite.getText() + "?"; //$NON-NLS-1$
				}
				if (!MessageDialog.openQuestion(Display.getDefault().getActiveShell(),
						Messages.NewFrsFileAction_addFile, message)) {
					return;
				}
			}

			// The upload runs in a job, off the UI thread, so the workbench stays responsive while
			// progress is shown.
			Job job = new NewFrsFilesJob(connector, frsReleaseSite, newFiles);
			job.addJobChangeListener(new JobChangeAdapter() {
				@Override
				public void done(IJobChangeEvent event) {
					// done is called on a job thread, so the refresh is posted to the UI thread
					// and skipped if the view is gone by then.
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							GalroToSiteView view = GalroToSiteView.getView();
							if (view != null) {
								frsReleaseSite.refresh();
								view.refresh(frsReleaseSite);
							}
						}
					});
				}
			});
			// A non-system job is shown to the user in the progress view.
			job.setSystem(false);
			job.schedule();
			// Returns after the first release node, so further selected releases are not handled
			// in this run.
			return;
		}
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
	 *      org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
		}
	}

	/**
	 * The paths of the local files to add, instead of asking for one.
	 */
	public void setFiles(String[] files) {
		this.files = files;
	}

	class NewFrsFilesJob extends Job {
		private SoapClient connector;
		private FrsReleaseSite frsReleaseSite;
		private List<File> newFiles;

		public NewFrsFilesJob(SoapClient connector, FrsReleaseSite frsReleaseSite, List<File> newFiles) {
			// The job name mentions the file when there is exactly one, else a general plural
			// label.
			super(newFiles.size() == 1 ? Messages.NewFrsFileAction_addFile2 + newFiles.get(0).getName()
					: Messages.NewFrsFileAction_addFiles);
			this.connector = connector;
			this.frsReleaseSite = frsReleaseSite;
			this.newFiles = newFiles;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// One unit of work per file; each upload consumes its unit through its own
			// sub-monitor.
			monitor.beginTask(Messages.NewFrsFileAction_addingFiles, newFiles.size());
			try {
				for (File file : newFiles) {
					// Cancelling skips files not yet started; an upload already under way is not
					// interrupted here.
					if (monitor.isCanceled()) {
						break;
					}
					monitor.subTask(Messages.NewFrsFileAction_adding + file.getName());
					connector.createFrsFile(frsReleaseSite.getId(), file.getName(), file,
							new SubProgressMonitor(monitor, 1));
				}
			} catch (final Exception e) {
				// The first failure stops the remaining uploads; the error dialog is posted to the
				// UI thread because the job runs on another thread.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						Activator.handleError(Messages.NewFrsFileAction_addFileError, e);
						MessageDialog.openError(Display.getDefault().getActiveShell(),
								Messages.NewFrsFileAction_addFile, e.getMessage());
					}
				});
			}
			monitor.done();
			// The job reports OK in every case; a failure reaches the user only through the dialog
			// above.
			return Status.OK_STATUS;
		}
	}
}
