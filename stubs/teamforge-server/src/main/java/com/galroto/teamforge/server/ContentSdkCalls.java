// Stand-in TeamForge server: the SDK calls of the main plug-in's SoapClient (documents, forums, file releases, planning folders, task groups, audit history)
package com.galroto.teamforge.server;

import static com.galroto.teamforge.server.SdkCalls.as;
import static com.galroto.teamforge.server.SdkCalls.list;
import static com.galroto.teamforge.server.Store.array;
import static com.galroto.teamforge.server.Store.string;

import com.galroto.teamforge.api.discussion.ForumList;
import com.galroto.teamforge.api.document.DocumentDO;
import com.galroto.teamforge.api.document.DocumentFolderDO;
import com.galroto.teamforge.api.document.DocumentFolderList;
import com.galroto.teamforge.api.document.DocumentList;
import com.galroto.teamforge.api.document.OrderedDocumentFolderFieldRow;
import com.galroto.teamforge.api.frs.FrsFileDO;
import com.galroto.teamforge.api.frs.FrsFileList;
import com.galroto.teamforge.api.frs.PackageDO;
import com.galroto.teamforge.api.frs.ReleaseDO;
import com.galroto.teamforge.api.internal.Protocol;
import com.galroto.teamforge.api.main.AuditHistoryList;
import com.galroto.teamforge.api.planning.PlanningFolderDO;
import com.galroto.teamforge.api.tag.TagList;
import com.galroto.teamforge.api.task.TaskGroupDO;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Registers with {@link SdkCalls} the calls that the main plug-in's SoapClient makes beyond those
 * of the tracker core: DocumentClient (document folders, documents and their versions),
 * DiscussionClient (forums), FrsClient (packages, releases, files), PlanningClient (changes of
 * planning folders, ranks), TaskClient (task groups), TrackerClient (order of trackers), TagClient
 * (tags of an object) and TeamForgeClient (server settings, audit history).
 * <p>
 * Documents keep their versions in {@code versions} ({@code version}, {@code fileName},
 * {@code mimeType}, {@code fileId} or {@code url}, {@code versionComment}, who and when); changes
 * of artifacts, planning folders, packages, releases and documents are recorded as audit history
 * ({@code hist} objects).
 */
