/*
 * Kanban board automation page: the shared automation page fixed to the kanban variant, which
 * shows only the assign choices.
 */
package com.galroto.ee.preferences;

public class KanbanBoardAutomationPreferencePage extends
        BoardAutomationPreferencePage {

    public static final String ID = "com.galroto.ee.preferences.kanbanboard.automation"; //$NON-NLS-1$

    public KanbanBoardAutomationPreferencePage() {
        super(TYPE_KANBANBOARD);
    }

}
