/*
 * Converts work items between Mylyn TaskData and the SOAP objects and rows of the tracker server,
 * in both directions, and builds the attribute metadata that the task editor reads. The
 * getTaskData... methods go from server to editor: they create one attribute per server field,
 * then add flex-field, comment, attachment and tag attributes. The getSoapDoFor... methods go
 * back: they read those attributes, normalise the values and copy them onto a DO. Most attributes
 * pass through createAttribute and setupMetaDataForAttribute, which find the owning folder by
 * reading the sibling TRACKER_ID or FOLDERID attribute, so those two must be created before the
 * rest. Field definitions, releases and trackers come from the cached repository data of the
 * connector's client manager, and a cache miss can trigger server calls. Dates cross time zones
 * through setTimeOfDay, and associations travel as strings joined with "_%_".
 */
package com.galroto.ee.tracker.core;

import com.galroto.ee.core.common.model.IApplicationFolder;
import com.galroto.ee.core.model.ApplicationFolderReportElement;
import com.galroto.ee.core.model.IReportElement;
import com.galroto.ee.core.model.taskgroup.TaskGroupReportElement;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.tracker.core.common.model.Release;
import com.galroto.ee.tracker.core.common.model.SeparatorField;
import com.galroto.ee.tracker.core.common.model.Tracker;
import com.galroto.ee.tracker.core.common.model.WorkflowTransition;
import com.galroto.ee.tracker.core.model.Association;
import com.galroto.ee.tracker.core.model.TrackerClientData;
import com.galroto.ee.tracker.core.model.TrackerReportElement;
import com.galroto.teamforge.api.Connection;
import com.galroto.teamforge.api.FieldValues;
import com.galroto.teamforge.api.main.AssociationList;
import com.galroto.teamforge.api.main.AssociationRow;
import com.galroto.teamforge.api.main.AttachmentList;
import com.galroto.teamforge.api.main.AttachmentRow;
import com.galroto.teamforge.api.main.CommentList;
import com.galroto.teamforge.api.main.CommentRow;
import com.galroto.teamforge.api.planning.ArtifactsInPlanningFolderRow;
import com.galroto.teamforge.api.task.TaskDO;
import com.galroto.teamforge.api.task.TaskRow;
import com.galroto.teamforge.api.tracker.ArtifactDO;
import com.galroto.teamforge.api.tracker.ArtifactDetailRow;
import com.galroto.teamforge.api.tracker.ArtifactRow;
import com.galroto.teamforge.api.tracker.WorkflowAutoPopulateDO;
import com.galroto.teamforge.api.tracker.WorkflowTransitionRow;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.text.Collator;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.mylyn.commons.core.StatusHandler;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.IRepositoryPerson;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.core.RepositoryStatus;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskDataHandler;
import org.eclipse.mylyn.tasks.core.data.TaskAttachmentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;
import org.eclipse.mylyn.tasks.core.data.TaskCommentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskData;

/**
 * Holds only static members and keeps no instance state. Its methods do share the Field objects
 * and repository data cached behind TrackerCorePlugin's client manager, and some of them write to
 * those objects, for example display orders.
 */
public class TrackerArtifactUtil {

	/**
	 * Metadata key under which setupFlexFieldAttribute stores the server's field type next to the
	 * Mylyn attribute type. It is written only when that field type maps to one of the known
	 * attribute types.
	 */
	public static final String TRACKER_FLEX_FIELD_TYPE = "galroto.teamforge.tracker.flexfieldtype";

	/**
	 * HELPTEXT through FIELD_ID are metadata keys. setupMetaDataForAttribute and
	 * setupFlexFieldAttribute copy them from the Field definition so the editor can show help
	 * text, validate with PATTERN, link dependent fields through PARENT_FIELD_ID and lay out
	 * fields by order, size and line count.
	 */
	public static final String HELPTEXT = "helpText";

	public static final String DISPLAY_ORDER = "displayOrder";

	public static final String DISPLAY_SIZE = "displaySize";

	public static final String DISPLAY_LINES = "displayLines";
	
	public static final String PATTERN = "pattern";

	public static final String PARENT_FIELD_ID = "parentFieldId";
	
	public static final String PARENT_FIELD_VALUE = "parentFieldValue";
	
	public static final String FIELD_ID = "fieldId";

	/**
	 * Metadata key holding "true" or "false". isRequired treats a missing key as false, and
	 * setRequired is the only writer in this class.
	 */
	public static final String META_REQUIRED = "task.meta.required";
	
	/** Description of context.xml file attachments. */
	private static final String CONTEXT_DESCRIPTION = "mylyn/context/zip";

	/** Name of the zipped mylyn context attachment file. */
	private static final String CONTEXT_FILENAME = "mylyn-context.zip";
	
	/**
	 * Copies the task-group attributes of taskData onto the given TaskDO and returns that same
	 * instance. Each read goes through getStringValue, getIntValue or getDateValue, and each of
	 * those adds an empty attribute for a missing key, so taskData gains attributes as a side
	 * effect. Missing or unparsable numbers arrive as 0.
	 */
	public static TaskDO getSoapDoForTaskData(TaskData taskData, TaskDO task,
			String repositoryTimeZoneId) {

		int actualHours = getIntValue(taskData,
				TaskGroupReportElement.ACTUALHOURS.getKeyString()); //$NON-NLS-1$
		String assignedTo = getStringValue(taskData,
				TaskGroupReportElement.ASSIGNEDTO.getKeyString()); //$NON-NLS-1$
		String createdBy = getStringValue(taskData,
				TaskGroupReportElement.CREATEDBY.getKeyString()); //$NON-NLS-1$
		String description = getStringValue(taskData,
				TaskGroupReportElement.DESCRIPTION.getKeyString()); //$NON-NLS-1$
		Date endDate = getDateValue(taskData,
				TaskGroupReportElement.ENDDATE.getKeyString()); //$NON-NLS-1$
		int estimatedHours = getIntValue(taskData,
				TaskGroupReportElement.ESTIMATEDHOURS.getKeyString()); //$NON-NLS-1$
		String folderId = getStringValue(taskData,
				TaskGroupReportElement.FOLDERID.getKeyString()); //$NON-NLS-1$
		String id = getStringValue(taskData,
				TaskGroupReportElement.ID.getKeyString()); //$NON-NLS-1$
		Date lastModifiedDate = getDateValue(taskData,
				TaskGroupReportElement.LASTMODIFIEDDATE.getKeyString()); //$NON-NLS-1$
		Date startDate = getDateValue(taskData,
				TaskGroupReportElement.STARTDATE.getKeyString()); //$NON-NLS-1$
		String status = getStringValue(taskData,
				TaskGroupReportElement.STATUS.getKeyString()); //$NON-NLS-1$
		String calendar = getStringValue(taskData,
				TaskGroupReportElement.TASKCALENDAR.getKeyString()); //$NON-NLS-1$

		// Dates are edited as local wall-clock times. With repositoryDate false, setTimeOfDay
		// keeps the wall-clock text but reads it in the repository zone. Example: local zone UTC,
		// repository zone UTC+2, start shown as 09:00 is sent as 09:00 UTC+2, which is 07:00 UTC.
		// A null zone id sends the dates unchanged.
		if (repositoryTimeZoneId != null) {
			if (startDate != null) {
				startDate = setTimeOfDay(startDate, repositoryTimeZoneId, false);
			}
			if (endDate != null) {
				endDate = setTimeOfDay(endDate, repositoryTimeZoneId, false);
			}
		}

		// A missing calendar would make the equals call below throw. As "", it compares unequal,
		// so weekends are excluded.
		if (calendar == null) {
			calendar = ""; //$NON-NLS-1$
		}
		boolean includeWeekends = calendar
				.equals(ITaskGroupConstants.TaskCalendar.INCLUDE_WEEKENDS
						.getKeyString());
		String title = getStringValue(taskData,
				TrackerReportElement.TITLE.getKeyString()); //$NON-NLS-1$
		int version = getIntValue(taskData,
				TaskGroupReportElement.VERSION.getKeyString()); //$NON-NLS-1$
		// getIntValue returns 0 both for a missing attribute and for an empty or non-numeric one,
		// so any of these keeps the version already held by the passed task.
		if (version == 0) {
			// if version is not found, then use the version from the original
			version = task.getVersion();
		}
		int priority = getIntValue(taskData,
				TaskGroupReportElement.PRIORITY.getKeyString());
		String accomplished = getStringValue(taskData,
				TaskGroupReportElement.ACCOMPLISHED.getKeyString()); //$NON-NLS-1$
		String planned = getStringValue(taskData,
				TaskGroupReportElement.PLANNED.getKeyString()); //$NON-NLS-1$ 
		String issues = getStringValue(taskData,
				TaskGroupReportElement.ISSUES.getKeyString()); //$NON-NLS-1$

		task.setAccomplishments(accomplished);
		task.setPlanned(planned);
		task.setIssues(issues);

		task.setAssignedTo(assignedTo);
		task.setDescription(description);
		task.setEndDate(endDate);
		task.setEstimatedHours(estimatedHours);
		task.setFolderId(folderId);
		task.setIncludeWeekends(includeWeekends);
		task.setPriority(priority);
		// The attribute's actual hours go into the DO's required-hours property.
		// getTaskDataForSoapDo(TaskDO, ...) reads getRequiredHours back into the same attribute,
		// so the mapping is symmetric.
		task.setRequiredHours(actualHours);
		task.setStatus(status);
		task.setStartDate(startDate);
		task.setTitle(title);
		task.setVersion(version);
		task.setIncludeWeekends(includeWeekends);

		return task;
	}

	/**
	 * Tries the repository-mapped id first and otherwise adds an empty attribute under the raw
	 * key, so the mapper always gets an attribute. The mapper decides what an empty value yields,
	 * and callers here treat null as "no date".
	 */
	private static Date getDateValue(TaskData taskData, String keyString) {
		TaskAttribute attribute = taskData.getRoot().getMappedAttribute(
				keyString);
		if (attribute == null) {
			attribute = taskData.getRoot().createAttribute(keyString);
		}
		return taskData.getAttributeMapper().getDateValue(attribute);
	}

	/**
	 * Same read-or-create rule as getDateValue. Public because workflow validation and association
	 * parsing read plain values through it. Reading a key that does not exist leaves an empty
	 * attribute behind.
	 */
	public static String getStringValue(TaskData taskData, String keyString) {
		TaskAttribute attribute = taskData.getRoot().getMappedAttribute(
				keyString);
		if (attribute == null) {
			attribute = taskData.getRoot().createAttribute(keyString);
		}
		return taskData.getAttributeMapper().getValue(attribute);
	}

	/**
	 * Reads an int from an attribute. For the two hour keys it falls back to the effort names,
	 * because artifacts from servers that pass supports53 are stored under effort keys. Example:
	 * keyString "estimatedHours" with no such attribute, but "estimatedEffort" holding "8", gives
	 * 8.
	 */
	private static int getIntValue(TaskData taskData, String keyString) {
		TaskAttribute attribute = taskData.getRoot().getMappedAttribute(
				keyString);
		if (attribute == null
				&& (keyString.equals("actualHours") //$NON-NLS-1$
				|| keyString.equals("estimatedHours"))) { //$NON-NLS-1$
			// fall back to the raw effort attribute names
			String attName;
			if (keyString.equals("actualHours")) { //$NON-NLS-1$
				attName = "actualEffort"; //$NON-NLS-1$
			} else {
				attName = "estimatedEffort"; //$NON-NLS-1$
			}

			attribute = taskData.getRoot().getMappedAttribute(attName);
		}

		// If neither name exists, an empty attribute is added under the requested key, so later
		// reads find it and the mapper has something to read.
		if (attribute == null) {
			attribute = taskData.getRoot().createAttribute(keyString);
		}
		// The mapper returns an Integer. When that is null, for example for an empty value,
		// unboxing it to int throws NullPointerException, which this catch turns into 0.
		try {
			return taskData.getAttributeMapper().getIntegerValue(attribute);
		} catch (NullPointerException e) {
			return 0;
		}

	}

	/**
	 * Copies the tracker attributes of taskData onto the given ArtifactDO and returns that
	 * instance. In the editor, single-select fields use "None" or "" for "no value"; here those
	 * become null so the DO carries no literal "None". Reads create empty attributes for missing
	 * keys, as in the task-group variant.
	 */
	public static ArtifactDO getSoapDoForTaskData(TaskData taskData,
			ArtifactDO artifact, String serverUrl) {
		// fetch everything we can

		boolean autosumming = false;
		String autosummingString = getStringValue(taskData,
				TrackerReportElement.AUTOSUMMINGEFFORTS.getKeyString()); //$NON-NLS-1$
		// Boolean.parseBoolean ignores case and yields false for anything other than "true". So
		// "TRUE" turns autosumming on, while "yes" or "" leave it off.
		if (autosummingString != null) {
			try {
				autosumming = Boolean.parseBoolean(autosummingString);
			} catch (Exception e) {
			}
		}

		boolean autosummingPoints = false;
		String autosummingPointsString = getStringValue(taskData,
				TrackerReportElement.AUTOSUMMINGPOINTS.getKeyString()); //$NON-NLS-1$
		if (autosummingPointsString != null) {
			try {
				autosummingPoints = Boolean
						.parseBoolean(autosummingPointsString);
			} catch (Exception e) {
			}
		}

		String planningFolder = getStringValue(taskData,
				TrackerReportElement.PLANNINGFOLDER.getKeyString()); //$NON-NLS-1$
		String team = getStringValue(taskData,
				TrackerReportElement.TEAM.getKeyString()); //$NON-NLS-1$
		// An empty team id is sent as null rather than "".
		if (team != null && team.length() == 0) {
			team = null;
		}

		int actualHours = getIntValue(taskData,
				TrackerReportElement.ACTUALHOURS.getKeyString()); //$NON-NLS-1$

		String assignedTo = getStringValue(taskData,
				TrackerReportElement.ASSIGNEDTO.getKeyString()); //$NON-NLS-1$
		// An empty assignee, or the user name of the NONE placeholder user, is sent as null.
		if (assignedTo == null || assignedTo.length() == 0
				|| assignedTo.equals(IApplicationFolderConstants.NONE_USER.getUserName())) {
			assignedTo = null;
		}

		String category = getStringValue(taskData,
				TrackerReportElement.CATEGORY.getKeyString()); //$NON-NLS-1$ Nullable
		// Category, customer, group and both release fields use the same rule: null, "" or "None"
		// all become null.
		if (category == null || category.length() == 0 || category.equals("None")) { //$NON-NLS-1$
			category = null;
		}

		Date closeDate = getDateValue(taskData,
				TrackerReportElement.CLOSEDATE.getKeyString()); //$NON-NLS-1$

		String createdBy = getStringValue(taskData,
				TrackerReportElement.CREATEDBY.getKeyString()); //$NON-NLS-1$

		Date createdDate = getDateValue(taskData,
				TrackerReportElement.CREATEDDATE.getKeyString()); //$NON-NLS-1$

		String customer = getStringValue(taskData,
				TrackerReportElement.CUSTOMER.getKeyString()); //$NON-NLS-1$ Nullable
		if (customer == null || customer.length() == 0 || customer.equals("None")) { //$NON-NLS-1$
			customer = null;
		}

		String description = getStringValue(taskData,
				TrackerReportElement.DESCRIPTION.getKeyString()); //$NON-NLS-1$

		int estimatedHours = getIntValue(taskData,
				TrackerReportElement.ESTIMATEDHOURS.getKeyString()); //$NON-NLS-1$
		int remainingHours = getIntValue(taskData,
				TrackerReportElement.REMAININGEFFORT.getKeyString()); //$NON-NLS-1$
		int points = getIntValue(taskData,
				TrackerReportElement.POINTS.getKeyString()); //$NON-NLS-1$
		String folderId = getStringValue(taskData,
				TrackerReportElement.FOLDERID.getKeyString()); //$NON-NLS-1$
		// A new artifact can have an empty FOLDERID. In that case the TRACKER_ID value is used,
		// which populateTaskDataForNewTask sets to the tracker's own id. Example: FOLDERID "" and
		// TRACKER_ID "X" give folder "X".
		if (folderId.equals("")) { //$NON-NLS-1$
			folderId = getStringValue(taskData,
				TrackerReportElement.TRACKER_ID.getKeyString()); //$NON-NLS-1$
		}

		String group = getStringValue(taskData,
				TrackerReportElement.GROUP.getKeyString()); //$NON-NLS-1$ Nullable
		if (group == null || group.length() == 0 || group.equals("None")) { //$NON-NLS-1$
			group = null;
		}

		String id = getStringValue(taskData,
				TrackerReportElement.TRACKER_ID.getKeyString()); //$NON-NLS-1$

		Date lastModifiedDate = getDateValue(taskData,
				TrackerReportElement.LASTMODIFIEDDATE.getKeyString());

		// The release attributes hold a release id once createAttribute has converted a title.
		// Whatever they hold is passed through here; only "None" and "" are dropped.
		String reportedReleaseId = getStringValue(taskData,
				TrackerReportElement.REPORTEDINRELEASE.getKeyString()); //$NON-NLS-1$ Nullable
		if (reportedReleaseId == null || reportedReleaseId.length() == 0
				|| reportedReleaseId.equals("None")) { //$NON-NLS-1$
			reportedReleaseId = null;
		}
		reportedReleaseId = (reportedReleaseId != null && reportedReleaseId
				.length() != 0) ? reportedReleaseId : null;

		String resolvedReleaseId = getStringValue(taskData,
				TrackerReportElement.RESOLVEDINRELEASE.getKeyString()); //$NON-NLS-1$
		if (resolvedReleaseId == null || resolvedReleaseId.length() == 0
				|| resolvedReleaseId.equals("None")) { //$NON-NLS-1$
			resolvedReleaseId = null;
		}

		resolvedReleaseId = (resolvedReleaseId != null && resolvedReleaseId
				.length() != 0) ? resolvedReleaseId : null;

		String status = getStringValue(taskData,
				TrackerReportElement.STATUS.getKeyString()); //$NON-NLS-1$

		// statusClass is read-only; only make sure the attribute exists
		getStringValue(taskData,
				TrackerReportElement.STATUSCLASS.getKeyString());

		String title = getStringValue(taskData,
				TrackerReportElement.TITLE.getKeyString()); //$NON-NLS-1$

		int version = getIntValue(taskData,
				TrackerReportElement.VERSION.getKeyString()); //$NON-NLS-1$

		int priority = getIntValue(taskData,
				TrackerReportElement.PRIORITY.getKeyString());

		// TRACKER_ID holds the artifact id for loaded artifacts, because the conversions below
		// write the DO id there. A null id leaves the DO's id unchanged.
		if (id != null) {
			artifact.setId(id);
		}
		artifact.setFolderId(folderId);
		artifact.setActualEffort(actualHours);
		artifact.setAssignedTo(assignedTo);
		artifact.setCategory(category);
		artifact.setCustomer(customer);
		artifact.setDescription(description);
		artifact.setEstimatedEffort(estimatedHours);
		artifact.setRemainingEffort(remainingHours);

		artifact.setPoints(points);
		artifact.setGroup(group);
		artifact.setPriority(priority);
		artifact.setReportedReleaseId(reportedReleaseId);
		artifact.setResolvedReleaseId(resolvedReleaseId);
		artifact.setStatus(status);
		artifact.setTitle(title);
		artifact.setVersion(version);

		artifact.setPlanningFolderId(planningFolder);
		artifact.setTeamId(team);

		artifact.setAutosumming(autosumming);

		artifact.setAutoSummingPoints(autosummingPoints);

		// TeamForge date fields, persist timezone to these
		TaskRepository repository = TasksUiPlugin.getRepositoryManager()
				.getRepository(serverUrl);

		// The zone comes from the repository registered for serverUrl. If none is registered, the
		// zone stays null and createFlexFields sends flex dates without shifting them.
		String timeZone = null;
		if (repository != null) {
			timeZone = repository.getTimeZoneId();
		}

		// Replaces all flex values on the DO with what the attributes hold now, including entries
		// that clear fields the user emptied.
		artifact.setFlexFields(createFlexFields(taskData, timeZone));

		// Tags
		TaskAttribute tagsAttr = getAttribute(taskData,
				TrackerReportElement.TAGNAMES.getTagName());
		// TAGNAMES is looked up by the element's tag name rather than its key string. When the
		// attribute exists, each of its values becomes one array entry, in order.
		if (tagsAttr != null) {
			List<String> tagNamesList = tagsAttr.getValues();
			String[] tagNamesArr = (tagNamesList == null) ? null : new String[tagNamesList.size()];
			tagNamesList.toArray(tagNamesArr);
			artifact.setTagNames(tagNamesArr);
		}
		

		// Finish combining the data.
		return artifact;
	}

