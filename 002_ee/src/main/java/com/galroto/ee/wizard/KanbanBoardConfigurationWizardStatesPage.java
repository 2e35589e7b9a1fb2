/*
 * Builds and runs a wizard page where the user edits an ordered list of kanban states, each with a
 * label, an optional description and optional artifact-count and size limits. The left side shows
 * the state labels in an SWT list whose item order matches the states list taken from the wizard's
 * configuration. The right side is a form for the state at previousSelection. Loading a state
 * copies its values into the form under the settingStateFields guard, and each later edit in the
 * form is written straight back into that state by updateState. After edits and list actions,
 * canFinish checks the list and the shown state and sets the page-complete flag and error message.
 */
package com.galroto.ee.wizard;

import com.galroto.ee.Activator;
import com.galroto.ee.Messages;
import com.galroto.ee.kanbanboard.KanbanBoardConfiguration;
import com.galroto.ee.kanbanboard.KanbanBoardConstraint;
import com.galroto.ee.kanbanboard.KanbanBoardState;

import java.util.ArrayList;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

public class KanbanBoardConfigurationWizardStatesPage extends WizardPage {
  private KanbanBoardConfigurationWizard wizard;
  private KanbanBoardConfiguration kanbanBoardConfiguration;
  
  private List statesList;
  private Button newButton;
  private Button moveUpButton;
  private Button moveDownButton;
  private Button deleteButton;
  
  private Composite stateComposite;
  private Text labelText;
  private Text descriptionText;
  private Button constrainArtifactCountButton;
  private Label artifactCountMinLabel;
  private Text artifactCountMinText;
  private Label artifactCountMaxLabel;
  private Text artifactCountMaxText;
  private Button constrainSizeButton;
  private Label fieldLabel;
  private Combo fieldCombo;
  private Label constrainSizeMinLabel;
  private Text constrainSizeMinText;
  private Label constrainSizeMaxLabel;
  private Text constrainSizeMaxText;
  
  /**
   * Index, in both statesList and states, of the state shown in the form, or -1 when the form is
   * hidden. A list selection that fails canFinish is undone by restoring this index.
   */
  private int previousSelection;
  /**
   * States being edited, kept in the same order as the items of statesList so one index addresses
   * both; add, delete and move all change the two together.
   */
  private java.util.List<KanbanBoardState> states;
  /**
   * True while setStateFields pushes a state's values into the form, so the modify listener does
   * not write half-loaded values back into the state.
   */
  private boolean settingStateFields;
  
  /**
   * Registers under the page name statesPage with a fixed title and a banner image from the
   * plug-in's activator.
   */
  public KanbanBoardConfigurationWizardStatesPage() {
    super("statesPage", "Kanban States", Activator.getDefault().getImageDescriptor("tracker_query_wizban.gif"));
  }

