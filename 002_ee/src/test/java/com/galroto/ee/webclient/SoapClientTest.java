/*
 * Starts an in-process server on data seeded from JSON before all tests. Each test runs a
 * data-layer operation through one shared SoapClient or RestClient against that server and reads
 * the result back. All tests share the server and its data, so each one either creates its own
 * objects or is the only test to change the seeded record it uses, such as the release rel1001.
 * After all tests the cached clients are cleared, then the server stops.
 */
package com.galroto.ee.webclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.FrsReleaseSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.core.model.TeamHighlightingConfiguration;
import com.galroto.ee.kanbanboard.KanbanBoardConfiguration;
import com.galroto.ee.kanbanboard.KanbanBoardState;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.model.Document;
import com.galroto.ee.model.FrsRelease;
import com.galroto.ee.model.PlanningFolder;
import com.galroto.ee.rest.RestClient;
import com.galroto.ee.rest.SavedSearches;
import com.galroto.ee.tracker.core.ClientStatusManager;
import com.galroto.teamforge.server.TeamForgeServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data layer against the stand-in server: objects made, read back and
 * changed through {@link SoapClient}.
 */
class SoapClientTest {
	/**
	 * artf1002 has no planning folder and artf1003 has an empty one; both must count as unplanned.
	 * The project's planning statuses give Done the status class Close, which the planning folder
	 * test reads back.
	 */
	private static final String DATA = """
			{ "users": [ { "username": "admin", "password": "admin", "fullName": "Admin", "superUser": true } ],
			  "projects": [ { "id": "proj1001", "title": "Alpha", "path": "projects.alpha", "members": [ "admin" ],
			    "planningStatusValues": [ { "value": "Open", "valueClass": "Open" }, { "value": "Done", "valueClass": "Close" } ] } ],
			  "trackers": [ { "id": "tracker1001", "projectId": "proj1001", "title": "Bugs", "path": "tracker.bugs",
			    "fields": [ { "name": "status", "fieldType": "single-select", "valueType": "String", "fieldValues": [
			      { "value": "New", "valueClass": "Open", "isDefault": true }, { "value": "Closed", "valueClass": "Close" } ] } ] } ],
			  "teams": [ { "id": "team1001", "projectId": "proj1001", "title": "Core Team", "memberUserNames": [ "admin" ] } ],
			  "packages": [ { "id": "pkg1001", "projectId": "proj1001", "title": "Product", "path": "projects.alpha/frs.product" } ],
			  "releases": [ { "id": "rel1001", "packageId": "pkg1001", "title": "1.0", "path": "projects.alpha/frs.product.1_0",
			    "status": "pending" } ],
			  "savedSearches": [ { "id": "srch1001", "name": "Open bugs", "searchType": "public_search",
			    "folderId": "tracker1001", "createdBy": "admin" } ],
			  "planningFolders": [ { "id": "plan1001", "projectId": "proj1001", "parentFolderId": "PlanningApp1001",
			    "title": "Backlog", "status": "Open" } ],
			  "artifacts": [ { "id": "artf1001", "folderId": "tracker1001", "title": "Planned", "status": "New",
			      "planningFolderId": "plan1001" },
			    { "id": "artf1002", "folderId": "tracker1001", "title": "Never planned", "status": "New" },
			    { "id": "artf1003", "folderId": "tracker1001", "title": "Moved out", "status": "New",
			      "planningFolderId": "" } ] }
			""";

	/**
	 * Static so that it exists for the BeforeAll method; one directory serves every test in the
	 * class.
	 */
	@TempDir
	static Path folder;

	private static TeamForgeServer server;

	private static SourceForgeSite site;

	private static SoapClient client;

