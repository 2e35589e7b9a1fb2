/*
 * Builds task data by hand with one existing association and empty lists of new and deleted
 * associations. It then adds and deletes associations through the editor part's static helpers.
 * The result is read back with the artifact utility, keyed by target item, and the test checks
 * both the new and deleted flags and the create and delete requests the utility builds for the
 * submit.
 */
package com.galroto.ee.tracker.ui.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroto.ee.tracker.core.TrackerArtifactUtil;
import com.galroto.ee.tracker.core.model.Association;
import com.galroto.ee.tracker.core.model.TrackerReportElement;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.junit.jupiter.api.Test;

/**
 * Associations added and deleted in the editor are kept in the task data the
 * way the connector posts them.
 */
class AssociationTaskEditorPartTest {

	@Test
	void addedAndDeletedAssociationsAreKeptForTheSubmit() {
		TaskData taskData = new TaskData(new TaskAttributeMapper(new TaskRepository("galroto.tracker",
				"http://localhost")), "galroto.tracker", "http://localhost", "artf1001");
		// The existing association is a value plus one metadata entry per property, and each entry
		// ends in the same separator as the target item.
		TaskAttribute existing = taskData.getRoot().createAttribute(TrackerReportElement.ASSOCIATIONS.getKeyString());
		existing.setValue("artf1002_%_");
		existing.getMetaData().putValue(TrackerReportElement.ASSOCIATION_COMMENT.getKeyString(), "related_%_");
		existing.getMetaData().putValue(TrackerReportElement.ASSOCIATION_TARGETTITLE.getKeyString(), "Typo_%_");
		existing.getMetaData().putValue(TrackerReportElement.ASSOCIATION_CREATEDBY.getKeyString(), "jdoe_%_");
		existing.getMetaData().putValue(TrackerReportElement.ASSOCIATION_DATE.getKeyString(), "1709544600000_%_");
		// The new and deleted lists start empty, so only the changes made below can turn up in the
		// requests.
		taskData.getRoot().createAttribute(TrackerReportElement.NEWASSOCIATIONS.getKeyString()).setValue("");
		taskData.getRoot().createAttribute(TrackerReportElement.DELETEDASSOCIATIONS.getKeyString()).setValue("");

		AssociationTaskEditorPart.addAssociation(taskData, new Association(null, "artf1003", null, "see also", null,
				null));
		// A second new association, to a task and with an empty description, is added only so that
		// deleting it can be checked.
		AssociationTaskEditorPart.addAssociation(taskData, new Association(null, "task1001", null, "", null, null));
		Map<String, Association> associations = byTarget(taskData);
		assertTrue(associations.get("artf1003").isNew());
		assertEquals("see also", associations.get("artf1003").getDescription());

		// Deleting the existing artf1002 keeps it with its deleted flag set, while deleting the
		// just-added task1001 drops it. Afterwards only artf1002 and artf1003 remain, hence the
		// size of 2.
		AssociationTaskEditorPart.deleteAssociation(taskData, associations.get("artf1002"));
		AssociationTaskEditorPart.deleteAssociation(taskData, associations.get("task1001"));
		associations = byTarget(taskData);
		assertTrue(associations.get("artf1002").isDeleted());
		assertEquals(2, associations.size());
		// The first delete request targets artf1002 and the first create request targets artf1003;
		// task1001, added and then deleted before the submit, is not expected in either.
		assertEquals("artf1002", TrackerArtifactUtil.getAssociationDeleteSoapDO(taskData).iterator().next()
				.getTargetItem());
		assertEquals("artf1003", TrackerArtifactUtil.getAssociationCreateSoapDO(taskData, false).iterator().next()
				.getTargetItem());
	}

	private static Map<String, Association> byTarget(TaskData taskData) {
		Map<String, Association> associations = new HashMap<String, Association>();
		for (Association association : TrackerArtifactUtil.getAssociationsFromTaskData(taskData, "jdoe")) {
			associations.put(association.getTargetItem(), association);
		}
		return associations;
	}

}
