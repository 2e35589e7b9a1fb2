/*
 * Builds a task editor's attribute section from the flat attribute map of the task data, treating
 * attributes typed sectionSeparator, columnSeparator and rowSeparator as layout markers.
 * createControl makes one outer section and hands it to expandSection. expandSection may sort the
 * attributes by displayOrder, counts columns per section in a first pass, and then builds nested
 * composites in a second pass that consumes those counts in the same order. drawAttribute places
 * each real attribute into a three-column grid as a label, a help icon or blank cell, and the
 * control, sized from its metadata. The composite helpers share a mouse-down listener that takes
 * focus off read-only text fields.
 */
package com.galroto.ee.tracker.ui.editor;

import com.galroto.ee.tracker.core.TrackerArtifactUtil;
import com.galroto.ee.tracker.core.model.TrackerReportElement;
import com.galroto.ee.tracker.ui.TrackerUIPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.mylyn.internal.tasks.ui.editors.TaskEditorAttributePart;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;
import org.eclipse.mylyn.tasks.core.data.TaskAttributeMetaData;
import org.eclipse.mylyn.tasks.ui.editors.AbstractAttributeEditor;
import org.eclipse.mylyn.tasks.ui.editors.LayoutHint;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Lays out the attributes of a Tracker task in sections, columns and rows
 * as described by the separator attributes of the task data.
 *
 */
public class TrackerTaskEditorAttributePart extends TaskEditorAttributePart {

    private static final int LABEL_WIDTH = 100;

    private static final int COLUMN_WIDTH = 140;

    private static final int COLUMN_GAP = 5;

    private static final int MULTI_COLUMN_WIDTH = 395;
    
    private static final int MULTI_ROW_HEIGHT = 55;
    
    private static final int DATE_WIDTH = 150;


	/**
	 * The section has to exist before expandSection fills it as its client, and only the filled
	 * section is then passed to setSection.
	 */
	@Override
	public void createControl(Composite parent, FormToolkit toolkit) {
		
		Section section = createSection(parent, toolkit, true);
		expandSection(toolkit, section);
		setSection(toolkit, section);
	}



