package com.galroto.desktop;

import com.galroto.desktop.dialogs.ExceptionDetailsErrorDialog;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * A child site standing for an error met while fetching the children of its
 * parent. Double-clicking it shows the details of the error.
 */
public class ExceptionSite extends GalroToSite {

	private Throwable exception;

	public ExceptionSite(Throwable exception) {
		this.exception = exception;
		String message = exception.getLocalizedMessage();
		setText(message == null || message.trim().length() == 0 ? exception.getClass().getName() : message);
	}

	public Throwable getException() {
		return exception;
	}

	public Image getImage() {
		Image image = super.getImage();
		if (image == null && PlatformUI.isWorkbenchRunning()) {
			image = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
		}
		return image;
	}

	public void doubleClick(StructuredViewer viewer) {
		ExceptionDetailsErrorDialog.openError(Display.getDefault().getActiveShell(), Messages.ExceptionSite_errorDetails,
				null, new Status(IStatus.ERROR, Activator.PLUGIN_ID, getText(), exception));
	}

	/**
	 * Errors are listed after the other children.
	 */
	public int compareTo(Object compareToObject) {
		if (compareToObject instanceof ExceptionSite) {
			return super.compareTo(compareToObject);
		}
		return 1;
	}
}
