/*
 * Runs the tracker connector against the repository that TrackerTestSupport provides and checks
 * each round trip by reading the artifact back as Mylyn TaskData after the change. Most tests read
 * an artifact with read(), change attributes, post them through the task data handler, then read
 * again to see what the server kept. Other tests post and download attachments, create
 * dependencies through the client, parse artifact ids out of comment text and list commits. Tests
 * that change the same artifacts share server state, so their assertions about a starting state,
 * such as an empty association list or a single attachment, hold only while no other test has
 * posted that change.
 */
package com.galroto.ee.tracker.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.internal.tasks.core.TaskTask;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskAttachmentSource;
import org.eclipse.mylyn.tasks.core.data.TaskAttachmentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskCommentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.junit.jupiter.api.Test;

import com.galroto.ee.core.common.model.IApplicationFolder;
import com.galroto.ee.core.common.model.TrackerTaskMapping;
import com.galroto.ee.tracker.core.common.model.ArtifactDependency;
import com.galroto.ee.tracker.core.model.TrackerReportElement;

/** The connector's round trips: read, change, comment, attachment, dependency, association. */
class TrackerConnectorTest extends TrackerTestSupport {

	/**
	 * Looks the attribute up through the attribute mapper, so a Mylyn common key such as SUMMARY
	 * resolves to the connector's own attribute; an unmapped key fails the test with a
	 * NullPointerException.
	 */
	private static String mapped(TaskData data, String key) {
		return data.getRoot().getMappedAttribute(key).getValue();
	}

	/**
	 * Passes null as the set of old attributes, so the handler gets no record of which attributes
	 * the test changed.
	 */
	private static RepositoryResponse post(TaskData data) throws CoreException {
		return connector.getTaskDataHandler().postTaskData(repository, data, null, monitor);
	}

	@Test
	void artifactIsReadAsTaskData() throws Exception {
		TaskData data = read("artf1001");

		assertEquals("artf1001", data.getTaskId());
		assertEquals(TrackerCorePlugin.REPOSITORY_KIND, data.getConnectorKind());
		assertEquals("Crash on save", mapped(data, TaskAttribute.SUMMARY));
		assertEquals("Saving crashes the editor.", mapped(data, TaskAttribute.DESCRIPTION));
		assertEquals("Open", mapped(data, TaskAttribute.STATUS));
		assertEquals("Core", mapped(data, TaskAttribute.COMPONENT));
		assertEquals("1", mapped(data, TaskAttribute.PRIORITY));
		assertEquals("jdoe", mapped(data, TaskAttribute.USER_ASSIGNED));
		assertEquals("asmith", mapped(data, TaskAttribute.USER_REPORTER));
		// Folder and planning folder are connector-specific keys with no Mylyn common key, so they
		// are read by their own key string.
		assertEquals("tracker1001", value(data, TrackerReportElement.FOLDERID.getKeyString()));
		assertEquals("plan1001", value(data, TrackerReportElement.PLANNINGFOLDER.getKeyString()));
	}

	@Test
	void newArtifactIsCreatedInItsTracker() throws Exception {
		IApplicationFolder tracker = client().getRepositoryData().getApplicationFolder("tracker1001");
		// The empty task id marks the data as a new artifact, which is why posting it answers
		// TASK_CREATED rather than TASK_UPDATED.
		TaskData data = new TaskData(connector.getTaskDataHandler().getAttributeMapper(repository),
				TrackerCorePlugin.REPOSITORY_KIND, url, "");
		// The mapping carries the tracker, so the initialized attributes, labels and defaults are
		// those of tracker1001.
		assertTrue(connector.getTaskDataHandler().initializeTaskData(repository, data, new TrackerTaskMapping(tracker), monitor));
		// labelled as in an artifact read from the server
		String actualEffort = TrackerReportElement.ACTUALEFFORT.getKeyString();
		// A new artifact must show the same label for actual effort as one read from the server,
		// so both paths have to build attribute metadata the same way.
		assertEquals(read("artf1001").getRoot().getAttribute(actualEffort).getMetaData().getLabel(),
				data.getRoot().getAttribute(actualEffort).getMetaData().getLabel());
		// an optional single-select flex field starts with its default value
		assertEquals("Minor", data.getRoot().getAttribute("flexField.Severity[String]").getValue());
		data.getRoot().getMappedAttribute(TaskAttribute.SUMMARY).setValue("Menu is cut off");
		data.getRoot().getMappedAttribute(TaskAttribute.DESCRIPTION).setValue("On small screens.");

		RepositoryResponse response = post(data);
		assertEquals(RepositoryResponse.ResponseKind.TASK_CREATED, response.getReposonseKind());
		// The created id is only known from the response, so it is read back by that id.
		TaskData created = read(response.getTaskId());
		assertEquals("Menu is cut off", mapped(created, TaskAttribute.SUMMARY));
		assertEquals("tracker1001", value(created, TrackerReportElement.FOLDERID.getKeyString()));
	}

