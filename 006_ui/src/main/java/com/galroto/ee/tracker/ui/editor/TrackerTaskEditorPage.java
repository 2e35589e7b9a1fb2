/*
 * Builds and runs a Mylyn task editor page for tracker items and tasks. It picks which editor
 * parts and attribute editors appear, and checks workflow rules as values change. A custom
 * attribute editor factory records every editor it creates. Later status checks walk that list to
 * color required labels red, enable or disable fields, and auto-populate values from a workflow
 * helper built in init. A model listener connects attribute edits to that logic and notes end-date
 * changes. On submit, field validation errors, workflow constraints, dependent-task date shifts
 * and clone options are settled in that order before the base submit; afterwards successor dates
 * may be posted to the server.
 */
package com.galroto.ee.tracker.ui.editor;

import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.ee.tracker.core.ITrackerConstants;
import com.galroto.ee.tracker.core.TrackerArtifactUtil;
import com.galroto.ee.tracker.core.TrackerClientManager;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.TrackerSoapClient;
import com.galroto.ee.tracker.core.WorkflowHelper;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.tracker.core.common.model.Project;
import com.galroto.ee.tracker.core.common.model.TaskDependency;
import com.galroto.ee.tracker.core.common.model.Tracker;
import com.galroto.ee.tracker.core.common.model.WorkflowTransition;
import com.galroto.ee.tracker.core.model.TrackerReportElement;
import com.galroto.ee.tracker.ui.Messages;
import com.galroto.ee.tracker.ui.TrackerUIPlugin;
import com.galroto.ee.tracker.ui.dialogs.CloneArgumentsDialog;

import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.mylyn.commons.core.StatusHandler;
import org.eclipse.mylyn.internal.tasks.ui.actions.SynchronizeEditorAction;
import org.eclipse.mylyn.internal.tasks.ui.editors.EditorUtil;
import org.eclipse.mylyn.internal.tasks.ui.editors.RichTextAttributeEditor;
import org.eclipse.mylyn.internal.tasks.ui.editors.TaskEditorActionPart;
import org.eclipse.mylyn.internal.tasks.ui.editors.TaskEditorAttachmentPart;
import org.eclipse.mylyn.internal.tasks.ui.editors.TaskEditorAttributePart;
import org.eclipse.mylyn.internal.tasks.ui.editors.TaskEditorCommentPart;
import org.eclipse.mylyn.internal.tasks.ui.editors.TaskEditorOutlineNode;
import org.eclipse.mylyn.internal.tasks.ui.editors.TaskEditorPlanningPart;
import org.eclipse.mylyn.internal.tasks.ui.editors.TaskEditorSummaryPart;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.data.ITaskDataWorkingCopy;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.mylyn.tasks.core.data.TaskDataModelEvent;
import org.eclipse.mylyn.tasks.core.data.TaskDataModelListener;
import org.eclipse.mylyn.tasks.ui.TasksUi;
import org.eclipse.mylyn.tasks.ui.editors.AbstractAttributeEditor;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPage;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPart;
import org.eclipse.mylyn.tasks.ui.editors.AttributeEditorFactory;
import org.eclipse.mylyn.tasks.ui.editors.AttributeEditorToolkit;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditor;
import org.eclipse.mylyn.tasks.ui.editors.TaskEditorPartDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

/**
 * Task Editor Implementation to support viewing/editing of Tasks and Trackers
 * Items on TeamForge. This includes creating a custom header for Trackers, support
 * for planning folders/Tags and UserNames.
 */
public class TrackerTaskEditorPage extends AbstractTaskEditorPage {
	/**
	 * Part id of the tags part. initializePart matches on it to give that part a width hint equal
	 * to the parent's client area.
	 */
	public static final String ID_PART_TAGS = "galroto.tracker.ui.editors.parts.tags";

	/**
	 * Kept after checkDependencies closes the dialog, because doSubmit later calls its getNewDate
	 * to shift each successor's dates.
	 */
	private ChangeDependencyDatesDialog dependencyDatesDialog;

	/*
	 * Used by post-submit validation to modify all the necessary dates if task
	 * being edited is changed and has any attached tasks
	 */
	private String originalEndDate;

	/**
	 * End date as the user last set it. The model listener writes it only for items whose id
	 * starts with "task", and both workflow-helper methods clear it, so a value here means an edit
	 * since the last load. Like originalEndDate, it holds epoch milliseconds as text, which
	 * checkDependencies reads with Long.parseLong.
	 */
	private String currentEndDate;

	/**
	 * Result of checkDependencies. It starts true and turns false only when the dependency dialog
	 * was shown and closed with something other than OK.
	 */
	private boolean validated;

	/**
	 * Reset to false at every submit and then taken from the dialog's choice. When true, doSubmit
	 * posts shifted dates for the successors after the base submit.
	 */
	private boolean isDependentValidationRequired;

	/**
	 * Successor dependencies fetched in checkDependencies. It stays null when that fetch fails,
	 * which skips the dialog.
	 */
	private TaskDependency[] taskDependencies;

	/**
	 * Day offset chosen in the dependency dialog. It is passed to getNewDate for every successor
	 * start and end date.
	 */
	private int daysAdded;

	/**
	 * Null when the item's folder id does not start with "tracker" or the helper could not be
	 * built. Every workflow check then returns OK or does nothing.
	 */
	private WorkflowHelper workflowHelper;

	// Editors that need to be checked/managed on change of effort or points
	// values
	private AbstractAttributeEditor pointsEditor;

	/**
	 * The estimated, actual and remaining editors are only ever created as EffortAttributeEditor,
	 * because the same attribute ids pick that editor in createEditor. This is why the listener's
	 * casts hold.
	 */
	private AbstractAttributeEditor estimatedHoursEditor;

	private AbstractAttributeEditor actualHoursEditor;

	private AbstractAttributeEditor remainingHoursEditor;

	/**
	 * Set for the new-comment attribute; appendTextToNewComment writes into it.
	 */
	private AbstractAttributeEditor newCommentEditor;

	/**
	 * Every editor the factory made, rebuilt each time a toolkit is set. The status validation,
	 * enable/disable and field-id lookup code all walk it.
	 */
	private List<AbstractAttributeEditor> editors;

	/**
	 * Hierarchical single-select editors for flex fields, keyed by the attribute's "fieldId"
	 * metadata value.
	 */
	private Map<String, HierarchicalSingleSelectionAttributeEditor> singleSelectionEditors;

	/**
	 * Foreground of the first non-required label met in validateStatusTransition. It is used to
	 * undo red coloring on labels that are no longer required.
	 */
	private Color defaultLabelColor = null;

	/**
	 * Carries an exception out of the Runnable in SynchronizeAction, since the anonymous class
	 * cannot assign a local variable of run.
	 */
	private Exception ex;


	/**
	 * Associative list of the errors for each attribute of this Task that is
	 * currently invalid. The attribute is the key, and the value is a
	 * human-readable message explaining the invalid nature of the value.
	 */
	private Map<String, String> errorMessages = new HashMap<String, String>();

	/**
	 * Sets the task URL from the repository connector, so the item has its web link as soon as the
	 * editor opens.
	 */
	public TrackerTaskEditorPage(TaskEditor editor, String connectorKind,
			ITask task) {
		super(editor, connectorKind);
		// Makes the base page show a submit button.
		setNeedsSubmitButton(true);
		// Set the url on the item.
		String url = TrackerCorePlugin.getDefault().getRepositoryConnector()
				.getTaskUrl(task.getRepositoryUrl(), task.getTaskId());
		task.setUrl(url);
	}
	
	/**
	 * Builds the workflow helper before attaching the listener, because the listener's status
	 * branch uses it. If there is no model yet, attachment is skipped, and refreshFormContent
	 * attaches the listener once a model exists.
	 */
	@Override
	public void init(IEditorSite site, IEditorInput input) {
		super.init(site, input);
		workflowHelper = createWorkflowHelper();
		attachAttributeChangedListener();
	}
	
	@Override
	public void refresh() {
		// After the base refresh rebuilds the form, re-runs the status check so required labels,
		// enabled fields and auto-populated values match the current status. It is skipped when
		// the form is gone, so disposed widgets are never touched.
		super.refresh();
		if (getManagedForm() == null || getManagedForm().getForm().isDisposed()) {
			return;
		}
		validateStatusTransition();
	}

