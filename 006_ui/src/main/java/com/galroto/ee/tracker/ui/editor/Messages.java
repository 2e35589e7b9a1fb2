/*
 * Holds the editor texts as static fields that NLS fills when the class loads, matching each
 * field's name to a key in the bundle named below; renaming a field needs the key renamed too.
 */
package com.galroto.ee.tracker.ui.editor;

import org.eclipse.osgi.util.NLS;

/**
 * The texts of the task editor parts and attribute editors, read from
 * messages.properties in this package.
 */
public class Messages extends NLS {
	/**
	 * The properties file's base name, written with dots like a class name.
	 */
	private static final String BUNDLE_NAME = "com.galroto.ee.tracker.ui.editor.messages"; //$NON-NLS-1$

	public static String AssociationTaskEditorPart_add;

	public static String AssociationTaskEditorPart_associations;

	/**
	 * Bound with the association count, so the text holds a placeholder for it.
	 */
	public static String AssociationTaskEditorPart_associationsCount;

	public static String AssociationTaskEditorPart_comment;

	public static String AssociationTaskEditorPart_createdBy;

	public static String AssociationTaskEditorPart_date;

	public static String AssociationTaskEditorPart_delete;

	public static String AssociationTaskEditorPart_id;

	public static String AssociationTaskEditorPart_open;

	public static String AssociationTaskEditorPart_title;

	/**
	 * Title of the error dialog shown when finding users fails.
	 */
	public static String FindUsers_0;

	public static String SummaryWithDatesPart_closed;

	public static String SummaryWithDatesPart_createdBy;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so it is never instantiated; only the static fields are used.
	 */
	private Messages() {
	}
}
