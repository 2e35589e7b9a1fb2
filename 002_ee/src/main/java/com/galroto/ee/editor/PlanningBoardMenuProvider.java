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
import com.galroto.ee.tracker.core.common.model.Field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

public class PlanningBoardMenuProvider extends ContextMenuProvider {

	private PlanningBoardEditor editor;

	public PlanningBoardMenuProvider(EditPartViewer viewer, PlanningBoardEditor editor) {
		super(viewer);
		this.editor = editor;
	}

	public void buildContextMenu(IMenuManager menu) {
		
		List<Artifact> selectedArtifacts = getSelectedArtifacts();
		List<ArtifactSite> selectedArtifactSites = new ArrayList<ArtifactSite>();
		for (Artifact artifact : selectedArtifacts) {
			if (artifact.isNew()) {
				// Any new artifact in the selection leaves the site options out
				selectedArtifactSites.clear();
				break;
			} else {
				ArtifactSite artifactSite = new ArtifactSite(artifact);
				artifactSite.setParent(((PlanningFolderEditorInput)editor.getEditorInput()).getPlanningFolderSite().getSourceForgeSite());
				selectedArtifactSites.add(artifactSite);
			}
		}

		if (selectedArtifacts.size() == 1) {
			MenuManager openMenu = new MenuManager(Messages.TaskBoardMenuProvider_0);
			openMenu.add(new EditArtifactAction(selectedArtifacts.get(0), 0));
				
			EditArtifactAction openInEditorAction = new EditArtifactAction(selectedArtifacts.get(0), EditArtifactAction.EDITOR);
			openInEditorAction.setEnabled(!selectedArtifacts.get(0).isNew());
			openMenu.add(openInEditorAction);
			menu.add(openMenu);

			menu.add(new Separator());
		} else if (selectedArtifacts.size() > 1) {
			menu.add(new MassUpdateAction());
		}
		menu.add(new Separator());
		
		if (selectedArtifacts.size() > 0) {
			menu.add(new DeleteArtifactAction());
		}

		menu.add(new Separator());
		if (selectedArtifactSites.size() > 0) {
			PlanningFolderEditorInput.addOptionsToBoardMenu(selectedArtifactSites, menu);
		}
		if (!editor.getView().equals("Columns")) {
			menu.add(new FindArtifactAction());
		}
		menu.add(new Separator());

		SaveAction saveAction = new SaveAction();
		saveAction.setEnabled(editor.isDirty());
		menu.add(saveAction);
	}

	private List<Artifact> getSelectedArtifacts() {
		List<Artifact> selectedArtifacts = new ArrayList<Artifact>();
		List<EditPart> selectedEditParts = getViewer().getSelectedEditParts();
		for (EditPart editPart : selectedEditParts) {
			if (editPart instanceof PlanningBoardArtifactEditPart) {
				PlanningBoardArtifactEditPart artifactEditPart = (PlanningBoardArtifactEditPart) editPart;
				Artifact artifact = (Artifact) artifactEditPart.getModel();
				selectedArtifacts.add(artifact);
			}
		}
		return selectedArtifacts;
	}

	class FindArtifactAction extends Action {
		public FindArtifactAction() {
			setText(Messages.TaskBoardMenuProvider_2);
		}

