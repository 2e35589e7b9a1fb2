/*
 * Builds the right-click menu of a kanban board editor from the current GEF selection, and
 * supplies the actions it offers. buildContextMenu reads the selected column-state edit parts and
 * artifact edit parts, then adds archive, open, copy, move, delete, find and save entries
 * according to how many of each are selected, whether they are new and whether they span trackers.
 * The actions are inner classes that work through the shared editor field: most change artifacts
 * locally, tell the editor, refresh the board and mark it dirty, leaving the server write to the
 * editor's save. The archive action instead writes to the server directly on a background thread,
 * moving artifacts into another planning folder or out of any, repeats its pass once in retry mode
 * after dependency failures, then has the editor reload its artifacts.
 */
package com.galroto.ee.editor;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.wizards.GalroToWizard;
import com.galroto.desktop.wizards.GalroToWizardDialog;
import com.galroto.ee.ArtifactSite;
import com.galroto.ee.Messages;
import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.SourceForgeSiteProvider;
import com.galroto.ee.TrackerSite;
import com.galroto.ee.dialogs.ArchiveKanbanArtifactsConfirmationDialog;
import com.galroto.ee.dialogs.ArchiveKanbanArtifactsDialog;
import com.galroto.ee.kanbanboard.KanbanBoardConstraint;
import com.galroto.ee.kanbanboard.KanbanBoardState;
import com.galroto.ee.kanbanboard.KanbanBoardStateTracker;
import com.galroto.ee.kanbanboard.KanbanGroupState;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.taskboard.TaskBoardFindArtifactDialog;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.PlanningFolderRuleViolationException;
import com.galroto.teamforge.api.tracker.ArtifactDO;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

/**
 * Context menu provider for editor
 * 
 */
public class KanbanBoardMenuProvider extends ContextMenuProvider {

	/**
	 * Owning editor; the source of artifacts, board configuration, SOAP client and planning
	 * folders, and the target of every local update the actions make.
	 */
	private KanbanBoardEditor editor;

	/**
	 * The viewer goes to GEF's ContextMenuProvider, whose selection getSelectedArtifacts and
	 * getSelectedStates read each time they run.
	 */
	public KanbanBoardMenuProvider(EditPartViewer viewer, KanbanBoardEditor editor) {
		super(viewer);
		this.editor = editor;
	}

