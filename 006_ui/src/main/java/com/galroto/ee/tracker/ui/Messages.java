/*
 * Each public static String field below is set by reflection from the key of exactly the same name
 * when the static initializer calls NLS.initializeMessages, which happens once, when the class is
 * first used and before any reader sees a field. NLS reads the file for the current locale where
 * one exists and otherwise the base file. The texts then stay fixed while the class is loaded, so
 * editing the file later changes nothing already read.
 */
package com.galroto.ee.tracker.ui;

import org.eclipse.osgi.util.NLS;

/**
 * The texts of the tracker UI, read from messages.properties in this package.
 */
public class Messages extends NLS {
	/**
	 * Names the base file messages.properties in com/galroto/ee/tracker/ui, looked up through the
	 * class loader of Messages; if this name and the file's place ever differ, no key is found and
	 * every field gets a missing-message text instead.
	 */
	private static final String BUNDLE_NAME = "com.galroto.ee.tracker.ui.messages"; //$NON-NLS-1$

	/**
	 * The field name is the key, so renaming a field without renaming its key in the properties
	 * file, or the other way round, leaves that field with NLS's missing-message text, which names
	 * the key and the bundle, rather than null.
	 */
	public static String ChangeDependencyDatesDialog_canBeChanged;

	public static String ChangeDependencyDatesDialog_changeDependentDates;

	public static String ChangeDependencyDatesDialog_doNotChangeDependentDates;

	public static String ChangeDependencyDatesDialog_endDateRange;

	public static String ChangeDependencyDatesDialog_moveDependentTaskDates;

	public static String ChangeDependencyDatesDialog_startDateEmpty;

	public static String ChangeDependencyDatesDialog_startDateRange;

	public static String ChangeDependencyDatesDialog_taskIdAndName;

	public static String ChangeDependencyDatesDialog_updateActivity;

	/**
	 * Numbered names such as CreateDependencyDialog_7 are whole keys like any other; the number
	 * means nothing to NLS, so deleting a neighbour renumbers nothing, and no key is ever looked
	 * up by position.
	 */
	public static String CreateDependencyDialog_7;

	public static String CreateDependencyDialog_8;

	public static String CreateDependencyDialog_browse;

	public static String CreateDependencyDialog_childArtifacts;

	public static String CreateDependencyDialog_enterComment;

	public static String CreateDependencyDialog_parentId;

	public static String CreateDependencyDialog_title;

	public static String CreateTaskDependencyDialog_browse;

	public static String CreateTaskDependencyDialog_predecessorTasks;

	public static String CreateTaskDependencyDialog_successorTasks;

	public static String CreateTaskDependencyDialog_title;

	/**
	 * Fields and keys must match exactly, case and digits included, so
	 * DependencyTaskEditorPart_comment and DependencyTaskEditorPart_comment2 are two independent
	 * texts that may or may not share a value.
	 */
	public static String DependencyTaskEditorPart_addChild;

	public static String DependencyTaskEditorPart_artifact;

	public static String DependencyTaskEditorPart_children;

	public static String DependencyTaskEditorPart_comment;

	public static String DependencyTaskEditorPart_comment2;

	public static String DependencyTaskEditorPart_createDependency;

	public static String DependencyTaskEditorPart_deleteChild;

	public static String DependencyTaskEditorPart_deleteDependencyError;

	public static String DependencyTaskEditorPart_deleteParent;

	public static String DependencyTaskEditorPart_dependencies;

	public static String DependencyTaskEditorPart_dependencies2;

	public static String DependencyTaskEditorPart_id;

	public static String DependencyTaskEditorPart_open;

	public static String DependencyTaskEditorPart_parent;

	public static String DependencyTaskEditorPart_refreshDependencies;

	public static String DependencyTaskEditorPart_retrieveDependenciesError;

	public static String DependencyTaskEditorPart_setParent;

	public static String DependencyTaskEditorPart_status;

	public static String DependencyTaskEditorPart_title;

	/**
	 * Names are listed in character-code order, which puts KeystoreDialog_11 to _17 ahead of _4 to
	 * _9 because '1' sorts before '4'; NLS ignores declaration order, so the order only helps in
	 * finding a field, and a new one can go anywhere without changing what is loaded.
	 */
	public static String KeystoreDialog_11;