	/**
	 * Fills the given section from getModel(), so the part needs its model before this runs; the
	 * result is one outer grid plus one child section per sectionSeparator.
	 */
	public void expandSection(FormToolkit toolkit, Section section) {
		Composite attributesComposite = getAttributesComposite(toolkit, section, 1);
		section.setClient(attributesComposite);

		// Copied into an array so it can be sorted; for unsorted folders the map's own iteration
		// order decides the layout.
		Collection<TaskAttribute> runningAttributes = getModel().getTaskData().getRoot().getAttributes().values();
		TaskAttribute[] runningAttributeList = new TaskAttribute[runningAttributes.size()];
		runningAttributes.toArray(runningAttributeList);
		
		boolean isTask = false;
		// Only folders whose id starts with "tracker" are sorted and may open a section after the
		// comment; any other folder, or a missing folder attribute, sets isTask.
		TaskAttribute folder = 
			getModel().getTaskData().getRoot().getMappedAttribute(TrackerReportElement.FOLDERID.getKeyString());
		if (folder != null && folder.getValue() != null && folder.getValue().startsWith("tracker")) {
			Arrays.sort(runningAttributeList, new Comparator<TaskAttribute>() {
				// Orders by integer displayOrder. A missing or "9999" value falls back to fixed
				// slots (priority 4, assignedTo 5, new comment 50) or to -1, and an unparsable
				// value also stays -1, so unplaced fields sort first. Example: displayOrder "3"
				// against priority without one gives 3 vs 4, so the "3" attribute comes first.
				// Ties return 0, and Arrays.sort on objects is stable, so tied attributes keep
				// their map order.
				public int compare(TaskAttribute ta1, TaskAttribute ta2)
				{
					String do1 = ta1.getMetaData().getValue("displayOrder");
					String do2 = ta2.getMetaData().getValue("displayOrder");
					
					int order1 = -1;
					int order2 = -1;
					if (do1 == null || do1.equals("9999")) {
						if (ta1.getId().equals("priority")) {
							order1 = 4;
						} else if (ta1.getId().equals("assignedTo")) {
							order1 = 5;
						} else if (ta1.getId().equals("task.common.comment.new")) {
							order1 = 50;
						}
					} else {
						try {
							order1 = Integer.parseInt(do1);
						} catch (Exception e) {
							
						}
					}
					
					if (do2 == null || do2.equals("9999")) {
						if (ta2.getId().equals("priority")) {
							order2 = 4;
						} else if (ta2.getId().equals("assignedTo")) {
							order2 = 5;
						} else if (ta2.getId().equals("task.common.comment.new")) {
							order2 = 50;
						}
					} else {
						try {
							order2 = Integer.parseInt(do2);
						} catch (Exception e) {
							
						}
					}
					
					// Runs after parsing, so a flexField with a valid displayOrder keeps it; only
					// the unplaced ones move to the end at 9999.
					if (order1 == -1 && ta1.getId().startsWith("flexField")) {
						order1 = 9999;
					}
					
					if (order2 == -1 && ta2.getId().startsWith("flexField")) {
						order2 = 9999;
					}
		
					if (order1 != order2) {
						try {
							return (new Integer(order1)).compareTo(new Integer(order2));
						} catch (Exception e) {
							return 0;
						}
					} else {
						return 0;
					}
				}
			});
		} else {
			isTask = true;
		}
		
		
		// First pass: counts the columns of each section, so each section grid can be given its
		// width before its children exist. Example: a, columnSeparator, b, sectionSeparator, c,
		// columnSeparator, d, columnSeparator, e gives counts [2, 3].
		boolean oldVersion = false;
		List<Integer> columnCounts = new ArrayList<Integer>();
		int columns = 1;
		for (TaskAttribute attribute : runningAttributeList) {
			if (attribute.getId().equals("task.common.comment.new")) {
				String commentDisplayOrder = attribute.getMetaData().getValue("displayOrder");
				// A new-comment attribute without a real displayOrder marks the layout as
				// oldVersion, and the comment then gets a column of its own in its section.
				oldVersion = (commentDisplayOrder == null || commentDisplayOrder.equals("9999"));
				//extra section for comment
				if (oldVersion) {
					columns++;
				}
			}
			String attributeType = attribute.getMetaData().getType();
			if (attributeType != null) {
				if (attributeType.equals("sectionSeparator")) {
					columnCounts.add(new Integer(columns));
					columns = 1;
				} else if (attributeType.equals("columnSeparator")) {
					columns++;
				}
			}
		}
		// The last section has no closing separator, so its count is added here; with oldVersion a
		// trailing 1 is kept for the one-column section that the second pass opens after the
		// comment.
		columnCounts.add(new Integer(columns));
		if (oldVersion) {
			//add column data for comment column
			columnCounts.add(new Integer(1));
		}
		
		Integer[] columnCountArray = new Integer[columnCounts.size()];
		columnCounts.toArray(columnCountArray);

        // sectionNumber indexes columnCountArray and advances each time a section grid is made, so
        // the second pass must meet separators in the same order as the first.
        int sectionNumber = 0;

		// The first section's grid sits directly in the outer composite, with a column composite
		// ready for attributes that come before any separator.
		Composite composite = getAttributesComposite(toolkit, attributesComposite, 
					columnCountArray[sectionNumber++].intValue());
		Composite columnComposite = getColumnComposite(toolkit, composite);
		
		for(int i = 0; i < runningAttributeList.length; i++){
			TaskAttribute attribute = runningAttributeList[i];
			String attributeType = attribute.getMetaData().getType();
			
			if (attribute.getId() != null && attribute.getId().equals("task.common.comment.new")) {
				
				// Ends the current column and starts a three-column one for the comment alone,
				// matching the extra column counted in the first pass.
				if (oldVersion) {
					toolkit.paintBordersFor(columnComposite);
					columnComposite = getAttributesComposite(toolkit, composite, 3);
				}
				
				AbstractAttributeEditor attributeEditor = createAttributeEditor(attribute);
				if (attributeEditor != null) {
					drawAttribute(toolkit, columnComposite, attributeEditor);
				}

				if (!isTask) {
					if (oldVersion) {
						//start a new section only if more attributes follow the comment
						if (i != runningAttributeList.length-1) {
							Section commentSection = createSection(attributesComposite, toolkit, true);
							commentSection.setText("");
							GridData commentData = new GridData(GridData.FILL_BOTH);
							commentSection.setLayoutData(commentData);
							commentSection.setLayout(new GridLayout());
							
							toolkit.paintBordersFor(composite);
							toolkit.paintBordersFor(columnComposite);
							
							composite = getAttributesComposite(toolkit, commentSection, 
									columnCountArray[sectionNumber++].intValue());
							commentSection.setClient(composite);
							columnComposite = getColumnComposite(toolkit, composite);
						}
					}
				}
			} else if (attribute.getMetaData() == null || attribute.getMetaData().getKind() == null
				|| (attribute.getMetaData().getLabel() != null && attribute.getMetaData().getLabel().equals("<UNKNOWN>"))
				|| (attributeType != null && attributeType.equals("STATE"))) {
				// Attributes with no metadata kind, labelled "<UNKNOWN>" or typed STATE get no
				// widgets and no grid cells.
				continue;
			} else if (attributeType != null && (attributeType.equals("sectionSeparator") || attributeType.equals("rowSeparator") || attributeType.equals("columnSeparator"))) {
				//section, column, row labels
				
				if (attributeType.equals("sectionSeparator")) {
					// Closes the current section: borders are painted on the composites being
					// left, a new top-level section takes the separator label as its title, and
					// its grid takes the next column count.
					Section newSection = createSection(attributesComposite, toolkit, true);
					if (attribute.getMetaData().getLabel() != null) {
                        newSection.setText(attribute.getMetaData().getLabel());
                    } else {
                    	newSection.setText("");
                    }
					GridData sectionData = new GridData(GridData.FILL_BOTH);
					newSection.setLayoutData(sectionData);
					newSection.setLayout(new GridLayout());
					
					toolkit.paintBordersFor(composite);
					toolkit.paintBordersFor(columnComposite);
					
					composite = getAttributesComposite(toolkit, newSection, 
							columnCountArray[sectionNumber++].intValue());
					newSection.setClient(composite);
					columnComposite = getColumnComposite(toolkit, composite);
				} else if (attributeType.equals("rowSeparator")) {
					// Adds an optional banner-font label and then a separator line, each spanning
					// the three cells that a column grid uses per attribute row.
					String label = attribute.getMetaData().getLabel();
					if (label != null && label.length() > 0) {
						Label rowLabel = new Label(columnComposite, SWT.NONE);
						GridData data = new GridData();
						data.horizontalSpan = 3;
						rowLabel.setLayoutData(data);
						rowLabel.setText(label);
						rowLabel.setFont(JFaceResources.getBannerFont());
					}

					Label separator = new Label(columnComposite, 259);
					GridData gd = new GridData(GridData.FILL_HORIZONTAL);
					gd.horizontalSpan = 3;
					separator.setLayoutData(gd);
				} else if (attributeType.equals("columnSeparator")) {
					// A labelled column separator opens an expanded, collapsible titled section
					// inside the section grid, and the new column lives in it; an unlabelled one
					// adds a bare column composite. Either way it fills the next cell of the
					// section grid counted in the first pass.
					if (attribute.getMetaData().getLabel() != null && attribute.getMetaData().getLabel().length() > 0) {
						Section newSection = createSection(composite, toolkit, 
								Section.TITLE_BAR | Section.TWISTIE);
						newSection.setText(attribute.getMetaData().getLabel());
						GridData sectionData2 = new GridData(GridData.FILL_BOTH);
						newSection.setLayoutData(sectionData2);
						newSection.setLayout(new GridLayout());
						newSection.setExpanded(true);
						
						
						toolkit.paintBordersFor(columnComposite);
						columnComposite = getAttributesComposite(toolkit, newSection, 3);
						newSection.setClient(columnComposite);
					} else {
						toolkit.paintBordersFor(columnComposite);
						columnComposite = getAttributesComposite(toolkit, composite, 3);
					}
				}
						
			} else {
				
				AbstractAttributeEditor attributeEditor = createAttributeEditor(attribute);
				if (attributeEditor != null) {
					drawAttribute(toolkit, columnComposite, attributeEditor);
				}
			}

			
		}
		// The composites still open at the end get their borders here.
		toolkit.paintBordersFor(composite);
		toolkit.paintBordersFor(columnComposite);
	}
	
