/*
 * Exports the user's query definitions as XML to one of four targets: a local file, the clipboard,
 * a new server-side document, or a saved search. addPages decides which pages exist, and
 * getNextPage routes from the target page to the page that matches the chosen target.
 * performFinish builds one XML document from the queries picked on the selection page and writes
 * it to the target. The document and saved-search uploads run inside BusyIndicator runnables, and
 * any failure is passed back through the exception field. A caller reads getSavedSearchId and
 * getWarnings after the wizard finishes.
 */
package com.galroto.ee.wizard;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.IQuerySite;
import com.galroto.ee.Messages;
import com.galroto.ee.QuerySite;
import com.galroto.ee.QueryXmlHelper;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.rest.RestClient;
import com.galroto.ee.rest.SavedSearch;
import com.galroto.ee.webclient.SoapClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.rmi.RemoteException;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Document;

public class ExportQueryWizard extends Wizard
{
	private SourceForgeSite sourceForgeSite;

	private List<IQuerySite> querySites;

	private String defaultFileName;

	private IGalroToSite queryContainer;

	/**
	 * True when a container was passed in; the selection page is then shown and the saved-search
	 * target is never offered.
	 */
	private boolean queryContainerSelected;

	/**
	 * Set only after a saved search is created successfully; otherwise it stays null.
	 */
	private String savedSearchId;

	/**
	 * Set only when a saved search is created for a query that has no tracker id but does have a
	 * category; otherwise it stays null.
	 */
	private String warnings;

	private ExportQueryWizardSelectionPage selectionPage;

	private ExportQueryWizardTargetPage targetPage;

	private ExportQueryWizardFilePage filePage;

	private ExportQueryWizardDocumentPage documentPage;

	private ExportQueryWizardSavedSearchPage savedSearchPage;

	/**
	 * Carries a failure out of the BusyIndicator runnables, which cannot throw checked exceptions,
	 * so performFinish can rethrow it into its own error handling.
	 */
	private Exception exception;

	public ExportQueryWizard(SourceForgeSite sourceForgeSite, List<IQuerySite> querySites,
							 String defaultFileName, IGalroToSite queryContainer)
	{
		this.sourceForgeSite = sourceForgeSite;
		this.querySites = querySites;
		this.defaultFileName = defaultFileName;
		this.queryContainer = queryContainer;
		queryContainerSelected = queryContainer != null;

		setWindowTitle(Messages.ExportQueryDefinitionAction_0);
	}

	public void addPages()
	{
		// Saved search is offered only for exactly one QuerySite that is not exported from a
		// container, when saved searches are enabled and the SOAP client reports supports80. For
		// example, two selected queries give false, so neither the button nor savedSearchPage
		// exists.
		boolean showSavedSearchButton = (!queryContainerSelected)
				&& !sourceForgeSite.isSavedSearchesDisabled() && querySites != null && querySites.size() == 1
				&& querySites.get(0) instanceof QuerySite && SoapClient.getSoapClient(sourceForgeSite).supports80();

		// The page is always created because performFinish reads the query list from it, but it is
		// added to the wizard only when a container was given.
		selectionPage = new ExportQueryWizardSelectionPage(querySites, queryContainer);
		if (queryContainerSelected)
		{
			addPage(selectionPage);
		}
		targetPage = new ExportQueryWizardTargetPage(showSavedSearchButton);
		addPage(targetPage);
		filePage = new ExportQueryWizardFilePage(defaultFileName);
		addPage(filePage);
		documentPage = new ExportQueryWizardDocumentPage(sourceForgeSite, defaultFileName);
		addPage(documentPage);

		if (showSavedSearchButton)
		{
			QuerySite querySite = (QuerySite) querySites.get(0);
			String defaultName = querySite.getText();
			// If the permission check throws RemoteException, this stays false and the page is
			// still added.
			boolean hasTrackerAdmin = false;
			try
			{
				hasTrackerAdmin = SoapClient.getSoapClient(sourceForgeSite).hasPermission(querySite.getProjectId(),
						"Project.admin.admin", querySite.getProjectId());
			}
			catch (RemoteException e)
			{
			}

			savedSearchPage = new ExportQueryWizardSavedSearchPage(defaultName, hasTrackerAdmin);
			addPage(savedSearchPage);
		}

		super.addPages();
	}

	/**
	 * Only the selection and target pages have a successor; the clipboard target and every detail
	 * page return null, which ends the page sequence.
	 */
	public IWizardPage getNextPage(IWizardPage page)
	{
		if (page == selectionPage)
		{
			return targetPage;
		}
		else if (page == targetPage)
		{
			if (targetPage.isDocument())
			{
				return documentPage;
			}
			if (targetPage.isFile())
			{
				return filePage;
			}
			if (targetPage.isSavedSearch())
			{
				return savedSearchPage;
			}
		}

		return null;
	}

	/**
	 * Clipboard and saved-search targets need no further input, so finishing then depends only on
	 * the selection page.
	 */
	public boolean canFinish()
	{
		if (selectionPage != null && !selectionPage.isPageComplete())
		{
			return false;
		}
		else if (targetPage.isFile())
		{
			return filePage.isPageComplete();
		}
		else if (targetPage.isDocument())
		{
			return documentPage.isPageComplete();
		}

		return true;
	}

