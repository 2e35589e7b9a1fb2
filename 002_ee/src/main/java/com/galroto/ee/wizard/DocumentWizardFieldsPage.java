/*
 * Builds the wizard page that shows a document's flexible fields and project tags as input
 * controls, checks them as the user edits, and writes the results back into a Document.
 * createControl lays out a scrolled area; createFields then reads the wizard's field definitions
 * and adds one control for each field that is shown, plus an optional block of tag checkboxes.
 * Each control registers a FieldValuesProvider closure that reads the widget's current state. The
 * page-level canFinish asks every provider in turn and drives setPageComplete. applyValues gathers
 * all providers' names, types and values into one FieldValues for the document and turns the
 * checked tags into a set of tag ids.
 */
package com.galroto.ee.wizard;

import com.galroto.desktop.Activator;
import com.galroto.desktop.dialogs.DateSelectionDialog;
import com.galroto.ee.Messages;
import com.galroto.ee.model.Document;
import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.ee.tracker.core.IApplicationFolderConstants.FieldType;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.tracker.core.common.model.Field.FieldValue;
import com.galroto.ee.tracker.core.common.model.Tag;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.tracker.core.model.TrackerReportElement;
import com.galroto.ee.tracker.ui.widget.IUserProvider;
import com.galroto.ee.tracker.ui.widget.UserDialogComboViewer;
import com.galroto.teamforge.api.FieldValues;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DocumentWizardFieldsPage extends WizardPage {
    public static final String PAGE_NAME = "fieldsPage"; //$NON-NLS-1$

    /**
     * Column that holds the tag block and every field section; createFields adds children to it
     * and createControl measures it to size the scroll area.
     */
    private Composite fieldComposite;

    /**
     * One provider for each input control, added in display order; canFinish and getFieldValues
     * both walk this list, so the order of submitted values follows the order of the controls on
     * screen.
     */
    private List<FieldValuesProvider> fieldValuesProviders = new ArrayList<FieldValuesProvider>();
    /**
     * Stays null when the project has no tags, so canFinish and applyValues skip tag handling.
     */
    private FieldValuesProvider tagValueProvider;

    /**
     * Field name mapped to its compiled regex; only text fields that have a non-empty pattern get
     * an entry, and the text provider looks the pattern up here on each check.
     */
    private Map<String, Pattern> patternMap = new HashMap<String, Pattern>();

    /**
     * Parent field id mapped to the single-select combo whose field names that parent; if two
     * fields name the same parent, the later combo replaces the earlier one.
     */
    private Map<String,Combo> childComboMap = new HashMap<String,Combo>();

    /**
     * Every single-select combo, in the order createSingleSelectControl made them.
     */
    private List<Combo> combos = new ArrayList<Combo>();

    /**
     * Contract for each input control: getFieldValues returns parallel name/type/value arrays for
     * the control's current state, and canFinish says whether that state lets the wizard finish.
     */
    interface FieldValuesProvider {
        FieldValues getFieldValues();
        boolean canFinish();
    }

    protected DocumentWizardFieldsPage() {
        super(PAGE_NAME);
        setTitle(Messages.DocumentWizardFieldsPage_title);
        setDescription(Messages.DocumentWizardFieldsPage_description);
    }

    /**
     * The inner composite is sized only once, right after createFields has built every control, so
     * the scroll area's minimum height covers the whole form. Page completion is then checked once
     * so that required fields left empty at the start keep Finish disabled.
     */
    public void createControl(Composite parent) {
        ScrolledComposite scrolledComposite = new ScrolledComposite(parent, SWT.BORDER | SWT.V_SCROLL);
        scrolledComposite.setLayout(new FillLayout());
        Composite outerComposite = new Composite(scrolledComposite, SWT.NONE);
        GridLayout outerLayout = new GridLayout();
        outerLayout.numColumns = 1;
        outerComposite.setLayout(outerLayout);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        outerComposite.setLayoutData(data);

        fieldComposite = new Composite(outerComposite, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        fieldComposite.setLayout(layout);
        data = new GridData(SWT.FILL, SWT.FILL, true, true);
        fieldComposite.setLayoutData(data);

        createFields(fieldComposite);

        scrolledComposite.setContent(outerComposite);
        scrolledComposite.setMinSize(fieldComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);

        setControl(scrolledComposite);
        // Must run after createFields, because canFinish only sees the providers that createFields
        // registered.
        setPageComplete(canFinish());
    }

    /**
     * Replaces the document's flex fields with the values from every field provider. When a tag
     * block exists, it also replaces the tag ids with the set of checked tags, or with null when
     * none is checked. It returns true in every case.
     */
    public boolean applyValues(Document doc) {
        doc.setFlexFields(getFieldValues());

        if (tagValueProvider != null) {
            FieldValues tagValues = tagValueProvider.getFieldValues();
            Object[] ids = tagValues.getValues();
            // The tag provider's values are all Strings, so the cast in the stream holds;
            // collecting to a set drops any duplicate ids.
            doc.setTagIds(ids == null || ids.length == 0
                    ? null
                    : Arrays.asList(ids).stream()
                    .map(o->(String) o)
                    .collect(Collectors.toSet()));
        }
        return true;
    }

    /**
     * Counts the columns in one section: it finds the field whose display order equals start, then
     * adds one for each columnSeparator after it, and stops at the next sectionSeparator. The
     * field at start is never counted itself. For example, with orders 1 text, 2 columnSeparator,
     * 3 text, 4 columnSeparator, 5 sectionSeparator and start 1, the result is 3. If no field has
     * that display order, the result stays 1.
     */
    private int getColumnCount(List<Field> fieldList, int start) {
        boolean fieldFound = false;
        int columnCount = 1;
        for (Field field : fieldList) {
            if (!fieldFound) {
                if (field.getDisplayOrder() == start) {
                    fieldFound = true;
                }
            } else {
                if (field.getName().startsWith("columnSeparator")) {
                   columnCount++;
                } else if (field.getName().startsWith("sectionSeparator")) {
                   break;
                }
            }
        }
        return columnCount;
    }

    /**
     * Builds the tag block, then the field grid. Separator pseudo-fields change the layout:
     * rowSeparator adds a bold heading across the current column, columnSeparator starts a new
     * column in the current section, and sectionSeparator starts a new bordered Group section.
     * Every other field type adds a name label, an input control and a provider in the current
     * column.
     */
    private void createFields(Composite fieldComposite) {
        final DocumentWizard dWiz = getDocumentWizard();
        final boolean isNewDocument = dWiz.isNewDocument();
        final Document doc = dWiz.getDocument();

        GridLayout layout = null;
        GridData data = null;

        // Show tags
        Collection<Tag> prjTags = getDocumentWizard().getProjectTags();
        if (prjTags != null && ! prjTags.isEmpty()) {
            Composite tagsParent = new Composite(fieldComposite, SWT.NONE);
            layout = new GridLayout();
            layout.numColumns = 2;
            tagsParent.setLayout(layout);
            data = new GridData(GridData.FILL_HORIZONTAL);
            tagsParent.setLayoutData(data);
            Label label = new Label(tagsParent, SWT.NONE);
            label.setText(Messages.DocumentWizardFieldsPage_tagsLabel);
            // createTagsControl returns the inner composite that holds the check buttons, not its
            // scroller, so the provider below can walk the buttons directly.
            final Composite tagControl = createTagsControl(tagsParent);
            tagValueProvider = new FieldValuesProvider() {
                @Override
                public FieldValues getFieldValues() {
                    // Collects the id stored on each checked button, with every name set to
                    // "ctf.tagId" and every type set to "String". The three arrays have equal
                    // length, so with two checked tags each array holds two entries.
                    List<String> tagIds = new ArrayList<String>();
                    for (Control c : tagControl.getChildren()) {
                        if (c instanceof Button) {
                            Button b = (Button) c;
                            if (b.getSelection()) {
                                Object o = b.getData("ctf.tagId"); //$NON-NLS-1$
                                if (o != null) {
                                    String tagId = o.toString();
                                    tagIds.add(tagId);
                                }
                            }
                        }
                    }
                    String[] values = tagIds.toArray(new String[0]);
                    String[] names = new String[values.length];
                    String[] types = new String[values.length];
                    for (int i = 0; i < values.length; i++) {
                        names[i] = "ctf.tagId"; //$NON-NLS-1$
                        types[i] = "String"; //$NON-NLS-1$
                    }
                    FieldValues fieldValues = new FieldValues();
                    fieldValues.setNames(names);
                    fieldValues.setTypes(types);
                    fieldValues.setValues(values);
                    return fieldValues;
                }

                @Override
                public boolean canFinish() {
                    // populateTagControls disables the tag block when the document carries tags
                    // that the project does not list, and that blocks the whole page from
                    // finishing.
                    return tagControl.isEnabled();
                }
            };
        }

        Field[] fields = dWiz.getArguments().fields;
        // Drops disabled fields, fields hidden on create when the document is new, and the status
        // field (its name compared case-insensitively). The rest are sorted by display order,
        // because separators change the layout only for the fields that follow them.
        List<Field> fieldList = Arrays.stream(fields)
                .filter(f->!f.isDisabled() &&
                        ! (isNewDocument && f.isHiddenOnCreate()) &&
                        ! TrackerReportElement.STATUS.getTagName().equalsIgnoreCase(f.getName())
                        )
                .sorted((f1,f2)->Integer.compare(f1.getDisplayOrder(), f2.getDisplayOrder()))
                .collect(Collectors.toList());

        if (!fieldList.isEmpty()) {
            Composite sectionComposite = new Composite(fieldComposite, SWT.NONE);
            GridLayout sectionLayout = new GridLayout();
            // The first section takes its column count starting from display order 1.
            sectionLayout.numColumns = getColumnCount(fieldList,1);
            sectionComposite.setLayout(sectionLayout);
            data = new GridData(GridData.FILL_HORIZONTAL);
            sectionComposite.setLayoutData(data);

            // The first column of the first section is a plain two-column composite (label and
            // control); later sections replace it with a Group.
            Composite composite = new Composite(sectionComposite, SWT.NONE);
            layout = new GridLayout();
            layout.numColumns = 2;
            composite.setLayout(layout);
            data = new GridData(GridData.FILL_BOTH);
            composite.setLayoutData(data);

            Label nameLabel;

            for (Field field : fieldList) {
                String fieldType = field.getFieldType();

                // Separators carry no field type, so the name prefix stands in as the type for the
                // branch tests below. Only fields with a real type get a name label, which fills
                // the left cell of the two-column grid.
                if (fieldType == null) {
                    if (field.getName().startsWith("rowSeparator") ||
                            field.getName().startsWith("columnSeparator") ||
                            field.getName().startsWith("sectionSeparator")) {
                        fieldType = field.getName();
                    }
                } else {
                    nameLabel = new Label(composite, SWT.NONE);
                    nameLabel.setText(field.getName());
                }

                // The heading spans both cells, so it takes a full row of the current column.
                if (fieldType.startsWith("rowSeparator")) {
                    Label label = new Label(composite, SWT.NONE);
                    label.setText(field.getLabel());
                    label.setFont(Activator.getDefault().getBoldFont());
                    data = new GridData();
                    data.horizontalSpan = 2;
                    label.setLayoutData(data);
                } else if (fieldType.startsWith("columnSeparator")) {
                    // Later fields go into this new column until the next column or section
                    // separator.
                    composite = new Composite(sectionComposite, SWT.NONE);
                    GridLayout newCompositeLayout = new GridLayout();
                    newCompositeLayout.numColumns = 2;
                    composite.setLayout(newCompositeLayout);
                    data = new GridData(SWT.FILL, SWT.FILL, true, true);
                    composite.setLayoutData(data);

                    Label label = new Label(composite, SWT.NONE);
                    label.setText(field.getLabel());
                    label.setFont(Activator.getDefault().getBoldFont());
                    data = new GridData();
                    data.horizontalSpan = 2;
                    label.setLayoutData(data);
                } else if (fieldType.startsWith("sectionSeparator")) {
                    // A new section is added under the page's field column, not inside the current
                    // section. Its column count is counted from this separator's own display
                    // order, so the columnSeparators up to the next section decide its width.
                    sectionComposite = new Composite(fieldComposite, SWT.NONE);
                    GridLayout newSectionLayout = new GridLayout();
                    newSectionLayout.numColumns = getColumnCount(fieldList,field.getDisplayOrder());
                    sectionComposite.setLayout(newSectionLayout);
                    data = new GridData(GridData.FILL_BOTH);
                    sectionComposite.setLayoutData(data);

                    composite = new Group(sectionComposite, SWT.BORDER);
                    ((Group)composite).setText(field.getLabel());
                    GridLayout compositeLayout = new GridLayout();
                    compositeLayout.numColumns = 2;
                    composite.setLayout(compositeLayout);
                    data = new GridData(SWT.FILL, SWT.FILL, true, true);
                    composite.setLayoutData(data);
                } else if (fieldType.equals(FieldType.TEXT.getKeyString())) {
                    // The pattern is compiled while the page is built, so a malformed pattern
                    // fails at that point rather than while the user types.
                    if (!DocumentWizard.isNullOrEmpty(field.getPattern())) {
                        patternMap.put(field.getName(), Pattern.compile(field.getPattern()));
                    }
                    // Multi-line fields get 10 pixels of height per display line; for example, 4
                    // lines give a height hint of 40.
                    int style = field.getDisplayLines() > 1
                            ? SWT.MULTI | SWT.WRAP | SWT.BORDER
                                    : SWT.BORDER;
                            final Text text = new Text(composite, style);
                            data = new GridData(SWT.FILL, SWT.NONE, true, false);
                            if (field.getDisplayLines() > 1) {
                                data.heightHint = field.getDisplayLines() * 10;
                            }
                            text.setLayoutData(data);
                            // A new document starts from the field's default text. An existing one
                            // shows its stored value, but only when the document holds exactly one
                            // String under this name.
                            final String textValue = isNewDocument
                                    ? field.getDefaultTextValue()
                                    : DocumentWizardFieldsPage.<String>getSingleFieldValue(doc, field.getName(), String.class);
                            if (textValue != null) {
                                text.setText(textValue);
                            }
                            if (!DocumentWizard.isNullOrEmpty(field.getHelpText())) {
                                text.setToolTipText(field.getHelpText());
                            }
                            ModifyListener modifyListener = new ModifyListener()
                            {
                                public void modifyText(ModifyEvent event) {
                                    // The old error is cleared before the check runs again, so the
                                    // text provider can set a new pattern error, and a fixed value
                                    // stops showing the old one.
                                    setErrorMessage(null);
                                    setPageComplete(canFinish());
                                }
                            };
                            text.addModifyListener(modifyListener);
                            fieldValuesProviders.add(new FieldValuesProvider()
                            {
                                public FieldValues getFieldValues() {
                                    FieldValues fieldValues = new FieldValues();
                                    String[] names = {field.getName()};
                                    String[] types = {"String"}; //$NON-NLS-1$
                                    // The trimmed text is always submitted, even when it is empty.
                                    String[] values = {text.getText().trim()};
                                    fieldValues.setNames(names);
                                    fieldValues.setTypes(types);
                                    fieldValues.setValues(values);
                                    return fieldValues;
                                }

                                public boolean canFinish() {
                                    // The pattern is tested only on non-empty trimmed text and
                                    // must match the whole string. A mismatch shows the field
                                    // name, a message and the pattern, and blocks finishing. Empty
                                    // text is then refused only when the field is required.
                                    if (text.getText().trim().length() > 0) {
                                        Pattern pattern = patternMap.get(field.getName());
                                        if (pattern != null) {
                                            Matcher matcher = pattern.matcher(text.getText().trim());
                                            if (!matcher.matches()) {
                                                setErrorMessage(field.getName() + Messages.DocumentWizardFieldsPage_10 + field.getPattern());
                                                return false;
                                            }
                                        }
                                    }
                                    if (field.isRequired()) {
                                        if (text.getText().trim().length() <= 0) {
                                            return false;
                                        }
                                    }
                                    return true;
                                }
                            });
                } else if (fieldType.equals(FieldType.SINGLE_SELECT.getKeyString())) {
                    final Combo combo = createSingleSelectControl(composite, field, isNewDocument, doc);
                    if (!DocumentWizard.isNullOrEmpty(field.getHelpText())) {
                        combo.setToolTipText(field.getHelpText());
                    }
                    SelectionListener selectionListener = new SelectionAdapter()
                    {
                        public void widgetSelected(SelectionEvent event) {
                            setPageComplete(canFinish());
                        }
                    };
                    combo.addSelectionListener(selectionListener);
                    fieldValuesProviders.add(new FieldValuesProvider()
                    {
                        public FieldValues getFieldValues() {
                            String value = null;
                            // When the field is not required, index 0 is the "None" entry, so a
                            // value is sent only for index 1 and up. For a required field there is
                            // no "None" entry, and index 0 is a real value.
                            if (field.isRequired() || combo.getSelectionIndex() >= 1) {
                                value = combo.getText().trim();
                            }
                            FieldValues fieldValues = new FieldValues();
                            // An unset optional combo yields arrays of length zero, so the field
                            // adds nothing to the document's flex fields.
                            String[] values = new String[value == null ? 0 : 1];
                            if (value != null) {
                                values[0] = value;
                            }
                            String[] names = new String[values.length];
                            String[] types = new String[values.length];
                            for (int i = 0; i < values.length; i++) {
                                names[i] = field.getName();
                                types[i] = "String"; //$NON-NLS-1$
                            }
                            fieldValues.setNames(names);
                            fieldValues.setTypes(types);
                            fieldValues.setValues(values);
                            return fieldValues;
                        }

                        public boolean canFinish() {
                            // A read-only combo shows its selected item, so this passes whenever
                            // an item (including "None") is selected.
                            if (combo.getText().trim().length() > 0) {
                                return true;
                            }
                            return false;
                        }
                    });
                } else if (fieldType.equals(FieldType.MULTISELECT.getKeyString())) {
                    final org.eclipse.swt.widgets.List list = createMultiSelectControl(composite, field, isNewDocument, doc);
                    if (!DocumentWizard.isNullOrEmpty(field.getHelpText())) {
                        list.setToolTipText(field.getHelpText());
                    }
                    SelectionListener selectionListener = new SelectionAdapter()
                    {
                        public void widgetSelected(SelectionEvent event) {
                            setPageComplete(canFinish());
                        }
                    };
                    list.addSelectionListener(selectionListener);
                    fieldValuesProviders.add(new FieldValuesProvider()
                    {
                        public FieldValues getFieldValues() {
                            FieldValues fieldValues = new FieldValues();
                            // Every selected item becomes its own entry under the same field name;
                            // three selections give three name/type/value triples.
                            String[] values = list.getSelection();
                            String[] names = new String[values.length];
                            String[] types = new String[values.length];
                            for (int i = 0; i < values.length; i++) {
                                names[i] = field.getName();
                                types[i] = "String"; //$NON-NLS-1$
                            }
                            fieldValues.setNames(names);
                            fieldValues.setTypes(types);
                            fieldValues.setValues(values);
                            return fieldValues;
                        }

                        public boolean canFinish() {
                            // Only a required list needs at least one selection.
                            if (field.isRequired()) {
                                if (list.getSelection().length <= 0) {
                                    return false;
                                }
                            }
                            return true;
                        }
                    });
                } else if (fieldType.equals(FieldType.MULTISELECT_USER.getKeyString())) {
                    final UserDialogComboViewer userViewer = createUserControl(composite,
                            field, isNewDocument, doc);
                    if (!DocumentWizard.isNullOrEmpty(field.getHelpText())) {
                        userViewer.getControl().setToolTipText(field.getHelpText());
                    }
                    fieldValuesProviders.add(new FieldValuesProvider()
                    {
                        @Override
                        public FieldValues getFieldValues() {
                            // The viewer's selection holds a single element, a List of users,
                            // rather than the users themselves.
                            IStructuredSelection selection = (IStructuredSelection) userViewer.getSelection();
                            FieldValues fieldValues = new FieldValues();
                            List selectionList = (List) selection.getFirstElement();
                            // When the list contains the any-user marker, it is cleared, and the
                            // field then sends no values at all.
                            if (!selectionList.isEmpty() && selectionList.contains(IApplicationFolderConstants.ANY_USER)) {
                                selectionList.clear();
                            }
                            Object[] selectedUsers = selectionList.toArray();
                            String[] names = new String[selectedUsers.length];
                            String[] types = new String[selectedUsers.length];
                            String[] values = new String[selectedUsers.length];
                            for (int i = 0; i < selectedUsers.length; i++) {
                                names[i] = field.getName();
                                types[i] = "User"; //$NON-NLS-1$
                                // Values are user names, typed "User", one entry per selected
                                // user.
                                values[i] = ((User) selectedUsers[i]).getUserName();
                            }
                            fieldValues.setNames(names);
                            fieldValues.setTypes(types);
                            fieldValues.setValues(values);
                            return fieldValues;
                        }

                        @Override
                        public boolean canFinish() {
                            // A required field fails both when the selection is empty and when its
                            // single list element is missing or empty.
                            IStructuredSelection selection = (IStructuredSelection) userViewer.getSelection();
                            if (field.isRequired() && selection.isEmpty()) {
                                return false;
                            }
                            List userList = (List) selection.getFirstElement();
                            if (field.isRequired() && (userList == null || userList.isEmpty())) {
                                return false;
                            }
                            return true;
                        }
                    });
                } else if (fieldType.equals(FieldType.DATE.getKeyString())) {
                    Composite dateGroup = createDateControl(composite, field, isNewDocument, doc);
                    // Relies on createDateControl adding the text field first and the "..." button
                    // second.
                    final Text dateText = (Text) dateGroup.getChildren()[0];
                    if (!DocumentWizard.isNullOrEmpty(field.getHelpText())) {
                        dateText.setToolTipText(field.getHelpText());
                    }
                    Button dateSelectButton = (Button) dateGroup.getChildren()[1];
                    dateSelectButton.addSelectionListener(new SelectionAdapter()
                    {
                        // When the text already holds a date, it seeds the dialog's calendar. Text
                        // that cannot be parsed shows an error and the dialog does not open. An
                        // empty text opens the dialog with a null calendar.
                        public void widgetSelected(SelectionEvent evt) {
                            Date date = null;
                            Calendar calendar = null;
                            String dateString = null;
                            if (dateText.getText().trim().length() > 0) {
                                dateString = dateText.getText().trim();
                                date = parseDate(dateString, true);
                                if (date == null) {
                                    return;
                                }
                                calendar = GregorianCalendar.getInstance();
                                calendar.setTime(date);
                            }
                            DateSelectionDialog dsd = new DateSelectionDialog(getShell(), calendar, field.getName());
                            if (dsd.open() == Window.OK) {
                                date = dsd.getDate();
                                if (date != null) {
                                    // Setting the text fires the modify listener below, so the
                                    // page's completion is checked again after a date is picked.
                                    dateText.setText(formatDate(date));
                                    dateText.setData(date);
                                }
                            }
                        }
                    });
                    ModifyListener modifyListener = new ModifyListener()
                    {
                        public void modifyText(ModifyEvent event) {
                            setPageComplete(canFinish());
                        }
                    };
                    dateText.addModifyListener(modifyListener);
                    fieldValuesProviders.add(new FieldValuesProvider()
                    {
                        public FieldValues getFieldValues() {
                            FieldValues fieldValues = new FieldValues();
                            String[] names = {field.getName()};
                            String[] types = {"Date"}; //$NON-NLS-1$
                            String dateStr = dateText.getText().trim();
                            // Empty or unparsable text gives a null value, and that null is still
                            // sent as one "Date" entry; unparsable text also pops an error dialog
                            // here.
                            Date date = parseDate(dateStr, true);
                            Object[] values = {date};
                            fieldValues.setNames(names);
                            fieldValues.setTypes(types);
                            fieldValues.setValues(values);
                            return fieldValues;
                        }

                        public boolean canFinish() {
                            String dateStr = dateText.getText().trim();

                            // An optional field may be left empty. Any other text must parse in
                            // the short date format, checked without a dialog so that typing does
                            // not raise popups.
                            if (dateStr.length() == 0 && !field.isRequired()) {
                                return true;
                            }

                            Date date = parseDate(dateStr, false);
                            if (date == null) {
                                return false;
                            }

                            return true;
                        }
                    });
                }
            }
        }

    }

    /**
     * Read-only combo that lists the field's values, with "None" first when the field is optional.
     * A new document selects the default value. For example, with values A, B (default), C on an
     * optional field, the items are None, A, B, C and index 2 is selected. An existing document
     * selects its stored value, or index 0 when no stored value matches.
     */
    private Combo createSingleSelectControl(Composite parent, final Field field, boolean isNewDocument, Document doc) {
        Combo combo = new Combo(parent, SWT.READ_ONLY);
        GridData data = new GridData(SWT.FILL, SWT.NONE, true, false);
        combo.setLayoutData(data);
        // The Field is attached as widget data, so code that holds only the combo can find its
        // definition.
        combo.setData(field);
        combos.add(combo);
        if (field.getParentFieldId() != null) {
            childComboMap.put(field.getParentFieldId(), combo);
        }
        Set<FieldValue> fieldValues = field.getValues();
        if (fieldValues != null) {
            FieldValue defaultValue = null;
            FieldValue currentValue = null;
            // The stored value counts only when the document holds exactly one String under this
            // field name.
            String strValue = isNewDocument ? null : DocumentWizardFieldsPage.<String>getSingleFieldValue(doc, field.getName(), String.class);
            if (!field.isRequired()) {
                combo.add("None"); //$NON-NLS-1$
            }
            for (FieldValue fieldValue : fieldValues) {
                combo.add(fieldValue.getValue());
                // The first value is taken as a fallback default, and any value flagged default
                // replaces it, so the last flagged value wins.
                if (defaultValue == null || fieldValue.isDefault()) {
                    defaultValue = fieldValue;
                }
                if (strValue != null && strValue.equals(fieldValue.getValue())) {
                    currentValue = fieldValue;
                }
            }
            int selectIndex = 0;
            FieldValue useValue = isNewDocument ? defaultValue : currentValue;
            if (useValue != null) {
                selectIndex = combo.indexOf(useValue.getValue());
            }
            combo.select(selectIndex);
        }
        return combo;
    }

    /**
     * Multi-selection list with a fixed height hint of 75 pixels. A new document preselects every
     * value flagged default; an existing document preselects every value whose text appears among
     * the document's values for this field.
     */
    private org.eclipse.swt.widgets.List createMultiSelectControl(Composite parent,
            Field field, boolean isNewDocument, Document doc) {
        org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(parent,
                SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.heightHint = 75;
        list.setLayoutData(data);
        Set<FieldValue> fieldValues = field.getValues();
        if (fieldValues != null) {
            List<String> selectedValues = new ArrayList<String>();
            List<Object> currentValues = isNewDocument ? null : getFieldValues(doc, field.getName());
            for (FieldValue fieldValue : fieldValues) {
                list.add(fieldValue.getValue());
                if ((isNewDocument && fieldValue.isDefault()) ||
                        (currentValues != null && currentValues.contains(fieldValue.getValue()))) {
                    selectedValues.add(fieldValue.getValue());
                }
            }
            if (selectedValues.size() > 0) {
                String[] selection = new String[selectedValues.size()];
                selectedValues.toArray(selection);
                list.setSelection(selection);
            }
        }
        return list;
    }

    /**
     * Builds a two-column group holding a text field and a "..." push button, in that order, which
     * createFields relies on when it fetches them by child index. For an existing document the
     * stored value may be a Calendar or a Date; Calendar is tried first, and the result is shown
     * in the short date format.
     */
    private Composite createDateControl(Composite parent, Field field, boolean isNewDocument, Document doc) {
        Composite dateGroup = new Composite(parent, SWT.NONE);
        GridLayout dateLayout = new GridLayout();
        dateLayout.numColumns = 2;
        dateLayout.marginWidth = 0;
        dateLayout.marginHeight = 0;
        dateGroup.setLayout(dateLayout);
        GridData data = new GridData(SWT.FILL, SWT.NONE, true, false);
        dateGroup.setLayoutData(data);
        Text dateText = new Text(dateGroup, SWT.BORDER);
        data = new GridData(SWT.FILL, SWT.NONE, true, false);
        dateText.setLayoutData(data);
        if (!isNewDocument) {
            Date currentValue = null;
            Calendar calendar = getSingleFieldValue(doc, field.getName(), Calendar.class);
            if (calendar != null) {
                currentValue = calendar.getTime();
            } else {
                currentValue = getSingleFieldValue(doc, field.getName(), Date.class);
            }
            if (currentValue != null) {
                dateText.setText(formatDate(currentValue));
            }
        }
        Button dateSelectButton = new Button(dateGroup, SWT.PUSH);
        dateSelectButton.setText("..."); //$NON-NLS-1$
        return dateGroup;
    }

    /**
     * Multi-user picker whose items are shown by full name. A new document preselects the field's
     * default user names, and an existing document preselects its stored name Strings; names that
     * the wizard cannot resolve to a User are skipped. The picked users are passed as one List
     * inside a single-element selection, the shape the field's provider reads back.
     */
    private UserDialogComboViewer createUserControl(Composite parent, Field field, boolean isNewDocument, Document doc) {
        int style = parent.getStyle() | SWT.MULTI;
        final DocumentWizard dWiz = getDocumentWizard();
        final UserDialogComboViewer userViewer = new UserDialogComboViewer(parent, style, dWiz.getContextSite().getConnectionUrl());
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        userViewer.getControl().setLayoutData(data);
        userViewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                return element instanceof User ? ((User)element).getFullName() : element.toString();
            }
        });
        updateUserList(userViewer);
        List<User> selectedUsers = new ArrayList<User>();
        if (isNewDocument) {
            String[] defaultUserNames = field.getDefaultUsernames();
            if (defaultUserNames != null && defaultUserNames.length > 0) {
                for (String defaultUserName : defaultUserNames) {
                    User selectedUser = dWiz.getUser(defaultUserName);
                    if (selectedUser != null) {
                        selectedUsers.add(selectedUser);
                    }
                }
            }

        } else {
            List<Object> values = getFieldValues(doc, field.getName());
            if (values != null && values.size() > 0) {
                for (Object v : values) {
                    if (v instanceof String) {
                        User u = dWiz.getUser((String) v);
                        if (u != null) {
                            selectedUsers.add(u);
                        }
                    }
                }
            }
        }
        userViewer.setSelection(new StructuredSelection(selectedUsers));
        return userViewer;
    }

    /**
     * Feeds the viewer from the wizard: searches go through findUsers, and the fixed choices come
     * from the wizard's user list. A search that throws shows an error dialog and yields an empty
     * set, so the picker keeps working.
     */
    private void updateUserList(final UserDialogComboViewer viewer) {
        viewer.setInput(new IUserProvider() {

            @Override
            public Collection findUsers(String query) {
                try {
                    return getDocumentWizard().findUsers(query);
                } catch (Exception e) {
                    MessageDialog.openError(getShell(), Messages.DocumentWizardFieldsPage_findUsers, e.getMessage());
                    return new HashSet<>();
                }
            }

            @Override
            public Collection getChoiceOfUsers() {
                return getDocumentWizard().getUsers();
            }

            @Override
            public List getCurrentUsers() {
                // Copies the combo's users into a new list, so callers can change the result
                // without touching the combo's own collection.
                return new ArrayList<>(viewer.getUserDialogCombo().getUsers());
            }

            @Override
            public void updateCurrentUsers(Collection user) {
            }

            @Override
            public boolean isQuery() {
                return true;
            }

        });
    }

    /**
     * Creates the tags control and populates it with the tag buttons. This is to be used to create the top level
     * composite that will go into the field controls grid. The tags will be placed in rows along the width of the
     * control.
     */
    private Composite createTagsControl(Composite parent) {
        // The scroller is 75 pixels high and as wide as the parent's client area at creation time.
        // It grabs extra width only, so a long tag list scrolls instead of pushing the field grid
        // down.
        final ScrolledComposite composite = new ScrolledComposite(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        GridDataFactory.fillDefaults().align(GridData.FILL, GridData.FILL)
                .hint(parent.getClientArea().width,75).grab(true, false).applyTo(composite);
        GridLayout layout = new GridLayout(1, true);
        composite.setLayout(layout);
        final Composite tagsComposite = new Composite(composite, SWT.NONE);
        GridDataFactory.fillDefaults().align(GridData.FILL, GridData.FILL).grab(false, false)
                .applyTo(tagsComposite);
        // The row layout wraps the check buttons onto new rows and keeps each button at its own
        // size.
        RowLayout rl = new RowLayout();
        rl.justify = false;
        rl.pack = false;
        rl.wrap = true;
        rl.type = SWT.HORIZONTAL;
        tagsComposite.setLayout(rl);
        populateTagControls(tagsComposite);
        composite.setContent(tagsComposite);
        composite.setExpandHorizontal(true);
        composite.setExpandVertical(true);
        // On each resize, the minimum size is recomputed at the current width, so wrapped rows
        // give the right scroll height.
        composite.addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                Rectangle r = composite.getClientArea();
                composite.setMinSize(tagsComposite.computeSize(r.width, SWT.DEFAULT));
            }
        });
        return tagsComposite;
    }

    /**
     * After a new control is created, this method will populate it with the desired tag buttons.
     */
    private void populateTagControls(Composite parent) {
        // A new document starts with no tags checked; an existing one checks each project tag
        // whose id it carries. Tags are listed in their natural sort order, and each button stores
        // its id under "ctf.tagId" for the tag provider.
        Collection<String> currentTagIds = getDocumentWizard().isNewDocument()
                ? Collections.EMPTY_SET
                : getDocumentWizard().getDocument().getTagIds();
        Collection<Tag> tags = getDocumentWizard().getProjectTags();
        List<Tag> tagList = tags.stream().sorted().collect(Collectors.toList());

        int foundTagCount = 0;
        for (Tag tag : tagList) {
            Button b = new Button(parent, SWT.CHECK);
            b.setText(tag.getName());
            b.setData("ctf.tagId", tag.getId()); //$NON-NLS-1$
            boolean isSelected = currentTagIds.contains(tag.getId());
            if (isSelected) {
                foundTagCount++;
            }
            b.setSelection(isSelected);
        }
        // disable editing of tags if the document refers to tags
        // that are not among the project tags
        int currentTagCount = currentTagIds.size();
        // For example, a document with three tag ids where only two match project tags gives 3
        // against 2, so the block is disabled and its provider then blocks finishing.
        parent.setEnabled(currentTagCount == foundTagCount);
    }

    /**
     * Succeeds only when every field provider and the tag provider, if there is one, allow
     * finishing; the first refusal stops the checks.
     */
    private boolean canFinish() {
        for (FieldValuesProvider fieldValuesProvider : fieldValuesProviders) {
            if (!fieldValuesProvider.canFinish()) {
                return false;
            }
        }
        if (tagValueProvider != null) {
            if (!tagValueProvider.canFinish()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Joins every provider's arrays, in provider order, into three parallel arrays; each provider
     * keeps its three arrays the same length, so the positions still line up. For example, a text
     * field and a list with two selections give three entries.
     */
    private FieldValues getFieldValues() {
        List<String> nameList = new ArrayList<String>();
        List<String> typeList = new ArrayList<String>();
        List<Object> valueList = new ArrayList<Object>();
        for (FieldValuesProvider fieldValuesProvider : fieldValuesProviders) {
            FieldValues fieldValues = fieldValuesProvider.getFieldValues();
            String[] names = fieldValues.getNames();
            String[] types = fieldValues.getTypes();
            Object[] values = fieldValues.getValues();
            for (String name : names) {
                nameList.add(name);
            }
            for (String type : types) {
                typeList.add(type);
            }
            for (Object value : values) {
                valueList.add(value);
            }
        }
        String[] names = new String[nameList.size()];
        nameList.toArray(names);
        String[] types = new String[typeList.size()];
        typeList.toArray(types);
        Object[] values = new Object[valueList.size()];
        valueList.toArray(values);
        FieldValues allFieldValues = new FieldValues();
        allFieldValues.setNames(names);
        allFieldValues.setTypes(types);
        allFieldValues.setValues(values);
        return allFieldValues;
    }

    /**
     * Uses the short date style of the default locale, the same format parseDate reads.
     */
    private String formatDate(Date date) {
        return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
    }

    /**
     * Returns null for empty input or text that cannot be parsed. The error dialog appears only
     * when showErrorDialog is set, so validation on each keystroke can stay silent.
     */
    private Date parseDate(String date, boolean showErrorDialog) {
        if (DocumentWizard.isNullOrEmpty(date)) {
            return null;
        } else {
            try {
                return DateFormat.getDateInstance(DateFormat.SHORT).parse(date);
            } catch (ParseException e) {
                if (showErrorDialog) {
                    MessageDialog.openError(getShell(), getWizard().getWindowTitle(),
                            Messages.CreatePlanningFolderDialog_7);
                }
                return null;
            }
        }
    }

    /**
     * Will find a single field value matching the fieldName from the doc, or return null if there are none. If
     * there are multiple values, will return null.
     */
    @SuppressWarnings("unchecked")
    private static <T> T getSingleFieldValue(Document doc, String fieldName, Class<T> type) {
        // Any count other than exactly one value, a null value, or a value of an incompatible
        // class all yield null.
        List<Object> values = getFieldValues(doc, fieldName);
        if (values != null && values.size() == 1) {
            if (values.get(0) != null && type.isAssignableFrom(values.get(0).getClass())) {
                return (T) values.get(0);
            }
        }
        return null;
    }

    /**
     * Collects the values stored under fieldName, reading the names and values arrays as parallel
     * arrays. It returns null when the document or its flex fields are missing, and an empty list
     * when there are no names or no match.
     */
    public static List<Object> getFieldValues(Document doc, String fieldName) {
        FieldValues fValues = doc == null ? null : doc.getFlexFields();
        if (fValues == null) {
            return null;
        }
        List<Object> result = new ArrayList<Object>();
        if (fValues.getNames() != null) {
            for (int i = 0; i < fValues.getNames().length; i++) {
                String name = fValues.getNames()[i];
                if (name.equals(fieldName)) {
                    result.add(fValues.getValues()[i]);
                }
            }
            return result;
        }
        return result;
    }

    /**
     * The page is always hosted by a DocumentWizard; the cast fails for any other wizard.
     */
    private DocumentWizard getDocumentWizard() {
        return (DocumentWizard) getWizard();
    }

}
