package com.galroto.ee.dialogs;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSiteProvider;
import com.galroto.desktop.PreconfiguredSite;
import com.galroto.ee.IIntegratedAppChildSiteProvider;
import com.galroto.ee.IRenamedSiteHandler;
import com.galroto.ee.Messages;
import com.galroto.ee.MylynQuerySite;
import com.galroto.ee.QuerySite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.SourceForgeSiteProvider;
import com.galroto.ee.webclient.SoapClient;

import java.net.URL;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.internal.tasks.core.TaskRepositoryManager;
import org.eclipse.mylyn.internal.tasks.ui.RefactorRepositoryUrlOperation;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * This dialog edits a SourceForgeSite in place. On OK it pushes credential, time zone, certificate
 * and URL changes to the matching Mylyn, Gerrit and review board repositories.
 */
public class ChangeSiteDialog extends Dialog {

	private SourceForgeSite sourceForgeSite;

	private Text descriptionText;
	private Text urlText;
	private Text userText;
	private Text passwordText;
	private Button savePasswordButton;
	private Button basicButton;
	private Button certificateButton;

	private Button svnRepositoryDefaultButton;
	private Button svnRepositoryCustomButton;
	private Text svnRepositoryDefaultText;
	private Text svnRepositoryCustomText;

	private Combo timeZonesCombo;
	private Combo timeoutCombo;

	private boolean refreshNeeded;

	private Button okButton;

	public ChangeSiteDialog(Shell parentShell, SourceForgeSite sourceForgeSite) {
		super(parentShell);
		this.sourceForgeSite = sourceForgeSite;
		// Make the dialog resizable
		int shellStyle = getShellStyle();
		setShellStyle(shellStyle | SWT.RESIZE);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {

		getShell().setText(Messages.ChangeSiteDialog_title);

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(data);

		ModifyListener modifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Client certificates are offered only for URLs starting with "https:", matched
				// case-insensitively. Leaving https while the certificate option is selected falls
				// back to basic authentication.
				if (e.getSource() == urlText) {
					setDefaultSvnRepository();
					boolean https = urlText.getText().toLowerCase().startsWith(
							"https:"); //$NON-NLS-1$
					certificateButton.setEnabled(https);
					if (!https && certificateButton.getSelection()) {
						basicButton.setSelection(true);
						certificateButton.setSelection(false);
					}
				}
				okButton.setEnabled(canFinish());
			}
		};

