/*
 * Translates Mylyn's common attribute ids to artifact field keys through a fixed table, and
 * supplies choices for attributes that declare none of their own. getOptions tries, in order, the
 * attribute's own options, then the Priority enum, then the tracker or folder found in the
 * repository's cached client data, from which it lists releases or field values. When a piece is
 * missing (no parent attribute, a malformed URL, an unknown folder), the method returns an empty
 * or partial map and raises no error.
 */
package com.galroto.ee.tracker.core;

import com.galroto.ee.core.common.model.IApplicationFolder;
import com.galroto.ee.tracker.core.IApplicationFolderConstants.Priority;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.tracker.core.common.model.Release;
import com.galroto.ee.tracker.core.model.TrackerClientData;
import com.galroto.ee.tracker.core.model.TrackerReportElement;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;

/**
 * Maps Mylyn's common task attributes to the fields of an artifact.
 */
public class TrackerAttributeMapper extends TaskAttributeMapper {

	/**
	 * Filled once in the static block and only read afterwards; a key that is absent from the
	 * table maps to itself.
	 */
	private static final Map<String, String> KEYS = new HashMap<String, String>();

	static {
		KEYS.put(TaskAttribute.SUMMARY, TrackerReportElement.TITLE.getKeyString());
		KEYS.put(TaskAttribute.DESCRIPTION, TrackerReportElement.DESCRIPTION.getKeyString());
		KEYS.put(TaskAttribute.STATUS, TrackerReportElement.STATUS.getKeyString());
		KEYS.put(TaskAttribute.PRIORITY, TrackerReportElement.PRIORITY.getKeyString());
		KEYS.put(TaskAttribute.COMPONENT, TrackerReportElement.CATEGORY.getKeyString());
		KEYS.put(TaskAttribute.USER_ASSIGNED, TrackerReportElement.ASSIGNEDTO.getKeyString());
		KEYS.put(TaskAttribute.USER_REPORTER, TrackerReportElement.CREATEDBY.getKeyString());
		KEYS.put(TaskAttribute.DATE_CREATION, TrackerReportElement.CREATEDDATE.getKeyString());
		KEYS.put(TaskAttribute.DATE_MODIFICATION, TrackerReportElement.LASTMODIFIEDDATE.getKeyString());
		KEYS.put(TaskAttribute.DATE_COMPLETION, TrackerReportElement.CLOSEDATE.getKeyString());
	}

	public TrackerAttributeMapper(TaskRepository taskRepository) {
		super(taskRepository);
	}

	@Override
	public String mapToRepositoryKey(TaskAttribute parent, String key) {
		String repositoryKey = KEYS.get(key);
		// For example, TaskAttribute.SUMMARY maps to the title key, while a key that is not in the
		// table comes back unchanged.
		return repositoryKey != null ? repositoryKey : key;
	}

	/**
	 * @return the attribute's own options, else those of its field in the
	 *         tracker: the priorities, the project's releases or the field's
	 *         values, with "None" first when a single-select is not required
	 */
	@Override
	public Map<String, String> getOptions(TaskAttribute attribute) {
		Map<String, String> options = super.getOptions(attribute);
		// An attribute with its own options gets Mylyn's result unchanged; so does an attribute
		// with no parent, whose map is then empty.
		if (!options.isEmpty() || attribute.getParentAttribute() == null) {
			return options;
		}
		// LinkedHashMap keeps insertion order, so "None" and the sorted releases appear in the
		// order they were added.
		options = new LinkedHashMap<String, String>();
		String id = attribute.getId();
		// Priority needs no server data: its choices come straight from the Priority enum, keyed
		// by key string and shown by name.
		if (TrackerReportElement.PRIORITY.getKeyString().equals(id)) {
			for (Priority priority : Priority.values()) {
				options.put(priority.getKeyString(), priority.toString());
			}
			return options;
		}
		TrackerClientData data;
		try {
			// getClient creates the client if there is none yet; a malformed repository URL
			// returns the still-empty map.
			data = TrackerCorePlugin.getDefault().getRepositoryConnector().getClientManager()
					.getClient(getTaskRepository()).getRepositoryData();
		} catch (MalformedURLException e) {
			return options;
		}
		IApplicationFolder folder = data.getApplicationFolder(TrackerArtifactUtil.getTrackerOrFolderId(attribute));
		if (folder == null) {
			return options;
		}
		// An optional single-select gets a "None" entry first so its value can be cleared;
		// required fields and other attribute types do not.
		if (!TrackerArtifactUtil.isRequired(attribute)
				&& TaskAttribute.TYPE_SINGLE_SELECT.equals(attribute.getMetaData().getType())) {
			options.put("None", "None"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (TrackerReportElement.REPORTEDINRELEASE.getKeyString().equals(id)
				|| TrackerReportElement.RESOLVEDINRELEASE.getKeyString().equals(id)) {
			// The TreeSet sorts the project's releases by their natural order and drops any that
			// compare equal.
			for (Release release : new TreeSet<Release>(data.getProjectReleases(folder.getProjectId()))) {
				options.put(release.getReleaseId(), release.toString());
			}
			return options;
		}
		Field field = TrackerArtifactUtil.getField(folder, attribute);
		// If the field is not found in the folder or has no values, the map holds at most the
		// "None" entry.
		if (field != null && field.getValues() != null) {
			for (Field.FieldValue value : field.getValues()) {
				options.put(value.getValue(), value.getValue());
			}
		}
		return options;
	}
}