	@BeforeAll
	static void startServer() throws Exception {
		Path dataFile = folder.resolve("data.json");
		Files.writeString(dataFile, DATA);
		server = new TeamForgeServer(dataFile);
		Properties properties = new Properties();
		// start(0) returns the port that the URL is built on.
		properties.setProperty("url", "http://127.0.0.1:" + server.start(0));
		properties.setProperty("user", "admin");
		properties.setProperty("password", "admin");
		site = new SourceForgeSite(properties);
		// The single client every test uses unless it needs other credentials.
		client = SoapClient.getSoapClient(site);
	}

	@AfterAll
	static void stopServer() {
		// Clears the static client caches so that no cached client still points at the stopped
		// server.
		SoapClient.clearClients();
		RestClient.clearClients();
		server.stop();
	}

	@Test
	void rightPasswordWorksAfterAWrongOne() throws Exception {
		// another URL of the same server: a refused log in blocks that URL's clients
		String url = site.getConnectionUrl().replace("127.0.0.1", "localhost");
		// Marks this URL with the wrong password as refused. The log in with the right password
		// that follows must still succeed, or its exception fails the test.
		ClientStatusManager.INSTANCE.invalidate(url, "admin", "wrong");
		SoapClient.getSoapClient(url, "admin", "admin", null, null, null, false, null, -1).login();
	}

	@Test
	void teamHighlightingListsTheTeamsMembers() throws Exception {
		TeamHighlightingConfiguration configuration = client.getTeamHighlightingConfiguration("team1001", true);
		assertTrue(configuration.isOnTeam("admin"));
		configuration.setHighlighted("admin", true);
		// The highlight is written to the server and read back with a new call, so a change held
		// only in the object would not pass.
		client.setTeamHighlightingConfiguration(configuration);
		assertTrue(client.getTeamHighlightingConfiguration("team1001", true).isHighlighted("admin"));
	}

	@Test
	void planningFolder() throws Exception {
		String id = client.createPlanningFolder("proj1001", "Sprint 1", "The first sprint", new Date(), null, "Open", 40,
				-1, null, null, "effort", "iteration");
		PlanningFolder folder = client.getPlanningFolder(id);
		assertEquals("Sprint 1", folder.getTitle());
		assertEquals(40, folder.getCapacity());
		// The new folder is placed under a root whose id starts with PlanningApp, as the parent of
		// the seeded plan1001 does.
		assertTrue(folder.getParentFolderId().startsWith("PlanningApp"));
		folder.setTitle("Sprint 1b");
		folder.setStatus("Done");
		client.updatePlanningFolder(folder);
		folder = client.getPlanningFolder(id);
		assertEquals("Sprint 1b", folder.getTitle());
		// The folder type given at creation survives the update, and the status Done maps to the
		// class Close from the project's planning statuses.
		assertEquals("iteration", folder.getFolderType());
		assertEquals("Close", folder.getStatusClass());
	}

	@Test
	void projectAsPlanningFolderHoldsTheUnscheduledArtifacts() throws Exception {
		// With false, the project yields only unplanned artifacts, whether their field is missing
		// or empty. With true, it yields all three; plan1001 yields just its one.
		assertEquals(Set.of("artf1002", "artf1003"), ids(client.getPlanningFolderArtifacts("proj1001", false)));
		assertEquals(Set.of("artf1001", "artf1002", "artf1003"), ids(client.getPlanningFolderArtifacts("proj1001", true)));
		assertEquals(Set.of("artf1001"), ids(client.getPlanningFolderArtifacts("plan1001", false)));
	}

	private static Set<String> ids(Collection<Artifact> artifacts) {
		// Collected as sets, so the comparisons ignore order.
		return artifacts.stream().map(Artifact::getId).collect(Collectors.toSet());
	}

