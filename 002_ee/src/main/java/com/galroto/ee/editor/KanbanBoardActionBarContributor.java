/*
 * Adds refresh, add-artifact and find-artifact buttons, framed by separators, to the kanban board
 * editor's toolbar. setActiveEditor stores the active part cast to KanbanBoardEditor, and every
 * action reads that field when it runs, so the actions depend on an editor having been set first.
 * No global action handlers are declared, and no actions are built in buildActions.
 */
package com.galroto.ee.editor;

import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.taskboard.TaskBoardFindArtifactDialog;

import org.eclipse.gef.ui.actions.ActionBarContributor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;

public class KanbanBoardActionBarContributor extends ActionBarContributor {
    private KanbanBoardEditor editor;

    @Override
    public void setActiveEditor(IEditorPart part) {
        super.setActiveEditor(part);
        this.editor = (KanbanBoardEditor) part;
    }

    @Override
    public void contributeToToolBar(IToolBarManager toolBarManager) {
        super.contributeToToolBar(toolBarManager);
        toolBarManager.add(new Separator());
        toolBarManager.add(new RefreshAction());
        toolBarManager.add(new Separator());
        toolBarManager.add(new AddArtifactAction());
        toolBarManager.add(new FindArtifactAction());
        toolBarManager.add(new Separator());
    }

    /**
     * Empty because the toolbar actions are created directly in contributeToToolBar instead of
     * being registered here.
     */
    @Override
    protected void buildActions() {
    }

    /**
     * No global action keys are declared for the Kanban Board Editor.
     */
    @Override
    protected void declareGlobalActionKeys() {
    }

    public class FindArtifactAction extends Action {
        public FindArtifactAction() {
            super();
            setText(Messages.TaskBoardActionBarContributor_7);
            setImageDescriptor(Activator.getDefault().getImageDescriptor(
                    "obj16/srch.gif")); //$NON-NLS-1$
        }

        @SuppressWarnings("unchecked")
        @Override
        public void run() {
            // Find asks for an artifact ID, maps it to an artifact through the editor, then looks
            // up that artifact's edit part in the viewer's registry, which is keyed by model
            // object.
            TaskBoardFindArtifactDialog dialog = new TaskBoardFindArtifactDialog(
                    Display.getDefault().getActiveShell());
            if (dialog.open() == Window.OK) {
                KanbanArtifactEditPart artifactEditPart = null;
                String artifactId = dialog.getArtifact();
                Artifact artifact = editor.getArtifact(artifactId);
                if (artifact != null) {
                    artifactEditPart = (KanbanArtifactEditPart) editor
                            .getViewer().getEditPartRegistry().get(artifact);
                }
                // An unknown ID and an artifact with no registered edit part both end in the same
                // error message, built around the entered ID.
                if (artifactEditPart == null) {
                    MessageDialog.openError(Display.getDefault()
                            .getActiveShell(),
                            Messages.TaskBoardActionBarContributor_8, Messages.TaskBoardActionBarContributor_9
                                    + artifactId
                                    + Messages.TaskBoardActionBarContributor_10);
                    return;
                }
                // reveal scrolls the card into view before select makes it the viewer's selection.
                editor.getViewer().reveal(artifactEditPart);
                editor.getViewer().select(artifactEditPart);
            }
        }
    }

    public class RefreshAction extends Action {
        public RefreshAction() {
            super();
            setText(Messages.TaskBoardActionBarContributor_3);
            setImageDescriptor(Activator.getDefault().getImageDescriptor(
                    "refresh.gif")); //$NON-NLS-1$

        }

        @Override
        public void run() {
            editor.refresh();
        }

        @Override
        public String getToolTipText() {
            // The tooltip comes from its own message instead of from the action text.
            return Messages.TaskBoardActionBarContributor_13;
        }
    }

    public class AddArtifactAction extends Action {
        public AddArtifactAction() {
            super();
            setText("Add artifact"); //$NON-NLS-1$
            setToolTipText("Add artifact."); //$NON-NLS-1$
            setImageDescriptor(Activator.getDefault().getImageDescriptor(
                    "task-new.gif"));
        }

        @Override
        public void run() {
            // Creates a fresh new-task action on each click and runs it at once, passing null for
            // both remaining arguments.
            KanbanBoardNewTaskAction newTaskAction = new KanbanBoardNewTaskAction(
                    editor, null, null);
            newTaskAction.run();
        }
    }
}
