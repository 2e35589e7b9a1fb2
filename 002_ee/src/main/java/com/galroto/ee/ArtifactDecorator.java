/*
 * Paints a strike line across the cells of tree rows whose item is a closed artifact, controlled
 * by the "pref_strikeout_closed_artifacts" preference. It is registered as a paint-item tree
 * listener and asks to be installed only off win32, where the sites supply a strikethrough font
 * themselves.
 */
package com.galroto.ee;

import com.galroto.desktop.ITreeListener;
import com.galroto.ee.model.Artifact;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Draws a strikeout line over closed artifacts.
 */
public class ArtifactDecorator implements ITreeListener {

	/**
	 * Number of tree columns, starting at index 0, that receive the line; the no-argument
	 * constructor uses 1.
	 */
	private int columnCount;
	
	public ArtifactDecorator() {
		this(1);
	}
	
	public ArtifactDecorator(int columnCount) {
		this.columnCount = columnCount;
	}
	
	public int getListenerType() {
		return SWT.PaintItem;
	}

	public boolean isNeeded() {
		// True on every platform except win32.
		return !SWT.getPlatform().equals("win32");
	}

	public void handleEvent(Event event) {
		if (!Activator.getDefault().getPreferenceStore().getBoolean("pref_strikeout_closed_artifacts")) {
			return;
		}
		
		Object data = event.item.getData();

		// The row data may be the artifact itself or a site wrapping one; when several checks
		// match, the last one sets the artifact.
		Artifact artifact = null;
		if (data instanceof Artifact) {
			artifact = (Artifact)data;
		}

		if (data instanceof ArtifactSite) {
			ArtifactSite artifactSite = (ArtifactSite)data;
			artifact = artifactSite.getArtifact();
		}

		if (data instanceof AssociationSite) {
			artifact = ((AssociationSite)data).getArtifact();
		}
		
		if (artifact != null && artifact.isClosed()) {
			TreeItem treeItem = (TreeItem)event.item;

			for (int i = 0; i < columnCount; i++) {
				
				Rectangle cellBounds = treeItem.getBounds(i);

				//a potentially inaccurate bounding box of the text
				Rectangle bounds = treeItem.getTextBounds(i);

				// Vertical middle of the text box, e.g. y 4 and height 16 give a line at 12.
				int lineY = bounds.y+bounds.height/2;
				String itemText = treeItem.getText(i);
				Point extent = event.gc.textExtent(itemText);
				int x;
				// With text at x 20 and an extent of 150 in a cell ending at 100, the end 170
				// overflows, so the line stops at the cell edge 100.
				if (bounds.x+extent.x > cellBounds.x+cellBounds.width) {
					//if the bounds are likely incorrect use the entire width of the cell
					x = cellBounds.x+cellBounds.width;
				} else {
					//otherwise use the (hopefully) correct bounds
					x = bounds.x+extent.x; 
				}

				event.gc.drawLine(bounds.x, lineY, x, lineY);
			}
		}
	}

}
