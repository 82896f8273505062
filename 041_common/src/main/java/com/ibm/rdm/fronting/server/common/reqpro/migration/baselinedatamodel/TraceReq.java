package com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel;

/**
 * One end of a traceability link. It records the requirement ID, the tag, the version, an optional
 * external project GUID, and an integer state.
 */
public class TraceReq implements Comparable<TraceReq>{

	private String a_sTraceReqID;  
	private String a_sTraceReqTag;
	private String a_sTraceVersionNumber;
	private String a_sExtProjGUID;
	/**
	 * The state is 0 until setTraceState is called. Empty and unparseable input also store 0, so
	 * the stored value cannot tell those three cases apart.
	 */
	private int m_iState;
	
	/**
	 * Compare this TraceReq object to another.
	 */
	@Override
	public int compareTo(TraceReq oObj2) 
	{
		int a_iCompareResult = 0;

		TraceReq a_oTraceReq2 = oObj2;
		
	    String a_sTraceReq1ID = null;
	    String a_sTraceReq2ID = null;
	    
	    a_sTraceReq1ID = this.getReqID();
	    // Putting the external project GUID in front keeps requirement IDs from different projects
	    // apart. For example, project "P1" plus ID "R5" gives "P1R5". Because the two parts are
	    // simply joined, different pairs can still collide: "P1" with "R5" and "P" with "1R5" both
	    // give "P1R5".
	    if(this.getExtProjGUID() != null)
	    {
	    	a_sTraceReq1ID = this.getExtProjGUID() + a_sTraceReq1ID;
	    }
	    a_sTraceReq2ID = a_oTraceReq2.getReqID();
	    if(a_oTraceReq2.getExtProjGUID() != null)
	    {
	    	a_sTraceReq2ID = a_oTraceReq2.getExtProjGUID() + a_sTraceReq2ID;
	    }
	    
	    // A null requirement ID with no project GUID gives 0. If a project GUID is present, the
	    // null ID is turned into the text "null" and compared as that.
	    if( (a_sTraceReq1ID != null) && (a_sTraceReq2ID != null) )
	    {
	        // The joined strings are compared as text, so "R10" sorts before "R9".
	        a_iCompareResult = a_sTraceReq1ID.compareTo(a_sTraceReq2ID);
	    }
	    
	    return a_iCompareResult;
	}

	/**
	 * Get method for the traced requirement ID.
	 * 
	 * @return String containing traced requirement ID.
	 */	
	public String getReqID() 
	{
		return a_sTraceReqID;
	}
	/**
	 * Get method for the traced requirement tag.
	 * 
	 * @return String containing traced requirement tag.
	 */	
	public String getReqTag() {
		return a_sTraceReqTag;
	}
	/**
	 * Get method for a trace's version number.
	 * 
	 * @return String containing the trace's version number.
	 */	
	public String getTraceVersionNumber() {
		return a_sTraceVersionNumber;
	}
	/**
	 * Get method for the external project GUID (for external traces).
	 * 
	 * @return String containing the external project GUID.
	 */	
	public String getExtProjGUID() {
		return a_sExtProjGUID;
	}
	/**
	 * Get method for the state of a trace.
	 * 
	 * @return int containing the state of a trace.
	 */	
	public int getTraceState() {
		return m_iState;
	}
	/**
	 * Set method for the traced requirement ID.
	 * 
	 * @param sTraceReqID The traced requirement ID.
	 */	
	public void setReqID(String sTraceReqID) 
	{
		this.a_sTraceReqID = sTraceReqID;
	}
	/**
	 * Set method for the traced requirement tag.
	 * 
	 * @param sTraceReqTag The traced requirement tag.
	 */
	public void setReqTag(String sTraceReqTag) {
		this.a_sTraceReqTag = sTraceReqTag;
	}
	/**
	 * Set method for a version number value.
	 * 
	 * @param sTraceVersionNumber The trace's version number.
	 */
	public void setTraceVersionNumber(String sTraceVersionNumber) {
		this.a_sTraceVersionNumber = sTraceVersionNumber;
	}
	/**
	 * Set method for the external project GUID.
	 * 
	 * @param sExtProjGUID The external project GUID.
	 */
	public void setExtProjGUID(String sExtProjGUID) {
		this.a_sExtProjGUID = sExtProjGUID;
	}
	/**
	 * Set method for the state of a trace. Empty or non-numeric values give state 0.
	 * 
	 * @param sTraceState the state of a trace.
	 */
	public void setTraceState(String sTraceState) 
	{
		// A null argument throws a NullPointerException here, because length() is called before
		// any null check.
		if(sTraceState.length() == 0)
		{
			m_iState = 0;
		}
		else
		{

			try
			{
				// parseInt accepts a leading minus sign, so "-2" stores -2. A value with spaces
				// such as " 3", or one outside the int range such as "3000000000", throws
				// NumberFormatException and ends up as 0.
				m_iState = Integer.parseInt(sTraceState);
			}
			catch(Exception oException)
			{
				// Catching Exception covers NumberFormatException, so this method never fails on
				// bad text.
				m_iState = 0;
			}
		}
	}
}
