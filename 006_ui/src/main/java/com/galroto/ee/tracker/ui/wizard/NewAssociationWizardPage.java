/*
 * Collects a target item id and a free-text comment for a new association from a given source
 * item. Each edit of the id field runs the nested validator, which rejects an empty id, the source
 * item itself and any id already among the existing targets. The result sets whether the page is
 * complete and which error message is shown. When the wizard can finish, getNewAssociation turns
 * the trimmed, lowercased id and the comment into a template Association whose other fields are
 * null.
 */
package com.galroto.ee.tracker.ui.wizard;

import com.galroto.ee.tracker.core.model.Association;
import com.galroto.ee.tracker.ui.Messages;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NewAssociationWizardPage extends WizardPage {
	public final static String PAGE_NAME = "NewAssociationPage"; //$NON-NLS-1$

	private Text itemText;
	private Text commentText;
	private AssociationTargetValidator offlineValidator;
	private String fromItem;

	protected NewAssociationWizardPage(String from, Set<Association> currentAssociations) {
		super(PAGE_NAME);
		super.setTitle(Messages.NewAssociationWizardPage_Title);
		super.setPageComplete(false);
		// The validator copies the target ids of the given associations when the page is built, so
		// it checks against that snapshot.
		offlineValidator = new AssociationTargetValidator(from,currentAssociations);
		this.fromItem = from;
	}

	@Override
	public void createControl(Composite parent) {

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridlayout = new GridLayout(1, false);

		
		composite.setLayout(gridlayout);
		setControl(composite);

		initializeDialogUnits(parent);

		Label itemLabel = new Label(composite, SWT.NONE);
		itemLabel.setText(Messages.NewAssociationWizardPage_TargetId_Label);
		GridData itemLabelLayoutData = new GridData(GridData.FILL,
				GridData.FILL, false, false);
		itemLabel.setLayoutData(itemLabelLayoutData);

		itemText = new Text(composite, SWT.BORDER | SWT.SINGLE);
		GridData itemTextLayoutData = new GridData(GridData.FILL,
				GridData.FILL, true, false);
		itemText.setLayoutData(itemTextLayoutData);

		itemText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				String targetId = itemText.getText().trim();
				String errorMessage = null; 
				boolean isComplete = false;
				
				// The validator decides completeness on the lowercased id; the branches below only
				// pick the message. For example, with source "abc", typing " ABC " trims to "ABC",
				// lowercases to "abc", is rejected and reaches the self-association message.
				if (offlineValidator.accept(targetId.toLowerCase())) {
					isComplete = true;
				} else if (targetId == null || targetId.length() == 0) {
					errorMessage = Messages.NewAssociationWizardPage_EnterValidTarget_Message;
				} else if (targetId.toLowerCase().equals(fromItem))  {
					errorMessage = Messages.NewAssociationWizardPage_0 + fromItem + Messages.NewAssociationWizardPage_1; 

				} else {
					// Reached for a non-empty id that differs from the source but is already an
					// existing target.
					errorMessage = Messages.NewAssociationWizardPage_2 + fromItem + Messages.NewAssociationWizardPage_3 + targetId.toLowerCase() + "."; //$NON-NLS-1$

				}
				
				setPageComplete(isComplete);
				// A null message clears any error left by an earlier edit.
				setErrorMessage(errorMessage);
				
			}
		});

		Label commentLabel = new Label(composite, SWT.NONE);
		commentLabel.setText(Messages.NewAssociationWizardPage_Comment_Label);
		GridData commentLabelLayoutData = new GridData(GridData.FILL,
				GridData.FILL, false, false);
		commentLabel.setLayoutData(commentLabelLayoutData);

		commentText = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.WRAP);
		GridData commentTextLayoutData = new GridData(GridData.FILL,
				GridData.FILL, true, true);
		commentText.setLayoutData(commentTextLayoutData);
		
	}

	public Association getNewAssociation() {
		// Returns null unless the wizard can finish; the disposal checks leave targetId or comment
		// null if their widgets are already gone.
		if (getWizard().canFinish()) {
			String targetId = null;
			if (itemText != null && !itemText.isDisposed()) {
				targetId = itemText.getText().trim().toLowerCase();
			}
			String comment = null;
			if (commentText != null && !commentText.isDisposed()) {
				comment = commentText.getText();
			}

			// Only the target id and comment are set; the other fields stay null for the caller to
			// fill.
			Association template = new Association(null, targetId, null, comment, null, null);
			return template;
		} else {
			return null;
		}
	}
	
	public static class AssociationTargetValidator {
		private String fromTaskId; 
		private Set<String> existingAssociations;
		
		public AssociationTargetValidator(String fromTaskId, Set<Association> existingAssociations) {
			this.fromTaskId = fromTaskId;
			this.existingAssociations = new HashSet<String>(); 
			if (existingAssociations!=null){
				for (Association assc : existingAssociations) {
					// Only target ids are kept, so the lookup in accept is a plain set membership
					// test.
					this.existingAssociations.add(assc.getTargetItem());
				}
			}
		}

		public boolean accept(String candidate) {
			// The self check ignores case, while the lookup in the set of existing targets is an
			// exact match on the candidate as given.
			if (candidate!=null && candidate.length()>0 && !fromTaskId.equalsIgnoreCase(candidate)) {
				if (!existingAssociations.contains(candidate)) {
					return true; 
				}
			}
			return false; 
		}		
	}

}
