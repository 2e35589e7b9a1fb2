/*
 * Paints a Draw2d label's text normally, then draws a line through it whenever the plugin offers
 * no strike-through font.
 */
package com.galroto.ee.editor;

import com.galroto.desktop.Activator;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;

public class StrikeThroughLabel extends Label {
	public StrikeThroughLabel(String s) {
		super(s);
	}

	@Override
	protected void paintFigure(Graphics graphics) {
		super.paintFigure(graphics);
		// Draw the line manually if no strike-through font is available
		if (Activator.getDefault().getStrikethroughFont() == null) {
			// getLeft and getRight give the midpoints of the text bounds' side edges, so the line
			// crosses the text halfway up.
			graphics.drawLine(getTextBounds().getLeft(), getTextBounds()
					.getRight());
		}
	}
}
