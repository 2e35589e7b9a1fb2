package com.galroto.ee.editor;

import com.galroto.ee.Messages;
import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.model.PlanningFolder;
import com.galroto.ee.planningboard.PlanningBoardColumn;
import com.galroto.ee.planningboard.PlanningBoardRankChange;
import com.galroto.ee.webclient.SoapClient;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * Moves an artifact on the planning board's columns view, changing its planning folder
 * and/or its rank.
 */
public class ColumnsViewMoveArtifactCommand extends Command {

	private int 	sourceColumn;
	private int		targetColumn;
	private String 	lastArtifactId;
	private PlanningBoardEditor editor;
	private Artifact movedArtifact;
	private Artifact moveBeforeArtifact;
	
	private String moveAfterArtifactId;
	private Exception rankError;
	
	/**
	 * Id of the last selected artifact. The board is refreshed once this artifact has been moved.
	 */
	private static String refreshAfterArtifactId;
	
	public ColumnsViewMoveArtifactCommand(EditPart movedEditPart, EditPart moveBeforeEditPart, int targetColumn,  String lastArtifactId, String moveAfterArtifactId, PlanningBoardEditor editor) {
		
		this.targetColumn = targetColumn;
		this.lastArtifactId = lastArtifactId;
		this.moveAfterArtifactId = moveAfterArtifactId;
		this.editor = editor;
		
		PlanningBoardArtifactEditPart moved = (PlanningBoardArtifactEditPart) movedEditPart;
		movedArtifact = (Artifact) moved.getModel();
		PlanningBoardColumnEditPart columnEditPart = (PlanningBoardColumnEditPart) moved.getParent();
		sourceColumn = ((PlanningBoardColumn)columnEditPart.getModel()).getColumn();
		
		if (moveBeforeEditPart instanceof PlanningBoardArtifactEditPart) {
			moveBeforeArtifact = (Artifact) moveBeforeEditPart.getModel();
		}
		
	}
	
	private  static List<Artifact> movedArtifacts;
	
