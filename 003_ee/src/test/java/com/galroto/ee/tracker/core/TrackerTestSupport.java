/*
 * Shared fixture of the tracker tests: startServer fills the static fields once per test class,
 * and subclasses reach the server only through client(), read() and value(), which need
 * startServer to have run. stopServer takes the repository out of the repository manager and stops
 * the server again.
 */
package com.galroto.ee.tracker.core;

import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import com.galroto.teamforge.server.TeamForgeServer;

/**
 * Starts the TeamForge stand-in server with the test data file, installs a
 * {@link TrackerCorePlugin} usable outside OSGi and wires a connector to a
 * task repository of user jdoe, as the product does.
 */
abstract class TrackerTestSupport {

	static final String USER = "jdoe";
	static final String PASSWORD = "secret";

	static TeamForgeServer server;
	static String url;
	static TrackerRepositoryConnector connector;
	static TaskRepository repository;
	static final NullProgressMonitor monitor = new NullProgressMonitor();

	/** The plug-in without the platform state location: no attribute cache file. */
	static class TestPlugin extends TrackerCorePlugin {
		@Override
		protected IPath getRepostioryAttributeCachePath() {
			return null;
		}
	}

	@BeforeAll
	static void startServer() throws Exception {
		server = new TeamForgeServer(dataFile());
		// Port 0 asks for any free port; start returns the one chosen, and url is built from it.
		int port = server.start(0);
		url = "http://127.0.0.1:" + port;

		// The plug-in's static singleton is set by reflection because no OSGi framework starts the
		// plug-in here; the TestPlugin instance gives no attribute cache path, so nothing is
		// written to disk.
		Field plugin = TrackerCorePlugin.class.getDeclaredField("plugin");
		plugin.setAccessible(true);
		plugin.set(null, new TestPlugin());

		connector = new TrackerRepositoryConnector();
		repository = new TaskRepository(TrackerCorePlugin.REPOSITORY_KIND, url);
		repository.setProperty(TaskRepository.ANONYMOUS_LOGIN, "false"); // "Anonymous access" unchecked
		repository.setCredentials(AuthenticationType.REPOSITORY, new AuthenticationCredentials(USER, PASSWORD), false);
		// The repository stays registered with the Mylyn repository manager for the whole test
		// class and is removed in stopServer.
		TasksUiPlugin.getRepositoryManager().addRepository(repository);
	}

	@AfterAll
	static void stopServer() {
		// Both fields are checked for null because @AfterAll also runs when startServer failed
		// before assigning them.
		if (repository != null) {
			TasksUiPlugin.getRepositoryManager().removeRepository(repository);
		}
		if (server != null) {
			server.stop();
		}
	}

	static Path dataFile() throws URISyntaxException {
		// The resource must be a plain file in a class path directory; Paths.get cannot turn a URI
		// inside a jar into a Path.
		return Paths.get(TrackerTestSupport.class.getResource("/tracker-test-data.json").toURI());
	}

	static TrackerSoapClient client() throws Exception {
		return connector.getClientManager().getClient(repository);
	}

	static TaskData read(String artifactId) throws Exception {
		// Each call reads the artifact from the server again, with the shared no-op monitor.
		return connector.getTaskData(repository, artifactId, monitor);
	}

	static String value(TaskData data, String key) {
		// A key missing from the task data makes getAttribute return null, so this throws a
		// NullPointerException instead of returning null.
		return data.getRoot().getAttribute(key).getValue();
	}
}
