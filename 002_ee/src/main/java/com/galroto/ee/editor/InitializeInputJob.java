/*
 * A background job that initializes a planning folder editor input and, when that succeeds, opens
 * the matching editor on the UI thread. Input types 0, 1 and 2 choose both the job name and the
 * editor id for the planning, task and kanban boards. Other types keep the default name and open
 * nothing. The job returns OK whether initialization succeeds, fails or the editor cannot open.
 */
package com.galroto.ee.editor;

import com.galroto.ee.Activator;
import com.galroto.ee.Messages;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class InitializeInputJob extends Job {

	private PlanningFolderEditorInput editorInput;

	public InitializeInputJob(PlanningFolderEditorInput editorInput) {
		// This default name remains for input types other than 0 to 2.
		super(Messages.InitializeInputJob_0);
		this.editorInput = editorInput;
		// input types: 0 planning board, 1 task board, 2 kanban board
		switch (editorInput.getInputType()) {
		case (0):
			setName(Messages.InitializeInputJob_1);
			break;
		case (1):
			setName(Messages.InitializeInputJob_2);
			break;
		case (2):
			setName(Messages.KanbanBoardAction_2);
			break;
		}
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// An unknown total makes the progress indeterminate while initialize runs.
		monitor.beginTask(getName(), IProgressMonitor.UNKNOWN);
		if (editorInput.initialize(monitor, true)) {
			// syncExec runs the editor opening on the SWT display thread, where workbench pages
			// must be used, and blocks this job until it finishes.
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					try {
						IWorkbenchPage page = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage();
						String editorId = null;
						switch (editorInput.getInputType()) {
						case (0):
							editorId = "com.galroto.ee.editor.PlanningBoardEditor";
							break;
						case (1):
							editorId = "com.galroto.ee.editor.TaskBoardEditor";
							break;
						case (2):
							editorId = "com.galroto.ee.editor.KanbanBoardEditor";
							break;
						}
						// An unrecognized input type leaves editorId null, so no editor opens.
						if (editorId != null) {
							page.openEditor(editorInput, editorId);
						}
					} catch (PartInitException e) {
						// Open failures go to the desktop activator's error handler and do not
						// change the job status.
						com.galroto.desktop.Activator.handleError(e);
					}
				}
			});
		}
		return Status.OK_STATUS;
	}

}
