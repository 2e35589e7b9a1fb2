/*
 * Creates documents on the server from the selected documents site or document folder site. In
 * `run`, a busy indicator wraps the work that resolves the target folder, checks create permission
 * and fills the wizard arguments with fields, tags and users. The document wizard then opens, and
 * if the user confirms, a `CreateDocumentsJob` is scheduled. That job creates one document from a
 * URL, or one document per local file, recreating local directories as document folders. The site
 * view is refreshed afterwards. `selectionChanged` and `setFiles` store state that `run` reads
 * later. The fields `error`, `hasPermission` and `serverConfiguration` pass results out of the
 * busy-indicator runnable to the code that follows it.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.ee.AbstractSourceForgeSite;
import com.galroto.ee.DocumentFolderSite;
import com.galroto.ee.DocumentsSite;
import com.galroto.ee.Messages;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.model.Document;
import com.galroto.ee.model.ModelConstants;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.tracker.core.common.model.Project;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.webclient.ServerConfiguration;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.ee.wizard.DocumentWizard;
import com.galroto.ee.wizard.DocumentWizard.DocumentWizardArguments;
import com.galroto.teamforge.api.main.UserDO;

import java.io.File;
import java.io.IOException;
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
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * Action to create a new document.
 */
public class NewDocumentAction extends ActionDelegate {
	/**
	 * Local paths handed to the wizard as its new file paths and later turned into `File` objects
	 * by the job; only `setFiles` assigns it.
	 */
	private String[] files;
	
	/**
	 * Carries a `RemoteException` out of the busy-indicator runnable so `run` can log and show it
	 * afterwards; it is reset to `null` before each attempt.
	 */
	private RemoteException error;
	/**
	 * Written inside the busy-indicator runnable; it is `false` when no target folder id could be
	 * found or the server denies document creation in that folder.
	 */
	private boolean hasPermission;
	/**
	 * Server configuration fetched during the permission check and copied into the wizard
	 * arguments.
	 */
	private ServerConfiguration serverConfiguration;
	
