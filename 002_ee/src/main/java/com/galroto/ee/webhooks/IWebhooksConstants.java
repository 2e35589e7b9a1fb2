/*
 * Shared string constants for the webhooks feature: the permission operation checked before
 * editing, the integration-data namespace and key where the configuration is stored, adapter type
 * names, the dialog title, and the event names offered for each repository kind.
 */
package com.galroto.ee.webhooks;

public interface IWebhooksConstants {
    
    public static final String OPERATION_EDIT_REPOSITORY = "Repository.edit.edit";

    public static final String INTEGRATION_DATA_NAMESPACE = "scm.webhooks";
    
    public static final String INTEGRATION_DATA_KEY_CONFIGURATION = "configuration";

    /**
     * Returned by the wizard's getAdapterType and compared when saving, to decide whether
     * repository data is re-saved.
     */
    public static final String ADAPTER_TYPE_GIT = "Git";
    public static final String ADAPTER_TYPE_SUBVERSION = "Subversion";

    public static final String CONFIGURATION_WIZARD_TITLE = "Configure SCM Webhooks";

	public static final String[] SUPPORTED_GIT_EVENTS = {
		"ref-updated",
		"patchset-created",
		"change-merged",
		"change-abandoned",
		"change-restored",
		"comment-added",
		"draft-published",
		"reviewer-added",
		"reviewer-deleted",
		"topic-changed"
	};
	
	public static final String[] SUPPORTED_SVN_EVENTS = {
		"post-commit"
	};
}
