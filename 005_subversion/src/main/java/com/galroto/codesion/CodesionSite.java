package com.galroto.codesion;

import com.galroto.codesion.api.CloudForgeRestClient;
import com.galroto.codesion.model.CloudForgeProject;
import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.GalroToSite;
import com.galroto.desktop.IGalroToSite;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

/**
 * A CloudForge site: an organization at a CloudForge site URL, reached with
 * the account of a user. Its children are the organization's projects.
 */
public class CodesionSite extends GalroToSite {

	private final String user;

	private String password;

	private final String organization;

	/**
	 * @param password
	 *            the password, or <code>null</code> to ask for it when needed
	 */
	public CodesionSite(String url, String description, String user, String password, String organization) {
		setSiteUrl(url);
		setText(description);
		this.user = user;
		this.password = password;
		this.organization = organization;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getOrganization() {
		return organization;
	}

	@Override
	public boolean hasChildren() {
		return true;
	}

	/**
	 * The organization's projects.
	 */
	@Override
	protected IGalroToSite[] getChildSites() {
		checkCredentials();
		try {
			CloudForgeProject[] projects = getCloudForgeClient().getProjects();
			IGalroToSite[] projectSites = new IGalroToSite[projects.length];
			for (int i = 0; i < projects.length; i++) {
				projectSites[i] = new CodesionProjectSite(projects[i]);
				projectSites[i].setParent(this);
			}
			return projectSites;
		} catch (Exception e) {
			com.galroto.desktop.Activator.log(e);
			ExceptionSite exceptionSite = new ExceptionSite(e);
			exceptionSite.setParent(this);
			return new IGalroToSite[] { exceptionSite };
		}
	}

	/**
	 * The client of this site's organization with its account.
	 */
	public CloudForgeRestClient getCloudForgeClient() throws Exception {
		return CloudForgeRestClient.getCloudForgeClient(getSiteUrl(), Activator.getPlatformProxy(getSiteUrl()), user,
				password, organization);
	}

	/**
	 * Ask for the password if the site has none (it was not saved).
	 */
	public void checkCredentials() {
		if (password != null && password.length() > 0) {
			return;
		}
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				InputDialog dialog = new InputDialog(Display.getDefault().getActiveShell(),
						Messages.CodesionSite_passwordTitle,
						NLS.bind(Messages.CodesionSite_passwordMessage, new Object[] { user, organization, getText() }),
						"", null) { //$NON-NLS-1$
					@Override
					protected int getInputTextStyle() {
						return super.getInputTextStyle() | SWT.PASSWORD;
					}
				};
				if (dialog.open() == Window.OK) {
					password = dialog.getValue();
				}
			}
		});
	}

}
