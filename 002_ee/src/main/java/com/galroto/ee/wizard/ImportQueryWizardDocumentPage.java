/*
 * Lets the user pick one query definition document from a tree whose root is the SourceForgeSite
 * given to the constructor. createControl builds a single-selection TreeViewer. Its content
 * provider expands the site into project sites, each project into its folders and query definition
 * documents, and each folder into further folders and documents, with every fetch shown under a
 * busy cursor. A selection listener recomputes page completion through canFinish, and getDocument
 * returns the chosen document. Both read treeViewer, so they need createControl to have run first.
 */
package com.galroto.ee.wizard;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.SiteViewSorter;
import com.galroto.ee.DocumentFileSite;
import com.galroto.ee.DocumentFolderSite;
import com.galroto.ee.DocumentsSite;
import com.galroto.ee.Messages;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.QueryDefinitionDocumentFileSite;
import com.galroto.ee.SourceForgeSite;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class ImportQueryWizardDocumentPage extends WizardPage
{

	private SourceForgeSite sourceForgeSite;

	private TreeViewer treeViewer;

	public static final String PAGE_NAME = "documentPage"; //$NON-NLS-1$

	public ImportQueryWizardDocumentPage(SourceForgeSite sourceForgeSite)
	{
		super(PAGE_NAME, Messages.ImportQueryWizardDocumentPage_1, null);
		this.sourceForgeSite = sourceForgeSite;
		setDescription(Messages.ImportQueryWizardDocumentPage_2);
		// The page starts incomplete because nothing can be selected until the tree exists and the
		// user picks a document.
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent)
	{
		// Create a composite to hold the children
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(data);

		// SWT.SINGLE allows at most one selected node, so getFirstElement in canFinish and
		// getDocument always sees the whole selection.
		treeViewer = new TreeViewer(composite, SWT.BORDER | SWT.SINGLE);
		data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 400;
		treeViewer.getTree().setLayoutData(data);
		treeViewer.setContentProvider(new DocumentContentProvider());
		treeViewer.setLabelProvider(new DocumentLabelProvider());
		treeViewer.setSorter(new SiteViewSorter());

		// Setting the input makes the viewer call getElements with sourceForgeSite, so the top
		// level shows only its project sites.
		treeViewer.setInput(sourceForgeSite);

		ISelectionChangedListener selectionChangedListener = new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// This runs on every selection change, deselection included, so Finish follows the
				// current choice; selecting a folder, for example, turns completion back off.
				setPageComplete(canFinish());
			}
		};
		treeViewer.addSelectionChangedListener(selectionChangedListener);

		// Set the control
		setControl(composite);
	}

	/**
	 * The page can finish only when the selected node is a QueryDefinitionDocumentFileSite. An
	 * empty selection gives a null first element, and a project or folder fails the instanceof
	 * test, so both return false.
	 */
	public boolean canFinish()
	{
		IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
		return (selection.getFirstElement() instanceof QueryDefinitionDocumentFileSite);
	}

	public QueryDefinitionDocumentFileSite getDocument()
	{
		QueryDefinitionDocumentFileSite documentSite = null;
		IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
		// The same test as canFinish, so this returns null exactly when canFinish would return
		// false.
		if (selection.getFirstElement() instanceof QueryDefinitionDocumentFileSite)
		{
			documentSite = (QueryDefinitionDocumentFileSite) selection.getFirstElement();
		}
		return documentSite;
	}

	/**
	 * Casting to IGalroToSite holds because getChildren only ever returns IGalroToSite nodes, and
	 * the viewer input itself is never labelled.
	 */
	private class DocumentLabelProvider extends LabelProvider
	{

		@Override
		public Image getImage(Object element)
		{
			return ((IGalroToSite) element).getImage();
		}

		@Override
		public String getText(Object element)
		{
			return ((IGalroToSite) element).getText();
		}

	}

	private class DocumentContentProvider implements ITreeContentProvider
	{
		/**
		 * Results are gathered for three parent kinds; any other parent yields an empty array
		 * rather than null.
		 */
		public Object[] getChildren(Object parentElement)
		{

			final List<IGalroToSite> documentSites = new ArrayList<IGalroToSite>();

			if (parentElement instanceof SourceForgeSite)
			{
				// ask for children
				BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
					public void run()
					{
						IGalroToSite[] sites = sourceForgeSite.getChildren();
						for (IGalroToSite site : sites)
						{
							if (site instanceof ProjectSite)
							{
								documentSites.add(site);
							}
						}
					}
				});
			}
			else if (parentElement instanceof ProjectSite)
			{
				final ProjectSite projectSite = (ProjectSite) parentElement;
				// A new DocumentsSite is parented to the project on each expansion and used only
				// to fetch children, so folders and documents appear directly under the project
				// node.
				final DocumentsSite documentsSite = new DocumentsSite();
				documentsSite.setParent(projectSite);

				BusyIndicator.showWhile(Display.getDefault(), new Runnable() {

					public void run()
					{
						// ask for children
						IGalroToSite[] documents = documentsSite.getChildren();
						for (IGalroToSite document : documents)
						{
							//include all folders and query definition documents
							if (includeDocumentSite(document))
							{
								documentSites.add(document);								
							}
						}					
					}
					
				});

			}
			else if (parentElement instanceof DocumentFolderSite)
			{
				final DocumentFolderSite documentFolderSite = (DocumentFolderSite) parentElement;
				
				BusyIndicator.showWhile(Display.getDefault(), new Runnable() {

					public void run()
					{
						// ask for children

						IGalroToSite[] documents = documentFolderSite.getChildren();
						for (IGalroToSite document : documents)
						{
							//include all folders and query definition documents
							if (includeDocumentSite(document))
							{
								documentSites.add(document);								
							}
						}
					}
					
				});
			}
			IGalroToSite[] documentSiteArray = new IGalroToSite[documentSites.size()];
			documentSites.toArray(documentSiteArray);
			return documentSiteArray;
		}

		public Object getParent(Object element)
		{
			return ((IGalroToSite) element).getParent();
		}

		/**
		 * hasChildren answers without fetching anything, so projects and folders always get an
		 * expander even if expanding them later shows no children.
		 */
		public boolean hasChildren(Object element)
		{
			// every node except document files is treated as having children
			if (element instanceof DocumentFileSite)
			{
				return false;
			}
			return true;
		}

		// the given parameter is always the input object
		public Object[] getElements(Object element)
		{
			return getChildren(element);
		}

		public void dispose()
		{
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{
		}

		/**
		 * Folders are kept so the user can navigate deeper; any document file that is not a query
		 * definition is dropped from the tree.
		 */
		private boolean includeDocumentSite(IGalroToSite documentSite)
		{ 
			//include all folders and query definition documents
			if((documentSite instanceof DocumentFolderSite) || (documentSite instanceof QueryDefinitionDocumentFileSite))
			{
				return true;
			}
			else
			{
				return false;
			}				
		}
	}

}
