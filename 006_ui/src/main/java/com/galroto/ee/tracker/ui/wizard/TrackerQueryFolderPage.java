/*
 * Shows the selected project's trackers, application folders, task groups and planning folders in
 * a tree and lets the user pick one as the scope of a repository query. createControl builds the
 * widgets. updateFolderTree, which setVisible calls the first time the page is shown, sets the
 * tree's input from the project page's selected project. selectApplicationFolder then restores the
 * selection from the original query, loading project data through the repository client when it is
 * not cached. Each selection change goes through a post-selection listener. The listener updates
 * page completeness, loads the folder's field data through a progress runnable, and pushes flags
 * and list refreshes to the criteria and tracker-specific pages reached through projectPage.
 * folderTree, contentProvider and selectedFolder are shared between these paths, and createControl
 * must run before any of them.
 */
package com.galroto.ee.tracker.ui.wizard;

import com.galroto.ee.core.common.model.IApplicationFolder;
import com.galroto.ee.core.common.model.TaskGroup;
import com.galroto.ee.tracker.core.Keystore;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.TrackerSoapClient;
import com.galroto.ee.tracker.core.common.model.PlanningFolder;
import com.galroto.ee.tracker.core.common.model.Project;
import com.galroto.ee.tracker.core.common.model.Tracker;
import com.galroto.ee.tracker.core.model.TrackerReportElement;
import com.galroto.ee.tracker.ui.Messages;
import com.galroto.ee.tracker.ui.TrackerUIPlugin;
import com.galroto.ee.ui.provider.ApplicationFolderContentProvider;
import com.galroto.ee.ui.provider.PlanningFolderProvider;
import com.galroto.ee.ui.provider.ProjectApplicationFolderProvider;
import com.galroto.ee.ui.provider.ProjectPlanningFolderProvider;
import com.galroto.ee.ui.provider.ProjectTaskGroupProvider;
import com.galroto.ee.ui.provider.ProjectTrackerProvider;
import com.galroto.ee.ui.provider.TaskGroupProvider;

import java.net.MalformedURLException;
import java.rmi.RemoteException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePathViewerSorter;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.mylyn.commons.core.StatusHandler;
import org.eclipse.mylyn.tasks.core.IRepositoryQuery;
import org.eclipse.mylyn.tasks.ui.wizards.AbstractRepositoryQueryPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * Application folder selection Tracker Query Wizard.
 * 
 * @see AbstractRepositoryQueryPage
 */
public class TrackerQueryFolderPage extends AbstractRepositoryQueryPage {

	/**
	 * The owning page: the source of the repository, the query, the original query, the selected
	 * project and the criteria and tracker-specific pages this page updates.
	 */
	private TrackerQueryProjectPage projectPage;

	/**
	 * Set once while the tree box is built, from the repository client's supports54(). It stays
	 * false if the client lookup throws, and it gates the show-inactive checkbox.
	 */
	private boolean supports54;

	/**
	 * Shared between the tree and the checkbox listener, which switches whether inactive items are
	 * returned as children.
	 */
	private ApplicationFolderContentProvider contentProvider;

	/**
	 * Created only when supports54 is true, so it is null on other servers and must not be touched
	 * then.
	 */
	private Button inactiveButton;

	private TreeViewer folderTree;

	/**
	 * Set by updateFolderTree so that setVisible builds the tree input only on the first show that
	 * finds it unset.
	 */
	private boolean folderTreeUpdated;

	/**
	 * The tracker or folder resolved from the original query's id. getSelectedApplicationFolder
	 * falls back to it when the tree has no selection. updateApplicationFolderFieldData compares
	 * it by identity to skip reloading tracker data for this same object.
	 */
	private IApplicationFolder selectedFolder;

	private static final String DESCRIPTION = Messages.TrackerQueryFolderPage_Description;

