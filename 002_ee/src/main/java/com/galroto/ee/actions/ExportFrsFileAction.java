/*
 * Saves release files (FrsFileSite items) to local files. For each selected release file, run asks
 * for a target file and schedules an ExportFrsFileJob that downloads it through the site's
 * SoapClient in the background. selectionChanged only records the selection and never changes
 * enablement.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.ee.FrsFileSite;
import com.galroto.ee.Messages;
import com.galroto.ee.webclient.SoapClient;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.actions.ActionDelegate;

public class ExportFrsFileAction extends ActionDelegate {

	private IStructuredSelection fSelection;

	@Override
	public void run(IAction action) {
		FileDialog dialog;
		// Every release file in the selection gets its own save dialog and job, and other item
		// types are ignored.
		for (Iterator<?> iter = fSelection.iterator(); iter.hasNext();) {
			Object site = iter.next();
			if (site instanceof FrsFileSite) {
				FrsFileSite frsFileSite = (FrsFileSite) site;
				// modal save dialog style
				dialog = new FileDialog(Display.getDefault().getActiveShell(),
						40960);
				dialog.setFileName(frsFileSite.getFrsFile().getFileName());
				dialog.setText(Messages.ExportFrsFileAction_title);
				// null means the user cancelled this dialog, and the loop continues with the next
				// item.
				String filename = dialog.open();
				if (filename != null) {
					Job job = new ExportFrsFileJob(frsFileSite, filename);
					job.setSystem(false);
					job.schedule();
				}
			}
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
		}
	}

	class ExportFrsFileJob extends Job {
		private FrsFileSite frsFileSite;
		private String path;

		public ExportFrsFileJob(FrsFileSite frsFileSite, String path) {
			// The job name shown in the progress UI is built from the file name, giving for
			// example "Export setup.zip".
			super("Export " + frsFileSite.getFrsFile().getFileName()); //$NON-NLS-1$
			this.frsFileSite = frsFileSite;
			this.path = path;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// The client is resolved on the worker thread outside the try block, so only the
			// download itself is covered by the IOException handler.
			SoapClient connector = SoapClient.getSoapClient(frsFileSite
					.getSourceForgeSite());
			File file = new File(path);
			try {
			connector.downloadFrsFile(frsFileSite.getFrsFile().getId(), file,
					monitor);
			} catch (final IOException e) {
				// Error dialogs are posted to the UI thread with asyncExec because this code runs
				// in the job's thread.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						Activator.handleError(Messages.ExportFrsFileAction_title, e);
						MessageDialog.openError(Display.getDefault()
								.getActiveShell(), Messages.ExportFrsFileAction_title, e
								.getMessage());
					}
				});
			}
			// The status is OK whether or not the download failed.
			return Status.OK_STATUS;
		}
	}
}
