package com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel;

/**
 * Uses the raw Comparable type, so compareTo accepts any Object. Passing anything other than a
 * VersionInfo throws a ClassCastException.
 */
public class VersionInfo implements Comparable{
	

	/**
	 * The number is the only sort key and stays null until setNumber is called.
	 */
	private String a_sVersionNumber;
	private String a_sVersionLabel;
	private String a_sVersionUserGUID;
	private String a_sVersionUserFullName;
	/**
	 * The date and time are kept as text exactly as given. Nothing is parsed or checked.
	 */
	private String a_sVersionDateTime;
	private String a_sVersionReason;

	/**
	 * Compare this VersionInfo object to another by version number.
	 */
	@Override
	public int compareTo(Object oObj2)
	{
    	   	
		int a_iCompareResult = 0;
		VersionInfo a_oVers2 = (VersionInfo)oObj2;				   		
		
    	String a_sVersionNumber1 = this.getNumber();
    	String a_sVersionNumber2 = a_oVers2.getNumber();
    	// Version numbers are compared as text, not as numbers. For example, "10" sorts before
    	// "9". A null number on this object throws a NullPointerException, and a null number on
    	// the other object throws one inside String.compareTo.
    	a_iCompareResult = a_sVersionNumber1.compareTo(a_sVersionNumber2);
    	
    				   	    	    
	    // The result follows String.compareTo. For "1.2" against "1.10", index 2 compares '2' (50)
	    // with '1' (49), so the result is 1 and 1.2 sorts after 1.10.
	    return a_iCompareResult;	
	    
	}
	
	/**
	 * Get method for the version number value.
	 * 
	 * @return Version number value.
	 */
	public String getNumber() {
		return a_sVersionNumber;
	}	
	/**
	 * Get method for the version label value.
	 * 
	 * @return Version label value.
	 */
	public String getLabel() {
		return a_sVersionLabel;
	}
	/**
	 * Get method for the version's user GUID.
	 * 
	 * @return Version's user GUID.
	 */
	public String getUserGUID() {
		return a_sVersionUserGUID;
	}
	/**
	 * Get method for the version's user full name.
	 * 
	 * @return Version's user full name.
	 */
	public String getUserFullName() {
		return a_sVersionUserFullName;
	}
	/**
	 * Get method for the datetime value.
	 * 
	 * @return Version's datetime value.
	 */
	public String getDateTime() {
		return a_sVersionDateTime;
	}
	/**
	 * Get method for the version's reason value.
	 * 
	 * @return Version's reason value.
	 */
	public String getReason() {
		return a_sVersionReason;
	}
	/**
	 * Set method for the version's number value.
	 * 
	 * @param sVersionNumber Version's number value.
	 */
	public void setNumber(String sVersionNumber) {
		// No format is checked. Whatever text is stored here decides the sort order.
		this.a_sVersionNumber = sVersionNumber;
	}
	/**
	 * Set method for the version's label value.
	 * 
	 * @param sVersionLabel Version's label value.
	 */
	public void setLabel(String sVersionLabel) {
		this.a_sVersionLabel = sVersionLabel;
	}
	/**
	 * Set method for the version's user GUID value.
	 * 
	 * @param sVersionUserGUID Version's user GUID value.
	 */
	public void setUserGUID(String sVersionUserGUID) {
		this.a_sVersionUserGUID = sVersionUserGUID;
	}
	/**
	 * Set method for the version's user full name value.
	 * 
	 * @param sVersionUserFullName Version's full name value.
	 */
	public void setUserFullName(String sVersionUserFullName) {
		this.a_sVersionUserFullName = sVersionUserFullName;
	}
	/**
	 * Set method for the version's date time value.
	 * 
	 * @param sVersionDateTime Version's date time value.
	 */
	public void setDateTime(String sVersionDateTime) {
		this.a_sVersionDateTime = sVersionDateTime;
	}
	/**
	 * Set method for the version's reason value.
	 * 
	 * @param sVersionReason Version's reason value.
	 */
	public void setReason(String sVersionReason) {
		this.a_sVersionReason = sVersionReason;
	}
}
