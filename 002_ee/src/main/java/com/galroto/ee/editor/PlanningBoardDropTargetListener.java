package com.galroto.ee.editor;

import com.galroto.ee.Messages;
import com.galroto.ee.core.model.BoardTeam;
import com.galroto.ee.core.model.BoardTeamMember;
import com.galroto.ee.dialogs.TeamMemberSelectionDialog;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.planningboard.PlanningBoardPlanningFolder;
import com.galroto.ee.planningboard.PlanningBoardTeam;
import com.galroto.ee.planningboard.PlanningBoardUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.dnd.AbstractTransferDropTargetListener;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

public class PlanningBoardDropTargetListener extends AbstractTransferDropTargetListener
{
	private PlanningBoardEditor editor;
	private String targetPlanningFolderId;
	private Exception exception;
	private EditPartViewer artifactViewer;
	
	public PlanningBoardDropTargetListener(EditPartViewer artifactViewer, EditPartViewer planningFolderViewer, PlanningBoardEditor editor)
	{
		super(planningFolderViewer);
		this.artifactViewer = artifactViewer;
		this.editor = editor;
	}
	
	public PlanningBoardDropTargetListener(EditPartViewer artifactViewer, PlanningBoardEditor editor)
	{
		super(artifactViewer);
		this.artifactViewer = artifactViewer;
		this.editor = editor;
	}

	protected void updateTargetRequest()
	{
		// nothing to do
	}

	@Override
	public Transfer getTransfer()
	{
		LocalSelectionTransfer transfer = LocalSelectionTransfer.getTransfer();
		return transfer;
	}
	
	@Override
	public boolean isEnabled(DropTargetEvent evt)
	{
		super.isEnabled(evt);
		setCurrentEvent(evt);
		
		// Ignore if the editor has been closed
		if (editor.getViewer() != null && editor.getViewer().getControl() != null && !editor.getViewer().getControl().isDisposed()) {
			EditPart editPart = getEditPartAtLocation(null);
			if (editPart instanceof PlanningFolderEditPart || editPart instanceof UserEditPart || editPart instanceof PriorityEditPart || editPart instanceof TeamEditPart) {
				return true;
			}
			else {
				return false;
			}
		}
		
		return true;
	}
	
