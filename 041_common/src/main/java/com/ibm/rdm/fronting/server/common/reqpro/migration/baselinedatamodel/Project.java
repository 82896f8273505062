package com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel;

import java.util.ArrayList;
import java.util.List;

/**
 * The root of a parsed baseline: what kind of baseline it is, what it includes, and the
 * documents, views, packages and discussions read from it.
 */
public class Project {

	private String a_sGUID;

	private String a_sLabel;

	private String a_sTimeStamp;

	/**
	 * "Project" for a whole-project baseline; other values name partial baselines.
	 */
	private String a_sBaselineType;

	/**
	 * The three flags are false until set.
	 */
	private boolean a_bHistoryIncluded;

	private boolean a_bDiscsIncluded;

	private boolean a_bTracesIncluded;

	/**
	 * The lists start empty. The add methods accept null and duplicates and keep insertion order.
	 */
	private List<Document> a_oDocs = new ArrayList<Document>();

	private List<View> a_oViews = new ArrayList<View>();

	private List<RqPackage> a_oPackages = new ArrayList<RqPackage>();

	private List<Discussion> a_oDiscussions = new ArrayList<Discussion>();

	public void setGUID(String sGUID) {
		this.a_sGUID = sGUID;
	}

	public void setLabel(String sLabel) {
		this.a_sLabel = sLabel;
	}

	public void setTimeStamp(String sTimeStamp) {
		this.a_sTimeStamp = sTimeStamp;
	}

	public String getBaselineType() {
		return a_sBaselineType;
	}

	public void setBaselineType(String sBaselineType) {
		this.a_sBaselineType = sBaselineType;
	}

	public boolean isHistoryIncluded() {
		return a_bHistoryIncluded;
	}

	public void setHistoryIncluded(boolean bHistoryIncluded) {
		this.a_bHistoryIncluded = bHistoryIncluded;
	}

	public boolean isDiscsIncluded() {
		return a_bDiscsIncluded;
	}

	public void setDiscsIncluded(boolean bDiscsIncluded) {
		this.a_bDiscsIncluded = bDiscsIncluded;
	}

	public boolean isTracesIncluded() {
		return a_bTracesIncluded;
	}

	public void setTracesIncluded(boolean bTracesIncluded) {
		this.a_bTracesIncluded = bTracesIncluded;
	}

	public void addDoc(Document oDoc) {
		a_oDocs.add(oDoc);
	}

	public void addView(View oView) {
		a_oViews.add(oView);
	}

	public void addPackage(RqPackage oPackage) {
		a_oPackages.add(oPackage);
	}

	/**
	 * The root packages of the baseline, in the order they were read.
	 */
	public List<RqPackage> getProjectPkgsList() {
		// This is the live list. It is the only collection here with a getter, and label and
		// timestamp have setters only.
		return a_oPackages;
	}

	public void addDiscussion(Discussion oDiscussion) {
		a_oDiscussions.add(oDiscussion);
	}
}
