/*
 * Shows planning folders as a tree, built from a list of sites, and records which folder or text
 * entry (the "none" or "any" label) the user picks. The content provider treats the dialog itself
 * as the tree input. It lists the optional text entries, then top-level folders whose parent id
 * starts with "PlanningApp". Children are found by matching each folder's parent id to a folder
 * id, and hidden or frozen folders are left out unless showHidden is set. Setters that control
 * layout must be called before the dialog area is created. In modeless mode only a Close button
 * appears, and the window's position and size are saved on close and restored on open.
 */
package com.galroto.ee.dialogs;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.model.PlanningFolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.model.WorkbenchContentProvider;

/**
 * Dialog for selecting a planning folder.
 */
public class PlanningFolderSelectionDialog extends GalroToTrayDialog {
	
	/**
	 * Each element is cast to PlanningFolderSite when the tree is built, so the list must hold
	 * only that type. It is scanned again for every child lookup.
	 */
	private List<IGalroToSite> projectPlanningFolders;
	/**
	 * Sorted cache of top-level folders. Null means getRootPlanningFolders rebuilds it on its next
	 * call.
	 */
	private PlanningFolder[] rootPlanningFolders;
	/**
	 * Used as the preselection before the dialog opens and as the result after OK. Null means a
	 * text entry or nothing was chosen.
	 */
	private PlanningFolder planningFolder;
	private Button okButton;
	private TreeViewer treeViewer;
	private Button inactiveButton;
	private Button recursiveButton;
	private Transfer[] dropTypes;
	private ViewerDropAdapter dropAdapter;
	private Object associatedPart;	
	/**
	 * The show-inactive checkbox is created only when this is true.
	 */
	private boolean supports54;
	private boolean showRecursiveButton = false;
	private boolean showNone = true;
	private boolean showAny = false;
	/**
	 * When planningFolder is null, setSelection preselects ANY if this is true and NONE otherwise.
	 */
	private boolean selectAny = false;
	/**
	 * Set at OK to the toString of the first selected element. It keeps its earlier value if
	 * nothing was selected.
	 */
	private String selected;
	/**
	 * Defaults to true and is overwritten from the checkbox only when that checkbox exists.
	 */
	private boolean recursive = true;
	private boolean modeless;
	private boolean showHidden = true;
	private IDialogSettings settings = Activator.getDefault()
			.getDialogSettings();
	/**
	 * Set by close so callers of a modeless dialog can poll whether it is gone.
	 */
	private boolean closed;
	private ISelectionChangedListener selectionChangedListener;
	private String title;
	
	/**
	 * These two strings are both tree elements and selection values. isAnySelected compares
	 * against ANY with equals.
	 */
	public final static String NONE = Messages.PlanningFolderSelectionDialog_none;
	public final static String ANY = Messages.PlanningFolderSelectionDialog_any;
	
	public PlanningFolderSelectionDialog(Shell shell,
			List<IGalroToSite> projectPlanningFolders, String projectId) {
		this(shell, projectPlanningFolders, false, projectId, null);
	}
	
	public PlanningFolderSelectionDialog(Shell shell,
			List<IGalroToSite> projectPlanningFolders, 
			String projectId, String title) {
		this(shell, projectPlanningFolders, false, projectId, title);
	}
	
	public PlanningFolderSelectionDialog(Shell shell,
			List<IGalroToSite> projectPlanningFolders, boolean modeless,
			String projectId, String title) {
		super(shell);
		this.projectPlanningFolders = projectPlanningFolders;
		this.modeless = modeless;
		this.title = title;
		int shellStyle;
		// The modeless style replaces the inherited style instead of adding to it, so any modality
		// bit from getShellStyle is dropped.
		if (modeless) {
			shellStyle = SWT.DIALOG_TRIM | SWT.RESIZE;
		}else{
			shellStyle = getShellStyle() | SWT.RESIZE;
		}
		setShellStyle(shellStyle);
		if (modeless) {
			// Without blocking, open returns at once and the caller must track the dialog through
			// isClosed.
			setBlockOnOpen(false);
		}
		// The flag is stored per project under the key projectId plus ".showHidden". If the lookup
		// throws, showHidden keeps its default of true.
		try {
			showHidden = Activator.getDefault().getDialogSettings().getBoolean(
					projectId + ".showHidden");
		}catch (Exception e) {
			//Do nothing
		}
	}
	
