package com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Package security entry that uses the raw Comparable, so compareTo throws ClassCastException for
 * anything that is not a PackageSecurity. The access rights are stored exactly as given, with none
 * of the conversion Group applies.
 */
public class PackageSecurity implements Comparable {
	
	
	
	/**
	 * The Name of the Package Security.
	 */
	private String a_sName;
	
	/**
	 * The GUID of the Package Security.
	 */
	private String a_sGUID;
	
	/**
	 * The Package Access Rights for the Package Security.
	 */
	private String a_sPackageAccessRights;
	
	/**
	 * The Requirement Access Rights for the Package Security.
	 */
	private String a_sRequirementAccessRights;
	
	/**
	 * The Document Access Rights for the Package Security.
	 */
	private String a_sDocumentAccessRights;
	
	/**
	 * The View Access Rights for the Package Security.
	 */
	private String a_sViewAccessRights;

	/**
	 * The Package Security Groups
	 */
	private List a_oGroups = new ArrayList();
	
	/**
	 * The Package Security Group
	 */
	private List a_oGroup = new ArrayList();
	
	/**
	 * The comparison of two Package Security entries is based only on the GUID
	 * 
	 * @param oObj2
	 * 				The Package Security object that needs to be compared.
	 * 
	 * @return The result of comparing the two GUIDs, or 0 if either GUID is null
	 */
	public int compareTo( Object oObj2) {
		
		// A null oObj2 passes the cast below and then throws NullPointerException at getGUID.
		PackageSecurity a_oDoc2 = null;
		String a_sDoc1GUID = null;
		String a_sDoc2GUID = null;
		int a_iCompareResult = 0;
		
		a_oDoc2 = (PackageSecurity) oObj2;
		
		a_sDoc1GUID = this.getGUID();
		a_sDoc2GUID = a_oDoc2.getGUID();
		
		// If either GUID is null the result is 0, which treats the two entries as equal.
		if( a_sDoc1GUID != null && a_sDoc2GUID != null ) {
			
			a_iCompareResult = a_sDoc1GUID.compareTo( a_sDoc2GUID);
			
		}
		
		return a_iCompareResult;
	}
	
	public String getGUID() {
		
		return this.a_sGUID;
	}
	
	public String getName() {
		
		return this.a_sName;
	}
	
	public String getPackageAccessRights() {
		
		// The stored code is returned unchanged, so "3" stays "3", whereas Group would return
		// "Read-Update".
		return this.a_sPackageAccessRights;
	}
	
	public String getRequirementAccessRights() {
		
		return this.a_sRequirementAccessRights;
	}
	
	public String getDocumentAccessRights() {
		
		return this.a_sDocumentAccessRights;
	}
	
	public String getViewAccessRights() {
		return this.a_sViewAccessRights;
		
	}
	
	/**
	 * This iterates the Group list, a_oGroup, not the PackageSecurity list that getGroupsList
	 * returns.
	 */
	public Iterator getGroup() {
		return a_oGroup.iterator();
	}
	
	public void setGUID( String sGUID ) {
		// Null is stored as given, and the entry then compares as equal to every other entry.
		this.a_sGUID = sGUID ;
		return;
	}
	
	public void setName( String sName) {
		this.a_sName = sName;
		return;
	}
	
	public void setPackageAccessRights( String sPackageAccessRights ) {
		this.a_sPackageAccessRights = sPackageAccessRights;
		return;
	}
	
	public void setRequirementAccessRights( String sRequirementAccessRights ) {
		this.a_sRequirementAccessRights = sRequirementAccessRights;
		return;
	}
	
	public void setDocumentAccessRights( String sDocumentAccessRights ) {
		this.a_sDocumentAccessRights = sDocumentAccessRights;
		return;
	}
	
	public void setViewAccessRights( String sViewAccessRights ) {
		this.a_sViewAccessRights = sViewAccessRights;
		return;
	}
	
	/**
	 * This adds a nested PackageSecurity to a_oGroups, which is kept apart from the Group list
	 * filled by addGroup; null is ignored.
	 */
	public void addGroups( PackageSecurity oGroups) {
		
		if( oGroups != null) {
			this.a_oGroups.add( oGroups);
		}
		
		return;
	}
	
	/**
	 * This live list of nested PackageSecurity entries is returned. Changes made through it are
	 * seen by this object, and adding through it skips the null check in addGroups.
	 */
	public List getGroupsList() {
		return a_oGroups;
	}
	
	/**
	 * Null is dropped and duplicates are kept, in the order they were added.
	 */
	public void addGroup( Group oGroup) {
		
		if( oGroup != null) {
			this.a_oGroup.add( oGroup);
		}
		
		return;
	}
	
	/**
	 * This is the same list getGroup iterates. Adding to it during that iteration makes the
	 * iterator's next call throw ConcurrentModificationException.
	 */
	public List getGroupList() {
		return a_oGroup;
	}
}
