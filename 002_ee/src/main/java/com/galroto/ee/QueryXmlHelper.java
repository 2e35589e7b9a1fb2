package com.galroto.ee;

import com.galroto.ee.model.Query;
import com.galroto.ee.model.TaskQuery;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.tracker.core.common.model.FlexFieldQueryCriteria;

import java.io.File;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes query definitions (tracker and task queries) to XML and reads them
 * back, for the export and import of queries:
 * 
 * <pre>
 * &lt;Queries version="1"&gt;
 *   &lt;Query type="tracker" name="Open bugs" host="https://teamforge.example.com"&gt;
 *     &lt;Criterion name="trackerId"&gt;tracker1001&lt;/Criterion&gt;
 *     &lt;FlexField name="OS"&gt;Linux_%Windows&lt;/FlexField&gt;
 *   &lt;/Query&gt;
 * &lt;/Queries&gt;
 * </pre>
 * 
 * The criteria have the names under which the queries are kept in the
 * preferences; a query is imported on the site it was exported from only.
 */
public class QueryXmlHelper {
	private static final String QUERIES = "Queries"; //$NON-NLS-1$
	private static final String QUERY = "Query"; //$NON-NLS-1$
	private static final String CRITERION = "Criterion"; //$NON-NLS-1$
	private static final String FLEX_FIELD = "FlexField"; //$NON-NLS-1$
	private static final String VERSION = "version"; //$NON-NLS-1$
	private static final String TYPE = "type"; //$NON-NLS-1$
	private static final String NAME = "name"; //$NON-NLS-1$
	private static final String HOST = "host"; //$NON-NLS-1$
	private static final String TYPE_TRACKER = "tracker"; //$NON-NLS-1$
	private static final String TYPE_TASK = "task"; //$NON-NLS-1$
	private static final String PLANNING_FOLDER_QUERY = "planningFolderQuery"; //$NON-NLS-1$
	private static final String CURRENT_VERSION = "1"; //$NON-NLS-1$

	/**
	 * The criteria of a tracker query: name, getter and setter.
	 */
	private static final List<Object[]> TRACKER_CRITERIA = new ArrayList<Object[]>();

	/**
	 * The criteria of a task query: name, getter and setter.
	 */
	private static final List<Object[]> TASK_CRITERIA = new ArrayList<Object[]>();

	static {
		tracker("projectId", Query::getProjectId, Query::setProjectId); //$NON-NLS-1$
		tracker("projectText", Query::getProjectText, Query::setProjectText); //$NON-NLS-1$
		tracker("trackerId", Query::getTrackerId, Query::setTrackerId); //$NON-NLS-1$
		tracker("trackerText", Query::getTrackerText, Query::setTrackerText); //$NON-NLS-1$
		tracker("planningFolderId", Query::getPlanningFolderId, Query::setPlanningFolderId); //$NON-NLS-1$
		tracker("planningFolderText", Query::getPlanningFolderText, Query::setPlanningFolderText); //$NON-NLS-1$
		tracker("teamId", Query::getTeamId, Query::setTeamId); //$NON-NLS-1$
		tracker("teamText", Query::getTeamText, Query::setTeamText); //$NON-NLS-1$
		tracker("status", Query::getStatus, Query::setStatus); //$NON-NLS-1$
		tracker("priority", Query::getPriority, Query::setPriority); //$NON-NLS-1$
		tracker("category", Query::getCategory, Query::setCategory); //$NON-NLS-1$
		tracker("customer", Query::getCustomer, Query::setCustomer); //$NON-NLS-1$
		tracker("group", Query::getGroup, Query::setGroup); //$NON-NLS-1$
		tracker("assignedTo", Query::getAssignedTo, Query::setAssignedTo); //$NON-NLS-1$
		tracker("submittedBy", Query::getSubmittedBy, Query::setSubmittedBy); //$NON-NLS-1$
		tracker(QuerySite.P_ID_REPORTED_IN_RELEASE_ID, Query::getReportedInReleaseId, Query::setReportedInReleaseId);
		tracker(QuerySite.P_ID_REPORTED_IN_RELEASE_TEXT, Query::getReportedInReleaseText,
				Query::setReportedInReleaseText);
		tracker(QuerySite.P_ID_RESOLVED_IN_RELEASE_ID, Query::getResolvedInReleaseId, Query::setResolvedInReleaseId);
		tracker(QuerySite.P_ID_RESOLVED_IN_RELEASE_TEXT, Query::getResolvedInReleaseText,
				Query::setResolvedInReleaseText);
		tracker("modifiedAfter", Query::getModifiedAfter, Query::setModifiedAfter); //$NON-NLS-1$
		tracker("modifiedBefore", Query::getModifiedBefore, Query::setModifiedBefore); //$NON-NLS-1$
		tracker("submittedAfter", Query::getSubmittedAfter, Query::setSubmittedAfter); //$NON-NLS-1$
		tracker("submittedBefore", Query::getSubmittedBefore, Query::setSubmittedBefore); //$NON-NLS-1$
		tracker("modifiedDays", Query::getMaximumDaysSinceModified, Query::setMaximumDaysSinceModified); //$NON-NLS-1$
		tracker("submittedDays", Query::getMaximumDaysSinceSubmitted, Query::setMaximumDaysSinceSubmitted); //$NON-NLS-1$
		task("projectId", TaskQuery::getProjectId, TaskQuery::setProjectId); //$NON-NLS-1$
		task("projectText", TaskQuery::getProject, TaskQuery::setProject); //$NON-NLS-1$
		task("priority", TaskQuery::getPriority, TaskQuery::setPriority); //$NON-NLS-1$
		task("status", TaskQuery::getStatus, TaskQuery::setStatus); //$NON-NLS-1$
		task("assignedTo", TaskQuery::getAssignedTo, TaskQuery::setAssignedTo); //$NON-NLS-1$
		task("submittedBy", TaskQuery::getSubmittedBy, TaskQuery::setSubmittedBy); //$NON-NLS-1$
	}