    /**
     * Constructor for the action.
     */
    public NewDocumentAction() {
        // do nothing
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    @Override
	public void run(IAction action) {
    	// Only the first element that is a documents site or document folder site is handled,
    	// because the branch below always returns; elements of any other type are skipped.
    	Iterator iter = fSelection.iterator();
    	while (iter.hasNext()) {
    		Object site = iter.next();
    		if (site instanceof DocumentsSite || site instanceof DocumentFolderSite){
    			final DocumentWizardArguments wArgs = new DocumentWizardArguments();
                final AbstractSourceForgeSite sfeeSite = (AbstractSourceForgeSite) site;
                wArgs.contextSite = sfeeSite;
    			
    		    error = null;

    		    // `BusyIndicator.showWhile` runs the runnable synchronously on the calling thread,
    		    // so the fields it assigns can be read as soon as it returns.
    		    BusyIndicator.showWhile(Display.getDefault(), new Runnable() { public void run() {
    				try{
    					SoapClient connector = SoapClient.getSoapClient(sfeeSite.getSourceForgeSite());
                        String folderId = null;
                        // A document folder site supplies its own id, while a documents site asks
                        // the server for its project's root folder; a `null` result from either
                        // path counts as no permission.
                        if(sfeeSite instanceof DocumentFolderSite){
                            folderId = ((DocumentFolderSite)sfeeSite).getId();
                        }
                        if(sfeeSite instanceof DocumentsSite){
                            String projectId = ((DocumentsSite)sfeeSite).getProjectId();
                            folderId = connector.getProjectRootFolderId(projectId);
                        };
                        if (folderId == null) {
                            hasPermission = false;
                        } else {
                            // Asks the server whether the current user holds the named
                            // create-document permission on that folder within the site's project.
                            hasPermission = connector.hasPermission(sfeeSite.getProjectId(), "DocumentFolder.create.createDocument", folderId);
                        }
    				    // Returning here leaves `error` as `null`, so the caller reports a missing
    				    // permission rather than a server error.
    				    if (!hasPermission){
                            return;
                        }
    				    
                        serverConfiguration = connector.getServerConfiguration();
    					wArgs.serverConfiguration = serverConfiguration;

                        // Now populate the fields and tags
    					populateTagsAndFields(wArgs, sfeeSite, connector);

    				} catch (RemoteException e1) {
    		            error = e1;
    				}
    		    }});

				// The error is checked before `hasPermission` because an exception may be thrown
				// before `hasPermission` is assigned, which would leave it holding a value from an
				// earlier run.
				if (error != null) {
                    // cannot get any information about document folders / documents for this site
                    Activator.handleError(Messages.NewDocumentAction_newDocumentError, error);
                    MessageDialog
                    .openError(Display.getDefault().getActiveShell(),
                            Messages.NewDocumentAction_title, error.getMessage());
    				return;
    			}
    			
                if (!hasPermission) {
                    MessageDialog
                            .openError(
                                    Display.getDefault().getActiveShell(),
                                    Messages.NewDocumentAction_title,
                                    Messages.NewDocumentAction_noPermission);
                    return;
                }
    			
                // The wizard receives the paths set through `setFiles`; the job later reads the
                // document template, URL, lock and association back from the same arguments
                // object.
                wArgs.newFilePaths = files;
                DocumentWizard wizard = new DocumentWizard(wArgs);
                WizardDialog wizardDialog = new ClosableWizardDialog(Display
                        .getDefault().getActiveShell(), wizard);
                // Creation only starts when the dialog closes with OK; cancelling ends `run`
                // without scheduling anything.
                if (wizardDialog.open() == WizardDialog.OK) {

                    SoapClient connector = SoapClient
                            .getSoapClient(sfeeSite.getSourceForgeSite());
                    // For a documents site `folderId` stays `null` here, and the job looks up the
                    // project's root folder itself on its worker thread.
                    String folderId = null;
                    if (sfeeSite instanceof DocumentFolderSite) {
                        folderId = ((DocumentFolderSite) sfeeSite).getId();
                    }
                    String projectId = null;
                    if (sfeeSite != null) {
                        projectId = sfeeSite.getProjectId();
                    }

                    Job job = new CreateDocumentsJob(connector, projectId,
                            folderId, wArgs);
                    // The listener is called off the UI thread, so `asyncExec` moves the site and
                    // view refresh onto the display thread; any exception from the refresh is
                    // swallowed.
                    job.addJobChangeListener(new JobChangeAdapter() {

                                @Override
                                public void done(IJobChangeEvent event) {
                                    if(event.getResult().isOK()){
                                        Display.getDefault().asyncExec(new Runnable(){
                                                @Override
                                                public void run() {
                                                    try {
                                                        
                                                        GalroToSiteView view = GalroToSiteView.getView();
                                                        if (view != null){
                                                            sfeeSite.refresh();
                                                            view.refresh(sfeeSite);
                                                        }
                                                    } catch (Exception e) {
                                                    // ignore
                                                    }
                                                    
                                                }});
                                    }
                                }
                            });
                    
                    // A non-system job is shown to the user in the Eclipse progress UI instead of
                    // running hidden.
                    job.setSystem(false);
                    job.schedule();
                }
                return; // only make one document/document folder.
            } // if instanceof DocumentsSite or DocumentFolderSite
        }

    }

    /**
     * Fills the wizard arguments with the fields, tags and users of the site's project.
     */
    private void populateTagsAndFields(DocumentWizardArguments wArgs,
            AbstractSourceForgeSite site, SoapClient connector) throws RemoteException {
        Project prj = null;
        // The search begins at the site's parent and climbs the tree until it finds a
        // `ProjectSite`.
        IGalroToSite aSite = site == null ? null : site.getParent();

        // Resetting these lets the checks below treat `null` as "not loaded yet" and decide
        // whether to fall back to direct server calls.
        wArgs.fields = null;
        wArgs.tags = null;
        wArgs.users = null;
        
        // Walk up the tree to find a project
        while (aSite != null && prj == null) {
            if (aSite instanceof ProjectSite) {
                prj = ((ProjectSite) aSite).getProject();
                // Setting `aSite` to `null` ends the loop right after a project is found, even
                // before `prj` is checked.
                aSite = null; // terminate the loop
            } else {
                aSite = aSite.getParent();
            }
        }
        
        if (prj != null) {
            // Field and tag data are fetched from the server only the first time and then served
            // from the project's cache.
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
        }
        
        // Reached only when no `ProjectSite` ancestor exists; in that case fields come straight
        // from the server and `tags` stays `null`.
        if (wArgs.fields == null) {
            // no project was found, so get the fields from the server
            Field[] fields = connector.getDocumentFolderFields(site.getProjectId());
            wArgs.fields = fields;
        }
        
        // keep only the enabled, visible multi-select user fields
        List<Field> userFields = null;
        if (wArgs.fields != null) {
            // Only user fields that are enabled, shown on create and of the multi-select-user type
            // need a user list; other field types are ignored here.
            userFields = Arrays.stream(wArgs.fields)
                    .filter(f -> !f.isDisabled() && !f.isHiddenOnCreate() &&
                            ModelConstants.FieldType.MULTISELECT_USER.getKeyString().equals(f.getFieldType()))
                    .collect(Collectors.toList());
        }
        
        // Users are loaded only when such a user field exists, which avoids fetching the whole
        // project member list for most projects.
        if (userFields != null && !userFields.isEmpty()) {
            // get the user list of the project, from its cache if possible
            if (prj != null) {
                if (!prj.isUsersCached()) {
                    connector.updateRepositoryUsersFor(prj);
                }
                wArgs.users = prj.getUsers();
            } else {
                wArgs.users = connector.getAllUsersForProject(site.getProjectId());
            }
            
            // now check that the default usernames of the fields are actually available in our user list
            Collection<String> checkUsernames = getDefaultUsernames(userFields);
            Collection<String> missingUsernames = null;
            
            // For example, if the defaults are {`a`, `b`} and the project users are {`a`, `c`},
            // then `missingUsernames` becomes {`b`}. With no users at all, every default counts as
            // missing.
            if (checkUsernames != null && !checkUsernames.isEmpty()) {
                // collect the default usernames that are not in the list of users
                if (wArgs.users == null || wArgs.users.isEmpty()) {
                    missingUsernames = checkUsernames;
                } else {
                    // Defaults are matched against usernames only; full names and email are not
                    // compared.
                    Set<String> usernames = wArgs.users.stream()
                            .map(u -> u.getUserName()).collect(Collectors.toSet());
                    missingUsernames = checkUsernames.stream()
                            .filter(u -> !usernames.contains(u))
                            .collect(Collectors.toSet());
                }
            }
            
            if (missingUsernames != null && !missingUsernames.isEmpty()) {
                // there are missing users, so look up each username individually
                for (String missingUsername : missingUsernames) {
                    // Each lookup failure is logged and skipped, so one unknown username does not
                    // stop the others from being added.
                    try {
                        UserDO uDo = connector.getUser(missingUsername);
                        User u = new User(uDo.getUsername(), uDo.getFullName(), uDo.getEmail());
                        // The users collection can still be `null` here if the server returned
                        // none, so a new set is created before the first add.
                        if (wArgs.users == null) {
                            wArgs.users = new HashSet<User>();
                        }
                        wArgs.users.add(u);
                    } catch (Exception e) {
                        Activator.handleError(Messages.DocumentAction_invalidUsername + missingUsername, e);
                    }
                }
            }
        }
    }

    private Collection<String> getDefaultUsernames(Collection<Field> userFields){
        // A set merges a username that is the default of several fields into one entry, so it is
        // looked up once.
        Set<String> result = new HashSet<String>();
        if (userFields != null && !userFields.isEmpty()) {
            for (Field f : userFields) {
                String[] values = f.getDefaultUsernames();
                if (values != null && values.length > 0) {
                    result.addAll(Arrays.asList(values));
                }
            }
        } // else return an empty list
        return result;
    }
    
    /**
     * The last structured selection seen; selections that are not structured leave the previous
     * value in place.
     */
    private IStructuredSelection  fSelection;
    @Override
    public void selectionChanged(IAction action, ISelection sel) {
        if (sel instanceof IStructuredSelection){
            fSelection = ((IStructuredSelection)sel);
        }
    }
    
    public void setFiles(String[] selectedFiles) {
        files = selectedFiles;
    }
    
    /**
     * Runs the actual server calls on a worker thread, using the arguments the wizard filled in.
     */
    class CreateDocumentsJob extends Job {
        
        private SoapClient connector;
        private String projectId;
        private String folderId;
        private DocumentWizardArguments args;

        public CreateDocumentsJob(SoapClient connector, String projectId, 
                String folderId, DocumentWizardArguments args) {

            super(Messages.NewDocumentAction_createDocuments);
            this.connector = connector;
            this.projectId = projectId;
            this.folderId = folderId;
            this.args = args;
        }
        
        @Override
        protected IStatus run(IProgressMonitor monitor) {
            try {
                // use the project's root folder if no folder was given
                if(folderId == null){
                    folderId = connector.getProjectRootFolderId(projectId);
                }

                // create document(s)
                Document doc = args.newDocument;

                String asscId = args.newAssociationId;
                String asscDesc = null;
                // The association description is sent only when an association id is present;
                // otherwise both association values stay empty.
                if (!DocumentWizard.isNullOrEmpty(asscId)) {
                    asscDesc = args.newAssociationDescription;
                }

                // With no URL, documents come from the local paths; with a URL, exactly one
                // document is created from the template's name.
                if (DocumentWizard.isNullOrEmpty(args.newUrl)) {

                    // create documents from the list of local files
                    List<File> files = new ArrayList<File>();
                    Arrays.stream(args.newFilePaths)
                        .forEach(p -> files.add(new File(p)));
                    int count = 0;
                    boolean containsDirectory = false;
                    for (File file : files) {
                        // `getFileCount` adds to the running total, so the count covers every
                        // selected path and everything under selected directories.
                        count = getFileCount(file, count);
                        containsDirectory |= file.isDirectory();
                    }
                    
                    // For example, a single selected file gives `count == 1` with no directory, so
                    // that one document takes the name the user typed in the wizard. Two files, or
                    // any directory, make each item keep its own file name.
                    final boolean usePathNames = containsDirectory || count > 1; 
                    
                    // The total work is the counted entries, and each created folder or document
                    // reports one unit.
                    monitor.beginTask(Messages.NewDocumentAction_creatingDocuments, count);
                    for (File file : files) {
                        // Cancellation is checked between top-level entries; `createDocument`
                        // checks it again inside directories.
                        if(monitor.isCanceled()){
                            break;
                        }
                        String docName = usePathNames ? file
                                .getName() : doc.getName();
                        monitor.subTask(Messages.NewDocumentAction_creating + docName);
                        createDocument(connector, folderId, docName, file,
                                asscId, asscDesc, doc, monitor);
                    }

                } else {

                    monitor.subTask(Messages.NewDocumentAction_creating + doc.getName());
                    String docId = connector
                            .createDocumentWithUrlWithAssociation(folderId,
                                    doc.getName(), doc.getDescription(),
                                    doc.getComment(), doc.getStatus(),
                                    args.newLock, args.newUrl, asscId,
                                    asscDesc, doc.getFlexFields());
                    // Tags are attached in a separate call after the document exists, because they
                    // need the new document's id.
                    if(!doc.getTagIds().isEmpty()){
                        connector.getConnection().getTagClient().setObjectTags(docId,
                                (new ArrayList<String>(doc.getTagIds())).toArray(new String[0]));
                    }
                }
                
                monitor.done();

            } catch (final Exception error) {
                // some error from the back end SFEE.
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        Activator.handleError(Messages.NewDocumentAction_newDocumentError, error);
                        MessageDialog.openError(Display.getDefault().getActiveShell(), 
                                Messages.NewDocumentAction_newDocument, error.getMessage());
                    }});
            }
            
