/*
 * Holds the localized strings of the events dialogs: the static initializer has NLS fill each
 * public static String field from the com.galroto.events.messages bundle, matching each key to a
 * field name.
 */
package com.galroto.events;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	private static final String BUNDLE_NAME = "com.galroto.events.messages"; //$NON-NLS-1$

	public static String ActivitySummaryListDialog_title;
	public static String ActivitySummaryListDialog_type;
	public static String ActivitySummaryListDialog_id;
	public static String ActivitySummaryListDialog_titleColumn;
	public static String ActivitySummaryListDialog_createdAt;
	public static String ActivitySummaryListDialog_createdBy;
	public static String ProjectSelectionDialog_title;
	public static String ProjectSelectionDialog_message;
	public static String ProjectSelectionDialog_myProjectsOnly;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private, because only the static fields are used.
	 */
	private Messages() {
	}

}
