package com.galroto.ee.planningboard;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.galroto.ee.model.Artifact;

/** The users of a planning board configuration decide which artifacts the board shows. */
class PlanningBoardUserTest {

	/**
	 * The artifact is unassigned. A named user does not bring it onto the board; only a user with
	 * the UNASSIGNED id does, whatever its display name.
	 */
	@Test
	void unassignedArtifactsAreShownOnlyWhenTheConfigurationHasTheUnassignedUser() {
		Artifact unassigned = new Artifact("artf1", "Unassigned", "Open", "nobody"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		PlanningBoardConfiguration configuration = new PlanningBoardConfiguration();
		configuration.addUser(new PlanningBoardUser("jdoe", "John Doe", null)); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(configuration.includeArtifact(null, unassigned));

		// a user read back from the configuration stands for the unassigned user
		configuration.addUser(new PlanningBoardUser(PlanningBoardConfiguration.UNASSIGNED, "None", null)); //$NON-NLS-1$
		assertTrue(configuration.includeArtifact(null, unassigned));
	}
}
