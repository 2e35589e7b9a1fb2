// Stand-in for the TeamForge SDK: a connection to a TeamForge server and its clients
package com.galroto.teamforge.api;

import com.galroto.teamforge.api.discussion.DiscussionClient;
import com.galroto.teamforge.api.document.DocumentClient;
import com.galroto.teamforge.api.filestorage.FileStorageClient;
import com.galroto.teamforge.api.frs.FrsClient;
import com.galroto.teamforge.api.integration.IntegrationDataClient;
import com.galroto.teamforge.api.internal.Channel;
import com.galroto.teamforge.api.main.TeamForgeClient;
import com.galroto.teamforge.api.planning.PlanningClient;
import com.galroto.teamforge.api.pluggable.IntegratedAppClient;
import com.galroto.teamforge.api.rbac.RbacClient;
import com.galroto.teamforge.api.scm.ScmClient;
import com.galroto.teamforge.api.tag.TagClient;
import com.galroto.teamforge.api.task.TaskClient;
import com.galroto.teamforge.api.team.TeamClient;
import com.galroto.teamforge.api.tracker.TrackerClient;

import java.net.Proxy;
import java.rmi.RemoteException;

import org.apache.axis.EngineConfiguration;

/**
 * Made with {@code Connection.builder(url).userNamePassword(user, password).build()}. It logs in
 * before its first call; the {@code supportsNN()} checks compare the server's API version with
 * release N.N.
 */
public class Connection {
	private static EngineConfiguration engineConfiguration;

	private final Channel channel;

	private final TeamForgeClient teamForgeClient;

	private final TrackerClient trackerClient;

	private final TaskClient taskClient;

	private final PlanningClient planningClient;

	private final FrsClient frsClient;

	private final TagClient tagClient;

	private final TeamClient teamClient;

	private final ScmClient scmClient;

	private final FileStorageClient fileStorageClient;

	private final IntegrationDataClient integrationDataClient;

	private final IntegratedAppClient integratedAppClient;

	private final RbacClient rbacClient;

	private int[] apiVersion;

	private Connection(Channel channel) {
		this.channel = channel;
		teamForgeClient = new TeamForgeClient(channel);
		trackerClient = new TrackerClient(channel);
		taskClient = new TaskClient(channel);
		planningClient = new PlanningClient(channel);
		frsClient = new FrsClient(channel);
		tagClient = new TagClient(channel);
		teamClient = new TeamClient(channel);
		scmClient = new ScmClient(channel);
		fileStorageClient = new FileStorageClient(channel);
		integrationDataClient = new IntegrationDataClient(channel);
		integratedAppClient = new IntegratedAppClient(channel);
		rbacClient = new RbacClient(channel);
	}

	public static Builder builder(String serverUrl) {
		return new Builder(serverUrl);
	}

	/**
	 * The real SDK sends its SOAP calls through this Axis configuration; the stand-in talks plain
	 * HTTP to the stand-in server and only keeps it.
	 */
	public static void setEngineConfiguration(EngineConfiguration configuration) {
		engineConfiguration = configuration;
	}

	public void setConnectionHelper(IConnectionHelper connectionHelper) {
		channel.setConnectionHelper(connectionHelper);
	}

	public void setLoginHandler(ILoginHandler loginHandler) {
		channel.setLoginHandler(loginHandler);
	}

	/**
	 * @return the id of the session on the server, logging in first if needed
	 */
	public String getSessionId() throws RemoteException {
		return channel.getSessionId();
	}

	public TeamForgeClient getTeamForgeClient() {
		return teamForgeClient;
	}

	public TrackerClient getTrackerClient() {
		return trackerClient;
	}

	public TaskClient getTaskClient() {
		return taskClient;
	}

	public PlanningClient getPlanningClient() {
		return planningClient;
	}

	public FrsClient getFrsClient() {
		return frsClient;
	}

