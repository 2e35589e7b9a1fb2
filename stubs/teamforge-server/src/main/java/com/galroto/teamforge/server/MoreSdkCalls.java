// Stand-in TeamForge server: the SDK calls of the main plug-in beyond the tracker core's (teams, tags, repositories, integrated apps, ...)
package com.galroto.teamforge.server;

import static com.galroto.teamforge.server.SdkCalls.as;
import static com.galroto.teamforge.server.SdkCalls.list;
import static com.galroto.teamforge.server.Store.array;
import static com.galroto.teamforge.server.Store.string;

import com.galroto.teamforge.api.frs.FrsFileDO;
import com.galroto.teamforge.api.pluggable.LinkPluggableComponentList;
import com.galroto.teamforge.api.pluggable.PluggableComponentList;
import com.galroto.teamforge.api.planning.PlanningFolderSummaryDO;
import com.galroto.teamforge.api.scm.ReplicatedRepositoryList;
import com.galroto.teamforge.api.scm.RepositoryList;
import com.galroto.teamforge.api.tag.TagDO;
import com.galroto.teamforge.api.team.TeamDO;
import com.galroto.teamforge.api.tracker.TrackerDO;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Registers with {@link SdkCalls} the calls of TeamForgeClient (server time, general
 * permissions), TeamClient (teams), TagClient (tags), ScmClient (repositories, checkout commands,
 * replicas), IntegrationDataClient (storing data), TrackerClient (new trackers, field changes),
 * PlanningClient (planning folder totals), FrsClient (file data), IntegratedAppClient and
 * RbacClient (integrated applications and their permissions).
 */
