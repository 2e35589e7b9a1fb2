/*
 * Collects a name and a private-or-shared type for saving the query as a search on the server. The
 * name field is prefilled with the default name, and each edit marks the page complete only while
 * the trimmed name is non-empty. Private is the default type, and the type group is hidden when
 * hasTrackerAdmin is false, so such users keep Private and isShared returns false.
 */
package com.galroto.ee.wizard;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

public class ExportQueryWizardSavedSearchPage extends WizardPage {
	
	private String defaultSearchName;
	private boolean hasTrackerAdmin;
	private Text searchNameText;
	private Button privateButton;
	private Button sharedButton;

	public final static String PAGE_NAME = "savedSearchPage"; //$NON-NLS-1$

	/**
	 * Completion starts as true and is re-evaluated only when the name text changes, so the
	 * initial state does not depend on the default name.
	 */
	public ExportQueryWizardSavedSearchPage(String defaultSearchName, boolean hasTrackerAdmin) {
		super(PAGE_NAME,"Select Search Name and Type",null); //$NON-NLS-1$
		this.defaultSearchName = defaultSearchName;
		this.hasTrackerAdmin = hasTrackerAdmin;
		setDescription("Enter a name and select a search type for the saved search."); //$NON-NLS-1$
		setPageComplete(true);
	}

	/**
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		Composite composite;
		composite = new Composite(parent,SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH
				| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));

		Group nameGroup = new Group(composite, SWT.BORDER);
		nameGroup.setText("Search name:");
		GridLayout nameLayout = new GridLayout();
		nameLayout.numColumns = 1;
		nameGroup.setLayout(nameLayout);
		nameGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		searchNameText = new Text(nameGroup, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 500;
		searchNameText.setLayoutData(data);
		// The default name is set before the listener is attached, so no completion check runs for
		// it.
		searchNameText.setText(defaultSearchName);
		searchNameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				setPageComplete(canFinish());
			}
		});
		
		Group typeGroup = new Group(composite, SWT.BORDER);
		typeGroup.setText("Search type:");
		GridLayout typeLayout = new GridLayout();
		typeLayout.numColumns = 1;
		typeGroup.setLayout(typeLayout);
		typeGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		privateButton = new Button(typeGroup, SWT.RADIO);
		privateButton.setText("Private");
		sharedButton = new Button(typeGroup, SWT.RADIO);
		sharedButton.setText("Shared");
		// Both radio buttons share the type group, so selecting one clears the other. Private is
		// the starting choice.
		privateButton.setSelection(true);
		// Hiding the group does not change the selection, so Private stays in effect. The group
		// still takes its place in the grid layout.
		if (!hasTrackerAdmin) {
			typeGroup.setVisible(false);
		}

	    setControl(composite);
	}

	public String getSearchName() {
		// The name is trimmed the same way canFinish trims it, so a name that passed validation is
		// never empty here.
		return searchNameText.getText().trim();
	}

	public boolean isShared() {
		return sharedButton.getSelection();
	}

	/**
	 * A name made only of spaces counts as empty, so the page is incomplete.
	 */
	private boolean canFinish() {
		if (searchNameText.getText().trim().length() > 0) {
			return true;
		}
		return false;
	}
	
}
