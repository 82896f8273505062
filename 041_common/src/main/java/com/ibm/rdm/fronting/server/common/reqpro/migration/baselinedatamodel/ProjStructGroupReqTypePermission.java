package com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel;

/**
 * The rights a user group has on the requirements of one requirement type, as read from
 * Permissions.XML.
 */
public class ProjStructGroupReqTypePermission {

	private int a_iReqTypeAccessRights;

	/**
	 * The text, trace and name rights have setters but no getters here, and each starts at 0 until
	 * set.
	 */
	private int a_iReqTypeTextAccessRights;

	private int a_iReqTypeTraceRights;

	private int a_iReqTypeNameRights;

	private String a_sReqTypeGUID;

	/**
	 * Set only when the requirement type was already known from ProjectStructure.XML.
	 */
	private String a_sReqTypeName;

	public int getReqTypeAccessRights() {
		return a_iReqTypeAccessRights;
	}

	public void setReqTypeAccessRights(int iReqTypeAccessRights) {
		this.a_iReqTypeAccessRights = iReqTypeAccessRights;
	}

	public void setReqTypeTextAccessRights(int iReqTypeTextAccessRights) {
		this.a_iReqTypeTextAccessRights = iReqTypeTextAccessRights;
	}

	public void setReqTypeTraceRights(int iReqTypeTraceRights) {
		this.a_iReqTypeTraceRights = iReqTypeTraceRights;
	}

	public void setReqTypeNameRights(int iReqTypeNameRights) {
		this.a_iReqTypeNameRights = iReqTypeNameRights;
	}

	/**
	 * Null until setReqTypeGUID is called.
	 */
	public String getReqTypeGUID() {
		return a_sReqTypeGUID;
	}

	public void setReqTypeGUID(String sReqTypeGUID) {
		this.a_sReqTypeGUID = sReqTypeGUID;
	}

	public void setReqTypeName(String sReqTypeName) {
		this.a_sReqTypeName = sReqTypeName;
	}
}
