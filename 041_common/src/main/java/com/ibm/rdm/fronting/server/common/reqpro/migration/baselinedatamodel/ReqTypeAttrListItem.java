package com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel;

/**
 * Data holder for one entry in an attribute's list of choices. Entries order by GUID.
 */
public class ReqTypeAttrListItem implements Comparable<ReqTypeAttrListItem>{
	/**
	 * Text and rank are null until set. The rank is a String and is not parsed here.
	 */
	private String sGUID;
	private String sText;
	private String sRank;
	/**
	 * False until setDefault is called.
	 */
	private boolean bDefault;
	/**
	 * Compare this ReqTypeAttrListItem object to another.
	 */
	@Override
	public int compareTo(ReqTypeAttrListItem oObj2) 
	{
		int a_iCompareResult = 0;

		ReqTypeAttrListItem a_oReqTypeAttrListItem2 = oObj2;
		
	    String a_sReqTypeAttrListItem1ID = null;
	    String a_sReqTypeAttrListItem2ID = null;
	    
	    a_sReqTypeAttrListItem1ID = this.sGUID;
	    // A null argument throws NullPointerException here. Ordering is by GUID only, not by rank.
	    // Items with equal GUIDs compare as 0 even when their text differs.
	    a_sReqTypeAttrListItem2ID = a_oReqTypeAttrListItem2.getGUID();
	    
	    // A null GUID on either side gives 0, so the item ties with everything when sorted.
	    if( (a_sReqTypeAttrListItem1ID != null) && (a_sReqTypeAttrListItem2ID != null) )
	    {
	        a_iCompareResult = a_sReqTypeAttrListItem1ID.compareTo(a_sReqTypeAttrListItem2ID);
	    }
	    
	    return a_iCompareResult;
	
	}
	
	/**
	 * Get method for a ReqTypeAttrListItem's GUID value.
	 * 
	 * @return String containing the ReqTypeAttrListItem's GUID.
	 */
	public String getGUID() {
		return sGUID;
	}
	/**
	 * Set method for a ReqTypeAttrListItem's GUID value.
	 * 
	 * @param sRTAGuid The ReqTypeAttrListItem's GUID.
	 */
	public void setGUID(String sRTAGuid) {
		this.sGUID = sRTAGuid;
	}
	/**
	 * Get method for a ReqTypeAttrListItem's text value.
	 * 
	 * @return String containing the ReqTypeAttrListItem's text.
	 */
	public String getText() {
		return sText;
	}
	/**
	 * Set method for a ReqTypeAttrListItem's text value.
	 * 
	 * @param sRTALIText The ReqTypeAttrListItem's text.
	 */
	public void setText(String sRTALIText) {
		this.sText = sRTALIText;
	}
	/**
	 * Get method for a ReqTypeAttrListItem's rank value.
	 * 
	 * @return String containing the ReqTypeAttrListItem's rank.
	 */
	public String getRank() {
		return sRank;
	}
	/**
	 * Set method for a ReqTypeAttrListItem's rank value.
	 * 
	 * @param sRTALIRank The ReqTypeAttrListItem's rank.
	 */
	public void setRank(String sRTALIRank) {
		this.sRank = sRTALIRank;
	}
	/**
	 * Get method for a ReqTypeAttrListItem's default value.
	 * 
	 * @return boolean containing the ReqTypeAttrListItem's default value.
	 */
	public boolean getDefault() {
		return bDefault;
	}
	/**
	 * Set method for a ReqTypeAttrListItem's default value.
	 * 
	 * @param sRTALIDefault The ReqTypeAttrListItem's default value.
	 */
	public void setDefault(boolean sRTALIDefault) {
		this.bDefault = sRTALIDefault;
	}
}
