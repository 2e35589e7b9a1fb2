/*
 * Lets files dragged onto a task board viewer be attached to the artifact under the cursor. During
 * the drag the operation is forced to copy, and a CreateRequest carrying the drop location is used
 * to find the target edit part. On drop the first file name goes to an AddAttachmentDialog for an
 * ArtifactSite parented to the editor's planning folder site. A new artifact gets an information
 * message instead. Superclass drop handling runs afterwards in every case.
 */
package com.galroto.ee.editor;

import com.galroto.ee.ArtifactSite;
import com.galroto.ee.Messages;
import com.galroto.ee.dialogs.AddAttachmentDialog;
import com.galroto.ee.model.Artifact;

import java.util.Collection;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.dnd.AbstractTransferDropTargetListener;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.widgets.Display;

/**
 * A drop target listener that handles the drag/drop of files.
 */
public class FileTransferDropTargetListener extends
        AbstractTransferDropTargetListener {

    /**
     * Supplies the planning folder site that becomes the parent of the artifact site built on
     * drop.
     */
    private TaskBoardEditor editor;

    public FileTransferDropTargetListener(EditPartViewer viewer,
            TaskBoardEditor editor) {
        super(viewer, FileTransfer.getInstance());
        this.editor = editor;
    }

    /**
     * Refreshed with the current drop location so the target lookup follows the cursor.
     */
    protected void updateTargetRequest() {
        CreateRequest request = (CreateRequest) getTargetRequest();
        request.setLocation(getDropLocation());
    }

    protected Request createTargetRequest() {
        CreateRequest createRequest = new CreateRequest();
        return createRequest;
    }

    protected void handleDragOver() {
        // Forcing DROP_COPY tells the drag source the files are copied, not moved.
        getCurrentEvent().detail = DND.DROP_COPY;
        super.handleDragOver();
    }

    protected void handleDrop() {
        // FileTransfer delivers an array of paths. Other data, or an empty array, goes straight to
        // the superclass.
        if (getCurrentEvent().data instanceof String[]) {
            String[] data = (String[]) getCurrentEvent().data;
            if (data.length > 0) {
    			// When several files are dropped, only the first is offered for attachment.
    			String fileName = data[0];
    			EditPart droppedOn = getTargetEditPart();
    			if (droppedOn instanceof ArtifactEditPart) {
        			ArtifactEditPart artifactEditPart = (ArtifactEditPart) droppedOn;
        			Artifact artifact = (Artifact) artifactEditPart.getModel();
        			// A new artifact gets an information message rather than the attachment
        			// dialog.
        			if (artifact.isNew()) {
                        MessageDialog
                        .openInformation(
                                Display.getDefault()
                                        .getActiveShell(),
                                        Messages.FileTransferDropTargetListener_0,
                                        Messages.FileTransferDropTargetListener_1);
        			} else {
	        			ArtifactSite artifactSite = new ArtifactSite(artifact);
	        			artifactSite.setParent(editor.getPlanningFolderSite().getSourceForgeSite());
	        			AddAttachmentDialog dialog = new AddAttachmentDialog(Display
	        					.getDefault().getActiveShell(), artifactSite,
	        					fileName);
	        			dialog.open();
        			}
        		}
            }
        }
        super.handleDrop();
    }
 
    
    /**
     * Replaces the default lookup with droppedOn, so the target comes from the drop point and the
     * create request.
     */
    protected EditPart getTargetEditPart() {
        return droppedOn();
    }

    private EditPart droppedOn() {
        Point taskBoardLocation = getDropLocation();
        // exclude anything being dragged
        Collection exclusionSet = getExclusionSet();
        // Finds the part at the drop point, skipping excluded parts, whose getTargetEditPart
        // answers the create request with a non-null part.
        EditPart ep = getViewer().findObjectAtExcluding(taskBoardLocation,
                exclusionSet, new EditPartViewer.Conditional() {
                    public boolean evaluate(EditPart editpart) {
                        boolean evaluate = editpart
                                .getTargetEditPart(getTargetRequest()) != null;
                        return evaluate;
                    }
                });
        // find the part that is targeted on this coordinate
        if (ep != null) {
            // The hit part may hand the request to another part, so the actual target is asked for
            // again. The result is null when nothing under the point accepts.
            ep = ep.getTargetEditPart(getTargetRequest());
        }
        return ep;
    }

}
