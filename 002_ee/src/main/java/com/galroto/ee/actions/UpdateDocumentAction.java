/*
 * Lets the user edit the first document in the current tree selection through a wizard, then sends
 * the edits to the server in a background job. run() fills a DocumentWizardArguments object
 * through populateTagsAndFields under a busy cursor and opens the wizard on it. On OK it schedules
 * UpdateDocumentJob with the same arguments and SOAP client. When the job ends OK, the parent site
 * is refreshed on the UI thread. selectionChanged must have stored a structured selection before
 * run is called.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.ee.AbstractSourceForgeSite;
import com.galroto.ee.DocumentFileSite;
import com.galroto.ee.Messages;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.model.Document;
import com.galroto.ee.model.ModelConstants;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.tracker.core.common.model.Project;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.ee.wizard.DocumentWizard;
import com.galroto.ee.wizard.DocumentWizard.DocumentWizardArguments;
import com.galroto.ee.wizard.DocumentWizardFieldsPage;
import com.galroto.teamforge.api.main.UserDO;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class UpdateDocumentAction extends ActionDelegate {

	/**
	 * Last structured selection reported by selectionChanged; a selection of any other kind leaves
	 * it unchanged.
	 */
	private IStructuredSelection fSelection;

	/** {@inheritDoc} **/
	@Override
	public void run(IAction action) {
		// Elements that are not DocumentFileSite are skipped, and the loop breaks after the first
		// match whether or not the wizard was confirmed, so only one document is handled.
		Iterator iter = fSelection.iterator();
		while (iter.hasNext()) {
			Object site = iter.next();
			if (!(site instanceof DocumentFileSite)) {
				continue;
			}

			// prepare DocumentWizardArguments
			final DocumentWizardArguments wArgs = new DocumentWizardArguments();
			final DocumentFileSite documentFileSite = (DocumentFileSite) site;
			// The document's parent is cast to AbstractSourceForgeSite; it supplies the server
			// connection and is the node refreshed after the update.
			final AbstractSourceForgeSite sfeeSite = (AbstractSourceForgeSite) documentFileSite.getParent();
			wArgs.contextSite = documentFileSite;

			final SoapClient connector = SoapClient.getSoapClient(sfeeSite.getSourceForgeSite());
			// showWhile runs the runnable synchronously on this thread, so the arguments are
			// filled before the wizard below reads them; a failure is reported, but the wizard
			// still opens with whatever was set.
			BusyIndicator.showWhile(Display.getDefault(), new Runnable() {

				public void run() {
					try {
						populateTagsAndFields(wArgs, sfeeSite, connector);
					} catch (Exception e) {
						Activator.handleError(Messages.UpdateDocumentAction_updateDocumentError, e);
					}
				}
			});

			DocumentWizard wizard = new DocumentWizard(wArgs);
			WizardDialog wizardDialog = new ClosableWizardDialog(
					Display.getDefault().getActiveShell(), wizard);

			// The job gets the same wArgs instance the wizard edited, so the new document, lock,
			// URL, file paths and association come from the wizard's pages.
			if (wizardDialog.open() == Window.OK) {
				final UpdateDocumentJob job = new UpdateDocumentJob(connector,
						wArgs);
				job.addJobChangeListener(new JobChangeAdapter() {
					@Override
					public void done(IJobChangeEvent event) {
						if (event.getResult().isOK()) {
							// done may be called off the UI thread, so the refresh is posted to
							// the display; the site reloads before the view redraws it, and any
							// error there is ignored.
							Display.getDefault().asyncExec(new Runnable() {
								public void run() {
									try {
										GalroToSiteView view = GalroToSiteView
												.getView();
										if (view != null) {
											sfeeSite.refresh();
											view.refresh(sfeeSite);
										}
									} catch (Exception error) {
									}
								}
							});
						}
					}
				});
				// A non-system job, so it shows in the progress UI.
				job.setSystem(false);
				job.schedule();
			}
			break;
		}
	}
	/**
	 * Walks up from the given site's parent to the nearest ProjectSite. With a project it loads
	 * folder fields and tags into the project's caches when they are not cached yet, reads them
	 * from there, and loads the document's current tag ids from the server. Without a project only
	 * the fields are fetched, by project id. Users are loaded only when there is at least one
	 * enabled multi-select user field.
	 */
	private void populateTagsAndFields(final DocumentWizardArguments wArgs, final AbstractSourceForgeSite site, final SoapClient connector) throws RemoteException {
		Project prj = null;
		IGalroToSite aSite = site == null ? null : site.getParent();
		// Start from null so the checks below can tell which lists were filled.
		wArgs.fields = null;
		wArgs.tags = null;
		wArgs.users= null;

		while(aSite != null && prj == null) {
			if (aSite instanceof ProjectSite) {
				prj = ((ProjectSite)aSite).getProject();
				// Clearing aSite ends the walk once a project is found.
				aSite = null;
			} else {
				aSite = aSite.getParent();
			}
		}

		if (prj != null) {
			if (!prj.isDocumentFolderFieldsCached()) {
				connector.updateDocumentFolderFieldData(prj);
			}
			if (!prj.isTagsCached()) {
				connector.updateTagsData(prj);
			}

			Collection<Field> fieldSet = prj.getDocumentFolder().getFields();
			Field[] fieldArr = new Field[fieldSet.size()];
			fieldArr = fieldSet.toArray(fieldArr);
			wArgs.fields = fieldArr;

			wArgs.tags = prj.getTags();
			// Tag ids are read from the server only when the project has tags to choose from;
			// otherwise the Document keeps the ids it already has.
			if (!wArgs.tags.isEmpty()) {
				DocumentFileSite docSite = (DocumentFileSite) wArgs.contextSite;
				Document doc = docSite.getDocument();
				doc.setTagIds(connector.getObjectTags(docSite.getId()).stream().map(t -> t.getId()).collect(Collectors.toSet()));
			}
		}


		// The project branch always sets a non-null array, so this fallback only runs when no
		// ProjectSite was on the parent chain.
		if (wArgs.fields == null) {
			Field[] fields = connector.getDocumentFolderFields(site.getProjectId());
			wArgs.fields = fields;
		}

		List<Field> userFields = null;
		if ( wArgs.fields != null) {
			// Keeps enabled fields whose type key is MULTISELECT_USER; their values are usernames.
			userFields = Arrays.stream(wArgs.fields)
					.filter(f -> !f.isDisabled()
							&&  ModelConstants.FieldType.MULTISELECT_USER.getKeyString().equals(f.getFieldType())
							)
					.collect(Collectors.toList());
		}

		// in case some of the actual usernames set for this document have been removed from the project team
		// we may need to get specifically those users into the userlist

		if (userFields != null && !userFields.isEmpty()) {
			Document doc = wArgs.contextSite instanceof DocumentFileSite ? ((DocumentFileSite) wArgs.contextSite).getDocument() : null;

			if (prj != null) {
				if (!prj.isUsersCached()) {
					connector.updateRepositoryUsersFor(prj);
				}
				wArgs.users = prj.getUsers();
			} else {
				wArgs.users = connector.getAllUsersForProject(site.getProjectId());
			}

			// Example: user list {alice, bob}, document values {bob, carol} gives missing {carol},
			// which is fetched with getUser and added. If the user list is null or empty, every
			// current username counts as missing.
			Collection<String> checkUsernames = this.getCurrentUsernames(userFields, doc);
			Collection<String> missingUsernames = null;

			if (checkUsernames != null && !checkUsernames.isEmpty()) {
				if (wArgs.users != null && !wArgs.users.isEmpty()) {
					// collect those usernames currently set on the object
					// but missing from the user list
					Set<String> usernames = wArgs.users.stream().map(u1 -> u1.getUserName()).collect(Collectors.toSet());
					missingUsernames = checkUsernames.stream().filter(u1 -> !usernames.contains(u1)).collect(Collectors.toSet());
				} else {
					missingUsernames = checkUsernames;
				}
			}

			if (missingUsernames != null && !missingUsernames.isEmpty()) {
				for (String missingUsername : missingUsernames) {
					try {
						UserDO uDo = connector.getUser(missingUsername);
						User u = new User(uDo.getUsername(), uDo.getFullName(), uDo.getEmail());
						if (wArgs.users == null)
							wArgs.users = new HashSet<>();
						wArgs.users.add(u);
					} catch (Exception e) {
						Activator.handleError(Messages.DocumentAction_invalidUsername + missingUsername, e);
					}
				}
			}
		}
	}

	/**
	 * Returns the usernames set on the document for the given fields, keeping only String values
	 * from getFieldValues; a name used in several fields appears once, and a null document or no
	 * fields gives an empty set.
	 */
	private Collection<String> getCurrentUsernames(Collection<Field> userFields, Document doc) {
		Set<String> result = new HashSet<>();

		if (doc == null || userFields == null || userFields.isEmpty())
			return result;

		for (Field f : userFields) {
			List<Object> values = DocumentWizardFieldsPage.getFieldValues(doc, f.getName());
			if (values != null && !values.isEmpty())
				result.addAll(values.stream().filter(o -> o instanceof String).map(o -> (String) o).collect(Collectors.toSet()));

		}

		return result;
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate2#selectionChanged(org.eclipse.jface.action.IAction,
	 *      org.eclipse.jface.viewers.ISelection)
	 */
	@Override
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			this.fSelection = (IStructuredSelection) sel;
		}
	}

	class UpdateDocumentJob extends Job {

		private SoapClient connector;
		private DocumentWizardArguments args;

		public UpdateDocumentJob(SoapClient connector, DocumentWizardArguments args) {
			// The job name is read from the wizard's new document, so args.newDocument must be set
			// before construction.
			super(Messages.UpdateDocumentAction_title + args.newDocument.getName());
			this.connector = connector;
			this.args = args;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			try {
				Document document = args.newDocument;
				String url = args.newUrl;

				File file = null;
				// A file is uploaded only when exactly one path was chosen; with none or several,
				// null is passed.
				if ((args.newFilePaths != null) && (args.newFilePaths.length == 1)) {
					file = new File(args.newFilePaths[0]);
				}

				connector.updateDocument(document, args.newLock, url, file,
						args.newAssociationId, args.newAssociationDescription, monitor);

				// The context site's Document holds the tag ids loaded before the wizard opened.
				// Example: {a,b} against {a,c} has equal sizes but containsAll fails, so the tags
				// changed; both empty means unchanged; {a} against {} differs in size.
				Document originalDoc = ((DocumentFileSite)this.args.contextSite).getDocument();
				Collection<String> originalTagIds = originalDoc.getTagIds();
				Collection<String> newTagIds = document.getTagIds();
				boolean hasTagsChanged = (originalTagIds.size() != newTagIds.size());
				if (!hasTagsChanged && !originalTagIds.isEmpty())
					hasTagsChanged = !originalTagIds.containsAll(newTagIds);

				// Tags are written only when a progress monitor is present, and the new ids are
				// sent as one complete list.
				if (hasTagsChanged && monitor != null) {
					monitor.subTask("Setting document tags");
					this.connector.getConnection().getTagClient().setObjectTags(document.getId(),  new ArrayList<String>(newTagIds).toArray(new String[] {}));
					monitor.worked(1);
				}
			} catch (final Exception error) {
				// The job runs on a worker thread, so the error dialog is posted to the display;
				// run still returns OK_STATUS.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						Activator.handleError(Messages.UpdateDocumentAction_updateDocumentError, error);
						MessageDialog.openError(Display.getDefault()
								.getActiveShell(),
								Messages.UpdateDocumentAction_updateDocument, error.getMessage());
					}
				});
			}
			return Status.OK_STATUS;
		}

	}

}
