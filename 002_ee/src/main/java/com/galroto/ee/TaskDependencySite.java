package com.galroto.ee;

/**
 * 
 * Site representing the dependency between two tasks.
 * 
 *
 */
public class TaskDependencySite extends TaskSite {

    /**
     * Create new site
     * 
     * @param taskId
     *            ID of the related task
     * @param title
     *            of the related task
     * @param path
     */
    public TaskDependencySite(String taskId, String title, String path) {
        super(taskId, title, path);
    }

    /**
     * Get ID of the parent task (the one at the start of the dependency arrow)
     * 
     * @return parent ID
     */
    public String getParentId() {
        String parentId = null;
        TaskDependenciesSite dependenciesSite = (TaskDependenciesSite) getParent();
        switch (dependenciesSite.getType()) {
            case TaskDependenciesSite.PARENT:
                parentId = getId();
                break;
            case TaskDependenciesSite.CHILD:
            default:
                parentId = dependenciesSite.getTaskId();
        }
        return parentId;
    }

    /**
     * Get ID of the child task (the one where the arrow points to)
     * 
     * @return child ID
     */
    public String getChildId() {
        String childId = null;
        TaskDependenciesSite dependenciesSite = (TaskDependenciesSite) getParent();
        switch (dependenciesSite.getType()) {
            case TaskDependenciesSite.PARENT:
                childId = dependenciesSite.getTaskId();
                break;
            case TaskDependenciesSite.CHILD:
            default:
                childId = getId();
        }
        return childId;
    }
}
