/*
 * Opens the web page with monitoring settings for each selected site. For every SourceForgeSite in
 * the selection, run logs in through SoapClient, builds the settings URL from the connection URL,
 * and opens it via OpenWithWebBrowserAction.OpenSsoUrl.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.webclient.SoapClient;

import java.rmi.RemoteException;
import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * Opens the monitoring settings page in the web browser.
 */
public class MonitoringAction extends ActionDelegate {

	
	private IStructuredSelection fSelection;

	public void run(IAction action) {
		Iterator iter = fSelection.iterator();
		while (iter.hasNext()) {
			Object obj = iter.next();
			if (obj instanceof SourceForgeSite) {
				SourceForgeSite sfeeSite = (SourceForgeSite) obj;
				SoapClient connector = SoapClient.getSoapClient(sfeeSite
						.getSourceForgeSite());
				try {
					// A failed login is reported, and the page is still opened.
					connector.login();
				} catch (RemoteException e) {
					Activator.handleError(e);
				}
				StringBuffer url = new StringBuffer(sfeeSite.getConnectionUrl());
				if (!sfeeSite.getConnectionUrl().endsWith("/")) {
					url.append("/");
				}
				url.append("sf/sfmain/do/myMonitoringSettings");
				OpenWithWebBrowserAction
						.OpenSsoUrl(sfeeSite, url.toString());
			}
		}
	}

	/**
	 * A non-structured selection keeps the previous one.
	 */
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
		} else {
			return;
		}
	}
}
