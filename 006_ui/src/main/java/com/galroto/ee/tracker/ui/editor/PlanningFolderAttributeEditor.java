/*
 * Shows a task's planning folder as read-only text beside a "..." button that opens a selection
 * dialog. The task attribute stores the folder id, while the text shows the folder title. getValue
 * resolves the id through the repository's client data and caches the folder in planningFolder.
 * setValue reads that cached folder back as an id. The ignoreNotification and suppressRefresh
 * flags stop refresh and the modify listener from retriggering each other.
 */
package com.galroto.ee.tracker.ui.editor;

import com.galroto.ee.core.common.model.IApplicationFolder;
import com.galroto.ee.tracker.core.TrackerClientManager;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.TrackerSoapClient;
import com.galroto.ee.tracker.core.common.model.PlanningFolder;
import com.galroto.ee.tracker.core.model.TrackerClientData;
import com.galroto.ee.tracker.core.model.TrackerReportElement;
import com.galroto.ee.tracker.ui.Messages;

import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.mylyn.tasks.ui.editors.AbstractAttributeEditor;
import org.eclipse.mylyn.tasks.ui.editors.LayoutHint;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.internal.forms.widgets.FormUtil;

/**
 * Planning folder Editor
 */
public class PlanningFolderAttributeEditor extends AbstractAttributeEditor {
	/**
	 * Last folder resolved by getValue or picked in the dialog; setValue writes its id and getId
	 * uses it to preselect the dialog.
	 */
	private PlanningFolder planningFolder;

	private Text text;

	/**
	 * True only while refresh sets the text, so the modify listener does not write the displayed
	 * title back into the attribute.
	 */
	boolean ignoreNotification;
	/**
	 * True only while the modify listener writes the value, so shouldAutoRefresh returns false and
	 * the model change does not redraw the text mid-write.
	 */
	boolean suppressRefresh;

	public PlanningFolderAttributeEditor(TaskDataModel manager, TaskAttribute taskAttribute) {
		super(manager, taskAttribute);
		// One row high, spanning multiple columns of the editor layout.
		setLayoutHint(new LayoutHint(LayoutHint.RowSpan.SINGLE, LayoutHint.ColumnSpan.MULTIPLE));
	}

