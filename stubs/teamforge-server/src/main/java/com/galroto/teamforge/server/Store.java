// Stand-in TeamForge server: the in-memory store of all objects, keyed by TeamForge style ids
package com.galroto.teamforge.server;

import com.galroto.teamforge.api.internal.Protocol;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Every object is a JSON object with an {@code id} such as {@code artf1001}; the letters before the
 * number tell its kind. The data file has one array per kind (see {@link #SECTIONS}) and a
 * {@code server} object of settings; objects without an id get one.
 */
class Store {
	/** The sections of the data file and the id prefix of their objects. */
	static final String[][] SECTIONS = { { "users", "user" }, { "projects", "proj" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			{ "trackerUnits", "unit" }, { "trackers", "tracker" }, { "planningFolders", "plan" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			{ "teams", "team" }, { "tags", "tag" }, { "taskGroups", "taskgrp" }, { "tasks", "task" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			{ "packages", "pkg" }, { "releases", "rel" }, { "repositories", "reps" }, { "commits", "cmmt" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			{ "artifacts", "artf" }, { "comments", "cmnt" }, { "associations", "assc" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			{ "dependencies", "dpnd" }, { "taskDependencies", "tdep" }, { "namespaces", "ns" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			{ "integrationData", "intd" }, { "integratedApps", "plug" }, { "integratedAppLinks", "pilk" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			{ "savedSearches", "srch" }, { "eventSources", "evsrc" }, { "builds", "bld" }, { "reviews", "rvw" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			{ "documentFolders", "docf" }, { "documents", "doc" }, { "frsFiles", "frs" }, { "forums", "forum" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$

	/** Keys whose values are dates; the data file may give them as ISO-8601 text. */
	private static final String[] DATE_KEYS = { "createdDate", "lastModifiedDate", "closeDate", "startDate", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"endDate", "dateCreated", "lastEditedDate" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	final JsonObject settings;

	/** The URL the server answers on, e.g. {@code http://127.0.0.1:8080} (set when it starts). */
	String siteUrl;

	/** Uploaded file contents by file id. */
	final Map<String, ByteArrayOutputStream> files = new HashMap<>();

	/** Session ids and their user names ("" for an anonymous session). */
	final Map<String, String> sessions = new HashMap<>();

	/** Per user name, the ids of the objects the user opened, the last one first. */
	final Map<String, LinkedList<String>> recent = new HashMap<>();

	private final Map<String, JsonObject> objects = new LinkedHashMap<>();

	private final Map<String, Integer> counters = new HashMap<>();

	Store(JsonObject data) {
		settings = data.has("server") ? data.getAsJsonObject("server") : new JsonObject(); //$NON-NLS-1$ //$NON-NLS-2$
		for (String[] section : SECTIONS) {
			if (data.has(section[0])) {
				for (JsonElement element : data.getAsJsonArray(section[0])) {
					JsonObject object = element.getAsJsonObject();
					if (object.has("id")) { //$NON-NLS-1$
						String id = object.get("id").getAsString(); //$NON-NLS-1$
						objects.put(id, object);
						count(id);
					}
					fieldsAndValues(object).filter(o -> o.has("id")).forEach(o -> count(o.get("id").getAsString())); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		long now = System.currentTimeMillis();
		for (String[] section : SECTIONS) {
			if (data.has(section[0])) {
				for (JsonElement element : data.getAsJsonArray(section[0])) {
					JsonObject object = element.getAsJsonObject();
					if (!object.has("id")) { //$NON-NLS-1$
						add(section[1], object);
					}
					for (String key : DATE_KEYS) {
						if (object.has(key) && !object.get(key).isJsonNull()) {
							object.addProperty(key, Protocol.toDate(object.get(key)).getTime());
						}
					}
					if (section[1].equals("cmnt") || section[1].equals("assc")) { //$NON-NLS-1$ //$NON-NLS-2$
						setDefault(object, "dateCreated", now); //$NON-NLS-1$
					}
					if (section[1].equals("artf") || section[1].equals("task")) { //$NON-NLS-1$ //$NON-NLS-2$
						setDefault(object, "version", 1); //$NON-NLS-1$
						setDefault(object, "createdDate", now); //$NON-NLS-1$
						setDefault(object, "lastModifiedDate", object.get("createdDate").getAsLong()); //$NON-NLS-1$ //$NON-NLS-2$
					}
					if (section[1].equals("plan") && !object.has("folderType")) { //$NON-NLS-1$ //$NON-NLS-2$
						object.addProperty("folderType", "standard"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					for (JsonElement field : array(object, "fields")) { //$NON-NLS-1$
						giveId(field.getAsJsonObject(), "fld"); //$NON-NLS-1$
						for (JsonElement value : array(field.getAsJsonObject(), "fieldValues")) { //$NON-NLS-1$
							giveId(value.getAsJsonObject(), "fldv"); //$NON-NLS-1$
						}
					}
				}
			}
		}
	}

	/**
	 * Remembers that the user opened the object (at most 20 objects a user).
	 */
	void opened(String userName, String id) {
		if (userName != null) {
			LinkedList<String> ids = recent.computeIfAbsent(userName, u -> new LinkedList<>());
			ids.remove(id);
			ids.addFirst(id);
			if (ids.size() > 20) {
				ids.removeLast();
			}
		}
	}

	static String prefix(String id) {
		return id.replaceFirst("\\d+$", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}

	String newId(String prefix) {
		int number = counters.getOrDefault(prefix, 1000) + 1;
		counters.put(prefix, number);
		return prefix + number;
	}

	JsonObject add(String prefix, JsonObject object) {
		String id = newId(prefix);
		object.addProperty("id", id); //$NON-NLS-1$
		objects.put(id, object);
		return object;
	}

	void put(JsonObject object) {
		objects.put(object.get("id").getAsString(), object); //$NON-NLS-1$
	}

	void remove(String id) {
		objects.remove(id);
	}

	/**
	 * @return the object, or null if there is none (or the id is null)
	 */
	JsonObject find(String id) {
		return id == null ? null : objects.get(id);
	}

	/**
	 * @return the object, of the given kind if one is given
	 * @throws Fault NoSuchObjectFault if there is none
	 */
	JsonObject get(String id, String... prefixes) {
		JsonObject object = find(id);
		if (object == null || (prefixes.length > 0 && !Stream.of(prefixes).anyMatch(p -> p.equals(prefix(id))))) {
			throw Fault.noSuchObject(id);
		}
		return object;
	}

	Stream<JsonObject> all(String prefix) {
		return objects.values().stream().filter(o -> prefix(o.get("id").getAsString()).equals(prefix)); //$NON-NLS-1$
	}

	JsonObject user(String userName) {
		return all("user").filter(u -> userName != null && userName.equals(string(u, "username"))).findFirst() //$NON-NLS-1$ //$NON-NLS-2$
				.orElse(null);
	}

	static String string(JsonObject object, String key) {
		JsonElement value = object == null ? null : object.get(key);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	static boolean bool(JsonObject object, String key) {
		JsonElement value = object == null ? null : object.get(key);
		return value != null && !value.isJsonNull() && value.getAsBoolean();
	}

	static JsonArray array(JsonObject object, String key) {
		JsonElement value = object == null ? null : object.get(key);
		return value == null || value.isJsonNull() ? new JsonArray() : value.getAsJsonArray();
	}

	private void count(String id) {
		String number = id.substring(prefix(id).length());
		if (!number.isEmpty()) {
			counters.merge(prefix(id), Integer.parseInt(number), Math::max);
		}
	}

	private void giveId(JsonObject object, String prefix) {
		if (!object.has("id")) { //$NON-NLS-1$
			object.addProperty("id", newId(prefix)); //$NON-NLS-1$
		}
	}

	/**
	 * @return the fields of a tracker and the values of these fields
	 */
	private static Stream<JsonObject> fieldsAndValues(JsonObject tracker) {
		return array(tracker, "fields").asList().stream().map(JsonElement::getAsJsonObject) //$NON-NLS-1$
				.flatMap(f -> Stream.concat(Stream.of(f),
						array(f, "fieldValues").asList().stream().map(JsonElement::getAsJsonObject))); //$NON-NLS-1$
	}

	private static void setDefault(JsonObject object, String key, long value) {
		if (!object.has(key) || object.get(key).isJsonNull()) {
			object.addProperty(key, value);
		}
	}
}