	/**
	 * Return the FlexFields object for the flex field attributes.
	 * 
	 * @param taskData the task data to read the attributes from
	 * @param timeZone the repository time zone, may be null
	 * @return the flex field names, types and values
	 */
	private static FieldValues createFlexFields(TaskData taskData, String timeZone) {
		// Builds three parallel lists in which index i of names, types and values describes one
		// value. A multi-select with two chosen values adds two entries with the same name, and
		// createAttribute(FieldValues, ...) later merges repeated names back into a collection.
		FieldValues flexFields = new FieldValues();
		List<String> names = new ArrayList<String>();
		List<String> types = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		for (Iterator iterator = taskData.getRoot().getAttributes().values().iterator(); iterator.hasNext();) {
			TaskAttribute currAttribute = (TaskAttribute) iterator.next();
			String attValue = currAttribute.getValue();

			// Only attributes whose id starts with the flex-field key and contains a "[type]" part
			// are flex values; every other attribute is skipped.
			if (!currAttribute.getId().startsWith(TrackerReportElement.FLEXFIELD.getKeyString())
					|| currAttribute.getId().indexOf("[") == -1) {
				continue;
			}

			// Example: for an id shaped like "p.Severity[String]", getFlexFieldName gives
			// "Severity", the text between the first "." and "[", and getFlexFieldType gives
			// "String", the text inside the brackets.
			String flexFieldName = getFlexFieldName(currAttribute.getId());
			if (flexFieldName.equals(TrackerReportElement.TEAM.getKeyString())) {
				// The team field is handled with the regular fields
				continue;
			}
			String flexFieldType = getFlexFieldType(currAttribute.getId());
			// Blank, "nobody" or "None" counts as no value, but an entry is still added for the
			// field: null for user-typed fields and "" for every other type.
			if ((attValue == null) || (attValue.trim().length() == 0) || "nobody".equals(attValue) || "None".equals(attValue)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				names.add(flexFieldName);
				types.add(flexFieldType);
				
				if (flexFieldType.equals(IApplicationFolderConstants.FieldValueType.USER.getKeyString())) {
					values.add(null);
				} else {
					values.add("");
				}
				continue;
			}
			
			// Each value of a multi-value attribute becomes its own entry. A blank or "None" value
			// inside the list becomes "".
			for (String currAttributeValue : currAttribute.getValues()) {
				names.add(flexFieldName);
				types.add(flexFieldType);
				Object soapValue = ((currAttributeValue != null) && (currAttributeValue.trim().length() != 0) && !"None".equals(currAttributeValue)) ? currAttributeValue : ""; //$NON-NLS-1$ //$NON-NLS-2$
				
				// Do data type conversion
				if (IApplicationFolderConstants.FieldValueType.DATE.getKeyString().equals(flexFieldType)) {
					if ("".equals(currAttributeValue)) {
						soapValue = null;	// This will clear the selection
					} else {
						// Convert the dates to the TimeZone the server will expect
						Date dateValue = new Date(new Long(currAttributeValue));
						
						// The shift goes from local wall-clock time to the repository zone
						// (repositoryDate false), the same direction used for task start and end
						// dates on the way out.
						if (timeZone != null) {
							dateValue = setTimeOfDay(dateValue, timeZone, false);
						}

						// The shifted instant is wrapped in a Calendar in the default zone, which
						// is the form this conversion sends for date-typed flex values.
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(dateValue);
						soapValue = calendar;
					}
				}
				
				values.add(soapValue);
			}
		}

		// The three arrays keep the insertion order of the lists, so the positions still line up.
		flexFields.setNames(names.toArray(new String[0]));
		flexFields.setTypes(types.toArray(new String[0]));
		flexFields.setValues(values.toArray(new Object[0]));

		return flexFields;
	}

	/**
	 * Returns the field type from a flex field attribute id string.
	 * 
	 * @param attributeId
	 * @return
	 */
	public static String getFlexFieldType(String attributeId) {
		// Example: "p.Severity[String]" has "[" at 10 and "]" at 17, so the result is
		// substring(11, 17), which is "String". Without "[", indexOf returns -1 and beginIndex
		// becomes 0. A missing "]" returns "".
		int beginIndex = attributeId.indexOf("[") + 1; //$NON-NLS-1$
		int endIndex = attributeId.indexOf("]"); //$NON-NLS-1$
		if ((beginIndex != -1) && (endIndex != -1)) {
			return attributeId.substring(beginIndex, endIndex);
		}
		return ""; //$NON-NLS-1$
	}

	/**
	 * Returns the name from a flex field attribute id string.
	 * 
	 * @param attributeId
	 * @return
	 */
	public static String getFlexFieldName(String attributeId) {
		// Example: "p.Severity[String]" has "." at 1 and "[" at 10, which gives "Severity". An id
		// without "[" returns "". Only the first "." counts, so the name starts after it.
		int beginIndex = attributeId.indexOf(".") + 1; //$NON-NLS-1$
		int endIndex = attributeId.indexOf("["); //$NON-NLS-1$
		if ((beginIndex != -1) && (endIndex != -1)) {
			return attributeId.substring(beginIndex, endIndex);
		}
		return ""; //$NON-NLS-1$
	}

	/**
	 * Dispatches on the folder identifier. A "tracker" folder is cast to Tracker and gets artifact
	 * attributes; a "taskgrp" folder gets task-group attributes. A null folder or any other
	 * identifier leaves taskData untouched.
	 */
	public static void populateNewTaskData(TaskData taskData,
			IApplicationFolder appFolder, Connection connection) {
		if (appFolder != null) {
			String folderId = appFolder.getFolderIdentifier();
			if ("tracker".equals(folderId)) { //$NON-NLS-1$
				populateTaskDataForNewTask(taskData, (Tracker) appFolder,
						connection);
			} else if ("taskgrp".equals(folderId)) { //$NON-NLS-1$
				populateTaskDataForNewTask(taskData, appFolder);
			}
		}
	}

	/**
	 * Fills an empty TaskData for a new artifact. It creates the base attributes first, then
	 * attributes for built-in tracker fields not yet present, then flex fields with their
	 * defaults, and finally the clone attributes. The connection's capability checks decide which
	 * effort, planning, team and points attributes exist, in the same way as the
	 * server-to-TaskData conversions.
	 */
	private static void populateTaskDataForNewTask(TaskData taskData,
			Tracker tracker, Connection connection) {
		// Field definitions are fetched only when the tracker has not cached them. A
		// RemoteException is logged and the method continues with whatever fields the tracker
		// already holds, so flex attributes may be missing.
		if (!tracker.isFieldsCached()) {
			try {
				TrackerClientManager clientMgr = TrackerCorePlugin.getDefault()
						.getRepositoryConnector().getClientManager();
				TrackerSoapClient client = clientMgr
						.getClient(taskData.getRepositoryUrl());

				client.updateTrackerFieldData(tracker);
			} catch (RemoteException e) {
				StatusHandler.log(new Status(
						IStatus.ERROR,
						"com.galroto.ee.tracker.core", //$NON-NLS-1$
						"Failed to  update field data for " + tracker.getId())); //$NON-NLS-1$
			}
		}

		// TRACKER_ID and FOLDERID both get the tracker id and are created first. Every later
		// createAttribute call finds the folder through them to load field metadata and defaults.
		// Because a tracker id does not begin with "artf" or "task", getTrackerOrFolderId uses
		// TRACKER_ID directly.
		createAttribute(TrackerReportElement.TRACKER_ID, tracker.getId(),
				taskData);
		createAttribute(TrackerReportElement.FOLDERID, tracker.getId(),
				taskData);
		// Passing "" still yields defaults. On a new task, setupMetaDataForAttribute sets the
		// field's default option, and createAttribute turns "" into "None" for optional
		// single-select elements that have no value.
		createAttribute(TrackerReportElement.GROUP, "", taskData); //$NON-NLS-1$
		createAttribute(TrackerReportElement.TITLE, "", taskData); //$NON-NLS-1$
		createAttribute(TrackerReportElement.STATUS, "", taskData); //$NON-NLS-1$
		createAttribute(TrackerReportElement.CATEGORY, "", taskData); //$NON-NLS-1$
		createAttribute(TrackerReportElement.CUSTOMER, "", taskData); //$NON-NLS-1$
		createAttribute(TrackerReportElement.PRIORITY, "", taskData); //$NON-NLS-1$
		createAttribute(TrackerReportElement.ASSIGNEDTO, "", taskData); //$NON-NLS-1$
		// Planning folders exist only on servers that pass supports53; team and points autosumming
		// only on those that pass supports65.
		if (connection.supports53()) {
			createAttribute(TrackerReportElement.PLANNINGFOLDER, "", taskData); //$NON-NLS-1$
		}
		if (connection.supports65()) {
			createAttribute(TrackerReportElement.TEAM, "", taskData); //$NON-NLS-1$
			createAttribute(TrackerReportElement.AUTOSUMMINGPOINTS, Boolean.toString(false), taskData);
		}
		createAttribute(TrackerReportElement.REPORTEDINRELEASE, "", taskData); //$NON-NLS-1$
		// Servers that pass supports53 get the effort attributes; older servers get the single
		// estimated-hours attribute. getIntValue's fallback reads either set.
		if (connection.supports53()) {
			createAttribute(TrackerReportElement.AUTOSUMMINGEFFORTS, Boolean
					.toString(false), taskData);
			createAttribute(TrackerReportElement.ESTIMATEDEFFORT, "", taskData); //$NON-NLS-1$
			createAttribute(TrackerReportElement.REMAININGEFFORT, "", taskData); //$NON-NLS-1$
		} else {
			createAttribute(TrackerReportElement.ESTIMATEDHOURS, "", taskData); //$NON-NLS-1$
		}
		if (connection.supports54()) {
			createAttribute(TrackerReportElement.POINTS, "", taskData); //$NON-NLS-1$
		}
		createAttribute(TrackerReportElement.DESCRIPTION, "", taskData); //$NON-NLS-1$

		// Tags exist only on servers that pass supports692. Passing null creates an empty tag
		// attribute without setting values, because the task is new.
		if (connection.supports692()) {
			createTagAttributes(taskData, null);
		}

		// With no association list, this creates only the empty NEWASSOCIATIONS and
		// DELETEDASSOCIATIONS attributes that the editor writes into.
		createAssociationAttributes(taskData, null, true, true);

		List<Field> flexFields = new ArrayList<Field>();

		// Fields that are hidden on create or disabled get no attribute. User-defined fields are
		// collected as flex fields. Built-in fields are matched to enum constants by name, and a
		// name with no constant throws IllegalArgumentException and is treated as a flex field as
		// well.
		for (Field currField : tracker.getFields()) {
			if (currField.isHiddenOnCreate() || currField.isDisabled()) {
				continue;
			}
			if (currField.isUserDefined()) {
				flexFields.add(currField);
			} else {

				TrackerReportElement element = null;
				try {
					// Upper-casing with Locale.ENGLISH keeps the match independent of the default
					// locale. For example, "estimatedHours" becomes "ESTIMATEDHOURS" even under a
					// Turkish locale, where "i" would otherwise map to a dotted capital.
					element = TrackerReportElement.valueOf(currField.getName()
							.trim().toUpperCase(Locale.ENGLISH));

					// handle "special cases"
					TaskAttribute attr = taskData.getRoot().getAttribute(
							element.getKeyString());
					// A built-in field whose attribute is still missing gets a default-kind
					// longText attribute labelled with the enum name and holding the field
					// default. The autosumming-points, autosumming and estimated-effort keys are
					// never created here, so they exist only if the capability branches above
					// created them.
					if (attr == null) {
						if (element
								.getKeyString()
								.equalsIgnoreCase(
										TrackerReportElement.AUTOSUMMINGPOINTS
												.getKeyString())
								|| element
										.getKeyString()
										.equalsIgnoreCase(
												TrackerReportElement.AUTOSUMMING
														.getKeyString())
								|| element
										.getKeyString()
										.equalsIgnoreCase(
												TrackerReportElement.ESTIMATEDEFFORT
														.getKeyString())) {
							// these fields are not created here
						} else {
							// create the attribute
							taskData.getRoot()
									.createAttribute(element.getKeyString())
									.getMetaData()
									.setKind("task.common.kind.default") //$NON-NLS-1$
									.setLabel(element.toString())
									.setType("longText"); //$NON-NLS-1$
							taskData.getRoot()
									.getAttribute(element.getKeyString())
									.setValue(getDefaultValue(currField));
						}
					} else {
						// apply the default priority value if it is present
						if (Objects.equals(ApplicationFolderReportElement.PRIORITY.getKeyString(), currField.getName())) {
							String defaultValue = getDefaultValue(currField);
							if (defaultValue != null) {
								attr.setValue(defaultValue);
							}
						}
					}
				} catch (IllegalArgumentException e) {
					// not in the enum, treat it as a flex field
					flexFields.add(currField);
				}
			}
		}
		
		// Each collected flex field gets a fresh attribute keyed by name and value type.
		// setupFlexFieldAttribute fills in its metadata and default values, and the rules below
		// then decide the final value list.
		for (Field flexField : flexFields) {
			String elementKey = getFlexFieldKey(flexField.getName(), flexField.getValueType());
			// create the attribute
			TaskAttribute flexAttribute = taskData.getRoot().createAttribute(
					elementKey);
			setupFlexFieldAttribute(flexAttribute, flexField);
			
			List<String> flexFieldValues = new ArrayList<String>(flexAttribute.getValues());
			
			// An optional single-select with no default shows "None" rather than an empty
			// selection.
			if (flexFieldValues.isEmpty() && !isRequired(flexAttribute)
					&& Objects.equals(flexField.getFieldType(), IApplicationFolderConstants.FieldType.SINGLE_SELECT.getKeyString())) {
				flexFieldValues.add("None");
			} 
			
			// new tasks keep the defaults instead of an empty value list
			if (taskData.isNew() && (flexFieldValues.isEmpty())) {
				continue;
			}
			
			flexAttribute.setValues(flexFieldValues);
		}
		// The clone attributes start empty and are created last, after all field-driven
		// attributes.
		createAttribute(
				TrackerReportElement.CLONE_SOURCE_ID, "", taskData); //$NON-NLS-1$
		createAttribute(
				TrackerReportElement.CLONE_PARENT_ID, "", taskData); //$NON-NLS-1$
		createAttribute(TrackerReportElement.CLONE_COMMENT, "", taskData); //$NON-NLS-1$
	}

