/*
 * Shows a dialog for choosing one planning folder from a given set, laid out as a tree in which
 * folders without a parent form the roots and each folder's children are found by matching parent
 * ids. The dialog itself is the tree's input, and the content provider treats it as the root
 * marker. At the top it can add ANY and NONE string entries before the folders. Callers set the
 * preselected folder and the ANY/NONE flags before the dialog area is built. After OK, the chosen
 * folder and its display string are read back through the getters.
 */
package com.galroto.ee.tracker.ui.editor;

import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.ee.tracker.core.common.model.PlanningFolder;
import com.galroto.ee.tracker.ui.Messages;
import com.galroto.ee.tracker.ui.TrackerUIPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.model.WorkbenchContentProvider;

/**
 * Planning folder selection dialog.
 * 
 */
public class PlanningFolderSelectionDialog extends GalroToTrayDialog {
	/**
	 * The full set of folders; both roots and children are found by scanning every element of it.
	 */
	private Set<PlanningFolder> planningFolders;

	/**
	 * Sorted, visible root folders kept between calls; null means the array must be rebuilt from
	 * the set.
	 */
	private PlanningFolder[] rootPlanningFolders;

	/**
	 * Holds the folder to preselect before opening; after OK it holds the chosen folder, or null
	 * when a string entry was chosen.
	 */
	private PlanningFolder planningFolder;

	private Button okButton;

	private Button inactiveButton;
	
	private TreeViewer treeViewer;

    /**
     * The content provider reads this flag and showAny when the tree input is set, so changing
     * them after the dialog area exists has no effect until a refresh.
     */
    private boolean showNone = true;

    private boolean showAny = false;

	/**
	 * While false, folders reporting isHiddenOrFrozen are left out of both root and child lists.
	 */
	private boolean showHidden = false;
	
	/**
	 * The toString of the chosen element, so for ANY or NONE it is the message text itself.
	 */
	private String selected;

	public static final String NONE = Messages.PlanningFolderSelectionDialog_none;
	public static final String ANY = Messages.PlanningFolderSelectionDialog_any;

