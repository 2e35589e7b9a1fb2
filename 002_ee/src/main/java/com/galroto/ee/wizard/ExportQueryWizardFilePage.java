/*
 * Collects the output path and character encoding for an export to a file. The page starts
 * incomplete, and every change to the path text runs canFinish, which accepts only an absolute
 * path that is not a directory and whose parent directory exists. The browse button opens a save
 * dialog seeded with the default file name and writes the chosen path into the same text field, so
 * the same listener updates completion. getFile and getEncoding read the live widgets, so they
 * work only after createControl has run.
 */
package com.galroto.ee.wizard;

import com.galroto.ee.Messages;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.SortedMap;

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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

public class ExportQueryWizardFilePage extends WizardPage {
	private String defaultFileName;
	
	private Text fileText;
	private Button browseButton;
	private Group encodingGroup;
	private Combo encodingCombo; 

	public final static String PAGE_NAME = "filePage"; //$NON-NLS-1$

	/**
	 * defaultFileName is used only to seed the save dialog, and the page stays incomplete until a
	 * valid path is entered.
	 */
	public ExportQueryWizardFilePage(String defaultFileName) {
		super(PAGE_NAME,Messages.ExportQueryWizardFilePage_0,null); //$NON-NLS-1$
		this.defaultFileName = defaultFileName;
		setDescription(Messages.ExportQueryWizardFilePage_1); //$NON-NLS-1$
		setPageComplete(false);
	}

	/**
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		Composite composite;
		composite = new Composite(parent,SWT.NONE);
		GridLayout layout = new GridLayout();
		// The path text and browse button take two of the three cells in the first row. The
		// encoding group spans three columns, so it cannot fit in the one cell left and wraps onto
		// its own row.
		layout.numColumns = 3;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH
				| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));

		fileText = new Text(composite, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 450;
		fileText.setLayoutData(data);
		// The modify event fires for typing and also for the setText done after browsing, so
		// completion is recomputed whichever way the path changes.
		fileText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				setPageComplete(canFinish());
			}
		});

		browseButton = new Button(composite, SWT.NONE);
		browseButton.setText(Messages.ExportDataDialog_34); //$NON-NLS-1$
		browseButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				FileDialog d = new FileDialog(getShell(), SWT.SAVE | SWT.PRIMARY_MODAL);
				d.setText(Messages.ExportDataDialog_35); //$NON-NLS-1$
				d.setFileName(defaultFileName);
				// open returns null when the dialog is cancelled, and the text field is then left
				// as it was.
				String file = d.open();

				if (file != null) {
					// Passing the result through Path and toOSString writes it with the platform's
					// separators.
					IPath path = new Path(file);
					fileText.setText(path.toOSString());
				}
			}
		});
		
		encodingGroup = new Group(composite, SWT.NONE);
		encodingGroup.setText(Messages.ExportDataDialog_28); //$NON-NLS-1$

		GridLayout encodingLayout = new GridLayout();
		encodingLayout.numColumns = 1;
		encodingGroup.setLayout(encodingLayout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 3;
		encodingGroup.setLayoutData(data);

		encodingCombo = new Combo(encodingGroup, SWT.BORDER | SWT.READ_ONLY);
		encodingCombo.setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL));
		
		// availableCharsets is sorted by canonical name, so the combo lists display names in that
		// order.
		SortedMap<String, Charset> encodings = Charset.availableCharsets();
		Collection<Charset> values = encodings.values();
		for (Charset value : values) {
			encodingCombo.add(value.displayName());
		}
	    // The combo is read-only, so setText only takes effect as a selection of an existing item.
	    // UTF-8 is a standard charset and is therefore always in the list.
	    encodingCombo.setText("UTF-8");
	    setControl(composite);
	}

	public String getFile() {
		// The path is trimmed, so surrounding spaces never reach the caller or the validity check.
		return fileText.getText().trim();
	}

	public String getEncoding() {
		// This returns the display name shown in the combo, not a Charset object, and the caller
		// must resolve it.
		return encodingCombo.getText();
	}

	/**
	 * A blank entry is rejected before any File is built. For example, "out.csv" fails because it
	 * is relative, while "/tmp/out.csv" passes when /tmp exists.
	 */
	private boolean canFinish() {
		if (fileText.getText().trim().length() == 0) {
			return false;
		}
		File file = new File(fileText.getText().trim());	
		if (!this.isValidFile(file)) {
			return false;
		}
		return true;
	}
	
	/**
	 * The target file itself need not exist, so a new file name is accepted. A directory path
	 * fails even when it exists, for example "/tmp", and a path whose parent is missing or is a
	 * plain file also fails.
	 */
	private boolean isValidFile(File file) {
		if (!file.isAbsolute()) {
			return false;
		}
		if (file.isDirectory()) {
			return false;
		}
		File parent = file.getParentFile();
		if (parent == null) {
			return false;
		}
		if (!parent.exists()) {
			return false;
		}
		if (!parent.isDirectory()) {
			return false;
		}
		return true;
	}
}
