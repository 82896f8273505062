/*
 * Holds the data set for view tests: fixed text constants, URIs of the items a generator creates,
 * and several lookup maps between those URIs. Most fields are public and start out null or empty,
 * and whoever builds the data fills them. The mapX methods fill the private maps, and the matching
 * getters read them back. As a ContentLoader it serves getContent from the location-to-content
 * map. A Jena model is optional, and isInMemory reports only whether one has been set.
 */
package com.ibm.rdm.fronting.server.common.views;

import com.hp.hpl.jena.rdf.model.Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// holds the test content, the generated Jena model and the lookups to
// them via uri
public class ViewTestModel implements ContentLoader {

	/**
	 * getTagName returns these titles for the URLs held in milestone1Tag and milestone2Tag.
	 */
	public static final String MILESTONE1_TAG_TITLE = "milestone1";
	public static final String MILESTONE2_TAG_TITLE = "milestone2";
	public static final String oslcLinkTargetForL7 = "https://203.0.113.10:9443/rqm/oslc_qm/contexts/_USflMJEEEd-VC9aWIuAjIQ/resources/com.ibm.rqm.planning.VersionedTestCase/_j5YIkZEGEd-VC9aWIuAjI7";
	public static final String oslcLinkTargetForL8 = "https://203.0.113.10:9443/rqm/oslc_qm/contexts/_USflMJEEEd-VC9aWIuAjIQ/resources/com.ibm.rqm.planning.VersionedTestCase/_j5YIkZEGEd-VC9aWIuAjI8";
	public static final String oslcLinkTargetForL9 = "https://203.0.113.10:9443/rqm/oslc_qm/contexts/_USflMJEEEd-VC9aWIuAjIQ/resources/com.ibm.rqm.planning.VersionedTestCase/_j5YIkZEGEd-VC9aWIuAjI9";
	public static final String ACCENTED_CHARS = "cześć kotku";
	/**
	 * Ends with the same characters as ACCENTED_CHARS.
	 */
	public static final String REQ1_TEXT = "Requirement 1 Text: cześć kotku";
	public static final String REQ2_TEXT = "Requirement 2 Text";	
	public static final String REQ3_TEXT = "Requirement 3 Text";
	public static final String REQ4_TEXT = "Requirement 4 Text";
	public static final String REQ1_DESC = "xZx";
	/**
	 * These three descriptions use the same two letters in different letter cases.
	 */
	public static final String REQ2_DESC = "XÆ";
	public static final String REQ3_DESC = "Xæ";
    public static final String REQ4_DESC = "xÆ";
	public static final String OLD_DATE = "2002-02-28T00:00:00.000Z";


	// well-known link types
    public String traceLinkTypeWellKnownUri = "http://www.ibm.com/xmlns/rdm/types/Trace";
	public String hierarchyLinkTypeWellKnownUri = "http://www.ibm.com/xmlns/rdm/types/Hierarchy";
	public String oslcValidatedByLinkTypeWellKnownUri = "http://open-services.net/ns/rm#validatedBy";
	public String oslcTrackedByLinkTypeWellKnownUri = "http://open-services.net/ns/rm#trackedBy";
	public String user;
	public String project1;
	public String project2;
	public List<String> linkTypesProject1;
	public List<String> linkTypesProject2;
		
	// we expect some types to have mapped to these URIs BUT they can have any
	// URI
	public Set<String> getWellKnownLinkTypes() {
		// A new set is built on each call, so changing it does not affect the model. Two fields
		// holding the same URI count once, and a null field adds a null element.
		Set<String> pl = new HashSet<String>();;
		pl.add(traceLinkTypeWellKnownUri);
		pl.add(hierarchyLinkTypeWellKnownUri);
		pl.add(oslcValidatedByLinkTypeWellKnownUri);
		pl.add(oslcTrackedByLinkTypeWellKnownUri);		
		return pl;
	}

