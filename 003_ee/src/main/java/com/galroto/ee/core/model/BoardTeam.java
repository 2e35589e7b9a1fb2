package com.galroto.ee.core.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.RGB;

public class BoardTeam implements Comparable<BoardTeam> {

    private String name;
   
    private String id;

    private boolean highlight;

    private RGB highlightColor;
    
    private List<BoardTeamMember> teamMembers = new ArrayList<BoardTeamMember>();
    
    private String parentId;
    
    private BoardTeam parent;
    
    /**
     * Creates a new BoardTeam
     * 
     * @param name Name of the new team
     */
    public BoardTeam(String name) {
        this.name = name;
    }
   
    /**
     * Gets the name of this team
     * 
     * @return Name of this team
     */
    public String getName() {
    	if (name == null) return "None";
        return name;
    }

    /**
     * Gets the ID of this team
     * 
     * @return String identifying this team
     */
   public String getId() {
       return id;
    }

   /**
    * Sets the id for this team
    * 
    * @param id The id of this team
    */
   public void setId(String id) {
       this.id = id;
    }
    /**
     * Sets the name of this team
     * 
     * @param name Name of this team
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets whether to highlight work item for this team
     * 
     * @return True for highlight, false otherwise
     */
    public boolean isHighlight() {
        return highlight;
    }

    /**
     * Sets whether to highlight work item for this team
     * 
     * @param highlight True for highlight, false otherwise
     */
    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }
    
    /**
     * Get the highlight color of this team
     * 
     * @return The highlight color
     */
    public RGB getHighlightColor() {
        return highlightColor;
    }
    
    /**
     * Sets the highlight color of this team
     * 
     * @param highlightColor The color to highlight this team
     */
    public void setHighlightColor(RGB highlightColor) {
        this.highlightColor = highlightColor;
    }

    /**
     * Gets the list of team members in this team
     * 
     * @return The list of team members for this team
     */
    public List<BoardTeamMember> getTeamMembers() {
        return teamMembers;
    }

    /**
     * Adds a team member to this team
     * 
     * @param teamMember The team member to add to this team
     */
    public void addTeamMember(BoardTeamMember teamMember) {
        teamMembers.add(teamMember);
    }
    
    /**
     * Removes a team member from this team
     * 
     * @param teamMember The team member to remove from this team
     */
    public void removeTeamMember(BoardTeamMember teamMember) {
        teamMembers.remove(teamMember);
    }

    /**
     * Gets the unique ID for this team's parent (if this team is a sub-team)
     * 
     * @return Unique ID for this team's parent team, or null if there
     *          is no parent
     */
    public String getParentId() {
        return parentId;
    }

    /**
     * Sets the parent id for this team is a sub-team
     * 
     * @param parentId ID for the parent of this team
     */
    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /**
     * Gets the parent of this team (if this team is a sub-team)
     * 
     * @return BoardTeam that is the parent of this team
     */
    public BoardTeam getParent() {
        return parent;
    }

    /**
     * Sets the parent of this team if this team is a sub-team
     * 
     * @param parent BoardTeam that is the parent of this team
     */
    public void setParent(BoardTeam parent) {
        this.parent = parent;
    }
   
    /**
     * Checks to see if this team contains a specific user
     * 
     * @param name Either the name or username to check for in this team
     * @return True if the user is in this team; false otherwise
     */
    public boolean includeUser(String name) {
        BoardTeamMember member = getTeamMember(name);
        if (member != null)
            return true;
        return false;
    }
    
    /**
     * Checks to see if this team is highlighting a specific user
     * 
     * @param name Either the name or username to check for in this team
     * @return True if the user is in this team and will be highlighted; false otherwise
     */
    public boolean highlightUser(String name) {
        BoardTeamMember member = getTeamMember(name);
        if (member != null && member.isHighlight())
            return true;
        return false;
    }
    
    /**
     * Gets the highlight color for a specific user in this team
     * 
     * @param name Either the name or username to check for in this team
     * @return The color to use to highlight this user; null if not to be highlighted or 
     *          is not in this team
     */
    public RGB getHighlightColor(String name) {
        BoardTeamMember member = getTeamMember(name);
        return (member == null ? null : member.getHighlightColor());
    }
    
    /**
     * Gets a specific team member of this team
     * 
     * @param nameOrUserName Either the name or username to check for in this team
     * @return The matching team member; null if the user is not in this team
     */
    public BoardTeamMember getTeamMember(String nameOrUserName) {
        BoardTeamMember member = null;
        for (BoardTeamMember teamMember : teamMembers) {
            String teamMemberName = teamMember.getName();
            if (teamMemberName != null && teamMemberName.equals(nameOrUserName))
                member = teamMember;
            else {
                String teamMemberUserName = teamMember.getUserId();
                if (teamMemberUserName != null && teamMemberUserName.equals(nameOrUserName))
                    member = teamMember;
            }
            if (member != null)
                break;
        }
        return member;
    }
    
    /**
     * Configures this team with data from a team highlighting configuration 
     * 
     * @param teamHighlightingConfiguration The configuration to base this team on
     */
    public void configure(TeamHighlightingConfiguration teamHighlightingConfiguration) {
        // set team highlight settings
        setHighlight(teamHighlightingConfiguration.isHighlight());
        setHighlightColor(teamHighlightingConfiguration.getHighlightColor());
        
        // set team members
        for (BoardTeamMember teamMember : teamHighlightingConfiguration.getTeamMembers()) {
            teamMember.setHighlightColor(teamHighlightingConfiguration.getHighlightingColor(teamMember.getUserId()));
            addTeamMember(teamMember);
        }
    }
    
    /**
     * Gets the string representation of the team
     * 
     * @return String representation of the team, using the full path name for
     *     the team, including the names of parent teams
     */
    public String toString() {
        if (parent == null)
            return getName();
        else {
            StringBuffer fullPath = new StringBuffer(getName());
            BoardTeam teamParent = parent;
            while (teamParent != null) {
                fullPath.insert(0, teamParent.getName() + " > ");
                teamParent = teamParent.getParent();
            }
            
            return fullPath.toString();
        }
    }
    
    /**
     * Compares this team to another object to see if they are equal.
     * 
     * @param compareTo The object to compare this to
     * @return True if the object is equal; false otherwise
     */
    @Override
    public boolean equals(Object compareTo) {
    	if (compareTo instanceof BoardTeam) {
    		BoardTeam compareToTeam = (BoardTeam)compareTo;
    		if (getId() != null) return getId().equals(compareToTeam.getId());
    		if (compareToTeam.getId() != null) return compareToTeam.getId().equals(getId());
	    	return compareToTeam.getName().equals(getName());
    	}
    	return super.equals(compareTo);
    }
    
    /**
     * Gets a hash code for this team.  Use the hash code for the team's full path name.
     * 
     * @return Hash code as an integer 
     */
    @Override
    public int hashCode() {
    	return toString().hashCode();
    }

    /**
     * Compares this team to another.  Compare the full path names, ignoring case.
     * 
     * @param compareTo Team to compare to
     * @return 0 if the objects are equal; a negative value if this is less than compareTo
     *  or a positive value if this is greater than compareTo
     */
    @Override
    public int compareTo(BoardTeam compareTo) {
    	return toString().toUpperCase().compareTo(compareTo.toString().toUpperCase());
    }
}
