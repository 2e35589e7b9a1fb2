package com.galroto.ee.editor;

import com.galroto.desktop.Activator;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.planningboard.PlanningBoardColumn;
import com.galroto.ee.planningboard.PlanningBoardContext;
import com.galroto.ee.planningboard.PlanningBoardRankChange;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RangeModel;
import org.eclipse.draw2d.ScrollPane;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.MouseWheelHelper;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;

/**
 * A planning board column editpart.
 *
 */
public class PlanningBoardColumnEditPart extends AbstractGraphicalEditPart implements MouseWheelHelper {

	private PlanningBoardEditor editor;

	private FlowLayout layout;

	private ScrollPane scrollPane;

	private static final int LINE_HEIGHT = 12;

	private static final int CHILD_ARTIFACT_INDENT = 10;

	public PlanningBoardColumnEditPart(PlanningBoardEditor editor) {
		super();
		this.editor = editor;
	}

	protected IFigure createFigure() {
		scrollPane = new ScrollPane();
		scrollPane.setOpaque(true);
		GridData data = new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL);
		data.widthHint = 360;
		data.heightHint = 1;
		((PlanningBoardColumnsEditPart)getParent()).getLayout().setConstraint(scrollPane, data);
		Figure f = new Figure();
		f.setOpaque(true);
		layout = new FlowLayout() {
			protected void setBoundsOfChild(IFigure parent, IFigure child, Rectangle bounds) {
				super.setBoundsOfChild(parent, child, PlanningBoardColumnEditPart.this.getBounds(child, bounds));
			}
		};
		layout.setHorizontal(false);
		f.setLayoutManager(layout);
		scrollPane.setContents(f);
		return scrollPane;
	}

	public int getScrollValue() {
		return scrollPane.getVerticalScrollBar().getValue();
	}

	public void scrollTo(int value) {
		scrollPane.scrollVerticalTo(value);
	}

	public ScrollPane getScrollPane() {
		return scrollPane;
	}

	private Rectangle getBounds(IFigure child, Rectangle bounds) {
		PlanningBoardArtifactFigure artifactFigure = (PlanningBoardArtifactFigure)child;
		int indent = 0;
		Artifact artifact = artifactFigure.getArtifact();
		String parent = artifact.getParentId();
		while (parent != null) {
			Artifact parentArtifact = editor.getArtifact(parent);
			if (parentArtifact == null) {
				break;
			}
			if (parentArtifact.getPlanningFolderId() != null && parentArtifact.getPlanningFolderId().equals(artifact.getPlanningFolderId())) {
				indent += CHILD_ARTIFACT_INDENT;
			}
			parent = parentArtifact.getParentId();
		}
		if (indent > 0) {
			return new Rectangle(indent, bounds.y, bounds.width, bounds.height);
		}
		return bounds;
	}

	public IFigure getContentPane() {
		return ((ScrollPane)getFigure()).getContents();
	}

	public FlowLayout getLayout() {
		return layout;
	}

	protected void createEditPolicies() {
		installEditPolicy( "Selection Feedback", null );
		installEditPolicy( "NodeEditPolicy", null );
		installEditPolicy( "GraphicalNodeEditPolicy", null );
		installEditPolicy( EditPolicy.LAYOUT_ROLE, new PlanningBoardColumnEditPolicy(editor) );
	}

	public EditPart getTargetEditPart(Request request) {
		return this;
	}

	protected List<Object> getModelChildren() {
		List<Object> modelChildren = new ArrayList<Object>();
		PlanningBoardColumn planningBoardColumn = (PlanningBoardColumn)getModel();
		PlanningBoardContext context = editor.getContext();
		List<Artifact> artifacts = planningBoardColumn.getPlanningBoardArtifacts();
		Collections.sort(artifacts, new Comparator<Artifact>() {

			public int compare(Artifact o1, Artifact o2) {
				int compare = 0;
				if (o1.getRank() > o2.getRank()) {
					compare = 1;
				}
				else if (o2.getRank() > o1.getRank()) {
					compare = -1;
				}
				return compare;
			}

		});
		List<PlanningBoardRankChange> rankChanges = editor.getRankChanges();
		for (PlanningBoardRankChange rankChange : rankChanges) {
			artifacts = getRerankedArtifacts(artifacts, rankChange);
		}
		if (rankChanges.size() > 0) {
			long rank = 0L;
			for (Artifact artifact : artifacts) {
				artifact.setRank(rank++);
			}
		}
		List<Artifact> hierarchicalList = new ArrayList<Artifact>();
		for (Artifact artifact : artifacts) {
			if (!isParentOnBoard(artifact, artifacts)) {
				hierarchicalList.add(artifact);
				addChildArtifacts(artifact, artifacts, hierarchicalList);
			}
		}
		artifacts = hierarchicalList;
		for (Artifact artifact : artifacts) {
			editor.putArtifact(artifact);
			try {
				if ((context == null || context.includeArtifact(editor, artifact)) && 
						editor.getPlanningBoardConfiguration().includeArtifact(editor, artifact)) {
					if (!isHidden(artifact)) {
						artifact.setExpanded(editor.isArtifactExpanded(planningBoardColumn.getColumn(), artifact.getId()));
						modelChildren.add(artifact);
					}
				}
			}
			catch (RemoteException e) {
				Activator.handleError(e);
			}
		}
		planningBoardColumn.setVisibleArtifacts(modelChildren.size());
		return modelChildren;
	}

	private boolean isHidden(Artifact artifact) {
		String parent = artifact.getParentId();
		while (parent != null) {
			Artifact parentArtifact = editor.getArtifact(parent);
			if (parentArtifact == null) {
				return false;
			}
			if (parentArtifact.getPlanningFolderId() != null && parentArtifact.getPlanningFolderId().equals(artifact.getPlanningFolderId())) {
				if (!editor.isArtifactExpanded(((PlanningBoardColumn)getModel()).getColumn(), parentArtifact.getId())) {
					return true;
				}
			}
			parent = parentArtifact.getParentId();
		}
		return false;
	}

	private List<Artifact> getRerankedArtifacts(List<Artifact> artifacts, PlanningBoardRankChange rankChange) {
		Artifact movedArtifact = editor.getArtifact(rankChange.getMovedArtifactId());
		int index = -1;
		if (movedArtifact != null) {
			index = artifacts.indexOf(movedArtifact);
		}
		if (index == -1) {
			return artifacts;
		}
		movedArtifact = artifacts.get(artifacts.indexOf(movedArtifact));
		List<Artifact> rerankedArtifacts = new ArrayList<Artifact>();
		boolean targetArtifactInList = false;
		// move type 0 inserts the moved artifact before the target, 1 after it
		for (Artifact artifact : artifacts) {
			if (artifact.getId().equals(rankChange.getMovedArtifactId())) {
				continue;
			}
			if (artifact.getId().equals(rankChange.getTargetArtifactId())) {
				targetArtifactInList = true;
				if (rankChange.getMoveType() == 0) {
					rerankedArtifacts.add(movedArtifact);
				}
			}
			rerankedArtifacts.add(artifact);
			if (artifact.getId().equals(rankChange.getTargetArtifactId())) {
				if (rankChange.getMoveType() == 1) {
					rerankedArtifacts.add(movedArtifact);
				}
			}
		}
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

	private boolean isParentOnBoard(Artifact artifact, List<Artifact> artifacts) {
		if (artifact.getParentId() != null) {
			for (Artifact checkArtifact : artifacts) {
				if (checkArtifact.getId().equals(artifact.getParentId())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Handle a mouse wheel scroll event.
	 * 
	 * @param event an event
	 */
	public void handleMouseWheelScrolled(Event event) {
		Viewport viewport = scrollPane.getViewport();
		if (viewport == null || !viewport.isShowing()) {
			return;
		}
		RangeModel rModel = viewport.getVerticalRangeModel();

		if (rModel.getExtent() < rModel.getMaximum() - rModel.getMinimum()) {
			int currentPos = rModel.getValue();
			int scrollHeight = LINE_HEIGHT;

			if (event.detail == SWT.SCROLL_PAGE) {
				scrollHeight = Math.max(
						LINE_HEIGHT,
						viewport.getClientArea(Rectangle.SINGLETON).height
						- 26);
			}

			scrollHeight *= event.count;

			viewport.setVerticalLocation(currentPos - scrollHeight);

			if (rModel.getValue() != currentPos)
				event.doit = false;
		}
	}

}
