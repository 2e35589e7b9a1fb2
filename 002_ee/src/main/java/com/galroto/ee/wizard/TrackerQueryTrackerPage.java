/*
 * Lets the user pick a tracker, all trackers, or a planning folder for a tracker query. Capability
 * flags from the SoapClient for the wizard's site choose the description and group title, whether
 * a checkbox appears (supports54), and whether a planning-folders node sits beside the
 * all-trackers node (supports53). Tree contents come from the wizard's tracker list, sorted, and
 * from the planning-folder sites' own children, each told the checkbox state. The initial
 * selection is restored from the wizard's planning-folder id or tracker id. Later selections write
 * either tracker fields or folder fields into the wizard, clearing the other set, and rebuild the
 * lookup lists under a busy cursor.
 */
package com.galroto.ee.wizard;

import com.galroto.desktop.GalroToSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.Messages;
import com.galroto.ee.PlanningFolderSite;
import com.galroto.ee.PlanningFoldersSite;
import com.galroto.ee.TrackerSite;
import com.galroto.ee.TrackersSite;
import com.galroto.ee.tracker.ui.TrackerUIPlugin;
import com.galroto.ee.webclient.SoapClient;

import java.util.Arrays;
import java.util.Iterator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.TreeItem;

public class TrackerQueryTrackerPage extends WizardPage {
	private TreeViewer trackerViewer;
	private TrackerQueryWizard wizard;
	private TrackersSite allTrackersSite = new TrackersSite();
	/**
	 * Replaced by a new instance on every root-level getChildren call; the identity test in the
	 * content provider compares against the latest one.
	 */
	private PlanningFoldersSite planningFoldersSite;
	private SoapClient connector;
	/**
	 * Created only when supports54 is true and otherwise null, so each read of it is guarded by
	 * that flag.
	 */
	private Button inactiveButton;

	public TrackerQueryTrackerPage(String pageName, String title, ImageDescriptor titleImage) {
		super(pageName, title, titleImage);
	}