	/**
	 * Creates the header parts first and then all other parts, each one
	 * wrapped in a TrackerTaskEditorPart. The "Tags" and "Actions" parts get
	 * their own layout data, all other parts the default behavior.
	 */
	protected void createParts() {

		// Copies the descriptors so both passes walk the same insertion order that the
		// LinkedHashSet from createPartDescriptors keeps.
		List<TaskEditorPartDescriptor> partDescriptors = new LinkedList<TaskEditorPartDescriptor>(
				createPartDescriptors());

		// The first pass creates only header parts, so their controls are added to the editor
		// composite ahead of every other part.
		for (final TaskEditorPartDescriptor descriptor : partDescriptors) {
			if (descriptor.getPath().equals(
					AbstractTaskEditorPage.PATH_HEADER)) {
				/**
				 * For details see AbstractTaskEditorPage.createParts()
				 */
				SafeRunner.run(new ISafeRunnable() {
					// A part that fails to create is logged and skipped; the loop goes on with the
					// next descriptor, so one broken part does not stop the page.
					public void handleException(Throwable e) {
						StatusHandler
								.log(new Status(
										IStatus.ERROR,
										"org.eclipse.mylyn.tasks.ui",
										"Error creating task editor part: \""
												+ descriptor.getId()
												+ "\"", e));
					}

					public void run() throws Exception {
						final AbstractTaskEditorPart part = descriptor
								.createPart();
						// Each part is wrapped in a TrackerTaskEditorPart that carries the
						// descriptor id, and the wrapper is what gets registered and laid out.
						TrackerTaskEditorPart trackerPart = new TrackerTaskEditorPart(
								part, descriptor.getId());
						initializePart(getEditorComposite(), trackerPart,
								partDescriptors);
					}
				});
			}
		}

		// The second pass creates all non-header parts, in descriptor order.
		for (final TaskEditorPartDescriptor descriptor : partDescriptors) {
			if (!descriptor.getPath().equals(
					AbstractTaskEditorPage.PATH_HEADER)) {
				/**
				 * For details see AbstractTaskEditorPage.createParts()
				 */
				SafeRunner.run(new ISafeRunnable() {
					public void handleException(Throwable e) {
						StatusHandler
								.log(new Status(
										IStatus.ERROR,
										"org.eclipse.mylyn.tasks.ui",
										"Error creating task editor part: \""
												+ descriptor.getId()
												+ "\"", e));
					}

					public void run() throws Exception {
						final AbstractTaskEditorPart part = descriptor
								.createPart();
						TrackerTaskEditorPart trackerPart = new TrackerTaskEditorPart(
								part, descriptor.getId());
						initializePart(getEditorComposite(), trackerPart,
								partDescriptors);
					}
				});
			}
		}
	}

