// Stand-in for Subclipse: adds a repository location picked on a repository provider's page
package org.tigris.subversion.subclipse.ui.wizards;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.osgi.framework.Bundle;
import org.tigris.subversion.subclipse.ui.SVNUIPlugin;

/**
 * The first page lists the repository providers; the next page is the
 * chosen provider's {@link SVNRepositoryProviderWizardPage}, created from the
 * <code>class</code> of its <code>svnRepositoryProvider</code> element through
 * the constructor <code>(String pageName, String title)</code>. Finishing
 * adds the repository URL the provider's page gives to the repository
 * locations.
 */
public class NewRepositoryLocationWizard extends Wizard {

	private static final String ATTRIBUTE_ID = "id"; //$NON-NLS-1$

	private static final String ATTRIBUTE_NAME = "name"; //$NON-NLS-1$

	private static final String ATTRIBUTE_CLASS = "class"; //$NON-NLS-1$

	private final List<IConfigurationElement> providers;

	private final Map<IConfigurationElement, SVNRepositoryProviderWizardPage> providerPages = new HashMap<IConfigurationElement, SVNRepositoryProviderWizardPage>();

	private ProviderSelectionPage selectionPage;

	public NewRepositoryLocationWizard() {
		setWindowTitle("New Repository Location");
		setForcePreviousAndNextButtons(true);
		providers = SVNUIPlugin.getPlugin().getRepositoryProviders();
	}

	@Override
	public void addPages() {
		selectionPage = new ProviderSelectionPage();
		addPage(selectionPage);
	}

	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		if (page == selectionPage && selectionPage.getProvider() != null) {
			return getProviderPage(selectionPage.getProvider());
		}
		return null;
	}

	@Override
	public boolean canFinish() {
		IWizardPage page = getContainer().getCurrentPage();
		return page instanceof SVNRepositoryProviderWizardPage && page.isPageComplete();
	}

	@Override
	public boolean performFinish() {
		SVNRepositoryProviderWizardPage page = (SVNRepositoryProviderWizardPage) getContainer().getCurrentPage();
		String url = page.getSelectedUrl();
		if (url == null || url.isEmpty()) {
			page.setErrorMessage("Select a repository.");
			return false;
		}
		SVNUIPlugin.getPlugin().addRepositoryLocation(url);
		MessageDialog.openInformation(getShell(), getWindowTitle(), "The repository location " + url
				+ " has been added.");
		return true;
	}

	private SVNRepositoryProviderWizardPage getProviderPage(IConfigurationElement provider) {
		SVNRepositoryProviderWizardPage page = providerPages.get(provider);
		if (page == null) {
			try {
				Bundle bundle = Platform.getBundle(provider.getContributor().getName());
				Class<?> pageClass = bundle.loadClass(provider.getAttribute(ATTRIBUTE_CLASS));
				page = (SVNRepositoryProviderWizardPage) pageClass.getConstructor(String.class, String.class)
						.newInstance(provider.getAttribute(ATTRIBUTE_ID), provider.getAttribute(ATTRIBUTE_NAME));
			} catch (Exception | LinkageError e) {
				SVNUIPlugin.getPlugin().getLog().error("Could not create the page of repository provider " //$NON-NLS-1$
						+ provider.getAttribute(ATTRIBUTE_ID), e);
				selectionPage.setErrorMessage("The page of " + provider.getAttribute(ATTRIBUTE_NAME)
						+ " could not be created.");
				return null;
			}
			addPage(page);
			providerPages.put(provider, page);
		}
		return page;
	}

	/**
	 * Lists the repository providers.
	 */
	private class ProviderSelectionPage extends WizardPage {

		private TableViewer viewer;

		ProviderSelectionPage() {
			super("providers", "Repository Provider", null); //$NON-NLS-1$
			setDescription("Choose where the repository is hosted.");
			setPageComplete(false);
		}

		public void createControl(Composite parent) {
			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayout(new GridLayout());
			viewer = new TableViewer(composite, SWT.SINGLE | SWT.BORDER);
			viewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
			viewer.setContentProvider(ArrayContentProvider.getInstance());
			viewer.setLabelProvider(new LabelProvider() {
				@Override
				public String getText(Object element) {
					return ((IConfigurationElement) element).getAttribute(ATTRIBUTE_NAME);
				}
			});
			viewer.setInput(providers);
			viewer.addSelectionChangedListener(event -> {
				setErrorMessage(null);
				setPageComplete(getProvider() != null);
			});
			viewer.addDoubleClickListener(event -> {
				if (canFlipToNextPage()) {
					getContainer().showPage(getNextPage());
				}
			});
			if (providers.isEmpty()) {
				setMessage("No repository providers are installed.", WARNING);
			} else if (providers.size() == 1) {
				viewer.setSelection(new StructuredSelection(providers.get(0)));
			}
			setControl(composite);
		}

		IConfigurationElement getProvider() {
			if (viewer == null) {
				return null;
			}
			return (IConfigurationElement) viewer.getStructuredSelection().getFirstElement();
		}

	}

}
