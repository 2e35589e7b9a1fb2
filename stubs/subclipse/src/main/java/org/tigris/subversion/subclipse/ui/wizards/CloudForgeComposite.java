// Stand-in for Subclipse: the note about hosted repositories at CloudForge on repository pages
package org.tigris.subversion.subclipse.ui.wizards;

import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.PlatformUI;
import org.tigris.subversion.subclipse.ui.SVNUIPlugin;

/**
 * A line telling where a hosted Subversion repository can be had; the link
 * opens the CloudForge site.
 */
public class CloudForgeComposite extends Composite {

	private static final String CLOUDFORGE_URL = "https://www.cloudforge.com/"; //$NON-NLS-1$

	public CloudForgeComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout());
		Link link = new Link(this, SWT.NONE);
		link.setText("Need a Subversion repository? Get one hosted at <a>CloudForge</a>.");
		link.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser()
							.openURL(new URL(CLOUDFORGE_URL));
				} catch (Exception ex) {
					SVNUIPlugin.getPlugin().getLog().error("Could not open " + CLOUDFORGE_URL, ex); //$NON-NLS-1$
				}
			}
		});
	}

}
