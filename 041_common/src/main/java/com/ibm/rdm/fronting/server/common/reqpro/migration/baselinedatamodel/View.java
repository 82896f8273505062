/*
 * Holds one view from a baseline: its identifying strings, query and display settings, and the
 * requirements it contains. Values go in through setters and addReq and come back out through
 * getters. The requirement list is created with the object and handed out directly, so callers
 * share it and can change it.
 */
package com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Representation of a view data in a baseline that is to be persisted.
 */
public class View {
	
	private String a_sGUID;
	private String a_sViewName;
	/**
	 * Only the description starts as an empty string; every other string field stays null until
	 * set.
	 */
	private String a_sViewDescription = "";
	private String a_sReqTypeID;
	
	private String visibility;
	private String viewProps;
	private String viewQueryDefGuid;
	private String viewType;
	private String secQueryId;
	/**
	 * The GUID of the user the view belongs to.
	 */
	private String viewUserGuid;

	
	/**
	 * Created with the object, so addReq and both readers never meet a null list.
	 */
	private List<Requirement> a_oReqs = new ArrayList<Requirement>();
	
	public String getGUID() {
		return a_sGUID;
	}
	public String getViewName() {
		return a_sViewName;
	}
	public String getViewDescription() {
		return a_sViewDescription;
	}
	public String getReqTypeID() {
		return a_sReqTypeID;
	}
	/**
	 * Iterates the live list, so adding a requirement during iteration makes the iterator fail on
	 * its next step.
	 */
	public Iterator<Requirement> getViewReqs() {
		return a_oReqs.iterator();
	}
	/**
	 * Returns the list itself, not a copy; anything added through it skips the null check in
	 * addReq.
	 */
	public List<Requirement> getReqsList() {
		return a_oReqs;
	}
	public void setGUID(String sGUID) {
		a_sGUID = sGUID;
	}
	public void setViewName(String sViewName) {
		a_sViewName = sViewName;
	}
	public void setViewDescription(String sViewDescription) {
		a_sViewDescription = sViewDescription;
	}
	public void setReqTypeID(String sReqTypeID) {
		a_sReqTypeID = sReqTypeID;
	}
	/**
	 * Null requirements are dropped silently; duplicates are kept, in insertion order.
	 */
	public void addReq(Requirement oReq) {
		if (oReq != null) {
			a_oReqs.add(oReq);
		}
	}
	public String getVisibility() {
		return visibility;
	}
	public void setVisibility(String visibility) {
		this.visibility = visibility;
	}
	public String getViewProps() {
		return viewProps;
	}
	public void setViewProps(String viewProps) {
		this.viewProps = viewProps;
	}
	public String getViewQueryDefGuid() {
		return viewQueryDefGuid;
	}
	public void setViewQueryDefGuid(String viewQueryDefGuid) {
		this.viewQueryDefGuid = viewQueryDefGuid;
	}
	public String getViewType() {
		return viewType;
	}
	public void setViewType(String viewType) {
		this.viewType = viewType;
	}
	public String getSecQueryId() {
		return secQueryId;
	}
	public void setSecQueryId(String secQueryId) {
		this.secQueryId = secQueryId;
	}

	public String getViewUserGuid() {
		return viewUserGuid;
	}

	public void setViewUserGuid(String viewUserGuid) {
		this.viewUserGuid = viewUserGuid;
	}
}
