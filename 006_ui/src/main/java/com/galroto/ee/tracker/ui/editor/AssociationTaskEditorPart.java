/*
 * Shows an artifact's associations in a sortable table inside an editor section and edits them
 * only in the task data: an addition is appended to the NEWASSOCIATIONS attribute and a deletion
 * either trims that attribute or is appended to DELETEDASSOCIATIONS, each entry ended by
 * SEPARATOR. After each change the model is told which attributes changed, and refreshAssociations
 * reads the list anew from the task data, resetting the table, the count in the title and the
 * delete button. The context menu, the buttons and a double-click all run the same add, delete and
 * open methods.
 */
package com.galroto.ee.tracker.ui.editor;

import com.galroto.ee.tracker.core.TrackerArtifactUtil;
import com.galroto.ee.tracker.core.model.Association;
import com.galroto.ee.tracker.core.model.TrackerReportElement;
import com.galroto.ee.tracker.ui.wizard.NewAssociationWizardDialog;

import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.ui.TasksUiUtil;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPart;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * The associations of an artifact or task with other items. Associations
 * added or deleted here are kept in the task data and posted when the task
 * is submitted.
 */
public class AssociationTaskEditorPart extends AbstractTaskEditorPart {

	/** Separates the associations in the task data's attributes. */
	static final String SEPARATOR = "_%_"; //$NON-NLS-1$

	/** Separates an added association's target from its comment. */
	static final String COMMENT_SEPARATOR = ","; //$NON-NLS-1$

	/**
	 * The first column has no header text; each column's width sits at the same index in
	 * COLUMN_WIDTHS, so both arrays must keep the same length.
	 */
	private static final String[] COLUMNS = { "", Messages.AssociationTaskEditorPart_id, //$NON-NLS-1$
			Messages.AssociationTaskEditorPart_title, Messages.AssociationTaskEditorPart_createdBy,
			Messages.AssociationTaskEditorPart_date, Messages.AssociationTaskEditorPart_comment };

	/**
	 * Pixel widths for the columns, matched to COLUMNS by index.
	 */
	private static final int[] COLUMN_WIDTHS = { 22, 75, 250, 100, 130, 250 };

	/**
	 * Only its id is used, handed to the new association dialog.
	 */
	private final ITask task;

	private Section section;

	private TableViewer tableViewer;

	/**
	 * Kept so updateEnablement can enable it only while rows are selected; the add button needs no
	 * such check.
	 */
	private Button deleteButton;

	/**
	 * The three actions are shared by the context menu; the buttons call the same methods
	 * directly.
	 */
	private final Action addAction = new Action(Messages.AssociationTaskEditorPart_add) {
		@Override
		public void run() {
			addAssociation();
		}
	};

	private final Action deleteAction = new Action(Messages.AssociationTaskEditorPart_delete) {
		@Override
		public void run() {
			deleteAssociations();
		}
	};

	private final Action openAction = new Action(Messages.AssociationTaskEditorPart_open) {
		@Override
		public void run() {
			openTargets();
		}
	};

