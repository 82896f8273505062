package com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel;

/**
 * Where a requirement sits in a requirements document: the bookmark that marks it, the document
 * it is in, its position there and the document text last seen for it.
 */
public class ReqDocInfo {

	/**
	 * Every field is null until its setter runs. Setters store values as given, with no checks.
	 */
	private String a_sBookmarkName;

	private String a_sBookmarkDocumentID;

	private String a_sDocumentPosition;

	private String a_sLastDocText;

	public String getBookmarkName() {
		return a_sBookmarkName;
	}

	public void setBookmarkName(String sBookmarkName) {
		this.a_sBookmarkName = sBookmarkName;
	}

	public String getBookmarkDocumentID() {
		return a_sBookmarkDocumentID;
	}

	public void setBookmarkDocumentID(String sBookmarkDocumentID) {
		this.a_sBookmarkDocumentID = sBookmarkDocumentID;
	}

	public void setDocumentPosition(String sDocumentPosition) {
		this.a_sDocumentPosition = sDocumentPosition;
	}

	public void setLastDocText(String sLastDocText) {
		this.a_sLastDocText = sLastDocText;
	}
}