	/**
	 * Fills an empty TaskData for a new task in a task group. Every value starts as "", FOLDERID
	 * is the group id, STATUS carries a nested child with the same key, and the calendar defaults
	 * to excluding weekends. No connection capability checks apply here.
	 */
	private static void populateTaskDataForNewTask(TaskData taskData,
			IApplicationFolder taskGroup) {

		createAttribute(TaskGroupReportElement.ID, "", taskData); //$NON-NLS-1$
		createAttribute(TaskGroupReportElement.FOLDERID, taskGroup.getId(),
				taskData);
		createAttribute(TaskGroupReportElement.TASKNAME, "", taskData); //$NON-NLS-1$
		createAttribute(TrackerReportElement.TITLE, "", taskData); //$NON-NLS-1$
		createAttribute(TaskGroupReportElement.DESCRIPTION, "", taskData); //$NON-NLS-1$
		createAttribute(TaskGroupReportElement.PRIORITY, "", taskData); //$NON-NLS-1$
		createAttribute(TaskGroupReportElement.ASSIGNEDTO, "", taskData); //$NON-NLS-1$
		TaskAttribute stat = createAttribute(TaskGroupReportElement.STATUS, "", taskData); //$NON-NLS-1$
		stat.createAttribute(TrackerReportElement.STATUS.getKeyString()).setValue(""); //$NON-NLS-1$
		createAttribute(TaskGroupReportElement.ACCOMPLISHED, "", taskData); //$NON-NLS-1$
		createAttribute(TaskGroupReportElement.PLANNED, "", taskData); //$NON-NLS-1$
		createAttribute(TaskGroupReportElement.ISSUES, "", taskData); //$NON-NLS-1$
		createAttribute(TaskGroupReportElement.STARTDATE, "", taskData); //$NON-NLS-1$
		createAttribute(TaskGroupReportElement.ENDDATE, "", taskData); //$NON-NLS-1$
		createAttribute(TaskGroupReportElement.ESTIMATEDHOURS, "", taskData); //$NON-NLS-1$
		createAttribute(TaskGroupReportElement.ACTUALHOURS, "", taskData); //$NON-NLS-1$
		createAttribute(TaskGroupReportElement.TASKCALENDAR,
				ITaskGroupConstants.TaskCalendar.NOT_INCLUDE_WEEKENDS
						.toString(), taskData);
		createAttribute(TaskGroupReportElement.ASSIGNEDTO, "", taskData); //$NON-NLS-1$
		createAttribute(TaskGroupReportElement.LASTMODIFIEDDATE, "", taskData); //$NON-NLS-1$
		createAttribute(TaskGroupReportElement.CREATEDBY, "", taskData); //$NON-NLS-1$
		createAttribute(TaskGroupReportElement.CREATEDDATE, "", taskData); //$NON-NLS-1$
		createAttribute(TaskGroupReportElement.VERSION, "", taskData); //$NON-NLS-1$
		createAttribute(
				ApplicationFolderReportElement.DELETEDASSOCIATIONS, "", taskData); //$NON-NLS-1$
	}

	/**
	 * Returns the field's text default if one is set. Otherwise it returns the value of the first
	 * option marked default, or "" if no option is. Example: no text default, and options A (not
	 * default), B (default) and C (default) give "B".
	 */
	public static String getDefaultValue(Field field) {
		String value = field.getDefaultTextValue();
		if (value == null) {
			value = ""; //$NON-NLS-1$
			for (Field.FieldValue currFieldValue : field.getValues()) {
				if (currFieldValue.isDefault()) {
					value = currFieldValue.getValue();
					break;
				}
			}
		}
		return value;
	}

	/**
	 * Builds the artifact TaskData and then adds one attachment attribute per row. The download
	 * URLs use the DO's own path.
	 */
	public static TaskData getTaskDataForSoapDo(ArtifactDO artifactDo,
			CommentList commentList, AttachmentList attachmentList,
			String serverUrl, Connection connection) {
		TaskData taskData = getTaskDataForSoapDo(artifactDo, commentList,
				serverUrl, connection);
		createAttachments(taskData, attachmentList, artifactDo.getPath());
		return taskData;
	}

	/**
	 * Reads fields whose support depends on the server only when the connection reports it;
	 * otherwise they keep 0, null or false. The attributes are created under the same checks, so
	 * the TaskData matches what the server can return.
	 */
	public static TaskData getTaskDataForSoapDo(ArtifactDO artifactDo,
			CommentList commentList, String serverUrl, Connection connection) {

		int remainingHours = 0;
		int points = 0;
		String planningFolder = null;
		boolean autosumming = false;
		boolean autosummingPoints = false;
		String team = null;
		if (connection.supports53()) {
			remainingHours = artifactDo.getRemainingEffort();
			planningFolder = artifactDo.getPlanningFolderId();
			autosumming = artifactDo.getAutosumming();
		}
		if (connection.supports54()) {
			points = artifactDo.getPoints();
		}
		if (connection.supports65()) {
			team = artifactDo.getTeamId();
			autosummingPoints = artifactDo.getAutoSummingPoints();
		}
		int actualHours = artifactDo.getActualEffort();
		String group = artifactDo.getGroup();
		String assignedTo = artifactDo.getAssignedTo();
		String category = artifactDo.getCategory();
		Date closeDate = artifactDo.getCloseDate();
		String customer = artifactDo.getCustomer();
		String description = artifactDo.getDescription();
		int estimatedHours = artifactDo.getEstimatedEffort();
		FieldValues flexFields = artifactDo.getFlexFields();
		String folderId = artifactDo.getFolderId();
		String id = artifactDo.getId();
		Date lastModifiedDate = artifactDo.getLastModifiedDate();
		int priority = artifactDo.getPriority();
		String reportedReleaseId = artifactDo.getReportedReleaseId();
		String resolvedReleaseId = artifactDo.getResolvedReleaseId();
		String status = artifactDo.getStatus();
		String statusClass = artifactDo.getStatusClass();
		String createdBy = artifactDo.getCreatedBy();
		Date createdDate = artifactDo.getCreatedDate();
		String title = artifactDo.getTitle();
		int version = artifactDo.getVersion();

		// The TaskData id is the artifact id, and its mapper comes from getMapper, which works
		// even for a repository that is not registered.
		TaskData taskData = new TaskData(
				getMapper(serverUrl),
				"galroto.tracker", serverUrl, id); //$NON-NLS-1$
		// identity attributes
		createAttribute(TrackerReportElement.TRACKER_ID, id, taskData);
		// TRACKER_ID above holds the artifact id, not a tracker id. When that value begins with
		// "artf" or "task", getTrackerOrFolderId reads this FOLDERID instead, so FOLDERID has to
		// exist before the attributes below look up their field metadata.
		createAttribute(TrackerReportElement.FOLDERID, folderId, taskData);

		// Attributes
		createAttribute(TrackerReportElement.GROUP, group, taskData);
		// STATUS gets a nested child with the same key and the same value, in addition to its own
		// value.
		TaskAttribute stat = createAttribute(TrackerReportElement.STATUS, status, taskData);
		stat.createAttribute(TrackerReportElement.STATUS.getKeyString()).setValue(status);
		createAttribute(TrackerReportElement.CATEGORY, category, taskData);
		createAttribute(TrackerReportElement.CUSTOMER, customer, taskData);
		// The int priority is stored as its decimal string through the int overload, for example 3
		// becomes "3".
		createAttribute(TrackerReportElement.PRIORITY, priority, taskData);
		createAttribute(TrackerReportElement.ASSIGNEDTO, assignedTo, taskData);
		if (connection.supports53()) {
			createAttribute(TrackerReportElement.PLANNINGFOLDER, planningFolder,
					taskData);
		}
		if (connection.supports65()) {
			createAttribute(TrackerReportElement.TEAM, team, taskData);
			createAttribute(TrackerReportElement.AUTOSUMMINGPOINTS, Boolean
					.toString(autosummingPoints), taskData);
		}
		createAttribute(TrackerReportElement.REPORTEDINRELEASE,
				reportedReleaseId, taskData);
		createAttribute(TrackerReportElement.RESOLVEDINRELEASE,
				resolvedReleaseId, taskData);

		// The effort keys depend on the server: supports53 gives ESTIMATEDEFFORT, REMAININGEFFORT
		// and ACTUALEFFORT, and older servers get ESTIMATEDHOURS and ACTUALHOURS with the same
		// numbers.
		if (connection.supports53()) {
			createAttribute(TrackerReportElement.AUTOSUMMINGEFFORTS, Boolean
					.toString(autosumming), taskData);
			createAttribute(TrackerReportElement.ESTIMATEDEFFORT,
					estimatedHours, taskData);
			createAttribute(TrackerReportElement.REMAININGEFFORT,
					remainingHours, taskData);
			createAttribute(TrackerReportElement.ACTUALEFFORT, actualHours,
					taskData);
		} else {
			createAttribute(TrackerReportElement.ESTIMATEDHOURS,
					estimatedHours, taskData);
			createAttribute(TrackerReportElement.ACTUALHOURS, actualHours,
					taskData);
		}

		if (connection.supports54()) {
			createAttribute(TrackerReportElement.POINTS, points, taskData);
		}

		// Dates become epoch-millisecond strings through the Date overload. A null date gives "",
		// so the attribute stays without a value.
		createAttribute(TrackerReportElement.CLOSEDATE, closeDate, taskData);
		createAttribute(TrackerReportElement.DESCRIPTION, description, taskData);
		createAttribute(TrackerReportElement.LASTMODIFIEDDATE, lastModifiedDate,
				taskData);
		createAttribute(TrackerReportElement.STATUSCLASS, statusClass, taskData);

		// meta information data
		createAttribute(TrackerReportElement.CREATEDBY, createdBy, taskData);
		createAttribute(TrackerReportElement.CREATEDDATE, createdDate, taskData);

		createAttribute(TrackerReportElement.TITLE, title, taskData);
		createAttribute(TrackerReportElement.VERSION, version, taskData);

		// flex fields (can be anything)
		createAttribute(flexFields, taskData, folderId, serverUrl);

		// comments
		TaskAttribute newComment = createComments(taskData, commentList);
		// createComments returns the new-comment attribute. If the tracker is in the cached
		// repository data, its comment display order is stored on that attribute as displayOrder
		// metadata; a tracker that is not cached leaves it unset.
		if (newComment != null) {
			TrackerClientManager clientManager = TrackerCorePlugin.getDefault().getRepositoryConnector().getClientManager();
			TrackerSoapClient client = clientManager.getClient(taskData
					.getRepositoryUrl());
			TrackerClientData clientData = client.getRepositoryData();

			Tracker tracker = clientData.findTracker(folderId);
			if (tracker != null) {
				int commentDisplayOrder = tracker.getCommentDisplayOrder();
				newComment.getMetaData().putValue("displayOrder", Integer.toString(commentDisplayOrder));
			}
		}

		// Tags are copied only from servers that pass supports692.
		if (connection.supports692()) {
			// tags
			createTagAttributes(taskData, artifactDo.getTagNames());
		}

		// Finish setting value data
		return taskData;
	}

	public static TaskData getTaskDataForArtifactsInPlanningFolderSoapRow(
			ArtifactsInPlanningFolderRow artifactRow,
			CommentList commentList, AttachmentList attachmentList,
			String serverUrl, Connection connection) {
		TaskData taskData = getTaskDataForArtifactsInPlanningFolderSoapRow(
				artifactRow, commentList, serverUrl, connection);
		StringBuilder artifactPath = new StringBuilder();

		artifactPath.append(artifactRow.getProjectPathString());
		artifactPath.append("/"); //$NON-NLS-1$
		artifactPath.append(artifactRow.getFolderPathString());
		artifactPath.append("/"); //$NON-NLS-1$
		artifactPath.append(artifactRow.getId());
		createAttachments(taskData, attachmentList, artifactPath.toString());
		return taskData;
	}

	/**
	 * Same as the planning-folder wrapper: builds the detail-row TaskData, then adds attachments
	 * under the "project/folder/id" path.
	 */
	public static TaskData getTaskDataForDetailSoapRow(
			ArtifactDetailRow artifactRow, CommentList commentList,
			AttachmentList attachmentList, String serverUrl,
			Connection connection) {
		TaskData taskData = getTaskDataForDetailSoapRow(artifactRow,
				commentList, serverUrl, connection);
		StringBuilder artifactPath = new StringBuilder();

		artifactPath.append(artifactRow.getProjectPathString());
		artifactPath.append("/"); //$NON-NLS-1$
		artifactPath.append(artifactRow.getFolderPathString());
		artifactPath.append("/"); //$NON-NLS-1$
		artifactPath.append(artifactRow.getId());
		createAttachments(taskData, attachmentList, artifactPath.toString());
		return taskData;
	}

	/**
	 * Same wrapper pattern for plain artifact rows: the "project/folder/id" path feeds the
	 * attachment download URLs.
	 */
	public static TaskData getTaskDataForSoapRow(ArtifactRow artifactRow,
			CommentList commentList, AttachmentList attachmentList,
			String serverUrl, Connection connection) {
		TaskData taskData = getTaskDataForSoapRow(artifactRow, commentList,
				serverUrl, connection);

		StringBuilder artifactPath = new StringBuilder();

		artifactPath.append(artifactRow.getProjectPathString());
		artifactPath.append("/"); //$NON-NLS-1$
		artifactPath.append(artifactRow.getFolderPathString());
		artifactPath.append("/"); //$NON-NLS-1$
		artifactPath.append(artifactRow.getId());

		createAttachments(taskData, attachmentList, artifactPath.toString());
		return taskData;
	}

