// Stand-in TeamForge server: a plain Java program that answers the TeamForge SDK stand-in on 127.0.0.1
package com.galroto.teamforge.server;

import com.galroto.teamforge.api.internal.Protocol;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Keeps the objects of a JSON data file in memory (changes are not written back) and answers the
 * calls of the SDK stand-in: {@code POST /sdk/<client>/<method>} (see {@link Protocol}); also the
 * REST calls ({@link RestApi}), the events API ({@link EventsApi}) and the CloudForge API
 * ({@link CloudForgeApi}).
 * <p>
 * Start: {@code java -jar teamforge-server.jar PORT DATAFILE} (port 0 takes a free port), or in a
 * test: {@code int port = new TeamForgeServer(dataFile).start(0);} ... {@code stop()}.
 */
public class TeamForgeServer {
	private final Store store;

	private final SdkCalls calls;

	private final JsonObject cloudForge;

	private HttpServer server;

	public TeamForgeServer(Path dataFile) throws IOException {
		JsonObject data;
		try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
			data = Protocol.GSON.fromJson(reader, JsonObject.class);
		}
		catch (JsonParseException e) {
			throw new IOException("Not a JSON data file: " + dataFile, e); //$NON-NLS-1$
		}
		store = new Store(data);
		calls = new SdkCalls(store);
		cloudForge = data.has("cloudforge") ? data.getAsJsonObject("cloudforge") : new JsonObject(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Starts listening on 127.0.0.1.
	 * 
	 * @param port the port, 0 for a free one
	 * @return the port listened on
	 */
	public synchronized int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(Protocol.PATH, this::handleSdkCall);
		RestApi rest = new RestApi(store, calls);
		server.createContext(RestApi.TOKEN_PATH, rest);
		server.createContext(RestApi.PATH, rest);
		server.createContext(EventsApi.PATH, new EventsApi(store, calls));
		server.createContext(CloudForgeApi.PATH, new CloudForgeApi(store, cloudForge));
		server.start();
		store.siteUrl = "http://127.0.0.1:" + server.getAddress().getPort(); //$NON-NLS-1$
		return server.getAddress().getPort();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("Usage: java -jar teamforge-server.jar PORT DATAFILE"); //$NON-NLS-1$
			System.exit(2);
		}
		TeamForgeServer server = new TeamForgeServer(Paths.get(args[1]));
		int port = server.start(Integer.parseInt(args[0]));
		System.out.println("TeamForge stand-in server listening on http://127.0.0.1:" + port); //$NON-NLS-1$
	}

	private void handleSdkCall(HttpExchange exchange) throws IOException {
		JsonObject answer = new JsonObject();
		int status = 200;
		try {
			String[] path = exchange.getRequestURI().getPath().substring(Protocol.PATH.length()).split("/"); //$NON-NLS-1$
			if (!"POST".equals(exchange.getRequestMethod()) || path.length != 2) { //$NON-NLS-1$
				throw Fault.illegalArgument("Not an SDK call: " + exchange.getRequestMethod() + " " //$NON-NLS-1$ //$NON-NLS-2$
						+ exchange.getRequestURI());
			}
			JsonArray args;
			try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
				args = Protocol.GSON.fromJson(reader, JsonArray.class);
			}
			catch (JsonParseException e) {
				throw Fault.illegalArgument("The arguments are not a JSON array"); //$NON-NLS-1$
			}
			JsonElement result;
			synchronized (store) {
				if (Protocol.LOGIN_CLIENT.equals(path[0])) {
					result = Protocol.GSON.toJsonTree(calls.login(path[1], args == null ? new JsonArray() : args));
				}
				else {
					String user = store.sessions.get(exchange.getRequestHeaders().getFirst(Protocol.SESSION_HEADER));
					if (user == null) {
						throw new Fault("InvalidSessionFault", "Not logged in, or the session has ended"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					SdkCalls.Handler handler = calls.handler(path[0], path[1]);
					if (handler == null) {
						throw Fault.illegalArgument("Unknown SDK call " + path[0] + "/" + path[1]); //$NON-NLS-1$ //$NON-NLS-2$
					}
					result = Protocol.GSON.toJsonTree(handler.handle(new SdkCalls.Call(user.isEmpty() ? null : user,
							args == null ? new JsonArray() : args)));
				}
			}
			answer.add("result", result); //$NON-NLS-1$
		}
		catch (Fault e) {
			status = 500;
			answer.add("error", error(e.type, e.getMessage())); //$NON-NLS-1$
		}
		catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			answer.add("error", error("ServerFault", e.toString())); //$NON-NLS-1$ //$NON-NLS-2$
		}
		byte[] body = Protocol.GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static JsonObject error(String type, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("type", type); //$NON-NLS-1$
		error.addProperty("message", message); //$NON-NLS-1$
		return error;
	}
}
