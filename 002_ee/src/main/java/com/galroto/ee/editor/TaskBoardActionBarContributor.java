package com.galroto.ee.editor;

import com.galroto.ee.Activator;
import com.galroto.ee.Messages;

import org.eclipse.gef.ui.actions.ActionBarContributor;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.gef.ui.actions.ZoomComboContributionItem;
import org.eclipse.gef.ui.actions.ZoomInRetargetAction;
import org.eclipse.gef.ui.actions.ZoomOutRetargetAction;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchActionConstants;

public class TaskBoardActionBarContributor extends ActionBarContributor {
    private TaskBoardEditor editor;
    private static ToggleShowClosedAction[] toggleShowClosedActions;
    private IPreferenceStore store = Activator.getDefault()
    .getPreferenceStore();
    private Action templatesAction;
    private boolean isProjectAdmin;

    public void setActiveEditor(IEditorPart editor) {
	super.setActiveEditor(editor);
	this.editor = (TaskBoardEditor) editor;
	this.editor.setToggleShowClosedActions(toggleShowClosedActions);
	if (this.editor != null) {
	    isProjectAdmin = this.editor.isProjectAdmin();
	    if (templatesAction != null) {
		templatesAction.setEnabled(isProjectAdmin);
	    }
	}
    }

    @Override
    public void contributeToToolBar(IToolBarManager toolBarManager) {
	super.contributeToToolBar(toolBarManager);
	toolBarManager.add(new Separator());
	toolBarManager.add(new ZoomComboContributionItem(getPage()));
	toolBarManager.add(new Separator());
	toolBarManager.add(new RefreshAction());
	toolBarManager.add(new PlanningFolderAction());
	toolBarManager.add(new Separator());
	toolBarManager.add(new SortAction());

	toggleShowClosedActions = new ToggleShowClosedAction[] {
		new ToggleShowClosedAction(
			Messages.TaskBoardActionBarContributor_0,
			false),
		new ToggleShowClosedAction(
			Messages.TaskBoardActionBarContributor_1,
			true) };
	if (editor != null) {
	    editor.setToggleShowClosedActions(toggleShowClosedActions);
	}
	toolBarManager.add(new ShowAction());
	toolBarManager.add(new Separator());
	toolBarManager.add(new PreferencesAction());
	templatesAction = new TemplatesAction();
	templatesAction.setEnabled(isProjectAdmin);
	toolBarManager.add(templatesAction);
	toolBarManager.add(new FindArtifactAction());

	toolBarManager.add(new Separator());

	Action burndownAction = new Action() {
	    @Override
	    public void run() {
		editor.showChart(0);
	    }
	};
	burndownAction.setImageDescriptor(Activator.getDefault()
		.getImageDescriptor("burndown.gif")); //$NON-NLS-1$
	burndownAction
		.setToolTipText(Messages.PlanningFolderActionBarContributor_burndownChart);
	toolBarManager.add(burndownAction);

	Action openByPriorityAction = new Action() {
	    @Override
	    public void run() {
		editor.showChart(1);
	    }
	};
	openByPriorityAction.setImageDescriptor(Activator.getDefault()
		.getImageDescriptor("barcharticon.gif")); //$NON-NLS-1$
	openByPriorityAction
		.setToolTipText(Messages.PlanningFolderActionBarContributor_openByPriorityChart);
	toolBarManager.add(openByPriorityAction);

	Action openVsClosedAction = new Action() {
	    @Override
	    public void run() {
		editor.showChart(2);
	    }
	};
	openVsClosedAction.setImageDescriptor(Activator.getDefault()
		.getImageDescriptor("piecharticon.gif")); //$NON-NLS-1$
	openVsClosedAction
		.setToolTipText(Messages.PlanningFolderActionBarContributor_10);
	toolBarManager.add(openVsClosedAction);

	Action capacityAction = new Action() {
	    @Override
	    public void run() {
		editor.showChart(3);
	    }
	};
	capacityAction.setImageDescriptor(Activator.getDefault()
		.getImageDescriptor("capacity.gif")); //$NON-NLS-1$
	capacityAction
		.setToolTipText(Messages.PlanningFolderActionBarContributor_0);
	toolBarManager.add(capacityAction);
    }

    @Override
    public void contributeToMenu(IMenuManager menuManager) {
	super.contributeToMenu(menuManager);
	MenuManager viewMenu = new MenuManager(
		Messages.TaskBoardActionBarContributor_2);
	viewMenu.add(getAction(GEFActionConstants.ZOOM_IN));
	viewMenu.add(getAction(GEFActionConstants.ZOOM_OUT));
	menuManager.insertAfter(IWorkbenchActionConstants.M_EDIT, viewMenu);
    }

    protected void buildActions() {
	addRetargetAction(new ZoomInRetargetAction());
	addRetargetAction(new ZoomOutRetargetAction());
    }

    protected void declareGlobalActionKeys() {
    }

