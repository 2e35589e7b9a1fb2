/*
 * Opens the first selected artifact or association through that site's own double-click handling.
 * Whenever the selection changes, the action's enabled state is recomputed over the whole
 * selection.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.ArtifactSite;
import com.galroto.ee.AssociationSite;

import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Opens the selected artifact or association
 * (association only if its type is 0 or 1).
 */
public class OpenTaskEditorAction extends Action implements IObjectActionDelegate, IActionDelegate {

    /**
     * Starts as EMPTY, so run does nothing before the first selection arrives.
     */
    StructuredSelection currentSelection = StructuredSelection.EMPTY;

    public OpenTaskEditorAction() {
    }

    /**
     * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction,
     *      org.eclipse.ui.IWorkbenchPart)
     */
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
        boolean enabled = action.isEnabled();
    }

    /**
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(IAction action) {
        if (!currentSelection.isEmpty()) {
            // Only the first element is opened, although enablement was checked over every
            // selected item.
            Object site = currentSelection.getFirstElement();
            if (site instanceof ArtifactSite || site instanceof AssociationSite) {
                IGalroToSite taskSite = (IGalroToSite) site;
                // Passing null reuses the site's double-click behaviour as the open step.
                taskSite.doubleClick(null);
            }
        }
    }

    /**
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
     *      org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection) {
        currentSelection = (selection instanceof StructuredSelection) ? (StructuredSelection) selection
                : StructuredSelection.EMPTY;

        if (currentSelection != null) {
            // Starts enabled, so an empty selection, or one with no associations, leaves the
            // action enabled; only an association of another type can turn it off.
            boolean enabled = true;
            for (Iterator iter = currentSelection.iterator(); iter.hasNext();) {
                Object selectedItem = iter.next();
                // Example: an artifact plus an association of type 2 disables the action when the
                // loop reaches the association, and the break stops checking the remaining items.
                if (selectedItem instanceof AssociationSite) {
                    AssociationSite as = ((AssociationSite) selectedItem);
                    if (!(as.getAssociation().getAssociationType() == 0 || as
                            .getAssociation().getAssociationType() == 1)) {
                        enabled = false;
                        break;
                    }
                }
            }
            action.setEnabled(enabled);
        }
    }

}
