// Stand-in for the TeamForge SDK: the changes of an object, the latest first
package com.galroto.teamforge.api.main;

public class AuditHistoryList {
	private AuditHistoryRow[] dataRows;

	private AuditHistoryList() {
		// made by Gson from the server's answer
	}

	public AuditHistoryRow[] getDataRows() {
		return dataRows;
	}
}