	/**
	 * Constructor.
	 * 
	 * @param projectPage
	 *            the project selection page this page belongs to
	 */
	public TrackerQueryFolderPage(TrackerQueryProjectPage projectPage) {
		// Repository and query come from the project page, so projectPage must be non-null before
		// the field is even assigned.
		super(Messages.TrackerQueryPage_Title, projectPage.getTaskRepository(), projectPage.getQuery());
		setDescription(DESCRIPTION);
		// The page starts incomplete; only the selection listener, through canFinish, can mark it
		// complete.
		setPageComplete(false);
		setTitle(Messages.TrackerQueryFolderPage_Title);
		this.projectPage = projectPage;
	}

	/**
	 * Create the widgets and initializes the selection dialog.
	 * 
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData());
		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		gl.makeColumnsEqualWidth = true;
		composite.setLayout(gl);

		initializeDialogUnits(composite);

		addQueryBuilderArea(composite);

		setControl(composite);

		// At this point the tree has no input, so the item loops find no items and the expansion
		// branch is skipped. The call mainly resolves selectedFolder from the original query,
		// which may contact the repository.
		selectApplicationFolder();

	}

	/**
	 * This method adds the selection panel.
	 * 
	 * @param parent
	 *            The parent composite
	 */
	private void addQueryBuilderArea(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		gl.makeColumnsEqualWidth = true;
		composite.setLayout(gl);
		addApplicationFolderSelectionBox(composite);
	}

