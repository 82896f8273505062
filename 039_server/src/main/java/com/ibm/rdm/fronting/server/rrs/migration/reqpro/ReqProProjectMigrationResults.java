/*
 * Holds the shared state of one ReqPro project migration: lookup maps keyed by source GUIDs, tags
 * and names, the URLs of predefined types, attribute definitions and link types in the target
 * project, and success and failure counts. Migration steps exchange data only through these
 * getters and setters, which do nothing beyond assignment, except that the string, integer, float,
 * date and time type URL setters also record the matching XSD datatype. Most maps are plain
 * HashMaps handed out by reference, so callers fill them in place. The package maps start null and
 * stay null until set.
 */
package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ReqTypeAttr;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

public class ReqProProjectMigrationResults
{
	/**
	 * Built during field initialization and given a reference to this object; Java runs field
	 * initializers in declaration order, so every field declared below is still null or zero if
	 * the summary's constructor reads it.
	 */
	ReqProMigrationSummary summary = new ReqProMigrationSummary(this);
	/**
	 * Replaced whole by setReqTypesGUIDMap; a reference taken earlier from the getter keeps
	 * pointing at the old map and no longer sees later writes.
	 */
	Map<String,String> reqTypesGuidsMap = new HashMap<String,String>();
	Map<String,String> integratedObjectTypesMap = new HashMap<String,String>();
	Map<String,String> resourceExternalLinkMap = new HashMap<String,String>();
	Map<String, List<String>> notLinkedObjectTypesMap = new HashMap<String,List<String>>();
	Map<String,String> listItemsGUIDMap = new HashMap<String,String>();
	/**
	 * The synchronized wrappers make single calls such as add or put atomic, but iterating over
	 * them still needs a synchronized block on the wrapper itself; none of the three has a setter,
	 * so the instances created here last for the object's lifetime.
	 */
	private List<String> urlAttrsList = Collections.synchronizedList(new ArrayList<String>());
	private List<String> userAttrsList = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Only the outer map is synchronized; the ReqTypeAttr lists stored as values are whatever the
	 * caller puts in and get no locking from this wrapper.
	 */
	private Map<String, List<ReqTypeAttr>> cqIntAttrsList = Collections.synchronizedMap(new HashMap<String, List<ReqTypeAttr>>());
	Map<String,String> reqsGuidsMap = new HashMap<String,String>();
	Map<String,String> reqsTagsMap = new HashMap<String,String>();
	Map<String,String> queryGuidsMap = new HashMap<String,String>();
	/**
	 * Unlike the other maps these start null, so getPkgsGUIDsMap, getPkgsGuidsMap and
	 * getPkgsNamesMap return null until setPkgsGUIDsMap or setPkgsNamesMap has run; readers must
	 * check for null or run after the step that sets them.
	 */
	Map<String,String> pkgsGuidsMap = null;
	Map<String,List<String>> pkgsNamesMap = null;
	/**
	 * Has a getter but no setter, so it is filled in place by callers.
	 */
	Map<String,XSDDatatype> attrDefDataTypes = new HashMap<String, XSDDatatype>();
	/**
	 * Keyed by type URL and filled as a side effect of the predefined type setters; for example,
	 * after setPredefTypeUrlForFloat(u), get(u) returns XSDDatatype.XSDfloat.
	 */
	Map<String,XSDDatatype> attrDataTypeXSDDatatypes = new HashMap<String, XSDDatatype>();	
	/**
	 * Synchronized like the lists above and written through addUserGUIDMapping.
	 */
	Map<String,String> userGUIDsMap = Collections.synchronizedMap(new HashMap<String,String>());
	List<String> listDateFields = new ArrayList<String>();
	List<String> listTimeFields = new ArrayList<String>();
	/**
	 * These three document maps have no setters; callers add entries through the getters, and the
	 * two bookmark maps hold one inner map per key that the caller must create before adding to
	 * it.
	 */
	Map<String,DocumentMigrationResult> docGuidsMap = new HashMap<String,DocumentMigrationResult>();
	Map<String,Map<String, String>> docBookMarkTextMap = new HashMap<String,Map<String,String>>();
	Map<String,Map<String, String>> docGuidToBookMarksMap = new HashMap<String,Map<String,String>>();	
	ReqProMigrationRequestData requestData = null;
	/**
	 * Final and without a setter, so the map created here is the only one and is changed through
	 * getExtProjList.
	 */
	private final Map<String,String> extProjList = new HashMap<String,String>();
	