	/**
	 * Unlike the DO, a detail row carries user names, full names, folder and project titles, and
	 * release titles rather than ids. All values are read without capability checks; the checks
	 * only decide which attributes are created.
	 */
	public static TaskData getTaskDataForDetailSoapRow(
			ArtifactDetailRow artifactRow, CommentList commentList,
			String serverUrl, Connection connection) {
		int remainingHours = artifactRow.getRemainingEffort();
		int points = artifactRow.getPoints();
		String planningFolder = artifactRow.getPlanningFolderId();
		boolean autosumming = artifactRow.getAutosumming();
		boolean autosummingPoints = artifactRow.getAutoSummingPoints();
		String team = artifactRow.getTeamId();
		int actualHours = artifactRow.getActualEffort();
		String group = artifactRow.getArtifactGroup();
		String assignedTo = artifactRow.getAssignedToUsername();
		String assignedToFullName = artifactRow.getAssignedToFullname();
		String category = artifactRow.getCategory();
		Date closeDate = artifactRow.getCloseDate();
		String customer = artifactRow.getCustomer();
		String description = artifactRow.getDescription();
		int estimatedHours = artifactRow.getEstimatedEffort();
		FieldValues flexFields = artifactRow.getFlexFields();
		String folderId = artifactRow.getFolderId();
		String folderTitle = artifactRow.getFolderTitle();
		String id = artifactRow.getId();
		Date lastModifiedDate = artifactRow.getLastModifiedDate();
		int priority = artifactRow.getPriority();
		String reportedReleaseId = artifactRow.getReportedInReleaseTitle();
		String resolvedReleaseId = artifactRow.getResolvedInReleaseTitle();
		String status = artifactRow.getStatus();
		String statusClass = artifactRow.getStatusClass();
		String createdBy = artifactRow.getSubmittedByUsername();
		String createdByFullName = artifactRow.getSubmittedByFullname();
		Date createdDate = artifactRow.getSubmittedDate();
		String title = artifactRow.getTitle();
		int version = artifactRow.getVersion();
		String projectId = artifactRow.getProjectId();
		String projectTitle = artifactRow.getProjectTitle();

		TaskData taskData = new TaskData(
				getMapper(serverUrl),
				"galroto.tracker", serverUrl, id); //$NON-NLS-1$

		// FOLDERID is created first so the field lookups in setupMetaDataForAttribute can find the
		// tracker. TRACKER_ID follows with the artifact id.
		createAttribute(TrackerReportElement.FOLDERID, folderId, taskData);
		createAttribute(TrackerReportElement.FOLDERTITLE, folderTitle, taskData);
		createAttribute(TrackerReportElement.PROJECTID, projectId, taskData);
		createAttribute(TrackerReportElement.PROJECTTITLE, projectTitle, taskData);
		createAttribute(TrackerReportElement.TRACKER_ID, id, taskData);
		createAttribute(TrackerReportElement.GROUP, group, taskData);
		// STATUS gets no nested child here; the DO and task conversions add one.
		createAttribute(TrackerReportElement.STATUS, status, taskData);
		createAttribute(TrackerReportElement.CATEGORY, category, taskData);
		createAttribute(TrackerReportElement.CUSTOMER, customer, taskData);
		createAttribute(TrackerReportElement.PRIORITY, priority, taskData);
		createAttribute(TrackerReportElement.ASSIGNEDTO, assignedTo, taskData);
		createAttribute(TrackerReportElement.ASSIGNEDTOFULLNAME, assignedToFullName, taskData);

		if (connection.supports65()) {
			createAttribute(TrackerReportElement.TEAM, team, taskData);
			createAttribute(TrackerReportElement.AUTOSUMMINGPOINTS, Boolean
					.toString(autosummingPoints), taskData);
		}
		if (connection.supports53()) {
			createAttribute(TrackerReportElement.PLANNINGFOLDER, planningFolder,
					taskData);
		}
		// The row supplies release titles. createAttribute replaces a title that does not begin
		// with "rel" with the id of the project release of that title, and keeps the title if no
		// release matches.
		createAttribute(TrackerReportElement.REPORTEDINRELEASE,
				reportedReleaseId, taskData);
		createAttribute(TrackerReportElement.RESOLVEDINRELEASE,
				resolvedReleaseId, taskData);
		if (connection.supports53()) {
			createAttribute(TrackerReportElement.AUTOSUMMINGEFFORTS, Boolean
					.toString(autosumming), taskData);
			createAttribute(TrackerReportElement.ESTIMATEDEFFORT,
					estimatedHours, taskData);
			createAttribute(TrackerReportElement.REMAININGEFFORT,
					remainingHours, taskData);
			createAttribute(TrackerReportElement.ACTUALEFFORT, actualHours,
					taskData);
		} else {
			createAttribute(TrackerReportElement.ESTIMATEDHOURS,
					estimatedHours, taskData);
			createAttribute(TrackerReportElement.ACTUALHOURS, actualHours,
					taskData);
		}
		if (connection.supports54()) {
			createAttribute(TrackerReportElement.POINTS, points, taskData);
		}
		createAttribute(TrackerReportElement.CLOSEDATE, closeDate, taskData);
		createAttribute(TrackerReportElement.DESCRIPTION, description, taskData);
		createAttribute(TrackerReportElement.LASTMODIFIEDDATE, lastModifiedDate,
				taskData);
		createAttribute(TrackerReportElement.STATUSCLASS, statusClass, taskData);
		createAttribute(TrackerReportElement.CREATEDBY, createdBy, taskData);
		createAttribute(TrackerReportElement.CREATEDBYFULLNAME, createdByFullName, taskData);
		createAttribute(TrackerReportElement.CREATEDDATE, createdDate, taskData);
		createAttribute(TrackerReportElement.TITLE, title, taskData);
		createAttribute(TrackerReportElement.VERSION, version, taskData);

		// flex fields (can be anything)
		createAttribute(flexFields, taskData, folderId, serverUrl);
		// comments
		TaskAttribute newComment = createComments(taskData, commentList);
		if (newComment != null) {
			TrackerClientManager clientManager = TrackerCorePlugin.getDefault().getRepositoryConnector().getClientManager();
			TrackerSoapClient client = clientManager.getClient(taskData
					.getRepositoryUrl());
			TrackerClientData clientData = client.getRepositoryData();

			Tracker tracker = clientData.findTracker(folderId);
			if (tracker != null) {
				int commentDisplayOrder = tracker.getCommentDisplayOrder();
				newComment.getMetaData().putValue("displayOrder",
						Integer.toString(commentDisplayOrder));
			}
		}

		return taskData;
	}

	/**
	 * Builds TaskData from a planning-folder row with the same layout as the detail row. It reads
	 * no flex values, so the result holds built-in fields and comments only.
	 */
	public static TaskData getTaskDataForArtifactsInPlanningFolderSoapRow(
			ArtifactsInPlanningFolderRow artifactRow,
			CommentList commentList, String serverUrl, Connection connection) {
		int remainingHours = artifactRow.getRemainingEffort();
		int points = artifactRow.getPoints();
		String planningFolder = artifactRow.getPlanningFolderId();
		boolean autosumming = artifactRow.getAutosumming();
		boolean autosummingPoints = artifactRow.getAutoSummingPoints();
		String team = artifactRow.getTeamId();
		int actualHours = artifactRow.getActualEffort();
		String group = artifactRow.getArtifactGroup();
		String assignedTo = artifactRow.getAssignedToUsername();
		String assignedToFullName = artifactRow.getAssignedToFullname();
		String category = artifactRow.getCategory();
		Date closeDate = artifactRow.getCloseDate();
		String customer = artifactRow.getCustomer();
		String description = artifactRow.getDescription();
		int estimatedHours = artifactRow.getEstimatedEffort();
		String folderId = artifactRow.getFolderId();
		String folderTitle = artifactRow.getFolderTitle();
		String projectId = artifactRow.getProjectId();
		String projectTitle = artifactRow.getProjectTitle();
		String id = artifactRow.getId();
		Date lastModifiedDate = artifactRow.getLastModifiedDate();
		int priority = artifactRow.getPriority();
		String reportedReleaseId = artifactRow.getReportedInReleaseTitle();
		String resolvedReleaseId = artifactRow.getResolvedInReleaseTitle();
		String status = artifactRow.getStatus();
		String statusClass = artifactRow.getStatusClass();
		String createdBy = artifactRow.getSubmittedByUsername();
		String createdByFullName = artifactRow.getSubmittedByFullname();
		Date createdDate = artifactRow.getSubmittedDate();
		String title = artifactRow.getTitle();
		int version = artifactRow.getVersion();

		TaskData taskData = new TaskData(
				getMapper(serverUrl),
				"galroto.tracker", serverUrl, id); //$NON-NLS-1$
		// FOLDERID comes first for the same folder lookup reason as in the detail-row conversion.
		createAttribute(TrackerReportElement.FOLDERID, folderId, taskData);
		createAttribute(TrackerReportElement.FOLDERTITLE, folderTitle, taskData);
		createAttribute(TrackerReportElement.PROJECTID, projectId, taskData);
		createAttribute(TrackerReportElement.PROJECTTITLE, projectTitle, taskData);
		createAttribute(TrackerReportElement.TRACKER_ID, id, taskData);
		createAttribute(TrackerReportElement.GROUP, group, taskData);
		createAttribute(TrackerReportElement.STATUS, status, taskData);
		createAttribute(TrackerReportElement.CATEGORY, category, taskData);
		createAttribute(TrackerReportElement.CUSTOMER, customer, taskData);
		createAttribute(TrackerReportElement.PRIORITY, priority, taskData);
		createAttribute(TrackerReportElement.ASSIGNEDTO, assignedTo, taskData);
		createAttribute(TrackerReportElement.ASSIGNEDTOFULLNAME, assignedToFullName, taskData);
		if (connection.supports65()) {
			createAttribute(TrackerReportElement.TEAM, team, taskData);
			createAttribute(TrackerReportElement.AUTOSUMMINGPOINTS, Boolean
					.toString(autosummingPoints), taskData);
		}
		if (connection.supports53()) {
			createAttribute(TrackerReportElement.PLANNINGFOLDER, planningFolder,
					taskData);
		}
		// Release titles from the row are converted to release ids by createAttribute wherever a
		// project release matches.
		createAttribute(TrackerReportElement.REPORTEDINRELEASE,
				reportedReleaseId, taskData);
		createAttribute(TrackerReportElement.RESOLVEDINRELEASE,
				resolvedReleaseId, taskData);
		if (connection.supports53()) {
			createAttribute(TrackerReportElement.AUTOSUMMINGEFFORTS, Boolean
					.toString(autosumming), taskData);
			createAttribute(TrackerReportElement.ESTIMATEDEFFORT,
					estimatedHours, taskData);
			createAttribute(TrackerReportElement.REMAININGEFFORT,
					remainingHours, taskData);
			createAttribute(TrackerReportElement.ACTUALEFFORT, actualHours,
					taskData);
		} else {
			createAttribute(TrackerReportElement.ESTIMATEDHOURS,
					estimatedHours, taskData);
			createAttribute(TrackerReportElement.ACTUALHOURS, actualHours,
					taskData);
		}
		if (connection.supports54()) {
			createAttribute(TrackerReportElement.POINTS, points, taskData);
		}
		createAttribute(TrackerReportElement.CLOSEDATE, closeDate, taskData);
		createAttribute(TrackerReportElement.DESCRIPTION, description, taskData);
		createAttribute(TrackerReportElement.LASTMODIFIEDDATE, lastModifiedDate,
				taskData);
		createAttribute(TrackerReportElement.STATUSCLASS, statusClass, taskData);
		createAttribute(TrackerReportElement.CREATEDBY, createdBy, taskData);
		createAttribute(TrackerReportElement.CREATEDBYFULLNAME, createdByFullName, taskData);
		createAttribute(TrackerReportElement.CREATEDDATE, createdDate, taskData);
		createAttribute(TrackerReportElement.TITLE, title, taskData);
		createAttribute(TrackerReportElement.VERSION, version, taskData);

		// comments
		TaskAttribute newComment = createComments(taskData, commentList);
		if (newComment != null) {
			TrackerClientManager clientManager = TrackerCorePlugin.getDefault().getRepositoryConnector().getClientManager();
			TrackerSoapClient client = clientManager.getClient(taskData.getRepositoryUrl());
			TrackerClientData clientData = client.getRepositoryData();

			Tracker tracker = clientData.findTracker(folderId);
			if (tracker != null) {
				int commentDisplayOrder = tracker.getCommentDisplayOrder();
				newComment.getMetaData().putValue("displayOrder",
						Integer.toString(commentDisplayOrder));
			}
		}

		return taskData;
	}

	/**
	 * Builds TaskData from an artifact row. POINTS is created only inside the supports53 branch
	 * and only when supports54 also holds, and no release attributes are created.
	 */
	public static TaskData getTaskDataForSoapRow(ArtifactRow artifactRow,
			CommentList commentList, String serverUrl, Connection connection) {
		int remainingHours = artifactRow.getRemainingEffort();
		int points = artifactRow.getPoints();
		String planningFolder = artifactRow.getPlanningFolderId();
		boolean autosumming = artifactRow.getAutosumming();
		boolean autosummingPoints = artifactRow.getAutoSummingPoints();
		String team = artifactRow.getTeamId();
		int actualHours = artifactRow.getActualEffort();
		String group = artifactRow.getArtifactGroup();
		String assignedTo = artifactRow.getAssignedToUsername();
		String assignedToFullName = artifactRow.getAssignedToFullname();
		String category = artifactRow.getCategory();
		Date closeDate = artifactRow.getCloseDate();
		String customer = artifactRow.getCustomer();
		String description = artifactRow.getDescription();
		int estimatedHours = artifactRow.getEstimatedEffort();
		String folderId = artifactRow.getFolderId();
		String folderTitle = artifactRow.getFolderTitle();
		String projectId = artifactRow.getProjectId();
		String projectTitle = artifactRow.getProjectTitle();
		String id = artifactRow.getId();
		Date lastModifiedDate = artifactRow.getLastModifiedDate();
		int priority = artifactRow.getPriority();
		String status = artifactRow.getStatus();
		String statusClass = artifactRow.getStatusClass();
		String createdBy = artifactRow.getSubmittedByUsername();
		String createdByFullName = artifactRow.getSubmittedByFullname();
		Date createdDate = artifactRow.getSubmittedDate();
		String title = artifactRow.getTitle();
		int version = artifactRow.getVersion();

		TaskData taskData = new TaskData(
				getMapper(serverUrl),
				"galroto.tracker", serverUrl, id); //$NON-NLS-1$

		// FOLDERID comes first so later attributes can resolve their field metadata.
		createAttribute(TrackerReportElement.FOLDERID, folderId, taskData);
		createAttribute(TrackerReportElement.FOLDERTITLE, folderTitle, taskData);
		createAttribute(TrackerReportElement.PROJECTID, projectId, taskData);
		createAttribute(TrackerReportElement.PROJECTTITLE, projectTitle, taskData);
		createAttribute(TrackerReportElement.TRACKER_ID, id, taskData);
		createAttribute(TrackerReportElement.GROUP, group, taskData);
		createAttribute(TrackerReportElement.STATUS, status, taskData);
		createAttribute(TrackerReportElement.CATEGORY, category, taskData);
		createAttribute(TrackerReportElement.CUSTOMER, customer, taskData);
		createAttribute(TrackerReportElement.PRIORITY, priority, taskData);
		createAttribute(TrackerReportElement.ASSIGNEDTO, assignedTo, taskData);
		createAttribute(TrackerReportElement.ASSIGNEDTOFULLNAME, assignedToFullName, taskData);
		if (connection.supports65()) {
			createAttribute(TrackerReportElement.TEAM, team, taskData);
			createAttribute(TrackerReportElement.AUTOSUMMINGPOINTS, Boolean
					.toString(autosummingPoints), taskData);
		}
		if (connection.supports53()) {
			createAttribute(TrackerReportElement.PLANNINGFOLDER, planningFolder,
					taskData);
			createAttribute(TrackerReportElement.AUTOSUMMINGEFFORTS, Boolean
					.toString(autosumming), taskData);
			createAttribute(TrackerReportElement.ESTIMATEDEFFORT,
					estimatedHours, taskData);
			createAttribute(TrackerReportElement.REMAININGEFFORT,
					remainingHours, taskData);
			createAttribute(TrackerReportElement.ACTUALEFFORT, actualHours,
					taskData);
			if (connection.supports54()) {
				createAttribute(TrackerReportElement.POINTS, points, taskData);
			}
		} else {
			createAttribute(TrackerReportElement.ESTIMATEDHOURS,
					estimatedHours, taskData);
			createAttribute(TrackerReportElement.ACTUALHOURS, actualHours,
					taskData);
		}
		createAttribute(TrackerReportElement.CLOSEDATE, closeDate, taskData);
		createAttribute(TrackerReportElement.DESCRIPTION, description, taskData);
		createAttribute(TrackerReportElement.LASTMODIFIEDDATE, lastModifiedDate,
				taskData);
		createAttribute(TrackerReportElement.STATUSCLASS, statusClass, taskData);
		createAttribute(TrackerReportElement.CREATEDBY, createdBy, taskData);
		createAttribute(TrackerReportElement.CREATEDBYFULLNAME, createdByFullName, taskData);
		createAttribute(TrackerReportElement.CREATEDDATE, createdDate, taskData);
		createAttribute(TrackerReportElement.TITLE, title, taskData);
		createAttribute(TrackerReportElement.VERSION, version, taskData);

		// comments
		TaskAttribute newComment = createComments(taskData, commentList);
		if (newComment != null) {
			TrackerClientManager clientManager = TrackerCorePlugin.getDefault().getRepositoryConnector().getClientManager();
			TrackerSoapClient client = clientManager.getClient(taskData.getRepositoryUrl());
			TrackerClientData clientData = client.getRepositoryData();

			Tracker tracker = clientData.findTracker(folderId);
			if (tracker != null) {
				int commentDisplayOrder = tracker.getCommentDisplayOrder();
				newComment.getMetaData().putValue("displayOrder",
						Integer.toString(commentDisplayOrder));
			}
		}
		return taskData;
	}

