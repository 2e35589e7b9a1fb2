/*
 * Holds the tracker core's user-facing strings as static fields, which NLS fills in once, when the
 * class is first loaded, from the bundle named by BUNDLE_NAME. Each public static field is matched
 * by its name to a key of that bundle, so renaming a field needs the same change to its key.
 */
package com.galroto.ee.tracker.core;

import org.eclipse.osgi.util.NLS;

/**
 * The externalized strings of the tracker core, read from messages.properties
 * in this package.
 */
public class Messages extends NLS {
	/**
	 * Dotted base name of the bundle; NLS resolves it to messages.properties and its locale
	 * variants in this package.
	 */
	private static final String BUNDLE_NAME = "com.galroto.ee.tracker.core.messages"; //$NON-NLS-1$
	/**
	 * These must stay public, static and non-final Strings, because NLS assigns them by
	 * reflection; a field whose key is missing from the bundle gets a missing-message text instead
	 * of null.
	 */
	public static String TrackerArtifactUtil_83;
	public static String TrackerArtifactUtil_cannotFindTracker;
	public static String TrackerArtifactUtil_flexFieldNotFound;
	public static String TrackerArtifactUtil_flexFieldNotFound2;
	public static String TrackerArtifactUtil_outOfSync;
	public static String TrackerClientData_syncFailed;
	public static String TrackerClientData_taskGroupNotFound;
	public static String TrackerClientData_taskGroupNotFound2;
	public static String TrackerClientData_trackerNotFound;
	public static String TrackerClientData_trackerNotFound2;
	public static String TrackerRepositoryConnector_0;
	public static String TrackerRepositoryConnector_3;
	public static String TrackerRepositoryConnector_4;
	public static String TrackerRepositoryConnector_6;
	public static String TrackerRepositoryConnector_deleteArtifact;
	public static String TrackerRepositoryConnector_failed;
	public static String TrackerRepositoryConnector_queryExecutionFailed;
	public static String TrackerRepositoryConnector_queryExecutionMalformedUrl;
	public static String TrackerRepositoryConnector_querySuccessful;
	public static String TrackerSoapClient_15;
	public static String TrackerSoapClient_16;
	public static String TrackerSoapClient_17;
	public static String TrackerSoapClient_18;
	public static String TrackerSoapClient_2;
	public static String TrackerSoapClient_4;
	public static String TrackerSoapClient_5;
	public static String TrackerSoapClient_downloadError;
	public static String TrackerSoapClient_downloadError2;
	public static String TrackerSoapClient_errorLoggingIn;
	public static String TrackerSoapClient_transitionViolation;
	public static String TrackerSoapClient_versionMismatch;
	public static String TrackerSoapClient_workflowConstraintsError;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The private constructor keeps the class a holder of static fields only.
	 */
	private Messages() {
	}
}
