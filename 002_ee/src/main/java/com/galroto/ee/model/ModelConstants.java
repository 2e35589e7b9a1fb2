/*
 * Defines the string keys under which item field values are stored and read, plus enums for
 * application folder types and field kinds. Each key joins a per-kind base with a suffix; for
 * example, FIELD_DOCUMENT_ID is the document base followed by ".id". ReleaseFile passes its
 * FIELD_RELEASEFILE_* keys to FolderItem's getFieldValue and setFieldValue, so the same constant
 * must be used both to store a value and to read it back.
 */
package com.galroto.ee.model;

public interface ModelConstants
{
    /**
     * Base for folder-item keys: FIELD_FOLDER_ITEM_FOLDERID is this string plus ".folderid".
     * Changing a base renames every key built from it.
     */
    public static final String FIELD_FOLDER_ITEM_BASE =
            "com.galroto.desktop.ee.folder.item";

    public static final String FIELD_FOLDER_ITEM_FOLDERID =
            FIELD_FOLDER_ITEM_BASE + ".folderid";

    /**
     * These joined constants are compile-time constants, so classes compiled against them hold the
     * full string. After a base changes, those classes must be recompiled to see the new keys.
     */
    public static final String FIELD_DOCUMENT_BASE =
            "com.galroto.desktop.ee.docman.document";

    public static final String FIELD_DOCUMENT_CURRENT_VERSION =
            FIELD_DOCUMENT_BASE + ".currentversion";

    public static final String FIELD_DOCUMENT_DESCRIPTION =
            FIELD_DOCUMENT_BASE + ".description";

    public static final String FIELD_DOCUMENT_FILENAME =
            FIELD_DOCUMENT_BASE + ".filename";

    public static final String FIELD_DOCUMENT_ID =
            FIELD_DOCUMENT_BASE + ".id";

    public static final String FIELD_DOCUMENT_LOCKED =
            FIELD_DOCUMENT_BASE + ".locked";

    public static final String FIELD_DOCUMENT_NAME =
            FIELD_DOCUMENT_BASE + ".name";

    public static final String FIELD_DOCUMENT_SIZE =
            FIELD_DOCUMENT_BASE + ".size";

    public static final String FIELD_DOCUMENT_STATUS =
            FIELD_DOCUMENT_BASE + ".status";

    public static final String FIELD_DOCUMENT_MIMETYPE =
            FIELD_DOCUMENT_BASE + ".mimetype";

    public static final String FIELD_DOCUMENT_FLEXFIELDS =
            FIELD_DOCUMENT_BASE + ".flexfields";

    public static final String FIELD_DOCUMENT_ALLOWFORCEUNLOCK =
            FIELD_DOCUMENT_BASE + ".allowForceUnlock";

    public static final String FIELD_DOCUMENT_DOWNLOADRESTRICTED =
            FIELD_DOCUMENT_BASE + ".downloadRestricted";

    /**
     * Release file keys. ReleaseFile's constructor, getters and setters all read and write through
     * these three keys.
     */
    public static final String FIELD_RELEASEFILE_BASE =
            "com.galroto.desktop.ee.release.file";

    public static final String FIELD_RELEASEFILE_NAME =
            FIELD_RELEASEFILE_BASE + ".name";

    public static final String FIELD_RELEASEFILE_ID =
            FIELD_RELEASEFILE_BASE + ".id";

    public static final String FIELD_RELEASEFILE_SIZE =
            FIELD_RELEASEFILE_BASE + ".size";

    public static final String FIELD_ARTIFACT_BASE =
            "com.galroto.desktop.ee.tracker.artifact";

    /**
     * Unlike the other artifact constants, this one is not joined to FIELD_ARTIFACT_BASE. It holds
     * only the suffix ".flex".
     */
    public static final String FIELD_ARTIFACT_FLEX_PREFIX =
            ".flex";

    public static final String FIELD_ARTIFACT_DESCRIPTION =
            FIELD_ARTIFACT_BASE + ".description";

    public static final String FIELD_ARTIFACT_ID =
            FIELD_ARTIFACT_BASE + ".id";

    public static final String FIELD_ARTIFACT_TITLE =
            FIELD_ARTIFACT_BASE + ".title";

    /**
     * The key's suffix is ".assignedto", which differs from the constant's name. Code that builds
     * keys by hand must use this exact spelling.
     */
    public static final String FIELD_ARTIFACT_ASSIGNTO =
            FIELD_ARTIFACT_BASE + ".assignedto";

    public static final String FIELD_ARTIFACT_STATUS =
            FIELD_ARTIFACT_BASE + ".status";

    public static final String FIELD_ARTIFACT_CATEGORY =
            FIELD_ARTIFACT_BASE + ".category";

    /**
     * A convenience type-safe enum for internal bookkeeping of application folder types.
     */
    public enum ApplicationFolder
    {
        DOCUMENTS,
        DISCUSSIONS,
        FILE_RELEASES,
        SOURCE_CODE,
        TASKS,
        TRACKERS;

        /**
         * Maps each folder type to its view operation string; for example, FILE_RELEASES gives
         * "FrsAppFolder.view.view". The switch has a case for every one of the six constants, so
         * each existing value returns a non-null string.
         */
        public String operationConstant_View()
        {
            switch (this)
            {
                case DOCUMENTS:
                    return "DocumentAppFolder.view.view";
                case DISCUSSIONS:
                    return "DiscussionAppFolder.view.view";
                case FILE_RELEASES:
                    return "FrsAppFolder.view.view";
                case SOURCE_CODE:
                    return "ScmAppFolder.view.view";
                case TASKS:
                    return "TaskAppFolder.view.view";
                case TRACKERS:
                    return "TrackerAppFolder.view.view";
            }
            // Java requires a return after the switch even though every constant has a case. It is
            // reached only if a constant is added without a matching case.
            return null;
        }
    }

    /**
     * A convenience type-safe enum for querying the value type of fields within this item by key.
     */
    public enum FieldValueType
    {
        /**
         * The keys are capitalised words, and toString returns the key instead of the constant
         * name. For example, DATE.toString() gives "Date", so valueOf(DATE.toString()) throws
         * IllegalArgumentException. To map a key back to a constant, compare it with getKeyString.
         */
        DATE("Date"),
        INTEGER("Integer"),
        STRING("String"),
        USER("User");

        private String keyString;

        private FieldValueType(String key)
        {
            this.keyString = key;
        }

        public String getKeyString()
        {
            return this.keyString;
        }

        @Override
        public String toString()
        {
            return getKeyString();
        }

    }

    /**
     * A convenience type-safe enum for querying the field type of fields within this item by key.
     */
    public enum FieldType
    {
        /**
         * The keys are lowercase and hyphenated, and toString returns them. For example,
         * MULTISELECT_USER prints as "multi-select-user", not as its constant name. To convert a
         * key back, match it against getKeyString rather than using valueOf.
         */
        DATE("date"),
        MULTISELECT("multi-select"),
        MULTISELECT_USER("multi-select-user"),
        SINGLE_SELECT("single-select"),
        TEXT("text");

        private String keyString;

        private FieldType(String key)
        {
            this.keyString = key;
        }

        public String getKeyString()
        {
            return this.keyString;
        }

        @Override
        public String toString()
        {
            return getKeyString();
        }

    }

}
