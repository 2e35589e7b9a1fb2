/*
 * Builds the right-click menu of the task board viewer from the artifact edit parts selected at
 * that moment, and defines the actions it offers. Each nested action runs one board operation:
 * edit an artifact in a wizard or open it through the site provider, delete, change task status,
 * copy text to the clipboard, mass update, find, or save. The actions call back into the shared
 * TaskBoardEditor. Each action that changes an artifact reports it with artifactUpdated or
 * artifactDeleted, then refreshes the board and sets the dirty flag, so the editor knows what to
 * save.
 */
package com.galroto.ee.editor;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.wizards.GalroToWizard;
import com.galroto.desktop.wizards.GalroToWizardDialog;
import com.galroto.ee.ArtifactSite;
import com.galroto.ee.Messages;
import com.galroto.ee.SourceForgeSiteProvider;
import com.galroto.ee.TrackerSite;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.taskboard.TaskBoardFindArtifactDialog;
import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.teamforge.api.tracker.TrackerFieldDO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

public class TaskBoardMenuProvider extends ContextMenuProvider {
	
	/**
	 * Board editor that supplies trackers, configuration, viewer and site, and receives every
	 * update, refresh and dirty call made by the actions.
	 */
	private TaskBoardEditor editor;
	/**
	 * Menu item bound to one artifact; openIn picks DIALOG (update wizard) or EDITOR (open by site
	 * URL), and any other value gets the EDITOR label but makes run do nothing.
	 */
	class EditArtifactAction extends Action {
		private Artifact artifact;
		private int openIn;
		public static final int DIALOG = 0;
		public static final int EDITOR = 1;
		
		public EditArtifactAction(Artifact artifact, int openIn) {
			if (openIn == DIALOG) {
				setText(Messages.TaskBoardMenuProvider_6);
			} else {
				setText(Messages.TaskBoardMenuProvider_7);
			}
			this.artifact = artifact;
			this.openIn = openIn;
		}
		
		public void run() {
			if (openIn == DIALOG) {
		        // Picks the tracker site whose id equals the artifact's folder id; every site in
		        // the set is cast to TrackerSite.
		        Set<IGalroToSite> trackers = editor.getTrackers();
		        TrackerSite trackerSite = null;
		        for (IGalroToSite site : trackers) {
		            TrackerSite checkSite = (TrackerSite)site;
		            if (checkSite.getId().equals(artifact.getFolderId())) {
		            	trackerSite = checkSite;
		            	break;
		            }
		        }
		        // With no matching tracker the action ends silently, with no dialog and no change
		        // to the board.
		        if (trackerSite == null) {
		        	return;
		        }
				TaskBoardArtifactUpdatePage taskBoardArtifactUpdatePage = 
					new TaskBoardArtifactUpdatePage(null, trackerSite, 
							artifact, editor, false);
				GalroToWizard wizard = new GalroToWizard(taskBoardArtifactUpdatePage);
				GalroToWizardDialog dialog = new GalroToWizardDialog(Display.getDefault().getActiveShell(), wizard);
		        // The wizard is given its dialog before open is called.
		        wizard.setParentDialog(dialog);
		        int returnCode = dialog.open();
		        // Cancel leaves the board untouched and does not mark the editor dirty.
		        if (returnCode != Dialog.OK) {
		        	return;
		        }
		        
		        editor.artifactUpdated(artifact);
		        editor.refreshGroups(true);
		        editor.setDirty(true);
				editor.setFocus();
			}
			if (openIn == EDITOR) {
				// The address is the site URL followed by "/sf/go/" and the id, so artifact
				// "artf1" gives the site URL plus "/sf/go/artf1".
				String url = editor.getPlanningFolderSite().getSourceForgeSite().getSiteUrl()
						+ "/sf/go/" + artifact.getId();
				SourceForgeSiteProvider.getInstance().openTask(editor.getPlanningFolderSite().getSourceForgeSite(), url);
			}
		}
	}
	
	/**
	 * Reads the selection when run, not when the menu was built.
	 */
	class DeleteArtifactAction extends Action {
		
		public DeleteArtifactAction() {
			setText(Messages.PlanningBoardMenuProvider_0);
			setImageDescriptor(Activator.getDefault().getImageDescriptor("delete.gif")); //$NON-NLS-1$
		}
		