	/**
	 * GEF calls this each time the menu is about to show, so the entries and their enabled states
	 * reflect the selection at that moment.
	 */
	@Override
	public void buildContextMenu(IMenuManager manager) {

		List<KanbanGroupState> selectedStates = getSelectedStates();
		List<Artifact> selectedArtifacts = getSelectedArtifacts();

		// Sites are collected only while no new artifact has been seen; once a new artifact turns
		// up, the list is cleared and stays empty, so the planning-folder board options at the end
		// are offered only when every selected artifact is a saved one.
		List<ArtifactSite> selectedArtifactSites = new ArrayList<ArtifactSite>();
		boolean newArtifactSelected = false;
		boolean multipleTrackers = false;
		String trackerId = null;
		// multipleTrackers compares each tracker id with the previous one; for trackers A, A, B it
		// is set at the third artifact.
		for (Artifact artifact : selectedArtifacts) {
			if (trackerId != null
					&& !artifact.getTrackerId().equals(trackerId)) {
				multipleTrackers = true;
			}
			trackerId = artifact.getTrackerId();
			if (artifact.isNew()) {
				newArtifactSelected = true;
				selectedArtifactSites.clear();
			} else if (!newArtifactSelected) {
				ArtifactSite artifactSite = new ArtifactSite(artifact);
				// The cast assumes the editor input is a PlanningFolderEditorInput; each site is
				// parented to that input's SourceForge site.
				artifactSite.setParent(((PlanningFolderEditorInput) editor.getEditorInput()).getPlanningFolderSite()
						.getSourceForgeSite());
				selectedArtifactSites.add(artifactSite);
			}
			// Neither flag can be cleared again, so once both are set the rest of the selection
			// cannot change the menu.
			if (newArtifactSelected && multipleTrackers) { // nothing more to collect
				break;
			}
		}
		
		// can archive artifacts from one state
		if (selectedStates.size() == 1) {
			// Archiving needs exactly one selected state column; its full artifact list feeds the
			// "all" and "not modified" choices, and the part of it that is also selected feeds the
			// "selected" choice.
			final KanbanGroupState selectedState = selectedStates.get(0);
			Artifact[] stateArtifacts = editor.getArtifacts(selectedState, null, 0);
			List<Artifact> selectedStateArtifacts = new ArrayList<Artifact>();
			for (Artifact artifact : stateArtifacts) {
				if (selectedArtifacts.contains(artifact)) {
					selectedStateArtifacts.add(artifact);
				}
			}
			Action archiveAction = new ArchiveAction(selectedStates.get(0), stateArtifacts, selectedStateArtifacts);
			manager.add(archiveAction);
			// An empty column still shows the archive entry, but disabled.
			archiveAction.setEnabled(stateArtifacts.length > 0);
			manager.add(new Separator());
		}

		// can only open editor/dialog if there is one selected
		if (selectedArtifacts.size() == 1) {
			MenuManager openMenu = new MenuManager(Messages.TaskBoardMenuProvider_0);
			openMenu.add(new EditArtifactAction(selectedArtifacts.get(0), EditArtifactAction.DIALOG));
			Action openInEditorAction = new EditArtifactAction(selectedArtifacts.get(0), EditArtifactAction.EDITOR);
			// A new artifact cannot be opened in the web editor and gets no copy submenu, since
			// both build on its id on the site.
			openInEditorAction.setEnabled(!selectedArtifacts.get(0).isNew());
			openMenu.add(openInEditorAction);
			manager.add(openMenu);
			if (!selectedArtifacts.get(0).isNew()) {
				manager.add(new Separator());
				MenuManager copyMenu = new MenuManager(Messages.TaskBoardMenuProvider_9);
				copyMenu.add(new CopyToClipboardAction(CopyToClipboardAction.ID));
				copyMenu.add(new CopyToClipboardAction(CopyToClipboardAction.ID_AND_TITLE));
				copyMenu.add(new CopyToClipboardAction(CopyToClipboardAction.LOG_MESSAGE));
				copyMenu.add(new CopyToClipboardAction(CopyToClipboardAction.URL));
				manager.add(copyMenu);
			}
			manager.add(new Separator());
		}

		// special actions if there are any selected
		if (selectedArtifacts.size() > 0) {
			// The state-to-status mapping is looked up by the first artifact's tracker id, so the
			// move submenu is offered only when every selected artifact shares that tracker.
			if (!multipleTrackers) {
				MenuManager moveMenu = new MenuManager(Messages.TaskBoardMenuProvider_1);
				List<KanbanBoardState> states = editor.getKanbanBoardConfiguration().getStates();
				for (KanbanBoardState state : states) {
					KanbanBoardStateTracker stateTracker = state.getTrackerMap().get(selectedArtifacts.get(0).getTrackerId());
					// States with no mapping for this tracker are left out; a state mapped to a
					// single status becomes a direct entry labelled with the state, one with
					// several statuses becomes a submenu listing each status.
					if (stateTracker != null) {
						List<String> statuses = stateTracker.getStatuses();
						if (statuses.size() == 1) {
							MoveArtifactAction moveAction = new MoveArtifactAction(selectedArtifacts, statuses.get(0));
							moveAction.setText(state.getLabel());
							moveMenu.add(moveAction);
						} else {
							MenuManager stateMenu = new MenuManager(state.getLabel());
							for (String status : statuses) {
								MoveArtifactAction moveAction = new MoveArtifactAction(selectedArtifacts, status);
								stateMenu.add(moveAction);
							}
							moveMenu.add(stateMenu);
						}
					}
				}
				manager.add(moveMenu);
				manager.add(new Separator());
			}

			manager.add(new DeleteArtifactAction());
			manager.add(new Separator());
			// Empty when any new artifact is selected.
			if (selectedArtifactSites.size() > 0) {
				PlanningFolderEditorInput.addOptionsToBoardMenu(
						selectedArtifactSites, manager);
			}
		}

		// can always find artifact
		manager.add(new FindArtifactAction());
		manager.add(new Separator());

		// always save action
		SaveAction saveAction = new SaveAction();
		// Save stays enabled only while the editor has unsaved changes.
		saveAction.setEnabled(editor.isDirty());
		manager.add(saveAction);

	}

