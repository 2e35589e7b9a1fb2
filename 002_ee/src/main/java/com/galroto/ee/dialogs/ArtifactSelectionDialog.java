/*
 * A resizable JFace dialog shows a project's queries as a tree that loads on demand and lets the
 * user pick one or more artifacts from it. The tree input is a ProjectQueriesSite parented to the
 * given project. The inner content provider fetches children under a busy cursor and keeps only
 * QuerySite children below query categories. A selection listener enables OK only for an allowed
 * selection of artifacts; on OK the selection is copied into the array the public getters read.
 * The shell's location and size are saved to plugin dialog settings on OK or cancel and restored
 * when the dialog next opens.
 */
package com.galroto.ee.dialogs;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.SiteViewLabelProvider;
import com.galroto.desktop.views.SiteViewSorter;
import com.galroto.ee.Activator;
import com.galroto.ee.ArtifactSite;
import com.galroto.ee.Messages;
import com.galroto.ee.ProjectQueriesSite;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.QueryCategorySite;
import com.galroto.ee.QuerySite;
import com.galroto.ee.webclient.SoapClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.model.WorkbenchContentProvider;

/**
 * 
 * This class is used for displaying a tree containing the list of queries for the specified
 * project, letting the user choose one of the artifacts from the queries.
 */
public class ArtifactSelectionDialog extends Dialog {
	private ProjectSite projectSite;
	private boolean multipleSelection;
    private Button okButton;
    private TreeViewer treeViewer;
    private ArtifactSite[] selectedArtifacts;
    /**
     * Scratch slot shared by every getChildren call: the busy-indicator Runnable writes it and
     * getChildren returns it after showWhile finishes.
     */
    private Object[] childSites;
	/**
	 * Plugin-wide settings; all keys used here start with TaskSelectionDialog, so they are shared
	 * with any other dialog using the same keys.
	 */
	private IDialogSettings settings = Activator.getDefault().getDialogSettings();
    
	public ArtifactSelectionDialog(Shell parentShell, ProjectSite projectSite, boolean multipleSelection) {
	    super(parentShell);
	    // SWT.RESIZE is added to the default style so the user can resize the shell; that size is
	    // what saveLocation stores.
	    int shellStyle = getShellStyle();
	    shellStyle |= SWT.RESIZE;
	    setShellStyle(shellStyle);
	    this.projectSite = projectSite;
	    this.multipleSelection = multipleSelection;
	}