	/**
	 * Registers the part with the managed form before initializing it, then creates its control
	 * and chooses GridData by part id. With a null parent, the part is only registered and
	 * initialized and gets no control.
	 */
	private void initializePart(Composite parent,
			AbstractTaskEditorPart part,
			Collection<TaskEditorPartDescriptor> partDescriptors) {
		getManagedForm().addPart(part);
		part.initialize(this);
		if (parent != null) {
			part.createControl(parent, getEditor().getToolkit());

			if (part.getControl() != null) {
				// The tags part fills its cell with a width hint equal to the parent's client
				// area, measured once at creation, and takes no spare space.
				if (ID_PART_TAGS.equals(part.getPartId())) {
					/**
					 * Special case for "Tags' part
					 */
					GridDataFactory
							.fillDefaults()
							.align(SWT.FILL, SWT.FILL)
							.grab(false, false)
							.hint(parent.getClientArea().width, SWT.DEFAULT)
							.applyTo(part.getControl());
				} else if (AbstractTaskEditorPage.ID_PART_ACTIONS
						.equals(part.getPartId())) {
					/**
					 * Same alignment as the "Tags' part, without the width hint
					 */
					GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL)
							.grab(false, false)
							.applyTo(part.getControl());
				} else {
					// Parts that ask to expand vertically take spare space in both directions. All
					// others fill the width only and stay at the top of their cell.
					if (part.getExpandVertically()) {
						GridDataFactory.fillDefaults().align(SWT.FILL,
								SWT.FILL).grab(true, true).applyTo(
								part.getControl());
					} else {
						GridDataFactory
								.fillDefaults()
								.align(SWT.FILL, SWT.TOP)
								.grab(true, false)
								.applyTo(part.getControl());
					}
				}
				// Marks the comments control so the outline's comments entry can scroll to it.
				if (ID_PART_COMMENTS.equals(part.getPartId())) {
					EditorUtil.setMarker(part.getControl(),
							TaskEditorOutlineNode.LABEL_COMMENTS);
				}
			}
		}
	}

	/**
	 * Reports an invalid status transition once the form content is created.
	 */
	@Override
	protected void createFormContent(IManagedForm managedForm) {
		super.createFormContent(managedForm);
		
		// validateStatusTransition returns the shared OK_STATUS constant in every passing case, so
		// this identity comparison catches any failing status. The failure is then shown in the
		// editor header.
		IStatus status = validateStatusTransition();
		if(status != Status.OK_STATUS)
		{
			String summary = Messages.TrackerTaskEditorPage_invalidTransition;
			String message = Messages.TrackerTaskEditorPage_workflowViolation;
			getTaskEditor().setStatus(summary, message, status);
		}
	}

	@Override
	protected AttributeEditorFactory createAttributeEditorFactory() {

		// The factory decides which editor each attribute gets and records the editors the page
		// manages later.
		AttributeEditorFactory factory = new AttributeEditorFactory(
				getModel(), getTaskRepository(), getEditorSite()) {
			// Starts fresh editor collections whenever a toolkit is set, so editors from an
			// earlier form are not validated or toggled again.
			public void setEditorToolkit(AttributeEditorToolkit editorToolkit) {
				super.setEditorToolkit(editorToolkit);
				editors = new ArrayList<AbstractAttributeEditor>();
				singleSelectionEditors = new HashMap<String, HierarchicalSingleSelectionAttributeEditor>();
			}

			// Picks an editor by attribute id first: points, planning folder, team, the five
			// effort and hours fields, and assigned-to. Otherwise it picks by type and metadata.
			// Every result is recorded in editors before it is returned.
			@Override
			public AbstractAttributeEditor createEditor(String type,
					final TaskAttribute taskAttribute) {
				Object editor = null;
				if (TrackerReportElement.POINTS.getKeyString().equals(taskAttribute.getId())) {
					editor = new NumericTextAttributeEditor(getModel(),
							taskAttribute);
				} else if (TrackerReportElement.PLANNINGFOLDER.getKeyString().equals(taskAttribute
						.getId())) {
					editor = new PlanningFolderAttributeEditor(getModel(),
							taskAttribute);
				} else if (TrackerReportElement.TEAM.getKeyString().equals(taskAttribute.getId())) {
					editor = new TeamAttributeEditor(getModel(),
							taskAttribute);
				} else if ((TrackerReportElement.ESTIMATEDHOURS.getKeyString().equals(taskAttribute
						.getId()))
						|| (TrackerReportElement.ESTIMATEDEFFORT.getKeyString()
								.equals(taskAttribute.getId()))
						|| (TrackerReportElement.ACTUALHOURS.getKeyString().equals(taskAttribute
								.getId()))
						|| (TrackerReportElement.ACTUALEFFORT.getKeyString().equals(taskAttribute
								.getId()))
						|| (TrackerReportElement.REMAININGEFFORT.getKeyString()
								.equals(taskAttribute.getId()))) {
					editor = new EffortAttributeEditor(getModel(),
							taskAttribute);
				} else if (TrackerReportElement.ASSIGNEDTO.getKeyString().equals(taskAttribute.getId())) {
					editor = new PersonAttributeEditor(getModel(),
							taskAttribute);
				} else {
					String flexFieldType = taskAttribute.getMetaData().getValue(
							"galroto.teamforge.tracker.flexfieldtype");

					// A multi-select counts as a user multi-select only when its flex field type
					// metadata matches MULTISELECT_USER. Otherwise it falls through to the generic
					// handling below.
					if (TaskAttribute.TYPE_MULTI_SELECT.equals(type)
							&& (flexFieldType != null && IApplicationFolderConstants.FieldType.MULTISELECT_USER.getKeyString().equals(flexFieldType))) {
						editor = new PeopleAttributeEditor(getModel(), taskAttribute);
					} else {
						String pattern = null;
						// A "pattern" metadata value is read only for short and long text. The
						// validated editors receive this page so they can report errors into
						// errorMessages through addErrorMessage and removeErrorMessage.
						if ((TaskAttribute.TYPE_SHORT_TEXT.equals(type)) || (TaskAttribute.TYPE_LONG_TEXT
								.equals(type))) {
							pattern = taskAttribute.getMetaData().getValue(
									"pattern");
						}
						if (pattern != null) {
							if (TaskAttribute.TYPE_SHORT_TEXT.equals(type)) {
								editor = new ValidatedTextAttributeEditor(getModel(), taskAttribute, pattern, TrackerTaskEditorPage.this);

							}
							if (TaskAttribute.TYPE_LONG_TEXT.equals(type)) {
								editor = new ValidatedLongTextAttributeEditor(getModel(), taskAttribute, pattern, TrackerTaskEditorPage.this);
							}
						} else if (TaskAttribute.TYPE_SINGLE_SELECT.equals(type) && taskAttribute.getId().startsWith(ITrackerConstants.FLEX_FIELD_PREFIX)) {
							HierarchicalSingleSelectionAttributeEditor singleSelectionEditor = new HierarchicalSingleSelectionAttributeEditor(
									getModel(), taskAttribute, TrackerTaskEditorPage.this);
							editor = singleSelectionEditor;
							singleSelectionEditors.put(taskAttribute.getMetaData().getValue("fieldId"), singleSelectionEditor);
						} else {
							// Anything else gets the default Mylyn editor, with decoration turned
							// off for boolean editors.
							editor = super.createEditor(type, taskAttribute);

							if (TaskAttribute.TYPE_BOOLEAN.equals(type)) {
								((AbstractAttributeEditor) editor).setDecorationEnabled(false);
							}
						}
					}
				}

				// These checks repeat the id tests used to choose editors above. Each remembered
				// editor therefore has the type that the listener and enable logic cast it to.
				if (TrackerReportElement.POINTS.getKeyString().equals(taskAttribute.getId())) {
					pointsEditor = (AbstractAttributeEditor) editor;
				}
				if ((TrackerReportElement.ESTIMATEDHOURS.getKeyString().equals(taskAttribute
						.getId()))
						|| (TrackerReportElement.ESTIMATEDEFFORT.getKeyString()
								.equals(taskAttribute.getId()))) {
					estimatedHoursEditor = (AbstractAttributeEditor) editor;
				}
				if ((TrackerReportElement.ACTUALHOURS.getKeyString().equals(taskAttribute.getId()))
						|| (TrackerReportElement.ACTUALEFFORT.getKeyString().equals(taskAttribute
								.getId()))) {
					actualHoursEditor = (AbstractAttributeEditor) editor;
				}
				if (TrackerReportElement.REMAININGEFFORT.getKeyString()
						.equals(taskAttribute.getId())) {
					remainingHoursEditor = (AbstractAttributeEditor) editor;
				}

				if (TaskAttribute.COMMENT_NEW.equals(taskAttribute.getId())) {
					newCommentEditor = (AbstractAttributeEditor) editor;
				}

				editors.add((AbstractAttributeEditor) editor);

				return (AbstractAttributeEditor) editor;
			}
		};

		return factory;
	}
	
	/**
	 * Returns the live map itself, which fills as the factory creates editors and is replaced when
	 * a new toolkit is set.
	 */
	public Map<String, HierarchicalSingleSelectionAttributeEditor> getSingleSelectEditors() {
		return singleSelectionEditors;
	}

	protected Set<TaskEditorPartDescriptor> createPartDescriptors() {
		// Refreshes the workflow's from-status and the original end date from the repository copy
		// before any part is chosen. Which parts appear then depends on whether the item is new
		// and whether it is a task.
		refreshWorkflowHelper();
		final boolean isNew = getModel().getTaskData().isNew();
		Set<TaskEditorPartDescriptor> descriptors = new LinkedHashSet<TaskEditorPartDescriptor>();
		descriptors
				.add(new TaskEditorPartDescriptor(
						AbstractTaskEditorPage.ID_PART_SUMMARY) {
					@Override
					public AbstractTaskEditorPart createPart() {
						// New items get the plain summary part; existing ones get the summary part
						// with dates.
						if (isNew) {
							return new TaskEditorSummaryPart();
						} else {
							return new SummaryWithDatesPart();
						}
					}
				}.setPath(AbstractTaskEditorPage.PATH_HEADER));
		
		descriptors
				.add(new TaskEditorPartDescriptor(
						AbstractTaskEditorPage.ID_PART_DESCRIPTION) {
					@Override
					public AbstractTaskEditorPart createPart() {
						TrackerDescriptionEditorPart part = new TrackerDescriptionEditorPart();
						// For a new item, the description section starts expanded and grows
						// vertically, so it takes the spare height of the editor.
						if (isNew) {
							part.setExpandVertically(true);
							part.setSectionStyle(ExpandableComposite.TITLE_BAR
									| ExpandableComposite.EXPANDED);
						}
						return part;
					}
				}.setPath(AbstractTaskEditorPage.PATH_HEADER));

		descriptors.add(new TrackerTaskEditorTagsPartDescriptor() {

		}.setPath(AbstractTaskEditorPage.PATH_ATTRIBUTES));

		descriptors
				.add(new TaskEditorPartDescriptor(
						AbstractTaskEditorPage.ID_PART_ATTRIBUTES) {
					@Override
					public AbstractTaskEditorPart createPart() {
						TaskEditorAttributePart part = new TrackerTaskEditorAttributePart();
						return part;
					}
				}.setPath(PATH_ATTRIBUTES));

		// Associations, dependencies, attachments, progress and comments are shown only for items
		// that already exist on the server.
		if (!isNew) {
			TaskAssociationEditorPartDescriptor descriptor = new TaskAssociationEditorPartDescriptor(
					"galroto.tracker.associations", getModel().getTask());
			descriptor.setPath(AbstractTaskEditorPage.PATH_ATTACHMENTS);
			descriptors.add(descriptor);

			// check to make sure all the middleware calls are active
			boolean enableDependencyParts = checkConnection();
			// Dependency and attachment parts are added only when checkConnection gets an answer.
			// Otherwise they are left out without any message.
			if (enableDependencyParts) {

				TaskDependencyEditorPartDescriptor dependency = new TaskDependencyEditorPartDescriptor(
						"galroto.tracker.dependencies",
						getModel().getTask());
				dependency.setPath(AbstractTaskEditorPage.PATH_ATTACHMENTS);
				descriptors.add(dependency);

				// Only trackers show attachments
				if (!isTask()) {
					descriptors
							.add(new TaskEditorPartDescriptor(
									AbstractTaskEditorPage.ID_PART_ATTACHMENTS) {
								@Override
								public AbstractTaskEditorPart createPart() {
									return new TaskEditorAttachmentPart();
								}
							}.setPath(PATH_ATTACHMENTS));
				}
			}

			// Tasks get a progress part under the attributes path instead of attachments.
			if (isTask()) {
				descriptors.add(new TaskProgressEditorPartDescriptor(TaskProgressEditorPartDescriptor.PATH_PROGRESS,
						getModel().getTask()).setPath(PATH_ATTRIBUTES));
			}

			descriptors
					.add(new TaskEditorPartDescriptor(
							AbstractTaskEditorPage.ID_PART_COMMENTS) {
						@Override
						public AbstractTaskEditorPart createPart() {
							return new TaskEditorCommentPart();
						}
					}.setPath(PATH_COMMENTS));
		}

		// Actions and planning parts are added for every item, new or existing.
		descriptors
				.add(new TaskEditorPartDescriptor(
						AbstractTaskEditorPage.ID_PART_ACTIONS) {
					@Override
					public AbstractTaskEditorPart createPart() {
						return new TaskEditorActionPart();
					}
				}.setPath(PATH_ACTIONS));

		descriptors
				.add(new TaskEditorPartDescriptor(
						AbstractTaskEditorPage.ID_PART_PLANNING) {
					@Override
					public AbstractTaskEditorPart createPart() {
						return new TaskEditorPlanningPart();
					}
				}.setPath(PATH_PLANNING));

		return descriptors;
	}

	/**
	 * Checks that the repository server answers before the parts that depend
	 * on it are shown.
	 */
	private boolean checkConnection() {
		// Asks the client for this task's repository for its connection URL. A null or blank
		// answer, or any exception from the client lookup or the call, counts as no connection.
		TrackerClientManager manager = TrackerCorePlugin.getDefault()
				.getRepositoryConnector().getClientManager();
		TrackerSoapClient proxy;
		try {
			proxy = manager.getClient(TasksUi.getRepositoryManager()
					.getRepository("galroto.tracker",
							getTask().getRepositoryUrl()));
			String url = proxy.checkConnection();
			if (url == null || url.trim().length() == 0) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * An item is a task when its task id starts with "task", such as "task1234". Every other id is
	 * treated as a tracker item.
	 */
	private boolean isTask() {
		boolean isTask = false;
		if (getModel().getTaskData().getTaskId().startsWith("task")) {
			isTask = true;
		}
		return isTask;
	}

	/**
	 * Attaches the attribute listener again if there was no model before the
	 * refresh.
	 */
	@Override
	public void refreshFormContent() {
		// Checked before the base refresh. A page that had no model at init never got the
		// listener, and once the refresh supplies a model the listener is attached here.
		boolean listenerRequired = (getModel() == null ? true : false);
		super.refreshFormContent();
		if (listenerRequired) {
			attachAttributeChangedListener();
		}
	}

	/**
	 * Validated editors call this with their attribute as key. Each attribute therefore holds at
	 * most one message, and removeErrorMessage clears it once the value is valid.
	 */
	public void addErrorMessage(String attribute, String error) {
		errorMessages.put(attribute, error);
	}

	public void removeErrorMessage(String attribute) {
		errorMessages.remove(attribute);
	}

	/**
	 * Returns the last element of the map's values in HashMap iteration order, which does not
	 * follow the order in which messages were added. Returns null when there are no errors.
	 */
	public String getLastErrorMessage() {
		String message = null;
		Collection<String> messages = errorMessages.values();
		if (!messages.isEmpty()) {
			Object[] errs = messages.toArray();
			message = (String) errs[errs.length - 1];
		}
		return message;
	}

	/**
	 * Runs the submit gates in order: field validation errors, workflow constraints, dependent
	 * end-date handling, then clone options. Any failing gate returns before super.doSubmit.
	 */
	public void doSubmit() {
		// If the errorMessages Map is not empty then there are error
		// messages from the
		// ValidatedTextAttributeEditors and/or
		// ValidatedLongTextAttributeEditors
		if (!errorMessages.isEmpty()) {
			// Joins every message, one per line, into a warning status shown in the editor header.
			// Nothing is submitted until each validated editor clears its entry.
			StringBuffer invalidValues = new StringBuffer();
			Iterator<String> iter = errorMessages.values().iterator();
			while (iter.hasNext()) {
				invalidValues.append(((String) iter.next()) + "\n");
			}

			IStatus validationError = new Status(
					IStatus.WARNING,
					"com.galroto.ee.tracker.core",
					2,
					invalidValues.toString(),
					null);
			getTaskEditor().setStatus(
					Messages.TrackerTaskEditorPage2_1,
					Messages.TrackerTaskEditorPage2_2,
					validationError);
			return;
		}

		// Reset at every submit, so an earlier dialog choice cannot start a cascade for this one.
		isDependentValidationRequired = false;

		// Only the exact OK_STATUS object counts as passing; any other status goes to the else
		// branch and blocks the submit.
		IStatus status = validateWorkflowConstraints();
		// The dependency check runs only when both end dates are non-blank, that is, after a
		// task's end date was edited since load. Equal values still go through the check.
		// Cancelling the dependency dialog stops the submit, and so can the clone dialog next.
		if (status == Status.OK_STATUS) {
			// If changing a date
			if (originalEndDate != null && originalEndDate.trim().length() > 0
					&& currentEndDate != null
					&& currentEndDate.trim().length() > 0
					&& !checkDependencies()) {
				return;
			}
			
			if (!setCloneArguments())
				return;

			super.doSubmit();
			
			// After the base submit, moves successor dates when the user chose to update
			// dependencies in the dialog.
			if (isDependentValidationRequired) {
				final List<Status> errors = new ArrayList<Status>();
					
				// Runs synchronously on the UI thread under a busy cursor. Errors are gathered in
				// the final list, since the Runnable cannot return them.
				BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
					public void run() {
						TrackerClientManager manager = TrackerCorePlugin
								.getDefault().getRepositoryConnector()
								.getClientManager();
						try {
							TrackerSoapClient proxy = manager.getClient(TasksUi
									.getRepositoryManager().getRepository(
											"galroto.tracker",
											getTask().getRepositoryUrl()));

							// Only successors with a start date are shifted. Each is fetched fresh
							// from the server, its end date is shifted when present, then its
							// start date, and the item is posted with a fixed change comment. For
							// example, with daysAdded 3, both dates move by whatever getNewDate
							// gives for three days, counting weekends or not as that dependency
							// says.
							for (TaskDependency taskDependency : taskDependencies) {
								if (taskDependency.getStartDate() != null) {
									TaskData task = proxy
											.getRepositoryItem(taskDependency
													.getId());

									if (taskDependency.getEndDate() != null) {
										// Add the number of days to each date
										long milliseconds = dependencyDatesDialog
												.getNewDate(taskDependency
														.getEndDate().getTime(),
														daysAdded,
														taskDependency
																.isIncludeWeekends());
										task
												.getRoot()
												.getAttribute("endDate")
												.setValue(
														Long
																.toString(milliseconds));
									}

									long milliseconds = dependencyDatesDialog
											.getNewDate(taskDependency
													.getStartDate().getTime(),
													daysAdded, taskDependency
															.isIncludeWeekends());

									task
											.getRoot()
											.getAttribute(
													"startDate")
											.setValue(
													Long.toString(milliseconds));

									try {
										proxy
												.postTask(
														task,
														Messages.TrackerTaskEditorPage_cascadingDateChange);
									} catch (Exception e) {
										// A failed post records that successor's id and message,
										// and the loop goes on to the next successor.
										Status errorStatus = new org.eclipse.core.runtime.Status(
												IStatus.ERROR,
												"com.galroto.ee.tracker.ui",
												task.getTaskId() + ": "
														+ e.getMessage());
										errors.add(errorStatus);
									}
								}
							}
						} catch (Exception e) {
							// A failure outside a post, such as the client lookup or a fetch, ends
							// the whole loop. It is reported under the edited task's id.
							Status errorStatus = new org.eclipse.core.runtime.Status(
									IStatus.ERROR,
									"com.galroto.ee.tracker.ui",
									getTask().getTaskId() + ": "
											+ e.getMessage());
							errors.add(errorStatus);
						}
					}
				});

				// Report the errors
				if (errors.size() > 0) {
					// All collected errors are shown together in one dialog, as children of a
					// single error MultiStatus.
					IStatus[] errorsArray = new IStatus[errors.size()];
					errors.toArray(errorsArray);
					MultiStatus multiStatus = new MultiStatus(
							"com.galroto.ee.tracker.ui",
							IStatus.ERROR,
							errorsArray,
							Messages.TrackerTaskEditorPage_reviewError,
							null);
					ErrorDialog
							.openError(
									Display.getDefault().getActiveShell(),
									Messages.TrackerTaskEditorPage_changeDependentTaskDates,
									Messages.TrackerTaskEditorPage_unableToChangeSuccessorTaskDate,
									multiStatus);
				}

			}

		} else {
			// A workflow constraint violation is shown in the editor header and nothing is
			// submitted.
			final String errorMessage = Messages.TrackerTaskEditorPage_workflowConstraintsViolation;
			final String errorTitle = Messages.TrackerTaskEditorPage_submitFailed;
			getTaskEditor().setStatus(errorMessage, errorTitle, status);
		}
	}

    /**
     * Returns false only when successors exist and the user cancels the dialog. It also stores the
     * dialog, the chosen day count and whether to update successors for use after the submit.
     */
    private boolean checkDependencies() {
        // Loads the dependent tasks and, if there are any, lets the user
        // decide how their dates are shifted.
        validated = true;
        // Cleared first, so a failed fetch leaves null and skips the dialog instead of reusing an
        // older list.
        taskDependencies = null;
        BusyIndicator.showWhile(Display.getDefault(),
                new Runnable() {
                    public void run() {
                        Date oldDate = new Date(
                                Long.parseLong(originalEndDate));
                        Date newDate = new Date(
                                Long.parseLong(currentEndDate));

                        try {
                            TrackerClientManager manager = TrackerCorePlugin
                                    .getDefault()
                                    .getRepositoryConnector()
                                    .getClientManager();

                            TrackerSoapClient proxy = manager
                                    .getClient(TasksUi
                                            .getRepositoryManager()
                                            .getRepository(
                                                    "galroto.tracker",
                                                    getTask()
                                                            .getRepositoryUrl()));
                            // Fetches this task's dependencies from the server. Any exception is
                            // swallowed and leaves the array null.
                            taskDependencies = proxy.getChildTaskDependencies(getTask().getTaskId(), true);
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                });
		// With no successors, validated stays true and the submit goes ahead unchanged.
		if (taskDependencies != null
				&& taskDependencies.length > 0) {
			dependencyDatesDialog = new ChangeDependencyDatesDialog(
					Display.getDefault().getActiveShell(),
					getModel().getTaskData(), taskDependencies,
					originalEndDate, currentEndDate);
			int completed = dependencyDatesDialog.open();

			// Cancel stops the submit, but the dialog's update choice and day count are still read
			// below.
			if (completed != Window.OK) {
				validated = false;
			} 

			isDependentValidationRequired = dependencyDatesDialog
					.isUpdateDependencies();
			daysAdded = dependencyDatesDialog.getDaysToAdd();
		}
        return validated;
    }
    /**
     * Only items that carry a non-empty clone source id see the clone dialog; for any other item
     * this returns true. On OK, the chosen options are written into the association, parent and
     * comment attributes, so they travel with the submit.
     */
    private boolean setCloneArguments() {
    	boolean allowSubmit = true;
    
		TaskData td = getModel().getTaskData();
        TaskAttribute rootA = td.getRoot();
        TaskAttribute cloneSourceAttr = rootA.getMappedAttribute(TrackerReportElement.CLONE_SOURCE_ID.getKeyString());
        if (cloneSourceAttr != null) {
        	String cloneSrcId = cloneSourceAttr.getValue();
            if (cloneSrcId != null && !cloneSrcId.isEmpty()) {
    			boolean associate = true;
            	boolean createAsChild = false;
            	String comment = "Cloned from " + cloneSrcId;
            	CloneArgumentsDialog dlg = new CloneArgumentsDialog(getEditor().getSite().getShell(), associate, createAsChild, comment);
            	int dlgResult = dlg.open();
            	// 0 is Window.OK. Any other result, such as cancel or closing the dialog, blocks
            	// the submit.
            	if (dlgResult == 0) {
            		associate = dlg.isAssociateWithSource();
            		createAsChild = dlg.isCreateAsChild();
            		comment = dlg.getComment();
 
            		TaskAttribute a = rootA.getAttribute(TrackerReportElement.NEWASSOCIATIONS.getKeyString());
            		if (a != null) {
            			if (associate) {
            				// The source id is written with a trailing comma: a source "X" gives
            				// "X,". Clearing the value drops the association.
            				a.setValue(cloneSrcId + ",");
            			} else {
            				a.clearValues();
            			}
            		}
            		// The clone parent id is set to the source only when create-as-child was
            		// chosen; otherwise it is cleared.
            		a = rootA.getAttribute(TrackerReportElement.CLONE_PARENT_ID.getKeyString());
            		if (a != null) {
            			if (createAsChild) {
            				a.setValue(cloneSrcId);
            			} else {
            				a.clearValues();
            			}
            		}
            		a = rootA.getAttribute(TrackerReportElement.CLONE_COMMENT.getKeyString());
            		if (a != null) {
            			a.setValue(comment);
            		}
            	} else {
            		allowSubmit = false;
            	}   
            }
        }
    	return allowSubmit;
    }

	/**
	 * customize behavior on change of effort/points
	 */
	private void attachAttributeChangedListener() {
		if (getModel() != null) {
			getModel().addModelListener(new TaskDataModelListener() {
				public void attributeChanged(TaskDataModelEvent event) {
					// If the autoSumming is changed and set to "Yes",
					// then do not allow the effort fields to be changed
					TaskAttribute taskAttribute = event.getTaskAttribute();
					// Only the exact lower-case value "true" counts here. While auto-summing is
					// on, the three effort editors are disabled.
					if (TrackerReportElement.AUTOSUMMINGEFFORTS.getKeyString().equalsIgnoreCase(taskAttribute.getId())) {
						boolean isAutoSumming = taskAttribute.getValue()
								.equals("true");
						boolean automation = false;
						if (estimatedHoursEditor != null) {
							((EffortAttributeEditor) estimatedHoursEditor).setEnabled(!isAutoSumming);
							automation = true;
						}
						if (actualHoursEditor != null) {
							((EffortAttributeEditor) actualHoursEditor).setEnabled(!isAutoSumming);
							automation = true;
						}
						if (remainingHoursEditor != null) {
							((EffortAttributeEditor) remainingHoursEditor).setEnabled(!isAutoSumming);
							automation = true;
						}
						// Re-applies the workflow field dispositions after toggling, so the rules
						// for the current status have the last word on which fields are enabled.
						if (automation) {
							enableDisableHiddenFields();
						}
					}
					if (TrackerReportElement.AUTOSUMMINGPOINTS.getKeyString().equalsIgnoreCase(taskAttribute.getId())) {
						boolean isAutoSummingPoints = taskAttribute.getValue()
								.equals("true");
						if (pointsEditor != null) {
							((NumericTextAttributeEditor) pointsEditor)
									.setEnabled(!isAutoSummingPoints);
							enableDisableHiddenFields();
						}
					}
					// A status change re-runs the full status check and shows its message, or
					// clears it when valid. For tasks, an endDate change updates currentEndDate.
					// Any other attribute is passed to updateAutoPopulateResetValue, and that
					// includes the auto-summing flags handled above.
					if (TrackerReportElement.STATUS.getKeyString().equalsIgnoreCase(taskAttribute.getId())) {
						IStatus status = validateStatusTransition(taskAttribute
								.getValue());
						if (status != Status.OK_STATUS) {
							getTaskEditor().setMessage(status.getMessage(),
									IMessageProvider.NONE);
						} else {
							getTaskEditor().setMessage(null,
									IMessageProvider.NONE);
						}
					}
					else if (getTask().getTaskId().startsWith("task") && taskAttribute.getId().equals("endDate")) {
						// Note the current end date, if different from the old
						// one, then appropriate logic can be fired when the
						// task is saved.
						currentEndDate = taskAttribute.getValue();
					} else {
					    // only update "last value set by user" when external influence
						updateAutoPopulateResetValue(taskAttribute);
					}
				}

			});
		}
	}

	/**
	 * Resets currentEndDate and reloads the from-status and original end date without rebuilding
	 * the helper. For an item not yet saved, the from-status and original end date are cleared.
	 */
	private void refreshWorkflowHelper() {
		currentEndDate = null;
		ITask task = getTask();
		ITaskDataWorkingCopy taskDataWorkingCopy;
		if (task != null) {
			try {
				taskDataWorkingCopy = TasksUi.getTaskDataManager()
						.getWorkingCopy(task);
				if (taskDataWorkingCopy != null) {
					// Uses the repository copy, not local edits, so the from-status and original
					// end date reflect the last synchronized state.
					TaskData taskData = taskDataWorkingCopy.getRepositoryData();
					if(taskData.isNew())
					{
						if(workflowHelper != null) {
							workflowHelper.setFromStatus(null);
						}
						originalEndDate = null;
					}
					else {
						TaskAttribute statusAttr = taskData.getRoot()
								.getMappedAttribute(TrackerReportElement.STATUS.getKeyString());
						if (statusAttr != null) {
							String statusValue = taskData.getAttributeMapper()
									.getValue(statusAttr);
							if (workflowHelper != null) {
								workflowHelper.setFromStatus(statusValue);
							}
						}
						TaskAttribute endDateAttr = taskData.getRoot()
								.getMappedAttribute("endDate");
						if (endDateAttr != null) {
							originalEndDate = endDateAttr.getValue();
						}
					}
				}
			} catch (CoreException e) {
				StatusHandler.log(e.getStatus());
			}
		}
	}
	
	/**
	 * creates the workflow helper for the tracker of the edited task
	 */
	private WorkflowHelper createWorkflowHelper() {
		// Builds a helper only when the folder id starts with "tracker". A MalformedURLException
		// is logged as a warning and leaves the helper null. For folder ids starting with "task",
		// the original end date is recorded instead.
		currentEndDate = null;
		WorkflowHelper aHelper = null;
		ITask task = getTask();
		ITaskDataWorkingCopy taskDataWorkingCopy;
		if (task != null) {
			try {
				taskDataWorkingCopy = TasksUi.getTaskDataManager()
						.getWorkingCopy(task);
				if (taskDataWorkingCopy != null) {
					TaskData taskData = taskDataWorkingCopy.getRepositoryData();
					TaskAttribute attr = taskData.getRoot()
							.getMappedAttribute(TrackerReportElement.FOLDERID.getKeyString());
					String taskId = attr == null ? null : attr.getValue();
					if (taskId != null && taskId.startsWith("tracker")) {
						try {
							aHelper = WorkflowHelper.create(
									getTaskRepository(), taskId,
									taskData.isNew());
						} catch (MalformedURLException me) {
							IStatus error = new Status(IStatus.WARNING,
									"com.galroto.ee.tracker.ui",
									Messages.TrackerTaskEditorPage_workflowHandlerError,
									me);
							TrackerUIPlugin.getDefault().getLog().log(error);
						}
					}
					if (taskId != null && taskId.startsWith("task")) {
						TaskAttribute endDateAttr = taskData.getRoot()
								.getMappedAttribute("endDate");
						if (endDateAttr != null) {
							originalEndDate = endDateAttr.getValue();
						}
					}
				}
			} catch (CoreException e) {
				TrackerUIPlugin.getDefault().getLog().log(e.getStatus());
			}
		}
		return aHelper;
	}

	/**
	 * Checks the status currently selected in the model. With no helper or no selected status, it
	 * passes.
	 */
	private IStatus validateStatusTransition() {
		if (workflowHelper == null) {
			return Status.OK_STATUS;
		}
		String newStatus = getSelectedStatus();
		if (newStatus != null) {
			return validateStatusTransition(newStatus);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Recolors required labels for the given status, applies field dispositions and auto-populated
	 * values, then checks the status against the helper's allowed statuses. The label and field
	 * steps run even when the transition is then rejected.
	 */
	private IStatus validateStatusTransition(final String selectedStatus) {
		if (workflowHelper == null) {
			return Status.OK_STATUS;
		}
		// font colors of required fields
		{
			// The first pass collects ids of fields that are always required and restores the
			// default color on every other live label, undoing earlier red marks.
			Set<String> alwaysRequiredEditors = new HashSet<String>();
			for (AbstractAttributeEditor editor : editors) {
				TaskAttribute taskAttr = editor.getTaskAttribute();
				if (TrackerArtifactUtil.isRequired(taskAttr)) {
					alwaysRequiredEditors.add(taskAttr.getId());
				} else {
					if (editor.getLabelControl() != null && !editor.getLabelControl().isDisposed()) {
						// Captured once, from the first live non-required label, and reused for
						// every later reset.
						if (defaultLabelColor == null) {
							defaultLabelColor = editor.getLabelControl().getForeground();
						}
						editor.getLabelControl().setForeground(defaultLabelColor);
					}
				}
			}

			// The second pass colors red the label of the first editor matching each field id the
			// workflow requires for this status.
			Set<String> requiredFields = workflowHelper.getRequiredFieldIds(selectedStatus);
			if (requiredFields != null && requiredFields.size() > 0) {

				String requiredId;
				for (String requiredField : requiredFields) {

					for (AbstractAttributeEditor editor : editors) {

						TaskAttribute editorTaskAttr = editor.getTaskAttribute();
						String editorId = editorTaskAttr == null ? null : editorTaskAttr.getId();
						// Editors without an attribute id are logged as a warning with the best
						// label available and skipped.
						if (editorId == null) {
							String name = editor.getLabel();
							if (name == null) {
								if (editorTaskAttr != null) {
									name = editorTaskAttr.getMetaData() != null ? editorTaskAttr
											.getMetaData().getLabel()
											: editorTaskAttr.toString();
								}
							}
							String msg = "Task attribute id is null for " + name;
							TrackerUIPlugin.getDefault().getLog().log(new Status(IStatus.WARNING, "com.galroto.ee.tracker.ui", msg));
							continue;
						}

						// Always-required fields are skipped, since the first pass leaves their
						// labels untouched.
						if (alwaysRequiredEditors.contains(editorId)) {
							continue;
						}

						requiredId = requiredField;
						if (requiredId == null || requiredId.isEmpty()) {
							continue;
						}

						// NOTE: treat actual/estimated hours and effort interchangeably, but not
						// the same, for the purposes of these rules

						if (TrackerReportElement.ACTUALHOURS.getTagName().equals(editorId)) {
							editorId = TrackerReportElement.ACTUALEFFORT.getTagName();				
						} else if (TrackerReportElement.ESTIMATEDHOURS.getTagName().equals(editorId)) {
							editorId = TrackerReportElement.ESTIMATEDEFFORT.getTagName();
						}
 
						// Both ids are mapped to effort names, so a rule naming actual hours marks
						// the actual effort editor, and a rule naming actual effort marks an
						// actual hours editor.
						if (TrackerReportElement.ACTUALHOURS.getTagName().equals(requiredId)) {
							requiredId = TrackerReportElement.ACTUALEFFORT.getTagName();				
						} else if (TrackerReportElement.ESTIMATEDHOURS.getTagName().equals(requiredId)) {
							requiredId = TrackerReportElement.ESTIMATEDEFFORT.getTagName();
						}

						if (editorId.equals(requiredId)) {
							if (editor.getLabelControl() != null && !editor.getLabelControl().isDisposed()) {
								editor.getLabelControl().setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
								// Only a live label is colored, and the break ends the search for
								// this required field; with a disposed label the search goes on.
								break;
							}
						}

					}
				}
			}
		}

		// enable/disable fields
		enableDisableHiddenFields(selectedStatus);
		
		// auto-populate fields
		autoPopulateData(selectedStatus);
		
		// status transition?
			
		Set<String> statuses = workflowHelper.getAllowedStatuses();
		// The allowed statuses come from the helper, relative to its from-status. A null set or a
		// status outside it fails.
		if (statuses != null && statuses.contains(selectedStatus)) {
			return Status.OK_STATUS;
		}
		// Builds the error text. For example, from "Open" with allowed statuses Closed and Pending
		// it gives "Allowed status transitions from [Open] are [Closed, Pending]", in the set's
		// iteration order, and "None" when there are none.
		String transitions = "None";
		String fromStatus = workflowHelper.getFromStatus();
		String validationMessage = "Allowed status transitions from [{0}] are [{1}]";
		String toStatusesString = "None";
		int numStatuses = statuses == null ? 0 : statuses.size();
		if (numStatuses > 0) {
			toStatusesString = "";
			int count = 0;
			for (String s : statuses) {
				if (count > 0) {
					toStatusesString += ", ";
				}
				toStatusesString += s;
				count++;
			}
		}
		transitions = toStatusesString;
		validationMessage = MessageFormat.format(validationMessage, fromStatus,
				transitions);
		return new Status(IStatus.ERROR, "com.galroto.ee.tracker.ui",
				validationMessage);
	}

	/**
	 * enable/disable attribute editors based on field disposition for currently
	 * selected status.
	 */
	private void enableDisableHiddenFields() {
		// Does nothing when no status is selected.
		if (workflowHelper == null) {
			return;
		}
		String selectedStatus = getSelectedStatus();
		if (selectedStatus != null) {
			enableDisableHiddenFields(selectedStatus);
		}
	}

	/**
	 * enable/disable attribute editors based on field disposition for specified
	 * status, if the workflow supports hidden fields.
	 */
	private void enableDisableHiddenFields(String status) {
		// Returns early unless the workflow supports hidden fields.
		if (workflowHelper == null || !workflowHelper.supportsHiddenFields()) {
			return;
		}
		Set<String> hiddenFields = workflowHelper.getHiddenFieldNames(status);
		Set<String> requiredFields = workflowHelper.getRequiredFieldIds(status);

		boolean effortsAutoSumming = isAutoSumming(TrackerReportElement.AUTOSUMMINGEFFORTS.getKeyString());
		boolean pointsAutoSumming = isAutoSumming(TrackerReportElement.AUTOSUMMINGPOINTS.getKeyString());

		for (AbstractAttributeEditor editor : editors) {
			if (editor.getControl() == null
					|| editor.getControl().isDisposed()) {
				continue;
			}
			// A true isHidden enables the editor. It becomes false, disabling the editor, when the
			// field is in the hidden set but not required for the status, or when points or effort
			// fields are being auto-summed. For example, ACTUALEFFORT with effort auto-summing on
			// is disabled even when the workflow lists nothing for it.
			boolean isHidden = true;
			String attId = editor.getTaskAttribute().getId();
			if (hiddenFields.contains(attId) && !requiredFields.contains(attId)) {
				isHidden = false;
			}
			if (isHidden
					&& ((pointsAutoSumming && TrackerReportElement.POINTS.getKeyString()
							.equals(attId))
							|| (effortsAutoSumming && (TrackerReportElement.ESTIMATEDEFFORT.getKeyString()
									.equals(attId)
									|| TrackerReportElement.ACTUALEFFORT.getKeyString()
											.equals(attId) || TrackerReportElement.REMAININGEFFORT.getKeyString()
									.equals(attId))))) {
				isHidden = false;
			}

			// Effort and numeric editors use their own setEnabled; other controls and labels are
			// changed only when their state differs.
			if (editor instanceof EffortAttributeEditor) {
				((EffortAttributeEditor) editor).setEnabled(isHidden);
			} else if (editor instanceof NumericTextAttributeEditor) {
				((NumericTextAttributeEditor) editor).setEnabled(isHidden);
			} else {
				if (editor.getControl().isEnabled() != isHidden) {
					editor.getControl().setEnabled(isHidden);
				}
			}
			if (editor.getLabelControl() != null) {
				if (editor.getLabelControl().isEnabled() != isHidden) {
					editor.getLabelControl().setEnabled(isHidden);
				}

			}
		}

	}

	// map from fieldId to list of values for auto populate fields to reset to if
	// edited
	// by the user AFTER an auto populate from status is triggered
	private Map<String, List<String>> autoPopulateResetLookup = null;
	// true if auto-populating
	private boolean autoPopulating = false;

	/**
	 * Fills fields with the values the workflow gives for this status, and restores fields
	 * populated by an earlier status to the value saved before that. Does nothing unless the
	 * workflow supports auto-populate.
	 */
	private void autoPopulateData(String status) {
		if (workflowHelper == null || !workflowHelper.supportsAutoPopulate()) {
			return;
		}

		// initialize reset map to return
		if (autoPopulateResetLookup == null) {
			autoPopulateResetLookup = new HashMap<String, List<String>>();
		}
		// This local map replaces the lookup at the end, so only fields populated or restored in
		// this call stay tracked.
		Map<String, List<String>> localResetLookup = new HashMap<String, List<String>>();

		// accumulate auto-populate values
		Map<String, List<String>> dataToPopulate = new HashMap<String, List<String>>();

		// editors lookup
		Map<String, AbstractAttributeEditor> editorsMap = null;

		Map<String, Collection<String>> statusFields = workflowHelper.getAutoPopulateData(status);
		if(statusFields != null) {
			for(String fieldId : statusFields.keySet()) {	
				Collection<String> fieldData = statusFields.get(fieldId);
				if(fieldData != null && !fieldData.isEmpty()) {
					
					// props to populate field
					if (editorsMap == null) {
						editorsMap = getFieldIdEditorMap();
					}
					AbstractAttributeEditor ae = editorsMap.containsKey(fieldId) ? editorsMap.get(fieldId) : null;
					if (ae != null) {
						Field field = TrackerArtifactUtil.getField(ae.getTaskAttribute());
						// skip user fields
						if (field != null && !IApplicationFolderConstants.FieldValueType.USER.getKeyString().equalsIgnoreCase(field.getValueType())) {
							
							boolean isSelectionList = IApplicationFolderConstants.FieldType.MULTISELECT.getKeyString().equalsIgnoreCase(field.getFieldType()) ||
							IApplicationFolderConstants.FieldType.SINGLE_SELECT.getKeyString().equalsIgnoreCase(field.getFieldType());
							boolean needsConversion =  isSelectionList ||
								IApplicationFolderConstants.FieldValueType.DATE.getKeyString().equalsIgnoreCase(field.getValueType()) ||
								IApplicationFolderConstants.FieldValueType.USER.getKeyString().equalsIgnoreCase(field.getValueType());
							
							// convert fieldData id values to TF field values
							List<String> convValues = new ArrayList<String>();
							for(String value : fieldData) {
								if(needsConversion) {
									if(IApplicationFolderConstants.FieldValueType.DATE.getKeyString().equalsIgnoreCase(field.getValueType())) {
										try {
											// Dates are parsed with the default-locale format from
											// DateFormat.getDateInstance and stored as epoch
											// milliseconds in text. Values that do not parse are
											// dropped.
											Date d = SimpleDateFormat.getDateInstance().parse(value);
											convValues.add(Long.toString(d.getTime()));
										}
										catch(ParseException pe) {
											continue;
										}
									} 
									else if (IApplicationFolderConstants.FieldValueType.USER.getKeyString().equalsIgnoreCase(field.getValueType())) { 
										// user values are ignored
									}
									else {
										// Selection values whose id starts with "fldv" are
										// replaced by their display value from the field
										// definition, and ids with no match are dropped. Other
										// values are kept as given.
										if(value.startsWith("fldv")) {
											Field.FieldValue fv = TrackerArtifactUtil.getFieldValue(field, value);
											if(fv != null) {
												convValues.add(fv.getValue());
											}
										}
										else {
											convValues.add(value);
										}
									}
								}
								else {
									convValues.add(value);
								}
							}
							if(convValues != null && !convValues.isEmpty()) {
								List<String> resetValue = null;
								// A field already populated last time keeps its earlier saved
								// value; otherwise the current values are copied. For example,
								// field F holding [A] that the status sets to [B] saves [A] as its
								// reset value.
								if(autoPopulateResetLookup.containsKey(fieldId)) {
									resetValue = autoPopulateResetLookup.get(fieldId);
								} else {
									resetValue = new ArrayList<String>(ae.getTaskAttribute().getValues());
								}
								localResetLookup.put(fieldId, resetValue);
								dataToPopulate.put(fieldId, convValues);
							}
						}
					}
				}
			}
		}
		
		// reactivate deposed reset values
		for(String fieldId : autoPopulateResetLookup.keySet()) {

			// skip requested if already present
			if(dataToPopulate.containsKey(fieldId)) {
				continue;
			}
			// Fields tracked from before but not populated by this status get their saved value
			// back and stay tracked. In the example, leaving that status sets F back to [A].
			List<String> resetValue = autoPopulateResetLookup.get(fieldId);
			localResetLookup.put(fieldId, resetValue);
			dataToPopulate.put(fieldId, resetValue);
		}

		// populate fields
		if (!dataToPopulate.isEmpty()) {
			try {
				// While set, this flag stops the listener from treating the changes below as user
				// edits. The finally block clears it even if an update fails.
				autoPopulating = true;
				if (editorsMap == null) {
					editorsMap = getFieldIdEditorMap();
				}
				for (String fieldId : dataToPopulate.keySet()) {

					AbstractAttributeEditor ae = editorsMap.get(fieldId);
					List<String> fieldValues = dataToPopulate.get(fieldId);

					// set and update model with status-driven values
					TaskAttribute ta = ae.getTaskAttribute();
					ta.setValues(fieldValues);
					// Notifies the model so listeners and the editor see the new values just as
					// they would a user edit.
					getModel().attributeChanged(ta);

				}
			} finally {
				autoPopulating = false;
			}
		}

		// replace last external value set with latest from local map
		autoPopulateResetLookup.clear();
		// The old map is emptied and the local one takes its place. Saved value lists carried over
		// are the same list objects.
		autoPopulateResetLookup = localResetLookup;
	}

	/**
	 * update "last value set by user" if external influence,
	 * does nothing while autoPopulating
	 * call from listener
	 * @param attr TaskAttribute
	 */
	private void updateAutoPopulateResetValue(TaskAttribute attr) {
	    // Overwrites the saved list in place with the user's new values. In the example, a user
	    // change of F to [C] after auto-populate makes [C] the value restored when the status
	    // moves on.
	    if(! autoPopulating && autoPopulateResetLookup != null) {
	    	String id = attr.getMetaData().getValue("fieldId");
	    	if(id != null && autoPopulateResetLookup.containsKey(id)) {
	    		List<String> values = autoPopulateResetLookup.get(id);
	    		values.clear();
	    		values.addAll(attr.getValues());
	    	}
	    }
	}
	
	/**
	 * Maps each "fieldId" metadata value to the first editor that has it. Editors with no
	 * attribute, or a null or empty field id, are left out.
	 */
	private Map<String, AbstractAttributeEditor> getFieldIdEditorMap() {
		Map<String, AbstractAttributeEditor> edMap = new HashMap<String, AbstractAttributeEditor>();
		for (AbstractAttributeEditor e : editors) {
			if (e.getTaskAttribute() != null) {
				String fid = e.getTaskAttribute().getMetaData()
						.getValue("fieldId");
				if (fid != null && !fid.isEmpty()
						&& !edMap.containsKey(fid)) {
					edMap.put(fid, e);
				}
			}
		}
		return edMap;
	}

	/**
	 * Reads the working model, so the result is the status the user has selected, saved or not;
	 * null when the model, task data or attribute is missing.
	 */
	private String getSelectedStatus() {
		// Use the currently selected status if any, to do
		// the validation
		if (getModel() != null) {
			TaskDataModel tdm = getModel();
			if (tdm.getTaskData() != null) {
				TaskData td = tdm.getTaskData();
				TaskAttribute statusAttribute = td.getRoot()
						.getMappedAttribute("task.common.status");
				if (statusAttribute != null) {
					return statusAttribute.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Boolean.valueOf accepts "true" in any case. A missing attribute counts as not auto-summing.
	 */
	private boolean isAutoSumming(String autoSummingFlag) {
		TaskAttribute attr = getModel().getTaskData().getRoot().getAttribute(
				autoSummingFlag);
		if (attr != null) {
			if (Boolean.valueOf(attr.getValue())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Passes the helper's from-status, its transitions and the edited task data to the shared
	 * constraint check; with no helper, it passes.
	 */
	private IStatus validateWorkflowConstraints() {
		if (workflowHelper == null) {
			return Status.OK_STATUS;
		}

		String fromStatus = workflowHelper.getFromStatus();
		Set<WorkflowTransition> transitions = workflowHelper.getTransitions();
		TaskData td = getModel().getTaskData();

		return TrackerArtifactUtil.validateWorkflowTransitionConstraints(
				fromStatus, transitions, td);

	}

	/**
	 * Does nothing unless the new-comment editor is a RichTextAttributeEditor. The editor is shown
	 * first so its viewer exists.
	 */
	public void appendTextToNewComment(String text) {
		if (newCommentEditor != null) {
			if (newCommentEditor instanceof RichTextAttributeEditor) {
				RichTextAttributeEditor commentEditor = (RichTextAttributeEditor) newCommentEditor;
				
				{
					 commentEditor.showEditor();

			            StringBuffer newText = new StringBuffer();
			            String existingComment = commentEditor.getViewer().getDocument().get();
			            if (newText.length() != 0) {
			                newText.append("\n");
			            }
			            newText.append(existingComment);
			            // The text is appended directly after the existing comment, with no
			            // separator added between them.
			            newText.append(text);
			            commentEditor.getViewer().getDocument().set(newText.toString());
			            TaskAttribute attribute = getModel().getTaskData().getRoot().getMappedAttribute(TaskAttribute.COMMENT_NEW);
						if(attribute != null) {
							attribute.setValue(newText.toString());
							// Writing the attribute and notifying the model makes the editor see
							// the change; the caret then moves to the end and is scrolled into
							// view.
							getModel().attributeChanged(attribute);
						}
			            commentEditor.getViewer().getTextWidget().setCaretOffset(newText.length());
			            commentEditor.getViewer().getTextWidget().showSelection();
				}
			}
		}
	}
	
	
	@Override
	public void fillToolBar(IToolBarManager toolBarManager) {
		
		// Only tracker items get the refresh action, placed after a separator and ahead of the
		// base page's tool items.
		if (!isTask()) {
			toolBarManager.add(new Separator());
			SynchronizeAction synchAction = new SynchronizeAction("icon-refresh-tracker-data");
			synchAction.setText(Messages.TrackerTaskEditorPage_3);
			toolBarManager.add(synchAction);
		}
		
		super.fillToolBar(toolBarManager);
	}
	
	/*
	 * Provides refresh tracker data and workflow data action for the toolbar
	 */
	class SynchronizeAction extends Action {
		/**
		 * Takes the icon from the plugin image registry under the given key.
		 */
		public SynchronizeAction(String iconpath) {
			setImageDescriptor(TrackerUIPlugin.getDefault()
					.getImageRegistry().getDescriptor(iconpath));
		}
		
		@Override
		public void run() {
			// Cleared first so an error from an earlier run is not reported again.
			ex = null;
			
			BusyIndicator.showWhile(Display.getDefault(), new Runnable() {

				public void run() {
					try {
						// Refreshes repository data for the tracker, then rebuilds the workflow
						// helper. If the refresh throws, the helper is not rebuilt.
						refreshTrackerData();	
						workflowHelper = createWorkflowHelper();
					 } catch (Exception e) {
						 ex = e;
					 }	 
				}
			});
			
			 if (ex != null) {
				 Status ss = new Status(IStatus.ERROR, "com.galroto.ee.tracker.ui", getTask().getTaskId() + ": " + ex.getMessage());
				 IStatus[] errors = new IStatus[]{ss};
					MultiStatus multiStatus = new MultiStatus(
							"com.galroto.ee.tracker.ui",
							IStatus.ERROR,
							errors,
							Messages.TrackerTaskEditorPage_reviewError,
							null);
					ErrorDialog.openError(Display.getDefault().getActiveShell(),
							Messages.TrackerTaskEditorPage_4,
							Messages.TrackerTaskEditorPage_5,
							multiStatus);
			} else {
				// A new item has nothing to fetch from the server, so the form is just refreshed
				// later on the UI thread with a busy indicator. Existing items are synchronized
				// through Mylyn's editor synchronize action.
				boolean isNewTask = (getModel() != null && getModel().getTaskData() != null && getModel().getTaskData().isNew());
				if (isNewTask) {
					PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
						public void run() {
							try {
								showBusy(true);
								refresh();
							} finally {
								showBusy(false);
							}
						}

					});
					
				} 
				else { 
					SynchronizeEditorAction sea = new SynchronizeEditorAction();
					sea.selectionChanged(new StructuredSelection(getTaskEditor()));
					sea.run();
				}
			}

		}

	
	}


	/**
	 * Reloads repository metadata for the edited item's tracker and its project. Any failure is
	 * thrown to SynchronizeAction, which reports it.
	 */
	private void refreshTrackerData() throws Exception {
		
		TrackerClientManager manager = TrackerCorePlugin
			.getDefault().getRepositoryConnector()
			.getClientManager();

		// Determine which repository the task belongs to
		String repoUrl = null;
		TaskData td = (getModel() != null ? getModel().getTaskData() : null);
		if (td != null) {
			repoUrl = td.getRepositoryUrl();
		}
		// Falls back to the task's repository URL when the task data has none.
		if (repoUrl == null || repoUrl.isEmpty()) {
			repoUrl = getTask().getRepositoryUrl();
		}
		
		TrackerSoapClient proxy = manager.getClient(TasksUi
		.getRepositoryManager().getRepository(
				"galroto.tracker",
				repoUrl));
		if(proxy != null) {
			// 1st get tracker for item being edited
			String trackerId = getModel().getTaskData().getRoot().getMappedAttribute(TrackerReportElement.FOLDERID.getKeyString()).getValue();
			Tracker tracker = proxy.getRepositoryData().getTracker(trackerId);

			// 2nd get the project for that folder
			Project project = proxy.getRepositoryData().getProject(tracker.getProjectId()); 

			// final refresh for project folders
			proxy.updateRepositoryTrackerFor(project, tracker);
			proxy.updateRepositoryPlanningFoldersFor(project);
			proxy.updateRepositoryReleasesFor(project);
			proxy.updateRepositoryTeamsFor(project);
			proxy.updateRepositoryTagsFor(project);			
		}
	}

}
