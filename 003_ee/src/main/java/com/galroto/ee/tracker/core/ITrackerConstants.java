package com.galroto.ee.tracker.core;

/**
 * Constants of the tracker: those of all application folders, and the prefix
 * of the task attribute keys of flex fields.
 */
public interface ITrackerConstants extends IApplicationFolderConstants {

	/** task attribute key of a flex field: prefix + field name [+ "[" + value type + "]"] */
	public static final String FLEX_FIELD_PREFIX = "flexField."; //$NON-NLS-1$
}