    protected Control createDialogArea(Composite parent) {
        
        if (multipleSelection)
        	getShell().setText(Messages.TaskSelectionDialog_selectTasks);
        else
        	getShell().setText(Messages.TaskSelectionDialog_selectTask);
        
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		treeViewer = new TreeViewer(composite);
		treeViewer.setSorter(new SiteViewSorter());
		treeViewer.setLabelProvider(new SiteViewLabelProvider());
		treeViewer.setContentProvider(new ArtifactContentProvider());
		treeViewer.setUseHashlookup(true);

		GridData layoutData = new GridData();
		layoutData.grabExcessHorizontalSpace = true;
	    layoutData.grabExcessVerticalSpace = true;
	    layoutData.horizontalAlignment = GridData.FILL;
		layoutData.verticalAlignment = GridData.FILL;
		layoutData.minimumHeight = 300;
		layoutData.minimumWidth = 300;
		treeViewer.getControl().setLayoutData(layoutData);
		
	    // The supports65 flag comes from the SOAP client of this project's site, and setParent
	    // links the root node to the project so its children belong to it.
	    ProjectQueriesSite projectQueriesSite = new ProjectQueriesSite(SoapClient.getSoapClient(projectSite.getSourceForgeSite()).supports65());
		projectQueriesSite.setParent(projectSite);
		treeViewer.setInput(projectQueriesSite);	
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			public void selectionChanged(SelectionChangedEvent event) {
				boolean okEnabled = false;
				IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
				// OK needs a non-empty selection, and in single mode exactly one item; for
				// example, two artifacts selected with multipleSelection false leaves OK disabled.
				if (!selection.isEmpty() && (multipleSelection || selection.size() == 1)) {
					okEnabled = true;
					Iterator iter = selection.iterator();
					while(iter.hasNext()) {
						// Any selected node that is not an ArtifactSite, such as a query or
						// category, disables OK.
						if (!(iter.next() instanceof ArtifactSite)) {
							okEnabled = false;
							break;
						}
					}
				} 
				okButton.setEnabled(okEnabled);
			}
		});
		treeViewer.addOpenListener(new IOpenListener() {
			
			public void open(OpenEvent event) {
				// Opening a node, for example by double-click, acts as OK only when the selection
				// listener has enabled the button.
				if (okButton.isEnabled())
					okPressed();
			}
		});
		return composite;
    }

	protected void okPressed() {
		// The bounds are stored before super.okPressed closes the shell, because saveLocation
		// reads them from the live shell.
		saveLocation();
		IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
		List artifacts = selection.toList();
		selectedArtifacts = new ArtifactSite[artifacts.size()];
		// Copying into an ArtifactSite array relies on the listener's rule that every selected
		// element is an ArtifactSite.
		artifacts.toArray(selectedArtifacts);
		super.okPressed();
	}
	
	protected void cancelPressed() {
		saveLocation();
		super.cancelPressed();
	}
	
	public boolean isSelectionEmpty() {
        // selectedArtifacts is assigned only in okPressed, so this and the other getters are
        // meaningful only after the dialog ends with OK.
        if (selectedArtifacts.length == 0) {
            return true;
        }
        return false;
	}
	
    public ArtifactSite[] getSelectedArtifacts() {
        return selectedArtifacts;
    }
    
    public String getSelection() {
    	StringBuffer selection = new StringBuffer();
    	// The artifact ids are joined with single spaces; ids 12 and 7 give "12 7".
    	for (int i = 0; i < selectedArtifacts.length; i++) {
   			if (i > 0)
   				selection.append(" "); //$NON-NLS-1$
    		selection.append(selectedArtifacts[i].getArtifactId());
    	}
    	return selection.toString();
    }
    
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
	    Button button = super.createButton(parent, id, label, defaultButton);
	    if (id == IDialogConstants.OK_ID) {
	    	okButton = button;
	    	// OK starts disabled and only the selection listener turns it on.
	    	okButton.setEnabled(false);
	    }
	    return button;
	}
	
	private void saveLocation() {
		int x = getShell().getLocation().x;
		int y = getShell().getLocation().y;
		settings.put("TaskSelectionDialog.location.x", x); //$NON-NLS-1$
		settings.put("TaskSelectionDialog.location.y", y); //$NON-NLS-1$
		
		x = getShell().getSize().x;
		y = getShell().getSize().y;
		settings.put("TaskSelectionDialog.size.x", x); //$NON-NLS-1$
		settings.put("TaskSelectionDialog.size.y", y); //$NON-NLS-1$	
	}
	
	protected Point getInitialLocation(Point initialSize) {
		try {
			// A stored location is reused; if the keys are missing or do not parse, getInt throws
			// and the default placement is used.
			int x = settings.getInt("TaskSelectionDialog.location.x"); //$NON-NLS-1$
			int y = settings.getInt("TaskSelectionDialog.location.y"); //$NON-NLS-1$
			return new Point(x, y);
		} catch (NumberFormatException e) {
			return super.getInitialLocation(initialSize);
		}
	}
	
	protected Point getInitialSize() {
		try {
			// Same fallback for size: a stored width and height are reused, otherwise the default
			// size is used.
			int x = settings.getInt("TaskSelectionDialog.size.x"); //$NON-NLS-1$
			int y = settings.getInt("TaskSelectionDialog.size.y"); //$NON-NLS-1$
			return new Point(x, y);
		} catch (NumberFormatException e) {
			return super.getInitialSize();
		}
	}
	
	class ArtifactContentProvider extends WorkbenchContentProvider {	    
	    public Object[] getChildren(final Object parentElement) {		
	        // Reset first, so a parent that is not an IGalroToSite yields null rather than the
	        // previous node's children.
	        childSites = null;
	        BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
	            public void run() {
	            	if (parentElement instanceof IGalroToSite) {
		    			Object[] children = ((IGalroToSite) parentElement).getChildren();
		    			// Under a query category, other than the project root, only QuerySite
		    			// children are kept, so only queries appear there.
		    			if (parentElement instanceof QueryCategorySite && !(parentElement instanceof ProjectQueriesSite)){
		    				List<Object> childList = new ArrayList<Object>();
		    				for (Object child : children) {
		    					if (child instanceof QuerySite)
		    						childList.add(child);
		 	    				// The array is rebuilt after each child is checked, so after the
		 	    				// last pass it holds every QuerySite child.
		 	    				childSites = new Object[childList.size()];
			    				childList.toArray(childSites);
		    				}
		    			} else {
		    				childSites = children;
		    			}
		    		}
	            }
	        });
	        return childSites;
	    }

	    public Object[] getElements(Object inputElement) {		    	
	    	// Top-level elements go through the same fetch and filtering as any other node.
	    	return getChildren(inputElement);
	    }
	    
	    public boolean hasChildren(Object element) {
	    	// Every non-artifact node reports children without fetching them, so nodes are
	    	// expanded lazily and no remote call is made just to draw them.
	    	if (element instanceof ArtifactSite) {
	    		return false;
	    	} else {
	    		return true;
	    	}
	    }
	}

}
