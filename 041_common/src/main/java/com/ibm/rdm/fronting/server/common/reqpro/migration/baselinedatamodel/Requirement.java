package com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Data holder for one requirement and its related collections. All six lists are created empty in
 * the constructor, and their getters return the live lists.
 */
public class Requirement implements Comparable<Requirement>{

	private String a_sGUID; 
	private String a_sTag;
	private String a_sLastChildTag;
	private String a_sLongTagNumber;
	private String a_sRequirementPrefix;
	private String a_sRequirementText;
	private String a_sRequirementName;
	/**
	 * A boolean, false until setDeleted is called.
	 */
	private boolean a_sDeleted;
	private String a_sFlags;
	private String a_sRequirementTypeID;
	private String a_sPackageGUID;
	/**
	 * Null until setDocInfo is called, so getDocInfo can return null.
	 */
	private ReqDocInfo a_oReqDocInfo;
	/**
	 * The GUIDs of the resources of the requirement (each kept in the baseline as
	 * Resources/&lt;GUID&gt;.XML).
	 */
	private List<String> a_oResourceGuids = new ArrayList<String>();
	
	/**
	 * These lists have package access. Code in this package can reach or replace them directly,
	 * not only through the getters.
	 */
	List <FieldValue> a_oFieldValues;
	List <ListValue> a_oListValues;
	
	// List of the history for this requirement.
	List <VersionInfo> a_oHistory;
	
	// List of Discussions for this requirement.
	List <Discussion> a_oDiscussions;
	
	List <TraceReq> a_oTraceTo;
	List <TraceReq> a_oTraceFrom;
	
