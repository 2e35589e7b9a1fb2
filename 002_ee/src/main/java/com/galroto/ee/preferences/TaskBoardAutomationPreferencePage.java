/*
 * Task board automation page: the shared automation page fixed to the task board variant, with the
 * effort and configure options.
 */
package com.galroto.ee.preferences;

public class TaskBoardAutomationPreferencePage extends
        BoardAutomationPreferencePage {

    public static final String ID = "com.galroto.ee.preferences.taskboard.automation"; //$NON-NLS-1$

    public TaskBoardAutomationPreferencePage() {
        super(TYPE_TASKBOARD);
    }

}