		public void run() {
			List<Artifact> selectedArtifacts = getSelectedArtifacts();
			for (Artifact artifact : selectedArtifacts) {
				editor.artifactDeleted(artifact);
			}
			// Redraws the board for the current selection id; dirty is recomputed from pending
			// updates rather than forced to true, so it can become false.
			editor.showTaskBoard(editor.getSelectedId(), false);
			editor.setDirty(editor.hasPendingUpdates());
		}
	}
	
	/**
	 * The artifact list is captured when the menu is built, and status serves both as the label
	 * and as the new value.
	 */
	class MoveArtifactAction extends Action {
		private List<Artifact> selectedArtifacts;
		private String status;
		public MoveArtifactAction(List<Artifact> selectedArtifacts, String status) {
			setText(status);
			this.selectedArtifacts = selectedArtifacts;
			this.status = status;
		}
		public void run() {
			boolean updated = false; 
			for (Artifact artifact : selectedArtifacts) {
				 // Only artifacts of the tasks tracker change status; stories in the same
				 // selection are skipped.
				 if (artifact.getTrackerId()
				 			.equals(editor.getTaskBoardConfiguration().
				 		getTasksTrackerId())) {
					 // An artifact already in the target status is left alone; with two tasks, one
					 // already at the target, only the other is marked status-dirty.
					 if (!artifact.getStatus().equals(status)) {
						 artifact.setStatusDirty(true);
						 artifact.setStatus(status);
						 updated = true;
					 }
				 }
			 }
			 // If at least one artifact changed, every selected artifact, including unchanged and
			 // story ones, is reported to the editor; if none changed, there is no refresh and
			 // dirty stays as it was.
			 if (updated) {
				 for (Artifact artifact : selectedArtifacts) {
					 editor.artifactUpdated(artifact);
				 }
				 editor.refreshGroups(true);
				 editor.setDirty(true);
			 }
		}
	}
	
	/**
	 * type selects the text format; the menu label comes from getText instead of setText.
	 */
	class CopyToClipboardAction extends Action {
		
		private int type;
		
		public final static int ID = 0;
		public final static int ID_AND_TITLE = 1;
		public final static int URL = 2;
		public final static int LOG_MESSAGE = 3;
		
		public CopyToClipboardAction(int type) {
			this.type = type;
		}

		public void run() {
			List<Artifact> selectedArtifacts = getSelectedArtifacts();
			// Only the first selected artifact is used, and an empty selection would make get(0)
			// throw; the menu offers these items only for a single selection.
			Artifact artifact = selectedArtifacts.get(0);
			String copy = null;
			switch (type) {
			case ID:
				copy = artifact.getId();
				break;
			case ID_AND_TITLE:
                copy = artifact.getId() + " " + artifact.getTitle(); //$NON-NLS-1$
				break;
			case URL:
				copy = editor.getPlanningFolderSite().getSourceForgeSite().getSiteUrl() + 
						"/sf/go/" + artifact.getId(); //$NON-NLS-1$
				break;
			case LOG_MESSAGE:
				// For id "artf1" and title "Fix" this gives "[artf1]: Fix", while ID_AND_TITLE
				// gives "artf1 Fix".
				copy = "[" + artifact.getId() + "]: " + artifact.getTitle(); //$NON-NLS-1$ //$NON-NLS-2$
				break;
			}
			// A type outside the four constants leaves copy null, and nothing is copied.
			if (copy != null) {
				TextTransfer plainTextTransfer = TextTransfer.getInstance();
				// A Clipboard holds a native resource, so it is created per copy and disposed
				// right after the contents are set.
				Clipboard clipboard = new Clipboard(Display.getDefault());
				clipboard.setContents(new String[] {copy}, new Transfer[] {plainTextTransfer});
				clipboard.dispose();
			}
		}
		
		public String getText() {
			// The label is chosen on each call from type; unknown types fall back to the inherited
			// text.
			switch (type) {
			case ID:
				return Messages.TaskBoardMenuProvider_11; 
			case ID_AND_TITLE:
				return Messages.TaskBoardMenuProvider_12;
			case URL:
				return Messages.TaskBoardMenuProvider_13; 
			case LOG_MESSAGE:
				return Messages.TaskBoardMenuProvider_20;
			default:
				return super.getText();
			}
		}
	}
	
	class MassUpdateAction extends Action {
		
