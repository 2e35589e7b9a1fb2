/*
 * Sends a JSON query by HTTP POST with a Basic authorization header and turns the JSON answer into
 * an Activities value holding the plain items, the items grouped by key and the display data of
 * each event source. post does the transport and turns error answers into IOExceptions,
 * toActivities picks the summary class of each item from its _type field, and one static Gson
 * instance maps the fields. A client keeps only the trimmed base URL and the header built in the
 * constructor, so each query is a new request.
 */
package com.galroto.events.api;

import com.galroto.events.api.model.Activities;
import com.galroto.events.api.model.ActivitySummary;
import com.galroto.events.api.model.BuildSummary;
import com.galroto.events.api.model.CommitSummary;
import com.galroto.events.api.model.SourceDisplayData;
import com.galroto.events.api.model.WorkItemSummary;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A client of the events API of an events integrated app: runs the queries
 * that {@link ReportingQueryBuilder} builds (<code>POST {base url}/api/v1/activities</code>,
 * as the TeamForge user of the site).
 */
public class EventsClient {

	/**
	 * JSON names in snake case map to camelCase fields, e.g. source_display_data to
	 * sourceDisplayData, and dates are read with Instant.parse, so a date that is not an ISO-8601
	 * instant fails the parse.
	 */
	private static final Gson GSON = new GsonBuilder()
			.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
			.registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) ->
					Date.from(Instant.parse(json.getAsString())))
			.create();

	private final String baseUrl;

	private final String authorization;

	/**
	 * @param baseUrl the base URL of the events app
	 */
	public EventsClient(String baseUrl, String user, String password) {
		this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl; //$NON-NLS-1$
		// The credentials are joined as user:password, encoded as UTF-8 bytes and then as Base64.
		this.authorization = "Basic " + Base64.getEncoder() //$NON-NLS-1$
				.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
	}

	/**
	 * Runs the query.
	 */
	public Activities getActivities(String query) throws IOException {
		// The answer must be a JSON object; each of the three parts read below stays null, not
		// empty, when its key is missing.
		JsonObject answer = post("/api/v1/activities", query).getAsJsonObject(); //$NON-NLS-1$
		Map<Object, ActivitySummary[]> groupedItems = null;
		if (answer.has("grouped_items")) { //$NON-NLS-1$
			// A LinkedHashMap keeps the groups in the order of the answer; the keys are the JSON
			// strings, although the map is typed by Object.
			groupedItems = new LinkedHashMap<Object, ActivitySummary[]>();
			for (Map.Entry<String, JsonElement> group : answer.getAsJsonObject("grouped_items").entrySet()) { //$NON-NLS-1$
				groupedItems.put(group.getKey(), toActivities(group.getValue().getAsJsonArray()));
			}
		}
		Map<String, SourceDisplayData> sourceDisplayData = null;
		if (answer.has("source_display_data")) { //$NON-NLS-1$
			sourceDisplayData = new LinkedHashMap<String, SourceDisplayData>();
			for (Map.Entry<String, JsonElement> source : answer.getAsJsonObject("source_display_data").entrySet()) { //$NON-NLS-1$
				sourceDisplayData.put(source.getKey(), GSON.fromJson(source.getValue(), SourceDisplayData.class));
			}
		}
		// With "items" missing, getItems gives null, so getActivitySummaries can return null.
		ActivitySummary[] items = answer.has("items") ? toActivities(answer.getAsJsonArray("items")) : null; //$NON-NLS-1$ //$NON-NLS-2$
		return new Activities(items, groupedItems, sourceDisplayData);
	}

	/**
	 * The activities the query finds.
	 */
	public ActivitySummary[] getActivitySummaries(String query) throws IOException {
		// Each of these two getters runs the query again with its own POST, so asking for items
		// and groups costs two requests.
		return getActivities(query).getItems();
	}

	/**
	 * The activities the query finds, by the groups it asks for.
	 */
	public Map<Object, ActivitySummary[]> getGroupedActivitySummaries(String query) throws IOException {
		return getActivities(query).getGroupedItems();
	}

	private static ActivitySummary[] toActivities(JsonArray array) {
		ActivitySummary[] activities = new ActivitySummary[array.size()];
		for (int i = 0; i < activities.length; i++) {
			JsonObject item = array.get(i).getAsJsonObject();
			// An item without _type gets the empty string, which falls to the default case and the
			// base ActivitySummary class.
			String type = item.has("_type") ? item.get("_type").getAsString() : ""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			Class<? extends ActivitySummary> clazz;
			switch (type) {
			case "BuildSummary": //$NON-NLS-1$
				clazz = BuildSummary.class;
				break;
			case "CommitSummary": //$NON-NLS-1$
				clazz = CommitSummary.class;
				break;
			case "WorkItemSummary": //$NON-NLS-1$
				clazz = WorkItemSummary.class;
				break;
			default:
				clazz = ActivitySummary.class;
			}
			// Gson fills the chosen class, so a BuildSummary item also gets the fields declared
			// only in BuildSummary.
			activities[i] = GSON.fromJson(item, clazz);
		}
		return activities;
	}

	private JsonElement post(String path, String body) throws IOException {
		// Each request opens a connection of its own, and the finally block disconnects it even
		// when reading or parsing throws.
		HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
		try {
			connection.setRequestMethod("POST"); //$NON-NLS-1$
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
			connection.setRequestProperty("Authorization", authorization); //$NON-NLS-1$
			// The request body is written and its stream closed before getResponseCode, which
			// sends the request.
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			// Statuses of 400 and above are read from the error stream, which can be null, giving
			// no answer.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			JsonElement answer;
			try {
				answer = in == null ? null
						: JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			} catch (JsonParseException e) {
				// An unreadable body is only an error for a successful status; for an error status
				// it is dropped and the reason phrase is used instead.
				if (status < 400) {
					throw e;
				}
				answer = null;
			}
			if (status >= 400) {
				String message = connection.getResponseMessage();
				// For example, a 401 answer with {"error":"bad token"} gives the IOException "401
				// bad token", and one without an error field gives "401 " and the reason phrase.
				if (answer != null && answer.isJsonObject() && answer.getAsJsonObject().has("error")) { //$NON-NLS-1$
					message = answer.getAsJsonObject().get("error").getAsString(); //$NON-NLS-1$
				}
				throw new IOException(status + " " + message); //$NON-NLS-1$
			}
			return answer;
		} finally {
			connection.disconnect();
		}
	}

}
