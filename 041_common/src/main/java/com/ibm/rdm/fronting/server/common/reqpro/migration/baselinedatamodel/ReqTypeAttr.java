package com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel;

import java.util.ArrayList;

/**
 * Data holder for one requirement type attribute. Every String field except the GUID starts as an
 * empty string, so its getter returns "" rather than null until it is set to null.
 */
public class ReqTypeAttr implements Comparable<Object> {
	/**
	 * The GUID is the only String field with no default. It is null until set, and until then the
	 * attribute compares as 0 with everything.
	 */
	private String sGUID;
	private String sLabel = "";
	private String sRank = "";
	/**
	 * Both flags are false until their setters run.
	 */
	private boolean bAutoSuspect;
	private boolean bRequired;
	private String sDataTypeName = "";
	private String sDataTypeCode = "";
	private String sDefaultValue = "";
	private String sFlags = "";
	private String sDesc = "";
	private String sFieldProperties = "";
	/**
	 * Created once in the constructor and never reassigned. getListItems returns this same list,
	 * so items added through it skip the null check in addListItem.
	 */
	private ArrayList<ReqTypeAttrListItem> oListItems;

	public ReqTypeAttr() {
		super();
		oListItems = new ArrayList<ReqTypeAttrListItem>();
	}

	/**
	 * compareTo() override for the ReqTypeAttr
	 * class. This method will compare this ReqTypeAttr's GUID with
     * another ReqTypeAttr's GUID or with a GUID string. If an
     * ArrayList that holds ReqTypeAttr items is sorted using
     * Collections.sort(), this method is used to sort ArrayList items.
     * 
     * @param oObj2 ReqTypeAttr or GUID string to compare to.
     * 
     * @return negative (less than), 0 (equal to), or positive (greater than).
	 */	
	@Override
	public int compareTo(Object oObj2) 
	{
		// A null argument throws NullPointerException at the getClass calls below.
		int a_iCompareResult = 0;
		
	    String a_sReqTypeAttr1ID = null;
	    String a_sReqTypeAttr2ID = "";
	    
	    // The class check matches by exact name, so a subclass of ReqTypeAttr is neither matched
	    // nor cast. It then compares against the empty-string default.
	    if (oObj2.getClass().getName().equals(ReqTypeAttr.class.getName()))
	    {
			// Only reached when the class name is exactly ReqTypeAttr, so this cast cannot fail.
			ReqTypeAttr a_oReqTypeAttr2 = (ReqTypeAttr)oObj2;
	    	a_sReqTypeAttr2ID = a_oReqTypeAttr2.getGUID();
	    }
	    
	    // A String argument lets a list of attributes be searched by a bare GUID. An object of any
	    // other type compares against "", which puts every non-empty GUID after it.
	    if (oObj2.getClass().getName().equals("java.lang.String"))
	    {
	    	a_sReqTypeAttr2ID = (String)oObj2;
	    }
	    
	    a_sReqTypeAttr1ID = this.sGUID;
	    
	    // The second ID starts as "" rather than null, so this test only fails when this GUID is
	    // null or the other attribute's GUID is null. In either case the result is 0.
	    if( (a_sReqTypeAttr1ID != null) && (a_sReqTypeAttr2ID != null) )
	    {
	        // A binary search by GUID string works only on a list first sorted with this same
	        // method. No element may have a null GUID, since that ties with every key. The reverse
	        // call, a String compared to a ReqTypeAttr, throws ClassCastException.
	        a_iCompareResult = a_sReqTypeAttr1ID.compareTo(a_sReqTypeAttr2ID);
	    }
	    
	    return a_iCompareResult;
		
	}
	
