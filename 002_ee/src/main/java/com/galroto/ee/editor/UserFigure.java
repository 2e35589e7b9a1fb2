/*
 * Builds the Draw2D box that shows one planning board user: a white rectangle with a one-pixel
 * border, a grid row made of an optional team icon, the user text and an expand/collapse icon,
 * and, when the user is expanded, a nested two-column table of user name, full name and email.
 * Pressing the expand/collapse icon flips the user's expanded flag, reports the new state to the
 * editor and asks the editor to refresh its drop target. The editor can highlight the box through
 * setSelected.
 */
package com.galroto.ee.editor;

import com.galroto.ee.Activator;
import com.galroto.ee.planningboard.PlanningBoardUser;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.RectangleFigure;

/**
 * Figure for a PlanningBoardUser
 */
public class UserFigure extends RectangleFigure {

	/**
	 * Model user whose text, expanded flag and details this figure shows; the mouse listener reads
	 * and flips its flag.
	 */
	private PlanningBoardUser user;

	/**
	 * Editor that is told about expand/collapse changes and asked to refresh after them.
	 */
	private PlanningBoardEditor editor;

	/**
	 * Initializes the figure.
	 * 
	 */
	public UserFigure(PlanningBoardUser user, PlanningBoardEditor editor) {

		this.user = user;
		this.editor = editor;

		setBackgroundColor(ColorConstants.white);

		LineBorder border = new LineBorder(1);
		setBorder(border);

		String userText;
		// The placeholder user is matched by identity and shown with a fixed caption; every other
		// user is shown as "name (id)".
		if (user == PlanningBoardUser.UNASSIGNED_USER)
			userText = "Unassigned";
		else
			userText = user.getName() + " (" + user.getId() + ")";

		GridLayout gridLayout = new GridLayout();
		// The column count follows the icons added below: a name such as "Team: Alpha" with id
		// "alpha" gives "Team: Alpha (alpha)", which has a team icon, the text and the expand
		// icon, so three columns; other users get two.
		if (userText.contains("Team:")) {
			gridLayout.numColumns = 3;
		} else {
			gridLayout.numColumns = 2;
		}
		gridLayout.horizontalSpacing = 0; // remove the margin between the icon
		// and the label
		this.setLayoutManager(gridLayout);

		// Same test as the column count, so the team icon is added only when the third column was
		// reserved for it.
		if (userText.contains("Team:")) {
			Label teamLabel = new Label(Activator.getDefault().getImage(
					"team16.png"));
			add(teamLabel);
		}
		// summary
		Label userLabel = new Label(userText);
		add(userLabel);

		// expand/collapse icon
		if (user != null && user != PlanningBoardUser.UNASSIGNED_USER) {
			Label expandCollapseLabel;

			// The icon shows the action a press will perform, so an expanded user gets the
			// collapse image.
			if (user.isExpanded()) {
				expandCollapseLabel = new Label(Activator.getDefault()
						.getImage("collapse.gif"));
				expandCollapseLabel.setToolTip(new Label("Collapse user"));
			} else {
				expandCollapseLabel = new Label(Activator.getDefault()
						.getImage("expand.gif"));
				expandCollapseLabel.setToolTip(new Label("Expand user"));
			}
			add(expandCollapseLabel);

			// Grabbing the spare width and aligning to the end pushes the icon to the right edge
			// of the row.
			GridData gd = new GridData(GridData.GRAB_HORIZONTAL
					| GridData.HORIZONTAL_ALIGN_END);
			gridLayout.setConstraint(expandCollapseLabel, gd);

			expandCollapseLabel.addMouseListener(new MouseListener() {
				public void mouseDoubleClicked(MouseEvent evt) {
					// ignore
				}

				// The current state is read once before both updates, so the editor and the model
				// receive the same new value.
				public void mousePressed(MouseEvent evt) {
					boolean expanded = UserFigure.this.user.isExpanded();
					UserFigure.this.editor.setUserExpanded(
							UserFigure.this.user.getId(), !expanded);
					UserFigure.this.user.setExpanded(!expanded);
					// re-layout the user figures
					editor.refreshDropTarget();
				}

				public void mouseReleased(MouseEvent evt) {
					// ignore
				}
			});
		}

		// add more details if expanded
		if (user != null && user != PlanningBoardUser.UNASSIGNED_USER
				&& user.isExpanded()) {

			// Nested figure with its own two-column grid, so each caption sits beside its value.
			Figure fieldsFigure = new Figure();
			GridLayout fieldsLayout = new GridLayout();
			fieldsLayout.numColumns = 2;
			fieldsFigure.setLayoutManager(fieldsLayout);
			add(fieldsFigure);

			GridData gd = new GridData(GridData.FILL_BOTH);
			// Spanning two columns places the details on a row of their own below the header.
			gd.horizontalSpan = 2;
			setConstraint(fieldsFigure, gd);

			// user name
			Label userNameLabel = new Label("User name:");
			fieldsFigure.add(userNameLabel);
			Label userNameValue = new Label(user.getId());
			fieldsFigure.add(userNameValue);

			// full name
			Label fullNameLabel = new Label("Full name:");
			fieldsFigure.add(fullNameLabel);
			Label fullNameValue = new Label(user.getName());
			fieldsFigure.add(fullNameValue);

			// email
			Label emailLabel = new Label("Email:");
			fieldsFigure.add(emailLabel);
			String email = user.getEmail();
			// A missing email is shown as an empty label rather than passed to Label as null.
			if (email == null)
				email = "";
			Label emailValue = new Label(email);
			fieldsFigure.add(emailValue);
		}
	}

	/**
	 * Set the figure as if it were selected
	 * 
	 * @param selected
	 */
	public void setSelected(boolean selected) {
		// Switches between the selection background and the plain white one that the constructor
		// set.
		if (selected)
			setBackgroundColor(ColorConstants.menuBackgroundSelected);
		else
			setBackgroundColor(ColorConstants.white);
	}
}