	public static String KeystoreDialog_12;

	public static String KeystoreDialog_13;

	public static String KeystoreDialog_14;

	public static String KeystoreDialog_15;

	public static String KeystoreDialog_16;

	public static String KeystoreDialog_17;

	public static String KeystoreDialog_4;

	public static String KeystoreDialog_5;

	public static String KeystoreDialog_6;

	public static String KeystoreDialog_7;

	public static String KeystoreDialog_8;

	public static String KeystoreDialog_9;

	/**
	 * Underscores after the first are part of the key too, so
	 * NewAssociationWizardPage_Comment_Label must appear verbatim in the file; in character-code
	 * order '_' comes after the capitals, which is why NewAssociationWizard_Title follows the
	 * NewAssociationWizardPage_ fields.
	 */
	public static String NewAssociationWizardPage_0;

	public static String NewAssociationWizardPage_1;

	public static String NewAssociationWizardPage_2;

	public static String NewAssociationWizardPage_3;

	public static String NewAssociationWizardPage_Comment_Label;

	public static String NewAssociationWizardPage_EnterValidTarget_Message;

	public static String NewAssociationWizardPage_TargetId_Label;

	public static String NewAssociationWizardPage_Title;

	public static String NewAssociationWizard_Title;

	/**
	 * PlanningFolderAttributeEditor_none and PlanningFolderSelectionDialog_none are separate keys,
	 * so changing the text of one leaves the other as it is.
	 */
	public static String PlanningFolderAttributeEditor_none;

	public static String PlanningFolderSelectionDialog_0;

	public static String PlanningFolderSelectionDialog_any;

	public static String PlanningFolderSelectionDialog_none;

	public static String PlanningFolderSelectionDialog_selectPlanningFolder;

	public static String ProjectPlanningFolderProvider_label;

	public static String ProjectTagsWizardPage_add;

	public static String ProjectTagsWizardPage_change;

	public static String ProjectTagsWizardPage_delete;

	public static String ProjectTagsWizardPage_description;

	public static String ProjectTagsWizardPage_descriptionColumn;

	public static String ProjectTagsWizardPage_nameColumn;

	public static String ProjectTagsWizardPage_reset;

	public static String ProjectTagsWizardPage_title;

	public static String ProjectTagsWizard_title;

	public static String ProjectTaskGroupProvider_label;

	/**
	 * NLS.bind replaces {0}, {1} and so on with its arguments and returns a new string, while the
	 * field keeps the raw pattern, so every caller binds its own copy.
	 */
	public static String RetrieveProjectsJob_error;

	public static String TagDialog_description;

	public static String TagDialog_name;

	public static String TagDialog_title;

	public static String TaskDependencyTaskEditorPart_actualHours;

	public static String TaskDependencyTaskEditorPart_add;

	public static String TaskDependencyTaskEditorPart_addChildDependency;

	public static String TaskDependencyTaskEditorPart_addParentDependency;

	public static String TaskDependencyTaskEditorPart_assignedTo;

	public static String TaskDependencyTaskEditorPart_children;

	public static String TaskDependencyTaskEditorPart_createDependency;

	public static String TaskDependencyTaskEditorPart_deleteChild;

	public static String TaskDependencyTaskEditorPart_deleteDependencyError;

	public static String TaskDependencyTaskEditorPart_deleteParent;

	public static String TaskDependencyTaskEditorPart_dependencies2;

	public static String TaskDependencyTaskEditorPart_estimatedHours;

	public static String TaskDependencyTaskEditorPart_issues;

	public static String TaskDependencyTaskEditorPart_open;

	public static String TaskDependencyTaskEditorPart_parent;

	public static String TaskDependencyTaskEditorPart_predecessors;

	public static String TaskDependencyTaskEditorPart_refreshDependencies;

	public static String TaskDependencyTaskEditorPart_remove;

	public static String TaskDependencyTaskEditorPart_retrieveDependenciesError;

	public static String TaskDependencyTaskEditorPart_startEndDates;

	public static String TaskDependencyTaskEditorPart_successors;