  /**
   * Must run after the page is attached to a KanbanBoardConfigurationWizard, since it casts
   * getWizard() and reads the configuration from it. It builds both panels and loads the first
   * state if there is one, and only then attaches the listeners, so the first load fires no
   * listener that writes to a state.
   */
  public void createControl(Composite parent) {
    wizard = (KanbanBoardConfigurationWizard) getWizard();
    kanbanBoardConfiguration = wizard.getKanbanBoardConfiguration();

    final Composite outerContainer = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    layout.numColumns = 2;
    outerContainer.setLayout(layout);
    outerContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
    
    // states section on the left
    final Composite statesComposite = new Composite(outerContainer, SWT.NONE);
    GridLayout statesCompositeLayout = new GridLayout();
    statesCompositeLayout.marginHeight = 0;
    statesCompositeLayout.marginWidth = 0;
    statesCompositeLayout.numColumns = 1;
    statesComposite.setLayout(statesCompositeLayout);
    statesComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
    
    // Single-select, so the selection index arrays used by the move handlers hold at most one
    // entry.
    statesList = new List(statesComposite, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE | SWT.READ_ONLY);
    statesList.setLayoutData(new GridData(GridData.FILL_BOTH));
    // Without a configuration the page starts with an empty list, which canFinish reports as not
    // complete.
    if (kanbanBoardConfiguration == null) {
      states = new ArrayList<KanbanBoardState>();
    } else {
      states = kanbanBoardConfiguration.getStates();
    }
    // Fill the SWT list in the same order as states so that list index i always names
    // states.get(i).
    for (KanbanBoardState state : states) {
      statesList.add(state.getLabel());
    }
    
    Composite buttonComposite = new Composite(statesComposite, SWT.NONE);
    GridLayout buttonLayout = new GridLayout();
    buttonLayout.numColumns = 4;
    buttonLayout.makeColumnsEqualWidth = true;
    buttonComposite.setLayout(buttonLayout);
    buttonComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    newButton = new Button(buttonComposite, SWT.PUSH);
    newButton.setText(Messages.KanbanBoardConfigurationWizardStatesPage_0);
    newButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    
    moveUpButton = new Button(buttonComposite, SWT.PUSH);
    moveUpButton.setText(Messages.KanbanBoardConfigurationWizardStatesPage_1);
    moveUpButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    
    moveDownButton = new Button(buttonComposite, SWT.PUSH);
    moveDownButton.setText(Messages.KanbanBoardConfigurationWizardStatesPage_2);
    moveDownButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    
    deleteButton = new Button(buttonComposite, SWT.PUSH);
    deleteButton.setText(Messages.KanbanBoardConfigurationWizardStatesPage_3);
    deleteButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    
    // Nothing is selected yet at this point, so this disables move up, move down and delete.
    setButtonEnablement();
    
    // state section on the right
    stateComposite = new Composite(outerContainer, SWT.NONE);
    GridLayout stateCompositeLayout = new GridLayout();
    stateCompositeLayout.marginHeight = 0;
    stateCompositeLayout.marginWidth = 0;
    stateCompositeLayout.numColumns = 1;
    stateComposite.setLayout(stateCompositeLayout);
    stateComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
    
    Group labelGroup = new Group(stateComposite, SWT.NONE);
    labelGroup.setText(Messages.KanbanBoardConfigurationWizardStatesPage_4);
    GridLayout labelGroupLayout = new GridLayout();
    labelGroupLayout.numColumns = 1;
    labelGroup.setLayout(labelGroupLayout);
    labelGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    
    labelText = new Text(labelGroup, SWT.BORDER);
    labelText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    
    Group descriptionGroup = new Group(stateComposite, SWT.NONE);
    descriptionGroup.setText(Messages.KanbanBoardConfigurationWizardStatesPage_5);
    GridLayout descriptionGroupLayout = new GridLayout();
    descriptionGroupLayout.numColumns = 1;
    descriptionGroup.setLayout(descriptionGroupLayout);
    descriptionGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
    
    descriptionText = new Text(descriptionGroup, SWT.BORDER | SWT.WRAP);
    GridData data = new GridData(GridData.FILL_BOTH);
    data.heightHint = 50;
    descriptionText.setLayoutData(data);
    
    Group constraintsGroup = new Group(stateComposite, SWT.NONE);
    constraintsGroup.setText(Messages.KanbanBoardConfigurationWizardStatesPage_6);
    GridLayout constraintsLayout = new GridLayout();
    constraintsLayout.numColumns = 1;
    constraintsGroup.setLayout(constraintsLayout);
    constraintsGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    
    constrainArtifactCountButton = new Button(constraintsGroup, SWT.CHECK);
    constrainArtifactCountButton.setText(Messages.KanbanBoardConfigurationWizardStatesPage_7);
    
    Composite countComposite = new Composite(constraintsGroup, SWT.NONE);
    GridLayout countLayout = new GridLayout();
    countLayout.numColumns = 4;
    countComposite.setLayout(countLayout);
    data = new GridData();
    data.horizontalIndent = 10;
    countComposite.setLayoutData(data);
    
    artifactCountMinLabel = new Label(countComposite, SWT.NONE);
    artifactCountMinLabel.setText(Messages.KanbanBoardConfigurationWizardStatesPage_8);
    artifactCountMinText = new Text(countComposite, SWT.BORDER);
    data = new GridData();
    data.widthHint = 75;
    artifactCountMinText.setLayoutData(data);
    
    artifactCountMaxLabel = new Label(countComposite, SWT.NONE);
    artifactCountMaxLabel.setText(Messages.KanbanBoardConfigurationWizardStatesPage_9);
    artifactCountMaxText = new Text(countComposite, SWT.BORDER);
    data = new GridData();
    data.widthHint = 75;
    artifactCountMaxText.setLayoutData(data);
    
    constrainSizeButton = new Button(constraintsGroup, SWT.CHECK);
    constrainSizeButton.setText(Messages.KanbanBoardConfigurationWizardStatesPage_10);
    
    Composite sizeComposite = new Composite(constraintsGroup, SWT.NONE);
    GridLayout sizeLayout = new GridLayout();
    sizeLayout.numColumns = 4;
    sizeComposite.setLayout(sizeLayout);
    data = new GridData();
    data.horizontalIndent = 10;
    sizeComposite.setLayoutData(data);

    Composite fieldComposite = new Composite(sizeComposite, SWT.NONE);
    GridLayout fieldLayout = new GridLayout();
    fieldLayout.numColumns = 2;
    fieldLayout.marginHeight = 0;
    fieldLayout.marginWidth = 0;
    fieldComposite.setLayout(fieldLayout);
    data = new GridData();
    data.horizontalSpan = 4;
    fieldComposite.setLayoutData(data);
    
    fieldLabel = new Label(fieldComposite, SWT.NONE);
    fieldLabel.setText(Messages.KanbanBoardConfigurationWizardStatesPage_11);
    fieldCombo = new Combo(fieldComposite, SWT.BORDER | SWT.READ_ONLY);
    // The combo shows field names with spaces; updateState turns them back into underscores to
    // form the constraint key, so Story Points becomes Story_Points, and setStateFields reverses
    // this.
    fieldCombo.add("Estimated_Effort".replace("_", " "));
    fieldCombo.add("Remaining_Effort".replace("_", " "));
    fieldCombo.add("Actual_Effort".replace("_", " "));
    fieldCombo.add("Story_Points".replace("_", " "));
    
    constrainSizeMinLabel = new Label(sizeComposite, SWT.NONE);
    constrainSizeMinLabel.setText(Messages.KanbanBoardConfigurationWizardStatesPage_8);
    constrainSizeMinText = new Text(sizeComposite, SWT.BORDER);
    data = new GridData();
    data.widthHint = 75;
    constrainSizeMinText.setLayoutData(data);
    
    constrainSizeMaxLabel = new Label(sizeComposite, SWT.NONE);
    constrainSizeMaxLabel.setText(Messages.KanbanBoardConfigurationWizardStatesPage_9);
    constrainSizeMaxText = new Text(sizeComposite, SWT.BORDER);
    data = new GridData();
    data.widthHint = 75;
    constrainSizeMaxText.setLayoutData(data);
    
    // select the first state if the lists are not empty
    if (states.size() > 0) {
      statesList.select(0);
      // setStateFields reads previousSelection, which still holds the field's default of 0 here
      // and so matches the selected item.
      setStateFields();
    } else {
      // With no states, -1 marks that no state is shown, and the form stays hidden until one is
      // added.
      previousSelection = -1;
      stateComposite.setVisible(false);
    }
    
    // One listener serves the list and all the buttons by branching on the event source, and every
    // branch ends by recomputing page completeness.
    SelectionListener selectionListener = new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        if (e.getSource() == statesList) {
          // When canFinish fails on the form's current contents, the old selection is restored and
          // nothing else changes, so the user cannot switch away while the form is invalid.
          if (!canFinish()) {
            // current stuff hasn't been filled in properly, re-select old state
            statesList.setSelection(previousSelection);
            return;
          }
          setButtonEnablement();
          // Record the new index before setStateFields, which loads from previousSelection; -1
          // means the selection was cleared.
          previousSelection = statesList.getSelectionIndex();
          if (previousSelection == -1) {
            stateComposite.setVisible(false);
          } else {
            stateComposite.setVisible(true);
            setStateFields();
          }
        } else if (e.getSource() == constrainArtifactCountButton) {
          // Toggling the box enables or disables the count fields and writes the change into the
          // selected state at once.
          artifactCountMinLabel.setEnabled(constrainArtifactCountButton.getSelection());
          artifactCountMinText.setEnabled(constrainArtifactCountButton.getSelection());
          artifactCountMaxLabel.setEnabled(constrainArtifactCountButton.getSelection());
          artifactCountMaxText.setEnabled(constrainArtifactCountButton.getSelection());
          updateState(false);
        } else if (e.getSource() == constrainSizeButton) {
          // The size box does the same for the field combo and the size bounds.
          fieldLabel.setEnabled(constrainSizeButton.getSelection());
          fieldCombo.setEnabled(constrainSizeButton.getSelection());
          constrainSizeMinLabel.setEnabled(constrainSizeButton.getSelection());
          constrainSizeMinText.setEnabled(constrainSizeButton.getSelection());
          constrainSizeMaxLabel.setEnabled(constrainSizeButton.getSelection());
          constrainSizeMaxText.setEnabled(constrainSizeButton.getSelection());
          updateState(false);
        } else if (e.getSource() == deleteButton) {
          deleteState();
        } else if (e.getSource() == moveUpButton) {
          // Move up: the list is single-select, so the loop runs once. For an item at index 2 it
          // removes list item 2 and reinserts its label at 1, and it moves states.get(2) to index
          // 1 the same way, which keeps both orders aligned.
          String[] allStates = statesList.getItems();
          String[] selectedStates = statesList.getSelection();
          int[] selectedIndices = statesList.getSelectionIndices();
          statesList.setSelection(selectedStates);
          for (int i = 0; i < selectedIndices.length; i++) {
            statesList.remove(selectedIndices[i]);
            statesList.add(allStates[selectedIndices[i]], selectedIndices[i] - 1);
            KanbanBoardState state = states.get(selectedIndices[i]);
            states.remove(selectedIndices[i]);
            states.add(selectedIndices[i] - 1, state);
          }
          // Re-select the moved label by its text, then store its new index so the form keeps
          // showing the same state.
          statesList.setSelection(selectedStates);
          previousSelection = statesList.getSelectionIndex();
          setButtonEnablement();
        } else if (e.getSource() == moveDownButton) {
          String[] allStates = statesList.getItems();
          String[] selectedStates = statesList.getSelection();
          int[] selectedIndices = statesList.getSelectionIndices();
          statesList.setSelection(selectedStates);
          // Move down walks the indices from last to first and mirrors move up, so an item at
          // index 1 goes to index 2 in both the list and states.
          for (int i = selectedIndices.length - 1; i >= 0; i--) {
            statesList.remove(selectedIndices[i]);
            statesList.add(allStates[selectedIndices[i]], selectedIndices[i] + 1);
            KanbanBoardState state = states.get(selectedIndices[i]);
            states.remove(selectedIndices[i]);
            states.add(selectedIndices[i] + 1, state);
          }
          statesList.setSelection(selectedStates);
          previousSelection = statesList.getSelectionIndex();
          setButtonEnablement();
        } else if (e.getSource() == newButton) {
          addState();
        }
        // Runs for every source, so page completeness follows each change.
        setPageComplete(canFinish());
      }
    };
    statesList.addSelectionListener(selectionListener);
    constrainArtifactCountButton.addSelectionListener(selectionListener);
    constrainSizeButton.addSelectionListener(selectionListener);
    newButton.addSelectionListener(selectionListener);
    moveUpButton.addSelectionListener(selectionListener);
    moveDownButton.addSelectionListener(selectionListener);
    deleteButton.addSelectionListener(selectionListener);
    
    // Vetoes any insertion that contains a non-digit, so the four bound fields hold only the
    // digits 0-9 and can be parsed by canFinish and updateState. Minus signs and spaces are
    // rejected, so no bound can be negative. Pasting 12a is refused as a whole, and deletions
    // carry empty text and pass.
    VerifyListener constraintListener = new VerifyListener() {
      public void verifyText(VerifyEvent e) {
        String text = e.text;
        for (int i = 0; i < text.length(); i++) {
          if ("0123456789".indexOf(text.substring(i, i + 1)) == -1) {
            e.doit = false;
            break;
          }
        }
      }
    };
    artifactCountMinText.addVerifyListener(constraintListener);
    artifactCountMaxText.addVerifyListener(constraintListener);
    constrainSizeMinText.addVerifyListener(constraintListener);
    constrainSizeMaxText.addVerifyListener(constraintListener);
    
    // Shared by the label field, the description field and the four bound fields: each change
    // first copies the form into the selected state and then revalidates.
    ModifyListener modifyListener = new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        // Skipped while setStateFields fills the form, which would otherwise save each partly
        // loaded field.
        if (!settingStateFields) {
          updateState(false);
          if (e.getSource() == labelText) {
            // Keep the list item in step with the edited label, trimmed the same way as the stored
            // label.
            statesList.setItem(statesList.getSelectionIndex(), labelText.getText().trim());
          }
        }
        setPageComplete(canFinish());
      }
    };
    labelText.addModifyListener(modifyListener);
    descriptionText.addModifyListener(modifyListener);
    artifactCountMinText.addModifyListener(modifyListener);
    artifactCountMaxText.addModifyListener(modifyListener);
    constrainSizeMinText.addModifyListener(modifyListener);
    constrainSizeMaxText.addModifyListener(modifyListener);
    
    // Pressing Delete in the list removes the selected state through the same deleteState path as
    // the delete button; with no selection it does nothing.
    statesList.addKeyListener(new KeyListener() {
      public void keyPressed(KeyEvent e) {
        if (e.keyCode == SWT.DEL) {
          if (statesList.getSelectionIndex() != -1) {
            deleteState();
          }
        }
      }
      public void keyReleased(KeyEvent e) {
      }
    });
    
    // Final enablement and completeness are computed once all widgets exist and the first state is
    // loaded.
    setButtonEnablement();
    setPageComplete(canFinish());
    setMessage(Messages.KanbanBoardConfigurationWizardStatesPage_22);
    setControl(outerContainer);
  }
  
  /**
   * Validates the page and sets the wizard's error message for the first rule that fails, clearing
   * it first so a passing check leaves no stale message. An empty list fails, and with no
   * selection the page counts as complete; otherwise only the selected state's form and label are
   * checked.
   */
  public boolean canFinish() {
    setErrorMessage(null);
    
    // An empty list fails without an error message, so the page just cannot be completed.
    if (statesList.getItemCount() == 0) {
      return false;
    }
    
    // With nothing selected the form is hidden, so there is nothing more to check.
    int index = statesList.getSelectionIndex();
    if (index == -1) {
      return true;
    }
    
    if (labelText.getText().trim().length() == 0) {
      setErrorMessage(Messages.KanbanBoardConfigurationWizardStatesPage_23);
      return false;
    }
    // The uniqueness check reads the stored labels, not labelText, so it sees the current edit
    // only because the modify listener calls updateState before this method; two states both
    // labelled Ready fail.
    KanbanBoardState state = states.get(index);
    for (KanbanBoardState checkState : states) {
      if (checkState != state) {
        if (checkState.getLabel().equals(state.getLabel())) {
          setErrorMessage(Messages.KanbanBoardConfigurationWizardStatesPage_24);
          return false;
        }
      }
    }
    
    if (constrainArtifactCountButton.getSelection()) {
      // At least one of the two count bounds is required, and a blank bound leaves that side open.
      // For a min of 5 and a max of 3 the range check fails, while 3 and 3 passes.
      if (artifactCountMinText.getText().trim().length() == 0 && artifactCountMaxText.getText().trim().length() == 0) {
        setErrorMessage(Messages.KanbanBoardConfigurationWizardStatesPage_25);
        return false;
      }
      if (artifactCountMinText.getText().trim().length() > 0 && artifactCountMaxText.getText().trim().length() > 0) {
        int min = Integer.parseInt(artifactCountMinText.getText().trim());
        int max = Integer.parseInt(artifactCountMaxText.getText().trim());
        if (min > max) {
          setErrorMessage(Messages.KanbanBoardConfigurationWizardStatesPage_26);
          return false;
        }
      }
    }
    
    if (constrainSizeButton.getSelection()) {
      // A size limit needs a chosen field as well as at least one bound, and its bounds are
      // checked the same way as the count bounds.
      if (fieldCombo.getText().trim().length() == 0) {
        setErrorMessage(Messages.KanbanBoardConfigurationWizardStatesPage_12);
        return false;
      }
      if (constrainSizeMinText.getText().trim().length() == 0 && constrainSizeMaxText.getText().trim().length() == 0) {
        setErrorMessage(Messages.KanbanBoardConfigurationWizardStatesPage_27);
        return false;
      }
      if (constrainSizeMinText.getText().trim().length() > 0 && constrainSizeMaxText.getText().trim().length() > 0) {
        int min = Integer.parseInt(constrainSizeMinText.getText().trim());
        int max = Integer.parseInt(constrainSizeMaxText.getText().trim());
        if (min > max) {
          setErrorMessage(Messages.KanbanBoardConfigurationWizardStatesPage_26);
          return false;
        }
      }
    }
    
    return true;
  }
  
  /**
   * Copies the form into a state: the selected one when newState is false, otherwise a new state
   * appended to states. A blank description is stored as null and a blank bound as -1, which
   * setStateFields reads as no bound.
   */
  private void updateState(boolean newState) {
    KanbanBoardState state = null;
    if (!newState) {
      state = states.get(statesList.getSelectionIndex());
    }
    
    if (state == null) {
      state = new KanbanBoardState();
      states.add(state);
    }
    
    state.setLabel(labelText.getText().trim());
    if (descriptionText.getText().trim().length() == 0) {
      state.setDescription(null);
    } else {
      state.setDescription(descriptionText.getText().trim());
    }
    
    KanbanBoardConstraint artifactCountConstraint = null;
    KanbanBoardConstraint sizeConstraint = null;
    // A state is read as having one Artifact_Count constraint and one size constraint. Any
    // constraint with another key is taken as the size one, and a later match replaces an earlier
    // one.
    java.util.List<KanbanBoardConstraint> constraints = state.getConstraints();
    for (KanbanBoardConstraint constraint : constraints) {
      if (constraint.getConstrainsBy().equals("Artifact_Count")) {
        artifactCountConstraint = constraint;
      } else {
        sizeConstraint = constraint;
      }
    }
    
    if (constrainArtifactCountButton.getSelection()) {
      if (artifactCountConstraint == null) {
        artifactCountConstraint = new KanbanBoardConstraint(state.getId(), "Artifact_Count");
        state.addConstraint(artifactCountConstraint);
      }
      if (artifactCountMinText.getText().trim().length() > 0) {
        artifactCountConstraint.setMinimum(Integer.parseInt(artifactCountMinText.getText().trim()));
      } else {
        artifactCountConstraint.setMinimum(-1);
      }
      if (artifactCountMaxText.getText().trim().length() > 0) {
        artifactCountConstraint.setMaximum(Integer.parseInt(artifactCountMaxText.getText().trim()));
      } else {
        artifactCountConstraint.setMaximum(-1);
      }
    } else {
      // Unchecking keeps the count constraint on the state but sets both bounds to -1, which
      // setStateFields then reads as an unchecked box.
      if (artifactCountConstraint != null) {
        artifactCountConstraint.setMinimum(-1);
        artifactCountConstraint.setMaximum(-1);
      }
    }
    
    if (constrainSizeButton.getSelection()) {
      // The key is the combo text with spaces turned into underscores, so picking Actual Effort
      // stores Actual_Effort. An existing size constraint is re-keyed rather than replaced.
      String constrainsBy = fieldCombo.getText().replace(" ", "_");
      if (sizeConstraint == null) {
        sizeConstraint = new KanbanBoardConstraint(state.getId(), constrainsBy);
        state.addConstraint(sizeConstraint);
      } else {
        sizeConstraint.setConstrainsBy(constrainsBy);
      }
      if (constrainSizeMinText.getText().trim().length() > 0) {
        sizeConstraint.setMinimum(Integer.parseInt(constrainSizeMinText.getText().trim()));
      } else {
        sizeConstraint.setMinimum(-1);
      }
      if (constrainSizeMaxText.getText().trim().length() > 0) {
        sizeConstraint.setMaximum(Integer.parseInt(constrainSizeMaxText.getText().trim()));
      } else {
        sizeConstraint.setMaximum(-1);
      }
    } else {
      // Unchecking removes the size constraint from the state, while the count constraint stays
      // with -1 bounds.
      if (sizeConstraint != null) {
        state.removeConstraint(sizeConstraint);
        sizeConstraint.setMinimum(-1);
        sizeConstraint.setMaximum(-1);
      }
    }
  }
  
  /**
   * Delete is enabled for any selection. Move up is enabled unless the first selected item is at
   * the top, and move down unless the last selected item is at the bottom. For example, with 3
   * items and index 2 selected, only move up and delete are enabled.
   */
  private void setButtonEnablement() {
    if (statesList.getSelectionCount() == 0) {
      moveUpButton.setEnabled(false);
      moveDownButton.setEnabled(false);
      deleteButton.setEnabled(false);
    } else {
      int[] indices = statesList.getSelectionIndices();
      moveUpButton.setEnabled(indices[0] != 0);
      moveDownButton.setEnabled(indices[indices.length - 1] != statesList.getItemCount() - 1);
      deleteButton.setEnabled(true);
    }
  }
  
  /**
   * Loads states.get(previousSelection) into the form, or hides the form when previousSelection is
   * -1. The checkbox settings come from the constraints, and a constraint counts as active only
   * when at least one of its bounds is not -1.
   */
  private void setStateFields() {
    if (previousSelection == -1) {
      stateComposite.setVisible(false);
      return;
    }
    
    settingStateFields = true;
    
    KanbanBoardState state = states.get(previousSelection);
    labelText.setText(state.getLabel());
    if (state.getDescription() == null) {
      descriptionText.setText("");
    } else {
      descriptionText.setText(state.getDescription());
    }
    
    boolean constrainArtifactCount = false;
    boolean constrainSize = false;
    java.util.List<KanbanBoardConstraint> constraints = state.getConstraints();
    for (KanbanBoardConstraint constraint : constraints) {
      if (constraint.getConstrainsBy().equals("Artifact_Count")) {
        // Both bounds at -1 means the count limit is off, which is how updateState records an
        // unchecked box.
        if (constraint.getMinimum() != -1 || constraint.getMaximum() != -1) {
          constrainArtifactCount = true;
        }
        if (constraint.getMinimum() != -1) {
          artifactCountMinText.setText(Integer.toString(constraint.getMinimum()));
        } else {
          artifactCountMinText.setText("");
        }
        if (constraint.getMaximum() != -1) {
          artifactCountMaxText.setText(Integer.toString(constraint.getMaximum()));
        } else {
          artifactCountMaxText.setText("");
        }
      } else {
        // The combo shows the size field even when both bounds are -1, but the bound fields are
        // filled only when a bound is set.
        fieldCombo.setText(constraint.getConstrainsBy().replace("_", " "));
        if (constraint.getMinimum() != -1 || constraint.getMaximum() != -1) {
          constrainSize = true;
          if (constraint.getMinimum() != -1) {
            constrainSizeMinText.setText(Integer.toString(constraint.getMinimum()));
          } else {
            constrainSizeMinText.setText("");
          }
          if (constraint.getMaximum() != -1) {
            constrainSizeMaxText.setText(Integer.toString(constraint.getMaximum()));
          } else {
            constrainSizeMaxText.setText("");
          }
        }
      }
    }
    
    constrainArtifactCountButton.setSelection(constrainArtifactCount);
    artifactCountMinLabel.setEnabled(constrainArtifactCount);
    artifactCountMinText.setEnabled(constrainArtifactCount);
    artifactCountMaxLabel.setEnabled(constrainArtifactCount);
    artifactCountMaxText.setEnabled(constrainArtifactCount);
    // The text fields of an inactive limit are cleared so that numbers from a previously shown
    // state do not remain. This must come after the loop, which fills only the constraints the
    // state has.
    if (!constrainArtifactCount) {
      artifactCountMinText.setText("");
      artifactCountMaxText.setText("");
    }

    constrainSizeButton.setSelection(constrainSize);
    fieldLabel.setEnabled(constrainSize);
    fieldCombo.setEnabled(constrainSize);
    constrainSizeMinLabel.setEnabled(constrainSize);
    constrainSizeMinText.setEnabled(constrainSize);
    constrainSizeMaxLabel.setEnabled(constrainSize);
    constrainSizeMaxText.setEnabled(constrainSize);
    if (!constrainSize) {
      constrainSizeMinText.setText("");
      constrainSizeMaxText.setText("");
    }
    
    settingStateFields = false;
  }
  
  /**
   * Removes the selected state from states and from the list at the same index, then loads the
   * form with previousSelection at -1, which hides it.
   */
  private void deleteState() {
    // Set first so that setStateFields hides the form instead of loading a removed index.
    previousSelection = -1;
    states.remove(statesList.getSelectionIndex());
    statesList.remove(statesList.getSelectionIndex());
    setStateFields();
    setButtonEnablement();
  }
  
  /**
   * Gives the new state the first free label among State_1, State_2 and so on; with State_1 and
   * State_3 present it picks State_2. The loop ends because the finite list cannot hold every
   * candidate name.
   */
  private void addState() {
    int i = 0;
    while (true) {
      i++;
      String stateName = "State_" + i;
      boolean stateExists = false;
      for (KanbanBoardState state : states) {
        if (state.getLabel().equals(stateName)) {
          stateExists = true;
          break;
        }
      }
      if (!stateExists) {
        KanbanBoardState state = new KanbanBoardState();
        state.setLabel(stateName);
        states.add(state);
        statesList.add(stateName);
        // Select the appended item and record its index so that setStateFields loads the new state
        // into the form.
        statesList.select(statesList.getItemCount() - 1);
        previousSelection = statesList.getItemCount() - 1;
        setStateFields();
        stateComposite.setVisible(true);
        break;
      }
    }
  }
}