class MoreSdkCalls {
	/** The fields of a new tracker: name, field type, value type. */
	private static final String[][] STANDARD_FIELDS = { { "title", "text", "String" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			{ "description", "text", "String" }, { "status", "single-select", "String" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			{ "category", "single-select", "String" }, { "group", "single-select", "String" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			{ "customer", "single-select", "String" }, { "priority", "single-select", "Integer" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			{ "assignedTo", "single-select", "User" }, { "reportedInRelease", "single-select", "String" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			{ "resolvedInRelease", "single-select", "String" }, { "planningFolder", "single-select", "String" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			{ "team", "single-select", "String" }, { "estimatedEffort", "text", "Integer" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			{ "remainingEffort", "text", "Integer" }, { "actualEffort", "text", "Integer" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			{ "autosumming", "text", "Boolean" }, { "points", "text", "Integer" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			{ "autoSummingPoints", "text", "Boolean" }, { "comment", "text", "String" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	/** The keys of a field that setField does not change. */
	private static final Set<String> FIXED_FIELD_KEYS = Set.of("id", "name", "fieldType", "valueType", "createdBy", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"createdDate", "version"); //$NON-NLS-1$ //$NON-NLS-2$

	private final Store store;

	private final SdkCalls calls;

	MoreSdkCalls(Store store, SdkCalls calls) {
		this.store = store;
		this.calls = calls;
	}

	void register() {
		calls.on("TeamForgeClient", "getCurrentTime", c -> System.currentTimeMillis()); //$NON-NLS-1$ //$NON-NLS-2$
		calls.on("TeamForgeClient", "hasGeneralPermission", //$NON-NLS-1$ //$NON-NLS-2$
				c -> calls.canWrite(c.user, store.get(c.str(0), "proj"))); //$NON-NLS-1$
		registerTeams();
		registerTags();
		registerRepositories();
		registerTrackers();
		calls.on("PlanningClient", "getPlanningFolderSummary", this::planningFolderSummary); //$NON-NLS-1$ //$NON-NLS-2$
		calls.on("FrsClient", "getFrsFileData", c -> { //$NON-NLS-1$ //$NON-NLS-2$
			JsonObject file = calls.read(c, c.str(0)).deepCopy();
			if (!file.has("path")) { //$NON-NLS-1$
				file.addProperty("path", string(calls.projectOf(file), "path") + "/" + c.str(0)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			return as(file, FrsFileDO.class);
		});
		calls.on("IntegrationDataClient", "putDataByKey", c -> { //$NON-NLS-1$ //$NON-NLS-2$
			store.get(c.str(0), "ns"); //$NON-NLS-1$
			calls.write(c, c.str(1));
			JsonObject data = store.all("intd").filter(d -> c.str(0).equals(string(d, "namespaceId")) //$NON-NLS-1$ //$NON-NLS-2$
					&& c.str(1).equals(string(d, "objectId")) && c.str(2).equals(string(d, "key"))).findFirst() //$NON-NLS-1$ //$NON-NLS-2$
					.orElse(null);
			if (data == null) {
				data = new JsonObject();
				data.addProperty("namespaceId", c.str(0)); //$NON-NLS-1$
				data.addProperty("objectId", c.str(1)); //$NON-NLS-1$
				data.addProperty("key", c.str(2)); //$NON-NLS-1$
				store.add("intd", data); //$NON-NLS-1$
			}
			data.addProperty("value", c.str(3)); //$NON-NLS-1$
			return null;
		});
		registerIntegratedApps();
	}

	// ---- teams

	private void registerTeams() {
		String client = "TeamClient"; //$NON-NLS-1$
		calls.on(client, "getTeamData", c -> as(calls.read(c, c.str(0), "team"), TeamDO.class)); //$NON-NLS-1$ //$NON-NLS-2$
		calls.on(client, "createTeam", c -> { //$NON-NLS-1$
			calls.write(c, c.str(0), "proj"); //$NON-NLS-1$
			// "team-root" is the parent of the top teams
			if (c.str(3) != null && !"team-root".equals(c.str(3)) //$NON-NLS-1$
					&& !c.str(0).equals(string(store.get(c.str(3), "team"), "projectId"))) { //$NON-NLS-1$ //$NON-NLS-2$
				throw Fault.illegalArgument(c.str(3) + " is no team of " + c.str(0)); //$NON-NLS-1$
			}
			JsonObject team = new JsonObject();
			team.addProperty("projectId", c.str(0)); //$NON-NLS-1$
			team.addProperty("parentTeamId", c.str(3)); //$NON-NLS-1$
			setTeam(team, c.str(1), c.str(2), c.str(4), c.arg(5));
			team.addProperty("version", 1); //$NON-NLS-1$
			return as(store.add("team", team), TeamDO.class); //$NON-NLS-1$
		});
		calls.on(client, "setTeamData", c -> { //$NON-NLS-1$
			JsonObject team = calls.write(c, c.str(0), "team"); //$NON-NLS-1$
			JsonObject version = new JsonObject();
			version.add("version", c.arg(5)); //$NON-NLS-1$
			SdkCalls.checkVersion(team, version);
			setTeam(team, c.str(1), c.str(2), c.str(3), c.arg(4));
			team.addProperty("version", team.get("version").getAsInt() + 1); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		});
		calls.on(client, "deleteTeam", c -> { //$NON-NLS-1$
			calls.write(c, c.str(0), "team"); //$NON-NLS-1$
			deleteTeam(c.str(0));
			return null;
		});
	}

	private void setTeam(JsonObject team, String title, String description, String owner, JsonElement members) {
		if (title == null || title.trim().isEmpty()) {
			throw Fault.illegalArgument("A team needs a title"); //$NON-NLS-1$
		}
		calls.checkUser(owner);
		JsonArray memberNames = members == null || members.isJsonNull() ? new JsonArray() : members.getAsJsonArray();
		memberNames.forEach(m -> calls.checkUser(m.getAsString()));
		team.addProperty("title", title); //$NON-NLS-1$
		team.addProperty("description", description); //$NON-NLS-1$
		team.addProperty("teamOwnerUserName", owner); //$NON-NLS-1$
		team.add("memberUserNames", memberNames); //$NON-NLS-1$
	}

	/**
	 * Deletes a team with its sub-teams and takes it off the artifacts.
	 */
	private void deleteTeam(String teamId) {
		store.all("team").filter(t -> teamId.equals(string(t, "parentTeamId"))).map(t -> string(t, "id")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.collect(Collectors.toList()).forEach(this::deleteTeam);
		store.all("artf").filter(a -> teamId.equals(string(a, "teamId"))).forEach(a -> a.remove("teamId")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		calls.delete(teamId);
	}

	// ---- tags

	private void registerTags() {
		String client = "TagClient"; //$NON-NLS-1$
		calls.on(client, "createTag", c -> { //$NON-NLS-1$
			calls.write(c, c.str(0), "proj"); //$NON-NLS-1$
			JsonObject tag = new JsonObject();
			tag.addProperty("projectId", c.str(0)); //$NON-NLS-1$
			nameTag(tag, c.str(1), c.str(2));
			return as(store.add("tag", tag), TagDO.class); //$NON-NLS-1$
		});
		calls.on(client, "updateTag", c -> { //$NON-NLS-1$
			JsonObject tag = calls.write(c, c.str(0), "tag"); //$NON-NLS-1$
			String oldName = string(tag, "name"); //$NON-NLS-1$
			nameTag(tag, c.str(1), c.str(2));
			tagged(string(tag, "projectId"), oldName).forEach(o -> { //$NON-NLS-1$
				JsonArray names = array(o, "tagNames"); //$NON-NLS-1$
				names.set(names.asList().indexOf(new JsonPrimitive(oldName)), new JsonPrimitive(c.str(1)));
			});
			return as(tag, TagDO.class);
		});
		calls.on(client, "deleteTag", c -> { //$NON-NLS-1$
			JsonObject tag = calls.write(c, c.str(0), "tag"); //$NON-NLS-1$
			tagged(string(tag, "projectId"), string(tag, "name")) //$NON-NLS-1$ //$NON-NLS-2$
					.forEach(o -> array(o, "tagNames").remove(new JsonPrimitive(string(tag, "name")))); //$NON-NLS-1$ //$NON-NLS-2$
			store.remove(c.str(0));
			return null;
		});
		calls.on(client, "setObjectTags", c -> { //$NON-NLS-1$
			JsonObject object = calls.write(c, c.str(0));
			String projectId = string(calls.projectOf(object), "id"); //$NON-NLS-1$
			JsonArray names = new JsonArray();
			JsonElement ids = c.arg(1);
			if (ids != null && !ids.isJsonNull()) {
				for (JsonElement id : ids.getAsJsonArray()) {
					JsonObject tag = store.get(id.getAsString(), "tag"); //$NON-NLS-1$
					if (!string(tag, "projectId").equals(projectId)) { //$NON-NLS-1$
						throw Fault.illegalArgument(id.getAsString() + " is no tag of " + projectId); //$NON-NLS-1$
					}
					names.add(string(tag, "name")); //$NON-NLS-1$
				}
			}
			object.add("tagNames", names); //$NON-NLS-1$
			return null;
		});
	}

	private void nameTag(JsonObject tag, String name, String description) {
		if (name == null || name.trim().isEmpty()) {
			throw Fault.illegalArgument("A tag needs a name"); //$NON-NLS-1$
		}
		if (store.all("tag").anyMatch(t -> t != tag && string(tag, "projectId").equals(string(t, "projectId")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				&& name.equalsIgnoreCase(string(t, "name")))) { //$NON-NLS-1$
			throw Fault.illegalArgument("The project already has the tag " + name); //$NON-NLS-1$
		}
		tag.addProperty("name", name); //$NON-NLS-1$
		tag.addProperty("description", description); //$NON-NLS-1$
	}

	/**
	 * @return the objects of the project that have the tag
	 */
	private Stream<JsonObject> tagged(String projectId, String tagName) {
		List<JsonObject> objects = new ArrayList<>();
		for (String[] section : Store.SECTIONS) {
			store.all(section[1]).filter(o -> array(o, "tagNames").contains(new JsonPrimitive(tagName))) //$NON-NLS-1$
					.filter(o -> projectId.equals(string(calls.projectOf(o), "id"))).forEach(objects::add); //$NON-NLS-1$
		}
		return objects.stream();
	}

	// ---- repositories

	private void registerRepositories() {
		String client = "ScmClient"; //$NON-NLS-1$
		calls.on(client, "getRepositoryList", c -> { //$NON-NLS-1$
			String projectId = string(calls.read(c, c.str(0), "proj"), "id"); //$NON-NLS-1$ //$NON-NLS-2$
			return list(RepositoryList.class, store.all("reps").filter(r -> projectId.equals(string(r, "projectId"))) //$NON-NLS-1$ //$NON-NLS-2$
					.map(r -> {
						JsonObject row = r.deepCopy();
						row.addProperty("repositoryPath", string(r, "repositoryDirectory")); //$NON-NLS-1$ //$NON-NLS-2$
						return row;
					}));
		});
		calls.on(client, "setRepositoryData", c -> { //$NON-NLS-1$
			JsonObject changes = c.object(0);
			JsonObject repository = calls.write(c, string(changes, "id"), "reps"); //$NON-NLS-1$ //$NON-NLS-2$
			if (string(changes, "title") == null || string(changes, "title").trim().isEmpty()) { //$NON-NLS-1$ //$NON-NLS-2$
				throw Fault.illegalArgument("A repository needs a title"); //$NON-NLS-1$
			}
			repository.add("title", changes.get("title")); //$NON-NLS-1$ //$NON-NLS-2$
			repository.add("description", changes.get("description")); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		});
		calls.on(client, "getSCMCheckoutCommand", c -> { //$NON-NLS-1$
			JsonObject repository = calls.read(c, c.str(0), "reps"); //$NON-NLS-1$
			return checkoutCommand(string(repository, "scmAdapterName"), string(repository, "url"), c.str(1)); //$NON-NLS-1$ //$NON-NLS-2$
		});
		calls.on(client, "getReplicatedRepositoryList", c -> { //$NON-NLS-1$
			JsonObject repository = calls.read(c, c.str(0), "reps"); //$NON-NLS-1$
			return list(ReplicatedRepositoryList.class,
					array(repository, "replicas").asList().stream().map(JsonElement::getAsJsonObject).map(r -> { //$NON-NLS-1$
						JsonObject row = r.deepCopy();
						row.addProperty("checkoutCommand", checkoutCommand(string(repository, "scmAdapterName"), //$NON-NLS-1$ //$NON-NLS-2$
								string(r, "url"), c.user)); //$NON-NLS-1$
						return row;
					}));
		});
	}

	/**
	 * @param url the URL of the repository; a path (e.g. {@code /svn/alpha}) is one on this server
	 * @return the command that checks out (or clones) the repository at the URL, null if it has
	 *         no URL
	 */
	private String checkoutCommand(String scmAdapterName, String url, String userName) {
		if (url == null) {
			return null;
		}
		if (url.startsWith("/")) { //$NON-NLS-1$
			url = store.siteUrl + url;
		}
		if ("Git".equalsIgnoreCase(scmAdapterName)) { //$NON-NLS-1$
			return "git clone " + url; //$NON-NLS-1$
		}
		return "svn checkout " + (userName == null ? "" : "--username " + userName + " ") + url; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	// ---- trackers

	private void registerTrackers() {
		String client = "TrackerClient"; //$NON-NLS-1$
		calls.on(client, "createTracker", c -> { //$NON-NLS-1$
			JsonObject project = calls.write(c, c.str(0), "proj"); //$NON-NLS-1$
			String title = c.str(2);
			if (title == null || title.trim().isEmpty()) {
				throw Fault.illegalArgument("A tracker needs a title"); //$NON-NLS-1$
			}
			String name = (c.str(1) == null ? title : c.str(1)).trim().toLowerCase(Locale.ENGLISH).replaceAll("\\W+", //$NON-NLS-1$
					"_"); //$NON-NLS-1$
			JsonObject tracker = new JsonObject();
			tracker.addProperty("projectId", c.str(0)); //$NON-NLS-1$
			tracker.addProperty("parentFolderId", c.str(0)); //$NON-NLS-1$
			tracker.addProperty("title", title); //$NON-NLS-1$
			tracker.addProperty("path", "tracker." + name); //$NON-NLS-1$ //$NON-NLS-2$
			tracker.addProperty("description", c.str(3)); //$NON-NLS-1$
			tracker.addProperty("icon", c.str(4)); //$NON-NLS-1$
			store.all("unit").filter(u -> string(project, "id").equals(string(u, "projectId"))).findFirst() //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					.ifPresent(u -> tracker.addProperty("trackerUnitId", string(u, "id"))); //$NON-NLS-1$ //$NON-NLS-2$
			JsonArray fields = new JsonArray();
			for (String[] standard : STANDARD_FIELDS) {
				JsonObject field = new JsonObject();
				field.addProperty("id", store.newId("fld")); //$NON-NLS-1$ //$NON-NLS-2$
				field.addProperty("name", standard[0]); //$NON-NLS-1$
				field.addProperty("fieldType", standard[1]); //$NON-NLS-1$
				field.addProperty("valueType", standard[2]); //$NON-NLS-1$
				field.addProperty("required", standard[0].equals("title") || standard[0].equals("status")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if (standard[0].equals("status")) { //$NON-NLS-1$
					field.add("fieldValues", statusValues()); //$NON-NLS-1$
				}
				fields.add(field);
			}
			tracker.add("fields", fields); //$NON-NLS-1$
			return as(store.add("tracker", tracker), TrackerDO.class); //$NON-NLS-1$
		});
		calls.on(client, "setField", c -> { //$NON-NLS-1$
			JsonObject tracker = calls.write(c, c.str(0), "tracker"); //$NON-NLS-1$
			JsonObject changes = c.object(1);
			JsonObject field = array(tracker, "fields").asList().stream().map(JsonElement::getAsJsonObject) //$NON-NLS-1$
					.filter(f -> string(f, "id") != null && string(f, "id").equals(string(changes, "id"))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					.findFirst().orElseThrow(() -> Fault.noSuchObject(string(changes, "id"))); //$NON-NLS-1$
			for (String key : changes.keySet()) {
				if (!FIXED_FIELD_KEYS.contains(key)) {
					field.add(key, changes.get(key).deepCopy());
				}
			}
			for (JsonElement value : array(field, "fieldValues")) { //$NON-NLS-1$
				JsonObject v = value.getAsJsonObject();
				if (string(v, "id") == null) { //$NON-NLS-1$
					v.addProperty("id", store.newId("fldv")); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			return null;
		});
	}

	private JsonArray statusValues() {
		JsonArray values = new JsonArray();
		for (String[] status : new String[][] { { "Open", "Open" }, { "Closed", "Close" } }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			JsonObject value = new JsonObject();
			value.addProperty("id", store.newId("fldv")); //$NON-NLS-1$ //$NON-NLS-2$
			value.addProperty("value", status[0]); //$NON-NLS-1$
			value.addProperty("valueClass", status[1]); //$NON-NLS-1$
			value.addProperty("isDefault", values.isEmpty()); //$NON-NLS-1$
			values.add(value);
		}
		return values;
	}

	// ---- planning folder totals

	private PlanningFolderSummaryDO planningFolderSummary(SdkCalls.Call c) {
		JsonObject folder = calls.read(c, c.str(0), "plan"); //$NON-NLS-1$
		Set<String> folderIds = new HashSet<>();
		folderIds.add(c.str(0));
		calls.planningFolders(c.str(0), true).forEach(f -> folderIds.add(string(f, "id"))); //$NON-NLS-1$
		JsonObject summary = new JsonObject();
		summary.addProperty("title", string(folder, "title")); //$NON-NLS-1$ //$NON-NLS-2$
		calls.artifacts(c, null).filter(a -> folderIds.contains(string(a, "planningFolderId"))).forEach(a -> { //$NON-NLS-1$
			boolean closed = SdkCalls.STATUS_CLASS_CLOSE.equals(string(a, "statusClass")); //$NON-NLS-1$
			int priority = Math.max(0, Math.min(5, number(a, "priority"))); //$NON-NLS-1$
			add(summary, closed ? "totalClosed" : "totalOpen", 1); //$NON-NLS-1$ //$NON-NLS-2$
			add(summary, closed ? "closedPoints" : "openPoints", number(a, "points")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			add(summary, "estimatedEffortSummary", number(a, "estimatedEffort")); //$NON-NLS-1$ //$NON-NLS-2$
			add(summary, "remainingEffortSummary", number(a, "remainingEffort")); //$NON-NLS-1$ //$NON-NLS-2$
			add(summary, "actualEffortSummary", number(a, "actualEffort")); //$NON-NLS-1$ //$NON-NLS-2$
			add(summary, "estimatedPriority" + priority, number(a, "estimatedEffort")); //$NON-NLS-1$ //$NON-NLS-2$
			add(summary, "actualPriority" + priority, number(a, "actualEffort")); //$NON-NLS-1$ //$NON-NLS-2$
			add(summary, "remainingPriority" + priority, number(a, "remainingEffort")); //$NON-NLS-1$ //$NON-NLS-2$
			add(summary, "storyPointsPriority" + priority, number(a, "points")); //$NON-NLS-1$ //$NON-NLS-2$
			add(summary, "openPriority" + priority, closed ? 0 : 1); //$NON-NLS-1$
		});
		return as(summary, PlanningFolderSummaryDO.class);
	}

	private static int number(JsonObject object, String key) {
		JsonElement value = object.get(key);
		return value == null || value.isJsonNull() || value.getAsString().isEmpty() ? 0 : value.getAsInt();
	}

	private static void add(JsonObject totals, String key, int amount) {
		totals.addProperty(key, number(totals, key) + amount);
	}

	// ---- integrated applications

	private void registerIntegratedApps() {
		String client = "IntegratedAppClient"; //$NON-NLS-1$
		calls.on(client, "getIntegratedApps", //$NON-NLS-1$
				c -> list(PluggableComponentList.class, store.all("plug").map(this::integratedAppView))); //$NON-NLS-1$
		calls.on(client, "getLinkedIntegratedApps", c -> { //$NON-NLS-1$
			String projectId = string(calls.read(c, c.str(0), "proj"), "id"); //$NON-NLS-1$ //$NON-NLS-2$
			return list(LinkPluggableComponentList.class,
					store.all("pilk").filter(l -> projectId.equals(string(l, "projectId"))).map(l -> { //$NON-NLS-1$ //$NON-NLS-2$
						JsonObject row = l.deepCopy();
						row.addProperty("projIntegratedAppId", string(l, "id")); //$NON-NLS-1$ //$NON-NLS-2$
						return row;
					}));
		});
		calls.on(client, "getPlugIdByBaseUrl", c -> store.all("plug").map(this::integratedAppView) //$NON-NLS-1$ //$NON-NLS-2$
				.filter(p -> c.str(0) != null && trimSlash(c.str(0)).equals(trimSlash(string(p, "baseurl")))) //$NON-NLS-1$
				.map(p -> string(p, "id")).findFirst().orElse(null)); //$NON-NLS-1$
		calls.on("RbacClient", "getIntegratedAppPermissionsForProject", c -> { //$NON-NLS-1$ //$NON-NLS-2$
			JsonObject project = calls.read(c, c.str(0), "proj"); //$NON-NLS-1$
			JsonObject link = store.get(c.str(1), "pilk"); //$NON-NLS-1$
			if (!c.str(0).equals(string(link, "projectId"))) { //$NON-NLS-1$
				throw Fault.noSuchObject(c.str(1));
			}
			List<String> permissions = new ArrayList<>();
			permissions.add("view"); //$NON-NLS-1$
			if (calls.canWrite(c.user, project)) {
				permissions.add("admin"); //$NON-NLS-1$
			}
			return permissions;
		});
	}

	/**
	 * @return the integrated application, its base URL made absolute when the data file gives a
	 *         path on this server (e.g. {@code /orc})
	 */
	private JsonObject integratedAppView(JsonObject app) {
		JsonObject view = app.deepCopy();
		String baseUrl = string(app, "baseurl"); //$NON-NLS-1$
		if (baseUrl != null && baseUrl.startsWith("/")) { //$NON-NLS-1$
			view.addProperty("baseurl", store.siteUrl + baseUrl); //$NON-NLS-1$
		}
		if (!app.has("enabled")) { //$NON-NLS-1$
			view.addProperty("enabled", true); //$NON-NLS-1$
		}
		return view;
	}

	private static String trimSlash(String url) {
		return url == null ? null : url.replaceAll("/+$", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
