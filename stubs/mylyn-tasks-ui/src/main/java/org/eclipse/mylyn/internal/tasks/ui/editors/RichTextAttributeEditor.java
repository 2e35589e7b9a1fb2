// Stand-in for the Mylyn task UI: edits a long text attribute in a text viewer
package org.eclipse.mylyn.internal.tasks.ui.editors;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.mylyn.tasks.ui.editors.AbstractAttributeEditor;
import org.eclipse.mylyn.tasks.ui.editors.LayoutHint;
import org.eclipse.mylyn.tasks.ui.editors.LayoutHint.ColumnSpan;
import org.eclipse.mylyn.tasks.ui.editors.LayoutHint.RowSpan;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A {@link TextViewer} on the attribute's value; its control is the viewer's
 * {@link StyledText}. Task links in the text are not detected.
 */
public class RichTextAttributeEditor extends AbstractAttributeEditor {

	private TextViewer viewer;

	private boolean refreshing;

	public RichTextAttributeEditor(TaskDataModel manager, TaskRepository taskRepository, TaskAttribute taskAttribute) {
		super(manager, taskAttribute);
		setLayoutHint(new LayoutHint(RowSpan.MULTIPLE, ColumnSpan.MULTIPLE));
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		// This stub builds a plain TextViewer and never uses the constructor's taskRepository
		// argument; the Mylyn editor builds a source viewer from that repository, with spell
		// checking and hyperlinks.
		viewer = new TextViewer(parent, SWT.FLAT | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		viewer.setDocument(new Document(getValue()));
		viewer.setEditable(!isReadOnly());
		StyledText textWidget = viewer.getTextWidget();
		textWidget.setData(FormToolkit.KEY_DRAW_BORDER, FormToolkit.TEXT_BORDER);
		toolkit.adapt(textWidget, true, false);
		if (!isReadOnly()) {
			viewer.getDocument().addDocumentListener(new IDocumentListener() {
				public void documentAboutToBeChanged(DocumentEvent event) {
				}

				public void documentChanged(DocumentEvent event) {
					if (!refreshing) {
						setValue(viewer.getDocument().get());
					}
				}
			});
		}
		setControl(textWidget);
	}

	public TextViewer getViewer() {
		return viewer;
	}

	/**
	 * Makes the text editable (unless the editor is read-only) and gives it the
	 * focus.
	 */
	public void showEditor() {
		if (viewer != null && !viewer.getTextWidget().isDisposed()) {
			viewer.setEditable(!isReadOnly());
			viewer.getTextWidget().setFocus();
		}
	}

	public String getValue() {
		return getAttributeMapper().getValue(getTaskAttribute());
	}

	public void setValue(String value) {
		getAttributeMapper().setValue(getTaskAttribute(), value);
		attributeChanged();
	}

	@Override
	public void refresh() {
		if (viewer != null && !viewer.getTextWidget().isDisposed() && !viewer.getDocument().get().equals(getValue())) {
			refreshing = true;
			try {
				viewer.getDocument().set(getValue());
			} finally {
				refreshing = false;
			}
		}
	}

}