	/**
	 * Gets selected artifacts
	 * 
	 * @return artifacts
	 */
	private List<Artifact> getSelectedArtifacts() {
		// Keeps only artifact edit parts from the viewer selection, in selection order, and
		// returns their models; the list is empty when none are selected.
		List<Artifact> selectedArtifacts = new ArrayList<Artifact>();
		@SuppressWarnings("unchecked")
		List<EditPart> selectedEditParts = getViewer().getSelectedEditParts();
		for (EditPart editPart : selectedEditParts) {
			if (editPart instanceof KanbanArtifactEditPart) {
				KanbanArtifactEditPart artifactEditPart = (KanbanArtifactEditPart) editPart;
				Artifact artifact = (Artifact) artifactEditPart.getModel();
				selectedArtifacts.add(artifact);
			}
		}
		return selectedArtifacts;
	}
	
	/**
	 * Get selected states
	 * 
	 * @return states
	 */
	private List<KanbanGroupState> getSelectedStates() {
		// Same filtering as getSelectedArtifacts, but for state column edit parts.
		List<KanbanGroupState> selectedStates = new ArrayList<KanbanGroupState>();
		@SuppressWarnings("unchecked")
		List<EditPart> selectedEditParts = getViewer().getSelectedEditParts();
		for (EditPart editPart : selectedEditParts) {
			if (editPart instanceof KanbanGroupStateEditPart) {
				KanbanGroupStateEditPart groupStateEditPart = (KanbanGroupStateEditPart) editPart;
				KanbanGroupState groupState = (KanbanGroupState) groupStateEditPart.getModel();
				selectedStates.add(groupState);
			}
		}
		return selectedStates;
	}

	/**
	 * Asks for an artifact id, maps it to the editor's artifact and then, through the viewer's
	 * edit part registry keyed by model, to its edit part; if either lookup fails an error names
	 * the id, otherwise the board scrolls to and selects the artifact.
	 */
	class FindArtifactAction extends Action {

		public FindArtifactAction() {
			setText(Messages.TaskBoardMenuProvider_2);
		}

		@Override
		public void run() {
			TaskBoardFindArtifactDialog dialog = new TaskBoardFindArtifactDialog(Display.getDefault().getActiveShell());
			if (dialog.open() == Window.OK) {
				KanbanArtifactEditPart artifactEditPart = null;
				String artifactId = dialog.getArtifact();
				Artifact artifact = editor.getArtifact(artifactId);
				if (artifact != null) {
					artifactEditPart = 
						(KanbanArtifactEditPart) editor.getViewer().getEditPartRegistry().get(artifact);
				}
				if (artifactEditPart == null) {
					MessageDialog
							.openError(Display.getDefault().getActiveShell(),
									Messages.TaskBoardMenuProvider_3,
									Messages.TaskBoardMenuProvider_4 + artifactId + 
									Messages.TaskBoardMenuProvider_5);
					return;
				}
				editor.getViewer().reveal(artifactEditPart);
				editor.getViewer().select(artifactEditPart);
			}
		}
	}
	
	/**
	 * Archives artifacts of one state column by moving them on the server to a chosen planning
	 * folder, or clearing their planning folder when none is chosen. The fields below carry state
	 * between the dialog steps, the background runnable, its retry pass and the UI-thread
	 * callbacks.
	 */
	class ArchiveAction extends Action {

		private KanbanGroupState groupState;
		
		private Artifact[] stateArtifacts;
		
		private List<Artifact> selectedStateArtifacts;
		
		private List<Artifact> artifactsToArchive;
		
		/**
		 * First error met in any step; shown in one error dialog at the end of run.
		 */
		private Exception exception;
		
		/**
		 * Set during the first pass when an update fails for a dependency reason, which triggers
		 * the retry pass.
		 */
		private boolean dependencyViolation;
		
		private boolean retrying;
		
		/**
		 * Set once any server update succeeds, so the editor reloads its artifacts after the
		 * passes.
		 */
		private boolean needsRefresh;
		
		private String planningFolderName;

		public ArchiveAction(KanbanGroupState groupState, Artifact[] stateArtifacts, List<Artifact> selectedStateArtifacts) {
			this.groupState = groupState;
			this.stateArtifacts = stateArtifacts;
			this.selectedStateArtifacts = selectedStateArtifacts;
			setText(Messages.KanbanBoardMenuProvider_0);
		}

