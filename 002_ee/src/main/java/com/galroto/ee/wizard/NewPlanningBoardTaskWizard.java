/*
 * Runs a JFace wizard that creates an artifact from a planning board: a tracker chooser page comes
 * first, and then the update page for the chosen tracker. addPages sets trackerPage and builds a
 * map from tracker id to update page, adding a page only for trackers whose site grants create
 * permission. Navigation, canFinish, performFinish and getUpdatePage all find the current update
 * page through this map. So addPages has to run before any of them.
 */
package com.galroto.ee.wizard;

import com.galroto.ee.TrackerSite;
import com.galroto.ee.editor.PlanningBoardArtifactUpdatePage;
import com.galroto.ee.editor.PlanningBoardEditor;
import com.galroto.ee.model.Artifact;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

public class NewPlanningBoardTaskWizard extends Wizard {
	private PlanningBoardEditor editor;

	private List<TrackerSite> trackers;

	private Artifact parentArtifact;

	private String planningFolderId;

	private NewPlanningBoardTaskWizardTrackerPage trackerPage;

	/**
	 * Contains only trackers with create permission, so other tracker ids return null.
	 */
	private Map<String, PlanningBoardArtifactUpdatePage> trackerUpdatePageMap = new HashMap<String, PlanningBoardArtifactUpdatePage>();

	/**
	 * With no parent artifact, the parent is null and each update page receives this planning
	 * folder id.
	 */
	public NewPlanningBoardTaskWizard(PlanningBoardEditor editor, List<TrackerSite> trackers, String planningFolderId) {
		this(editor, trackers, (Artifact) null);
		this.planningFolderId = planningFolderId;
	}

	/**
	 * This constructor leaves planningFolderId null.
	 */
	public NewPlanningBoardTaskWizard(PlanningBoardEditor editor, List<TrackerSite> trackers, Artifact parentArtifact) {
		this.editor = editor;
		this.trackers = trackers;
		this.parentArtifact = parentArtifact;
	}

	@Override
	public void addPages() {
		super.addPages();

		trackerPage = new NewPlanningBoardTaskWizardTrackerPage(editor.getProjectId(), trackers);
		addPage(trackerPage);

		for (TrackerSite tracker : trackers) {
			// A tracker without create permission cannot be reached as a next page.
			if (tracker.getSourceForgeSite().hasCreatePermission(tracker)) {
				PlanningBoardArtifactUpdatePage trackerUpdatePage = new PlanningBoardArtifactUpdatePage(tracker.getTracker(), tracker,
						parentArtifact, editor, true, planningFolderId);
				addPage(trackerUpdatePage);
				trackerUpdatePageMap.put(tracker.getTrackerId(), trackerUpdatePage);
			}
		}

		setWindowTitle("New Artifact");
	}

	@Override
	public boolean canFinish() {
		if (!trackerPage.isPageComplete())
			return false;
		// For example, if the chosen tracker was skipped for lacking permission, the map lookup
		// gives null and Finish stays disabled.
		TrackerSite trackerSite = trackerPage.getSelectedTracker();
		if (trackerSite != null && trackerUpdatePageMap.get(trackerSite.getTrackerId()) != null
				&& trackerUpdatePageMap.get(trackerSite.getTrackerId()).isPageComplete()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		if (page == trackerPage) {
			TrackerSite trackerSite = trackerPage.getSelectedTracker();
			return trackerUpdatePageMap.get(trackerSite.getTrackerId());
		} else if (page instanceof PlanningBoardArtifactUpdatePage) {
			return null;
		} else {
			return super.getNextPage(page);
		}
	}

	@Override
	public boolean performFinish() {

		// The finish result is whatever the selected tracker's update page reports.
		return getUpdatePage().performFinish();

	}

	public PlanningBoardArtifactUpdatePage getUpdatePage() {
		TrackerSite selectedTracker = trackerPage.getSelectedTracker();
		return trackerUpdatePageMap.get(selectedTracker.getTrackerId());
	}

	public TrackerSite getTrackerSite() {
		return trackerPage.getSelectedTracker();
	}
}