	String projUrl;
	/**
	 * The counts start at zero and are only replaced by their setters, never incremented here, so
	 * a step that tallies must read the current value, add to it and write it back.
	 */
	int numOfReqsMigrated;
	int numOfReqsMerged;
	int numOfReqTracesMigrated;
	int numOfHierarchyLinksMigrated;
	int numOfViewsMigrated;
	int numOfDocsMigrated;
	int numOfReqsFailed;
	int numofDiscsFailed;
	int numofDiscsMigrated;
	int numOfViewsFailed;
	int numOfDocsFailed;
	int numOfDocConversionsFailed;
	/**
	 * Exposed as getNumOfTraceMatrixSkipped and setNumOfTraceMatrixSkipped rather than under its
	 * own name.
	 */
	int traceMatrixViewsSkipped;	
	String urlForPredDefTypeRequirement;
	String urlForPrimaryText;
	String predefTypeUrlForString;
	String predefTypeUrlForInteger;
	String predefTypeUrlForFloat;
	String predefTypeUrlForDate;
	String predefTypeUrlForTime;
	String predefTypeUrlForUser;
	String urlForArtifactFormatAttrType;
	String urlForArtifactFormatAttrDef;
	String urlForTraceLinkType;
	String urlForDecompositionLinkType;
	String urlForExternalLinkType;	
	String urlForReqProTagAttrDef;
	String predefTypeUrlForTitle;
	String predefTypeUrlForDescription;
	String urlForDocTypeFileExt;
	String urlForDocTypeDefaultRequirementTypeName;
	String urlForDocTypeDefaultTemplateName;
	String urlForDocTypeDefaultTemplateDescription;
	String urlForDocTypeDefaultTemplateFileName;
	String urlForCreator;
	String urlForContributor;
	String urlForCreatedOn;
	String urlForModifiedOn;
	String urlForIdentifier;
	Document docQueryDefs;
	String statusUrl;
	String errorLogUrl;
	String reqproMigrationDocsType;
	String reqproProjectDoc;
    IProjectTypeSystem typeSystem;
		
	/**
	 * Returns the live map, so entries the caller adds are kept in this object.
	 */
	public Map<String, String> getExtProjList()
	{
		return extProjList;
	}
	
	public ReqProMigrationSummary getSummary() {
		return summary;
	}

	/**
	 * Discards the summary created during construction, which had been given this object; the
	 * replacement is stored exactly as passed.
	 */
	public void setSummary(ReqProMigrationSummary summary) {
		this.summary = summary;
	}

	public String getUrlForReqProTagAttrDef() {
		return urlForReqProTagAttrDef;
	}
	
	public void setUrlForReqProTagAttrDef(String urlForReqProTagAttrDef) {
		this.urlForReqProTagAttrDef = urlForReqProTagAttrDef;
	}

	public String getUrlForArtifactFormatAttrType() {
		return urlForArtifactFormatAttrType;
	}

	public void setUrlForArtifactFormatAttrType(String urlForArtifactFormatAttrType) {
		this.urlForArtifactFormatAttrType = urlForArtifactFormatAttrType;
	}

	public String getUrlForArtifactFormatAttrDef() {
		return urlForArtifactFormatAttrDef;
	}

	public void setUrlForArtifactFormatAttrDef(String urlForArtifactFormatAttrDef) {
		this.urlForArtifactFormatAttrDef = urlForArtifactFormatAttrDef;
	}

	public String getPredefTypeUrlForUser() {
		return predefTypeUrlForUser;
	}

	/**
	 * Unlike the string, integer, float, date and time setters, this one adds nothing to
	 * attrDataTypeXSDDatatypes, so a lookup by this URL there finds no entry unless a caller added
	 * one.
	 */
	public void setPredefTypeUrlForUser(String predefTypeUrlForUser) {
		this.predefTypeUrlForUser = predefTypeUrlForUser;
	}

	public String getPredefTypeUrlForString() {
		return predefTypeUrlForString;
	}

