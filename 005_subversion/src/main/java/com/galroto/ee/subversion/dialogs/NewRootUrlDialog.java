package com.galroto.ee.subversion.dialogs;

import com.galroto.ee.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NewRootUrlDialog extends Dialog {

	private String rootUrl;
	private Text rootUrlText;
	private Button okButton;

	public NewRootUrlDialog(Shell parentShell, String rootUrl) {
		super(parentShell);
		this.rootUrl = rootUrl;
        int shellStyle = getShellStyle();
        setShellStyle(shellStyle | SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		if (rootUrl == null) {
			getShell().setText(Messages.NewRootUrlDialog_0);
		}
		else {
			getShell().setText(Messages.NewRootUrlDialog_1);
		}
	        
		Composite composite = new Composite(parent, SWT.NONE);
	    GridLayout layout = new GridLayout();
	    layout.numColumns = 2;
	    composite.setLayout(layout);
	    GridData data = new GridData(GridData.FILL_BOTH);
	    composite.setLayoutData(data);

	    Label rootLabel = new Label(composite, SWT.NONE);
	    rootLabel.setText(Messages.NewRootUrlDialog_2); 
	    rootUrlText = new Text(composite, SWT.BORDER);    
	    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
	    gd.widthHint = 400;
	    rootUrlText.setLayoutData(gd);
	    if (rootUrl != null) {
	    	rootUrlText.setText(rootUrl);
	    	rootUrlText.setFocus();
	    	rootUrlText.selectAll();
	    }
	    
	    rootUrlText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				okButton.setEnabled(rootUrlText.getText().trim().length() > 0);
			}
	    });
	       			
		return composite;
	}
	
	protected void okPressed() {
		rootUrl = rootUrlText.getText().trim();
		super.okPressed();
	}
	
	protected Button createButton(Composite parent, int id, String label,
            boolean defaultButton) {
        Button button = super.createButton(parent, id, label, defaultButton);
        if (id == IDialogConstants.OK_ID) {
        	okButton = button;
        	okButton.setEnabled(false);
        }
        return button;
    }
	
	public String getRootUrl() {
		return rootUrl;
	}

}
