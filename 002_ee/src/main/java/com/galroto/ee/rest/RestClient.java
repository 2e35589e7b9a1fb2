/*
 * Wraps the server's REST API for tracker and foundation data: it turns local query models into
 * JSON requests, sends them, and maps each JSON response onto a result type through the inherited
 * objectMapper. Instances are cached in a static map keyed by host and user, so callers normally
 * get one through getClient rather than the constructor. Each public call builds a relative API
 * name, and the private get and post overloads turn it into a full URL under apiUrl before handing
 * off to the inherited transport. The Query translation follows two paths: artifact searches
 * become a filters map whose entries each hold a "matches" list, and saved searches become a flat
 * searchFields map. The static date formatter and client cache are shared by every instance.
 */
package com.galroto.ee.rest;

import com.galroto.ee.QuerySite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.model.Query;
import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.ee.tracker.core.SafeSimpleDateFormat;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.tracker.core.common.model.FlexFieldQueryCriteria;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.Filter;
import com.galroto.teamforge.api.main.UserDO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Every endpoint URL has the form apiUrl + api + "/" + version + "/" + apiName, built by the
 * private get and post overloads near the end of the class.
 */
public class RestClient extends AbstractRestClient {
	
	private String apiUrl;
	
	/**
	 * Shared by all threads and instances. The key is hostUrl + "." + user, so a user on two hosts
	 * gets two clients.
	 */
	private static Map<String, RestClient> clients = new HashMap<String, RestClient>(); 

	private static final String PATH_API_ROOT = "ctfrest/";
	private static final String API_TRACKER = "tracker";
	private static final String API_FOUNDATION = "foundation";
	
	private static final String V1 = "v1";

	/**
	 * %LIST is replaced textually by getArtifactIds. For example, ids [a, b] give "matches": [
	 * "a","b" ].
	 */
	private static final String ARTIFACTS_REQUEST = "{ \"filters\": { \"id\": { \"matches\": [ %LIST ] } }}";

	/**
	 * Parses the yyyy-MM-dd dates typed into flex date criteria, both in getArtifacts(QuerySite)
	 * and in addFlexFieldDateValuesToSearchFieldsMap.
	 */
	private static final SafeSimpleDateFormat formatter = new SafeSimpleDateFormat(
			"yyyy-MM-dd");
	
	public static RestClient getClient(SourceForgeSite teamForgeSite) {
		return getClient(teamForgeSite.getSiteUrl(), teamForgeSite.getUser(), teamForgeSite.getPassword(), teamForgeSite.getTimeout());
	}
	
	/**
	 * A cached client is reused only while its password matches. If the password differs, the
	 * entry is dropped and a new client replaces it. A matching client is returned as is, even
	 * when the timeout argument differs from the one it was built with.
	 */
	public static RestClient getClient(String hostUrl, String user, String password, int timeout) {
		RestClient client = clients.get(hostUrl+"."+user);
		if (client != null && !client.getPassword().equals(password)) {
			clients.remove(hostUrl+"."+user);
			client = null;
		}
		if (client == null) {
			client = new RestClient(hostUrl, user, password, timeout);
			clients.put(hostUrl+"."+user, client);
		}
		return client;
	}
	
	public RestClient(String hostUrl, String user, String password, int timeout) {
		super(hostUrl, user, password, timeout);
		
		StringBuffer url = new StringBuffer(hostUrl);
		// The check keeps exactly one slash between the host and PATH_API_ROOT, whether or not
		// hostUrl ends with one.
		if (!hostUrl.endsWith("/")) {
			url.append("/");
		}
		apiUrl = url.toString()+PATH_API_ROOT;
	}

	public RecentObjects getMyRecentObjects(Integer count) throws Exception {
		String response = get(API_FOUNDATION, V1, "myself/recent/objects", null);
		return objectMapper.readValue(response, RecentObjects.class);
	}
	
