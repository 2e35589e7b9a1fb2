/*
 * Moves dragged documents and document folders into a target folder after the user confirms. The
 * setters supply the moved ids and the target: a DocumentFolderSite, or, when that is null, the
 * root of the project held by documentsSite. run builds a confirmation sentence from the dragged
 * sites in GalroToSiteView and performs the moves through SoapClient on a busy cursor. It then
 * refreshes the target and each source parent, and reports the last recorded error.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.DocumentFolderSite;
import com.galroto.ee.DocumentSite;
import com.galroto.ee.DocumentsSite;
import com.galroto.ee.Messages;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.webclient.SoapClient;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * Tree action for moving documents and document folders.
 */
public class MoveDocumentAction extends ActionDelegate {

	/**
	 * Ids of the items to move; run does nothing while it is null.
	 */
	private String[] movedItemIds;

	/**
	 * Target folder; null means the project's root documents folder, which is found through
	 * documentsSite.
	 */
	private DocumentFolderSite documentFolderSite;

	private DocumentsSite documentsSite;

	/**
	 * Holds the message of the last failure seen during the moves; it is shown after the tree is
	 * refreshed.
	 */
	private String error;

	/**
	 * Moves the dragged items into the target folder after confirmation.
	 * 
	 * @see org.eclipse.ui.actions.ActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		if (movedItemIds == null) {
			return;
		}
		String folderName = null;
		if (documentFolderSite == null) {
			folderName = Messages.MoveDocumentAction_documentsRootFolder;
		} else {
			folderName = documentFolderSite.getText();
		}
		GalroToSiteView view = GalroToSiteView.getView();
		IGalroToSite[] draggedSites = view.getDraggedSites();
		String question = null;
		String title = null;
		// A single dragged item is named in the question; for several, only documents and folders
		// are counted, and the wording depends on whether files, folders or both are present.
		if (draggedSites.length == 1) {
			IGalroToSite site = draggedSites[0];
			if (site instanceof DocumentFolderSite){
				title = Messages.MoveDocumentAction_moveFolder;
				question = Messages.MoveDocumentAction_confirmFolder + site.getText() + Messages.MoveDocumentAction_confirmFolder2 + folderName + "?"; //$NON-NLS-1$
			} else {
				title = Messages.MoveDocumentAction_moveDocument;
				question = Messages.MoveDocumentAction_confirmDocument + site.getText() + Messages.MoveDocumentAction_confirmDocument2 + folderName + "?"; //$NON-NLS-1$
			}
		} else {
			boolean files = false;
			boolean folders = false;
			// Example: two documents and one folder give count 3 with the mixed "documents and
			// folders" wording.
			int count = 0;
			for (IGalroToSite site : draggedSites){
				if (site instanceof DocumentFolderSite){
					folders = true;
				} else if (site instanceof DocumentSite) {
					files = true;
				}
				if (site instanceof DocumentSite || site instanceof DocumentFolderSite){
					count += 1;
				}
			}
			if (files && !folders){
				title = Messages.MoveDocumentAction_moveDocuments;
				question = Messages.MoveDocumentAction_confirmMultipleDocuments + count + Messages.MoveDocumentAction_confirmMultipleDocuments2 + folderName + "?"; //$NON-NLS-1$
			}
			if (folders && !files){
				title = Messages.MoveDocumentAction_moveFolders;
				question = Messages.MoveDocumentAction_confirmMultipleFolders + count + Messages.MoveDocumentAction_confirmMultipleFolders2 + folderName + "?"; //$NON-NLS-1$
			}
			if (files && folders){
				title = Messages.MoveDocumentAction_moveDocumentsAndFolders;
				question = Messages.MoveDocumentAction_confirmDocumentsAndFolders + count + Messages.MoveDocumentAction_confirmDocumentsAndFolders2 + folderName + "?"; //$NON-NLS-1$
			}
		}
		if (!MessageDialog.openQuestion(Display.getDefault().getActiveShell(),
						title, question)) {
			return;
		}
		error = null;
		SourceForgeSite sourceForgeSite;
		// The connection comes from the target: from documentsSite when moving to the root,
		// otherwise from the folder.
		if (documentFolderSite == null) {
			sourceForgeSite = documentsSite.getSourceForgeSite();
		} else {
			sourceForgeSite = documentFolderSite.getSourceForgeSite();
		}
		final SoapClient connector = SoapClient.getSoapClient(sourceForgeSite);
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			public void run() {
				try {
					String folderId;
					if (documentFolderSite == null){
						// The root folder id is looked up on the server, since there is no folder
						// site to read it from.
						folderId = connector.getProjectRootFolderId(documentsSite.getProjectId());
					} else {
						folderId = documentFolderSite.getId();
					}
					for (String movedItemId : movedItemIds){
						// Ids starting with this prefix are handled as folders, and all other ids
						// as documents.
						if (movedItemId.startsWith(Messages.MoveDocumentAction_21)){
							// A folder is not moved into one of its own subfolders; the error is
							// recorded and the loop goes on with the remaining items.
							if (connector.isSubDocumentFolder(movedItemId, folderId)){
								error = Messages.Move_folderIntoSubfolderError;
							} else {
								connector.moveDocumentFolder(movedItemId, folderId);
							}
						} else {
							connector.moveDocument(movedItemId, folderId);
						}
					}
				} catch (RemoteException e) {
					error = e.getMessage();
					return;
				}
			}
		});
		// Refreshes the target and then each distinct parent of the moved items, so both the
		// source and destination show the new contents.
		if (view != null) {
			if (documentFolderSite == null){
				documentsSite.refresh();
				view.refresh(documentsSite);
			} else {
				documentFolderSite.refresh();
				view.refresh(documentFolderSite);
			}
			List<IGalroToSite> parentSites = new ArrayList<IGalroToSite>();
			for (IGalroToSite site : draggedSites){
				if (site instanceof DocumentSite || site instanceof DocumentFolderSite){
					if (!parentSites.contains(site.getParent())){
						parentSites.add(site.getParent());
					}
				}
			}
			for (IGalroToSite site : parentSites){
				site.refresh();
				view.refresh(site);
			}
		}
		// Errors are shown only after the refresh, so the view already reflects any moves that
		// succeeded.
		if (error != null) {
			MessageDialog.openError(Display.getDefault().getActiveShell(),
					title, error);
		}
	}

	/**
	 * @param movedItemIds
	 */
	public void setMovedItemIds(String[] movedItemIds) {
		this.movedItemIds = movedItemIds;
	}

	/**
	 * @param documentFolderSite
	 *            The documentFolderSite to set.
	 */
	public void setDocumentFolderSite(DocumentFolderSite documentFolderSite) {
		this.documentFolderSite = documentFolderSite;
	}

	/**
	 * @param documentsSite
	 *            The documentsSite to set.
	 */
	public void setDocumentsSite(DocumentsSite documentsSite) {
		this.documentsSite = documentsSite;
	}
}
