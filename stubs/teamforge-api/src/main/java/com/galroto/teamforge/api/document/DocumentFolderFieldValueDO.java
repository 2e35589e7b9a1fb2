// Stand-in for the TeamForge SDK: a value of a document folder field
package com.galroto.teamforge.api.document;

public class DocumentFolderFieldValueDO {
	private String id;
	private String value;
	private String valueClass;
	private boolean isDefault;

	private DocumentFolderFieldValueDO() {
		// made by Gson from the server's answer
	}

	public String getId() {
		return id;
	}

	public String getValue() {
		return value;
	}

	public String getValueClass() {
		return valueClass;
	}

	public boolean getIsDefault() {
		return isDefault;
	}
}