	public void drop(DropTargetEvent evt)
	{
		// Get the transfer data
		LocalSelectionTransfer transfer = (LocalSelectionTransfer) getTransfer();
		IStructuredSelection structuredSelection = (IStructuredSelection) transfer.getSelection();
		
		// If we are dragging a planning folder then move it
		if (structuredSelection != null && structuredSelection.getFirstElement() instanceof PlanningFolderEditPart) {
			PlanningFolderEditPart planningFolderEditPart = (PlanningFolderEditPart) structuredSelection.getFirstElement();
			final PlanningBoardPlanningFolder planningFolder = (PlanningBoardPlanningFolder) planningFolderEditPart.getModel();
			if (planningFolder.getPlanningFolder() != null) {
				EditPart droppedOn = getTargetEditPart();
				if (droppedOn instanceof PlanningFolderEditPart) {
					PlanningFolderEditPart droppedOnPlanningFolderEditPart = (PlanningFolderEditPart) droppedOn;
					PlanningBoardPlanningFolder droppedOnPlanningFolder = (PlanningBoardPlanningFolder) droppedOnPlanningFolderEditPart.getModel();
					
					// Get the confirmation message
					String message;
					if (droppedOnPlanningFolder.getPlanningFolder() == null) {
						message = Messages.PlanningBoardDropTargetListener_0 + planningFolder.getPlanningFolder().getTitle() + Messages.PlanningBoardDropTargetListener_1;
						targetPlanningFolderId = editor.getProjectId();
					}
					else {
						// Ignore if the planning folder was dragged and dropped on itself
						if (planningFolder.getPlanningFolder().getId().equals(droppedOnPlanningFolder.getPlanningFolder().getId())) {
							return;
						}
						
						message = Messages.PlanningBoardDropTargetListener_0 + planningFolder.getPlanningFolder().getTitle() + Messages.PlanningBoardDropTargetListener_3 +
							droppedOnPlanningFolder.getPlanningFolder().getTitle() + "?"; //$NON-NLS-1$
						targetPlanningFolderId = droppedOnPlanningFolder.getPlanningFolder().getId();
					}

					if (MessageDialog.openQuestion(Display.getDefault().getActiveShell(), Messages.PlanningFolderSite_movePlanningFolder, message)) {
						// Move the folder on the server
						exception = null;
						BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
							public void run() {
								try {
									editor.getSoapClient().movePlanningFolder(planningFolder.getPlanningFolder().getId(), targetPlanningFolderId);
									editor.refreshPlanningFolderList();
								}
								catch (Exception e) {
									exception = e;
								}
							}
						});
						if (exception != null) {
							MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.PlanningFolderSite_movePlanningFolder, exception.getMessage());
							return;
						}
					}
				}
			}
			return;
		}
		
		// Get a list of dropped artifacts
		List<Artifact> droppedArtifacts = new ArrayList<Artifact>();
		if (artifactViewer == null || artifactViewer.getControl() == null || artifactViewer.getControl().isDisposed()) {
			// Get the currently selected artifacts
			IStructuredSelection selection = (IStructuredSelection) editor.getListViewViewer().getSelection();
			for (Iterator iter = selection.iterator(); iter.hasNext(); ) {
				Artifact artifact = (Artifact) iter.next();
				droppedArtifacts.add(artifact);	
			}
		}
		else {
			// Get a list of the selected edit parts
			List selectedEditParts = artifactViewer.getSelectedEditParts();
			for (Object draggedObject : selectedEditParts) {
				// If the drag is on an artifact
				if (draggedObject instanceof PlanningBoardArtifactEditPart) {
					PlanningBoardArtifactEditPart artifactEditPart = (PlanningBoardArtifactEditPart) draggedObject;
					Artifact artifact = (Artifact) artifactEditPart.getModel();
					
					droppedArtifacts.add(artifact);
				}
			}
		}

		// Get the target edit part
		EditPart droppedOn = getTargetEditPart();
		
		// If the drop is on a planning folder edit part
		if (droppedOn instanceof PlanningFolderEditPart) {
			String planningFolderId = null;
			PlanningFolderEditPart planningFolderEditPart = (PlanningFolderEditPart) droppedOn;
			PlanningBoardPlanningFolder planningFolder = (PlanningBoardPlanningFolder) planningFolderEditPart.getModel();
			if (planningFolder.getPlanningFolder() != null) {
				planningFolderId = planningFolder.getPlanningFolder().getId();
			}
			
			// Associate the artifacts to the planning folder 
			editor.assignToPlanningFolder(droppedArtifacts, planningFolderId, new ArrayList());
		}
		
		// If the drop is on a user edit part
		else if (droppedOn instanceof UserEditPart) {
			// Get the user
			UserEditPart userEditPart = (UserEditPart) droppedOn;
			PlanningBoardUser user = (PlanningBoardUser) userEditPart.getModel();
			
			// If the user is actually a team (indicated by the "Team:" prefix to its id)
			if (user.getId().startsWith("Team:")) { //$NON-NLS-1$
				// Find the team with that name
				BoardTeam team = null;
				String teamName = user.getId().substring(5);
				List<BoardTeam> teams = editor.getTeams();
				for (BoardTeam checkTeam : teams) {
					if (checkTeam.getName().equals(teamName)) {
						team = checkTeam;
						break;
					}
				}
				if (team != null && team.getTeamMembers().size() > 0) {
					// If there is only one team member then assign to that team member
					if (team.getTeamMembers().size() == 1) {
						BoardTeamMember teamMember = (BoardTeamMember) team.getTeamMembers().get(0);
						user = new PlanningBoardUser(teamMember.getUserId(), teamMember.getName(), null);
					}
					
					// Otherwise prompt for which team member to pick
					else {
						TeamMemberSelectionDialog dialog = new TeamMemberSelectionDialog(Display.getDefault().getActiveShell(), team);
						if (dialog.open() == Window.CANCEL) {
							user = null;
						}
						else {
							BoardTeamMember teamMember = dialog.getSelectedTeamMember();
							user = new PlanningBoardUser(teamMember.getUserId(), teamMember.getName(), null);
						}
					}
				}
			}
			
			// Assign to the team member
			if (user != null) {
				editor.assignToUser(droppedArtifacts, user);
			}
		}
		
		// If the drop is on a priority edit part
		else if (droppedOn instanceof PriorityEditPart) {
			PriorityEditPart priorityEditPart = (PriorityEditPart) droppedOn;
			Integer priority = (Integer) priorityEditPart.getModel();

			editor.assignToPriority(droppedArtifacts, priority);
		}
		
		// If the drop is on a team edit part
		else if (droppedOn instanceof TeamEditPart) {
			TeamEditPart teamEditPart = (TeamEditPart) droppedOn;
			PlanningBoardTeam team = (PlanningBoardTeam) teamEditPart.getModel();

			editor.assignToTeam(droppedArtifacts, team);
		}
	}
	
	protected EditPart getTargetEditPart()
	{
		return getEditPartAtLocation(null);
	}
	
	
	/**
	 * Return the EditPart at the given mouse location.
	 * @param location the given location (typically a mouse location)
	 * @return the deepest EditPart containing the location
	 * @see org.eclipse.gef.EditPartViewer#findObjectAt
	 */
	private EditPart getEditPartAtLocation(Point location) {
		if (location == null){
			location = getDropLocation();
		}
		Collection exclusionSet = getExclusionSet();
		EditPart ep = getViewer().findObjectAtExcluding(location,
				exclusionSet,
				new EditPartViewer.Conditional() {
			public boolean evaluate(EditPart editpart) {
				// Ignore edit parts that are not droppable
				boolean eval = (editpart.getTargetEditPart(getTargetRequest()) != null);
				return eval;
			}
		});
		if (ep != null)
			ep = ep.getTargetEditPart(getTargetRequest());
		return ep;
	}

}
