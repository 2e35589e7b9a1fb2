package com.galroto.desktop;

/**
 * A site that knows how a commit log message mentioning an artifact looks.
 */
public interface IArtifactLogMessageProvider {

	/**
	 * The log message for the artifact, or <code>null</code> to leave it to the
	 * next provider up the tree.
	 * 
	 * @param kind
	 *            the kind of the artifact's site, e.g. <code>teamforge</code>
	 * @param artifactId
	 *            the id of the artifact
	 * @param title
	 *            the title of the artifact
	 */
	public String getArtifactLogMessage(String kind, String artifactId, String title);
}
