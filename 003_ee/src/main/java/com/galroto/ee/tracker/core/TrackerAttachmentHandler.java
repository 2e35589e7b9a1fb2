/*
 * Lets Mylyn read and write artifact attachments through the repository's client, which it gets
 * from the connector's client manager. A download maps the attachment attribute to a file id and
 * returns the client's stream. An upload picks the file name, wraps the source in a private
 * Attachment, and passes it to the client with the comment and the monitor. Each checked I/O or
 * remote failure is rethrown as a CoreException with an internal-error status.
 */
package com.galroto.ee.tracker.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Date;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.mylyn.tasks.core.IRepositoryPerson;
import org.eclipse.mylyn.tasks.core.ITask;
import org.eclipse.mylyn.tasks.core.ITaskAttachment;
import org.eclipse.mylyn.tasks.core.RepositoryStatus;
import org.eclipse.mylyn.tasks.core.TaskRepository;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskAttachmentHandler;
import org.eclipse.mylyn.tasks.core.data.AbstractTaskAttachmentSource;
import org.eclipse.mylyn.tasks.core.data.TaskAttachmentMapper;
import org.eclipse.mylyn.tasks.core.data.TaskAttribute;

/**
 * Downloads and uploads the attachments of artifacts through the file storage
 * of the server.
 */
public class TrackerAttachmentHandler extends AbstractTaskAttachmentHandler {

	private final TrackerRepositoryConnector connector;

	public TrackerAttachmentHandler(TrackerRepositoryConnector connector) {
		this.connector = connector;
	}

	@Override
	public boolean canGetContent(TaskRepository repository, ITask task) {
		// Returns true for every task, whatever its state, so reading is always offered.
		return true;
	}

	@Override
	public boolean canPostContent(TaskRepository repository, ITask task) {
		return true;
	}

	@Override
	public InputStream getContent(TaskRepository repository, ITask task, TaskAttribute attachmentAttribute,
			IProgressMonitor monitor) throws CoreException {
		// The mapper's attachment id is what the client receives as the file id of the download.
		String fileId = TaskAttachmentMapper.createFrom(attachmentAttribute).getAttachmentId();
		try {
			// The stream is returned unread, so the caller reads it and closes it.
			return connector.getClientManager().getClient(repository).downloadAttachmentAsStream(task.getTaskId(), fileId);
		} catch (IOException e) {
			throw new CoreException(RepositoryStatus.createInternalError(TrackerCorePlugin.PLUGIN_ID, e.getMessage(), e));
		}
	}

	@Override
	public void postContent(TaskRepository repository, ITask task, AbstractTaskAttachmentSource source,
			String comment, TaskAttribute attachmentAttribute, IProgressMonitor monitor) throws CoreException {
		String fileName = source.getName();
		// A non-empty file name on the attribute overrides the source's name. For example, a
		// source named screenshot.png with a mapped name of bug.png is uploaded as bug.png. A null
		// attribute or an empty mapped name keeps the source's name.
		if (attachmentAttribute != null) {
			String mappedName = TaskAttachmentMapper.createFrom(attachmentAttribute).getFileName();
			if (mappedName != null && !mappedName.isEmpty()) {
				fileName = mappedName;
			}
		}
		try {
			connector.getClientManager().getClient(repository).postAttachment(task.getTaskId(), comment,
					new Attachment(source, fileName), monitor);
		} catch (MalformedURLException e) {
			throw new CoreException(RepositoryStatus.createInternalError(TrackerCorePlugin.PLUGIN_ID, e.getMessage(), e));
		} catch (java.rmi.RemoteException e) {
			throw new CoreException(RepositoryStatus.createInternalError(TrackerCorePlugin.PLUGIN_ID, e.getMessage(), e));
		}
	}

	/**
	 * The attachment to upload: the client reads its content from it as from
	 * an attachment source.
	 */
	private static class Attachment extends AbstractTaskAttachmentSource implements ITaskAttachment {

		private final AbstractTaskAttachmentSource source;
		private String fileName;

		Attachment(AbstractTaskAttachmentSource source, String fileName) {
			this.source = source;
			this.fileName = fileName;
		}

		public InputStream createInputStream(IProgressMonitor monitor) throws CoreException {
			return source.createInputStream(monitor);
		}

		public boolean isLocal() {
			return source.isLocal();
		}

		public long getLength() {
			return source.getLength();
		}

		public String getName() {
			return fileName;
		}

		public String getFileName() {
			return fileName;
		}

		public String getContentType() {
			return source.getContentType();
		}

		public String getDescription() {
			return source.getDescription();
		}

		public IRepositoryPerson getAuthor() {
			return null;
		}

		public String getComment() {
			return null;
		}

		public String getConnectorKind() {
			return TrackerCorePlugin.REPOSITORY_KIND;
		}

		public Date getCreationDate() {
			return null;
		}

		public String getRepositoryUrl() {
			return null;
		}

		public ITask getTask() {
			return null;
		}

		public TaskAttribute getTaskAttribute() {
			return null;
		}

		public TaskRepository getTaskRepository() {
			return null;
		}

		public String getUrl() {
			return null;
		}

		public boolean isDeprecated() {
			return false;
		}

		public boolean isPatch() {
			return false;
		}

		public void setAuthor(IRepositoryPerson author) {
		}

		public void setContentType(String contentType) {
		}

		public void setCreationDate(Date creationDate) {
		}

		public void setDeprecated(boolean deprecated) {
		}

		public void setDescription(String description) {
		}

		/**
		 * This is the only setter that keeps its value, so a rename changes what getName returns
		 * afterwards.
		 */
		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public void setLength(long length) {
		}

		public void setPatch(boolean patch) {
		}

		public void setUrl(String url) {
		}
	}
}
