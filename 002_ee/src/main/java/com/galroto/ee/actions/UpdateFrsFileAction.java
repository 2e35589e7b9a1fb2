/*
 * Lets the user replace the file of the first selected FRS file node. A CreateFrsFileDialog built
 * on that node picks the new local file, and UpdateFrsFileJob uploads it in the background through
 * the site's SOAP client. When the job result is OK, the node's parent is reloaded and redrawn on
 * the UI thread, so the file list shows the new entry.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.FrsFileSite;
import com.galroto.ee.Messages;
import com.galroto.ee.dialogs.CreateFrsFileDialog;
import com.galroto.ee.webclient.SoapClient;

import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class UpdateFrsFileAction extends ActionDelegate
{

	private IStructuredSelection fSelection;

	/** {@inheritDoc} **/
	@Override
	public void run(IAction action)
	{
		// Elements that are not FrsFileSite are skipped, and the loop breaks after the first
		// match, so only one file is handled.
		Iterator iter = fSelection.iterator();
		while (iter.hasNext())
		{
			Object site = iter.next();
			if (!(site instanceof FrsFileSite))
			{
				continue;
			}
			
			final FrsFileSite frsFileSite = (FrsFileSite) site;
	        final SoapClient connector = SoapClient.getSoapClient(frsFileSite.getSourceForgeSite());
            final CreateFrsFileDialog dialog = new CreateFrsFileDialog(
                    Display.getDefault().getActiveShell(),
                    frsFileSite);
            if (dialog.open() == Window.OK) {
                // The job reads the chosen file from the dialog, so getFile must still return it
                // after the dialog has closed.
                final Job job = new UpdateFrsFileJob(connector, frsFileSite, dialog);
                job.addJobChangeListener(new JobChangeAdapter()
                {
                    @Override
                    public void done(IJobChangeEvent event)
                    {
                        if (event.getResult().isOK())
                        {
                			// done may run off the UI thread, so the refresh is posted to the
                			// display; the parent holds the file list, and any error there is
                			// ignored.
                			Display.getDefault().asyncExec(new Runnable() {
								public void run() {
				                    try {
				                    	GalroToSiteView view  = GalroToSiteView.getView();
				                		if (view != null) {
				                			frsFileSite.getParent().refresh();
				                			view.refresh( frsFileSite.getParent() );
				                		}
				                    } catch (Exception error){
				                    	// do nothing
				                    }
								}
							});
                        }
                    }
                });
                job.setSystem(false);
                job.schedule();
            }
            break;
		}
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate2#selectionChanged(org.eclipse.jface.action.IAction,
	 *      org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void selectionChanged(IAction action, ISelection sel)
	{
		if (sel instanceof IStructuredSelection)
		{
			this.fSelection = (IStructuredSelection) sel;
		}
	}
	
	class UpdateFrsFileJob extends Job{
		private SoapClient connector;
		private FrsFileSite frsFileSite;
		private CreateFrsFileDialog dialog;
		
		public UpdateFrsFileJob(SoapClient connector, FrsFileSite frsFileSite, CreateFrsFileDialog dialog){
			// The job name uses the chosen file's name, so getFile must be non-null once the
			// dialog returned OK.
			super(Messages.UpdateFrsFileAction_title2 + dialog.getFile().getName());
			this.connector = connector;
			this.frsFileSite = frsFileSite;
			this.dialog = dialog;
		}
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			try
			{
				// The existing release id and file id are kept, while the name comes from the new
				// local file, so the stored name follows the chosen file.
				connector.updateFrsFile(frsFileSite.getFrsFile().getReleaseId(), 
						frsFileSite.getFrsFile().getId(), 
						dialog.getFile().getName(), 
						dialog.getFile(), 
						monitor);
			}
			catch (final Exception error)
			{
				// Errors are shown through the display because the job runs on a worker thread;
				// run still returns OK_STATUS.
				Display.getDefault().asyncExec(new Runnable()
				{
					public void run()
					{
						Activator.handleError(Messages.UpdateFrsFileAction_updateFileError, error);
						MessageDialog.openError(Display.getDefault().getActiveShell(),
								Messages.UpdateFrsFileAction_title, error.getMessage());
					}
				});
			}
			return Status.OK_STATUS;
		}
		
	}

}
