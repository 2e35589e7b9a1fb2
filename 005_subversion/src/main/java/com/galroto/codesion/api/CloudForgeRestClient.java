package com.galroto.codesion.api;

import com.galroto.codesion.CodesionSite;
import com.galroto.codesion.CodesionSiteProvider;
import com.galroto.codesion.Messages;
import com.galroto.codesion.model.CloudForgeProject;
import com.galroto.codesion.model.CloudForgeService;
import com.galroto.desktop.IGalroToSite;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.osgi.util.NLS;

/**
 * The CloudForge API of an organization, reached with the account of a user:
 * <code>GET {site URL}/api/1/{organization}/projects.json</code> and
 * <code>.../services.json[?type=...]</code>, answered in JSON, the account
 * sent as HTTP basic authentication.
 */
public class CloudForgeRestClient {

	private static final String API_PATH = "api/1/"; //$NON-NLS-1$

	private final String url;

	private final Proxy proxy;

	private final String user;

	private final String password;

	private final String organization;

	private final Gson gson = new Gson();

	private CloudForgeRestClient(String url, Proxy proxy, String user, String password, String organization) {
		this.url = url.endsWith("/") ? url : url + "/"; //$NON-NLS-1$ //$NON-NLS-2$
		this.proxy = proxy;
		this.user = user;
		this.password = password;
		this.organization = organization;
	}

	/**
	 * The client of the organization's API at the CloudForge site URL.
	 * 
	 * @param proxy
	 *            the proxy to reach the site through, or <code>null</code>
	 */
	public static CloudForgeRestClient getCloudForgeClient(String url, Proxy proxy, String user, String password,
			String organization) {
		return new CloudForgeRestClient(url, proxy, user, password, organization);
	}

	/**
	 * The client of the organization's API at the URL of the CloudForge site
	 * added for the user and organization.
	 * 
	 * @throws Exception
	 *             if no such site was added
	 */
	public static CloudForgeRestClient getCloudForgeClient(Proxy proxy, String user, String password,
			String organization) throws Exception {
		for (IGalroToSite site : new CodesionSiteProvider().getSites()) {
			CodesionSite codesionSite = (CodesionSite) site;
			if (codesionSite.getUser().equals(user) && codesionSite.getOrganization().equals(organization)) {
				return getCloudForgeClient(codesionSite.getSiteUrl(), proxy, user, password, organization);
			}
		}
		throw new Exception(NLS.bind(Messages.CloudForgeRestClient_noSite, organization, user));
	}

	/**
	 * The projects of the organization.
	 */
	public CloudForgeProject[] getProjects() throws Exception {
		return get("projects.json", CloudForgeProject[].class); //$NON-NLS-1$
	}

	/**
	 * The services of the organization's projects.
	 * 
	 * @param type
	 *            the kind of services (e.g. <code>svn</code>), or
	 *            <code>null</code> for all
	 */
	public CloudForgeService[] getServices(String type) throws Exception {
		String path = "services.json"; //$NON-NLS-1$
		if (type != null) {
			path += "?type=" + URLEncoder.encode(type, StandardCharsets.UTF_8); //$NON-NLS-1$
		}
		return get(path, CloudForgeService[].class);
	}

	private <T> T get(String path, Class<T> resultType) throws Exception {
		URL requestUrl = new URL(url + API_PATH + URLEncoder.encode(organization, StandardCharsets.UTF_8) + "/" + path); //$NON-NLS-1$
		HttpURLConnection connection = (HttpURLConnection) (proxy == null ? requestUrl.openConnection()
				: requestUrl.openConnection(proxy));
		connection.setRequestProperty("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		String account = user + ":" + password; //$NON-NLS-1$
		connection.setRequestProperty("Authorization", //$NON-NLS-1$
				"Basic " + Base64.getEncoder().encodeToString(account.getBytes(StandardCharsets.UTF_8))); //$NON-NLS-1$
		try {
			int status = connection.getResponseCode();
			InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream()
					: connection.getErrorStream();
			String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8); //$NON-NLS-1$
			if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
				throw new Exception(getErrorMessage(status, body, requestUrl));
			}
			return gson.fromJson(body, resultType);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The <code>error</code> of the answer, else the status.
	 */
	private static String getErrorMessage(int status, String body, URL requestUrl) {
		try {
			JsonElement answer = JsonParser.parseString(body);
			if (answer.isJsonObject()) {
				JsonObject object = answer.getAsJsonObject();
				if (object.has("error") && object.get("error").isJsonPrimitive()) { //$NON-NLS-1$ //$NON-NLS-2$
					return object.get("error").getAsString(); //$NON-NLS-1$
				}
			}
		} catch (RuntimeException e) {
			// not JSON
		}
		return NLS.bind(Messages.CloudForgeRestClient_httpError, Integer.toString(status), requestUrl);
	}

}
