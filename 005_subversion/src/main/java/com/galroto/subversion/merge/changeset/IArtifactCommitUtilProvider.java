package com.galroto.subversion.merge.changeset;

/**
 * Gives the {@link IArtifactCommitUtil} of a TeamForge site; contributed to
 * the extension point
 * <code>com.galroto.ee.subversion.artifactCommitUtilProviders</code>.
 */
public interface IArtifactCommitUtilProvider {

	/**
	 * @param serverurl
	 *            the URL of the TeamForge site
	 * @param userid
	 *            the user name of the account
	 * @param password
	 *            the password of the account
	 */
	public IArtifactCommitUtil getArtifactCommitUtil(String serverurl, String userid, String password);

}
