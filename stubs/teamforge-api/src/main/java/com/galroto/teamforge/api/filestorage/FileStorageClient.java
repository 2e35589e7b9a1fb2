// Stand-in for the TeamForge SDK: the client of the file storage (uploads and attachment downloads)
package com.galroto.teamforge.api.filestorage;

import com.galroto.teamforge.api.internal.AbstractClient;
import com.galroto.teamforge.api.internal.Channel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;

import javax.activation.DataHandler;
import javax.activation.DataSource;

/**
 * A file is uploaded in one call ({@link #uploadFile}) or in chunks ({@link #startFileUpload},
 * {@link #write}, {@link #endFileUpload}); its id is then passed to the call that attaches it.
 */
public class FileStorageClient extends AbstractClient {
	public FileStorageClient(Channel channel) {
		super(channel);
	}

	/**
	 * @return the id of the new file
	 */
	public String uploadFile(DataHandler data) throws RemoteException {
		byte[] bytes;
		try (InputStream in = data.getInputStream()) {
			bytes = in.readAllBytes();
		}
		catch (IOException e) {
			throw new RemoteException("Cannot read the file to upload", e); //$NON-NLS-1$
		}
		return call(String.class, "uploadFile", (Object) bytes); //$NON-NLS-1$
	}

	/**
	 * @return the id of the new, empty file
	 */
	public String startFileUpload() throws RemoteException {
		return call(String.class, "startFileUpload"); //$NON-NLS-1$
	}

	public void write(String fileId, byte[] data) throws RemoteException {
		call(Void.class, "write", fileId, data); //$NON-NLS-1$
	}

	public void endFileUpload(String fileId) throws RemoteException {
		call(Void.class, "endFileUpload", fileId); //$NON-NLS-1$
	}

	/**
	 * @return the content of a file attached to the object
	 */
	public DataHandler downloadFileDirect(String objectId, String fileId) throws RemoteException {
		byte[] bytes = call(byte[].class, "downloadFileDirect", objectId, fileId); //$NON-NLS-1$
		if (bytes == null) {
			return null;
		}
		return new DataHandler(new DataSource() {
			public String getContentType() {
				return "application/octet-stream"; //$NON-NLS-1$
			}

			public InputStream getInputStream() {
				return new ByteArrayInputStream(bytes);
			}

			public String getName() {
				return fileId;
			}

			public OutputStream getOutputStream() throws IOException {
				throw new IOException("read only"); //$NON-NLS-1$
			}
		});
	}
}
