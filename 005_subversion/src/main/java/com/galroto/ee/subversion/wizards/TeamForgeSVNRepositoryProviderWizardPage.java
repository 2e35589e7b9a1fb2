/*
 * Wizard page that lets the user pick a Subversion repository from a tree of sites, their projects
 * and each project's repositories, and hand its URL back to the base page. The tree's input is the
 * page itself, which the inner content provider maps to the registered sites; deeper levels are
 * fetched remotely through SoapClient only when a node is expanded, under a busy cursor. A
 * selection listener keeps the page complete only while a repository node is selected, which
 * getSelectedUrl relies on. A button opens a site-creation wizard and then refreshes the tree so a
 * new site shows up.
 */
package com.galroto.ee.subversion.wizards;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.desktop.views.SiteViewLabelProvider;
import com.galroto.desktop.views.SiteViewSorter;
import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.desktop.wizards.NewGalroToSiteWizard;
import com.galroto.ee.Messages;
import com.galroto.ee.NotAuthorizedSite;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.SourceForgeSiteProvider;
import com.galroto.ee.subversion.SourceForgeSubversionRepositorySite;
import com.galroto.ee.subversion.SubversionRepositorySiteProvider;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.ee.wizard.NewTeamForgeSiteWizard;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.tigris.subversion.subclipse.ui.wizards.CloudForgeComposite;
import org.tigris.subversion.subclipse.ui.wizards.SVNRepositoryProviderWizardPage;

