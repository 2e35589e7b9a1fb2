/*
 * Builds a Mylyn new-task wizard whose page picks an application folder, then hands that choice to
 * the base wizard as the task's initialization data. The constructor takes a project id from the
 * selection's task data when its mapped project attribute is non-empty, and addPages passes that
 * id to the page as its starting value.
 */
package com.galroto.ee.tracker.ui.wizard;

import com.galroto.ee.core.common.model.IApplicationFolder;
import com.galroto.ee.core.common.model.TrackerTaskMapping;
import com.galroto.ee.core.model.ApplicationFolderReportElement;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.mylyn.tasks.core.ITaskMapping;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.ui.wizards.NewTaskWizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class NewTrackerTaskWizard extends NewTaskWizard implements INewWizard {

	private TrackerArtifactPage projectPage;
	private String projectId;

	public NewTrackerTaskWizard(TaskRepository taskRepository,
			ITaskMapping selection) {
		super(taskRepository, selection);
		setWindowTitle("New Task");

		// by default we set the project Id with the one from the selection
		if (selection != null && selection.getTaskData() != null) {
			TaskAttribute projectAttribute = selection.getTaskData().getRoot()
					.getMappedAttribute(
							ApplicationFolderReportElement.PROJECTID
									.getKeyString());
			if (projectAttribute != null) {
				String prjId = projectAttribute.getValue();
				// A null or empty value leaves projectId unset, so the page receives null.
				if ((prjId != null) && (!prjId.isEmpty())) {
					setProjectId(prjId);
				}
			}

		}
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		

	}

	@Override
	public void addPages() {
		projectPage = new TrackerArtifactPage(this, getTaskRepository(),
				projectId);
		addPage(projectPage);
	}

	@Override
	protected ITaskMapping getInitializationData() {
		// Reads projectPage, so addPages must have run before the base wizard asks for this data.
		IApplicationFolder product = projectPage.getSelectedApplicationFolder();
		return new TrackerTaskMapping(product);
	}

	@Override
	public boolean performFinish() {
		return super.performFinish();
	}
}
