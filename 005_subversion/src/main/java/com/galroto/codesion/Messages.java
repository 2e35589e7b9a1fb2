/*
 * Holds the CloudForge texts: on first use of the class, NLS fills each field once from the key of
 * the same name in this package's messages bundle.
 */
package com.galroto.codesion;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.galroto.codesion.messages"; //$NON-NLS-1$

	/**
	 * Both client texts go through NLS.bind: the HTTP error text takes the status as {0} and the
	 * request URL as {1}, and the no-site text takes the organization as {0} and the user as {1}.
	 */
	public static String CloudForgeRestClient_httpError;

	public static String CloudForgeRestClient_noSite;

	public static String CodesionServiceSite_administerUrl;

	public static String CodesionServiceSite_browseUrl;

	public static String CodesionServiceSite_httpsUrl;

	public static String CodesionServiceSite_sshUrl;

	public static String CodesionSite_passwordMessage;

	public static String CodesionSite_passwordTitle;

	public static String NewCloudForgeSiteWizard_account;

	public static String NewCloudForgeSiteWizard_main;

	public static String NewCloudForgeSiteWizard_title;

	public static String NewCloudForgeSiteWizardPage_message;

	public static String NewCloudForgeSiteWizardPage_organization;

	public static String NewCloudForgeSiteWizardPage_password;

	public static String NewCloudForgeSiteWizardPage_savePassword;

	public static String NewCloudForgeSiteWizardPage_user;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
