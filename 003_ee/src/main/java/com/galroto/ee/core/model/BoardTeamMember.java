package com.galroto.ee.core.model;

import org.eclipse.swt.graphics.RGB;

/**
 * Member of a team for handling work item highlighting and
 * filtering.
 */
public class BoardTeamMember {

    private String userId;

    private String name;

    private boolean highlight;

    private RGB highlightColor;

    /**
     * Constructor for a team member.
     * 
     * @param userId
     *            Id of the user.
     * @param name
     *            Name of the user.
     * @param highlight
     *            Whether or not to highlight items belonging to or involved with the team member.
     */
    public BoardTeamMember(String userId, String name, boolean highlight) {
        this.userId = userId;
        this.name = name;
        this.highlight = highlight;
    }

    /**
     * Gets the id of the user.
     * 
     * @return The user id.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Gets the name of the user.
     * 
     * @return Name of the user.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets whether or not to highlight items that pertain to the team member.
     * 
     * @return Whether or not the team member should be highlighted.
     */
    public boolean isHighlight() {
        return highlight;
    }

    /**
     * Sets whether or not to highlight items that pertain to the team member.
     *            
     * @param highlight
     *            Whether or not to highlight.
     */
    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }

    /**
     * Gets the highlight color for the team member.
     * 
     * @return The RGB value of the highlight color.
     */
    public RGB getHighlightColor() {
        return highlightColor;
    }

    /**
     * Sets the highlight color for the team member.
     * 
     * @param highlightColor
     *            The RGB to highlight the team member.
     */
    public void setHighlightColor(RGB highlightColor) {
        this.highlightColor = highlightColor;
    }

    /**
     * Compares this team member to another object to see if they are equal.
     * 
     * @param compareTo
     *            The object to compare to.
     * @return True if the object is equal to this team member or false otherwise.
     */
    @Override
    public boolean equals(Object compareTo) {
        if (compareTo instanceof BoardTeamMember) {
            BoardTeamMember compareToTeamMember = (BoardTeamMember) compareTo;
            return compareToTeamMember.getUserId().equals(userId);
        }

        return super.equals(compareTo);
    }

    /**
     * Returns a hash code based on the user id.
     * 
     * @return A hash code for given team member.
     */
    @Override
    public int hashCode() {
        return userId.hashCode();
    }

}
