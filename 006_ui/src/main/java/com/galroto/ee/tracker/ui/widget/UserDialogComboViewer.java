/*
 * Adapts a UserDialogCombo to the JFace ContentViewer API, so it can be driven through selections,
 * input and a label provider. Selections map onto the combo's user collection in both directions.
 * setInput turns the input into an IUserProvider for the combo's dialog, and label providers are
 * forwarded to the combo. Content providers play no part: setContentProvider is ignored and
 * getContentProvider returns a no-op provider created on first use.
 */
package com.galroto.ee.tracker.ui.widget;

import com.galroto.ee.tracker.core.common.model.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class UserDialogComboViewer extends ContentViewer {

    private final UserDialogCombo userDialogCombo;

    private IContentProvider contentProvider;
    
    private TaskDataModel model;

    /**
     * Every other constructor ends here; the combo is the viewer's control and holds the actual
     * selection state.
     */
    public UserDialogComboViewer(UserDialogCombo userDialogCombo) {
        this.userDialogCombo = userDialogCombo;
    }

    public UserDialogComboViewer(Composite parent) {
        this(parent, SWT.NONE);
    }

    public UserDialogComboViewer(Composite parent, int style) {
        this(new UserDialogCombo(parent, style));
    }

    public UserDialogComboViewer(Composite parent, int swtDefault,
            FormToolkit toolkit) {
        this(new UserDialogCombo(parent, swtDefault, toolkit));
    }

    public UserDialogComboViewer(Composite parent, int swtDefault,
            String repositoryUrl) {
        this(new UserDialogCombo(parent, swtDefault));
    }

    @Override
    public Control getControl() {
        return getUserDialogCombo();
    }

    @Override
    public ISelection getSelection() {
        // The combo returns null until setUsers first runs, which is reported as an empty
        // selection.
        if (getUserDialogCombo().getUsers() == null) {
            return new StructuredSelection();
        }

        return new StructuredSelection(getUserDialogCombo().getUsers());
    }

    @Override
    public void refresh() {
    	// nothing to refresh
    }

    @Override
    public void setSelection(ISelection selection, boolean reveal) {
        // An empty or non-structured selection clears the combo, because a null users collection
        // makes setUsers leave its list empty; the reveal flag plays no part.
        Collection users = null;
        if (!selection.isEmpty() && selection instanceof StructuredSelection) {
            StructuredSelection ss = (StructuredSelection) selection;
            users = ss.toList();
        }
        getUserDialogCombo().setUsers(users);
    }

    @Override
    public void setLabelProvider(IBaseLabelProvider labelProvider) {
        // Only an ILabelProvider is accepted, because the combo renders users through getText; any
        // other base label provider fails the assertion.
        Assert.isTrue(labelProvider instanceof ILabelProvider);
        super.setLabelProvider(labelProvider);
        getUserDialogCombo().setLabelProvider((ILabelProvider) labelProvider);
    }

    @Override
    public void setContentProvider(IContentProvider contentProvider) {
        // ignored, content providers are not used by this viewer
    }

    @Override
    public IContentProvider getContentProvider() {
        if (contentProvider == null) {
            contentProvider = new NullContentProvider();
        }
        return contentProvider;
    }

    @Override
    public void setInput(Object input) {

        // An IUserProvider is used directly. Any other input becomes a fixed choice list: the
        // elements of an array, a collection, a project's users, or nothing for unrecognised input
        // such as null.
        IUserProvider provider = null;
        if (input instanceof IUserProvider) {
            provider = (IUserProvider) input;
        } else {
        	Collection users = null;
        	if (input instanceof Object[]) {
        		users = Arrays.asList((Object[])input);
        	} else if (input instanceof Collection) {
        		users = (Collection)input;
        	} else if (input instanceof Project) {
            	users = ((Project)(input)).getUsers();
            } else {
        		users = Collections.emptyList();
        	}
        	
        	// Copied so that later changes to the input do not alter the choices the dialog
        	// offers.
        	final Collection userCollection = new ArrayList(users);
            provider = new IUserProvider() {
                public Collection findUsers(String query) {
                	// A null query result makes the dialog's Find leave the table unchanged, so
                	// searching only narrows the list through the text filter.
                	return null;
                }

                public Collection getChoiceOfUsers() {
                    return userCollection;
                }

				public List getCurrentUsers() {
                    // Reads the selection back from the combo on each call and returns a new list,
                    // so callers cannot alter the combo's collection; an unset selection gives an
                    // empty list.
                    Collection currentUsers = getUserDialogCombo().getUsers();
                    return currentUsers == null ? new ArrayList() : new ArrayList(currentUsers);
                }

				public void updateCurrentUsers(Collection selectedUsers) {
					// Nothing
				}

				@Override
				public boolean isQuery() {
					return false;
				}
			};

        }

        // The provider replaces any previous one and is only consulted when the dialog next opens;
        // the shown selection is left untouched.
        getUserDialogCombo().setUserProvider(provider);
    }

    @Override
    protected void inputChanged(Object input, Object oldInput) {
        super.inputChanged(input, oldInput);
    }

    public UserDialogCombo getUserDialogCombo() {
        return userDialogCombo;
    }

    /**
     * Placeholder returned by getContentProvider; both of its methods do nothing.
     */
    private static class NullContentProvider implements IContentProvider {

        public void dispose() {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
    }
}
