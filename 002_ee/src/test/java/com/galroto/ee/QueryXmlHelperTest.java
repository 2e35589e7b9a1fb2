/*
 * Writes query sites to an XML file with createQueryDocument and xmlToString, reads them back with
 * createDocument and getQueries for a given site, and compares the query fields. One test starts
 * from a saved user query, the other from a Mylyn RepositoryQuery mapped by
 * SourceForgeSite.readQuery. The parent site's URL is written with the queries and checked when
 * they are read.
 */
package com.galroto.ee;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galroto.ee.model.Query;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.eclipse.mylyn.internal.tasks.core.RepositoryQuery;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Query definitions written to XML and read back, as the export and import
 * of queries do.
 */
class QueryXmlHelperTest {
	/**
	 * JUnit gives each test a fresh directory, so both tests can use the same file name.
	 */
	@TempDir
	Path folder;

	@Test
	void queryWrittenAndReadBack() throws Exception {
		SourceForgeSite site = site("https://teamforge.example.com");
		Query query = new Query();
		query.setProjectId("proj1001");
		query.setTrackerId("tracker1001");
		// Two statuses joined into one string; the assertion below needs it back unchanged,
		// separator included.
		query.setStatus("New_%Open");
		query.setAssignedTo("jdoe");
		query.setModifiedAfter("1709500000000");
		query.setPlanningFolderQuery(true);
		UserQuerySite querySite = new UserQuerySite("Open bugs", query);
		// The parent site's URL is what gets written with the query and compared when the file is
		// read.
		querySite.setParent(site);

		File file = folder.resolve("queries.tfq").toFile();
		Files.writeString(file.toPath(),
				QueryXmlHelper.xmlToString(QueryXmlHelper.createQueryDocument(List.<IQuerySite> of(querySite))));
		List<Object> queries = QueryXmlHelper.getQueries(QueryXmlHelper.createDocument(file), site);

		assertEquals(1, queries.size());
		QuerySite read = (QuerySite) queries.get(0);
		assertEquals("Open bugs", read.getText());
		Query readQuery = read.getQuery();
		assertEquals(query.getProjectId(), readQuery.getProjectId());
		assertEquals(query.getTrackerId(), readQuery.getTrackerId());
		assertEquals(query.getStatus(), readQuery.getStatus());
		assertEquals(query.getAssignedTo(), readQuery.getAssignedTo());
		assertEquals(query.getModifiedAfter(), readQuery.getModifiedAfter());
		assertEquals(query.isPlanningFolderQuery(), readQuery.isPlanningFolderQuery());
		// Never set, so it must come back null rather than pick up a default.
		assertEquals(null, readQuery.getCategory());

		List<Object> elsewhere = QueryXmlHelper.getQueries(QueryXmlHelper.createDocument(file),
				site("https://other.example.com"));
		// Read for a site with another URL, getQueries returns a String instead of a QuerySite:
		// the query name, hostMismatch and the URL the file was written for, run together.
		assertEquals("Open bugshostMismatchhttps://teamforge.example.com", elsewhere.get(0));
	}

	@Test
	void mylynQueryExportedWithItsCriteria() throws Exception {
		SourceForgeSite site = site("https://teamforge.example.com");
		// the attributes as the connector's query wizard writes them
		RepositoryQuery mylynQuery = new RepositoryQuery("galroto.tracker", "query-1");
		mylynQuery.setSummary("Alpha bugs");
		mylynQuery.setAttribute("id", "tracker1001");
		mylynQuery.setAttribute("projectId", "proj1001");
		// readQuery turns All Open into ALLOPEN and keeps the _%Closed part; it turns Any and the
		// empty assignee into null, as the assertions below expect.
		mylynQuery.setAttribute("status", "All Open_%Closed");
		mylynQuery.setAttribute("priority", "Any");
		mylynQuery.setAttribute("assignedTo", "");
		mylynQuery.setAttribute("reportedInReleaseTitle", "1.0");
		MylynQuerySite querySite = new MylynQuerySite(mylynQuery.getSummary(), SourceForgeSite.readQuery(mylynQuery),
				mylynQuery);
		querySite.setParent(site);

		File file = folder.resolve("queries.tfq").toFile();
		Files.writeString(file.toPath(),
				QueryXmlHelper.xmlToString(QueryXmlHelper.createQueryDocument(List.<IQuerySite> of(querySite))));
		Query read = ((QuerySite) QueryXmlHelper.getQueries(QueryXmlHelper.createDocument(file), site).get(0)).getQuery();

		assertEquals("tracker1001", read.getTrackerId());
		assertEquals("proj1001", read.getProjectId());
		assertEquals("ALLOPEN_%Closed", read.getStatus());
		assertEquals(null, read.getPriority());
		assertEquals(null, read.getAssignedTo());
		// The release title attribute comes back as the reported-in release text.
		assertEquals("1.0", read.getReportedInReleaseText());
	}

	private static SourceForgeSite site(String url) {
		Properties properties = new Properties();
		properties.setProperty("url", url);
		properties.setProperty("user", "jdoe");
		return new SourceForgeSite(properties);
	}
}
