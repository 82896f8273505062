/*
 * Gathers one user group's identity, its integer access-rights values and three growing lists:
 * document-type permissions, requirement-type permissions and member users. Each list starts empty
 * and is handed out as the live instance rather than a copy. The adders append in call order, so
 * list order follows the order in which the caller added entries. Users can be attached only from
 * code in this package.
 */
package com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel;

import java.util.ArrayList;
import java.util.List;

/**
 * One user group of the project: its default rights from ProjectUserGroups.XML, the
 * per-type rights from Permissions.XML and the users that belong to it.
 */
public class ProjStructGroup {

	private String a_sName;

	private String a_sDesc;

	private String a_sGUID;

	private int a_iProjAccessRights;

	private int a_iDefaultDocTypeAccessRights;

	private int a_iDefaultReqTypeAccessRights;

	private int a_iAttributeAccessRights;

	private int a_iListItemAccessRights;

	/**
	 * Project administration rights from Permissions.XML; bits 1 and 2 both set (3) mean full
	 * administration.
	 */
	private int a_iProjAdminRights;

	/**
	 * Starts empty, so a group with no document-type entries yields an empty list rather than
	 * null.
	 */
	private List<ProjStructGroupDocTypePermission> a_oDocTypePermissions = new ArrayList<ProjStructGroupDocTypePermission>();

	private List<ProjStructGroupReqTypePermission> a_oReqTypePermissions = new ArrayList<ProjStructGroupReqTypePermission>();

	private List<ProjStructUser> a_oUsers = new ArrayList<ProjStructUser>();

	public String getName() {
		return a_sName;
	}

	public void setName(String sName) {
		this.a_sName = sName;
	}

	public void setDesc(String sDesc) {
		this.a_sDesc = sDesc;
	}

	public String getGUID() {
		return a_sGUID;
	}

	public void setGUID(String sGUID) {
		this.a_sGUID = sGUID;
	}

	public void setProjAccessRights(int iProjAccessRights) {
		this.a_iProjAccessRights = iProjAccessRights;
	}

	public void setDefaultDocTypeAccessRights(int iDefaultDocTypeAccessRights) {
		this.a_iDefaultDocTypeAccessRights = iDefaultDocTypeAccessRights;
	}

	public void setDefaultReqTypeAccessRights(int iDefaultReqTypeAccessRights) {
		this.a_iDefaultReqTypeAccessRights = iDefaultReqTypeAccessRights;
	}

	public void setAttributeAccessRights(int iAttributeAccessRights) {
		this.a_iAttributeAccessRights = iAttributeAccessRights;
	}

	public void setListItemAccessRights(int iListItemAccessRights) {
		this.a_iListItemAccessRights = iListItemAccessRights;
	}

	public int getProjAdminRights() {
		return a_iProjAdminRights;
	}

	public void setProjAdminRights(int iProjAdminRights) {
		this.a_iProjAdminRights = iProjAdminRights;
	}

	public List<ProjStructGroupDocTypePermission> getDocTypePermissions() {
		// Returns the same list the adder fills, so a caller's edits change this group directly.
		return a_oDocTypePermissions;
	}

	public void addDocTypePermissions(ProjStructGroupDocTypePermission oDocTypePermission) {
		// Appends as given, with no check for null or for a document type already present.
		a_oDocTypePermissions.add(oDocTypePermission);
	}

	public List<ProjStructGroupReqTypePermission> getReqTypePermissions() {
		return a_oReqTypePermissions;
	}

	public void addReqTypePermissions(ProjStructGroupReqTypePermission oReqTypePermission) {
		// Appends as given, so null entries and repeated requirement types are kept.
		a_oReqTypePermissions.add(oReqTypePermission);
	}

	/**
	 * The users whose group GUID is this group's, in the order they were read.
	 */
	public List<ProjStructUser> getUsers() {
		return a_oUsers;
	}

	/**
	 * Package-private. The user's group GUID is not compared here, so the caller must pass only
	 * users of this group.
	 */
	void addUser(ProjStructUser oUser) {
		a_oUsers.add(oUser);
	}
}
