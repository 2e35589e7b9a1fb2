/*
 * Holds the desktop bundle's localized strings as static fields. NLS fills them in when the class
 * is first loaded, matching each field name to a key in the com.galroto.desktop.messages bundle.
 */
package com.galroto.desktop;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.galroto.desktop.messages"; //$NON-NLS-1$

	/**
	 * Activator.getMessage uses this when the error passed to it is null.
	 */
	public static String Activator_unexpectedError;

	public static String DateSelectionDialog_title;

	public static String ExceptionSite_errorDetails;

	/**
	 * GalroToSite copies this into its static P_DESCRIPTION when that class is initialized.
	 */
	public static String GalroToSite_description;

	public static String GalroToSite_url;

	public static String GalroToSiteView_loadingSites;

	public static String NewGalroToSiteWizard_title;

	public static String NewGalroToSiteWizardMainPage_title;

	public static String NewGalroToSiteWizardMainPage_message;

	public static String NewGalroToSiteWizardMainPage_provider;

	public static String NewGalroToSiteWizardMainPage_url;

	public static String NewGalroToSiteWizardMainPage_description;

	public static String NewGalroToSiteWizardMainPage_account;

	public static String NewGalroToSiteWizardMainPage_user;

	public static String NewGalroToSiteWizardMainPage_password;

	public static String NewGalroToSiteWizardMainPage_savePassword;

	public static String NewGalroToSiteWizardMainPage_noProvider;

	public static String NewGalroToSiteWizardMainPage_invalidUrl;

	public static String NewGalroToSiteWizard_notAdded;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * No instances are made, because the class only holds static fields.
	 */
	private Messages() {
	}
}