	/**
	 * Prefers the repository registered for serverUrl. Otherwise it builds an unregistered
	 * TaskRepository for that URL, so the connector's data handler can still provide a mapper.
	 */
	public static TaskAttributeMapper getMapper(String serverUrl) {
		AbstractTaskDataHandler dataHandler = TrackerCorePlugin.getDefault()
				.getRepositoryConnector().getTaskDataHandler();
		TaskRepository repository = TasksUiPlugin.getRepositoryManager()
				.getRepository(serverUrl);
		if (repository == null) {
			repository = new TaskRepository(
					"galroto.tracker", serverUrl); //$NON-NLS-1$
		}
		TaskAttributeMapper mapper = dataHandler
				.getAttributeMapper(repository);
		return mapper;
	}

	/**
	 * Builds task-group TaskData from a TaskDO. Start and end dates move from the repository zone
	 * to local wall-clock time, which is the reverse of getSoapDoForTaskData.
	 */
	public static TaskData getTaskDataForSoapDo(TaskDO taskDo,
			CommentList commentList, String serverUrl) {
		int actualHours = taskDo.getRequiredHours();
		String assignedTo = taskDo.getAssignedTo();
		String createdBy = taskDo.getCreatedBy();
		Date createdDate = taskDo.getCreatedDate();
		String description = taskDo.getDescription();
		Date endDate = taskDo.getEndDate();
		int estimatedHours = taskDo.getEstimatedHours();
		String folderId = taskDo.getFolderId();
		String id = taskDo.getId();
		Date lastModifiedDate = taskDo.getLastModifiedDate();
		int priority = taskDo.getPriority();
		String status = taskDo.getStatus();
		Date startDate = taskDo.getStartDate();
		boolean includeWeekends = taskDo.getIncludeWeekends();
		String title = taskDo.getTitle();
		int version = taskDo.getVersion();
		String accomplished = taskDo.getAccomplishments();
		String planned = taskDo.getPlanned();
		String issues = taskDo.getIssues();

		// Convert the dates from the time zone configured for the task
		// repository to the local time zone
		TaskRepository repository = TasksUiPlugin.getRepositoryManager()
				.getRepository(serverUrl);
		// Example with repository zone UTC+2 and local zone UTC: a stored start of 07:00 UTC is
		// formatted as 09:00 in UTC+2 and parsed as 09:00 UTC, so the editor shows 09:00. Sending
		// it back reverses the shift to the same instant, to the second.
		if (repository != null && repository.getTimeZoneId() != null) {
			if (startDate != null) {
				startDate = setTimeOfDay(startDate, repository.getTimeZoneId(),
						true);
			}
			if (endDate != null) {
				endDate = setTimeOfDay(endDate, repository.getTimeZoneId(),
						true);
			}
		}

		TaskData taskData = new TaskData(
				getMapper(serverUrl),
				"galroto.tracker", serverUrl, id); //$NON-NLS-1$
		// identity attributes
		createAttribute(TaskGroupReportElement.ID, id, taskData);
		createAttribute(TaskGroupReportElement.FOLDERID, folderId, taskData);
		// The title is stored under both TASKNAME and TITLE. getSoapDoForTaskData reads it back
		// from TITLE.
		createAttribute(TaskGroupReportElement.TASKNAME, title, taskData);
		createAttribute(TrackerReportElement.TITLE, title, taskData);

		// Attributes
		createAttribute(TaskGroupReportElement.DESCRIPTION, description,
				taskData);
		createAttribute(TaskGroupReportElement.PRIORITY, priority, taskData);
		createAttribute(TaskGroupReportElement.ASSIGNEDTO, assignedTo, taskData);

		TaskAttribute stat = createAttribute(TaskGroupReportElement.STATUS, status, taskData);
		stat.createAttribute(TrackerReportElement.STATUS.getKeyString()).setValue(status);

		// "Mylyn specific" attributes
		createAttribute(TaskGroupReportElement.ACCOMPLISHED, accomplished,
				taskData);
		createAttribute(TaskGroupReportElement.PLANNED, planned, taskData);
		createAttribute(TaskGroupReportElement.ISSUES, issues, taskData);

		createAttribute(TaskGroupReportElement.STARTDATE, startDate, taskData);
		createAttribute(TaskGroupReportElement.ENDDATE, endDate, taskData);
		createAttribute(TaskGroupReportElement.ESTIMATEDHOURS, estimatedHours,
				taskData);
		createAttribute(TaskGroupReportElement.ACTUALHOURS, actualHours,
				taskData);
		// The calendar is written as the constants' key strings, the same form
		// getSoapDoForTaskData compares against.
		createAttribute(TaskGroupReportElement.TASKCALENDAR,
				includeWeekends ? ITaskGroupConstants.TaskCalendar.INCLUDE_WEEKENDS
						.getKeyString()
						: ITaskGroupConstants.TaskCalendar.NOT_INCLUDE_WEEKENDS
								.getKeyString(), taskData);

		// meta information data
		createAttribute(TaskGroupReportElement.LASTMODIFIEDDATE,
				lastModifiedDate, taskData);
		createAttribute(TaskGroupReportElement.CREATEDBY, createdBy, taskData);
		createAttribute(TaskGroupReportElement.CREATEDDATE, createdDate,
				taskData);

		createAttribute(TaskGroupReportElement.VERSION, version, taskData);

		// comments
		TaskAttribute newComment = createComments(taskData, commentList);
		if (newComment != null) {
			TrackerClientManager clientManager = TrackerCorePlugin.getDefault().getRepositoryConnector().getClientManager();
			TrackerSoapClient client = clientManager.getClient(taskData
					.getRepositoryUrl());
			TrackerClientData clientData = client.getRepositoryData();

			Tracker tracker = clientData.findTracker(folderId);
			if (tracker != null) {
				int commentDisplayOrder = tracker.getCommentDisplayOrder();
				newComment.getMetaData().putValue("displayOrder",
						Integer.toString(commentDisplayOrder));
			}
		}

		return taskData;
	}

	/**
	 * Builds task-group TaskData from a task row. The row provides no version and no created or
	 * modified dates, so those attributes are left out except the last-modified one, which is set
	 * from the clock.
	 */
	public static TaskData getTaskDataForDetailSoapRow(TaskRow taskRow,
			CommentList commentList, String serverUrl) {
		int actualHours = taskRow.getRequiredHours();
		String assignedTo = taskRow.getAssignedToUsername();
		String createdBy = taskRow.getCreatedByUsername();
		String description = taskRow.getDescription();
		Date endDate = taskRow.getEndDate();
		int estimatedHours = taskRow.getEstimatedHours();
		String folderId = taskRow.getFolderId();
		String id = taskRow.getId();
		int priority = taskRow.getPriority();
		String status = taskRow.getStatus();
		Date startDate = taskRow.getStartDate();
		boolean includeWeekends = taskRow.getIncludeWeekends();
		String title = taskRow.getTitle();
		taskRow.getProjectId();

		String accomplished = taskRow.getAccomplished();
		String planned = taskRow.getPlanned();
		String issues = taskRow.getIssues();

		TaskData taskData = new TaskData(
				getMapper(serverUrl),
				"galroto.tracker", serverUrl, id); //$NON-NLS-1$

		// Convert the dates from the time zone configured for the task
		// repository to the local time zone
		TaskRepository repository = TasksUiPlugin.getRepositoryManager()
				.getRepository(serverUrl);
		// Dates move from the repository zone to local wall-clock time, as in the TaskDO
		// conversion.
		if (repository != null && repository.getTimeZoneId() != null) {
			if (startDate != null) {
				startDate = setTimeOfDay(startDate, repository.getTimeZoneId(),
						true);
			}
			if (endDate != null) {
				endDate = setTimeOfDay(endDate, repository.getTimeZoneId(),
						true);
			}
		}
		// identity attributes
		createAttribute(TaskGroupReportElement.ID, id, taskData);
		createAttribute(TaskGroupReportElement.FOLDERID, folderId, taskData);
		createAttribute(TaskGroupReportElement.TASKNAME, title, taskData);
		createAttribute(TrackerReportElement.TITLE, title, taskData);
		// Attributes
		createAttribute(TaskGroupReportElement.DESCRIPTION, description,
				taskData);
		createAttribute(TaskGroupReportElement.PRIORITY, priority, taskData);
		createAttribute(TaskGroupReportElement.ASSIGNEDTO, assignedTo, taskData);

		TaskAttribute stat = createAttribute(TaskGroupReportElement.STATUS, status, taskData);
		stat.createAttribute(TrackerReportElement.STATUS.getKeyString()).setValue(status);

		// "Mylyn specific" attributes
		createAttribute(TaskGroupReportElement.ACCOMPLISHED, accomplished,
				taskData);
		createAttribute(TaskGroupReportElement.PLANNED, planned, taskData);
		createAttribute(TaskGroupReportElement.ISSUES, issues, taskData);

		createAttribute(TaskGroupReportElement.STARTDATE, startDate, taskData);
		createAttribute(TaskGroupReportElement.ENDDATE, endDate, taskData);
		createAttribute(TaskGroupReportElement.ESTIMATEDHOURS, estimatedHours,
				taskData);
		createAttribute(TaskGroupReportElement.ACTUALHOURS, actualHours,
				taskData);
		// Here the calendar is written with the constants' toString form.
		createAttribute(TaskGroupReportElement.TASKCALENDAR,
				includeWeekends ? ITaskGroupConstants.TaskCalendar.INCLUDE_WEEKENDS
						.toString()
						: ITaskGroupConstants.TaskCalendar.NOT_INCLUDE_WEEKENDS
								.toString(), taskData);

		// meta information data
		createAttribute(TaskGroupReportElement.CREATEDBY, createdBy, taskData);
		// the task row carries no last modified date, use the current time
		createAttribute(TrackerReportElement.LASTMODIFIEDDATE, ""
				+ System.currentTimeMillis(), taskData);

		// comments
		TaskAttribute newComment = createComments(taskData, commentList);
		if (newComment != null) {
			TrackerClientManager clientManager = TrackerCorePlugin.getDefault().getRepositoryConnector().getClientManager();
			TrackerSoapClient client = clientManager.getClient(taskData
					.getRepositoryUrl());
			TrackerClientData clientData = client.getRepositoryData();

			Tracker tracker = clientData.findTracker(folderId);
			if (tracker != null) {
				int commentDisplayOrder = tracker.getCommentDisplayOrder();
				newComment.getMetaData().putValue("displayOrder",
						Integer.toString(commentDisplayOrder));
			}
		}
		return taskData;
	}

	/**
	 * Overwrites only the task-group last-modified attribute with the DO's date in epoch
	 * milliseconds and returns the same TaskData; every other attribute is left as it is.
	 */
	public static TaskData updateTaskData(TaskData taskData, TaskDO taskDo) {
		Date lastModifiedDate = taskDo.getLastModifiedDate();
		createAttribute(TaskGroupReportElement.LASTMODIFIEDDATE,
				lastModifiedDate, taskData);
		return taskData;
	}

	/**
	 * Walks the comment rows from last to first and numbers them with length - i. Example with 3
	 * rows: index 2 becomes comment 1 and index 0 becomes comment 3, so the last server row is
	 * numbered 1. It always ends by creating the new-comment attribute, even when the list is
	 * null.
	 */
	private static TaskAttribute createComments(TaskData taskData,
			CommentList commentList) {
		if (commentList != null) {
			for (int i = commentList.getDataRows().length - 1; i >= 0; i--) {
				int number = commentList.getDataRows().length - i;
				CommentRow commentRow = commentList.getDataRows()[i];
				TaskAttribute comment = taskData.getRoot()
						.createMappedAttribute(
								TaskAttribute.PREFIX_COMMENT + number);
				TaskCommentMapper easyAccess = TaskCommentMapper
						.createFrom(comment);
				easyAccess.setNumber(number);
				// The author is built through the repository's createPerson, using only the
				// creator's user name.
				easyAccess.setAuthor(taskData.getAttributeMapper()
						.getTaskRepository().createPerson(
								commentRow.getCreatedBy()));
				easyAccess.setCreationDate(commentRow.getDateCreated());
				easyAccess.setText(commentRow.getDescription());
				easyAccess.applyTo(comment);
			}
		}
		TaskAttribute comment = taskData.getRoot().createMappedAttribute(
				TaskAttribute.COMMENT_NEW);
		// The new-comment attribute is typed longRichText and returned so that callers can attach
		// display-order metadata to it.
		comment.getMetaData().setType("longRichText");
		return comment;
	}

	/**
	 * Adds one attachment attribute per row, numbered from 0 in row order. A null list adds
	 * nothing.
	 */
	private static void createAttachments(TaskData taskData,
			AttachmentList attachmentList, String artifactPath) {
		if (attachmentList == null) {
			return;
		}
		int i = 0;
		for (final AttachmentRow attachmentRow : attachmentList.getDataRows()) {
			TaskAttribute attachment = taskData.getRoot()
					.createMappedAttribute(
							TaskAttribute.PREFIX_ATTACHMENT + i);
			TaskAttachmentMapper easyAccess = TaskAttachmentMapper
					.createFrom(attachment);
			easyAccess.setAttachmentId(attachmentRow.getRawFileId());
			easyAccess.setFileName(attachmentRow.getFileName());
			// parseLong turns a null or non-numeric size into 0 instead of failing.
			easyAccess.setLength(parseLong(attachmentRow.getFileSize()));
			easyAccess.setCreationDate(new Date(attachmentRow.getDateCreated()
					.getTime()));
			// The author is an inline person built from the row. Only the name (the creator's full
			// name) and the person id (the user name) carry data, and setName is ignored.
			IRepositoryPerson author = new IRepositoryPerson() {

				@Override
				public String getConnectorKind() {
					return null;
				}

				@Override
				public String getName() {
					return attachmentRow.getCreatedByFullname();
				}

				@Override
				public String getPersonId() {
					return attachmentRow.getCreatedBy();
				}

				@Override
				public String getRepositoryUrl() {
					return null;
				}

				@Override
				public TaskRepository getTaskRepository() {
					return null;
				}

				@Override
				public void setName(String name) {
				}
			};
			// The author is set only when the full name is present, so rows without one leave the
			// attachment without an author.
			if (attachmentRow.getCreatedByFullname() != null) {
				easyAccess.setAuthor(author);
			}
			easyAccess.setContentType(attachmentRow.getMimetype());
			i++;
			// The Mylyn context zip, recognised by its file name, gets the fixed context
			// description. Every other attachment uses its file name as description.
			easyAccess.setDescription(CONTEXT_FILENAME.equals(
					attachmentRow.getFileName()) ? CONTEXT_DESCRIPTION
					: attachmentRow.getFileName());

			// The pattern's placeholders {0}, {1} and {2} receive the repository URL, the
			// "project/folder/id" path and the attachment id, in that order.
			Object[] urlParams = { taskData.getRepositoryUrl(), artifactPath,
					attachmentRow.getAttachmentId() };

			String url = new MessageFormat("{0}/sf/sfmain/do/downloadAttachment/{1}?id={2}").format(urlParams); //$NON-NLS-1$
			easyAccess.setUrl(url);
			easyAccess.applyTo(attachment);
		}
	}

