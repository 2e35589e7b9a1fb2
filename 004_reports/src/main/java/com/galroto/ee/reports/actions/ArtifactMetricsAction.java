/*
 * Opens a metrics dialog for the artifacts, title and connection held in the inherited action
 * state, or shows an information message when there are no artifacts.
 */
package com.galroto.ee.reports.actions;

import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.actions.ArtifactReportAction;
import com.galroto.ee.reports.charts.ArtifactMetricsDialog;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;

public class ArtifactMetricsAction extends ArtifactReportAction {

	public ArtifactMetricsAction() {
	}

	public ImageDescriptor getImageDescriptor() {
		// The icon is looked up by file name through the plugin activator.
		return Activator.getDefault().getImageDescriptor("barcharticon.gif");
	}

	public String getText() {
		return Messages.ArtifactMetricsAction_0;
	}

	public void run() {
		// With an empty artifact list the dialog is never opened.
		if (getArtifacts().length == 0) {
			MessageDialog.openInformation(Display.getDefault().getActiveShell(), Messages.ArtifactMetricsAction_0,
					Messages.ArtifactMetricsAction_noMatchingArtifacts);
			return;
		}
		// The dialog is parented to the currently active shell.
		ArtifactMetricsDialog dlg = new ArtifactMetricsDialog(Display.getDefault().getActiveShell(), getTitle(), getArtifacts(), getConnection());
		dlg.open();
		
	}

}
