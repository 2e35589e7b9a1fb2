// Stand-in TeamForge server: the token request and the ctfrest calls of the product's REST client
package com.galroto.teamforge.server;

import static com.galroto.teamforge.server.Store.array;
import static com.galroto.teamforge.server.Store.string;

import com.galroto.teamforge.api.internal.Protocol;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * {@code POST /sf/auth/token} (form: {@code username}, {@code password}) gives
 * {@code {"access_token": …}}, a session of the store sent back as {@code Authorization: Bearer}.
 * Under {@code /ctfrest/}:
 * <ul>
 * <li>{@code GET foundation/v1/myself/recent/objects}, {@code …/recent/projects}: what the user
 * opened lately (through the SDK or here), the last first; {@code {"items": [{"id", "title"}]}}</li>
 * <li>{@code GET tracker/v1/projects/ID/searches}, {@code tracker/v1/trackers/ID/searches}
 * ({@code ?type=}): the saved searches of the project or tracker the user can see</li>
 * <li>{@code POST tracker/v1/searches}: saves a search ({@code name}, {@code searchType},
 * {@code folderId}, {@code searchFields})</li>
 * <li>{@code POST tracker/v1/artifacts/filter}: the artifacts of {@code containerIds} (all if
 * none) that match {@code filters} ({@code {"name": {"matches": [...]}}}), or those of a
 * {@code savedSearchId}; {@code GET tracker/v1/artifacts/ID}</li>
 * </ul>
 */
class RestApi extends HttpApi {
	static final String TOKEN_PATH = "/sf/auth/token"; //$NON-NLS-1$

	static final String PATH = "/ctfrest/"; //$NON-NLS-1$

