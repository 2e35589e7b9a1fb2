package com.galroto.ee.editor;

import com.galroto.desktop.Activator;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.planningboard.PlanningBoard;
import com.galroto.ee.planningboard.PlanningBoardContext;
import com.galroto.ee.planningboard.PlanningBoardRankChange;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

public class PlanningBoardEditPart extends AbstractGraphicalEditPart 
{
	private PlanningBoardEditor editor;
	private FlowLayout layout;
	
	public PlanningBoardEditPart(PlanningBoardEditor editor)
	{
		this.editor = editor;
	}
	
	@Override
	protected IFigure createFigure()
	{
		Figure f = new Figure();
		f.setOpaque(true);
		layout = new FlowLayout();
		f.setLayoutManager(layout);
		f.setBorder(new MarginBorder(5));
		return f;
	}
	
	public FlowLayout getLayout() {
		return layout;
	}

	@Override
	protected void createEditPolicies()
	{
		// Disable the default selection policy
		installEditPolicy("Selection Feedback", null); //$NON-NLS-1$
		
		// Disable the adding of connectors
		installEditPolicy("NodeEditPolicy", null); //$NON-NLS-1$
		installEditPolicy("GraphicalNodeEditPolicy", null); //$NON-NLS-1$
		
		// Handle the layout of the cards on the board
		installEditPolicy("LayoutEditPolicy", new PlanningBoardFlowEditPolicy(editor)); //$NON-NLS-1$
	}
	
	@Override
	public EditPart getTargetEditPart(Request request)
	{
		// The board itself is always the target
		return this;
	}

	@Override
	protected List<Object> getModelChildren()
	{
		List<Object> modelChildren = new ArrayList<Object>();
		
		// Get the model
		PlanningBoard planningBoard = (PlanningBoard) getModel();
		PlanningBoardContext context = editor.getContext();
		
		// Get the board artifacts
		List<Artifact> artifacts = planningBoard.getPlanningBoardArtifacts();
		
		// Sort the artifacts
		Collections.sort(artifacts, context.getComparator(editor));
		
		// If we are sorting by rank then we need to apply any changes that have been done to the board for move operations.
		if (context.getSortField().equals("rank")) { //$NON-NLS-1$
			List<PlanningBoardRankChange> rankChanges = editor.getRankChanges();
			for (PlanningBoardRankChange rankChange : rankChanges) {
				artifacts = getRerankedArtifacts(artifacts, rankChange);
			}
			
			// Reset the local ranks
			if (rankChanges.size() > 0) {
				long rank = 0;
				for (Artifact artifact : artifacts) {
					artifact.setRank(rank++);
				}
			}
		}
		
		// If hierarchical grouping then sort the artifacts after the main sort
		if (context.isGroupHierarchically()) {
			List<Artifact> hierarchicalList = new ArrayList<Artifact>();
			for (Artifact artifact : artifacts) {
				// Only add the artifact if it has no parent on the board so that we don't add duplicates
				if (!isParentOnBoard(artifact, artifacts)) {
					hierarchicalList.add(artifact);
					
					// Add the children recursively so that we ensure we can keep drilling down
					addChildArtifacts(artifact, artifacts, hierarchicalList);
				}
			}
			
			artifacts = hierarchicalList;
		}
		
		for (Artifact artifact : artifacts) {
			try {
				if (context == null || context.includeArtifact(editor, artifact)) {
					if (editor.getPlanningBoardConfiguration().includeArtifact(editor, artifact)) {
						modelChildren.add(artifact);
					}
				}
			}
			catch (RemoteException e) {
				Activator.handleError(e);
			}
		}
		
		return modelChildren;
	}
	
	
	private List<Artifact> getRerankedArtifacts(List<Artifact> artifacts, PlanningBoardRankChange rankChange) {
		// If the rank change is on an artifact on this board then make sure the moved artifact is in our current list
		Artifact movedArtifact = editor.getArtifact(rankChange.getMovedArtifactId());
		int index = -1;
		if (movedArtifact != null) {
			index = artifacts.indexOf(movedArtifact);
		}
		if (index == -1) {
			return artifacts;
		}
		
		// Grab the moved artifact object stored in our current view
		movedArtifact = artifacts.get(artifacts.indexOf(movedArtifact));
		
		// Create a new list that applies the rerank
		List<Artifact> rerankedArtifacts = new ArrayList<Artifact>();
		boolean targetArtifactInList = false;
		for (Artifact artifact : artifacts) {
			// Ignore the moved artifact
			if (!artifact.getId().equals(rankChange.getMovedArtifactId())) {
				// If the target artifact is in the list
				if (artifact.getId().equals(rankChange.getTargetArtifactId())) {
					targetArtifactInList = true;
					
					// Move type 0: insert before the target artifact
					if (rankChange.getMoveType() == 0) {
						rerankedArtifacts.add(movedArtifact);
					}
				}
				
				rerankedArtifacts.add(artifact);
				
				// Move type 1: insert after the target artifact
				if (artifact.getId().equals(rankChange.getTargetArtifactId())) {
					if (rankChange.getMoveType() == 1) {
						rerankedArtifacts.add(movedArtifact);
					}
				}
			}
		}
		
		// If the list doesn't contain the new target artifact then put back to the old list
		if (!targetArtifactInList) {
			return artifacts;
		}
		
		return rerankedArtifacts;
	}
	
	private void addChildArtifacts(Artifact artifact, List<Artifact> artifacts, List<Artifact> hierarchicalList) {
		for (Artifact checkArtifact : artifacts) {
			if (checkArtifact.getParentId() != null && checkArtifact.getParentId().equals(artifact.getId())) {
				hierarchicalList.add(checkArtifact);
				addChildArtifacts(checkArtifact, artifacts, hierarchicalList);
			}
		}
	}
	
	private boolean isParentOnBoard(Artifact artifact, List<Artifact> artifacts)
	{
		if (artifact.getParentId() != null) {
			for (Artifact checkArtifact : artifacts) {
				if (checkArtifact.getId().equals(artifact.getParentId())) {
					return true;
				}
			}
		}
		return false;
	}
}
