package com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel;

/**
 * One field value, ordered by GUID only. A null GUID on either side compares as equal.
 */
public class FieldValue implements Comparable<FieldValue> {
	
	/**
	 * The GUID of the field.
	 */
	private String a_sGUID;
	
	/**
	 * The Label of the field.
	 */
	private String a_sLabel;
	
	/**
	 * The Value of the field.
	 */
	private String a_sText;
	
	/**
	 * The numberical value of the field.
	 */
	private String a_sNumericValue;
	
	/**
	 * The comparison of two FieldValue entries is based only on the GUID
	 * 
	 * @param oObj2
	 * 				The FieldValue object that needs to be compared.
	 * 
	 * @return The result of comparing the two GUIDs, or 0 if either GUID is null
	 */
	public int compareTo( FieldValue oObj2) {
		
		// oObj2 must not be null; getGUID is called on it below. All fields start null, so a new
		// FieldValue compares as equal to any other until setGUID is called.
		FieldValue a_oFieldValue2 = null;
		String a_sField1GUID = null;
		String a_sField2GUID = null;
		int a_iCompareResult = 0;
		
		a_oFieldValue2 = oObj2;
		
		a_sField1GUID = this.getGUID();
		a_sField2GUID = a_oFieldValue2.getGUID();
		
		if( a_sField1GUID != null && a_sField2GUID != null ) {
			
			a_iCompareResult = a_sField1GUID.compareTo( a_sField2GUID);
			
		}
		
		return a_iCompareResult;
	}
	
	public String getGUID() {
		
		return this.a_sGUID;
	}
	
	public String getLabel() {
		
		return this.a_sLabel;
	}
	
	public String getText() {
		
		return this.a_sText;
	}
	
	/**
	 * The numeric value is kept as text; nothing here parses or checks it.
	 */
	public String getNumericValue() {
		
		return this.a_sNumericValue;
	}
	
	public void setGUID( String sFieldGUID ) {
		this.a_sGUID = sFieldGUID;
		return;
	}
	
	public void setLabel( String sFieldLabel ) {
		this.a_sLabel = sFieldLabel;
		return;
	}
	
	public void setText( String sFieldText ) {
		this.a_sText = sFieldText;
		return;
	}
	
	public void setNumericValue( String sNumericValue ) {
		this.a_sNumericValue = sNumericValue;
		return;
	}
	
	
	
}