		{
			Group group = new Group(composite, SWT.NONE);
			group.setText(Messages.ChangeSiteDialog_site);
			layout = new GridLayout();
			layout.numColumns = 2;
			group.setLayout(layout);
			group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			Label label = new Label(group, SWT.NONE);
			label.setText(Messages.ChangeSiteDialog_description);
			descriptionText = new Text(group, SWT.BORDER);
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.widthHint = 300;
			descriptionText.setLayoutData(gd);
			descriptionText.setText(sourceForgeSite.getText());
			label = new Label(group, SWT.NONE);
			label.setText("UR&L:"); //$NON-NLS-1$
			urlText = new Text(group, SWT.BORDER);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.widthHint = 300;
			urlText.setLayoutData(gd);
			urlText.setText(sourceForgeSite.getSiteUrl());
		}
		{
			Group group = new Group(composite, SWT.NONE);
			group.setText("GalroTo TeamForge credentials:"); //$NON-NLS-1$
			layout = new GridLayout();
			layout.numColumns = 2;
			group.setLayout(layout);
			group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			Label label = new Label(group, SWT.NONE);
			label.setText(Messages.userName);
			userText = new Text(group, SWT.BORDER);
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.widthHint = 300;
			userText.setLayoutData(gd);
			userText.setText(sourceForgeSite.getUser());

			Group authorizationTypeGroup = new Group(group, SWT.NONE);
			authorizationTypeGroup.setText(Messages.ChangeSiteDialog_2);
			layout = new GridLayout();
			layout.numColumns = 1;
			authorizationTypeGroup.setLayout(layout);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 2;
			authorizationTypeGroup.setLayoutData(gd);

			basicButton = new Button(authorizationTypeGroup, SWT.RADIO);
			basicButton.setSelection(true);
			basicButton.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
			basicButton.setSelection(!sourceForgeSite.isUseClientCertificate());
			basicButton.setText(Messages.ChangeSiteDialog_3);

			Group basicGroup = new Group(authorizationTypeGroup, SWT.NONE);
			layout = new GridLayout();
			layout.numColumns = 1;
			basicGroup.setLayout(layout);
			basicGroup.setText(Messages.password);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalIndent = 10;
			basicGroup.setLayoutData(gd);
			passwordText = new Text(basicGroup, SWT.PASSWORD | SWT.BORDER);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.widthHint = 300;
			passwordText.setLayoutData(gd);
			passwordText.setText(sourceForgeSite.getPassword());
			savePasswordButton = new Button(basicGroup, SWT.CHECK);
			savePasswordButton.setText(Messages.ChangeSiteDialog_1);
			savePasswordButton.setSelection(sourceForgeSite.isSavePassword());

			certificateButton = new Button(authorizationTypeGroup, SWT.RADIO);
			certificateButton.setSelection(sourceForgeSite
					.isUseClientCertificate());
			certificateButton.setText(Messages.ChangeSiteDialog_4);

			SelectionListener selectionListener = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					if (basicButton.getSelection()) {
						passwordText.setFocus();
					}
					okButton.setEnabled(canFinish());
				}
			};

			basicButton.addSelectionListener(selectionListener);
			certificateButton.addSelectionListener(selectionListener);
		}

		{
			Group group = new Group(composite, SWT.NONE);
			group.setText("SVN repository URL:"); //$NON-NLS-1$
			layout = new GridLayout();
			layout.numColumns = 2;
			group.setLayout(layout);
			group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			GridData gd;
			svnRepositoryDefaultButton = new Button(group, SWT.RADIO);
			svnRepositoryDefaultButton.setText(Messages.ChangeSiteDialog_default);
			svnRepositoryDefaultText = new Text(group, SWT.BORDER);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.widthHint = 300;
			svnRepositoryDefaultText.setLayoutData(gd);
			setDefaultSvnRepository();
			svnRepositoryDefaultText.setEnabled(false);
			svnRepositoryCustomButton = new Button(group, SWT.RADIO);
			svnRepositoryCustomButton.setText(Messages.ChangeSiteDialog_custom);

			svnRepositoryCustomText = new Text(group, SWT.BORDER);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.widthHint = 300;
			svnRepositoryCustomText.setLayoutData(gd);

			if (sourceForgeSite.getSvnRepositoryUrl() != null
					&& sourceForgeSite.getSvnRepositoryUrl().trim().length() > 0) {
				svnRepositoryCustomText.setText(sourceForgeSite
						.getSvnRepositoryUrl());
				svnRepositoryCustomButton.setSelection(true);
			} else {
				svnRepositoryDefaultButton.setSelection(true);
				svnRepositoryCustomText.setEnabled(false);
			}
		}

		{
			Group group = new Group(composite, SWT.NONE);
			group.setText("&Time zone:"); //$NON-NLS-1$
			layout = new GridLayout();
			layout.numColumns = 1;
			group.setLayout(layout);
			group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			timeZonesCombo = new Combo(group, SWT.READ_ONLY);
			String[] timeZoneIds = TimeZone.getAvailableIDs();
			Arrays.sort(timeZoneIds);
			for (String timeZoneId : timeZoneIds) {
				timeZonesCombo.add(timeZoneId);
			}
			// This falls back to the JVM default zone when none is stored. An ID missing from the
			// list gives index -1, and the combo is left without a selection.
			timeZonesCombo.select(timeZonesCombo.indexOf(sourceForgeSite
					.getTimeZone() != null ? sourceForgeSite.getTimeZone()
					: TimeZone.getDefault().getID()));
		}

		{
			Group group = new Group(composite, SWT.NONE);
			group.setText(Messages.ChangeSiteDialog_5);
			layout = new GridLayout();
			layout.numColumns = 1;
			group.setLayout(layout);
			group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			timeoutCombo = new Combo(group, SWT.BORDER | SWT.READ_ONLY);
			// The timeout choices run from 1 to 300.
			for (int i = 1; i < 301; ++i) {
				timeoutCombo.add(Integer.toString(i));
			}
			timeoutCombo.setText(Integer.toString(sourceForgeSite.getTimeout()));
		}

		// The listeners are attached only after every widget has its starting text. okButton is
		// still null while the dialog area is built, because the button bar is created afterwards,
		// so a modify event fired by an initial setText would fail in canFinish.
		descriptionText.addModifyListener(modifyListener);
		urlText.addModifyListener(modifyListener);
		userText.addModifyListener(modifyListener);
		passwordText.addModifyListener(modifyListener);
		svnRepositoryCustomText.addModifyListener(modifyListener);

		FocusListener focusListener = new FocusAdapter() {

			@Override
			public void focusGained(FocusEvent e) {
				((Text) e.getSource()).selectAll();
			}

			@Override
			public void focusLost(FocusEvent e) {
				((Text) e.getSource()).setText(((Text) e.getSource())
						.getText());
			}

		};

		descriptionText.addFocusListener(focusListener);
		urlText.addFocusListener(focusListener);
		userText.addFocusListener(focusListener);
		passwordText.addFocusListener(focusListener);
		svnRepositoryCustomText.addFocusListener(focusListener);

		SelectionListener selectionListener = new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				svnRepositoryCustomText
						.setEnabled(svnRepositoryCustomButton.getSelection());
				if (svnRepositoryCustomButton.getSelection()) {
					svnRepositoryCustomText.setFocus();
				}
				okButton.setEnabled(canFinish());
			}
		};

		svnRepositoryDefaultButton.addSelectionListener(selectionListener);
		svnRepositoryCustomButton.addSelectionListener(selectionListener);

		// The new-account button is offered only when no user is set yet and a URL exists. The
		// preconfigured site must match the URL with or without a trailing slash, and only the
		// first match adds a button.
		if (userText.getText().trim().length() == 0) {
			userText.setFocus();
			if (urlText.getText().trim().length() > 0) {
				IGalroToSiteProvider siteProvider = Activator
						.getSiteProvider("com.galroto.ee.SfeeSiteProvider"); //$NON-NLS-1$
				if (siteProvider != null) {
					PreconfiguredSite[] preconfiguredSites = siteProvider
							.getPreconfiguredSites();
					for (final PreconfiguredSite preconfiguredSite : preconfiguredSites) {
						if (preconfiguredSite.getAccountUrl() != null
								&& (preconfiguredSite.getUrl().equals(
										sourceForgeSite.getSiteUrl()) || preconfiguredSite
										.getUrl()
										.equals(
												sourceForgeSite.getSiteUrl()
														+ "/"))) { //$NON-NLS-1$
							Button button = new Button(composite, SWT.PUSH);
							GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
							button.setLayoutData(gd);
							button.setText(Messages.ChangeSiteDialog_newAccount);
							button.addSelectionListener(new SelectionAdapter() {
								public void widgetSelected(SelectionEvent e) {
									try {
										PlatformUI
												.getWorkbench()
												.getBrowserSupport()
												.getExternalBrowser()
												.openURL(
														new URL(
																preconfiguredSite
																		.getAccountUrl()));
									} catch (Exception e1) {
										Activator.handleError(e1);
									}
								}
							});
							break;
						}
					}
				}
			}
		}

		return composite;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	@Override
	protected void okPressed() {

		// This is reset on every OK, so a failed update leaves it false.
		refreshNeeded = false;

		// Snapshot the stored values before any setter runs. All later change checks, and the
		// Mylyn lookups by oldSiteUrl, depend on these old values.
		String oldUser = sourceForgeSite.getUser();
		String oldPassword = sourceForgeSite.getPassword();
		String oldSiteUrl = sourceForgeSite.getSiteUrl();
		boolean oldUseClientCertificate = sourceForgeSite
				.isUseClientCertificate();
		int oldTimeout = sourceForgeSite.getTimeout();

		sourceForgeSite.setUser(userText.getText().trim());
		sourceForgeSite.setPassword(passwordText.getText().trim());
		sourceForgeSite.setSavePassword(savePasswordButton.getSelection());

		SourceForgeSiteProvider siteProvider = SourceForgeSiteProvider
				.getInstance();
		Properties properties = sourceForgeSite.getProperties();
		// Any "/" in the description is stored as "%slash%". moveQueries encodes the new site text
		// the same way, so the two must stay in sync.
		properties.setProperty("description", descriptionText.getText().trim() //$NON-NLS-1$
				.replaceAll("/", "%slash%")); //$NON-NLS-1$ //$NON-NLS-2$
		properties.setProperty("url", urlText.getText().trim()); //$NON-NLS-1$
		properties.setProperty("user", userText.getText().trim()); //$NON-NLS-1$
		properties.setProperty("password", passwordText.getText().trim()); //$NON-NLS-1$
		properties.setProperty("savePassword", Boolean //$NON-NLS-1$
				.toString(savePasswordButton.getSelection()));
		properties
				.setProperty("keystoreUseClientCertificate", Boolean //$NON-NLS-1$
						.toString(certificateButton.getSelection()));
		properties.setProperty("timezone", timeZonesCombo.getText()); //$NON-NLS-1$
		properties.setProperty("timeout", timeoutCombo.getText()); //$NON-NLS-1$
		if (svnRepositoryCustomButton.getSelection()) {
			String svnRepository = null;
			if (svnRepositoryCustomText.getText().trim().endsWith("/")) { //$NON-NLS-1$
				svnRepository = svnRepositoryCustomText.getText().trim();
			} else {
				svnRepository = svnRepositoryCustomText.getText().trim() + "/"; //$NON-NLS-1$
			}
			properties.setProperty("svnRepositoryUrl", svnRepository); //$NON-NLS-1$
		} else {
			// An empty value means the default URL derived from the site URL, so
			// setSvnRepositoryUrl receives "".
			properties.setProperty("svnRepositoryUrl", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}

		sourceForgeSite.setSvnRepositoryUrl(properties.getProperty(
				"svnRepositoryUrl", "")); //$NON-NLS-1$ //$NON-NLS-2$

		// Flush the client from the soap client cache if required
		if (!urlText.getText().trim().equals(oldSiteUrl)
				|| !userText.getText().trim().equals(oldUser)
				|| !passwordText.getText().trim().equals(oldPassword)
				|| Integer.valueOf(timeoutCombo.getText()) != oldTimeout
				|| certificateButton.getSelection() != oldUseClientCertificate) {
			SoapClient.removeSoapClient(sourceForgeSite);
		}

		// When updateSite returns null the dialog stays open and refreshNeeded stays false. The
		// user, password, savePassword and SVN URL are already written to sourceForgeSite by then,
		// and the SOAP client may already be flushed.
		if (siteProvider.updateSite(properties) == null) {
			return;
		}

		if (!descriptionText.getText().trim().equals(sourceForgeSite.getText())) {
			// This must run before discard(true), because moveQueries reads the queries of
			// sourceForgeSite and passes it to the rename handlers as the old site.
			moveQueries();
			sourceForgeSite.discard(true);
			refreshNeeded = true;
		}

		if (!timeZonesCombo.getText()
				.equals(sourceForgeSite.getTimeZone())) {
			sourceForgeSite.setTimeZone(timeZonesCombo.getText());
			// Update the Mylyn repository time zone
			TaskRepository repository = TasksUiPlugin.getRepositoryManager()
					.getRepository(
							TaskRepositoryManager.stripSlashes(oldSiteUrl));
			if (repository != null) {
				repository.setTimeZoneId(timeZonesCombo.getText());
				TasksUiPlugin.getRepositoryManager()
						.notifyRepositorySettingsChanged(repository);
			}
		}

		// The timeout is stored only after the change check above has used the old value.
		sourceForgeSite.setTimeout(Integer.valueOf(timeoutCombo.getText()));
		// This is true only when the selection differs from the stored flag. For example, selected
		// true and stored false gives false == false, which is true.
		if (!certificateButton.getSelection() == sourceForgeSite
				.isUseClientCertificate()) {
			sourceForgeSite.setUseClientCertificate(certificateButton
					.getSelection());
			// Automatically update Mylyn
			TaskRepository repository = TasksUiPlugin.getRepositoryManager()
					.getRepository(
							TaskRepositoryManager.stripSlashes(oldSiteUrl));
			if (repository != null) {
				repository
						.setProperty(
								"galroto.tracker.tasklist.repositories.useClientCertificate", //$NON-NLS-1$
								Boolean.toString(certificateButton
										.getSelection()));
				TasksUiPlugin.getRepositoryManager()
						.notifyRepositorySettingsChanged(repository);
			}
		}

		/*
		 * Update Mylyn repository if required
		 */
		if (!urlText.getText().trim().equals(oldSiteUrl)
				|| !userText.getText().trim().equals(oldUser)
				|| !passwordText.getText().trim().equals(oldPassword)
				|| certificateButton.getSelection() != oldUseClientCertificate) {
			// A changed URL, user, password or certificate choice means the caller must refresh.
			refreshNeeded = true;

			TaskRepository repository = TasksUiPlugin.getRepositoryManager()
					.getRepository(
							TaskRepositoryManager.stripSlashes(oldSiteUrl));
			TaskRepository gerritRepository = null;
			if (SourceForgeSiteProvider.isGerritConnectorInstalled()) {
				gerritRepository = TasksUiPlugin
						.getRepositoryManager()
						.getRepository(
								TaskRepositoryManager
										.stripSlashes(SourceForgeSite
												.getGerritUrl(oldSiteUrl)));
			}
			Set<TaskRepository> reviewBoardRepositories = TasksUiPlugin
					.getRepositoryManager().getRepositories(
							"reviewboard"); //$NON-NLS-1$

			if (repository != null) {
				repository.flushAuthenticationCredentials();
				// The repository is marked non-anonymous before the new credentials are set.
				repository.setProperty(
								"org.eclipse.mylyn.tasklist.repositories.anonymous",
								"false");
				repository.setCredentials(
						AuthenticationType.REPOSITORY,
						new AuthenticationCredentials(userText.getText().trim(),
								passwordText.getText().trim()),
						savePasswordButton.getSelection());
			}
			if (gerritRepository != null) {
				gerritRepository.flushAuthenticationCredentials();
				gerritRepository.setProperty(
						"org.eclipse.mylyn.tasklist.repositories.anonymous",
						"false");
				gerritRepository.setCredentials(
						AuthenticationType.REPOSITORY,
						new AuthenticationCredentials(userText.getText().trim(),
								passwordText.getText().trim()),
						savePasswordButton.getSelection());
			}
			// Set credentials on associated review board repositories
			if (reviewBoardRepositories != null) {
				StringBuffer sb = new StringBuffer(oldSiteUrl);
				if (!oldSiteUrl.endsWith("/")) { //$NON-NLS-1$
					sb.append("/"); //$NON-NLS-1$
				}
				sb.append("rb/"); //$NON-NLS-1$
				String reviewBoardUrl = sb.toString();
				for (TaskRepository reviewBoardRepository : reviewBoardRepositories) {
					if (reviewBoardRepository.getUrl().startsWith(
							reviewBoardUrl)) {
						reviewBoardRepository.flushAuthenticationCredentials();
						reviewBoardRepository.setCredentials(
								AuthenticationType.REPOSITORY,
								new AuthenticationCredentials(userText
										.getText().trim(), passwordText
										.getText().trim()),
								savePasswordButton.getSelection());
					}
				}
			}

			if (!urlText.getText().trim().equals(oldSiteUrl)) {
				RefactorRepositoryUrlOperation operation = new RefactorRepositoryUrlOperation(
						TaskRepositoryManager
								.stripSlashes(oldSiteUrl),
						TaskRepositoryManager.stripSlashes(urlText.getText()
								.trim()));
				try {
					IProgressService service = PlatformUI.getWorkbench()
							.getProgressService();
					// This runs forked and not cancelable. A failure is logged and shown, but
					// saving goes on and the dialog still closes.
					service.run(true, false, operation);
				} catch (Exception e) {
					Activator.handleError(
							Messages.ChangeSiteDialog_failedToRefactor,
							e);
					MessageDialog.openError(Display.getDefault()
							.getActiveShell(), Messages.ChangeSiteDialog_title,
							Messages.ChangeSiteDialog_failedToRefactor);
				}

				// The Gerrit URL is refactored only when its repository was found under the old
				// Gerrit URL.
				if (gerritRepository != null) {
					RefactorRepositoryUrlOperation gerritOperation = new RefactorRepositoryUrlOperation(
							TaskRepositoryManager.stripSlashes(SourceForgeSite
									.getGerritUrl(oldSiteUrl)),
							TaskRepositoryManager
									.stripSlashes(SourceForgeSite
											.getGerritUrl(urlText.getText()
													.trim())));
					try {
						IProgressService service = PlatformUI.getWorkbench()
								.getProgressService();
						service.run(true, false, gerritOperation);
					} catch (Exception e) {
						Activator
								.handleError(
										Messages.ChangeSiteDialog_failedToRefactor,
										e);
						MessageDialog
								.openError(
										Display.getDefault().getActiveShell(),
										Messages.ChangeSiteDialog_title,
										Messages.ChangeSiteDialog_failedToRefactor);
					}
				}
			}

			if (repository != null) {
				TasksUiPlugin.getRepositoryManager()
						.notifyRepositorySettingsChanged(repository);
			}
			if (gerritRepository != null) {
				TasksUiPlugin.getRepositoryManager()
						.notifyRepositorySettingsChanged(gerritRepository);
			}
			// A save is requested only when passwords are to be kept and at least one Mylyn or
			// Gerrit repository received them.
			if (savePasswordButton.getSelection()
					&& (repository != null || gerritRepository != null)) {
				TasksUiPlugin.getExternalizationManager().requestSave();
			}

		}
		// The site is refreshed after all Mylyn updates, and only then does super.okPressed close
		// the dialog.
		sourceForgeSite.refresh();
		super.okPressed();
	}

	/**
	 * This is true after OK when the description changed or when the credentials, URL or
	 * certificate choice changed.
	 */
	public boolean isRefreshNeeded() {
		return refreshNeeded;
	}

	private void setDefaultSvnRepository() {
		StringBuilder sb = new StringBuilder(urlText.getText().trim());
		if (urlText.getText().trim().endsWith("/")) { //$NON-NLS-1$
			sb.append("svn/repos/"); //$NON-NLS-1$
		} else {
			sb.append("/svn/repos/"); //$NON-NLS-1$
		}
		svnRepositoryDefaultText.setText(sb.toString());
	}

	/**
	 * Non-Mylyn queries are discarded and stored again under a site carrying the new encoded
	 * description. Mylyn queries are left alone.
	 */
	private void moveQueries() {

		SourceForgeSite newSite = new SourceForgeSite();
		newSite.setText(descriptionText.getText().trim().replaceAll("/", "%slash%")); //$NON-NLS-1$ //$NON-NLS-2$
		QuerySite[] querySites = sourceForgeSite.getAllQueries();
		for (QuerySite site : querySites) {
			// the Mylyn queries stay in the task list
			if (site instanceof MylynQuerySite) {
				continue;
			}
			site.discard();
			QuerySite.storeQuery(site, newSite);
		}

		/*
		 * Inform other site providers about the site change
		 */
		try {
			// Child providers that handle renames are told about the old and new site. A
			// CoreException while loading them skips all notifications.
			IIntegratedAppChildSiteProvider[] integratedAppChildSiteProviders = com.galroto.ee.Activator
					.getDefault().getIntegratedAppChildSiteProviders();
			for (IIntegratedAppChildSiteProvider integratedAppChildSiteProvider : integratedAppChildSiteProviders) {
				if (integratedAppChildSiteProvider instanceof IRenamedSiteHandler) {
					IRenamedSiteHandler renamedSiteHandler = (IRenamedSiteHandler) integratedAppChildSiteProvider;
					renamedSiteHandler.siteRenamed(sourceForgeSite, newSite);
				}
			}
		} catch (CoreException e) {
			// Ignored: the other providers could not be loaded
		}

	}
	
	@Override
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		if (id == IDialogConstants.OK_ID) {
			okButton = button;
			// The initial state checks only the stored user and password, whatever the
			// authentication type. canFinish takes over at the first edit or selection.
			if (sourceForgeSite.getUser() == null
					|| sourceForgeSite.getUser().trim().length() == 0
					|| sourceForgeSite.getPassword() == null
					|| sourceForgeSite.getPassword().trim().length() == 0) {
				okButton.setEnabled(false);
			}
		}
		return button;
	}

	/**
	 * A password is required only with basic authentication. A selected custom SVN option needs a
	 * non-blank URL. URL, description and user must be non-blank in every case.
	 */
	private boolean canFinish() {
		if (svnRepositoryCustomButton.getSelection()
				&& (svnRepositoryCustomText.getText().trim().length() == 0)) {
			return false;
		}
		boolean passwordOK;
		if (certificateButton.getSelection()) {
			passwordOK = true;
		} else {
			passwordOK = passwordText.getText().trim().length() > 0;
		}
		if (urlText.getText().trim().length() > 0
				&& descriptionText.getText().trim().length() > 0
				&& userText.getText().trim().length() > 0 && passwordOK) {
			return true;
		}
		return false;
	}

}
