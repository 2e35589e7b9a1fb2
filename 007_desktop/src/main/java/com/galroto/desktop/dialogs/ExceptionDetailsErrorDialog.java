package com.galroto.desktop.dialogs;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * An error dialog whose details show the stack trace of the error, with
 * optional extra buttons that run an action (e.g. "Change Site...").
 */
public class ExceptionDetailsErrorDialog extends ErrorDialog {

	/**
	 * An extra button of the dialog.
	 */
	public static class CustomButton {

		private int id;

		private String label;

		private boolean closeDialog;

		private Runnable action;

		/**
		 * @param id
		 *            the button id, also the dialog's return code when the
		 *            button closes it
		 * @param label
		 *            the button label
		 * @param closeDialog
		 *            whether pressing the button closes the dialog after the
		 *            action ran
		 * @param action
		 *            what the button does
		 */
		public CustomButton(int id, String label, boolean closeDialog, Runnable action) {
			this.id = id;
			this.label = label;
			this.closeDialog = closeDialog;
			this.action = action;
		}
	}

	private CustomButton[] customButtons;

	private IStatus status;

	public ExceptionDetailsErrorDialog(Shell parentShell, String dialogTitle, String message, IStatus status,
			int displayMask) {
		this(parentShell, dialogTitle, message, status, displayMask, new CustomButton[0]);
	}

	public ExceptionDetailsErrorDialog(Shell parentShell, String dialogTitle, String message, IStatus status,
			int displayMask, CustomButton[] customButtons) {
		super(parentShell, dialogTitle, message, status, displayMask);
		this.status = status;
		this.customButtons = customButtons == null ? new CustomButton[0] : customButtons;
	}

	/**
	 * Open the dialog for an error (warnings and infos too).
	 * 
	 * @return the dialog's return code
	 */
	public static int openError(Shell parent, String dialogTitle, String message, IStatus status) {
		return new ExceptionDetailsErrorDialog(parent, dialogTitle, message, status,
				IStatus.OK | IStatus.INFO | IStatus.WARNING | IStatus.ERROR).open();
	}

	protected void createButtonsForButtonBar(Composite parent) {
		for (CustomButton customButton : customButtons) {
			createButton(parent, customButton.id, customButton.label, false);
		}
		super.createButtonsForButtonBar(parent);
	}

	protected void buttonPressed(int id) {
		for (CustomButton customButton : customButtons) {
			if (customButton.id == id) {
				customButton.action.run();
				if (customButton.closeDialog) {
					setReturnCode(id);
					close();
				}
				return;
			}
		}
		super.buttonPressed(id);
	}

	/**
	 * The details list shows the stack trace of the error.
	 */
	protected List createDropDownList(Composite parent) {
		List list = super.createDropDownList(parent);
		Throwable exception = status == null ? null : status.getException();
		if (exception != null) {
			list.removeAll();
			StringWriter writer = new StringWriter();
			exception.printStackTrace(new PrintWriter(writer));
			for (String line : writer.toString().split("\\r?\\n")) { //$NON-NLS-1$
				list.add(line.replace("\t", "    ")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return list;
	}
}
