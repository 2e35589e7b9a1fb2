package com.galroto.ee.views;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.SiteViewLabelProvider;
import com.galroto.ee.AbstractSourceForgeSite;
import com.galroto.ee.ArtifactDecorator;
import com.galroto.ee.AssociationSite;
import com.galroto.ee.AssociationsSite;
import com.galroto.ee.IAssociatable;
import com.galroto.ee.ISourceForgeObjectSite;
import com.galroto.ee.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.part.ViewPart;

/**
 * The relationship tree of an object: its associations, their associations,
 * and so on. An object already shown above in its branch is not expanded
 * again.
 */
public class AssociationsView extends ViewPart {

	public final static String ID = "com.galroto.ee.views.AssociationsView"; //$NON-NLS-1$

	// The currently open instance of the view
	private static AssociationsView view;

	private TreeViewer treeViewer;

	private IAssociatable root;

	public void createPartControl(Composite parent) {
		treeViewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		treeViewer.setContentProvider(new AssociationsContentProvider());
		treeViewer.setLabelProvider(new SiteViewLabelProvider());
		treeViewer.addDoubleClickListener(event -> {
			Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
			if (element instanceof IGalroToSite) {
				((IGalroToSite) element).doubleClick(treeViewer);
			}
		});

		// closed artifacts are struck out, as in the Sites view
		ArtifactDecorator artifactDecorator = new ArtifactDecorator();
		if (artifactDecorator.isNeeded()) {
			treeViewer.getTree().addListener(artifactDecorator.getListenerType(), artifactDecorator);
		}

		// the context menu, open to the actions contributed on the sites
		MenuManager menuManager = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(manager -> manager.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS)));
		treeViewer.getControl().setMenu(menuManager.createContextMenu(treeViewer.getControl()));
		getSite().registerContextMenu(menuManager, treeViewer);
		getSite().setSelectionProvider(treeViewer);

		getViewSite().getActionBars().getToolBarManager().add(new RefreshAction());
		view = this;
	}

	/**
	 * Shows the relationship tree of the object.
	 */
	public void setRoot(IAssociatable root) {
		this.root = root;
		setContentDescription(((IGalroToSite) root).getText());
		// the input is not an element of the tree: JFace maps the input to the tree itself
		treeViewer.setInput(new Object[] { root });
		treeViewer.expandToLevel(2);
	}

	/**
	 * Reads the associations again.
	 */
	public void refresh() {
		if (root != null) {
			treeViewer.refresh();
		}
	}

	public void setFocus() {
		treeViewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		view = null;
		super.dispose();
	}

	/**
	 * Returns the open instance of this view, or <code>null</code>.
	 */
	public static AssociationsView getView() {
		return view;
	}

	/**
	 * The id of the object a node of the tree stands for.
	 */
	private static String getObjectId(Object element) {
		if (element instanceof AssociationSite) {
			return ((AssociationSite) element).getAssociation().getTargetId();
		}
		if (element instanceof ISourceForgeObjectSite) {
			return ((ISourceForgeObjectSite) element).getObjectId();
		}
		return null;
	}

	/**
	 * The root, then the associations of each node, read when it is expanded.
	 */
	class AssociationsContentProvider implements ITreeContentProvider {

		public Object[] getElements(Object inputElement) {
			return (Object[]) inputElement;
		}

		public Object[] getChildren(final Object parentElement) {
			final String objectId = getObjectId(parentElement);
			if (objectId == null) {
				return new Object[0];
			}
			final IGalroToSite[][] children = new IGalroToSite[1][];
			BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
				public void run() {
					AssociationsSite associationsSite = new AssociationsSite(objectId);
					associationsSite.setParent((IGalroToSite) parentElement);
					children[0] = associationsSite.getChildren();
				}
			});
			for (IGalroToSite child : children[0]) {
				if (child instanceof AssociationSite) {
					((AssociationSite) child).setExpandable(!isInBranch(
							((AssociationSite) child).getAssociation().getTargetId(), (IGalroToSite) parentElement));
				}
			}
			return children[0];
		}

		/**
		 * Whether the object is shown at the node or above it.
		 */
		private boolean isInBranch(String objectId, IGalroToSite node) {
			for (IGalroToSite site = node; site != null; site = site.getParent()) {
				if (objectId.equals(getObjectId(site))) {
					return true;
				}
				if (site == root) {
					break;
				}
			}
			return false;
		}

		public Object getParent(Object element) {
			if (element == root || !(element instanceof IGalroToSite)) {
				return null;
			}
			IGalroToSite parent = ((IGalroToSite) element).getParent();
			// skip the associations site between a node and its associations
			return parent instanceof AssociationsSite ? parent.getParent() : parent;
		}

		public boolean hasChildren(Object element) {
			if (element instanceof AbstractSourceForgeSite) {
				return ((AbstractSourceForgeSite) element).isExpandable();
			}
			if (element instanceof IAssociatable) {
				return ((IAssociatable) element).isExpandable();
			}
			return false;
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	/** Action for reading the associations again */
	class RefreshAction extends Action {
		public RefreshAction() {
			setImageDescriptor(com.galroto.desktop.Activator.getDefault().getImageDescriptor("refresh.gif")); //$NON-NLS-1$
			setToolTipText(Messages.AssociationsView_1);
		}

		public void run() {
			refresh();
		}
	}
}
