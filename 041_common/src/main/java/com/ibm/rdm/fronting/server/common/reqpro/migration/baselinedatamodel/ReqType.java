package com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel;

import java.util.ArrayList;

/**
 * Data holder for one requirement type. Instances order by GUID through compareTo, and the
 * attribute GUID list is created empty at construction and never replaced.
 */
public class ReqType implements Comparable<ReqType>{
	private String sGUID;
	private String sName;
	private String sDesc;
	private String sPrefix;
	private String sColorName;
	private String sColorCode;
	private String sStyleName;
	private String sStyleCode;
	private String sMustContainText;
	/**
	 * Both requirement numbers are kept as Strings and never parsed here. Comparing them as text
	 * would put "10" before "9".
	 */
	private String sInitReqNum;
	private String sLastReqNum;
	/**
	 * False until setAllowExtRefs is called.
	 */
	private boolean bAllowExtRefs;
	/**
	 * Created once in the constructor and never reassigned. getAttrs hands out this same list, so
	 * changes made through it show here. Those changes can also add nulls that addAttrGUID would
	 * drop.
	 */
	private ArrayList<String> oAttrGUIDs;
	/**
	 * Basic constructor to set up the ReqType instance.
	 */
	public ReqType()
	{
		super();
		oAttrGUIDs = new ArrayList<String>();
	}
	/**
	 * Compare this ReqType object to another.
	 */
	@Override
	public int compareTo(ReqType oObj2) 
	{
		// Ordering looks only at the GUID, and equals is not overridden. So two distinct types
		// with the same GUID compare as 0, and a TreeSet or TreeMap keyed on ReqType keeps only
		// one of them.
		int a_iCompareResult = 0;

		ReqType a_oReqType2 = oObj2;
		
	    String a_sReqType1ID = null;
	    String a_sReqType2ID = null;
	    
	    a_sReqType1ID = this.sGUID;
	    // A null argument throws NullPointerException here.
	    a_sReqType2ID = a_oReqType2.getGUID();
	    
	    // If either GUID is null the two types count as equal (result 0). So a sort treats a type
	    // with no GUID as tied with every other type, and the order around it is not well defined.
	    if( (a_sReqType1ID != null) && (a_sReqType2ID != null) )
	    {
	        // This is a plain String ordering, so it is case-sensitive and by character code. For
	        // example "B" sorts before "a".
	        a_iCompareResult = a_sReqType1ID.compareTo(a_sReqType2ID);
	    }
	    
	    return a_iCompareResult;
	
	}
	/**
	 * Get method for a ReqType's GUID value.
	 * 
	 * @return String containing GUID for the given ReqType.
	 */
	public String getGUID() 
	{
		return sGUID;
	}
	/**
	 * Sets the GUID value for the given ReqType.
	 * 
	 * @param sRTGuid The RqTypes GUID value to assign to the given ReqType.
	 */
	public void setGUID(String sRTGuid) 
	{
		// Changing the GUID of a type already held in a sorted list or tree breaks that
		// collection's order.
		this.sGUID = sRTGuid;
	}
	/**
	 * Get method for the ReqType's name.
	 * 
	 * @return Name string for the ReqType.
	 */
	public String getName() {
		return sName;
	}
	/**
	 * Sets the name value for the given ReqType.
	 * 
	 * @param sRTName The ReqTypes name string to assign to the given ReqType.
	 */
	public void setName(String sRTName) 
	{
		this.sName = sRTName;
	}
	/**
	 * Get method for the ReqType's description.
	 * 
	 * @return Description string for the ReqType.
	 */
	public String getDesc() {
		return sDesc;
	}
	/**
	 * Sets the description value for the given ReqType.
	 * 
	 * @param sRTDesc The ReqTypes description to assign to the given ReqType.
	 */
	public void setDesc(String sRTDesc) 
	{
		this.sDesc = sRTDesc;
	}
	/**
	 * Get method for the ReqType's prefix value.
	 * 
	 * @return prefix String for the given ReqType.
	 */
	public String getPrefix() {
		return sPrefix;
	}
	/**
	 * Sets the prefix value for the given ReqType.
	 * 
	 * @param sRTPrefix The ReqTypes prefix value.
	 */
	public void setPrefix(String sRTPrefix) 
	{
		this.sPrefix = sRTPrefix;
	}
	/**
	 * Get method for the ReqType's color name value.
	 * 
	 * @return color name string for the given ReqType.
	 */
	public String getColorName() {
		return sColorName;
	}
	/**
	 * Sets the colorName value for the given ReqType.
	 * 
	 * @param sRTColorName The colorName value for the associated ReqType.
	 */
	public void setColorName(String sRTColorName)
	{
		this.sColorName = sRTColorName;
	}
	/**
	 * Get method for the ReqType's color code value.
	 * 
	 * @return color code string for the given ReqType.
	 */	
	public String getColorCode() {
		return sColorCode;
	}
	/**
	 * Sets the colorCode value for the given ReqType.
	 * 
	 * @param sRTColorCode The colorCode value for the associated ReqType.
	 */
	public void setColorCode(String sRTColorCode)
	{
		this.sColorCode = sRTColorCode;
	}
	/**
	 * Get method for the ReqType's style name value.
	 * 
	 * @return style name string for the given ReqType.
	 */
	public String getStyleName() {
		return sStyleName;
	}
	/**
	 * Sets the styleName value for the given ReqType.
	 * 
	 * @param sRTStyleName The styleName value for the associated ReqType.
	 */
	public void setStyleName(String sRTStyleName)
	{
		this.sStyleName = sRTStyleName;
	}
	/**
	 * Get method for the ReqType's style code value.
	 * 
	 * @return style code string for the given ReqType.
	 */
	public String getStyleCode() {
		return sStyleCode;
	}
	/**
	 * Sets the styleCode value for the given ReqType.
	 * 
	 * @param sRTStyleCode The styleCode value for the associated ReqType.
	 */
	public void setStyleCode(String sRTStyleCode)
	{
		this.sStyleCode = sRTStyleCode;
	}
	/**
	 * Get method for the ReqType's "must contain" text value.
	 * 
	 * @return ReqType's "must contain" text value.
	 */
	public String getMustContainText() {
		return sMustContainText;
	}
	/**
	 * Sets the "must contain" text value for the given ReqType.
	 * 
	 * @param sRTMustContainText The "must contain" text value for the associated ReqType.
	 */
	public void setMustContainText(String sRTMustContainText)
	{
		this.sMustContainText = sRTMustContainText;
	}
	/**
	 * Get method for the ReqType's initial requirement number value.
	 * 
	 * @return ReqType's initial requirement number value.
	 */
	public String getInitReqNum() 
	{
		return sInitReqNum;
	}
	/**
	 * Sets the initial requirement number value for the given ReqType.
	 * 
	 * @param sRTInitReqNum The initial requirement number value for the associated ReqType.
	 */
	public void setInitReqNum(String sRTInitReqNum) 
	{
		this.sInitReqNum = sRTInitReqNum;
	}	
	/**
	 * Get method for the ReqType's last requirement number value.
	 * 
	 * @return ReqType's last requirement number value.
	 */	
	public String getLastReqNum() 
	{
		return sLastReqNum;
	}
	/**
	 * Sets the last requirement number value for the given ReqType.
	 * 
	 * @param sRTLastReqNum The last requirement number value for the associated ReqType.
	 */
	public void setLastReqNum(String sRTLastReqNum) 
	{
		this.sLastReqNum = sRTLastReqNum;
	}
	/**
	 * Get method for the ReqType's allow external references indicator.
	 * 
	 * @return ReqType's allow external references value.
	 */	
	public boolean getAllowExtRefs() {
		return bAllowExtRefs;
	}
	/**
	 * Whether or not this ReqType allows external references.
	 * 
	 * @param bRTAllowExtRefs The allow external references value for the associated ReqType.
	 */
	public void setAllowExtRefs(boolean bRTAllowExtRefs) {
		this.bAllowExtRefs = bRTAllowExtRefs;
	}
	/**
	 * Get method for the attribute GUIDs associated with the given ReqType.
	 * 
	 * @return The array list of attribute GUIDs associated with the given ReqType.
	 */
	public ArrayList<String> getAttrs() 
	{
		return oAttrGUIDs;
	}
	/**
	 * Add the given attribute GUID to the list of attribute GUIDs associated with the given ReqType.
	 * 
	 * @param sAttrGUID The attribute GUID to add to the given ReqType.
	 */
	public void addAttrGUID(String sAttrGUID)
	{
		// Null GUIDs are dropped without notice. Duplicates are kept, and items stay in the order
		// they were added.
		if (sAttrGUID != null)
		{
			oAttrGUIDs.add(sAttrGUID);
		}
	}
}