	/**
	 * @see org.eclipse.mylyn.tasks.ui.editors.AbstractAttributeEditor#createControl(org.eclipse.swt.widgets.Composite,
	 *      org.eclipse.ui.forms.widgets.FormToolkit)
	 */
	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		Composite planningFolderGroup = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		planningFolderGroup.setLayout(layout);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 3;
		planningFolderGroup.setLayoutData(data);
		Button browseButton = new Button(planningFolderGroup, SWT.PUSH);
		browseButton.setText("..."); //$NON-NLS-1$
		browseButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent se) {
				TrackerClientData data = getClientData();
				// The folders offered are those of the project resolved from the task's FOLDERID
				// attribute.
				Set<PlanningFolder> planningFolders = data.getPlanningFolders(getProjectId());

				PlanningFolderSelectionDialog dialog = new PlanningFolderSelectionDialog(Display.getDefault()
						.getActiveShell(), planningFolders);
				// Preselects the cached folder, or passes null when none has been resolved.
				dialog.setPlanningFolder(getId());

				if (dialog.open() == Dialog.OK) {
					// The folder must be assigned before setText, because setText fires the modify
					// listener and setValue stores this field's id rather than the text.
					planningFolder = dialog.getPlanningFolder();

					if (planningFolder == null) {
						text.setText("None");
					} else {
						text.setToolTipText(planningFolder.toString());
						text.setText(planningFolder.getTitle());
					}
				}
			}
		});

		text = new Text(planningFolderGroup, SWT.FLAT | SWT.READ_ONLY);
		

		// getValue fills planningFolder as a side effect when the id resolves, so the tooltip
		// check below sees the resolved folder.
		if ((getValue() == null) || (getValue().trim().length() == 0)) {
			text.setText(Messages.PlanningFolderAttributeEditor_none);
		} else {
			if (planningFolder != null) {
				text.setToolTipText(planningFolder.toString());
			}
			text.setText(getValue());
		}

		data = new GridData(GridData.FILL_HORIZONTAL);
		text.setLayoutData(data);

		text.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				// Refresh sets the text with this flag on, and writing it back would re-store the
				// same value and notify the model again.
				if (!ignoreNotification) {
					try {
						suppressRefresh = true;

						setValue(text.getText());

						// Scrolls the enclosing form, if any, so the changed field stays visible.
						ScrolledComposite form = FormUtil.getScrolledComposite(text);
						if (form != null) {
							FormUtil.ensureVisible(form, text);
						}
					} finally {
						suppressRefresh = false;
					}
				}
			}
		});

		setControl(planningFolderGroup);
	}

	/**
	 * Null when no folder is cached, which leaves the dialog with no preselection.
	 */
	private String getId() {
		String id = null;

		if (planningFolder != null) {
			id = planningFolder.getPlanningFolderId();
		}

		return id;
	}

	public String getValue() {
        // The attribute holds a folder id: an id that resolves to a folder titled "Sprint 3"
        // returns "Sprint 3", while one still unknown after the retry is returned unchanged.
        String id = getAttributeMapper().getValue(getTaskAttribute());

        if ((id != null) && (id.trim().length() > 0)) {
            // find planning folder based on id
            PlanningFolder planningFolder = getClientData().getPlanningFolder(getProjectId(), id);
            if (planningFolder != null) {
                this.planningFolder = planningFolder;
                
                return planningFolder.getTitle();
            } else {
            	// not found: clear the cached planning folders of the project and try again
            	getClientData().getProject(getProjectId()).clearPlanningFolders();
                // This is the second lookup, made after the project's folder cache has been
                // cleared.
                planningFolder = getClientData().getPlanningFolder(getProjectId(), id);
                if (planningFolder != null) {
                    this.planningFolder = planningFolder;
                    
                    return planningFolder.getTitle();
                }
            }
        }

        // Reached for a null or blank id, or an id found in neither lookup; planningFolder is then
        // left as it was.
        return id;
    }

	public void setValue(String text) {
		String value;

		// An empty id clears the attribute, for example after the dialog returns no folder.
		if (planningFolder == null) {
			value = ""; //$NON-NLS-1$;
		} else {
			value = planningFolder.getPlanningFolderId();
		}

		getAttributeMapper().setValue(getTaskAttribute(), value);
		// Notifies the model so the task editor registers the change.
		attributeChanged();
	}

	@Override
	public void refresh() {
		if ((text != null) && !text.isDisposed()) {
			try {
				this.ignoreNotification = true;

				planningFolder = null; // to force reget by value
				String txtValue = getValue();
				String tooltip = ""; //$NON-NLS-1$

				// An id that did not resolve leaves planningFolder null, so "None" is shown even
				// though getValue returned the raw id.
				if (planningFolder == null) {
					txtValue = "None";
				} else {
					tooltip = planningFolder.toString();
				}

				text.setText(txtValue);
				text.setToolTipText(tooltip);
			} finally {
				ignoreNotification = false;
			}
		}
	}

	/**
	 * @see org.eclipse.mylyn.tasks.ui.editors.AbstractAttributeEditor#shouldAutoRefresh()
	 */
	@Override
	protected boolean shouldAutoRefresh() {
		// Auto-refresh is paused only while the modify listener is writing the attribute.
		return !suppressRefresh;
	}

	private String getProjectId() {
		return getApplicationFolder().getProjectId();
	}

	private IApplicationFolder getApplicationFolder() {
		TrackerClientData clientData = getClientData();
		// The application folder is looked up by the value of the task root's FOLDERID attribute.
		return clientData.getApplicationFolder(getModel().getTaskData().getRoot().getAttribute(
				TrackerReportElement.FOLDERID.getKeyString()).getValue());
	}

	private TrackerClientData getClientData() {
		// The client, and so its cached repository data, is chosen by the task repository's URL.
		TrackerClientManager clientManager = TrackerCorePlugin.getDefault().getRepositoryConnector().getClientManager();
		TrackerSoapClient client = clientManager.getClient(getModel().getTaskRepository().getRepositoryUrl());

		return client.getRepositoryData();
	}
}
