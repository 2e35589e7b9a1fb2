/*
 * Connects the tracker connector to a local server loaded with the test data file, without an OSGi
 * runtime. Only the first call to start creates the server and the repository and keeps them in
 * the static fields. Later calls from any test return the same repository, because start is
 * synchronized and checks the server field first.
 */
package com.galroto.ee.tracker.ui;

import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.TrackerRepositoryConnector;
import com.galroto.teamforge.server.TeamForgeServer;

import java.lang.reflect.Field;
import java.nio.file.Paths;

import org.eclipse.core.runtime.IPath;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.TaskRepository;

/**
 * Starts the TeamForge stand-in server with the test data file and connects
 * the tracker connector to a repository of user jdoe, outside OSGi.
 */
public final class TrackerUiTestSupport {

	public static TeamForgeServer server;

	public static TaskRepository repository;

	private TrackerUiTestSupport() {
	}

	/** The core plug-in without a state location: no attribute cache file. */
	static class TestPlugin extends TrackerCorePlugin {
		@Override
		protected IPath getRepostioryAttributeCachePath() {
			return null;
		}
	}

	public static synchronized TaskRepository start() throws Exception {
		if (server == null) {
			server = new TeamForgeServer(
					Paths.get(TrackerUiTestSupport.class.getResource("/tracker-ui-test-data.json").toURI()));
			// The value start returns is appended as the port of the repository URL.
			String url = "http://127.0.0.1:" + server.start(0);
			// No bundle start runs here, so the core plug-in's static instance is set by
			// reflection to the test plug-in.
			Field plugin = TrackerCorePlugin.class.getDeclaredField("plugin");
			plugin.setAccessible(true);
			plugin.set(null, new TestPlugin());
			TasksUiPlugin.getRepositoryManager().addRepositoryConnector(new TrackerRepositoryConnector());
			repository = new TaskRepository(TrackerCorePlugin.REPOSITORY_KIND, url);
			repository.setProperty(TaskRepository.ANONYMOUS_LOGIN, "false"); //$NON-NLS-1$
			// The false argument means the password is not saved.
			repository.setCredentials(AuthenticationType.REPOSITORY, new AuthenticationCredentials("jdoe", "secret"),
					false);
			TasksUiPlugin.getRepositoryManager().addRepository(repository);
		}
		return repository;
	}

}
