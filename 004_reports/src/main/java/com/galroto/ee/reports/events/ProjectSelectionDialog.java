/*
 * Shows the projects of a site as a sorted check list and collects the ids of the checked ones in
 * selectedProjectIds. That list starts as a copy of the ids passed in and is the single record of
 * the choice. Each check or uncheck edits the list, and OK is enabled only while it holds at least
 * one id. The check box switches the rows between myProjects and allProjects; setInput rebuilds
 * them and restores their checks from the ids, so a choice survives the switch and ids of projects
 * hidden by it stay chosen.
 */
package com.galroto.ee.reports.events;

import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.events.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Chooses the projects of a TeamForge site whose events a report shows: all
 * projects, or only the user's.
 */
public class ProjectSelectionDialog extends GalroToTrayDialog {

	private SourceForgeSite site;

	private Set<ProjectSite> allProjects;

	private Set<ProjectSite> myProjects;

	private List<String> selectedProjectIds;

	private CheckboxTableViewer viewer;

	public ProjectSelectionDialog(Shell shell, SourceForgeSite site, Set<ProjectSite> allProjects,
			Set<ProjectSite> myProjects, String[] projectIds) {
		super(shell);
		this.site = site;
		this.allProjects = allProjects;
		this.myProjects = myProjects;
		// A growable copy is needed because the list from Arrays.asList is fixed-size, so the
		// remove and add in the check listener would throw on it. A null array gives an empty
		// list, which leaves OK disabled at first.
		this.selectedProjectIds = new ArrayList<String>(
				projectIds == null ? new ArrayList<String>() : Arrays.asList(projectIds));
	}

	/**
	 * The ids of the projects checked when the dialog was closed with OK.
	 */
	public String[] getSelectedProjectIds() {
		return selectedProjectIds.toArray(new String[selectedProjectIds.size()]);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.ProjectSelectionDialog_title + " - " + site.getText()); //$NON-NLS-1$
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		new Label(composite, SWT.NONE).setText(Messages.ProjectSelectionDialog_message);
		viewer = CheckboxTableViewer.newCheckList(composite, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.widthHint = 300;
		data.heightHint = 300;
		viewer.getTable().setLayoutData(data);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return ((ProjectSite) element).getTitle();
			}
		});
		// The default comparator sorts the rows by their label text, here the project titles.
		viewer.setComparator(new ViewerComparator());
		viewer.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				String id = ((ProjectSite) event.getElement()).getId();
				// Removing first keeps each id at most once: a check adds it back, an uncheck
				// leaves it out.
				selectedProjectIds.remove(id);
				if (event.getChecked()) {
					selectedProjectIds.add(id);
				}
				updateOkButton();
			}
		});
		final Button myProjectsButton = new Button(composite, SWT.CHECK);
		myProjectsButton.setText(Messages.ProjectSelectionDialog_myProjectsOnly);
		myProjectsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setInput(myProjectsButton.getSelection() ? myProjects : allProjects);
			}
		});
		setInput(allProjects);
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// The OK button exists only from here on, after the dialog area was built, so its first
		// enabled state is set now; earlier calls to updateOkButton find no button and do nothing.
		updateOkButton();
	}

	private void setInput(Set<ProjectSite> projects) {
		viewer.setInput(projects.toArray());
		for (ProjectSite project : projects) {
			viewer.setChecked(project, selectedProjectIds.contains(project.getId()));
		}
	}

	private void updateOkButton() {
		Button okButton = getButton(IDialogConstants.OK_ID);
		if (okButton != null) {
			okButton.setEnabled(!selectedProjectIds.isEmpty());
		}
	}

}
