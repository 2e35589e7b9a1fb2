// Stand-in for the Mylyn task UI: the comments of the task
package org.eclipse.mylyn.internal.tasks.ui.editors;

import java.text.DateFormat;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.mylyn.tasks.core.IRepositoryPerson;
import org.eclipse.mylyn.tasks.core.ITaskComment;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * A section with each comment: who wrote it when, and its text.
 */
public class TaskEditorCommentPart extends AbstractTaskEditorPart {

	public TaskEditorCommentPart() {
		setPartName(TaskEditorOutlineNode.LABEL_COMMENTS);
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		TaskAttributeMapper mapper = getTaskData().getAttributeMapper();
		List<TaskAttribute> commentAttributes = mapper.getAttributesByType(getTaskData(), TaskAttribute.TYPE_COMMENT);
		setPartName(TaskEditorOutlineNode.LABEL_COMMENTS + " (" + commentAttributes.size() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		Section section = createSection(parent, toolkit, !commentAttributes.isEmpty());
		Composite composite = toolkit.createComposite(section);
		composite.setLayout(new GridLayout());
		for (TaskAttribute commentAttribute : commentAttributes) {
			ITaskComment comment = TasksUiPlugin.getRepositoryModel().createTaskComment(commentAttribute);
			if (comment == null) {
				continue;
			}
			mapper.updateTaskComment(comment, commentAttribute);
			// Each comment here is just a bold header label and a wrapped text label, while
			// Mylyn's comment part gives each comment its own expandable section.
			Label header = toolkit.createLabel(composite, getHeader(comment));
			header.setFont(JFaceResources.getBannerFont());
			Label text = toolkit.createLabel(composite, comment.getText() == null ? "" : comment.getText(), SWT.WRAP); //$NON-NLS-1$
			GridDataFactory.fillDefaults().grab(true, false).hint(500, SWT.DEFAULT).indent(10, 0).applyTo(text);
		}
		section.setClient(composite);
		setSection(toolkit, section);
	}

	private String getHeader(ITaskComment comment) {
		StringBuilder header = new StringBuilder();
		if (comment.getNumber() > 0) {
			header.append('#').append(comment.getNumber()).append(' ');
		}
		IRepositoryPerson author = comment.getAuthor();
		if (author != null) {
			header.append(author.getName() != null ? author.getName() : author.getPersonId());
		}
		if (comment.getCreationDate() != null) {
			header.append(", ").append( //$NON-NLS-1$
					DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(comment.getCreationDate()));
		}
		return header.toString();
	}

}
