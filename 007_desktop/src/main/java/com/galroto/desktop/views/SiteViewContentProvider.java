package com.galroto.desktop.views;

import com.galroto.desktop.IGalroToSite;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.progress.DeferredTreeContentManager;
import org.eclipse.ui.progress.IElementCollector;
import org.eclipse.ui.progress.PendingUpdateAdapter;

/**
 * The content of a tree of sites: the root sites of the Sites view (when the
 * input is the view) or the children of the input site. Children of sites
 * that fetch them in the background (<code>IDeferredWorkbenchAdapter</code>)
 * come through a deferred tree content manager, the others are fetched at
 * once.
 */
public class SiteViewContentProvider implements ITreeContentProvider {

	private static final Object[] NO_CHILDREN = new Object[0];

	private DeferredTreeContentManager manager;

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if (viewer instanceof AbstractTreeViewer) {
			final AbstractTreeViewer treeViewer = (AbstractTreeViewer) viewer;
			manager = new DeferredTreeContentManager(treeViewer) {
				/**
				 * Children fetched for a refresh that a later refresh of the
				 * parent overtook (its placeholder left the tree) are not
				 * added: they would show beside the new ones.
				 */
				protected IElementCollector createElementCollector(final Object parent,
						final PendingUpdateAdapter placeholder) {
					return new IElementCollector() {
						public void add(Object element, IProgressMonitor monitor) {
							add(new Object[] { element }, monitor);
						}

						public void add(final Object[] elements, IProgressMonitor monitor) {
							treeViewer.getControl().getDisplay().asyncExec(() -> {
								if (!treeViewer.getControl().isDisposed() && treeViewer.testFindItem(placeholder) != null) {
									treeViewer.add(parent, elements);
								}
							});
						}

						public void done() {
							runClearPlaceholderJob(placeholder);
						}
					};
				}
			};
		}
	}

	/**
	 * Set the manager fetching children in the background; <code>null</code>
	 * to fetch them at once.
	 */
	public void setManager(DeferredTreeContentManager manager) {
		this.manager = manager;
	}

	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof GalroToSiteView) {
			return ((GalroToSiteView) inputElement).getRootSites();
		}
		return getChildren(inputElement);
	}

	public Object[] getChildren(Object parentElement) {
		if (!(parentElement instanceof IGalroToSite)) {
			return NO_CHILDREN;
		}
		if (manager != null && manager.isDeferredAdapter(parentElement)) {
			Object[] children = manager.getChildren(parentElement);
			if (children != null) {
				return children;
			}
		}
		return ((IGalroToSite) parentElement).getChildren();
	}

	public Object getParent(Object element) {
		return element instanceof IGalroToSite ? ((IGalroToSite) element).getParent() : null;
	}

	public boolean hasChildren(Object element) {
		return element instanceof IGalroToSite && ((IGalroToSite) element).hasChildren();
	}

	public void dispose() {
		if (manager != null) {
			manager.cancel(null);
		}
	}
}
