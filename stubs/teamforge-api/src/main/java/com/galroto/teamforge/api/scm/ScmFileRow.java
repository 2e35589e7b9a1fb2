// Stand-in for the TeamForge SDK: a file changed by a commit
package com.galroto.teamforge.api.scm;

public class ScmFileRow {
	private String version;

	private ScmFileRow() {
		// made by Gson from the server's answer
	}

	public String getVersion() {
		return version;
	}
}
