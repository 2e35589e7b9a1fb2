package com.galroto.desktop;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IActionDelegate;

/**
 * A node of the Sites view: a site of a provider or anything below it
 * (projects, trackers, artifacts, queries, ...).
 */
public interface IGalroToSite {

	/**
	 * The parent site, or <code>null</code> for a root site.
	 */
	public IGalroToSite getParent();

	public void setParent(IGalroToSite parent);

	/**
	 * The child sites. They are fetched on the first call and kept until
	 * {@link #refresh()}.
	 */
	public IGalroToSite[] getChildren();

	/**
	 * Whether this site can have children; no children are fetched to answer.
	 */
	public boolean hasChildren();

	/**
	 * Forget the fetched children, so that the next {@link #getChildren()}
	 * fetches them again.
	 */
	public void refresh();

	public String getText();

	public Image getImage();

	public Font getFont();

	public Color getForeground();

	/**
	 * The URL of this site on its server, or <code>null</code>.
	 */
	public String getSiteUrl();

	public void setSiteUrl(String siteUrl);

	/**
	 * Called when the site is double-clicked in a viewer (or opened by an
	 * action, then with a <code>null</code> viewer).
	 */
	public void doubleClick(StructuredViewer viewer);

	/**
	 * Whether the sites being dragged may be dropped onto this site. The
	 * event's data holds the dragged sites (an <code>IGalroToSite[]</code>),
	 * or for files the names once they are dropped (a <code>String[]</code>).
	 */
	public boolean canDrop(DropTargetEvent event);

	/**
	 * Drop the dragged sites (an <code>IGalroToSite[]</code> in the event's
	 * data) or the dropped files (their names, a <code>String[]</code>) onto
	 * this site.
	 */
	public void drop(DropTargetEvent event);

	/**
	 * The action that deletes this site on its server (run by the Delete key
	 * in the Sites view), or <code>null</code> if it cannot be deleted.
	 */
	public IActionDelegate getDeleteAction();
}
