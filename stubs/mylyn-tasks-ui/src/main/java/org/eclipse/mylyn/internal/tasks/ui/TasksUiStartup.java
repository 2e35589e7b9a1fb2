// Stand-in for the Mylyn task UI: started with the workbench, as Mylyn's task UI is, so that its connectors are there
package org.eclipse.mylyn.internal.tasks.ui;

import org.eclipse.ui.IStartup;

/**
 * Loading this class starts the plug-in (its connectors and task list) when
 * the workbench starts.
 */
public class TasksUiStartup implements IStartup {

	public void earlyStartup() {
		// the plug-in started when this class was loaded
	}
}
