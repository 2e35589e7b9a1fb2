/*
 * Copies a log message for the first selected artifact to the system clipboard. run takes the
 * artifact and climbs its parent chain, starting with the artifact itself. It asks each site that
 * can provide log messages, and the first non-null message is copied as plain text.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.IArtifactLogMessageProvider;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.ArtifactSite;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * The action which puts the log message into clipboard
 */
public class CreateLogMessageAction extends ActionDelegate {
  private IStructuredSelection fSelection;

  public void run(IAction action) {
    // Only the first element counts, and any other selected items are ignored.
    Object selectedItem = fSelection.getFirstElement();
    if (selectedItem instanceof ArtifactSite) {
      ArtifactSite artifactSite = (ArtifactSite)selectedItem;
      IGalroToSite site = artifactSite;
      while (site != null) {
        if (site instanceof IArtifactLogMessageProvider) {
          String logMessage = ((IArtifactLogMessageProvider)site).getArtifactLogMessage("teamforge", artifactSite.getArtifactId(), artifactSite.getArtifact().getTitle());
          if (logMessage != null) {
            TextTransfer plainTextTransfer = TextTransfer.getInstance();
            // The clipboard holds native resources, so it is disposed right after the text is set.
            Clipboard clipboard = new Clipboard(Display.getDefault());
            clipboard.setContents(new String[] { logMessage }, new Transfer[] { plainTextTransfer });
            clipboard.dispose();
            // Returning here stops the climb. If every provider returns null, or none exists, the
            // loop ends when getParent yields null and nothing is copied.
            return;
          }
        }
          site = site.getParent();
      }
    }
  }

  public void selectionChanged(IAction action, ISelection sel) {
    if (sel instanceof IStructuredSelection)
      fSelection = (IStructuredSelection)sel;
  }
}
