/*
 * Describes one sort criterion, a field code and a direction, and converts it to and from a
 * display label such as "Priority (descending)". toString builds the label from the private texts
 * and getArtifactSortField parses it back, so a label written by one reads back into the same code
 * and direction. ArtifactComparator reads the code and the flag to order artifacts.
 */
package com.galroto.ee.taskboard;

public class ArtifactSortField 
{
	/**
	 * The codes are plain ints matched in switch statements here and in ArtifactComparator; a new
	 * code needs a text, a branch in both conversions and a comparator case.
	 */
	public static final int ID = 0;
	public static final int PRIORITY = 1;
	public static final int ASSIGNED_TO = 2;
	public static final int STATUS = 3;
	public static final int TITLE = 4;
	public static final int ESTIMATED_EFFORT = 5;
	public static final int REMAINING_EFFORT = 6;
	public static final int ACTUAL_EFFORT = 7;
	public static final int RANK = 8;
	
	private static final String ID_TEXT = "Artifact ID";
	private static final String PRIORITY_TEXT = "Priority";
	private static final String ASSIGNED_TO_TEXT = "Assigned To";
	private static final String STATUS_TEXT = "Status";
	private static final String TITLE_TEXT = "Title";
	private static final String ESTIMATED_EFFORT_TEXT = "Estimated Effort";
	private static final String REMAINING_EFFORT_TEXT = "Remaining Effort";
	private static final String ACTUAL_EFFORT_TEXT = "Actual Effort";
	private static final String RANK_TEXT = "Rank";
	
	private static final String DESCENDING = " (descending)";
	
	/**
	 * The fields are public as well as settable, so callers may change them directly; a fresh
	 * instance sorts by id ascending.
	 */
	public int type = ID;
	public boolean descending = false; 

	public ArtifactSortField()
	{
		
	}
	
	public ArtifactSortField(int type, boolean descending) 
	{ 
		this.descending = descending; 
		this.type = type; 
	} 
 
	public int getType() 
	{ 
		return type; 
	} 
 
	public boolean isDescending() 
	{ 
		return descending; 
	} 
 
	public void setType(int field) 
	{ 
		this.type = field; 
	} 
 
	public void setDescending(boolean descending) 
	{ 
		this.descending = descending; 
	} 
 
	/**
	 * Matches by prefix in the order below and returns null for unknown text, which callers must
	 * handle; a null description throws NullPointerException. Anything after the prefix is ignored
	 * apart from the descending suffix, so "Title xyz" gives TITLE ascending.
	 */
	public static ArtifactSortField getArtifactSortField(String description)
	{
		ArtifactSortField artifactSortField = new ArtifactSortField(); 
		if (description.startsWith(ID_TEXT)) 
		{ 
    		artifactSortField.setType(ID);  
        } 
 		else if (description.startsWith(PRIORITY_TEXT)) 
        { 
    		artifactSortField.setType(PRIORITY);  
        } 
 		else if (description.startsWith(ASSIGNED_TO_TEXT)) 
        { 
    		artifactSortField.setType(ASSIGNED_TO);  
        } 
 		else if (description.startsWith(STATUS_TEXT)) 
        { 
    		artifactSortField.setType(STATUS);  
        } 
 		else if (description.startsWith(TITLE_TEXT)) 
        { 
    		artifactSortField.setType(TITLE);  
        } 
 		else if (description.startsWith(ESTIMATED_EFFORT_TEXT)) 
        { 
    		artifactSortField.setType(ESTIMATED_EFFORT);  
        } 
 		else if (description.startsWith(REMAINING_EFFORT_TEXT)) 
        { 
    		artifactSortField.setType(REMAINING_EFFORT);  
        } 
 		else if (description.startsWith(ACTUAL_EFFORT_TEXT)) 
        { 
    		artifactSortField.setType(ACTUAL_EFFORT);  
        } 
 		else if (description.startsWith(RANK_TEXT)) 
        { 
    		artifactSortField.setType(RANK);  
        } 
 		else
        { 
			return null;  
        } 
		
 		// The suffix check is separate from the prefix match, so "Rank (descending)" yields RANK
 		// with descending set.
 		if (description.endsWith(DESCENDING)) 
 		{ 
			artifactSortField.setDescending(true); 
 		} 
 		
		return artifactSortField; 
	} 
	
	public String toString() 
	{ 
		StringBuffer stringBuffer = new StringBuffer(); 
		// A code outside the known set appends nothing, giving an empty label or just "
		// (descending)", which getArtifactSortField would turn into null.
		switch (type) 
		{ 
        	case ID: 
           		stringBuffer.append(ID_TEXT); 
        		break; 
        	case PRIORITY: 
           		stringBuffer.append(PRIORITY_TEXT); 
        		break; 
        	case ASSIGNED_TO: 
           		stringBuffer.append(ASSIGNED_TO_TEXT); 
        		break; 
        	case STATUS: 
           		stringBuffer.append(STATUS_TEXT); 
        		break; 
        	case TITLE: 
           		stringBuffer.append(TITLE_TEXT); 
        		break; 
        	case ESTIMATED_EFFORT: 
           		stringBuffer.append(ESTIMATED_EFFORT_TEXT); 
        		break; 
        	case REMAINING_EFFORT: 
           		stringBuffer.append(REMAINING_EFFORT_TEXT); 
        		break; 
        	case ACTUAL_EFFORT: 
           		stringBuffer.append(ACTUAL_EFFORT_TEXT); 
        		break; 
         	case RANK: 
           		stringBuffer.append(RANK_TEXT); 
        		break; 
		} 
     
		if (descending) 
		{ 
			stringBuffer.append(DESCENDING); 
		} 
		
		return stringBuffer.toString(); 
	}
}