	/**
	 * This method configures and initializes TreeViewer which is intended to watch the Application Folder- and
	 * Tracker-hierarchie.
	 * 
	 * @param parent
	 *            The parent composite
	 */
	private void addApplicationFolderSelectionBox(Composite parent) {

		// A MalformedURLException from the client lookup is swallowed, leaving supports54 false so
		// the page is built without the inactive checkbox.
		try {
			supports54 = TrackerCorePlugin.getDefault().getRepositoryConnector().getClientManager().getClient(
					getTaskRepository()).supports54();
		} catch (MalformedURLException ignore) {
		}

		Group composite = new Group(parent, SWT.SHADOW_ETCHED_IN);
		composite.setText(Messages.TrackerQueryPage_TrackerList_Label);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan = 1;
		gd.widthHint = 135;
		composite.setLayoutData(gd);
		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		gl.makeColumnsEqualWidth = false;
		composite.setLayout(gl);

		// Toggling the checkbox changes the provider's filter and then refreshes, so the tree
		// re-asks the provider for children with the new setting.
		if (supports54) {
			inactiveButton = new Button(composite, SWT.CHECK);
			inactiveButton.setText(Messages.PlanningFolderSelectionDialog_0);
			inactiveButton.addSelectionListener(new SelectionAdapter() {

				public void widgetSelected(SelectionEvent e) {
					contentProvider.setShowInactive(inactiveButton.getSelection());
					folderTree.refresh();
				}

			});
		}

		folderTree = new TreeViewer(composite, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		folderTree.getControl().setLayoutData(
				GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).hint(SWT.DEFAULT, 150)
						.create());
		contentProvider = new ApplicationFolderContentProvider();

		// When an existing planning-folder query points at a hidden or frozen folder, the checkbox
		// is pre-checked and inactive items are shown, so that folder appears in the tree and can
		// be reselected. inactiveButton is non-null here because supports54 is true.
		if (supports54 && projectPage.getOriginalQuery() != null) {
			boolean planningFolderQuery = isPlanningFolderQuery(projectPage.getOriginalQuery());
			if (planningFolderQuery) {
				String planningFolderId = projectPage.getOriginalQuery().getAttribute(
						TrackerReportElement.PLANNINGFOLDER.getKeyString());
				PlanningFolder planningFolder = getPlanningFolder(projectPage.getSelectedProject(), planningFolderId);
				if (planningFolder != null && planningFolder.isHiddenOrFrozen()) {
					inactiveButton.setSelection(true);
					contentProvider.setShowInactive(true);
				}
			}
		}

		// The provider is attached only after its show-inactive flag may have been set above, so
		// the first fetch of children already uses it.
		folderTree.setContentProvider(contentProvider);
		folderTree.setLabelProvider(new LabelProvider() {

			// Images come from the plugin registry by key. A tracker with an icon is looked up
			// through getTrackerIcon using the client's keystore, which stays null if the client
			// lookup fails. If no icon image is returned, the generic tracker image is used.
			// Planning folders use a separate image when hidden or frozen.
			public Image getImage(Object element) {
				if (element instanceof TaskGroup) {
					return TrackerUIPlugin.getDefault().getImageRegistry().get("icon-task_group");
				} else if (element instanceof Tracker) {
					Tracker tracker = (Tracker) element;
					if (tracker.getIcon() != null) {
						TrackerSoapClient connector = null;
						Keystore keystore = null;
						try {
							connector = TrackerCorePlugin.getDefault().getRepositoryConnector().getClientManager()
									.getClient(getTaskRepository());
							keystore = connector.getKeystore();
						} catch (MalformedURLException ignore) {
						}
						Image icon = TrackerUIPlugin.getDefault().getTrackerIcon(
								projectPage.getTaskRepository().getUrl(), keystore, tracker.getIcon());
						if (icon != null) {
							return icon;
						}
					}
					return TrackerUIPlugin.getDefault().getImageRegistry().get("icon-tracker");
				} else if (element instanceof PlanningFolder) {
					PlanningFolder planningFolder = (PlanningFolder) element;
					if (planningFolder.isHiddenOrFrozen()) {
						return TrackerUIPlugin.getDefault().getImageRegistry().get("icon-planning-folder-hidden");
					} else {
						return TrackerUIPlugin.getDefault().getImageRegistry().get("icon-planning-folder");
					}
				} else if (element instanceof IWorkbenchAdapter) {
					ImageDescriptor id = ((IWorkbenchAdapter) element).getImageDescriptor(element);
					return id == null ? super.getImage(element) : id.createImage();
				}
				return super.getImage(element);
			}

			// A workbench adapter's label takes precedence over an application folder's title;
			// anything else falls back to toString.
			public String getText(Object element) {
				if (element instanceof IWorkbenchAdapter) {
					return ((IWorkbenchAdapter) element).getLabel(element);
				} else if (element instanceof IApplicationFolder) {
					return ((IApplicationFolder) element).getTitle();
				}
				return element.toString();
			}

		});

		// listener for changes
		folderTree.addPostSelectionChangedListener(new ISelectionChangedListener() {

			// Runs after each settled selection change. It clears the status line, recomputes
			// completeness and enables the search action only when an application folder resolves.
			// It loads field data only for a non-empty selection, then tells the criteria page
			// whether a Tracker or a task group is selected before it recomputes its query
			// options.
			public void selectionChanged(SelectionChangedEvent event) {
				// Severity 0 is IStatus.OK and the message is empty, so applyToStatusLine clears
				// both the error and the normal message.
				IStatus status = new Status(0, "com.galroto.ee.tracker.ui", 0, "", null);
				applyToStatusLine(status);
				setPageComplete(canFinish());
				isPageComplete();
				if (inSearchContainer()) {
					getSearchContainer().setPerformActionEnabled(getSelectedApplicationFolder() != null);
				}
				ISelection sel = event.getSelection();
				if (sel != null && !sel.isEmpty() && sel instanceof StructuredSelection
						&& ((StructuredSelection) sel).getFirstElement() != null) {
					updateApplicationFolderFieldData();

				}
				projectPage.getCriteriaPage().setTrackerSelected(getSelectedApplicationFolder() instanceof Tracker);
				projectPage.getCriteriaPage().setTaskSelected(isTaskQuery());
				projectPage.getCriteriaPage().selectQueryOptions();
			}

		});

		folderTree.getControl().setFocus();

		// Elements that implement Comparable are ordered by their own compareTo. Any pair where
		// either side is not Comparable uses the default viewer comparison.
		folderTree.setSorter(new TreePathViewerSorter() {

			public int compare(Viewer viewer, Object e1, Object e2) {
				if (e1 instanceof Comparable && e2 instanceof Comparable) {
					return ((Comparable) e1).compareTo(e2);
				} else {
					return super.compare(viewer, e1, e2);
				}

			}
		});

	}

