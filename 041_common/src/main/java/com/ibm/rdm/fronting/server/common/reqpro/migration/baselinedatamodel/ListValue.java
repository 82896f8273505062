package com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel;

/**
 * One list item of a user-defined field. It is ordered by the GUID of its owning field, not by its
 * own GUID, so items of the same field compare as equal.
 */
public class ListValue implements Comparable<ListValue> {
	
	/**
	 * The GUID of the ListValue.
	 */
	private String a_sGUID;
	
	/**
	 * The Label of the ListValue.
	 */
	private String a_sLabel;
	
	/**
	 * The item text of the ListValue.
	 */
	private String a_sItemText;
	
	/**
	 * The GUID of the UDF to which this list value belongs.
	 */
	private String a_sUDFGUID;
	
	/**
	 * The comparison of two List entries is based only on the UDF GUID
	 * 
	 * @param oObj2
	 * 				The List object that needs to be compared.
	 * 
	 * @return The result of comparing the two UDF GUIDs, or 0 if either UDF GUID is null
	 */
	public int compareTo( ListValue oObj2) {
		
		// Items are ordered by the field they belong to, so sorting groups the items of each field
		// together. Items of one field compare as 0, so a stable sort such as Collections.sort
		// keeps them in their existing order.
		ListValue a_oListValue2 = null;
		String a_sList1GUID = null;
		String a_sList2GUID = null;
		int a_iCompareResult = 0;
		
		a_oListValue2 = oObj2;
		
		a_sList1GUID = this.getUDFGUID();
		// oObj2 must not be null; getUDFGUID is called on it.
		a_sList2GUID = a_oListValue2.getUDFGUID();
		
		if( a_sList1GUID != null && a_sList2GUID != null ) {
			
			a_iCompareResult = a_sList1GUID.compareTo( a_sList2GUID);
			
		}
		
		return a_iCompareResult;
	}
	
	/**
	 * This item's own GUID plays no part in ordering.
	 */
	public String getGUID() {
		
		return this.a_sGUID;
	}
	
	public String getLabel() {
		
		return this.a_sLabel;
	}
	
	public String getItemText() {
		
		return this.a_sItemText;
	}
	
	public String getUDFGUID() {
		
		return this.a_sUDFGUID;
	}
	
	public void setGUID( String sListGUID) {
		this.a_sGUID = sListGUID;
		return;
	}
	
	public void setLabel( String sListLabel) {
		this.a_sLabel = sListLabel;
		return;
	}
	
	public void setItemText( String sListItemText ) {
		this.a_sItemText = sListItemText;
		return;
	}
	
	public void setUDFGUID( String sUDFGUID ) {
		this.a_sUDFGUID = sUDFGUID;
		return;
	}
	
	
	
}
