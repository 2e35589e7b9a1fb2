package com.galroto.desktop.views;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Sorts sites the way they compare themselves (by text unless a site says
 * otherwise, e.g. to keep a server's order).
 */
@SuppressWarnings("deprecation")
public class SiteViewSorter extends ViewerSorter {

	@SuppressWarnings("unchecked")
	public int compare(Viewer viewer, Object e1, Object e2) {
		if (e1 instanceof Comparable && e2 != null) {
			try {
				return ((Comparable<Object>) e1).compareTo(e2);
			} catch (ClassCastException e) {
				// not comparable with each other
			}
		}
		return super.compare(viewer, e1, e2);
	}
}
