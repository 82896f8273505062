/*
 * Holds one trace between two items, identified both by their ReqPro identifiers and by their RRC
 * URLs, together with its link type. Those five values are fixed at construction. The link
 * resource URL starts as null and is filled in later through its setter, which makes it the only
 * part that changes after creation.
 */
package com.ibm.rdm.fronting.server.services.reqpro.migration.internal;

public class ResolvedTraceData {

	private final String subjectReqproIdentifier;
	private final ReqproMigrationLinkTypesForCSVReport linkType;
	private final String objectReqproIdentifier;
	private final String subjectRRCUrl;
	private final String objectRRCUrl;
	/**
	 * This is the only mutable field, and it stays null until setLinkResourceUrl is called, so any
	 * earlier read returns null.
	 */
	private String linkResourceUrl;
	
	public ResolvedTraceData(String subjectReqproIdentifier, ReqproMigrationLinkTypesForCSVReport linkType, String objectReqproIdentifier, String subjectRRCUrl, String objectRRCUrl) {
		this.subjectReqproIdentifier = subjectReqproIdentifier;
		this.linkType = linkType;
		this.objectReqproIdentifier = objectReqproIdentifier;
		this.subjectRRCUrl = subjectRRCUrl;
		this.objectRRCUrl = objectRRCUrl;
	}
	
	public String getSubjectReqproIdentifier(){
		return this.subjectReqproIdentifier;
	}
	
	public ReqproMigrationLinkTypesForCSVReport getLinkType(){
		return this.linkType;
	}
	
	public String getObjectReqproIdentifier(){
		return this.objectReqproIdentifier;
	}
	
	public String getSubjectRRCUrl(){
		return this.subjectRRCUrl;
	}
	
	public String getObjectRRCUrl(){
		return this.objectRRCUrl;
	}
	
	public String getLinkResourceUrl(){
		return this.linkResourceUrl;
	}
	
	public void setLinkResourceUrl(String linkResourceUrl){
		this.linkResourceUrl = linkResourceUrl;
	}
}