	/**
	 * Looks up artifacts by explicit id. An empty list still sends a request, with an empty
	 * matches array.
	 */
	public SimpleArtifacts getArtifacts(List<String> ids, String sortBy) throws Exception {
		String apiName = "artifacts/filter";
		String requestBody = ARTIFACTS_REQUEST
				.replace("%LIST", getArtifactIds(ids));
		String response = post(API_TRACKER, V1, apiName, null, requestBody);
		return objectMapper.readValue(response, SimpleArtifacts.class);
	}
	
	/**
	 * Joins the ids as quoted, comma-separated JSON strings with no separator before the first.
	 * For example, [artf1, artf2] becomes "artf1","artf2".
	 */
	private String getArtifactIds(List<String> ids) {
		StringBuilder sb = new StringBuilder();
		for (String id : ids) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append("\"").append(id).append("\"");
		}
		return sb.toString();
	}

	public RecentProjects getMyRecentProjects(Integer count) throws Exception {
		String response = get(API_FOUNDATION, V1, "myself/recent/projects", null);
		return objectMapper.readValue(response, RecentProjects.class);
	}

	/**
	 * A folder id beginning with "proj" is treated as a project, and any other id as a tracker. A
	 * null or empty type sends no query string. A non-empty type becomes "type=<value>", and get
	 * later encodes its spaces as %20.
	 */
	public SavedSearches getSavedSearches(String folderId, String type) throws Exception {
		String apiName = folderId.startsWith("proj")
				? "projects/"+folderId+"/searches"
				: "trackers/"+folderId+"/searches";
		
		String queryParams = type == null || type.length() == 0 ? null : new StringBuffer().append("type=").append(type).toString();
		String response = get(API_TRACKER, V1, apiName, queryParams );
		return objectMapper.readValue(response, SavedSearches.class);
	}

	/**
	 * Runs a search already stored on the server, identified only by its id in the request body.
	 */
	public SimpleArtifacts getArtifacts(String searchId) throws Exception {
		String apiName = "artifacts/filter";
		String requestBody = new StringBuilder()
			.append("{ \"savedSearchId\": \"").append(searchId).append("\" }").toString();
		String response = post(API_TRACKER, V1, apiName, null, requestBody);
		return objectMapper.readValue(response, SimpleArtifacts.class);
	}

	/**
	 * Scope is chosen in this order: the query's tracker id, then the query's project id, then the
	 * site's project id. If none is set, containerIds is sent as an empty list.
	 */
	public SimpleArtifacts getArtifacts(QuerySite querySite) throws Exception {
		Query q = querySite.getQuery();
		List<String> containerIds = new ArrayList<String>();
		if (q.getTrackerId() != null) {
			containerIds.add(q.getTrackerId());
		} else {
			String prjId = q.getProjectId() == null ? querySite.getProjectId() : q.getProjectId();
			if (prjId != null) {
				containerIds.add(prjId);
			}
		}
		
		// Each entry added below maps a server field name to {"matches": [...]}. Empty or null
		// query values add no entry.
		Map<String, Object> reqFilters = new HashMap<String, Object>();
		
		addQueryFilter("assignedToUsername", q.getAssignedTo(), reqFilters);
		addQueryFilter("submittedByUsername", q.getSubmittedBy(), reqFilters);
		addQueryFilter("priority", q.getPriority(), reqFilters);
		addQueryFilter("category", q.getCategory(), reqFilters);
		addQueryFilter("customer", q.getCustomer(), reqFilters);
		addQueryFilter("group", q.getGroup(), reqFilters);
		addQueryFilter("planningFolderId", q.getPlanningFolderId(), reqFilters);
		addQueryFilter("teamId", q.getTeamId(), reqFilters);
		
		// Both built-in date fields pass no "next days" value, so relative ranges here only reach
		// back from now.
		addDateQueryFilter("submittedDate", q.getSubmittedAfter(), q.getSubmittedBefore(), 
				q.getMaximumDaysSinceSubmitted(), null, reqFilters);
		addDateQueryFilter("lastModifiedDate", q.getModifiedAfter(), q.getModifiedBefore(),
				q.getMaximumDaysSinceModified(), null, reqFilters);

		// The special "all open" and "all closed" keys become status classes and go under
		// statusClass. Every other value is a literal status name under status. For example,
		// [ALLOPEN key, "Fixed"] gives statusClass [Open] and status [Fixed].
		String matchesString = q.getStatus();
		if (matchesString != null && !matchesString.isEmpty()) {
			String[] matchArr = Query.getValues(matchesString);

			if (matchArr != null && matchArr.length > 0) {
				List<String> statusList = new ArrayList<String>();
				List<String> statusTypeList = new ArrayList<String>();
				for (String value : matchArr) {
					if (IApplicationFolderConstants.SpecialQueryValues.ALLOPEN
							.getKeyString().equals(value)) {
						statusTypeList.add("Open");
					} else if (IApplicationFolderConstants.SpecialQueryValues.ALLCLOSED
							.getKeyString().equals(value)) {
						statusTypeList.add("Close");
					} else {
						statusList.add(value);
					}
				}
				
				if (statusList.size() > 0) {
					Map<String, Object> filter = new HashMap<String, Object>();
					filter.put("matches", statusList);
					reqFilters.put("status", filter);
				}

				if (statusTypeList.size() > 0) {
					Map<String, Object> filter = new HashMap<String, Object>();
					filter.put("matches", statusTypeList);
					reqFilters.put("statusClass", filter);
				}
			}
		}
		
		FlexFieldQueryCriteria[] flexFieldQueryCriteria = q
				.getFlexFieldCriteria();
		if (flexFieldQueryCriteria != null) {
			for (FlexFieldQueryCriteria criteria : flexFieldQueryCriteria) {
				// A date criterion holds either a range or a relative period. Any other field type
				// is passed through unchanged as a matches filter.
				if (criteria.getField().getFieldType().equals("date")) {
					String valuesString = criteria.getQueryValues();
					String[] valueArr = Query.getValues(valuesString);

					if (valueArr != null && valueArr.length > 0) {
						String fromStr = null;
						String toStr = null;
						String lastDaysStr = null;
						String nextDaysStr = null;
						// When the raw string contains "-", it is treated as a from/to pair of
						// yyyy-MM-dd dates, and each is converted to epoch millis. If a date fails
						// to parse, the catch leaves that string and any later one unconverted.
						// addDateQueryFilter then drops them, because they are not numeric.
						if (valuesString.contains("-")) {
							fromStr = valueArr.length > 0 ? valueArr[0] : null;
							toStr = valueArr.length > 1 ? valueArr[1] : null;
							try {
								if (fromStr != null) {
									Date fromDate = formatter.parse(fromStr);
									fromStr = Long.toString(fromDate.getTime());
								}
								if (toStr != null) {
									Date toDate = formatter.parse(toStr);
									toStr = Long.toString(toDate.getTime());
								}
							} catch (Exception e) {
								// ignore
							}
						} else {
							// Otherwise the first value is a day count. With three values, the
							// second and third are "1" flags for last and next. For example, [7,
							// 0, 1] clears lastDaysStr and sets nextDaysStr to 7, meaning from now
							// to seven days ahead. With one or two values, the count always means
							// the last N days.
							lastDaysStr = valueArr[0];
							if (valueArr.length == 3) {
								if (!"1".equalsIgnoreCase(valueArr[1])) {
									// Not last, Must be next days
									lastDaysStr = null;
								}
								if ("1".equalsIgnoreCase(valueArr[2])) {
									nextDaysStr = valueArr[0];
								}
							}
						}
						addDateQueryFilter(criteria.getField().getName(), fromStr, toStr, lastDaysStr, nextDaysStr, reqFilters);
					}
				} else {
					addQueryFilter(criteria.getField().getName(),
							criteria.getQueryValues(), reqFilters);
				}
			}
		}
		// The final body is {"containerIds": [...], "filters": {...}}, posted to the same
		// artifacts/filter endpoint as the id-based search.
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("containerIds", containerIds);
		req.put("filters", reqFilters);
		
		String requestBody = objectMapper.writeValueAsString(req);
		String apiName = "artifacts/filter";
		String response = post(API_TRACKER, V1, apiName, null, requestBody);
		return objectMapper.readValue(response, SimpleArtifacts.class);
	}
	
	/**
	 * Splits the value string with Query.getValues and stores the pieces as the filter's matches
	 * list. Null, empty or no-piece input leaves requestFilters untouched. A repeated filterName
	 * replaces the earlier entry.
	 */
	private void addQueryFilter(String filterName, String filterValueString,
			Map<String, Object> requestFilters) {
		if (filterValueString != null && !filterValueString.isEmpty()) {
			String[] matchArr = Query.getValues(filterValueString);

			if (matchArr != null && matchArr.length > 0) {
				List<String> matches = new ArrayList<String>();

				Arrays.stream(matchArr).forEach(s -> matches.add(s));

				Map<String, Object> filter = new HashMap<String, Object>();
				filter.put("matches", matches);
				requestFilters.put(filterName, filter);
			}
		}
	}

	/**
	 * Relative inputs are first turned into absolute epoch millis, and the method then calls
	 * itself with those. Absolute inputs become a single "from-to" match string.
	 */
	private void addDateQueryFilter(String filterName, String fromValueString,
			String toValueString, String withinLastDays, String withinNextDays, Map<String, Object> requestFilters) {
		String matchValue = "";

		// The relative branch wins whenever either day count is set, and any from/to strings
		// passed with it are ignored. Integer.parseInt throws on a non-numeric count, and the
		// exception reaches the caller.
		if ((withinLastDays != null && !withinLastDays.isEmpty()) || 
				(withinNextDays != null && !withinNextDays.isEmpty())) {
			Calendar fromCalendar = GregorianCalendar.getInstance();
			fromCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));

			String from, to = null;

			if (withinLastDays != null && !withinLastDays.isEmpty()) {
				int days = Integer.parseInt(withinLastDays) * -1;
				fromCalendar.add(Calendar.DATE, days);
			}
			// If only a next-days count is given, the start of the range is the current instant.
			// Setting the GMT zone does not change the millis value, which depends only on the
			// instant.
			from = Long.toString(fromCalendar.getTimeInMillis());

			if (withinNextDays != null && !withinNextDays.isEmpty()) {
				Calendar toCalendar = GregorianCalendar.getInstance();
				toCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
				int days = Integer.parseInt(withinNextDays);
				toCalendar.add(Calendar.DATE, days);
				to = Long.toString(toCalendar.getTimeInMillis());
			}
			// When there is no next-days count, to stays null, so the recursive call produces an
			// open-ended range such as "1700000000000-".
			addDateQueryFilter(filterName, from, to, null, null, requestFilters);
		} else {
			// Only numeric millis strings are kept, and anything else is dropped silently.
			if (fromValueString != null && !fromValueString.isEmpty()) {
				try {
					Long.parseLong(fromValueString);
					matchValue += fromValueString;
				} catch (NumberFormatException e) {
					// ignore
				}
			}
			matchValue += "-";
			if (toValueString != null && !toValueString.isEmpty()) {
				try {
					Long.parseLong(toValueString);
					matchValue += toValueString;
				} catch (NumberFormatException e) {
					// ignore
				}
			}
			// A bare "-" means neither bound survived, so no filter is added. A half-open range
			// such as "-5000" is still sent.
			if (matchValue.length() > 1) {
				addQueryFilter(filterName, matchValue, requestFilters);
			}
		}
	}

	public SimpleArtifact getArtifact(String artfId) throws Exception {
		String apiName = new StringBuilder()
			.append("artifacts/").append(artfId).toString();
		String response = get(API_TRACKER, V1, apiName, null );
		return objectMapper.readValue(response, SimpleArtifact.class);
	}

	/**
	 * The name falls back to the site's display text. The folder is the tracker if set, otherwise
	 * the query's project. Unlike getArtifacts, this method does not fall back to the site's
	 * project id.
	 */
	public SavedSearch createSavedSearch(QuerySite querySite, String type, String name) throws Exception {
		Map<String, Object> savedSearchMap = new HashMap<String, Object>();
		String searchName = name == null ? querySite.getText() : name; 
		savedSearchMap.put("name", searchName);
		savedSearchMap.put("searchType", type);
		String folderId = querySite.getQuery().getTrackerId() == null ? querySite.getQuery().getProjectId() : querySite.getQuery().getTrackerId();
		savedSearchMap.put("folderId", folderId);

		Map<String, Object> searchFieldsMap = new HashMap<String, Object>();
		Query query = querySite.getQuery();

		// Category and group are only sent when the search is scoped to a tracker.
		if (query.getTrackerId() != null) {
			addValuesToSearchFieldsMap(query.getCategory(), "category", searchFieldsMap);
			addValuesToSearchFieldsMap(query.getGroup(), "group", searchFieldsMap);
		}
		addValuesToSearchFieldsMap(query.getPriority(), "priorities", searchFieldsMap);
		addStatusValuesToSearchFieldsMap(query.getStatus(), searchFieldsMap);
		addValuesToSearchFieldsMap(query.getAssignedTo(), "assignedTo", searchFieldsMap);
		addValuesToSearchFieldsMap(query.getSubmittedBy(), "submittedBy", searchFieldsMap);
		addValuesToSearchFieldsMap(query.getPlanningFolderId(), "planningFolderId", searchFieldsMap);
		addValuesToSearchFieldsMap(query.getTeamId(), "team", searchFieldsMap);
		addValuesToSearchFieldsMap(query.getCustomer(), "customer", searchFieldsMap);
		addValuesToSearchFieldsMap(query.getReportedInReleaseId(), "reportedInRelease", searchFieldsMap);
		addValuesToSearchFieldsMap(query.getResolvedInReleaseId(), "resolvedInRelease", searchFieldsMap);

		// A relative "last N days" setting is stored as four fields: the count, relativeDates,
		// withinTheLast and days.
		if (query.getMaximumDaysSinceSubmitted() != null) {
			addValuesToSearchFieldsMap(query.getMaximumDaysSinceSubmitted(), "submittedNumberOfPeriods", searchFieldsMap);
			addValuesToSearchFieldsMap("relativeDates", "submittedDateOption", searchFieldsMap);
			addValuesToSearchFieldsMap("withinTheLast", "submittedPeriodOption", searchFieldsMap);
			addValuesToSearchFieldsMap("days", "submittedPeriods", searchFieldsMap);
		}
		if (query.getMaximumDaysSinceModified() != null) {
			addValuesToSearchFieldsMap(query.getMaximumDaysSinceModified(), "lastModifiedNumberOfPeriods", searchFieldsMap);
			addValuesToSearchFieldsMap("relativeDates", "lastModifiedDateOption", searchFieldsMap);
			addValuesToSearchFieldsMap("withinTheLast", "lastModifiedPeriodOption", searchFieldsMap);
			addValuesToSearchFieldsMap("days", "lastModifiedPeriods", searchFieldsMap);
		}
		addDateValueToSearchFieldsMap(query.getSubmittedAfter(), "submittedAfter", searchFieldsMap);
		addDateValueToSearchFieldsMap(query.getSubmittedBefore(), "submittedBefore", searchFieldsMap);
		addDateValueToSearchFieldsMap(query.getModifiedAfter(), "lastModifiedAfter", searchFieldsMap);
		addDateValueToSearchFieldsMap(query.getModifiedBefore(), "lastModifiedBefore", searchFieldsMap);
		// These run after the relative block. If both relative and absolute dates are set,
		// dateRange overwrites the relativeDates option.
		if (query.getSubmittedAfter() != null || query.getSubmittedBefore() != null) {
			addValuesToSearchFieldsMap("dateRange", "submittedDateOption", searchFieldsMap);
		}
		if (query.getModifiedAfter() != null || query.getModifiedBefore() != null) {
			addValuesToSearchFieldsMap("dateRange", "lastModifiedDateOption", searchFieldsMap);
		}

		FlexFieldQueryCriteria[] flexFieldQueryCriteria = query.getFlexFieldCriteria();
		if (flexFieldQueryCriteria != null) {
			for (FlexFieldQueryCriteria criteria : flexFieldQueryCriteria) {
				// Flex criteria are stored under the field's own name, except text criteria. Text
				// criteria go into the shared searchText key, so a later text criterion replaces
				// an earlier one.
				if (criteria.getField().getFieldType().equals("date")) {
					addFlexFieldDateValuesToSearchFieldsMap(criteria.getQueryValues(),
							criteria.getField().getName(), searchFieldsMap);
				} else if (criteria.getField().getFieldType().equals("text")) {
					addValuesToSearchFieldsMap(criteria.getQueryValues(), "searchText", searchFieldsMap);
					searchFieldsMap.put("inAllTextFields", Boolean.TRUE);
				} else if (criteria.getField().getFieldType().equals("multi-select-user")) {
						// Each user name is resolved to a user id through the SOAP client. Names
						// that fail to resolve are skipped, and the field is omitted if none
						// resolve.
						String[] values = Query.getValues(criteria.getQueryValues());
						List<String> valueList = new ArrayList<String>();
						for (String val : values) {
							UserDO userDO = null;
							try {
								 userDO = SoapClient.getSoapClient(querySite.getSourceForgeSite())
										.getConnection().getTeamForgeClient()
										.getUserData(val);
								valueList.add(userDO.getId());
							} catch (Exception e) {
								// To add user input value is not allowed
							}
						}
						if (!valueList.isEmpty()) {
							searchFieldsMap.put(criteria.getField().getName(), valueList);
						}
				} else {
					// Value ids are translated to display values through the field's value set. An
					// id with no match is sent as it is.
					Set<Field.FieldValue> fieldValues = criteria.getField().getValues();
					Map<String, String> valueMap = new HashMap<String, String>();
					for (Field.FieldValue fieldValue : fieldValues) {
						valueMap.put(fieldValue.getId(), fieldValue.getValue());
					}
					String[] values = Query.getValues(criteria.getQueryValues());
					List<String> valueList = new ArrayList<String>();
					for (String val : values) {
						String value = valueMap.get(val);
						String resolvedValue = value == null ? val : value; 
						valueList.add(resolvedValue);
					}
					searchFieldsMap.put(criteria.getField().getName(), valueList);
				}
			}
		}
		
		savedSearchMap.put("searchFields", searchFieldsMap);
		String apiName = "searches";
		String requestBody = objectMapper.writeValueAsString(savedSearchMap);
		String response = post(API_TRACKER, V1, apiName, null, requestBody);
		return objectMapper.readValue(response, SavedSearch.class);
	}
	
	/**
	 * Same split as the status filter in getArtifacts, but matched against literal labels, and
	 * stored under the keys status and statusTypes.
	 */
	private void addStatusValuesToSearchFieldsMap(String valuesString,
			Map<String, Object> searchFieldsMap) {
		if (valuesString != null) {
			String[] values = Query.getValues(valuesString);
			List<String> statusList = new ArrayList<String>();
			List<String> statusTypeList = new ArrayList<String>();
			for (String value : values) {
				if ("All Open".equals(value)) {
					statusTypeList.add("Open");
				} else if ("All Closed".equals(value)) {
					statusTypeList.add("Close");
				} else {
					statusList.add(value);
				}
			}
			if (statusList.size() > 0) {
				searchFieldsMap.put("status", statusList);
			}
			if (statusTypeList.size() > 0) {
				searchFieldsMap.put("statusTypes", statusTypeList);
			}
		}
	}

	/**
	 * The input must be epoch millis. The formatted Filter.DATE_FORMAT text has its first space
	 * replaced with "T" and all other spaces removed. A non-numeric input adds nothing.
	 */
	private void addDateValueToSearchFieldsMap(String valueString,
			String fieldName, Map<String, Object> searchFieldsMap) {
		if (valueString != null) {
			Date date = null;
			try {
				long dateLong = Long.parseLong(valueString);
				date = new Date(dateLong);
			} catch (NumberFormatException e) {
				// ignore
			}
			if (date != null) {
				String filterString = 
						Filter.DATE_FORMAT.format(date).replaceFirst(" ", "T").replace(" ", "");
				searchFieldsMap.put(fieldName, filterString);
			}
		}
	}

	/**
	 * valuesString must be non-null, because contains is called on it first. Results are stored
	 * under the field name prefixed with "%fr%" and "%to%".
	 */
	private void addFlexFieldDateValuesToSearchFieldsMap(String valuesString,
			String fieldName, Map<String, Object> searchFieldsMap) {

		// "fromDate_%toDate" OR "days_%isLast_%isNext" OR "days"
		Date fromDate = null;
		Date toDate = null;
		// For a range with no second part, the index error is caught after fromDate is already
		// set. Only the %fr% key is then written.
		if (valuesString.contains("-")) {
			String[] fromToDates = valuesString.split("_%");
			try {
				fromDate = formatter.parse(fromToDates[0]);
				toDate = formatter.parse(fromToDates[1]);
			} catch (Exception e) {
				// ignore
			}
		} else {
			// The defaults are last = true and next = false, so a plain "7" gives the range from
			// seven days ago to now. "7_%0_%1" gives the range from now to seven days ahead. A
			// non-numeric count throws from parseInt.
			String[] withinDaysString = valuesString.split("_%");
			int days = 0;
			boolean last = true;
			boolean next = false;
			if (withinDaysString.length == 3) {
				days = Integer.parseInt(withinDaysString[0]);
				last = "1".equalsIgnoreCase(withinDaysString[1]);
				next = "1".equalsIgnoreCase(withinDaysString[2]);
			} else {
				days = Integer.parseInt(valuesString);
			}

			Calendar aCalendar = GregorianCalendar.getInstance();
			aCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
			if (last) {
				aCalendar.add(Calendar.DATE, -1 * days);
			}
			fromDate = aCalendar.getTime();

			aCalendar = GregorianCalendar.getInstance();
			aCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));

			if (next) {
				aCalendar.add(Calendar.DATE, days);
			}

			toDate = aCalendar.getTime();
		}
		if (fromDate != null) {
			Calendar calendar = GregorianCalendar.getInstance();
			calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
			calendar.setTime(fromDate);
			addDateValueToSearchFieldsMap(calendar.getTimeInMillis()+"", "%fr%"+fieldName, searchFieldsMap);
		}
		if (toDate != null) {
			Calendar calendar = GregorianCalendar.getInstance();
			calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
			calendar.setTime(toDate);
			addDateValueToSearchFieldsMap(calendar.getTimeInMillis()+"", "%to%"+fieldName, searchFieldsMap);
		}
	}

	/**
	 * Unlike addQueryFilter, an empty string is not skipped. The field is stored with whatever
	 * Query.getValues returns for it.
	 */
	private void addValuesToSearchFieldsMap(String valuesString,
			String fieldName, Map<String, Object> searchFieldsMap) {
		if (valuesString != null) {
			String[] values = Query.getValues(valuesString);
			List<String> valueList = new ArrayList<String>();
			for (String value : values) {
				valueList.add(value);
			}
			searchFieldsMap.put(fieldName, valueList);
		}		
	}

	/**
	 * Only spaces in queryParams are encoded. The raw queryParams are also passed to the inherited
	 * post along with the finished URL.
	 */
	private String post(String api, String version, String apiName, String queryParams, String requestBody) throws Exception {
		
		StringBuffer url = new StringBuffer(apiUrl+api+"/"+version+"/"+apiName);
		if (queryParams != null) {
			url.append("?").append(queryParams.replace(" ", "%20"));
		}
		return post(url.toString(), queryParams, requestBody);
	}
	
	private String get(String api, String version, String apiName, String queryParams) throws Exception {	
		
		StringBuffer url = new StringBuffer(apiUrl+api+"/"+version+"/"+apiName);
		if (queryParams != null) {
			url.append("?").append(queryParams.replace(" ", "%20"));
		}
		return get(url.toString(), queryParams);
	}
	
	/**
	 * Empties the cache, so the next getClient call for any host and user builds a new client.
	 */
	public static void clearClients() {
		clients.clear();
	}
}