	/**
	 * Besides storing the URL, maps it to XSDstring in attrDataTypeXSDDatatypes; calling again
	 * with another URL adds a second entry and leaves the first one in place, and a null URL
	 * becomes a null key.
	 */
	public void setPredefTypeUrlForString(String predefTypeUrlForString) {
		this.predefTypeUrlForString = predefTypeUrlForString;
		attrDataTypeXSDDatatypes.put(this.predefTypeUrlForString, XSDDatatype.XSDstring);
	}

	public String getPredefTypeUrlForInteger() {
		return predefTypeUrlForInteger;
	}

	/**
	 * Registers the URL as XSDint, the 32-bit xsd:int type, not the unbounded xsd:integer.
	 */
	public void setPredefTypeUrlForInteger(String predefTypeUrlForInteger) {
		this.predefTypeUrlForInteger = predefTypeUrlForInteger;
		attrDataTypeXSDDatatypes.put(this.predefTypeUrlForInteger, XSDDatatype.XSDint);
	}

	public String getPredefTypeUrlForFloat() {
		return predefTypeUrlForFloat;
	}

	/**
	 * Registers the URL as XSDfloat, the single-precision type.
	 */
	public void setPredefTypeUrlForFloat(String predefTypeUrlForFloat) {
		this.predefTypeUrlForFloat = predefTypeUrlForFloat;
		attrDataTypeXSDDatatypes.put(this.predefTypeUrlForFloat, XSDDatatype.XSDfloat);
	}

	public String getPredefTypeUrlForDate() {
		return predefTypeUrlForDate;
	}

	/**
	 * Registers the URL as XSDdate, which holds a calendar date without a time of day.
	 */
	public void setPredefTypeUrlForDate(String predefTypeUrlForDate) {
		this.predefTypeUrlForDate = predefTypeUrlForDate;
		attrDataTypeXSDDatatypes.put(this.predefTypeUrlForDate, XSDDatatype.XSDdate);
	}

	public String getPredefTypeUrlForTime() {
		return predefTypeUrlForTime;
	}

	/**
	 * Registers the URL as XSDtime, which holds a time of day without a date.
	 */
	public void setPredefTypeUrlForTime(String predefTypeUrlForTime) {
		this.predefTypeUrlForTime = predefTypeUrlForTime;
		attrDataTypeXSDDatatypes.put(this.predefTypeUrlForTime, XSDDatatype.XSDtime);
	}

	public String getUrlForPrimaryText() {
		return urlForPrimaryText;
	}

	public void setUrlForPrimaryText(String urlForPrimaryText) {
		this.urlForPrimaryText = urlForPrimaryText;
	}

	public String getUrlForPredDefTypeRequirement() {
		return urlForPredDefTypeRequirement;
	}
	
	public void setUrlForPredDefTypeRequirement(String urlForPredDefTypeRequirement) {
		this.urlForPredDefTypeRequirement = urlForPredDefTypeRequirement;
	}

	public int getNumOfReqsMigrated() {
		return numOfReqsMigrated;
	}
	
	public int getNumOfReqsMerged() {
		return numOfReqsMerged;
	}
	
	public int getNumOfReqTracesMigrated() {
		return numOfReqTracesMigrated;
	}
	
	public void setNumOfReqTracesMigrated(int numOfReqTracesMigrated) {
		this.numOfReqTracesMigrated = numOfReqTracesMigrated;
	}

	/**
	 * Overwrites the count; it does not add to it.
	 */
	public void setNumOfReqsMigrated(int numOfReqsMigrated) {
		this.numOfReqsMigrated = numOfReqsMigrated;
	}
	
	public void setNumOfReqsMerged(int numReqsMerged) {
		this.numOfReqsMerged = numReqsMerged;
	}

	public int getNumOfViewsMigrated() {
		return numOfViewsMigrated;
	}

	public void setNumOfViewsMigrated(int numOfViewsMigrated) {
		this.numOfViewsMigrated = numOfViewsMigrated;
	}
	
	public int getNumOfDocsMigrated() {
		return numOfDocsMigrated;
	}

	public void setNumOfDocsMigrated(int numOfDocsMigrated) {
		this.numOfDocsMigrated = numOfDocsMigrated;
	}

	public int getNumOfReqsFailed() {
		return numOfReqsFailed;
	}

	public void setNumOfReqsFailed(int numOfReqsFailed) {
		this.numOfReqsFailed = numOfReqsFailed;
	}
	