	/**
	 * Plain holder of one project's type and attribute-definition URIs. Every String field starts
	 * null until it is filled.
	 */
	public static class ProjectTypeModel {

		public Set<String> attributeDefinitions = new HashSet<String>();
		
		public Set<String> getAttributeDefinitions() {
			// Returns the live set, not a copy, so additions through it change this holder.
			return this.attributeDefinitions;
		}

		// well-known link types
		public String traceLinkType;
		public String hierarchyLinkType;
		public String oslcValidatedByLinkType;
		public String oslcTrackedByLinkType;

		public String stringAttributeType;
		public String intAttributeType;
		public String floatAttributeType;
		public String booleanAttributeType;
		public String dateTimeAttributeType;
		public String timeAttributeType;		
		public String durationAttributeType;
		public String priorityAttributeType;
		public String multiValueAttributeType;
		public String artifactFormatAttributeType;
		public String stringAttributeTypeP2;
		public String intAttributeTypeP2;
		public String floatAttributeTypeP2;
		public String booleanAttributeTypeP2;
		public String dateTimeAttributeTypeP2;
		public String timeAttributeTypeP2;
		public String durationAttributeTypeP2;
		public String priorityAttributeTypeP2;
		public String low;
		public String medium;
		public String high;

		public String mv1;
		public String mv2;
		public String mv3;
		
		public String titleAd;
		public String descriptionAd;
		public String artifactFormatAd;
		public String primaryTextAd;
		public String priorityAd;
		public String multiValueAd;
		public String daysWorkAd;
		public String externalTesterAd;
		public String startedAd;
		public String expectedCompletionDateAd;
		public String discussionTimeAd;
		public String estimatedDurationAd;
		public String hoursWorkAd;
		public String contributorAd;

		public String identifierAd;
		public String text;
		public String collection;
		public String wrapperResource;
		
		public String userRequirementObjectType;
		public String serviceSpecificationObjectType;
		public String collectionObjectType;
	}

	/**
	 * Both holders are created eagerly, so the fields themselves are never null.
	 */
	public ProjectTypeModel p1t = new ProjectTypeModel();
	public ProjectTypeModel p2t = new ProjectTypeModel();
	public String baselineOnlyAttType;

	public Map<String, String> discussionTimes = new HashMap<String, String>();
	public Map<String, String> estimatedDurations = new HashMap<String, String>();
	public Map<String, String> expectedCompletionDates = new HashMap<String, String>();
	public Map<String, String> hoursWork = new HashMap<String, String>();

	public String r1;
	public String r2;
	public String r3;
	public String r4;
	public String r5;
	public String r6;
	public int r3Identifier;

	public String milestone1Tag;
	public String milestone2Tag;
	public String r1Folder;
	public String r2Folder;
	public String r3Folder;
	public String r4Folder;

	public String w1Folder;
	public String l1,l2,l3,l4,l5,l6,l7,l8,l9;
	public String c1,c2,c3,m1,w1;
	public String baselineUrl;
	
	// location url -> content
	private Map<String, Object> locationToContentMap = new HashMap<String, Object>();

	// store location url -> id mapping
	private Map<String, String> locationToIdMap = new HashMap<String, String>();
	/**
	 * Kept in step with locationToIdMap only by mapLocationToId. After mapLocationToId(L,"a") and
	 * then mapLocationToId(L,"b"), L maps to "b", but both "a" and "b" map back to L.
	 */
	private Map<String, String> idToLocationMap = new HashMap<String, String>();

	// attribute definition id -> type id
	private Map<String, String> adType = new HashMap<String, String>();

	private Map<String, AttributeDefinitionDetails> adMap = new HashMap<String, AttributeDefinitionDetails>();

	/**
	 * One well-known URI can map to many project-level URLs, one per project.
	 */
	private Map<String, List<String>> wellKnownToProjectLevel = new HashMap<String, List<String>>();

