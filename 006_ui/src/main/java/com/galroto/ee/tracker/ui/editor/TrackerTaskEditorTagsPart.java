/*
 * Renders a task editor section with one check box per tag of the task's project and keeps the
 * task's tag-names attribute in step with those boxes. createControl builds a wrapping row of
 * check boxes through populateTagControls, which reads the project's tags from the repository
 * client data found via the task's folder attribute. Toggling a box adds or removes that tag name
 * in the attribute and notifies the model. When the attribute is editable, a toolbar action
 * refreshes the project's tags from the server, opens a tag wizard, and rebuilds the boxes if the
 * tag count changed or the wizard ended with OK.
 */
package com.galroto.ee.tracker.ui.editor;

import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.ee.core.common.model.IApplicationFolder;
import com.galroto.ee.tracker.core.TrackerClientManager;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.TrackerSoapClient;
import com.galroto.ee.tracker.core.common.model.Project;
import com.galroto.ee.tracker.core.common.model.Tag;
import com.galroto.ee.tracker.core.model.TrackerClientData;
import com.galroto.ee.tracker.core.model.TrackerReportElement;
import com.galroto.ee.tracker.ui.Messages;
import com.galroto.ee.tracker.ui.TrackerUIPlugin;
import com.galroto.ee.tracker.ui.wizard.ProjectTagsWizard;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.mylyn.commons.core.StatusHandler;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.ui.editors.AbstractTaskEditorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class TrackerTaskEditorTagsPart extends AbstractTaskEditorPart {

	/**
	 * Set in createControl; showTagWizard reads its client composite to rebuild the check boxes,
	 * so it depends on createControl having run.
	 */
	private Section tagsSection;

	public TrackerTaskEditorTagsPart() {
		this.setPartName(Messages.TrackerTaskEditorTagsPart_tags);
	}

	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		tagsSection = createSection(parent, toolkit, false);

		TaskAttribute attr = getTaskAttribute();
		// Without a tag-names attribute there is nothing to bind, so the section is shown disabled
		// and empty, though it is still registered with setSection below.
		if (attr == null) {
			tagsSection.setEnabled(false);
		} else {
			tagsSection.setLayout(new GridLayout(1, false));

			Composite tagsComposite = toolkit.createComposite(tagsSection, SWT.WRAP);

			GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(false, false)
					.applyTo(tagsComposite);

			// Wrap lets the check boxes flow onto new lines; with pack off, every box takes the
			// size of the largest one, so they line up evenly.
			RowLayout rl = new RowLayout();
			rl.justify = false;
			rl.pack = false;
			rl.wrap = true;
			rl.type = SWT.HORIZONTAL;
			tagsComposite.setLayout(rl);

			populateTagControls(tagsComposite, toolkit);

			// This client composite is what showTagWizard later fetches with getClient to purge
			// and repopulate.
			tagsSection.setClient(tagsComposite);
		}
		setSection(toolkit, tagsSection);
	}

	@Override
	protected void fillToolBar(ToolBarManager toolBar) {
		// The add action only appears when the attribute exists and its metadata is not read-only.
		if (getTaskAttribute() != null
				&& !getTaskAttribute().getMetaData().isReadOnly()) {
			Action editAction = new Action() {
				@Override
				public String getToolTipText() {
					return Messages.TrackerTaskEditorTagsPart_addTooltip;
				}

				@Override
				public String getText() {
					return Messages.TrackerTaskEditorTagsPart_add;
				}

				@Override
				public ImageDescriptor getImageDescriptor() {
					return TrackerUIPlugin.getDefault().getImageRegistry()
							.getDescriptor("edit.gif"); //$NON-NLS-1$
				}

				@Override
				public void run() {
					showTagWizard();
				}
			};
			toolBar.add(editAction);
		}
	}

	/**
	 * Buttons without tag id data are ignored. A checked box appends the button's text, the tag
	 * name, to the attribute values and an unchecked one removes it, then the model is told. The
	 * attribute stores names; the id only marks the button as a tag box.
	 */
	private void handleTagSelectionEvent(SelectionEvent e) {
		Object src = e.getSource();
		if (src instanceof Button) {
			Button b = (Button) src;
			Object tagId = b.getData("ctf.tagId"); //$NON-NLS-1$
			if (tagId != null) {
				boolean isChecked = b.getSelection();
				TaskAttribute attr = getTaskAttribute();
				String tagName = b.getText();
				if (isChecked) {
					attr.addValue(tagName);
				} else {
					attr.removeValue(tagName);
				}
				attributeChanged();
			}
		}
	}

	private String getProjectId() {
		return getApplicationFolder().getProjectId();
	}

	/**
	 * Reads the folder id attribute from the task data root and looks it up in the client data;
	 * the folder supplies the project id that decides which tags are shown.
	 */
	private IApplicationFolder getApplicationFolder() {
		TrackerClientData clientData = getClientData();
		return clientData.getApplicationFolder(getModel().getTaskData()
				.getRoot()
				.getAttribute(TrackerReportElement.FOLDERID.getKeyString())
				.getValue());
	}

	private TrackerClientData getClientData() {
		return getSoapClient().getRepositoryData();
	}

	/**
	 * Looks up the SOAP client for this task's repository URL; client data, projects and tags all
	 * come through it.
	 */
	private TrackerSoapClient getSoapClient() {
		TrackerClientManager clientManager = TrackerCorePlugin
				.getDefault().getRepositoryConnector().getClientManager();
		return clientManager.getClient(getModel().getTaskRepository()
				.getRepositoryUrl());
	}

	private TaskAttribute getTaskAttribute() {
		return getModel().getTaskData().getRoot()
				.getAttribute(TrackerReportElement.TAGNAMES.getKeyString());
	}
	
	/**
	 * Reports the tag-names attribute to the model so its listeners see the edit; when the
	 * attribute sits under another attribute rather than the root, the parent is reported too.
	 */
	protected void attributeChanged() {
		TaskAttribute attr = getTaskAttribute();
		getModel().attributeChanged(attr);
		if (!attr.getTaskData().getRoot().equals(attr.getParentAttribute())) {
			// also notify the parent attribute
			getModel().attributeChanged(attr.getParentAttribute());
		}
	}

	private void populateTagControls(Composite parent, FormToolkit toolkit) {
		// create checkbox toggle buttons for each tag
		FormToolkit useKit = toolkit;
		// A null toolkit comes from the rebuild in showTagWizard, so the editor's own toolkit is
		// used; if that is also null, no check boxes are created.
		if (useKit == null) {
			useKit = getTaskEditorPage().getEditor().getToolkit();
		}

		if (useKit != null) {
			TaskAttribute attr = getTaskAttribute();
			List<String> currentTagNames = attr == null ? null : attr
					.getValues();

			// now populate the data
			TrackerClientData cd = getClientData();
			Set<Tag> tags = cd.getTags(getProjectId());

			// Sorted by Tag's natural ordering so the boxes keep a stable order across rebuilds.
			List<Tag> tagList = tags.stream().sorted().collect(Collectors.toList());
			int foundTagCount = 0;
			for (Tag tag : tagList) {
				Button b = useKit.createButton(parent, tag.getName(), SWT.CHECK);
				b.setData("ctf.tagId", tag.getId()); //$NON-NLS-1$
				// A box starts checked when its tag name is among the attribute values;
				// foundTagCount counts those matches.
				boolean isSelected = currentTagNames != null
						&& currentTagNames.contains(tag.getName());
				if (isSelected) {
					foundTagCount++;
				}
				b.setSelection(isSelected);
				b.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						handleTagSelectionEvent(e);
					}

				});
			}

			// mark the parent as 'enabled' if and only if all the tags
			// referred to by the current task have been found while being populated.
			int currentTagCount = (currentTagNames == null) ? 0 : currentTagNames.size();
			// For example, values [a, b, c] on a project with only tags a and b give 3 against 2,
			// so the whole row is disabled. Duplicate names in the values also make the counts
			// differ, since each tag is matched once.
			parent.setEnabled(currentTagCount == foundTagCount);
		}
	}

	/**
	 * Runs under a busy cursor: notes the project's cached tag count, has the server refresh the
	 * project's tags, compares counts, then opens the tag wizard modally. A count change or an OK
	 * from the wizard disposes every check box and repopulates from the refreshed client data. A
	 * RemoteException from the refresh is logged and shown in an error dialog, and the wizard is
	 * not opened.
	 */
	private void showTagWizard() {
		Project prj = getClientData().getProject(getProjectId());
		final TaskRepository tr = getModel().getTaskRepository();
		final TrackerSoapClient tsc = getSoapClient();
		final Composite tagsComposite = (Composite) tagsSection.getClient();
		
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			public void run() {
				try {
					boolean refresh = false;
					int beforeCount = 0;
					// Tags never cached count as zero, so a first fetch that finds any tags
					// triggers a rebuild.
					beforeCount = prj.isTagsCached() ? prj.getTags().size() : 0;
					tsc.updateRepositoryTagsFor(prj);
					int afterCount = prj.isTagsCached() ? prj.getTags().size() : 0;
					refresh = beforeCount != afterCount;

					ProjectTagsWizard wizard = new ProjectTagsWizard(prj, tr, true, false, false);
					WizardDialog wizardDialog = new ClosableWizardDialog(Display.getDefault().getActiveShell(), wizard);
					if (wizardDialog.open() == Window.OK) {
						refresh = true;
					}
					if (refresh) {
						// purge controls and re-populate
						for (Control cc : tagsComposite.getChildren()) {
							cc.dispose();
						}
						// Null makes populateTagControls fall back to the editor's toolkit, since
						// none is at hand here.
						populateTagControls(tagsComposite, null);
						tagsComposite.layout(refresh);
					}
				} catch (RemoteException e) {
					String msg = Messages.TrackerTaskEditorTagsPart_updateCacheError;
					StatusHandler.log(new Status(IStatus.ERROR, 
							"com.galroto.ee.tracker.core", msg, e)); //$NON-NLS-1$
					MessageDialog.openError(Display.getDefault().getActiveShell(), msg, e.getMessage());
				}
			}
		});
	}

}
