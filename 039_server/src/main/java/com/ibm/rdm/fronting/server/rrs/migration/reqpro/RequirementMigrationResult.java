/*
 * Collects the outcome of migrating one requirement for the migration summary. It holds
 * identifying strings, maps of unresolved trace and hierarchy references, resolved trace data, two
 * counters, and a success flag with any task exceptions. Most fields are package-private, so
 * classes in the same package may set them directly as well as through the setters.
 */
package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import com.ibm.rdm.fronting.server.services.reqpro.migration.internal.ResolvedTraceData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to hold the requirement migraiton restuls and status of the migration for generating the migration summary 
 */
public class RequirementMigrationResult {

	String name;
	String GUID;
	String tag;
	String bookmark;
	String docGuid;
	String bookmarkLinkText;

	String url;
	// Map to hold the unresolved traces in the migrated requirement.
	Map<String, String> unresolvedTraceTo = new HashMap<String, String>();
	/**
	 * These maps start empty, and only the hierarchy map has a setter. Callers therefore fill the
	 * trace maps through the references the getters return.
	 */
	Map<String, String> unresolvedTraceFrom = new HashMap<String, String>();
	Map<String, String> unresolvedHierarchy = new HashMap<String, String>();
	//List to hold the list of resolved traces data
	List<ResolvedTraceData> resolvedTracesData = new ArrayList<ResolvedTraceData>();
	// flag marking a requirement that already exists
	boolean isExisting = false;
	boolean hasChildReqs;
	// store the count of resolved traces and decompostion links
	int resolvedTraces = 0;
	int resolvedDecompositionLinks = 0;
	/**
	 * False until setSuccess(true) is called, so a result that nobody marks reads as failed.
	 */
	boolean success;
	private final List<Exception> taskExceptions = new ArrayList<Exception>();
	
	public String getName() {
		return name;
	}
	public int getResolvedTraces() {
		return resolvedTraces;
	}
	/**
	 * Both counters start at zero and only rise by one per call. Nothing resets them.
	 */
	public void incrementResolvedTraceCounter(){
		this.resolvedTraces++;
	}
	public int getDocompositionLinks(){
		return resolvedDecompositionLinks;
	}
	public void incrementDocompositionLinksCounter(){
		this.resolvedDecompositionLinks++;
	}
	public Map<String, String> getUnresolvedTraceTo() {
		return unresolvedTraceTo;
	}
	public Map<String, String> getUnresolvedTraceFrom() {
		return unresolvedTraceFrom;
	}
	public Map<String, String> getUnresolvedHierarchy() {
		return unresolvedHierarchy;
	} 
	/**
	 * Replaces the map rather than copying into it. References obtained earlier from
	 * getUnresolvedHierarchy no longer belong to this result.
	 */
	public void setUnresolvedHierarchy(Map<String, String> unresolvedHierarchy) {
		this.unresolvedHierarchy = unresolvedHierarchy;
	}
	public boolean isSuccess() {
		return success;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public String getGUID() {
		return GUID;
	}
	public void setGUID(String guid) {
		GUID = guid;
	}
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public boolean isHasChildReqs() {
		return hasChildReqs;
	}
	public void setHasChildReqs(boolean hasChildReqs) {
		this.hasChildReqs = hasChildReqs;
	}
	/**
	 * Protected, so only this package and subclasses can record exceptions. getTaskExceptions
	 * returns this same live list.
	 */
	protected void addException(Exception e) {
        taskExceptions.add(e);
    }	
	public List<Exception> getTaskExceptions() {
		return taskExceptions;
	}	
	public String getBookmark() {
		return bookmark;
	}
	public void setBookmark(String bookmark) {
		this.bookmark = bookmark;
	}
	public String getDocGuid() {
		return docGuid;
	}
	public void setDocGuid(String docGuid) {
		this.docGuid = docGuid;
	}
	public String getBookmarkLinkText() {
		return bookmarkLinkText;
	}
	public void setBookmarkLinkText(String bookmarkLinkText) {
		this.bookmarkLinkText = bookmarkLinkText;
	}
	public List<ResolvedTraceData> getResolvedTracesData() {
		return resolvedTracesData;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	
	/**
	 * Starts false and changes only through setIsExisting.
	 */
	public boolean getIsExisting(){
		return isExisting;
	}
	public void setIsExisting(boolean val){
		this.isExisting = val;
	}
}