	public TagClient getTagClient() {
		return tagClient;
	}

	public TeamClient getTeamClient() {
		return teamClient;
	}

	public ScmClient getScmClient() {
		return scmClient;
	}

	public FileStorageClient getFileStorageClient() {
		return fileStorageClient;
	}

	public IntegrationDataClient getIntegrationDataClient() {
		return integrationDataClient;
	}

	/**
	 * @param reserved ignored by the stand-in
	 */
	public IntegratedAppClient getIntegratedAppClient(boolean reserved) {
		return integratedAppClient;
	}

	public RbacClient getRbacClient() {
		return rbacClient;
	}

	/**
	 * @return the URL of the server, without a trailing slash
	 */
	public String getServerUrl() {
		return channel.getServerUrl();
	}

	/**
	 * @return the user name the connection logs in with (null when anonymous)
	 */
	public String getUserId() {
		return channel.getUserName();
	}

	public boolean supports53() {
		return supports(5, 3);
	}

	public boolean supports54() {
		return supports(5, 4);
	}

	public boolean supports5410() {
		return supports(5, 4, 1, 0);
	}

	public boolean supports60() {
		return supports(6, 0);
	}

	public boolean supports61() {
		return supports(6, 1);
	}

	public boolean supports62() {
		return supports(6, 2);
	}

	public boolean supports65() {
		return supports(6, 5);
	}

	public boolean supports692() {
		return supports(6, 9, 2);
	}

	public boolean supports693() {
		return supports(6, 9, 3);
	}

	public boolean supports694() {
		return supports(6, 9, 4);
	}

	public boolean supports63() {
		return supports(6, 3);
	}

	public boolean supports64() {
		return supports(6, 4);
	}

	public boolean supports67() {
		return supports(6, 7);
	}

	public boolean supports80() {
		return supports(8, 0);
	}

	public DocumentClient getDocumentClient() {
		return new DocumentClient(channel);
	}

	public DiscussionClient getDiscussionClient() {
		return new DiscussionClient(channel);
	}

	/**
	 * @return true if the server's API version is at least the release; false if it cannot be read
	 */
	private synchronized boolean supports(int... release) {
		if (apiVersion == null) {
			try {
				String[] parts = teamForgeClient.getApiVersion().split("\\."); //$NON-NLS-1$
				int[] version = new int[parts.length];
				for (int i = 0; i < parts.length; i++) {
					version[i] = Integer.parseInt(parts[i].trim());
				}
				apiVersion = version;
			}
			catch (RemoteException | RuntimeException e) {
				return false;
			}
		}
		for (int i = 0; i < release.length; i++) {
			int part = i < apiVersion.length ? apiVersion[i] : 0;
			if (part != release[i]) {
				return part > release[i];
			}
		}
		return true;
	}

	public static class Builder {
		private final String serverUrl;

		private String userName;

		private String password;

		private boolean anonymous;

		private String httpUser;

		private String httpPassword;

		private Proxy proxy;

		private Builder(String serverUrl) {
			this.serverUrl = serverUrl;
		}

		public Builder userNamePassword(String userName, String password) {
			this.userName = userName;
			this.password = password;
			this.anonymous = false;
			return this;
		}

		/**
		 * Logs in without a user (only public projects can be read).
		 */
		public Builder anonymous(String password) {
			this.userName = null;
			this.password = password;
			this.anonymous = true;
			return this;
		}

		/**
		 * The user and password of HTTP basic authentication, sent with each request when set.
		 */
		public Builder httpAuth(String httpUser, String httpPassword) {
			this.httpUser = httpUser;
			this.httpPassword = httpPassword;
			return this;
		}

		public Builder proxy(Proxy proxy) {
			this.proxy = proxy;
			return this;
		}

		public Connection build() {
			return new Connection(new Channel(serverUrl, userName, password, anonymous, httpUser, httpPassword, proxy));
		}
	}
}
