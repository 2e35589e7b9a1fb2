package com.galroto.desktop.dialogs;

import com.galroto.desktop.Activator;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Shell;

/**
 * Base of the dialogs: resizable, with a help tray, and opening with the size
 * and place it had when last closed (kept per dialog class).
 */
public class GalroToTrayDialog extends TrayDialog {

	public GalroToTrayDialog(Shell shell) {
		super(shell);
	}

	public GalroToTrayDialog(IShellProvider parentShell) {
		super(parentShell);
	}

	protected boolean isResizable() {
		return true;
	}

	protected IDialogSettings getDialogBoundsSettings() {
		Activator plugin = Activator.getDefault();
		if (plugin == null) {
			return null;
		}
		IDialogSettings settings = plugin.getDialogSettings();
		String sectionName = getClass().getName();
		IDialogSettings section = settings.getSection(sectionName);
		return section == null ? settings.addNewSection(sectionName) : section;
	}
}