	// reverse of wellKnownToProjectLevel
	private Map<String, String> projectLevelToWellKnown = new HashMap<String, String>();

	/**
	 * isEnumType strips a trailing '#' fragment before lookup, so entries here must be stored
	 * without one to match.
	 */
	public Set<String> enumTypes = new HashSet<String>();

	public ViewTestModel() {
	}

	public void mapLocationToContent(String location, Object content) {
		locationToContentMap.put(location, content);
	}

	// resourceContext is unused
	public Object getContent(String location, String resourceContext) {
		// Returns null for a location that was never mapped.
		return locationToContentMap.get(location);
	}

	public Map<String, String> getLocationToIdMap() {
		// Returns the live map, so callers can add or remove entries directly.
		return locationToIdMap;
	}

	// also keeps a reverse map of id to location
	public void mapLocationToId(String location, String id) {
		locationToIdMap.put(location, id);
		idToLocationMap.put(id, location);
	}

	public String getIdFromLocation(String url) {
		return locationToIdMap.get(url);
	}

	// get location from the id
	public String getLocationFromId(String id) {
		return idToLocationMap.get(id);
	}

	public void mapAttributeDefinitionType(String ad, String type) {
		adType.put(ad, type);
	}

	public String getAttributeDefinitionType(String ad) {
		return adType.get(ad);
	}
	
	/**
	 * Null unless setModel is called.
	 */
	private Model model;

	public Model getModel() {
		return this.model;
	}

	public void setModel(Model model) {
		this.model = model;
	}

	
	/**
	 * True only when a model has been set through setModel.
	 */
	public boolean isInMemory(){
		if (null != this.model){
			return true;
		}
		else{
			return false;
		}
	}
	
	public boolean isEnumType(String enumType){
		// remove '#' suffix if it exists
		int idx = enumType.lastIndexOf("#");
		if(idx>=0)
			enumType = enumType.substring(0,idx);
		return this.enumTypes.contains(enumType);
	}		
		

	public Map<String, AttributeDefinitionDetails> getAttributeDefinitionMap() {
		return adMap;
	}

	public AttributeDefinitionDetails getAttributeDefinitionDetails(
			String attributeDefinition) {
		return adMap.get(attributeDefinition);
	}

	public void mapAttributeDefinitionDetails(String attributeDefinition,
			AttributeDefinitionDetails ad) {
		adMap.put(attributeDefinition, ad);
	}

	/**
	 * Mapping the same pair twice adds the URL to the list twice. The reverse map keeps only the
	 * most recent well-known URI for each project-level URL.
	 */
	public void mapWellKnownToProjectLevel(String sameAs, String projectLevelUrl) {
		
		List<String> pl = wellKnownToProjectLevel.get(sameAs);
		if(pl==null){
			pl = new ArrayList<String>();
			wellKnownToProjectLevel.put(sameAs,pl);
		}
		pl.add(projectLevelUrl);				
		
		projectLevelToWellKnown.put(projectLevelUrl, sameAs);
	}
	
	public List<String> getProjectLevelFromWellKnown(String sameAs) {
		List<String> projectLevel = wellKnownToProjectLevel.get(sameAs);
		// An unknown URI gets a new empty list that is not stored. A known one gets the live list.
		if(projectLevel == null)
			return new ArrayList<String>();
		else
			return projectLevel;
	}
	
	public String getWellKnownFromProjectLevel(String sameAs) {
		return projectLevelToWellKnown.get(sameAs);
	}

	
	/**
	 * Returns null for a null URL or for one that matches neither milestone tag. A tag field that
	 * is still null never matches, because equals(null) is false.
	 */
	public String getTagName(String tagUrl){
		if(tagUrl==null)
			return null;
				
		if(tagUrl.equals(milestone1Tag))
			return MILESTONE1_TAG_TITLE;
		else if(tagUrl.equals(milestone2Tag))
			return MILESTONE2_TAG_TITLE;
		else
			return null;	

	}

}
