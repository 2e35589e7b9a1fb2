/*
 * Serves as the workbench editor input for three board views of a planning folder (planning board,
 * task board, kanban board), chosen by an int input type. The constructor picks the planning
 * folder id from plugin dialog settings and falls back to the site's own id. initialize first
 * checks the open editors on the UI thread using equals, and only builds that board's
 * initialization data when no equal input is already open. getPersistable writes the state to a
 * memento for a named element factory. A static helper fills a board context menu, finding the
 * merge action through the extension registry and caching it in a static field.
 */
package com.galroto.ee.editor;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.actions.ActionDelegateWrapper;
import com.galroto.ee.Activator;
import com.galroto.ee.ArtifactSite;
import com.galroto.ee.Messages;
import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.QuerySite;
import com.galroto.ee.actions.AssociationsAction;
import com.galroto.ee.actions.AuditHistoryAction;
import com.galroto.ee.actions.CreateAssociationAction;
import com.galroto.ee.actions.CreateDependencyAction;
import com.galroto.ee.actions.ExportTrackerQueryAction;
import com.galroto.ee.actions.ShowMonitoringUsersAction;
import com.galroto.ee.kanbanboard.KanbanBoardConfiguration;
import com.galroto.ee.kanbanboard.KanbanBoardInitializationData;
import com.galroto.ee.planningboard.PlanningBoardConfiguration;
import com.galroto.ee.planningboard.PlanningBoardInitializationData;
import com.galroto.ee.taskboard.TaskBoardConfiguration;
import com.galroto.ee.taskboard.TaskBoardInitializationData;
import com.galroto.ee.tracker.core.common.model.Project;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * Editor input whose identity, as decided by equals, is the board type, server connection,
 * project, planning folder id, any configurations set on both sides and the query site text.
 */
public class PlanningFolderEditorInput implements IEditorInput {

	private PlanningFolderSite planningFolderSite;
	private TaskBoardConfiguration taskBoardConfiguration;
	private PlanningBoardConfiguration planningBoardConfiguration;
	private KanbanBoardConfiguration kanbanBoardConfiguration;
	/**
	 * When true, getName appends the active kanban or planning board configuration id so inputs
	 * for different configurations get different titles.
	 */
	private boolean multipleConfigurations;
	/**
	 * Passed to each board's initialization data; defaults to true, meaning the planning folder
	 * itself rather than a query is shown.
	 */
	private boolean planningFolderSelected = true;
	private QuerySite querySite;
	/**
	 * Holds one of the TYPE_ constants; the constructor always overwrites this default.
	 */
	private int inputType = TYPE_PLANNINGBOARD_EDITOR;
	/**
	 * Only stored and returned here; nothing in this class sets it.
	 */
	private Exception exception;
	/**
	 * Set from dialog settings or the site, and compared in equals; getPersistable saves the
	 * site's id instead of this field.
	 */
	private String planningFolderId;
	/**
	 * Written from inside the syncExec runnable in initialize, which is why it is a field rather
	 * than a local.
	 */
	private boolean alreadyOpen;
	private PlanningBoardInitializationData planningBoardInitializationData;
	private TaskBoardInitializationData taskBoardInitializationData;
	private KanbanBoardInitializationData kanbanBoardInitializationData;
	private boolean hasAdminPermission;

	/**
	 * The site must be non-null because it is dereferenced at once. The settings key is
	 * "PlanningFolderEditor." + connection URL + "." + project id; with no stored value the site's
	 * own planning folder id is used. With no SourceForge site, no id is set and it stays null.
	 */
	public PlanningFolderEditorInput(PlanningFolderSite planningFolder,
			int inputType) {
		this.planningFolderSite = planningFolder;
		this.inputType = inputType;
		if (planningFolder.getSourceForgeSite() != null) {
			String id = Activator.getDefault().getDialogSettings().get(
					"PlanningFolderEditor." + planningFolder.getSourceForgeSite().getConnectionUrl() //$NON-NLS-1$
							+ "." + planningFolder.getProjectId()); //$NON-NLS-1$
			setPlanningFolderId(id);
			if (this.planningFolderId == null && planningFolder != null) {
				setPlanningFolderId(planningFolder.getPlanningFolderId());
			}
		}
	}

