// Stand-in for the TeamForge SDK: the client of file release packages and releases
package com.galroto.teamforge.api.frs;

import com.galroto.teamforge.api.internal.AbstractClient;
import com.galroto.teamforge.api.internal.Channel;

import java.rmi.RemoteException;

public class FrsClient extends AbstractClient {
	public FrsClient(Channel channel) {
		super(channel);
	}

	public PackageList getPackageList(String projectId) throws RemoteException {
		return call(PackageList.class, "getPackageList", projectId); //$NON-NLS-1$
	}

	public ReleaseList getReleaseList(String packageId) throws RemoteException {
		return call(ReleaseList.class, "getReleaseList", packageId); //$NON-NLS-1$
	}

	public FrsFileDO getFrsFileData(String fileId) throws RemoteException {
		return call(FrsFileDO.class, "getFrsFileData", fileId); //$NON-NLS-1$
	}

	public PackageDO getPackageData(String packageId) throws RemoteException {
		return call(PackageDO.class, "getPackageData", packageId); //$NON-NLS-1$
	}

	/**
	 * Saves the title, description and status ({@code active} or {@code pending}) of the package.
	 */
	public void setPackageData(PackageDO frsPackage) throws RemoteException {
		call(Void.class, "setPackageData", frsPackage); //$NON-NLS-1$
	}

	/**
	 * Deletes the package with its releases and files.
	 */
	public void deletePackage(String packageId) throws RemoteException {
		call(Void.class, "deletePackage", packageId); //$NON-NLS-1$
	}

	public ReleaseDO getReleaseData(String releaseId) throws RemoteException {
		return call(ReleaseDO.class, "getReleaseData", releaseId); //$NON-NLS-1$
	}

	/**
	 * Saves the title, description, status and maturity of the release.
	 */
	public void setReleaseData(ReleaseDO release) throws RemoteException {
		call(Void.class, "setReleaseData", release); //$NON-NLS-1$
	}

	/**
	 * Deletes the release with its files.
	 */
	public void deleteRelease(String releaseId) throws RemoteException {
		call(Void.class, "deleteRelease", releaseId); //$NON-NLS-1$
	}

	public FrsFileList getFrsFileList(String releaseId) throws RemoteException {
		return call(FrsFileList.class, "getFrsFileList", releaseId); //$NON-NLS-1$
	}

	public void deleteFrsFile(String frsFileId) throws RemoteException {
		call(Void.class, "deleteFrsFile", frsFileId); //$NON-NLS-1$
	}

	/**
	 * Adds a file with the content of an uploaded file (from the file storage client) to the release.
	 * 
	 * @return the new file
	 */
	public FrsFileDO createFrsFile(String releaseId, String fileName, String mimeType, String fileId)
			throws RemoteException {
		return call(FrsFileDO.class, "createFrsFile", releaseId, fileName, mimeType, fileId); //$NON-NLS-1$
	}

	/**
	 * Replaces the content of the file by an uploaded file (from the file storage client).
	 */
	public void setFrsFileContent(String frsFileId, String fileName, String mimeType, String fileId)
			throws RemoteException {
		call(Void.class, "setFrsFileContent", frsFileId, fileName, mimeType, fileId); //$NON-NLS-1$
	}

	/**
	 * @return the content of the file
	 */
	public byte[] getFrsFileContent(String frsFileId) throws RemoteException {
		return call(byte[].class, "getFrsFileContent", frsFileId); //$NON-NLS-1$
	}
}
