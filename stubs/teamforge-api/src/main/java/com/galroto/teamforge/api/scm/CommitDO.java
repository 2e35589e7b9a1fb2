// Stand-in for the TeamForge SDK: the data of a commit
package com.galroto.teamforge.api.scm;

public class CommitDO {
	private String folderId;
	private ScmFileList files;

	private CommitDO() {
		// made by Gson from the server's answer
	}

	public String getFolderId() {
		return folderId;
	}

	public ScmFileList getFiles() {
		return files;
	}
}