		@Override
		public void run() {

			ArchiveKanbanArtifactsDialog dialog = new ArchiveKanbanArtifactsDialog(
					Display.getDefault().getActiveShell(), editor, groupState, selectedStateArtifacts.size() > 0);
			if (dialog.open() == Window.OK) {
				final SoapClient connector = editor.getSoapClient();
				final String archiveFolderId = dialog.getArchiveFolderId();
				// The dialog's choice: 0 takes the whole column, 1 the selected artifacts in it, 2
				// those not modified within a number of days, 3 enough artifacts from the end of a
				// sorted list to satisfy the state's maximum constraints.
				switch (dialog.getArtifactsToArchive()) {
				case 0:
					artifactsToArchive = new ArrayList<Artifact>();
					for (Artifact artifact : stateArtifacts) {
						artifactsToArchive.add(artifact);
					}
					break;
				case 1:
					artifactsToArchive = selectedStateArtifacts;
					break;
				case 2:
					int days = dialog.getNotModifiedWithinDays();
					try {
						// Compares against the server's current time, not the local clock. With 5
						// days and server time on day 20, an artifact last modified on day 14
						// gives 14 + 5 = 19, which is before 20, so it is archived; one modified
						// on day 16 gives 21 and is kept.
						long currentServerTime = connector.getConnection().getTeamForgeClient().getCurrentTime();
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(currentServerTime);
						Calendar compareCalendar = Calendar.getInstance();
						artifactsToArchive = new ArrayList<Artifact>();
						for (Artifact artifact : stateArtifacts) {
							compareCalendar.setTimeInMillis(artifact.getLastModified().getTime());
							compareCalendar.add(Calendar.DATE, days);
							if (compareCalendar.getTime().before(calendar.getTime())) {
								artifactsToArchive.add(artifact);
							}
						}
					} catch (RemoteException e) {
						// On failure artifactsToArchive stays null, so only the error dialog
						// follows.
						exception = e;
					}
					break;
				case 3:
					// take artifacts from the end of the sorted list until no maximum constraint is violated
					artifactsToArchive = new ArrayList<Artifact>();
					String sortBy = dialog.getSortBy();
					Comparator<Artifact> comparator = null;
					// Each comparator sorts ascending, so walking from the end takes the highest
					// rank, ID or priority first; an unrecognised sort key leaves the list empty
					// and leads to the "nothing to archive" message.
					if (sortBy.equals("Rank")) {
						comparator = new Comparator<Artifact>() {
							public int compare(Artifact artf1, Artifact artf2) {
								int compare = 0;
								if (artf1.getRank() > artf2.getRank()) {
									compare = 1;
								} else if (artf2.getRank() > artf1.getRank()) {
									compare = -1;
								}
								return compare;
							}
						};
					} else if (sortBy.equals("ID")) {
						comparator = new Comparator<Artifact>() {
							public int compare(Artifact artf1, Artifact artf2) {
								return artf1.getId().compareTo(artf2.getId());
							}
						};
					} else if (sortBy.equals("Priority")) {
						comparator = new Comparator<Artifact>() {
							public int compare(Artifact artf1, Artifact artf2) {
								int compare = 0;
								if (artf1.getPriority() > artf2.getPriority()) {
									compare = 1;
								} else if (artf2.getPriority() > artf1.getPriority()) {
									compare = -1;
								}
								return compare;
							}
						};
					}
					if (comparator != null) {
						// Sorts the column array in place.
						Arrays.sort(stateArtifacts, comparator);
						for (int x = stateArtifacts.length - 1; x >= 0; x--) {
							Artifact artifact = stateArtifacts[x];
							artifactsToArchive.add(artifact);
							boolean constraintViolated = false;
							// After each addition, the walk stops as soon as no constraint of the
							// state reports violatesMaximum for the list built so far.
							for (KanbanBoardConstraint constraint : groupState.getState().getConstraints()) {
								if (constraint.violatesMaximum(artifactsToArchive)) {
									constraintViolated = true;
									break;
								}
							}
							if (!constraintViolated) {
								break;
							}
						}
					}
					break;
				}
		
				// Null here means the server time lookup failed or the choice matched no case.
				if (artifactsToArchive != null) {
					if (artifactsToArchive.size() == 0) {
						MessageDialog.openInformation(
								Display.getDefault().getActiveShell(), Messages.KanbanBoardMenuProvider_1, Messages.KanbanBoardMenuProvider_2);
						return;
					}
					
					planningFolderName = null;
					// An empty or null folder id means the artifacts are taken out of their
					// planning folder; otherwise the folder title is shown in the confirmation and
					// in dependency messages.
					if (archiveFolderId != null && archiveFolderId.length() > 0) {
						PlanningFolderSite planningFolderSite = editor.getPlanningFolderMap().get(archiveFolderId);
						planningFolderName = planningFolderSite.getPlanningFolder().getTitle();
					}
					
					ArchiveKanbanArtifactsConfirmationDialog confirmationDialog = new 
						ArchiveKanbanArtifactsConfirmationDialog(
							Display.getDefault().getActiveShell(), editor, artifactsToArchive, planningFolderName);
					if (confirmationDialog.open() != Window.OK) {
						return;
					}
					
					// The runnable fetches fresh server data for each artifact, so unsaved local
					// edits are not part of the update; the user may save first, and SaveAction
					// runs the editor's save synchronously before continuing.
					boolean unsavedChanges = false;
					for (Artifact artifact : artifactsToArchive) {
						if (artifact.isDirty()) {
							unsavedChanges = true;
							break;
						}
					}
					if (unsavedChanges 
							&& MessageDialog.openQuestion(Display.getDefault().getActiveShell(), 
									Messages.KanbanBoardMenuProvider_1, Messages.KanbanBoardMenuProvider_4)) {
						new SaveAction().run();
					}
					// Put into the order ArtifactUpdateOrderComparator defines before any server
					// update.
					Collections.sort(artifactsToArchive, new ArtifactUpdateOrderComparator(true));
				
					// Runs on a forked thread under the progress dialog, so every UI step inside
					// goes through Display.syncExec.
					final IRunnableWithProgress runnable = new IRunnableWithProgress() {

						public void run(final IProgressMonitor monitor)
								throws InvocationTargetException, InterruptedException {
							monitor.beginTask(Messages.KanbanBoardMenuProvider_5, IProgressMonitor.UNKNOWN);
							if (artifactsToArchive != null) {
								List<Artifact> successfulUpdates = new ArrayList<Artifact>();
								try {
									for (final Artifact artifact : artifactsToArchive) {
										monitor.subTask(Messages.KanbanBoardMenuProvider_6 + 
												artifact.getId() + ": " + artifact.getTitle()); //$NON-NLS-1$
										// An artifact the server returns no data for is skipped.
										ArtifactDO artifactDO = connector.getArtifact(artifact.getId());
										if (artifactDO != null) {
											if (archiveFolderId != null && archiveFolderId.length() != 0) {
												artifactDO.setPlanningFolderId(archiveFolderId);
											} else {
												artifactDO.setPlanningFolderId(null);
											}
											try {
												connector.setArtifactData(artifactDO);
												needsRefresh = true;
											} catch (Exception e1) {
												// Planning folder rule violations, and failures
												// whose message starts with the TaskBoardEditor_22
												// text, count as dependency failures. In the first
												// pass they are only flagged and the loop goes on;
												// in the retry pass the user is asked on the UI
												// thread whether to remove the dependency on the
												// parent and update again, and declining records the
												// original error. Any other failure is rethrown,
												// ending the loop.
												if (retrying
														&& (e1 instanceof PlanningFolderRuleViolationException 
																|| e1.getMessage().startsWith(Messages.TaskBoardEditor_22))) {
													Display.getDefault()
															.syncExec(
																	new Runnable() {

																		public void run() {
																			String message;
																			if (planningFolderName == null) {
																				message = artifact.getId()
																						+ Messages.KanbanBoardMenuProvider_8
																						+ artifact.getParentId()
																						+ Messages.KanbanBoardMenuProvider_9;
																			} else {
																				message = artifact.getId()
																						+ Messages.KanbanBoardMenuProvider_10
																						+ planningFolderName
																						+ Messages.KanbanBoardMenuProvider_11
																						+ artifact.getParentId()
																						+ Messages.KanbanBoardMenuProvider_12;
																			}
																			if (MessageDialog
																					.openQuestion(Display.getDefault().getActiveShell(),
																							Messages.KanbanBoardMenuProvider_1,
																							message)) {
																				try {
																					connector.removeArtifactDependency(
																							artifact.getParentId(),
																							artifact.getId());
																					connector.setArtifactData(artifactDO);
																					needsRefresh = true;
																				} catch (Exception e) {
																					exception = e;
																				}
																			} else {
																				exception = e1;
																			}
																		}
																	});
													// Any recorded error stops the pass at this
													// artifact.
													if (null != exception) {
														return;
													}
												} else if (!retrying
														&& (e1 instanceof PlanningFolderRuleViolationException 
																|| e1.getMessage().startsWith(Messages.TaskBoardEditor_22))) {
													// save for later if we need to retry
													dependencyViolation = true;
												} else {
													throw e1;
												}
											}
										}
										// Cancellation is checked only between artifacts.
										if (monitor.isCanceled()) {
											break;
										}
									}
								} catch (Exception e) {
									exception = e;
								}
								// The retry pass never sets dependencyViolation, so this recursion
								// goes one level deep.
								if (dependencyViolation) {
									artifactsToArchive.removeAll(successfulUpdates);
									successfulUpdates.clear();
									Collections.sort(artifactsToArchive, new ArtifactUpdateOrderComparator(true));
									dependencyViolation = false;
									retrying = true;
									run(monitor);
								}
								// The reload runs on the UI thread, and only if some update
								// reached the server.
								if (needsRefresh && !dependencyViolation) { 
									Display.getDefault().syncExec(new Runnable() {
										public void run() {
											editor.refreshArtifacts(monitor);
										}
									});
								}
							}
						}
					};
					// Forked and cancellable; failures of the runnable end up in the exception
					// field.
					try {
						new ProgressMonitorDialog(Display.getDefault().getActiveShell())
								.run(true, true, runnable);
					} catch (Exception e) {
						exception = e;
					}
				}
				if (exception != null) {
					MessageDialog.openError(
							Display.getDefault().getActiveShell(), Messages.KanbanBoardMenuProvider_1, exception.getMessage());
				}
			}
		}
	}

