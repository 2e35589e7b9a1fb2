/*
 * Supplies the IArtifactCommitUtil interface by creating a new ArtifactCommitUtil for the given
 * server URL and credentials on each call.
 */
package com.galroto.ee.subversion;

import com.galroto.subversion.merge.changeset.IArtifactCommitUtil;
import com.galroto.subversion.merge.changeset.IArtifactCommitUtilProvider;

public class ArtifactCommitUtilProvider implements IArtifactCommitUtilProvider {

	@Override
	public IArtifactCommitUtil getArtifactCommitUtil(String serverurl,
			String userid, String password) {
		return new ArtifactCommitUtil(serverurl, userid, password);
	}

}
