/*
 * Splits a message around a marker into a query name and a host, records a reason code, and turns
 * that reason into display text.
 */
package com.galroto.ee;

public class IgnoredQuery {
	
	private String name;
	private String host;
	private int reason;		
	
	public final static int DIFFERENT_HOST = 0;
	public final static int BAD_URL = 1;
	public final static int UNKNOWN = 2;
	
	public IgnoredQuery(String hostMessage) {
		
		String tempName = null;
		String tempHost = null;
		int tempReason = UNKNOWN;
		
		// The hostMismatch marker is checked first, and the name is the text before it and the
		// host the text after it, so "Q1hostMismatchsrv" gives name "Q1" and host "srv".
		int i = hostMessage.indexOf("hostMismatch");
		if (i != -1) {
			tempReason = DIFFERENT_HOST;
			tempName = hostMessage.substring(0, i);
			tempHost = hostMessage.substring(i + "hostMismatch".length());
		}
		else {
			i = hostMessage.indexOf("badHostUrl");
			if (i != -1) {
				tempReason = BAD_URL;
				tempName = hostMessage.substring(0, i);
				tempHost = hostMessage.substring(i + "badHostUrl".length());
			}
		}
		
		this.name = tempName;
		this.host = tempHost;
		this.reason = tempReason;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getHost() {
		return this.host;
	}
	
	public int getReason() {
		return this.reason;
	}
	
	public String getReasonAsString() {
		StringBuffer temp = new StringBuffer();
		
		switch (this.reason) {
		case DIFFERENT_HOST:
			temp.append(Messages.IgnoredQuery_0);
			break;
		case BAD_URL:
			temp.append(Messages.IgnoredQuery_1);
			break;
		}
		// With neither marker the reason stays UNKNOWN and the host stays null, so the result is
		// just "null)".
		temp.append(this.host + ")");
		
		return temp.toString();
	}
}
