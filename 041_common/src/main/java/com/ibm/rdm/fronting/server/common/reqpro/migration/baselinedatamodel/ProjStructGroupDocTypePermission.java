package com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel;

/**
 * The rights a user group has on the documents of one document type, as read from
 * Permissions.XML.
 */
public class ProjStructGroupDocTypePermission {

	/**
	 * The rights start at 0 and the name stays null until set. The name has a setter but no
	 * getter.
	 */
	private int a_iDocTypeAccessRights;

	private String a_sDocTypeGUID;

	/**
	 * Set only when the document type was already known from ProjectStructure.XML.
	 */
	private String a_sDocTypeName;

	public int getDocTypeAccessRights() {
		return a_iDocTypeAccessRights;
	}

	public void setDocTypeAccessRights(int iDocTypeAccessRights) {
		this.a_iDocTypeAccessRights = iDocTypeAccessRights;
	}

	public String getDocTypeGUID() {
		return a_sDocTypeGUID;
	}

	public void setDocTypeGUID(String sDocTypeGUID) {
		this.a_sDocTypeGUID = sDocTypeGUID;
	}

	public void setDocTypeName(String sDocTypeName) {
		this.a_sDocTypeName = sDocTypeName;
	}
}
