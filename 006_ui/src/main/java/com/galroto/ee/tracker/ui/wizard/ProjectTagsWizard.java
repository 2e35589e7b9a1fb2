/*
 * Edits a project's tags in a one-page wizard and, on Finish, pushes the changes to the server
 * through a tag client while mirroring them in the local Project. Deletions run first, then each
 * tag without an id is created and each tag with an id is updated when it differs from the local
 * copy, and finally the repository's tag data is refreshed for the project. The work runs under a
 * busy cursor; any exception is stored in a field, then logged and shown in an error dialog. The
 * three allow flags are only stored and exposed through getters.
 */
package com.galroto.ee.tracker.ui.wizard;

import com.galroto.desktop.Activator;
import com.galroto.ee.tracker.core.TrackerClientManager;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.TrackerSoapClient;
import com.galroto.ee.tracker.core.common.model.Project;
import com.galroto.ee.tracker.core.common.model.Tag;
import com.galroto.ee.tracker.ui.Messages;
import com.galroto.teamforge.api.tag.TagClient;
import com.galroto.teamforge.api.tag.TagDO;

import java.net.MalformedURLException;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

public class ProjectTagsWizard extends Wizard {

	private Project project;
	private TaskRepository tp;
	private TrackerSoapClient connector;
	private Exception exception;

	private boolean allowCreate = false;
	private boolean allowDelete = false;
	private boolean allowUpdate = false;

	private ProjectTagsWizardPage mainPage;

	public ProjectTagsWizard(Project prj, TaskRepository tp, boolean allowCreate, boolean allowDelete, boolean allowUpdate) {
		super();
		this.project = prj;
		this.tp = tp;
		this.allowCreate = allowCreate;
		this.allowDelete = allowDelete;
		this.allowUpdate = allowUpdate;
	}

	public TrackerSoapClient getConnector() {
		return this.connector;
	}

	public Project getProject() {
		return project;
	}

	private TrackerSoapClient getSoapClient() {
		// Creates the client lazily from the plugin's client manager and caches it in connector;
		// on a malformed URL the trace is printed and null is returned.
		if (getConnector() == null) {
			TrackerClientManager clientManager = TrackerCorePlugin.getDefault()
					.getRepositoryConnector().getClientManager();
			try {
				connector = clientManager.getClient(tp);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return getConnector();
	}

	public boolean isAllowCreate() {
		return allowCreate;
	}

	public boolean isAllowDelete() {
		return allowDelete;
	}

	public boolean isAllowUpdate() {
		return allowUpdate;
	}

	@Override
	public void addPages() {
		super.addPages();
		setWindowTitle(Messages.ProjectTagsWizard_title);
		mainPage = new ProjectTagsWizardPage();
		addPage(mainPage);
	}
	
	
	/**
	 * Compares id, name and description of two tags; tags without an id are
	 * never equal.
	 */
	private boolean deepEquals(Tag t1, Tag t2) {
		boolean result = false;
		String id1 = t1.getId();
		String id2 = t2.getId();
		
		boolean isNew1 = (id1==null || id1.isEmpty());
		boolean isNew2 = (id2==null || id2.isEmpty());
		
		// Example: ids "7" and "7" with names "Bug" and "bug" match ignoring case, while two tags
		// that both have empty ids give false.
		result = (isNew1 == isNew2) && !isNew1 && id1.equalsIgnoreCase(id2);
		result = result && t1.getName().equalsIgnoreCase(t2.getName());
		if (result) {
			String d1 = t1.getDescription();
			String d2 = t2.getDescription();
			boolean isNewD1 = d1==null || d1.isEmpty();
			boolean isNewD2 = d2==null || d2.isEmpty();
			// Descriptions must both be non-empty and equal ignoring case, so two tags whose
			// descriptions are both empty count as different.
			result  = (isNewD1 == isNewD2) && !isNewD1 && d1.equalsIgnoreCase(d2);
		}		
		return result;
	}

	public boolean performFinish() {
		final Project prj = getProject();
		final Set<String> deletedTagIds = this.mainPage.getDeletedTagIds();
		final Set<Tag> tags = this.mainPage.getTags();

		// Reset so a failure from an earlier Finish attempt does not carry over.
		exception = null;

		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {

			@Override
			public void run() {
				try {
					TagClient tc = ProjectTagsWizard.this.getSoapClient()
							.getConnection().getTagClient();

					// delete before adding
					for (String id : deletedTagIds) {
						// Ids not found in the local project are skipped, so no server call is
						// made for them.
						Tag existingTag = prj.getTag(id);
						if (existingTag != null) {
							tc.deleteTag(id); 
							prj.removeTag(id);
						}
						
					}
					
					for (Tag t : tags) {
						if (t.getId() == null || t.getId().isEmpty()) {
							TagDO td = tc.createTag(prj.getId(), t.getName(),
									t.getDescription());
							// The server-assigned id is written back so the local Project holds
							// the tag under that id.
							t.setId(td.getId()); // assign received id
							prj.addTag(t);
						} else {
							// update existing one
							Tag existingTag = prj.getTag(t.getId());
							// Only tags known locally that differ in id, name or description are
							// sent; the local copy then takes the name and description the server
							// returned.
							if (existingTag != null && !deepEquals(existingTag, t)) {
								TagDO td = tc.updateTag(t.getId(), t.getName(),
										t.getDescription());
								existingTag.setName(td.getName());
								existingTag.setDescription(td.getDescription());
							}
						}
					}

					// Uses the connector field directly, which getSoapClient set above.
					ProjectTagsWizard.this.connector.updateRepositoryTagsFor(prj);
				} catch (final Exception e) {
					exception = e;
				}
			}
		});

		if (exception != null) {
			/*
			 * log and display dialog
			 */
			Activator.handleError(exception);
			MessageDialog.openError(getShell(), this.getWindowTitle(),
					exception.getMessage());
		}
		// Returning false keeps the wizard open after an error.
		if (exception == null) {
			return true;
		}
		return false;
	}

}
