/*
 * Hosts a scrollable thumbnail inside an SWT canvas so the outline view shows the task board
 * scaled down. The thumbnail follows the root edit part's viewport and paints its printable
 * layers. It offers no selection of its own and always reports an empty one.
 */
package com.galroto.ee.editor;

import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.parts.ScrollableThumbnail;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.editparts.ScalableRootEditPart;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * Outline of the task board: a thumbnail of the whole board that shows and
 * moves the visible part.
 */
public class TaskBoardOutlinePage extends Page implements IContentOutlinePage {

	private ScalableRootEditPart rootEditPart;

	private Canvas canvas;

	private ScrollableThumbnail thumbnail;

	public TaskBoardOutlinePage(ScalableRootEditPart rootEditPart) {
		this.rootEditPart = rootEditPart;
	}

	@Override
	public void createControl(Composite parent) {
		canvas = new Canvas(parent, SWT.NONE);
		// The LightweightSystem paints draw2d figures onto the SWT canvas. The root figure must be
		// a Viewport, since the thumbnail scrolls it.
		LightweightSystem lws = new LightweightSystem(canvas);
		thumbnail = new ScrollableThumbnail((Viewport) rootEditPart.getFigure());
		// Printable layers leave out handles and feedback, so only board content appears in the
		// thumbnail.
		thumbnail.setSource(rootEditPart.getLayer(LayerConstants.PRINTABLE_LAYERS));
		lws.setContents(thumbnail);
	}

	@Override
	public Control getControl() {
		return canvas;
	}

	@Override
	public void setFocus() {
		// The canvas is null until createControl runs, and it may already be disposed with its
		// parent.
		if (canvas != null && !canvas.isDisposed()) {
			canvas.setFocus();
		}
	}

	@Override
	public void dispose() {
		// The thumbnail is null if the control was never created. Otherwise it is deactivated so
		// it stops following the board before the page is torn down.
		if (thumbnail != null) {
			thumbnail.deactivate();
		}
		super.dispose();
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
	}

	public ISelection getSelection() {
		return StructuredSelection.EMPTY;
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
	}

	public void setSelection(ISelection selection) {
	}
}