	/**
	 * The tree does not change until refresh clears the root cache.
	 */
	public void setProjectPlanningFolders(List<IGalroToSite> projectPlanningFolders){
		this.projectPlanningFolders = projectPlanningFolders;
	}
	
	/**
	 * Needs the dialog area to exist, because treeViewer is null before that. Clearing the cache
	 * first makes the content provider rebuild the roots from the current list and filter.
	 */
	public void refresh() {
		rootPlanningFolders = null;
		treeViewer.refresh();
	}
	
	public Viewer getViewer() {
		return treeViewer;
	}
	
	public Object getAssociatedPart() {
		return associatedPart;
	}
	
	public void setAssociatedPart(Object associatedPart) {
		this.associatedPart = associatedPart;
	}
	
	/**
	 * The values are only stored here, so they take effect only if set before createDialogArea
	 * runs.
	 */
	public void addDropSupport(Transfer[] dropTypes,
			ViewerDropAdapter dropAdapter) {
		this.dropTypes = dropTypes;
		this.dropAdapter = dropAdapter;
	}
	
	public void setSelectionChangedListener(ISelectionChangedListener listener) {
		this.selectionChangedListener = listener;
	}
	
	protected Control createDialogArea(Composite parent) {
		if (title == null) {
			getShell().setText(Messages.PlanningFolderSelectionDialog_selectPlanningFolder);
		}else{
			getShell().setText(title);
		}
		Composite composite = new Composite(parent, SWT.NONE);
    	GridLayout layout = new GridLayout();
    	layout.numColumns = 1;
    	composite.setLayout(layout);
    	composite.setLayoutData(new GridData(GridData.FILL_BOTH));
    	// The inactive toggle drives showHidden, which both the root filter and the child filter
    	// read.
    	if(supports54){
	    	inactiveButton = new Button(composite, SWT.CHECK);
	    	inactiveButton.setText(Messages.PlanningFolderSelectionDialog_0);
	    	inactiveButton.setSelection(showHidden);
	    	inactiveButton.addSelectionListener(new SelectionAdapter() {
	            public void widgetSelected(SelectionEvent e) {
	            	showHidden = inactiveButton.getSelection();
	            	// Clearing the cache makes the roots pass the filter again. Children are
	            	// computed fresh anyway, and expandAll reopens the nodes that refresh
	            	// collapsed.
	            	rootPlanningFolders = null;
	            	treeViewer.refresh();
	            	treeViewer.expandAll();
	            }
	        });
    	}
    	if (showRecursiveButton) {
	    	recursiveButton = new Button(composite, SWT.CHECK);
	    	recursiveButton.setText(Messages.PlanningFolderSelectionDialog_includeArtifactsFromChildren);
	    	recursiveButton.setSelection(recursive);
    	}    	
        treeViewer = new TreeViewer(composite);
        treeViewer.setLabelProvider(new PlanningFolderLabelProvider());
        treeViewer.setContentProvider(new PlanningFolderContentProvider());
        // Hash lookup lets setSelection match elements by equality. This matters both for the NONE
        // or ANY strings and for a PlanningFolder handed in from outside.
        treeViewer.setUseHashlookup(true);
        GridData layoutData = new GridData();
        layoutData.grabExcessHorizontalSpace = true;
        layoutData.grabExcessVerticalSpace = true;
        layoutData.horizontalAlignment = GridData.FILL;
        layoutData.verticalAlignment = GridData.FILL;
        layoutData.minimumHeight = 300;
        layoutData.minimumWidth = 300;
        treeViewer.getControl().setLayoutData(layoutData);
        // The dialog passes itself as input. getChildren recognises this root marker and returns
        // the text entries followed by the root folders.
        treeViewer.setInput(this);
        // Expanding everything makes nested folders exist as items, so a preselected deep folder
        // can be found and revealed.
        treeViewer.expandAll();
        treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// okButton is null while the dialog area is built, because the button bar comes
				// afterwards. It stays null in modeless mode, which has no OK button.
				if (okButton != null) {
					IStructuredSelection selection = (IStructuredSelection)treeViewer.getSelection();
					okButton.setEnabled(!selection.isEmpty());
				}
			}
		});
        if (!modeless) {
	        treeViewer.addDoubleClickListener(new IDoubleClickListener() {
	            public void doubleClick(DoubleClickEvent e) {
	            	// Double-click behaves like OK only when a selection has enabled the button.
	            	if (okButton.isEnabled()) {
	            		okPressed();
	            	}
	            }
	        });
        }
        if (dropAdapter != null) {
        	int ops = DND.DROP_COPY | DND.DROP_DEFAULT;
        	treeViewer.addDropSupport(ops, dropTypes, dropAdapter);
        }
        // Preselects before the external listener is added at 209, so that listener is not told
        // about the initial selection.
        setSelection();
        if (selectionChangedListener != null) {
        	treeViewer.addSelectionChangedListener(selectionChangedListener);
        }
		return composite;
	}
	
	public void setSelection() {
		// Nothing is preselected when planningFolder is null and showNone is false, even if
		// selectAny is set.
		if (treeViewer != null && (planningFolder != null || showNone)) {
			// A one-element selection whose contents are rebuilt from toList on every call.
			IStructuredSelection selection = new IStructuredSelection(){
			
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
			
				public List toList() {
					// For example, with planningFolder null and selectAny true the list holds just
					// the ANY text. The viewer then selects the matching string node if showAny
					// put one in the tree.
					if (planningFolder == null) {
						List<String> list = new ArrayList<String>();
						if (selectAny) {
							list.add(Messages.PlanningFolderSelectionDialog_any);
						}else{
							list.add(Messages.PlanningFolderSelectionDialog_none);
						}						
						return list;
					}else{
						List<PlanningFolder> list = new ArrayList<PlanningFolder>();
						list.add(planningFolder);
						return list;
					}
				}
			
				public boolean isEmpty() {
					return false;
				}};
			// Passing true scrolls the tree so the chosen item is visible.
			treeViewer.setSelection(selection, true);
		}
	}

    protected void okPressed(){
    	IStructuredSelection selection = (IStructuredSelection)treeViewer.getSelection();
    	Object firstSelection = selection.getFirstElement();
    	// For example, choosing the NONE entry sets selected to the NONE text and planningFolder
    	// to null.
    	if (firstSelection != null) {
    		this.selected = firstSelection.toString();
    	}
        if (firstSelection instanceof PlanningFolder){
        	planningFolder = (PlanningFolder)selection.getFirstElement();
        }else{
        	planningFolder = null;
        }
        // The checkbox is read here, before super.okPressed closes the dialog and disposes its
        // widgets.
        if ( recursiveButton != null){
	        recursive = recursiveButton.getSelection();
        }
        super.okPressed();
    }
    
    protected void createButtonsForButtonBar(Composite parent) {
    	// Modeless dialogs get only a Close button under CANCEL_ID, so okPressed is never reached
    	// from a button.
    	if (modeless) {
    		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
        }else{
        	super.createButtonsForButtonBar(parent);
        }
    }
    
    /**
     * Reads the live viewer, so the tree must still exist. As a side effect it also overwrites
     * planningFolder.
     */
    public PlanningFolder getSelectedPlanningFolder(){
    	IStructuredSelection selection = (IStructuredSelection)treeViewer.getSelection();
    	Object firstSelection = selection.getFirstElement();
        if (firstSelection instanceof PlanningFolder){
        	planningFolder = (PlanningFolder)firstSelection;
        }else{
        	planningFolder = null;
        }
        return planningFolder;
    }

    public boolean isAnySelected() {
        // Returns false before the tree is created or when the first selected element is anything
        // other than ANY.
        if (treeViewer != null){
	        IStructuredSelection selection = (IStructuredSelection)treeViewer.getSelection();
	    	if (selection.getFirstElement() != null && selection.getFirstElement().equals(ANY)){
	    		return true;
	    	}else{
	    		return false;
	    	}
	    }else{
	    	return false;
	    }
    }

    
    /**
     * The result is cached until refresh or the inactive toggle clears it. Arrays.sort orders
     * folders by PlanningFolder's natural ordering.
     */
    private PlanningFolder[] getRootPlanningFolders(){
    	if (rootPlanningFolders == null){
    		List<PlanningFolder> rootFolders = new ArrayList<PlanningFolder>();
        	for (IGalroToSite galroToSite : projectPlanningFolders) {
        		PlanningFolderSite pFolderSite = (PlanningFolderSite)galroToSite;
        		PlanningFolder planningFolder = pFolderSite.getPlanningFolder();
        		// A folder counts as a root when its parent id starts with "PlanningApp". It is
        		// then kept if hidden folders are shown or it is neither hidden nor frozen.
        		if (planningFolder.getParentFolderId().startsWith("PlanningApp") && (showHidden || !planningFolder.isHiddenOrFrozen())){
        			rootFolders.add(planningFolder);
        		}
        	}
        	rootPlanningFolders = new PlanningFolder[rootFolders.size()];
        	rootFolders.toArray(rootPlanningFolders);
        	Arrays.sort(rootPlanningFolders);
    	}
    	return rootPlanningFolders;
    }
    
    /**
     * Closes this dialog
     * 
     * @return <code>true</code> if the dialog was closed and 
     * <code>false</code> if it is still open
     */
    public boolean close() {
    	// Saves position and size while the shell still exists, before super.close disposes it.
    	if (modeless) {
    		saveLocation();		
    	}
    	// Set before the inherited close runs.
    	this.closed = true;
        return super.close();
    }

	public boolean isClosed() {
		return closed;
	}
    
    protected Button createButton(Composite parent, int id, String label,
            boolean defaultButton) {
        Button button = super.createButton(parent, id, label, defaultButton);
        if (id == IDialogConstants.OK_ID) {
        	this.okButton = button;
        	// OK starts disabled when no folder was preselected. The tree's selection listener
        	// enables it later.
        	if (planningFolder == null) {
        		okButton.setEnabled(false);
        	}
        }
        return button;
    }

	class PlanningFolderLabelProvider extends LabelProvider{
		
		/**
		 * The icon is chosen by folder type (case-insensitive) and hidden state. For example, a
		 * hidden "iteration" folder gets inactiveiteration16.png, and a type other than iteration
		 * or release gets planning_folder_hidden.gif. The registry image is then passed through
		 * the plugin decorator.
		 */
		public Image getImage(Object element){
			if (element instanceof PlanningFolder){
				PlanningFolder pf = (PlanningFolder)element;
				boolean isHidden = pf.isHidden();
				String pfType = pf.getFolderType();
				String imgKey = isHidden ? "planning_folder_hidden.gif" : "planning_folder.gif";
				if("iteration".equalsIgnoreCase(pfType))
					imgKey = isHidden ? "inactiveiteration16.png" : "activeiteration16.png";
				else if("release".equalsIgnoreCase(pfType))
					imgKey = isHidden ? "inactiverelease16.png" : "activerelease16.png";

                Image image = Activator.getDefault().getImageRegistry().get(imgKey);
                return Activator.getDefault().getDecorator().getImage(image, element);
			}
			return null;
		}
		
		public String getText(Object element){
			if (element instanceof PlanningFolder){
				PlanningFolder pf = (PlanningFolder)element;
				return pf.getTitle();
			}
			// Anything that is not a folder, such as the NONE and ANY strings, is labelled with
			// its toString.
			return super.getText(element);
		}
		
	}
	
	/**
	 * Scans every site on each call, so expanding n folders costs about n times the list length.
	 * Folders with a null parent id are skipped.
	 */
	private PlanningFolder[] getChildPlanningFolders(PlanningFolder planningFolder){
		List<PlanningFolder> childList = new ArrayList<PlanningFolder>();
		for (IGalroToSite galroToSite : projectPlanningFolders) {
			PlanningFolderSite pFolderSite = (PlanningFolderSite)galroToSite;
			PlanningFolder childFolder = pFolderSite.getPlanningFolder();
			if (childFolder.getParentFolderId() != null && 
					childFolder.getParentFolderId().equals(planningFolder.getId())){
				if (showHidden || !childFolder.isHiddenOrFrozen()){
					childList.add(childFolder);
				}
			}
		}		
		PlanningFolder[] childFolders = new PlanningFolder[childList.size()];
		childList.toArray(childFolders);
		// Siblings use the same natural ordering as the roots.
		Arrays.sort(childFolders);
		return childFolders;
	}
	
	class PlanningFolderContentProvider extends WorkbenchContentProvider{			
		public Object[] getChildren(Object element) {
			if (element instanceof PlanningFolderSelectionDialog){
				List<Object> childList = new ArrayList<Object>();
				if (showAny) {
					childList.add(ANY);
				}
				if (showNone) {
					childList.add(NONE);
				}
				// Writes the cache field that getRootPlanningFolders has already filled, so it
				// stays consistent.
				rootPlanningFolders = getRootPlanningFolders();
				for (PlanningFolder planningFolder : rootPlanningFolders) {
					childList.add(planningFolder);
				}
				Object[] children = new Object[childList.size()]; 
				childList.toArray(children);
				return children;
			}else if (element instanceof PlanningFolder){
				return PlanningFolderSelectionDialog.this.getChildPlanningFolders((PlanningFolder)element);
			}
			// Any other element type falls back to WorkbenchContentProvider.
			return super.getChildren(element);
		}
		
	    public Object[] getElements(Object element) {
	        return getChildren(element);
	    }
	
	    /**
	     * Every non-string reports children, and a folder's real emptiness is found only when
	     * getChildren runs.
	     */
	    public boolean hasChildren(Object element){
	    	if (element instanceof String) {
	    		return false;
	    	}else{
	    		return true;
	    	}
	    }

	}

	/**
	 * If the dialog is already open, call setSelection afterwards to apply this to the tree.
	 */
	public void setPlanningFolder(PlanningFolder planningFolder) {
		this.planningFolder = planningFolder;
	}

	public PlanningFolder getPlanningFolder() {
		return planningFolder;
	}

	public String getSelected() {
		return selected;
	}

	/**
	 * Controls whether the show-inactive checkbox is built, so it must be set before the dialog
	 * opens.
	 */
	public void setSupports54(boolean supports54) {
		this.supports54 = supports54;
	}

	public boolean isRecursive() {
		return recursive;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	/**
	 * Adds or removes the NONE entry and also decides whether a null folder is preselected at all.
	 */
	public void setShowNone(boolean showNone) {
		this.showNone = showNone;
	}

	public void setShowAny(boolean showAny) {
		this.showAny = showAny;
	}

	public void setSelectAny(boolean selectAny) {
		this.selectAny = selectAny;
	}

	public void setShowRecursiveButton(boolean showRecursiveButton) {
		this.showRecursiveButton = showRecursiveButton;
	}

	public boolean isShowHidden() {
		return showHidden;
	}
	
	/**
	 * A stored x of -1 means there is no saved position. getInt throws NumberFormatException for a
	 * missing key, and that is caught here so the inherited placement is used. y is read only once
	 * x is valid.
	 */
	protected Point getInitialLocation(Point initialSize) {

		if (modeless) {
			int x = -1;
			int y = -1;
			try {
				x = settings
						.getInt("PlanningFolderSelectionDialog.location.x");
				if (x != -1) {
					y = settings
							.getInt("PlanningFolderSelectionDialog.location.y");
					return new Point(x, y);
				}
			} catch (NumberFormatException e) {
				// Do nothing
			}
		}
		return super.getInitialLocation(initialSize);
	}

	/*
	 * @see org.eclipse.jface.window.Window#getInitialSize()
	 */
	protected Point getInitialSize() {
		// The saved size is used only if both dimensions were read. If either is missing, the
		// default size applies.
		if (modeless) {
			int x = -1;
			int y = -1;
			try {
				x = settings.getInt("PlanningFolderSelectionDialog.size.x");
				y = settings.getInt("PlanningFolderSelectionDialog.size.y");
			} catch (NumberFormatException e) {
				// Do nothing
			}
			if (x != -1 && y != -1) {
				return new Point(x, y);
			}
			return super.getInitialSize();
		} else {
			return super.getInitialSize();
		}
	}

	/**
	 * Saves the location and size of this dialog to the settings
	 */
	protected void saveLocation() {
		// Returns early when the shell is missing or disposed, because its bounds can no longer be
		// read.
		if (getShell() == null || getShell().isDisposed()) {
			return;
		}
		// Writes the four keys that getInitialLocation and getInitialSize read back the next time
		// a modeless dialog opens.
		int x = getShell().getLocation().x;
		int y = getShell().getLocation().y;
		settings.put("PlanningFolderSelectionDialog.location.x", x);
		settings.put("PlanningFolderSelectionDialog.location.y", y);
		x = getShell().getSize().x;
		y = getShell().getSize().y;
		settings.put("PlanningFolderSelectionDialog.size.x", x);
		settings.put("PlanningFolderSelectionDialog.size.y", y);
	}

}
