package com.galroto.ee.editor;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Interface implemented by artifact editors.
 */
public interface IArtifactEditor {

	/**
	 * Refreshes the artifacts.
	 */
	public void refreshArtifacts(IProgressMonitor monitor);
		
	public void setDirty(boolean dirty);
	
	public void refreshBoard();

}
