// Stand-in for Subclipse: the command that opens the new repository location wizard
package org.tigris.subversion.subclipse.ui.actions;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;
import org.tigris.subversion.subclipse.ui.wizards.NewRepositoryLocationWizard;

public class NewRepositoryLocationHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		WizardDialog dialog = new WizardDialog(HandlerUtil.getActiveShellChecked(event),
				new NewRepositoryLocationWizard());
		dialog.open();
		return null;
	}

}