	public int getNumOfViewsFailed() {
		return numOfViewsFailed;
	}

	public void setNumOfViewsFailed(int numOfViewsFailed) {
		this.numOfViewsFailed = numOfViewsFailed;
	}
	
	public int getNumOfDocsFailed() {
		return numOfDocsFailed;
	}
	
	public void setNumOfDocsFailed(int numOfDocsFailed) {
		this.numOfDocsFailed = numOfDocsFailed;
	}
	
	public int getNumOfDocConversionsFailed() {
		return numOfDocConversionsFailed;
	}
	
	public void setNumOfDocConversionsFailed(int numOfDocConersionsFailed) {
		this.numOfDocConversionsFailed = numOfDocConersionsFailed;
	}

	public ReqProMigrationRequestData getRequestData() {
		return requestData;
	}

	public void setRequestData(ReqProMigrationRequestData requestData) {
		this.requestData = requestData;
	}

	public Map<String,String> getReqsGuidsMap() {
		return reqsGuidsMap;
	}

	/**
	 * Replaces the map that getReqsGuidsMap returns; earlier references to the old map stop seeing
	 * new entries.
	 */
	public void setReqsGuidsList(Map<String,String> reqsGuidsMap) {
		this.reqsGuidsMap = reqsGuidsMap;
	}
	
	public Map<String,String> getQueryGuidsMap() {
		return queryGuidsMap;
	}

	public void setQueryGuidsMap(Map<String,String> queryGuidsMap) {
		this.queryGuidsMap = queryGuidsMap;
	}
	
	/**
	 * Returns the same field as getPkgsGuidsMap, so both yield null before setPkgsGUIDsMap has
	 * run.
	 */
	public Map<String,String> getPkgsGUIDsMap() {
		return pkgsGuidsMap;
	}

	public void setPkgsGUIDsMap(Map<String,String> pkgsGuidsMap) {
		this.pkgsGuidsMap = pkgsGuidsMap;
	}
	
	public Map<String,String> getPkgsGuidsMap() {
		return pkgsGuidsMap;
	}

	public Map<String, List<String>> getPkgsNamesMap() {
		return pkgsNamesMap;
	}

	public void setPkgsNamesMap(Map<String, List<String>> pkgsNamesMap) {
		this.pkgsNamesMap = pkgsNamesMap;
	}
	
	public String getProjUrl() {
		return projUrl;
	}

	public void setProjUrl(String projUrl) {
		this.projUrl = projUrl;
	}
	
	public Map<String, String> getReqTypesGuidsMap() {
		return reqTypesGuidsMap;
	}
	
	public void setReqTypesGUIDMap(Map<String, String> reqTypesGUIDMap) {
		this.reqTypesGuidsMap = reqTypesGUIDMap;
	}
	
	public List<String> getUrlAttrsList() {
		return urlAttrsList;
	}
	
	public Map<String, List<ReqTypeAttr>> getCqIntAttrsList() {
		return cqIntAttrsList;
	}
	
	public Map<String,String> getUserGUIDsMap() {
		return userGUIDsMap;
	}
	
	/**
	 * A repeated user GUID overwrites the earlier URL, so the last mapping wins.
	 */
	public void addUserGUIDMapping(String userGuid, String userUrl) {
			userGUIDsMap.put(userGuid, userUrl);
	}

	public Map<String, String> getListItemsGUIDMap() {
		return listItemsGUIDMap;
	}
	
	public void setListItemsGUIDMap(Map<String, String> listItemsGUIDMap) {
		this.listItemsGUIDMap = listItemsGUIDMap;
	}

	public List<String> getListDateFields() {
		return listDateFields;
	}

	public void setListDateFields(List<String> listDateFields) {
		this.listDateFields = listDateFields;
	}

	public List<String> getListTimeFields() {
		return listTimeFields;
	}

	public void setListTimeFields(List<String> listTimeFields) {
		this.listTimeFields = listTimeFields;
	}

	/**
	 * No setter, so the map built at construction is filled in place.
	 */
	public Map<String,String> getReqsTagsMap() {
		return reqsTagsMap;
	}

	public String getUrlForTraceLinkType() {
		return urlForTraceLinkType;
	}

	public void setUrlForTraceLinkType(String urlForTraceLinkType) {
		this.urlForTraceLinkType = urlForTraceLinkType;
	}

