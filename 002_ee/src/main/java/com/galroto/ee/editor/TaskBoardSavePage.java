/*
 * A wizard page shown before a task board is saved. It lists the changed and deleted artifacts in
 * a tree, where each changed artifact expands into one row per modified field in the form old ⇒
 * new, and it collects an optional save comment. The content provider builds AuditHistory rows on
 * demand from each artifact's dirty flags and records every row in auditMap. UndoAction uses that
 * map to find the artifact behind a selected row, then reverts fields on the artifacts in place
 * and edits the updated and deleted lists. After an undo the tree and the editor's board are
 * refreshed, and the editor is marked clean once both lists are empty.
 */
package com.galroto.ee.editor;

import com.galroto.desktop.wizards.GalroToWizardDialog;
import com.galroto.desktop.wizards.GalroToWizardDialogPage;
import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.model.AuditHistory;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.ui.TrackerUIPlugin;
import com.galroto.teamforge.api.tracker.TrackerUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.model.WorkbenchContentProvider;

public class TaskBoardSavePage extends GalroToWizardDialogPage {

	/**
	 * Told to redraw its board after each undo, and marked not dirty when nothing is left to save.
	 */
	private IArtifactEditor editor;
	/**
	 * Stored by reference, so artifacts that UndoAction removes also disappear from the list the
	 * caller passed in.
	 */
	private List<Artifact> updatedArtifacts;
	/**
	 * May be null; every use below checks for null before touching it.
	 */
	private List<Artifact> deletedArtifacts;
	/**
	 * Passed to the tracker icon lookup for artifacts that are not deleted.
	 */
	private String repositoryUrl;
	/**
	 * Unit used to format effort values; null when the four-argument constructor is used.
	 */
	private TrackerUnit trackerUnit;
	private TreeViewer treeViewer;
	private Text commentText;
	/**
	 * Stays null unless performFinish finds non-blank text in the comment box.
	 */
	private String comment;
	
	/**
	 * Maps each generated change row back to its artifact so an undo on a single row knows which
	 * artifact to revert. Entries are added whenever an artifact's children are computed and are
	 * never removed here.
	 */
	private Map<AuditHistory, Artifact> auditMap = new HashMap<AuditHistory, Artifact>();
	
	public TaskBoardSavePage(IArtifactEditor editor, List<Artifact> updatedArtifacts, List<Artifact> deletedArtifacts, String repositoryUrl) {
		// Same as the full constructor but with no tracker unit for effort formatting.
		this(editor, updatedArtifacts, deletedArtifacts, repositoryUrl, null);
	}
	
	public TaskBoardSavePage(IArtifactEditor editor, List<Artifact> updatedArtifacts, List<Artifact> deletedArtifacts, String repositoryUrl,
			TrackerUnit trackerUnit) {
		// Page id, title from messages, and the banner image loaded from this plugin.
		super("taskBoardSavePage", Messages.TaskBoardSavePage_1, 
				Activator.getDefault().getImageDescriptor("save_changes_wizban.png"));
		this.editor = editor;
		this.updatedArtifacts = updatedArtifacts;
		this.deletedArtifacts = deletedArtifacts;
		this.repositoryUrl = repositoryUrl;
		this.trackerUnit = trackerUnit;
	}
	
	/**
	 * Left empty so this page adds nothing to the wizard's button bar.
	 */
	public void createButtonsForButtonBar(Composite parent,
			GalroToWizardDialog wizardDialog) {
		// no need for any buttons
	}

