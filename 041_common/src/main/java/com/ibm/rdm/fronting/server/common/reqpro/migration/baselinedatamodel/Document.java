package com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One document in a baseline. Ordering uses only the GUID, so documents with equal GUIDs compare
 * as equal even when their other fields differ.
 */
public class Document implements Comparable<Document> {

	
	
	/**
	 * A string holding the GUID of the document.
	 */
	private String a_sGUID = "";

	/**
	 * A string holding the Name of the document.
	 */
	private String a_sDocName = "";

	/**
	 * A string holding the Description of the document.
	 */
	private String a_sDocDescription = "";

	/**
	 * A string holding the Package GUID of the document.
	 */
	private String a_sPackageGUID = "";

	/**
	 * A string holding the GUID of the document type of the document.
	 */
	private String a_sDocTypeGUID = "";

	/**
	 * A string holding the File Directory of the document. This is the data
	 * path name of System Document.
	 */
	private String a_sDocFileDir = "";

	/**
	 * A string holding the File Name of the document. This is the file name of System Document.
	 */
	private String a_sDocFileName = "";

	/**
	 * A string holding the File Extension of the document. This is the file extension of System Document.
	 */
	private String a_sDocExtension = "";

	/**
	 * The list of requirements in this document. obj = Requirement
	 * 
	 */
	private List a_oReqs = new ArrayList( 0);
	
	/**
	 * The list of history info of this document. obj = VersionInfo
	 * 
	 */
	private List a_oHistory = new ArrayList( 0);
	
	

	/**
	 * The comparison of two Document entries is based only on the GUID
	 * 
	 * @param oObj2
	 *            The Document object that needs to be compared.
	 * 
	 * @return The result of comparing the two GUIDs, or 0 if either GUID is null
	 */
	public int compareTo( Document oObj2) {

		// oObj2 must not be null; getGUID is called on it below and a null argument throws
		// NullPointerException.
		Document a_oDoc2 = null;
		String a_sDoc1GUID = null;
		String a_sDoc2GUID = null;
		int a_iCompareResult = 0;

		a_oDoc2 = oObj2;

		a_sDoc1GUID = this.getGUID();
		a_sDoc2GUID = a_oDoc2.getGUID();

		// When either GUID is null the result is 0, so a document with no GUID counts as equal to
		// every document. That breaks transitivity, and sorting is unreliable when any GUID is
		// null.
		if( a_sDoc1GUID != null && a_sDoc2GUID != null) {
			// String.compareTo orders by UTF-16 code units and is case-sensitive, so a GUID
			// starting "B" (66) sorts before one starting "a" (97). The result is negative when
			// this GUID sorts first.
			a_iCompareResult = a_sDoc1GUID.compareTo( a_sDoc2GUID);
		}

		return a_iCompareResult;
	}

	/**
	 * This method gets the GUID of the document.
	 * 
	 * @return A String holding the GUID of the document.
	 */
	public String getGUID() {
		// Every string field starts as "", so the getters return "" rather than null until a
		// setter stores null.
		return this.a_sGUID;
	}

	/**
	 * This method gets the Name of the document.
	 * 
	 * @return A String holding the Name of the document.
	 */
	public String getDocName() {
		return this.a_sDocName;
	}

	/**
	 * This method gets the Description of the document.
	 * 
	 * @return A String holding the Description of the document.
	 */
	public String getDocDescription() {
		return this.a_sDocDescription;
	}

	/**
	 * This method gets the GUID of the package which contains the document.
	 * 
	 * @return A String holding the GUID of the package which contains the
	 *         document.
	 */
	public String getPackageGUID() {
		return this.a_sPackageGUID;
	}

	/**
	 * This method gets the data path name of the document.
	 * 
	 * @return A String holding the data path name of the document.
	 */
	public String getDocFileDir() {
		return this.a_sDocFileDir;
	}

	/**
	 * This method gets the data file name of the document.
	 * 
	 * @return A String holding the data file name of the document.
	 */
	public String getDocFileName() {
		return this.a_sDocFileName;
	}
	
	/**
	 * This method gets the data file extension of the document.
	 * 
	 * @return A String holding the data file extension of the document.
	 */
	public String getDocExtension() {
		return this.a_sDocExtension;
	}	

