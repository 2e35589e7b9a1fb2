/*
 * Base for REST clients that send JSON GET and POST requests with a bearer token over one pooled
 * Commons HttpClient. Subclasses call get or post, and each builds the request, adds the token
 * from getToken and executes it. getToken fetches a token once from the auth endpoint with a
 * password-grant form post and caches it in the token field, which every request shares. On 401,
 * 403, or a failed status whose body contains "invalid_token", the cached token is cleared and the
 * request is repeated once with a fresh token. Any other status outside 2xx throws with the
 * response body as its message.
 */
package com.galroto.ee.rest;

import com.galroto.desktop.Activator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

public abstract class AbstractRestClient {
    
    private String user;
    private String password;
    private String authUrl;
    private String token;
    /**
     * Held in milliseconds, while the constructor takes seconds.
     */
    private int socketTimeout;
    
    protected HttpClient client;
    protected ObjectMapper objectMapper = new ObjectMapper();
    
    private static final String PATH_AUTH = "sf/auth/token";

    public AbstractRestClient(String hostUrl, String user, String password, int timeout) {
        
        this.user = user;
        this.password = password;
        // For example, a timeout of 10 gives 10000 ms, and 0 or a negative value falls back to
        // 30000 ms.
        this.socketTimeout = timeout > 0 ? timeout * 1000 : 30 * 1000;
        
        StringBuffer url = new StringBuffer(hostUrl);
        if (!hostUrl.endsWith("/"))
            url.append("/");
        
        this.authUrl = url.toString() + PATH_AUTH;

        // Every request from this client draws on this pool of at most 20 connections, with the
        // same connect and read timeouts.
        MultiThreadedHttpConnectionManager httpConnectionManager = new MultiThreadedHttpConnectionManager();
        httpConnectionManager.getParams().setMaxTotalConnections(20);
        httpConnectionManager.getParams().setSoTimeout(this.socketTimeout);
        httpConnectionManager.getParams().setConnectionTimeout(this.socketTimeout);
        client = new HttpClient(httpConnectionManager);
        client.getHttpConnectionManager().getParams().setSoTimeout(this.socketTimeout);
        client.getHttpConnectionManager().getParams().setConnectionTimeout(this.socketTimeout);
    }

    public String getPassword() {
        return this.password;
    }

    protected String get(String url, String queryParams) throws Exception {
        return get(url, queryParams, true);
    }
    
    /**
     * The retry flag allows one re-authentication. The recursive call passes false, so a second
     * rejection throws instead of looping.
     */
    private String get(String url, String queryParams, boolean retry) throws Exception {
        
        String response = null;
        GetMethod httpGet = new GetMethod(url);
        httpGet.getParams().setSoTimeout(socketTimeout);
        httpGet.addRequestHeader("Accept", "application/json, text/plain, */*");
        httpGet.addRequestHeader("Authorization", "Bearer " + getToken());
        
        try {
            int responseCode = client.executeMethod(httpGet);
            response = httpGet.getResponseBodyAsString();
            
            if (retry && (responseCode == 401 || responseCode == 403 || 
                          (!successful(responseCode) && response != null && response.contains("invalid_token")))) {
                // Clearing the cached token makes getToken fetch a new one when the recursive call
                // builds its Authorization header.
                token = null;
                return get(url, queryParams, false);
            }
            
            if (!successful(responseCode)) {
                throw new Exception(response);
            }
        } catch (UnsupportedEncodingException e) {
            Activator.handleError(e);
            return null;
        } finally {
            // Runs on every return and throw, giving the connection back to the pool so repeated
            // calls don't use up its 20 connections.
            httpGet.releaseConnection();
        }
        
        return response;
    }
    
    protected String post(String url, String queryParams, String requestBody) throws Exception {
        return post(url, queryParams, requestBody, true);
    }
    
    /**
     * Follows the same retry and error flow as get, but sends requestBody as JSON.
     */
    private String post(String url, String queryParams, String requestBody, boolean retry) throws Exception {
        
        String response = null;
        PostMethod httpPost = new PostMethod(url.toString());
        httpPost.getParams().setSoTimeout(socketTimeout);
        httpPost.addRequestHeader("Accept", "application/json, text/plain, */*");
        httpPost.addRequestHeader("Content-Type", "application/json");
        httpPost.addRequestHeader("Authorization", "Bearer " + getToken());
        
        try {
            // The entity encodes requestBody with the charset name "UTF8". If that name is not
            // supported, UnsupportedEncodingException is caught below, reported through Activator,
            // and null is returned.
            httpPost.setRequestEntity(new StringRequestEntity(requestBody, "application/json", "UTF8"));
            int responseCode = client.executeMethod(httpPost);
            response = httpPost.getResponseBodyAsString();
            
            if (retry && (responseCode == 401 || responseCode == 403 || 
                          (!successful(responseCode) && response != null && response.contains("invalid_token")))) {
                token = null;
                return post(url, queryParams, requestBody, false);
            }
            
            if (!successful(responseCode)) {
                throw new Exception(response);
            }
        } catch (UnsupportedEncodingException e) {
            Activator.handleError(e);
            return null;
        } finally {
            httpPost.releaseConnection();
        }
        
        return response;
    }
    
    /**
     * Returns the cached token, or requests one when it is null, as it is at first and after a
     * retry clears it.
     */
    private String getToken() throws Exception {
        
        if (token == null) {
            // Username and password are URL-encoded so that characters such as & or = inside them
            // can't split the form fields.
            StringBuilder requestBody = new StringBuilder("client_id=api-client")
                                                 .append("&grant_type=password")
                                                 .append("&scope=urn:ctf:services:ctf urn:ctf:services:gerrit")
                                                 .append("&username=").append(URLEncoder.encode(user, "UTF-8"))
                                                 .append("&password=").append(URLEncoder.encode(password, "UTF-8"));
        	PostMethod httpPost = new PostMethod(authUrl);
        	httpPost.setRequestEntity(new StringRequestEntity(requestBody.toString(), "application/x-www-form-urlencoded; charset=UTF-8", "UTF-8"));
            httpPost.addRequestHeader("Accept", "application/gson");
            
            int responseCode = client.executeMethod(httpPost);
            // The connection is released before throwing, and the message carries the status, for
            // example "sf/auth/token request failed with response 401."
            if (!successful(responseCode)) {
                httpPost.releaseConnection();
                throw new Exception(new StringBuilder(PATH_AUTH).append(" request failed with response ").append(responseCode).append(".").toString());
            }
            
            String responseBody = httpPost.getResponseBodyAsString();
            // Jackson maps the JSON body onto AccessToken. A null result or a missing or empty
            // access_token throws instead of caching a useless value.
            AccessToken accessToken = objectMapper.readValue(responseBody, AccessToken.class);
            
            if (accessToken != null &&
                accessToken.getAccess_token() != null &&
                accessToken.getAccess_token().length() != 0) {
                token = accessToken.getAccess_token();
            } else {
                throw new Exception(new StringBuilder(PATH_AUTH).append(" request returned unexpected response body.").toString());
            }
        }
        
        return token;
    }
    
    /**
     * Only 200 through 299 inclusive count as success, so 204 passes while 301 or 404 do not.
     */
    private boolean successful(int responseCode) {
    	
    	if ((responseCode >= 200) && (responseCode <= 299)) { 
    		return true;
    	}
    	return false;
    }
}