	private static void tracker(String name, Function<Query, String> getter, BiConsumer<Query, String> setter) {
		TRACKER_CRITERIA.add(new Object[] { name, getter, setter });
	}

	private static void task(String name, Function<TaskQuery, String> getter,
			BiConsumer<TaskQuery, String> setter) {
		TASK_CRITERIA.add(new Object[] { name, getter, setter });
	}

	/**
	 * @return the document of the tracker and task queries
	 */
	@SuppressWarnings("unchecked")
	public static Document createQueryDocument(List<IQuerySite> querySites) throws Exception {
		Document document = newDocumentBuilder().newDocument();
		Element queries = document.createElement(QUERIES);
		queries.setAttribute(VERSION, CURRENT_VERSION);
		document.appendChild(queries);
		for (IQuerySite querySite : querySites) {
			Element element = document.createElement(QUERY);
			AbstractSourceForgeSite site = (AbstractSourceForgeSite) querySite;
			element.setAttribute(NAME, site.getText());
			element.setAttribute(HOST, site.getSourceForgeSite().getSiteUrl());
			if (querySite instanceof QuerySite) {
				Query query = ((QuerySite) querySite).getQuery();
				element.setAttribute(TYPE, TYPE_TRACKER);
				for (Object[] criterion : TRACKER_CRITERIA) {
					addCriterion(element, (String) criterion[0], ((Function<Query, String>) criterion[1]).apply(query));
				}
				if (query.isPlanningFolderQuery()) {
					addCriterion(element, PLANNING_FOLDER_QUERY, Boolean.TRUE.toString());
				}
				if (query.getFlexFieldCriteria() != null) {
					for (FlexFieldQueryCriteria criteria : query.getFlexFieldCriteria()) {
						if (criteria.getQueryValues() != null) {
							Element flexField = document.createElement(FLEX_FIELD);
							flexField.setAttribute(NAME, criteria.getField().getName());
							flexField.setTextContent(criteria.getQueryValues());
							element.appendChild(flexField);
						}
					}
				}
			} else if (querySite instanceof TaskQuerySite) {
				TaskQuery query = ((TaskQuerySite) querySite).getQuery();
				element.setAttribute(TYPE, TYPE_TASK);
				for (Object[] criterion : TASK_CRITERIA) {
					addCriterion(element, (String) criterion[0],
							((Function<TaskQuery, String>) criterion[1]).apply(query));
				}
			} else {
				continue;
			}
			queries.appendChild(element);
		}
		return document;
	}

	private static void addCriterion(Element query, String name, String value) {
		if (value != null) {
			Element criterion = query.getOwnerDocument().createElement(CRITERION);
			criterion.setAttribute(NAME, name);
			criterion.setTextContent(value);
			query.appendChild(criterion);
		}
	}

