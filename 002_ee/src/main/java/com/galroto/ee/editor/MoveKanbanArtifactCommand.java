/*
 * Command for dragging a kanban artifact: it keeps the moved edit part and the editor, ignores the
 * drop position and artifact list, and always reports that it can run.
 */
package com.galroto.ee.editor;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;

public class MoveKanbanArtifactCommand extends Command {
	private EditPart movedEditPart;
	private KanbanBoardEditor editor;

	public MoveKanbanArtifactCommand(EditPart movedEditPart, EditPart moveBeforeEditPart, List artifacts,
			KanbanBoardEditor editor) {
		this.movedEditPart = movedEditPart;
		this.editor = editor;
	}

	@Override
	public boolean canExecute() {
		return true;
	}

}