	/**
	 * Lays out, in a single column, a label, the change tree, a second label and the multi-line
	 * comment box.
	 */
	public void createControls(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label artifactsLabel = new Label(composite, SWT.NONE);
		artifactsLabel.setText(Messages.PlanningFolderSavePage_2);
		treeViewer = new TreeViewer(composite);
		treeViewer.setLabelProvider(new SaveChangesLabelProvider());
		treeViewer.setContentProvider(new SaveChangesContentProvider());
		// Hash lookup speeds up mapping elements to tree items, which relies on the elements'
		// equals and hashCode.
		treeViewer.setUseHashlookup(true);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 250;
		treeViewer.getControl().setLayoutData(data);

		// The page itself is the input; SaveChangesContentProvider treats a TaskBoardSavePage
		// element as the root and returns the artifact list for it.
		treeViewer.setInput(this);
		// Expanding everything makes the viewer ask for every expandable artifact's children, so
		// auditMap is filled before the user can select a change row and undo it.
		treeViewer.expandAll();

		MenuManager menuMgr = new MenuManager("#SaveChangesPopUp");
		Menu menu = menuMgr.createContextMenu(treeViewer.getControl());
		// The Undo item is added only when something is selected, so an empty selection shows an
		// empty menu.
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager menu) {
				IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
				if (!selection.isEmpty()) {
					menu.add(new UndoAction());
				} 
			}
		});
		// Clears the menu before each showing; without it the listener would add another Undo
		// entry on every right-click.
		menuMgr.setRemoveAllWhenShown(true);
		treeViewer.getControl().setMenu(menu);
	
		Label commentLabel = new Label(composite, SWT.NONE);
		commentLabel.setText(Messages.PlanningFolderSavePage_3);
		commentText = new Text(composite, SWT.MULTI|SWT.WRAP|SWT.BORDER);
		data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 100;
		data.widthHint = 350;
		data.grabExcessHorizontalSpace = true;
		commentText.setLayoutData(data);
		// The comment box starts with keyboard focus.
		commentText.setFocus();
	}
	

	public String getWindowTitle() {
		return Messages.TaskBoardSavePage_2;
	}

	/**
	 * Cancel is always allowed and changes nothing on this page.
	 */
	public boolean performCancel() {
		return true;
	}

	public boolean performFinish() {
		// Whitespace-only text leaves comment null; otherwise the trimmed text is kept, so "
		// moved to sprint  " becomes "moved to sprint".
		if (commentText.getText().trim().length()>0) {
			comment = commentText.getText().trim();
		}
		return true;
	}

	public void saveSettings() {}

	public void setMessage() {
		setMessage(Messages.TaskBoardSavePage_3);
	}
	
	public String getComment() {
		return comment;
	}
	
	/**
	 * Chooses icon and text per tree element: artifacts use their id and title, and change rows
	 * use property, old and new value.
	 */
	class SaveChangesLabelProvider extends LabelProvider {
		@Override
		public Image getImage(Object element) {
			if (element instanceof Artifact) {
				Artifact artifact = (Artifact) element;
				// The deleted check comes first, so an artifact that is both updated and deleted
				// gets the delete icon.
				if (deletedArtifacts != null && deletedArtifacts.contains(artifact)) {
					return com.galroto.desktop.Activator.getImage("delete.gif");
				} else {
					// Other artifacts get their tracker icon, looked up with the repository URL
					// and the artifact's icon key.
					return TrackerUIPlugin.getDefault().getTrackerIcon(repositoryUrl, null, artifact.getIcon());
				}
			} else if (element instanceof AuditHistory) {
				// Every change row uses the same audit history icon.
				return Activator.getDefault().getImage("audit_history.gif");
			}
			// Other elements, such as the root, get no image.
			return null;
		}

		@Override
		public String getText(Object element) {
			if (element instanceof Artifact) {
				Artifact artifact = (Artifact) element;
				String id;
				// Unsubmitted artifacts have no real id yet, so a fixed message stands in for it.
				if (artifact.isNew()) {
					id = Messages.PlanningFolderSavePage_0;
				} else {
					id = artifact.getId();
				}

				// Deleted artifacts join id and title with a separate message instead of ": ".
				if (deletedArtifacts != null && deletedArtifacts.contains(artifact)) {
					return id + Messages.TaskBoardSavePage_0 + artifact.getTitle();
				} else {		
					return id + ": " + artifact.getTitle();
				}
			} else if (element instanceof AuditHistory) {
				AuditHistory auditHistory = (AuditHistory) element;
				String oldValue;
				// The full name, such as a folder or team title, is preferred over the raw value.
				// When both are null the "none" message is shown, so a row never displays "null".
				if (auditHistory.getOldValueFullName() == null) {
					oldValue = auditHistory.getOldValue();
				} else {
					oldValue = auditHistory.getOldValueFullName();
				}
				if (oldValue == null) {
					oldValue = Messages.PlanningFolderSavePage_none;
				}
				String newValue;
				if (auditHistory.getNewValueFullName() == null) {
					newValue = auditHistory.getNewValue();
				} else {
					newValue = auditHistory.getNewValueFullName();
				}
				if (newValue == null) {
					newValue = Messages.PlanningFolderSavePage_none;
				}
				// Renders as "property: old ⇒ new", using the double right arrow character U+21D2
				// as separator.
				return auditHistory.getPropertyName() + ": " + oldValue + " " +'\u21D2' + " " +  newValue;
			}
			return super.getText(element);
		}
	}
	
	/**
	 * Supplies the tree's structure: the page as root, artifacts below it, and change rows below
	 * each artifact.
	 */
	class SaveChangesContentProvider extends WorkbenchContentProvider {
		@Override
		public Object[] getChildren(Object element) {
			// Updated artifacts that are also deleted are skipped here and then added back once
			// with the deleted ones, so none appears twice. For example, updated {A, B} and
			// deleted {B, C} gives A, B, C before sorting.
			if (element instanceof TaskBoardSavePage) {
				List<Artifact> list = new ArrayList<Artifact>();
				for (Artifact artifact : updatedArtifacts) {
					if (deletedArtifacts != null && deletedArtifacts.contains(artifact)) {
						continue;
					}
					list.add(artifact);
				}
				if (deletedArtifacts != null) {
					for (Artifact artifact : deletedArtifacts) {
						list.add(artifact);
					}
				}
				Artifact[] children = new Artifact[list.size()];
				list.toArray(children);
				// Sorting uses the artifacts' natural ordering, so Artifact must be Comparable or
				// this throws ClassCastException.
				Arrays.sort(children);
				return children;
			} else if (element instanceof Artifact) {
				Artifact artifact = (Artifact) element;
				List<AuditHistory> properties = new ArrayList<AuditHistory>();
				if (artifact.isPlanningFolderIdDirty()) {
					AuditHistory auditHistory = new AuditHistory(artifact.getId());
					auditHistory.setPropertyName("Planning folder ID");
					auditHistory.setOldValue(artifact.getPreviousPlanningFolderId());
					auditHistory.setNewValue(artifact.getPlanningFolderId());
					auditHistory.setOldValueFullName(artifact.getPreviousPlanningFolderTitle());
					auditHistory.setNewValueFullName(artifact.getPlanningFolderTitle());
					properties.add(auditHistory);
					// Recording the row lets UndoAction revert this artifact when only this row is
					// selected.
					auditMap.put(auditHistory, artifact);
				}
				if (artifact.isPriorityDirty()) {
					AuditHistory auditHistory = new AuditHistory(artifact.getId());
					auditHistory.setPropertyName(Messages.PlanningFolderSavePage_priority);
					// Numeric priorities are shown as decimal strings, for example 2 ⇒ 1.
					auditHistory.setOldValue(Integer.toString(artifact.getPreviousPriority()));
					auditHistory.setNewValue(Integer.toString(artifact.getPriority()));
					properties.add(auditHistory);
					auditMap.put(auditHistory, artifact);
					
				}
				if (artifact.isAssignedToDirty()) {
					AuditHistory auditHistory = new AuditHistory(artifact.getId());
					auditHistory.setPropertyName(Messages.PlanningFolderSavePage_assignedTo);
					// The "no user" marker value is displayed as the "none" label. equals is
					// called on both assignee values, so they must not be null when this flag is
					// set.
					if (artifact.getPreviousAssignedTo().equals(Messages.PlanningFolderArtifactLabelProvider_noUser)) {
						auditHistory.setOldValue(Messages.PlanningFolderArtifactLabelProvider_none);
					} else {
						auditHistory.setOldValue(artifact.getPreviousAssignedTo());
					}
					if (artifact.getAssignedTo().equals(Messages.PlanningFolderArtifactLabelProvider_noUser)) {
						auditHistory.setNewValue(Messages.PlanningFolderArtifactLabelProvider_none);
					} else {
						auditHistory.setNewValue(artifact.getAssignedTo());
					}
					properties.add(auditHistory);
					auditMap.put(auditHistory, artifact);
				}
				if (artifact.isStatusDirty()) {
					AuditHistory auditHistory = new AuditHistory(artifact.getId());
					auditHistory.setPropertyName(Messages.PlanningFolderSavePage_status);
					auditHistory.setOldValue(artifact.getPreviousStatus());
					auditHistory.setNewValue(artifact.getStatus());
					properties.add(auditHistory);
					auditMap.put(auditHistory, artifact);
				}
				if (artifact.isAutosumEffortsDirty()) {
					AuditHistory auditHistory = new AuditHistory(artifact.getId());
					auditHistory.setPropertyName(Messages.PlanningFolderSavePage_calculate);
					// Boolean settings are displayed as "true" or "false".
					auditHistory.setOldValue(Boolean.toString(artifact.isPreviousAutosumEfforts()));
					auditHistory.setNewValue(Boolean.toString(artifact.isAutosumEfforts()));
					properties.add(auditHistory);
					auditMap.put(auditHistory, artifact);
				}
				if (artifact.isAutosumPointsDirty()) {
					AuditHistory auditHistory = new AuditHistory(artifact.getId());
					auditHistory.setPropertyName(Messages.TaskBoardSavePage_4);
					auditHistory.setOldValue(Boolean.toString(artifact.isPreviousAutosumPoints()));
					auditHistory.setNewValue(Boolean.toString(artifact.isAutosumPoints()));
					properties.add(auditHistory);
					auditMap.put(auditHistory, artifact);
				}
				if (artifact.isTeamIdDirty()) {
					AuditHistory auditHistory = new AuditHistory(artifact.getId());
					auditHistory.setPropertyName(Messages.TaskBoardSavePage_5);
					auditHistory.setOldValue(artifact.getPreviousTeamId());
					auditHistory.setNewValue(artifact.getTeamId());
					auditHistory.setOldValueFullName(artifact.getPreviousTeamTitle());
					auditHistory.setNewValueFullName(artifact.getTeamTitle());
					properties.add(auditHistory);
					auditMap.put(auditHistory, artifact);
				}
				if (artifact.isPointsDirty()) {
					AuditHistory auditHistory = new AuditHistory(artifact.getId());
					auditHistory.setPropertyName("Story Points");
					auditHistory.setOldValue(Integer.toString(artifact.getPreviousPoints()));
					auditHistory.setNewValue(Integer.toString(artifact.getPoints()));
					properties.add(auditHistory);
					auditMap.put(auditHistory, artifact);
				}
				if (artifact.isEstimatedEffortDirty()) {
					AuditHistory auditHistory = new AuditHistory(artifact.getId());
					auditHistory.setPropertyName(Messages.PlanningFolderSavePage_estimatedEffort);
					// Effort values are formatted through the tracker unit, for the previous and
					// the current value alike.
					auditHistory.setOldValue(TrackerCorePlugin.getConvertedUnits(
							artifact.getPreviousEstimatedEffort(), trackerUnit, true));
					auditHistory.setNewValue(TrackerCorePlugin.getConvertedUnits(
							artifact.getEstimatedEffort(), trackerUnit, true));
					properties.add(auditHistory);
					auditMap.put(auditHistory, artifact);
				}
				if (artifact.isRemainingEffortDirty()) {
					AuditHistory auditHistory = new AuditHistory(artifact.getId());
					auditHistory.setPropertyName(Messages.PlanningFolderSavePage_remainingEffort);
					auditHistory.setOldValue(TrackerCorePlugin.getConvertedUnits(
							artifact.getPreviousRemainingEffort(), trackerUnit, true));
					auditHistory.setNewValue(TrackerCorePlugin.getConvertedUnits(
							artifact.getRemainingEffort(), trackerUnit, true));
					properties.add(auditHistory);
					auditMap.put(auditHistory, artifact);
				}
				if (artifact.isActualEffortDirty()) {
					AuditHistory auditHistory = new AuditHistory(artifact.getId());
					auditHistory.setPropertyName(Messages.PlanningFolderSavePage_actualEffort);
					auditHistory.setOldValue(TrackerCorePlugin.getConvertedUnits(
							artifact.getPreviousActualEffort(), trackerUnit, true));
					auditHistory.setNewValue(TrackerCorePlugin.getConvertedUnits(
							artifact.getActualEffort(), trackerUnit, true));
					properties.add(auditHistory);
					auditMap.put(auditHistory, artifact);
				}
				if (artifact.isParentArtifactDirty()) {
					AuditHistory auditHistory = new AuditHistory(artifact.getId());
					auditHistory.setPropertyName(Messages.PlanningFolderSavePage_parentId);
					Artifact previousParent = artifact.getPreviousParentArtifact();
					String oldValue;
					// A missing previous parent is displayed as the "none" label rather than null.
					if (previousParent == null) {
						oldValue = Messages.PlanningFolderSavePage_none;
					} else {
						oldValue = previousParent.getId();
					}
					auditHistory.setOldValue(oldValue);
					// Parent ids starting with "new" belong to artifacts not yet submitted, so
					// they are shown as "unsubmitted" instead of the placeholder id.
					if (artifact.getParentId() != null && artifact.getParentId().startsWith("new")) {
						auditHistory.setNewValue("unsubmitted");
					} else {
						auditHistory.setNewValue(artifact.getParentId());
					}
					properties.add(auditHistory);
					auditMap.put(auditHistory, artifact);
				}
				if (artifact.isTitleDirty()) {
					AuditHistory auditHistory = new AuditHistory(artifact.getId());
					auditHistory.setPropertyName("Title");
					auditHistory.setOldValue(artifact.getPreviousTitle());
					auditHistory.setNewValue(artifact.getTitle());
					properties.add(auditHistory);
					auditMap.put(auditHistory, artifact);
				}
				if (artifact.isDescriptionDirty()) {
					AuditHistory auditHistory = new AuditHistory(artifact.getId());
					auditHistory.setPropertyName("Description");
					auditHistory.setOldValue(artifact.getPreviousDescription());
					auditHistory.setNewValue(artifact.getDescription());
					properties.add(auditHistory);
					auditMap.put(auditHistory, artifact);
				}
				if (artifact.isCustomerDirty()) {
					AuditHistory auditHistory = new AuditHistory(artifact.getId());
					auditHistory.setPropertyName("Customer");
					auditHistory.setOldValue(artifact.getPreviousCustomer());
					auditHistory.setNewValue(artifact.getCustomer());
					properties.add(auditHistory);
					auditMap.put(auditHistory, artifact);
				}
				if (artifact.isReportedInReleaseDirty()) {
					AuditHistory auditHistory = new AuditHistory(artifact.getId());
					auditHistory.setPropertyName("Reported in release");
					auditHistory.setOldValue(artifact.getPreviousReportedInReleaseTitle());
					auditHistory.setNewValue(artifact.getReportedInReleaseTitle());
					properties.add(auditHistory);
					auditMap.put(auditHistory, artifact);
				}
				if (artifact.isResolvedInReleaseDirty()) {
					AuditHistory auditHistory = new AuditHistory(artifact.getId());
					auditHistory.setPropertyName("Resolved in release");
					auditHistory.setOldValue(artifact.getPreviousResolvedInReleaseTitle());
					auditHistory.setNewValue(artifact.getResolvedInReleaseTitle());
					properties.add(auditHistory);
					auditMap.put(auditHistory, artifact);
				}
				if (artifact.isGroupDirty()) {
					AuditHistory auditHistory = new AuditHistory(artifact.getId());
					auditHistory.setPropertyName("Group");
					auditHistory.setOldValue(artifact.getPreviousGroup());
					auditHistory.setNewValue(artifact.getGroup());
					properties.add(auditHistory);
					auditMap.put(auditHistory, artifact);
				}	
				if (artifact.isCategoryDirty()) {
					AuditHistory auditHistory = new AuditHistory(artifact.getId());
					auditHistory.setPropertyName("Category");
					auditHistory.setOldValue(artifact.getPreviousCategory());
					auditHistory.setNewValue(artifact.getCategory());
					properties.add(auditHistory);
					auditMap.put(auditHistory, artifact);
				}
				// An artifact with no dirty flags yields an empty array and so shows no change
				// rows.
				AuditHistory[] children = new AuditHistory[properties.size()];
				properties.toArray(children);
				return children;
			}
			return super.getChildren(element);
		}
		
		/**
		 * The tree's top-level elements come from the same logic as the root's children.
		 */
		public Object[] getElements(Object element) {
			return getChildren(element);
		}
		
		@Override
		public boolean hasChildren(Object element) {
			// Change rows, unsubmitted artifacts and deleted artifacts are leaves. The root and
			// existing updated artifacts report children, even when an artifact turns out to have
			// no dirty fields.
			if (element instanceof AuditHistory) {
				return false;
			} else if (element instanceof Artifact) {
				if (((Artifact) element).isNew()) {
					return false;
				}
				if (deletedArtifacts != null && deletedArtifacts.contains(element)) {
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * Context-menu action that reverts the selected artifacts or single field changes back to
	 * their previous values.
	 */
	class UndoAction extends Action {
		public UndoAction() {
			super(Messages.PlanningFolderSavePage_15);
		}
		
		@Override
		public void run() {
			// The user must confirm first; declining returns before anything is changed.
			if (!MessageDialog.openConfirm(getShell(), Messages.PlanningFolderSavePage_16, 
					Messages.PlanningFolderSavePage_17)) {
				return;
			}
			
			IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
			Iterator iter = selection.iterator();
			while(iter.hasNext()) {
				Object selected = iter.next(); 
				Artifact artifact = null;
				// Selecting a whole artifact reverts every dirty field, while selecting a change
				// row reverts only the field whose property name matches that row.
				boolean artifactRemoved = selected instanceof Artifact;
				AuditHistory auditHistory = null;
				if (selected instanceof Artifact) {
					artifact = (Artifact) selected;
					// A whole artifact is taken out of both lists before its fields are reverted.
					// That makes the deleted-list guard below pass, so a deleted artifact is also
					// restored to its previous values.
					updatedArtifacts.remove(artifact);	
					if (deletedArtifacts != null) {
						deletedArtifacts.remove(artifact);
					}
				}
				if (selected instanceof AuditHistory) {
					auditHistory = (AuditHistory) selected;
					// A change row finds its artifact through auditMap; with no entry the artifact
					// stays null and the row is skipped.
					artifact = auditMap.get(auditHistory);
				}
				
				// Artifacts still in the deleted list are left untouched.
				if (artifact != null && (deletedArtifacts == null || 
						!deletedArtifacts.contains(artifact))) {
					// && binds tighter than ||, so each branch runs either for a whole artifact
					// with that flag dirty or for a change row whose property name equals that
					// branch's label.
					if (artifactRemoved && artifact.isPriorityDirty() 
							|| auditHistory != null && auditHistory.getPropertyName().equals(Messages.PlanningFolderSavePage_priority)) {
						artifact.setPriority(artifact.getPreviousPriority());
						artifact.setPriorityDirty(false);
					}
					if (artifactRemoved && artifact.isAssignedToDirty() 
							|| auditHistory != null && auditHistory.getPropertyName().equals(Messages.PlanningFolderSavePage_assignedTo)) {
						artifact.setAssignedTo(artifact.getPreviousAssignedTo());
						artifact.setAssignedToDirty(false);
					}
					if (artifactRemoved && artifact.isParentArtifactDirty() 
							|| auditHistory != null && auditHistory.getPropertyName().equals(Messages.PlanningFolderSavePage_parentId)) {
						// Both the parent id and the parent reference are restored; with no
						// previous parent both become null.
						Artifact previousParent = artifact.getPreviousParentArtifact();
						String previousId = null;
						if (previousParent != null) {
							previousId = previousParent.getId();
						}
						artifact.setParentId(previousId);
						artifact.setParentArtifact(previousParent);
						artifact.setParentArtifactDirty(false);
					}
					if (artifactRemoved && artifact.isStatusDirty() 
							|| auditHistory != null && auditHistory.getPropertyName().equals(Messages.PlanningFolderSavePage_status)) {
						artifact.setStatus(artifact.getPreviousStatus());
						artifact.setStatusDirty(false);
					}
					if (artifactRemoved && artifact.isEstimatedEffortDirty() 
							|| auditHistory != null && auditHistory.getPropertyName().equals(Messages.PlanningFolderSavePage_estimatedEffort)) {
						artifact.setEstimatedEffort(artifact.getPreviousEstimatedEffort());
						artifact.setEstimatedEffortDirty(false);
					}
					if (artifactRemoved && artifact.isPointsDirty() 
							|| auditHistory != null && auditHistory.getPropertyName().equals("Story Points")) {
						artifact.setPoints(artifact.getPreviousPoints());
						artifact.setPointsDirty(false);
					}
					if (artifactRemoved && artifact.isRemainingEffortDirty() 
							|| auditHistory != null && auditHistory.getPropertyName().equals(Messages.PlanningFolderSavePage_remainingEffort)) {
						artifact.setRemainingEffort(artifact.getPreviousRemainingEffort());
						artifact.setRemainingEffortDirty(false);
					}
					if (artifactRemoved && artifact.isActualEffortDirty() 
							|| auditHistory != null && auditHistory.getPropertyName().equals(Messages.PlanningFolderSavePage_actualEffort)) {
						artifact.setActualEffort(artifact.getPreviousActualEffort());
						artifact.setActualEffortDirty(false);
					}
					if (artifactRemoved && artifact.isAutosumEffortsDirty() 
							|| auditHistory != null && auditHistory.getPropertyName().equals(Messages.PlanningFolderSavePage_calculate)) {
						artifact.setAutosumEfforts(artifact.isPreviousAutosumEfforts());
						artifact.setAutosumEffortsDirty(false);
					}
					if (artifactRemoved && artifact.isAutosumPointsDirty() 
							|| auditHistory != null && auditHistory.getPropertyName().equals(Messages.TaskBoardSavePage_6)) {
						artifact.setAutosumPoints(artifact.isPreviousAutosumPoints());
						artifact.setAutosumPointsDirty(false);
					}
					if (artifactRemoved && artifact.isTeamIdDirty() 
							|| auditHistory != null && auditHistory.getPropertyName().equals(Messages.TaskBoardSavePage_7)) {
						artifact.setTeamId(artifact.getPreviousTeamId());
						artifact.setTeamIdDirty(false);
					}
					if (artifactRemoved && artifact.isTitleDirty() 
							|| auditHistory != null && auditHistory.getPropertyName().equals("Title")) {
						artifact.setTitle(artifact.getPreviousTitle());
						artifact.setTitleDirty(false);
					}
					if (artifactRemoved && artifact.isDescriptionDirty() 
							|| auditHistory != null && auditHistory.getPropertyName().equals("Description")) {
						artifact.setDescription(artifact.getPreviousDescription());
						artifact.setDescriptionDirty(false);
					}
					if (artifactRemoved && artifact.isCustomerDirty() 
							|| auditHistory != null && auditHistory.getPropertyName().equals("Customer")) {
						artifact.setCustomer(artifact.getPreviousCustomer());
						artifact.setCustomerDirty(false);
					}
					if (artifactRemoved && artifact.isReportedInReleaseDirty() 
							|| auditHistory != null && auditHistory.getPropertyName().equals("Reported in release")) {
						// Release fields are reverted through the id setters using the previous
						// release values.
						artifact.setReportedInReleaseId(artifact.getPreviousReportedInRelease());
						artifact.setReportedInReleaseDirty(false);
					}
					if (artifactRemoved && artifact.isResolvedInReleaseDirty() 
							|| auditHistory != null && auditHistory.getPropertyName().equals("Resolved in release")) {
						artifact.setResolvedInReleaseId(artifact.getPreviousResolvedInRelease());
						artifact.setResolvedInReleaseDirty(false);
					}
					if (artifactRemoved && artifact.isGroupDirty() 
							|| auditHistory != null && auditHistory.getPropertyName().equals("Group")) {
						artifact.setGroup(artifact.getPreviousGroup());
						artifact.setGroupDirty(false);
					}
					if (artifactRemoved && artifact.isPlanningFolderIdDirty() 
							|| auditHistory != null && auditHistory.getPropertyName().equals("Planning folder ID")) {
						artifact.setPlanningFolderId(artifact.getPreviousPlanningFolderId());
						artifact.setPlanningFolderIdDirty(false);
					}
					if (artifactRemoved && artifact.isCategoryDirty() 
							|| auditHistory != null && auditHistory.getPropertyName().equals("Category")) {
						artifact.setCategory(artifact.getPreviousCategory());
						artifact.setCategoryDirty(false);
					}
					// After a single change row is undone, an artifact with no dirty flag left is
					// dropped from the updated list. Whole-artifact undos were already removed
					// above.
					if (auditHistory != null && !artifact.isPriorityDirty() && !artifact.isParentArtifactDirty() && 
							!artifact.isAssignedToDirty() && !artifact.isStatusDirty() && 
							!artifact.isAutosumEffortsDirty() && !artifact.isAutosumPointsDirty() && 
							!artifact.isTeamIdDirty() && !artifact.isEstimatedEffortDirty() &&
							!artifact.isRemainingEffortDirty() && !artifact.isPointsDirty() && 
							!artifact.isTitleDirty() && !artifact.isDescriptionDirty() && 
							!artifact.isCustomerDirty() && 
							!artifact.isReportedInReleaseDirty() && !artifact.isResolvedInReleaseDirty() && 
							!artifact.isGroupDirty() && !artifact.isPlanningFolderIdDirty() && !artifact.isActualEffortDirty() &&
							!artifact.isCategoryDirty()) {
						updatedArtifacts.remove(artifact);
					}
				}
			}
			// The tree is rebuilt from the edited lists, and the editor's board is redrawn to show
			// the reverted values.
			treeViewer.refresh();
			editor.refreshBoard();
			// Once nothing is left to update or delete, the editor is marked clean so no save is
			// pending.
			if (updatedArtifacts.size() == 0 && 
					(deletedArtifacts == null || deletedArtifacts.size() == 0)) {
				editor.setDirty(false);
			}
		}
	}
}
