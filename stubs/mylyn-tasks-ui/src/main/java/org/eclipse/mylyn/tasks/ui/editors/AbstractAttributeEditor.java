// Stand-in for the Mylyn task UI: edits one attribute of the task data
package org.eclipse.mylyn.tasks.ui.editors;

import org.eclipse.core.runtime.Assert;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMapper;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.mylyn.tasks.core.data.TaskDataModelEvent;
import org.eclipse.mylyn.tasks.core.data.TaskDataModelListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Shows one attribute of the task data model and writes the user's changes
 * back to it. While its control lives, the editor is refreshed when someone
 * else changes the attribute in the model.
 */
public abstract class AbstractAttributeEditor {

	private final TaskDataModel manager;

	private final TaskAttribute taskAttribute;

	private Control control;

	private Label labelControl;

	private LayoutHint layoutHint;

	private boolean readOnly;

	private boolean decorationEnabled = true;

	private boolean notifying;

	private final TaskDataModelListener modelListener = new TaskDataModelListener() {
		@Override
		public void attributeChanged(TaskDataModelEvent event) {
			if (!notifying && event.getTaskAttribute() == taskAttribute && control != null && !control.isDisposed()
					&& shouldAutoRefresh()) {
				refresh();
			}
		}
	};

	public AbstractAttributeEditor(TaskDataModel manager, TaskAttribute taskAttribute) {
		Assert.isNotNull(manager);
		Assert.isNotNull(taskAttribute);
		this.manager = manager;
		this.taskAttribute = taskAttribute;
		this.readOnly = taskAttribute.getMetaData().isReadOnly();
	}

	public abstract void createControl(Composite parent, FormToolkit toolkit);

	public void createLabelControl(Composite composite, FormToolkit toolkit) {
		labelControl = toolkit.createLabel(composite, getLabel());
	}

	/**
	 * @return the attribute's label, ending with a colon
	 */
	public String getLabel() {
		String label = getAttributeMapper().getLabel(taskAttribute);
		if (label == null) {
			return ""; //$NON-NLS-1$
		}
		return label.endsWith(":") ? label : label + ":"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public Label getLabelControl() {
		return labelControl;
	}

	public Control getControl() {
		return control;
	}

	protected void setControl(Control control) {
		this.control = control;
		if (control != null) {
			manager.addModelListener(modelListener);
			control.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					manager.removeModelListener(modelListener);
				}
			});
		}
	}

	public TaskAttribute getTaskAttribute() {
		return taskAttribute;
	}

	public TaskDataModel getModel() {
		return manager;
	}

	public TaskAttributeMapper getAttributeMapper() {
		return taskAttribute.getTaskData().getAttributeMapper();
	}

	/**
	 * Tells the model that this editor changed its attribute.
	 */
	protected void attributeChanged() {
		notifying = true;
		try {
			manager.attributeChanged(taskAttribute);
		} finally {
			notifying = false;
		}
	}

	/**
	 * Shows the attribute's current value again; does nothing by default.
	 */
	public void refresh() {
	}

	/**
	 * @return whether a change of the attribute in the model refreshes this
	 *         editor
	 */
	protected boolean shouldAutoRefresh() {
		return true;
	}

	public LayoutHint getLayoutHint() {
		return layoutHint;
	}

	public void setLayoutHint(LayoutHint layoutHint) {
		this.layoutHint = layoutHint;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/**
	 * @return whether the editor's control is marked when its attribute has
	 *         changes
	 */
	public boolean isDecorationEnabled() {
		return decorationEnabled;
	}

	public void setDecorationEnabled(boolean decorationEnabled) {
		this.decorationEnabled = decorationEnabled;
	}

}
