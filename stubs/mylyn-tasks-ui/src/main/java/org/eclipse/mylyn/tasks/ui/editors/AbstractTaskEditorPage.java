// Stand-in for the Mylyn task UI: the page of a connector in the task editor
package org.eclipse.mylyn.tasks.ui.editors;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.mylyn.commons.core.StatusHandler;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.internal.tasks.ui.actions.SynchronizeEditorAction;
import org.eclipse.mylyn.internal.tasks.ui.editors.TaskEditorActionPart;
import org.eclipse.mylyn.internal.tasks.ui.editors.TaskEditorAttachmentPart;
import org.eclipse.mylyn.internal.tasks.ui.editors.TaskEditorAttributePart;
import org.eclipse.mylyn.internal.tasks.ui.editors.TaskEditorCommentPart;
import org.eclipse.mylyn.internal.tasks.ui.editors.TaskEditorDescriptionPart;
import org.eclipse.mylyn.internal.tasks.ui.editors.TaskEditorPlanningPart;
import org.eclipse.mylyn.internal.tasks.ui.editors.TaskEditorSummaryPart;
import org.eclipse.mylyn.internal.tasks.ui.util.TasksUiInternal;
import org.eclipse.mylyn.tasks.core.AbstractRepositoryConnector;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.RepositoryResponse;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskDataHandler;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.mylyn.tasks.core.data.TaskDataModelEvent;
import org.eclipse.mylyn.tasks.core.data.TaskDataModelListener;
import org.eclipse.mylyn.tasks.ui.TasksUiUtil;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * Shows the task data of a task and lets the user edit and submit it. When
 * the page is initialized it reads the task's data from the repository
 * through the connector ({@link AbstractRepositoryConnector#getTaskData}) and
 * edits it in a {@link TaskDataModel}; saving keeps the edits locally,
 * submitting posts them through the connector's data handler
 * ({@link AbstractTaskDataHandler#postTaskData}). The page is made of parts
 * created from {@link #createPartDescriptors()}, placed by their path.
 */
public abstract class AbstractTaskEditorPage extends FormPage {

	public static final String ID_PART_ACTIONS = "org.eclipse.mylyn.tasks.ui.editors.parts.actions"; //$NON-NLS-1$

	public static final String ID_PART_ATTACHMENTS = "org.eclipse.mylyn.tasks.ui.editors.parts.attachments"; //$NON-NLS-1$

	public static final String ID_PART_ATTRIBUTES = "org.eclipse.mylyn.tasks.ui.editors.parts.attributes"; //$NON-NLS-1$

	public static final String ID_PART_COMMENTS = "org.eclipse.mylyn.tasks.ui.editors.parts.comments"; //$NON-NLS-1$

	public static final String ID_PART_DESCRIPTION = "org.eclipse.mylyn.tasks.ui.editors.parts.description"; //$NON-NLS-1$

	public static final String ID_PART_PLANNING = "org.eclipse.mylyn.tasks.ui.editors.parts.planning"; //$NON-NLS-1$

	public static final String ID_PART_SUMMARY = "org.eclipse.mylyn.tasks.ui.editors.parts.summary"; //$NON-NLS-1$

	public static final String PATH_HEADER = "header"; //$NON-NLS-1$

	public static final String PATH_ATTRIBUTES = "attributes"; //$NON-NLS-1$

	public static final String PATH_ATTACHMENTS = "attachments"; //$NON-NLS-1$

	public static final String PATH_COMMENTS = "comments"; //$NON-NLS-1$

	public static final String PATH_PLANNING = "planning"; //$NON-NLS-1$

	public static final String PATH_ACTIONS = "actions"; //$NON-NLS-1$

	/** The order of the paths on the page; parts of other paths come last. */
	private static final List<String> PATHS = List.of(PATH_HEADER, PATH_ATTRIBUTES, PATH_ATTACHMENTS,
			PATH_COMMENTS, PATH_PLANNING, PATH_ACTIONS);

	private final String connectorKind;

	private ITask task;

	private TaskRepository taskRepository;

	private TaskDataModel model;

	private IStatus loadStatus;

	private boolean needsSubmitButton;

	private boolean toolBarFilled;

	private Composite editorComposite;

	private AttributeEditorFactory attributeEditorFactory;

	private AttributeEditorToolkit attributeEditorToolkit;

	public AbstractTaskEditorPage(TaskEditor editor, String connectorKind) {
		super(editor, connectorKind, connectorKind);
		this.connectorKind = connectorKind;
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) {
		super.init(site, input);
		TaskEditorInput taskEditorInput = (TaskEditorInput) input;
		task = taskEditorInput.getTask();
		taskRepository = taskEditorInput.getTaskRepository();
		loadModel();
	}

	@Override
	public TaskEditor getEditor() {
		return (TaskEditor) super.getEditor();
	}

	public TaskEditor getTaskEditor() {
		return getEditor();
	}

	public ITask getTask() {
		return task;
	}

	public TaskRepository getTaskRepository() {
		return taskRepository;
	}

	/**
	 * @return the model of the task data, <code>null</code> if it could not be
	 *         loaded
	 */
	public TaskDataModel getModel() {
		return model;
	}

	public void setNeedsSubmitButton(boolean needsSubmitButton) {
		this.needsSubmitButton = needsSubmitButton;
	}

	/**
	 * @return the composite holding the parts
	 */
	public Composite getEditorComposite() {
		return editorComposite;
	}

	public AttributeEditorToolkit getAttributeEditorToolkit() {
		return attributeEditorToolkit;
	}

	AttributeEditorFactory getAttributeEditorFactory() {
		return attributeEditorFactory;
	}

	protected AttributeEditorFactory createAttributeEditorFactory() {
		return new AttributeEditorFactory(getModel(), getTaskRepository(), getEditorSite());
	}

	@Override
	public boolean isDirty() {
		return (model != null && model.isDirty()) || super.isDirty();
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		super.createFormContent(managedForm);
		ScrolledForm form = managedForm.getForm();
		FormToolkit toolkit = managedForm.getToolkit();
		toolkit.decorateFormHeading(form.getForm());
		form.getBody().setLayout(new GridLayout());
		editorComposite = toolkit.createComposite(form.getBody());
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		editorComposite.setLayout(layout);
		editorComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		createContent();
		if (loadStatus != null) {
			getTaskEditor().setStatus("The task could not be read from the repository", "Open Task", loadStatus);
		}
	}

	private void createContent() {
		IManagedForm managedForm = getManagedForm();
		managedForm.getForm().setText(getEditorInput().getName());
		if (model == null) {
			managedForm.getToolkit().createLabel(editorComposite, "The task has no data to show.", SWT.WRAP);
		} else {
			if (!toolBarFilled) {
				// the page's actions need the model
				fillToolBar(managedForm.getForm().getToolBarManager());
				managedForm.getForm().getToolBarManager().update(true);
				toolBarFilled = true;
			}
			attributeEditorToolkit = new AttributeEditorToolkit();
			attributeEditorFactory = createAttributeEditorFactory();
			attributeEditorFactory.setEditorToolkit(attributeEditorToolkit);
			createParts();
		}
		managedForm.reflow(true);
	}

	/**
	 * Creates the parts of {@link #createPartDescriptors()}, ordered by their
	 * path.
	 */
	protected void createParts() {
		List<TaskEditorPartDescriptor> descriptors = new ArrayList<TaskEditorPartDescriptor>(createPartDescriptors());
		for (String path : PATHS) {
			for (TaskEditorPartDescriptor descriptor : descriptors) {
				if (path.equals(descriptor.getPath())) {
					createPart(descriptor);
				}
			}
		}
		for (TaskEditorPartDescriptor descriptor : descriptors) {
			if (!PATHS.contains(descriptor.getPath())) {
				createPart(descriptor);
			}
		}
	}

	private void createPart(final TaskEditorPartDescriptor descriptor) {
		SafeRunner.run(new ISafeRunnable() {
			public void handleException(Throwable e) {
				StatusHandler.log(new Status(IStatus.ERROR, TasksUiPlugin.ID_PLUGIN,
						"Error creating task editor part " + descriptor.getId(), e)); //$NON-NLS-1$
			}

			public void run() throws Exception {
				AbstractTaskEditorPart part = descriptor.createPart();
				part.setPartId(descriptor.getId());
				getManagedForm().addPart(part);
				part.initialize(AbstractTaskEditorPage.this);
				part.createControl(editorComposite, getManagedForm().getToolkit());
				Control control = part.getControl();
				if (control != null) {
					boolean expand = part.getExpandVertically();
					GridDataFactory.fillDefaults()
							.align(SWT.FILL, expand ? SWT.FILL : SWT.TOP)
							.grab(true, expand)
							.applyTo(control);
				}
			}
		});
	}

	/**
	 * @return the parts of the page: summary, attributes, description,
	 *         attachments, comments, planning and actions
	 */
	protected Set<TaskEditorPartDescriptor> createPartDescriptors() {
		boolean isNew = getModel().getTaskData().isNew();
		Set<TaskEditorPartDescriptor> descriptors = new LinkedHashSet<TaskEditorPartDescriptor>();
		descriptors.add(new TaskEditorPartDescriptor(ID_PART_SUMMARY) {
			@Override
			public AbstractTaskEditorPart createPart() {
				return new TaskEditorSummaryPart();
			}
		}.setPath(PATH_HEADER));
		descriptors.add(new TaskEditorPartDescriptor(ID_PART_ATTRIBUTES) {
			@Override
			public AbstractTaskEditorPart createPart() {
				return new TaskEditorAttributePart();
			}
		}.setPath(PATH_ATTRIBUTES));
		if (!isNew) {
			descriptors.add(new TaskEditorPartDescriptor(ID_PART_ATTACHMENTS) {
				@Override
				public AbstractTaskEditorPart createPart() {
					return new TaskEditorAttachmentPart();
				}
			}.setPath(PATH_ATTACHMENTS));
		}
		descriptors.add(new TaskEditorPartDescriptor(ID_PART_DESCRIPTION) {
			@Override
			public AbstractTaskEditorPart createPart() {
				return new TaskEditorDescriptionPart();
			}
		}.setPath(PATH_COMMENTS));
		if (!isNew) {
			descriptors.add(new TaskEditorPartDescriptor(ID_PART_COMMENTS) {
				@Override
				public AbstractTaskEditorPart createPart() {
					return new TaskEditorCommentPart();
				}
			}.setPath(PATH_COMMENTS));
		}
		descriptors.add(new TaskEditorPartDescriptor(ID_PART_PLANNING) {
			@Override
			public AbstractTaskEditorPart createPart() {
				return new TaskEditorPlanningPart();
			}
		}.setPath(PATH_PLANNING));
		descriptors.add(new TaskEditorPartDescriptor(ID_PART_ACTIONS) {
			@Override
			public AbstractTaskEditorPart createPart() {
				return new TaskEditorActionPart();
			}
		}.setPath(PATH_ACTIONS));
		return descriptors;
	}

	/**
	 * Adds the page's actions to the header of the form: synchronize and, if
	 * the page needs it, submit.
	 */
	public void fillToolBar(IToolBarManager toolBarManager) {
		if (!isOutgoingNewTask()) {
			SynchronizeEditorAction synchronizeAction = new SynchronizeEditorAction();
			synchronizeAction.selectionChanged(new StructuredSelection(getTaskEditor()));
			toolBarManager.add(synchronizeAction);
		}
		if (needsSubmitButton) {
			Action submitAction = new Action("Submit") {
				@Override
				public void run() {
					doSubmit();
				}
			};
			submitAction.setToolTipText("Submit the changes to the repository");
			toolBarManager.add(submitAction);
		}
	}

	/**
	 * Shows the task data again: reads it from the task data manager (after a
	 * synchronization) and creates the parts anew.
	 */
	public void refresh() {
		refreshFormContent();
	}

	/**
	 * Reloads the model (or loads it, if that failed before) and creates the
	 * parts anew.
	 */
	public void refreshFormContent() {
		if (model == null) {
			loadModel();
		} else {
			try {
				model.refresh(null);
			} catch (CoreException e) {
				getTaskEditor().setStatus("The task data could not be read", "Refresh", e.getStatus());
			}
		}
		IManagedForm managedForm = getManagedForm();
		if (managedForm == null || editorComposite == null || editorComposite.isDisposed()) {
			return;
		}
		managedForm.getForm().setRedraw(false);
		try {
			for (IFormPart part : managedForm.getParts()) {
				managedForm.removePart(part);
				part.dispose();
			}
			for (Control child : editorComposite.getChildren()) {
				child.dispose();
			}
			createContent();
		} finally {
			managedForm.getForm().setRedraw(true);
		}
		getEditor().editorDirtyStateChanged();
	}

	/**
	 * Marks the page as busy while it works with the repository.
	 */
	public void showBusy(boolean busy) {
		IManagedForm managedForm = getManagedForm();
		if (managedForm != null && !managedForm.getForm().isDisposed()) {
			managedForm.getForm().getForm().setBusy(busy);
			if (editorComposite != null && !editorComposite.isDisposed()) {
				editorComposite.setEnabled(!busy);
			}
		}
	}

	/**
	 * Keeps the edits in the task data manager.
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
		super.doSave(monitor);
		if (model != null) {
			try {
				model.save(monitor);
			} catch (CoreException e) {
				getTaskEditor().setStatus("The changes could not be saved", "Save", e.getStatus());
			}
		}
		getEditor().editorDirtyStateChanged();
	}

	/**
	 * Saves the edits and posts them to the repository through the
	 * connector's data handler, in a job. Afterwards the task is read again;
	 * a new task is opened under the id the repository gave it.
	 */
	public void doSubmit() {
		if (model == null) {
			return;
		}
		IManagedForm managedForm = getManagedForm();
		if (managedForm != null) {
			managedForm.commit(true);
		}
		final Set<TaskAttribute> changedAttributes = new HashSet<TaskAttribute>(model.getChangedAttributes());
		try {
			model.save(null);
		} catch (CoreException e) {
			getTaskEditor().setStatus("The changes could not be saved", "Submit", e.getStatus());
			return;
		}
		getEditor().editorDirtyStateChanged();
		final TaskData taskData = model.getTaskData();
		final Display display = getSite().getShell().getDisplay();
		showBusy(true);
		Job job = new Job("Submitting " + getEditorInput().getName()) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				IStatus status;
				try {
					final ITask submittedTask = submit(taskData, changedAttributes, monitor);
					display.asyncExec(new Runnable() {
						public void run() {
							submitted(submittedTask);
						}
					});
					return Status.OK_STATUS;
				} catch (CoreException e) {
					status = e.getStatus();
				} catch (RuntimeException e) {
					status = new Status(IStatus.ERROR, TasksUiPlugin.ID_PLUGIN, String.valueOf(e), e);
				}
				final IStatus failure = status;
				display.asyncExec(new Runnable() {
					public void run() {
						submitFailed(failure);
					}
				});
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}

	private ITask submit(TaskData taskData, Set<TaskAttribute> changedAttributes, IProgressMonitor monitor)
			throws CoreException {
		AbstractRepositoryConnector connector = TasksUiPlugin.getRepositoryManager().getRepositoryConnector(
				connectorKind);
		AbstractTaskDataHandler taskDataHandler = connector == null ? null : connector.getTaskDataHandler();
		if (taskDataHandler == null) {
			throw new CoreException(new Status(IStatus.ERROR, TasksUiPlugin.ID_PLUGIN,
					"The connector " + connectorKind + " cannot submit tasks")); //$NON-NLS-1$
		}
		RepositoryResponse response = taskDataHandler.postTaskData(taskRepository, taskData, changedAttributes,
				monitor);
		if (taskData.isNew()) {
			String taskId = response == null ? null : response.getTaskId();
			if (taskId == null) {
				throw new CoreException(new Status(IStatus.ERROR, TasksUiPlugin.ID_PLUGIN,
						"The repository did not tell the id of the new task")); //$NON-NLS-1$
			}
			ITask newTask = TasksUiPlugin.getRepositoryModel().createTask(taskRepository, taskId);
			TasksUiPlugin.getTaskList().addTask(newTask);
			TasksUiInternal.synchronizeTask(taskRepository, newTask, monitor);
			// the local task that held the new task's data is done with
			TasksUiPlugin.getTaskDataManager().deleteTaskData(task);
			TasksUiPlugin.getTaskList().deleteTask(task);
			return newTask;
		}
		TasksUiPlugin.getTaskDataManager().discardEdits(task);
		TasksUiInternal.synchronizeTask(taskRepository, task, monitor);
		// the user's own changes are no news to the user
		TasksUiPlugin.getTaskDataManager().setTaskRead(task, true);
		return task;
	}

	private void submitted(ITask submittedTask) {
		if (submittedTask != task) {
			// closed at once: closed later (FormEditor.close), it would hand the focus to the new editor while
			// that reads its task, and the page would be made before it has the task's data
			getSite().getPage().closeEditor(getEditor(), false);
			TasksUiUtil.openTask(submittedTask);
			return;
		}
		if (getManagedForm() == null || getManagedForm().getForm().isDisposed()) {
			return;
		}
		showBusy(false);
		getTaskEditor().refreshPages();
		getTaskEditor().setMessage("The changes have been submitted.", IMessageProvider.INFORMATION);
	}

	private void submitFailed(IStatus status) {
		if (getManagedForm() == null || getManagedForm().getForm().isDisposed()) {
			return;
		}
		showBusy(false);
		getTaskEditor().setStatus("The changes could not be submitted", "Submit", status);
	}

	private boolean isOutgoingNewTask() {
		return TasksUiUtil.isOutgoingNewTask(task, connectorKind);
	}

	/**
	 * Reads the task from the repository (unless it is a new task that has not
	 * been submitted), marks it read and opens the model on the task data.
	 */
	private void loadModel() {
		loadStatus = null;
		if (!isOutgoingNewTask()) {
			loadStatus = synchronize();
		}
		try {
			if (TasksUiPlugin.getTaskDataManager().hasTaskData(task)) {
				// what the page shows now counts as read; later synchronizations mark what changed since
				TasksUiPlugin.getTaskDataManager().setTaskRead(task, true);
				model = new TaskDataModel(taskRepository, task,
						TasksUiPlugin.getTaskDataManager().getWorkingCopy(task));
				model.addModelListener(new TaskDataModelListener() {
					@Override
					public void attributeChanged(TaskDataModelEvent event) {
						getEditor().editorDirtyStateChanged();
					}
				});
			}
		} catch (CoreException e) {
			loadStatus = e.getStatus();
		}
	}

	/**
	 * @return <code>null</code> on success, the problem otherwise
	 */
	private IStatus synchronize() {
		final IStatus[] result = new IStatus[1];
		try {
			PlatformUI.getWorkbench().getProgressService().busyCursorWhile(new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) {
					try {
						TasksUiInternal.synchronizeTask(taskRepository, task, monitor);
					} catch (CoreException e) {
						result[0] = e.getStatus();
					}
				}
			});
		} catch (InvocationTargetException e) {
			result[0] = new Status(IStatus.ERROR, TasksUiPlugin.ID_PLUGIN, String.valueOf(e.getCause()),
					e.getCause());
		} catch (InterruptedException e) {
			result[0] = Status.CANCEL_STATUS;
		}
		return result[0];
	}

}
