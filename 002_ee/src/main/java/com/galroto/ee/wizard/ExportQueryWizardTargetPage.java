/*
 * Lets the user choose where a query export goes: a file, a document, the clipboard, or, when
 * enabled, a saved search on the server. The choice is stored as a one-letter code in the plugin's
 * dialog settings under LAST_TARGET, and createControl restores it. It falls back to file when
 * nothing is stored or when saved search is stored but its button is not shown. One shared
 * listener records each new choice and copies the completion state of the matching follow-up page,
 * which it looks up by name from the wizard.
 */
package com.galroto.ee.wizard;

import com.galroto.ee.Activator;
import com.galroto.ee.Messages;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class ExportQueryWizardTargetPage extends WizardPage {
	private boolean showSavedSearchButton;
	
	private Button fileButton;
	private Button documentButton;
	private Button clipboardButton;
	private Button savedSearchButton;
	/**
	 * This same settings store is read when the buttons are built and written by the selection
	 * listener.
	 */
	private IDialogSettings settings = Activator.getDefault().getDialogSettings();

	public final static String PAGE_NAME = "targetPage"; //$NON-NLS-1$
	private static final String LAST_TARGET = "ExportQueryWizardTargetPage.lastTarget"; //$NON-NLS-1$
	/**
	 * The stored codes are F, D, C and S. Any other value, including none, selects the file target
	 * on restore.
	 */
	private static final String LAST_TARGET_FILE = "F"; //$NON-NLS-1$
	private static final String LAST_TARGET_DOCUMENT = "D"; //$NON-NLS-1$
	private static final String LAST_TARGET_CLIPBOARD = "C"; //$NON-NLS-1$
	private static final String LAST_TARGET_SAVED_SEARCH = "S"; //$NON-NLS-1$

	public ExportQueryWizardTargetPage(boolean showSavedSearchButton) {
		super(PAGE_NAME,Messages.ExportQueryWizardTargetPage_0,null);
		this.showSavedSearchButton = showSavedSearchButton;
		setDescription(Messages.ExportQueryWizardTargetPage_1); 
		setPageComplete(true);
	}

	/**
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent,SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH
				| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));

		fileButton = new Button(composite, SWT.RADIO);
		fileButton.setText(Messages.ExportQueryWizardTargetPage_2);
		
		documentButton = new Button(composite, SWT.RADIO);
		documentButton.setText(Messages.ExportQueryWizardTargetPage_3);
	
		clipboardButton = new Button(composite, SWT.RADIO);
		clipboardButton.setText(Messages.ExportQueryWizardTargetPage_4);
		
		if (showSavedSearchButton) {
			savedSearchButton = new Button(composite, SWT.RADIO);
			savedSearchButton.setText("Saved search on server");
		}		
		
		// Any failure reading the settings is swallowed, leaving lastTarget null so the file
		// target is chosen.
		String lastTarget = null;
		try {
			lastTarget = settings.get(LAST_TARGET);
		} catch (Exception e) {
			// do nothing
		}
		
		if (lastTarget != null && lastTarget.equals(LAST_TARGET_DOCUMENT)) {
			documentButton.setSelection(true);
		} else if (lastTarget != null && lastTarget.equals(LAST_TARGET_CLIPBOARD)) {
			clipboardButton.setSelection(true);
		} else if (lastTarget != null && lastTarget.equals(LAST_TARGET_SAVED_SEARCH)) {
			// A stored S with no saved-search button falls back to file, because savedSearchButton
			// is null in that case.
			if (showSavedSearchButton) {
				savedSearchButton.setSelection(true);
			} else {
				fileButton.setSelection(true);
			}
		} else {
			fileButton.setSelection(true);
		}
		
		// SWT sends widgetSelected to both the radio button being cleared and the one being
		// chosen. The listener reads the current button states rather than the event source, so
		// both events produce the same result.
		SelectionListener selectionListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (documentButton.getSelection()) {
					settings.put(LAST_TARGET, LAST_TARGET_DOCUMENT);
					// The wizard must have a page registered under the name "documentPage". This
					// page's completion then follows that page's completion.
					setPageComplete(getWizard().getPage("documentPage").isPageComplete());
				} else if (clipboardButton.getSelection()) {
					settings.put(LAST_TARGET, LAST_TARGET_CLIPBOARD);
					// The clipboard and saved-search targets need no further input, so the page is
					// complete right away.
					setPageComplete(true);
				} else if ((savedSearchButton != null) && savedSearchButton.getSelection()) {
					settings.put(LAST_TARGET, LAST_TARGET_SAVED_SEARCH);
					setPageComplete(true);
				} else {
					settings.put(LAST_TARGET, LAST_TARGET_FILE);
					setPageComplete(getWizard().getPage(ExportQueryWizardFilePage.PAGE_NAME).isPageComplete());
				}	
			}
		};
		
		fileButton.addSelectionListener(selectionListener);
		documentButton.addSelectionListener(selectionListener);
		clipboardButton.addSelectionListener(selectionListener);
		if (savedSearchButton != null) {
			savedSearchButton.addSelectionListener(selectionListener);
		}

	    setControl(composite);
	}
	
	/**
	 * For the clipboard target, Next is disabled. For every other target, Next stays available.
	 */
	public boolean canFlipToNextPage() {
		if (clipboardButton.getSelection())
			return false;	
		return true;
	}

	public boolean isFile() {
		return fileButton.getSelection();
	}
	
	public boolean isDocument() {
		return documentButton.getSelection();
	}
	
	public boolean isClipboard() {
		return clipboardButton.getSelection();
	}
	
	public boolean isSavedSearch() {
		// savedSearchButton is null when the option is hidden, so the method returns false instead
		// of dereferencing it.
		if (savedSearchButton != null && savedSearchButton.getSelection()) {
			return true;
		}
		return false;
	}
}