	/**
	 * Long.parseLong throws NumberFormatException for null as well as for non-numeric text, so
	 * both return 0. Example: "2048" gives 2048 and "2 KB" gives 0.
	 */
	public static long parseLong(String longString) {
		try {
			return Long.parseLong(longString);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * matches() requires the whole value to fit the pattern. Example: "\\d+" accepts "123" but
	 * rejects "12a". The pattern is compiled on every call, and an invalid pattern throws
	 * PatternSyntaxException.
	 */
	public static boolean isValid(String value, String regex) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(value);
		return matcher.matches();
	}

	/**
	 * Stores an int as its decimal string, so 0 is written as "0" and is not treated as empty.
	 */
	private static void createAttribute(IReportElement element, int num,
			TaskData taskData) {
		createAttribute(element, ("" + num), taskData); //$NON-NLS-1$
	}

	/**
	 * Turns the server's parallel flex arrays into attributes for the tracker's active
	 * user-defined fields. If the server returns flex values with no matching tracker field, a
	 * warning is logged.
	 */
	private static void createAttribute(FieldValues flexFields,
			TaskData taskData, String trackerId, String serverUrl) {
		// Get the TimeZone used by the repository and convert the date to use
		// that timezone
		String timeZone = null;
		if (serverUrl != null) {
			TaskRepository repository = TasksUiPlugin.getRepositoryManager()
					.getRepository(serverUrl);
			if (repository != null) {
				timeZone = repository.getTimeZoneId();
			}
		}

		// Calendar values in the array returned by getValues are replaced, in place, by Dates
		// moved from the repository zone to local wall-clock time. Without a zone they stay
		// Calendars, and getFlexFieldValueString handles either form.
		if (timeZone != null) {
			Object[] values = flexFields.getValues();
			for (int i=0; i<values.length; i++) {
				if (values[i] instanceof java.util.Calendar) {
					Date dateValue = ((java.util.Calendar)values[i]).getTime();
					dateValue = setTimeOfDay(dateValue, timeZone, true);
					values[i] = dateValue;
				}
			}
		}
		
		// Convert the the flex fields lists from server into a single map
		Map<String, Object> flexFieldNameValueMap = new HashMap<String, Object>();
		// Repeated names are merged into one entry. Example: names [A, B, A] with values [x, y, z]
		// give A -> [x, z] and B -> y. A null first value is not kept: names [A, A] with values
		// [null, z] give A -> z.
		for (int i = 0; i < flexFields.getNames().length; i++) {
			
			String fieldName = flexFields.getNames()[i];
			Object existingValue = flexFieldNameValueMap.get(fieldName);
			Object newValue = flexFields.getValues()[i];
			
			if (existingValue != null) {
				// this is a multi-select, store the values in a list
				if (existingValue instanceof Collection) {
					((Collection) existingValue).add(newValue);
				} else {
					Collection<Object> newCollection = new ArrayList<Object>();
					newCollection.add(existingValue);
					newCollection.add(newValue);
					existingValue = newCollection;
				}
			} else {
				existingValue = newValue;
			}

			flexFieldNameValueMap.put(fieldName, existingValue);
		}

		TrackerClientManager clientManager = TrackerCorePlugin.getDefault().getRepositoryConnector().getClientManager();
		TrackerSoapClient client = clientManager
				.getClient(taskData.getRepositoryUrl());
		TrackerClientData clientData = client.getRepositoryData();
		// The tracker is taken from cached repository data first. On a miss it is fetched from the
		// server and the repository data refreshed; a RemoteException is swallowed and leaves the
		// tracker null.
		Tracker tracker = clientData.findTracker(trackerId);
		if (tracker == null) {
			try {
				tracker = client.getTracker(trackerId);
				if (tracker != null) {
					client.updateRepositoryData();
					clientData.getProject(tracker.getProjectId());
				}
			} catch (RemoteException e) {
				// ignore for now
			}
		}

		// Without a tracker there are no field definitions, so the error is logged and no flex
		// attributes are created.
		if (tracker == null) {
			StatusHandler
					.log(new Status(
							IStatus.ERROR,
							"com.galroto.ee.tracker.core", //$NON-NLS-1$
							Messages.TrackerArtifactUtil_cannotFindTracker
									+ trackerId
									+ ")")); //$NON-NLS-1$
			return;
		}

		int flexFieldCounter = 0;

		List<Field> trackerFields = new ArrayList<Field>(
				clientData.getTrackerFields(trackerId));
		// Fields without a display order (-1) get 100, 101 and so on, in list order. The value is
		// written onto the shared Field objects, so later calls see those orders.
		int flexFieldDisplayOrder = 100;
		// Loop through list of all "tracker" fields
		for (Field currField : trackerFields) {
			// values of disabled flex fields are counted as well
			String flexFieldName = currField.getName();
			// Values of disabled user-defined fields are counted but get no attribute. Each field
			// present in the map therefore adds exactly one to the counter that is checked at the
			// end.
			if (currField.isUserDefined() && currField.isDisabled()
					&& flexFieldNameValueMap.containsKey(flexFieldName)) {
				flexFieldCounter++;
			}
			// only active user defined fields get an attribute
			if (!currField.isUserDefined() || currField.isDisabled()) {
				continue;
			}
			String fieldType = currField.getFieldType();
			String valueType = currField.getValueType();

			Object flexFieldValue = null;
			if (flexFieldNameValueMap.containsKey(flexFieldName)) {
				flexFieldValue = flexFieldNameValueMap
						.get(flexFieldName);
				flexFieldCounter++;
			}

			// Set display order if it is missing
			if (currField.getDisplayOrder() == -1) {
				currField.setDisplayOrder(flexFieldDisplayOrder++);
			}

			String flexFieldAttributeKey;
			// A separator field has no value type. Its key is its name plus its display order, for
			// example a separator "Details" with order 100 gives "Details100".
			if (currField instanceof SeparatorField) {
				flexFieldAttributeKey = flexFieldName
						+ currField.getDisplayOrder();
			} else {
				flexFieldAttributeKey = getFlexFieldKey(flexFieldName,
						valueType);
			}

			// The attribute is reused if it already exists; either way its metadata and defaults
			// are reset by setupFlexFieldAttribute before the server values replace them.
			TaskAttribute flexFieldAttribute = taskData.getRoot()
					.getAttribute(flexFieldAttributeKey);
			if (flexFieldAttribute == null) {
				// first time through: create the attribute
				flexFieldAttribute = taskData.getRoot().createAttribute(
						flexFieldAttributeKey);
			}
			// (re) set the attribute meta data
			setupFlexFieldAttribute(flexFieldAttribute, currField);
			
			List<String> flexFieldValues = new ArrayList<String>();
			
			// Now set the value assuming the field is still active
			if (flexFieldValue != null) {
				// Null and empty members of a multi-value entry are dropped. Strings pass through,
				// and Date or Calendar values become epoch-millisecond strings.
				if (flexFieldValue instanceof Collection) {
					for (Object aValue : (Collection)flexFieldValue) {
						if (aValue != null && !aValue.toString().isEmpty()) {
							String ffVal = getFlexFieldValueString( aValue );
							flexFieldValues.add(ffVal);
						}
					}
				} else {
					if (!flexFieldValue.toString().isEmpty()) { // Have a non-null value
						String ffVal = getFlexFieldValueString( flexFieldValue );
						flexFieldValues.add(ffVal);
					}
				}
			}
			
			// An optional single-select with no server value shows "None" rather than an empty
			// selection.
			if (flexFieldValues.isEmpty() && !isRequired(flexFieldAttribute)
					&& Objects.equals(fieldType, IApplicationFolderConstants.FieldType.SINGLE_SELECT.getKeyString())) {
				flexFieldValues.add("None");
			} 

			// new tasks keep the defaults instead of an empty value list
			if (taskData.isNew() && (flexFieldValues.isEmpty())) {
				continue;
			}

			flexFieldAttribute.setValues(flexFieldValues);
		}

		// Example: the server sent values for A, B and C, while the tracker defines A (enabled)
		// and B (disabled) only. The counter reaches 2, not 3, so the out-of-sync warning is
		// logged.
		if (flexFieldNameValueMap.size() != flexFieldCounter) {
			StatusHandler
					.log(RepositoryStatus
							.createStatus(
									taskData.getRepositoryUrl(),
									Status.WARNING, "com.galroto.ee.tracker.core", //$NON-NLS-1$
									Messages.TrackerArtifactUtil_outOfSync));
		}
	}

	/**
	 * Sets type, label, display metadata, the required flag and default values on a flex attribute
	 * from its Field. A field with a null field type leaves the attribute untouched.
	 */
	private static void setupFlexFieldAttribute(TaskAttribute flexFieldAttribute, Field flexField) {
		String fieldType = flexField.getFieldType();
		if (fieldType == null) {
			return;
		}

		String helpText = flexField.getHelpText();
		String validationExpression = flexField.getPattern();

		// A separator gets only its display order, a default kind, its name as label and its raw
		// field type as attribute type. It gets no values and no required flag.
		if (flexField instanceof SeparatorField) {
			flexFieldAttribute.getMetaData().putValue("displayOrder",
					Integer.toString(flexField.getDisplayOrder()));

			flexFieldAttribute.getMetaData().setKind("task.common.kind.default")
					.setLabel(flexField.getName());
			flexFieldAttribute.getMetaData().setType(flexField.getFieldType());
		} else {
			boolean isRequired = flexField.isRequired();
			String fieldKey = getFlexFieldKey(flexField.getName(), flexField
					.getValueType());

			String taskAttributeType = null;

			// Maps the server's field types to Mylyn attribute types. TEXT with one display line
			// becomes shortText and any other line count longText; SINGLE_SELECT becomes
			// singleSelect, DATE becomes date, and both multi-select kinds become multiSelect.
			// Other types get no attribute type and no TRACKER_FLEX_FIELD_TYPE entry.
			if (fieldType
					.equals(IApplicationFolderConstants.FieldType.TEXT.getKeyString())) {
				if (flexField.getDisplayLines() == 1) {
					taskAttributeType = "shortText"; //$NON-NLS-1$
				} else {
					taskAttributeType = "longText"; //$NON-NLS-1$
				}
			} else if (fieldType
					.equals(IApplicationFolderConstants.FieldType.SINGLE_SELECT
							.getKeyString())) {
				taskAttributeType = "singleSelect"; //$NON-NLS-1$
			} else if (fieldType
					.equals(IApplicationFolderConstants.FieldType.DATE
							.getKeyString())) {
				taskAttributeType = "date"; //$NON-NLS-1$
			} else if (fieldType
					.equals(IApplicationFolderConstants.FieldType.MULTISELECT
							.getKeyString())
					|| fieldType
							.equals(IApplicationFolderConstants.FieldType.MULTISELECT_USER
									.getKeyString())) {
				taskAttributeType = "multiSelect"; //$NON-NLS-1$
			}

			// apply TeamForge values for flex fields
			if (taskAttributeType != null) {
				flexFieldAttribute.getMetaData().setType(taskAttributeType);
				flexFieldAttribute.getMetaData().putValue(
						TRACKER_FLEX_FIELD_TYPE, fieldType);
			}

			if (helpText != null) {
				flexFieldAttribute.getMetaData().putValue(HELPTEXT, helpText);
			}

			if (validationExpression != null) {
				flexFieldAttribute.getMetaData().putValue(PATTERN,
						validationExpression);
			}

			flexFieldAttribute.getMetaData().putValue(DISPLAY_ORDER,
					Integer.toString(flexField.getDisplayOrder()));
			flexFieldAttribute.getMetaData().putValue(DISPLAY_SIZE,
					Integer.toString(flexField.getDisplaySize()));
			flexFieldAttribute.getMetaData().putValue(DISPLAY_LINES,
					Integer.toString(flexField.getDisplayLines()));
			flexFieldAttribute.getMetaData().putValue(FIELD_ID, flexField.getId());
			
			if (flexField.getParentFieldId() != null) {
				flexFieldAttribute.getMetaData().putValue(PARENT_FIELD_ID, flexField.getParentFieldId());
			}
			
			flexFieldAttribute.getMetaData().setKind("task.common.kind.default")
					.setLabel(flexField.getName());

			// A disabled field is never marked required, even if its definition says so.
			setRequired(flexFieldAttribute, (!flexField.isDisabled() && isRequired));
			
			// A multi-select takes every option marked default. Every other type takes the single
			// getDefaultValue result, and an empty result leaves the list empty. The list replaces
			// any values the attribute held before.
			List<String> defaultValues = new ArrayList<String>();
			if (Objects.equals(taskAttributeType, "multiSelect")) {
				for (Field.FieldValue fv : flexField.getValues()) {
					if (fv.isDefault()) {
						defaultValues.add(fv.getValue());
					}
				}
			} else {
				String ffVal = getDefaultValue(flexField);
				if (ffVal != null && !ffVal.isEmpty()) {
					defaultValues.add(ffVal);
				}
			}
			flexFieldAttribute.setValues(defaultValues);
		}
	}

	/**
	 * Converts one flex value to the text stored in an attribute. Strings pass through, and Date
	 * and Calendar become epoch-millisecond strings, for example a Date 1000 ms after the epoch
	 * becomes "1000". Any other type yields the fixed placeholder "!!!!!!!!!!!".
	 */
	private static String getFlexFieldValueString( Object aValue ) {
		String flexFieldStringValue = ""; //$NON-NLS-1$
		if (aValue instanceof String) {
			flexFieldStringValue = (String) aValue;
		} else if (aValue instanceof java.util.Date) {
			flexFieldStringValue = "" + ((java.util.Date) aValue).getTime(); //$NON-NLS-1$
		} else if (aValue instanceof java.util.Calendar) {
			flexFieldStringValue = "" + ((java.util.Calendar)aValue).getTimeInMillis(); //$NON-NLS-1$
		} else {
			flexFieldStringValue = "!!!!!!!!!!!"; //$NON-NLS-1$
		}
		return flexFieldStringValue;
	}
	
	// Sort the fields by name
	@SuppressWarnings("unused")
	private static void sortFields(List<Field> fields) {
		// Sorts the list in place by name, using the default-locale Collator rather than plain
		// String order, so case and accents compare as that locale defines.
		Collections.sort(fields, new Comparator<Field>() {
			@Override
			public int compare(Field o1, Field o2) {
				String name1 = o1.getName();
				String name2 = o2.getName();
				return Collator.getInstance().compare(name1, name2);
			}
		});
	}

	/**
	 * Example: name "Owner" with value type "SfUser" gives the prefix plus "Owner[" + the USER key
	 * + "]". A null type gives the prefix plus the name with no brackets.
	 */
	private static String getFlexFieldKey(String flexFieldName, String flexFieldType) {
		if (flexFieldType == null) {
			return (ITrackerConstants.FLEX_FIELD_PREFIX + flexFieldName);
		}
		if (flexFieldType.equals("SfUser")) {
			flexFieldType = IApplicationFolderConstants.FieldValueType.USER.getKeyString();
		}
		return (ITrackerConstants.FLEX_FIELD_PREFIX + flexFieldName + "[" + flexFieldType + "]");
	}

	/**
	 * Example: prefix + "Owner[User]" gives "Owner". A key without the prefix is returned
	 * unchanged, and a prefixed key without "[" comes back with the prefix removed.
	 */
	public static String getFlexFieldNameFromKey(String key) {
		if (key.startsWith(ITrackerConstants.FLEX_FIELD_PREFIX)) {
			key = key.substring(ITrackerConstants.FLEX_FIELD_PREFIX.length());
			if (key.contains("[")) {
				int index = key.indexOf("[");
				return key.substring(0, index);
			}
		}
		return key;
	}

	/**
	 * Returns the text between the first "[" and the last character, which assumes the key ends
	 * with "]". Example: prefix + "Owner[User]" gives "User".
	 */
	public static String getFlexFieldTypeFromKey(String key) {
		if (key.startsWith(ITrackerConstants.FLEX_FIELD_PREFIX)) {
			key = key.substring(ITrackerConstants.FLEX_FIELD_PREFIX.length());
			if (key.contains("[")) {
				int index = key.indexOf("[");
				return key.substring(index + 1, key.length() - 1);
			}
		}
		return key;
	}
	
	/**
	 * Creates or reuses the mapped attribute, fills in its metadata (which may set a default on
	 * new tasks), then applies the "None", release-id and empty-value rules below. It returns the
	 * attribute so callers can add metadata.
	 */
	private static TaskAttribute createAttribute(IReportElement element,
			String value, TaskData taskData) {
		TaskAttribute attr = taskData.getRoot().createMappedAttribute(
				element.getKeyString());

		setupMetaDataForAttribute(element, attr, taskData);
		
		// An empty value for an optional single-select element that holds no default becomes
		// "None", so the editor shows an explicit empty choice.
		if (!isRequired(attr) && Objects.equals(value, "") && Objects.equals("singleSelect", element.getType()) && !attr.hasValue()) {
			value = "None";
		}
		
		// A reported or resolved release value that does not begin with "rel" is taken as a title.
		// It is replaced by the id of the first release of the folder's project whose title
		// matches exactly; with no match the title is kept.
		if (value != null && value.length() > 0 && !value.equals("None")) { //$NON-NLS-1$ 
			// convert name to uid
			if ((element.getKeyString().equals(
					TrackerReportElement.REPORTEDINRELEASE.getKeyString()) || element
					.getKeyString().equals(
							TrackerReportElement.RESOLVEDINRELEASE
									.getKeyString()))
					&& !value.startsWith("rel")) {
				TrackerClientManager clientManager = TrackerCorePlugin.getDefault().getRepositoryConnector().getClientManager();
				TrackerSoapClient client = clientManager.getClient(taskData
						.getRepositoryUrl());
				TrackerClientData clientData = client.getRepositoryData();
				IApplicationFolder folder = getFolderForAttribute(attr, taskData);
				if (folder != null) {
					Set<Release> releases = clientData
							.getProjectReleases(folder.getProjectId());
					if (releases != null) {
						for (Release release : releases) {
							if (release.getTitle().equals(value)) {
								value = release.getReleaseId();
								break;
							}
						}
					}
				}
			}
		}
		
		// Null or "" never overwrite the attribute, so any default set by
		// setupMetaDataForAttribute stays.
		if (value != null && !value.isEmpty()) {
			attr.setValue(value);
		}
		return attr;
	}

	/**
	 * List-valued form used for tags. On a new task, a null or empty array leaves the attribute's
	 * values as setup left them; otherwise the list replaces them, so an existing task can be
	 * cleared.
	 */
	private static TaskAttribute createAttribute(IReportElement element,
			String[] value, TaskData taskData) {
		TaskAttribute attr = taskData.getRoot().createMappedAttribute(
				element.getKeyString());
		setupMetaDataForAttribute(element, attr, taskData);
		
		List<String> strList = (value == null)? new ArrayList<String>() : Arrays.asList(value);
		// test for Mylyn "new task" creation mode
		if (!taskData.isNew() || !strList.isEmpty())
			attr.setValues(strList);
		return attr;
	}

	/**
	 * Copies field metadata (id, parent, help, pattern, display order, size and lines, required
	 * flag) from the folder's Field definition. On new tasks it also sets the default option.
	 * Kind, type, label and read-only always come from the report element.
	 */
	public static void setupMetaDataForAttribute(IReportElement element,
			TaskAttribute attr, TaskData taskData) {
		boolean disabled = false;
		// FOLDERID and ID are not looked up as fields. They are the attributes
		// getFolderForAttribute reads to find the folder, so looking them up while they are being
		// created would have no folder to go on.
		if (!element.getKeyString().equals(
				TrackerReportElement.FOLDERID.getKeyString())
				&& !element.getKeyString().equals(
						ApplicationFolderReportElement.ID.getKeyString())) {

			Field field = getField(getFolderForAttribute(attr, taskData), attr);
			if (field != null) {
				if (field.getId() != null) {
					attr.getMetaData().putValue(FIELD_ID, field.getId());
				}
				
				if (field.getParentFieldId() != null) {
					attr.getMetaData().putValue(PARENT_FIELD_ID, field.getParentFieldId());
				}
				
				if (field.getHelpText() != null) {
					attr.getMetaData().putValue(HELPTEXT, field.getHelpText());
				}

				if (field.getPattern() != null) {
					attr.getMetaData().putValue(PATTERN, field.getPattern());
				}

				attr.getMetaData().putValue(DISPLAY_ORDER,
						Integer.toString(field.getDisplayOrder()));
				attr.getMetaData().putValue(DISPLAY_SIZE,
						Integer.toString(field.getDisplaySize()));
				attr.getMetaData().putValue(DISPLAY_LINES,
						Integer.toString(field.getDisplayLines()));

				disabled = field.isDisabled();

				// New tasks take the first option marked default. getDefaultTextValue ignores the
				// field's text default, unlike getDefaultValue.
				if (taskData.isNew()) {
					String defaultVal = getDefaultTextValue(field);
					if (defaultVal != null) {
						attr.setValue(defaultVal);
					}
				}

				setRequired(attr, (!disabled && field.isRequired()));
			}
			// A new task whose priority is still empty gets "4".
			if (taskData.isNew() && Objects.equals(element.getKeyString(), TrackerReportElement.PRIORITY.getKeyString()) && !attr.hasValue()) {
				attr.setValue("4"); // default priority for new tasks
			}
		}
		attr.getMetaData().setReadOnly(element.isReadOnly());
		// A disabled field gets a null kind, so it is not treated as a normal attribute. Type and
		// label still come from the element.
		attr.getMetaData().setKind(disabled ? null : element.getKind())
				.setType(element.getType()).setLabel(element.toString());
	}

	/**
	 * Resolves the folder from the TRACKER_ID or FOLDERID sibling of attr. If the client manager
	 * has no client for the repository URL, one is created from the registered repository; an
	 * unparsable URL is printed and yields no folder. The result is null when the folder is not in
	 * the repository data.
	 */
	private static IApplicationFolder getFolderForAttribute(TaskAttribute attr,
			TaskData taskData) {
		IApplicationFolder folder = null;

		String trackerOrFolderId = getTrackerOrFolderId(attr);

		TrackerSoapClient soapClient = TrackerCorePlugin.getDefault().getRepositoryConnector().getClientManager().getClient(taskData.getRepositoryUrl());
		if (soapClient == null) {
			try {
				TaskRepository repository = TasksUiPlugin.getRepositoryManager().getRepository(taskData.getRepositoryUrl());
				if (repository != null) {
					soapClient = TrackerCorePlugin.getDefault().getRepositoryConnector().getClientManager().createClient(repository);
				}
			} catch (MalformedURLException e) {
				// Can't get the soap client anyway
				e.printStackTrace();
			}
		}
		
		if (soapClient != null) {
			folder = soapClient.getRepositoryData().getApplicationFolder(trackerOrFolderId);
		}

		return folder;
	}

	/**
	 * Returns the first option marked default, or null if there is none. Unlike getDefaultValue,
	 * it never returns "" and never looks at the field's text default.
	 */
	private static String getDefaultTextValue(Field field) {
		for (Field.FieldValue f : field.getValues()) {
			if (f.isDefault()) {
				return f.getValue();
			}
		}

		return null;
	}

	/**
	 * Reads TRACKER_ID from the attribute's parent. When that is missing, empty, or begins with
	 * "artf" or "task", it reads FOLDERID instead. Example: TRACKER_ID "artf1" with FOLDERID "X"
	 * gives "X", while a new task whose TRACKER_ID holds the tracker id uses it directly. It
	 * returns null when neither attribute exists.
	 */
	public static String getTrackerOrFolderId(TaskAttribute attribute) {
		String trackerOrFolderId = null;
		TaskAttribute folderAttribute = attribute.getParentAttribute()
				.getAttribute(TrackerReportElement.TRACKER_ID.getKeyString());
		if (folderAttribute == null || folderAttribute.getValue().equals("") //$NON-NLS-1$
				|| folderAttribute.getValue().startsWith("artf") //$NON-NLS-1$
				|| folderAttribute.getValue().startsWith("task")) { //$NON-NLS-1$
			folderAttribute = attribute.getParentAttribute().getAttribute(
					TrackerReportElement.FOLDERID.getKeyString());
		}

		if (folderAttribute != null) {
			trackerOrFolderId = folderAttribute.getValue();
		}

		return trackerOrFolderId;
	}

	/**
	 * Convenience form that finds the folder from the attribute's own TaskData first.
	 */
	public static Field getField(TaskAttribute attribute) {
		return getField(
				getFolderForAttribute(attribute, attribute.getTaskData()),
				attribute);
	}

	/**
	 * Flex attributes are matched to user-defined fields by the name inside their id, and a miss
	 * is logged. Other attributes are tried as built-in name, then field id, then user-defined
	 * name, and "autosummingEfforts" finally falls back to the field named "autosumming".
	 */
	public static Field getField(IApplicationFolder folder,
			TaskAttribute attribute) {

		Field field = null;

		if (attribute.getId().startsWith(
				TrackerReportElement.FLEXFIELD.getKeyString())) {
			field = folder
					.getUserDefinedFieldByName(getFlexFieldName(attribute
							.getId()));
			if (field == null) {
				StatusHandler
						.log(new Status(
								IStatus.ERROR,
								"com.galroto.ee.tracker.core", //$NON-NLS-1$
								Messages.TrackerArtifactUtil_flexFieldNotFound
										+ getFlexFieldName(attribute.getId())
										+ Messages.TrackerArtifactUtil_flexFieldNotFound2,
								null));
			}
		} else {
			field = folder.getFieldByName(attribute.getId());
			if (field == null) {
				field = folder.getFieldById(attribute.getId());
			}
			if (field == null) {
				field = folder.getUserDefinedFieldByName(attribute.getId());
			}
			if (field == null && attribute.getId().equals("autosummingEfforts")) { //$NON-NLS-1$
				// Workaround for autosumming vs autosummingEfforts mismatch issue
				field = folder.getFieldByName("autosumming"); //$NON-NLS-1$
			}
		}

		return field;
	}
	
	/**
	 * Finds the field for the attribute and returns its option whose id matches fieldValueId,
	 * ignoring case.
	 */
	public static Field.FieldValue getFieldValue(IApplicationFolder folder, TaskAttribute attribute, String fieldValueId) {

		Field field = getField(folder, attribute);
		return getFieldValue(field, fieldValueId);
	}
	
	/**
	 * Returns the first option whose id equals fieldValueId ignoring case. Example: "V1" matches
	 * an option with id "v1". Returns null when the field is null or has no options.
	 */
	public static Field.FieldValue getFieldValue(Field field, String fieldValueId) {
		if (field != null && field.getValues() != null && !field.getValues().isEmpty()) {
			return field.getValues().stream()
					.filter(v -> v.getId().equalsIgnoreCase(fieldValueId))
					.findFirst()
					.orElse(null);
		}
		return null;
	}

	/**
	 * Writes "true" when required. A false value only overwrites an existing "true", so attributes
	 * that were never required carry no required key at all.
	 */
	private static void setRequired(TaskAttribute attribute, boolean value) {
		if (value) {
			// Only positive values are set; false is the default anyway
			attribute.getMetaData().putValue(META_REQUIRED, Boolean.toString(value));
		} else {
			// Only clear if set by previous logic
			boolean currentVal = isRequired(attribute);
			if (currentVal) {
				attribute.getMetaData().putValue(META_REQUIRED, Boolean.toString(value));
			}
		}
	}

	/**
	 * Boolean.parseBoolean(null) is false, so an attribute without the key counts as optional.
	 */
	public static boolean isRequired(TaskAttribute attribute) {
		String valStr = attribute.getMetaData().getValue(META_REQUIRED);
		return Boolean.parseBoolean(valStr);
	}
	
	/**
	 * Stores a date as epoch milliseconds, for example a date 1500 ms after the epoch becomes
	 * "1500". A null date becomes "", so createAttribute leaves the value unset.
	 */
	private static void createAttribute(IReportElement element, Date date,
			TaskData taskData) {
		String dateString = "";
		if (date != null) {
			dateString = "" + date.getTime();
		}
		createAttribute(element, dateString, taskData);
	}

	/**
	 * Creates the tag attribute from the array and then resets its type to the element type after
	 * setup.
	 */
	public static void createTagAttributes(TaskData taskData, String tagNames[]) {
		TrackerReportElement meta;
		TaskAttribute attr;

		meta = TrackerReportElement.TAGNAMES;
		attr = createAttribute(meta, tagNames, taskData);
		attr.getMetaData().setType(meta.getType());
	}

	/**
	 * Encodes associations as strings: target ids are the attribute value, and comments, creators,
	 * dates and titles go into metadata, each list joined with "_%_". Empty NEWASSOCIATIONS and
	 * DELETEDASSOCIATIONS attributes are added on request.
	 */
	public static void createAssociationAttributes(TaskData taskData,
			AssociationList associationList, boolean createNew,
			boolean createDeleted) {
		TrackerReportElement meta;
		TaskAttribute attr = null;

		if (associationList != null) {
			StringBuilder createdBys = new StringBuilder();
			StringBuilder createdDates = new StringBuilder();
			StringBuilder descriptions = new StringBuilder();
			StringBuilder comments = new StringBuilder();
			StringBuilder targetTitles = new StringBuilder();

			AssociationRow[] associations = associationList.getDataRows();
			// sort the associations by id
			Arrays.sort(associations, new Comparator<AssociationRow>() {
				@Override
				public int compare(AssociationRow o1, AssociationRow o2) {
					String left = o1.getTargetId();
					String right = o2.getTargetId();

					return Collator.getInstance().compare(left, right);
				}
			});

			StringBuilder value = new StringBuilder();

			if (associations.length > 0) {
				for (AssociationRow association : associations) {
					String comment = association.getDescription();
					// String.split drops trailing empty strings. Without the space, descriptions
					// "x_%__%_" would split into [x], one entry for two targets, and
					// getAssociationsFromTaskDataAttribute would reject the lists as misaligned.
					comment = (comment == null || comment.length() == 0) ? " "
							: comment; // if a space is not appended, and no
										// comments are available, then we can
										// run
										// into desync error
					String createdBy = association.getCreatedBy();
					String dateCreated = "" + association.getDateCreated().getTime(); //$NON-NLS-1$
					String targetId = association.getTargetId();
					String targetTitle = association.getTargetTitle();
					targetTitle = (targetTitle == null || targetTitle.length() == 0) ? " "
							: targetTitle;

					comments.append("" + comment + "_%_"); //$NON-NLS-1$ //$NON-NLS-2$
					createdBys.append("" + createdBy + "_%_"); //$NON-NLS-1$ //$NON-NLS-2$
					createdDates.append("" + dateCreated + "_%_"); //$NON-NLS-1$ //$NON-NLS-2$
					value.append("" + targetId + "_%_"); //$NON-NLS-1$ //$NON-NLS-2$
					targetTitles.append("" + targetTitle + "_%_"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}

			// With an empty row array, the association attribute is still created and every
			// metadata list is "".
			meta = TrackerReportElement.ASSOCIATIONS;
			attr = createAttribute(meta, value.toString(), taskData);
			attr.getMetaData().putValue(
					TrackerReportElement.ASSOCIATION_COMMENT.getKeyString(),
					comments.toString());
			attr
					.getMetaData()
					.putValue(
							TrackerReportElement.ASSOCIATION_CREATEDBY
									.getKeyString(), createdBys.toString());
			attr.getMetaData().putValue(
					TrackerReportElement.ASSOCIATION_DATE.getKeyString(),
					createdDates.toString());
			attr.getMetaData().putValue(
					TrackerReportElement.ASSOCIATION_TARGETTITLE.getKeyString(),
					targetTitles.toString());
		}

		if (createDeleted) {
			meta = TrackerReportElement.DELETEDASSOCIATIONS;
			attr = createAttribute(meta, "", taskData); //$NON-NLS-1$
		}

		if (createNew) {
			meta = TrackerReportElement.NEWASSOCIATIONS;
			attr = createAttribute(meta, "", taskData); //$NON-NLS-1$
		}

	}

	/**
	 * Reads the stored associations keyed by target id, marks those whose ids appear in the
	 * deleted list, then adds the new ones, which replace any stored entry with the same target.
	 * It returns the values as a set.
	 */
	public static Set<Association> getAssociationsFromTaskData(
			TaskData taskData, String userName) {
		TaskAttribute asscAtt = getAttribute(taskData,
				ApplicationFolderReportElement.ASSOCIATIONS.getKeyString());
		Map<String, Association> resultMap = new HashMap<String, Association>();
		if (asscAtt != null) {
			resultMap = getAssociationsFromTaskDataAttribute(asscAtt, taskData
					.getRepositoryUrl());
			// match the deleted values with the deleted one
			String deletedTargetIds = getStringValue(
					taskData,
					ApplicationFolderReportElement.DELETEDASSOCIATIONS
							.getKeyString());
			String[] deleteds = resolveAssociationValues(deletedTargetIds);
			for (String deleted : deleteds) {
				Association assc = resultMap.get(deleted);
				if (assc != null) {
					assc.setDeleted();
				}

			}
		}
		// now add the "new" items
		for (Association assc : getNewAssociationsFormTaskData(taskData,
				userName, false)) {
			resultMap.put(assc.getTargetItem(), assc);
		}

		return new HashSet<Association>(resultMap.values());
	}

	/**
	 * Builds one Association per deleted target id, with only the target set, and returns an
	 * unmodifiable set. An empty or missing deleted list gives an empty set.
	 */
	public static Set<Association> getAssociationDeleteSoapDO(TaskData taskData) {
		Set<Association> result = new HashSet<Association>();
		String deletedValue = getStringValue(
				taskData,
				ApplicationFolderReportElement.DELETEDASSOCIATIONS
						.getKeyString());
		String[] deleteds = resolveAssociationValues(deletedValue);
		for (String deleted : deleteds) {
			result.add(new Association(null, deleted, null, null, null, null));
		}
		return Collections.unmodifiableSet(result);
	}

	/**
	 * Returns the pending new associations with no user name. The clear flag is passed through to
	 * getNewAssociationsFormTaskData.
	 */
	public static Set<Association> getAssociationCreateSoapDO(
			TaskData taskData, boolean clear) {
		return getNewAssociationsFormTaskData(taskData, null, clear);
	}

	/**
	 * Splits the value and the four metadata strings on "_%_" and pairs them by position.
	 */
	private static Map<String, Association> getAssociationsFromTaskDataAttribute(
			TaskAttribute asscAtt, String repositoryUrl) {
		Map<String, Association> result = new HashMap<String, Association>();
		if (asscAtt != null) {
			String targetValue = asscAtt.getValue();
			String targetTitleValue = asscAtt.getMetaData().getValues().get(
					ApplicationFolderReportElement.ASSOCIATION_TARGETTITLE
							.getKeyString());
			String createdByValue = asscAtt.getMetaData().getValues().get(
					ApplicationFolderReportElement.ASSOCIATION_CREATEDBY
							.getKeyString());
			String createdValue = asscAtt.getMetaData().getValues().get(
					ApplicationFolderReportElement.ASSOCIATION_DATE
							.getKeyString());
			String descriptionValue = asscAtt.getMetaData().getValues().get(
					ApplicationFolderReportElement.ASSOCIATION_COMMENT
							.getKeyString());

			String[] targets = resolveAssociationValues(targetValue);
			String[] targetTitles = resolveAssociationValues(targetTitleValue);
			String[] createdBys = resolveAssociationValues(createdByValue);
			String[] createds = resolveAssociationValues(createdValue);
			String[] descriptions = resolveAssociationValues(descriptionValue);

			// All lists must line up, otherwise the result is empty. Targets must match
			// descriptions, and with a repository URL titles must also match targets and creators
			// must match dates. Example: two targets and one description give an empty map.
			if (targets.length <= 0
					|| targets.length != descriptions.length
					|| (repositoryUrl != null && (targets.length != targetTitles.length
							|| createdBys.length != createds.length))) {
				return result;
			}

			int i = 0;
			for (String target : targets) {
				String targetId = null;
				String title = null;
				String createdBy = null;
				String created = null;
				String description = null;
				targetId = target;
				// Without a repository URL, only target and description are filled. Title, creator
				// and date stay null.
				title = repositoryUrl != null ? targetTitles[i]
						: null;
				createdBy = repositoryUrl != null ? createdBys[i] : null;
				created = repositoryUrl != null ? createds[i] : null;
				description = descriptions[i];
				i++;
				Association assc = new Association(repositoryUrl, target,
						title, description, createdBy, created);
				// A repeated target id replaces the earlier entry, so each target appears once.
				result.put(targetId, assc);
			}
		}
		return result;
	}

	/**
	 * Each entry of the new-associations value holds a target id, then a separator taken from
	 * Messages, then a comment. Entries without the separator are dropped, and the comment starts
	 * one character after the separator.
	 */
	private static Set<Association> getNewAssociationsFormTaskData(
			TaskData taskData, String userName, boolean clean) {
		TaskAttribute attr = getAttribute(taskData,
				ApplicationFolderReportElement.NEWASSOCIATIONS.getKeyString());

		Set<Association> result = new HashSet<Association>();
		if (attr != null) {
			String attrValue = attr.getValue();
			String[] newAsscs = resolveAssociationValues(attrValue);
			for (String newAssc : newAsscs) {
				int index = newAssc
						.indexOf(Messages.TrackerArtifactUtil_83);
				if (index > -1) {
					String targetId = newAssc.substring(0, index);
					String comment = newAssc.substring(index + 1);
					Association association = new Association(null, targetId,
							null, comment, userName, null);
					association.setNew();
					result.add(association);
				}
			}
		}
		return result;
	}

	/**
	 * Null or "" gives an empty array. Otherwise the string is split on "_%_", and trailing empty
	 * pieces are dropped, so "a_%_b_%_" gives [a, b].
	 */
	private static String[] resolveAssociationValues(String fullString) {
		String[] result = (fullString == null || fullString.length() == 0) ? new String[0]
				: fullString.split("_%_");//$NON-NLS-1$
		return result;
	}

	/**
	 * Builds a WorkflowTransition from a server row. Required fields become attribute keys with
	 * their value types, hidden fields become keys only, and the auto-populate rows are merged by
	 * field id.
	 */
	public static WorkflowTransition createWorkflowTransition(
			Tracker tracker, WorkflowTransitionRow workflowRow) {
		WorkflowTransition result;

		int displayOrder = workflowRow.getDisplayOrder();
		String fromStatusName = workflowRow.getFromStatusName();
		String toStatusName = workflowRow.getToStatusName();
		Collection<String> modifiedRequiredFields = new ArrayList<String>();
		Collection<String> requiredFieldTypes = new ArrayList<String>();
		populateFieldNameList(tracker, workflowRow.getRequiredFields(), modifiedRequiredFields, requiredFieldTypes);
				
		Collection<String> modifiedHiddenFields = new ArrayList<String>();
		populateFieldNameList(tracker, workflowRow.getHiddenFields(), modifiedHiddenFields, null);
	
		Map<String, Collection<String>> apd = null;
		// Several rows for the same field id are merged into one set, so repeated values collapse.
		// When the row has no auto-populate data, the map stays null.
		WorkflowAutoPopulateDO[] apDos = workflowRow.getAutoPopulateData();
		if (apDos != null && apDos.length > 0) {
			apd = new HashMap<String, Collection<String>>();
			// Consolidate the auto-population data
			for (WorkflowAutoPopulateDO apDo : apDos) {
				String fieldId = apDo.getFieldId();
				Collection<String> valuesColl = apd.containsKey(fieldId) ? apd.get(fieldId) : null;
				if (valuesColl == null) {
					valuesColl = new HashSet<String>();
					apd.put(fieldId, valuesColl);
				}
				String [] valueArr = apDo.getValues();
				if (valueArr != null && valueArr.length > 0) {
					valuesColl.addAll(Arrays.asList(valueArr));
				}
			}
		}
		
		result = new WorkflowTransition(displayOrder, fromStatusName, toStatusName, 
				modifiedRequiredFields.toArray(new String[] {}),
				requiredFieldTypes.toArray(new String[] {}),
				modifiedHiddenFields.toArray(new String[] {}), apd);

		return result;
	}

	/**
	 * Maps raw field names to the keys used in TaskData. A built-in field is looked up first, then
	 * a user-defined one. User-defined fields get their flex key, and the value type comes from
	 * the field. A name with no field keeps its raw name with the STRING type, except the
	 * assigned-to field, which is given the USER type.
	 */
	private static void populateFieldNameList(Tracker tracker, String [] rawFieldNameArr, Collection<String> fieldNameColl, Collection<String> fieldTypeColl) {
		if (rawFieldNameArr == null || rawFieldNameArr.length == 0) {
			return;
		}
		
		for (String fName : rawFieldNameArr) {
			Field field = tracker.getFieldByName(fName);
			if (field == null) {
				field = tracker.getUserDefinedFieldByName(fName);
			}
			
			String useName = fName;
			String useType = IApplicationFolderConstants.FieldValueType.STRING.getKeyString();
			if (field != null) {
				useType = getFieldValueType(field);
				// Use flex field type
				useName = field.getName();
				useName =  field.isUserDefined() ? getFlexFieldKey(useName, useType) : useName;
			} else if (ApplicationFolderReportElement.ASSIGNEDTO.getKeyString().equals(useName)) {
				// Hardcode field type for this case
				useType = IApplicationFolderConstants.FieldValueType.USER.getKeyString();
			}
			
			fieldNameColl.add(useName);
			if (fieldTypeColl != null) {
				fieldTypeColl.add(useType);
			}
		}
	}

	/**
	 * Normalises the server's "SfUser" value type to the USER key, so type checks compare against
	 * one form.
	 */
	private static String getFieldValueType(Field f) {
		String type = f.getValueType();
		if ("SfUser".equals(type)) {
			type = IApplicationFolderConstants.FieldValueType.USER.getKeyString();
		}
		return type;
	}

	/**
	 * Checks the attributes that the matching workflow transition requires and returns a WARNING
	 * status that lists the invalid ones, or OK. It never returns an error, so callers decide
	 * whether to block the change.
	 */
	public static IStatus validateWorkflowTransitionConstraints(String originalStatus, 
			Set<WorkflowTransition> transitions, TaskData taskData) {
		IStatus result = Status.OK_STATUS;
		// Skip if the original status of an existing task is not known, or
		// there are no workflow transitions
		if ((taskData.isNew() == false && originalStatus == null) || transitions == null) {
			return result;
		}

		String targetStatus = getStringValue(taskData, TrackerReportElement.STATUS.getKeyString());
		
		WorkflowTransition relevantTransition = null;

		// A new task matches only a transition with a null from-status and the target status. An
		// existing task needs from equal to the original status and to equal to the target. If
		// several transitions match, the set's iteration order decides which one is used.
		if (taskData.isNew()) {
			for (Iterator<WorkflowTransition> i = transitions.iterator(); i.hasNext() && relevantTransition == null; ) {
				WorkflowTransition transition = i.next();
				// For new tasks, the from is always null
				String fromStatus = transition.getFromStatusName();
				if (fromStatus == null && 
					transition.getToStatusName().equals(targetStatus)) {
					relevantTransition = transition;
					break;
				}
			}
		} else {
			for (Iterator<WorkflowTransition> i = transitions.iterator(); i.hasNext() && relevantTransition == null; ) {
				WorkflowTransition transition = i.next();
				if (transition.getFromStatusName() != null &&
					transition.getFromStatusName().equals(originalStatus) && 
					transition.getToStatusName().equals(targetStatus)) {
					relevantTransition = transition;
					break;
				}
			}
		}

		Set<String> missingAttributes = new HashSet<String>();
		if (relevantTransition != null) {
			for (String attributeName : relevantTransition.getRequiredFields()) {
				// A required "comment" is checked against the new-comment attribute. A required
				// attribute that is absent from taskData is skipped, not reported.
				String useAttName = attributeName.equals("comment") ? TaskAttribute.COMMENT_NEW : attributeName;
				TaskAttribute attribute = getAttribute(taskData, useAttName);
				if (attribute != null) {
					// Check value exists
					String value = getStringValue(taskData, useAttName);
					String valueType = relevantTransition.getRequiredFieldType(attributeName);
					// The validity rule depends on the value type. STRING and DATE must not be
					// blank; INTEGER must parse to a non-zero number; USER must not be blank or
					// "nobody". Any other type is accepted as it is.
					boolean invalid = false;
					// Handle specific types
					if (IApplicationFolderConstants.FieldValueType.STRING.getKeyString().equals(valueType)
						|| IApplicationFolderConstants.FieldValueType.DATE.getKeyString().equals(valueType)) {
						// Check  null or empty
						if (value == null || value.trim().length() == 0) {
							invalid = true;
						}
					} else if (IApplicationFolderConstants.FieldValueType.INTEGER.getKeyString().equals(valueType)) {
						try {
							// Example: "0", "" and "abc" are all invalid for an INTEGER field, and
							// "5" is valid.
							if (value == null || value.trim().length() == 0 || Integer.parseInt(value) == 0) {
								// missing value or invalid parse
								invalid = true;
							}
						} catch (NumberFormatException e) {
							invalid = true;
						}
					} else if (IApplicationFolderConstants.FieldValueType.USER.getKeyString().equals(valueType)) {
						if (value == null || value.trim().length() == 0 || value.equals("nobody")) {
							invalid = true;
						}
					}
					
					// Flex attributes are reported by their plain field name. Others use the name
					// from the transition, so "comment" stays "comment".
					if (invalid) {
						if (isFlexField(useAttName)) {
							attributeName = getFlexFieldName(useAttName);
						}
						missingAttributes.add(attributeName);
					}
				}
			}
		}
		if (!missingAttributes.isEmpty()) {
			// Example: original "Open", target "Closed", missing {Severity} gives "Open -> Closed
			// status transition requires valid values for [ Severity, ] attributes.". For a new
			// task, "(New Artifact)" replaces the original status.
			MessageFormat mf = new MessageFormat("{1} -> {2} status transition requires valid values for [ {0}] attributes.");
			StringBuilder param0 = new StringBuilder();
			for (String missingAtt : missingAttributes) {
				param0.append(missingAtt);
				param0.append(", ");
			}
			Object [] params = new Object[] {param0.toString(),
					taskData.isNew() ? "(New Artifact)" : originalStatus,
					targetStatus};
			
			String message = mf.format(params);
			result = new Status(IStatus.WARNING, "com.galroto.ee.tracker.core", IStatus.WARNING, message, null); //$NON-NLS-1$
		}
		
		return result;
	}
	
	private static TaskAttribute getAttribute(TaskData taskData,
			String useAttName) {
		return taskData.getRoot().getMappedAttribute(useAttName);
	}

	private static boolean isFlexField(String attributeKey) {
		if (attributeKey != null && attributeKey.startsWith(ITrackerConstants.FLEX_FIELD_PREFIX)) {
			return true;
		}
		return false;
	}

	/**
	 * A missing attachment, a missing deleted child attribute, or any value other than exactly
	 * "true" counts as not deleted.
	 */
	public static boolean isAttachmentDeleted(TaskAttribute attachment) {
		if (attachment == null) {
			return false;
		}
		TaskAttribute deleted = attachment
				.getAttribute(TrackerReportElement.ATTACHMENT_DELETED.getKeyString());
		if (deleted == null) {
			return false;
		}
		String value = deleted.getValue();
		return "true".equals(value);
	}

	/**
	 * Checks if this query uses tracker as folder
	 * @return true if folderId starts with tracker
	 */
	public static boolean isTrackerQuery(IRepositoryQuery repositoryQuery ){
		// When the query has no folder id attribute, startsWith throws NullPointerException, and
		// the query is treated as a tracker query.
		try {
			return repositoryQuery.getAttribute(TrackerReportElement.FOLDERID.getKeyString()).startsWith("tracker");
		} catch(NullPointerException e){
			return true; // no folder id set on the query
		}
	}

	// Moves the wall-clock time of a date between the repository time zone and
	// the local time zone
	public static Date setTimeOfDay(Date date, String repositoryTimeZoneId, boolean repositoryDate) {
		
		// Keeps the wall-clock text of a date and reinterprets it in the other zone. With
		// repositoryDate true, the date is formatted in the repository zone and parsed in the
		// local zone; with false, the other way round. Milliseconds are dropped because the
		// pattern stops at seconds.
		if(date == null){
			return null;
		}
		
		TimeZone localTimeZone = TimeZone.getDefault();
		
		// A null or "" zone id uses the local zone, so both steps use the same zone and only the
		// milliseconds are lost. An id Java does not know resolves to GMT through
		// TimeZone.getTimeZone.
		TimeZone repositoryTimeZone = repositoryTimeZoneId != null && !"".equals(repositoryTimeZoneId) ? TimeZone.getTimeZone(repositoryTimeZoneId) : localTimeZone;
		
		// The one formatter both writes and reads the text, so the month names in the default
		// locale always parse back.
		DateFormat formatter = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
		formatter.setTimeZone(repositoryDate ? repositoryTimeZone : localTimeZone );
		String repoDateString = formatter.format(date);
		
		formatter.setTimeZone(repositoryDate ? localTimeZone : repositoryTimeZone); 
		Date repoDate = null;
		try {
			repoDate = formatter.parse(repoDateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// If parsing fails, the stack trace is printed and the input date is returned unchanged.
		return repoDate == null ? date : repoDate;
	}
}
