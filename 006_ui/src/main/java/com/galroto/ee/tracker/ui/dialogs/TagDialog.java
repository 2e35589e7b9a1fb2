/*
 * Shows a resizable dialog where the user enters a tag name and description, optionally prefilled
 * from the constructor, and hands the trimmed values back through getName and getDescription after
 * OK. The OK button starts disabled; every edit in either field runs canFinish, which enables OK
 * only for a non-empty name that passes all registered TagNameValidator instances and differs from
 * the starting values. The name and description fields first hold the starting values, which
 * canFinish compares against. okPressed then overwrites them with the user's input.
 */
package com.galroto.ee.tracker.ui.dialogs;

import com.galroto.desktop.dialogs.GalroToTrayDialog;
import com.galroto.ee.tracker.ui.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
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

/**
 * A dialog for the user to enter the information of a tag.
 */
public class TagDialog extends GalroToTrayDialog {

    private Text nameText;
    private Text descriptionText;
    private String name;
    private String description;
    /**
     * Validators are combined with logical AND in canFinish; registerValidator keeps entries
     * distinct by equals.
     */
    private List<TagNameValidator> validators = new ArrayList<TagDialog.TagNameValidator>();

    /**
     * Callback that lets the caller reject a proposed name, for example one already in use; it is
     * consulted only when the name differs from the starting one.
     */
    public interface TagNameValidator {
        /**
         * Validate a tag with the specified name.
         * 
         * @param name
         *            the name of the tag to validate
         * @return <code>true</code> if the tag is valid,otherwise
         *         <code>false</code>
         */
        boolean isValid(String name);
    }

    /**
     * Passing null for both values leaves the fields empty, and canFinish then treats any
     * non-empty name as a change.
     */
    public TagDialog(Shell parentShell) {
        this(parentShell, null, null);
    }

    public TagDialog(Shell parentShell, String name, String description) {
        super(parentShell);
        int shellStyle = getShellStyle();
        // Adds SWT.RESIZE to the inherited style so the user can resize the dialog.
        setShellStyle(shellStyle | SWT.RESIZE);
        this.name = name;
        this.description = description;
    }

    /**
     * Register a tag validation class
     * 
     * @param validator
     */
    public void registerValidator(TagNameValidator validator) {
        // Skips a validator already present, so the same validator is never called twice per
        // check.
        if (!validators.contains(validator)) {
            validators.add(validator);
        }
    }

    /**
     * Deregister a tag validation class.
     * 
     * @param validator
     * @return <code>true</code> if the validation class was deregistered,
     *         otherwise <code>false</code>
     */
    public boolean removeValidator(TagNameValidator validator) {
        // Returns false when the validator was never registered.
        return validators.remove(validator);
    }

    protected Control createDialogArea(Composite parent) {
        getShell().setText(Messages.TagDialog_title);
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label nameLabel = new Label(composite, SWT.NONE);
        nameLabel.setText(Messages.TagDialog_name);
        // The width hint gives the field a usable starting width, and FILL_HORIZONTAL stretches it
        // when the dialog grows.
        nameText = new Text(composite, SWT.BORDER);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 250;
        nameText.setLayoutData(data);
        // Prefilling happens before the modify listener is attached, so it triggers no OK check
        // before the button bar exists.
        if (name != null) {
            nameText.setText(name);
        }

        Label descriptionLabel = new Label(composite, SWT.NONE);
        descriptionLabel.setText(Messages.TagDialog_description);
        data = new GridData(GridData.VERTICAL_ALIGN_CENTER);
        descriptionLabel.setLayoutData(data);
        // MULTI and WRAP let the description span several lines inside the 100-pixel-high area set
        // below.
        descriptionText = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.WRAP);
        data = new GridData(GridData.FILL_BOTH);
        data.heightHint = 100;
        data.widthHint = 250;
        data.grabExcessHorizontalSpace = true;
        descriptionText.setLayoutData(data);
        if (description != null) {
            descriptionText.setText(description);
        }

        ModifyListener modifyListener = new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // Recomputes OK on every keystroke in either field, because a description change
                // alone can enable OK.
                getButton(IDialogConstants.OK_ID).setEnabled(canFinish());
            }
        };
        nameText.addModifyListener(modifyListener);
        descriptionText.addModifyListener(modifyListener);

        // Selecting everything on focus lets the user overwrite a prefilled value by just typing.
        FocusListener focusListener = new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                ((Text) e.getSource()).selectAll();
            }

            @Override
            public void focusLost(FocusEvent e) {
                ((Text) e.getSource()).setText(((Text) e.getSource()).getText());
            }
        };
        nameText.addFocusListener(focusListener);
        descriptionText.addFocusListener(focusListener);
        nameText.setFocus();
        return composite;
    }

    @Override
    protected void okPressed() {
        // Trimmed values replace the starting ones only on OK, so after Cancel the getters still
        // return what the constructor received.
        name = nameText.getText().trim();
        description = descriptionText.getText().trim();
        super.okPressed();
    }

    protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
        // the OK button stays disabled until the input can be accepted
        Button button = super.createButton(parent, id, label, defaultButton);
        // Disabled here because canFinish first runs on the first edit; an untouched dialog cannot
        // be confirmed.
        if (id == IDialogConstants.OK_ID) {
            button.setEnabled(false);
        }
        return button;
    }

    /**
     * Example: starting name "Bug", user types " bug ". The trimmed "bug" equals "Bug" ignoring
     * case, so nameChanged is false and validators are skipped. If the description also matches,
     * the result is false and OK stays disabled.
     */
    private boolean canFinish() {
        String newName = nameText.getText().trim();
        boolean isNameValid = newName.length() > 0;
        boolean result = false;
        if (isNameValid) {
            // The name comparison ignores case, but the description comparison below is
            // case-sensitive.
            boolean nameChanged = name == null || !newName.equalsIgnoreCase(name);
            if (nameChanged) {
                for (TagNameValidator validator : validators) {
                    isNameValid &= validator.isValid(newName);
                }
            }
            if (isNameValid) {
                String newDescr = descriptionText.getText().trim();
                // A null starting description is compared as empty, so leaving the field blank
                // does not count as a change.
                String currentDescr = description == null ? "" : description; //$NON-NLS-1$
                boolean descrChanged = !newDescr.equals(currentDescr);
                result = nameChanged || descrChanged;
            }
        }
        return result;
    }

    /**
     * Returns the name of the tag that should be used.
     * 
     * @return the name of the tag that should be used
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the description of the tag that should be used.
     * 
     * @return the description of the tag that should be used
     */
    public String getDescription() {
        return description;
    }
}
