// Stand-in for the Mylyn task UI: the attachments of the task
package org.eclipse.mylyn.internal.tasks.ui.editors;

import java.text.DateFormat;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.IRepositoryPerson;
import org.eclipse.mylyn.tasks.core.ITaskAttachment;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;
import org.eclipse.mylyn.tasks.ui.TasksUiUtil;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * A section with a table of the attachments; double-clicking one opens its
 * URL.
 */
public class TaskEditorAttachmentPart extends AbstractTaskEditorPart {

	private static final String[] COLUMNS = { "Name", "Description", "Size", "Creator", "Created" };

	public TaskEditorAttachmentPart() {
		setPartName("Attachments");
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		TaskAttributeMapper mapper = getTaskData().getAttributeMapper();
		List<TaskAttribute> attachmentAttributes = mapper.getAttributesByType(getTaskData(),
				TaskAttribute.TYPE_ATTACHMENT);
		setPartName("Attachments (" + attachmentAttributes.size() + ")"); //$NON-NLS-2$
		Section section = createSection(parent, toolkit, !attachmentAttributes.isEmpty());
		Composite composite = toolkit.createComposite(section);
		composite.setLayout(new GridLayout());
		if (!attachmentAttributes.isEmpty()) {
			final Table table = toolkit.createTable(composite, SWT.SINGLE | SWT.FULL_SELECTION);
			table.setHeaderVisible(true);
			for (String column : COLUMNS) {
				new TableColumn(table, SWT.LEFT).setText(column);
			}
			DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
			for (TaskAttribute attachmentAttribute : attachmentAttributes) {
				ITaskAttachment attachment = TasksUiPlugin.getRepositoryModel().createTaskAttachment(
						attachmentAttribute);
				if (attachment == null) {
					continue;
				}
				mapper.updateTaskAttachment(attachment, attachmentAttribute);
				IRepositoryPerson author = attachment.getAuthor();
				TableItem item = new TableItem(table, SWT.NONE);
				item.setText(new String[] { text(attachment.getFileName()), text(attachment.getDescription()),
						attachment.getLength() > 0 ? attachment.getLength() + " bytes" : "", //$NON-NLS-2$
						author == null ? "" : text(author.getName() != null ? author.getName() : author.getPersonId()), //$NON-NLS-1$
						attachment.getCreationDate() == null ? "" : dateFormat.format(attachment.getCreationDate()) }); //$NON-NLS-1$
				item.setData(attachment);
			}
			for (TableColumn column : table.getColumns()) {
				column.pack();
			}
			table.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					ITaskAttachment attachment = (ITaskAttachment) e.item.getData();
					if (attachment != null && attachment.getUrl() != null) {
						TasksUiUtil.openUrl(attachment.getUrl());
					}
				}
			});
			GridDataFactory.fillDefaults().grab(true, false).applyTo(table);
		} else {
			toolkit.createLabel(composite, "The task has no attachments.");
		}
		toolkit.paintBordersFor(composite);
		section.setClient(composite);
		setSection(toolkit, section);
	}

	private static String text(String value) {
		return value == null ? "" : value; //$NON-NLS-1$
	}

}
