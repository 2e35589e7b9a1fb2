/*
 * Builds a wizard page with a text field and a browse button for choosing an existing local file.
 * The page counts as complete only while the trimmed text names an existing regular file. Typing
 * in the field and picking a file in the dialog both change the text, and the modify listener
 * checks completion again on every change, so the wizard's buttons follow the field. getFile reads
 * the widget when it is called, so it needs createControl to have run first.
 */
package com.galroto.ee.wizard;

import com.galroto.ee.Messages;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

/**
 * The page of the import query wizard that chooses the local file holding the
 * query definitions.
 */
public class ImportQueryWizardFilePage extends WizardPage {

	private Text fileText;

	public final static String PAGE_NAME = "filePage"; //$NON-NLS-1$

	public ImportQueryWizardFilePage() {
		super(PAGE_NAME, Messages.ImportQueryWizardFilePage_1, null);
		setDescription(Messages.ImportQueryWizardFilePage_2);
		// The page starts incomplete, since the field is empty until the user types a path or
		// browses for one.
		setPageComplete(false);
	}

	/**
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Two columns put the text field and the browse button side by side on one row.
		layout.numColumns = 2;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		fileText = new Text(composite, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		// The width hint gives the field a starting width for long paths, and FILL_HORIZONTAL
		// still lets it grow.
		data.widthHint = 450;
		fileText.setLayoutData(data);
		fileText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				// This also runs for the setText call made after browsing, so completion always
				// reflects the current text.
				setPageComplete(canFinish());
			}
		});

		Button browseButton = new Button(composite, SWT.NONE);
		browseButton.setText(Messages.ExportDataDialog_34);
		browseButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				FileDialog d = new FileDialog(getShell(), SWT.OPEN | SWT.PRIMARY_MODAL);
				d.setText(Messages.ImportQueryWizardFilePage_2);
				d.setFilterExtensions(new String[] { "*.tfq", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$
				// open returns null when the dialog is cancelled, which leaves the field as it
				// was.
				String file = d.open();

				if (file != null) {
					IPath path = new Path(file);
					// The dialog's result goes through Path so that the field shows it with the
					// platform's separators.
					fileText.setText(path.toOSString());
				}
			}
		});
		setControl(composite);
	}

	/**
	 * @return the chosen file
	 */
	public File getFile() {
		return new File(fileText.getText().trim());
	}

	private boolean canFinish() {
		if (fileText.getText().trim().length() == 0) {
			return false;
		}
		// isFile is false for directories and for paths that do not exist, so either one keeps the
		// page incomplete.
		return getFile().isFile();
	}
}