	/**
	 * Reports the input as existing only while the planning folder site is attached to a
	 * SourceForge site.
	 */
	public boolean exists() {
		if (planningFolderSite.getSourceForgeSite() != null) {
			return true;
		}
		return false;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	/**
	 * Builds the title from a message prefix and the nearest project name. For example, a kanban
	 * input with multiple configurations and configuration id "A" gets prefix + project name + "
	 * (A)". The task board never adds an id, and the default branch covers the planning board and
	 * any unknown type.
	 */
	public String getName() {
		switch (inputType) {
		case TYPE_TASKBOARD_EDITOR:
			return Messages.PlanningFolderEditorInput_1 + getProjectName();
		case TYPE_KANBANBOARD_EDITOR:
			if (multipleConfigurations) {
				return Messages.PlanningFolderEditorInput_3
						+ getProjectName() + " (" + kanbanBoardConfiguration.getId() + ")"; //$NON-NLS-1$ //$NON-NLS-2$ 
			} else {
				return Messages.PlanningFolderEditorInput_3
						+ getProjectName();
			}
		default:
			if (multipleConfigurations) {
				return Messages.PlanningFolderEditorInput_2
						+ getProjectName() + " (" + planningBoardConfiguration.getId() + ")"; //$NON-NLS-1$ //$NON-NLS-2$ 
			} else {
				return Messages.PlanningFolderEditorInput_2
						+ getProjectName();
			}
		}
	}

	public PlanningBoardInitializationData getPlanningBoardInitializationData() {
		return planningBoardInitializationData;
	}

	public void setPlanningBoardInitializationData(
			PlanningBoardInitializationData planningBoardInitializationData) {
		this.planningBoardInitializationData = planningBoardInitializationData;
	}

	public TaskBoardInitializationData getTaskBoardInitializationData() {
		return taskBoardInitializationData;
	}

	public void setTaskBoardInitializationData(
			TaskBoardInitializationData taskBoardInitializationData) {
		this.taskBoardInitializationData = taskBoardInitializationData;
	}	
	
	public KanbanBoardInitializationData getKanbanBoardInitializationData() {
		return kanbanBoardInitializationData;
	}

	public void setKanbanBoardInitializationData(
			KanbanBoardInitializationData kanbanBoardInitializationData) {
		this.kanbanBoardInitializationData = kanbanBoardInitializationData;
	}

	/**
	 * Walks up the parent chain to the first ProjectSite ancestor; returns null when there is
	 * none.
	 */
	public Project getProject() {
		IGalroToSite parent = planningFolderSite.getParent();
		while (parent != null) {
			if (parent instanceof ProjectSite) {
				return ((ProjectSite) parent).getProject();
			}
			parent = parent.getParent();
		}
		return null;
	}

	public ProjectSite getProjectSite() {
		IGalroToSite parent = planningFolderSite.getParent();
		while (parent != null) {
			if (parent instanceof ProjectSite) {
				return (ProjectSite) parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	/**
	 * Same parent walk as getProject but returns the site's display text. A null result is
	 * concatenated by getName as the text "null".
	 */
	private String getProjectName() {
		IGalroToSite parent = planningFolderSite.getParent();
		while (parent != null) {
			if (parent instanceof ProjectSite) {
				return parent.getText();
			}
			parent = parent.getParent();
		}
		return null;
	}

	public int getInputType() {
		return this.inputType;
	}
	
	public void setInputType(int inputType) {
		this.inputType = inputType;
	}

	public boolean hasAdminPermission() {
		return hasAdminPermission;
	}

	public void setHasAdminPermission(boolean hasAdminPermission) {
		this.hasAdminPermission = hasAdminPermission;
	}

	/**
	 * Returns a new persistable element on each call. The workbench hands the memento to the
	 * factory named by getFactoryId to rebuild the input, so these keys are what the restore side
	 * can read.
	 */
	public IPersistableElement getPersistable() {
		return new IPersistableElement() {

			public void saveState(IMemento memento) {
				memento.putInteger("inputType", inputType);
				memento.putString("planningFolderId", planningFolderSite.getId());
				memento.putString("planningFolderTitle", planningFolderSite.getText());
				memento.putString("planningFolderPath", planningFolderSite.getSiteUrl());
				// Dereferences the SourceForge site, so saving requires the site to be attached.
				memento.putString("serverUrl", planningFolderSite.getSourceForgeSite().getSiteUrl());
				memento.putString("serverUser", planningFolderSite.getSourceForgeSite().getUser());
				memento.putString("projectId", planningFolderSite.getProjectId());
				// projectTitle is written only when a ProjectSite ancestor exists; the loop stops
				// at the nearest one.
				IGalroToSite parent = planningFolderSite.getParent();
				while (parent != null) {
					if (parent instanceof ProjectSite) {
						memento.putString("projectTitle", parent.getText());
						break;
					}
					parent = parent.getParent();
				}
				// Each configuration id is written only when that configuration is set, so a
				// restore can find any of these keys missing.
				if (planningBoardConfiguration != null)
					memento.putString("planningBoardConfiguration", planningBoardConfiguration.getId());
				if (kanbanBoardConfiguration != null)
					memento.putString("kanbanBoardConfiguration", kanbanBoardConfiguration.getId());
				if (taskBoardConfiguration != null)
					memento.putString("taskBoardConfiguration", taskBoardConfiguration.getId());				
			}

			public String getFactoryId() {
				return "com.galroto.ee.editor.PlanningFolderEditorInputElementFactory";
			}
		};
	}

	public String getToolTipText() {
		return ""; //$NON-NLS-1$
	}

	public Object getAdapter(Class adapter) {
		return null;
	}

	public PlanningFolderSite getPlanningFolderSite() {
		return planningFolderSite;
	}
	
	public void setPlanningFolderSite(PlanningFolderSite planningFolderSite) {
		this.planningFolderSite = planningFolderSite;
	}

	public boolean isPlanningFolderSelected() {
		return planningFolderSelected;
	}

	/**
	 * Selecting the folder resets the id to the site's own id, which discards a value loaded from
	 * dialog settings. Deselecting leaves the id unchanged.
	 */
	public void setPlanningFolderSelected(boolean planningFolderSelected) {
		this.planningFolderSelected = planningFolderSelected;
		if (planningFolderSelected) {
			setPlanningFolderId(planningFolderSite.getPlanningFolderId());
		}
	}

	public QuerySite getQuerySite() {
		return this.querySite;
	}

	public void setQuerySite(QuerySite querySite) {
		this.querySite = querySite;
	}

	public TaskBoardConfiguration getTaskBoardConfiguration() {
		return taskBoardConfiguration;
	}

	public void setTaskBoardConfiguration(
			TaskBoardConfiguration taskBoardConfiguration) {
		this.taskBoardConfiguration = taskBoardConfiguration;
	}

	public PlanningBoardConfiguration getPlanningBoardConfiguration() {
		return planningBoardConfiguration;
	}

	public void setPlanningBoardConfiguration(
			PlanningBoardConfiguration planningBoardConfiguration) {
		this.planningBoardConfiguration = planningBoardConfiguration;
	}

	public KanbanBoardConfiguration getKanbanBoardConfiguration() {
		return kanbanBoardConfiguration;
	}

	public void setKanbanBoardConfiguration(
			KanbanBoardConfiguration kanbanBoardConfiguration) {
		this.kanbanBoardConfiguration = kanbanBoardConfiguration;
	}

	public void setMultipleConfigurations(boolean multipleConfigurations) {
		this.multipleConfigurations = multipleConfigurations;
	}

	public Exception getException() {
		return this.exception;
	}

	public void setException(Exception e) {
		this.exception = e;
	}

	/**
	 * Returns true without building anything when an equal input is already open, so a caller
	 * cannot tell that case apart from a successful build. The flag is reset first so a previous
	 * run's result cannot leak into this call.
	 */
	public boolean initialize(IProgressMonitor progressMonitor, boolean checkOpenEditors) {
		alreadyOpen = false;
		if (checkOpenEditors) {
			// syncExec runs the scan on the display thread and blocks until it finishes, so
			// alreadyOpen is final before it is read below.
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					for (IEditorReference editorReference : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences()) {
						// getEditor(false) does not restore editors that have not been created
						// yet; those return null and are skipped, so they never count as already
						// open.
						IEditorPart part = editorReference.getEditor(false);
						if (part != null) {
							IEditorInput editorInput = part.getEditorInput();
							if (editorInput != null && editorInput.equals(PlanningFolderEditorInput.this))
								alreadyOpen = true;
						}
					}								
				}
			});
		}
		if (alreadyOpen)
			return true;
		// Dispatches on the input type; an unknown value returns false with no initialization data
		// built.
		if (inputType == TYPE_PLANNINGBOARD_EDITOR)
			return initializePlanningBoard(progressMonitor);
		else if (inputType == TYPE_TASKBOARD_EDITOR)
			return initializeTaskBoard(progressMonitor);
		else if (inputType == TYPE_KANBANBOARD_EDITOR)
			return initializeKanbanBoard(progressMonitor);
		else
			return false;
	}
	
	/**
	 * Each call replaces any earlier planning board data with a fresh instance and returns that
	 * instance's initialize result. The two methods below follow the same pattern for their
	 * boards.
	 */
	public boolean initializePlanningBoard(IProgressMonitor progressMonitor) {
		planningBoardInitializationData = new PlanningBoardInitializationData();
		return planningBoardInitializationData.initialize(isPlanningFolderSelected(), getPlanningFolderSite(), 
				planningBoardConfiguration, progressMonitor);
	}
	
	public boolean initializeTaskBoard(IProgressMonitor progressMonitor) {
		taskBoardInitializationData = new TaskBoardInitializationData();
		return taskBoardInitializationData.initialize(isPlanningFolderSelected(), getPlanningFolderSite(), 
				taskBoardConfiguration, progressMonitor);
	}

	public boolean initializeKanbanBoard(IProgressMonitor progressMonitor) {
		kanbanBoardInitializationData = new KanbanBoardInitializationData();
		return kanbanBoardInitializationData.initialize(isPlanningFolderSelected(), getPlanningFolderSite(), 
				kanbanBoardConfiguration, progressMonitor);
	}
	
	public String getPlanningFolderId() {
		return planningFolderId;
	}

	public void setPlanningFolderId(String planningFolderId) {
		this.planningFolderId = planningFolderId;
	}

	/**
	 * Checks run in a fixed order and the first mismatch returns false. For example, two kanban
	 * inputs on the same server, project and folder are equal when one has configuration "A" and
	 * the other has none, because configurations are compared only when both are set.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PlanningFolderEditorInput) {
			PlanningFolderEditorInput compareInput = (PlanningFolderEditorInput)obj;
			if (compareInput.getInputType() != inputType)
				return false;
			// When the other input has no SourceForge site, the two are equal exactly when this
			// one also has none; no further fields are compared.
			if (compareInput.getPlanningFolderSite().getSourceForgeSite() == null) {
				if (getPlanningFolderSite().getSourceForgeSite() == null)
					return true;
				else
					return false;
			}
			// Past the previous check the other input has a site, so an input without its own site
			// is unequal here.
			if (getPlanningFolderSite().getSourceForgeSite() == null) {
				if (compareInput.getPlanningFolderSite().getSourceForgeSite() == null)
					return true;
				else
					return false;
			}
			if (!compareInput.getPlanningFolderSite().getSourceForgeSite().getConnectionUrl().equals(
					planningFolderSite.getSourceForgeSite().getConnectionUrl()))
				return false;
			if (!compareInput.getPlanningFolderSite().getProjectId().equals(
					planningFolderSite.getProjectId()))
				return false;
			// Folder ids match when both are null or both are equal. Other null against this
			// non-null is caught here, and other non-null against this null fails the equals call
			// below.
			if (compareInput.getPlanningFolderId() == null && planningFolderId != null)
				return false;
			if (compareInput.getPlanningFolderId() != null 
					&& !compareInput.getPlanningFolderId().equals(planningFolderId))
				return false;
			if (compareInput.getTaskBoardConfiguration() != null && taskBoardConfiguration != null
					&& !compareInput.getTaskBoardConfiguration().getId().equals(taskBoardConfiguration.getId()))
				return false;
			if (compareInput.getPlanningBoardConfiguration() != null && planningBoardConfiguration != null
					&& !compareInput.getPlanningBoardConfiguration().getId().equals(planningBoardConfiguration.getId()))
				return false;
			if (compareInput.getKanbanBoardConfiguration() != null && kanbanBoardConfiguration != null
					&& !compareInput.getKanbanBoardConfiguration().getId().equals(kanbanBoardConfiguration.getId()))
				return false;
			// Query sites must both be absent, or both present with the same display text.
			if (compareInput.getQuerySite() == null && querySite != null)
				return false;
			if (querySite == null && compareInput.getQuerySite() != null)
				return false;
			if (querySite != null && compareInput.getQuerySite() != null 
					&& (!querySite.getText().equals(compareInput.getQuerySite().getText())))
				return false;
			return true;
		} else {
			// Inputs of any other type fall back to Object identity.
			return super.equals(obj);
		}
	}

	/**
	 * Static method to add menu entries to the context menu.
	 */
	public static void addOptionsToBoardMenu(List<ArtifactSite> artifactSites, IMenuManager menu) {
		// All actions receive the same selection over the whole list, and each is given it through
		// selectionChanged with no action proxy before being wrapped.
		ISelection selection = new StructuredSelection(artifactSites);

		// add change set merge action if the desktop plugin is present
		menu.add(new Separator());
		// The merge entry appears only when some contributed popup action for change set merge
		// input could be created.
		ActionDelegate mergeAction = getMergeAction();
		if (mergeAction != null) {
			mergeAction.selectionChanged(null, selection);
			menu.add(new ActionDelegateWrapper(Messages.PlanningFolderEditorInput_9,
					Activator.getDefault().getImageDescriptor("merge.gif"), mergeAction)); //$NON-NLS-1$					
		}		
		
		// add standard tracker actions
		menu.add(new Separator());
		// Audit history, like the relationship tree below, is offered only for exactly one
		// artifact. An empty list still gets the export, dependency, monitoring and
		// create-association entries.
		if (artifactSites.size() == 1) {
			AuditHistoryAction changeLogAction = new AuditHistoryAction();
			changeLogAction.selectionChanged(null, selection);
			menu.add(new ActionDelegateWrapper(Messages.TaskBoardMenuProvider_10,
					Activator.getDefault().getImageDescriptor("audit_history.gif"), changeLogAction));
		}
		ExportTrackerQueryAction reportingAction = new ExportTrackerQueryAction();
		reportingAction.selectionChanged(null, selection);
		menu.add(new ActionDelegateWrapper(Messages.TaskBoardMenuProvider_15,
				Activator.getDefault().getImageDescriptor("export.gif"), reportingAction));
		menu.add(new Separator());

		CreateDependencyAction createDependencyAction = new CreateDependencyAction();
		createDependencyAction.selectionChanged(null, selection);
		menu.add(new ActionDelegateWrapper(Messages.TaskBoardMenuProvider_16,
				null, createDependencyAction));
		menu.add(new Separator());

		ShowMonitoringUsersAction showMonitoringAction = new ShowMonitoringUsersAction();
		showMonitoringAction.selectionChanged(null, selection);
		menu.add(new ActionDelegateWrapper(Messages.TaskBoardMenuProvider_17,
				Activator.getDefault().getImageDescriptor("monitor.gif"), showMonitoringAction));
		menu.add(new Separator());
		if (artifactSites.size() == 1) {			
			// only display the relationship tree for a single artifact
			AssociationsAction associationsAction = new AssociationsAction();
			associationsAction.selectionChanged(null, selection);
			menu.add(new ActionDelegateWrapper(Messages.TaskBoardMenuProvider_relationshipTree,
					Activator.getDefault().getImageDescriptor("associations.gif"), associationsAction));
		}
		CreateAssociationAction createAssociationAction = new CreateAssociationAction();
		createAssociationAction.selectionChanged(null, selection);
		menu.add(new ActionDelegateWrapper(Messages.TaskBoardMenuProvider_19,
				null, createAssociationAction));
		menu.add(new Separator());
	}

	/**
	 * Cache for the merge action. It stays null when no contribution is found, so the registry is
	 * searched again on each call until one succeeds.
	 */
	private static ActionDelegate mergeAction;
	
	/**
	 * Scans org.eclipse.ui.popupMenus contributions for the one whose objectClass is the desktop
	 * change set merge input. The first action child with a class attribute is instantiated; a
	 * CoreException leaves the cache null.
	 */
	private static ActionDelegate getMergeAction() {
		// get a change set merger for the selected change sets
		if (mergeAction == null) {
			IExtensionRegistry reg = Platform.getExtensionRegistry();
			IConfigurationElement[] ce = reg
					.getConfigurationElementsFor("org.eclipse.ui.popupMenus"); //$NON-NLS-1$
			for (IConfigurationElement extension : ce) {
		        if ("com.galroto.desktop.IDesktopChangeSetMergeInput".equals(extension.getAttribute("objectClass"))) { //$NON-NLS-1$ //$NON-NLS-2$
		        	for (IConfigurationElement e1 : extension.getChildren("action")) { //$NON-NLS-1$
		        		String strClass = e1.getAttribute("class"); //$NON-NLS-1$
		        		if (strClass != null) {
		        			try {
		        				mergeAction = (ActionDelegate)e1.createExecutableExtension("class");		        				 //$NON-NLS-1$
		        				break;
		        			} catch (CoreException e) {
		        				break;
		        			}
		        		}
		        	}		        	
		        	// Stops after the first matching contribution whether or not an action was
		        	// created, so later matching contributions are never tried.
		        	break;
		        }
			}	            
		}		
		return mergeAction;	
	}

	/**
	 * Values stored in inputType; they drive getName's switch, initialize's dispatch, equals and
	 * the saved "inputType" memento entry.
	 */
	public static final int TYPE_PLANNINGBOARD_EDITOR = 0;
	public static final int TYPE_TASKBOARD_EDITOR = 1;
	public static final int TYPE_KANBANBOARD_EDITOR = 2;

}