	public AssociationTaskEditorPart(ITask task) {
		this.task = task;
		setPartName(Messages.AssociationTaskEditorPart_associations);
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		section = createSection(parent, toolkit, false);
		Composite composite = toolkit.createComposite(section);
		composite.setLayout(new GridLayout(1, false));

		// SWT.MULTI lets several rows be selected at once, which deleteAssociations and
		// openTargets loop over.
		Table table = toolkit.createTable(composite, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL
				| SWT.V_SCROLL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tableData.heightHint = 100;
		table.setLayoutData(tableData);
		for (int i = 0; i < COLUMNS.length; i++) {
			TableColumn column = new TableColumn(table, SWT.LEFT, i);
			column.setText(COLUMNS[i]);
			column.setWidth(COLUMN_WIDTHS[i]);
		}
		tableViewer = new TableViewer(table);
		tableViewer.setContentProvider(ArrayContentProvider.getInstance());
		tableViewer.setLabelProvider(new AssociationTableLabelProvider(new LabelProvider(), null));
		TableViewerSorter sorter = new TableViewerSorter();
		// Starts sorted on column 1, the id column.
		sorter.setSortColumn(1);
		tableViewer.setSorter(sorter);
		tableViewer.addOpenListener(event -> openTargets());
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				updateEnablement();
			}
		});

		MenuManager menuManager = new MenuManager();
		// The menu is emptied before each showing, so delete and open are added only when the
		// table has a selection at that moment.
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				manager.add(addAction);
				if (!tableViewer.getSelection().isEmpty()) {
					manager.add(deleteAction);
					manager.add(openAction);
				}
			}
		});
		table.setMenu(menuManager.createContextMenu(table));

		Composite buttons = toolkit.createComposite(composite);
		buttons.setLayout(new GridLayout(2, true));
		Button addButton = toolkit.createButton(buttons, Messages.AssociationTaskEditorPart_add, SWT.PUSH);
		addButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				addAssociation();
			}
		});
		deleteButton = toolkit.createButton(buttons, Messages.AssociationTaskEditorPart_delete, SWT.PUSH);
		deleteButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				deleteAssociations();
			}
		});

		toolkit.paintBordersFor(composite);
		section.setClient(composite);
		setSection(toolkit, section);
		// Runs last because it uses the viewer, the section and the delete button, which must
		// exist first.
		refreshAssociations();
	}

	/**
	 * Read anew on each call rather than cached, so every caller sees the task data as it stands.
	 */
	private Set<Association> getAssociations() {
		return TrackerArtifactUtil.getAssociationsFromTaskData(getTaskData(),
				getTaskEditorPage().getTaskRepository().getUserName());
	}

	private void refreshAssociations() {
		Set<Association> associations = getAssociations();
		tableViewer.setInput(associations);
		// The title shows the count, bound into the message's placeholder.
		section.setText(NLS.bind(Messages.AssociationTaskEditorPart_associationsCount, associations.size()));
		// The title's length may change with the count, so the parent is laid out again.
		section.getParent().layout(true);
		updateEnablement();
	}

	private void updateEnablement() {
		boolean selected = !tableViewer.getSelection().isEmpty();
		deleteButton.setEnabled(selected);
	}

	private void addAssociation() {
		NewAssociationWizardDialog dialog = new NewAssociationWizardDialog(section.getShell(), task.getTaskId(),
				getAssociations());
		// Cancelling, or finishing without an association, leaves the task data untouched.
		if (dialog.open() == Window.OK && dialog.getNewAssociation() != null) {
			addAssociation(getTaskData(), dialog.getNewAssociation());
			getModel().attributeChanged(getAttribute(getTaskData(), TrackerReportElement.NEWASSOCIATIONS));
			refreshAssociations();
		}
	}

	private void deleteAssociations() {
		TaskData taskData = getTaskData();
		boolean changed = false;
		// Uses |= rather than ||, so every selected association is processed even after an earlier
		// one reported a change.
		for (Object element : ((IStructuredSelection) tableViewer.getSelection()).toList()) {
			changed |= deleteAssociation(taskData, (Association) element);
		}
		if (changed) {
			// Both attributes are reported, since a deletion may have trimmed the first or
			// appended to the second.
			getModel().attributeChanged(getAttribute(taskData, TrackerReportElement.NEWASSOCIATIONS));
			getModel().attributeChanged(getAttribute(taskData, TrackerReportElement.DELETEDASSOCIATIONS));
			refreshAssociations();
		}
	}

	private void openTargets() {
		String repositoryUrl = getTaskEditorPage().getTaskRepository().getRepositoryUrl();
		for (Object element : ((IStructuredSelection) tableViewer.getSelection()).toList()) {
			// Each target opens by the repository URL followed by /sf/go/ and the target item.
			TasksUiUtil.openTask(repositoryUrl + "/sf/go/" + ((Association) element).getTargetItem()); //$NON-NLS-1$
		}
	}

	/**
	 * Keeps an association to add in the task data.
	 */
	static void addAssociation(TaskData taskData, Association association) {
		// For target T1 with comment note, an empty value becomes T1,note_%_; a null description
		// gives T1,_%_.
		TaskAttribute attribute = getAttribute(taskData, TrackerReportElement.NEWASSOCIATIONS);
		String comment = association.getDescription() == null ? "" : association.getDescription(); //$NON-NLS-1$
		attribute.setValue(attribute.getValue() + association.getTargetItem() + COMMENT_SEPARATOR + comment
				+ SEPARATOR);
	}

	/**
	 * Keeps an association to delete in the task data: one added and not
	 * posted yet is dropped, any other is marked deleted.
	 * 
	 * @return whether the task data changed
	 */
	static boolean deleteAssociation(TaskData taskData, Association association) {
		// Already deleted: nothing changes and false is returned, so the caller skips notifying.
		if (association.isDeleted()) {
			return false;
		}
		if (association.isNew()) {
			TaskAttribute attribute = getAttribute(taskData, TrackerReportElement.NEWASSOCIATIONS);
			StringBuilder kept = new StringBuilder();
			// Rebuilds the list without this target: from T1,a_%_T2,b_%_ removing T2 leaves
			// T1,a_%_. Matching on the target plus the comma keeps T12 when T1 is removed, and
			// empty pieces, such as the one after a trailing separator, are dropped.
			for (String added : attribute.getValue().split(SEPARATOR)) {
				if (added.length() > 0 && !added.startsWith(association.getTargetItem() + COMMENT_SEPARATOR)) {
					kept.append(added).append(SEPARATOR);
				}
			}
			attribute.setValue(kept.toString());
		} else {
			TaskAttribute attribute = getAttribute(taskData, TrackerReportElement.DELETEDASSOCIATIONS);
			// An association already on the server is marked by its target alone, with no comment,
			// e.g. T3_%_.
			attribute.setValue(attribute.getValue() + association.getTargetItem() + SEPARATOR);
		}
		return true;
	}

	/**
	 * Creates the attribute when absent, so callers can always read and append to its value.
	 */
	private static TaskAttribute getAttribute(TaskData taskData, TrackerReportElement element) {
		TaskAttribute attribute = taskData.getRoot().getAttribute(element.getKeyString());
		if (attribute == null) {
			attribute = taskData.getRoot().createAttribute(element.getKeyString());
		}
		return attribute;
	}

}
