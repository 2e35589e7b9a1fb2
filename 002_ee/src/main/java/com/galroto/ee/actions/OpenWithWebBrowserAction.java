package com.galroto.ee.actions;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.Utils;
import com.galroto.ee.AbstractSourceForgeSite;
import com.galroto.ee.Activator;
import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.PlanningFoldersSite;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.webclient.SoapClient;

import java.net.URL;
import java.rmi.RemoteException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

/**
 * Open project or planning folder in a web browser.
 *
 * 
 */
public class OpenWithWebBrowserAction extends Action implements
		IObjectActionDelegate, IActionDelegate {

	StructuredSelection currentSelection = StructuredSelection.EMPTY;

    public OpenWithWebBrowserAction() {
        super();
    }

    /**
     * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction,
     *      org.eclipse.ui.IWorkbenchPart)
     */
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
    	action.isEnabled();
    }
    
    public void run(IAction action) {
		if (!currentSelection.isEmpty()) {
			// Obtain the selected items
			IGalroToSite site = (IGalroToSite) currentSelection
					.getFirstElement();

			String siteUrl = site.getSiteUrl();
			if (siteUrl == null)
				return;
			
			// update preference for used open with action
			if (site instanceof PlanningFolderSite || site instanceof PlanningFoldersSite) {
				Activator.getDefault().getDialogSettings().put("planningFolder_openWith", "browser");
			}
			else if (site instanceof ProjectSite){
				Activator.getDefault().getDialogSettings().put("project_openWith", "browser");
			}			

			SourceForgeSite sfeeSite = null;
			if (site instanceof SourceForgeSite)
				sfeeSite = (SourceForgeSite) site;
			else if (site instanceof AbstractSourceForgeSite)
				sfeeSite = ((AbstractSourceForgeSite) site).getSourceForgeSite();

			// Log in again before opening the redirect URL
			if (sfeeSite != null) {
				SoapClient connector = SoapClient.getSoapClient(sfeeSite
						.getSourceForgeSite());
				try {
					connector.login();
				} catch (RemoteException e1) {
					com.galroto.desktop.Activator.handleError(e1);
				}
				OpenSsoUrl(sfeeSite, siteUrl);
			}
		}
	}

	/**
	 * @see IActionDelegate#selectionChanged
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		this.currentSelection = selection instanceof StructuredSelection ? (StructuredSelection) selection
				: StructuredSelection.EMPTY;
		Object firstSelection = currentSelection.getFirstElement();
		action.setEnabled(firstSelection instanceof IGalroToSite && 
				((IGalroToSite)firstSelection).getSiteUrl() != null &&
				((IGalroToSite)firstSelection).getSiteUrl().trim().length() > 0);
	}
	
	/**
	 * Calls the redirect page with parameters, so we can be logged on to the site.
	 *
	 * @param sfeeSite if null, then is openUrl is called without redirection support
	 * @param siteUrl
	 */
	public static void OpenSsoUrl(SourceForgeSite sfeeSite, String siteUrl) {
		OpenSsoUrl(sfeeSite, siteUrl, false);
	}
	
	/**
	 * Opens siteUrl in web browser.
	 *
	 * @param sfeeSite if null, then is openUrl is called without redirection support
	 * @param siteUrl
	 * @param useExternalBrowser if true, browser opens outside of workbench
	 */
	public static void OpenSsoUrl(SourceForgeSite sfeeSite, String siteUrl,
			boolean useExternalBrowser) {
		if (siteUrl == null)
			return;
		try {
			String openUrl = null;
			if (sfeeSite != null) {
				if (sfeeSite.isRedirectPostOnly()) {
					// just return the site url
					openUrl = siteUrl;
				} else {													
					SoapClient sc = SoapClient.getSoapClient(sfeeSite);
					String sessionId = sc.getSessionId();
					if (sessionId != null) {
						String sfeeUrl = sfeeSite.getSiteUrl();
						if (!sfeeUrl.endsWith("/")) //$NON-NLS-1$
							sfeeUrl = sfeeUrl + "/"; //$NON-NLS-1$
						StringBuffer urlBuffer = new StringBuffer(sfeeUrl);
						urlBuffer.append("sf/sfmain/do/soapredirect?id="); //$NON-NLS-1$
						urlBuffer.append(sessionId);
						urlBuffer.append("&user="); //$NON-NLS-1$
						urlBuffer.append(sfeeSite.getUserId());
						urlBuffer.append("&redirectUrl="); //$NON-NLS-1$
						urlBuffer.append(siteUrl);
						openUrl = urlBuffer.toString();
					}
				}
			}
			if (openUrl == null) {
				// Use the default site url
				openUrl = siteUrl;
			}
			URL url = new URL(openUrl);
			if (useExternalBrowser) {
				IWorkbenchBrowserSupport workbenchBrowserSupport = PlatformUI.getWorkbench()
						.getBrowserSupport();
		        IWebBrowser externalBrowser = workbenchBrowserSupport.getExternalBrowser();
		        externalBrowser.openURL(url);
			} else {
				// Open the default browser with the URL
				Utils.createBrowser().openURL(url);
			}
		} catch (Exception e) {
			com.galroto.desktop.Activator.handleError(e);
		}
	}
}