	public String getUrlForDecompositionLinkType() {
		return urlForDecompositionLinkType;
	}

	public void setUrlForDecompositionLinkType(String urlForDecompositionLinkType) {
		this.urlForDecompositionLinkType = urlForDecompositionLinkType;
	}
	
	public int getNumOfHierarchyLinksMigrated() {
		return numOfHierarchyLinksMigrated;
	}
	
	public void setNumOfHierarchyLinksMigrated(int numOfHierarchyLinksMigrated) {
		this.numOfHierarchyLinksMigrated = numOfHierarchyLinksMigrated;
	}
	
	public String getUrlForExternalLinkType() {
		return urlForExternalLinkType;
	}
	
	public void setUrlForExternalLinkType(String urlForExternalLinkType) {
		this.urlForExternalLinkType = urlForExternalLinkType;
	}

	public Document getDocQueryDefs() {
		return docQueryDefs;
	}

	public void setDocQueryDefs(Document docQueryDefs) {
		this.docQueryDefs = docQueryDefs;
	}
	
	public String getPredefTypeUrlForTitle() {
		return predefTypeUrlForTitle;
	}
	
	/**
	 * Stores the URL only; no datatype is registered for it.
	 */
	public void setPredefTypeUrlForTitle(String predefTypeUrlForTitle) {
		this.predefTypeUrlForTitle = predefTypeUrlForTitle;
	}
	
	public String getPredefTypeUrlForDescription() {
		return predefTypeUrlForDescription;
	}
	
	/**
	 * Stores the URL only; no datatype is registered for it.
	 */
	public void setPredefTypeUrlForDescription(String predefTypeUrlForDescription) {
		this.predefTypeUrlForDescription = predefTypeUrlForDescription;
	}

	/**
	 * Filled only by callers through this reference; nothing in this class writes to it.
	 */
	public Map<String, XSDDatatype> getAttrDefDataTypes() {
		return attrDefDataTypes;
	}

	public Map<String, XSDDatatype> getAttrDataTypeXSDDatatypes() {
		return attrDataTypeXSDDatatypes;
	}
	
	public String getUrlForDocTypeFileExt() {
		return urlForDocTypeFileExt;
	}
	
	public void setUrlForDocTypeFileExt(String urlForDocTypeFileExt) {
		this.urlForDocTypeFileExt = urlForDocTypeFileExt;
	}
	
	public String getUrlForDocTypeDefaultRequirementTypeName() {
		return urlForDocTypeDefaultRequirementTypeName;
	}
	
	public void setUrlForDocTypeDefaultRequirementTypeName(String urlForDocTypeDefaultRequirementTypeName) {
		this.urlForDocTypeDefaultRequirementTypeName = urlForDocTypeDefaultRequirementTypeName;
	}
	
	public String getUrlForDocTypeDefaultTemplateName() {
		return urlForDocTypeDefaultTemplateName;
	}
	
	public void setUrlForDocTypeDefaultTemplateName(String urlForDocTypeDefaultTemplateName) {
		this.urlForDocTypeDefaultTemplateName = urlForDocTypeDefaultTemplateName;
	}
	
	public String getUrlForDocTypeDefaultTemplateDescription() {
		return urlForDocTypeDefaultTemplateDescription;
	}
	
	public void setUrlForDocTypeDefaultTemplateDescription(
			String urlForDocTypeDefaultTemplateDescription) {
		this.urlForDocTypeDefaultTemplateDescription = urlForDocTypeDefaultTemplateDescription;
	}
	
	public String getUrlForDocTypeDefaultTemplateFileName() {
		return urlForDocTypeDefaultTemplateFileName;
	}
	
	public void setUrlForDocTypeDefaultTemplateFileName(
			String urlForDocTypeDefaultTemplateFileName) {
		this.urlForDocTypeDefaultTemplateFileName = urlForDocTypeDefaultTemplateFileName;
	}

	public String getStatusUrl() {
		return statusUrl;
	}

	public void setStatusUrl(String statusUrl) {
		this.statusUrl = statusUrl;
	}

	public String getErrorLogUrl() {
		return errorLogUrl;
	}
	
	public void setErrorLogUrl(String errorLogUrl) {
		this.errorLogUrl = errorLogUrl;
	}