	@Test
	void changeIsPostedAndReadBack() throws Exception {
		TaskData data = read("artf1003");
		data.getRoot().getMappedAttribute(TaskAttribute.SUMMARY).setValue("Crash on save of large files");
		data.getRoot().getMappedAttribute(TaskAttribute.STATUS).setValue("In Progress");
		data.getRoot().getMappedAttribute(TaskAttribute.PRIORITY).setValue("2");

		RepositoryResponse response = post(data);
		assertEquals(RepositoryResponse.ResponseKind.TASK_UPDATED, response.getReposonseKind());
		assertEquals("artf1003", response.getTaskId());

		TaskData again = read("artf1003");
		assertEquals("Crash on save of large files", mapped(again, TaskAttribute.SUMMARY));
		assertEquals("In Progress", mapped(again, TaskAttribute.STATUS));
		assertEquals("2", mapped(again, TaskAttribute.PRIORITY));
		// The description was not touched, so this checks that posting changed fields leaves the
		// others as they were.
		assertEquals("Saving crashes the editor.", mapped(again, TaskAttribute.DESCRIPTION));
	}

	@Test
	void statusChangeOutsideTheWorkflowIsRefused() throws Exception {
		TaskData data = read("artf1002");
		data.getRoot().getMappedAttribute(TaskAttribute.STATUS).setValue("Closed"); // Open -> Closed is no transition

		// The server's refusal must surface as a CoreException whose message names the status
		// transition.
		CoreException e = assertThrows(CoreException.class, () -> post(data));
		assertTrue(e.getMessage().contains("status transition"), e.getMessage());
		// Reading again proves the refused post changed nothing, not even the status.
		assertEquals("Open", mapped(read("artf1002"), TaskAttribute.STATUS));
	}

	@Test
	void commentIsAddedAndReadBack() throws Exception {
		TaskData data = read("artf1002");
		// Text set on COMMENT_NEW is posted as a new comment rather than stored as an attribute.
		data.getRoot().getMappedAttribute(TaskAttribute.COMMENT_NEW).setValue("Still wrong in 1.1");
		post(data);

		TaskData again = read("artf1002");
		// The comment is found by its text, not by position, because artf1002 may already carry
		// earlier comments.
		TaskCommentMapper comment = again.getAttributeMapper().getAttributesByType(again, TaskAttribute.TYPE_COMMENT)
				.stream().map(TaskCommentMapper::createFrom).filter(c -> "Still wrong in 1.1".equals(c.getText()))
				.findFirst().orElseThrow();
		// The author is the user the client logged in as.
		assertEquals(USER, comment.getAuthor().getPersonId());
	}

	@Test
	void attachmentIsPostedAndDownloaded() throws Exception {
		byte[] content = "line 1\nline 2\n".getBytes(StandardCharsets.UTF_8);
		// Kind, repository url and artifact id are all the attachment handler needs to address the
		// artifact.
		ITask task = new TaskTask(TrackerCorePlugin.REPOSITORY_KIND, url, "artf1002");

		connector.getTaskAttachmentHandler().postContent(repository, task, source("log.txt", content),
				"the log", null, monitor);

		TaskData data = read("artf1002");
		List<TaskAttribute> attachments = data.getAttributeMapper().getAttributesByType(data,
				TaskAttribute.TYPE_ATTACHMENT);
		// Exactly one attachment assumes artf1002 had none before this test posted one.
		assertEquals(1, attachments.size());
		assertEquals("log.txt", TaskAttachmentMapper.createFrom(attachments.get(0)).getFileName());
		try (InputStream in = connector.getTaskAttachmentHandler().getContent(repository, task,
				attachments.get(0), monitor)) {
			assertNotNull(in);
			// Bytes are compared exactly, so the content, line endings included, must come back
			// unchanged.
			assertArrayEquals(content, in.readAllBytes());
		}
	}

