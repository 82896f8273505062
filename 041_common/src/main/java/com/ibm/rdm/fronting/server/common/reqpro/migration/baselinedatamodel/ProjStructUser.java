package com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel;

/**
 * One project user as read from ProjectUserGroups.XML, with the group it belongs to.
 */
public class ProjStructUser {

	private String a_sLoginName;

	/**
	 * True when the user signs in through LDAP instead of a project password.
	 */
	private boolean a_bLDAPAuthMode;

	private boolean a_bActive;

	private String a_sFullName;

	private String a_sEmail;

	private String a_sGroupName;

	private String a_sGroupGUID;

	private String a_sGUID;

	public String getLoginName() {
		return a_sLoginName;
	}

	public void setLoginName(String sLoginName) {
		this.a_sLoginName = sLoginName;
	}

	/**
	 * Marks the user as signing in through LDAP.
	 */
	public void setLDAPAuthModeFalg() {
		// Once set, the flag stays true for this object: nothing clears it, and there is no getter
		// for it.
		this.a_bLDAPAuthMode = true;
	}

	public void setActive(boolean bActive) {
		this.a_bActive = bActive;
	}

	public String getFullName() {
		return a_sFullName;
	}

	public void setFullName(String sFullName) {
		this.a_sFullName = sFullName;
	}

	public String getEmail() {
		return a_sEmail;
	}

	public void setEmail(String sEmail) {
		this.a_sEmail = sEmail;
	}

	public void setGroupName(String sGroupName) {
		this.a_sGroupName = sGroupName;
	}

	/**
	 * ProjectStructure uses this to attach users to groups. A user whose group GUID is null is
	 * never attached to any group.
	 */
	String getGroupGUID() {
		return a_sGroupGUID;
	}

	public void setGroupGUID(String sGroupGUID) {
		this.a_sGroupGUID = sGroupGUID;
	}

	public String getGUID() {
		return a_sGUID;
	}

	public void setGUID(String sGUID) {
		this.a_sGUID = sGUID;
	}
}