	/**
	 * Returns the live map of DocumentMigrationResult values; there is no setter.
	 */
	public Map<String,DocumentMigrationResult> getDocGuidsMap() {
		return docGuidsMap;
	}

	public Map<String,Map<String,String>> getDocBookMarkTextMap() {
		return docBookMarkTextMap;
	}

	public Map<String,Map<String, String>> getDocGuidToBookMarksMap() {
		return docGuidToBookMarksMap;
	}

	public String getUrlForCreator() {
		return urlForCreator;
	}

	public void setUrlForCreator(String urlForCreator) {
		this.urlForCreator = urlForCreator;
	}

	public String getUrlForContributor() {
		return urlForContributor;
	}

	public void setUrlForContributor(String urlForContributor) {
		this.urlForContributor = urlForContributor;
	}

	public String getUrlForCreatedOn() {
		return urlForCreatedOn;
	}

	public void setUrlForCreatedOn(String urlForCreatedOn) {
		this.urlForCreatedOn = urlForCreatedOn;
	}

	public String getUrlForModifiedOn() {
		return urlForModifiedOn;
	}

	public void setUrlForModifiedOn(String urlForModifiedOn) {
		this.urlForModifiedOn = urlForModifiedOn;
	}

	public String getUrlForIdentifier() {
		return urlForIdentifier;
	}

	public void setUrlForIdentifier(String urlForIdentifier) {
		this.urlForIdentifier = urlForIdentifier;
	}

	public Map<String, String> getIntegratedObjectTypesMap()
	{
		return integratedObjectTypesMap;
	}

	/**
	 * Replaces the map; references taken earlier from the getter keep the old one.
	 */
	public void setIntegratedObjectTypesMap(Map<String, String> objectTypesMap)
	{
		this.integratedObjectTypesMap = objectTypesMap;
	}

	public Map<String, String> getResourceExternalLinkMap()
	{
		return resourceExternalLinkMap;
	}

	/**
	 * Replaces the map; references taken earlier from the getter keep the old one.
	 */
	public void setResourceExternalLinkMap(Map<String, String> map)
	{
		this.resourceExternalLinkMap = map;
	}

	public Map<String,List<String>> getNotLinkedObjectTypesMap()
	{
		return notLinkedObjectTypesMap;
	}

	/**
	 * Replaces the map; the lists stored as its values are not copied.
	 */
	public void setNotLinkedObjectTypesMap(Map<String, List<String>> objectTypesMap)
	{
		this.notLinkedObjectTypesMap = objectTypesMap;
	}
	
	public int getNumofDiscsFailed() {
		return numofDiscsFailed;
	}

	public void setNumofDiscsFailed(int numofDiscsFailed) {
		this.numofDiscsFailed = numofDiscsFailed;
	}

	public int getNumofDiscsMigrated() {
		return numofDiscsMigrated;
	}

	public void setNumofDiscsMigrated(int numofDiscsMigrated) {
		this.numofDiscsMigrated = numofDiscsMigrated;
	}
	
	public String getReqproMigrationDocsType()
	{
		return reqproMigrationDocsType;
	}
	
	public void setReqproMigrationDocsType(String docsType)
	{
		reqproMigrationDocsType = docsType;
	}
	
	public String getReqproProjectDoc()
	{
		return reqproProjectDoc;
	}
	
	public void setReqproProjectDoc(String projectDoc)
	{
		reqproProjectDoc = projectDoc;
	}

	public IProjectTypeSystem getTypeSystem() {
		return typeSystem;
	}

	public void setTypeSystem(IProjectTypeSystem typeSystem) {
		this.typeSystem = typeSystem;
	}

	/**
	 * Returns the synchronized list, the only instance, since it has no setter.
	 */
	public List<String> getUserAttrsList() {
		return userAttrsList;
	}
	
	/**
	 * @return the numOfTraceMatrixSkipped
	 */
	public int getNumOfTraceMatrixSkipped()
	{
		return traceMatrixViewsSkipped;
	}
	
	/**
	 * @param numOfTraceMatrixSkipped the numOfTraceMatrixSkipped to set
	 */
	public void setNumOfTraceMatrixSkipped(int numOfTraceMatrixSkipped)
	{
		this.traceMatrixViewsSkipped = numOfTraceMatrixSkipped;
	}
}
