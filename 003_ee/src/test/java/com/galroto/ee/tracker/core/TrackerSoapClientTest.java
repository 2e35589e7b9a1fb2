/*
 * Tests the tracker SOAP client against the server and shared repository set up in
 * TrackerTestSupport. One test reads the projects and trackers of the test data through a
 * logged-in client. The other checks that a wrong password ends in an Axis LoginFault and that the
 * refused client is dropped.
 */
package com.galroto.ee.tracker.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.rmi.RemoteException;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.axis.AxisFault;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.junit.jupiter.api.Test;

import com.galroto.ee.tracker.core.common.model.Project;
import com.galroto.ee.tracker.core.common.model.Tracker;

class TrackerSoapClientTest extends TrackerTestSupport {

	@Test
	void logsInAndListsProjectsAndTrackers() throws Exception {
		// The client comes from the connector's client manager for the shared repository, so it
		// carries the USER and PASSWORD credentials set in startServer.
		TrackerSoapClient client = client();

		// Titles are compared as a set, so the order in which the server lists projects does not
		// matter.
		Set<String> projects = client.getAllProjects().stream().map(Project::getTitle).collect(Collectors.toSet());
		assertEquals(Set.of("Alpha"), projects);

		// The trackers come back as a set, so after checking its size the one element is taken
		// through its iterator.
		Set<Tracker> trackers = client.getAllTrackersForProject("proj1001");
		assertEquals(1, trackers.size());
		Tracker tracker = trackers.iterator().next();
		assertEquals("tracker1001", tracker.getId());
		assertEquals("Bugs", tracker.getTitle());
	}

	@Test
	void wrongPasswordIsRefused() throws Exception {
		// another URL of the same server: a refused log in marks the URL's credentials invalid
		// (ClientStatusManager), which would also stop the other tests' client
		String otherUrl = url.replace("127.0.0.1", "localhost");
		TaskRepository wrong = new TaskRepository(TrackerCorePlugin.REPOSITORY_KIND, otherUrl);
		wrong.setProperty(TaskRepository.ANONYMOUS_LOGIN, "false"); // "Anonymous access" unchecked
		wrong.setCredentials(AuthenticationType.REPOSITORY, new AuthenticationCredentials(USER, "wrong"), false);
		// getClient does not fail on the wrong password; the refusal only comes with the first
		// request, which assertThrows catches below.
		TrackerSoapClient client = connector.getClientManager().getClient(wrong);

		RemoteException e = assertThrows(RemoteException.class, client::getAllProjects);
		assertTrue(e instanceof AxisFault, e.toString());
		// The SOAP fault code is checked as well as the message text, so a refusal for another
		// reason with a similar message would not pass.
		assertEquals("LoginFault", ((AxisFault) e).getFaultCode().getLocalPart());
		assertTrue(e.getMessage().startsWith("Invalid user name or password"), e.getMessage());
		// the refused client is dropped, the next request would create a new one
		assertEquals(null, connector.getClientManager().getClient(otherUrl));
	}
}
