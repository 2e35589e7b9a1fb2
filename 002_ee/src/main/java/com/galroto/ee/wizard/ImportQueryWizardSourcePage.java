/*
 * First page of the query import wizard, where the user chooses whether queries come from a file
 * or a document. createControl builds two radio buttons and preselects the one stored in the
 * plug-in's dialog settings. Each later change writes the choice back and copies the completion
 * state of the matching page, "documentPage" or "filePage". isFile and isDocument read the
 * buttons, so they need createControl to have run first.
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

public class ImportQueryWizardSourcePage extends WizardPage
{

	private Button fileButton;

	private Button documentButton;

	/**
	 * The settings are fetched when the page object is constructed, so the plug-in Activator must
	 * already be available by then.
	 */
	private IDialogSettings settings = Activator.getDefault().getDialogSettings();

	public static final String PAGE_NAME = "sourcePage"; //$NON-NLS-1$

	/**
	 * Key under which the last chosen source is stored; its value is LAST_SOURCE_FILE or
	 * LAST_SOURCE_DOCUMENT.
	 */
	private static final String LAST_SOURCE = "ImportQueryWizardSourcePage.lastSource"; //$NON-NLS-1$

	private static final String LAST_SOURCE_FILE = "F"; //$NON-NLS-1$

	private static final String LAST_SOURCE_DOCUMENT = "D"; //$NON-NLS-1$

	public ImportQueryWizardSourcePage()
	{
		super(PAGE_NAME, Messages.ImportQueryWizardSourcePage_4, null);
		setDescription(Messages.ImportQueryWizardSourcePage_5);
		// Also we can finish from this page
		setPageComplete(true);
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	@Override
	public void createControl(Composite parent)
	{

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(data);

		// create buttons
		fileButton = new Button(composite, SWT.RADIO);
		fileButton.setText(Messages.ImportQueryWizardSourcePage_6);

		documentButton = new Button(composite, SWT.RADIO);
		documentButton.setText(Messages.ImportQueryWizardSourcePage_7);

		// set default selection
		String lastSource = null;
		// Any failure while reading the setting is swallowed, leaving lastSource null so the file
		// button is chosen below.
		try
		{
			lastSource = settings.get(LAST_SOURCE);
		}
		catch (Exception e)
		{
			// ignore
		}
		// Only the stored value "D" selects the document button; null or any other value falls
		// back to the file button.
		if (lastSource != null && lastSource.equals(LAST_SOURCE_DOCUMENT))
		{
			documentButton.setSelection(true);
		}
		else
		{
			fileButton.setSelection(true);
		}

		// listen and react to selection changes
		SelectionListener selectionListener = new SelectionAdapter() {
			// Switching radio buttons fires this for both the deselected and the newly selected
			// button, so the code checks documentButton's state rather than the event source.
			public void widgetSelected(SelectionEvent e)
			{
				if (documentButton.getSelection())
				{
					settings.put(LAST_SOURCE, LAST_SOURCE_DOCUMENT);
					// The owning wizard must contain pages named "documentPage" and "filePage",
					// because getPage's result is used without a null check.
					setPageComplete(getWizard().getPage(ImportQueryWizardDocumentPage.PAGE_NAME).isPageComplete());
				}
				else
				{
					settings.put(LAST_SOURCE, LAST_SOURCE_FILE);
					setPageComplete(getWizard().getPage("filePage").isPageComplete()); //$NON-NLS-1$
				}
			}
		};
		fileButton.addSelectionListener(selectionListener);
		documentButton.addSelectionListener(selectionListener);

		setControl(composite);
	}

	/**
	 * Next stays enabled whatever the completion state, so the user can always continue to the
	 * chosen source page.
	 */
	@Override
	public boolean canFlipToNextPage()
	{
		return true;
	}

	public boolean isFile()
	{
		return fileButton.getSelection();
	}

	public boolean isDocument()
	{
		return documentButton.getSelection();
	}

}