class ContentSdkCalls {
	/** The keys of an artifact whose changes are recorded in its audit history. */
	private static final String[] ARTIFACT_HISTORY_KEYS = { "title", "description", "status", "category", "group", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"customer", "priority", "assignedTo", "estimatedEffort", "remainingEffort", "actualEffort", "points", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			"planningFolderId", "teamId", "reportedReleaseId", "resolvedReleaseId" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/** The keys of a planning folder that setPlanningFolderData changes. */
	private static final String[] PLANNING_FOLDER_KEYS = { "title", "description", "startDate", "endDate", "status", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"releaseId", "capacity", "pointsCapacity", "trackerUnitId", "burndownViewMode", "folderType" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	/** The keys of a document that setDocumentData changes. */
	private static final String[] DOCUMENT_KEYS = { "title", "description", "status", "flexFields" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/** The keys of a version of a document. */
	private static final String[] VERSION_KEYS = { "version", "versionComment", "fileName", "mimeType", "fileId", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"fileSize", "url", "createdBy", "createdDate" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private final Store store;

	private final SdkCalls calls;

	ContentSdkCalls(Store store, SdkCalls calls) {
		this.store = store;
		this.calls = calls;
	}

	void register() {
		calls.on("TeamForgeClient", "getConfigurationValue", c -> string(store.settings, c.str(0))); //$NON-NLS-1$ //$NON-NLS-2$
		calls.on("TeamForgeClient", "getAuditHistoryList", c -> { //$NON-NLS-1$ //$NON-NLS-2$
			calls.read(c, c.str(0));
			return list(AuditHistoryList.class, store.all("hist").filter(h -> c.str(0).equals(string(h, "objectId"))) //$NON-NLS-1$ //$NON-NLS-2$
					.filter(h -> c.bool(1) || !Store.bool(h, "derived")) //$NON-NLS-1$
					.sorted(Comparator.comparing((JsonObject h) -> h.get("dateModified").getAsLong()).reversed()) //$NON-NLS-1$
					.map(h -> with(h, "modifierFullName", calls.fullName(string(h, "modifiedBy"))))); //$NON-NLS-1$ //$NON-NLS-2$
		});
		calls.on("TrackerClient", "reorderTrackers", c -> { //$NON-NLS-1$ //$NON-NLS-2$
			reorder(c, c.as(0, String[].class));
			return null;
		});
		SdkCalls.Handler setArtifactData = calls.handler("TrackerClient", "setArtifactData"); //$NON-NLS-1$ //$NON-NLS-2$
		calls.on("TrackerClient", "setArtifactData", c -> { //$NON-NLS-1$ //$NON-NLS-2$
			JsonObject changes = c.object(0);
			JsonObject old = store.get(string(changes, "id"), "artf").deepCopy(); //$NON-NLS-1$ //$NON-NLS-2$
			Object result = setArtifactData.handle(c);
			history(c, old, store.get(string(old, "id")), ARTIFACT_HISTORY_KEYS, c.str(1)); //$NON-NLS-1$
			return result;
		});
		calls.on("TagClient", "getObjectTagList", c -> { //$NON-NLS-1$ //$NON-NLS-2$
			JsonObject object = calls.read(c, c.str(0));
			JsonArray tagIds = array(object, "tagIds"); //$NON-NLS-1$
			JsonArray tagNames = array(object, "tagNames"); //$NON-NLS-1$
			String projectId = string(calls.projectOf(object), "id"); //$NON-NLS-1$
			return list(TagList.class, store.all("tag").filter(t -> tagIds.contains(t.get("id")) //$NON-NLS-1$ //$NON-NLS-2$
					|| (tagNames.contains(t.get("name")) && Objects.equals(projectId, string(t, "projectId"))))); //$NON-NLS-1$ //$NON-NLS-2$
		});
		registerPlanning();
		registerTaskGroups();
		registerFrs();
		registerDocuments();
		calls.on("DiscussionClient", "getForumList", c -> { //$NON-NLS-1$ //$NON-NLS-2$
			String projectId = string(calls.read(c, c.str(0), "proj"), "id"); //$NON-NLS-1$ //$NON-NLS-2$
			return list(ForumList.class, store.all("forum").filter(f -> projectId.equals(string(f, "projectId")))); //$NON-NLS-1$ //$NON-NLS-2$
		});
	}

	// ---- planning folders

	private void registerPlanning() {
		String client = "PlanningClient"; //$NON-NLS-1$
		calls.on(client, "createPlanningFolder", c -> { //$NON-NLS-1$
			JsonObject parent = calls.write(c, c.str(0), "proj", "plan"); //$NON-NLS-1$ //$NON-NLS-2$
			JsonObject project = calls.projectOf(parent);
			requireTitle(c.str(1));
			JsonObject folder = new JsonObject();
			folder.addProperty("projectId", string(project, "id")); //$NON-NLS-1$ //$NON-NLS-2$
			folder.addProperty("parentFolderId", parent == project ? planningApp(project) : c.str(0)); //$NON-NLS-1$
			String[] keys = { "title", "description", "startDate", "endDate", "status", "capacity", "pointsCapacity", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
					"releaseId", "trackerUnitId", "burndownViewMode", "folderType" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			for (int i = 0; i < keys.length; i++) {
				if (c.arg(i + 1) != null && !c.arg(i + 1).isJsonNull()) {
					folder.add(keys[i], c.arg(i + 1));
				}
			}
			store.add("plan", folder); //$NON-NLS-1$
			folder.addProperty("path", string(parent, "path") + "." + string(folder, "id")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			setStatusClass(folder);
			return as(folder, PlanningFolderDO.class);
		});
		calls.on(client, "setPlanningFolderData", c -> { //$NON-NLS-1$
			JsonObject changes = c.object(0);
			JsonObject folder = calls.write(c, string(changes, "id"), "plan"); //$NON-NLS-1$ //$NON-NLS-2$
			requireTitle(string(changes, "title")); //$NON-NLS-1$
			JsonObject old = folder.deepCopy();
			for (String key : PLANNING_FOLDER_KEYS) {
				if (changes.has(key) && !changes.get(key).isJsonNull()) {
					folder.add(key, changes.get(key));
				} else {
					folder.remove(key);
				}
			}
			setStatusClass(folder);
			history(c, old, folder, PLANNING_FOLDER_KEYS, null);
			return null;
		});
		calls.on(client, "deletePlanningFolder", c -> { //$NON-NLS-1$
			calls.write(c, c.str(0), "plan"); //$NON-NLS-1$
			deletePlanningFolder(c.str(0));
			return null;
		});
		calls.on(client, "movePlanningFolder", c -> { //$NON-NLS-1$
			JsonObject folder = calls.write(c, c.str(0), "plan"); //$NON-NLS-1$
			JsonObject parent = calls.write(c, c.str(1), "proj", "plan"); //$NON-NLS-1$ //$NON-NLS-2$
			for (JsonObject p = parent; p != null && string(p, "id").startsWith("plan"); p = store.find(string(p, "parentFolderId"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if (c.str(0).equals(string(p, "id"))) { //$NON-NLS-1$
					throw Fault.illegalArgument(c.str(0) + " cannot be moved into itself or its sub folders"); //$NON-NLS-1$
				}
			}
			if (SdkCalls.STATUS_CLASS_CLOSE.equals(string(parent, "statusClass"))) { //$NON-NLS-1$
				throw new Fault(Protocol.PLANNING_FOLDER_RULE_VIOLATION_FAULT, "Planning folder rule violation: " //$NON-NLS-1$
						+ string(parent, "title") + " (" + c.str(1) + ") is closed and takes no more folders"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			JsonObject project = calls.projectOf(parent);
			folder.addProperty("parentFolderId", parent == project ? planningApp(project) : c.str(1)); //$NON-NLS-1$
			return null;
		});
		calls.on(client, "reorderPlanningFolders", c -> { //$NON-NLS-1$
			reorder(c, c.as(1, String[].class));
			return null;
		});
		calls.on(client, "setArtifactRank", c -> { //$NON-NLS-1$
			calls.read(c, c.str(0), "plan"); //$NON-NLS-1$
			JsonObject artifact = calls.write(c, c.str(1), "artf"); //$NON-NLS-1$
			List<JsonObject> ranked = store.all("artf").filter(a -> c.str(0).equals(string(a, "planningFolderId"))) //$NON-NLS-1$ //$NON-NLS-2$
					.filter(a -> a != artifact).sorted(Comparator.comparing(a -> rank(a)))
					.collect(Collectors.toCollection(ArrayList::new));
			int index = ranked.size();
			if (c.str(2) != null) {
				index = ranked.indexOf(store.get(c.str(2), "artf")) + 1; //$NON-NLS-1$
			} else if (c.str(3) != null) {
				index = Math.max(0, ranked.indexOf(store.get(c.str(3), "artf"))); //$NON-NLS-1$
			}
			ranked.add(index, artifact);
			for (int i = 0; i < ranked.size(); i++) {
				ranked.get(i).addProperty("rank", i + 1); //$NON-NLS-1$
			}
			return null;
		});
	}

	/**
	 * @return the id of the planning application of the project, the parent of its top-level
	 *         folders (e.g. {@code PlanningApp1001} for {@code proj1001})
	 */
	private static String planningApp(JsonObject project) {
		return "PlanningApp" + string(project, "id").substring("proj".length()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Sets the status class of the folder from the planning statuses of its project.
	 */
	private void setStatusClass(JsonObject folder) {
		folder.remove("statusClass"); //$NON-NLS-1$
		for (JsonElement value : array(calls.projectOf(folder), "planningStatusValues")) { //$NON-NLS-1$
			if (Objects.equals(string(value.getAsJsonObject(), "value"), string(folder, "status"))) { //$NON-NLS-1$ //$NON-NLS-2$
				folder.addProperty("statusClass", string(value.getAsJsonObject(), "valueClass")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	private void deletePlanningFolder(String id) {
		store.all("plan").filter(f -> id.equals(string(f, "parentFolderId"))).map(f -> string(f, "id")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.collect(Collectors.toList()).forEach(this::deletePlanningFolder);
		store.all("artf").filter(a -> id.equals(string(a, "planningFolderId"))) //$NON-NLS-1$ //$NON-NLS-2$
				.forEach(a -> a.remove("planningFolderId")); //$NON-NLS-1$
		calls.delete(id);
	}

	private static long rank(JsonObject artifact) {
		return artifact.has("rank") ? artifact.get("rank").getAsLong() : Long.MAX_VALUE; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Puts the objects (trackers or planning folders) in the given order: their lists follow the
	 * order of the store.
	 */
	private void reorder(SdkCalls.Call c, String[] ids) {
		List<JsonObject> objects = new ArrayList<>();
		for (String id : ids) {
			objects.add(calls.write(c, id));
		}
		for (JsonObject object : objects) {
			store.remove(string(object, "id")); //$NON-NLS-1$
			store.put(object);
		}
	}

	// ---- task groups

	private void registerTaskGroups() {
		calls.on("TaskClient", "createTaskGroup", c -> { //$NON-NLS-1$ //$NON-NLS-2$
			JsonObject parent = calls.write(c, c.str(0), "proj", "taskgrp"); //$NON-NLS-1$ //$NON-NLS-2$
			requireTitle(c.str(1));
			JsonObject group = new JsonObject();
			group.addProperty("projectId", string(calls.projectOf(parent), "id")); //$NON-NLS-1$ //$NON-NLS-2$
			group.addProperty("parentFolderId", c.str(0)); //$NON-NLS-1$
			group.addProperty("title", c.str(1)); //$NON-NLS-1$
			group.addProperty("description", c.str(2)); //$NON-NLS-1$
			store.add("taskgrp", group); //$NON-NLS-1$
			group.addProperty("path", string(parent, "path") + "." + string(group, "id")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return as(group, TaskGroupDO.class);
		});
		calls.on("TaskClient", "deleteTaskGroup", c -> { //$NON-NLS-1$ //$NON-NLS-2$
			calls.write(c, c.str(0), "taskgrp"); //$NON-NLS-1$
			deleteTaskGroup(c.str(0));
			return null;
		});
		calls.on("TaskClient", "setTaskGroupData", c -> { //$NON-NLS-1$ //$NON-NLS-2$
			JsonObject changes = c.object(0);
			JsonObject group = calls.write(c, string(changes, "id"), "taskgrp"); //$NON-NLS-1$ //$NON-NLS-2$
			requireTitle(string(changes, "title")); //$NON-NLS-1$
			group.add("title", changes.get("title")); //$NON-NLS-1$ //$NON-NLS-2$
			group.add("description", changes.get("description")); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		});
	}

	// ---- file releases

	private void registerFrs() {
		String client = "FrsClient"; //$NON-NLS-1$
		calls.on(client, "getPackageData", c -> as(withEmptyTexts(calls.read(c, c.str(0), "pkg"), "description"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				PackageDO.class));
		calls.on(client, "setPackageData", c -> { //$NON-NLS-1$
			update(c, "pkg", c.object(0), "title", "description", "status"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return null;
		});
		calls.on(client, "deletePackage", c -> { //$NON-NLS-1$
			calls.write(c, c.str(0), "pkg"); //$NON-NLS-1$
			store.all("rel").filter(r -> c.str(0).equals(string(r, "packageId"))).map(r -> string(r, "id")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					.collect(Collectors.toList()).forEach(this::deleteRelease);
			calls.delete(c.str(0));
			return null;
		});
		calls.on(client, "getReleaseData", c -> { //$NON-NLS-1$
			JsonObject release = withEmptyTexts(calls.read(c, c.str(0), "rel"), "description", "maturity"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			release.addProperty("parentFolderId", string(release, "packageId")); //$NON-NLS-1$ //$NON-NLS-2$
			release.addProperty("projectId", string(calls.projectOf(release), "id")); //$NON-NLS-1$ //$NON-NLS-2$
			return as(release, ReleaseDO.class);
		});
		calls.on(client, "setReleaseData", c -> { //$NON-NLS-1$
			update(c, "rel", c.object(0), "title", "description", "status", "maturity"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			return null;
		});
		calls.on(client, "deleteRelease", c -> { //$NON-NLS-1$
			calls.write(c, c.str(0), "rel"); //$NON-NLS-1$
			deleteRelease(c.str(0));
			return null;
		});
		calls.on(client, "getFrsFileList", c -> { //$NON-NLS-1$
			JsonObject release = calls.read(c, c.str(0), "rel"); //$NON-NLS-1$
			JsonObject frsPackage = store.find(string(release, "packageId")); //$NON-NLS-1$
			JsonObject project = calls.projectOf(release);
			return list(FrsFileList.class, store.all("frs").filter(f -> c.str(0).equals(string(f, "releaseId"))) //$NON-NLS-1$ //$NON-NLS-2$
					.map(f -> {
						JsonObject row = withEmptyTexts(f, "description"); //$NON-NLS-1$
						row.addProperty("releaseTitle", string(release, "title")); //$NON-NLS-1$ //$NON-NLS-2$
						row.addProperty("packageId", string(frsPackage, "id")); //$NON-NLS-1$ //$NON-NLS-2$
						row.addProperty("packageTitle", string(frsPackage, "title")); //$NON-NLS-1$ //$NON-NLS-2$
						row.addProperty("projectId", string(project, "id")); //$NON-NLS-1$ //$NON-NLS-2$
						row.addProperty("projectTitle", string(project, "title")); //$NON-NLS-1$ //$NON-NLS-2$
						row.addProperty("projectPath", string(project, "path")); //$NON-NLS-1$ //$NON-NLS-2$
						row.addProperty("folderPath", string(release, "path")); //$NON-NLS-1$ //$NON-NLS-2$
						return row;
					}));
		});
		calls.on(client, "deleteFrsFile", c -> { //$NON-NLS-1$
			calls.write(c, c.str(0), "frs"); //$NON-NLS-1$
			calls.delete(c.str(0));
			return null;
		});
		calls.on(client, "createFrsFile", c -> { //$NON-NLS-1$
			JsonObject release = calls.write(c, c.str(0), "rel"); //$NON-NLS-1$
			JsonObject file = new JsonObject();
			file.addProperty("releaseId", string(release, "id")); //$NON-NLS-1$ //$NON-NLS-2$
			file.addProperty("title", c.str(1)); //$NON-NLS-1$
			file.addProperty("filename", c.str(1)); //$NON-NLS-1$
			file.addProperty("mimeType", c.str(2)); //$NON-NLS-1$
			file.addProperty("contentId", c.str(3)); //$NON-NLS-1$
			file.addProperty("size", content(c.str(3)).size()); //$NON-NLS-1$
			store.add("frs", file); //$NON-NLS-1$
			return as(file, FrsFileDO.class);
		});
		calls.on(client, "setFrsFileContent", c -> { //$NON-NLS-1$
			JsonObject file = calls.write(c, c.str(0), "frs"); //$NON-NLS-1$
			ByteArrayOutputStream content = content(c.str(3));
			file.addProperty("filename", c.str(1)); //$NON-NLS-1$
			file.addProperty("mimeType", c.str(2)); //$NON-NLS-1$
			file.addProperty("contentId", c.str(3)); //$NON-NLS-1$
			file.addProperty("size", content.size()); //$NON-NLS-1$
			return null;
		});
		calls.on(client, "getFrsFileContent", c -> { //$NON-NLS-1$
			JsonObject file = calls.read(c, c.str(0), "frs"); //$NON-NLS-1$
			return contentOf(file, "contentId", "content"); //$NON-NLS-1$ //$NON-NLS-2$
		});
	}

	private void deleteTaskGroup(String id) {
		store.all("task").filter(t -> id.equals(string(t, "folderId"))).map(t -> string(t, "id")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.collect(Collectors.toList()).forEach(calls::delete);
		store.all("taskgrp").filter(g -> id.equals(string(g, "parentFolderId"))).map(g -> string(g, "id")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.collect(Collectors.toList()).forEach(this::deleteTaskGroup);
		calls.delete(id);
	}

	private void deleteRelease(String id) {
		store.all("frs").filter(f -> id.equals(string(f, "releaseId"))).map(f -> string(f, "id")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.collect(Collectors.toList()).forEach(calls::delete);
		calls.delete(id);
	}

	// ---- documents

	private void registerDocuments() {
		String client = "DocumentClient"; //$NON-NLS-1$
		calls.on(client, "getRootFolder", c -> { //$NON-NLS-1$
			JsonObject project = calls.read(c, c.str(0), "proj"); //$NON-NLS-1$
			JsonObject root = store.all("docf").filter(f -> c.str(0).equals(string(f, "parentFolderId"))).findFirst() //$NON-NLS-1$ //$NON-NLS-2$
					.orElse(null);
			if (root == null) {
				root = new JsonObject();
				root.addProperty("projectId", c.str(0)); //$NON-NLS-1$
				root.addProperty("parentFolderId", c.str(0)); //$NON-NLS-1$
				root.addProperty("title", "Root Folder"); //$NON-NLS-1$ //$NON-NLS-2$
				store.add("docf", root); //$NON-NLS-1$
				root.addProperty("path", string(project, "path") + "/docman.root"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			return as(root, DocumentFolderDO.class);
		});
		calls.on(client, "getDocumentFolderData", c -> as(calls.read(c, c.str(0), "docf"), DocumentFolderDO.class)); //$NON-NLS-1$ //$NON-NLS-2$
		calls.on(client, "getDocumentFolderList", c -> { //$NON-NLS-1$
			calls.read(c, c.str(0), "docf"); //$NON-NLS-1$
			return list(DocumentFolderList.class, store.all("docf").filter(f -> c.str(0).equals(string(f, "parentFolderId")))); //$NON-NLS-1$ //$NON-NLS-2$
		});
		calls.on(client, "createDocumentFolder", c -> { //$NON-NLS-1$
			JsonObject parent = calls.write(c, c.str(0), "docf"); //$NON-NLS-1$
			requireTitle(c.str(1));
			JsonObject folder = new JsonObject();
			folder.addProperty("projectId", string(parent, "projectId")); //$NON-NLS-1$ //$NON-NLS-2$
			folder.addProperty("parentFolderId", c.str(0)); //$NON-NLS-1$
			folder.addProperty("title", c.str(1)); //$NON-NLS-1$
			folder.addProperty("description", c.str(2)); //$NON-NLS-1$
			store.add("docf", folder); //$NON-NLS-1$
			folder.addProperty("path", string(parent, "path") + "." + string(folder, "id")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return as(folder, DocumentFolderDO.class);
		});
		calls.on(client, "deleteDocumentFolder", c -> { //$NON-NLS-1$
			calls.write(c, c.str(0), "docf"); //$NON-NLS-1$
			deleteDocumentFolder(c.str(0));
			return null;
		});
		calls.on(client, "moveDocumentFolder", c -> { //$NON-NLS-1$
			JsonObject folder = calls.write(c, c.str(0), "docf"); //$NON-NLS-1$
			calls.write(c, c.str(1), "docf"); //$NON-NLS-1$
			for (JsonObject p = store.find(c.str(1)); p != null; p = store.find(string(p, "parentFolderId"))) { //$NON-NLS-1$
				if (c.str(0).equals(string(p, "id"))) { //$NON-NLS-1$
					throw Fault.illegalArgument(c.str(0) + " cannot be moved into itself or its sub folders"); //$NON-NLS-1$
				}
			}
			folder.addProperty("parentFolderId", c.str(1)); //$NON-NLS-1$
			return null;
		});
		calls.on(client, "getDocumentList", c -> { //$NON-NLS-1$
			calls.read(c, c.str(0), "docf"); //$NON-NLS-1$
			return list(DocumentList.class, store.all("doc").filter(d -> c.str(0).equals(string(d, "folderId"))) //$NON-NLS-1$ //$NON-NLS-2$
					.map(d -> documentView(d, 0)));
		});
		calls.on(client, "getDocumentVersionList", c -> { //$NON-NLS-1$
			JsonObject document = calls.read(c, c.str(0), "doc"); //$NON-NLS-1$
			List<JsonObject> versions = new ArrayList<>();
			for (int i = array(document, "versions").size(); i > 0; i--) { //$NON-NLS-1$
				versions.add(documentView(document, i));
			}
			return list(DocumentList.class, versions.stream());
		});
		calls.on(client, "getDocumentData", //$NON-NLS-1$
				c -> as(documentView(calls.opened(c, calls.read(c, c.str(0), "doc")), c.integer(1)), DocumentDO.class)); //$NON-NLS-1$
		calls.on(client, "createDocument", c -> { //$NON-NLS-1$
			JsonObject folder = calls.write(c, c.str(0), "docf"); //$NON-NLS-1$
			requireTitle(c.str(1));
			String associationId = c.str(11) == null || c.str(11).isEmpty() ? null : c.str(11); // "" is none
			if (associationId != null) {
				store.get(associationId);
			}
			JsonObject document = new JsonObject();
			document.addProperty("folderId", c.str(0)); //$NON-NLS-1$
			document.addProperty("projectId", string(folder, "projectId")); //$NON-NLS-1$ //$NON-NLS-2$
			document.addProperty("title", c.str(1)); //$NON-NLS-1$
			document.addProperty("description", c.str(2)); //$NON-NLS-1$
			document.addProperty("status", c.str(4)); //$NON-NLS-1$
			if (c.bool(5)) {
				document.addProperty("lockedBy", c.user); //$NON-NLS-1$
			}
			if (c.arg(10) != null && !c.arg(10).isJsonNull()) {
				document.add("flexFields", c.arg(10)); //$NON-NLS-1$
			}
			document.add("versions", new JsonArray()); //$NON-NLS-1$
			addVersion(c, document, c.str(3), c.str(6), c.str(7), c.str(8), c.str(9));
			store.add("doc", document); //$NON-NLS-1$
			document.addProperty("path", string(folder, "path") + "/" + string(document, "id")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			if (associationId != null) {
				JsonObject association = new JsonObject();
				association.addProperty("originId", string(document, "id")); //$NON-NLS-1$ //$NON-NLS-2$
				association.addProperty("targetId", associationId); //$NON-NLS-1$
				association.addProperty("description", c.str(12)); //$NON-NLS-1$
				association.addProperty("createdBy", c.user); //$NON-NLS-1$
				association.addProperty("dateCreated", System.currentTimeMillis()); //$NON-NLS-1$
				store.add("assc", association); //$NON-NLS-1$
			}
			return as(documentView(document, 0), DocumentDO.class);
		});
		calls.on(client, "setDocumentData", c -> { //$NON-NLS-1$
			JsonObject changes = c.object(0);
			JsonObject document = calls.write(c, string(changes, "id"), "doc"); //$NON-NLS-1$ //$NON-NLS-2$
			requireTitle(string(changes, "title")); //$NON-NLS-1$
			String lockedBy = string(document, "lockedBy"); //$NON-NLS-1$
			if (lockedBy != null && !lockedBy.equals(c.user)) {
				throw Fault.permissionDenied(string(document, "id") + " is locked by " + lockedBy); //$NON-NLS-1$ //$NON-NLS-2$
			}
			JsonObject old = document.deepCopy();
			for (String key : DOCUMENT_KEYS) {
				if (changes.has(key) && !changes.get(key).isJsonNull()) {
					document.add(key, changes.get(key));
				} else {
					document.remove(key);
				}
			}
			if (Store.bool(changes, "locked")) { //$NON-NLS-1$
				document.addProperty("lockedBy", c.user); //$NON-NLS-1$
			} else {
				document.remove("lockedBy"); //$NON-NLS-1$
			}
			if (c.str(4) != null || c.str(5) != null) {
				addVersion(c, document, c.str(1), c.str(2), c.str(3), c.str(4), c.str(5));
			}
			history(c, old, document, DOCUMENT_KEYS, c.str(1));
			return null;
		});
		calls.on(client, "deleteDocument", c -> { //$NON-NLS-1$
			calls.write(c, c.str(0), "doc"); //$NON-NLS-1$
			calls.delete(c.str(0));
			return null;
		});
		calls.on(client, "moveDocument", c -> { //$NON-NLS-1$
			JsonObject document = calls.write(c, c.str(0), "doc"); //$NON-NLS-1$
			calls.write(c, c.str(1), "docf"); //$NON-NLS-1$
			document.addProperty("folderId", c.str(1)); //$NON-NLS-1$
			return null;
		});
		calls.on(client, "setActiveVersion", c -> { //$NON-NLS-1$
			JsonObject document = calls.write(c, c.str(0), "doc"); //$NON-NLS-1$
			version(document, c.integer(1));
			document.addProperty("activeVersion", c.integer(1)); //$NON-NLS-1$
			return null;
		});
		calls.on(client, "getDocumentFileContent", c -> { //$NON-NLS-1$
			JsonObject document = calls.read(c, c.str(0), "doc"); //$NON-NLS-1$
			return contentOf(version(document, c.integer(1)), "fileId", "content"); //$NON-NLS-1$ //$NON-NLS-2$
		});
		calls.on(client, "getOrderedDocumentFolderFields", c -> { //$NON-NLS-1$
			JsonObject project = calls.read(c, c.str(0), "proj"); //$NON-NLS-1$
			JsonArray fields = array(project, "documentFields"); //$NON-NLS-1$
			JsonArray rows = new JsonArray();
			for (int i = 0; i < fields.size(); i++) {
				JsonObject row = fields.get(i).getAsJsonObject().deepCopy();
				if (!row.has("displayOrder")) { //$NON-NLS-1$
					row.addProperty("displayOrder", i + 1); //$NON-NLS-1$
				}
				rows.add(row);
			}
			return Protocol.GSON.fromJson(rows, OrderedDocumentFolderFieldRow[].class);
		});
	}

	private void deleteDocumentFolder(String id) {
		store.all("docf").filter(f -> id.equals(string(f, "parentFolderId"))).map(f -> string(f, "id")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.collect(Collectors.toList()).forEach(this::deleteDocumentFolder);
		store.all("doc").filter(d -> id.equals(string(d, "folderId"))).map(d -> string(d, "id")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.collect(Collectors.toList()).forEach(calls::delete);
		calls.delete(id);
	}

	/**
	 * Adds a version to the document (its content a file or a URL) and makes it the active one.
	 */
	private void addVersion(SdkCalls.Call c, JsonObject document, String comment, String fileName, String mimeType,
			String fileId, String url) {
		if ((fileId == null) == (url == null)) {
			throw Fault.illegalArgument("A document version needs a file or a URL"); //$NON-NLS-1$
		}
		JsonArray versions = array(document, "versions"); //$NON-NLS-1$
		JsonObject version = new JsonObject();
		version.addProperty("version", versions.size() + 1); //$NON-NLS-1$
		version.addProperty("versionComment", comment); //$NON-NLS-1$
		version.addProperty("fileName", fileName); //$NON-NLS-1$
		version.addProperty("mimeType", mimeType); //$NON-NLS-1$
		version.addProperty("fileId", fileId); //$NON-NLS-1$
		version.addProperty("fileSize", fileId == null ? 0 : content(fileId).size()); //$NON-NLS-1$
		version.addProperty("url", url); //$NON-NLS-1$
		version.addProperty("createdBy", c.user); //$NON-NLS-1$
		version.addProperty("createdDate", System.currentTimeMillis()); //$NON-NLS-1$
		versions.add(version);
		document.add("versions", versions); //$NON-NLS-1$
		document.addProperty("activeVersion", versions.size()); //$NON-NLS-1$
		document.addProperty("lastModifiedBy", c.user); //$NON-NLS-1$
		document.addProperty("lastModifiedDate", System.currentTimeMillis()); //$NON-NLS-1$
		if (!document.has("createdBy")) { //$NON-NLS-1$
			document.addProperty("createdBy", c.user); //$NON-NLS-1$
			document.addProperty("createdDate", System.currentTimeMillis()); //$NON-NLS-1$
		}
	}

	/**
	 * @param number the version, 0 for the active one
	 * @return the version of the document
	 */
	private static JsonObject version(JsonObject document, int number) {
		JsonArray versions = array(document, "versions"); //$NON-NLS-1$
		int index = (number == 0 ? document.get("activeVersion").getAsInt() : number) - 1; //$NON-NLS-1$
		if (index < 0 || index >= versions.size()) {
			throw Fault.noSuchObject(string(document, "id") + " version " + number); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return versions.get(index).getAsJsonObject();
	}

	/**
	 * @return the document with the values of the version
	 */
	private static JsonObject documentView(JsonObject document, int number) {
		JsonObject view = document.deepCopy();
		view.remove("versions"); //$NON-NLS-1$
		JsonObject version = version(document, number);
		for (String key : VERSION_KEYS) {
			if (version.has(key) && !version.get(key).isJsonNull()) {
				view.add(key, version.get(key));
			}
		}
		view.add("createdBy", document.get("createdBy")); //$NON-NLS-1$ //$NON-NLS-2$
		view.add("createdDate", document.get("createdDate")); //$NON-NLS-1$ //$NON-NLS-2$
		view.addProperty("locked", string(document, "lockedBy") != null); //$NON-NLS-1$ //$NON-NLS-2$
		return view;
	}

	// ---- helpers

	/**
	 * Changes the keys of a stored object (package or release) to those of the changes.
	 */
	/**
	 * A copy of the object in which the text fields without a value are empty
	 * strings, as TeamForge keeps them.
	 */
	private static JsonObject withEmptyTexts(JsonObject object, String... keys) {
		JsonObject copy = object.deepCopy();
		for (String key : keys) {
			if (!copy.has(key) || copy.get(key).isJsonNull()) {
				copy.addProperty(key, ""); //$NON-NLS-1$
			}
		}
		return copy;
	}

	private void update(SdkCalls.Call c, String kind, JsonObject changes, String... keys) {
		JsonObject object = calls.write(c, string(changes, "id"), kind); //$NON-NLS-1$
		requireTitle(string(changes, "title")); //$NON-NLS-1$
		JsonObject old = object.deepCopy();
		for (String key : keys) {
			if (changes.has(key) && !changes.get(key).isJsonNull()) {
				object.add(key, changes.get(key));
			} else {
				object.remove(key);
			}
		}
		history(c, old, object, keys, null);
	}

	/**
	 * Records the changed keys of an object in its audit history.
	 */
	private void history(SdkCalls.Call c, JsonObject old, JsonObject changed, String[] keys, String comment) {
		long now = System.currentTimeMillis();
		for (String key : keys) {
			String oldValue = value(old.get(key));
			String newValue = value(changed.get(key));
			if (!Objects.equals(oldValue, newValue)) {
				JsonObject change = new JsonObject();
				change.addProperty("objectId", string(changed, "id")); //$NON-NLS-1$ //$NON-NLS-2$
				change.addProperty("propertyName", key); //$NON-NLS-1$
				change.addProperty("oldValue", oldValue); //$NON-NLS-1$
				change.addProperty("newValue", newValue); //$NON-NLS-1$
				change.addProperty("dateModified", now); //$NON-NLS-1$
				change.addProperty("modifiedBy", c.user); //$NON-NLS-1$
				change.addProperty("comment", comment); //$NON-NLS-1$
				store.add("hist", change); //$NON-NLS-1$
			}
		}
	}

	private static String value(JsonElement value) {
		return value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
	}

	private static void requireTitle(String title) {
		if (title == null || title.trim().isEmpty()) {
			throw Fault.illegalArgument("A title is needed"); //$NON-NLS-1$
		}
	}

	/**
	 * @return the content of an uploaded file
	 */
	private ByteArrayOutputStream content(String fileId) {
		ByteArrayOutputStream content = fileId == null ? null : store.files.get(fileId);
		if (content == null) {
			throw Fault.noSuchObject(fileId);
		}
		return content;
	}

	/**
	 * @return the uploaded file the object names, or the text it holds (data file objects)
	 */
	private byte[] contentOf(JsonObject object, String fileIdKey, String textKey) {
		if (string(object, fileIdKey) != null && store.files.containsKey(string(object, fileIdKey))) {
			return store.files.get(string(object, fileIdKey)).toByteArray();
		}
		String text = string(object, textKey);
		return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
	}

	private static JsonObject with(JsonObject object, String key, String value) {
		JsonObject copy = object.deepCopy();
		copy.add(key, value == null ? null : new JsonPrimitive(value));
		return copy;
	}
}
