/*
 * Orders artifacts by how deep they sit in their parent chain, deeper ones first by default and
 * shallower ones first when reversed is set, with ties ordered by id.
 */
package com.galroto.ee.editor;

import com.galroto.ee.model.Artifact;

import java.util.Comparator;

public class ArtifactUpdateOrderComparator implements Comparator<Artifact> {

    private boolean reversed = false;

    public ArtifactUpdateOrderComparator() {
    }

    public ArtifactUpdateOrderComparator(boolean reversed) {
        this.reversed = reversed;
    }

    public int compare(Artifact artifact1, Artifact artifact2) {
        int dl1 = getDependencyLevel(artifact1);
        int dl2 = getDependencyLevel(artifact2);

        if (reversed) {
            if (dl1 < dl2) {
                return -1;
            } else if (dl1 > dl2) {
                return 1;
            }
        } else {
            // Default case: depths 2 and 0 return -1, so the depth-2 artifact sorts ahead of the
            // root.
            if (dl1 > dl2) {
                return -1;
            } else if (dl1 < dl2) {
                return 1;
            }
        }

        return artifact1.getId().compareTo(artifact2.getId());
    }

    /**
     * Depth is the number of getParentArtifact steps up to a null parent, so a root gives 0 and
     * its child gives 1.
     */
    private int getDependencyLevel(Artifact artifact) {
        int dependencyLevel = 0;
        Artifact parent = artifact;
        while (parent.getParentArtifact() != null) {
            parent = parent.getParentArtifact();
            dependencyLevel++;
        }
        return dependencyLevel;
    }

}
