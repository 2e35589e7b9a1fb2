package com.galroto.ee.core.common.model;

import com.galroto.ee.tracker.core.model.TrackerReportElement;

import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskMapper;

/**
 * This is a customized version of TaskMapper that retrieves the priority from the task attribute.
 * If there is no priority value, TaskMapper.getPriorityLevel() is invoked, otherwise the value of the
 * priority attribute is wrapped inside a {@link ITask.PriorityLevel}
 */
public class PriorityTaskMapping extends TaskMapper {

    public PriorityTaskMapping(TaskData taskData) {
        super(taskData);
    }

    @Override
	public ITask.PriorityLevel getPriorityLevel() {
    	if (getTaskData() != null) {
    		TaskAttribute attribute = getTaskData().getRoot().getMappedAttribute(TrackerReportElement.PRIORITY.getKeyString());
    		if (attribute != null) {
	    		String p = attribute.getValue();
		        if (p != null && !p.isEmpty())
		        	return ITask.PriorityLevel.fromString("P" + p);
    		}
        }
        return super.getPriorityLevel();
    }

	@Override
	public void merge(final ITaskMapping source) {
		super.merge(source);

		final boolean isCloning = getTaskData() != null
				&& (getTaskData().getTaskId() == null || getTaskData().isNew())
				&& source.getTaskData() != null
				&& source.getTaskData().getTaskId() != null
				&& !source.getTaskData().isNew();

		if (isCloning) {
			final TaskAttribute tgtA = getTaskData().getRoot().getMappedAttribute(TrackerReportElement.CLONE_SOURCE_ID.getKeyString());
			if (tgtA != null) {
				final String existingValue = tgtA.getValue();
				if (existingValue == null || existingValue.isEmpty()) {
					tgtA.setValue(source.getTaskData().getTaskId());
				}
			}
		}
	}
}
