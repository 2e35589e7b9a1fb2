package com.galroto.ee.tracker.core;

import com.galroto.ee.tracker.core.model.TrackerReportElement;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;

/**
 * Maps Mylyn's common task attributes to the fields of an artifact.
 */
public class TrackerAttributeMapper extends TaskAttributeMapper {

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
		return repositoryKey != null ? repositoryKey : key;
	}
}
