/*
 * Lets the user pick the project for a tracker query from a tree with one all-projects root node
 * and the wizard's project list beneath it. While the control is built, a progress-service job
 * asks the wizard to reload projects and each lookup list. Only after that job returns does the
 * tree get its input, expand, and preselect the project matching the wizard's stored id. Picking a
 * node then writes the project id, text and site into the wizard, or clears them for the root, and
 * re-runs the wizard's list updates.
 */
package com.galroto.ee.wizard;

import com.galroto.desktop.GalroToSite;
import com.galroto.ee.Messages;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.ProjectsSite;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

public class TrackerQueryProjectPage extends WizardPage {
	private TreeViewer projectViewer;
	private TrackerQueryWizard wizard;
	/**
	 * Single root node; selecting it clears the wizard's project fields instead of setting them.
	 */
	private ProjectsSite allProjectsSite = new ProjectsSite(false);

	public TrackerQueryProjectPage(String pageName, String title, ImageDescriptor titleImage) {
		super(pageName, title, titleImage);
		setDescription(Messages.TrackerQueryProjectPage_selectProject);
	}

	public void createControl(Composite parent) {
		// The content provider and listeners below read this field, so it must be set before they
		// run; a wizard of any other type fails here with a ClassCastException.
		wizard = (TrackerQueryWizard)getWizard();
			Composite composite = new Composite(parent, SWT.NONE);
			GridLayout layout = new GridLayout();
			layout.numColumns = 1;
			composite.setLayout(layout);
			composite.setLayoutData(new GridData(GridData.FILL_BOTH));

			Group projectGroup = new Group(composite, SWT.NONE);
			projectGroup.setText(Messages.NewTrackerQueryDialog_project);
			GridLayout projectLayout = new GridLayout();
			projectLayout.numColumns = 1;
			projectGroup.setLayout(projectLayout);
			GridData data = new GridData(GridData.FILL_BOTH);
			projectGroup.setLayoutData(data);

			projectViewer = new TreeViewer(projectGroup, SWT.SINGLE | SWT.BORDER);
			data = new GridData (GridData.FILL_BOTH);
			data.heightHint = 150;
			projectViewer.getTree ().setLayoutData (data);
			projectViewer.setContentProvider(new ITreeContentProvider() {
				public Object[] getChildren(Object parentElement) {
					// The viewer input is the page itself, so getElements(page) yields just the
					// root node. The root's children are copied from the wizard's current list on
					// each call, so a refresh shows later list changes; any other element gets
					// null.
					if (parentElement instanceof TrackerQueryProjectPage) {
						Object[] children = {allProjectsSite};
						return children;
					} else if (parentElement instanceof ProjectsSite) {
						ProjectSite[] projectArray = new ProjectSite[wizard.getProjectList().size()];
						wizard.getProjectList().toArray(projectArray);
						return projectArray;
					}
					return null;
				}
				public Object getParent(Object element) {
					return null;
				}
				// Everything except a project, including the root, is reported as expandable, even
				// when the project list is empty.
				public boolean hasChildren(Object element) {
					if (element instanceof ProjectSite) {
						return false;
					} else {
						return true;
					}
				}
				public Object[] getElements(Object element) {
					return getChildren(element);
				}
				public void dispose() {
				}
				public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				}
			});
			projectViewer.setLabelProvider(new LabelProvider() {
				public Image getImage(Object element) {
					if (element instanceof GalroToSite) {
						return ((GalroToSite)element).getImage();
					} else {
						return super.getImage(element);
					}
				}
				public String getText(Object element) {
					if (element instanceof GalroToSite) {
						return ((GalroToSite)element).getText();
					} else {
						return super.getText(element);
					}
				}
			});