	/**
	 * @return the XML text of the document (UTF-8, indented)
	 */
	public static String xmlToString(Document document) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
		transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}

	/**
	 * @return the document read from the XML file
	 */
	public static Document createDocument(File file) throws Exception {
		return newDocumentBuilder().parse(file);
	}

	/**
	 * Reads the queries of the document for the site. A query exported from
	 * another site is not read: in its place comes its name and host, as
	 * {@link IgnoredQuery} reads them ({@code <name>hostMismatch<host>}, or
	 * {@code <name>badHostUrl<host>} if the host is no URL).
	 * 
	 * @return {@link UserQuerySite}s and {@link UserTaskQuerySite}s, and the
	 *         texts of the queries left out
	 */
	@SuppressWarnings("unchecked")
	public static List<Object> getQueries(Document document, SourceForgeSite site) {
		List<Object> queries = new ArrayList<Object>();
		for (Element element : getChildren(document.getDocumentElement(), QUERY)) {
			String name = element.getAttribute(NAME);
			String host = element.getAttribute(HOST);
			try {
				if (!sameHost(new URL(host), new URL(site.getSiteUrl()))) {
					queries.add(name + "hostMismatch" + host); //$NON-NLS-1$
					continue;
				}
			} catch (MalformedURLException e) {
				queries.add(name + "badHostUrl" + host); //$NON-NLS-1$
				continue;
			}
			if (TYPE_TASK.equals(element.getAttribute(TYPE))) {
				TaskQuery query = new TaskQuery();
				for (Object[] criterion : TASK_CRITERIA) {
					String value = getCriterion(element, (String) criterion[0]);
					((BiConsumer<TaskQuery, String>) criterion[2]).accept(query, value);
				}
				queries.add(new UserTaskQuerySite(name, query));
			} else {
				Query query = new Query();
				query.setDescription(name);
				setCriteria(query, criterion -> getCriterion(element, criterion));
				query.setPlanningFolderQuery(Boolean.parseBoolean(getCriterion(element, PLANNING_FOLDER_QUERY)));
				query.setFlexFieldCriteria(getFlexFieldCriteria(element, query, site));
				queries.add(new UserQuerySite(name, query));
			}
		}
		return queries;
	}

	/**
	 * Sets the criteria of the tracker query from their values by name (the
	 * names under which the preferences keep them; null is no criterion).
	 */
	@SuppressWarnings("unchecked")
	static void setCriteria(Query query, Function<String, String> values) {
		for (Object[] criterion : TRACKER_CRITERIA) {
			((BiConsumer<Query, String>) criterion[2]).accept(query, values.apply((String) criterion[0]));
		}
	}

	/**
	 * @return the criteria on the flex fields the tracker has, null if there
	 *         are none
	 */
	private static FlexFieldQueryCriteria[] getFlexFieldCriteria(Element element, Query query, SourceForgeSite site) {
		List<Element> flexFields = getChildren(element, FLEX_FIELD);
		if (flexFields.isEmpty() || query.getTrackerId() == null) {
			return null;
		}
		site.getProjectTrackers(query.getProjectId());
		Field[] fields = site.getQueryableFlexFields(query.getTrackerId());
		List<FlexFieldQueryCriteria> criteria = new ArrayList<FlexFieldQueryCriteria>();
		for (Element flexField : flexFields) {
			for (Field field : fields == null ? new Field[0] : fields) {
				if (field.getName().equals(flexField.getAttribute(NAME))) {
					FlexFieldQueryCriteria criterion = new FlexFieldQueryCriteria(field);
					criterion.setQueryValues(flexField.getTextContent());
					criteria.add(criterion);
				}
			}
		}
		return criteria.isEmpty() ? null : criteria.toArray(new FlexFieldQueryCriteria[criteria.size()]);
	}

	private static boolean sameHost(URL url, URL siteUrl) {
		return url.getHost().equalsIgnoreCase(siteUrl.getHost())
				&& (url.getPort() == -1 ? url.getDefaultPort() : url.getPort()) == (siteUrl.getPort() == -1
						? siteUrl.getDefaultPort() : siteUrl.getPort());
	}

	/**
	 * @return the value of the criterion of the query, or null if it has none
	 */
	private static String getCriterion(Element query, String name) {
		for (Element criterion : getChildren(query, CRITERION)) {
			if (name.equals(criterion.getAttribute(NAME))) {
				return criterion.getTextContent();
			}
		}
		return null;
	}

	private static List<Element> getChildren(Element parent, String name) {
		List<Element> children = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element && name.equals(node.getNodeName())) {
				children.add((Element) node);
			}
		}
		return children;
	}

	private static DocumentBuilder newDocumentBuilder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Reject DTDs so that no external entities are resolved
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}
}
