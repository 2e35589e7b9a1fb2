// Stand-in TeamForge server: the answers to the calls of the TeamForge SDK stand-in, computed from the store
package com.galroto.teamforge.server;

import static com.galroto.teamforge.server.Store.array;
import static com.galroto.teamforge.server.Store.bool;
import static com.galroto.teamforge.server.Store.string;

import com.galroto.teamforge.api.Filter;
import com.galroto.teamforge.api.SortKey;
import com.galroto.teamforge.api.frs.PackageList;
import com.galroto.teamforge.api.frs.ReleaseList;
import com.galroto.teamforge.api.internal.Protocol;
import com.galroto.teamforge.api.main.AssociationList;
import com.galroto.teamforge.api.main.AttachmentList;
import com.galroto.teamforge.api.main.CommentList;
import com.galroto.teamforge.api.main.ProjectDO;
import com.galroto.teamforge.api.main.ProjectList;
import com.galroto.teamforge.api.main.ProjectMemberList;
import com.galroto.teamforge.api.main.UserDO;
import com.galroto.teamforge.api.main.UserList;
import com.galroto.teamforge.api.planning.ArtifactsInPlanningFolderList;
import com.galroto.teamforge.api.planning.PlanningFolderDO;
import com.galroto.teamforge.api.planning.PlanningFolderList;
import com.galroto.teamforge.api.planning.PlanningStatusValueDO;
import com.galroto.teamforge.api.scm.CommitDO;
import com.galroto.teamforge.api.scm.RepositoryDO;
import com.galroto.teamforge.api.tag.TagList;
import com.galroto.teamforge.api.task.TaskDO;
import com.galroto.teamforge.api.task.TaskGroupDO;
import com.galroto.teamforge.api.task.TaskGroupList;
import com.galroto.teamforge.api.task.TaskList;
import com.galroto.teamforge.api.team.TeamList;
import com.galroto.teamforge.api.tracker.ArtifactDO;
import com.galroto.teamforge.api.tracker.ArtifactDependencyList;
import com.galroto.teamforge.api.tracker.ArtifactDetailList;
import com.galroto.teamforge.api.tracker.ArtifactList;
import com.galroto.teamforge.api.tracker.OrderedTrackerFieldList;
import com.galroto.teamforge.api.tracker.TrackerDO;
import com.galroto.teamforge.api.tracker.TrackerFieldDO;
import com.galroto.teamforge.api.tracker.TrackerList;
import com.galroto.teamforge.api.tracker.TrackerUnitList;
import com.galroto.teamforge.api.tracker.WorkflowTransitionList;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * One handler per SDK method, registered as {@code <client>/<method>}. Objects are read from the
 * store, completed with what is derived from other objects (titles, full names, paths, status
 * class) and turned into the SDK's data classes.
 * <p>
 * Permissions: a private project ({@code "private": true}) can be read by its members and super
 * users only; changes need a logged-in member (or super user) of a project that is not locked.
 */
class SdkCalls {
	interface Handler {
		Object handle(Call call);
	}

	/** The user of the session (null when anonymous) and the arguments of a call. */
	static class Call {
		final String user;

		final JsonArray args;

		Call(String user, JsonArray args) {
			this.user = user;
			this.args = args;
		}

		JsonElement arg(int i) {
			return i < args.size() ? args.get(i) : null;
		}

		String str(int i) {
			JsonElement arg = arg(i);
			return arg == null || arg.isJsonNull() ? null : arg.getAsString();
		}

		int integer(int i) {
			JsonElement arg = arg(i);
			return arg == null || arg.isJsonNull() ? 0 : arg.getAsInt();
		}

		boolean bool(int i) {
			JsonElement arg = arg(i);
			return arg != null && !arg.isJsonNull() && arg.getAsBoolean();
		}

