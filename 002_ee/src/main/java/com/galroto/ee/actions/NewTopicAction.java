/*
 * Opens the create-topic page of each selected forum in a web browser through the SSO helper, all
 * under one busy indicator. Elements that are not forums are skipped, as are forums with no
 * create-topic URL.
 */
package com.galroto.ee.actions;

import com.galroto.ee.ForumSite;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class NewTopicAction extends ActionDelegate {
	private IStructuredSelection fSelection;

	@Override
	public void run(IAction action) {
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			public void run() {
				for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
					Object obj = iter.next();
					if (obj instanceof ForumSite) {
						ForumSite forumSite = (ForumSite) obj;
						String createTopicUrl = forumSite.getCreateTopicUrl();
						// With a null URL nothing is opened for this forum, and the loop moves on
						// to the next selected element.
						if (createTopicUrl != null) {
							OpenWithWebBrowserAction.OpenSsoUrl(forumSite.getSourceForgeSite(), createTopicUrl);
						}
					}
				}
			}
		});
	}

	@Override
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
		}
	}
}
