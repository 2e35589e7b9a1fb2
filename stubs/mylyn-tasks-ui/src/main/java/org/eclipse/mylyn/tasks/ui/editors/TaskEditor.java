// Stand-in for the Mylyn task UI: the task editor, a forms editor with the pages of the contributed page factories
package org.eclipse.mylyn.tasks.ui.editors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.mylyn.commons.core.StatusHandler;
import org.eclipse.mylyn.internal.tasks.ui.TasksUiPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Form;

/**
 * Shows a task ({@link TaskEditorInput}) with one page per page factory that
 * can show it; factories named as conflicting by another are left out, the
 * others come in the order of their priority.
 */
public class TaskEditor extends FormEditor {

	public static final String ID = "org.eclipse.mylyn.tasks.ui.editors.task"; //$NON-NLS-1$

	private IHyperlinkListener messageHyperlinkListener;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		if (!(input instanceof TaskEditorInput)) {
			throw new PartInitException("The task editor cannot show " + input.getName()); //$NON-NLS-1$
		}
		super.init(site, input);
		updateTitle();
	}

	public TaskEditorInput getTaskEditorInput() {
		return (TaskEditorInput) getEditorInput();
	}

	@Override
	protected void addPages() {
		TaskEditorInput input = getTaskEditorInput();
		List<AbstractTaskEditorPageFactory> factories = new ArrayList<AbstractTaskEditorPageFactory>();
		Set<String> conflictingIds = new HashSet<String>();
		for (AbstractTaskEditorPageFactory factory : TasksUiPlugin.getDefault().getTaskEditorPageFactories()) {
			try {
				if (factory.canCreatePageFor(input)) {
					factories.add(factory);
					String[] ids = factory.getConflictingIds(input);
					if (ids != null) {
						conflictingIds.addAll(Arrays.asList(ids));
					}
				}
			} catch (RuntimeException e) {
				StatusHandler.log(new Status(IStatus.ERROR, TasksUiPlugin.ID_PLUGIN,
						"Error in task editor page factory " + factory.getId(), e)); //$NON-NLS-1$
			}
		}
		factories.removeIf(factory -> factory.getId() != null && conflictingIds.contains(factory.getId()));
		factories.sort(Comparator.comparingInt(AbstractTaskEditorPageFactory::getPriority));
		for (AbstractTaskEditorPageFactory factory : factories) {
			try {
				IFormPage page = factory.createPage(this);
				int index = addPage(page);
				setPageImage(index, factory.getPageImage());
				setPageText(index, factory.getPageText());
			} catch (PartInitException | RuntimeException e) {
				StatusHandler.log(new Status(IStatus.ERROR, TasksUiPlugin.ID_PLUGIN,
						"Could not create the task editor page of " + factory.getId(), e)); //$NON-NLS-1$
			}
		}
		if (getPageCount() == 0) {
			addNoEditorPage();
		}
		// the pages have loaded the task
		updateTitle();
	}

	private void addNoEditorPage() {
		final String connectorKind = getTaskEditorInput().getTaskRepository().getConnectorKind();
		try {
			addPage(new FormPage(this, "org.eclipse.mylyn.tasks.ui.editors.pages.none", "Task") { //$NON-NLS-1$
				@Override
				protected void createFormContent(IManagedForm managedForm) {
					managedForm.getForm().setText(getEditorInput().getName());
					managedForm.getForm().getBody().setLayout(new GridLayout());
					managedForm.getToolkit().createLabel(managedForm.getForm().getBody(),
							"No task editor page is contributed for tasks of the kind " + connectorKind + ".", SWT.WRAP);
				}
			});
		} catch (PartInitException e) {
			StatusHandler.log(e.getStatus());
		}
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		for (Object page : pages) {
			if (page instanceof IFormPage) {
				((IFormPage) page).doSave(monitor);
			}
		}
		editorDirtyStateChanged();
	}

	@Override
	public void doSaveAs() {
		// not allowed
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * Shows the pages' content again from the task data, e.g. after the task
	 * was synchronized.
	 */
	public void refreshPages() {
		if (pages == null) {
			// closed
			return;
		}
		for (Object page : pages) {
			if (page instanceof AbstractTaskEditorPage) {
				((AbstractTaskEditorPage) page).refresh();
			}
		}
		updateTitle();
	}

	/**
	 * Shows a message in the header of the pages.
	 * 
	 * @param type
	 *            one of the {@link IMessageProvider} constants
	 */
	public void setMessage(String message, int type) {
		setMessage(message, type, null);
	}

	/**
	 * Shows a message in the header of the pages; clicking it calls the
	 * listener.
	 */
	public void setMessage(String message, int type, IHyperlinkListener listener) {
		for (Form form : getHeaderForms()) {
			if (messageHyperlinkListener != null) {
				form.removeMessageHyperlinkListener(messageHyperlinkListener);
			}
			if (listener != null) {
				form.addMessageHyperlinkListener(listener);
			}
			form.setMessage(message, type);
		}
		messageHyperlinkListener = listener;
	}

	/**
	 * Shows a message in the header of the pages; clicking it shows the status
	 * in a dialog with the given title.
	 */
	public void setStatus(final String message, final String title, final IStatus status) {
		int type;
		switch (status.getSeverity()) {
		case IStatus.ERROR:
			type = IMessageProvider.ERROR;
			break;
		case IStatus.WARNING:
			type = IMessageProvider.WARNING;
			break;
		case IStatus.INFO:
			type = IMessageProvider.INFORMATION;
			break;
		default:
			type = IMessageProvider.NONE;
		}
		setMessage(message, type, new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent event) {
				ErrorDialog.openError(getSite().getShell(), title, message, status);
			}
		});
	}

	private List<Form> getHeaderForms() {
		List<Form> forms = new ArrayList<Form>();
		if (pages != null) {
			for (Object page : pages) {
				if (page instanceof IFormPage) {
					IManagedForm managedForm = ((IFormPage) page).getManagedForm();
					if (managedForm != null && !managedForm.getForm().isDisposed()) {
						forms.add(managedForm.getForm().getForm());
					}
				}
			}
		}
		return forms;
	}

	private void updateTitle() {
		setPartName(getEditorInput().getName());
		setTitleToolTip(getEditorInput().getToolTipText());
	}

}