		public void run() {
			// open dialog so user can find artifact

			TaskBoardFindArtifactDialog dialog = new TaskBoardFindArtifactDialog(Display.getDefault()
					.getActiveShell());
			if (dialog.open() == Window.OK) {
				PlanningBoardArtifactEditPart artifactEditPart = null;
				String artifactId = dialog.getArtifact();
				Artifact artifact = editor.getArtifact(artifactId);
				if (artifact != null) { // we need to select it
					artifactEditPart = (PlanningBoardArtifactEditPart) editor.getViewer().getEditPartRegistry().get(
							artifact);
				}
				if (artifactEditPart == null) {
					MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.TaskBoardMenuProvider_3, Messages.TaskBoardMenuProvider_4
							+ artifactId + Messages.TaskBoardMenuProvider_5);
				} else {
					editor.getViewer().reveal(artifactEditPart);
					editor.getViewer().select(artifactEditPart);
				}
			}
		}
	}

	class DeleteArtifactAction extends Action {
		public DeleteArtifactAction() {
			setText(Messages.PlanningBoardMenuProvider_0);
			setImageDescriptor(Activator.getDefault().getImageDescriptor("delete.gif"));
		}

		public void run() {
			List<Artifact> selectedArtifacts = getSelectedArtifacts();
			for (Artifact artifact : selectedArtifacts) {
				editor.artifactDeleted(artifact);
			}
			editor.showPlanningBoard();
			editor.setDirty(editor.hasPendingUpdates());
			editor.setFocus();
		}
	}

	class MassUpdateAction extends Action {
		public MassUpdateAction() {
			setText(Messages.TaskBoardMenuProvider_8);
		}

		public void run() {
			Map<String, Field[]>fieldMap = new HashMap<String, Field[]>();
			
			for (TrackerSite trackerSite : editor.getTrackerSites()) {
				Field[] storyFields = editor.getTrackerFields(trackerSite.getTrackerId());
				fieldMap.put(trackerSite.getTrackerId(),storyFields);
			}
			
			MassUpdatePage massUpdatePage = new MassUpdatePage(getSelectedArtifacts(),
					editor.getPlanningFolderSite().getSourceForgeSite(), null, editor.getUserProvider(IApplicationFolderConstants.NONE_USER), null, false, editor.getTrackerUnitId());
			GalroToWizard wizard = new GalroToWizard(massUpdatePage);
			GalroToWizardDialog dialog = new GalroToWizardDialog(Display.getDefault().getActiveShell(), wizard);
			wizard.setParentDialog(dialog);
			
			if (dialog.open() != Window.OK) {
				return;
			}

			List<Artifact> selectedArtifacts = getSelectedArtifacts();
			for (Artifact artifact : selectedArtifacts) {
				editor.artifactUpdated(artifact);
			}

			editor.showPlanningBoard();
			editor.setDirty(true);
			editor.setFocus();
		}
	}

	class EditArtifactAction extends Action {

		public static final int DIALOG = 0;
		public static final int EDITOR = 1;
		private Artifact artifact;
		private int openIn;
		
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
				List<TrackerSite> trackers = editor.getTrackerSites();
				TrackerSite trackerSite = null;
				for (IGalroToSite site : trackers) {
					TrackerSite checkSite = (TrackerSite) site;
					if (checkSite.getId().equals(artifact.getFolderId())) {
						trackerSite = checkSite;
						break;
					}
				}
				PlanningBoardArtifactUpdatePage planningBoardArtifactUpdatePage = null;
				if (trackerSite == null) {
					return;
				} else {
					planningBoardArtifactUpdatePage = new PlanningBoardArtifactUpdatePage(null, trackerSite, artifact, editor, false);
				}
				GalroToWizard wizard = new GalroToWizard(planningBoardArtifactUpdatePage);
				GalroToWizardDialog dialog = new GalroToWizardDialog(Display.getDefault().getActiveShell(), wizard);
				wizard.setParentDialog(dialog);
				if (dialog.open() != Window.OK) {
					return;
				}

				editor.artifactUpdated(artifact);
				editor.showPlanningBoard();
				editor.setDirty(true);
				editor.setFocus();
			}
			
			if (openIn == EDITOR) {
				String url = editor.getPlanningFolderSite().getSourceForgeSite().getSiteUrl() + "/sf/go/" + artifact.getId();
				SourceForgeSiteProvider.getInstance().openTask(editor.getPlanningFolderSite().getSourceForgeSite(), url);
			}
		}
	}

	class SaveAction extends Action {
		public SaveAction() {
			setText(Messages.PlanningBoardMenuProvider_1);
		}

		public ImageDescriptor getImageDescriptor() {
			return Activator.getDefault().getImageDescriptor("save.gif");
		}

		public void run() {
			editor.doSave(new NullProgressMonitor());
		}

	}

}
