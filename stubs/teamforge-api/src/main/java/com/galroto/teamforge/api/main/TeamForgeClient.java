// Stand-in for the TeamForge SDK: the client of projects, users, comments, associations and attachments
package com.galroto.teamforge.api.main;

import com.galroto.teamforge.api.internal.AbstractClient;
import com.galroto.teamforge.api.internal.Channel;

import java.rmi.RemoteException;

public class TeamForgeClient extends AbstractClient {
	public TeamForgeClient(Channel channel) {
		super(channel);
	}

	/**
	 * @return the API version of the server, e.g. {@code 8.2.0.0}
	 */
	public String getApiVersion() throws RemoteException {
		return call(String.class, "getApiVersion"); //$NON-NLS-1$
	}

	public boolean isHostedMode() throws RemoteException {
		return call(Boolean.class, "isHostedMode"); //$NON-NLS-1$
	}

	public boolean isSoapRedirectPostOnlyMode() throws RemoteException {
		return call(Boolean.class, "isSoapRedirectPostOnlyMode"); //$NON-NLS-1$
	}

	/**
	 * @return the projects the user can see
	 */
	public ProjectList getProjectList() throws RemoteException {
		return call(ProjectList.class, "getProjectList"); //$NON-NLS-1$
	}

	/**
	 * @return the projects the user is a member of
	 */
	public ProjectList getUserProjectList() throws RemoteException {
		return call(ProjectList.class, "getUserProjectList"); //$NON-NLS-1$
	}

	public ProjectDO getProjectData(String projectId) throws RemoteException {
		return call(ProjectDO.class, "getProjectData", projectId); //$NON-NLS-1$
	}

	public ProjectMemberList getProjectMemberList(String projectId) throws RemoteException {
		return call(ProjectMemberList.class, "getProjectMemberList", projectId); //$NON-NLS-1$
	}

	public UserDO getUserData(String userName) throws RemoteException {
		return call(UserDO.class, "getUserData", userName); //$NON-NLS-1$
	}

	/**
	 * @return the users whose user name, full name or email contains the text
	 */
	public UserList findUsers(String query) throws RemoteException {
		return call(UserList.class, "findUsers", query); //$NON-NLS-1$
	}

	public boolean hasPermission(String projectId, String operation, String objectId) throws RemoteException {
		return call(Boolean.class, "hasPermission", projectId, operation, objectId); //$NON-NLS-1$
	}

	public CommentList getCommentList(String objectId) throws RemoteException {
		return call(CommentList.class, "getCommentList", objectId); //$NON-NLS-1$
	}

	public AssociationList getAssociationList(String objectId) throws RemoteException {
		return call(AssociationList.class, "getAssociationList", objectId); //$NON-NLS-1$
	}

	public void createAssociation(String originId, String targetId, String description) throws RemoteException {
		call(Void.class, "createAssociation", originId, targetId, description); //$NON-NLS-1$
	}

	/**
	 * Fails with {@code IllegalArgumentFault} if the association was made the other way round.
	 */
	public void deleteAssociation(String originId, String targetId) throws RemoteException {
		call(Void.class, "deleteAssociation", originId, targetId); //$NON-NLS-1$
	}

	public AttachmentList listAttachments(String objectId) throws RemoteException {
		return call(AttachmentList.class, "listAttachments", objectId); //$NON-NLS-1$
	}

	/**
	 * @param attachmentId the id of the attachment or of its file
	 */
	public void deleteAttachment(String objectId, String attachmentId) throws RemoteException {
		call(Void.class, "deleteAttachment", objectId, attachmentId); //$NON-NLS-1$
	}

	/**
	 * @return the time of the server in milliseconds
	 */
	public long getCurrentTime() throws RemoteException {
		return call(Long.class, "getCurrentTime"); //$NON-NLS-1$
	}

	/**
	 * Like {@link #hasPermission}, for an operation on any object of the project.
	 */
	public boolean hasGeneralPermission(String projectId, String operation, String objectId) throws RemoteException {
		return call(Boolean.class, "hasGeneralPermission", projectId, operation, objectId); //$NON-NLS-1$
	}

	/**
	 * @return the value of a setting of the server, e.g.
	 *         {@code requireAssociationOnDocumentCreate}, or null if it is not set
	 */
	public String getConfigurationValue(String name) throws RemoteException {
		return call(String.class, "getConfigurationValue", name); //$NON-NLS-1$
	}

	/**
	 * @param includeDerived true to include the changes the server made as a consequence
	 * @return the changes of the object, the latest first
	 */
	public AuditHistoryList getAuditHistoryList(String objectId, boolean includeDerived) throws RemoteException {
		return call(AuditHistoryList.class, "getAuditHistoryList", objectId, includeDerived); //$NON-NLS-1$
	}
}
