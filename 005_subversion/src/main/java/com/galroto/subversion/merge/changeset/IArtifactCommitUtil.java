package com.galroto.subversion.merge.changeset;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Set;

/**
 * Finds the Subversion commits associated with artifacts of a TeamForge
 * site, so that the change sets of artifacts can be merged and the merge's
 * commit message can name the artifacts (ids and titles).
 */
public interface IArtifactCommitUtil {

	/**
	 * Forget the artifacts met so far; call before the first
	 * {@link #getTrackerTaskCommits(String)}.
	 */
	public void initialize();

	/**
	 * The revisions of the commits associated with the artifact, by the URL of
	 * the Subversion repository they were made in.
	 */
	public Map<String, Set<String>> getTrackerTaskCommits(String artifactId) throws RemoteException;

	/**
	 * The artifacts that had commits, in the order they were met.
	 */
	public String[] getArtifactIds();

	/**
	 * The title of an artifact that had commits, or <code>null</code>.
	 */
	public String getArtifactTitle(String artifactId);

	/**
	 * Print the artifact's commits (repository URL, then its revisions) to
	 * the standard output.
	 */
	public void printArtifactCommits(String artifactId);

}
