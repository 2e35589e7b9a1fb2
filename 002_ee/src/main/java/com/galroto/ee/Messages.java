/*
 * Holds the plug-in's user-visible texts as public static String fields, which NLS fills from the
 * properties bundle named by BUNDLE_NAME. The static block runs once, when the class is first
 * initialized. It gives each field the value whose key matches the field's name, resolved against
 * the locale current at that moment. Callers read the fields directly, so a reference to a field
 * that no longer exists fails at compile time rather than at runtime. The fields are the only
 * state, and nothing has to be called before reading them, because the first read triggers the
 * loading.
 */
package com.galroto.ee;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS lets callers use the inherited static NLS.bind through Messages. The first read of
 * any field, on whatever thread, starts class initialization, so that read also pays for loading
 * the whole bundle.
 */
public class Messages extends NLS
{
    /**
     * Dotted base name of the resource. NLS turns the dots into slashes and appends .properties,
     * so the base file is com/galroto/ee/messages.properties, with locale variants such as
     * messages_de.properties beside it. Because this field is private, static and final, the
     * reflective assignment skips it and never overwrites it. The trailing marker tells Eclipse's
     * externalization checks that this literal is deliberately left untranslated.
     */
    private static final String BUNDLE_NAME = "com.galroto.ee.messages"; //$NON-NLS-1$

    /**
     * Private so that no instance is ever made; every member is static, and the class only serves
     * as a namespace for the message texts.
     */
    private Messages()
    {
        // Do not instantiate
    }