	/**
	 * Java picks this overload for Section arguments; it builds the same numColumns grid as the
	 * Composite overload. The mouse-down listener sends focus to the form when a read-only Text
	 * holds it, so a click on empty space releases that field.
	 */
	private Composite getAttributesComposite(FormToolkit toolkit, Section section, int numColumns) {
		Composite attributesComposite = toolkit.createComposite(section);
		attributesComposite.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				Control focus = event.display.getFocusControl();
				if (focus instanceof Text && !((Text)focus).getEditable()) {
					getManagedForm().getForm().setFocus();
				}
			}
		});
		
		GridLayout attributesLayout = new GridLayout();
		attributesLayout.numColumns = numColumns;
		attributesComposite.setLayout(attributesLayout);
		GridData attributesData = new GridData(GridData.FILL_BOTH);
		attributesComposite.setLayoutData(attributesData);
		return attributesComposite;
	}
	
		
	private Composite getAttributesComposite(FormToolkit toolkit, Composite composite, int numColumns) {
		Composite attributesComposite = toolkit.createComposite(composite);
		attributesComposite.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				Control focus = event.display.getFocusControl();
				if (focus instanceof Text && !((Text)focus).getEditable()) {
					getManagedForm().getForm().setFocus();
				}
			}
		});
		
		GridLayout attributesLayout = new GridLayout();
		attributesLayout.numColumns = numColumns;
		attributesComposite.setLayout(attributesLayout);
		GridData attributesData = new GridData(GridData.FILL_BOTH);
		attributesComposite.setLayoutData(attributesData);
		return attributesComposite;
	}

	/**
	 * Column grid with three cells per attribute (label, help cell, control) and 8 pixels between
	 * them.
	 */
	private Composite getColumnComposite(FormToolkit toolkit, Composite parent) {
		Composite attributesComposite = toolkit.createComposite(parent);
		attributesComposite.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				Control focus = event.display.getFocusControl();
				if (focus instanceof Text && !((Text)focus).getEditable()) {
					getManagedForm().getForm().setFocus();
				}
			}
		});
		
		GridLayout attributesLayout = new GridLayout();
		attributesLayout.numColumns = 3;
		attributesLayout.horizontalSpacing = 8;
		attributesComposite.setLayout(attributesLayout);
		GridData attributesData = new GridData(GridData.FILL_BOTH);
		attributesComposite.setLayoutData(attributesData);
		return(attributesComposite);
	}

	/**
	 * Sets the tooltip on the control and recursively on every descendant, so each part of a
	 * compound editor shows it.
	 */
	private void setHelpText(Control control, String helpText) {
		control.setToolTipText(helpText);
		if (control instanceof Composite) {
			Control[] children = ((Composite)control).getChildren();
			for (Control child : children) {
				setHelpText(child, helpText);
			}
		}
	}

	/**
	 * Adds exactly three cells in order: label, help cell, control. Leaving one out would shift
	 * every later attribute in the grid. Required attributes get a red label, and autosumming ones
	 * get fixed label text.
	 */
	private void drawAttribute(FormToolkit toolkit, Composite attributesComposite, AbstractAttributeEditor attributeEditor)
	{
		attributeEditor.createLabelControl(attributesComposite, toolkit);
		Label label = attributeEditor.getLabelControl();
		TaskAttribute attr = attributeEditor.getTaskAttribute();
		if (TrackerArtifactUtil.isRequired(attr)) {
			label.setForeground(Display.getDefault().getSystemColor(
					SWT.COLOR_RED));
		}
		final String id = attr.getId();
		if (id != null && id.equals("autoSummingPoints")) {
			label.setText("Calculate Points:");
		} else if (id != null && id.startsWith("autosumming")) {
			label.setText("Calculate Effort:");
		}
		
		if (id != null && id.equals("task.common.comment.new")) {
			label.setText("Comment Text:");
			GridData gd = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
			label.setLayoutData(gd);
		}

		TaskAttributeMetaData meta = attr.getMetaData();
		final String helpText = meta.getValue("helpText");
			
		// A non-empty helpText adds a clickable icon that opens an information dialog with the
		// text; otherwise an empty label fills the cell.
		if (helpText != null && helpText.length() > 0) {

			Label helpLabel = toolkit.createLabel(attributesComposite, null, SWT.NONE);
			helpLabel.setImage(TrackerUIPlugin.getDefault().getImageRegistry().get("help.gif"));
			helpLabel.addMouseListener(new MouseAdapter() {			

				@Override
				public void mouseUp(MouseEvent e) {
					String title = null;
					if (id != null && id.equals("autoSummingPoints")) {
						title = "Calculate Points";
					} else if (id != null && id.startsWith("autosumming")) {
						title = "Calculate Effort";
					} else {
						// Uses the label without its trailing colon, so "Status:" gives the title
						// "Status".
						title = attributeEditor.getLabel();
						if (title.endsWith(":")) {
							title = title.substring(0, title.length() - 1);
						}
					}
					
					
					MessageDialog.openInformation(
							Display.getDefault().getActiveShell(),
							title, helpText);

				}			

			});

		} else {
			// empty cell keeps the help icon column aligned
			new Label(attributesComposite, SWT.NONE);
		}

		attributeEditor.createControl(attributesComposite, toolkit);

		if (helpText != null && helpText.length() > 0) {
			label.setToolTipText(helpText);
			Control control = attributeEditor.getControl();
			setHelpText(control, helpText);
		}
		
		// Autosumming editors are handled as buttons, and their own text is blanked because the
		// label already carries it.
		if (id != null && (id.startsWith("autosumming") || id.equals("autoSummingPoints"))) {
			Control control = attributeEditor.getControl();
			((Button)control).setText("");
		}

	
        LayoutHint layoutHint = attributeEditor.getLayoutHint();
        
        GridData gd;
		String fieldType = meta.getType();
		
		// For shortText fields, displaySize sets the width at 8 pixels per character, so "20"
		// gives 160. A non-number leaves width at 0 and falls through to the type rules below.
		// team, planningFolder and assignedTo skip this rule.
		String displaySize = meta.getValue("displaySize");
		int width = 0;
		if (!id.equals("team") && !id.equals("planningFolder") && !id.equals("assignedTo") && fieldType.equals("shortText") && displaySize != null) {
			try {
				width = Integer.parseInt(displaySize) * 8;
			} catch (Exception e) {
				
			}
		}

		if (width > 0) {
			gd = new GridData();
			gd.widthHint = width;
		} else {
	        gd = new GridData();
	        if (id.equals("planningFolder") || id.equals("team")) {
				gd = new GridData();
				gd.widthHint = DATE_WIDTH;
	        } else if (fieldType.equals("singleSelect") || fieldType.equals("multiSelect") 
					|| fieldType.equals("date") || fieldType.equals("person")) {

	        	if (fieldType.equals("multiSelect")) {
	        		int heightHint = 0;
	        		// A displayLines value above 1 gives 15 pixels per line, so 4 lines give 60;
	        		// any other value, including an unparsable one, uses MULTI_ROW_HEIGHT (55).
	        		String displayLines = meta.getValue("displayLines");
	        		if (displayLines != null && displayLines.length() > 0) {
		        		try {
		        			int lines = Integer.parseInt(displayLines);
		        			if (lines > 1) {
		        				heightHint = lines * 15;
		        			}
		        		} catch (Exception e2) {
		        			
		        		}
	        		}
	        		if (heightHint == 0) {
	        			heightHint = MULTI_ROW_HEIGHT;	
	        		}
	        		gd.heightHint = heightHint;
				} else if (fieldType.equals("date")) {
					gd.widthHint = DATE_WIDTH;
				}
			} else if (id != null && id.equals("task.common.comment.new")) {
	        	// The new comment gets a 300 by 150 hint that also grows to fill its cell.
	        	gd = new GridData(GridData.FILL_BOTH);
	        	gd.heightHint = 150;
	        	gd.widthHint = 300;
			} else {
				gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		        // A hint spanning rows gets the multi-row height, and a hint spanning columns
		        // widens the control to MULTI_COLUMN_WIDTH.
		        if (layoutHint != null && (layoutHint.rowSpan != LayoutHint.RowSpan.SINGLE || layoutHint.columnSpan != LayoutHint.ColumnSpan.SINGLE)){        	
					if (layoutHint.rowSpan == LayoutHint.RowSpan.MULTIPLE) {
	        			gd.heightHint = MULTI_ROW_HEIGHT;
					}
					if (layoutHint.columnSpan == LayoutHint.ColumnSpan.SINGLE) {
						gd.widthHint = COLUMN_WIDTH;
						gd.horizontalSpan = 1;
					} else {
						gd.widthHint = MULTI_COLUMN_WIDTH;					
					}
				} else if (id.equals("assignedTo")) {
					// no width hint for the assignee field
				} else {
					
					gd.widthHint = COLUMN_WIDTH;
					
					gd.horizontalSpan = 1;
				}
	        }
        }
        // Controls of attributes that have a parentFieldId keep whatever layout data they already
        // have.
        if (meta.getValue("parentFieldId") == null) {
        	attributeEditor.getControl().setLayoutData(gd);
        }
        getTaskEditorPage().getAttributeEditorToolkit().adapt(attributeEditor);
	}
	
    /**
     * Opens the section when it is first shown.
     */
    protected boolean shouldExpandOnCreate() {
        return true;
    }

}
