// Stand-in for the TeamForge SDK: the client of document folders and documents
package com.galroto.teamforge.api.document;

import com.galroto.teamforge.api.FieldValues;
import com.galroto.teamforge.api.internal.AbstractClient;
import com.galroto.teamforge.api.internal.Channel;

import java.rmi.RemoteException;

/**
 * Documents have versions (1, 2, ...); version 0 means the active one. The content of a version is
 * a file (uploaded first through the file storage client) or a URL.
 */
public class DocumentClient extends AbstractClient {
	public DocumentClient(Channel channel) {
		super(channel);
	}

	/**
	 * @return the root document folder of the project
	 */
	public DocumentFolderDO getRootFolder(String projectId) throws RemoteException {
		return call(DocumentFolderDO.class, "getRootFolder", projectId); //$NON-NLS-1$
	}

	public DocumentFolderDO getDocumentFolderData(String folderId) throws RemoteException {
		return call(DocumentFolderDO.class, "getDocumentFolderData", folderId); //$NON-NLS-1$
	}

	/**
	 * @return the direct sub folders of the folder
	 */
	public DocumentFolderList getDocumentFolderList(String parentId) throws RemoteException {
		return call(DocumentFolderList.class, "getDocumentFolderList", parentId); //$NON-NLS-1$
	}

	public DocumentFolderDO createDocumentFolder(String parentId, String title, String description)
			throws RemoteException {
		return call(DocumentFolderDO.class, "createDocumentFolder", parentId, title, description); //$NON-NLS-1$
	}

	/**
	 * Deletes the folder with its sub folders and documents.
	 */
	public void deleteDocumentFolder(String folderId) throws RemoteException {
		call(Void.class, "deleteDocumentFolder", folderId); //$NON-NLS-1$
	}

	public void moveDocumentFolder(String folderId, String newParentId) throws RemoteException {
		call(Void.class, "moveDocumentFolder", folderId, newParentId); //$NON-NLS-1$
	}

	/**
	 * @return the documents of the folder, each in its active version
	 */
	public DocumentList getDocumentList(String folderId) throws RemoteException {
		return call(DocumentList.class, "getDocumentList", folderId); //$NON-NLS-1$
	}

	/**
	 * @return every version of the document, the latest first
	 */
	public DocumentList getDocumentVersionList(String documentId) throws RemoteException {
		return call(DocumentList.class, "getDocumentVersionList", documentId); //$NON-NLS-1$
	}

	/**
	 * @param version the version, 0 for the active one
	 */
	public DocumentDO getDocumentData(String documentId, int version) throws RemoteException {
		return call(DocumentDO.class, "getDocumentData", documentId, version); //$NON-NLS-1$
	}

	/**
	 * Creates a document whose first version is the uploaded file (file name, MIME type and file
	 * id) or the URL; with an association id the document is associated with that object.
	 */
	public DocumentDO createDocument(String folderId, String title, String description, String versionComment,
			String status, boolean createLocked, String fileName, String mimeType, String fileId, String url,
			FieldValues flexFields, String associationId, String associationDescription) throws RemoteException {
		return call(DocumentDO.class, "createDocument", folderId, title, description, versionComment, status, //$NON-NLS-1$
				createLocked, fileName, mimeType, fileId, url, flexFields, associationId, associationDescription);
	}

	/**
	 * Saves the title, description, status, lock and flex fields of the document; a file id or URL
	 * adds a new version with that content, which becomes the active one.
	 */
	public void setDocumentData(DocumentDO document, String versionComment, String fileName, String mimeType,
			String fileId, String url) throws RemoteException {
		call(Void.class, "setDocumentData", document, versionComment, fileName, mimeType, fileId, url); //$NON-NLS-1$
	}

	public void deleteDocument(String documentId) throws RemoteException {
		call(Void.class, "deleteDocument", documentId); //$NON-NLS-1$
	}

	public void moveDocument(String documentId, String folderId) throws RemoteException {
		call(Void.class, "moveDocument", documentId, folderId); //$NON-NLS-1$
	}

	public void setActiveVersion(String documentId, int version) throws RemoteException {
		call(Void.class, "setActiveVersion", documentId, version); //$NON-NLS-1$
	}

	/**
	 * @param version the version, 0 for the active one
	 * @return the content of the file of the version
	 */
	public byte[] getDocumentFileContent(String documentId, int version) throws RemoteException {
		return call(byte[].class, "getDocumentFileContent", documentId, version); //$NON-NLS-1$
	}

	/**
	 * @return the fields of the documents of the project, in display order
	 */
	public OrderedDocumentFolderFieldRow[] getOrderedDocumentFolderFields(String projectId) throws RemoteException {
		return call(OrderedDocumentFolderFieldRow[].class, "getOrderedDocumentFolderFields", projectId); //$NON-NLS-1$
	}
}
