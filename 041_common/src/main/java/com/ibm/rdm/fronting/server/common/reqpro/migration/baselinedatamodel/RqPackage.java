package com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A package tree node. Its String fields start as "" rather than null, and the four child lists
 * are created empty. The URL field is the only one left null until it is set.
 */
public class RqPackage implements Comparable<RqPackage>{

	/**
	 * The GUID is the sort key used by compareTo. getGUID returns exactly what was set, so setting
	 * null here replaces the "" default.
	 */
	private String a_sGUID;
	private String a_sPackageName;
	private String a_sPackageDescription;
	private String a_sID;
	private String a_sParentPkgID;
	private List<Requirement> a_oReqs;
	private List<Document> a_oDocs;
	private List<View> a_oViews;
	private List<RqPackage> a_oPkgs;
	private String rrsURL;
	
	/**
     * Basic constructor to set up the RqPackage instance.
     */
	public RqPackage()
	{
		super();
		a_sGUID = "";
		a_sPackageName = "";
		a_sPackageDescription = "";
		a_sID = "";
		a_sParentPkgID = "";
		
		// The lists are created once and never replaced, so the list getters and iterators never
		// see null.
		a_oReqs = new ArrayList<Requirement>();
		a_oDocs = new ArrayList<Document>();
		a_oViews = new ArrayList<View>();
		a_oPkgs = new ArrayList<RqPackage>();
	}
	/**
	 * Compare this RqPackage object to another.
	 */
	@Override
	public int compareTo(RqPackage oObj2) 
	{
		int a_iCompareResult = 0;

		RqPackage a_oDoc2 = oObj2;
		
	    String a_sDoc1GUID = null;
	    String a_sDoc2GUID = null;
	    
	    a_sDoc1GUID = this.getGUID();
	    a_sDoc2GUID = a_oDoc2.getGUID();
	    
	    // The GUIDs default to "", so this test only fails when one was set to null. In that case
	    // the packages compare equal.
	    if( (a_sDoc1GUID != null) && (a_sDoc2GUID != null) )
	    {
	        // String.compareTo is case-sensitive and works character by character. For example,
	        // "Apple" sorts before "apple" because 'A' (65) is less than 'a' (97).
	        a_iCompareResult = a_sDoc1GUID.compareTo(a_sDoc2GUID);
	    }
	    
	    return a_iCompareResult;
	}
	
	
    public String getRrsURL() {
		return rrsURL;
	}
	public void setRrsURL(String rrsURL) {
		this.rrsURL = rrsURL;
	}
	/**
     * Get the package's GUID.
     * 
     * @return A String containing the package's GUID value.
     */
	public String getGUID()
	{
		return a_sGUID;
	}
	/**
	 * Get the package's name.
	 * 
	 * @return A String containing the package's name value.
	 */
	public String getName()
	{
		return a_sPackageName;
	}
	/**
	 * Get the package's description.
	 * 
	 * @return A String containing the package's description value.
	 */
	public String getDesc()
	{
		return a_sPackageDescription;
	}
	/**
	 * Get the package's ID.
	 * 
	 * @return A String containing the package's ID value.
	 */
	public String getID()
	{
		return a_sID;
	}
	/**
	 * Get the package's parent package ID.
	 * 
	 * @return A String containing the package's parent package ID value.
	 */
	public String getParentPkgID()
	{		
		return a_sParentPkgID;
	}
	/**
	 * Get the package's requirements, in an iteratable list.
	 * 
	 * @return An Iterator of the package's requirements. 
	 */
	public Iterator<Requirement> getReqs()
	{		
		// The iterator runs over the live list. If requirements are added through addReq or
		// getReqsList while it is in use, the next call to next() throws
		// ConcurrentModificationException.
		return a_oReqs.iterator();
	}
	/**
	 * Get the package's documents, in an iteratable list.
	 * 
	 * @return An Iterator of the package's documents. 
	 */
	public Iterator<Document> getDocs()
	{
		return a_oDocs.iterator();
	}
	/**
	 * Get the package's views, in an iteratable list.
	 * 
	 * @return An Iterator of the package's views. 
	 */
	public Iterator<View> getViews()
	{		
		return a_oViews.iterator();
	}
	/**
	 * Get the package's packages, in an iteratable list.
	 * 
	 * @return An Iterator of the package's packages. 
	 */
	public Iterator<RqPackage> getPkgs()
	{		
		return a_oPkgs.iterator();
	}
	/**
	 * Set the package's GUID.
	 * 
	 * @param sGUID The package's GUID.
	 */
	public void setGUID(String sGUID)
	{
		// Any string is accepted, including null. A null GUID makes compareTo treat this package
		// as equal to every other package.
		a_sGUID = sGUID;
	}
	/**
	 * Sets the package's name.
	 * 
	 * @param sPackageName The package's name.
	 */
	public void setName(String sPackageName)
	{
		a_sPackageName = sPackageName;
	}
	/**
	 * Sets the package's description.
	 * 
	 * @param sPackageDescription The package's description.
	 */
	public void setDesc(String sPackageDescription)
	{
		a_sPackageDescription = sPackageDescription;
	}
	/**
	 * Sets the package's ID.
	 * 
	 * @param sPackageID The package's ID.
	 */
	public void setID(String sPackageID)
	{		
		a_sID = sPackageID;
	}
	/**
	 * Sets the package's parent package ID.
	 * 
	 * @param sParentPkgID The package's parent package ID.
	 */
	public void setParentPkgID(String sParentPkgID)
	{
		a_sParentPkgID = sParentPkgID;
	}
	/**
	 * Add a requirement to the package's requirements list (array list).
	 * 
	 * @param oReq The requirement to add to the package.
	 */
	public void addReq(Requirement oReq)
	{
		// Null is ignored. Duplicates are kept, so a requirement added twice appears twice.
		if(oReq != null)
		{
			a_oReqs.add(oReq);
		}
	}
	/**
	 * Gets the package's list of requirements (array list).
	 * 
	 * @return An array list the package's of requirements (array list).
	 */	
	public List<Requirement> getReqsList() {
		// Returns the backing list, not a copy. Changes made through it show up in getReqs, and
		// values added this way skip addReq's null check.
		return a_oReqs;
	}
	/**
	 * Add a document to the documents list (array list).
	 * 
	 * @param oDoc The document to add to the package.
	 */
	public void addDoc(Document oDoc)
	{
		if(oDoc != null)
		{
			a_oDocs.add(oDoc);
		}
	}
	/**
	 * Gets the package's list of documents (array list).
	 * 
	 * @return An array list of the package's of documents (array list).
	 */	
	public List<Document> getDocsList() {
		return a_oDocs;
	}	
	/**
	 * Add a view to the package's views list.
	 * 
	 * @param oView The view to add to the given package.
	 */
	public void addView(View oView)
	{
		if(oView != null)
		{
			a_oViews.add(oView);
		}
	}
	/**
	 * Gets the package's list of views (array list).
	 * 
	 * @return An array list of the package's views (array list).
	 */	
	public List<View> getViewsList() {
		return a_oViews;
	}
	/**
	 * Add a package to the Packages list.
	 * 
	 * @param oPkg The package to add to the given package.
	 */
	public void addPkg(RqPackage oPkg)
	{
		// Adding a child does not set its parent package ID. The caller keeps setParentPkgID
		// consistent with the tree.
		if(oPkg != null)
		{
			a_oPkgs.add(oPkg);
		}
	}	
	/**
	 * Gets the package's list of packages (array list).
	 * 
	 * @return An array list of packages.
	 */	
	public List<RqPackage> getPkgsList() {
		return a_oPkgs;
	}
}
