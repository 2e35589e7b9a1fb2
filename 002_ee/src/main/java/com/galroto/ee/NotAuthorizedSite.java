/*
 * Tree node shown when access is refused: it reports no children and ignores double-clicks.
 */
package com.galroto.ee;

import org.eclipse.jface.viewers.StructuredViewer;

public class NotAuthorizedSite extends AbstractSourceForgeSite {

	public NotAuthorizedSite() {
		super.setText(Messages.NotAuthorizedSite_text);
	}

	public final boolean hasChildren() {
		return false;
	}

	public final void doubleClick(StructuredViewer viewer) {
	}

}
