package com.galroto.desktop.wizards;

import java.util.Properties;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;

/**
 * A page of a {@link NewGalroToSiteWizard}: it gives the properties the new
 * site is made from.
 */
public abstract class NewGalroToSiteWizardPage extends WizardPage {

	protected NewGalroToSiteWizardPage(String pageName) {
		super(pageName);
	}

	protected NewGalroToSiteWizardPage(String pageName, String title, ImageDescriptor titleImage) {
		super(pageName, title, titleImage);
	}

	/**
	 * The properties entered on this page, or <code>null</code>.
	 */
	public abstract Properties getProperties();
}
