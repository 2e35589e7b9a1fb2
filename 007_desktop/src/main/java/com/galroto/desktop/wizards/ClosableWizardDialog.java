package com.galroto.desktop.wizards;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * A wizard dialog that can always be closed: closing the window while the
 * wizard runs an operation cancels the operation and closes the dialog when it
 * ends (a plain wizard dialog refuses to close then).
 */
public class ClosableWizardDialog extends WizardDialog {

	private int runningOperations;

	private boolean closeRequested;

	public ClosableWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
	}

	public void run(boolean fork, boolean cancelable, IRunnableWithProgress runnable)
			throws InvocationTargetException, InterruptedException {
		runningOperations++;
		try {
			super.run(fork, cancelable, runnable);
		} finally {
			runningOperations--;
			if (runningOperations == 0 && closeRequested && getShell() != null && !getShell().isDisposed()) {
				closeRequested = false;
				getShell().getDisplay().asyncExec(this::closeCancelled);
			}
		}
	}

	protected void handleShellCloseEvent() {
		if (runningOperations > 0) {
			closeRequested = true;
			if (getProgressMonitor() != null) {
				getProgressMonitor().setCanceled(true);
			}
			return;
		}
		super.handleShellCloseEvent();
	}

	private void closeCancelled() {
		if (getShell() != null && !getShell().isDisposed()) {
			setReturnCode(CANCEL);
			close();
		}
	}
}
