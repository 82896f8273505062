package com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The structure of a project baseline: the project's own details from Project.XML, its
 * requirement types, attributes and document types from ProjectStructure.XML, its users and
 * groups from ProjectUserGroups.XML and its version history from ProjectHistory.XML.
 */
public class ProjectStructure {

	private String a_sName;

	private String a_sGUID;

	private String a_sDesc;

	private String a_sPrefix;

	/**
	 * These are Boolean objects, so null stands for never set.
	 */
	private Boolean a_bDocWordFormat;

	private Boolean a_bSecEnabled;

	private ArrayList<ReqType> a_oReqTypes = new ArrayList<ReqType>();

	private ArrayList<ReqTypeAttr> a_oReqTypeAttrs = new ArrayList<ReqTypeAttr>();

	private ArrayList<DocType> a_oDocTypes = new ArrayList<DocType>();

	private List<ProjStructUser> a_oUsers = new ArrayList<ProjStructUser>();

	/**
	 * Groups keyed by GUID, in the order they were read.
	 */
	private Map<String, ProjStructGroup> a_oGroups = new LinkedHashMap<String, ProjStructGroup>();

	private List<VersionInfo> a_oProjHistory = new ArrayList<VersionInfo>();

	public void setName(String sName) {
		this.a_sName = sName;
	}

	public String getGUID() {
		return a_sGUID;
	}

	public void setGUID(String sGUID) {
		this.a_sGUID = sGUID;
	}

	public String getDesc() {
		return a_sDesc;
	}

	public void setDesc(String sDesc) {
		this.a_sDesc = sDesc;
	}

	public void setPrefix(String sPrefix) {
		this.a_sPrefix = sPrefix;
	}

	public void setDocWordFormat(Boolean bDocWordFormat) {
		this.a_bDocWordFormat = bDocWordFormat;
	}

	public void setSecEnabled(Boolean bSecEnabled) {
		this.a_bSecEnabled = bSecEnabled;
	}

	/**
	 * The live list is returned, so changes to it are seen by getReqTypeForGUID.
	 */
	public ArrayList<ReqType> getReqTypes() {
		return a_oReqTypes;
	}

	public void addReqType(ReqType oReqType) {
		a_oReqTypes.add(oReqType);
	}

	/**
	 * The first requirement type with the given GUID, or null.
	 */
	public ReqType getReqTypeForGUID(String sGUID) {
		// This is a linear scan with an exact, case-sensitive match. A null sGUID matches nothing
		// and returns null.
		for (ReqType oReqType : a_oReqTypes) {
			if (sGUID != null && sGUID.equals(oReqType.getGUID())) {
				return oReqType;
			}
		}
		return null;
	}

	public void addReqTypeAttr(ReqTypeAttr oReqTypeAttr) {
		a_oReqTypeAttrs.add(oReqTypeAttr);
	}

	/**
	 * The first requirement type attribute with the given GUID, or null.
	 */
	public ReqTypeAttr getReqTypeAttrForGUID(String sGUID) {
		for (ReqTypeAttr oReqTypeAttr : a_oReqTypeAttrs) {
			if (sGUID != null && sGUID.equals(oReqTypeAttr.getGUID())) {
				return oReqTypeAttr;
			}
		}
		return null;
	}

	public ArrayList<DocType> getDocTypes() {
		return a_oDocTypes;
	}

	public void addDocType(DocType oDocType) {
		a_oDocTypes.add(oDocType);
	}

	/**
	 * The first document type with the given GUID, or null.
	 */
	public DocType getDocTypeForGUID(String sGUID) {
		for (DocType oDocType : a_oDocTypes) {
			if (sGUID != null && sGUID.equals(oDocType.getGUID())) {
				return oDocType;
			}
		}
		return null;
	}

	/**
	 * Adds the user, and adds it to its group when that group is already known; a group read
	 * later picks up its users in addGroup.
	 */
	public void addUser(ProjStructUser oUser) {
		a_oUsers.add(oUser);
		// A user whose group is not yet known is attached later, when addGroup scans the users
		// read so far.
		ProjStructGroup oGroup = oUser.getGroupGUID() == null ? null : a_oGroups.get(oUser.getGroupGUID());
		if (oGroup != null) {
			oGroup.addUser(oUser);
		}
	}

	/**
	 * Adds the group under its GUID, with the users already read for it.
	 */
	public void addGroup(ProjStructGroup oGroup) {
		// A group with a null GUID is stored under the null key but gets no users. A second group
		// with an equal GUID replaces the first in the map, keeping the first one's place in the
		// order.
		a_oGroups.put(oGroup.getGUID(), oGroup);
		// Every matching user is added again, with no check for users already listed. Calling
		// addGroup twice with the same group object lists each of its users twice, and a replacing
		// group with the same GUID also picks up users already attached to the one it replaced.
		for (ProjStructUser oUser : a_oUsers) {
			if (oGroup.getGUID() != null && oGroup.getGUID().equals(oUser.getGroupGUID())) {
				oGroup.addUser(oUser);
			}
		}
	}

	/**
	 * The live map of groups keyed by GUID.
	 */
	public Map<String, ProjStructGroup> getGroups() {
		return a_oGroups;
	}

	public List<VersionInfo> getProjHistory() {
		return a_oProjHistory;
	}

	public void addToHistory(VersionInfo oVersionInfo) {
		a_oProjHistory.add(oVersionInfo);
	}
}