	@Test
	void document() throws Exception {
		String rootId = client.getProjectRootFolderId("proj1001");
		String folderId = client.createDocumentFolder(rootId, "Specs", null);
		File file = folder.resolve("spec.txt").toFile();
		Files.writeString(file.toPath(), "first");
		// The file holds first when the document is created; it is rewritten to second before the
		// update, which adds a new version.
		String id = client.createDocument(folderId, "Spec", "The spec", "v1", "draft", false, file, null);
		Document document = new Document(id, "Spec 2");
		document.setDescription("The spec, again");
		document.setStatus("final");
		document.setComment("v2");
		Files.writeString(file.toPath(), "second");
		client.updateDocument(document, false, null, file, null, null, null);
		File download = folder.resolve("download.txt").toFile();
		// Version 0 gives the latest content and version 1 gives the first, as the two reads below
		// show.
		client.downloadDocument(id, download, 0, null);
		assertEquals("second", Files.readString(download.toPath(), StandardCharsets.UTF_8));
		client.downloadDocument(id, download, 1, null);
		assertEquals("first", Files.readString(download.toPath(), StandardCharsets.UTF_8));
		// Reads the title through the underlying document client, checking that the update reached
		// the server.
		assertEquals("Spec 2", client.getConnection().getDocumentClient().getDocumentData(id, 0).getTitle());
		// The created folder is below the root, and not the other way round.
		assertTrue(client.isSubDocumentFolder(rootId, folderId));
		assertFalse(client.isSubDocumentFolder(folderId, rootId));
	}

	@Test
	void frsRelease() throws Exception {
		FrsRelease release = getRelease();
		assertEquals("1.0", release.getTitle());
		release.setTitle("1.0 final");
		release.setStatus("active");
		release.setMaturity("Production");
		client.updateFrsRelease(release);
		release = getRelease();
		assertEquals("1.0 final", release.getTitle());
		assertEquals("Production", release.getMaturity());
		assertEquals("active", release.getStatus());
	}

	private static FrsRelease getRelease() throws Exception {
		Set<IGalroToSite> releases = client.getFrsPackageReleases("proj1001", "pkg1001");
		// Exactly one release is expected under pkg1001, so this test alone may change rel1001.
		assertEquals(1, releases.size());
		return ((FrsReleaseSite) releases.iterator().next()).getFrsRelease();
	}

	@Test
	void savedSearch() throws Exception {
		// The saved search is read through the REST client for the same site and comes from the
		// seed data.
		assertTrue(client.supports80());
		SavedSearches searches = RestClient.getClient(site).getSavedSearches("tracker1001", null);
		assertEquals("Open bugs", searches.getItems().get(0).getName());
	}

	@Test
	void refusedLoginsLeaveNoConnectionBehind() {
		// A separate client with the wrong password, used only in this test.
		RestClient refused = new RestClient(site.getSiteUrl(), "admin", "wrong", 5);
		// Three refused calls must each throw, all within 30 seconds; a call that hung would fail
		// the test by timeout.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
			for (int i = 0; i < 3; i++) {
				assertThrows(Exception.class, () -> refused.getSavedSearches("tracker1001", null));
			}
		});
	}

	@Test
	void kanbanBoardConfiguration() throws Exception {
		// Creates the default configuration from the project's data; exactly one is read back, for
		// tracker1001.
		client.createDefaultKanbanBoardConfiguration("proj1001", true);
		KanbanBoardConfiguration[] configurations = client.getKanbanBoardConfigurations("proj1001", true);
		assertEquals(1, configurations.length);
		KanbanBoardConfiguration configuration = configurations[0];
		assertEquals("tracker1001", configuration.getTrackers().get(0).getTrackerId());
		// Finds the state holding tracker1001's Closed status; get throws if no state maps it.
		KanbanBoardState done = configuration.getStates().stream().filter(s -> s.getTrackerStatuses("tracker1001")
				.contains("Closed")).findFirst().get();
		done.setLabel("Finished");
		// The whole array is written back, then read again to check for the new label.
		client.setKanbanBoardConfiguration("proj1001", configurations);
		configuration = client.getKanbanBoardConfigurations("proj1001", true)[0];
		assertTrue(configuration.getStates().stream().anyMatch(s -> s.getLabel().equals("Finished")));
	}
}
