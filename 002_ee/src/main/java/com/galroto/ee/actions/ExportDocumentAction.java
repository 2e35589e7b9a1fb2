/*
 * Exports items picked in a tree to the local disk: a document folder, a single document file, or
 * one version of a document. run walks the current selection and asks the user where to save each
 * item through SWT dialogs on the UI thread. It then hands the item and the chosen path to a
 * background ExportDocumentJob, which downloads through the site's SoapClient. selectionChanged
 * stores the selection that run later reads, and enables the action only when at least one item
 * can be exported.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.DocumentFileSite;
import com.galroto.ee.DocumentFolderSite;
import com.galroto.ee.DocumentSite;
import com.galroto.ee.DocumentVersionSite;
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
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.actions.ActionDelegate;

public class ExportDocumentAction extends ActionDelegate {

	/**
	 * Set by selectionChanged and read by run, so run depends on a selection having been delivered
	 * first.
	 */
	private IStructuredSelection fSelection;

	@Override
	public void run(IAction action) {
		// These are reused across loop iterations, and each branch assigns them before use.
		File file;
		FileDialog dialog;
		for (Iterator<?> iter = fSelection.iterator(); iter.hasNext();) {
			Object site = iter.next();
			if (site instanceof DocumentFolderSite) {
				DocumentFolderSite documentFolderSite = (DocumentFolderSite) site;

				// Declining the confirmation returns from run, so any items later in the selection
				// are not exported either.
				if (!MessageDialog
						.openConfirm(
								Display.getDefault().getActiveShell(),
								Messages.ExportDocumentAction_title,
								Messages.ExportDocumentAction_confirmDownload
										+ documentFolderSite.getText()
										+ Messages.ExportDocumentAction_confirmDownload2)) {
					return;
				}

				DirectoryDialog directoryDialog = new DirectoryDialog(
						Display.getDefault().getActiveShell());
				directoryDialog.setText(Messages.ExportDocumentAction_title);
				directoryDialog
						.setMessage(Messages.ExportDocumentAction_selectDownloadTarget);

				// open returns null when the user cancels; this folder is then skipped and the
				// loop moves on.
				String path = directoryDialog.open();
				if (path != null) {
					// The target folder takes the folder's own name under the chosen directory;
					// choosing /tmp for folder "Specs" targets /tmp/Specs. The job builds the same
					// File again from path.
					file = new File(path + File.separator
							+ documentFolderSite.getText());

					// An existing target stops the whole export instead of merging into it, and
					// like a declined confirmation it ends the loop.
					if (file.exists()) {
						MessageDialog
								.openError(
										Display.getDefault().getActiveShell(),
										Messages.ExportDocumentAction_title,
										Messages.ExportDocumentAction_folder
												+ file.getAbsolutePath()
												+ Messages.ExportDocumentAction_alreadyExists);
						return;
					}

					// The job receives the parent directory, not the full target, because it
					// appends the folder name itself.
					Job job = new ExportDocumentJob(
							Messages.ExportDocumentAction_title,
							documentFolderSite, path);
					// A non-system job is shown to the user in the progress UI.
					job.setSystem(false);
					job.schedule();
				}
			} else if (site instanceof DocumentFileSite) {
				DocumentFileSite documentFileSite = (DocumentFileSite) site;
				// URL documents are skipped without a message; selectionChanged also ignores them
				// when deciding enablement.
				if (!documentFileSite.isUrlDocument()) {
					// modal save dialog style
					dialog = new FileDialog(Display.getDefault()
							.getActiveShell(), 40960);
					// Prefills the save dialog with the document's stored file name, so the user
					// only picks the location.
					dialog.setFileName(documentFileSite.getDocument()
							.getFilename());
					dialog.setText(Messages.ExportDocumentAction_exportToFile);
					String filename = dialog.open();
					if (filename != null) {
						// For a file, path is the full target file chosen in the dialog.
						Job job = new ExportDocumentJob(
								Messages.ExportDocumentAction_exportToFile,
								documentFileSite, filename);
						job.setSystem(false);
						job.schedule();
					}
				}
			} else if (site instanceof DocumentVersionSite) {
				// Same flow as a document file, but no URL check is made and the job passes the
				// version along.
				DocumentVersionSite documentVersionSite = (DocumentVersionSite) site;
				dialog = new FileDialog(Display.getDefault().getActiveShell(),
						40960);
				dialog.setFileName(documentVersionSite.getDocument()
						.getFilename());
				dialog.setText(Messages.ExportDocumentAction_exportToFile);
				String filename = dialog.open();
				if (filename != null) {
					Job job = new ExportDocumentJob(
							Messages.ExportDocumentAction_exportToFile,
							documentVersionSite, filename);
					job.setSystem(false);
					job.schedule();
				}
			}
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection sel) {
		// enabled stays false unless a folder, a non-URL file or a version is found, and the first
		// match ends the scan.
		boolean enabled = false;
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
			for (Iterator<?> iter = fSelection.iterator(); iter.hasNext();) {
				// The cast assumes every element of the selection is an IGalroToSite.
				IGalroToSite site = (IGalroToSite) iter.next();
				if (site instanceof DocumentFolderSite) {
					enabled = true;
					break;
				} else if (site instanceof DocumentFileSite) {
					if (!((DocumentFileSite) site).isUrlDocument()) {
						enabled = true;
						break;
					}
				} else if (site instanceof DocumentVersionSite) {
					enabled = true;
					break;
				}
			}
			// Only structured selections reach this line; for any other selection, enablement and
			// fSelection stay as they were.
			action.setEnabled(enabled);
		}
	}

	/**
	 * Downloads one document site off the UI thread; the concrete site type decides which
	 * SoapClient call is made.
	 */
	class ExportDocumentJob extends Job {
		private String jobName;
		private DocumentSite documentSite;
		private String path;

		public ExportDocumentJob(String jobName, DocumentSite documentSite,
				String path) {
			super(jobName);
			this.jobName = jobName;
			this.documentSite = documentSite;
			this.path = path;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			try {
				// The client is looked up per job from the site's server, so items from different
				// servers use their own clients.
				SoapClient connector = SoapClient.getSoapClient(documentSite
						.getSourceForgeSite());
				if (documentSite instanceof DocumentFolderSite) {
					DocumentFolderSite documentFolderSite = (DocumentFolderSite) documentSite;
					File file = new File(path + File.separator
							+ documentFolderSite.getText());
					connector.downloadFolder(documentFolderSite.getId(), file,
							monitor);
				} else if (documentSite instanceof DocumentFileSite) {
					DocumentFileSite documentFileSite = (DocumentFileSite) documentSite;
					File file = new File(path);
					// A current-file download passes 0 as the version argument, where the version
					// branch passes the document's own version.
					connector.downloadDocument(documentFileSite.getDocument()
							.getId(), file, 0, monitor);
				} else if (documentSite instanceof DocumentVersionSite) {
					DocumentVersionSite documentVersionSite = (DocumentVersionSite) documentSite;
					File file = new File(path);
					connector.downloadDocument(documentVersionSite.getDocument()
							.getId(), file, documentVersionSite.getDocument()
							.getVersion(), monitor);
				}
			} catch (final IOException e) {
				// Only IOException is caught here. The error is logged and shown through asyncExec
				// because SWT dialogs must run on the UI thread, not on the job's worker thread.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						Activator.handleError(jobName, e);
						MessageDialog.openError(Display.getDefault()
								.getActiveShell(), jobName, e.getMessage());
					}
				});
			}
			// The job reports OK after an IOException as well; the failure reaches the user only
			// through the dialog above.
			return Status.OK_STATUS;
		}
	}
}
