/*
 * Orders taskboard artifacts by a list of sort fields: each field is compared in turn and the
 * first non-zero result decides, with the artifact id as the last tie-breaker. A null list, or one
 * whose fields all tie, sorts by id alone.
 */
package com.galroto.ee.taskboard;

import com.galroto.ee.model.Artifact;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ArtifactComparator  implements Comparator<Artifact>
{
	private List<ArtifactSortField> artifactSortFields;
	
	public ArtifactComparator(List<ArtifactSortField> artifactSortFields)
	{
		this.artifactSortFields = artifactSortFields;
	}
	
	public List<ArtifactSortField> getArtifactSortFields() 
	{
		return artifactSortFields;
	}

	public int compare(Artifact artifact1, Artifact artifact2)
	{
		if (artifactSortFields != null) 
		{ 
			// The raw Iterator needs the cast on the next line; a list holding anything other than
			// ArtifactSortField throws ClassCastException there.
			Iterator it = artifactSortFields.iterator(); 
			while (it.hasNext()) 
			{ 
				ArtifactSortField artifactSortField = (ArtifactSortField)it.next(); 
				int result = compare(artifact1, artifact2, artifactSortField); 
				if (result != 0) 
				{ 
					return result; 
				} 
			} 
		} 
		
		// Ids compare as text, so for example "10" sorts before "9".
		return artifact1.getId().compareTo(artifact2.getId());
    }

    private int compare(Artifact artifact1, Artifact artifact2, ArtifactSortField artifactSortField) 
    { 
 
        // An unknown type leaves compare at 0, so that field is passed over and the next one
        // decides.
        int compare = 0; 
 	    switch (artifactSortField.getType())
        {
	        case ArtifactSortField.STATUS:
	        	// Status, id and title use String.compareTo, which is case-sensitive and throws
	        	// NullPointerException if either value is null.
	        	compare = artifact1.getStatus().compareTo(artifact2.getStatus());
	        	break;
	        case ArtifactSortField.PRIORITY:
	        	// Numeric fields yield only -1, 0 or 1 by comparison rather than subtraction;
	        	// priority 1 against 3 gives -1 ascending, and 1 once negated for descending.
	        	if (artifact1.getPriority() > artifact2.getPriority())
				{
					compare = 1;
				}
				else if (artifact2.getPriority() > artifact1.getPriority())
				{
					compare = -1;
				}
	        	break;
	        case ArtifactSortField.ESTIMATED_EFFORT:
	        	if (artifact1.getEstimatedEffort() > artifact2.getEstimatedEffort())
				{
					compare = 1;
				}
				else if (artifact2.getEstimatedEffort() > artifact1.getEstimatedEffort())
				{
					compare = -1;
				}
	        	break;
	        case ArtifactSortField.REMAINING_EFFORT:
	        	if (artifact1.getRemainingEffort() > artifact2.getRemainingEffort())
				{
					compare = 1;
				}
				else if (artifact2.getRemainingEffort() > artifact1.getRemainingEffort())
				{
					compare = -1;
				}
	        	break;
	        case ArtifactSortField.ACTUAL_EFFORT:
	        	if (artifact1.getActualEffort() > artifact2.getActualEffort())
				{
					compare = 1;
				}
				else if (artifact2.getActualEffort() > artifact1.getActualEffort())
				{
					compare = -1;
				}
	        	break;
	        case ArtifactSortField.ID:
	        	compare = artifact1.getId().compareTo(artifact2.getId());
	        	break;
	        case ArtifactSortField.TITLE:
	        	compare = artifact1.getTitle().compareTo(artifact2.getTitle());
	        	break;
	        case ArtifactSortField.ASSIGNED_TO:
		        String artifact1Value = "";
		        String artifact2Value = ""; 
		        
		        // Null, blank and the literal "No user" all count as an empty name, so unassigned
		        // artifacts tie with each other and sort before any named one in ascending order.
		        if((artifact1.getAssignedTo() != null) && (artifact1.getAssignedTo().trim().length() != 0) && (!artifact1.getAssignedTo().equals("No user")))
		        {
		        	artifact1Value = artifact1.getAssignedTo();
		        }
		        
		        if((artifact2.getAssignedTo() != null) && (artifact2.getAssignedTo().trim().length() != 0) && (!artifact2.getAssignedTo().equals("No user")))
		        {
		        	artifact2Value = artifact2.getAssignedTo();
		        }
	
		        compare = artifact1Value.compareTo(artifact2Value);
		        break;
	        case ArtifactSortField.RANK:
	        	if (artifact1.getRank() > artifact2.getRank())
				{
					compare = 1;
				}
				else if (artifact2.getRank() > artifact1.getRank())
				{
					compare = -1;
				}
	        	break;
        } 
 
        if (artifactSortField.isDescending()) 
        { 
            compare = (-1) * compare; 
        } 
        return compare; 
    } 
}
