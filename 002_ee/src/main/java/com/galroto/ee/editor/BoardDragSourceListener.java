package com.galroto.ee.editor;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.dnd.AbstractTransferDragSourceListener;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;

/**
 * A drag source listener implementation.
 * 
 */
public class BoardDragSourceListener extends AbstractTransferDragSourceListener {

    private boolean dragging = false;

    /**
     * Constructs a new instance of this class given an {@link EditPartViewer}
     * which is the source for Drag and Drop operation.
     * 
     * @param viewer
     *            the viewer
     */
    public BoardDragSourceListener(EditPartViewer viewer) {
        super(viewer);
    }

    public void dragFinished(DragSourceEvent event) {
        dragging = false;
        super.dragFinished(event);
    }

    public void dragStart(DragSourceEvent event) {
        dragging = true;
        super.dragStart(event);
    }

    /**
     * Set the data to be the selected edit parts.
     */
    @SuppressWarnings("unchecked")
    public void dragSetData(DragSourceEvent event) {
        event.data = getViewer().getSelectedEditParts();
    }

    /**
     * Returns an instance of the {@link LocalSelectionTransfer}.
     * 
     * @return LocalSelectionTransfer
     * @see org.eclipse.gef.dnd.AbstractTransferDragSourceListener#getTransfer()
     */
    public Transfer getTransfer() {
        LocalSelectionTransfer t = LocalSelectionTransfer.getTransfer();
        t.setSelection(getViewer().getSelection());

        return t;
    }

    /**
     * Indicates if we are currently in a drag operation or not.
     * 
     * @return <code>true</code> if we are in a drag operation, <code>false</code> otherwise.
     */
    public boolean isDragging() {
        return dragging;
    }
}
