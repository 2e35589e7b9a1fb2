/*
 * Wizard page that gathers a list of free-text task titles for the tracker held in trackerSite.
 * Each row of taskComposite's three-column grid holds a label, a text field and a third cell, and
 * only the newest row carries the button that adds another row. Pressing that button rebuilds
 * every row through addTaskWidgets(true). All text fields share one modify listener that re-runs
 * canFinish, so the page is complete once any field has non-blank text. performFinish must run
 * before getSimpleTasks, which returns null until then.
 */
package com.galroto.ee.editor;

import com.galroto.desktop.wizards.GalroToWizardDialog;
import com.galroto.desktop.wizards.GalroToWizardDialogPage;
import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.TrackerSite;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class TaskBoardSimpleTaskPage extends GalroToWizardDialogPage {

	private TrackerSite trackerSite;
	private ScrolledComposite scrolledComposite;
	private Composite taskComposite;
	/**
	 * Holds the text fields in row order; addTaskWidgets reads and refills it on a rebuild, while
	 * canFinish and performFinish scan it.
	 */
	private List<Text> taskTextList = new ArrayList<Text>();
	/**
	 * Trimmed, non-blank titles set by performFinish; stays null until that call.
	 */
	private String[] simpleTasks;

	public TaskBoardSimpleTaskPage(TrackerSite trackerSite) {
		super("taskBoardSimpleTaskPage", Messages.TaskBoardArtifactUpdatePage_0,
				null);
		this.trackerSite = trackerSite;
		this
				.setImageDescriptor(Activator.getDefault()
						.getImageDescriptor("edit_artifact_wizban.png"));
	}
	
	public void createControls(Composite outerContainer) {
		
	}

	public void createControl(Composite parent) {
		scrolledComposite = new ScrolledComposite(parent, SWT.V_SCROLL);
		scrolledComposite.setLayout(new FillLayout());

		Composite outerComposite = new Composite(scrolledComposite, SWT.NONE);
		GridLayout outerLayout = new GridLayout();
		outerLayout.numColumns = 1;
		outerComposite.setLayout(outerLayout);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		outerComposite.setLayoutData(data);

		taskComposite = new Composite(outerComposite, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		taskComposite.setLayout(layout);
		data = new GridData(SWT.FILL, SWT.FILL, true, true);
		taskComposite.setLayoutData(data);
		// Builds the first, empty row with its add button; false skips the rebuild and relayout
		// steps because nothing exists yet and the layout is finished below.
		addTaskWidgets(false);

		scrolledComposite.setContent(outerComposite);
		// The minimum size is taken from taskComposite so the vertical scrollbar appears once the
		// rows outgrow the page; addTaskWidgets recomputes it after each added row.
		scrolledComposite
				.setMinSize(taskComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);

		setMessage();
		setPageComplete(canFinish());
		setControl(scrolledComposite);
	}

	private void addTaskWidgets(boolean refresh) {
		ModifyListener modifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent evt) {
				setPageComplete(canFinish());
			}
		};
		// On a rebuild the typed values are copied out first, because disposing the children below
		// destroys the text fields and their contents.
		if (refresh) {
			List<String> taskList = new ArrayList<String>();
			for (Text text : taskTextList) {
				taskList.add(text.getText());
			}
			taskTextList.clear();
			// false keeps taskComposite itself alive so the recreated rows can be added back into
			// it.
			disposeControls(taskComposite, false);
			for (String task : taskList) {
				Label titleLabel = new Label(taskComposite, SWT.NONE);
				titleLabel.setText(Messages.TaskBoardArtifactUpdatePage_30);
				Text titleText = new Text(taskComposite, SWT.BORDER);
				titleText.setText(task);
				GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
				data.widthHint = 250;
				titleText.setLayoutData(data);
				taskTextList.add(titleText);
				titleText.addModifyListener(modifyListener);
				// The empty label fills the third grid column of an older row, keeping every row
				// at three cells so the label, field and button columns stay aligned.
				new Label(taskComposite, SWT.NONE);
			}
		}
		Label titleLabel = new Label(taskComposite, SWT.NONE);
		titleLabel.setText(Messages.TaskBoardArtifactUpdatePage_30);
		Text titleText = new Text(taskComposite, SWT.BORDER);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 250;
		titleText.setLayoutData(data);
		taskTextList.add(titleText);
		titleText.addModifyListener(modifyListener);
		// Only the last row carries this button, and pressing it rebuilds all rows, so earlier
		// buttons become empty cells. Example: with rows "a" and "" a press yields rows "a", ""
		// and a new empty one.
		Button moreButton = new Button(taskComposite, SWT.PUSH);
		moreButton.setText(Messages.TaskBoardSimpleTaskPage_0);
		moreButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				addTaskWidgets(true);
			}
		});
		// The first build is laid out by createControl, so only a rebuild relayouts and resizes
		// the scrolled area here.
		if (refresh) {
			taskComposite.layout(true);
			taskComposite.redraw();
			scrolledComposite.setMinSize(taskComposite.computeSize(SWT.DEFAULT,
					SWT.DEFAULT));
			scrolledComposite.redraw();
		}
		titleText.setFocus();
	}
	
	/**
	 * Disposes every child of parentComposite, recursing into nested composites and disposing them
	 * as well; the top-level call passes false so the container itself survives. Controls that are
	 * already disposed are skipped.
	 */
	private void disposeControls(Composite parentComposite, boolean disposeParent) {
		Control[] controls = parentComposite.getChildren();
		for (Control control : controls) {
			if (control.isDisposed()) {
				continue;
			}
			if (control instanceof Composite) {
				disposeControls((Composite) control, true);
			} else {
				control.dispose();
			}
		}
		if (disposeParent && (!parentComposite.isDisposed())) {
			parentComposite.dispose();
		}
	}

	public void createButtonsForButtonBar(Composite parent,
			GalroToWizardDialog wizardDialog) {
		
	}

	public String getWindowTitle() {
		return Messages.TaskBoardArtifactUpdatePage_22;
	}

	public void setMessage() {
		setMessage(Messages.TaskBoardArtifactUpdatePage_27 + trackerSite.getTracker().getTitle());
	}

	/**
	 * Collects trimmed, non-blank entries in row order; for fields "  a ", "" and "b" the result
	 * is {"a", "b"}. Always returns true, so blank rows never block finishing.
	 */
	public boolean performFinish() {
		List<String> simpleTaskList = new ArrayList<String>();
		for (Text text : taskTextList) {
			if (text.getText().trim().length() > 0) {
				simpleTaskList.add(text.getText().trim());
			}
		}
		simpleTasks = new String[simpleTaskList.size()];
		simpleTaskList.toArray(simpleTasks);
		return true;
	}

	public boolean performCancel() {
		return true;
	}

	public void saveSettings() {
	
	}
	
	public String[] getSimpleTasks() {
		return simpleTasks;
	}

	/**
	 * True as soon as one field holds non-whitespace text; false when every field is blank or no
	 * field exists.
	 */
	private boolean canFinish() {
		for (Text text : taskTextList) {
			if (text.getText().trim().length() > 0) {
				return true;
			}
		}
		return false;
	}

}
