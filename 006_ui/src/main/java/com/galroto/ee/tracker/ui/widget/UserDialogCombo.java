/*
 * A composite pairs a read-only text, which lists the selected users one per line, with a "..."
 * push button that opens a user selection dialog. The selection lives in one collection field.
 * setUsers refills it and updateContents renders it through the label provider. Pressing the
 * button opens a single- or multi-select dialog built from the current user and label providers. A
 * result that is not cancelled replaces the selection and is reported back to the user provider.
 * Both providers fall back to defaults created on first use, and the optional form toolkit decides
 * how the text is created and laid out.
 */
package com.galroto.ee.tracker.ui.widget;

import com.galroto.ee.tracker.core.common.model.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.SelectionStatusDialog;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class UserDialogCombo extends Composite {

    public static final boolean WIN32 = "win32".equalsIgnoreCase(SWT.getPlatform()); //$NON-NLS-1$

    public static final boolean GTK = "gtk".equalsIgnoreCase(SWT.getPlatform()); //$NON-NLS-1$

    private Text defaultLabel;

    private Button button;

    private Control contents;

    /**
     * Live list of the selected users. It is null until setUsers first runs; after that the same
     * instance is cleared and refilled, so anyone holding the getUsers result sees later changes.
     */
    private Collection currentUser;

    private IUserProvider userProvider;

    private ILabelProvider labelProvider;

    /**
     * Fixed at construction from the SWT.MULTI bit of the style. It chooses the layout, the text
     * style and which dialog the button opens.
     */
    private final boolean multiUser;

    public UserDialogCombo(Composite parent, int style) {
        super(parent, style);
        multiUser = (style & SWT.MULTI) == 2;
        // setBackground runs here before createControl, so the override below must cope with
        // defaultLabel still being null.
        setBackground(parent.getBackground());
        setFont(parent.getFont());
        GridLayout layout;
        // Multi mode fills its parent in both directions and keeps the default column spacing;
        // single mode packs the text and button together with zero horizontal spacing.
        if (multiUser) {
            layout = new GridLayout();
            layout.numColumns = 2;
            layout.marginWidth = 0;
            layout.marginHeight = 0;
            layout.marginBottom = 0;
            layout.marginTop = 0;
            layout.marginLeft = 0;
            layout.marginRight = 0;
            setLayoutData(new GridData(GridData.FILL_BOTH));
        } else {
            layout = new GridLayout(2, false);
            layout.marginWidth = 0;
            layout.marginHeight = 0;
            layout.horizontalSpacing = 0;
        }
        super.setLayout(layout);
        createControl();
    }

    /**
     * @wbp.parser.constructor
     */
    public UserDialogCombo(Composite parent, int style, FormToolkit toolkit) {
        super(parent, style);
        // The toolkit must be stored before createControl, because createContents and
        // createControl branch on it; the other constructor leaves it null.
        this.toolkit = toolkit;
        multiUser = (style & SWT.MULTI) == 2;
        setBackground(parent.getBackground());
        setFont(parent.getFont());
        GridLayout layout;
        if (multiUser) {
            layout = new GridLayout();
            layout.numColumns = 2;
            layout.marginWidth = 0;
            layout.marginHeight = 0;
            layout.marginBottom = 0;
            layout.marginTop = 0;
            layout.marginLeft = 0;
            layout.marginRight = 0;
            setLayoutData(new GridData(GridData.FILL_BOTH));
        } else {
            layout = new GridLayout(2, false);
            layout.marginWidth = 0;
            layout.marginHeight = 0;
            layout.horizontalSpacing = 0;
        }
        super.setLayout(layout);
        createControl();
    }

    /**
     * Returns the selected galroto users, or <code>null</code> if no
     * users have been set yet.
     * 
     * @return the galroto users selected.
     */
    public Collection getUsers() {
        return currentUser;
    }

    /**
     * Sets the user selection of this viewer.
     * 
     * @param user
     *            the galroto user to select
     */
    public void setUser(User user) {
        // Wraps one user in a singleton so that single and multi selection share setUsers; a null
        // user gives a one-element collection holding null.
        setUsers(Collections.singleton(user));
    }

    /**
     * Sets the user selection of this viewer.
     *
     * @param users
     *            a collection of user to select, or <code>null</code> if no
     *            user should be selected
     */
    public void setUsers(Collection<User> users) {
        // Callers must not pass the collection returned by getUsers: it is cleared here before the
        // copy, which would leave the selection empty.
        if (currentUser == null) {
            currentUser = new ArrayList<User>();
        } else {
            currentUser.clear();
        }
        if (users != null) {
            currentUser.addAll(users);
        }
        // The text is re-rendered after every change, so a null argument shows an empty text
        // rather than keeping the old one.
        updateContents(getUsers());
    }

    public IUserProvider getUserProvider() {
        // Fallback used when no provider was set: it offers no choices, finds nothing and ignores
        // updates, so the dialog opens with an empty list.
        if (userProvider == null) {
            userProvider = new IUserProvider() {
                public Collection getChoiceOfUsers() {
                    return Collections.emptyList();
                }

                public Collection findUsers(String query) {
                    return Collections.emptyList();
                }

                public List getCurrentUsers() {
                    return Collections.emptyList();
                }

                public void updateCurrentUsers(Collection selectedUsers) {
                }

				@Override
				public boolean isQuery() {
					return false;
				}
            };
        }
        return userProvider;
    }

    public void setUserProvider(IUserProvider userProvider) {
        this.userProvider = userProvider;
    }

    public ILabelProvider getLabelProvider() {
        if (labelProvider == null) {
            labelProvider = new LabelProvider() {
                @Override
                public String getText(Object element) {
                    return element instanceof User ? ((User) element)
                            .getUserName() : super.getText(element);
                }
            };
        }
        return labelProvider;
    }

    public void setLabelProvider(ILabelProvider labelProvider) {
        ILabelProvider oldLabelProvider = this.labelProvider;
        this.labelProvider = labelProvider;
        // The text is only re-rendered when a provider had already been created or set; the first
        // assignment leaves the text as it is.
        if (oldLabelProvider != null) {
            updateContents(getUsers());
        }
    }

    private void createControl() {
        contents = createContents(this);
        // With a toolkit, the text already received its 200-pixel width hint in createContents, so
        // layout data is only assigned here for the plain SWT case.
        if (toolkit == null) {
			GridData data;
			if (multiUser) {
				data = new GridData(GridData.FILL_BOTH);
				data.widthHint = 200;
			} else {
				data = GridDataFactory.fillDefaults().grab(true, true).create();
			}
			contents.setLayoutData(data);
		}
        button = createButton(this);
        button.setFont(getFont());
        // In single mode the button keeps its natural size, top-aligned beside the text, while the
        // text grabs the spare space.
        if (!multiUser) {
            GridData data = GridDataFactory.swtDefaults().align(SWT.BEGINNING,
                    SWT.BEGINNING).grab(false, true).create();
            button.setLayoutData(data);
        }
        button.setText("..."); //$NON-NLS-1$
        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                // A null value means the dialog was cancelled, and the selection is kept.
                // Otherwise the returned array is copied into a list, shown and passed to the
                // provider. The default openDialogBox fetched the provider through
                // getUserProvider, which fills the field read directly below.
                Object newValue = openDialogBox(UserDialogCombo.this);
                if (newValue != null) {
                    Collection selectedUsers = new ArrayList();
                    for (Object object : (Object[]) newValue) {
                        selectedUsers.add(object);
                    }

                    setUsers(selectedUsers);
                    userProvider.updateCurrentUsers(selectedUsers);
                } else {
                    return;
                }

            }
        });

        pack();
    }

    protected Object[] openDialogBox(UserDialogCombo userDialogCombo) {

        // A new dialog is built on each press from the current providers, so a provider set after
        // construction is picked up here.
        SelectionStatusDialog dialog = isMultiUser() ?
                new MultiUserSelectionDialog(userDialogCombo.getShell(),
                        getUserProvider(), getLabelProvider())
                : new UserSelectionDialog(userDialogCombo
                        .getShell(), getUserProvider(), getLabelProvider());
        // Cancel maps to null, which the button listener treats as no change.
        if (dialog.open() == Window.CANCEL) {
            return null;
        }
        return dialog.getResult();
    }

    private FormToolkit toolkit;

    /**
     * Creates the read-only text showing the selected users.
     * 
     * @param parent
     */
    private Control createContents(Composite parent) {

        if (toolkit == null) {
            // Read-only text that takes no focus; multi mode allows several lines and adds a
            // vertical scroll bar for long selections.
            int style = SWT.NO_FOCUS | (isMultiUser() ? SWT.MULTI : SWT.SINGLE)
                    | SWT.READ_ONLY | SWT.BORDER;
            if (isMultiUser()) {
                style |= SWT.V_SCROLL;
            }

            defaultLabel = new Text(parent, style);
            defaultLabel.setFont(parent.getFont());
        } else {
            // Form toolkit variant: a bordered read-only text with a fixed 200-pixel width hint.
            defaultLabel = toolkit.createText(parent, null, SWT.BORDER
                    | SWT.READ_ONLY);
            GridData gd = new GridData();
            gd.widthHint = 200;
            defaultLabel.setLayoutData(gd);
        }

        return defaultLabel;
    }

    /**
     * Creates the button that opens the selection dialog.
     * 
     * @param parent
     *            the parent of this widget.
     * 
     * @return the button created.
     */
    protected Button createButton(Composite parent) {
        Button result = new Button(parent, SWT.PUSH | SWT.NONE);
        return result;
    }

    /*
     * Updates the text showing the given users.
     */
    protected void updateContents(Object value) {
        // Called from setUsers and setLabelProvider, which may run before the text exists.
        if (defaultLabel == null) {
            return;
        }

        String text = ""; //$NON-NLS-1$
        if (value != null) {
            if (value instanceof Collection) {
                StringBuilder textBuilder = new StringBuilder();
                int size = ((Collection) value).size();
                int i = 0;
                // Labels are joined with the platform line delimiter, added only between items.
                // For users u1 and u2 the result is "u1", DELIMITER, "u2", with no trailing
                // delimiter.
                for (Object object : (Collection) value) {
                    textBuilder.append(getLabelProvider().getText(object));
                    if ((i + 1) < size) {
                        textBuilder.append(Text.DELIMITER);
                    }
                    i++;
                }

                text = textBuilder.toString();
            } else if (text.equals("")) //$NON-NLS-1$
            {
                text = getLabelProvider().getText(value);
            }
        }

        defaultLabel.setText(text);
    }

    /**
     * @return the defaultLabel
     */
    public Text getDefaultLabel() {
        return defaultLabel;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The text and button are enabled individually, skipping any already disposed, before the
        // composite itself is updated.
        if (contents != null && !contents.isDisposed()) {
            contents.setEnabled(enabled);
        }
        if (button != null && !button.isDisposed()) {
            button.setEnabled(enabled);
        }

        super.setEnabled(enabled);
    }

    @Override
    public void dispose() {
        // Provider references are dropped after the widget tree is gone; a later getter call
        // creates fresh defaults.
        super.dispose();
        userProvider = null;
        labelProvider = null;
    }

    protected boolean isMultiUser() {
        return multiUser;
    }

    @Override
    public void setBackground(Color color) {
        // Keeps the text's background in step with the composite; the null check covers the call
        // the constructor makes before the text exists.
        if (defaultLabel != null && !defaultLabel.isDisposed()) {
            defaultLabel.setBackground(color);
        }
        super.setBackground(color);
    }
}