		public MassUpdateAction() {
			setText(Messages.TaskBoardMenuProvider_8);
		}
		
		public void run() {
			// Field definitions keyed by tracker id: the tasks tracker's fields plus those of each
			// stories tracker; a repeated id overwrites the earlier entry.
			Map<String, TrackerFieldDO[]> fieldMap = new HashMap<String, TrackerFieldDO[]>();
			fieldMap.put(editor.getTasksTrackerSite().getTrackerId(), editor.getTaskFields());
            for (TrackerSite trackerSite : editor.getStoriesTrackerSites()) {
            	TrackerFieldDO[] storyFields = editor.getStoryFields(trackerSite.getTrackerId());
            	fieldMap.put(trackerSite.getTrackerId(), storyFields);
            }
			MassUpdatePage massUpdatePage = 
				new MassUpdatePage(getSelectedArtifacts(), 
						editor.getPlanningFolderSite().getSourceForgeSite(), 
						fieldMap, 
						editor.getUserProvider(IApplicationFolderConstants.NONE_USER), 
						null, false, 
						editor.getTrackerUnitId());
			GalroToWizard wizard = new GalroToWizard(massUpdatePage);
			GalroToWizardDialog dialog = new GalroToWizardDialog(Display.getDefault().getActiveShell(), wizard);
	        wizard.setParentDialog(dialog);
	        int returnCode = dialog.open();
	        if (returnCode != Dialog.OK) {
	        	return;
	        }
	        // The selection is read again after the wizard closes, and each of those artifacts is
	        // reported as updated.
	        List<Artifact> selectedArtifacts = getSelectedArtifacts();
	        for (Artifact artifact : selectedArtifacts) {
	            editor.artifactUpdated(artifact);
	        }
	        editor.refreshGroups(true);
            editor.setDirty(true);
			editor.setFocus();

		}
	}
	
	class SaveAction extends Action {
		
		public SaveAction() {
			setText(Messages.TaskBoardMenuProvider_14);
		}
		
		/**
		 * The image is looked up on every call instead of being set once in the constructor.
		 */
		public ImageDescriptor getImageDescriptor() {
			return Activator.getDefault().getImageDescriptor("save.gif"); // $NON-NLS$
		}
		
		public void run() {
			// Saves with a NullProgressMonitor, so no progress is shown.
			editor.doSave(new NullProgressMonitor());
		}
	}
	
	class FindArtifactAction extends Action {
		
		public FindArtifactAction() {
			setText(Messages.TaskBoardMenuProvider_2);
		}
		
		public void run() {
			TaskBoardFindArtifactDialog dialog = new TaskBoardFindArtifactDialog(Display.getDefault().getActiveShell());
			int result = dialog.open();
			ArtifactEditPart artifactEditPart = null;
			if (result == Dialog.OK) {
				String artifactId = dialog.getArtifact();
				// Resolves the id to an artifact, then to its edit part through the viewer
				// registry, keyed by the model object.
				Artifact artifact = editor.getArtifact(artifactId);
				if (artifact != null) {
					artifactEditPart = (ArtifactEditPart)editor.getViewer().getEditPartRegistry().get(artifact);
				}
				// The error appears both when the id is unknown and when the artifact has no edit
				// part on the board.
				if (artifactEditPart == null) {
					MessageDialog.openError(Display.getDefault().getActiveShell(), 
							Messages.TaskBoardMenuProvider_3, 
							Messages.TaskBoardMenuProvider_4+artifactId+Messages.TaskBoardMenuProvider_5);				
				} else {
					// Reveal scrolls the part into view before it is selected.
					editor.getViewer().reveal(artifactEditPart);
					editor.getViewer().select(artifactEditPart);
				}
			}
		}
	}
	
	public TaskBoardMenuProvider(EditPartViewer viewer, TaskBoardEditor editor) {
		super(viewer);
		this.editor = editor;
	}
	
	/**
	 * Keeps only ArtifactEditPart selections, in viewer order; other parts are ignored, and the
	 * result is empty if none match.
	 */
	private List<Artifact> getSelectedArtifacts() {
		List<Artifact> selectedArtifacts = new ArrayList<Artifact>();
		List<EditPart> selectedEditParts = getViewer().getSelectedEditParts();
		for (EditPart editPart : selectedEditParts) {
			if (editPart instanceof ArtifactEditPart) {
				ArtifactEditPart artifactEditPart = (ArtifactEditPart) editPart;
				Artifact artifact = (Artifact) artifactEditPart.getModel();
				selectedArtifacts.add(artifact);
			}
		}
		return selectedArtifacts;
	}


