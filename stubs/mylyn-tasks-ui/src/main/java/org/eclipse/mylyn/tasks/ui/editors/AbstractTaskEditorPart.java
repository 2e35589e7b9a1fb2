// Stand-in for the Mylyn task UI: a part (mostly a section) of a task editor page
package org.eclipse.mylyn.tasks.ui.editors;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskData;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * A part of an {@link AbstractTaskEditorPage}, created by a
 * {@link TaskEditorPartDescriptor}. The page adds it to its managed form,
 * initializes it and then lets it create its control.
 */
public abstract class AbstractTaskEditorPart extends AbstractFormPart {

	private AbstractTaskEditorPage taskEditorPage;

	private Control control;

	private String partId;

	private String partName;

	private boolean expandVertically;

	public abstract void createControl(Composite parent, FormToolkit toolkit);

	public void initialize(AbstractTaskEditorPage taskEditorPage) {
		this.taskEditorPage = taskEditorPage;
	}

	public AbstractTaskEditorPage getTaskEditorPage() {
		return taskEditorPage;
	}

	public TaskDataModel getModel() {
		return taskEditorPage.getModel();
	}

	public TaskData getTaskData() {
		return getModel().getTaskData();
	}

	public Control getControl() {
		return control;
	}

	public void setControl(Control control) {
		this.control = control;
	}

	/**
	 * @return the id of the descriptor that created this part
	 */
	public String getPartId() {
		return partId;
	}

	void setPartId(String partId) {
		this.partId = partId;
	}

	public String getPartName() {
		return partName;
	}

	public void setPartName(String partName) {
		this.partName = partName;
	}

	/**
	 * @return whether the part takes the page's spare height
	 */
	public boolean getExpandVertically() {
		return expandVertically;
	}

	public void setExpandVertically(boolean expandVertically) {
		this.expandVertically = expandVertically;
	}

	protected Section createSection(Composite parent, FormToolkit toolkit, boolean expandedState) {
		int style = ExpandableComposite.TITLE_BAR | ExpandableComposite.TWISTIE;
		if (expandedState) {
			style |= ExpandableComposite.EXPANDED;
		}
		return createSection(parent, toolkit, style);
	}

	protected Section createSection(Composite parent, FormToolkit toolkit, int style) {
		Section section = toolkit.createSection(parent, style);
		section.setText(partName == null ? "" : partName); //$NON-NLS-1$
		return section;
	}

	/**
	 * Makes the section this part's control and puts the actions of
	 * {@link #fillToolBar(ToolBarManager)} into its title.
	 */
	protected void setSection(FormToolkit toolkit, Section section) {
		setControl(section);
		ToolBarManager toolBarManager = new ToolBarManager(SWT.FLAT);
		fillToolBar(toolBarManager);
		if (toolBarManager.getSize() > 0) {
			Composite toolbarComposite = toolkit.createComposite(section);
			toolbarComposite.setBackground(null);
			RowLayout layout = new RowLayout();
			layout.marginTop = 0;
			layout.marginBottom = 0;
			layout.marginLeft = 0;
			layout.marginRight = 0;
			toolbarComposite.setLayout(layout);
			toolBarManager.createControl(toolbarComposite);
			section.setTextClient(toolbarComposite);
		}
	}

	/**
	 * Adds the part's actions to the title of its section; none by default.
	 */
	protected void fillToolBar(ToolBarManager toolBarManager) {
	}

	/**
	 * @return the page's editor for the attribute, <code>null</code> if the
	 *         attribute is <code>null</code> or has no type
	 */
	protected AbstractAttributeEditor createAttributeEditor(TaskAttribute attribute) {
		if (attribute == null) {
			return null;
		}
		String type = attribute.getMetaData().getType();
		if (type == null) {
			return null;
		}
		return taskEditorPage.getAttributeEditorFactory().createEditor(type, attribute);
	}

}
