/*
 * A wizard page where the user picks a project in a combo, then a tracker or task group in the
 * tree of that project's application folders. createControl builds both viewers and then runs
 * RetrieveProjectsJob, which reports back through projectsReturned. That method fills the combo
 * and preselects a project, and the combo's selection listener rebuilds the folder tree. The page
 * is complete only while the tree's first selected element is an IApplicationFolder, so choosing a
 * project alone is not enough.
 */
package com.galroto.ee.tracker.ui.wizard;

import com.galroto.ee.core.common.model.IApplicationFolder;
import com.galroto.ee.tracker.core.common.model.Project;
import com.galroto.ee.tracker.ui.ITrackerJobListener;
import com.galroto.ee.tracker.ui.Messages;
import com.galroto.ee.tracker.ui.RetrieveProjectsJob;
import com.galroto.ee.tracker.ui.TrackerUIPlugin;
import com.galroto.ee.ui.provider.ApplicationFolderContentProvider;
import com.galroto.ee.ui.provider.ProjectApplicationFolderProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * The page of the new artifact wizard that chooses where the new item goes:
 * a project, and in it a tracker (for an artifact) or a task group (for a
 * task).
 */
public class TrackerArtifactPage extends WizardPage implements ITrackerJobListener {

	private final TaskRepository repository;

	private final String projectId;

	private ComboViewer projectViewer;

	private TreeViewer folderViewer;

	/**
	 * @param projectId
	 *            the project chosen at first, or <code>null</code>
	 */
	public TrackerArtifactPage(NewTrackerTaskWizard wizard, TaskRepository repository, String projectId) {
		super("trackerArtifactPage"); //$NON-NLS-1$
		this.repository = repository;
		this.projectId = projectId;
		setTitle(Messages.TrackerArtifactPage_title);
		setDescription(Messages.TrackerArtifactPage_description);
		// Starts incomplete; only a folder selection in the tree makes it complete.
		setPageComplete(false);
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));

		new Label(composite, SWT.NONE).setText(Messages.TrackerArtifactPage_project);
		projectViewer = new ComboViewer(composite, SWT.READ_ONLY | SWT.DROP_DOWN);
		projectViewer.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		projectViewer.setContentProvider(ArrayContentProvider.getInstance());
		projectViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return ((Project) element).getTitle();
			}
		});
		// Each change of project rebuilds the tree and rechecks completeness.
		projectViewer.addSelectionChangedListener(event -> projectSelected());

		Label folderLabel = new Label(composite, SWT.NONE);
		folderLabel.setText(Messages.TrackerArtifactPage_folder);
		// The label and the tree each span both grid columns, so the tree sits below the project
		// row at full width.
		folderLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		folderViewer = new TreeViewer(composite, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData treeData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		treeData.heightHint = 200;
		folderViewer.getControl().setLayoutData(treeData);
		folderViewer.setContentProvider(new ApplicationFolderContentProvider());
		folderViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof IWorkbenchAdapter) {
					return ((IWorkbenchAdapter) element).getLabel(element);
				}
				return ((IApplicationFolder) element).getTitle();
			}
		});
		// A plain ViewerComparator sorts siblings by their label text.
		folderViewer.setComparator(new ViewerComparator());
		folderViewer.addSelectionChangedListener(event -> setPageComplete(getSelectedApplicationFolder() != null));

		setControl(composite);
		// Projects load after setControl, once the combo exists for projectsReturned to fill.
		loadProjects();
	}

	private void loadProjects() {
		try {
			// Runs the job in a separate thread without cancelling. Errors arrive wrapped in
			// InvocationTargetException, and their cause is reported.
			PlatformUI.getWorkbench().getProgressService().run(true, false,
					new RetrieveProjectsJob(Messages.TrackerArtifactPage_loadingProjects, false, repository, this));
		} catch (InvocationTargetException e) {
			TrackerUIPlugin.handleError(Messages.RetrieveProjectsJob_error, e.getCause());
		} catch (InterruptedException e) {
			// cancelled
		}
	}

	public void projectsReturned(Set<Project> projects) {
		// The job may report after the page is disposed, or before the combo exists; then nothing
		// is done.
		if (projectViewer == null || projectViewer.getControl().isDisposed()) {
			return;
		}
		List<Project> sorted = new ArrayList<Project>(projects);
		// Sorted by title ignoring case, so "alpha" comes before "Beta".
		sorted.sort(Comparator.comparing(Project::getTitle, String.CASE_INSENSITIVE_ORDER));
		projectViewer.setInput(sorted);
		for (Project project : sorted) {
			// The first project whose id equals projectId is selected, and a single project is
			// selected whatever its id. A null projectId matches none. Selecting fires
			// projectSelected, which fills the tree.
			if (project.getId().equals(projectId) || sorted.size() == 1) {
				projectViewer.setSelection(new StructuredSelection(project));
				break;
			}
		}
		if (sorted.isEmpty()) {
			// An empty result leaves the combo empty, and the page shows a warning.
			setMessage(Messages.TrackerArtifactPage_noProjects, WARNING);
		}
	}

	private void projectSelected() {
		Project project = (Project) ((IStructuredSelection) projectViewer.getSelection()).getFirstElement();
		if (project == null) {
			// With no project the tree is emptied.
			folderViewer.setInput(null);
		} else {
			ProjectApplicationFolderProvider input = new ProjectApplicationFolderProvider(
					repository.getRepositoryUrl(), project.getId(), Messages.TrackerArtifactPage_trackers, false);
			folderViewer.setInput(input);
			// Opens the trackers node one level so its trackers show at once.
			folderViewer.expandToLevel(input.getApplicationFolderProvider(IApplicationFolder.TRACKER_ID_PREFIX), 1);
		}
		// Rechecked because the new input replaces the tree the previous selection came from.
		setPageComplete(getSelectedApplicationFolder() != null);
	}

	/**
	 * @return the tracker or task group chosen, or <code>null</code>
	 */
	public IApplicationFolder getSelectedApplicationFolder() {
		// Null before createControl has built the tree.
		if (folderViewer == null) {
			return null;
		}
		Object selected = ((IStructuredSelection) folderViewer.getSelection()).getFirstElement();
		// Elements that are not application folders give null, so they do not complete the page.
		return selected instanceof IApplicationFolder ? (IApplicationFolder) selected : null;
	}

}
