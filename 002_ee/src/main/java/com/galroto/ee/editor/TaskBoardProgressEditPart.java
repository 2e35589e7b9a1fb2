/*
 * Draws a task board progress summary as a Draw2D figure: a horizontal bar split into one coloured
 * segment per status, sized by how many task artifacts the editor holds in that status, with a
 * colour key underneath. createFigure first gets per-status counts from getCounts and a
 * status-to-colour map from getColors, both read from the editor's configured status list, and
 * then builds the bar and key in that list's order. When the editor reports it is out of date, a
 * clickable label is added that asks the editor to reload its artifacts.
 */
package com.galroto.ee.editor;

import com.galroto.ee.Activator;
import com.galroto.ee.model.Artifact;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.HyperlinkSettings;

public class TaskBoardProgressEditPart extends AbstractGraphicalEditPart {

    /**
     * Supplies the configured statuses, the task artifacts and the out-of-date flag, and performs
     * the refresh.
     */
    private TaskBoardEditor editor;

    private static final int BAR_WIDTH = 750;
    private static final int BAR_HEIGHT = 16;
    private static final int COLOR_BOX_WIDTH = BAR_HEIGHT;

    /**
     * Shared by all instances and built once from the default display when the class loads; it
     * gives the refresh label a hyperlink-style colour.
     */
    private static HyperlinkSettings hyperlinkSettings = new HyperlinkSettings(Display.getDefault());