	/**
     * Basic constructor to set up the Requirement instance.
     */
	public Requirement()
	{
		super();
		a_oFieldValues = new ArrayList<FieldValue>();
		a_oListValues = new ArrayList<ListValue>();
		a_oHistory = new ArrayList<VersionInfo>();
		a_oDiscussions = new ArrayList<Discussion>();
		a_oTraceTo = new ArrayList<TraceReq>();
		a_oTraceFrom = new ArrayList<TraceReq>();
	}
	/**
	 * Compare this Requirement object to another.
	 */
	@Override
	public int compareTo(Requirement oObj2) 
	{
		// A null argument throws NullPointerException. Only GUIDs are compared, and equals is not
		// overridden here. So a sorted set keyed on Requirement keeps only one of two requirements
		// with the same GUID.
		int a_iCompareResult = 0;

		Requirement a_oReq2 = oObj2;
		
	    String a_sReq1GUID = null;
	    String a_sReq2GUID = null;
	    
	    a_sReq1GUID = this.getGUID();
	    a_sReq2GUID = a_oReq2.getGUID();
	    
	    // A null GUID on either side makes the two requirements compare equal.
	    if( (a_sReq1GUID != null) && (a_sReq2GUID != null) )
	    {
	        a_iCompareResult = a_sReq1GUID.compareTo(a_sReq2GUID);
	    }
	    
	    return a_iCompareResult;
	}
	/**
	 * Get method for the requirement GUID.
	 * 
	 * @return String containing requirement GUID.
	 */	
	public String getGUID() 
	{
		return a_sGUID;
	}	
	/**
	 * Get method for the tag value.
	 * 
	 * @return String containing tag.
	 */	
	public String getTag() {
		return a_sTag;
	}
	/**
	 * Get method for the last child tag.
	 * 
	 * @return String containing last child tag.
	 */		
	public String getLastChildTag() {
		return a_sLastChildTag;
	}
	/**
	 * Get method for the document info.
	 * 
	 * @return ReqDocInfo containing document info.
	 */		
	public ReqDocInfo getDocInfo() {
		return a_oReqDocInfo;
	}
	/**
	 * Get method for the "long tag number".
	 * 
	 * @return String containing long tag number.
	 */		
	public String getLongTagNumber() {
		return a_sLongTagNumber;
	}	
	/**
	 * Get method for the requirement prefix.
	 * 
	 * @return String containing requirement prefix.
	 */	
	public String getRequirementPrefix() {
		return a_sRequirementPrefix;
	}
	/**
	 * Get method for the requirement text.
	 * 
	 * @return String containing requirement text.
	 */	
	public String getRequirementText() {
		return a_sRequirementText;
	}
	/**
	 * Get method for the requirement name.
	 * 
	 * @return String containing requirement name.
	 */	
	public String getRequirementName() {
		return a_sRequirementName;
	}
	/**
	 * Get method for the "deleted" value.
	 * 
	 * @return boolean containing deleted value.
	 */	
	public boolean getDeleted() {
		return a_sDeleted;
	}
	/**
	 * Get method for the flags.
	 * 
	 * @return String containing flag.
	 */	
	public String getFlags() {
		return a_sFlags;
	}
	/**
	 * Get method for the requirement type ID.
	 * 
	 * @return String containing requirement type ID.
	 */	
	public String getRequirementTypeID() {
		return a_sRequirementTypeID;
	}
	/**
	 * Get method for the package GUID.
	 * 
	 * @return String containing package GUID.
	 */	
	public String getPackageGUID() {
		return a_sPackageGUID;
	}
	/**
	 * Get method for the array list of <FieldValue> objects.
	 * 
	 * @return Iterator<FieldValue> containing field values.
	 */		
	public Iterator<FieldValue> getFieldValuesIterator()
	{
		// The iterator walks the live list. Adding a field value while it is in use makes its next
		// step throw ConcurrentModificationException.
		return a_oFieldValues.iterator();
	}
	/**
	 * Get method for the array list of <FieldValue> objects.
	 * 
	 * @return List<FieldValue> containing field values.
	 */	
	public List<FieldValue> getFieldValues()
	{
		return a_oFieldValues;
	}
	/**
	 * Get method for the array list of <ListValue> objects.
	 * 
	 * @return Iterator<ListValue> containing list values.
	 */		
	public Iterator<ListValue> getListValuesIterator()
	{
		return a_oListValues.iterator();
	}
	/**
	 * Get method for the array list of <ListValue> objects.
	 * 
	 * @return List<ListValue> containing list values.
	 */	
	public List<ListValue> getListValues()
	{
		return a_oListValues;
	}
	/**
	 * Get method for the requirement History array list.
	 * 
	 * @return an array list of history information.
	 */	
	public List<VersionInfo> getHistory()
	{
		return a_oHistory;
	}
	/**
	 * Get method for a Requirement's Discussions array list.
	 * 
	 * @return an array list of discussions' information.
	 */	
	public List<Discussion> getDiscussions()
	{
		return a_oDiscussions;
	}
	/**
	 * Get method for the Trace To array list.
	 * 
	 * @return an array list of TraceTo information.
	 */	
	public List<TraceReq> getTraceTo()
	{
		return a_oTraceTo;
	}
	/**
	 * Get method for the Trace From array list.
	 * 
	 * @return an array list of TraceFrom information.
	 */	
	public List<TraceReq> getTraceFrom()
	{
		return a_oTraceFrom;
	}
	/**
	 * Sets a requirement's GUID.
	 * 
	 * @param sGUID The requirement GUID.
	 */	
	public void setGUID(String sGUID) 
	{
		this.a_sGUID = sGUID;
	}	
	/**
	 * Set method for a requirement tag.
	 * 
	 * @param sTag The requirement tag.
	 */	
	public void setTag(String sTag) {
		this.a_sTag = sTag;
	}	
	/**
	 * Set method for a requirement's last child tag.
	 * 
	 * @param sLastChildTag The requirement last child tag.
	 */	
	public void setLastChildTag(String sLastChildTag) {
		this.a_sLastChildTag = sLastChildTag;
	}
	/**
	 * Set method for a requirement's ReqDocInfo (document info) object.
	 * 
	 * @param oDocInfo The requirement's ReqDocInfo (document info) object.
	 */	
	public void setDocInfo(ReqDocInfo oDocInfo) {
		this.a_oReqDocInfo = oDocInfo;
	}
	
	
	/**
	 * Set method for a requirement long tag number.
	 * 
	 * @param sLongTagNumber The requirement long tag number.
	 */	
	public void setLongTagNumber(String sLongTagNumber) {
		this.a_sLongTagNumber = sLongTagNumber;
	}
	/**
	 * Set method for a requirement's prefix.
	 * 
	 * @param sRequirementPrefix The requirement's prefix.
	 */	
	public void setRequirementPrefix(String sRequirementPrefix) {
		this.a_sRequirementPrefix = sRequirementPrefix;
	}	
	/**
	 * Set method for a requirement's text.
	 * 
	 * @param sRequirementText The requirement's text.
	 */	
	public void setRequirementText(String sRequirementText) {
		this.a_sRequirementText = sRequirementText;
	}
	/**
	 * Set method for a requirement's name.
	 * 
	 * @param sRequirementName The requirement's name.
	 */	
	public void setRequirementName(String sRequirementName) {
		this.a_sRequirementName = sRequirementName;
	}
	/**
	 * Set method for a requirement's deleted value.
	 * 
	 * @param sDeleted The requirement's deleted value.
	 */	
	public void setDeleted(boolean sDeleted) {
		this.a_sDeleted = sDeleted;
	}
	/**
	 * Set method for a requirement's flags.
	 * 
	 * @param sFlags The requirement's flags.
	 */	
	public void setFlags(String sFlags) {
		this.a_sFlags = sFlags;
	}
	/**
	 * Set method for a requirement's requirement type ID.
	 * 
	 * @param sRequirementTypeID The requirement's requirement type ID.
	 */	
	public void setRequirementTypeID(String sRequirementTypeID) {
		this.a_sRequirementTypeID = sRequirementTypeID;
	}
	/**
	 * Set method for a requirement's package GUID.
	 * 
	 * @param sPackageGUID The requirement's package GUID.
	 */	
	public void setPackageGUID(String sPackageGUID) {
		this.a_sPackageGUID = sPackageGUID;
	}
	/**
	 * Adds a field value to the field value array list.
	 * 
	 * @param oFieldValue The FieldValue to add for a requirement.
	 */		
	public void addFieldValue(FieldValue oFieldValue)
	{
		// Nulls and duplicates are stored as given, with no check here.
		a_oFieldValues.add(oFieldValue);
	}
	/**
	 * Adds a list value to the list value array list. If an equal list value
	 * already exists, the new item text and GUID are appended to it, comma separated.
	 * 
	 * @param oListValue The ListValue to add for a requirement.
	 */
	public void addListValue(ListValue oListValue)
	{
		// The match uses ListValue.equals, and only the first equal entry found is merged into.
		// When a match is found, the passed object itself is not stored; only its text and GUID
		// are copied.
		int indexOfListValue = a_oListValues.indexOf(oListValue);
		if(indexOfListValue < 0){
			  // This is the first value of its kind, so it is stored as its own entry.
			  a_oListValues.add(oListValue);
			}
			else
			{
				ListValue oExistingListValue = a_oListValues.get(indexOfListValue);
				// The merged text and GUID build up with each match. For example, items "A" then
				// "B" give text "A, B" and GUIDs "g1, g2". After this, the GUID field no longer
				// holds a single GUID.
				String sItemText = oExistingListValue.getItemText();
				// String concatenation turns a null text into "null". For example, null existing
				// text plus "B" gives "null, B".
				sItemText += ", " + oListValue.getItemText();
				oExistingListValue.setItemText(sItemText);
				
				String sItemGUID = oExistingListValue.getGUID();
				// As with the text, a null GUID on either side becomes "null" in the joined
				// string.
				sItemGUID += ", " + oListValue.getGUID();
				oExistingListValue.setGUID(sItemGUID);
			}
	}
	/**
	 * Adds a version to the requirement's history.
	 * 
	 * @param oVersionInfo The version to add for a requirement's history.
	 */	
	public void addToHistory(VersionInfo oVersionInfo)
	{
		// Versions stay in the order added; nothing here sorts them.
		a_oHistory.add(oVersionInfo);
	}	
	/**
	 * Add a Trace To TraceReq item to the array list.
	 * 
	 * @param oTraceReq The TraceTo to add.
	 */		
	public void addTraceTo(TraceReq oTraceReq)
	{
		// Unlike addTraceFrom, there is no duplicate check here. The same trace can be added to
		// the trace-to list more than once.
		a_oTraceTo.add(oTraceReq);
	}
	/**
	 * Add a Trace From TraceReq item to the array list.
	 * 
	 * @param oTraceReq The TraceFrom to add.
	 */		
	public void addTraceFrom(TraceReq oTraceReq)
	{
		// Duplicates are found with TraceReq.equals, not with compareTo. Traces that compare as 0
		// but are not equal are both kept.
		if(!a_oTraceFrom.contains(oTraceReq))
		{
			a_oTraceFrom.add(oTraceReq);
		}
	}
	/**
	 * Add a discussion to the list of discussions (array list).
	 * 
	 * @param oDisc The discussion to add.
	 */		
	public void addDiscussion(Discussion oDisc)
	{
		a_oDiscussions.add(oDisc);
	}	

	/**
	 * Returns the live list. Unlike the other six lists, this one is created at its declaration,
	 * not in the constructor.
	 */
	public List<String> getResourceGuids() {
		return a_oResourceGuids;
	}

	/**
	 * No null or duplicate check, so the same resource GUID can be listed twice.
	 */
	public void addResourceGuid(String sResourceGuid) {
		a_oResourceGuids.add(sResourceGuid);
	}
}