	public static String TaskDependencyTaskEditorPart_taskIdAndName;

	public static String TaskDependencyTaskEditorPart_title;

	public static String TaskProgressPart_0;

	public static String TaskSelectionDialog_selectTask;

	public static String TaskSelectionDialog_selectTasks;

	public static String TaskSelectionDialog_summary;

	public static String TaskSelectionDialog_task;

	public static String TrackerArtifactPage_description;

	public static String TrackerArtifactPage_folder;

	public static String TrackerArtifactPage_loadingProjects;

	public static String TrackerArtifactPage_noProjects;

	public static String TrackerArtifactPage_project;

	public static String TrackerArtifactPage_title;

	public static String TrackerArtifactPage_trackers;

	public static String TrackerDescriptionEditorPart_editDescription;

	/**
	 * TrackerQueryCriteriaPage_Description and _Title start with capitals while the other keys
	 * under that prefix do not; lookup is case-sensitive, so a key spelled _description in the
	 * file would leave _Description unset.
	 */
	public static String TrackerQueryCriteriaPage_Description;

	public static String TrackerQueryCriteriaPage_Title;

	public static String TrackerQueryCriteriaPage_after;

	public static String TrackerQueryCriteriaPage_before;

	public static String TrackerQueryCriteriaPage_chooseDate;

	public static String TrackerQueryCriteriaPage_date;

	public static String TrackerQueryCriteriaPage_invalidModifiedAfterDate;

	public static String TrackerQueryCriteriaPage_invalidModifiedBeforeDate;

	public static String TrackerQueryCriteriaPage_invalidSubmittedAfterDate;

	public static String TrackerQueryCriteriaPage_invalidSubmittedBeforeDate;

	public static String TrackerQueryCriteriaPage_lastModified;

	public static String TrackerQueryCriteriaPage_lastModifiedBeforeModifiedAfter;

	public static String TrackerQueryCriteriaPage_lastSubmittedBeforeSubmittedAfter;

	public static String TrackerQueryCriteriaPage_maximumDaysSince;

	public static String TrackerQueryCriteriaPage_planningFolder;

	public static String TrackerQueryCriteriaPage_select;

	public static String TrackerQueryCriteriaPage_submitted;

	public static String TrackerQueryFlexFieldTable_field;

	public static String TrackerQueryFlexFieldTable_values;

	/**
	 * Character-code order again puts _10 to _12 before _2 to _9; a new numbered field can take
	 * the next free number without moving the others.
	 */
	public static String TrackerQueryFlexFieldValueDialog_10;

	public static String TrackerQueryFlexFieldValueDialog_11;

	public static String TrackerQueryFlexFieldValueDialog_12;

	public static String TrackerQueryFlexFieldValueDialog_2;

	public static String TrackerQueryFlexFieldValueDialog_3;

	public static String TrackerQueryFlexFieldValueDialog_4;

	public static String TrackerQueryFlexFieldValueDialog_5;

	public static String TrackerQueryFlexFieldValueDialog_6;

	public static String TrackerQueryFlexFieldValueDialog_7;

	public static String TrackerQueryFlexFieldValueDialog_8;

	public static String TrackerQueryFlexFieldValueDialog_9;

	public static String TrackerQueryFlexFieldValueDialog_add;

	public static String TrackerQueryFlexFieldValueDialog_choices;

	public static String TrackerQueryFlexFieldValueDialog_enterValue;

	public static String TrackerQueryFlexFieldValueDialog_fieldName;

	public static String TrackerQueryFlexFieldValueDialog_remove;

	public static String TrackerQueryFlexFieldValueDialog_selectValue;

	public static String TrackerQueryFlexFieldValueDialog_selectValues;

	public static String TrackerQueryFlexFieldValueDialog_selectedValues;

	public static String TrackerQueryFlexFieldValueDialog_userDefinedFieldQueryValues;

	public static String TrackerQueryFolderPage_Description;

	public static String TrackerQueryFolderPage_Title;

	/**
	 * Endings such as _Label, _Message or _Title are part of the keys, and TrackerQueryPage_Title
	 * and TrackerQueryPage_Title_Edit are unrelated keys despite their shared start.
	 */
	public static String TrackerQueryPage_AssignedTo_Label;

