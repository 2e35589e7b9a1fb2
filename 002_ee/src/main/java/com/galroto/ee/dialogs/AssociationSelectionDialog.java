/*
 * Shows the tree below the given site and lets the user pick the nodes to associate, returning
 * their object ids. Below a project, the tree shows only the child kinds that can be associated.
 * The OK button starts disabled. A selection listener enables it while at least one selected node
 * is an ISourceForgeObjectSite, and a double-click acts as OK whenever OK is enabled. okPressed
 * gathers the selected object ids, sorts them and stores them for getObjectIds and
 * getFirstObjectId, which both return null when OK was never pressed.
 */
package com.galroto.ee.dialogs;

import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.desktop.views.SiteViewContentProvider;
import com.galroto.desktop.views.SiteViewLabelProvider;
import com.galroto.desktop.views.SiteViewSorter;
import com.galroto.ee.DocumentsSite;
import com.galroto.ee.FileReleasesSite;
import com.galroto.ee.ForumsSite;
import com.galroto.ee.IQueryContainer;
import com.galroto.ee.ISourceForgeObjectSite;
import com.galroto.ee.Messages;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.RepositoriesSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.TrackersSite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class AssociationSelectionDialog extends GalroToTrayDialog {

	private SourceForgeSite sourceForgeSite;
	/**
	 * Stays null until okPressed runs; after that it holds one entry per selected object node, in
	 * sorted order.
	 */
	private String[] objectIds;
	/**
	 * Set in createButton; JFace builds the button bar after the dialog area, so the listeners
	 * added in createDialogArea find it assigned by the time they fire.
	 */
	private Button okButton;
	private TreeViewer treeViewer;

	public AssociationSelectionDialog(Shell shell, SourceForgeSite sourceForgeSite) {
		super(shell);
		this.sourceForgeSite = sourceForgeSite;
		int shellStyle = getShellStyle();
		// Adds SWT.RESIZE to the inherited style so the user can resize the dialog.
		setShellStyle(shellStyle | SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText(Messages.AssociationSelectionDialog_title);

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		treeViewer = new TreeViewer(composite);
		treeViewer.setSorter(new SiteViewSorter());
		treeViewer.setLabelProvider(new SiteViewLabelProvider());
		// The anonymous provider keeps the standard site tree but narrows what appears under a
		// project.
		treeViewer.setContentProvider(new SiteViewContentProvider() {
			@Override
			public Object[] getChildren(Object parentElement) {
				Object[] children = super.getChildren(parentElement);
				// below a project, only show the child types that can be associated
				if (parentElement instanceof ProjectSite) {
					List<Object> childList = new ArrayList<Object>();
					// Only the six listed kinds survive; for example, a project with forums,
					// trackers and one other child kind shows only forums and trackers. Children
					// of any parent other than a project pass through unchanged.
					for (Object child : children) {
						if (child instanceof IQueryContainer || child instanceof ForumsSite
								|| child instanceof DocumentsSite || child instanceof FileReleasesSite
								|| child instanceof RepositoriesSite || child instanceof TrackersSite) {
							childList.add(child);
						}
					}
					children = new Object[childList.size()];
					childList.toArray(children);
				}
				return children;
			}

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				super.inputChanged(viewer, oldInput, newInput);
				// also reset the manager
				setManager(null);
			}

		});
		// Hash lookup makes the viewer map elements to tree items through equals and hashCode, so
		// tree elements need consistent implementations of both.
		treeViewer.setUseHashlookup(true);

		GridData layoutData = new GridData();
		layoutData.grabExcessHorizontalSpace = true;
		layoutData.grabExcessVerticalSpace = true;
		layoutData.horizontalAlignment = GridData.FILL;
		layoutData.verticalAlignment = GridData.FILL;
		// Keeps the tree at least 300 by 300 pixels even when the dialog is shrunk.
		layoutData.minimumHeight = 300;
		layoutData.minimumWidth = 300;
		treeViewer.getControl().setLayoutData(layoutData);

		// Set only after the providers are installed, because the viewer asks the content provider
		// for the root's children as soon as it gets its input.
		treeViewer.setInput(sourceForgeSite);

		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				boolean okEnabled = false;
				// enable OK if at least one node with an object id is selected
				IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
				// Stops at the first object node; a selection made only of containers, such as a
				// trackers node, leaves OK disabled.
				for (Iterator iter = selection.iterator(); iter.hasNext();) {
					Object selectedObject = iter.next();
					if (selectedObject instanceof ISourceForgeObjectSite) {
						okEnabled = true;
						break;
					}
				}
				okButton.setEnabled(okEnabled);
			}
		});

		treeViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent e) {
				// Checking the enabled state keeps a double-click on a container from closing the
				// dialog.
				if (okButton.isEnabled()) {
					okPressed();
				}
			}
		});

		return composite;
	}

	@Override
	protected void okPressed() {
		List<String> idList = new ArrayList<String>();
		// calculate the object ids
		IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
		// Non-object nodes in a mixed selection are skipped, and two selected nodes with the same
		// id both add an entry.
		for (Iterator iter = selection.iterator(); iter.hasNext();) {
			Object selectedObject = iter.next();
			if (selectedObject instanceof ISourceForgeObjectSite) {
				ISourceForgeObjectSite sourceForgeObjectSite = (ISourceForgeObjectSite) selectedObject;
				idList.add(sourceForgeObjectSite.getObjectId());
			}
		}
		objectIds = new String[idList.size()];
		idList.toArray(objectIds);
		// sort the object ids
		Arrays.sort(objectIds);
		// Only after objectIds is filled does the dialog set its OK return code and close.
		super.okPressed();
	}

	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		if (id == IDialogConstants.OK_ID) {
			okButton = button;
			// OK starts disabled until the selection listener finds an object node.
			okButton.setEnabled(false);
		}
		return button;
	}

	public String[] getObjectIds() {
		return objectIds;
	}

	public String getFirstObjectId() {
		// Returns null both after Cancel and when the stored array is empty.
		return objectIds != null && objectIds.length != 0 ? objectIds[0] : null;
	}

}