    public TaskBoardProgressEditPart(TaskBoardEditor editor) {
        this.editor = editor;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected IFigure createFigure() {
        Map<String, Integer> counts = getCounts();
        Map<String, Color> colors = getColors();
        String[] statuses = editor.getTaskBoardConfiguration().getTasksStatuses();
        int total = editor.getTasksArtifacts().length;

        Figure figure = new Figure();
        ToolbarLayout layout = new ToolbarLayout(false);
        layout.setSpacing(5);
        figure.setLayoutManager(layout);

        Figure barGroup = new Figure();
        ToolbarLayout verticalLayout = new ToolbarLayout(true);
        verticalLayout.setSpacing(25);
        barGroup.setLayoutManager(verticalLayout);
        RectangleFigure bar = new RectangleFigure();
        bar.setSize(new Dimension(BAR_WIDTH, BAR_HEIGHT));
        ToolbarLayout barLayout = new ToolbarLayout(true);
        bar.setLayoutManager(barLayout);
        // Without tasks there is nothing to divide, so the else branch fills the whole bar with
        // one box.
        if (total > 0) {
            float sum = total;
            for (String status : statuses) {
                Integer count = counts.get(status);
                // Safe to unbox because getCounts puts a zero for every configured status.
                if (count > 0) {
                    RectangleFigure colorBox = new RectangleFigure();
                    colorBox.setBackgroundColor(colors.get(status));
                    colorBox.setForegroundColor(colors.get(status));
                    float statusCount = count;
                    // Each segment is its share of BAR_WIDTH, truncated to an int: 3 of 12 tasks
                    // gives 0.25 * 750 = 187.5, so 187 pixels. Because of the truncation the
                    // segments can add up to slightly less than 750.
                    float width = statusCount / sum;
                    width *= BAR_WIDTH;
                    colorBox.setSize(new Dimension(new Float(width).intValue(), BAR_HEIGHT));
                    bar.add(colorBox);
                }
            }
        } else {
            RectangleFigure colorBox = new RectangleFigure();
            // Uses the last status's colour, which is green in every multi-status colour scheme.
            // With no configured statuses the box keeps its default colours.
            if (statuses.length > 0) {
                colorBox.setBackgroundColor(colors.get(statuses[statuses.length - 1]));
                colorBox.setForegroundColor(colors.get(statuses[statuses.length - 1]));
            }
            colorBox.setSize(new Dimension(BAR_WIDTH, BAR_HEIGHT));
            bar.add(colorBox);
        }
        barGroup.add(bar);
        figure.add(barGroup);

        Figure key = new Figure();
        ToolbarLayout keyLayout = new ToolbarLayout(true);
        keyLayout.setSpacing(5);
        key.setLayoutManager(keyLayout);
        for (String status : statuses) {
            Integer count = counts.get(status);
            // The key lists only statuses that have tasks, as coloured squares followed by labels
            // such as "Done 4".
            if (count > 0) {
                RectangleFigure colorBox = new RectangleFigure();
                colorBox.setBackgroundColor(colors.get(status));
                colorBox.setForegroundColor(colors.get(status));
                colorBox.setSize(new Dimension(COLOR_BOX_WIDTH, COLOR_BOX_WIDTH));
                key.add(colorBox);
                key.add(new Label(status + " " + count));
            }
		}
		// empty labels as spacing before the refresh link
		if (editor.isOutOfDate()) {
			key.add(new Label(""));
			key.add(new Label(""));
			key.add(new Label(""));
            final Label incomingChangesLabel = new Label("Task Board has incoming changes.  Click here to refresh.");
            incomingChangesLabel.setForegroundColor(hyperlinkSettings.getActiveForeground());
            incomingChangesLabel.addMouseListener(new MouseListener() {
                @Override
                public void mouseDoubleClicked(MouseEvent arg0) {
                }
                @Override
                public void mousePressed(MouseEvent arg0) {
                    // refreshArtifacts runs inside the handler, so the wait cursor stays up until
                    // it returns and then switches back to the hand.
                    incomingChangesLabel.setCursor(Cursors.WAIT);
                    editor.refreshArtifacts();
                    incomingChangesLabel.setCursor(Cursors.HAND);
                }
                @Override
                public void mouseReleased(MouseEvent arg0) {
                }
            });
            incomingChangesLabel.setCursor(Cursors.HAND);
            key.add(incomingChangesLabel);
		}
        figure.add(key);
        return figure;
    }

    @Override
    protected void createEditPolicies() {
    }

    /**
     * Seeds every configured status with zero so lookups from createFigure never return null.
     * Tasks whose status is not configured get null here and are skipped, so they are left out of
     * the segments and the key.
     */
    private Map<String, Integer> getCounts() {
        Map<String, Integer> counts = new HashMap<String, Integer>();
        for (String status : editor.getTaskBoardConfiguration().getTasksStatuses()) {
            counts.put(status, 0);
        }
        for (Artifact artifact : editor.getTasksArtifacts()) {
            Integer count = counts.get(artifact.getStatus());
            if (count != null) {
                count++;
                counts.put(artifact.getStatus(), count);
            }
        }
        return counts;
    }

    @SuppressWarnings("deprecation")
    private Map<String, Color> getColors() {
        Map<String, Color> colors = new HashMap<String, Color>();
        String[] statuses = editor.getTaskBoardConfiguration().getTasksStatuses();
		
        if (statuses.length == 2) {
			colors.put(statuses[0], ColorConstants.red);
			colors.put(statuses[1], ColorConstants.green);
		} else if (statuses.length == 3) {
			colors.put(statuses[0], ColorConstants.red);
			colors.put(statuses[1], ColorConstants.yellow);
			colors.put(statuses[2], ColorConstants.green);
		} else if (statuses.length == 4) {
			colors.put(statuses[0], ColorConstants.red);
			// With four statuses, orange goes to the third one when it is named Impeded or Blocked
			// and yellow to the second. Otherwise the two colours are swapped.
			if (statuses[2].equals("Impeded") || statuses[2].equals("Blocked")) {
				colors.put(statuses[1], ColorConstants.yellow);
				colors.put(statuses[2], ColorConstants.orange);
			} else {
				colors.put(statuses[1], ColorConstants.orange);
				colors.put(statuses[2], ColorConstants.yellow);
			}
			colors.put(statuses[3], ColorConstants.green);
        } else if ((statuses.length >= 2) && (statuses.length <= 255)) {
            // With 5 statuses the increment is 51, so the middle three become 204,51,0, then
            // 153,102,0, then 102,153,0, each looked up through Activator by its "r,g,b" string.
            int increment = 255 / statuses.length;
            int red = 255;
            int green = 0;
			colors.put(statuses[0], ColorConstants.red);
            for (int i = 1; i < statuses.length - 1; i++) {
                red -= increment;
                green += increment;
                Color color = Activator.getDefault().getTaskBoardColor(red + "," + green + "," + 0);
				colors.put(statuses[i], color);
			}
			colors.put(statuses[statuses.length - 1], ColorConstants.green);
        } else {
			// show all white otherwise
			for (String key : statuses) {
				colors.put(key, ColorConstants.white);
			}
		}
        return colors;
    }
}