public class TeamForgeSVNRepositoryProviderWizardPage extends
        SVNRepositoryProviderWizardPage
{
    /**
     * Created in createControl; getSelectedUrl and both listeners read it, so none of them may run
     * before the control exists.
     */
    private TreeViewer treeViewer;

    public TeamForgeSVNRepositoryProviderWizardPage(String pageName, String title)
    {
        super(pageName, title);
        // The page starts incomplete and only the selection listener changes that, so the wizard
        // cannot advance until a repository node is chosen.
        this.setPageComplete(false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
     */
    public void createControl(Composite parent)
    {
        Composite outerContainer = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        // A single column stacks the tree, the add-site button and the bottom composite
        // vertically.
        layout.numColumns = 1;
        outerContainer.setLayout(layout);
        outerContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        treeViewer = new TreeViewer(outerContainer, SWT.BORDER | SWT.SINGLE);
        GridData data = new GridData(GridData.FILL_BOTH);
        // Gives the tree a preferred height of 175 pixels so it keeps a usable size within the
        // fill-both cell.
        data.heightHint = 175;
        treeViewer.getTree().setLayoutData(data);
        TeamForgeContentProvider cp = new TeamForgeContentProvider();
        treeViewer.setContentProvider(cp);
        treeViewer.setLabelProvider(new SiteViewLabelProvider());
        treeViewer.setSorter(new SiteViewSorter());
        // The page object is the input on purpose: getChildren compares by identity against this
        // page to return the root sites.
        treeViewer.setInput(this);
        ISelectionChangedListener listener = new ISelectionChangedListener()
        {
            public void selectionChanged(SelectionChangedEvent event)
            {
                IStructuredSelection selection = (IStructuredSelection) treeViewer
                        .getSelection();
                Object selectedItem = selection.getFirstElement();
                // A project, a site, an error node or an empty selection (null, for which
                // instanceof is false) all leave the page incomplete.
                TeamForgeSVNRepositoryProviderWizardPage.this
                        .setPageComplete(selectedItem instanceof SourceForgeSubversionRepositorySite);
            }
        };
        treeViewer.addSelectionChangedListener(listener);

        Button addSiteButton = new Button(outerContainer, SWT.PUSH);
        addSiteButton.setText(Messages.TeamForgeSVNRepositoryProviderWizardPage_0);
        data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
        addSiteButton.setLayoutData(data);
        addSiteButton.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                NewGalroToSiteWizard wizard = new NewTeamForgeSiteWizard();
                WizardDialog dialog = new ClosableWizardDialog(PlatformUI
                        .getWorkbench().getActiveWorkbenchWindow().getShell(),
                        wizard);
                // Nothing is updated when the dialog is cancelled.
                if (dialog.open() == Window.OK)
                {
                    IGalroToSite newSite = wizard.getNewSite();
                    GalroToSiteView galroToSiteView = GalroToSiteView
                            .getView();
                    if (galroToSiteView != null)
                    {
                        // A returned site is added to the site view as a new root; without one the
                        // view is only refreshed, and if the view is not open neither happens.
                        if (newSite != null)
                            galroToSiteView.addRootSite(newSite);
                        else
                            galroToSiteView.refresh();
                    }
                    // Refreshing re-runs the content provider from the root, so a site registered
                    // by the wizard appears in this tree as well.
                    treeViewer.refresh();
                }
            }
        });

        Composite cloudForgeComposite = new CloudForgeComposite(outerContainer, SWT.NONE);
        data = new GridData(GridData.FILL_VERTICAL
                | GridData.VERTICAL_ALIGN_END);
        cloudForgeComposite.setLayoutData(data);

        setMessage(Messages.CloudForgeSVNRepositoryProviderWizardPage_2);
        setControl(outerContainer);
    }

    public String getSelectedUrl()
    {
        IStructuredSelection selection = (IStructuredSelection) treeViewer
                .getSelection();
        // Relies on the page being complete, which the listener only allows when the first
        // selected element is a repository site; any other selection would make the cast or the
        // call fail.
        SourceForgeSubversionRepositorySite repositorySite = (SourceForgeSubversionRepositorySite) selection
                .getFirstElement();
        return repositorySite.getSiteUrl();
    }

    private class TeamForgeContentProvider implements ITreeContentProvider
    {

        /**
         * Shared result slot: the busy-cursor runnable writes it and getChildren returns it
         * afterwards, which works because BusyIndicator.showWhile runs the runnable on the calling
         * thread before returning. Each expansion overwrites the previous value.
         */
        public Object[] children;

        public void dispose()
        {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
        {
        }

        public Object[] getElements(Object inputElement)
        {
            // Top-level elements are the children of the input, so both go through the same
            // lookup.
            return getChildren(inputElement);
        }

        public Object[] getChildren(final Object parentElement)
        {
            if (parentElement == TeamForgeSVNRepositoryProviderWizardPage.this)
            {
                // Root level is every site known to the provider singleton.
                return SourceForgeSiteProvider.getInstance().getSites();
            }
            else if (parentElement instanceof SourceForgeSite
                    || parentElement instanceof ProjectSite)
            {
                if (parentElement instanceof SourceForgeSite)
                {
                    // make sure we're logged in
                    SourceForgeSite site = (SourceForgeSite) parentElement;
                    // Credentials are checked before the busy-cursor block, so any prompt happens
                    // ahead of the remote project query.
                    site.checkCredentials();

                }

                // show a busy cursor while loading
                BusyIndicator.showWhile(Display.getDefault(), new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            if (parentElement instanceof SourceForgeSite)
                            {
                                SourceForgeSite sourceForgeSite = (SourceForgeSite) parentElement;
                                SoapClient soapClient = SoapClient
                                        .getSoapClient(sourceForgeSite);
                                Set<ProjectSite> children = soapClient
                                        .getProjects(false);
                                for (ProjectSite projectSite : children)
                                {
                                    // Links each project back to the site it came from before it
                                    // becomes a tree node.
                                    projectSite
                                            .setParent((SourceForgeSite) parentElement);
                                }
                                // The array is sized to the set and then filled by toArray, so the
                                // slot holds exactly the projects returned.
                                TeamForgeContentProvider.this.children = new ProjectSite[children
                                        .size()];
                                children
                                        .toArray(TeamForgeContentProvider.this.children);
                            }
                            else if (parentElement instanceof ProjectSite)
                            {
                                ProjectSite projectSite = (ProjectSite) parentElement;
                                SoapClient soapClient = SoapClient
                                        .getSoapClient(projectSite
                                                .getSourceForgeSite());
                                // first see if we have an actual repository
                                SubversionRepositorySiteProvider
                                        .setCreateRepositoryIfNecessary(false);
                                // The flag is restored in the finally block so a failing lookup
                                // cannot leave the provider-wide setting switched off for other
                                // callers.
                                Set<IGalroToSite> matches;
                                try
                                {
                                    matches = soapClient
                                            .getProjectRepositories(projectSite);
                                }
                                finally
                                {
                                    SubversionRepositorySiteProvider
                                            .setCreateRepositoryIfNecessary(true);
                                }
                                List<IGalroToSite> children = new ArrayList<IGalroToSite>();
                                for (IGalroToSite site : matches)
                                {
                                    // Only repository nodes and not-authorized placeholders are
                                    // kept; for example a result of one repository, one
                                    // not-authorized entry and one other site yields two children.
                                    if (site instanceof SourceForgeSubversionRepositorySite
                                            || site instanceof NotAuthorizedSite)
                                    {
                                        site.setParent(projectSite);
                                        children.add(site);
                                    }
                                }

                                TeamForgeContentProvider.this.children = new IGalroToSite[children
                                        .size()];
                                children
                                        .toArray(TeamForgeContentProvider.this.children);
                            }
                            else
                            {
                                TeamForgeContentProvider.this.children = new Object[0];
                            }

                        }
                        catch (Exception e)
                        {
                            // Any failure in either lookup becomes a single error node under the
                            // expanded element instead of propagating out of the viewer.
                            ExceptionSite exceptionSite = new ExceptionSite(e);
                            TeamForgeContentProvider.this.children = new ExceptionSite[] { exceptionSite };
                        }
                    }
                });
                return children;
            }
            else
            {
                // Repository, error and other leaf nodes have no children; hasChildren already
                // reports false for them.
                return null;
            }
        }

        public Object getParent(Object element)
        {
            // No reverse lookup is provided, so the viewer cannot walk upward from an element to
            // its ancestors.
            return null;
        }

        public boolean hasChildren(Object element)
        {
            // Answers without any remote call so sites and projects always show an expand arrow;
            // an empty or failed load is only discovered when the node is opened.
            if (element instanceof SourceForgeSite
                    || element instanceof ProjectSite)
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