	@Test
	void dependencyIsCreatedAndListed() throws Exception {
		// artf1001 becomes the origin and artf1002 the target; the dependency is then checked from
		// both ends.
		client().createArtifactDependency("artf1001", "artf1002", "Fix the crash first");

		ArtifactDependency[] children = client().getChildDependencies("artf1001");
		assertTrue(Arrays.stream(children).anyMatch(d -> "artf1002".equals(d.getTargetId())),
				Arrays.toString(children));
		ArtifactDependency[] parents = client().getParentDependencies("artf1002");
		assertTrue(Arrays.stream(parents).anyMatch(d -> "artf1001".equals(d.getOriginId())),
				Arrays.toString(parents));
	}

	@Test
	void associationIsPostedAndReadBack() throws Exception {
		TaskData data = read("artf1001");
		// The test relies on artf1001 having no associations before it runs.
		assertEquals("", value(data, TrackerReportElement.ASSOCIATIONS.getKeyString()));
		// A new association is written as the target id and a comment separated by a comma.
		data.getRoot().getAttribute(TrackerReportElement.NEWASSOCIATIONS.getKeyString()).setValue("artf1002,Same file");
		post(data);

		TaskData again = read("artf1001");
		TaskAttribute associations = again.getRoot().getAttribute(TrackerReportElement.ASSOCIATIONS.getKeyString());
		// Each stored association ends with "_%_", so one association to artf1002 reads
		// "artf1002_%_"; its comment is kept in the attribute's metadata with the same separator.
		assertEquals("artf1002_%_", associations.getValue());
		assertEquals("Same file_%_", associations.getMetaData()
				.getValue(TrackerReportElement.ASSOCIATION_COMMENT.getKeyString()));
	}

	@Test
	void refusedAssociationIsReported() throws Exception {
		TaskData data = read("artf1002");
		// An artifact associated with itself is refused by the server, and the post must report
		// that as a CoreException.
		data.getRoot().getAttribute(TrackerReportElement.NEWASSOCIATIONS.getKeyString()).setValue("artf1002,Itself");

		assertThrows(CoreException.class, () -> post(data));
	}

	@Test
	void artifactIdsAreFoundInAComment() {
		// The preemptive timeout stops the test if parsing the unclosed bracket never ends; only
		// the id in a closed pair of brackets counts, so "[artf1002" is ignored.
		String[] ids = assertTimeoutPreemptively(Duration.ofSeconds(5),
				() -> connector.getTaskIdsFromComment(repository, "Fixes [artf1001], see [artf1002"));
		assertArrayEquals(new String[] { "artf1001" }, ids);
	}

	@Test
	void commitsOfAnArtifactAreListedByRepositoryUrl() throws Exception {
		// The result maps each source repository URL to the set of commit ids that name the
		// artifact, here one repository with commit 42.
		Map<String, Set<String>> commits = new ArtifactCommitUtil(url, USER, PASSWORD).getTrackerTaskCommits("artf1003");
		assertEquals(Map.of("http://127.0.0.1/svn/repos/alpha", Set.of("42")), commits);
	}

	/**
	 * Builds an in-memory attachment whose length is the byte count and whose description repeats
	 * the file name.
	 */
	private static AbstractTaskAttachmentSource source(String name, byte[] content) {
		return new AbstractTaskAttachmentSource() {
			@Override
			public InputStream createInputStream(IProgressMonitor monitor) {
				// A fresh stream on each call lets the handler read the content more than once.
				return new ByteArrayInputStream(content);
			}

			@Override
			public boolean isLocal() {
				return true;
			}

			@Override
			public long getLength() {
				return content.length;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getContentType() {
				return "text/plain";
			}

			@Override
			public String getDescription() {
				return name;
			}
		};
	}
}