	/** Filter names and the artifact keys they compare with (other names are flex fields). */
	private static final Map<String, String> FILTER_KEYS = Map.ofEntries(Map.entry("id", "id"), //$NON-NLS-1$ //$NON-NLS-2$
			Map.entry("assignedToUsername", "assignedTo"), Map.entry("submittedByUsername", "createdBy"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			Map.entry("priority", "priority"), Map.entry("category", "category"), Map.entry("customer", "customer"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			Map.entry("group", "group"), Map.entry("planningFolderId", "planningFolderId"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			Map.entry("teamId", "teamId"), Map.entry("status", "status"), Map.entry("statusClass", "statusClass"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			Map.entry("submittedDate", "createdDate"), Map.entry("lastModifiedDate", "lastModifiedDate")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/** The fields of a saved search and the filters they become. */
	private static final Map<String, String> SEARCH_FIELDS = Map.ofEntries(Map.entry("category", "category"), //$NON-NLS-1$ //$NON-NLS-2$
			Map.entry("group", "group"), Map.entry("priorities", "priority"), Map.entry("status", "status"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			Map.entry("statusTypes", "statusClass"), Map.entry("assignedTo", "assignedToUsername"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			Map.entry("submittedBy", "submittedByUsername"), Map.entry("planningFolderId", "planningFolderId"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			Map.entry("team", "teamId"), Map.entry("customer", "customer")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/** SimpleArtifact keys and the artifact keys they are read from, where they differ. */
	private static final Map<String, String> ARTIFACT_KEYS = Map.of("autoSumming", "autosumming", "folderPath", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"folderPathString", "projectPath", "projectPathString", "createdByFullname", "submittedByFullname"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	private final SdkCalls calls;

	RestApi(Store store, SdkCalls calls) {
		super(store);
		this.calls = calls;
	}

	@Override
	JsonElement answer(String method, String path, Map<String, String> query, String body, HttpExchange exchange) {
		if (exchange.getHttpContext().getPath().equals(TOKEN_PATH)) {
			return token(query(body));
		}
		SdkCalls.Call c = new SdkCalls.Call(user(exchange), new JsonArray());
		String[] parts = path.split("/"); //$NON-NLS-1$
		if (method.equals("GET") && path.equals("foundation/v1/myself/recent/objects")) { //$NON-NLS-1$ //$NON-NLS-2$
			return items(recent(c).map(o -> item(o, string(o, "title")))); //$NON-NLS-1$
		}
		if (method.equals("GET") && path.equals("foundation/v1/myself/recent/projects")) { //$NON-NLS-1$ //$NON-NLS-2$
			return items(recent(c).map(calls::projectOf).filter(Objects::nonNull).distinct()
					.map(p -> item(p, string(p, "title")))); //$NON-NLS-1$
		}
		if (method.equals("GET") && parts.length == 5 && path.startsWith("tracker/v1/") && parts[4].equals("searches") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				&& (parts[2].equals("projects") || parts[2].equals("trackers"))) { //$NON-NLS-1$ //$NON-NLS-2$
			calls.read(c, parts[3], parts[2].equals("projects") ? "proj" : "tracker"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return items(store.all("srch").filter(s -> parts[3].equals(string(s, "folderId")) && visible(c, s)) //$NON-NLS-1$ //$NON-NLS-2$
					.filter(s -> query.get("type") == null || query.get("type").equals(string(s, "searchType"))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					.map(this::savedSearch));
		}
		if (method.equals("POST") && path.equals("tracker/v1/searches")) { //$NON-NLS-1$ //$NON-NLS-2$
			JsonObject search = Protocol.GSON.fromJson(body, JsonObject.class);
			calls.read(c, string(search, "folderId"), "proj", "tracker"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (string(search, "name") == null || string(search, "name").trim().isEmpty()) { //$NON-NLS-1$ //$NON-NLS-2$
				throw Fault.illegalArgument("A saved search needs a name"); //$NON-NLS-1$
			}
			search.addProperty("createdBy", c.user); //$NON-NLS-1$
			return savedSearch(store.add("srch", search)); //$NON-NLS-1$
		}
		if (method.equals("POST") && path.equals("tracker/v1/artifacts/filter")) { //$NON-NLS-1$ //$NON-NLS-2$
			return items(filter(c, Protocol.GSON.fromJson(body, JsonObject.class)).map(this::simpleArtifact));
		}
		if (method.equals("GET") && parts.length == 4 && path.startsWith("tracker/v1/artifacts/")) { //$NON-NLS-1$ //$NON-NLS-2$
			return simpleArtifact(calls.artifactView(calls.opened(c, calls.read(c, parts[3], "artf")))); //$NON-NLS-1$
		}
		throw notFound(method, path);
	}

	/**
	 * @return a new access token (a session) for the form's user name and password
	 */
	private JsonObject token(Map<String, String> form) {
		JsonObject user = store.user(form.get("username")); //$NON-NLS-1$
		if (user == null || !Objects.equals(string(user, "password"), form.get("password"))) { //$NON-NLS-1$ //$NON-NLS-2$
			throw new Fault("LoginFault", "Invalid user name or password for " + form.get("username")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		String token = UUID.randomUUID().toString();
		store.sessions.put(token, form.get("username")); //$NON-NLS-1$
		JsonObject answer = new JsonObject();
		answer.addProperty("access_token", token); //$NON-NLS-1$
		answer.addProperty("token_type", "Bearer"); //$NON-NLS-1$ //$NON-NLS-2$
		return answer;
	}

	/**
	 * @return the objects the user opened lately that still exist and can be read, the last first
	 */
	private Stream<JsonObject> recent(SdkCalls.Call c) {
		return store.recent.getOrDefault(c.user, new LinkedList<>()).stream().map(store::find)
				.filter(Objects::nonNull).filter(o -> calls.canRead(c.user, calls.projectOf(o)));
	}

	private static JsonObject item(JsonObject object, String title) {
		JsonObject item = new JsonObject();
		item.addProperty("id", string(object, "id")); //$NON-NLS-1$ //$NON-NLS-2$
		item.addProperty("title", title); //$NON-NLS-1$
		return item;
	}

	private static JsonObject items(Stream<JsonObject> items) {
		JsonObject answer = new JsonObject();
		answer.add("items", items.collect(SdkCalls.toArray())); //$NON-NLS-1$
		return answer;
	}

	private boolean visible(SdkCalls.Call c, JsonObject search) {
		return "public_search".equals(string(search, "searchType")) || Objects.equals(c.user, string(search, "createdBy")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private JsonObject savedSearch(JsonObject search) {
		JsonObject answer = new JsonObject();
		for (String key : new String[] { "id", "name", "folderId", "searchType" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			answer.addProperty(key, string(search, key));
		}
		answer.addProperty("folderTitle", calls.title(string(search, "folderId"))); //$NON-NLS-1$ //$NON-NLS-2$
		answer.addProperty("createdByUserName", string(search, "createdBy")); //$NON-NLS-1$ //$NON-NLS-2$
		return answer;
	}

	// ---- artifact search

	/**
	 * @return the readable artifacts (as views) the request asks for
	 */
	private Stream<JsonObject> filter(SdkCalls.Call c, JsonObject request) {
		JsonObject filters = request.has("filters") ? request.getAsJsonObject("filters") : new JsonObject(); //$NON-NLS-1$ //$NON-NLS-2$
		List<String> containerIds = new ArrayList<>();
		array(request, "containerIds").forEach(id -> containerIds.add(id.getAsString())); //$NON-NLS-1$
		if (string(request, "savedSearchId") != null) { //$NON-NLS-1$
			JsonObject search = store.get(string(request, "savedSearchId"), "srch"); //$NON-NLS-1$ //$NON-NLS-2$
			if (!visible(c, search)) {
				throw Fault.permissionDenied(string(search, "id")); //$NON-NLS-1$
			}
			containerIds.add(string(search, "folderId")); //$NON-NLS-1$
			filters = searchFilters(search.getAsJsonObject("searchFields")); //$NON-NLS-1$
		}
		Predicate<JsonObject> matches = a -> true;
		for (String name : filters.keySet()) {
			List<String> values = new ArrayList<>();
			array(filters.getAsJsonObject(name), "matches").forEach(v -> values.add(v.getAsString())); //$NON-NLS-1$
			matches = matches.and(a -> matches(a, name, values));
		}
		Set<JsonObject> found = new LinkedHashSet<>();
		if (containerIds.isEmpty()) {
			calls.artifacts(c, null).forEach(found::add);
		}
		for (String containerId : containerIds) {
			calls.artifacts(c, containerId).forEach(found::add);
		}
		return found.stream().filter(matches);
	}

	/**
	 * @return the filters of a saved search's fields
	 */
	private static JsonObject searchFilters(JsonObject searchFields) {
		JsonObject filters = new JsonObject();
		if (searchFields != null) {
			for (Map.Entry<String, JsonElement> field : searchFields.entrySet()) {
				if (SEARCH_FIELDS.containsKey(field.getKey()) && field.getValue().isJsonArray()) {
					JsonObject filter = new JsonObject();
					filter.add("matches", field.getValue()); //$NON-NLS-1$
					filters.add(SEARCH_FIELDS.get(field.getKey()), filter);
				}
			}
		}
		return filters;
	}

	/**
	 * A date filter's value is {@code from-to} (milliseconds, either may be missing); other
	 * filters match one of their values; {@code nobody}, {@code None} and the empty text match a
	 * missing value.
	 */
	private boolean matches(JsonObject artifact, String name, List<String> values) {
		List<String> actual = new ArrayList<>();
		boolean date = name.equals("submittedDate") || name.equals("lastModifiedDate"); //$NON-NLS-1$ //$NON-NLS-2$
		if (FILTER_KEYS.containsKey(name)) {
			actual.add(string(artifact, FILTER_KEYS.get(name)));
		}
		else {
			JsonObject flex = artifact.has("flexFields") ? artifact.getAsJsonObject("flexFields") : new JsonObject(); //$NON-NLS-1$ //$NON-NLS-2$
			JsonArray names = array(flex, "names"); //$NON-NLS-1$
			for (int i = 0; i < names.size(); i++) {
				if (names.get(i).getAsString().equals(name)) {
					JsonElement value = array(flex, "values").get(i); //$NON-NLS-1$
					actual.add(value.isJsonNull() ? null : value.getAsString());
					date |= "Date".equalsIgnoreCase(array(flex, "types").get(i).getAsString()); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		for (String value : values) {
			for (String a : actual.isEmpty() ? List.of("") : actual) { //$NON-NLS-1$
				if (date && value.contains("-") && inRange(a, value)) { //$NON-NLS-1$
					return true;
				}
				if (value.equals(a) || (a == null || a.isEmpty()) && Set.of("nobody", "None", "").contains(value)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					return true;
				}
			}
		}
		return false;
	}

	private static boolean inRange(String date, String range) {
		if (date == null || date.isEmpty()) {
			return false;
		}
		long time = Protocol.toDate(new JsonPrimitive(date)).getTime();
		String[] bounds = range.split("-", 2); //$NON-NLS-1$
		return (bounds[0].isEmpty() || time >= Long.parseLong(bounds[0]))
				&& (bounds[1].isEmpty() || time <= Long.parseLong(bounds[1]));
	}

	/**
	 * @return the artifact view in the shape of the REST API's artifacts
	 */
	private JsonObject simpleArtifact(JsonObject view) {
		JsonObject artifact = new JsonObject();
		for (String key : new String[] { "id", "title", "description", "projectId", "path", "folderId", "category", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
				"group", "status", "statusClass", "customer", "priority", "estimatedEffort", "actualEffort", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
				"remainingEffort", "autoSumming", "points", "autoSummingPoints", "closeDate", "assignedTo", "teamId", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
				"planningFolderId", "createdBy", "lastModifiedDate", "createdDate", "version", "folderTitle", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				"folderPath", "projectTitle", "projectPath", "createdByFullname", "assignedToFullname" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			JsonElement value = view.get(ARTIFACT_KEYS.getOrDefault(key, key));
			if (value != null && !value.isJsonNull()) {
				artifact.add(key, value);
			}
		}
		String planningFolderId = string(view, "planningFolderId"); //$NON-NLS-1$
		if (planningFolderId != null) {
			artifact.addProperty("planningFolderTitle", calls.title(planningFolderId)); //$NON-NLS-1$
		}
		return artifact;
	}
}