	/**
	 * This method checks if the "OK" button can be activated.
	 * 
	 * @return true, if button is enabled, false otherwise
	 */
	public boolean canFinish() {
		// Any non-empty selection can finish except one whose first element is a
		// PlanningFolderProvider node. For example, selecting the All Trackers root enables
		// finishing. The cast relies on the tree viewer returning a StructuredSelection.
		if (!folderTree.getSelection().isEmpty()
				&& !(((StructuredSelection) folderTree.getSelection()).getFirstElement() instanceof PlanningFolderProvider)) {
			return true;
		}
		return false;
	}

	/**
	 * This method expands the tree to all known trackers and application folders.
	 */
	public void selectApplicationFolder() {
		// Search is being created from empty query
		if (projectPage.getOriginalQuery() == null) {
			// For a new query, the first top-level ProjectTrackerProvider node is selected. Before
			// the tree has input there are no items, so nothing is selected.
			TreeItem[] items = folderTree.getTree().getItems();
			for (TreeItem item : items) {
				if (item.getData() instanceof ProjectTrackerProvider) {
					folderTree.setSelection(new StructuredSelection(item.getData()));
					break;
				}
			}
		} else if (projectPage.getSelectedProject() != null) {

			// The id attribute depends on the query kind: TRACKER_ID for a tracker query,
			// PLANNINGFOLDER for a planning-folder query, and FOLDERID otherwise. The first two
			// cannot both hold, since a planning-folder query requires TRACKER_ID to be absent.
			boolean planningFolderQuery = isPlanningFolderQuery(projectPage.getOriginalQuery());
			final String folderId;
			if (isTrackerQuery(projectPage.getOriginalQuery())) {
				folderId = projectPage.getOriginalQuery().getAttribute(TrackerReportElement.TRACKER_ID.getKeyString());
			} else if (planningFolderQuery) {
				folderId = projectPage.getOriginalQuery().getAttribute(
						TrackerReportElement.PLANNINGFOLDER.getKeyString());
			} else {
				folderId = projectPage.getOriginalQuery().getAttribute(TrackerReportElement.FOLDERID.getKeyString());
			}
			// Resolves the id to a tracker or an application folder. This may fetch from the
			// repository and yields null for a null or unknown id.
			selectedFolder = getTrackerOrApplicationFolder(projectPage.getSelectedProject(), folderId);
			PlanningFolder planningFolder = null;
			// open all trackers
			if (!planningFolderQuery && (folderId == null)) {
				TreeItem[] items = folderTree.getTree().getItems();
				for (TreeItem item : items) {
					if (item.getData() instanceof ProjectTrackerProvider) {
						folderTree.setSelection(new StructuredSelection(item.getData()));
						break;
					}
				}
				// open all task groups
			} else if (selectedFolder == null && !planningFolderQuery) {
				TreeItem[] items = folderTree.getTree().getItems();
				for (TreeItem item : items) {
					if (item.getData() instanceof ProjectTaskGroupProvider) {
						folderTree.setSelection(new StructuredSelection(item.getData()));
						break;
					}
				}
			} else if (selectedFolder != null || planningFolderQuery) {
				// Expansion and deferred selection happen only once updateFolderTree has set the
				// project provider as input.
				if (folderTree.getInput() instanceof ProjectApplicationFolderProvider) {
					// For a planning-folder query, the whole planning folder root is expanded
					// before the folder object is looked up for selection.
					if (!isTrackerQuery(projectPage.getOriginalQuery()) && planningFolderQuery) {
						TreeItem[] items = folderTree.getTree().getItems();
						for (TreeItem item : items) {
							if (item.getData() instanceof ProjectPlanningFolderProvider) {
								folderTree.expandToLevel(item.getData(), TreeViewer.ALL_LEVELS);
								break;
							}
						}
						planningFolder = getPlanningFolder(projectPage.getSelectedProject(), folderId);
					} else {
						// Here selectedFolder is non-null: a planning-folder query cannot also be
						// a tracker query, so this branch is reached only when planningFolderQuery
						// is false. A parent id starting with "taskgrp" means the item sits under
						// task groups, so that whole root is expanded. Otherwise the matching
						// folder provider is opened one level, or the top two tree levels if no
						// provider is found.
						if (selectedFolder.getParentFolderId().startsWith("taskgrp")) {
							TreeItem[] items = folderTree.getTree().getItems();
							for (TreeItem item : items) {
								if (item.getData() instanceof ProjectTaskGroupProvider) {
									folderTree.expandToLevel(item.getData(), TreeViewer.ALL_LEVELS);
									break;
								}
							}
						} else {
							final String folderIdentifier = selectedFolder.getFolderIdentifier();
							Object subTreeParent = ((ProjectApplicationFolderProvider) folderTree.getInput())
									.getApplicationFolderProvider(folderIdentifier);
							if (subTreeParent == null) {
								folderTree.expandToLevel(2);
							} else {
								folderTree.expandToLevel(subTreeParent, 1);
							}
						}
					}
					final PlanningFolder selectedPlanningFolder = planningFolder;
					// Selection is posted to run later on the UI thread, after the current event
					// and the expansion above. setSelection with reveal true scrolls the selected
					// item into view. Planning folders are selected through a new
					// PlanningFolderProvider wrapper with a null first argument; everything else
					// is selected through selectedFolder itself.
					PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

						public void run() {
							if (!isTrackerQuery(projectPage.getOriginalQuery()) && planningFolderQuery) {
								if (selectedPlanningFolder != null) {
									folderTree.setSelection(new StructuredSelection(new PlanningFolderProvider(null,
											selectedPlanningFolder)), true);
								}
							} else {
								if (selectedFolder != null) {
									folderTree.setSelection(new StructuredSelection(selectedFolder), true);
								}
							}
						}

					});
				}
			}
		}
	}

	/**
	 * Looks up an application folder or task group of the project, loading them from the repository if not cached.
	 * 
	 * @param selectedProject
	 * @param folderId
	 * @return the folder, or <code>null</code>
	 */
	public IApplicationFolder getApplicationFolder(Project selectedProject, String folderId) {
		// A null project or id gives null. If either application folders or task groups are not
		// cached, one updateRepositoryTaskGroupsFor call is made. Failures are only printed, and
		// the lookup then uses whatever the project holds. An id starting with "taskgrp" is looked
		// up as a task group, any other id as an application folder.
		if (selectedProject == null) {
			return null;
		}

		if (folderId == null) {
			return null;
		}

		if (!selectedProject.isApplicationFoldersCached() || !selectedProject.isTaskGroupsCached()) {
			try {
				TrackerCorePlugin.getDefault().getRepositoryConnector().getClientManager().getClient(
						getTaskRepository()).updateRepositoryTaskGroupsFor(selectedProject);
			} catch (RemoteException re) {
				re.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		if (folderId.startsWith("taskgrp")) {
			return selectedProject.getTaskGroup(folderId);
		} else {
			return selectedProject.getApplicationFolder(folderId);
		}
	}

	/**
	 * Looks up a tracker of the project, loading the trackers from the repository if not cached.
	 * 
	 * @param selectedProject
	 * @param trackerId
	 * @return the tracker, or <code>null</code>
	 */
	public IApplicationFolder getTracker(Project selectedProject, String trackerId) {
		if (selectedProject == null) {
			return null;
		}

		if (trackerId == null) {
			return null;
		}

		// Fetches trackers only when they are not cached. A failed fetch is printed and the lookup
		// still runs, possibly returning null.
		if (!selectedProject.isTrackersCached()) {
			try {
				TrackerCorePlugin.getDefault().getRepositoryConnector().getClientManager().getClient(
						getTaskRepository()).updateRepositoryTrackersFor(selectedProject);
			} catch (RemoteException re) {
				re.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return selectedProject.getTracker(trackerId);
	}

	/**
	 * Looks up a planning folder of the project, loading data from the repository if not cached.
	 * 
	 * @param selectedProject
	 * @param planningFolderId
	 * @return the planning folder, or <code>null</code>
	 */
	public PlanningFolder getPlanningFolder(Project selectedProject, String planningFolderId) {
		if (selectedProject == null) {
			return null;
		}

		if (planningFolderId == null) {
			return null;
		}

		// Fetches through updateRepositoryTrackersFor when planning folders are not cached; errors
		// are printed and the lookup proceeds.
		if (!selectedProject.isPlanningFoldersCached()) {
			try {
				TrackerCorePlugin.getDefault().getRepositoryConnector().getClientManager().getClient(
						getTaskRepository()).updateRepositoryTrackersFor(selectedProject);
			} catch (RemoteException re) {
				re.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return selectedProject.getPlanningFolder(planningFolderId);
	}

	/**
	 * Returns the tracker for tracker queries, otherwise the application folder.
	 * 
	 * @param selectedProject
	 * @param folderId
	 * @return the tracker or folder, or <code>null</code>
	 */
	private IApplicationFolder getTrackerOrApplicationFolder(Project selectedProject, String folderId) {
		// The query kind picks the lookup, and both lookups use the project page's selected
		// project.
		if (isTrackerQuery(projectPage.getOriginalQuery())) {
			return getTracker(projectPage.getSelectedProject(), folderId);
		} else {
			return getApplicationFolder(projectPage.getSelectedProject(), folderId);
		}
	}

	/**
	 * This method checks if a query is a tracker query.
	 * 
	 * @param originalQuery
	 * 
	 * @return boolean, true if a query is a tracker query, otherwise false
	 */
	public boolean isTrackerQuery(IRepositoryQuery originalQuery) {
		// True only when TRACKER_ID is present and starts with "tracker". A missing attribute
		// gives false, as does one starting with "proj", which isProjectQuery reports instead.
		if (originalQuery.getAttribute(TrackerReportElement.TRACKER_ID.getKeyString()) != null) {
			return (originalQuery.getAttribute(TrackerReportElement.TRACKER_ID.getKeyString())).startsWith("tracker");
		} else {
			return false;
		}
	}

	/**
	 * This method checks if a query is a project query.
	 * 
	 * @param originalQuery
	 * 
	 * @return boolean, true if a query is a project query, otherwise false
	 */
	public boolean isProjectQuery(IRepositoryQuery originalQuery) {
		if (originalQuery.getAttribute(TrackerReportElement.TRACKER_ID.getKeyString()) != null) {
			return (originalQuery.getAttribute(TrackerReportElement.TRACKER_ID.getKeyString())).startsWith("proj");
		} else {
			return false;
		}
	}

	/**
	 * This method checks if a query is a planning folder query.
	 * 
	 * @param originalQuery
	 * 
	 * @return boolean, true if a query is a planning folder query, otherwise false
	 */
	public boolean isPlanningFolderQuery(IRepositoryQuery originalQuery) {
		// Requires PLANNINGFOLDER to start with "plan" and TRACKER_ID to be absent. A query
		// carrying both attributes is therefore handled through its tracker id instead.
		if (originalQuery.getAttribute(TrackerReportElement.PLANNINGFOLDER.getKeyString()) != null
				&& originalQuery.getAttribute(TrackerReportElement.PLANNINGFOLDER.getKeyString()).startsWith("plan")) {
			if (originalQuery.getAttribute(TrackerReportElement.TRACKER_ID.getKeyString()) == null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * This method is responsible for syncing the Tracker- and Application Folder-Treeviewer.
	 */
	protected void updateApplicationFolderFieldData() {
		// Without a resolvable folder, and with neither the All Trackers root nor a task group
		// selected, the page shows its description as a warning and stops. This guard also ensures
		// folder is non-null when the runnable is built below.
		IApplicationFolder folder = getSelectedApplicationFolder();

		if (folder == null && !allTrackersSelected() && !isTaskQuery()) {
			setMessage(DESCRIPTION, WARNING);
			return;
		}
		if (!allTrackersSelected() && !isTaskQuery()) {
			UpdateApplicationFolderFieldData job = new UpdateApplicationFolderFieldData(
					TrackerQueryProjectPage.JOB_LABEL, folder.getId());

			// In a search container the runnable is forked to a background thread; inside the
			// wizard it runs on the UI thread. Neither run can be cancelled, and failures are
			// logged rather than shown.
			if (inSearchContainer()) {
				try {
					getSearchContainer().getRunnableContext().run(true, false, job);
				} catch (Exception e) {
					StatusHandler.log(new Status(IStatus.ERROR, "com.galroto.ee.tracker.ui", e.getMessage(), e));
				}
			} else {
				try {
					getWizard().getContainer().run(false, false, job);
				} catch (Exception e) {
					StatusHandler.log(new Status(IStatus.ERROR, "com.galroto.ee.tracker.ui", e.getMessage(), e));
				}
			}
		}

		// The criteria page's lists are refreshed for every selection that passes the first guard,
		// including the All Trackers root and task groups.
		projectPage.getCriteriaPage().updateAssignedToList();
		projectPage.getCriteriaPage().updateSubmittedByList();
		projectPage.getCriteriaPage().updatePriorityList();
		projectPage.getCriteriaPage().updateStatusList();
		projectPage.getCriteriaPage().updateCategoryList();
		projectPage.getCriteriaPage().setTaskSelected(isTaskQuery());
		projectPage.getCriteriaPage().setValuesUpdated(true);

		// The tracker-specific page may be absent. Flex fields, customers and groups are reloaded
		// only for a Tracker that is not the same object as selectedFolder, so reselecting the
		// original query's own tracker skips those reloads.
		if (projectPage.getTrackerSpecificPage() != null) {
			projectPage.getTrackerSpecificPage().updateReleaseLists();
			if (folder instanceof Tracker && folder != selectedFolder) {
				projectPage.updateFlexFields();
				projectPage.updateCustomerList();
				projectPage.updateGroupList();
			}
			projectPage.getTrackerSpecificPage().setValuesUpdated(true);
		}
	}

	/**
	 * This method checks if a tasks is selected.
	 * 
	 * @return boolean, true if a task is selected, otherwise false
	 */
	public boolean isTaskQuery() {
		// Both the task group root provider and individual task group providers count as a task
		// query.
		IStructuredSelection selection = (IStructuredSelection) folderTree.getSelection();
		Object selectedItem = selection.getFirstElement();
		if (selectedItem instanceof ProjectTaskGroupProvider || selectedItem instanceof TaskGroupProvider) {
			return true;
		}
		return false;
	}

	/**
	 * This method returns the selected application folder within the selection box.
	 * 
	 * @return the selected application folder
	 */
	public IApplicationFolder getSelectedApplicationFolder() {
		// With nothing selected, the folder resolved from the original query is returned, which
		// may itself be null. A selected IApplicationFolder is returned as is, and any other
		// selected element yields null.
		Object selection = unwrapSelection(folderTree);
		if (selection == null) {
			return selectedFolder;
		} else if (selection instanceof IApplicationFolder) {
			return (IApplicationFolder) selection;
		}
		return null;
	}

	/**
	 * This method checks if the "all trackers" entry is selected within the selection box.
	 * 
	 * @return boolean, true if all trackers are selected, otherwise false
	 */
	public boolean allTrackersSelected() {
		Object selection = unwrapSelection(folderTree);
		if (selection != null && selection instanceof ProjectTrackerProvider) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the first selected element or null if no element is selected, or the selection is not a list.
	 * 
	 * @param viewer
	 *            a viewer
	 * 
	 * @return the selected element, or <code>null</code>
	 */
	private Object unwrapSelection(Viewer viewer) {
		// A null viewer, an empty selection or a selection that is not a StructuredSelection all
		// give null.
		Object result = null;
		if (viewer != null) {
			ISelection sel = viewer.getSelection();
			if (!sel.isEmpty() && sel instanceof StructuredSelection) {
				result = ((StructuredSelection) sel).getFirstElement();
			}
		}
		return result;
	}

	/**
	 * All query attributes are written by the project page.
	 */
	public void applyTo(final IRepositoryQuery query) {
		projectPage.applyTo(query);
	}

	/**
	 * True only with a project selected, the All Trackers root not selected, and a selected or
	 * fallback folder whose id starts with "tracker".
	 */
	public boolean isTracker() {
		if (projectPage.getSelectedProject() != null && !allTrackersSelected()
				&& getSelectedApplicationFolder() != null && getSelectedApplicationFolder().getId() != null
				&& getSelectedApplicationFolder().getId().startsWith("tracker")) {
			return true;
		}
		return false;
	}

	/**
	 * Same checks as isTracker, but for ids starting with "plan".
	 */
	public boolean isPlanningFolder() {
		if (projectPage.getSelectedProject() != null && !allTrackersSelected()
				&& getSelectedApplicationFolder() != null && getSelectedApplicationFolder().getId() != null
				&& getSelectedApplicationFolder().getId().startsWith("plan")) {
			return true;
		}
		return false;
	}

	/**
	 * This method returns the query-title for search queries.
	 * 
	 * @return the title of the query
	 */
	public String getQueryTitle() {
		return projectPage.getQueryTitle();
	}

	/**
	 * Progress runnable that asks the repository data for the field definitions of one folder id.
	 * The returned value is not used here.
	 */
	private final class UpdateApplicationFolderFieldData implements IRunnableWithProgress {
		private final String name;

		private final String folderId;

		private UpdateApplicationFolderFieldData(String name, String folderId) {
			this.name = name;
			this.folderId = folderId;
		}

		public void run(IProgressMonitor monitor) {
			// The total is unknown, so the three worked ticks only show activity. done is reached
			// only when no exception is thrown.
			monitor.beginTask(name, IProgressMonitor.UNKNOWN);
			monitor.worked(1);
			try {
				TrackerSoapClient connector = TrackerCorePlugin.getDefault().getRepositoryConnector()
						.getClientManager().getClient(getTaskRepository());
				monitor.worked(1);
				connector.getRepositoryData().getApplicationFolderFields(folderId);
				monitor.worked(1);
				monitor.done();
			} catch (MalformedURLException e) {
				StatusHandler.log(new Status(IStatus.ERROR, "com.galroto.ee.tracker.ui", e.getMessage(), e));
			} catch (Exception e) {
				StatusHandler.log(new Status(IStatus.ERROR, "com.galroto.ee.tracker.ui", e.getMessage(), e));
			}
		}
	}

	/**
	 * Getter for the application folder selection tree.
	 * 
	 * @return the folder selection tree viewer.
	 */
	public TreeViewer getFolderTree() {
		return folderTree;
	}

	/**
	 * The tree input is built before the page becomes visible, so the page appears already
	 * populated.
	 */
	public void setVisible(boolean visible) {
		if (visible && !folderTreeUpdated) {
			updateFolderTree();
		}
		super.setVisible(visible);
	}

	/**
	 * Update the folder selection tree if there is a change in the selected project
	 */
	public void updateFolderTree() {

		// Called before createControl, this returns without setting the flag, so a later
		// setVisible still builds the tree.
		if (folderTree == null) {
			return;
		}

		folderTreeUpdated = true;
		// The tree stays disabled, keeping any previous input, when no project is selected. It is
		// enabled only after a new project provider is set.
		folderTree.getControl().setEnabled(false);
		Project selectedProject = projectPage.getSelectedProject();
		if (selectedProject != null) {
			// The root provider is built from the repository URL, the project id, the "All
			// Trackers" root label and the project page's supports53 flag.
			folderTree.setInput(new ProjectApplicationFolderProvider(getTaskRepository().getRepositoryUrl(),
					selectedProject.getId(), "All Trackers", projectPage.supports53()));
			folderTree.getControl().setEnabled(true);
		}

		// Runs again now that the tree has input, so the expansion and deferred selection branches
		// can apply.
		selectApplicationFolder();
	}

	/**
	 * An empty message becomes null so the message area is cleared. Every branch clears the error
	 * message. WARNING and INFO map to their message types, and every other severity, including
	 * ERROR, is shown as an ERROR-type message through setMessage rather than setErrorMessage.
	 */
	protected void applyToStatusLine(IStatus status) {
		String message = status.getMessage();
		if (message.length() == 0) {
			message = null;
		}
		switch (status.getSeverity()) {
		case IStatus.OK:
			setErrorMessage(null);
			setMessage(message);
			break;
		case IStatus.WARNING:
			setErrorMessage(null);
			setMessage(message, WARNING);
			break;
		case IStatus.INFO:
			setErrorMessage(null);
			setMessage(message, INFORMATION);
			break;
		default:
			setErrorMessage(null);
			setMessage(message, ERROR);
			break;
		}
	}

}