	public void createControl(Composite parent) {
		wizard = (TrackerQueryWizard)getWizard();
			connector = SoapClient.getSoapClient(wizard.getSourceForgeSite());
			final boolean supports53 = connector.supports53();
			final boolean supports54 = connector.supports54();
			if (supports53) {
				setDescription(Messages.TrackerQueryTrackerPage_0);
			} else {
				setDescription(Messages.TrackerQueryTrackerPage_selectTracker);
			}
			Composite composite = new Composite(parent, SWT.NONE);
			GridLayout layout = new GridLayout();
			layout.numColumns = 1;
			composite.setLayout(layout);
			composite.setLayoutData(new GridData(GridData.FILL_BOTH));

			Group trackerGroup = new Group(composite, SWT.NONE);
			if (supports53) {
				trackerGroup.setText(Messages.TrackerQueryTrackerPage_1);
			} else {
				trackerGroup.setText(Messages.NewTrackerQueryDialog_tracker);
			}
			GridLayout trackerLayout = new GridLayout();
			trackerLayout.numColumns = 1;
			trackerGroup.setLayout(trackerLayout);
			GridData data = new GridData(GridData.FILL_BOTH);
			data.horizontalSpan = 1;
			trackerGroup.setLayoutData(data);

			// Toggling the checkbox refreshes the tree, which rebuilds the planning-folders node
			// and passes the new checkbox state down to the folders.
			if (supports54) {
				inactiveButton = new Button(trackerGroup, SWT.CHECK);
	            inactiveButton.setText(Messages.TrackerQueryTrackerPage_2);
	            inactiveButton.addSelectionListener(new SelectionAdapter() {
	                public void widgetSelected(SelectionEvent e) {
	                    trackerViewer.refresh();
	                }
	            });
			}
			
			trackerViewer = new TreeViewer(trackerGroup, SWT.SINGLE | SWT.BORDER);
			data = new GridData (GridData.FILL_BOTH);
			data.heightHint = 150;
			trackerViewer.getTree ().setLayoutData (data);
			trackerViewer.setContentProvider(new ITreeContentProvider() {
				public Object[] getChildren(Object parentElement) {
					// Built afresh per call, with the parent set to the wizard's current project
					// site. With supports53 the root shows two nodes, all trackers and planning
					// folders; without it, only all trackers.
					if (parentElement instanceof TrackerQueryTrackerPage) {
						Object[] children;
						if (supports53) {
							planningFoldersSite = new PlanningFoldersSite();
							if (supports54) {
								planningFoldersSite.setShowHiddenOverride(inactiveButton.getSelection());
							}
							planningFoldersSite.setParent(wizard.getProjectSite());
							Object[] children2 = {allTrackersSite,
								planningFoldersSite};
							children = children2;
						} else {
							Object[] children2 = {allTrackersSite};
							children = children2;
						}
						return children;
					} else if (parentElement instanceof TrackersSite) {
						// The copy is sorted while the wizard's list keeps its order; Arrays.sort
						// needs TrackerSite elements that are mutually comparable, or it throws
						// ClassCastException.
						TrackerSite[] trackerArray = new TrackerSite[wizard.getTrackerList().size()];
						wizard.getTrackerList().toArray(trackerArray);
						Arrays.sort(trackerArray);
						return trackerArray;
					} else if (parentElement == planningFoldersSite) {
						IGalroToSite[] children = planningFoldersSite.getChildren();
						for (IGalroToSite child: children) {
							if (child instanceof PlanningFolderSite) {
								if (supports54) {
									((PlanningFolderSite)child).setShowHiddenOverride(inactiveButton.getSelection());
								}
							}
						}
						return children;
					} else if (parentElement instanceof PlanningFolderSite) {
						IGalroToSite[] children = ((PlanningFolderSite)parentElement).getChildren();
						for (IGalroToSite child: children) {
							if (child instanceof PlanningFolderSite) {
								if (supports54) {
									((PlanningFolderSite)child).setShowHiddenOverride(inactiveButton.getSelection());
								}
							}
						}
						return children;
					} else {
						return null;
					}
				}
				public Object getParent(Object element) {
					return null;
				}
				public boolean hasChildren(Object element) {
					// Only trackers are leaves; root nodes and folders always show an expander.
					if (element instanceof TrackerSite) {
						return false;
					} else {
						return true;
					}
				}
				public Object[] getElements(Object element) {
					return getChildren(element);
				}
				public void dispose() {
				}
				public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				}
			});
			trackerViewer.setLabelProvider(new LabelProvider() {
				public Image getImage(Object element) {
					// A tracker with an icon gets its image from the plugin, keyed by the site URL
					// and the connector's keystore. Trackers without an icon fall through to the
					// generic site image.
					if (element instanceof TrackerSite && ((TrackerSite)element).getTracker().getIcon() != null) {
						TrackerSite trackerSite = (TrackerSite)element; 
						return TrackerUIPlugin.getDefault().getTrackerIcon(wizard.getSourceForgeSite().getSiteUrl(), connector.getKeystore(), trackerSite.getTracker().getIcon());
					} else if (element instanceof GalroToSite) {
						return ((GalroToSite)element).getImage();
					} else {
						return super.getImage(element);
					}
				}
				public String getText(Object element) {
					// The all-trackers node always shows a fixed message rather than its own text.
					if (element instanceof TrackersSite) {
						return Messages.TrackerQueryTrackerPage_allTrackers;
					} else if (element instanceof GalroToSite) {
						return ((GalroToSite)element).getText();
					} else {
						return super.getText(element);
					}
				}
			});
			trackerViewer.setInput(this);
			// The initial selection is made before the listener below is added, so it does not
			// trigger the wizard updates.
			updateTrackerViewer();
			trackerViewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
				public void selectionChanged(SelectionChangedEvent event) {
					setPageComplete(canFinish());
					IStructuredSelection selection = (IStructuredSelection)event.getSelection();
					Object selectedItem = selection.getFirstElement();
					// Folders are tested first. Any other non-null element except the two root
					// node types is cast to TrackerSite; the tracker and folder fields are kept
					// mutually exclusive, one set and the other cleared.
					if (selectedItem instanceof PlanningFolderSite) {
						wizard.setPlanningFolderSite((PlanningFolderSite)selectedItem);
						wizard.setPlanningFolderId(((PlanningFolderSite)selectedItem).getId());
						wizard.setTrackerId(null);
						wizard.setTracker(null);
					} else if (selectedItem != null && ! (selectedItem instanceof TrackersSite) && ! (selectedItem instanceof PlanningFoldersSite)) {
						wizard.setTrackerId(((TrackerSite)selectedItem).getTrackerId());
						wizard.setTracker(((TrackerSite)selectedItem).getTrackerText());
						wizard.setPlanningFolderSite(null);
						wizard.setPlanningFolderId(null);
					} else {
						wizard.setTrackerId(null);
						wizard.setTracker(null);
						wizard.setPlanningFolderSite(null);
						wizard.setPlanningFolderId(null);
						
					}
					// True only for the all-trackers node; a single tracker, a folder or an empty
					// selection gives false.
					wizard.setAllTrackersSelected(selectedItem instanceof TrackersSite);
					BusyIndicator.showWhile(Display.getDefault(),
							new Runnable() {
								public void run() {
									wizard.updateCategoryList();
									wizard.updateCustomerList();
									wizard.updateGroupList();
									wizard.updateStatusList();
									wizard.updateReleaseList();
									wizard.updateFlexList();
								}
							});
					
				}
			});
			setControl(composite);
	}

	/**
	 * Does nothing until createControl has built the viewer.
	 */
	public void refresh() {
		if (trackerViewer == null) {
			return;
		}
		trackerViewer.refresh();
	}

	/**
	 * Checks every item at one level for a folder with an equal id before descending into each
	 * item's children in order. Only items already created in the widget are searched, and a null
	 * id matches nothing.
	 */
	private PlanningFolderSite getSelectedPlanningFolderSite(String id, TreeItem[] items) {
		for (TreeItem item: items) {
			if (item.getData() instanceof PlanningFolderSite && ((PlanningFolderSite)item.getData()).getId().equals(id)) {
				return (PlanningFolderSite)item.getData();
			}
		}
		for (TreeItem item: items) {
			TreeItem[] childItems = item.getItems();
			PlanningFolderSite planningFolderSite = getSelectedPlanningFolderSite(id, childItems);
			if (planningFolderSite != null) {
				return planningFolderSite;
			}
		}
		return null;
	}

	private void updateTrackerViewer() {
		// Expanding to level -1 opens all levels, creating the folder items so the search below
		// can find the stored folder. If none matches, nothing is selected.
		if (wizard.isPlanningFolderQuery()) {
			TreeItem[] items = trackerViewer.getTree().getItems();
			for (TreeItem item: items) {
				if (item.getData() instanceof PlanningFoldersSite) {
					trackerViewer.expandToLevel(item.getData(), -1);
					break;
				}
			}
			PlanningFolderSite selectedPlanningFolderSite = getSelectedPlanningFolderSite(wizard.getPlanningFolderId(), items);
			if (selectedPlanningFolderSite != null) {
				trackerViewer.setSelection(new StructuredSelection(selectedPlanningFolderSite));
			}
		} else if (wizard.getTrackerId() != null) {
			TreeItem[] items = trackerViewer.getTree().getItems();
			for (TreeItem item: items) {
				if (item.getData() instanceof TrackersSite) {
					trackerViewer.expandToLevel(item.getData(), -1);
					break;
				}
			}
			// Items are the same TrackerSite objects the content provider copied from this list,
			// so the first one with an equal id can be selected directly.
			Iterator iterator = wizard.getTrackerList().iterator();
			while (iterator.hasNext()) {
				Object trackerSite = iterator.next();
				if (((TrackerSite)trackerSite).getTrackerId().equals(wizard.getTrackerId())) {
					trackerViewer.setSelection(new StructuredSelection(trackerSite));
					break;
				}
			}
		} else {
			trackerViewer.setSelection(new StructuredSelection(allTrackersSite));
		}
	}
	/**
	 * Any selection except the planning-folders node completes the page, including the
	 * all-trackers node.
	 */
	private boolean canFinish() {
		if (! trackerViewer.getSelection().isEmpty() && ! (((StructuredSelection)trackerViewer.getSelection()).getFirstElement() instanceof PlanningFoldersSite)) {
			return true;
		}
		return false;
	}
}