	public PlanningFolderSelectionDialog(Shell shell, Set<PlanningFolder> planningFolders) {
		super(shell);
		this.planningFolders = planningFolders;
		int shellStyle = getShellStyle();
		// Adds SWT.RESIZE to the inherited style so the tree can be enlarged.
		setShellStyle(shellStyle | SWT.RESIZE);
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		this.getShell().setText(Messages.PlanningFolderSelectionDialog_selectPlanningFolder);

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_FILL));

		// The checkbox appears only if at least one folder has a non-null status class; otherwise
		// showHidden stays false and hidden folders stay filtered.
		boolean supportsShowHidden = false;
		if (planningFolders.size() > 0) {
			for (PlanningFolder planningFolder : planningFolders) {
				if (planningFolder.getStatusClass() != null) {
					supportsShowHidden = true;
					break;
				}
			}
		}
		if (supportsShowHidden) {
			inactiveButton = new Button(composite, SWT.CHECK);
			inactiveButton.setText(Messages.PlanningFolderSelectionDialog_0);
			inactiveButton.setSelection(showHidden);

			inactiveButton.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					showHidden = inactiveButton.getSelection();
					// The root cache must be cleared before refresh so roots are rebuilt with the
					// new flag; child lists are computed on every call and need no reset.
					rootPlanningFolders = null;
					treeViewer.refresh();
					treeViewer.expandAll();
				}
			});
		}
		treeViewer = new TreeViewer(composite);
		treeViewer.setLabelProvider(new PlanningFolderLabelProvider());
		treeViewer.setContentProvider(new PlanningFolderContentProvider());
		treeViewer.setUseHashlookup(true);

		GridData layoutData = new GridData();
		layoutData.grabExcessHorizontalSpace = true;
		layoutData.grabExcessVerticalSpace = true;
		layoutData.horizontalAlignment = GridData.FILL;
		layoutData.verticalAlignment = GridData.FILL;
		layoutData.minimumHeight = 300;
		layoutData.minimumWidth = 300;
		treeViewer.getControl().setLayoutData(layoutData);

		// Passing the dialog as input lets getChildren recognise the top level by an instanceof
		// check.
		treeViewer.setInput(this);
		treeViewer.expandAll();
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) treeViewer
						.getSelection();
				// JFace builds the dialog area before the button bar, so this listener can fire,
				// for example from setSelection below, before okButton is assigned.
				if (okButton != null) {
					okButton.setEnabled(!selection.isEmpty());
				}
			}
		});

		treeViewer.addDoubleClickListener(new IDoubleClickListener() {

			public void doubleClick(DoubleClickEvent e) {
				if (okButton.isEnabled()) {
					okPressed();
				}
			}
		});

		// Runs after expandAll so that a nested preselected folder is already present in the tree
		// and can be revealed.
		setSelection();

		return composite;
	}

	/**
	 * @param planningFolderId
	 *            The id of the planning folder to select.
	 */
	public void setPlanningFolder(String planningFolderId) {
		// A null or blank id, or an id matching no folder, leaves the current preselection
		// unchanged; on duplicate ids the first match in set iteration order wins.
		if ((planningFolderId != null) && (planningFolderId.trim().length() > 0)) {
			for (PlanningFolder planningFolder : planningFolders) {
				if (planningFolder.getPlanningFolderId().equals(planningFolderId)) {
					this.planningFolder = planningFolder;
					break;
				}
			}
		}
	}

	private void setSelection() {
		if (planningFolder != null) {
			// A hand-built one-element selection; every call to toList creates a new list
			// containing the preselected folder.
			IStructuredSelection selection = new IStructuredSelection() {

				public Object getFirstElement() {
					return toList().get(0);
				}

				public Iterator iterator() {
					return toList().iterator();
				}

				public int size() {
					return 1;
				}

				public Object[] toArray() {
					return toList().toArray();
				}

				@SuppressWarnings("unchecked")
				public List toList() {
					List<PlanningFolder> list = new ArrayList<PlanningFolder>();
					list.add(planningFolder);

					return list;
				}

				public boolean isEmpty() {
					return false;
				}
			};

			treeViewer.setSelection(selection, true);
		}
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	@Override
	protected void okPressed() {
		IStructuredSelection selection = (IStructuredSelection) treeViewer
				.getSelection();
		// The OK button is enabled only while the selection is non-empty, so a first element is
		// present here.
		Object firstSelection = selection.getFirstElement();
		selected = firstSelection.toString();
		// The ANY and NONE entries are strings, so both leave planningFolder null and can be told
		// apart only through getSelected.
		if (firstSelection instanceof PlanningFolder) {
			planningFolder = (PlanningFolder) firstSelection;
		} else {
			// None selected
			planningFolder = null;
		}
		super.okPressed();
	}

	private PlanningFolder[] getRootPlanningFolders() {
		if (rootPlanningFolders == null) {
			List<PlanningFolder> rootFolders = new ArrayList<PlanningFolder>();
			for (PlanningFolder planningFolder : planningFolders) {
				// A root is a folder whose parent folder object is null, kept only if hidden
				// folders are shown or it is not hidden or frozen.
				if (planningFolder.getParentPlanningFolder() == null
						&& (showHidden || !planningFolder.isHiddenOrFrozen())) {
					rootFolders.add(planningFolder);
				}
			}
			rootPlanningFolders = new PlanningFolder[rootFolders.size()];
			rootFolders.toArray(rootPlanningFolders);
			// Sorting uses the folders' natural ordering, so roots and children appear in the
			// order defined by PlanningFolder's compareTo.
			Arrays.sort(rootPlanningFolders);
		}
		return rootPlanningFolders;
	}

	@Override
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		if (id == IDialogConstants.OK_ID) {
			okButton = button;
			// Buttons are created after the dialog area, so treeViewer exists here and OK starts
			// enabled exactly when a folder was preselected.
			okButton.setEnabled(!treeViewer.getSelection().isEmpty());
		}
		return button;
	}

	private PlanningFolder[] getChildPlanningFolders(PlanningFolder planningFolder) {
		List<PlanningFolder> childList = new ArrayList<PlanningFolder>();
		for (PlanningFolder childFolder : planningFolders) {
			// Children are matched by comparing parent id strings, whereas roots are found by a
			// null parent object; the result is not cached.
			if (childFolder.getParentFolderId() != null && childFolder.getParentFolderId().equals(planningFolder.getPlanningFolderId())
					&& (showHidden || !childFolder.isHiddenOrFrozen())) {
				childList.add(childFolder);
			}
		}
		PlanningFolder[] childFolders = new PlanningFolder[childList.size()];
		childList.toArray(childFolders);
		Arrays.sort(childFolders);
		return childFolders;
	}
	
	public PlanningFolder getPlanningFolder() {
		return planningFolder;
	}

	public String getSelected() {
		return selected;
	}
	
    public void setShowNone(boolean showNone) {
        this.showNone  = showNone;
    }

    public void setShowAny(boolean showAny) {
        this.showAny  = showAny;
    }
	
	class PlanningFolderLabelProvider extends LabelProvider {

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.LabelProvider#getImage(java.lang.Object)
		 */
		@Override
		public Image getImage(Object element) {
			if (element instanceof PlanningFolder) {
				PlanningFolder planningFolder = (PlanningFolder) element;
				// Hidden or frozen folders get a separate registry image so they stay
				// distinguishable once the checkbox shows them.
				if (planningFolder.isHiddenOrFrozen()) {
					return TrackerUIPlugin.getDefault().getImageRegistry().get("icon-planning-folder-hidden");
				} else {
					return TrackerUIPlugin.getDefault().getImageRegistry().get("icon-planning-folder");
				}
			}
			return null;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.LabelProvider#getText(java.lang.Object)
		 */
		@Override
		public String getText(Object element) {
			if (element instanceof PlanningFolder) {
				return ((PlanningFolder) element).getTitle();
			}
			// The ANY and NONE strings fall through to the default label, which renders their own
			// text.
			return super.getText(element);
		}
		
	}
	
	class PlanningFolderContentProvider extends WorkbenchContentProvider {

		/* (non-Javadoc)
		 * @see org.eclipse.ui.model.BaseWorkbenchContentProvider#getChildren(java.lang.Object)
		 */
		@Override
		public Object[] getChildren(Object element) {
			// At the dialog root, ANY is listed before NONE, and both precede the sorted root
			// folders.
			if (element instanceof PlanningFolderSelectionDialog) {
				List<Object> childList = new ArrayList<Object>();
	            if (showAny) {
	                childList.add(ANY);
	            }
                if (showNone) {
	                    childList.add(NONE);
	            }

				rootPlanningFolders = getRootPlanningFolders();

				for (PlanningFolder planningFolder : rootPlanningFolders) {
					childList.add(planningFolder);
				}
				Object[] children = new Object[childList.size()];
				childList.toArray(children);
				return children;
			} else if (element instanceof PlanningFolder) {
				return getChildPlanningFolders((PlanningFolder) element);
			}
			return super.getChildren(element);
		}

		/**
		 * The top-level elements are the children of the input, so the dialog root is handled by
		 * getChildren.
		 */
		public Object[] getElements(Object element) {
			return getChildren(element);
		}

		/**
		 * @see org.eclipse.ui.model.BaseWorkbenchContentProvider#hasChildren(java.lang.Object)
		 */
		@Override
		public boolean hasChildren(Object element) {
			// String entries are always leaves; every other element reports children, and for a
			// folder without any, the viewer gets an empty array when it asks getChildren.
			if (element instanceof String) {
				return false;
			}
			return true;
		}
	}
}