	/**
	 * This method gets the requirements of the document.
	 * 
	 * @return An iterator over the requirements of the document.
	 */
	public Iterator getDocReqs() {
		// The iterator runs over the live list, so calling remove on it removes the requirement
		// from the document.
		return a_oReqs.iterator();
	}

	/**
	 * This method gets the history info of the document.
	 * 
	 * @return An iterator over the history info of the document.
	 */
	public Iterator getDocHistory() {
		// This iterator runs over the live history list. Adding an entry through addToHistory or
		// getHistoryList while iterating makes the next call to next throw
		// ConcurrentModificationException.
		return a_oHistory.iterator();
	}

	/**
	 * This method sets the GUID of the document.
	 * 
	 * @param sGUID
	 *            the GUID of the document.
	 */
	public void setGUID( String sGUID) {
		// Null is stored as given, and a document with a null GUID then compares as equal to every
		// other document.
		this.a_sGUID = sGUID;
		return;
	}

	/**
	 * This method sets the name of the document.
	 * 
	 * @param sDocName
	 *            holding the Name of the document.
	 */
	public void setDocName( String sDocName) {
		this.a_sDocName = sDocName;
		return;
	}

	/**
	 * This method sets the description of the document.
	 * 
	 * @param sDocDescription
	 *            holding the Description of the document.
	 */
	public void setDocDescription( String sDocDescription) {
		this.a_sDocDescription = sDocDescription;
		return;
	}

	/**
	 * This method sets the GUID of the package which contains the document.
	 * 
	 * @param sPackageGUID
	 *            holding the GUID of the package which contains the document.
	 */
	public void setPackageGUID( String sPackageGUID) {
		this.a_sPackageGUID = sPackageGUID;
		return;
	}

	/**
	 * This method sets the data path name of the document.
	 * 
	 * @param sDocFileDir
	 *            holding the data path name of the document.
	 */
	public void setDocFileDir( String sDocFileDir) {
		this.a_sDocFileDir = sDocFileDir;
		return;
	}

	/**
	 * This method sets the data file name of the document.
	 * 
	 * @param sDocFileName
	 *            holding the data file name of the document.
	 */
	public void setDocFileName( String sDocFileName) {
		this.a_sDocFileName = sDocFileName;
		return;
	}
	
	/**
	 * This method sets the data file extension of the document.
	 * 
	 * @param sDocExt
	 *            holding the data file extension of the document.
	 */
	public void setDocExtension( String sDocExt) {
		this.a_sDocExtension = sDocExt;
		return;
	}	

	/**
	 * This method adds a Requirement to the Requirements List, ignoring null.
	 * 
	 * @param oReq
	 */
	public void addReq( Requirement oReq) {

		// Null is ignored, so the list never holds null entries; duplicates are still accepted.
		if( oReq != null) {
			this.a_oReqs.add( oReq);
		}

		return;
	}

	/**
	 * This method adds version history entry to the a_oHistory List.
	 * 
	 * @param oVersionInfo
	 */
	public void addToHistory( VersionInfo oVersionInfo) {

		if( oVersionInfo != null) {
			// As in addReq, null is dropped and duplicates are kept. Entries stay in the order
			// they were added.
			this.a_oHistory.add( oVersionInfo);
		}

		return;
	}

	/**
	 * This method gets the List of requirements in this document
	 * 
	 * @return List of requirements in this document
	 */
	public List getReqsList() {
		// The raw live list is returned. Unlike addReq, adding through it bypasses the null check.
		return this.a_oReqs;
	}

	/**
	 * This method gets the List of VersionInfo objects for this document
	 * 
	 * @return List of VersionInfo objects for this document
	 */
	public List getHistoryList() {
		// This is the same list getDocHistory iterates. Adding through it skips the null check in
		// addToHistory.
		return this.a_oHistory;
	}


	/**
	 * @return the GUID of the document type of the document
	 */
	public String getDocTypeGUID() {
		return a_sDocTypeGUID;
	}

	/**
	 * Null is stored as given, replacing the initial "".
	 */
	public void setDocTypeGUID(String sDocTypeGUID) {
		this.a_sDocTypeGUID = sDocTypeGUID;
	}
}