	@Override
	public void execute() {
		List selectedEditParts = editor.getColumnsViewer().getSelectedEditParts();
		
		if (selectedEditParts.size() > 0) {
			// Capture the currently selected artifacts.
			movedArtifacts = new ArrayList<Artifact>();
			
			EditPart lastEditPart = (EditPart) selectedEditParts.get(selectedEditParts.size() - 1);
			refreshAfterArtifactId = ((Artifact) lastEditPart.getModel()).getId();

			for (Object editPart : selectedEditParts) {
				if (editPart instanceof PlanningBoardArtifactEditPart) {
					PlanningBoardArtifactEditPart artifactEditPart = (PlanningBoardArtifactEditPart) editPart;
					Artifact artifact = (Artifact) artifactEditPart.getModel();
					movedArtifacts.add(artifact);
				}
				
			}

		}
			
		if (selectedEditParts.size() <= 0 && movedArtifacts.size() > 1) {
			// Nothing is selected any more, so the moved artifact is ranked after the artifact
			// that precedes it in the previously captured list.
			
			Artifact previousArtifact = null;
			
			for (Artifact artifact : movedArtifacts) {
				if (artifact.getId().equals(movedArtifact.getId())) {
					if (previousArtifact != null) {
						moveAfterArtifactId = previousArtifact.getId();
					}
					break;
				}
				previousArtifact = artifact;
			}

		}
			
		IRunnableWithProgress updateJob = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				if (sourceColumn == targetColumn) {
					monitor.beginTask("Updating artifact ranking", -1);
				} else {
					monitor.beginTask("Updating artifact planning folder", -1);
				}
				update(monitor);
			}
		};
		try {
			IProgressService service = PlatformUI.getWorkbench().getProgressService();
			service.run(false, false, updateJob);
		}
		catch (Exception e) { 

		}		
	}
	

	public boolean canExecute() {
		if (targetColumn == sourceColumn) {
			
			if (movedArtifact.getId().startsWith("new")) {
				//  drag added artifact that is yet to be saved to a server
				return false;
			}
			
			// Within the same column a rank change is required
	    	if (getRankChange() == null) {
	    		return false;
	    	}
	    	
			if (movedArtifact.getId().equals(moveAfterArtifactId)) {
				// Cannot drag an artifact onto itself
				return false;
			}
			
			// The dragged artifact and the moved before artifact should not be the same
	    	if (moveBeforeArtifact != null && movedArtifact.getId().equals(moveBeforeArtifact.getId())) {
	    		return false;
	    	}
			
			return true;
		}
		
		return true;
	}

	public PlanningBoardRankChange getRankChange() {
		if (movedArtifact.getId().startsWith("new")) {
			//  drag added artifact that is yet to be saved to a server
			return null;
		}
		
    	PlanningBoardRankChange rankChange = null;
    	if (moveBeforeArtifact != null && isValidDropTargetArtifact(moveBeforeArtifact)) {
    		// 0: rank before the target artifact
    		rankChange = new PlanningBoardRankChange(movedArtifact.getId(), moveBeforeArtifact.getId(), 0);
    	}
    	if (moveBeforeArtifact == null && lastArtifactId != null) {
    		// 1: rank after the target artifact
    		rankChange = new PlanningBoardRankChange(movedArtifact.getId(), lastArtifactId, 1);
    	}
    	
		return rankChange;
	}

    private boolean isValidDropTargetArtifact(Artifact artifact) {
    	
    	// Check to see if the dropped artifact or target artifact is a child of one that is on the board.  If so,
    	// don't allow the drop.
    	
    	String droppedParentId = movedArtifact.getParentId();
    	if (droppedParentId == null && artifact.getParentId() == null) {
    		return true;
    	} 
    	if (droppedParentId != null && editor.isArtifactOnBoard(droppedParentId, targetColumn) && artifact.getParentId() == null) {
    		return false;
    	} 
    	if (droppedParentId == null && artifact.getParentId() != null && editor.isArtifactOnBoard(artifact.getParentId(), targetColumn)) {
    		return false;
    	} 
    	if (droppedParentId != null && !droppedParentId.equals(artifact.getParentId()) &&
    			(editor.isArtifactOnBoard(droppedParentId, targetColumn) || editor.isArtifactOnBoard(artifact.getParentId(), targetColumn))) {
    		return false;
    	} 
    	return true;
    }

	private String getPlanningFolderId(int column) {
		String planningFolderId = null; 

		switch (column) {
		case (1):
			planningFolderId = editor.getColumn1PlanningFolderId();
			break;
		case (2):
			planningFolderId = editor.getColumn2PlanningFolderId();
			break;
		case (3):
			planningFolderId = editor.getColumn3PlanningFolderId();
			break;
		}
		return planningFolderId;
	}

	private void update(IProgressMonitor monitor) {

 		rankError = null;
		if (editor.isDirty()) {
			String[] buttons = new String[] { Messages.PlanningFolderEditor_no, "Cancel DnD", Messages.PlanningFolderEditor_yes }; //$NON-NLS-1$
			MessageDialog dialog = new MessageDialog(Display.getDefault().getActiveShell(),
					Messages.PlanningFolderDetailsPage_1, null,
					"Do you wish to save your artifact changes?\n\n" + //$NON-NLS-1$
					"Changing artifact planning folder and/or rank will clear any unsaved changes.", //$NON-NLS-1$
					MessageDialog.QUESTION, 
					buttons, 2);
			int result = dialog.open();
			switch(result) {
				case 0:
					editor.clearPendingUpdates();
					break;
				case 1:
					return;
				case 2:
					editor.doSave(new NullProgressMonitor());
					break;
				default:
					return;
			}
		}
		boolean planningFolderMoveError = false;
		
		PlanningBoardRankChange rankChange = getRankChange();
		
	    String targetPlanningFolderId = getPlanningFolderId(targetColumn);
		
		/*
		 * The planning folder is only changed when both columns have a planning folder and they differ.
		 */
		if (targetColumn != sourceColumn) {
			String sourcePlanningFolderId = getPlanningFolderId(sourceColumn);

			if (sourcePlanningFolderId != null && targetPlanningFolderId != null && !targetPlanningFolderId.equals(sourcePlanningFolderId)) {
				PlanningFolderSite targetPlanningFolderSite = (PlanningFolderSite) editor.getPlanningFolderMap().get(targetPlanningFolderId);
				PlanningFolder targetPlanningFolder = targetPlanningFolderSite.getPlanningFolder();
				monitor.subTask("Moving " + movedArtifact.getId() + " to planning folder " + targetPlanningFolder.getTitle() + "..."); 
				List<Artifact> artifacts = new ArrayList<Artifact>();
				artifacts.add(movedArtifact);
				
				// A false result means the move failed, so the rank is not set afterwards.
				planningFolderMoveError = !editor.assignToPlanningFolder(artifacts, targetPlanningFolderId, new ArrayList<>(), false, monitor);
			}
			
		}
		
 		/*
 		 * The rank is only set when the planning folder move, if any, succeeded.
 		 */
		if (!planningFolderMoveError && rankChange != null) {
			
			SoapClient connector = editor.getSoapClient();

			try {
				monitor.subTask("Setting " + movedArtifact.getId() + " rank..."); 
				if (rankChange.getMoveType() == 1) {
					String target;
					if (moveAfterArtifactId == null) {
						target = rankChange.getTargetArtifactId();
					} else {
						target = moveAfterArtifactId;
						// We also need to update the change object as it is used to update the model.
						rankChange.setTargetArtifactId(moveAfterArtifactId);
					}
					connector.setArtifactRank(targetPlanningFolderId, movedArtifact.getId(), target, null);
				} else {
					connector.setArtifactRank(targetPlanningFolderId, movedArtifact.getId(), moveAfterArtifactId, moveBeforeArtifact.getId());
				}
				editor.addRankChange(rankChange);
			} catch (Exception e) {
				rankError = e;
			}

		}
		
		if (targetColumn != sourceColumn && movedArtifact.getId().equals(refreshAfterArtifactId)) {
			/*
			 * Only refresh the columns affected by the move, once the last selected artifact has been moved.
			 */
			boolean refreshColumn1 = (sourceColumn == 1) || (targetColumn == 1);
			boolean refreshColumn2 = (sourceColumn == 2) || (targetColumn == 2);
			boolean refreshColumn3 = (sourceColumn == 3) || (targetColumn == 3);

			editor.refreshArtifacts(refreshColumn1, refreshColumn2, refreshColumn3, false, monitor);
		}
		
		if (rankError != null) {
			MessageDialog.openError(
				Display.getDefault().getActiveShell(), "Set Rank",
				rankError.getMessage());
		}
		
		if (movedArtifact.getId().equals(refreshAfterArtifactId)) {
			editor.showPlanningBoard();
		}
		
	}

}