    /**
     * The JVM's class-initialization lock runs this once per class loader, and any other thread
     * reading a field at the same time waits until it finishes. Locale variant files are read
     * together with the base file. For a key defined in both, the more specific locale file's
     * value wins, and the base file fills in the rest. The locale is fixed when this block runs,
     * so changing it later does not reload any text.
     */
    static
    {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * The key for each field is its exact name, so this field takes the value of the key
     * Activator_4. Fields declared after the static block must stay without initializers. Java
     * runs static initializers in textual order, so writing = "x" here would run after
     * initializeMessages and replace the loaded text.
     */
    public static String Activator_4;

    /**
     * If the bundle has no key with this name, NLS does not leave the field null. It sets the text
     * to a placeholder such as NLS missing message: ArchiveKanbanArtifactsConfirmationDialog_0 in:
     * com.galroto.ee.messages. A missing key therefore shows up as odd text in the UI rather than
     * as a NullPointerException.
     */
    public static String ArchiveKanbanArtifactsConfirmationDialog_0;
    public static String ArchiveKanbanArtifactsConfirmationDialog_1;

    public static String ArchiveKanbanArtifactsConfirmationDialog_3;
    public static String ArchiveKanbanArtifactsConfirmationDialog_5;
    /**
     * Numbered keys are sorted as strings, not as numbers, which is why _10 to _14 come before _4.
     * Declaration order has no effect on loading, because NLS matches each field by name, not by
     * position.
     */
    public static String ArchiveKanbanArtifactsDialog_10;
    public static String ArchiveKanbanArtifactsDialog_11;
    public static String ArchiveKanbanArtifactsDialog_12;
    public static String ArchiveKanbanArtifactsDialog_13;
    public static String ArchiveKanbanArtifactsDialog_14;

    public static String ArchiveKanbanArtifactsDialog_4;
    public static String ArchiveKanbanArtifactsDialog_5;
    public static String ArchiveKanbanArtifactsDialog_6;
    public static String ArchiveKanbanArtifactsDialog_7;
    public static String ArchiveKanbanArtifactsDialog_8;
    public static String ArchiveKanbanArtifactsDialog_9;

    /**
     * Artifact_1 and Artifact_10 are unrelated keys. NLS does no prefix or numeric matching, so
     * neither field ever falls back to the other's value.
     */
    public static String Artifact_0;
    public static String Artifact_1;
    public static String Artifact_10;
    public static String Artifact_12;
    public static String Artifact_13;
    public static String Artifact_15;
    public static String Artifact_17;
    public static String Artifact_19;
    public static String Artifact_2;
    public static String Artifact_21;
    public static String Artifact_22;
    public static String Artifact_24;
    public static String Artifact_26;
    public static String Artifact_28;
    public static String Artifact_3;
    public static String Artifact_30;
    public static String Artifact_32;
    public static String Artifact_34;
    public static String Artifact_36;
    public static String Artifact_37;
    public static String Artifact_38;
    public static String Artifact_39;
    public static String Artifact_4;
    public static String Artifact_40;
    public static String Artifact_41;
    public static String Artifact_42;
    public static String Artifact_43;

    public static String Artifact_5;
    public static String Artifact_6;
    public static String Artifact_7;
    public static String Artifact_8;
    /**
     * A descriptive suffix such as noUser is part of the key like any other part. Key lookup is
     * case-sensitive, so the properties file must spell it ArtifactComparator_noUser with the same
     * capital letters.
     */
    public static String ArtifactComparator_noUser;

    public static String ArtifactDependencySite_comment;
    public static String ArtifactFigure_0;
    public static String ArtifactFigure_10;
    public static String ArtifactFigure_14;
    public static String ArtifactFigure_3;
    public static String ArtifactFigure_4;
    public static String ArtifactFigure_5;
    public static String ArtifactFigure_6;
    public static String ArtifactFigure_8;

    /**
     * Adding a message takes two matching edits: a field here and a key of the same name in
     * messages.properties. A key added only to the properties file is not attached to anything in
     * this class and stays unused.
     */
    public static String ArtifactMetricsAction_0;
    public static String ArtifactMetricsAction_noMatchingArtifacts;

    /**
     * Any value may serve as a pattern for NLS.bind, where {0} is replaced by the first argument
     * and {1} by the second. For example, binding the pattern Found {0} of {1} with 3 and 7 gives
     * Found 3 of 7, and the pattern text itself is read here unchanged.
     */
    public static String ArtifactMetricsDialog_1;
    public static String ArtifactMetricsDialog_12;
    public static String ArtifactMetricsDialog_13;
    public static String ArtifactMetricsDialog_14;
    public static String ArtifactMetricsDialog_15;
    public static String ArtifactMetricsDialog_16;
    public static String ArtifactMetricsDialog_17;
    public static String ArtifactMetricsDialog_18;
    public static String ArtifactMetricsDialog_19;
    public static String ArtifactMetricsDialog_28;
    public static String ArtifactMetricsDialog_29;

    public static String ArtifactMetricsDialog_4;
    public static String ArtifactMetricsDialog_81;
    public static String ArtifactMetricsDialog_actualEffort;
    public static String ArtifactMetricsDialog_artifactCount;
    public static String ArtifactMetricsDialog_assignedTo;
    public static String ArtifactMetricsDialog_category;
    public static String ArtifactMetricsDialog_customer;
    public static String ArtifactMetricsDialog_date;
    public static String ArtifactMetricsDialog_estimatedEffort;
    public static String ArtifactMetricsDialog_group;
    public static String ArtifactMetricsDialog_none;
    public static String ArtifactMetricsDialog_numberOfArtifacts;
    public static String ArtifactMetricsDialog_priority;
    public static String ArtifactMetricsDialog_remainingEffort;
    public static String ArtifactMetricsDialog_storyPoints;
    public static String ArtifactMetricsDialog_submittedBy;
    public static String ArtifactMetricsDialog_tracker;
    /**
     * ArtifactSite_assignedTo, General_assignedTo and PlanningFolderSavePage_assignedTo are
     * separate keys, even if a bundle gives them the same wording. Each must be translated in
     * every locale file on its own, and editing one value leaves the others as they were.
     */
    public static String ArtifactSite_assignedTo;
    public static String ArtifactSite_project;

    public static String ArtifactSite_status;
    public static String ArtifactSite_taskId;
    public static String ArtifactSite_title;
    public static String ArtifactSite_tracker;
    /**
     * Values are read under java.util.Properties rules, and a bundle loaded as a byte stream is
     * decoded as ISO 8859-1. A character outside that range must therefore be written in the file
     * as a backslash-u escape with four hex digits.
     */
    public static String ArtifactSortField_0;
    public static String ArtifactSortField_1;
    public static String ArtifactSortField_2;
    public static String ArtifactSortField_3;
    public static String ArtifactSortField_4;
    public static String ArtifactSortField_5;
    public static String ArtifactSortField_6;
    public static String ArtifactSortField_7;
    public static String ArtifactSortField_8;
    public static String AssignedToCardWallGroup_3;
    public static String AssociationSelectionDialog_title;
    public static String AssociationSite_createdBy;
    public static String AssociationSite_createdOn;
    public static String AssociationSite_originId;

    public static String AssociationSite_originTitle;
    public static String AssociationSite_originVersion;
    public static String AssociationSite_targetId;
    public static String AssociationSite_targetTitle;
    public static String AssociationSite_targetVersion;
    public static String AssociationsAction_0;
    public static String AssociationsAction_1;
    public static String AssociationsSite_0;

    public static String AssociationsSite_associations;
    public static String AssociationsView_0;
    public static String AssociationsView_1;
    public static String AssociationsView_2;
    /**
     * The field is public and non-final so that NLS can write it by reflection. This also means
     * any code can reassign it, and the new text is then seen by every reader in the same class
     * loader.
     */
    public static String AuditHistoryAction_auditHistoryError;
    public static String AuditHistoryAction_title;
    public static String AuditHistoryFilterDialog_applyFilter;

    public static String AuditHistoryFilterDialog_comment;
    public static String AuditHistoryFilterDialog_dateModified;
    public static String AuditHistoryFilterDialog_dateParseError;

    public static String AuditHistoryFilterDialog_endDateBeforeStartDate;
    public static String AuditHistoryFilterDialog_field;
    public static String AuditHistoryFilterDialog_newValue;
    public static String AuditHistoryFilterDialog_oldValue;
    public static String AuditHistoryFilterDialog_onOrAfter;
    public static String AuditHistoryFilterDialog_onOrBefore;
    public static String AuditHistoryFilterDialog_performedBy;
    public static String AuditHistoryFilterDialog_select;
    public static String AuditHistoryFilterDialog_select2;
    public static String AuditHistoryFilterDialog_title;
    public static String AuditHistoryFilterDialog_wildcards;
    public static String AuditHistoryView_auditHistoryError;

    public static String AuditHistoryView_comment;
    public static String AuditHistoryView_date;
    public static String AuditHistoryView_field;
    public static String AuditHistoryView_filtered;
    public static String AuditHistoryView_filters;

    public static String AuditHistoryView_newValue;
    public static String AuditHistoryView_oldValue;
    public static String AuditHistoryView_performedBy;
    public static String AuditHistoryView_refreshView;
    public static String AuditHistoryView_title;
    /**
     * In the properties file, a line ending in a backslash continues the value on the next line.
     * Leading whitespace of a value is dropped, so a text that must begin with a space needs that
     * space escaped.
     */
    public static String BoardAutomationPreferencePage_0;
    public static String BoardConfigurationSelectionDialog_0;
    public static String BoardConfigurationSelectionDialog_3;
    public static String BoardConfigurationSelectionDialog_4;
    public static String BoardConfigurationSelectionDialog_5;
    public static String CardWallAction_1;
    public static String CardWallAction_5;
    public static String CardWallAction_7;

    public static String CardWallAction_openWithCardWallEditor;
    public static String CardWallActionBarContributor_0;

    public static String CardWallActionBarContributor_1;
    public static String CardWallActionBarContributor_2;
    public static String CardWallActionBarContributor_3;
    public static String CardWallActionBarContributor_4;
    public static String CardWallActionBarContributor_5;
    public static String CardWallActionBarContributor_6;

    public static String CardWallActionBarContributor_7;
    public static String CardWallActionBarContributor_8;
    public static String CardWallActionBarContributor_9;
    public static String CardWallArtifactUpdatePage_0;
    public static String CardWallArtifactUpdatePage_1;

    public static String CardWallArtifactUpdatePage_17;
    public static String CardWallArtifactUpdatePage_18;
    public static String CardWallArtifactUpdatePage_19;

    public static String CardWallArtifactUpdatePage_2;
    public static String CardWallArtifactUpdatePage_20;
    public static String CardWallArtifactUpdatePage_3;
    public static String CardWallArtifactUpdatePage_4;
    public static String CardWallArtifactUpdatePage_5;
    public static String CardWallArtifactUpdatePage_6;
    /**
     * Large suffix numbers such as 153 order like any other string. CardWallEditor_153 sorts
     * before CardWallEditor_4, and that order has no effect on which value each field receives.
     */
    public static String CardWallEditor_153;
    public static String CardWallEditor_4;
    public static String CardWallEditor_51;
    public static String CardWallEditor_anyPlanningFolder;
    public static String CardWallEditor_noPlanningFolder;
    public static String CardWallEditor_rootPlanningFolders;
    public static String CardWallEditPartFactory_0;
    public static String CardWallEditPartFactory_1;
    public static String CardWallFindArtifactDialog_0;
    public static String CardWallFindArtifactDialog_1;
    public static String CardWallGroupSelectionDialog_0;
    public static String CardWallGroupSelectionDialog_2;
    public static String CardWallGroupSelectionDialog_3;
    public static String CardWallGroupSelectionDialog_4;
    public static String CardWallGroupSelectionDialog_5;
    public static String CardWallGroupSelectionDialog_6;
    public static String CardWallGroupSelectionDialog_7;
    public static String CardWallMenuProvider_0;

    public static String CardWallMenuProvider_1;
    public static String CardWallMenuProvider_2;
    public static String CardWallMenuProvider_3;
    public static String CardWallMenuProvider_4;
    public static String CardWallMenuProvider_5;
    public static String CardWallMenuProvider_6;
    public static String CardWallSavePage_1;
    public static String CardWallSavePage_10;

    public static String CardWallSavePage_11;
    public static String CardWallSavePage_12;
    public static String CardWallSavePage_13;
    public static String CardWallSavePage_14;
    public static String CardWallSavePage_2;
    public static String CardWallSavePage_3;
    public static String CardWallSavePage_4;
    public static String CardWallSavePage_5;

    public static String CardWallSavePage_6;
    public static String CardWallSavePage_7;
    public static String CardWallSavePage_8;
    public static String CardWallSavePage_9;
    public static String CardWallSortDialog_0;
    public static String CardWallSortDialog_1;
    public static String CardWallSortDialog_2;
    public static String CardWallSortDialog_3;
    public static String CardWallSortDialog_4;
    public static String ChangeLogDialog_1;
    public static String ChangeLogDialog_2;
    public static String ChangeSiteDialog_0;
    public static String ChangeSiteDialog_1;
    public static String ChangeSiteDialog_2;
    public static String ChangeSiteDialog_3;
    public static String ChangeSiteDialog_4;
    public static String ChangeSiteDialog_5;
    public static String ChangeSiteDialog_custom;
    public static String ChangeSiteDialog_default;
    public static String ChangeSiteDialog_description;

    public static String ChangeSiteDialog_failedToRefactor;
    public static String ChangeSiteDialog_newAccount;
    public static String ChangeSiteDialog_site;
    public static String ChangeSiteDialog_title;
    /**
     * The key is the full name, with its long descriptive suffix. Any rename here has to be copied
     * character for character into the base file and into every locale file.
     */
    public static String ChangeSvnRepositoryUrlAction_changeRepositoryUrl;
    public static String ChangeSvnRepositoryUrlAction_changeRepositoryUrlError;

    public static String ChangeSvnRepositoryUrlDialog_custom;
    public static String ChangeSvnRepositoryUrlDialog_default;
    public static String ChangeSvnRepositoryUrlDialog_title;
    public static String ChangeSvnRepositoryUrlWizard_0;
    public static String ChangeSvnRepositoryUrlWizardPage_1;
    public static String ChangeSvnRepositoryUrlWizardPage_2;
    public static String ChangeSvnRepositoryUrlWizardPage_3;
    public static String ChangeSvnRepositoryUrlWizardPage_4;
    public static String CloneArtifactAction_error;
    public static String CloneArtifactAction_failed;
    public static String CloneArtifactAction_title;
    /**
     * Capital letters inside the prefix, such as SVN, are part of the key. A properties entry
     * spelled with Svn instead would not match, and the field would show the missing-message
     * placeholder.
     */
    public static String CloudForgeSVNRepositoryProviderWizardPage_0;
    public static String CloudForgeSVNRepositoryProviderWizardPage_1;
    public static String CloudForgeSVNRepositoryProviderWizardPage_2;
    public static String ConfigureFavoriteProjectsAction_0;
    public static String ConfigureTaskBoardAction_0;
    public static String ConfigureTaskBoardAction_1;
    public static String ConfigureTaskBoardAction_2;
    public static String ConfigureTaskBoardAction_4;
    public static String ConfigureTaskBoardAction_5;
    /**
     * This key has a capital B in TaskBoard, while the ConfigureTaskboard keys further down use a
     * lowercase b. The two spellings are different keys, so an entry written with the other
     * spelling leaves this field on its placeholder.
     */
    public static String ConfigureTaskBoardTemplatesAction_0;
    public static String ConfigureTaskBoardTemplatesAction_1;
    public static String ConfigureTaskBoardWizardTemplatesPage_0;
    public static String ConfigureTaskBoardWizardTemplatesPage_1;

    public static String ConfigureTaskBoardWizardTemplatesPage_10;
    public static String ConfigureTaskBoardWizardTemplatesPage_11;
    public static String ConfigureTaskBoardWizardTemplatesPage_12;
    public static String ConfigureTaskBoardWizardTemplatesPage_13;
    public static String ConfigureTaskBoardWizardTemplatesPage_14;

    public static String ConfigureTaskBoardWizardTemplatesPage_15;
    public static String ConfigureTaskBoardWizardTemplatesPage_17;
    public static String ConfigureTaskBoardWizardTemplatesPage_19;
    public static String ConfigureTaskBoardWizardTemplatesPage_2;
    public static String ConfigureTaskBoardWizardTemplatesPage_20;

    public static String ConfigureTaskBoardWizardTemplatesPage_21;
    public static String ConfigureTaskBoardWizardTemplatesPage_22;
    public static String ConfigureTaskBoardWizardTemplatesPage_3;
    public static String ConfigureTaskBoardWizardTemplatesPage_4;
    public static String ConfigureTaskBoardWizardTemplatesPage_5;
    public static String ConfigureTaskBoardWizardTemplatesPage_7;
    public static String ConfigureTaskBoardWizardTemplatesPage_9;
    public static String ConfigureTaskBoardWizardTemplatesPage_deleteTemplateConfirm;
    public static String ConfigureTaskBoardWizardTemplatesPage_removeTaskConfirm;
    /**
     * Here the spelling switches to Taskboard with a lowercase b. These keys and the
     * ConfigureTaskBoard ones above form two distinct sets in the bundle, even though the prefixes
     * read alike.
     */
    public static String ConfigureTaskboardTemplatesWizard_0;
    public static String ConfigureTaskboardTemplatesWizard_1;
    public static String ConfigureTaskboardWizard_0;
    public static String ConfigureTaskboardWizard_1;
    public static String ConfigureTaskboardWizard_2;
    public static String ConfigureTaskboardWizard_3;
    public static String ConfigureTaskboardWizard_4;
    public static String ConfigureTaskboardWizard_5;
    public static String ConfigureTaskboardWizardFieldsPage_0;
    public static String ConfigureTaskboardWizardFieldsPage_1;

    public static String ConfigureTaskboardWizardFieldsPage_10;

    public static String ConfigureTaskboardWizardFieldsPage_11;
    public static String ConfigureTaskboardWizardFieldsPage_12;
    public static String ConfigureTaskboardWizardFieldsPage_13;
    public static String ConfigureTaskboardWizardFieldsPage_14;
    public static String ConfigureTaskboardWizardFieldsPage_15;
    public static String ConfigureTaskboardWizardFieldsPage_16;
    public static String ConfigureTaskboardWizardFieldsPage_17;

    public static String ConfigureTaskboardWizardFieldsPage_18;
    public static String ConfigureTaskboardWizardFieldsPage_19;
    public static String ConfigureTaskboardWizardFieldsPage_2;
    public static String ConfigureTaskboardWizardFieldsPage_20;
    public static String ConfigureTaskboardWizardFieldsPage_21;
    public static String ConfigureTaskboardWizardFieldsPage_22;
    public static String ConfigureTaskboardWizardFieldsPage_23;
    public static String ConfigureTaskboardWizardFieldsPage_24;

    public static String ConfigureTaskboardWizardFieldsPage_3;

    public static String ConfigureTaskboardWizardFieldsPage_4;

    public static String ConfigureTaskboardWizardFieldsPage_5;
    public static String ConfigureTaskboardWizardFieldsPage_6;
    public static String ConfigureTaskboardWizardFieldsPage_7;
    public static String ConfigureTaskboardWizardFieldsPage_8;

    public static String ConfigureTaskboardWizardFieldsPage_9;

    public static String ConfigureTaskboardWizardStoryFieldsPage_0;
    public static String ConfigureTaskboardWizardStoryFieldsPage_1;
    public static String ConfigureTaskboardWizardStoryFieldsPage_2;
    public static String ConfigureTaskboardWizardStoryFieldsPage_3;
    public static String ConfigureTaskboardWizardTrackerPage_0;
    public static String ConfigureTaskboardWizardTrackerPage_1;
    public static String ConfigureTaskboardWizardTrackerPage_10;
    public static String ConfigureTaskboardWizardTrackerPage_11;
    public static String ConfigureTaskboardWizardTrackerPage_12;
    public static String ConfigureTaskboardWizardTrackerPage_13;
    public static String ConfigureTaskboardWizardTrackerPage_14;
    public static String ConfigureTaskboardWizardTrackerPage_15;
    public static String ConfigureTaskboardWizardTrackerPage_16;

    public static String ConfigureTaskboardWizardTrackerPage_2;
    public static String ConfigureTaskboardWizardTrackerPage_3;
    public static String ConfigureTaskboardWizardTrackerPage_4;
    public static String ConfigureTaskboardWizardTrackerPage_5;
    public static String ConfigureTaskboardWizardTrackerPage_6;
    public static String ConfigureTaskboardWizardTrackerPage_7;
    public static String ConfigureTaskboardWizardTrackerPage_8;

    public static String ConfigureTaskboardWizardTrackerPage_9;
    /**
     * Fields named ...Error and ...title are ordinary keys. NLS attaches no special meaning to a
     * suffix, so any dialog title or error text here is simply the string stored under that key.
     */
    public static String CreateAssociationAction_createAssociationError;
    public static String CreateAssociationAction_title;
    public static String CreateAssociationDialog_associateText;
    public static String CreateAssociationDialog_associateWithText;
    public static String CreateAssociationDialog_browse;
    public static String CreateAssociationDialog_browse2;
    public static String CreateAssociationDialog_enterComment;
    public static String CreateAssociationDialog_title;
    public static String CreateDependencyAction_createDependencyError;

    public static String CreateDependencyAction_title;
    public static String CreateDependencyDialog_browse;
    public static String CreateDependencyDialog_browse2;
    public static String CreateDependencyDialog_childIds;
    public static String CreateDependencyDialog_enterComment;
    public static String CreateDependencyDialog_parentId;
    public static String CreateDependencyDialog_title;
    public static String CreateDocumentDialog_13;
    public static String CreateDocumentDialog_artifactIdRequired;
    public static String CreateDocumentDialog_association;
    public static String CreateDocumentDialog_associationDescription;

    public static String CreateDocumentDialog_associationId;
    public static String CreateDocumentDialog_associationIdRequired;
    public static String CreateDocumentDialog_browse;
    public static String CreateDocumentDialog_browseDirectories;
    public static String CreateDocumentDialog_browseFiles;
    public static String CreateDocumentDialog_createTitle;
    public static String CreateDocumentDialog_description;
    public static String CreateDocumentDialog_directorySelected;
    public static String CreateDocumentDialog_documentDetails;
    public static String CreateDocumentDialog_document;
    public static String CreateDocumentDialog_documentName;
    public static String CreateDocumentDialog_enterUrl;
    public static String CreateDocumentDialog_fileDoesNotExist;
    public static String CreateDocumentDialog_invalidUrl;
    public static String CreateDocumentDialog_lockDocument;
    public static String CreateDocumentDialog_status;
    public static String CreateDocumentDialog_updateTitle;
    public static String CreateDocumentDialog_uploadDirectory;
    public static String CreateDocumentDialog_uploadFile;
    public static String CreateDocumentDialog_uploadFromFileOrDirectory;
    public static String CreateDocumentDialog_useFileName;
    public static String CreateDocumentDialog_versionComment;
    public static String CreateDocumentFolderDialog_description;
    public static String CreateDocumentFolderDialog_folderName;
    public static String CreateDocumentFolderDialog_title;

    public static String CreateDocumentReviewAction_createDocumentReviewError;
    public static String CreateDocumentReviewAction_title;
    public static String CreateFrsFileDialog_addTitle;
    public static String CreateFrsFileDialog_browse;
    public static String CreateFrsFileDialog_currentFile;
    public static String CreateFrsFileDialog_fileDoesNotExist;
    public static String CreateFrsFileDialog_fileName;
    public static String CreateFrsFileDialog_isDirectory;
    public static String CreateFrsFileDialog_replaceWithFile;
    public static String CreateFrsFileDialog_updateTitle;
    public static String CreateFrsFileDialog_uploadFile;
    public static String CreateFrsFileDialog_uploadFile2;
    public static String CreateFrsPackageDialog_createTitle;
    public static String CreateFrsPackageDialog_description;
    public static String CreateFrsPackageDialog_editTitle;
    public static String CreateFrsPackageDialog_packageName;
    public static String CreateFrsPackageDialog_showLink;

    public static String CreateFrsReleaseDialog_createTitle;
    public static String CreateFrsReleaseDialog_description;
    public static String CreateFrsReleaseDialog_editTitle;
    public static String CreateFrsReleaseDialog_maturity;
    public static String CreateFrsReleaseDialog_releaseName;
    public static String CreateFrsReleaseDialog_status;
    /**
     * Renaming a field requires renaming its key in the base file and in every locale file. If
     * only the base file is updated, a locale file still holding the old key no longer matches,
     * and that locale quietly shows the base-language text.
     */
    public static String CreateMultipleDocumentsDialog_artifactIdRequired;
    public static String CreateMultipleDocumentsDialog_association;
    public static String CreateMultipleDocumentsDialog_associationDescription;

    public static String CreateMultipleDocumentsDialog_associationId;
    public static String CreateMultipleDocumentsDialog_associationIdRequired;
    public static String CreateMultipleDocumentsDialog_browse;
    public static String CreateMultipleDocumentsDialog_description;
    public static String CreateMultipleDocumentsDialog_documentDetails;
    public static String CreateMultipleDocumentsDialog_lockDocument;
    public static String CreateMultipleDocumentsDialog_status;
    public static String CreateMultipleDocumentsDialog_title;
    public static String CreateMultipleDocumentsDialog_uploadFiles;
    public static String CreateMultipleDocumentsDialog_versionComment;
    public static String CreatePlanningFolderDialog_0;
    public static String CreatePlanningFolderDialog_1;

    public static String CreatePlanningFolderDialog_10;
    public static String CreatePlanningFolderDialog_11;
    public static String CreatePlanningFolderDialog_12;
    public static String CreatePlanningFolderDialog_13;
    public static String CreatePlanningFolderDialog_14;
    public static String CreatePlanningFolderDialog_15;
    public static String CreatePlanningFolderDialog_16;
    public static String CreatePlanningFolderDialog_17;
    public static String CreatePlanningFolderDialog_18;
    public static String CreatePlanningFolderDialog_2;
    public static String CreatePlanningFolderDialog_3;
    public static String CreatePlanningFolderDialog_4;

    public static String CreatePlanningFolderDialog_5;
    public static String CreatePlanningFolderDialog_6;
    public static String CreatePlanningFolderDialog_7;
    public static String CreatePlanningFolderDialog_8;
    public static String CreatePlanningFolderDialog_9;
    public static String CreateTaskDependencyAction_createDependencyError;
    public static String CreateTaskDependencyAction_title;
    public static String CreateTaskDependencyDialog_browse;
    public static String CreateTaskDependencyDialog_predecessorTasks;
    public static String CreateTaskDependencyDialog_successorTasks;
    public static String CreateTaskDependencyDialog_title;

    public static String DeleteArtifactAction_0;
    public static String DeleteArtifactAction_2;
    public static String DeleteArtifactAction_3;
    public static String DeleteArtifactAction_4;
    /**
     * The 2 in confirmMultiple2 makes it a key of its own. NLS does not relate it to
     * confirmMultiple or confirm, so each of the three needs its own entry.
     */
    public static String DeleteAssociationAction_confirm;
    public static String DeleteAssociationAction_confirmMultiple;
    public static String DeleteAssociationAction_confirmMultiple2;
    public static String DeleteAssociationAction_deleteAssociationError;
    public static String DeleteAssociationAction_title;
    public static String DeleteDocumentAction_confirm;
    public static String DeleteDocumentAction_confirmMultiple;

    public static String DeleteDocumentAction_confirmMultiple2;
    public static String DeleteDocumentAction_deleteDocumentError;
    public static String DeleteDocumentAction_title;
    public static String DeleteFolderAction_confirm;
    public static String DeleteFolderAction_confirmMultiple;
    public static String DeleteFolderAction_confirmMultiple2;
    public static String DeleteFolderAction_deleteAction;
    public static String DeleteFolderAction_title;
    public static String DeleteFrsFileAction_confirm;
    public static String DeleteFrsFileAction_confirmMultiple;

    public static String DeleteFrsFileAction_confirmMultiple2;
    public static String DeleteFrsFileAction_deleteFileError;
    public static String DeleteFrsFileAction_title;
    public static String DeleteFrsPackageAction_confirm;
    public static String DeleteFrsPackageAction_confirmMultiple;
    public static String DeleteFrsPackageAction_confirmMultiple2;
    public static String DeleteFrsPackageAction_deletePackageError;
    public static String DeleteFrsPackageAction_title;
    public static String DeleteFrsReleaseAction_confirm;

    public static String DeleteFrsReleaseAction_confirmMultiple;
    public static String DeleteFrsReleaseAction_confirmMultiple2;
    public static String DeleteFrsReleaseAction_deleteReleaseError;
    public static String DeleteFrsReleaseAction_title;
    public static String DeletePlanningFolderAction_0;

    public static String DeletePlanningFolderAction_1;
    public static String DeletePlanningFolderAction_2;
    public static String DeletePlanningFolderAction_3;
    public static String DeletePlanningFolderAction_4;
    public static String DeletePlanningFolderAction_5;
    public static String DeleteTaskAction_confirm;

    public static String DeleteTaskAction_confirmMultiple;
    public static String DeleteTaskAction_confirmMultiple2;
    public static String DeleteTaskAction_deleteTaskError;
    public static String DeleteTaskAction_title;
    public static String DeleteTaskGroupAction_confirm;
    public static String DeleteTaskGroupAction_confirmMultiple;
    public static String DeleteTaskGroupAction_confirmMultiple2;
    public static String DeleteTaskGroupAction_deleteTaskGroupError;
    public static String DeleteTaskGroupAction_title;

    public static String DeleteTeamAction_0;
    public static String DeleteTeamAction_1;
    public static String DeleteTeamAction_2;
    public static String DeleteTeamAction_3;

    public static String DependenciesSite_childrenDependencies;

    public static String DependenciesSite_parentDependency;

    /**
     * A key that exists in a locale file but not in the base file is filled only for that locale.
     * Every other locale shows the missing-message placeholder for it.
     */
    public static String DocumentAction_invalidUsername;
    public static String DocumentDetailPage_errorSaving;
    public static String DocumentFileSite_createdBy;
    public static String DocumentFileSite_createdOn;
    public static String DocumentFileSite_currentVersion;

    public static String DocumentFileSite_documentId;

    public static String DocumentFileSite_fileName;
    public static String DocumentFileSite_lastEditedBy;
    public static String DocumentFileSite_lastEditedOn;
    public static String DocumentFileSite_size;
    public static String DocumentFileSite_status;
    public static String DocumentFileSite_versionComment;
    public static String DocumentReviewSite_createdBy;
    public static String DocumentReviewSite_createdOn;
    public static String DocumentReviewSite_description;
    public static String DocumentReviewSite_documentId;
    public static String DocumentReviewSite_dueDate;
    public static String DocumentReviewSite_endDate;

    public static String DocumentReviewSite_optionalReviewers;
    public static String DocumentReviewSite_requiredReviewers;
    public static String DocumentReviewSite_reviewId;
    public static String DocumentReviewSite_status;
    public static String DocumentReviewSite_title;
    public static String DocumentReviewSite_version;

    public static String DocumentsSite_documents;
    public static String DocumentVersionSite_0;
    public static String DocumentVersionSite_1;
    public static String DocumentVersionsSite_0;
    public static String DocumentWizardFieldsPage_10;
    public static String DocumentWizardFieldsPage_description;
    public static String DocumentWizardFieldsPage_findUsers;
    public static String DocumentWizardFieldsPage_tagsLabel;
    public static String DocumentWizardFieldsPage_title;
    public static String DocumentWizardMainPage_2;
    public static String DocumentWizardMainPage_description;
    public static String DocumentWizardMainPage_title;
    public static String EditPlanningFolderAction_0;

    public static String EditPlanningFolderAction_1;

    public static String EditPlanningFolderAction_2;
    public static String EditPlanningFolderAction_confirmCreate;
    public static String EditPlanningFolderAction_editPlanningFolders;
    public static String EditPlanningFolderAction_noFoldersExist;

    public static String ExceptionSite_errorDetails;

    /**
     * A field removed from this class breaks every reference to it at compile time. A key removed
     * only from the properties file is noticed only at runtime, when the field shows the
     * placeholder.
     */
    public static String ExportDataDialog_0;

    public static String ExportDataDialog_1;

    public static String ExportDataDialog_10;
    public static String ExportDataDialog_11;
    public static String ExportDataDialog_12;
    public static String ExportDataDialog_13;
    public static String ExportDataDialog_14;
    public static String ExportDataDialog_15;
    public static String ExportDataDialog_16;
    public static String ExportDataDialog_17;
    public static String ExportDataDialog_18;
    public static String ExportDataDialog_19;

    public static String ExportDataDialog_2;

    public static String ExportDataDialog_20;
    public static String ExportDataDialog_21;
    public static String ExportDataDialog_22;
    public static String ExportDataDialog_23;
    public static String ExportDataDialog_24;
    public static String ExportDataDialog_25;
    public static String ExportDataDialog_26;
    public static String ExportDataDialog_27;
    public static String ExportDataDialog_28;
    public static String ExportDataDialog_29;

    public static String ExportDataDialog_3;

    public static String ExportDataDialog_30;
    public static String ExportDataDialog_31;
    public static String ExportDataDialog_32;
    public static String ExportDataDialog_33;
    public static String ExportDataDialog_34;
    public static String ExportDataDialog_35;
    public static String ExportDataDialog_36;
    public static String ExportDataDialog_37;
    public static String ExportDataDialog_38;
    public static String ExportDataDialog_39;

    public static String ExportDataDialog_4;

    public static String ExportDataDialog_40;
    public static String ExportDataDialog_41;
    public static String ExportDataDialog_42;
    public static String ExportDataDialog_44;
    public static String ExportDataDialog_45;
    public static String ExportDataDialog_46;
    public static String ExportDataDialog_5;
    public static String ExportDataDialog_6;
    public static String ExportDataDialog_7;
    public static String ExportDataDialog_79;

    public static String ExportDataDialog_8;
    public static String ExportDataDialog_80;
    public static String ExportDataDialog_9;
    public static String ExportDocumentAction_alreadyExists;
    public static String ExportDocumentAction_confirmDownload;
    public static String ExportDocumentAction_confirmDownload2;
    public static String ExportDocumentAction_exportToFile;
    public static String ExportDocumentAction_folder;
    public static String ExportDocumentAction_selectDownloadTarget;
    public static String ExportDocumentAction_title;
    public static String ExportFrsFileAction_title;
    public static String ExportQueryDefinitionAction_0;
    public static String ExportQueryDefinitionAction_1;
    public static String ExportQueryDefinitionAction_2;
    public static String ExportQueryWizardDocumentPage_0;
    public static String ExportQueryWizardDocumentPage_1;
    public static String ExportQueryWizardDocumentPage_2;
    public static String ExportQueryWizardDocumentPage_3;
    public static String ExportQueryWizardFilePage_0;
    public static String ExportQueryWizardFilePage_1;
    public static String ExportQueryWizardSelectionPage_0;
    public static String ExportQueryWizardSelectionPage_1;
    public static String ExportQueryWizardSelectionPage_2;
    public static String ExportQueryWizardSelectionPage_3;
    public static String ExportQueryWizardSelectionPage_5;
    public static String ExportQueryWizardTargetPage_0;
    public static String ExportQueryWizardTargetPage_1;
    public static String ExportQueryWizardTargetPage_2;
    public static String ExportQueryWizardTargetPage_3;
    public static String ExportQueryWizardTargetPage_4;

    /**
     * Blank lines and grouping in this list have no effect on loading. NLS walks all declared
     * fields by reflection and treats every public static non-final String the same way.
     */
    public static String FavoriteProjectsDialog_0;
    public static String FavoriteProjectsDialog_1;
    public static String FavoriteRepositoriesDialog_0;
    public static String FavoriteRepositoriesDialog_1;
    public static String FavoriteTeamsDialog_0;
    public static String FavoriteTeamsDialog_1;

    public static String FavoriteTeamsDialog_2;
    public static String FavoriteTeamsDialog_3;
    public static String FavoriteToolsDialog_0;
    public static String FavoriteToolsDialog_1;
    public static String FavoriteToolsDialog_2;

    public static String FavoriteToolsDialog_3;
    public static String FavoriteToolsDialog_4;
    public static String FavoriteToolsDialog_5;
    public static String FavoriteToolsDialog_6;
    public static String FavoriteToolsDialog_7;
    public static String FileDropListener_fileDrop;
    public static String FileDropListener_fileDrop2;
    public static String FileReleasesSite_text;
    public static String FileTransferDropTargetListener_0;
    public static String FileTransferDropTargetListener_1;
    public static String FolderItemDetailPage_configureTable;
    public static String FolderItemDetailPage_folderItems;
    public static String ForumSite_fileId;
    public static String ForumSite_title;
    public static String ForumsSite_discussions;
    public static String FrsArtifactsSite_0;
    public static String FrsArtifactsSite_1;
    public static String FrsFileSite_contentId;
    public static String FrsFileSite_dateCreated;

    public static String FrsFileSite_fileId;
    public static String FrsFileSite_fileName;
    public static String FrsFileSite_folderPath;
    public static String FrsFileSite_mimeType;
    public static String FrsFileSite_packageId;
    public static String FrsFileSite_packageTitle;
    public static String FrsFileSite_projectPath;
    public static String FrsFileSite_projectTitle;
    public static String FrsFileSite_releaseId;
    public static String FrsFileSite_releaseTitle;
    public static String FrsFileSite_size;
    public static String FrsPackageSite_fileId;

    public static String FrsReleaseSite_0;

    public static String FrsReleaseSite_fileId;
    public static String FrsReleaseSite_maturity;
    public static String FrsReleaseSite_parentFolderId;

    public static String FrsReleaseSite_path;
    public static String FrsReleaseSite_projectId;
    public static String FrsReleaseSite_statust;
    public static String FrsReleaseSite_title;
    /**
     * Since the keys under General carry no screen-specific prefix, changing one of their values
     * changes the text everywhere the field is read.
     */
    public static String General_assignedTo;
    public static String General_category;

    public static String General_createdBy;

    public static String General_parentFolderId;
    public static String General_path;
    public static String General_priority;
    public static String General_project;
    public static String General_projectId;
    public static String General_reportedInRelease;
    public static String General_reportedInReleaseId;
    public static String General_resolvedInRelease;
    public static String General_resolvedInReleaseId;
    public static String General_status;

    public static String General_submittedBy;
    public static String General_taskId;

    public static String General_title;
    public static String General_tracker;
    public static String General_trackerId;
    public static String GerritSite_4;
    public static String HighlightTasksDialog_0;
    public static String HighlightTasksDialog_1;
    public static String HighlightTasksDialog_10;
    public static String HighlightTasksDialog_12;
    public static String HighlightTasksDialog_13;
    public static String HighlightTasksDialog_14;
    public static String HighlightTasksDialog_15;
    public static String HighlightTasksDialog_16;
    public static String HighlightTasksDialog_17;
    public static String HighlightTasksDialog_18;
    public static String HighlightTasksDialog_19;
    /**
     * The a in 1a is part of the identifier. As a string, 1a sorts after 19, and it is a key
     * independent of HighlightTasksDialog_1.
     */
    public static String HighlightTasksDialog_1a;

    public static String HighlightTasksDialog_2;
    public static String HighlightTasksDialog_20;
    public static String HighlightTasksDialog_21;
    public static String HighlightTasksDialog_22;
    public static String HighlightTasksDialog_23;
    public static String HighlightTasksDialog_24;
    public static String HighlightTasksDialog_25;
    public static String HighlightTasksDialog_26;
    public static String HighlightTasksDialog_27;
    public static String HighlightTasksDialog_28;
    public static String HighlightTasksDialog_29;

    public static String HighlightTasksDialog_3;
    public static String HighlightTasksDialog_30;
    public static String HighlightTasksDialog_31;
    /**
     * This declaration is out of string order, between _31 and _32. Its position has no effect,
     * because each field is matched by name and not by where it is declared.
     */
    public static String HighlightTasksDialog_none;
    public static String HighlightTasksDialog_32;
    public static String HighlightTasksDialog_33;
    public static String HighlightTasksDialog_34;
    public static String HighlightTasksDialog_35;
    public static String HighlightTasksDialog_36;
    public static String HighlightTasksDialog_37;

    public static String HighlightTasksDialog_4;

    public static String HighlightTasksDialog_5;

    public static String HighlightTasksDialog_6;
    public static String HighlightTasksDialog_7;
    public static String HighlightTasksDialog_8;

    public static String HighlightTasksDialog_9;

    public static String HighlightTasksDialog_info;
    public static String IgnoredQuery_0;
    public static String IgnoredQuery_1;
    public static String ImportQueryDefinitionDialog_0;
    public static String ImportQueryDefinitionDialog_1;
    public static String ImportQueryDefinitionDialog_4;
    public static String ImportQueryResultsDialog_0;
    public static String ImportQueryResultsDialog_1;
    public static String ImportQueryResultsDialog_2;
    public static String ImportQueryResultsDialog_3;
    public static String ImportQueryResultsDialog_4;
    public static String ImportQueryResultsDialog_5;
    public static String ImportQueryWizard_0;
    public static String ImportQueryWizardDocumentPage_1;
    public static String ImportQueryWizardDocumentPage_2;
    public static String ImportQueryWizardFilePage_1;
    public static String ImportQueryWizardFilePage_2;
    public static String ImportQueryWizardSourcePage_4;
    public static String ImportQueryWizardSourcePage_5;
    public static String ImportQueryWizardSourcePage_6;
    public static String ImportQueryWizardSourcePage_7;
    /**
     * Values are fixed once class initialization completes. Any text built by other code from
     * these fields is only as current as the locale in effect on that first access.
     */
    public static String InitializeInputJob_0;
    public static String InitializeInputJob_1;
    public static String InitializeInputJob_2;

    public static String KanbanArtifactFigure_0;
    public static String KanbanArtifactFigure_1;
    public static String KanbanArtifactFigure_2;
    public static String KanbanArtifactFigure_3;
    public static String KanbanArtifactFigure_4;
    public static String KanbanArtifactFigure_5;
    public static String KanbanArtifactFigure_6;
    public static String KanbanArtifactFigure_7;
    public static String KanbanBoardAction_0;
    public static String KanbanBoardAction_1;
    public static String KanbanBoardAction_10;
    public static String KanbanBoardAction_12;
    public static String KanbanBoardAction_14;
    public static String KanbanBoardAction_16;
    public static String KanbanBoardAction_2;

    public static String KanbanBoardAction_3;

    public static String KanbanBoardAction_5;
    public static String KanbanBoardAction_6;
    public static String KanbanBoardAction_8;

    public static String KanbanBoardAction_9;

    public static String KanbanBoardArtifactUpdatePage_0;
    public static String KanbanBoardConfigurationsWizard_0;
    public static String KanbanBoardConfigurationsWizard_1;
    public static String KanbanBoardConfigurationsWizard_3;
    public static String KanbanBoardConfigurationsWizardPage_12;
    public static String KanbanBoardConfigurationsWizardPage_13;
    public static String KanbanBoardConfigurationsWizardPage_15;
    public static String KanbanBoardConfigurationsWizardPage_16;
    public static String KanbanBoardConfigurationsWizardPage_18;
    public static String KanbanBoardConfigurationsWizardPage_2;
    public static String KanbanBoardConfigurationsWizardPage_4;
    public static String KanbanBoardConfigurationsWizardPage_5;
    public static String KanbanBoardConfigurationsWizardPage_6;
    public static String KanbanBoardConfigurationsWizardPage_7;
    public static String KanbanBoardConfigurationWizard_0;

    public static String KanbanBoardConfigurationWizardStatesPage_0;
    public static String KanbanBoardConfigurationWizardStatesPage_1;

    public static String KanbanBoardConfigurationWizardStatesPage_10;
    public static String KanbanBoardConfigurationWizardStatesPage_11;
    public static String KanbanBoardConfigurationWizardStatesPage_12;
    public static String KanbanBoardConfigurationWizardStatesPage_2;
    public static String KanbanBoardConfigurationWizardStatesPage_22;
    public static String KanbanBoardConfigurationWizardStatesPage_23;
    public static String KanbanBoardConfigurationWizardStatesPage_24;
    public static String KanbanBoardConfigurationWizardStatesPage_25;
    public static String KanbanBoardConfigurationWizardStatesPage_26;
    public static String KanbanBoardConfigurationWizardStatesPage_27;
    public static String KanbanBoardConfigurationWizardStatesPage_3;
    public static String KanbanBoardConfigurationWizardStatesPage_4;
    public static String KanbanBoardConfigurationWizardStatesPage_5;
    public static String KanbanBoardConfigurationWizardStatesPage_6;
    public static String KanbanBoardConfigurationWizardStatesPage_7;
    public static String KanbanBoardConfigurationWizardStatesPage_8;
    public static String KanbanBoardConfigurationWizardStatesPage_9;
    public static String KanbanBoardConfigurationWizardStatusesPage_1;
    public static String KanbanBoardConfigurationWizardStatusesPage_2;
    public static String KanbanBoardConfigurationWizardStatusesPage_4;
    public static String KanbanBoardConfigurationWizardStatusesPage_6;
    public static String KanbanBoardConfigurationWizardStatusesPage_7;
    public static String KanbanBoardConfigurationWizardTrackersPage_0;
    public static String KanbanBoardEditor_0;
    public static String KanbanBoardEditor_1;
    public static String KanbanBoardEditor_10;
    public static String KanbanBoardEditor_12;
    public static String KanbanBoardEditor_13;
    public static String KanbanBoardEditor_14;
    public static String KanbanBoardEditor_15;
    public static String KanbanBoardEditor_16;
    public static String KanbanBoardEditor_17;
    public static String KanbanBoardEditor_18;

    public static String KanbanBoardEditor_2;
    public static String KanbanBoardEditor_3;
    public static String KanbanBoardEditor_4;
    public static String KanbanBoardEditor_5;
    public static String KanbanBoardEditor_6;

    public static String KanbanBoardEditor_7;
    public static String KanbanBoardEditor_9;
    public static String KanbanBoardInitializationData_0;
    public static String KanbanBoardInitializationData_1;
    public static String KanbanBoardInitializationData_2;
    public static String KanbanBoardMenuProvider_0;
    public static String KanbanBoardMenuProvider_1;
    public static String KanbanBoardMenuProvider_10;
    public static String KanbanBoardMenuProvider_11;
    public static String KanbanBoardMenuProvider_12;
    public static String KanbanBoardMenuProvider_2;
    public static String KanbanBoardMenuProvider_4;
    public static String KanbanBoardMenuProvider_5;
    public static String KanbanBoardMenuProvider_6;
    public static String KanbanBoardMenuProvider_8;
    public static String KanbanBoardMenuProvider_9;
    public static String KanbanBoardPreferencePage_0;
    public static String KanbanBoardPreferencePage_1;
    public static String KanbanBoardPreferencePage_2;
    public static String KanbanBoardPreferencePage_3;
    public static String KanbanBoardPreferencePage_4;
    public static String KanbanBoardPreferencePage_5;
    public static String KanbanBoardPreferencePage_6;
    public static String KanbanBoardPreferencePage_7;

    public static String KanbanGroupState_0;
    public static String KanbanGroupState_1;
    public static String KanbanGroupState_2;
    public static String KanbanGroupState_3;
    public static String KanbanGroupStateFigure_0;
    public static String KanbanGroupStateFigure_1;
    public static String KanbanGroupStateFigure_2;
    public static String KanbanGroupStateFigure_4;
    public static String KanbanGroupStateFigure_7;
    public static String KanbanGroupStateFigure_8;
    public static String KanbanGroupStateFigure_9;
    public static String KanbanStatusSelectionDialog_3;
    public static String KanbanStatusSelectionDialog_4;
    public static String MarkActiveAction_0;
    public static String MassUpdateAction_0;
    public static String MassUpdatePage_0;
    public static String MassUpdatePage_1;
    public static String MassUpdatePage_10;

    public static String MassUpdatePage_11;

    public static String MassUpdatePage_12;
    public static String MassUpdatePage_13;
    public static String MassUpdatePage_14;
    public static String MassUpdatePage_15;

    public static String MassUpdatePage_16;
    public static String MassUpdatePage_17;
    public static String MassUpdatePage_2;
    public static String MassUpdatePage_20;
    public static String MassUpdatePage_22;
    public static String MassUpdatePage_23;
    public static String MassUpdatePage_25;
    public static String MassUpdatePage_27;
    public static String MassUpdatePage_29;
    public static String MassUpdatePage_3;
    public static String MassUpdatePage_31;
    public static String MassUpdatePage_32;
    public static String MassUpdatePage_33;
    public static String MassUpdatePage_34;
    public static String MassUpdatePage_4;
    public static String MassUpdatePage_5;

    public static String MassUpdatePage_6;
    public static String MassUpdatePage_7;
    public static String MassUpdatePage_8;
    public static String MassUpdatePage_9;

    /**
     * The prefix Move differs from the MoveDocumentAction keys that follow. NLS gives prefixes no
     * meaning, so grouping by prefix only helps readers, and the key must still be spelled exactly
     * as Move_folderIntoSubfolderError.
     */
    public static String Move_folderIntoSubfolderError;
    public static String MoveDocumentAction_21;

    public static String MoveDocumentAction_confirmDocument;
    public static String MoveDocumentAction_confirmDocument2;
    public static String MoveDocumentAction_confirmDocumentsAndFolders;
    public static String MoveDocumentAction_confirmDocumentsAndFolders2;
    public static String MoveDocumentAction_confirmFolder;
    public static String MoveDocumentAction_confirmFolder2;
    public static String MoveDocumentAction_confirmMultipleDocuments;
    public static String MoveDocumentAction_confirmMultipleDocuments2;
    public static String MoveDocumentAction_confirmMultipleFolders;
    public static String MoveDocumentAction_confirmMultipleFolders2;
    public static String MoveDocumentAction_documentsRootFolder;
    public static String MoveDocumentAction_moveDocument;
    public static String MoveDocumentAction_moveDocuments;
    public static String MoveDocumentAction_moveDocumentsAndFolders;
    public static String MoveDocumentAction_moveFolder;
    public static String MoveDocumentAction_moveFolders;
    public static String MyQueriesSite_closedTasks;
    public static String MyQueriesSite_documentReviews;
    public static String MyQueriesSite_openDocumentReviews;
    public static String MyQueriesSite_openTasks;
    public static String MyQueriesSite_siteWideQueries;
    public static String NewArtifactAction_0;
    public static String NewArtifactPage_0;

    public static String NewArtifactPage_1;

    public static String NewArtifactPage_10;
    public static String NewArtifactPage_11;
    public static String NewArtifactPage_13;
    public static String NewArtifactPage_15;
    public static String NewArtifactPage_16;
    public static String NewArtifactPage_17;
    public static String NewArtifactPage_18;
    public static String NewArtifactPage_2;
    public static String NewArtifactPage_26;
    public static String NewArtifactPage_3;
    public static String NewArtifactPage_31;
    public static String NewArtifactPage_4;
    public static String NewArtifactPage_5;
    public static String NewArtifactPage_7;
    public static String NewArtifactPage_8;
    public static String NewArtifactPage_9;
    public static String NewGalroToSiteWizardProjectsPage_0;
    public static String NewGalroToSiteWizardProjectsPage_3;
    public static String NewGalroToSiteWizardProjectsPage_4;
    public static String NewGalroToSiteWizardProjectsPage_5;
    public static String NewGalroToSiteWizardProjectsPage_7;
    public static String NewGalroToSiteWizardProjectsPage_8;
    public static String NewGalroToSiteWizardSfeePage_0;
    public static String NewGalroToSiteWizardSfeePage_1;
    public static String NewGalroToSiteWizardSfeePage_2;
    public static String NewGalroToSiteWizardSfeePage_3;
    public static String NewGalroToSiteWizardSfeePage_4;
    public static String NewGalroToSiteWizardSfeePage_7;
    public static String NewGalroToSiteWizardSfeePage_8;
    public static String NewGalroToSiteWizardSfeePage_9;
    public static String NewGalroToSiteWizardSfeePage_newAccount;

    /**
     * Capital letters after the underscore are kept as written. The key is
     * NewGalroToSiteWizardSfeePage_Password_label, and a lowercased form in the properties file
     * would not match it.
     */
    public static String NewGalroToSiteWizardSfeePage_Password_label;
    public static String NewGalroToSiteWizardSfeePage_UserName_label;
    public static String NewGalroToSiteWizardSvnPage_custom;
    public static String NewGalroToSiteWizardSvnPage_default;
    public static String NewDocumentAction_createDocument;
    public static String NewDocumentAction_createDocument2;
    public static String NewDocumentAction_createDocuments;
    public static String NewDocumentAction_creating;
    public static String NewDocumentAction_creatingDocuments;

    public static String NewDocumentAction_directorySelected;
    public static String NewDocumentAction_newDocument;
    public static String NewDocumentAction_newDocumentError;
    public static String NewDocumentAction_noPermission;
    public static String NewDocumentAction_title;
    public static String NewDocumentFolderAction_newDocumentFolderError;
    public static String NewDocumentFolderAction_title;
    public static String NewFrsFileAction_addFile;
    public static String NewFrsFileAction_addFile2;
    public static String NewFrsFileAction_addFileError;

    public static String NewFrsFileAction_addFiles;
    public static String NewFrsFileAction_adding;
    public static String NewFrsFileAction_addingFiles;
    public static String NewFrsFileAction_confirm;

    public static String NewFrsFileAction_confirm2;
    public static String NewFrsFileAction_confirmMultiple;
    public static String NewFrsFileAction_confirmMultiple2;
    public static String NewFrsFileAction_isDirectory;
    public static String NewFrsFileAction_noPermission;
    public static String NewFrsPackageAction_createPackageError;

    public static String NewFrsPackageAction_title;
    public static String NewFrsReleaseAction_createReleaseError;
    public static String NewFrsReleaseAction_title;
    public static String NewPlanningFolderAction_0;

    public static String NewPlanningFolderAction_1;

    /**
     * These keys are declared with blank lines between them, but they load exactly as adjacent
     * declarations would.
     */
    public static String NewRootUrlDialog_0;

    public static String NewRootUrlDialog_1;

    public static String NewRootUrlDialog_2;

    public static String NewStoryTemplateDialog_0;

    public static String NewStoryTemplateDialog_1;

    public static String NewStoryTemplateDialog_2;

    public static String NewStoryTemplateTaskDialog_0;
    public static String NewStoryTemplateTaskDialog_1;
    public static String NewStoryTemplateTaskDialog_2;
    public static String NewStoryTemplateTaskDialog_3;
    public static String NewTaskAction_createTask;

    public static String NewTaskAction_errorCreating;
    public static String NewTaskAction_failed;
    public static String NewTaskAction_newTaskError;
    public static String NewTaskAction_noPermission;
    public static String NewTaskAction_title;
    public static String NewTaskBoardStoryWizard_0;
    public static String NewTaskBoardStoryWizardTrackerPage_2;
    public static String NewTaskBoardStoryWizardTrackerPage_5;
    public static String NewTaskGroupDialog_error;
    public static String NewTaskGroupDialog_newTitle;

    public static String NewTaskGroupDialog_renameTitle;

    public static String NewTaskGroupDialog_taskFolderName;

    public static String NewTaskQueryDialog_allProjects;
    public static String NewTaskQueryDialog_assignedTo;
    public static String NewTaskQueryDialog_downloadingTaskData;
    public static String NewTaskQueryDialog_editTitle;
    public static String NewTaskQueryDialog_newTitle;
    public static String NewTaskQueryDialog_priority;
    public static String NewTaskQueryDialog_project;
    public static String NewTaskQueryDialog_queryTitle;
    public static String NewTaskQueryDialog_status;
    public static String NewTaskQueryDialog_submittedBy;

    public static String NewTeamAction_0;
    public static String NewTeamDialog_0;
    public static String NewTeamDialog_1;
    public static String NewTeamDialog_2;
    public static String NewTeamDialog_3;
    public static String NewTeamDialog_4;
    public static String NewTeamForgeSiteWizard_0;
    public static String NewTeamForgeSiteWizard_1;
    public static String NewTeamForgeSiteWizard_2;
    public static String NewTeamForgeSiteWizard_3;
    public static String NewTrackerQueryDialog_after;
    public static String NewTrackerQueryDialog_after2;
    public static String NewTrackerQueryDialog_allProjects;

    public static String NewTrackerQueryDialog_allTrackers;
    public static String NewTrackerQueryDialog_any;
    public static String NewTrackerQueryDialog_assignedTo;
    public static String NewTrackerQueryDialog_before;
    public static String NewTrackerQueryDialog_before2;
    public static String NewTrackerQueryDialog_category;
    public static String NewTrackerQueryDialog_chooseDate;
    public static String NewTrackerQueryDialog_date;
    public static String NewTrackerQueryDialog_downloadingTrackerData;
    public static String NewTrackerQueryDialog_editTitle;

    public static String NewTrackerQueryDialog_invalidModifiedAfterDate;
    public static String NewTrackerQueryDialog_invalidModifiedBeforeDate;
    public static String NewTrackerQueryDialog_invalidSubmittedAfterDate;
    public static String NewTrackerQueryDialog_invalidSubmittedBeforeDate;

    public static String NewTrackerQueryDialog_lastModified;

    public static String NewTrackerQueryDialog_lastModifiedDateBeforeModifiedAfterDate;
    public static String NewTrackerQueryDialog_maximumDaysSince;
    public static String NewTrackerQueryDialog_newTitle;
    public static String NewTrackerQueryDialog_none;
    public static String NewTrackerQueryDialog_planningFolder;
    public static String NewTrackerQueryDialog_priority;

    public static String NewTrackerQueryDialog_project;

    public static String NewTrackerQueryDialog_queryTitle;
    public static String NewTrackerQueryDialog_reportedInRelease;
    public static String NewTrackerQueryDialog_resolvedInRelease;
    public static String NewTrackerQueryDialog_select;
    public static String NewTrackerQueryDialog_select2;
    public static String NewTrackerQueryDialog_select3;
    public static String NewTrackerQueryDialog_select4;
    public static String NewTrackerQueryDialog_status;
    public static String NewTrackerQueryDialog_submitted;
    public static String NewTrackerQueryDialog_submittedBeforeDateBeforeSubmittedAfterDate;
    public static String NewTrackerQueryDialog_submittedBy;
    public static String NewTrackerQueryDialog_tracker;

    public static String NotAuthorizedSite_text;

    public static String OpenDocumentAction_openDocumentError;
    public static String OpenDocumentAction_title;

    /**
     * A bare lowercase key with no prefix. The properties entry must be written exactly as
     * password for this field to be filled.
     */
    public static String password;
    public static String PlanningBoardAction_0;
    public static String PlanningBoardAction_1;
    public static String PlanningBoardAction_10;
    public static String PlanningBoardAction_11;
    public static String PlanningBoardAction_13;

    public static String PlanningBoardAction_15;

    public static String PlanningBoardAction_3;
    public static String PlanningBoardAction_4;

    public static String PlanningBoardAction_5;
    public static String PlanningBoardAction_6;
    public static String PlanningBoardAction_7;

    public static String PlanningBoardAction_8;
    public static String PlanningBoardAction_9;
    public static String PlanningBoardArtifactFigure_0;
    public static String PlanningBoardArtifactFigure_1;
    public static String PlanningBoardArtifactFigure_10;

    public static String PlanningBoardArtifactFigure_11;
    public static String PlanningBoardArtifactFigure_30;
    public static String PlanningBoardArtifactFigure_31;
    public static String PlanningBoardArtifactFigure_32;
    public static String PlanningBoardArtifactFigure_33;

    public static String PlanningBoardArtifactFigure_34;

    public static String PlanningBoardArtifactFigure_37;

    public static String PlanningBoardArtifactFigure_38;
    public static String PlanningBoardArtifactFigure_39;
    public static String PlanningBoardArtifactFigure_40;
    public static String PlanningBoardArtifactFigure_6;
    public static String PlanningBoardArtifactUpdatePage_0;
    public static String PlanningBoardArtifactUpdatePage_1;
    public static String PlanningBoardConfigurationWizardTrackerFieldsPage_0;
    public static String PlanningBoardConfigurationWizardTrackerFieldsPage_1;
    public static String PlanningBoardConfigurationWizardTrackerFieldsPage_2;
    public static String PlanningBoardConfigurationWizardTrackerFieldsPage_3;
    public static String PlanningBoardConfigurationWizardTrackerFieldsPage_4;
    public static String PlanningBoardConfigurationWizardTrackerFieldsPage_CardDetailFields;
    public static String PlanningBoardConfigurationWizardTrackerFieldsPage_5;

    public static String PlanningBoardConfigurationWizardTrackerFieldsPage_6;

    public static String PlanningBoardConfigurationWizardTrackerFieldsPage_7;
    public static String PlanningBoardConfigurationWizardTrackersPage_0;

    public static String PlanningBoardConfigurationWizardTrackersPage_3;
    public static String PlanningBoardConfigurationWizardTrackersPage_4;
    public static String PlanningBoardConfigurationWizardTrackersPage_5;
    public static String PlanningBoardConfigurationWizardTrackersPage_6;
    public static String PlanningBoardConfigurationWizardTrackersPage_7;

    public static String PlanningBoardConfigurationWizardTrackersPage_8;
    public static String PlanningBoardConfigurationWizardTrackersPage_9;
    public static String PlanningBoardDropTargetListener_0;
    public static String PlanningBoardDropTargetListener_1;
    public static String PlanningBoardDropTargetListener_3;

    public static String PlanningBoardEditor_0;
    /**
     * Mixed-case suffixes such as ActivateRankMode and DeactivateRankMode are separate,
     * case-sensitive keys, declared here between _0 and _1 without any effect on loading.
     */
    public static String PlanningBoardEditor_ActivateRankMode;
    public static String PlanningBoardEditor_DeactivateRankMode;
    public static String PlanningBoardEditor_1;
    public static String PlanningBoardEditor_10;
    public static String PlanningBoardEditor_11;

    public static String PlanningBoardEditor_12;
    public static String PlanningBoardEditor_127;
    public static String PlanningBoardEditor_128;
    public static String PlanningBoardEditor_129;
    public static String PlanningBoardEditor_13;

    public static String PlanningBoardEditor_130;
    public static String PlanningBoardEditor_131;
    public static String PlanningBoardEditor_14;
    public static String PlanningBoardEditor_143;
    public static String PlanningBoardEditor_144;
    public static String PlanningBoardEditor_145;

    public static String PlanningBoardEditor_148;
    public static String PlanningBoardEditor_149;
    public static String PlanningBoardEditor_15;
    public static String PlanningBoardEditor_151;
    public static String PlanningBoardEditor_152;
    public static String PlanningBoardEditor_153;
    public static String PlanningBoardEditor_154;
    public static String PlanningBoardEditor_16;
    public static String PlanningBoardEditor_17;

    public static String PlanningBoardEditor_18;

    public static String PlanningBoardEditor_19;

    public static String PlanningBoardEditor_2;
    public static String PlanningBoardEditor_20;
    public static String PlanningBoardEditor_21;
    public static String PlanningBoardEditor_22;
    public static String PlanningBoardEditor_23;
    public static String PlanningBoardEditor_24;
    public static String PlanningBoardEditor_25;
    public static String PlanningBoardEditor_26;
    public static String PlanningBoardEditor_27;
    public static String PlanningBoardEditor_28;
    public static String PlanningBoardEditor_29;
    public static String PlanningBoardEditor_3;
    public static String PlanningBoardEditor_30;

    public static String PlanningBoardEditor_31;
    public static String PlanningBoardEditor_32;
    public static String PlanningBoardEditor_33;
    public static String PlanningBoardEditor_34;

    public static String PlanningBoardEditor_35;
    public static String PlanningBoardEditor_36;
    public static String PlanningBoardEditor_37;
    public static String PlanningBoardEditor_38;
    public static String PlanningBoardEditor_39;
    public static String PlanningBoardEditor_4;
    public static String PlanningBoardEditor_40;
    public static String PlanningBoardEditor_41;
    public static String PlanningBoardEditor_42;
    public static String PlanningBoardEditor_43;
    public static String PlanningBoardEditor_44;
    public static String PlanningBoardEditor_45;
    public static String PlanningBoardEditor_46;
    public static String PlanningBoardEditor_47;
    public static String PlanningBoardEditor_48;
    public static String PlanningBoardEditor_49;
    public static String PlanningBoardEditor_5;
    public static String PlanningBoardEditor_50;
    public static String PlanningBoardEditor_51;
    public static String PlanningBoardEditor_52;

    public static String PlanningBoardEditor_53;
    public static String PlanningBoardEditor_54;
    public static String PlanningBoardEditor_55;
    public static String PlanningBoardEditor_56;
    public static String PlanningBoardEditor_57;
    public static String PlanningBoardEditor_58;
    public static String PlanningBoardEditor_59;
    public static String PlanningBoardEditor_6;
    public static String PlanningBoardEditor_60;
    public static String PlanningBoardEditor_61;
    public static String PlanningBoardEditor_62;
    /**
     * This key sits between _62 and _63 out of string order, which has no effect on what it
     * receives. It is still looked up by its full name, PlanningBoardEditor_showAsCards.
     */
    public static String PlanningBoardEditor_showAsCards;
    public static String PlanningBoardEditor_63;
    public static String PlanningBoardEditor_64;
    public static String PlanningBoardEditor_65;
    public static String PlanningBoardEditor_66;
    public static String PlanningBoardEditor_67;

    public static String PlanningBoardEditor_68;
    public static String PlanningBoardEditor_69;
    public static String PlanningBoardEditor_7;

    public static String PlanningBoardEditor_70;
    public static String PlanningBoardEditor_71;
    public static String PlanningBoardEditor_72;
    public static String PlanningBoardEditor_73;
    public static String PlanningBoardEditor_74;
    public static String PlanningBoardEditor_75;

    public static String PlanningBoardEditor_77;
    public static String PlanningBoardEditor_78;
    public static String PlanningBoardEditor_8;
    public static String PlanningBoardEditor_81;

    public static String PlanningBoardEditor_82;
    public static String PlanningBoardEditor_83;
    public static String PlanningBoardEditor_84;
    public static String PlanningBoardEditor_9;
    public static String PlanningBoardEditor_90;
    public static String PlanningBoardEditor_91;
    public static String PlanningBoardEditor_92;
    public static String PlanningBoardInitializationData_0;
    public static String PlanningBoardInitializationData_1;
    public static String PlanningBoardInitializationData_2;
    public static String PlanningBoardInitializationData_3;
    public static String PlanningBoardInitializationData_4;
    public static String PlanningBoardInitializationData_5;
    public static String PlanningBoardMenuProvider_0;

    public static String PlanningBoardMenuProvider_1;
    public static String PlanningFolderActionBarContributor_0;
    public static String PlanningFolderActionBarContributor_10;
    public static String PlanningFolderActionBarContributor_burndownChart;
    public static String PlanningFolderActionBarContributor_hideBacklog;
    public static String PlanningFolderActionBarContributor_hidePlanningFolders;
    public static String PlanningFolderActionBarContributor_openByPriorityChart;
    public static String PlanningFolderActionBarContributor_showBacklog;
    public static String PlanningFolderActionBarContributor_showPlanningFolders;
    public static String PlanningFolderArtifactLabelProvider_1;
    public static String PlanningFolderArtifactLabelProvider_none;

    public static String PlanningFolderArtifactLabelProvider_noUser;

    public static String PlanningFolderBurndownChartAction_0;
    public static String PlanningFolderCapacityChartAction_0;
    public static String PlanningFolderCardWallGroup_0;
    public static String PlanningFolderCardWallGroup_6;
    public static String PlanningFolderCardWallGroup_7;

    public static String PlanningFolderChartAction_view;
    public static String PlanningFolderChartDialog_0;
    public static String PlanningFolderChartDialog_3;
    public static String PlanningFolderChartDialog_burndown;
    public static String PlanningFolderChartDialog_openByPriority;
    public static String PlanningFolderDetailsPage_0;

    public static String PlanningFolderDetailsPage_1;

    public static String PlanningFolderDetailsPage_2;

    public static String PlanningFolderDetailsPage_3;

    public static String PlanningFolderDetailsPage_4;

    public static String PlanningFolderDetailsPage_5;

    public static String PlanningFolderDetailsPage_6;
    public static String PlanningFolderDetailsPage_7;
    public static String PlanningFolderDetailsPage_8;
    public static String PlanningFolderDetailsPage_9;

    public static String PlanningFolderDetailsPage_actual;
    public static String PlanningFolderDetailsPage_burndownChart;

    public static String PlanningFolderDetailsPage_editPlanningFolder;
    public static String PlanningFolderDetailsPage_effort;
    public static String PlanningFolderDetailsPage_endDate;
    public static String PlanningFolderDetailsPage_estimated;
    public static String PlanningFolderDetailsPage_hideBacklog;
    public static String PlanningFolderDetailsPage_hidePlanningFolders;
    public static String PlanningFolderDetailsPage_openByPriorityChart;
    public static String PlanningFolderDetailsPage_openVsClosedChart;
    public static String PlanningFolderDetailsPage_rankMode;
    public static String PlanningFolderDetailsPage_refresh;
    public static String PlanningFolderDetailsPage_remaining;

    public static String PlanningFolderDetailsPage_save;
    public static String PlanningFolderDetailsPage_saveChangesToArtifactTable;
    public static String PlanningFolderDetailsPage_showBacklog;
    public static String PlanningFolderDetailsPage_showPlanningFolders;
    public static String PlanningFolderDetailsPage_sortMode;

    public static String PlanningFolderDetailsPage_startDate;
    public static String PlanningFolderDetailsPage_startDateEndDate;
    public static String PlanningFolderDetailsPage_updatePlanningFolder;
    public static String PlanningFolderDropAdapter_0;
    public static String PlanningFolderDropAdapter_1;
    public static String PlanningFolderDropAdapter_2;
    public static String PlanningFolderDropAdapter_3;
    public static String PlanningFolderEditor_17;
    public static String PlanningFolderEditor_cancel;
    public static String PlanningFolderEditor_errorUpdating;
    public static String PlanningFolderEditor_no;
    public static String PlanningFolderEditor_none;
    public static String PlanningFolderEditor_noUser;
    public static String PlanningFolderEditor_savePlanningFolder;
    public static String PlanningFolderEditor_updateArtifacts;

    public static String PlanningFolderEditor_updatingArtifacts;
    public static String PlanningFolderEditor_yes;
    public static String PlanningFolderEditorInput_0;
    public static String PlanningFolderEditorInput_1;
    public static String PlanningFolderEditorInput_2;

    public static String PlanningFolderEditorInput_3;
    public static String PlanningFolderEditorInput_9;
    public static String PlanningFolderEditorInput_projectPlanFor;
    public static String PlanningFolderEditorInputElementFactory_0;
    public static String PlanningFolderEditorInputElementFactory_1;
    public static String PlanningFolderEditorInputElementFactory_10;
    public static String PlanningFolderEditorInputElementFactory_11;
    public static String PlanningFolderEditorInputElementFactory_2;
    public static String PlanningFolderEditorPage_0;
    public static String PlanningFolderEditorPage_1;

    public static String PlanningFolderEditorPage_10;
    public static String PlanningFolderEditorPage_11;
    public static String PlanningFolderEditorPage_12;
    public static String PlanningFolderEditorPage_13;

    public static String PlanningFolderEditorPage_14;
    public static String PlanningFolderEditorPage_15;
    public static String PlanningFolderEditorPage_16;
    public static String PlanningFolderEditorPage_2;
    public static String PlanningFolderEditorPage_3;
    public static String PlanningFolderEditorPage_4;
    public static String PlanningFolderEditorPage_5;
    public static String PlanningFolderEditorPage_6;
    public static String PlanningFolderEditorPage_7;
    public static String PlanningFolderEditorPage_8;
    public static String PlanningFolderEditorPage_9;

    public static String PlanningFolderEditorPage_act;
    public static String PlanningFolderEditorPage_adding;
    public static String PlanningFolderEditorPage_addingArtifactToBacklog;
    public static String PlanningFolderEditorPage_addingArtifactToPlanningFolder;
    public static String PlanningFolderEditorPage_artifactId;
    public static String PlanningFolderEditorPage_artifactsToBacklog;
    public static String PlanningFolderEditorPage_artifactsToPlanningFolder;
    public static String PlanningFolderEditorPage_assignArtifactToPlanningFolder;
    public static String PlanningFolderEditorPage_assignedTo;
    public static String PlanningFolderEditorPage_assigning;
    public static String PlanningFolderEditorPage_assignTo;
    public static String PlanningFolderEditorPage_backlog;
    public static String PlanningFolderEditorPage_calculate;
    public static String PlanningFolderEditorPage_category;
    public static String PlanningFolderEditorPage_est;
    public static String PlanningFolderEditorPage_getArtifacts;
    public static String PlanningFolderEditorPage_getPlanningFolders;
    public static String PlanningFolderEditorPage_gettingArtifactBacklog;

    public static String PlanningFolderEditorPage_gettingArtifactsForPlanningFolder;
    public static String PlanningFolderEditorPage_gettingPlanningFoldersForProject;
    public static String PlanningFolderEditorPage_gettingUsersForProject;
    public static String PlanningFolderEditorPage_none;
    public static String PlanningFolderEditorPage_open;
    public static String PlanningFolderEditorPage_plannedFor;
    public static String PlanningFolderEditorPage_points;
    public static String PlanningFolderEditorPage_priority;
    public static String PlanningFolderEditorPage_refresh;
    public static String PlanningFolderEditorPage_rem;
    public static String PlanningFolderEditorPage_removeFromPlanningFolder;
    public static String PlanningFolderEditorPage_selectPlanningFolder;
    public static String PlanningFolderEditorPage_status;
    public static String PlanningFolderEditorPage_submittedBy;
    public static String PlanningFolderEditorPage_title;
    public static String PlanningFolderFigure_0;
    public static String PlanningFolderFigure_1;
    public static String PlanningFolderFigure_10;

    public static String PlanningFolderFigure_11;
    public static String PlanningFolderFigure_4;
    public static String PlanningFolderFigure_6;
    public static String PlanningFolderFigure_7;
    public static String PlanningFolderFigure_8;
    public static String PlanningFolderFigure_9;
    public static String PlanningFolderMenuProvider_0;

    public static String PlanningFolderMenuProvider_1;
    public static String PlanningFolderMenuProvider_10;
    public static String PlanningFolderMenuProvider_11;
    public static String PlanningFolderMenuProvider_2;
    public static String PlanningFolderMenuProvider_3;

    public static String PlanningFolderMenuProvider_4;
    public static String PlanningFolderMenuProvider_5;
    public static String PlanningFolderMenuProvider_6;
    public static String PlanningFolderMenuProvider_7;

    public static String PlanningFolderMenuProvider_8;
    public static String PlanningFolderMenuProvider_9;
    public static String PlanningFolderOpenByPriorityChartAction_0;
    public static String PlanningFolderOpenVsClosedChartAction_openVsClosed;
    public static String PlanningFolderSavePage_0;
    public static String PlanningFolderSavePage_1;
    public static String PlanningFolderSavePage_15;
    public static String PlanningFolderSavePage_16;
    public static String PlanningFolderSavePage_17;

    public static String PlanningFolderSavePage_2;
    public static String PlanningFolderSavePage_3;
    public static String PlanningFolderSavePage_4;
    public static String PlanningFolderSavePage_5;
    public static String PlanningFolderSavePage_actualEffort;
    public static String PlanningFolderSavePage_assignedTo;
    public static String PlanningFolderSavePage_calculate;
    public static String PlanningFolderSavePage_estimatedEffort;
    public static String PlanningFolderSavePage_none;
    public static String PlanningFolderSavePage_priority;

    public static String PlanningFolderSavePage_remainingEffort;
    public static String PlanningFolderSavePage_status;

    public static String PlanningFolderSavePage_parentId;
    public static String PlanningFolderSavePage_points;
    public static String PlanningFolderSelectionDialog_0;
    public static String PlanningFolderSelectionDialog_any;
    public static String PlanningFolderSelectionDialog_includeArtifactsFromChildren;
    public static String PlanningFolderSelectionDialog_none;

    public static String PlanningFolderSelectionDialog_selectPlanningFolder;
    public static String PlanningFolderSite_0;
    public static String PlanningFolderSite_1;
    public static String PlanningFolderSite_2;
    public static String PlanningFolderSite_3;
    public static String PlanningFolderSite_4;
    public static String PlanningFolderSite_confirmMove;

    public static String PlanningFolderSite_endDate;
    public static String PlanningFolderSite_movePlanningFolder;

    public static String PlanningFolderSite_startDate;
    public static String PlanningFolderStatusTransitionPage_0;

    public static String PlanningFolderStatusTransitionPage_1;
    public static String PlanningFolderStatusTransitionPage_13;
    public static String PlanningFolderStatusTransitionPage_14;
    public static String PlanningFolderStatusTransitionPage_15;
    public static String PlanningFolderStatusTransitionPage_17;
    public static String PlanningFolderStatusTransitionPage_2;
    public static String PlanningFolderStatusTransitionPage_3;
    public static String PlanningFolderStatusTransitionPage_31;
    public static String PlanningFolderStatusTransitionPage_33;
    public static String PlanningFolderStatusTransitionPage_35;

    public static String PlanningFolderStatusTransitionPage_37;

    public static String PlanningFolderStatusTransitionPage_39;
    public static String PlanningFolderStatusTransitionPage_41;
    public static String PlanningFolderStatusTransitionPage_43;
    public static String PlanningFolderStatusTransitionPage_45;
    public static String PlanningFolderStatusTransitionPage_47;
    public static String PlanningFolderStatusTransitionPage_49;
    public static String PlanningFolderStatusTransitionPage_5;
    public static String PlanningFolderStatusTransitionPage_51;
    public static String PlanningFolderStatusTransitionPage_53;
    public static String PlanningFolderStatusTransitionPage_7;
    public static String PlanningFolderSummaryAction_0;
    public static String PlanningFolderSummaryDialog_actual;
    public static String PlanningFolderSummaryDialog_effort;
    public static String PlanningFolderSummaryDialog_estimated;
    public static String PlanningFolderSummaryDialog_open;

    public static String PlanningFolderSummaryDialog_points;

    /**
     * The digits in priority0 to priority5 belong to six separate keys, one field each. The code
     * shown here does not map any priority value onto them.
     */
    public static String PlanningFolderSummaryDialog_priority0;
    public static String PlanningFolderSummaryDialog_priority1;
    public static String PlanningFolderSummaryDialog_priority2;
    public static String PlanningFolderSummaryDialog_priority3;
    public static String PlanningFolderSummaryDialog_priority4;
    public static String PlanningFolderSummaryDialog_priority5;
    public static String PlanningFolderSummaryDialog_remaining;
    public static String PlanningFolderSummaryDialog_story;
    public static String PlanningFolderSummaryDialog_summary;
    public static String PlanningFolderSummaryDialog_total;
    public static String PlanningFoldersMasterDetailsBlock_0;
    public static String PlanningFoldersMasterDetailsBlock_1;
    public static String PlanningFoldersMasterDetailsBlock_2;
    public static String PlanningFoldersMasterDetailsBlock_3;
    public static String PlanningFoldersMasterDetailsBlock_4;
    public static String PlanningFoldersMasterDetailsBlock_5;
    public static String PlanningFoldersMasterDetailsBlock_8;
    public static String PlanningFoldersMasterDetailsBlock_hideInactivePlanningFolders;

    public static String PlanningFoldersMasterDetailsBlock_9;

    public static String PlanningFoldersMasterDetailsBlock_burndown;
    public static String PlanningFoldersMasterDetailsBlock_burndownChart;
    public static String PlanningFoldersMasterDetailsBlock_burndownChart2;
    public static String PlanningFoldersMasterDetailsBlock_charts;
    public static String PlanningFoldersMasterDetailsBlock_createPlanningFolder;
    public static String PlanningFoldersMasterDetailsBlock_creatingPlanningFolder;

    public static String PlanningFoldersMasterDetailsBlock_deletePlanningFolder;
    public static String PlanningFoldersMasterDetailsBlock_deletePlanningFolder2;
    public static String PlanningFoldersMasterDetailsBlock_deletePlanningFolder3;
    public static String PlanningFoldersMasterDetailsBlock_deletePlanningFolders;

    public static String PlanningFoldersMasterDetailsBlock_gettingPlanningFolderSummary;
    public static String PlanningFoldersMasterDetailsBlock_newPlanningFolder;
    public static String PlanningFoldersMasterDetailsBlock_noSubfolders;
    public static String PlanningFoldersMasterDetailsBlock_openByPriorityChart;
    public static String PlanningFoldersMasterDetailsBlock_openByPriorityChart2;

    public static String PlanningFoldersMasterDetailsBlock_openVsClosed;
    public static String PlanningFoldersMasterDetailsBlock_openVsClosedChart;
    public static String PlanningFoldersMasterDetailsBlock_openVsClosedChart2;
    public static String PlanningFoldersMasterDetailsBlock_openVsPriority;
    public static String PlanningFoldersMasterDetailsBlock_planningFolders;

    public static String PlanningFoldersMasterDetailsBlock_planningFolders2;

    public static String PlanningFoldersMasterDetailsBlock_planningFolderSummary;
    public static String PlanningFoldersMasterDetailsBlock_planningFoldersWithEffort;
    public static String PlanningFoldersMasterDetailsBlock_planningFoldersWithEfforts;
    public static String PlanningFoldersMasterDetailsBlock_refresh;
    public static String PlanningFoldersMasterDetailsBlock_reorderPlanningFolders;
    public static String PlanningFoldersMasterDetailsBlock_reorderSubfolders;
    public static String PlanningFoldersMasterDetailsBlock_summary;

    public static String PlanningFoldersMasterDetailsBlock_updatePlanningFolder;
    public static String PlanningFoldersMasterDetailsBlock_updatePlanningFolder2;

    public static String PlanningFoldersMasterDetailsBlock_updatingPlanningFolder;

    public static String PlanningFoldersSite_confirmMove;
    public static String PlanningFoldersSite_movePlanningFolder;

    public static String PlanningFoldersSite_text;
    public static String PriorityCardWallGroup_17;

    public static String PriorityCardWallGroup_undefinedPriority;

    public static String ProjectEditor_documents;
    public static String ProjectEditor_fileReleases;
    public static String ProjectEditor_projectHome;
    public static String ProjectEditor_tasks;

    public static String ProjectEditor_trackers;

    public static String ProjectQueriesSite_0;
    public static String ProjectQueriesSite_closedTasks;
    public static String ProjectQueriesSite_openTasks;
    public static String ProjectQueriesSite_projectWideQueries;
    public static String ProjectSite_svnUrl;
    public static String ProjectsSite_allProjects;

    public static String ProjectsSite_myProjects;

    public static String RefreshTrackerIconsAction_0;

    public static String RefreshTrackerIconsAction_1;
    public static String RelationshipTreeJob_0;
    public static String RelationshipTreeJob_1;

    public static String RelationshipTreeJob_2;
    public static String RelationshipTreeJob_3;
    public static String RemoveDependencyAction_confirm;
    public static String RemoveDependencyAction_confirmMultiple;
    public static String RemoveDependencyAction_confirmMultiple2;
    public static String RemoveDependencyAction_removeDependencyError;
    public static String RemoveDependencyAction_title;

    public static String RemoveTaskDependencyAction_confirm;
    public static String RemoveTaskDependencyAction_confirmMultiple;
    public static String RemoveTaskDependencyAction_confirmMultiple2;
    public static String RemoveTaskDependencyAction_removeDependencyError;
    public static String RemoveTaskDependencyAction_title;

    public static String ReorderPlanningFoldersAction_noProjectFolders;
    public static String ReorderPlanningFoldersAction_noSubfolders;
    public static String ReorderPlanningFoldersAction_reorderPlanningFolders;
    public static String ReorderPlanningFoldersDialog_6;

    public static String ReorderPlanningFoldersDialog_alphabetize;
    public static String ReorderPlanningFoldersDialog_folders;
    public static String ReorderPlanningFoldersDialog_moveDown;
    public static String ReorderPlanningFoldersDialog_moveUp;
    public static String ReorderPlanningFoldersDialog_parentFolder;
    public static String ReorderPlanningFoldersDialog_reorderPlanningFolders;
    public static String ReorderTrackersAction_0;

    public static String ReorderTrackersAction_1;
    public static String ReorderTrackersDialog_0;
    public static String ReorderTrackersDialog_1;

    public static String ReorderTrackersDialog_2;
    public static String ReorderTrackersDialog_3;
    public static String ReorderTrackersDialog_4;

    public static String ReorderTrackersDialog_5;

    public static String RepositoriesSite_text;

    public static String RepositoryPreferencesAction_0;
    public static String RepositoryPreferencesDialog_0;
    public static String RepositoryPreferencesDialog_2;
    public static String RepositoryPreferencesDialog_3;
    public static String RepositoryPreferencesDialog_4;

    public static String RepositoryPreferencesDialog_5;

    public static String RepositoryPreferencesDialog_6;
    public static String RepositoryPreferencesDialog_deselectAll;
    public static String RepositoryPreferencesDialog_selectAll;
    public static String SaveBoardTeamDialog_0;
    public static String SaveBoardTeamDialog_1;
    public static String SaveBoardTeamDialog_2;
    public static String SaveBoardTeamDialog_3;
    public static String SaveBoardTeamDialog_4;

    public static String SaveBoardTeamDialog_5;

    public static String SaveBoardTeamDialog_7;

    public static String SelectBoardTeamDialog_1;

    public static String SelectBoardTeamDialog_7;
    public static String ShowProjectsAction_1;
    public static String ShowProjectsAction_2;

    public static String ShowProjectsAction_3;
    public static String ShowTeamsAction_0;
    public static String ShowTeamsAction_1;

    public static String ShowTeamsAction_2;
    /**
     * A field is filled only from this one bundle. A key with the same name in another plug-in's
     * messages file has no effect on it.
     */
    public static String SoapClient_34;
    public static String SoapClient_35;
    public static String SoapClient_9;
    public static String SoapClient_downloadingFile;
    public static String SoapClient_notRunning44;
    public static String SourceForgeSite_0;
    public static String SourceForgeSite_1;
    public static String SourceForgeSite_2;
    public static String SourceForgeSite_4;
    public static String SourceForgeSite_5;
    public static String SourceForgeSite_downloadingTrackerData;
    public static String SourceForgeSite_svnUrl;
    public static String SourceForgeSite_timeZone;
    public static String SourceForgeSite_type;
    public static String SourceForgeSiteProvider_0;
    public static String SourceForgeSiteProvider_1;
    public static String SourceForgeSiteProvider_3;
    public static String SourceForgeSiteProvider_4;
    public static String SourceForgeSiteProvider_5;

    public static String SourceForgeSiteProvider_6;

    public static String SourceForgeSiteProvider_9;
    public static String SourceForgeSiteProvider_addAnyway;
    public static String SourceForgeSiteProvider_changeAnyway;
    public static String SourceForgeSiteProvider_changeSite;
    public static String SourceForgeSiteProvider_downloadingTrackerData;
    public static String SourceForgeSiteProvider_enterNameAndPassword;
    public static String SourceForgeSiteProvider_enterRepositoryRoot;

    public static String SourceForgeSiteProvider_InvalidURL_Message;
    public static String SourceForgeSiteProvider_newSite;
    public static String StatusCardWallGroup_3;
    public static String StatusTaskBoardGroup_0;
    public static String StatusTaskBoardGroup_2;
    public static String StatusTaskBoardGroup_3;
    public static String StoriesArtifactFigure_0;
    public static String StoriesArtifactFigure_1;
    public static String StoriesArtifactFigure_2;
    public static String StoriesArtifactFigure_3;
    public static String StoriesArtifactFigure_4;
    public static String StoriesArtifactFigure_5;
    public static String SummaryPage_documents;
    public static String SummaryPage_fileReleases;
    public static String SummaryPage_tasks;
    public static String SummaryPage_trackers;
    public static String TableConfigurationDialog_configureTableColumns;
    public static String TaskBoardAction_0;
    public static String TaskBoardAction_1;
    public static String TaskBoardAction_10;

    public static String TaskBoardAction_11;

    public static String TaskBoardAction_2;

    public static String TaskBoardAction_3;
    public static String TaskBoardAction_4;
    public static String TaskBoardAction_5;
    public static String TaskBoardAction_6;
    public static String TaskBoardAction_7;
    public static String TaskBoardAction_8;
    public static String TaskBoardAction_9;
    public static String TaskBoardActionBarContributor_0;
    public static String TaskBoardActionBarContributor_1;
    public static String TaskBoardActionBarContributor_10;
    public static String TaskBoardActionBarContributor_11;
    public static String TaskBoardActionBarContributor_12;
    public static String TaskBoardActionBarContributor_13;
    public static String TaskBoardActionBarContributor_14;
    public static String TaskBoardActionBarContributor_15;
    public static String TaskBoardActionBarContributor_16;

    public static String TaskBoardActionBarContributor_2;

    public static String TaskBoardActionBarContributor_3;
    public static String TaskBoardActionBarContributor_4;

    /**
     * Declared between _4 and _6 rather than in string order. NLS still finds it by the name
     * TaskBoardActionBarContributor_filter, and it is distinct from TaskBoardEditor_filter.
     */
    public static String TaskBoardActionBarContributor_filter;

    public static String TaskBoardActionBarContributor_6;
    public static String TaskBoardActionBarContributor_7;
    public static String TaskBoardActionBarContributor_8;
    public static String TaskBoardActionBarContributor_9;
    public static String TaskBoardArtifactUpdatePage_0;
    public static String TaskBoardArtifactUpdatePage_1;

    public static String TaskBoardArtifactUpdatePage_10;

    public static String TaskBoardArtifactUpdatePage_11;
    public static String TaskBoardArtifactUpdatePage_12;
    public static String TaskBoardArtifactUpdatePage_13;
    public static String TaskBoardArtifactUpdatePage_14;
    public static String TaskBoardArtifactUpdatePage_15;
    public static String TaskBoardArtifactUpdatePage_16;
    public static String TaskBoardArtifactUpdatePage_17;
    public static String TaskBoardArtifactUpdatePage_18;
    public static String TaskBoardArtifactUpdatePage_19;
    public static String TaskBoardArtifactUpdatePage_2;
    public static String TaskBoardArtifactUpdatePage_20;
    public static String TaskBoardArtifactUpdatePage_21;
    public static String TaskBoardArtifactUpdatePage_22;
    public static String TaskBoardArtifactUpdatePage_23;
    public static String TaskBoardArtifactUpdatePage_24;
    public static String TaskBoardArtifactUpdatePage_25;
    public static String TaskBoardArtifactUpdatePage_26;

    public static String TaskBoardArtifactUpdatePage_27;
    public static String TaskBoardArtifactUpdatePage_28;
    public static String TaskBoardArtifactUpdatePage_29;
    public static String TaskBoardArtifactUpdatePage_3;

    public static String TaskBoardArtifactUpdatePage_30;
    public static String TaskBoardArtifactUpdatePage_31;
    public static String TaskBoardArtifactUpdatePage_32;
    public static String TaskBoardArtifactUpdatePage_33;
    public static String TaskBoardArtifactUpdatePage_34;
    public static String TaskBoardArtifactUpdatePage_4;
    public static String TaskBoardArtifactUpdatePage_5;
    public static String TaskBoardArtifactUpdatePage_6;
    public static String TaskBoardArtifactUpdatePage_7;
    public static String TaskBoardArtifactUpdatePage_8;
    public static String TaskBoardArtifactUpdatePage_9;
    public static String TaskBoardAutomationPreferencePage_0;
    public static String TaskBoardAutomationPreferencePage_1;
    public static String TaskBoardAutomationPreferencePage_2;
    public static String TaskBoardAutomationPreferencePage_3;
    public static String TaskBoardAutomationPreferencePage_4;
    public static String TaskBoardAutomationPreferencePage_5;
    public static String TaskBoardAutomationPreferencePage_6;
    public static String TaskBoardAutomationPreferencePage_7;
    public static String TaskBoardConfigurationsWizard_0;
    public static String TaskBoardConfigurationsWizard_1;
    public static String TaskBoardConfigurationsWizard_2;
    public static String TaskBoardConfigurationsWizard_3;
    public static String TaskBoardConfigurationsWizardPage_0;
    public static String TaskBoardConfigurationsWizardPage_1;

    public static String TaskBoardConfigurationsWizardPage_3;
    public static String TaskBoardConfigurationsWizardPage_4;
    public static String TaskBoardConfigurationsWizardPage_5;
    public static String TaskBoardEditor_0;
    public static String TaskBoardEditor_1;
    public static String TaskBoardEditor_10;
    public static String TaskBoardEditor_11;
    public static String TaskBoardEditor_12;
    public static String TaskBoardEditor_13;
    public static String TaskBoardEditor_14;

    public static String TaskBoardEditor_15;
    public static String TaskBoardEditor_16;
    public static String TaskBoardEditor_17;
    public static String TaskBoardEditor_18;

    public static String TaskBoardEditor_19;

    public static String TaskBoardEditor_2;
    public static String TaskBoardEditor_20;
    public static String TaskBoardEditor_21;
    public static String TaskBoardEditor_22;
    public static String TaskBoardEditor_23;

    public static String TaskBoardEditor_24;
    public static String TaskBoardEditor_25;
    public static String TaskBoardEditor_26;
    public static String TaskBoardEditor_27;

    public static String TaskBoardEditor_28;
    public static String TaskBoardEditor_29;

    public static String TaskBoardEditor_3;

    public static String TaskBoardEditor_30;
    public static String TaskBoardEditor_31;
    public static String TaskBoardEditor_32;
    public static String TaskBoardEditor_33;
    public static String TaskBoardEditor_34;
    public static String TaskBoardEditor_35;
    public static String TaskBoardEditor_36;
    public static String TaskBoardEditor_37;

    public static String TaskBoardEditor_38;
    public static String TaskBoardEditor_39;
    public static String TaskBoardEditor_4;
    public static String TaskBoardEditor_40;
    public static String TaskBoardEditor_41;

    public static String TaskBoardEditor_43;

    public static String TaskBoardEditor_5;
    public static String TaskBoardEditor_6;
    public static String TaskBoardEditor_7;
    /**
     * TaskBoardEditor_filter and TaskBoardActionBarContributor_filter are separate keys. A
     * translation must supply both, even if they are meant to read the same.
     */
    public static String TaskBoardEditor_filter;
    public static String TaskBoardEditor_8;
    public static String TaskBoardEditor_9;
    public static String TaskBoardEditor_noTeamFilter;
    public static String TaskBoardEditPartFactory_1;
    public static String TaskBoardFindArtifactDialog_0;
    public static String TaskBoardFindArtifactDialog_1;
    public static String TaskBoardInitializationData_0;
    public static String TaskBoardInitializationData_1;
    public static String TaskBoardInitializationData_2;

    public static String TaskBoardInitializationData_3;
    public static String TaskBoardInitializationData_4;
    public static String TaskBoardMenuProvider_0;
    public static String TaskBoardMenuProvider_1;
    public static String TaskBoardMenuProvider_10;
    public static String TaskBoardMenuProvider_11;
    public static String TaskBoardMenuProvider_12;
    public static String TaskBoardMenuProvider_13;
    public static String TaskBoardMenuProvider_14;
    public static String TaskBoardMenuProvider_15;

    public static String TaskBoardMenuProvider_16;

    public static String TaskBoardMenuProvider_17;
    public static String TaskBoardMenuProvider_relationshipTree;
    public static String TaskBoardMenuProvider_19;
    public static String TaskBoardMenuProvider_2;
    public static String TaskBoardMenuProvider_20;
    public static String TaskBoardMenuProvider_3;
    public static String TaskBoardMenuProvider_4;
    public static String TaskBoardMenuProvider_5;
    public static String TaskBoardMenuProvider_6;
    public static String TaskBoardMenuProvider_7;
    public static String TaskBoardMenuProvider_8;
    public static String TaskBoardMenuProvider_9;
    public static String TaskBoardNewTaskAction_0;
    public static String TaskBoardPreferencePage_0;
    public static String TaskBoardPreferencePage_1;

    public static String TaskBoardPreferencePage_2;
    public static String TaskBoardPreferencePage_3;
    public static String TaskBoardPreferencePage_4;
    public static String TaskBoardPreferencePage_5;
    public static String TaskBoardPreferencePage_6;
    public static String TaskBoardSavePage_0;
    public static String TaskBoardSavePage_1;
    public static String TaskBoardSavePage_2;
    public static String TaskBoardSavePage_3;

    public static String TaskBoardSavePage_4;
    public static String TaskBoardSavePage_5;
    public static String TaskBoardSavePage_6;
    public static String TaskBoardSavePage_7;
    public static String TaskBoardSimpleTaskPage_0;
    public static String TaskBoardSortDialog_0;
    public static String TaskBoardSortDialog_1;

    public static String TaskBoardSortDialog_2;
    public static String TaskBoardSortDialog_3;

    public static String TaskBoardSortDialog_4;

    public static String TaskBoardStatusStoryTasksGroupEditPart_0;
    public static String TaskBoardStatusStoryTasksGroupFigure_0;
    public static String TaskBoardStoryEditPart_1;

    public static String TaskBoardStoryEditPart_2;

    public static String TaskDependenciesSite_predecessors;

    public static String TaskDependenciesSite_successors;

    public static String TaskGroupsSite_text;

    public static String TaskGroupSite_overdueTaks;

    public static String TaskQueryFolderPage_0;

    public static String TaskQueryFolderPage_1;
    public static String TaskQuerySite_allClosed;

    public static String TaskQuerySite_allOpen;
    public static String TaskQueryWizard_0;
    public static String TaskQueryWizard_1;

    public static String TaskSelectionDialog_selectTask;
    public static String TaskSelectionDialog_selectTasks;
    public static String TaskSelectionDialog_summary;
    public static String TaskSelectionDialog_task;
    public static String TaskSite_accomplished;
    public static String TaskSite_actualHours;
    public static String TaskSite_assignedTo;
    public static String TaskSite_calendar;
    public static String TaskSite_createdBy;
    public static String TaskSite_endDate;
    public static String TaskSite_estimatedHours;
    public static String TaskSite_issues;
    public static String TaskSite_planned;
    public static String TaskSite_priority;
    public static String TaskSite_project;
    public static String TaskSite_startDate;
    public static String TaskSite_status;
    public static String TaskSite_taskGroup;
    public static String TaskSite_taskId;
    public static String TaskSite_title;
    public static String TeamDialog_0;
    public static String TeamDialog_1;
    public static String TeamDialog_2;
    public static String TeamDialog_3;
    public static String TeamDialog_4;
    public static String TeamDialog_5;
    public static String TeamForgePreferencePage_0;
    public static String TeamForgePreferencePage_1;
    public static String TeamForgePreferencePage_2;
    public static String TeamForgePreferencePage_3;
    public static String TeamForgePreferencePage_4;
    public static String TeamForgePreferencePage_5;
    public static String TeamForgePreferencePage_6;
    public static String TeamForgePreferencePage_7;
    public static String TeamForgePreferencePage_8;
    public static String TeamForgePreferencePage_9;
    public static String TeamForgePreferencePage_showSummaryInTree;
    public static String TeamForgePreferencePage_strikeoutClosedArtifacts;

    public static String TeamForgeSVNRepositoryProviderWizardPage_0;
    public static String TeamForgeSVNRepositoryProviderWizardPage_1;
    public static String TeamHighlightingDialog_0;
    public static String TeamHighlightingDialog_1;
    public static String TeamHighlightingDialog_2;
    public static String TeamHighlightingDialog_3;
    public static String TeamHighlightingDialog_4;

    public static String TeamHighlightingDialog_5;

    public static String TeamHighlightingDialog_6;

    public static String TeamHighlightingDialog_7;

    public static String TeamHighlightingDialog_8;

    public static String TeamMemberSelectionDialog_0;
    public static String TeamMemberSelectionDialog_1;
    public static String TeamMemberSelectionDialog_2;
    public static String TeamMemberSelectionDialog_3;
    public static String TeamSite_0;
    public static String TeamSite_1;
    public static String TeamSite_11;
    public static String TeamSite_12;
    public static String TeamSite_13;
    public static String TeamSite_16;
    public static String TeamSite_17;
    public static String TeamSite_7;
    public static String TeamSite_8;
    public static String TrackerDetailPage_listAll;
    public static String TrackerDetailPage_listAll2;
    public static String TrackerDetailPage_noTrackerSelected;
    public static String TrackerDetailPage_noTrackerSelected2;
    public static String TrackerDetailPage_trackersArtifacts;
    public static String TrackerQueryCrossTrackerCriteriaPage_0;
    public static String TrackerQueryCrossTrackerCriteriaPage_1;
    public static String TrackerQueryCrossTrackerCriteriaPage_2;
    public static String TrackerQueryCrossTrackerCriteriaPage_3;
    public static String TrackerQueryCrossTrackerCriteriaPage_4;
    public static String TrackerQueryCrossTrackerCriteriaPage_5;
    public static String TrackerQueryCrossTrackerCriteriaPage_6;
    public static String TrackerQueryCrossTrackerCriteriaPage_7;
    public static String TrackerQueryCrossTrackerCriteriaPage_8;
    public static String TrackerQueryCrossTrackerCriteriaPage_9;
    public static String TrackerQueryCrossTrackerCriteriaPage_any;
    public static String TrackerQueryCrossTrackerCriteriaPage_enterTitleAndCriteria;
    public static String TrackerQueryCrossTrackerCriteriaPage_none;

    public static String TrackerQueryCrossTrackerCriteriaPage_planningFolder;
    public static String TrackerQueryProjectPage_selectProject;
    public static String TrackerQueryTrackerPage_0;
    public static String TrackerQueryTrackerPage_1;
    public static String TrackerQueryTrackerPage_2;
    public static String TrackerQueryTrackerPage_allTrackers;
    public static String TrackerQueryTrackerPage_selectTracker;
    public static String TrackerQueryTrackerSpecificCriteriaPage_0;

    public static String TrackerQueryTrackerSpecificCriteriaPage_1;

    public static String TrackerQueryTrackerSpecificCriteriaPage_checkUserDefinedFields;
    public static String TrackerQueryTrackerSpecificCriteriaPage_enterTrackerSpecificCriteria;
    public static String TrackerQueryTrackerSpecificCriteriaPage_updateValue;
    public static String TrackerQueryWizard_findUsers;
    public static String TrackerQueryWizard_selectionCriteria;
    public static String TrackerQueryWizard_selectProject;
    public static String TrackerQueryWizard_selectTracker;

    public static String TrackerSite_0;
    public static String TrackerSite_1;

    public static String TrackerSite_3;
    public static String TrackerSite_5;
    public static String TrackersSite_text;
    /**
     * The Query keys are declared after the Tracker keys, so this list is only roughly
     * alphabetical. Searching for a key's exact name is more reliable than expecting it at its
     * sorted position.
     */
    public static String QueryAlreadyExistsDialog_0;
    public static String QueryAlreadyExistsDialog_1;
    public static String QueryAlreadyExistsDialog_2;
    public static String QueryAlreadyExistsDialog_3;
    public static String QueryCategorySite_assignedToMe;
    public static String QueryCategorySite_submittedByMe;

    public static String QueryCategorySite_allOpen;

    public static String QuerySite_0;
    public static String QuerySite_1;
    public static String QuerySite_allClosed;
    public static String QuerySite_allOpen;
    public static String QuerySite_open;
    public static String QuerySite_closed;
    public static String QuerySite_daysSinceModified;
    public static String QuerySite_daysSinceSubmitted;
    public static String QuerySite_modifiedAfter;
    public static String QuerySite_modifiedBefore;
    public static String QuerySite_planningFolder;
    public static String QuerySite_planningFolderId;
    public static String QuerySite_submittedAfter;
    public static String QuerySite_submittedBefore;
    public static String QueryXmlHelper_0;
    public static String QueryXmlHelper_1;
    public static String QueryXmlHelper_2;
    public static String QueryXmlHelper_34;
    public static String UpdateDocumentAction_title;
    public static String UpdateDocumentAction_updateDocument;
    public static String UpdateDocumentAction_updateDocumentError;
    public static String UpdateFrsFileAction_title;
    public static String UpdateFrsFileAction_title2;
    public static String UpdateFrsFileAction_updateFileError;
    public static String UpdateFrsPackageAction_editPackageError;
    public static String UpdateFrsPackageAction_title;
    public static String UpdateFrsReleaseAction_editReleaseError;
    public static String UpdateFrsReleaseAction_title;
    public static String UpdatePlanningFolderAction_0;
    public static String UpdatePlanningFolderAction_1;

    /**
     * Like password, this field has no prefix. Its properties key is userName, with that exact
     * capital N, and it is filled by the same static block as every other field.
     */
    public static String userName;

}
