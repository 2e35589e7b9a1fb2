/*
 * Project node for documents: it lists the items of the project's root document folder and accepts
 * drops onto itself. getChildSites makes two calls in order: first the root folder id from the
 * project id, then that folder's items. A failure in either becomes one ExceptionSite child. The
 * instance drop hands the event to the static drop, with this node as the target and a
 * MoveDocumentAction bound to it.
 */
package com.galroto.ee;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.actions.MoveDocumentAction;
import com.galroto.ee.actions.NewDocumentAction;
import com.galroto.ee.webclient.SoapClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Image;

/**
 * The documents of a project: the folders and documents of its root document
 * folder.
 */
public class DocumentsSite extends AbstractSourceForgeSite {

	public boolean hasChildren() {
		return true;
	}

	public String getText() {
		return Messages.DocumentsSite_documents;
	}

	public Image getImage() {
		return Activator.getDefault().getImageRegistry().get(Activator.IMG_PROJECT_DOCS);
	}

	protected IGalroToSite[] getChildSites() {
		SoapClient connector = SoapClient.getSoapClient(getSourceForgeSite());
		Collection<IGalroToSite> items;
		try {
			String rootFolderId = connector.getProjectRootFolderId(getProjectId());
			items = connector.getDocumentFolderItems(rootFolderId);
		} catch (Exception e) {
			com.galroto.desktop.Activator.handleError(e);
			ExceptionSite exceptionSite = new ExceptionSite(e);
			exceptionSite.setParent(this);
			return new IGalroToSite[] { exceptionSite };
		}
		return items == null ? new IGalroToSite[0] : new ArrayList<IGalroToSite>(items).toArray(new IGalroToSite[0]);
	}

	/**
	 * Every drop is accepted here; the static drop decides from the data's type what to do and
	 * ignores any other kind.
	 */
	public boolean canDrop(DropTargetEvent event) {
		return true;
	}

	public void drop(DropTargetEvent event) {
		MoveDocumentAction moveDocumentAction = new MoveDocumentAction();
		moveDocumentAction.setDocumentsSite(this);
		drop(event, this, moveDocumentAction);
	}

	/**
	 * Moves the dropped documents and folders into the target (after
	 * confirmation) or makes documents of the dropped files.
	 */
	static void drop(DropTargetEvent event, AbstractSourceForgeSite target, MoveDocumentAction moveDocumentAction) {
		// For dragged tree nodes, only document files and document folders are moved and other
		// nodes are skipped. If none remain, the move action is not run. For example, dropping two
		// documents and a forum moves just the two document ids.
		if (event.data instanceof IGalroToSite[]) {
			List<String> ids = new ArrayList<String>();
			for (IGalroToSite site : (IGalroToSite[]) event.data) {
				if (site instanceof DocumentFileSite || site instanceof DocumentFolderSite) {
					ids.add(((DocumentSite) site).getId());
				}
			}
			if (ids.size() > 0) {
				moveDocumentAction.setMovedItemIds(ids.toArray(new String[ids.size()]));
				moveDocumentAction.run(null);
			}
		}
		// Dropped file paths become new documents in the target, which is passed to the action as
		// its selection before it runs.
		if (event.data instanceof String[]) {
			String[] files = (String[]) event.data;
			if (files.length > 0) {
				NewDocumentAction newDocumentAction = new NewDocumentAction();
				newDocumentAction.setFiles(files);
				newDocumentAction.selectionChanged(null, new StructuredSelection(target));
				newDocumentAction.run(null);
			}
		}
	}
}