	/**
	 * Opens one artifact either in an update wizard dialog, with the change kept local until
	 * saved, or in the web editor on the site.
	 */
	class EditArtifactAction extends Action {

		private Artifact artifact;

		private int openIn;

		public static final int DIALOG = 0;

		public static final int EDITOR = 1;

		/**
		 * Constructor
		 * 
		 * @param artifact
		 *            artifact
		 * @param openIn
		 *            whether to open in an editor or dialog
		 */
		public EditArtifactAction(Artifact artifact, int openIn) {
			// A literal 0 here matches DIALOG.
			if (openIn == 0) {
				setText(Messages.TaskBoardMenuProvider_6); 	
			} else {
				setText(Messages.TaskBoardMenuProvider_7); 
			}
			this.artifact = artifact;
			this.openIn = openIn;
		}

		@Override
		public void run() {
			if (openIn == DIALOG) {
				Set<IGalroToSite> trackers = editor.getProjectTrackers();
				TrackerSite trackerSite = null;
				for (IGalroToSite site : trackers) {
					TrackerSite checkSite = (TrackerSite) site;
					// The tracker is matched on the artifact's folder id; with no match the action
					// quietly does nothing.
					if (checkSite.getId().equals(artifact.getFolderId())) {
						trackerSite = checkSite;
						break;
					}
				}
				if (trackerSite == null) {
					return;
				}
				KanbanBoardArtifactUpdatePage kanbanBoardArtifactUpdatePage = new KanbanBoardArtifactUpdatePage(
						null, trackerSite, artifact, editor, false);
				GalroToWizard wizard = new GalroToWizard(kanbanBoardArtifactUpdatePage);
				GalroToWizardDialog dialog = new GalroToWizardDialog(Display.getDefault().getActiveShell(), wizard);
				wizard.setParentDialog(dialog);
				// Only a confirmed wizard marks the artifact updated and the editor dirty.
				if (dialog.open() != Window.OK) {
					return;
				}
				editor.artifactUpdated(artifact);
				editor.refreshBoard();
				editor.setDirty(true);
				editor.setFocus();
			}
			if (openIn == EDITOR) {
				// Builds a URL of the form <site url>/sf/go/<artifact id>.
				String url = editor.getPlanningFolderSite().getSourceForgeSite()
						.getSiteUrl()
						+ "/sf/go/" + artifact.getId(); //$NON-NLS-1$
				SourceForgeSiteProvider.getInstance().openTask(
						editor.getPlanningFolderSite().getSourceForgeSite(),
						url);
			}
		}
	}
	