    public class RefreshAction extends Action {
	public RefreshAction() {
	    setText(Messages.TaskBoardActionBarContributor_3);
	    setImageDescriptor(Activator.getDefault().getImageDescriptor(
	    "refresh.gif"));
	}

	public void run() {
	    editor.refreshAll();
	}

	public String getToolTipText() {
	    return Messages.TaskBoardActionBarContributor_13;
	}
    }

    public class SortAction extends Action {
	public SortAction() {
	    setText(Messages.TaskBoardActionBarContributor_11);
	    setImageDescriptor(Activator.getDefault().getImageDescriptor(
	    "sort.gif"));
	}

	public void run() {
	    editor.sortTasks();
	}

	public String getToolTipText() {
	    return Messages.TaskBoardActionBarContributor_14;
	}
    }

    public class PlanningFolderAction extends Action {
	public PlanningFolderAction() {
	    setText(Messages.TaskBoardActionBarContributor_4);
	    setImageDescriptor(Activator.getDefault().getImageDescriptor(
	    "select_planning_folder.gif")); //$NON-NLS-1$
	}

	public void run() {
	    editor.selectPlanningFolder();
	}

	public String getToolTipText() {
	    return Messages.TaskBoardActionBarContributor_15;
	}
    }

    public class HighlightTasksAction extends Action {
	public HighlightTasksAction() {
	    setText(Messages.TaskBoardActionBarContributor_filter);
	    setImageDescriptor(Activator.getDefault().getImageDescriptor(
	    "filter_highlight_users.gif")); //$NON-NLS-1$
	}

	public void run() {
	    editor.getHighlightTasksDialog().open();
	}

	public String getToolTipText() {
	    return Messages.TaskBoardActionBarContributor_filter;
	}
    }

    public class TemplatesAction extends Action {
	public TemplatesAction() {
	    setText(Messages.TaskBoardActionBarContributor_16);
	    setImageDescriptor(Activator.getDefault().getImageDescriptor(
	    "templates.gif")); //$NON-NLS-1$
	}

	public void run() {
	    editor.configureTemplates();
	}

	public String getToolTipText() {
	    return Messages.TaskBoardActionBarContributor_16;
	}
    }

    public class PreferencesAction extends Action {
	public PreferencesAction() {
	    setText(Messages.TaskBoardActionBarContributor_12);
	    setImageDescriptor(Activator.getDefault().getImageDescriptor(
	    "taskboard_automate_preferences.gif")); //$NON-NLS-1$
	}

	public void run() {
	    editor.openAutomationPreferences();
	}

	public String getToolTipText() {
	    return Messages.TaskBoardActionBarContributor_12;
	}
    }

    public static class ShowAction extends Action implements IMenuCreator {
	private Menu menu;

	public ShowAction() {
	    setText(Messages.TaskBoardActionBarContributor_6);
	    setImageDescriptor(Activator.getDefault().getImageDescriptor(
	    "show_closed.gif")); //$NON-NLS-1$
	    setMenuCreator(this);
	}

	public void dispose() {
	    if (menu != null) {
		menu.dispose();
		menu = null;
	    }
	}

	public Menu getMenu(Control parent) {
	    if (menu != null) {
		menu.dispose();
	    }
	    menu = new Menu(parent);
	    addActionToMenu(menu, toggleShowClosedActions[0]);
	    addActionToMenu(menu, toggleShowClosedActions[1]);
	    return menu;
	}

	public Menu getMenu(Menu parent) {
	    return null;
	}

	private void addActionToMenu(Menu parent, Action action) {
	    ActionContributionItem item = new ActionContributionItem(action);
	    item.fill(parent, -1);
	}
    }

    public class ToggleShowClosedAction extends Action {
	private boolean showClosed;

	public ToggleShowClosedAction(String text, boolean showClosed) {
	    super(text, AS_RADIO_BUTTON);
	    this.showClosed = showClosed;
	    setChecked(showClosed == store
		    .getBoolean("taskboardShowClosedStories")); //$NON-NLS-1$
	}

	public void run() {
	    if (isChecked()) {
		store
			.setValue("taskboardShowClosedStories", //$NON-NLS-1$
				showClosed);
		editor.refresh();
		editor
			.showTaskBoard(editor.getSelectedId(), false);
		editor.setOpenOnlyButtonSelected(!showClosed);
	    }
	}

	public boolean isShowClosed() {
	    return showClosed;
	}
    }

    public class FindArtifactAction extends Action {
	public FindArtifactAction() {
	    setText(Messages.TaskBoardActionBarContributor_7);
	    setImageDescriptor(Activator.getDefault().getImageDescriptor(
	    "obj16/srch.gif")); //$NON-NLS-1$
	}

	public String getToolTipText() {
	    return Messages.TaskBoardActionBarContributor_7;
	}

	public void run() {
	    editor.findArtifact();
	}
    }
}
