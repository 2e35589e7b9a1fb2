/*
 * Lets the user pick a team for a task attribute that stores a team id, while showing the team's
 * title in a read-only text field beside a "..." button. The browse button lists the current
 * project's teams in a TeamSelectionDialog, and setting the field's text triggers its modify
 * listener, which writes the chosen team's id back through setValue. getValue and refresh turn the
 * stored id into a Team by looking it up in the repository's client data, using the project of the
 * task's application folder. Two flags, ignoreNotification and suppressRefresh, keep refresh and
 * the listener's write-back from feeding into each other.
 */
package com.galroto.ee.tracker.ui.editor;

import com.galroto.ee.core.common.model.IApplicationFolder;
import com.galroto.ee.tracker.core.TrackerClientManager;
import com.galroto.ee.tracker.core.TrackerCorePlugin;
import com.galroto.ee.tracker.core.TrackerSoapClient;
import com.galroto.ee.tracker.core.common.model.Team;
import com.galroto.ee.tracker.core.model.TrackerClientData;
import com.galroto.ee.tracker.core.model.TrackerReportElement;

import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskDataModel;
import org.eclipse.mylyn.tasks.ui.editors.AbstractAttributeEditor;
import org.eclipse.mylyn.tasks.ui.editors.LayoutHint;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.internal.forms.widgets.FormUtil;

public class TeamAttributeEditor extends AbstractAttributeEditor {

    /**
     * Last team resolved from the attribute or chosen in the dialog; setValue stores this team's
     * id, not the displayed text, and a null team stores an empty string.
     */
    private Team team;
    
    private Text text;

    /**
     * Raised by refresh while it rewrites the field, so the modify listener does not write the
     * displayed title back into the attribute.
     */
    boolean ignoreNotification;
    
    /**
     * Raised by the modify listener while setValue runs; shouldAutoRefresh returns false while it
     * is set, so the editor is not refreshed in the middle of its own change.
     */
    boolean suppressRefresh;

    public TeamAttributeEditor(TaskDataModel manager, TaskAttribute taskAttribute) {
        super(manager, taskAttribute);
        this.setLayoutHint(new LayoutHint(LayoutHint.RowSpan.SINGLE, LayoutHint.ColumnSpan.MULTIPLE));
    }
    
    public void createControl(Composite parent, FormToolkit toolkit) {
        Composite teamGroup = new Composite(parent, SWT.NULL);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        teamGroup.setLayout(layout);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        // Spans three columns of the parent's grid; inside, the two columns hold the button and
        // then the text field.
        data.horizontalSpan = 3;
        teamGroup.setLayoutData(data);
        
        Button browseButton = new Button(teamGroup, SWT.PUSH);
        browseButton.setText("..."); //$NON-NLS-1$
        browseButton.addSelectionListener(new SelectionAdapter( ) {
            public void widgetSelected(SelectionEvent se) {
                TrackerClientData data = getClientData();
                // Only the teams of the task's current project are offered, and the dialog
                // preselects the current team's id, which getId gives as null when no team is set.
                Set<Team> teams = data.getTeams(getProjectId());
                TeamSelectionDialog dialog = new TeamSelectionDialog(Display.getDefault().getActiveShell(), teams);
                dialog.setTeam(getId());
                if (dialog.open() == IDialogConstants.OK_ID) {
                    // The team field is updated before the text, because setting the text fires
                    // the modify listener, and setValue then stores this team's id, or "" when the
                    // dialog returned no team.
                    team = dialog.getTeam();
                    if (team == null) {
                        text.setText("None");
                    } else {
                        text.setToolTipText(team.toString());
                        text.setText(team.getTitle());
                    }
                }
            };
        });
        
        text = new Text(teamGroup, SWT.FLAT | SWT.READ_ONLY);

        // set a default value if needed
        if (getValue() == null || getValue().trim().length() == 0) {
            text.setText("None");
        } else {
            if (team != null) {
                text.setToolTipText(team.toString());
            }
            text.setText(getValue());
        }
        
        data = new GridData(GridData.FILL_HORIZONTAL);
        text.setLayoutData(data);
        
        text.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                if (!ignoreNotification) {
                    try {
                        suppressRefresh = true;
                        setValue(text.getText());
                        // After a change, the form is scrolled so the field stays in view, when
                        // the field sits inside a scrolled form.
                        ScrolledComposite form = FormUtil.getScrolledComposite(text);
                        if (form != null) {
                            FormUtil.ensureVisible(form, text);
                        }
                    } finally {
                        suppressRefresh = false;
                    }
                }
            }
        });

        setControl(teamGroup);
    }

    private String getId() {
        String id = null;
        if (team != null) {
            id = team.getId();
        }
        return id;
    }

    public String getValue() {
        // The raw attribute value is a team id, which is looked up in the project's cached teams.
        String value = getAttributeMapper().getValue(getTaskAttribute());
        if (value != null && value.trim().length() > 0) {
            // First attempt resolve team from existing project teams
            Team team = getClientData().getTeam(this.getProjectId(), value);
            if (team != null) {
                this.team = team;
            } else {
                // clear the project's teams so they are reloaded, then try again
                getClientData().getProject(getProjectId()).clearTeams();
                team = getClientData().getTeam(this.getProjectId(), value);
                if (team != null) {
                    this.team = team;
                }
            }
        }
        // Returns the title of the team field when one is resolved, otherwise the raw id
        // unchanged; an empty or blank value skips the lookup.
        return team == null ? value : team.getTitle();
    }

    /**
     * The text argument is ignored; the stored value comes only from the team field, and
     * attributeChanged then reports the change to the model.
     */
    public void setValue(String text) {
        String value = null;
        if (team == null) {
            value = "";
        } else {
            value = team.getId();
        }
        getAttributeMapper().setValue(getTaskAttribute(), value);
        attributeChanged();
    }

    @Override
    public void refresh() {
        if (text != null && !text.isDisposed()) {
            try {
                ignoreNotification = true;
                // The team is cleared first, so an id that no longer resolves shows "None" with no
                // tooltip instead of the previous team's title.
                team = null;
                String txtValue = getValue();
                String tooltip = "";
                if (team == null) {
                    txtValue = "None";
                } else {
                    tooltip = team.toString();
                }
                text.setText(txtValue);
                text.setToolTipText(tooltip);
            } finally {
                ignoreNotification = false;
            }
        }
    }
    
    @Override
    protected boolean shouldAutoRefresh() {
        return !suppressRefresh;
    }

    private String getProjectId() {
        return getApplicationFolder().getProjectId();
    }
    
    private IApplicationFolder getApplicationFolder() {
        TrackerClientData clientData = getClientData();
        // The application folder is found from the FOLDERID attribute on the task data's root; it
        // supplies the project id used for every team lookup.
        return clientData.getApplicationFolder(getModel().getTaskData().getRoot().getAttribute(TrackerReportElement.FOLDERID.getKeyString()).getValue());
    }

    private TrackerClientData getClientData() {
        TrackerClientManager clientManager = TrackerCorePlugin.getDefault()
                .getRepositoryConnector().getClientManager();
        TrackerSoapClient client = clientManager
                .getClient(getModel().getTaskRepository().getRepositoryUrl());
        TrackerClientData data = client.getRepositoryData();
        return data;
    }

}