	/**
	 * Sets a status on the selected artifacts locally; the change reaches the server only when the
	 * editor saves.
	 */
	class MoveArtifactAction extends Action {
		
		private List<Artifact> selectedArtifacts;
		
		private String status;

		/**
		 * 
		 * Constructor
		 * 
		 * @param selectedArtifacts artifacts
		 * @param status status
		 */
		public MoveArtifactAction(List<Artifact> selectedArtifacts, String status) {
			// Labelled by status; buildContextMenu overrides this with the state label when the
			// state maps to a single status.
			setText(status);
			this.selectedArtifacts = selectedArtifacts;
			this.status = status;
		}
		
		@Override
		public void run() {
			boolean updated = false;
			for (Artifact artifact : selectedArtifacts) {
				// Only artifacts whose status differs are changed and flagged status-dirty.
				if (!artifact.getStatus().equals(status)) {
					artifact.setStatusDirty(true);
					artifact.setStatus(status);
					updated = true;
				}
			}
			// When at least one changed, every selected artifact is reported to the editor; if all
			// already had the status, the editor is not marked dirty.
			if (updated) {
				for (Artifact artifact : selectedArtifacts) {
					editor.artifactUpdated(artifact);
				}
				editor.refreshBoard();
				editor.setDirty(true);
			}
		}
	}
	
