// Stand-in TeamForge server: the events API of the events (orchestrate) integrated app, for the events reports
package com.galroto.teamforge.server;

import static com.galroto.teamforge.server.Store.array;
import static com.galroto.teamforge.server.Store.bool;
import static com.galroto.teamforge.server.Store.string;

import com.galroto.teamforge.api.internal.Protocol;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * {@code POST /orc/api/v1/activities} with a query as body answers the activities of the
 * projects the user can read: commits (from the repositories' commits), work items (from the
 * artifacts), builds and reviews (from the data file's {@code builds} and {@code reviews}). The
 * query is a JSON array of commands {@code [name, args...]}, applied in order (see README); the
 * answer is {@code {"items": [...], "grouped_items": {...}, "source_display_data": {...}}}.
 */
class EventsApi extends HttpApi {
	static final String PATH = "/orc/"; //$NON-NLS-1$

	/** The types of activity a query restricts to, and the {@code _type} of their summaries. */
	private static final Map<String, String> TYPES = Map.of("builds", "BuildSummary", "commits", "CommitSummary", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"work_items", "WorkItemSummary", "reviews", "ReviewRequestSummary"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private static final DateTimeFormatter KEY_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$

	private final SdkCalls calls;

	EventsApi(Store store, SdkCalls calls) {
		super(store);
		this.calls = calls;
	}

	@Override
	JsonElement answer(String method, String path, Map<String, String> query, String body, HttpExchange exchange) {
		String user = user(exchange);
		if (!method.equals("POST") || !path.equals("api/v1/activities")) { //$NON-NLS-1$ //$NON-NLS-2$
			throw notFound(method, path);
		}
		Map<String, JsonObject> all = activities(user);
		List<JsonObject> items = new ArrayList<>(all.values());
		String timeSeries = null;
		String groupField = null;
		for (JsonElement element : Protocol.GSON.fromJson(body, JsonArray.class)) {
			JsonArray command = element.getAsJsonArray();
			String name = command.get(0).getAsString();
			JsonElement arg = command.size() > 1 ? command.get(1) : null;
			switch (name) {
			case "in_project": //$NON-NLS-1$
				items.removeIf(a -> !strings(arg).contains(string(a, "project_id"))); //$NON-NLS-1$
				break;
			case "restrict_to": //$NON-NLS-1$
				items.removeIf(a -> !string(a, "_type").equals(TYPES.get(arg.getAsString()))); //$NON-NLS-1$
				break;
			case "field_contains": //$NON-NLS-1$
				Set<String> values = strings(command.get(2));
				items.removeIf(a -> !values.contains(string(a, arg.getAsString())));
				break;
			case "associated_to": //$NON-NLS-1$
				Set<String> ids = strings(arg);
				items.removeIf(a -> associated(a, all).stream()
						.noneMatch(b -> ids.contains(string(b, "id")) || ids.contains(string(b, "remote_id")))); //$NON-NLS-1$ //$NON-NLS-2$
				break;
			case "associations": //$NON-NLS-1$
				Set<JsonObject> associated = new HashSet<>();
				items.forEach(a -> associated.addAll(associated(a, all)));
				associated.removeAll(items);
				items = new ArrayList<>(associated);
				break;
			case "has_any": //$NON-NLS-1$
			case "has_none": //$NON-NLS-1$
				boolean any = name.equals("has_any"); //$NON-NLS-1$
				items.removeIf(a -> any != associated(a, all).stream()
						.anyMatch(b -> string(b, "_type").equals(TYPES.get(arg.getAsString())))); //$NON-NLS-1$
				break;
			case "after": //$NON-NLS-1$
			case "before": //$NON-NLS-1$
				long time = arg.getAsLong();
				boolean after = name.equals("after"); //$NON-NLS-1$
				items.removeIf(a -> after ? created(a) < time : created(a) > time);
				break;
			case "after_time_ago": //$NON-NLS-1$
			case "before_time_ago": //$NON-NLS-1$
				long ago = LocalDateTime.now(ZoneOffset.UTC).minus(arg.getAsLong(), unit(command.get(2).getAsString()))
						.toInstant(ZoneOffset.UTC).toEpochMilli();
				boolean afterAgo = name.equals("after_time_ago"); //$NON-NLS-1$
				items.removeIf(a -> afterAgo ? created(a) < ago : created(a) > ago);
				break;
			case "sort_by": //$NON-NLS-1$
				Comparator<JsonObject> order = Comparator.comparing(a -> String.valueOf(string(a, arg.getAsString())));
				if (arg.getAsString().equals("created_at")) { //$NON-NLS-1$
					order = Comparator.comparingLong(EventsApi::created);
				}
				items.sort(command.size() > 2 && !command.get(2).getAsBoolean() ? order.reversed() : order);
				break;
			case "return_time_series": //$NON-NLS-1$
				timeSeries = arg.getAsString();
				break;
			case "return_group_by_field": //$NON-NLS-1$
				groupField = arg.getAsString();
				break;
			default:
				throw Fault.illegalArgument("Unknown query command " + name); //$NON-NLS-1$
			}
		}
		JsonObject answer = new JsonObject();
		answer.add("items", toArray(items)); //$NON-NLS-1$
		if (timeSeries != null) {
			answer.add("grouped_items", timeSeries(items, timeSeries)); //$NON-NLS-1$
		}
		else if (groupField != null) {
			String field = groupField;
			Map<String, List<JsonObject>> groups = items.stream()
					.collect(Collectors.groupingBy(a -> String.valueOf(string(a, field)), LinkedHashMap::new, Collectors.toList()));
			JsonObject grouped = new JsonObject();
			groups.forEach((key, group) -> grouped.add(key, toArray(group)));
			answer.add("grouped_items", grouped); //$NON-NLS-1$
		}
		answer.add("source_display_data", sources(items)); //$NON-NLS-1$
		return answer;
	}

	/**
	 * @return the activities of the readable projects by id, each with the ids of the activities
	 *         associated to it
	 */
	private Map<String, JsonObject> activities(String user) {
		Map<String, JsonObject> activities = new LinkedHashMap<>();
		store.all("cmmt").forEach(commit -> { //$NON-NLS-1$
			JsonObject activity = activity("CommitSummary", commit, string(commit, "folderId")); //$NON-NLS-1$ //$NON-NLS-2$
			activity.addProperty("remote_id", commit.has("revision") ? string(commit, "revision") : string(commit, "id")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			activity.addProperty("settled", !commit.has("settled") || bool(commit, "settled")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			JsonArray changes = new JsonArray();
			for (JsonElement file : array(commit, "files")) { //$NON-NLS-1$
				if (file.getAsJsonObject().has("path")) { //$NON-NLS-1$
					JsonObject change = new JsonObject();
					change.add("path", file.getAsJsonObject().get("path")); //$NON-NLS-1$ //$NON-NLS-2$
					change.addProperty("type", string(file.getAsJsonObject(), "type")); //$NON-NLS-1$ //$NON-NLS-2$
					changes.add(change);
				}
			}
			activity.add("path_changes", changes); //$NON-NLS-1$
			activities.put(string(commit, "id"), activity); //$NON-NLS-1$
		});
		store.all("artf").forEach(artifact -> { //$NON-NLS-1$
			JsonObject activity = activity("WorkItemSummary", artifact, string(artifact, "folderId")); //$NON-NLS-1$ //$NON-NLS-2$
			activity.addProperty("remote_id", string(artifact, "id")); //$NON-NLS-1$ //$NON-NLS-2$
			activity.addProperty("status", string(artifact, "status")); //$NON-NLS-1$ //$NON-NLS-2$
			activities.put(string(artifact, "id"), activity); //$NON-NLS-1$
		});
		store.all("bld").forEach(build -> { //$NON-NLS-1$
			JsonObject activity = activity("BuildSummary", build, string(build, "sourceId")); //$NON-NLS-1$ //$NON-NLS-2$
			for (String[] keys : new String[][] { { "remote_id", "remoteId" }, { "opaque_id", "opaqueId" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					{ "status_type", "statusType" } }) { //$NON-NLS-1$ //$NON-NLS-2$
				activity.addProperty(keys[0], string(build, keys[1]));
			}
			activity.addProperty("duration", build.has("duration") ? build.get("duration").getAsInt() : 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			JsonObject tests = build.has("testResults") ? build.getAsJsonObject("testResults") : new JsonObject(); //$NON-NLS-1$ //$NON-NLS-2$
			JsonObject results = new JsonObject();
			for (String[] keys : new String[][] { { "passed_count", "passed" }, { "failed_count", "failed" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					{ "ignored_count", "ignored" } }) { //$NON-NLS-1$ //$NON-NLS-2$
				results.addProperty(keys[0], tests.has(keys[1]) ? tests.get(keys[1]).getAsInt() : 0);
			}
			activity.add("test_results", results); //$NON-NLS-1$
			activities.put(string(build, "id"), activity); //$NON-NLS-1$
		});
		store.all("rvw").forEach(review -> { //$NON-NLS-1$
			JsonObject activity = activity("ReviewRequestSummary", review, string(review, "sourceId")); //$NON-NLS-1$ //$NON-NLS-2$
			activity.addProperty("remote_id", string(review, "remoteId")); //$NON-NLS-1$ //$NON-NLS-2$
			activity.addProperty("status", string(review, "status")); //$NON-NLS-1$ //$NON-NLS-2$
			activities.put(string(review, "id"), activity); //$NON-NLS-1$
		});
		// associations: those of the store, and the commits of builds and reviews; both ways
		Map<String, Set<String>> links = new HashMap<>();
		store.all("assc").forEach(a -> link(links, string(a, "originId"), string(a, "targetId"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		store.all("bld").forEach(b -> array(b, "commitIds").forEach(id -> link(links, string(b, "id"), id.getAsString()))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		store.all("rvw").forEach(r -> array(r, "commitIds").forEach(id -> link(links, string(r, "id"), id.getAsString()))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		activities.values().removeIf(a -> !calls.canRead(user, store.find(string(a, "project_id")))); //$NON-NLS-1$
		activities.forEach((id, activity) -> {
			JsonArray associated = new JsonArray();
			links.getOrDefault(id, Set.of()).stream().filter(activities::containsKey).sorted().forEach(associated::add);
			activity.add("association_ids", associated); //$NON-NLS-1$
		});
		return activities;
	}

	/**
	 * @param sourceId the repository, tracker or event source the activity comes from
	 * @return the common part of an activity made from an object of the store
	 */
	private JsonObject activity(String type, JsonObject object, String sourceId) {
		JsonObject activity = new JsonObject();
		activity.addProperty("_type", type); //$NON-NLS-1$
		activity.addProperty("id", string(object, "id")); //$NON-NLS-1$ //$NON-NLS-2$
		activity.addProperty("source_id", sourceId); //$NON-NLS-1$
		activity.addProperty("project_id", string(calls.projectOf(object), "id")); //$NON-NLS-1$ //$NON-NLS-2$
		activity.addProperty("title", string(object, "title")); //$NON-NLS-1$ //$NON-NLS-2$
		JsonElement created = object.has("createdDate") ? object.get("createdDate") : object.get("dateCreated"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		activity.addProperty("created_at", created == null || created.isJsonNull() ? null //$NON-NLS-1$
				: Protocol.toDate(created).toInstant().truncatedTo(ChronoUnit.SECONDS).toString());
		activity.addProperty("created_by", string(object, "createdBy")); //$NON-NLS-1$ //$NON-NLS-2$
		return activity;
	}

	private static void link(Map<String, Set<String>> links, String a, String b) {
		links.computeIfAbsent(a, k -> new HashSet<>()).add(b);
		links.computeIfAbsent(b, k -> new HashSet<>()).add(a);
	}

	private static List<JsonObject> associated(JsonObject activity, Map<String, JsonObject> all) {
		List<JsonObject> associated = new ArrayList<>();
		array(activity, "association_ids").forEach(id -> associated.add(all.get(id.getAsString()))); //$NON-NLS-1$
		return associated;
	}

	private static long created(JsonObject activity) {
		String created = string(activity, "created_at"); //$NON-NLS-1$
		return created == null ? 0 : Instant.parse(created).toEpochMilli();
	}

	private static ChronoUnit unit(String name) {
		return ChronoUnit.valueOf(name.toUpperCase(java.util.Locale.ENGLISH));
	}

	/**
	 * @param spec {@code 1.days}, {@code 1.weeks}, ...
	 * @return the items by the start of their period, every period from the first to the last item
	 */
	private static JsonObject timeSeries(List<JsonObject> items, String spec) {
		ChronoUnit unit = unit(spec.substring(spec.indexOf('.') + 1));
		TreeMap<LocalDateTime, JsonArray> periods = new TreeMap<>();
		for (JsonObject item : items) {
			if (string(item, "created_at") != null) { //$NON-NLS-1$
				LocalDateTime start = periodStart(LocalDateTime.ofInstant(Instant.parse(string(item, "created_at")), //$NON-NLS-1$
						ZoneOffset.UTC), unit);
				periods.computeIfAbsent(start, k -> new JsonArray()).add(item);
			}
		}
		JsonObject grouped = new JsonObject();
		if (!periods.isEmpty()) {
			for (LocalDateTime start = periods.firstKey(); !start.isAfter(periods.lastKey()); start = start.plus(1, unit)) {
				grouped.add(KEY_FORMAT.format(start), periods.getOrDefault(start, new JsonArray()));
			}
		}
		return grouped;
	}

	private static LocalDateTime periodStart(LocalDateTime time, ChronoUnit unit) {
		switch (unit) {
		case HOURS:
			return time.truncatedTo(ChronoUnit.HOURS);
		case WEEKS:
			return time.truncatedTo(ChronoUnit.DAYS).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
		case MONTHS:
			return time.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1);
		case YEARS:
			return time.truncatedTo(ChronoUnit.DAYS).withDayOfYear(1);
		default:
			return time.truncatedTo(ChronoUnit.DAYS);
		}
	}

	/**
	 * @return the sources of the items: event sources of the data file, repositories, trackers
	 */
	private JsonObject sources(List<JsonObject> items) {
		JsonObject sources = new JsonObject();
		for (JsonObject item : items) {
			String id = string(item, "source_id"); //$NON-NLS-1$
			JsonObject source = store.find(id);
			if (id != null && source != null && !sources.has(id)) {
				JsonObject display = new JsonObject();
				display.addProperty("id", id); //$NON-NLS-1$
				String prefix = Store.prefix(id);
				display.addProperty("type", prefix.equals("reps") ? string(source, "scmAdapterName") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						: prefix.equals("tracker") ? "Tracker" : string(source, "type")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				display.addProperty("name", source.has("name") ? string(source, "name") : string(source, "title")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				sources.add(id, display);
			}
		}
		return sources;
	}

	private static Set<String> strings(JsonElement array) {
		Set<String> strings = new HashSet<>();
		if (array != null && array.isJsonArray()) {
			array.getAsJsonArray().forEach(e -> strings.add(e.isJsonNull() ? null : e.getAsString()));
		}
		return strings;
	}

	private static JsonArray toArray(List<JsonObject> items) {
		JsonArray array = new JsonArray();
		items.forEach(array::add);
		return array;
	}
}
