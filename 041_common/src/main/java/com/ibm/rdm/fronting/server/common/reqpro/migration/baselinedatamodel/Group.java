package com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel;

/**
 * A security group whose four access rights are stored as readable labels. The setters convert
 * numeric codes through getReadCreateUpdate.
 */
public class Group implements Comparable<Group> {
	
	/**
	 * The Name of the Group.
	 */
	private String a_sName;
	
	/**
	 * The GUID of the Group.
	 */
	private String a_sGUID;
	
	/**
	 * The Package Access Rights for the Group.
	 */
	private String a_sPackageAccessRights;
	
	/**
	 * The Requirement Access Rights for the Group.
	 */
	private String a_sRequirementAccessRights;
	
	/**
	 * The Document Access Rights for the Group.
	 */
	private String a_sDocumentAccessRights;
	
	/**
	 * The View Access Rights for the Group.
	 */
	private String a_sViewAccessRights;
	
	/**
	 * The constant named None holds "Inherited", and NoRights holds "None". The stored text
	 * therefore differs from what the constant names suggest.
	 */
	private final String None = "Inherited";
	/**
	 * These constants are instance fields, so every Group carries its own copy.
	 */
	private final String Read = "Read";
	private final String Update = "Update";
	private final String Create = "Create";
	private final String Delete = "Delete";
	private final String ReadUpdate = "Read-Update";
	private final String ReadCreate = "Read-Create";
	private final String ReadDelete = "Read-Delete";
	private final String ReadUpdateCreate = "Read-Update-Create";
	private final String ReadUpdateCreateDelete = "Read-Update-Create-Delete";
	private final String NoRights = "None";
	
	/**
	 * The comparison of two Group entries is based only on the GUID
	 * 
	 * @param oObj2
	 * 				The Group object that needs to be compared.
	 * 
	 * @return The result of comparing the two GUIDs, or 0 if either GUID is null
	 */
	public int compareTo( Group oObj2) {
		
		// oObj2 must not be null; getGUID is called on it below. A null GUID on either side gives
		// 0.
		Group a_oDoc2 = null;
		String a_sDoc1GUID = null;
		String a_sDoc2GUID = null;
		int a_iCompareResult = 0;
		
		a_oDoc2 = oObj2;
		
		a_sDoc1GUID = this.getGUID();
		a_sDoc2GUID = a_oDoc2.getGUID();
		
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
	
	public void setGUID( String sGUID ) {
		this.a_sGUID = sGUID;
		return;
	}
	
	public void setName( String sName) {
		this.a_sName = sName;
		return;
	}
	
	public void setPackageAccessRights( String sPackageAccessRights ) {
		// The argument must not be null, because the conversion calls equals on it.
		this.a_sPackageAccessRights = getReadCreateUpdate(sPackageAccessRights);
		return;
	}
	
	public void setRequirementAccessRights( String sRequirementAccessRights ) {
		// The same non-null rule applies here and in the two setters below. The getters return the
		// label, not the code, so setting "3" makes getRequirementAccessRights return
		// "Read-Update".
		this.a_sRequirementAccessRights = getReadCreateUpdate(sRequirementAccessRights);
		return;
	}
	
	public void setDocumentAccessRights( String sDocumentAccessRights ) {
		this.a_sDocumentAccessRights = getReadCreateUpdate(sDocumentAccessRights);
		return;
	}
	
	public void setViewAccessRights( String sViewAccessRights ) {
		this.a_sViewAccessRights = getReadCreateUpdate(sViewAccessRights);
		return;
	}
	
	//This is a method to convert the Access Rights to readable format:
	public String getReadCreateUpdate( String value ) {
		// Any code not listed, such as "6" or "10", and the empty string both give "Inherited".
		// Each check runs in turn, and at most one can match.
		String result=None;
		
		// A null value throws NullPointerException here, before any code is checked. Matching is
		// exact, so " 3" or "03" gives "Inherited". The listed codes read as bit sums, with Read
		// 1, Update 2, Create 4 and Delete 8. For example, 7 = 1+2+4 gives "Read-Update-Create",
		// and 15 = 1+2+4+8 gives all four.
		if ( value.equals( "") ) {
			result=None;
		}
		
		if ( value.equals( "0") ) {
			result=NoRights;
		}
		
		if ( value.equals( "1") ) {
			result=Read;
		}
		
		if ( value.equals( "2") ) {
			result=Update;
		}
		
		if ( value.equals( "3") ) {
			result=ReadUpdate;
		}
		
		if ( value.equals( "4") ) {
			result=Create;
		}
		
		if ( value.equals( "5") ) {
			result=ReadCreate;
		}
		
		if ( value.equals( "7") ) {
			result=ReadUpdateCreate;
		}
		
		if ( value.equals( "8") ) {
			result=Delete;
		}
		
		if ( value.equals( "9") ) {
			result=ReadDelete;
		}
		
		if ( value.equals( "15") ) {
			result=ReadUpdateCreateDelete;
		}
		
		return result;
		
	}
	
}
