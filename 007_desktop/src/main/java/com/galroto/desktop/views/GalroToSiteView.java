package com.galroto.desktop.views;

import com.galroto.desktop.Activator;
import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.IGalroToSiteProvider;
import com.galroto.desktop.ITreeListener;
import com.galroto.desktop.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.part.ViewPart;

/**
 * The Sites view: a tree of the root sites of all site providers, whose
 * children are fetched when a site is first expanded. Double-clicking a site
 * opens it, the Delete key runs its delete action, sites can be dragged onto
 * other sites (and as text, their ids, elsewhere), files can be dropped onto
 * sites, and the selected site's properties show in the Properties view.
 */
public class GalroToSiteView extends ViewPart {

	public static final String ID = "com.galroto.desktop.views.GalroToSiteView"; //$NON-NLS-1$

	private static GalroToSiteView view;

	private TreeViewer treeViewer;

	private Display display;

	private volatile IGalroToSite[] rootSites = new IGalroToSite[0];

	private IGalroToSite[] draggedSites = new IGalroToSite[0];

	/**
	 * The open Sites view, or <code>null</code>.
	 */
	public static GalroToSiteView getView() {
		return view;
	}

	public void createPartControl(Composite parent) {
		display = parent.getDisplay();
		treeViewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		treeViewer.setContentProvider(new SiteViewContentProvider());
		treeViewer.setLabelProvider(new SiteViewLabelProvider());
		treeViewer.setComparator(new SiteViewSorter());
		treeViewer.setInput(this);
		treeViewer.addDoubleClickListener(event -> {
			Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
			if (element instanceof IGalroToSite) {
				((IGalroToSite) element).doubleClick(treeViewer);
			}
		});
		treeViewer.getTree().addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.character == SWT.DEL && e.stateMask == 0) {
					deleteSelectedSite();
				}
			}
		});
		addDragAndDrop();
		addContextMenu();
		addTreeListeners();
		getSite().setSelectionProvider(treeViewer);
		view = this;
		refresh();
	}

	private void deleteSelectedSite() {
		Object element = getSelection().getFirstElement();
		if (element instanceof IGalroToSite) {
			IActionDelegate deleteAction = ((IGalroToSite) element).getDeleteAction();
			if (deleteAction != null) {
				deleteAction.selectionChanged(null, getSelection());
				deleteAction.run(null);
			}
		}
	}

	private void addDragAndDrop() {
		Transfer[] dragTransfers = new Transfer[] { LocalSelectionTransfer.getTransfer(), TextTransfer.getInstance() };
		treeViewer.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK, dragTransfers, new DragSourceAdapter() {
			public void dragStart(DragSourceEvent event) {
				List<IGalroToSite> sites = new ArrayList<IGalroToSite>();
				for (Object element : getSelection().toList()) {
					if (element instanceof IGalroToSite) {
						sites.add((IGalroToSite) element);
					}
				}
				event.doit = !sites.isEmpty();
				if (event.doit) {
					draggedSites = sites.toArray(new IGalroToSite[sites.size()]);
					LocalSelectionTransfer.getTransfer().setSelection(new StructuredSelection(sites));
				}
			}

			public void dragSetData(DragSourceEvent event) {
				if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
					StringBuilder text = new StringBuilder();
					for (IGalroToSite site : draggedSites) {
						if (text.length() > 0) {
							text.append(System.lineSeparator());
						}
						text.append(site.toString());
					}
					event.data = text.toString();
				} else {
					event.data = LocalSelectionTransfer.getTransfer().getSelection();
				}
			}

			public void dragFinished(DragSourceEvent event) {
				draggedSites = new IGalroToSite[0];
				LocalSelectionTransfer.getTransfer().setSelection(null);
			}
		});
		Transfer[] dropTransfers = new Transfer[] { LocalSelectionTransfer.getTransfer(), FileTransfer.getInstance() };
		treeViewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK | DND.DROP_DEFAULT, dropTransfers,
				new DropTargetAdapter() {
					public void dragEnter(DropTargetEvent event) {
						dragOver(event);
					}

					public void dragOver(DropTargetEvent event) {
						event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL | DND.FEEDBACK_EXPAND;
						IGalroToSite target = getDropTarget(event);
						boolean files = setDropData(event);
						if (target != null && (files || draggedSites.length > 0 && !Arrays.asList(draggedSites).contains(target))
								&& target.canDrop(event)) {
							event.detail = DND.DROP_COPY;
						} else {
							event.detail = DND.DROP_NONE;
						}
					}

					public void dropAccept(DropTargetEvent event) {
						dragOver(event);
					}

					public void drop(DropTargetEvent event) {
						IGalroToSite target = getDropTarget(event);
						setDropData(event);
						if (target != null && target.canDrop(event)) {
							target.drop(event);
						}
					}
				});
	}

	/**
	 * Dropped files keep their names (a <code>String[]</code>, known at the
	 * drop) as the event's data, other drops get the dragged sites. A drag that
	 * offers files (e.g. from the Project Explorer) is taken as a file drop.
	 * 
	 * @return true for dropped files
	 */
	private boolean setDropData(DropTargetEvent event) {
		for (TransferData dataType : event.dataTypes) {
			if (FileTransfer.getInstance().isSupportedType(dataType)) {
				event.currentDataType = dataType;
				return true;
			}
		}
		event.data = draggedSites;
		return false;
	}

	private static IGalroToSite getDropTarget(DropTargetEvent event) {
		Object data = event.item == null ? null : event.item.getData();
		return data instanceof IGalroToSite ? (IGalroToSite) data : null;
	}

	/**
	 * The context menu, to which other plug-ins contribute actions on the
	 * selected sites.
	 */
	private void addContextMenu() {
		MenuManager menuManager = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(manager -> manager.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS)));
		treeViewer.getControl().setMenu(menuManager.createContextMenu(treeViewer.getControl()));
		getSite().registerContextMenu(menuManager, treeViewer);
	}

	/**
	 * Listeners contributed to the <code>treeListeners</code> extension point.
	 */
	private void addTreeListeners() {
		for (IConfigurationElement element : Platform.getExtensionRegistry()
				.getConfigurationElementsFor(Activator.TREE_LISTENERS_EXTENSION_POINT_ID)) {
			try {
				ITreeListener listener = (ITreeListener) element.createExecutableExtension("class"); //$NON-NLS-1$
				if (listener.isNeeded()) {
					treeViewer.getTree().addListener(listener.getListenerType(), listener);
				}
			} catch (CoreException | ClassCastException e) {
				Activator.log(e);
			}
		}
	}

	IGalroToSite[] getRootSites() {
		return rootSites;
	}

	/**
	 * The root sites of the providers; a provider that fails gives an
	 * {@link ExceptionSite} instead of its sites.
	 */
	static IGalroToSite[] collectRootSites(IGalroToSiteProvider[] providers) {
		List<IGalroToSite> sites = new ArrayList<IGalroToSite>();
		for (IGalroToSiteProvider provider : providers) {
			try {
				IGalroToSite[] providerSites = provider.getSites();
				if (providerSites != null) {
					sites.addAll(Arrays.asList(providerSites));
				}
			} catch (RuntimeException e) {
				Activator.log(e);
				sites.add(new ExceptionSite(e));
			}
		}
		return sites.toArray(new IGalroToSite[sites.size()]);
	}

	public TreeViewer getTreeViewer() {
		return treeViewer;
	}

	public IStructuredSelection getSelection() {
		return treeViewer.getStructuredSelection();
	}

	/**
	 * The sites of the drag in this view that is going on (none after it).
	 */
	public IGalroToSite[] getDraggedSites() {
		return draggedSites;
	}

	/**
	 * Show a new root site (if it is not shown yet) and select it. The root
	 * sites are read again from the providers on the next {@link #refresh()}.
	 */
	public void addRootSite(final IGalroToSite site) {
		runInUI(() -> {
			if (!Arrays.asList(rootSites).contains(site)) {
				List<IGalroToSite> sites = new ArrayList<IGalroToSite>(Arrays.asList(rootSites));
				sites.add(site);
				rootSites = sites.toArray(new IGalroToSite[sites.size()]);
				treeViewer.refresh();
			}
			treeViewer.setSelection(new StructuredSelection(site), true);
		});
	}

	/**
	 * Read the root sites from the providers again (in the background) and
	 * refresh the tree; fetched children are kept.
	 */
	public void refresh() {
		Job job = new Job(Messages.GalroToSiteView_loadingSites) {
			protected IStatus run(IProgressMonitor monitor) {
				IGalroToSiteProvider[] providers = new IGalroToSiteProvider[0];
				if (Activator.getDefault() != null) {
					providers = Activator.getDefault().getSiteProviderManager().getProviders();
				}
				final IGalroToSite[] sites = collectRootSites(providers);
				runInUI(() -> {
					rootSites = sites;
					treeViewer.refresh();
				});
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}

	/**
	 * Refresh the element and what is below it in the tree (call the site's
	 * own <code>refresh()</code> first to fetch its children again).
	 */
	public void refresh(final Object element) {
		runInUI(() -> treeViewer.refresh(element));
	}

	private void runInUI(final Runnable runnable) {
		if (display == null || display.isDisposed()) {
			return;
		}
		Runnable guarded = () -> {
			if (treeViewer != null && !treeViewer.getControl().isDisposed()) {
				runnable.run();
			}
		};
		if (Display.getCurrent() == display) {
			guarded.run();
		} else {
			display.asyncExec(guarded);
		}
	}

	public void setFocus() {
		treeViewer.getControl().setFocus();
	}

	public void dispose() {
		if (view == this) {
			view = null;
		}
		super.dispose();
	}
}
