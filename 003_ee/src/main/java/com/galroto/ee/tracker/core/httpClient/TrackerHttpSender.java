/*
 * Sends the request message of each Axis SOAP call as an HTTP POST through commons-httpclient and
 * sets the server's reply as the call's response message. Each call builds a new HttpClient. Any
 * failure is rethrown as an AxisFault, and the POST is released whether or not the call succeeds.
 */
package com.galroto.ee.tracker.core.httpClient;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * The HTTP transport of the SOAP calls: posts the request message with
 * commons-httpclient and hands on the server's answer.
 */
public class TrackerHttpSender extends BasicHandler {

	private static final long serialVersionUID = 1L;

	public void invoke(MessageContext msgContext) throws AxisFault {
		PostMethod post = new PostMethod(msgContext.getStrProp(MessageContext.TRANS_URL));
		try {
			HttpClient client = new HttpClient();
			// Credentials are registered only when the message context has a user name, and then
			// for any host, realm and scheme.
			if (msgContext.getUsername() != null) {
				client.getState().setCredentials(AuthScope.ANY,
						new UsernamePasswordCredentials(msgContext.getUsername(), msgContext.getPassword()));
			}
			Message request = msgContext.getRequestMessage();
			post.setRequestHeader("SOAPAction", "\"" + msgContext.getSOAPActionURI() + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			post.setRequestEntity(new ByteArrayRequestEntity(request.getSOAPPartAsBytes(),
					request.getContentType(msgContext.getSOAPConstants())));
			client.executeMethod(post);
			String contentType = post.getResponseHeader("Content-Type") == null ? null //$NON-NLS-1$
					: post.getResponseHeader("Content-Type").getValue(); //$NON-NLS-1$
			// The reply is stored with its Content-Type header value, or with null when the reply
			// has no such header.
			msgContext.setResponseMessage(new Message(post.getResponseBody(), false, contentType, null));
		} catch (Exception e) {
			throw AxisFault.makeFault(e);
		} finally {
			post.releaseConnection();
		}
	}
}
