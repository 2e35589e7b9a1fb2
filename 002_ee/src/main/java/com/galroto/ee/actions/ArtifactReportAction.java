package com.galroto.ee.actions;

import com.galroto.ee.model.Artifact;
import com.galroto.teamforge.api.Connection;

import org.eclipse.jface.action.Action;

/**
 * A report on a set of artifacts (e.g. a chart), offered by the providers of
 * the extension point <code>com.galroto.ee.artifactReportActionProviders</code>.
 * The caller sets the artifacts and the title before running it.
 */
public abstract class ArtifactReportAction extends Action {

	private Artifact[] artifacts = new Artifact[0];

	private String title;

	private Connection connection;

	public Artifact[] getArtifacts() {
		return artifacts;
	}

	public void setArtifacts(Artifact[] artifacts) {
		this.artifacts = artifacts;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The connection to the TeamForge site of the artifacts.
	 */
	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}
}