	public boolean performFinish()
	{
		// Cleared so that an error left over from an earlier failed attempt is not rethrown.
		exception = null;

		if (targetPage.isFile())
		{
			File file = new File(filePage.getFile());
			if (file.exists())
			{
				String title = Messages.ExportDataDialog_44;
				String msg = Messages.ExportDataDialog_45;
				MessageDialog messageDialog = new MessageDialog(Display.getDefault().getActiveShell(), title, null,
						msg, MessageDialog.QUESTION, new String[] { IDialogConstants.YES_LABEL,
								IDialogConstants.CANCEL_LABEL }, 0);
				// Only Yes (button index 0) maps to Window.OK; Cancel or closing the dialog
				// returns false and keeps the wizard open.
				if (messageDialog.open() != Window.OK)
				{
					return false;
				}
			}
		}

		try
		{
			// Replaces the list given to the constructor with the user's selection, which the
			// saved-search branch reads below.
			querySites = selectionPage.getSelectedQueries();

			// get the document representing this query
			final Document document = QueryXmlHelper.createQueryDocument(querySites);

			if (targetPage.isFile())
			{
				File file = new File(filePage.getFile());
				if (!file.exists())
				{
					file.createNewFile();
				}

				// Uses the encoding chosen on the file page; FileOutputStream truncates an
				// existing file, which the user agreed to above.
				OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), filePage
						.getEncoding());
				writer.write(QueryXmlHelper.xmlToString(document));
				writer.close();
			}

			else if (targetPage.isClipboard())
			{
				StringBuffer stringBuffer = new StringBuffer();
				stringBuffer.append(QueryXmlHelper.xmlToString(document));
				TextTransfer plainTextTransfer = TextTransfer.getInstance();
				Clipboard clipboard = new Clipboard(Display.getDefault());
				clipboard.setContents(new String[] { stringBuffer.toString().trim() },
						new Transfer[] { plainTextTransfer });
				clipboard.dispose();
			}

			else if (targetPage.isDocument())
			{
				// showWhile runs the runnable on this thread and returns only when it is done, so
				// the exception check below sees its result.
				BusyIndicator.showWhile(Display.getDefault(), new Runnable()
				{
					public void run()
					{
						try
						{
							SoapClient soapClient = SoapClient.getSoapClient(sourceForgeSite);

							// The temporary .tfq file is removed when the JVM exits;
							// createDocument uploads it into the folder chosen on the document
							// page.
							File file = File.createTempFile("queryDefinition", ".tfq"); //$NON-NLS-1$ //$NON-NLS-2$
							file.deleteOnExit();

							OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file),
									documentPage.getEncoding());
							writer.write(QueryXmlHelper.xmlToString(document));
							writer.close();

							soapClient.createDocument(documentPage.getDocumentFolder().getId(), documentPage
									.getFileName(), documentPage.getDescription(), documentPage.getComment(),
									documentPage.getStatus(), documentPage.getLock(), file,
									new NullProgressMonitor());
						}
						catch (Exception e)
						{
							exception = e;
						}
					}
				});
				if (exception != null)
					throw exception;
			}

			else if (targetPage.isSavedSearch())
			{
				BusyIndicator.showWhile(Display.getDefault(), new Runnable()
				{
					public void run()
					{
						try
						{
							RestClient client = RestClient.getClient(sourceForgeSite);
							// A shared search is created with type "public_search", a private one
							// with "search".
							String type = savedSearchPage.isShared() ? "public_search" : "search";
							String name = savedSearchPage.getSearchName();
							QuerySite querySite = (QuerySite) querySites.get(0);
							SavedSearch savedSearch = client.createSavedSearch(querySite, type, name);
							savedSearchId = savedSearch.getId();
							// A project-level search, which has no tracker id, cannot keep a
							// category filter, so the caller is warned instead of the export
							// failing.
							if (querySite.getQuery().getTrackerId() == null
									&& querySite.getQuery().getCategory() != null)
							{
								warnings = "'category' filter will be ignored as it is not supported for saved project-level searches.";
							}
						}
						catch (Exception e)
						{
							exception = e;
						}
					}
				});
				if (exception != null)
					throw exception;
			}

			return true;
		}
		catch (Exception e)
		{
			String message;
			// A server message containing "duplicate search" is turned into a message that names
			// the search type and name. Any other message is shown as it is.
			if (e.getMessage() != null && e.getMessage().contains("duplicate search"))
			{
				String type = savedSearchPage.isShared() ? "Public" : "Private";
				message = type + " search with name '" + savedSearchPage.getSearchName()
						+ "' already exists on server.  Please provide a different name.";
			}
			else
			{
				message = e.getMessage();
			}

			MessageDialog.openError(getShell(), Messages.ExportQueryDefinitionAction_0, message);
			Activator.handleError(e);
		}

		// Returning false keeps the wizard open so the user can change the input and retry.
		return false;
	}

	public String getSavedSearchId()
	{
		return savedSearchId;
	}

	public String getWarnings()
	{
		return warnings;
	}
}
