// Stand-in for the TeamForge SDK: the files changed by a commit
package com.galroto.teamforge.api.scm;

public class ScmFileList {
	private ScmFileRow[] dataRows;

	private ScmFileList() {
		// made by Gson from the server's answer
	}

	public ScmFileRow[] getDataRows() {
		return dataRows;
	}
}
