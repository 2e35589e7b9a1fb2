package com.galroto.ee;

import com.galroto.desktop.DelegatingGalroToSiteProvider;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.IGalroToSiteProvider;
import com.galroto.desktop.IGalroToSiteProvider2;
import com.galroto.desktop.SiteStore;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.actions.OpenWithWebBrowserAction;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.webclient.SoapClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.internal.tasks.core.TaskRepositoryManager;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.ui.TasksUiUtil;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * The provider of the TeamForge sites, contributed to the
 * <code>com.galroto.desktop.siteProviders</code> extension point with the id
 * {@link #ID}. It remembers the sites added, changed and removed through it
 * in the desktop's site store, and gives each site its Mylyn task repository.
 */
public class SourceForgeSiteProvider implements IGalroToSiteProvider2 {

	public static final String ID = "com.galroto.ee.SfeeSiteProvider"; //$NON-NLS-1$

	private static final String GERRIT_CONNECTOR_KIND = "org.eclipse.mylyn.gerrit"; //$NON-NLS-1$

	private static volatile SourceForgeSiteProvider instance;

	private final List<SourceForgeSite> sites = new ArrayList<SourceForgeSite>();

	/**
	 * Made by the extension registry; the first one made is the instance.
	 */
	public SourceForgeSiteProvider() {
		if (instance == null) {
			instance = this;
		}
	}

	/**
	 * The provider contributed to the extension point (made, with its
	 * remembered sites, on the first call).
	 */
	public static SourceForgeSiteProvider getInstance() {
		if (instance == null) {
			IGalroToSiteProvider provider = com.galroto.desktop.Activator.getSiteProvider(ID);
			if (provider instanceof DelegatingGalroToSiteProvider) {
				provider = ((DelegatingGalroToSiteProvider) provider).getDelegate();
			}
			if (provider instanceof SourceForgeSiteProvider) {
				instance = (SourceForgeSiteProvider) provider;
			} else {
				synchronized (SourceForgeSiteProvider.class) {
					if (instance == null) {
						new SourceForgeSiteProvider();
					}
				}
			}
		}
		return instance;
	}

	public IGalroToSite[] getSites() {
		synchronized (sites) {
			return sites.toArray(new IGalroToSite[sites.size()]);
		}
	}

	/**
	 * Add a remembered site (called by the desktop at start): neither the
	 * user nor the server is asked.
	 */
	public boolean addSite(Properties properties) {
		SourceForgeSite site = makeSite(properties);
		if (site == null) {
			return false;
		}
		putSite(site);
		return true;
	}

	/**
	 * Add a site the user entered: checks the log in (the user may add the
	 * site anyway), remembers it, gives it its task repository and shows it
	 * in the Sites view.
	 */
	public IGalroToSite addSite2(Properties properties) {
		SourceForgeSite site = makeSite(properties);
		if (site == null) {
			if (PlatformUI.isWorkbenchRunning()) {
				MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.SourceForgeSiteProvider_newSite,
						Messages.SourceForgeSiteProvider_InvalidURL_Message);
			}
			return null;
		}
		if (!checkLogin(site, Messages.SourceForgeSiteProvider_newSite, Messages.SourceForgeSiteProvider_addAnyway)) {
			return null;
		}
		putSite(site);
		remember(null, site.getProperties());
		getTaskRepository(site);
		GalroToSiteView view = GalroToSiteView.getView();
		if (view != null) {
			view.addRootSite(site);
		}
		return site;
	}

	/**
	 * Remember the changed properties of a site and take its new URL, name
	 * and account, checking the log in when they changed.
	 * 
	 * @return the site, or <code>null</code> if it was not changed
	 */
	public SourceForgeSite updateSite(Properties properties) {
		return updateSite(properties, true);
	}

	/**
	 * Remember the changed properties of a site and take its new URL, name
	 * and account.
	 * 
	 * @param checkLogin
	 *            whether to check the log in when the URL or account changed
	 * @return the site, or <code>null</code> if it was not changed
	 */
	public SourceForgeSite updateSite(Properties properties, boolean checkLogin) {
		SourceForgeSite site = findSite(properties);
		if (site == null) {
			return null;
		}
		Properties remembered = site.getRememberedProperties();
		String url = properties.getProperty("url"); //$NON-NLS-1$
		String user = properties.getProperty("user"); //$NON-NLS-1$
		try {
			new URL(url);
		} catch (MalformedURLException e) {
			if (PlatformUI.isWorkbenchRunning()) {
				MessageDialog.openError(Display.getDefault().getActiveShell(),
						Messages.SourceForgeSiteProvider_changeSite, Messages.SourceForgeSiteProvider_InvalidURL_Message);
			}
			return null;
		}
		boolean connectionChanged = !Objects.equals(url, remembered.getProperty("url")) //$NON-NLS-1$
				|| !Objects.equals(user, remembered.getProperty("user")) //$NON-NLS-1$
				|| !Objects.equals(properties.getProperty("password"), remembered.getProperty("password")); //$NON-NLS-1$ //$NON-NLS-2$
		if (checkLogin && connectionChanged) {
			SourceForgeSite changed = new SourceForgeSite(properties);
			if (!checkLogin(changed, Messages.SourceForgeSiteProvider_changeSite,
					Messages.SourceForgeSiteProvider_changeAnyway)) {
				return null;
			}
		}
		site.setSiteUrl(url);
		String description = properties.getProperty("description"); //$NON-NLS-1$
		if (description != null && description.trim().length() > 0 && !description.equals(site.getText())) {
			// a renamed site is a new one: its caller still moves the queries kept under the old name
			SourceForgeSite renamed = new SourceForgeSite(properties);
			synchronized (sites) {
				sites.set(sites.indexOf(site), renamed);
			}
			site = renamed;
		}
		site.setUser(user);
		site.setPassword(properties.getProperty("password")); //$NON-NLS-1$
		site.setRememberedProperties(properties);
		remember(remembered, properties);
		return site;
	}

	/**
	 * The site the properties are of: the one with the same URL and user;
	 * for a changed URL or user, the one with the same name, URL or account.
	 */
	private SourceForgeSite findSite(Properties properties) {
		String url = properties.getProperty("url"); //$NON-NLS-1$
		String user = properties.getProperty("user"); //$NON-NLS-1$
		String description = properties.getProperty("description"); //$NON-NLS-1$
		synchronized (sites) {
			for (SourceForgeSite site : sites) {
				Properties remembered = site.getRememberedProperties();
				if (Objects.equals(url, remembered.getProperty("url")) //$NON-NLS-1$
						&& Objects.equals(user, remembered.getProperty("user"))) { //$NON-NLS-1$
					return site;
				}
			}
			for (SourceForgeSite site : sites) {
				Properties remembered = site.getRememberedProperties();
				if (Objects.equals(description, remembered.getProperty("description")) //$NON-NLS-1$
						|| Objects.equals(url, remembered.getProperty("url"))) { //$NON-NLS-1$
					return site;
				}
			}
			for (SourceForgeSite site : sites) {
				if (Objects.equals(user, site.getUser())
						&& Objects.equals(properties.getProperty("password"), site.getPassword())) { //$NON-NLS-1$
					return site;
				}
			}
		}
		return null;
	}

	/**
	 * A site made from the properties, or <code>null</code> if they hold no
	 * valid URL.
	 */
	private static SourceForgeSite makeSite(Properties properties) {
		String url = properties.getProperty("url"); //$NON-NLS-1$
		if (url == null) {
			return null;
		}
		try {
			new URL(url);
		} catch (MalformedURLException e) {
			return null;
		}
		return new SourceForgeSite(properties);
	}

	/**
	 * Add the site, replacing one with the same URL and user.
	 */
	private void putSite(SourceForgeSite site) {
		synchronized (sites) {
			int index = sites.indexOf(site);
			if (index == -1) {
				sites.add(site);
			} else {
				sites.set(index, site);
			}
		}
	}

	/**
	 * Whether the site can be logged in to; if not, the user is asked
	 * whether to go on anyway. Outside the workbench nothing is checked.
	 */
	private static boolean checkLogin(final SourceForgeSite site, String title, String question) {
		if (!PlatformUI.isWorkbenchRunning()) {
			return true;
		}
		final Exception[] error = new Exception[1];
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			public void run() {
				SoapClient connector = SoapClient.getSoapClient(site);
				try {
					connector.login();
				} catch (Exception e) {
					error[0] = e;
					SoapClient.removeSoapClient(site);
				}
			}
		});
		if (error[0] == null) {
			return true;
		}
		com.galroto.desktop.Activator.log(error[0]);
		return MessageDialog.openQuestion(Display.getDefault().getActiveShell(), title,
				error[0].getLocalizedMessage() + "\n\n" + question); //$NON-NLS-1$
	}

	private static SiteStore getSiteStore() {
		com.galroto.desktop.Activator desktop = com.galroto.desktop.Activator.getDefault();
		return desktop == null ? null : desktop.getSiteStore();
	}

	/**
	 * Remember the properties of a site, forgetting the ones it had (if its
	 * URL or user changed).
	 */
	private static void remember(Properties oldProperties, Properties properties) {
		SiteStore store = getSiteStore();
		if (store == null) {
			return;
		}
		if (oldProperties != null) {
			store.removeSite(ID, oldProperties);
		}
		store.addSite(ID, properties);
	}

	/**
	 * The Mylyn task repository of the site (or site child) with the
	 * connection, added with its account if there is none yet.
	 */
	public TaskRepository getTaskRepository(IConnectionInfoProvider connectionInfoProvider) {
		String url = TaskRepositoryManager.stripSlashes(connectionInfoProvider.getConnectionUrl());
		TaskRepositoryManager manager = TasksUiPlugin.getRepositoryManager();
		TaskRepository repository = manager.getRepository(TrackerCorePlugin.REPOSITORY_KIND, url);
		if (repository == null) {
			SourceForgeSite site = connectionInfoProvider instanceof ISourceForgeSiteChild
					? ((ISourceForgeSiteChild) connectionInfoProvider).getSourceForgeSite()
					: null;
			repository = new TaskRepository(TrackerCorePlugin.REPOSITORY_KIND, url);
			repository.setCredentials(AuthenticationType.REPOSITORY,
					new AuthenticationCredentials(connectionInfoProvider.getUserId(),
							connectionInfoProvider.getPassword()),
					site == null || site.isSavePassword());
			if (site != null) {
				repository.setRepositoryLabel(site.getText());
				if (site.getTimeZone() != null) {
					repository.setTimeZoneId(site.getTimeZone());
				}
				repository.setProperty(TrackerCorePlugin.USER_PROJECTS_ONLY,
						Boolean.toString(SourceForgeSite.SHOW_PROJECTS_MINE.equals(site.getShowProjects())));
				repository.setProperty(TrackerCorePlugin.USE_CLIENT_CERTIFICATE,
						Boolean.toString(site.isUseClientCertificate()));
			}
			manager.addRepository(repository);
		}
		return repository;
	}

	/**
	 * Open the task (artifact or task URL of the site) in the task editor;
	 * in the web browser if the task editor cannot show it.
	 */
	public void openTask(SourceForgeSite site, String url) {
		getTaskRepository(site);
		if (!TasksUiUtil.openTask(url)) {
			OpenWithWebBrowserAction.OpenSsoUrl(site, url);
		}
	}

	/**
	 * Whether the Mylyn Gerrit connector is installed.
	 */
	public static boolean isGerritConnectorInstalled() {
		return TasksUiPlugin.getRepositoryManager().getRepositoryConnector(GERRIT_CONNECTOR_KIND) != null;
	}
}