	@Override
	public void buildContextMenu(IMenuManager menu) {
		List<Artifact> selectedArtifacts = getSelectedArtifacts();
		List<ArtifactSite> selectedArtifactSites = new ArrayList<ArtifactSite>();
		// taskSelected marks any tasks-tracker artifact; newArtifactSelected marks any new one and
		// forces selectedArtifactSites to stay empty.
		boolean taskSelected = false;
		boolean newArtifactSelected = false;
		for (Artifact artifact : selectedArtifacts) {
			if (artifact.getTrackerId().equals(
					editor.getTaskBoardConfiguration().getTasksTrackerId())) {
				taskSelected = true;
			}
			if (artifact.isNew()) {
				newArtifactSelected = true;
				// Seeing a new artifact clears the sites already collected; for [old, new, old]
				// the list ends empty, so board options appear only when no selected artifact is
				// new.
				selectedArtifactSites.clear();
			} else {
				if (!newArtifactSelected) {
					ArtifactSite artifactSite = new ArtifactSite(artifact);
					// Assumes the editor input is a PlanningFolderEditorInput; its SourceForge
					// site becomes the parent of each artifact site.
					artifactSite.setParent(((PlanningFolderEditorInput)editor.getEditorInput()).getPlanningFolderSite().getSourceForgeSite());
					selectedArtifactSites.add(artifactSite);
				}
			}
			// Once both flags are true the scan can stop, since further artifacts can change
			// neither flag nor add sites.
			if (taskSelected &&
				newArtifactSelected) {
				break;
			}
		}
		// A single selection gets the Open submenu; open-in-editor is disabled for a new artifact.
		if (selectedArtifacts.size() == 1) {
			MenuManager openMenu = new MenuManager(Messages.TaskBoardMenuProvider_0);
			openMenu.add(new EditArtifactAction(selectedArtifacts.get(0), EditArtifactAction.DIALOG));
			Action openInEditorAction = new EditArtifactAction(selectedArtifacts.get(0), EditArtifactAction.EDITOR); 
			openInEditorAction.setEnabled(!selectedArtifacts.get(0).isNew());
			openMenu.add(openInEditorAction);
			menu.add(openMenu);

			// Copy To Clipboard Menu
			if (!selectedArtifacts.get(0).isNew()) {
				menu.add(new Separator());
				MenuManager copyMenu = new MenuManager(Messages.TaskBoardMenuProvider_9); 
				copyMenu.add(new CopyToClipboardAction(CopyToClipboardAction.ID));
				copyMenu.add(new CopyToClipboardAction(CopyToClipboardAction.ID_AND_TITLE));
				copyMenu.add(new CopyToClipboardAction(CopyToClipboardAction.LOG_MESSAGE));
				copyMenu.add(new CopyToClipboardAction(CopyToClipboardAction.URL));
				menu.add(copyMenu);
			}
			menu.add(new Separator());
		} else if (selectedArtifacts.size() > 1) {
			menu.add(new MassUpdateAction());
		}
		// One move item per configured task status, each sharing the whole selection list.
		if (taskSelected) {
			MenuManager moveMenu = new MenuManager(Messages.TaskBoardMenuProvider_1);
			for (String status : editor.getTaskBoardConfiguration().getTasksStatuses()) {
				MoveArtifactAction moveAction =new MoveArtifactAction(selectedArtifacts, status);
				moveMenu.add(moveAction);
			}
			menu.add(moveMenu);
			menu.add(new Separator());
		}
		menu.add(new Separator());
		// Delete and board options appear only when at least one artifact is selected.
		if (selectedArtifacts.size() > 0) {
			menu.add(new DeleteArtifactAction());
			menu.add(new Separator());
			if (selectedArtifactSites.size() > 0) {
				PlanningFolderEditorInput.addOptionsToBoardMenu(selectedArtifactSites, menu);				
			}
		}
		// Find and Save are always added; Save is enabled only while the editor is dirty.
		menu.add(new FindArtifactAction()); 
		menu.add(new Separator());
		SaveAction saveAction = new SaveAction();
		saveAction.setEnabled(editor.isDirty());
		menu.add(saveAction);
	}

}