	/**
	 * Copies text about one artifact as plain text to the system clipboard; the type decides the
	 * format.
	 */
	class CopyToClipboardAction extends Action {
		
		private int type;
		
		public static final int ID = 0;
		
		public static final int ID_AND_TITLE = 1;
		
		public static final int URL = 2;
		
		public static final int LOG_MESSAGE = 3;

		public CopyToClipboardAction(int type) {
			this.type = type;
		}

		@Override
		public void run() {
			// Reads the selection when run, not when built; the menu offers this only for exactly
			// one selected artifact.
			Artifact artifact = getSelectedArtifacts().get(0);
			String copy = null;
			// For id X and title T the results are "X", "X T", "<site url>/sf/go/X" and "[X]: T".
			switch (type) {
			case ID:
				copy = artifact.getId();
				break;
			case ID_AND_TITLE:
				copy = artifact.getId() + " " + artifact.getTitle(); //$NON-NLS-1$
				break;
			case URL:
				copy = editor.getPlanningFolderSite().getSourceForgeSite().getSiteUrl() + "/sf/go/" + artifact.getId(); //$NON-NLS-1$
				break;
			case LOG_MESSAGE:
				copy = "[" + artifact.getId() + "]: " + artifact.getTitle();  //$NON-NLS-1$
			}
			if (copy != null) {
				TextTransfer plainTextTransfer = TextTransfer.getInstance();
				// The clipboard is disposed right after setting the contents.
				Clipboard clipBoard = new Clipboard(Display.getDefault());
				clipBoard.setContents(new String[] { copy }, new Transfer[] { plainTextTransfer });
				clipBoard.dispose();
			}
		}

		@Override
		public String getText() {
			// The label comes from the type rather than setText; an unknown type falls back to the
			// default text.
			switch (type) {
			case ID:
				return Messages.TaskBoardMenuProvider_11;
			case ID_AND_TITLE:
				return Messages.TaskBoardMenuProvider_12;
			case URL:
				return Messages.TaskBoardMenuProvider_13;
			case LOG_MESSAGE:
				return Messages.TaskBoardMenuProvider_20;
			}
			return super.getText();
		}
	}

	class DeleteArtifactAction extends Action {

		/**
		 * Constructor
		 */
		public DeleteArtifactAction() {
			setText(Messages.PlanningBoardMenuProvider_0);
			setImageDescriptor(Activator.getDefault().getImageDescriptor("delete.gif")); //$NON-NLS-1$
		}

		@Override
		public void run() {
			// Deletion is passed to the editor per artifact; the dirty flag then follows whether
			// the editor still has pending updates rather than being forced on.
			for (Artifact artifact : getSelectedArtifacts()) {
				editor.artifactDeleted(artifact);
			}
			editor.refreshBoard();
			editor.setDirty(editor.hasPendingUpdates());
		}
	}
	
	class SaveAction extends Action {

		public SaveAction() {
			setText(Messages.TaskBoardMenuProvider_14);
		}

		@Override
		public ImageDescriptor getImageDescriptor() {
			// Supplies the image through the getter instead of setImageDescriptor.
			return Activator.getDefault().getImageDescriptor("save.gif"); //$NON-NLS-1$
		}

		@Override
		public void run() {
			// Saves synchronously with no visible progress; the archive action also uses this
			// before it updates the server.
			editor.doSave(new NullProgressMonitor());
		}
	}
}
