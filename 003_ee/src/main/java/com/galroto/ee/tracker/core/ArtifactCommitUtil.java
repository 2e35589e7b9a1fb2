/*
 * Gathers the SVN revisions of the commits linked to one tracker artifact, keyed by a repository
 * URL built from each repository's viewer URL. getTrackerTaskCommits makes every remote call
 * through the one client built in the constructor. It first reads the associations and each
 * commit, then each repository's metadata. getRepositoryPathFromViewerUrl builds the base that
 * replaces the repository directory's root segment, and printArtifactCommits writes the finished
 * map to standard output.
 */
package com.galroto.ee.tracker.core;

import com.galroto.teamforge.api.main.AssociationList;
import com.galroto.teamforge.api.main.AssociationRow;
import com.galroto.teamforge.api.scm.CommitDO;
import com.galroto.teamforge.api.scm.RepositoryDO;
import com.galroto.teamforge.api.scm.ScmFileRow;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ArtifactCommitUtil {

	private static final String http = "http://";
	private static final String https = "https://";

	private static final String svnRepoPath = "/svn/repos/";
	/**
	 * Association target ids starting with this prefix are treated as commits; all other
	 * associations are skipped.
	 */
	private static final String commitPrefix = "cmmt";

	private static final String svn = "SVN";
	private static final String svnroot = "/svnroot/";

	private final String serverurl;
	private final String userid;
	private final String password;

	private TrackerSoapClient connector;

	public ArtifactCommitUtil(String serverurl, String userid, String password) {
		this.serverurl = serverurl;
		this.userid = userid;
		this.password = password;
		// One client is built here and reused for every lookup, so all calls go out with these
		// credentials.
		this.connector = new TrackerSoapClient(serverurl, userid, password, null, null, null, false, null);
	}

	/**
	 * Collects the revisions of the commits associated with the artifact, grouped by SVN repository URL.
	 * 
	 * @throws RemoteException
	 */
    public Map<String, Set<String>> getTrackerTaskCommits(String artifactId) throws RemoteException  {
	    Map<String, Set<String>> repositoryUrlCommitMap = new HashMap<String, Set<String>>();
        AssociationList associations = connector.getAssociationList(artifactId);
        AssociationRow[] asscs = associations.getDataRows();
        Map<String, Set<String>> repositoryIdCommitMap = new HashMap<String, Set<String>>();
        for (final AssociationRow assc : asscs ) {
            String commitId = assc.getTargetId();
            if (commitId.startsWith(commitPrefix)) {
                CommitDO csd = connector.getCommitData(commitId);
                String repositoryId = csd.getFolderId();
                Set<String> commitSet = repositoryIdCommitMap.get(repositoryId);
                if (commitSet == null) {
                    commitSet = new HashSet<String>();
                    repositoryIdCommitMap.put(repositoryId, commitSet);
                }
                
                // Revisions come from each changed file row's version, so the HashSet keeps one
                // entry per distinct version across all commits of a repository.
                for (ScmFileRow sfsr : csd.getFiles().getDataRows()) {
                    String revisionNo = sfsr.getVersion();
                    if (!commitSet.contains(revisionNo)) {
                        commitSet.add(revisionNo);
                    }
                }
            }
        }
        
        for (String repositoryId : repositoryIdCommitMap.keySet()) {
            RepositoryDO rsd = connector.getRepositoryData(repositoryId);
            String type = rsd.getSystemTitle();
            // Repositories whose system title is not exactly "SVN" are left out, so their
            // revisions are dropped from the result.
            if (svn.equals(type)) {
                String repDirectory = rsd.getRepositoryDirectory();
                // base path of the repository
                String repositoryBase = getRepositoryPathFromViewerUrl(rsd.getScmViewerUrl());
                // replace the repository path part
                repDirectory = repDirectory.replaceAll(svnroot, repositoryBase);
                // add to repo map
                repositoryUrlCommitMap.put(repDirectory, repositoryIdCommitMap.get(repositoryId));
            }
        }

	    return repositoryUrlCommitMap;
	}

	public void printArtifactCommits(String artifactId) {
	    try {
	        Map<String, Set<String>> repositoryUrlCommitMap = this.getTrackerTaskCommits(artifactId);
	        for (Map.Entry<String, Set<String>> entry : repositoryUrlCommitMap.entrySet()) {
	            String repUrl = entry.getKey();
	            System.out.println(repUrl);
	            // Each URL line is followed by one tab-indented line of its revisions, each ending
	            // in ", ", in HashSet order.
	            System.out.print("\t");
	            for (String revision : entry.getValue()) {
	                System.out.print(revision + ", ");
	            }
                System.out.println();
	        }
	    } catch (RemoteException e) {
  	        // The exception is printed, not rethrown, so the caller sees no failure and nothing is
  	        // listed.
  	        e.printStackTrace();
	    }
	}
	
	private String getRepositoryPathFromViewerUrl(String scmViewerUrl) {
	    StringBuilder sb = new StringBuilder();

	    String replacement = scmViewerUrl;
	    int index;
	    
	    // Only a scheme at position 0 is stripped and kept; without one, nothing is prepended and
	    // the host is read from the start.
	    index = replacement.indexOf(https);
	    if (index == 0) {
	        replacement = replacement.substring(https.length());
	        sb.append(https);
	    } else {
	        index = replacement.indexOf(http);
	        if (index == 0) {
	            replacement = replacement.substring(http.length());
	            sb.append(http);
	        }
	    }

	    int colonIndex = replacement.indexOf(":");
	    int slashIndex = replacement.indexOf("/");
	    
	    index = (colonIndex >= 0 && colonIndex < slashIndex ? colonIndex : slashIndex);
	    sb.append(replacement.substring(0, index));
	    sb.append(svnRepoPath);
	    
	    return sb.toString();
	}

	
}