	public static String TrackerQueryPage_Category_Label;

	public static String TrackerQueryPage_Description;

	public static String TrackerQueryPage_Enter_Query_Title_Message;

	public static String TrackerQueryPage_Job_Label;

	public static String TrackerQueryPage_No_Projects_Message;

	public static String TrackerQueryPage_Priority_Label;

	public static String TrackerQueryPage_ProjectList_Label;

	public static String TrackerQueryPage_Project_Not_Selected_Message;

	public static String TrackerQueryPage_Query_Title_Label;

	public static String TrackerQueryPage_Status_Label;

	public static String TrackerQueryPage_SubmittedBy_Label;

	public static String TrackerQueryPage_Title;

	public static String TrackerQueryPage_Title_Edit;

	public static String TrackerQueryPage_Title_New;

	public static String TrackerQueryPage_TrackerList_Label;

	public static String TrackerQueryPage_UpdateButton_Label;

	public static String TrackerQueryPage_Wait_Message;

	public static String TrackerQueryProjectPage_0;

	public static String TrackerQueryProjectPage_Title;

	public static String TrackerQueryTrackerSpecificCriteriaPage_0;

	public static String TrackerQueryTrackerSpecificCriteriaPage_1;

	public static String TrackerQueryTrackerSpecificCriteriaPage_checkUserDefinedFields;

	public static String TrackerQueryTrackerSpecificCriteriaPage_reportedInRelease;

	public static String TrackerQueryTrackerSpecificCriteriaPage_resolvedInRelease;

	public static String TrackerQueryTrackerSpecificCriteriaPage_updateValue;

	public static String TrackerRepositoryQueryWizard_synchronizing;

	public static String TrackerTaskEditorFactory_Title;

	/**
	 * TrackerTaskEditorPage2_1 and _2 form their own prefix and sort before
	 * TrackerTaskEditorPage_3 because '2' comes before '_'.
	 */
	public static String TrackerTaskEditorPage2_1;

	public static String TrackerTaskEditorPage2_2;

	public static String TrackerTaskEditorPage_3;

	public static String TrackerTaskEditorPage_4;

	public static String TrackerTaskEditorPage_5;

	/**
	 * A locale file such as messages_de.properties may leave out keys; NLS then takes those values
	 * from the base file, so a missing translation shows the base text and not a missing-message
	 * text.
	 */
	public static String TrackerTaskEditorPage_cascadingDateChange;

	public static String TrackerTaskEditorPage_changeDependentTaskDates;

	public static String TrackerTaskEditorPage_invalidTransition;

	public static String TrackerTaskEditorPage_reviewError;

	public static String TrackerTaskEditorPage_submitFailed;

	public static String TrackerTaskEditorPage_unableToChangeSuccessorTaskDate;

	public static String TrackerTaskEditorPage_workflowConstraintsViolation;

	public static String TrackerTaskEditorPage_workflowHandlerError;

	public static String TrackerTaskEditorPage_workflowViolation;

	public static String TrackerTaskEditorTagsPart_add;

	public static String TrackerTaskEditorTagsPart_addTooltip;

	public static String TrackerTaskEditorTagsPart_tags;

	public static String TrackerTaskEditorTagsPart_updateCacheError;

	/**
	 * Number-only suffixes, such as TrustCertificateDialog_0 to _5, give no hint of their text in
	 * the code, so the properties file is where to check what each one holds.
	 */
	public static String TrustCertificateDialog_0;

	public static String TrustCertificateDialog_1;

	public static String TrustCertificateDialog_2;

	public static String TrustCertificateDialog_3;

	public static String TrustCertificateDialog_4;

	public static String TrustCertificateDialog_5;

	public static String UserSelectionDialog_0;

	public static String UserSelectionDialog_Matching_Label;

	public static String UserSelectionDialog_Message_Label;

	public static String UserSelectionDialog_Title;

	public static String UserSelectionDialog_clear;

	public static String UserSelectionDialog_find;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The private constructor keeps the class from being instantiated; it serves only as a holder
	 * whose static fields are read directly.
	 */
	private Messages() {
	}
}
