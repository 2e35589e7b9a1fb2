/*
 * Runs a three-page import wizard. The source page chooses between a file and a document, and
 * getNextPage sends the user to the matching page. canFinish follows that page's completion.
 * performFinish copies the chosen result into fields, which callers read through getFile or
 * getDocument after the wizard closes.
 */
package com.galroto.ee.wizard;

import com.galroto.ee.Messages;
import com.galroto.ee.QueryDefinitionDocumentFileSite;
import com.galroto.ee.SourceForgeSite;

import java.io.File;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

public class ImportQueryWizard extends Wizard {
	private SourceForgeSite sourceForgeSite;

	private ImportQueryWizardSourcePage sourcePage;
	private ImportQueryWizardFilePage filePage;
	private ImportQueryWizardDocumentPage documentPage;

	/**
	 * file and document stay null until performFinish. At most one of them is set, depending on
	 * the source choice.
	 */
	private File file;
	private QueryDefinitionDocumentFileSite document;

	public ImportQueryWizard(SourceForgeSite sourceForgeSite) {
		this.sourceForgeSite = sourceForgeSite;
		setWindowTitle(Messages.ImportQueryWizard_0);
	}

	@Override
	public boolean performFinish() {
		if (this.sourcePage.isFile()) {
			file = filePage.getFile();
		}

		if (this.sourcePage.isDocument()) {
			document = documentPage.getDocument();
		}
		
		return true;
	}

	@Override
	public void addPages() {
		sourcePage = new ImportQueryWizardSourcePage();
		addPage(sourcePage);
		filePage = new ImportQueryWizardFilePage();
		addPage(filePage);
		documentPage = new ImportQueryWizardDocumentPage(sourceForgeSite);
		addPage(documentPage);
		super.addPages();
	}

	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		// From any page other than the source page this returns null, so the file and document
		// pages are final.
		if (page == sourcePage) {
			if (this.sourcePage.isDocument()) {
				return documentPage;
			} else {
				return filePage;
			}
		}

		return null;
	}

	public boolean canFinish() {
		if (this.sourcePage.isFile()) {
			return filePage.isPageComplete();
		} else if (this.sourcePage.isDocument()) {
			return documentPage.isPageComplete();
		}
		// When neither source is selected, the default rule applies, which requires every page to
		// be complete.
		return super.canFinish();
	}

	/**
	 * This returns null if the wizard was not finished or if the document source was chosen.
	 */
	public File getFile() {
		return file;
	}

	public QueryDefinitionDocumentFileSite getDocument() {
		return document;
	}
	
}
