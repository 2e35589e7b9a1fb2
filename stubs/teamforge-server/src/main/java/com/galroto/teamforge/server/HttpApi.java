// Stand-in TeamForge server: the base of the plain HTTP APIs (REST, events, CloudForge) beside the SDK calls
package com.galroto.teamforge.server;

import static com.galroto.teamforge.server.Store.string;

import com.galroto.teamforge.api.internal.Protocol;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Answers one HTTP request with JSON. The user is the one of a bearer token (a session of the
 * store, see {@link RestApi}) or of HTTP basic authentication. A {@link Fault} becomes an error
 * answer: 401 for a missing or wrong user, 403 for permission denied, 404 for no such object,
 * 400 otherwise, with the body {@code {"error": message, "type": type}}.
 */
abstract class HttpApi implements HttpHandler {
	static final Fault UNAUTHORIZED = new Fault("invalid_token", "Log in with a valid user and password or token"); //$NON-NLS-1$ //$NON-NLS-2$

	final Store store;

	HttpApi(Store store) {
		this.store = store;
	}

	/**
	 * @param path the path of the request below the API's context
	 * @return the answer
	 */
	abstract JsonElement answer(String method, String path, Map<String, String> query, String body,
			HttpExchange exchange);

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JsonElement answer;
		try {
			String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (store) {
				answer = answer(exchange.getRequestMethod(), path, query(exchange.getRequestURI().getRawQuery()), body,
						exchange);
			}
		}
		catch (Fault e) {
			status = e == UNAUTHORIZED || e.type.equals("LoginFault") ? 401 //$NON-NLS-1$
					: e.type.equals("PermissionDeniedFault") ? 403 : e.type.equals("NoSuchObjectFault") ? 404 : 400; //$NON-NLS-1$ //$NON-NLS-2$
			answer = error(e.type, e.getMessage());
		}
		catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
			status = 400;
			answer = error("invalid_request", e.toString()); //$NON-NLS-1$
		}
		catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			answer = error("server_error", e.toString()); //$NON-NLS-1$
		}
		byte[] bytes = Protocol.GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * @return the user name of the request's bearer token or basic authentication
	 * @throws Fault {@link #UNAUTHORIZED} if there is none or it is wrong
	 */
	String user(HttpExchange exchange) {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization"); //$NON-NLS-1$
		if (authorization != null && authorization.startsWith("Bearer ")) { //$NON-NLS-1$
			String user = store.sessions.get(authorization.substring(7).trim());
			if (user != null && !user.isEmpty()) {
				return user;
			}
		}
		else if (authorization != null && authorization.startsWith("Basic ")) { //$NON-NLS-1$
			String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
					StandardCharsets.UTF_8).split(":", 2); //$NON-NLS-1$
			JsonObject user = store.user(credentials[0]);
			if (user != null && credentials.length == 2 && Objects.equals(string(user, "password"), credentials[1])) { //$NON-NLS-1$
				return credentials[0];
			}
		}
		throw UNAUTHORIZED;
	}

	/**
	 * @return the parameters of a query or form text
	 */
	static Map<String, String> query(String text) {
		Map<String, String> parameters = new HashMap<>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) { //$NON-NLS-1$
				String[] parts = pair.split("=", 2); //$NON-NLS-1$
				parameters.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
						parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : ""); //$NON-NLS-1$
			}
		}
		return parameters;
	}

	static JsonObject error(String type, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("error", message); //$NON-NLS-1$
		error.addProperty("type", type); //$NON-NLS-1$
		return error;
	}

	static Fault notFound(String method, String path) {
		return new Fault("NoSuchObjectFault", "No such API: " + method + " " + path); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