		JsonObject object(int i) {
			JsonElement arg = arg(i);
			if (arg == null || !arg.isJsonObject()) {
				throw Fault.illegalArgument("Argument " + (i + 1) + " is missing"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return arg.getAsJsonObject();
		}

		<T> T as(int i, Class<T> type) {
			return Protocol.GSON.fromJson(arg(i), type);
		}
	}

	static final String STATUS_CLASS_CLOSE = "Close"; //$NON-NLS-1$

	private static final Set<String> HEADER_FIELDS = Set.of("title", "description", "planningFolder", "comment"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private static final Set<String> SEPARATORS = Set.of("sectionSeparator", "columnSeparator", "rowSeparator"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/** The arguments of createArtifact, as artifact keys. */
	private static final String[] CREATE_ARTIFACT_ARGS = { "folderId", "title", "description", "group", "category", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"status", "customer", "priority", "estimatedEffort", "remainingEffort", "autosumming", "points", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			"autoSummingPoints", "assignedTo", "reportedReleaseId", "planningFolderId", "teamId", "flexFields" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	/** The keys setArtifactData changes. */
	private static final String[] ARTIFACT_KEYS = { "folderId", "title", "description", "group", "category", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"status", "customer", "priority", "estimatedEffort", "remainingEffort", "actualEffort", "autosumming", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			"points", "autoSummingPoints", "assignedTo", "reportedReleaseId", "resolvedReleaseId", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"planningFolderId", "teamId", "flexFields", "tagNames" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/** The arguments of createTask, as task keys. */
	private static final String[] CREATE_TASK_ARGS = { "folderId", "title", "description", "priority", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"assignedTo", "status", "startDate", "endDate", "estimatedHours", "requiredHours", "includeWeekends" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

	/** The keys setTaskData changes. */
	private static final String[] TASK_KEYS = { "title", "description", "priority", "assignedTo", "status", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"startDate", "endDate", "estimatedHours", "requiredHours", "includeWeekends", "accomplishments", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			"planned", "issues" }; //$NON-NLS-1$ //$NON-NLS-2$

	/** Artifact filter names and the keys of the artifact they compare with. */
	private static final Map<String, String[]> ARTIFACT_FILTERS = new HashMap<>();

	/** Task filter names and the keys of the task they compare with. */
	private static final Map<String, String[]> TASK_FILTERS = new HashMap<>();

	/** Date filter names: the key compared and whether the date is a lower bound. */
	private static final Map<String, Object[]> DATE_FILTERS = Map.of("modifiedAfter", //$NON-NLS-1$
			new Object[] { "lastModifiedDate", true }, "modifiedBefore", new Object[] { "lastModifiedDate", false }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"submittedAfter", new Object[] { "createdDate", true }, "submittedBefore", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			new Object[] { "createdDate", false }); //$NON-NLS-1$

	static {
		for (String key : new String[] { "status", "statusClass", "priority", "category", "group", "customer", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				"assignedTo", "teamId", "planningFolderId", "folderId", "title" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			ARTIFACT_FILTERS.put(key, new String[] { key });
		}
		ARTIFACT_FILTERS.put("submittedBy", new String[] { "createdBy" }); //$NON-NLS-1$ //$NON-NLS-2$
		ARTIFACT_FILTERS.put("reportedInReleaseTitle", new String[] { "reportedInReleaseTitle", "reportedReleaseId" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ARTIFACT_FILTERS.put("resolvedInReleaseTitle", new String[] { "resolvedInReleaseTitle", "resolvedReleaseId" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		for (String key : new String[] { "priority", "status", "assignedTo", "createdBy" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			TASK_FILTERS.put(key, new String[] { key });
		}
	}

	private final Store store;

	private final Map<String, Handler> handlers = new HashMap<>();

	SdkCalls(Store store) {
		this.store = store;
		registerTeamForgeClient();
		registerTrackerClient();
		registerPlanningClient();
		registerTaskClient();
		registerOtherClients();
		new MoreSdkCalls(store, this).register();
		new ContentSdkCalls(store, this).register();
	}

	/**
	 * @return the handler of {@code client/method}, or null if there is none
	 */
	Handler handler(String client, String method) {
		return handlers.get(client + "/" + method); //$NON-NLS-1$
	}

	/**
	 * Logs in with a user name and password, or anonymously if the server allows it.
	 * 
	 * @return the id of the new session
	 */
	String login(String method, JsonArray args) {
		Call call = new Call(null, args);
		String userName;
		if (Protocol.LOGIN.equals(method)) {
			JsonObject user = store.user(call.str(0));
			if (user == null || !Objects.equals(string(user, "password"), call.str(1))) { //$NON-NLS-1$
				throw new Fault("LoginFault", "Invalid user name or password for " + call.str(0)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			userName = call.str(0);
		}
		else if (Protocol.LOGIN_ANONYMOUS.equals(method)) {
			if (!bool(store.settings, "anonymousAccess")) { //$NON-NLS-1$
				throw new Fault("LoginFault", "Anonymous access is not allowed"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			userName = ""; //$NON-NLS-1$
		}
		else {
			throw Fault.illegalArgument("Unknown call " + Protocol.LOGIN_CLIENT + "/" + method); //$NON-NLS-1$ //$NON-NLS-2$
		}
		String sessionId = UUID.randomUUID().toString();
		store.sessions.put(sessionId, userName);
		return sessionId;
	}

	void on(String client, String method, Handler handler) {
		handlers.put(client + "/" + method, handler); //$NON-NLS-1$
	}

	// ---- TeamForgeClient: projects, users, comments, associations, attachments

	private void registerTeamForgeClient() {
		String client = "TeamForgeClient"; //$NON-NLS-1$
		on(client, "getApiVersion", c -> store.settings.has("apiVersion") //$NON-NLS-1$ //$NON-NLS-2$
				? string(store.settings, "apiVersion") : "8.2.0.0"); //$NON-NLS-1$ //$NON-NLS-2$
		on(client, "isHostedMode", c -> bool(store.settings, "hostedMode")); //$NON-NLS-1$ //$NON-NLS-2$
		on(client, "isSoapRedirectPostOnlyMode", c -> bool(store.settings, "soapRedirectPostOnlyMode")); //$NON-NLS-1$ //$NON-NLS-2$
		on(client, "getProjectList", //$NON-NLS-1$
				c -> list(ProjectList.class, store.all("proj").filter(p -> canRead(c.user, p)))); //$NON-NLS-1$
		on(client, "getUserProjectList", //$NON-NLS-1$
				c -> list(ProjectList.class, store.all("proj").filter(p -> isMember(c.user, p)))); //$NON-NLS-1$
		on(client, "getProjectData", c -> as(opened(c, read(c, c.str(0), "proj")), ProjectDO.class)); //$NON-NLS-1$ //$NON-NLS-2$
		on(client, "getProjectMemberList", c -> list(ProjectMemberList.class, //$NON-NLS-1$
				users(array(read(c, c.str(0), "proj"), "members")))); //$NON-NLS-1$ //$NON-NLS-2$
		on(client, "getUserData", c -> { //$NON-NLS-1$
			JsonObject user = store.user(c.str(0));
			if (user == null) {
				throw Fault.noSuchObject(c.str(0));
			}
			return as(user, UserDO.class);
		});
		on(client, "findUsers", c -> { //$NON-NLS-1$
			String query = c.str(0) == null ? "" : c.str(0).toLowerCase(Locale.ENGLISH); //$NON-NLS-1$
			return list(UserList.class, store.all("user").filter(u -> Stream.of("username", "fullName", "email") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					.anyMatch(k -> string(u, k) != null && string(u, k).toLowerCase(Locale.ENGLISH).contains(query))));
		});
		on(client, "hasPermission", c -> canWrite(c.user, store.get(c.str(0), "proj"))); //$NON-NLS-1$ //$NON-NLS-2$
		on(client, "getCommentList", c -> { //$NON-NLS-1$
			read(c, c.str(0));
			return list(CommentList.class, store.all("cmnt").filter(m -> c.str(0).equals(string(m, "objectId"))) //$NON-NLS-1$ //$NON-NLS-2$
					.sorted(Comparator.comparing((JsonObject m) -> m.get("dateCreated").getAsLong()) //$NON-NLS-1$
							.thenComparing(m -> number(string(m, "id"))).reversed())); //$NON-NLS-1$
		});
		on(client, "getAssociationList", c -> { //$NON-NLS-1$
			String id = c.str(0);
			read(c, id);
			return list(AssociationList.class, store.all("assc") //$NON-NLS-1$
					.filter(a -> id.equals(string(a, "originId")) || id.equals(string(a, "targetId"))) //$NON-NLS-1$ //$NON-NLS-2$
					.map(a -> {
						JsonObject row = a.deepCopy();
						String other = id.equals(string(a, "originId")) ? string(a, "targetId") : string(a, "originId"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						row.addProperty("targetId", other); //$NON-NLS-1$
						row.addProperty("targetTitle", title(other)); //$NON-NLS-1$
						row.addProperty("originTitle", title(id)); //$NON-NLS-1$
						return row;
					}));
		});
		on(client, "createAssociation", c -> { //$NON-NLS-1$
			String origin = c.str(0);
			String target = c.str(1);
			write(c, origin);
			store.get(target);
			if (origin.equals(target) || association(origin, target) != null || association(target, origin) != null) {
				throw Fault.illegalArgument(origin + " and " + target + " cannot be associated (again)"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			JsonObject association = new JsonObject();
			association.addProperty("originId", origin); //$NON-NLS-1$
			association.addProperty("targetId", target); //$NON-NLS-1$
			association.addProperty("description", c.str(2)); //$NON-NLS-1$
			association.addProperty("createdBy", c.user); //$NON-NLS-1$
			association.addProperty("dateCreated", System.currentTimeMillis()); //$NON-NLS-1$
			store.add("assc", association); //$NON-NLS-1$
			return null;
		});
		on(client, "deleteAssociation", c -> { //$NON-NLS-1$
			String origin = c.str(0);
			String target = c.str(1);
			write(c, origin);
			JsonObject association = association(origin, target);
			if (association == null) {
				if (association(target, origin) != null) {
					throw Fault.illegalArgument("The association was made from " + target + " to " + origin); //$NON-NLS-1$ //$NON-NLS-2$
				}
				throw new Fault("NoSuchObjectFault", "No association from " + origin + " to " + target); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			store.remove(string(association, "id")); //$NON-NLS-1$
			return null;
		});
		on(client, "listAttachments", c -> { //$NON-NLS-1$
			read(c, c.str(0));
			return list(AttachmentList.class, store.all("atch").filter(a -> c.str(0).equals(string(a, "objectId"))) //$NON-NLS-1$ //$NON-NLS-2$
					.map(a -> with(a, "createdByFullname", fullName(string(a, "createdBy"))))); //$NON-NLS-1$ //$NON-NLS-2$
		});
		on(client, "deleteAttachment", c -> { //$NON-NLS-1$
			write(c, c.str(0));
			JsonObject attachment = attachment(c.str(0), c.str(1));
			store.remove(string(attachment, "id")); //$NON-NLS-1$
			return null;
		});
	}

	// ---- TrackerClient: trackers, fields, workflow, artifacts, dependencies

	private void registerTrackerClient() {
		String client = "TrackerClient"; //$NON-NLS-1$
		on(client, "getTrackerList", c -> list(TrackerList.class, //$NON-NLS-1$
				store.all("tracker").filter(t -> string(read(c, c.str(0), "proj"), "id").equals(string(t, "projectId"))))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		on(client, "getTrackerData", c -> { //$NON-NLS-1$
			JsonObject tracker = opened(c, read(c, c.str(0), "tracker")).deepCopy(); //$NON-NLS-1$
			// a tracker without assignments has an empty list of them, as in TeamForge
			if (!tracker.has("assignments")) { //$NON-NLS-1$
				tracker.add("assignments", new JsonObject()); //$NON-NLS-1$
			}
			return as(tracker, TrackerDO.class);
		});
		on(client, "getUnitsByProject", c -> list(TrackerUnitList.class, //$NON-NLS-1$
				store.all("unit").filter(u -> string(read(c, c.str(0), "proj"), "id").equals(string(u, "projectId"))))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		on(client, "getFields", c -> Protocol.GSON.fromJson(fields(read(c, c.str(0), "tracker")) //$NON-NLS-1$ //$NON-NLS-2$
				.filter(f -> !SEPARATORS.contains(string(f, "name"))).collect(toArray()), TrackerFieldDO[].class)); //$NON-NLS-1$
		// the fields of the artifact form: not those of its header and comment, which the client shows itself
		on(client, "getOrderedTrackerFields", c -> list(OrderedTrackerFieldList.class, //$NON-NLS-1$
				fields(read(c, c.str(0), "tracker")).filter(f -> !HEADER_FIELDS.contains(string(f, "name"))).map(f -> { //$NON-NLS-1$ //$NON-NLS-2$
					JsonObject row = f.deepCopy();
					if (!row.has("label")) { //$NON-NLS-1$
						row.addProperty("label", string(f, "name")); //$NON-NLS-1$ //$NON-NLS-2$
					}
					return row;
				}).sorted(Comparator.comparing(f -> f.get("displayOrder").getAsInt())))); //$NON-NLS-1$
		on(client, "getAllowedWorkflowTransitionList", c -> { //$NON-NLS-1$
			JsonArray workflow = array(read(c, c.str(0), "tracker"), "workflow"); //$NON-NLS-1$ //$NON-NLS-2$
			List<JsonObject> rows = new ArrayList<>();
			for (int i = 0; i < workflow.size(); i++) {
				JsonObject row = workflow.get(i).getAsJsonObject().deepCopy();
				if (!row.has("displayOrder")) { //$NON-NLS-1$
					row.addProperty("displayOrder", i + 1); //$NON-NLS-1$
				}
				rows.add(row);
			}
			// keeping its status is allowed to every artifact: one transition to itself per status
			workflow.asList().stream().flatMap(t -> Stream.of(string(t.getAsJsonObject(), "fromStatusName"), //$NON-NLS-1$
					string(t.getAsJsonObject(), "toStatusName"))).filter(Objects::nonNull).distinct() //$NON-NLS-1$
					.filter(status -> rows.stream().noneMatch(t -> status.equals(string(t, "fromStatusName")) //$NON-NLS-1$
							&& status.equals(string(t, "toStatusName")))).toList().forEach(status -> { //$NON-NLS-1$
								JsonObject row = new JsonObject();
								row.addProperty("fromStatusName", status); //$NON-NLS-1$
								row.addProperty("toStatusName", status); //$NON-NLS-1$
								row.addProperty("displayOrder", rows.size() + 1); //$NON-NLS-1$
								rows.add(row);
							});
			return list(WorkflowTransitionList.class, rows.stream());
		});
		on(client, "getArtifactList", c -> list(ArtifactList.class, //$NON-NLS-1$
				artifacts(c, c.str(0)).filter(artifactFilter(c.as(1, Filter[].class))))); //$NON-NLS-1$
		on(client, "getArtifactDetailList", c -> { //$NON-NLS-1$
			Stream<JsonObject> rows = artifacts(c, c.str(0)).filter(artifactFilter(c.as(2, Filter[].class)))
					.sorted(sorting(c.as(3, SortKey[].class))).skip(Math.max(0, c.integer(4)));
			return list(ArtifactDetailList.class, c.integer(5) < 0 ? rows : rows.limit(c.integer(5)));
		});
		on(client, "getArtifactData", c -> as(artifactView(opened(c, read(c, c.str(0), "artf"))), ArtifactDO.class)); //$NON-NLS-1$ //$NON-NLS-2$
		on(client, "createArtifact", c -> { //$NON-NLS-1$
			JsonObject tracker = write(c, c.str(0), "tracker"); //$NON-NLS-1$
			JsonObject artifact = new JsonObject();
			for (int i = 0; i < CREATE_ARTIFACT_ARGS.length; i++) {
				if (c.arg(i) != null && !c.arg(i).isJsonNull()) {
					artifact.add(CREATE_ARTIFACT_ARGS[i], c.arg(i));
				}
			}
			if (string(artifact, "title") == null || string(artifact, "title").trim().isEmpty()) { //$NON-NLS-1$ //$NON-NLS-2$
				throw Fault.illegalArgument("An artifact needs a title"); //$NON-NLS-1$
			}
			if (string(artifact, "status") == null || string(artifact, "status").isEmpty()) { //$NON-NLS-1$ //$NON-NLS-2$
				artifact.addProperty("status", defaultStatus(tracker)); //$NON-NLS-1$
			}
			checkArtifact(c, null, artifact);
			long now = System.currentTimeMillis();
			artifact.addProperty("createdBy", c.user); //$NON-NLS-1$
			artifact.addProperty("createdDate", now); //$NON-NLS-1$
			artifact.addProperty("lastModifiedDate", now); //$NON-NLS-1$
			artifact.addProperty("version", 1); //$NON-NLS-1$
			if (STATUS_CLASS_CLOSE.equals(statusClass(tracker, string(artifact, "status")))) { //$NON-NLS-1$
				artifact.addProperty("closeDate", now); //$NON-NLS-1$
			}
			store.add("artf", artifact); //$NON-NLS-1$
			attach(c, string(artifact, "id"), c.str(18), c.str(19), c.str(20)); //$NON-NLS-1$
			return as(artifactView(artifact), ArtifactDO.class);
		});
		on(client, "setArtifactData", c -> { //$NON-NLS-1$
			JsonObject changes = c.object(0);
			JsonObject stored = write(c, string(changes, "id"), "artf"); //$NON-NLS-1$ //$NON-NLS-2$
			checkVersion(stored, changes);
			JsonObject artifact = stored.deepCopy();
			copy(changes, artifact, ARTIFACT_KEYS);
			if (!artifact.has("folderId")) { //$NON-NLS-1$
				artifact.add("folderId", stored.get("folderId")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			checkArtifact(c, stored, artifact);
			long now = System.currentTimeMillis();
			JsonObject tracker = store.get(string(artifact, "folderId")); //$NON-NLS-1$
			boolean closed = STATUS_CLASS_CLOSE.equals(statusClass(tracker, string(artifact, "status"))); //$NON-NLS-1$
			if (!closed) {
				artifact.remove("closeDate"); //$NON-NLS-1$
			}
			else if (!artifact.has("closeDate")) { //$NON-NLS-1$
				artifact.addProperty("closeDate", now); //$NON-NLS-1$
			}
			artifact.addProperty("lastModifiedDate", now); //$NON-NLS-1$
			artifact.addProperty("lastModifiedBy", c.user); //$NON-NLS-1$
			artifact.addProperty("version", artifact.get("version").getAsInt() + 1); //$NON-NLS-1$ //$NON-NLS-2$
			store.put(artifact);
			comment(c, string(artifact, "id"), c.str(1)); //$NON-NLS-1$
			attach(c, string(artifact, "id"), c.str(2), c.str(3), c.str(4)); //$NON-NLS-1$
			return null;
		});
		on(client, "deleteArtifact", c -> { //$NON-NLS-1$
			write(c, c.str(0), "artf"); //$NON-NLS-1$
			delete(c.str(0));
			return null;
		});
		on(client, "createArtifactDependency", c -> { //$NON-NLS-1$
			write(c, c.str(0), "artf"); //$NON-NLS-1$
			store.get(c.str(1), "artf"); //$NON-NLS-1$
			if (c.str(0).equals(c.str(1)) || dependency(c.str(0), c.str(1)) != null
					|| dependency(c.str(1), c.str(0)) != null) {
				throw Fault.illegalArgument(c.str(1) + " cannot depend on " + c.str(0) + " (again)"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			JsonObject dependency = new JsonObject();
			dependency.addProperty("parentId", c.str(0)); //$NON-NLS-1$
			dependency.addProperty("childId", c.str(1)); //$NON-NLS-1$
			dependency.addProperty("description", c.str(2)); //$NON-NLS-1$
			store.add("dpnd", dependency); //$NON-NLS-1$
			return null;
		});
		on(client, "removeArtifactDependency", c -> { //$NON-NLS-1$
			write(c, c.str(0), "artf"); //$NON-NLS-1$
			JsonObject dependency = dependency(c.str(0), c.str(1));
			if (dependency == null) {
				throw new Fault("NoSuchObjectFault", c.str(1) + " does not depend on " + c.str(0)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			store.remove(string(dependency, "id")); //$NON-NLS-1$
			return null;
		});
		on(client, "getChildDependencyList", c -> dependencies(c, "parentId")); //$NON-NLS-1$ //$NON-NLS-2$
		on(client, "getParentDependencyList", c -> dependencies(c, "childId")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	// ---- PlanningClient: planning folders

	private void registerPlanningClient() {
		String client = "PlanningClient"; //$NON-NLS-1$
		on(client, "getPlanningFolderList", c -> { //$NON-NLS-1$
			read(c, c.str(0), "proj", "plan"); //$NON-NLS-1$ //$NON-NLS-2$
			return list(PlanningFolderList.class, planningFolders(c.str(0), c.bool(1)).stream());
		});
		on(client, "getPlanningFolderData", c -> as(opened(c, read(c, c.str(0), "plan")), PlanningFolderDO.class)); //$NON-NLS-1$ //$NON-NLS-2$
		on(client, "getPlanningStatusValues", c -> Protocol.GSON //$NON-NLS-1$
				.fromJson(array(read(c, c.str(0), "proj"), "planningStatusValues"), PlanningStatusValueDO[].class)); //$NON-NLS-1$ //$NON-NLS-2$
		on(client, "getArtifactListInPlanningFolder", c -> { //$NON-NLS-1$
			// the project is the root of its planning folders: its own artifacts are those in none of them
			read(c, c.str(0), "plan", "proj"); //$NON-NLS-1$ //$NON-NLS-2$
			boolean project = Store.prefix(c.str(0)).equals("proj"); //$NON-NLS-1$
			Set<String> folderIds = new HashSet<>();
			folderIds.add(project ? "" : c.str(0)); //$NON-NLS-1$
			if (c.bool(2)) {
				planningFolders(c.str(0), true).forEach(f -> folderIds.add(string(f, "id"))); //$NON-NLS-1$
			}
			return list(ArtifactsInPlanningFolderList.class, artifacts(c, project ? c.str(0) : null)
					.filter(a -> folderIds.contains(Objects.requireNonNullElse(string(a, "planningFolderId"), ""))) //$NON-NLS-1$ //$NON-NLS-2$
							.filter(artifactFilter(c.as(1, Filter[].class)))
							// TeamForge lists an unassigned artifact of a planning folder as assigned to "nobody"
							.peek(a -> a.addProperty("assignedTo", Objects.requireNonNullElse(string(a, "assignedTo"), "nobody")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		});
	}

	// ---- TaskClient: task groups, tasks and their dependencies

	private void registerTaskClient() {
		String client = "TaskClient"; //$NON-NLS-1$
		on(client, "getTaskGroupList", c -> { //$NON-NLS-1$
			read(c, c.str(0), "proj", "taskgrp"); //$NON-NLS-1$ //$NON-NLS-2$
			return list(TaskGroupList.class,
					store.all("taskgrp").filter(g -> c.str(0).equals(string(g, "parentFolderId")))); //$NON-NLS-1$ //$NON-NLS-2$
		});
		on(client, "getTaskGroupData", c -> as(read(c, c.str(0), "taskgrp"), TaskGroupDO.class)); //$NON-NLS-1$ //$NON-NLS-2$
		on(client, "getTaskList", c -> { //$NON-NLS-1$
			read(c, c.str(0), "taskgrp"); //$NON-NLS-1$
			Predicate<JsonObject> filter = filter(c.as(1, Filter[].class), TASK_FILTERS, Map.of(), Set.of());
			return list(TaskList.class, store.all("task").filter(t -> c.str(0).equals(string(t, "folderId"))) //$NON-NLS-1$ //$NON-NLS-2$
					.map(this::taskView).filter(filter));
		});
		on(client, "getTaskData", c -> as(taskView(opened(c, read(c, c.str(0), "task"))), TaskDO.class)); //$NON-NLS-1$ //$NON-NLS-2$
		on(client, "createTask", c -> { //$NON-NLS-1$
			write(c, c.str(0), "taskgrp"); //$NON-NLS-1$
			JsonObject task = new JsonObject();
			for (int i = 0; i < CREATE_TASK_ARGS.length; i++) {
				if (c.arg(i) != null && !c.arg(i).isJsonNull()) {
					task.add(CREATE_TASK_ARGS[i], c.arg(i));
				}
			}
			if (string(task, "title") == null || string(task, "title").trim().isEmpty()) { //$NON-NLS-1$ //$NON-NLS-2$
				throw Fault.illegalArgument("A task needs a title"); //$NON-NLS-1$
			}
			checkUser(string(task, "assignedTo")); //$NON-NLS-1$
			long now = System.currentTimeMillis();
			task.addProperty("createdBy", c.user); //$NON-NLS-1$
			task.addProperty("createdDate", now); //$NON-NLS-1$
			task.addProperty("lastModifiedDate", now); //$NON-NLS-1$
			task.addProperty("version", 1); //$NON-NLS-1$
			return as(store.add("task", task), TaskDO.class); //$NON-NLS-1$
		});
		on(client, "setTaskData", c -> { //$NON-NLS-1$
			JsonObject changes = c.object(0);
			JsonObject stored = write(c, string(changes, "id"), "task"); //$NON-NLS-1$ //$NON-NLS-2$
			checkVersion(stored, changes);
			JsonObject task = stored.deepCopy();
			copy(changes, task, TASK_KEYS);
			checkUser(string(task, "assignedTo")); //$NON-NLS-1$
			task.addProperty("lastModifiedDate", System.currentTimeMillis()); //$NON-NLS-1$
			task.addProperty("version", task.get("version").getAsInt() + 1); //$NON-NLS-1$ //$NON-NLS-2$
			store.put(task);
			comment(c, string(task, "id"), c.str(1)); //$NON-NLS-1$
			return null;
		});
		on(client, "deleteTask", c -> { //$NON-NLS-1$
			write(c, c.str(0), "task"); //$NON-NLS-1$
			delete(c.str(0));
			return null;
		});
		on(client, "getPredecessorTaskList", c -> taskDependencies(c, "successorId", "predecessorId")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		on(client, "getSuccessorTaskList", c -> taskDependencies(c, "predecessorId", "successorId")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		on(client, "createTaskDependency", c -> { //$NON-NLS-1$
			write(c, c.str(0), "task"); //$NON-NLS-1$
			store.get(c.str(1), "task"); //$NON-NLS-1$
			if (c.str(0).equals(c.str(1)) || taskDependency(c.str(0), c.str(1)) != null) {
				throw Fault.illegalArgument(c.str(1) + " cannot follow " + c.str(0) + " (again)"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			JsonObject dependency = new JsonObject();
			dependency.addProperty("predecessorId", c.str(0)); //$NON-NLS-1$
			dependency.addProperty("successorId", c.str(1)); //$NON-NLS-1$
			store.add("tdep", dependency); //$NON-NLS-1$
			return null;
		});
		on(client, "deleteTaskDependency", c -> { //$NON-NLS-1$
			write(c, c.str(0), "task"); //$NON-NLS-1$
			JsonObject dependency = taskDependency(c.str(0), c.str(1));
			if (dependency == null) {
				throw new Fault("NoSuchObjectFault", c.str(1) + " does not follow " + c.str(0)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			store.remove(string(dependency, "id")); //$NON-NLS-1$
			return null;
		});
	}

	// ---- FrsClient, TagClient, TeamClient, ScmClient, FileStorageClient, IntegrationDataClient

	private void registerOtherClients() {
		on("FrsClient", "getPackageList", c -> list(PackageList.class, children(c, "proj", "pkg", "projectId"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		on("FrsClient", "getReleaseList", c -> list(ReleaseList.class, children(c, "pkg", "rel", "packageId"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		on("TagClient", "listTags", c -> list(TagList.class, children(c, "proj", "tag", "projectId"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		on("TeamClient", "getTeamListForProject", //$NON-NLS-1$ //$NON-NLS-2$
				c -> list(TeamList.class, children(c, "proj", "team", "projectId"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		on("TeamClient", "getTeamMemberList", //$NON-NLS-1$ //$NON-NLS-2$
				c -> list(UserList.class, users(array(read(c, c.str(0), "team"), "memberUserNames")))); //$NON-NLS-1$ //$NON-NLS-2$
		on("ScmClient", "getRepositoryData", c -> as(read(c, c.str(0), "reps"), RepositoryDO.class)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		on("ScmClient", "getCommitData", c -> { //$NON-NLS-1$ //$NON-NLS-2$
			JsonObject commit = read(c, c.str(0), "cmmt").deepCopy(); //$NON-NLS-1$
			JsonObject files = new JsonObject();
			files.add("dataRows", array(commit, "files")); //$NON-NLS-1$ //$NON-NLS-2$
			commit.add("files", files); //$NON-NLS-1$
			return as(commit, CommitDO.class);
		});
		on("FileStorageClient", "uploadFile", c -> { //$NON-NLS-1$ //$NON-NLS-2$
			String fileId = newFile(c);
			store.files.get(fileId).writeBytes(c.as(0, byte[].class));
			return fileId;
		});
		on("FileStorageClient", "startFileUpload", this::newFile); //$NON-NLS-1$ //$NON-NLS-2$
		on("FileStorageClient", "write", c -> { //$NON-NLS-1$ //$NON-NLS-2$
			file(c.str(0)).writeBytes(c.as(1, byte[].class));
			return null;
		});
		on("FileStorageClient", "endFileUpload", c -> { //$NON-NLS-1$ //$NON-NLS-2$
			file(c.str(0));
			return null;
		});
		on("FileStorageClient", "downloadFileDirect", c -> { //$NON-NLS-1$ //$NON-NLS-2$
			read(c, c.str(0));
			return file(string(attachment(c.str(0), c.str(1)), "rawFileId")).toByteArray(); //$NON-NLS-1$
		});
		on("IntegrationDataClient", "getNamespaceId", c -> { //$NON-NLS-1$ //$NON-NLS-2$
			JsonObject namespace = namespace(c.str(0));
			if (namespace == null) {
				throw new Fault("NoSuchObjectFault", "No such namespace: " + c.str(0)); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return string(namespace, "id"); //$NON-NLS-1$
		});
		on("IntegrationDataClient", "registerNamespace", c -> { //$NON-NLS-1$ //$NON-NLS-2$
			JsonObject namespace = namespace(c.str(0));
			if (namespace == null) {
				if (c.user == null) {
					throw Fault.permissionDenied(c.str(0));
				}
				namespace = new JsonObject();
				namespace.addProperty("name", c.str(0)); //$NON-NLS-1$
				store.add("ns", namespace); //$NON-NLS-1$
			}
			return string(namespace, "id"); //$NON-NLS-1$
		});
		on("IntegrationDataClient", "getDataByKey", c -> { //$NON-NLS-1$ //$NON-NLS-2$
			store.get(c.str(0), "ns"); //$NON-NLS-1$
			read(c, c.str(1));
			return store.all("intd").filter(d -> c.str(0).equals(string(d, "namespaceId")) //$NON-NLS-1$ //$NON-NLS-2$
					&& c.str(1).equals(string(d, "objectId")) && c.str(2).equals(string(d, "key"))) //$NON-NLS-1$ //$NON-NLS-2$
					.map(d -> string(d, "value")).findFirst().orElse(null); //$NON-NLS-1$
		});
	}

	// ---- permissions

	/**
	 * @return the project an object belongs to (through its project, tracker, task group,
	 *         repository, package or the object it is attached to), or null
	 */
	JsonObject projectOf(JsonObject object) {
		if (object == null) {
			return null;
		}
		if (Store.prefix(string(object, "id")).equals("proj")) { //$NON-NLS-1$ //$NON-NLS-2$
			return object;
		}
		for (String key : new String[] { "projectId", "folderId", "packageId", "objectId" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			if (string(object, key) != null) {
				return projectOf(store.find(string(object, key)));
			}
		}
		return null;
	}

	boolean isMember(String user, JsonObject project) {
		JsonObject u = store.user(user);
		return u != null && (bool(u, "superUser") || array(project, "members").contains(new JsonPrimitive(user))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	boolean canRead(String user, JsonObject project) {
		return project == null || !bool(project, "private") || isMember(user, project); //$NON-NLS-1$
	}

	boolean canWrite(String user, JsonObject project) {
		return user != null && (project == null || (isMember(user, project) && !bool(project, "locked"))); //$NON-NLS-1$
	}

	/**
	 * Remembers that the user opened the object (see {@link Store#recent}).
	 * 
	 * @return the object
	 */
	JsonObject opened(Call c, JsonObject object) {
		store.opened(c.user, string(object, "id")); //$NON-NLS-1$
		return object;
	}

	/**
	 * @return the object if the user can read it
	 */
	JsonObject read(Call c, String id, String... prefixes) {
		JsonObject object = store.get(id, prefixes);
		if (!canRead(c.user, projectOf(object))) {
			throw Fault.permissionDenied(id);
		}
		return object;
	}

	/**
	 * @return the object if the user can change it
	 */
	JsonObject write(Call c, String id, String... prefixes) {
		JsonObject object = store.get(id, prefixes);
		if (!canWrite(c.user, projectOf(object))) {
			throw Fault.permissionDenied(id);
		}
		return object;
	}

	// ---- artifacts

	/**
	 * @return the readable artifacts of a tracker, project or planning folder (all if null), as views
	 */
	Stream<JsonObject> artifacts(Call c, String containerId) {
		String kind = containerId == null ? null : Store.prefix(read(c, containerId, "tracker", "proj", "plan") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.get("id").getAsString()); //$NON-NLS-1$
		return store.all("artf").filter(a -> canRead(c.user, projectOf(a))).map(this::artifactView) //$NON-NLS-1$
				.filter(a -> kind == null || containerId.equals(string(a, kind.equals("tracker") ? "folderId" //$NON-NLS-1$ //$NON-NLS-2$
						: kind.equals("proj") ? "projectId" : "planningFolderId"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * @return the artifact with what is derived from other objects: tracker, project, paths,
	 *         status class, full names and release titles
	 */
	JsonObject artifactView(JsonObject artifact) {
		JsonObject view = artifact.deepCopy();
		if ("".equals(string(view, "teamId"))) { // taken out of its team: TeamForge answers no team //$NON-NLS-1$ //$NON-NLS-2$
			view.remove("teamId"); //$NON-NLS-1$
		}
		JsonObject tracker = store.find(string(artifact, "folderId")); //$NON-NLS-1$
		JsonObject project = projectOf(artifact);
		view.addProperty("folderTitle", string(tracker, "title")); //$NON-NLS-1$ //$NON-NLS-2$
		view.addProperty("folderPathString", string(tracker, "path")); //$NON-NLS-1$ //$NON-NLS-2$
		view.addProperty("projectId", string(project, "id")); //$NON-NLS-1$ //$NON-NLS-2$
		view.addProperty("projectTitle", string(project, "title")); //$NON-NLS-1$ //$NON-NLS-2$
		view.addProperty("projectPathString", string(project, "path")); //$NON-NLS-1$ //$NON-NLS-2$
		view.addProperty("path", string(project, "path") + "/" + string(tracker, "path") + "/" + string(artifact, "id")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		view.addProperty("statusClass", statusClass(tracker, string(artifact, "status"))); //$NON-NLS-1$ //$NON-NLS-2$
		view.addProperty("assignedToFullname", fullName(string(artifact, "assignedTo"))); //$NON-NLS-1$ //$NON-NLS-2$
		view.addProperty("submittedByFullname", fullName(string(artifact, "createdBy"))); //$NON-NLS-1$ //$NON-NLS-2$
		view.addProperty("reportedInReleaseTitle", string(store.find(string(artifact, "reportedReleaseId")), "title")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		view.addProperty("resolvedInReleaseTitle", string(store.find(string(artifact, "resolvedReleaseId")), "title")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (!view.has("flexFields")) { // TeamForge answers an empty set, not none //$NON-NLS-1$
			JsonObject none = new JsonObject();
			Stream.of("names", "types", "values").forEach(key -> none.add(key, new JsonArray())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			view.add("flexFields", none); //$NON-NLS-1$
		}
		return view;
	}

	/**
	 * @return the class ({@code Open} or {@code Close}) of a status of the tracker's status field
	 */
	static String statusClass(JsonObject tracker, String status) {
		return fields(tracker).filter(f -> "status".equals(string(f, "name"))) //$NON-NLS-1$ //$NON-NLS-2$
				.flatMap(f -> array(f, "fieldValues").asList().stream()).map(JsonElement::getAsJsonObject) //$NON-NLS-1$
				.filter(v -> Objects.equals(status, string(v, "value"))).map(v -> string(v, "valueClass")) //$NON-NLS-1$ //$NON-NLS-2$
				.filter(Objects::nonNull).findFirst().orElse("Open"); //$NON-NLS-1$
	}

	/**
	 * @return the default value of the tracker's status field (else its first value)
	 */
	private static String defaultStatus(JsonObject tracker) {
		List<JsonObject> values = fields(tracker).filter(f -> "status".equals(string(f, "name"))) //$NON-NLS-1$ //$NON-NLS-2$
				.flatMap(f -> array(f, "fieldValues").asList().stream()).map(JsonElement::getAsJsonObject) //$NON-NLS-1$
				.collect(Collectors.toList());
		return values.stream().filter(v -> bool(v, "isDefault")).findFirst() //$NON-NLS-1$
				.or(() -> values.stream().findFirst()).map(v -> string(v, "value")).orElse(null); //$NON-NLS-1$
	}

	/**
	 * Checks a new or changed artifact: its tracker, the objects it refers to, the tracker's
	 * workflow and the planning folder rule (no items go into a closed planning folder).
	 */
	private void checkArtifact(Call c, JsonObject old, JsonObject artifact) {
		String id = old == null ? "the new artifact" : string(old, "id"); //$NON-NLS-1$ //$NON-NLS-2$
		JsonObject tracker = write(c, string(artifact, "folderId"), "tracker"); //$NON-NLS-1$ //$NON-NLS-2$
		String[][] references = { { "planningFolderId", "plan" }, { "teamId", "team" }, { "reportedReleaseId", "rel" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				{ "resolvedReleaseId", "rel" } }; //$NON-NLS-1$ //$NON-NLS-2$
		for (String[] reference : references) {
			String referenced = string(artifact, reference[0]);
			if (referenced != null && !referenced.isEmpty()) { // "" is none
				store.get(referenced, reference[1]);
			}
		}
		checkUser(string(artifact, "assignedTo")); //$NON-NLS-1$
		String from = old == null ? null : string(old, "status"); //$NON-NLS-1$
		String to = string(artifact, "status"); //$NON-NLS-1$
		JsonArray workflow = array(tracker, "workflow"); //$NON-NLS-1$
		boolean checked = old == null ? workflow.asList().stream().anyMatch(t -> string(t.getAsJsonObject(), "fromStatusName") == null) //$NON-NLS-1$
				: !workflow.isEmpty() && !Objects.equals(from, to);
		if (checked && workflow.asList().stream().map(JsonElement::getAsJsonObject)
				.noneMatch(t -> Objects.equals(from, string(t, "fromStatusName")) //$NON-NLS-1$
						&& Objects.equals(to, string(t, "toStatusName")))) { //$NON-NLS-1$
			throw new Fault("WorkflowViolationFault", "Cannot change " + id + ": the status transition from " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ (from == null ? "(new)" : from) + " to " + to + " is not allowed by the workflow of " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ string(tracker, "id")); //$NON-NLS-1$
		}
		String folderId = string(artifact, "planningFolderId"); //$NON-NLS-1$
		if (folderId != null && !folderId.isEmpty() && !folderId.equals(old == null ? null : string(old, "planningFolderId"))) { //$NON-NLS-1$
			JsonObject folder = store.get(folderId);
			String folderClass = string(folder, "statusClass"); //$NON-NLS-1$
			if (folderClass == null) {
				folderClass = array(projectOf(folder), "planningStatusValues").asList().stream() //$NON-NLS-1$
						.map(JsonElement::getAsJsonObject).filter(v -> Objects.equals(string(v, "value"), string(folder, "status"))) //$NON-NLS-1$ //$NON-NLS-2$
						.map(v -> string(v, "valueClass")).findFirst().orElse(null); //$NON-NLS-1$
			}
			if (STATUS_CLASS_CLOSE.equals(folderClass)) {
				throw new Fault(Protocol.PLANNING_FOLDER_RULE_VIOLATION_FAULT, "Planning folder rule violation: " //$NON-NLS-1$
						+ string(folder, "title") + " (" + folderId + ") is closed and takes no more items"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		if (artifact.has("tagNames")) { //$NON-NLS-1$
			String projectId = string(tracker, "projectId"); //$NON-NLS-1$
			for (JsonElement name : array(artifact, "tagNames")) { //$NON-NLS-1$
				if (store.all("tag").noneMatch(t -> projectId.equals(string(t, "projectId")) //$NON-NLS-1$ //$NON-NLS-2$
						&& name.getAsString().equals(string(t, "name")))) { //$NON-NLS-1$
					JsonObject tag = new JsonObject();
					tag.addProperty("projectId", projectId); //$NON-NLS-1$
					tag.add("name", name); //$NON-NLS-1$
					store.add("tag", tag); //$NON-NLS-1$
				}
			}
		}
	}

	static void checkVersion(JsonObject stored, JsonObject changes) {
		int version = changes.has("version") ? changes.get("version").getAsInt() : 0; //$NON-NLS-1$ //$NON-NLS-2$
		if (version != stored.get("version").getAsInt()) { //$NON-NLS-1$
			throw new Fault("VersionMismatchFault", "Version mismatch: " + string(stored, "id") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ " was changed by someone else since it was read"); //$NON-NLS-1$
		}
	}

	void checkUser(String userName) {
		if (userName != null && !userName.isEmpty() && !userName.equals("nobody") && store.user(userName) == null) { // "" is none //$NON-NLS-1$
			throw Fault.illegalArgument("No such user: " + userName); //$NON-NLS-1$
		}
	}

	private JsonObject dependency(String parentId, String childId) {
		return store.all("dpnd").filter(d -> parentId.equals(string(d, "parentId")) //$NON-NLS-1$ //$NON-NLS-2$
				&& childId.equals(string(d, "childId"))).findFirst().orElse(null); //$NON-NLS-1$
	}

	/**
	 * @param key {@code parentId} for the children of the artifact, {@code childId} for its parents
	 */
	private ArtifactDependencyList dependencies(Call c, String key) {
		read(c, c.str(0), "artf"); //$NON-NLS-1$
		return list(ArtifactDependencyList.class, store.all("dpnd").filter(d -> c.str(0).equals(string(d, key))) //$NON-NLS-1$
				.map(d -> {
					JsonObject row = new JsonObject();
					for (String[] end : new String[][] { { "origin", "parentId" }, { "target", "childId" } }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						JsonObject artifact = store.find(string(d, end[1]));
						row.addProperty(end[0] + "Id", string(d, end[1])); //$NON-NLS-1$
						row.addProperty(end[0] + "Title", string(artifact, "title")); //$NON-NLS-1$ //$NON-NLS-2$
						row.addProperty(end[0] + "Status", string(artifact, "status")); //$NON-NLS-1$ //$NON-NLS-2$
						row.addProperty(end[0] + "StatusClass", //$NON-NLS-1$
								statusClass(store.find(string(artifact, "folderId")), string(artifact, "status"))); //$NON-NLS-1$ //$NON-NLS-2$
					}
					row.addProperty("description", string(d, "description")); //$NON-NLS-1$ //$NON-NLS-2$
					row.addProperty("hasViewPermission", canRead(c.user, projectOf(store.find(string(d, "childId"))))); //$NON-NLS-1$ //$NON-NLS-2$
					return row;
				}));
	}

	// ---- planning folders and tasks

	/**
	 * @return the planning folders directly in a project or planning folder, or all below it
	 */
	List<JsonObject> planningFolders(String parentId, boolean recursive) {
		List<JsonObject> result = new ArrayList<>();
		boolean project = Store.prefix(parentId).equals("proj"); //$NON-NLS-1$
		store.all("plan").filter(f -> { //$NON-NLS-1$
			String parent = string(f, "parentFolderId"); //$NON-NLS-1$
			boolean topFolder = parent == null || !Store.prefix(parent).equals("plan"); //$NON-NLS-1$
			return parentId.equals(parent) || (project && topFolder && parentId.equals(string(f, "projectId"))); //$NON-NLS-1$
		}).forEach(f -> {
			result.add(f);
			if (recursive) {
				result.addAll(planningFolders(string(f, "id"), true)); //$NON-NLS-1$
			}
		});
		return result;
	}

	JsonObject taskView(JsonObject task) {
		JsonObject group = store.find(string(task, "folderId")); //$NON-NLS-1$
		JsonObject project = projectOf(group);
		JsonObject view = task.deepCopy();
		view.addProperty("assignedToFullName", fullName(string(task, "assignedTo"))); //$NON-NLS-1$ //$NON-NLS-2$
		view.addProperty("createdByFullName", fullName(string(task, "createdBy"))); //$NON-NLS-1$ //$NON-NLS-2$
		view.addProperty("folderPath", string(group, "path")); //$NON-NLS-1$ //$NON-NLS-2$
		view.addProperty("folderTitle", string(group, "title")); //$NON-NLS-1$ //$NON-NLS-2$
		view.addProperty("parentFolderId", string(group, "parentFolderId")); //$NON-NLS-1$ //$NON-NLS-2$
		view.addProperty("projectId", string(project, "id")); //$NON-NLS-1$ //$NON-NLS-2$
		view.addProperty("projectTitle", string(project, "title")); //$NON-NLS-1$ //$NON-NLS-2$
		view.addProperty("path", string(project, "path") + "/" + string(group, "path") + "/" + string(task, "id")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		return view;
	}

	private JsonObject taskDependency(String predecessorId, String successorId) {
		return store.all("tdep").filter(d -> predecessorId.equals(string(d, "predecessorId")) //$NON-NLS-1$ //$NON-NLS-2$
				&& successorId.equals(string(d, "successorId"))).findFirst().orElse(null); //$NON-NLS-1$
	}

	/**
	 * @return the tasks at the other end ({@code result} key) of the dependencies whose
	 *         {@code key} is the task
	 */
	private TaskList taskDependencies(Call c, String key, String result) {
		read(c, c.str(0), "task"); //$NON-NLS-1$
		return list(TaskList.class, store.all("tdep").filter(d -> c.str(0).equals(string(d, key))) //$NON-NLS-1$
				.map(d -> store.find(string(d, result))).filter(Objects::nonNull).map(this::taskView));
	}

	// ---- comments, attachments, files, other objects

	private void comment(Call c, String objectId, String text) {
		if (text != null && !text.trim().isEmpty()) {
			JsonObject comment = new JsonObject();
			comment.addProperty("objectId", objectId); //$NON-NLS-1$
			comment.addProperty("description", text); //$NON-NLS-1$
			comment.addProperty("createdBy", c.user); //$NON-NLS-1$
			comment.addProperty("dateCreated", System.currentTimeMillis()); //$NON-NLS-1$
			store.add("cmnt", comment); //$NON-NLS-1$
		}
	}

	private void attach(Call c, String objectId, String fileName, String mimeType, String fileId) {
		if (fileId != null && !fileId.isEmpty()) {
			JsonObject attachment = new JsonObject();
			attachment.addProperty("objectId", objectId); //$NON-NLS-1$
			attachment.addProperty("fileName", fileName); //$NON-NLS-1$
			attachment.addProperty("mimetype", mimeType); //$NON-NLS-1$
			attachment.addProperty("rawFileId", fileId); //$NON-NLS-1$
			attachment.addProperty("fileSize", String.valueOf(file(fileId).size())); //$NON-NLS-1$
			attachment.addProperty("createdBy", c.user); //$NON-NLS-1$
			attachment.addProperty("dateCreated", System.currentTimeMillis()); //$NON-NLS-1$
			store.add("atch", attachment); //$NON-NLS-1$
		}
	}

	/**
	 * @param id the id of the attachment or of its file
	 */
	private JsonObject attachment(String objectId, String id) {
		return store.all("atch").filter(a -> objectId.equals(string(a, "objectId")) //$NON-NLS-1$ //$NON-NLS-2$
				&& (id.equals(string(a, "id")) || id.equals(string(a, "rawFileId")))).findFirst() //$NON-NLS-1$ //$NON-NLS-2$
				.orElseThrow(() -> Fault.noSuchObject(id));
	}

	private String newFile(Call c) {
		if (c.user == null) {
			throw Fault.permissionDenied("file storage"); //$NON-NLS-1$
		}
		String fileId = store.newId("file"); //$NON-NLS-1$
		store.files.put(fileId, new ByteArrayOutputStream());
		return fileId;
	}

	private ByteArrayOutputStream file(String fileId) {
		ByteArrayOutputStream file = store.files.get(fileId);
		if (file == null) {
			throw Fault.noSuchObject(fileId);
		}
		return file;
	}

	/**
	 * Deletes an object with its comments, attachments, associations and dependencies.
	 */
	void delete(String id) {
		List<String> ids = Stream.of("cmnt", "atch", "assc", "dpnd", "tdep").flatMap(store::all) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				.filter(o -> Stream.of("objectId", "originId", "targetId", "parentId", "childId", "predecessorId", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
						"successorId").anyMatch(k -> id.equals(string(o, k)))) //$NON-NLS-1$
				.map(o -> string(o, "id")).collect(Collectors.toList()); //$NON-NLS-1$
		ids.forEach(store::remove);
		store.remove(id);
	}

	private JsonObject association(String originId, String targetId) {
		return store.all("assc").filter(a -> originId.equals(string(a, "originId")) //$NON-NLS-1$ //$NON-NLS-2$
				&& targetId.equals(string(a, "targetId"))).findFirst().orElse(null); //$NON-NLS-1$
	}

	private JsonObject namespace(String name) {
		return store.all("ns").filter(n -> Objects.equals(name, string(n, "name"))).findFirst().orElse(null); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return the readable objects of a kind whose {@code key} is the parent of the given kind
	 */
	private Stream<JsonObject> children(Call c, String parentKind, String kind, String key) {
		String parentId = string(read(c, c.str(0), parentKind), "id"); //$NON-NLS-1$
		return store.all(kind).filter(o -> parentId.equals(string(o, key)));
	}

	/**
	 * @return the users with the given user names (unknown names are left out)
	 */
	Stream<JsonObject> users(JsonArray userNames) {
		return userNames.asList().stream().map(n -> store.user(n.getAsString())).filter(Objects::nonNull);
	}

	String fullName(String userName) {
		return string(store.user(userName), "fullName"); //$NON-NLS-1$
	}

	/**
	 * @return the title of any object (the full name of a user), or its id
	 */
	String title(String id) {
		JsonObject object = store.find(id);
		String title = string(object, "title"); //$NON-NLS-1$
		return title != null ? title : object != null && string(object, "fullName") != null ? string(object, "fullName") : id; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return the fields of a tracker, with a display order (their place if none is given)
	 */
	static Stream<JsonObject> fields(JsonObject tracker) {
		JsonArray fields = array(tracker, "fields"); //$NON-NLS-1$
		List<JsonObject> result = new ArrayList<>();
		for (int i = 0; i < fields.size(); i++) {
			JsonObject field = fields.get(i).getAsJsonObject().deepCopy();
			if (!field.has("displayOrder")) { //$NON-NLS-1$
				field.addProperty("displayOrder", i + 1); //$NON-NLS-1$
			}
			result.add(field);
		}
		return result.stream();
	}

	// ---- filters and sorting

	private Predicate<JsonObject> artifactFilter(Filter[] filters) {
		Set<String> flexFields = store.all("tracker").flatMap(SdkCalls::fields).map(f -> string(f, "name")) //$NON-NLS-1$ //$NON-NLS-2$
				.collect(Collectors.toSet());
		return filter(filters, ARTIFACT_FILTERS, DATE_FILTERS, flexFields);
	}

	/**
	 * Filters of the same name are alternatives, filters of different names must all match. A
	 * missing value matches {@code nobody}, {@code None} and the empty text.
	 * 
	 * @param keys the filter names and the keys they compare with
	 * @param dates the date filter names, the key they compare with and whether they are lower bounds
	 * @param flexFields the names of flex fields that can be filtered on
	 */
	private static Predicate<JsonObject> filter(Filter[] filters, Map<String, String[]> keys, Map<String, Object[]> dates,
			Set<String> flexFields) {
		if (filters == null || filters.length == 0) {
			return o -> true;
		}
		Map<String, List<String>> byName = new LinkedHashMap<>();
		for (Filter filter : filters) {
			if (!keys.containsKey(filter.getName()) && !dates.containsKey(filter.getName())
					&& !flexFields.contains(filter.getName())) {
				throw new Fault("InvalidFilterFault", "Invalid filter: " + filter.getName()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			byName.computeIfAbsent(filter.getName(), n -> new ArrayList<>()).add(filter.getValue());
		}
		return o -> byName.entrySet().stream()
				.allMatch(e -> e.getValue().stream().anyMatch(v -> matches(o, e.getKey(), v, keys, dates.get(e.getKey()))));
	}

	private static boolean matches(JsonObject object, String name, String value, Map<String, String[]> keys,
			Object[] dateFilter) {
		if (dateFilter != null) {
			Date date = Protocol.toDate(object.get((String) dateFilter[0]));
			Date limit = parseFilterDate(name, value);
			return date != null && ((Boolean) dateFilter[1] ? !date.before(limit) : !date.after(limit));
		}
		String[] compared = keys.get(name);
		if (compared != null) {
			for (String key : compared) {
				String actual = string(object, key);
				if (actual == null ? value == null || value.isEmpty() || value.equals("nobody") || value.equals("None") //$NON-NLS-1$ //$NON-NLS-2$
						: actual.equals(value)) {
					return true;
				}
			}
			return false;
		}
		JsonObject flexFields = object.has("flexFields") ? object.getAsJsonObject("flexFields") : new JsonObject(); //$NON-NLS-1$ //$NON-NLS-2$
		JsonArray names = array(flexFields, "names"); //$NON-NLS-1$
		for (int i = 0; i < names.size(); i++) {
			if (names.get(i).getAsString().equals(name)) {
				JsonElement actual = array(flexFields, "values").get(i); //$NON-NLS-1$
				String type = array(flexFields, "types").size() > i ? array(flexFields, "types").get(i).getAsString() : null; //$NON-NLS-1$ //$NON-NLS-2$
				if (actual.isJsonNull() || actual.getAsString().isEmpty()) {
					if (value == null || value.isEmpty() || value.equals("nobody") || value.equals("None")) { //$NON-NLS-1$ //$NON-NLS-2$
						return true;
					}
				}
				else if ("Date".equals(type)) { //$NON-NLS-1$
					long day = 24L * 3600 * 1000;
					if (Protocol.toDate(actual).getTime() / day == parseFilterDate(name, value).getTime() / day) {
						return true;
					}
				}
				else if (actual.getAsString().equals(value)) {
					return true;
				}
			}
		}
		return false;
	}

	private static Date parseFilterDate(String name, String value) {
		try {
			return ((DateFormat) Filter.DATE_FORMAT.clone()).parse(value);
		}
		catch (ParseException | NullPointerException e) {
			throw new Fault("InvalidFilterFault", "Invalid date in filter " + name + ": " + value); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * Numbers compare as numbers, other values as text ignoring case; missing values come last.
	 */
	private static Comparator<JsonObject> sorting(SortKey[] sortKeys) {
		Comparator<JsonObject> result = (a, b) -> 0;
		for (SortKey sortKey : sortKeys == null ? new SortKey[0] : sortKeys) {
			String key = ARTIFACT_FILTERS.containsKey(sortKey.getName()) ? ARTIFACT_FILTERS.get(sortKey.getName())[0]
					: sortKey.getName();
			Comparator<JsonObject> byKey = (a, b) -> {
				JsonElement x = a.get(key);
				JsonElement y = b.get(key);
				boolean xMissing = x == null || x.isJsonNull();
				boolean yMissing = y == null || y.isJsonNull();
				if (xMissing || yMissing) {
					return Boolean.compare(xMissing, yMissing);
				}
				int order = x.isJsonPrimitive() && x.getAsJsonPrimitive().isNumber() && y.getAsJsonPrimitive().isNumber()
						? Double.compare(x.getAsDouble(), y.getAsDouble())
						: x.getAsString().compareToIgnoreCase(y.getAsString());
				return sortKey.isAscending() ? order : -order;
			};
			result = result.thenComparing(byKey);
		}
		return result;
	}

	// ---- results

	static <T> T as(JsonObject object, Class<T> type) {
		return Protocol.GSON.fromJson(object, type);
	}

	/**
	 * @return an SDK list ({@code dataRows}) of the rows
	 */
	static <T> T list(Class<T> type, Stream<JsonObject> rows) {
		JsonObject list = new JsonObject();
		list.add("dataRows", rows.collect(toArray())); //$NON-NLS-1$
		return Protocol.GSON.fromJson(list, type);
	}

	static Collector<JsonObject, JsonArray, JsonArray> toArray() {
		return Collector.of(JsonArray::new, JsonArray::add, (a, b) -> {
			a.addAll(b);
			return a;
		});
	}

	private static JsonObject with(JsonObject object, String key, String value) {
		JsonObject copy = object.deepCopy();
		copy.addProperty(key, value);
		return copy;
	}

	private static void copy(JsonObject from, JsonObject to, String[] keys) {
		for (String key : keys) {
			if (from.has(key) && !from.get(key).isJsonNull()) {
				to.add(key, from.get(key));
			}
			else {
				to.remove(key);
			}
		}
	}

	private static long number(String id) {
		String digits = id.substring(Store.prefix(id).length());
		return digits.isEmpty() ? 0 : Long.parseLong(digits);
	}
}