	/**
	 * Get method for a ReqTypeAttr's GUID value.
	 * 
	 * @return String containing GUID for the given ReqTypeAttr.
	 */
	public String getGUID() {
		return sGUID;
	}
	/**
	 * Set method for a ReqTypeAttr's GUID value.
	 * 
	 * @param sRTAGuid The ReqTypeAttr's GUID value.
	 */	
	public void setGUID(String sRTAGuid) {
		this.sGUID = sRTAGuid;
	}
	/**
	 * Get method for a ReqTypeAttr's label value.
	 * 
	 * @return String containing label for the given ReqTypeAttr.
	 */
	public String getLabel() {
		return sLabel;
	}
	/**
	 * Set method for a ReqTypeAttr's label value.
	 * 
	 * @param sRTALabel The ReqTypeAttr's label value.
	 */	
	public void setLabel(String sRTALabel) {
		this.sLabel = sRTALabel;
	}
	/**
	 * Get method for a ReqTypeAttr's rank value.
	 *  
	 * @return String containing rank for the given ReqTypeAttr.
	 */
	public String getRank() {
		return sRank;
	}
	/**
	 * Set method for a ReqTypeAttr's rank value.
	 * 
	 * @param sRTARank The ReqTypeAttr's rank value.
	 */
	public void setRank(String sRTARank) {
		this.sRank = sRTARank;
	}
	/**
	 * Get method for a ReqTypeAttr's autoSuspect value.
	 * 
	 * @return boolean containing autoSuspect for the given ReqTypeAttr.
	 */
	public boolean getAutoSuspect() {
		return bAutoSuspect;
	}
	/**
	 * Set method for a ReqTypeAttr's autoSuspect value.
	 * 
	 * @param sRTAAutoSuspect The ReqTypeAttr's autoSuspect value.
	 */
	public void setAutoSuspect(boolean sRTAAutoSuspect) {
		this.bAutoSuspect = sRTAAutoSuspect;
	}
	/**
	 * Get method for a ReqTypeAttr's required value.
	 * 
	 * @return boolean containing required for the given ReqTypeAttr.
	 */
	public boolean getRequired() {
		return bRequired;
	}
	/**
	 * Set method for a ReqTypeAttr's required value.
	 * 
	 * @param sRTARequired The ReqTypeAttr's required value.
	 */
	public void setRequired(boolean sRTARequired) {
		this.bRequired = sRTARequired;
	}
	/**
	 * Get method for a ReqTypeAttr's data type name value.
	 * 
	 * @return String containing data type name for the given ReqTypeAttr.
	 */
	public String getDataTypeName() {
		return sDataTypeName;
	}
	/**
	 * Set method for a ReqTypeAttr's data type name value.
	 * 
	 * @param sRTADataTypeName The ReqTypeAttr's data type name.
	 */
	public void setDataTypeName(String sRTADataTypeName) {
		this.sDataTypeName = sRTADataTypeName;
	}
	/**
	 * Get method for a ReqTypeAttr's data type code value.
	 * 
	 * @return String containing data type code for the given ReqTypeAttr.
	 */
	public String getDataTypeCode() {
		return sDataTypeCode;
	}
	/**
	 * Set method for a ReqTypeAttr's data type code value.
	 * 
	 * @param sRTADataTypeCode The ReqTypeAttr's data type code.
	 */
	public void setDataTypeCode(String sRTADataTypeCode) {
		this.sDataTypeCode = sRTADataTypeCode;
	}
	/**
	 * Whether the attribute is a list that takes several values (data type code 10; a list that
	 * takes one value has code 0).
	 * 
	 * @return true for a multiple value list
	 */
	public boolean isMultiValuedList() {
		// Surrounding whitespace is ignored, so " 10 " counts as multi-valued but "010" does not.
		// A null code gives false rather than throwing.
		return sDataTypeCode != null && "10".equals(sDataTypeCode.trim());
	}
	/**
	 * Get method for a ReqTypeAttr's default value value.
	 * 
	 * @return String containing default value for the given ReqTypeAttr.
	 */
	public String getDefaultValue() {
		return sDefaultValue;
	}
	/**
	 * Set method for a ReqTypeAttr's default value value.
	 * 
	 * @param sRTADefaultValue The ReqTypeAttr's default value.
	 */
	public void setDefaultValue(String sRTADefaultValue) {
		this.sDefaultValue = sRTADefaultValue;
	}
	/**
	 * Get method for a ReqTypeAttr's flags value.
	 * 
	 * @return String containing flags for the given ReqTypeAttr.
	 */
	public String getFlags() {
		return sFlags;
	}
	/**
	 * Set method for a ReqTypeAttr's flags value.
	 * 
	 * @param sRTAFlags The ReqTypeAttr's flags value.
	 */
	public void setFlags(String sRTAFlags) {
		this.sFlags = sRTAFlags;
	}
	/**
	 * Get method for a ReqTypeAttr's description value.
	 * 
	 * @return String containing description for the given ReqTypeAttr.
	 */
	public String getDesc() {
		return sDesc;
	}
	/**
	 * Set method for a ReqTypeAttr's description value.
	 * 
	 * @param sRTADesc The ReqTypeAttr's description value.
	 */
	public void setDesc(String sRTADesc) {
		this.sDesc = sRTADesc;
	}	
	/**
	 * Get method for a ReqTypeAttr's fieldProperties value.
	 * 
	 * @return String containing fieldProperties for the given ReqTypeAttr.
	 */
	public String getFieldProperties() {
		return sFieldProperties;
	}
	/**
	 * Set method for a ReqTypeAttr's fieldProperties value.
	 * 
	 * @param sRTAFieldProperties The ReqTypeAttr's fieldProperties.
	 */
	public void setFieldProperties(String sRTAFieldProperties) {
		this.sFieldProperties = sRTAFieldProperties;
	}
	/**
	 * Get method for a ReqTypeAttr's list items.
	 * 
	 * @return ArrayList of ReqTypeAttrListItem objects for the given ReqTypeAttr.
	 */
	public ArrayList<ReqTypeAttrListItem> getListItems() 
	{
		return oListItems;
	}	
	/**
	 * Add a list item (of type ReqTypeAttrListItem) to the given ReqTypeAttr's list item ArrayList.
	 * 
	 * @param oRTAListItem The ReqTypeAttrListItem to add to the given ReqTypeAttr.
	 */
	public void addListItem(ReqTypeAttrListItem oRTAListItem)
	{
		// Null list items are ignored. Duplicates and insertion order are kept.
		if (oRTAListItem != null)
		{
			oListItems.add(oRTAListItem);
		}
	}
}
