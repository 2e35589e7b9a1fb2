/*
 * Shows a tree of the user's configured sites in which expanding a site lists only those of its
 * project sites that have a Subversion service; the user picks one project as the repository
 * source. The content provider fills projectServiceMap while expanding a site, and getSelectedUrl
 * later reads the chosen project's service URL from that map. The page becomes complete only when
 * a project node is selected. The add-site button opens a wizard for a new site and then refreshes
 * the tree.
 */
package com.galroto.ee.subversion.wizards;

import com.galroto.codesion.Activator;
import com.galroto.codesion.CodesionProjectSite;
import com.galroto.codesion.CodesionSite;
import com.galroto.codesion.CodesionSiteProvider;
import com.galroto.codesion.api.CloudForgeRestClient;
import com.galroto.codesion.model.CloudForgeService;
import com.galroto.codesion.wizard.NewCloudForgeSiteWizard;
import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.desktop.views.SiteViewLabelProvider;
import com.galroto.desktop.views.SiteViewSorter;
import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.desktop.wizards.NewGalroToSiteWizard;
import com.galroto.ee.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.tigris.subversion.subclipse.ui.wizards.CloudForgeComposite;
import org.tigris.subversion.subclipse.ui.wizards.SVNRepositoryProviderWizardPage;

public class CloudForgeSVNRepositoryProviderWizardPage extends
    SVNRepositoryProviderWizardPage {

  private TreeViewer treeViewer;

  /**
   * Filled as a side effect of expanding a site in the tree. Expanding the same site again
   * overwrites its entries, so the map holds the services from the latest fetch.
   */
  private Map<CodesionProjectSite, CloudForgeService> projectServiceMap = new HashMap<CodesionProjectSite, CloudForgeService>();

  public CloudForgeSVNRepositoryProviderWizardPage(String pageName, String title) {
    super(pageName, title);
    // Nothing is selected yet, so the page starts incomplete.
    setPageComplete(false);
  }

  @Override
  public void createControl(Composite parent) {
    Composite outerContainer = new Composite(parent, SWT.NONE);
    GridLayout mainLayout = new GridLayout();
    outerContainer.setLayout(mainLayout);
    outerContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    treeViewer = new TreeViewer(outerContainer, SWT.SINGLE | SWT.BORDER);
    GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL
        | GridData.GRAB_HORIZONTAL | GridData.FILL_VERTICAL);
    data.heightHint = 175;
    treeViewer.getTree().setLayoutData(data);

    treeViewer.setContentProvider(new CloudForgeContentProvider());

    treeViewer.setLabelProvider(new SiteViewLabelProvider() {
      @Override
      public Image getImage(Object element) {
        if (element instanceof CodesionProjectSite) {
          // Project nodes get the repository icon, while sites and error nodes keep the shared
          // site-view image.
          return Activator.getDefault().getImage("source-svn.gif"); //$NON-NLS-1$
        }
        return super.getImage(element);
      }

    });

    treeViewer.setSorter(new SiteViewSorter());

    // The page itself serves as the root input, and getChildren recognizes it by identity to
    // return the top-level sites.
    treeViewer.setInput(this);

    ISelectionChangedListener selectionChangedListener = new ISelectionChangedListener() {
      public void selectionChanged(SelectionChangedEvent event) {
        IStructuredSelection selection = (IStructuredSelection) treeViewer
            .getSelection();
        Object selectedItem = selection.getFirstElement();
        // Only a project node completes the page, so getSelectedUrl can assume a project is
        // selected; a site or an error node leaves the page incomplete.
        setPageComplete(selectedItem instanceof CodesionProjectSite);
      }
    };

    treeViewer.addSelectionChangedListener(selectionChangedListener);

    Button addSiteButton = new Button(outerContainer, SWT.PUSH);
    addSiteButton.setText(Messages.CloudForgeSVNRepositoryProviderWizardPage_0);
    data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
    addSiteButton.setLayoutData(data);

    addSiteButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {

        NewGalroToSiteWizard wizard = new NewCloudForgeSiteWizard();

        WizardDialog dialog = new ClosableWizardDialog(PlatformUI
            .getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);

        // Open the wizard
        if (dialog.open() == Dialog.OK) {
          IGalroToSite newSite = wizard.getNewSite();
          GalroToSiteView galroToSiteView = GalroToSiteView.getView();

          // The site view may not be open. The tree here is refreshed either way, and because
          // getElements builds the top-level list from a new provider on every call, the new site
          // shows up.
          if (galroToSiteView != null) {
            if (newSite != null) {
              galroToSiteView.addRootSite(newSite);
            } else {
              galroToSiteView.refresh();
            }
          }
          treeViewer.refresh();
        }
      }
    });
    
    Composite cloudForgeComposite = new CloudForgeComposite(outerContainer, SWT.NONE);
    data = new GridData(GridData.VERTICAL_ALIGN_END | GridData.FILL_VERTICAL);
    cloudForgeComposite.setLayoutData(data);

    setMessage(Messages.CloudForgeSVNRepositoryProviderWizardPage_2);

    setControl(outerContainer);
  }

  /**
   * Relies on the page being complete: any selection other than a project fails the cast. The map
   * entry exists because a project only becomes visible through its site's expansion.
   */
  public String getSelectedUrl() {
    IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
    CodesionProjectSite projectSite = (CodesionProjectSite) selection.getFirstElement();
    CloudForgeService service = projectServiceMap.get(projectSite);
    return service.getUrl();
  }

  private class CloudForgeContentProvider implements ITreeContentProvider {

    /**
     * Holds the result of the runnable below so that getChildren can return it; showWhile runs the
     * runnable on the calling thread before returning.
     */
    public Object[] children;

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    public Object[] getElements(Object inputElement) {
      return getChildren(inputElement);
    }

    public Object[] getChildren(final Object parentElement) {
      if (parentElement == CloudForgeSVNRepositoryProviderWizardPage.this) {
        return new CodesionSiteProvider().getSites();
      }
      // Only sites and project sites can have children, and every other node yields null.
      if (!(parentElement instanceof CodesionSite) && !(parentElement instanceof CodesionProjectSite))
        return null;
      // Only the credential check is conditional. The busy block below runs for project sites too,
      // and they end up with an empty array.
      if (parentElement instanceof CodesionSite)
        ((CodesionSite) parentElement).checkCredentials();
        BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
          public void run() {
            try {
              if (parentElement instanceof CodesionSite) {
                List<Object> childList = new ArrayList<Object>();
                CloudForgeRestClient cloudForgeRestClient = ((CodesionSite) parentElement).getCloudForgeClient();
                // Services are fetched once per expansion. A child project is kept only if its ID
                // appears among them, and it is mapped to the first service with that ID: with
                // services for projects 7 and 9 and children 7 and 8, only project 7 is listed.
                CloudForgeService[] svnServices = cloudForgeRestClient.getServices("svn"); //$NON-NLS-1$
                List<String> projectsWithSvnService = new ArrayList<String>();
                for (CloudForgeService svnService : svnServices) {
                  projectsWithSvnService.add(Integer.toString(svnService.getProjectId()));
                }
                for (IGalroToSite childSite : ((CodesionSite) parentElement).getChildren()) {
                  if (childSite instanceof CodesionProjectSite) {
                    CodesionProjectSite projectSite = (CodesionProjectSite) childSite;
                    if (projectsWithSvnService.contains(Integer.toString(projectSite.getProject().getId()))) {
                      childList.add(projectSite);
                      for (CloudForgeService svnService : svnServices) {
                        if (svnService.getProjectId() == projectSite.getProject().getId()) {
                          projectServiceMap.put(projectSite, svnService);
                          break;
                        }
                      }
                    }
                  }                    
                }
                children = childList.toArray();
              } else {
                children = new Object[0];
              }
            } catch (Exception e) {      
              // Any exception during the fetch replaces the children with a single error node,
              // which the selection listener treats as incomplete.
              ExceptionSite exceptionSite = new ExceptionSite(e);
              children = new ExceptionSite[] { exceptionSite };
            }
          }
        });
      return children;
    }

    public Object getParent(Object element) {
      return null;
    }

    /**
     * Every site reports children before anything is fetched so that it can be expanded, and
     * project sites are leaves.
     */
    public boolean hasChildren(Object element) {
      if (element instanceof CodesionSite) {
        return true;
      }
      return false;
    }

  }

}