			// Nine units of work are reported, one after each update step; refreshProjects and
			// updateProjectList share the first unit, so after updateTrackerList the monitor
			// stands at 2 of 9.
			IRunnableWithProgress job = new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					if (monitor == null) {
						monitor = new NullProgressMonitor();
					}
					monitor.beginTask(Messages.NewTrackerQueryDialog_downloadingTrackerData, 9);
					wizard.refreshProjects();
					wizard.updateProjectList();
					monitor.worked(1);
					wizard.updateTrackerList();
					monitor.worked(1);
					wizard.updateAssignedToList();
					monitor.worked(1);
					wizard.updateSubmittedByList();
					monitor.worked(1);
					wizard.updateStatusList();
					monitor.worked(1);
					wizard.updateCategoryList();
					monitor.worked(1);
					wizard.updateReleaseList();
					monitor.worked(1);
					wizard.updateCustomerList();
					monitor.worked(1);
					wizard.updateGroupList();
					monitor.worked(1);
					monitor.done();
				}
			};

			try {
				IProgressService service = PlatformUI.getWorkbench().getProgressService();
				// The job runs in a forked thread and cannot be cancelled; the call returns once
				// it has finished, and any exception it throws is dropped, so the page is built
				// from whatever list the wizard then holds.
				service.run(true, false, job);
			} catch (Exception e) {
			}

			// Input is set only after the job so the children come from the freshly loaded list,
			// and expandAll creates the project items before updateProjectViewer selects one.
			projectViewer.setInput(this);
			projectViewer.expandAll();
			updateProjectViewer();
			// Registered after the initial selection, so that preselection does not run this
			// listener; updateProjectViewer stores the matched site in the wizard itself for that
			// reason.
			projectViewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
				public void selectionChanged(SelectionChangedEvent event) {
					setPageComplete(canFinish());
					IStructuredSelection selection = (IStructuredSelection)event.getSelection();
					Object selectedProject = selection.getFirstElement();
					// The content provider yields only the root and ProjectSite items, so any
					// non-null element that is not the root can be cast to ProjectSite.
					if (selectedProject != null && ! (selectedProject instanceof ProjectsSite)) {
						wizard.setProjectId(((ProjectSite)selectedProject).getProjectId());
						wizard.setProject(((ProjectSite)selectedProject).getProjectText());
						wizard.setProjectSite((ProjectSite)selectedProject);
					} else {
						wizard.setProjectId(null);
						wizard.setProject(null);
						wizard.setProjectSite(null);
						
					}
					// Enablement is recomputed only after the project fields are set, then the
					// lists are rebuilt synchronously under a busy cursor before trackers are
					// refreshed.
					wizard.setProjectSpecificFieldEnablement();
					BusyIndicator.showWhile(Display.getDefault(),
						new Runnable() {
							public void run() {
								wizard.updateTrackerList();
								wizard.updateCategoryList();
								wizard.updateCustomerList();
								wizard.updateGroupList();
								wizard.updateStatusList();
								wizard.updateReleaseList();
								wizard.updateAssignedToList();
								wizard.updateSubmittedByList();
								wizard.updateFlexList();
							}
						});
					wizard.refreshTrackers();
				}
			});
			setControl(composite);
	}
	
	/**
	 * Any selection counts, including the all-projects root; only an empty selection keeps the
	 * page incomplete.
	 */
	private boolean canFinish() {
		if (projectViewer.getSelection().isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * With a stored id, the first project whose id equals it is selected and stored as the
	 * wizard's site; if none matches, nothing is selected. Without an id the root is selected.
	 */
	private void updateProjectViewer() {
		if (wizard.getProjectId() != null) {
			Iterator iterator = wizard.getProjectList().iterator();
			while (iterator.hasNext()) {
				Object projectSite = iterator.next();
				if (((ProjectSite)projectSite).getProjectId().equals(wizard.getProjectId())) {
					projectViewer.setSelection(new StructuredSelection(projectSite));
					wizard.setProjectSite((ProjectSite)projectSite);
					return;
				}
			}
		} else {
			projectViewer.setSelection(new StructuredSelection(allProjectsSite));
		}
	}
}
