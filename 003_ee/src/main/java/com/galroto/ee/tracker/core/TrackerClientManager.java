package com.galroto.ee.tracker.core;

import com.galroto.ee.tracker.core.model.TrackerClientData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.commons.core.StatusHandler;
import org.eclipse.mylyn.commons.net.AuthenticationCredentials;
import org.eclipse.mylyn.commons.net.AuthenticationType;
import org.eclipse.mylyn.tasks.core.TaskRepository;

/**
 * Keeps one {@link TrackerSoapClient} per task repository (site) URL, and the
 * data cached for each repository across restarts.
 */
public class TrackerClientManager {

	/** the client certificates chosen by the users, keyed by repository URL + user name */
	public static final Map<String, Keystore> keystores = new HashMap<String, Keystore>();

	private final Map<String, TrackerSoapClient> clients = new HashMap<String, TrackerSoapClient>();

	/** repository data by repository URL, written to the cache file */
	private Map<String, TrackerClientData> clientData = new HashMap<String, TrackerClientData>();

	private final File cacheFile;

	public TrackerClientManager(File cacheFile) {
		this.cacheFile = cacheFile;
		readCache();
	}

	/**
	 * @return the client of the repository with this URL, or null when none
	 *         was created yet
	 */
	public synchronized TrackerSoapClient getClient(String repositoryUrl) {
		return clients.get(repositoryUrl);
	}

	/**
	 * @return the client of the repository, created when there is none yet
	 */
	public synchronized TrackerSoapClient getClient(TaskRepository repository) throws MalformedURLException {
		TrackerSoapClient client = clients.get(repository.getUrl());
		if (client == null) {
			client = createClient(repository);
		}
		return client;
	}

	/**
	 * @return the client of the repository, created for this account when
	 *         there is none yet
	 */
	public synchronized TrackerSoapClient getClient(TaskRepository repository, String userName, String password)
			throws MalformedURLException {
		TrackerSoapClient client = clients.get(repository.getUrl());
		if (client == null) {
			client = createClient(repository, userName, password, userName == null);
		}
		return client;
	}

	/**
	 * Creates the client of the repository with its account, HTTP
	 * authentication, proxy and client certificate, replacing any it had.
	 */
	public synchronized TrackerSoapClient createClient(TaskRepository repository) throws MalformedURLException {
		// a repository is anonymous unless told otherwise (Mylyn's default): one with a user is not
		return createClient(repository, repository.getUserName(), repository.getPassword(),
				repository.isAnonymous() && repository.getUserName() == null);
	}

	private TrackerSoapClient createClient(TaskRepository repository, String userName, String password,
			boolean anonymous) throws MalformedURLException {
		String url = repository.getUrl();
		new URL(url);
		AuthenticationCredentials httpCredentials = repository.getCredentials(AuthenticationType.HTTP);
		Keystore keystore = null;
		if (Boolean.parseBoolean(repository.getProperty(TrackerCorePlugin.USE_CLIENT_CERTIFICATE))) {
			keystore = keystores.get(url + userName);
		}
		TrackerSoapClient client = new TrackerSoapClient(url, userName, password,
				getProxy(repository), httpCredentials == null ? null : httpCredentials.getUserName(),
				httpCredentials == null ? null : httpCredentials.getPassword(), anonymous, keystore);
		String userProjectsOnly = repository.getProperty(TrackerCorePlugin.USER_PROJECTS_ONLY);
		if (userProjectsOnly != null) {
			client.setUserProjectsOnly(Boolean.parseBoolean(userProjectsOnly));
		}
		TrackerClientData data = clientData.get(url);
		if (data == null) {
			data = new TrackerClientData(url);
			clientData.put(url, data);
		}
		client.setRepositoryData(data);
		clients.put(url, client);
		return client;
	}

	/**
	 * Forgets the client of this user for the repository, e.g. after its
	 * login failed; the next request creates a new one.
	 */
	public synchronized void removeClient(String repositoryUrl, String userId) {
		TrackerSoapClient client = clients.get(repositoryUrl);
		if (client != null && (userId == null || userId.equals(client.getUserId()))) {
			clients.remove(repositoryUrl);
		}
	}

	/**
	 * Writes the repositories' data to the cache file.
	 */
	public synchronized void writeCache() {
		if (cacheFile == null) {
			return;
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(cacheFile)))) {
			out.writeObject(clientData);
		} catch (Exception e) {
			StatusHandler.log(new Status(IStatus.WARNING, TrackerCorePlugin.PLUGIN_ID,
					"Could not write the repository cache " + cacheFile, e)); //$NON-NLS-1$
		}
	}

	@SuppressWarnings("unchecked")
	private void readCache() {
		if (cacheFile == null || !cacheFile.exists()) {
			return;
		}
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(cacheFile)))) {
			clientData = (Map<String, TrackerClientData>) in.readObject();
		} catch (Exception e) {
			// an unreadable cache is rebuilt from the servers
			cacheFile.delete();
		}
	}

	private static java.net.Proxy getProxy(TaskRepository repository) {
		String host = repository.getProperty(TaskRepository.PROXY_HOSTNAME);
		if (repository.isDefaultProxyEnabled() || host == null || host.isEmpty()) {
			return null;
		}
		int port = Integer.parseInt(repository.getProperty(TaskRepository.PROXY_PORT));
		return new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(host, port));
	}
}
