// Stand-in for the TeamForge SDK: the HTTP channel of a connection to the stand-in server
package com.galroto.teamforge.api.internal;

import com.galroto.teamforge.api.IConnectionHelper;
import com.galroto.teamforge.api.ILoginHandler;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.Base64;

import org.apache.axis.AxisFault;

/**
 * Sends the calls of a connection (see {@link Protocol}); logs in before the first call. A server
 * error becomes an {@link AxisFault} whose fault code is the error type and whose message is the
 * server's message; a failed request becomes a {@link RemoteException} that names its cause.
 */
public class Channel {
	private final String serverUrl;

	private final String userName;

	private final String password;

	private final boolean anonymous;

	private final String httpUser;

	private final String httpPassword;

	private final Proxy proxy;

	private IConnectionHelper connectionHelper;

	private ILoginHandler loginHandler;

	private String sessionId;

	public Channel(String serverUrl, String userName, String password, boolean anonymous, String httpUser,
			String httpPassword, Proxy proxy) {
		this.serverUrl = serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl; //$NON-NLS-1$
		this.userName = userName;
		this.password = password;
		this.anonymous = anonymous;
		this.httpUser = httpUser;
		this.httpPassword = httpPassword;
		this.proxy = proxy;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public String getUserName() {
		return anonymous ? null : userName;
	}

	public void setConnectionHelper(IConnectionHelper connectionHelper) {
		this.connectionHelper = connectionHelper;
	}

	public void setLoginHandler(ILoginHandler loginHandler) {
		this.loginHandler = loginHandler;
	}

	/**
	 * @return the id of the session, logging in first if needed
	 */
	public synchronized String getSessionId() throws RemoteException {
		if (sessionId == null) {
			if (loginHandler != null) {
				loginHandler.preLoginCheck();
			}
			try {
				JsonElement result = anonymous
						? post(Protocol.LOGIN_CLIENT, Protocol.LOGIN_ANONYMOUS, new Object[] { password }, null)
						: post(Protocol.LOGIN_CLIENT, Protocol.LOGIN, new Object[] { userName, password }, null);
				sessionId = result.getAsString();
			}
			catch (RemoteException e) {
				if (loginHandler != null) {
					loginHandler.handleException(e);
				}
				throw e;
			}
		}
		return sessionId;
	}

	/**
	 * Calls a method of a client on the server.
	 * 
	 * @return the answer as the given type, {@code null} for none
	 */
	public <T> T call(String client, String method, Type resultType, Object[] args) throws RemoteException {
		String session = getSessionId();
		JsonElement result;
		try {
			result = post(client, method, args, session);
		}
		catch (AxisFault e) {
			// as the SDK does, log in again once when the session ended (e.g. the server restarted)
			if (!"InvalidSessionFault".equals(e.getFaultCode().getLocalPart())) { //$NON-NLS-1$
				throw e;
			}
			synchronized (this) {
				if (session.equals(sessionId)) {
					sessionId = null;
				}
			}
			result = post(client, method, args, getSessionId());
		}
		try {
			return Protocol.GSON.fromJson(result, resultType);
		}
		catch (JsonParseException e) {
			throw new RemoteException("Unexpected answer to " + client + "." + method, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private JsonElement post(String client, String method, Object[] args, String session) throws RemoteException {
		JsonObject answer;
		String url = serverUrl + Protocol.PATH + client + "/" + method; //$NON-NLS-1$
		try {
			HttpURLConnection connection = (HttpURLConnection) (proxy == null ? new URL(url).openConnection()
					: new URL(url).openConnection(proxy));
			if (connectionHelper != null) {
				connectionHelper.configureConnection(connection);
			}
			connection.setRequestMethod("POST"); //$NON-NLS-1$
			connection.setDoOutput(true);
			connection.setConnectTimeout(30000);
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
			if (session != null) {
				connection.setRequestProperty(Protocol.SESSION_HEADER, session);
			}
			if (httpUser != null && httpUser.length() > 0) {
				String credentials = httpUser + ":" + (httpPassword == null ? "" : httpPassword); //$NON-NLS-1$ //$NON-NLS-2$
				connection.setRequestProperty("Authorization", "Basic " //$NON-NLS-1$ //$NON-NLS-2$
						+ Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			}
			try (OutputStream out = connection.getOutputStream()) {
				out.write(Protocol.GSON.toJson(args).getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in == null) {
				throw new IOException("HTTP " + status + " from " + url); //$NON-NLS-1$ //$NON-NLS-2$
			}
			try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				answer = Protocol.GSON.fromJson(reader, JsonObject.class);
			}
			catch (JsonParseException e) {
				throw new IOException("HTTP " + status + " from " + url + " is not an SDK answer", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		catch (IOException e) {
			throw new RemoteException("Cannot call " + url, e); //$NON-NLS-1$
		}
		if (answer != null && answer.has("error")) { //$NON-NLS-1$
			JsonObject error = answer.getAsJsonObject("error"); //$NON-NLS-1$
			throw new AxisFault(error.get("type").getAsString(), error.get("message").getAsString(), null, null); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return answer == null ? null : answer.get("result"); //$NON-NLS-1$
	}
}