            // `OK_STATUS` is returned even after a caught error, so the listener in `run` still
            // refreshes the view.
            return Status.OK_STATUS;
        }
        
        /**
         * Create a new document in SF. If the selected local resource is a
         * folder, this method wil create a folder in SF with the name of the
         * local folder and recurse on each item in the folder. If the resource
         * is a file, it will create a document in SF with the name of the local
         * file.
         * 
         * @param parentId
         *            folder id of the parent folder in SF
         * @param name
         *            name of local resource
         * @param file
         *            file pointing to local resource
         * @param monitor 
         * @throws IOException 
         */
        private void createDocument(SoapClient connector,
                String parentId, String name, File file,
                String association, String associationDescription,
                Document template, IProgressMonitor monitor) throws IOException {
            // check if file location is actual file or directory
            if (file.isDirectory()) {
                if(monitor.isCanceled()){
                    return;
                }
                monitor.subTask(Messages.NewDocumentAction_creating + name);
                // Each local directory becomes a document folder, using the template's
                // description, and its children are created inside that new folder.
                String folderId = connector.createDocumentFolder(parentId, name, template.getDescription());
                monitor.worked(1);
                if(monitor.isCanceled()){
                    return;
                }

                // Children are handled depth-first, each one under the folder id just returned by
                // the server.
                for (File childFile : file.listFiles()) {
                    if(monitor.isCanceled()){
                        return;
                    }
                    createDocument(connector, folderId, childFile.getName(),
                            childFile, association, associationDescription, template, monitor);
                }
            } else {
                if(monitor.isCanceled()){
                    return;
                }
                monitor.subTask(Messages.NewDocumentAction_creating + file.getName());
                // The lock flag comes from the wizard arguments, while every other property comes
                // from the template document, so all files share the same metadata.
                String docId = connector.createDocumentWithAssociation(parentId, name,
                        template.getDescription(), template.getComment(), template.getStatus(), args.newLock,
                        template.isAllowForceUnlock(), template.isDownloadRestricted(), file, association, 
                        associationDescription, template.getFlexFields(), monitor);
                monitor.worked(1);
                // Tags are set only when the server returned a non-empty document id.
                if (!DocumentWizard.isNullOrEmpty(docId)) {
                    Collection<String> tagIds = template.getTagIds();
                    if (!tagIds.isEmpty()) {
                        monitor.subTask("Setting document tags");
                        connector.getConnection().getTagClient().setObjectTags(docId,
                                new ArrayList<String>(tagIds).toArray(new String[0]));
                        monitor.worked(1);
                    }
                }
            }
        };
    } // class CreateDocumentsJob
    
    /**
     * For example, a directory holding two files and a subdirectory with one file gives 2 + 1 + 1
     * = 4. The top directory itself is not counted, while each nested directory is counted once
     * and then searched.
     */
    private int getFileCount(File file, int count){
        if(file.isDirectory()){
            for(File child : file.listFiles()){
                count++;
                if(child.isDirectory()){
                    count = getFileCount(child, count);
                }
            }
        } else {
            // A plain file path counts as one unit of work.
            count++;
        }
        
        return count;
    }
} // class NewDocumentAction
