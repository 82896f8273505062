package com.ibm.rdm.fronting.server.services.reqif.commands.data;

import com.ibm.rdm.fronting.server.common.jena.core.RRMReqIF;
import com.ibm.rdm.fronting.server.common.reqif.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFImportConfiguration;
import com.ibm.rdm.fronting.server.services.reqif.classes.ArtifactInfoList;
import com.ibm.rdm.fronting.server.services.reqif.commands.ModelToReqIFXMLConverter;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportUtilities;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDImportMapping;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class to hold all common data used for the ReqIF import process.
 *
 */
public class ReqIfImportCommonData {
	
	/**
	 * ReqIF package
	 */
	private final ReqIfPackage reqIfPackage;
	
	/**
	 * Configuration
	 */
	private final ReqIFImportConfiguration config;

	/**
	 * REQIF Definition
	 */
	private ReqIFDefinition definition;
	
	/**
	 * is this a DOORS import?
	 */
	private boolean isDOORS = false;
	
	/**
	 * do we need to update the workflow state?
	 */
	private boolean mustUpdateWorkStatus = false;
	
	/**
	 * Current import count
	 */
	private int importCount;
	
	/**
	 * Total import count
	 */
	private int totalCount;
	
	/**
	 * import to project
	 */
	private String projectUri;
	
	/**
	 * previous string dummy id
	 */
	private String existingXHTMLDummyStringId;
		
	/**
	 * Datatype definitions which are enumerations
	 */
	private List<String> enumTypes;
	
	/**
	 * This list allows duplicates, and lookups scan it linearly.
	 */
	private List<String> unfoundURIList;
	
	/**
	 * mapping of type to preferred heading attributes
	 */
	private HashMap<String,String> typeToHeadingAttributeMap;
	
	/**
	 * Id of attribute which is used as foreign created on in import
	 */
	private String foreignCreatedOnAttDefID = null;
	/**
	 * Id of attribute which is used as foreign modified on in import
	 */
	private String foreignModifiedOnAttDefID = null;
	
	/**
	 * mapping of ReqIF id's to RDM resource URIs
	 */
	private Map<String, String> idToURIMapping = new HashMap<String, String>();
	
	/**
	 * ID to artifact URI mappings kept in persistent storage to allow for reuse of ID's
	 * 
	 * ALT-ID should match ReqIF ID
	 */
	private IAlternateIDImportMapping idMappingForImport;
	
	/**
	 * mapping of ReqIF attribute identifiers to MasterAttDefs we shall update with the counter-part from RRM
	 */
	private final Map<String, String> commonAttDefSameAsMap;
	
	/**
	 *  Mapping from Import Attr Def AttrValBooleanUri, AttrValIntegerUri, AttrValStringUri, AttrValXHTMLUri to Artifact Attr Def
	 */
	private final Map<String, String> artifactTypeImportAttrDefMap;
	/**
	 * This list records ids in the order they were added, separately from the map, which holds one
	 * value per key.
	 */
	private final List<String> artifactTypeImportAttrDefs;
	
	/**
	 *  Mapping from Import Attr Def AttrValBooleanUri, AttrValIntegerUri, AttrValStringUri, AttrValXHTMLUri to Module Attr Def
	 */
	private final Map<String, String> moduleTypeImportAttrDefMap;
	/**
	 * This list records ids in the order they were added, separately from the module map.
	 */
	private final List<String> moduleTypeImportAttrDefs;
	/**
	 * Default Values holds all ArrtibuteDefinitions which need to be checked if a
	 * value exists .
	 */
	private final List<AttributeDefinition> importedAttributeDefinitionsWithDefaultValues = new ArrayList<>();
	
	
	/**
	 * URI for ReqIfDefinition if it was generated at import.
	 */
	private String generatedReqifDefinitionUri;
	
	/**
	 * mapping of wrapped resource id's to unique IDs used as RM query IDs.
	 */
	private final Map<String, BigInteger> idToResourceURIMapping = new HashMap<String, BigInteger>();
	
	/** Global Artifact object for preceding artifact for TABLE in original ReqIfPackage. Used for move of table artifact only **/
	public ArtifactInfoList tableArtifactsForMove;

	/**
	 * This is a public mutable field, set and read directly by import commands.
	 */
	public String tableCellAttrDefIdentifier;
	/**
	 * Artifact URIs already bound to some wrapped resource.
	 */
	public final Set<String> usedBoundArtifacts = new HashSet<String>();
	
	/**
	 * mapping of wrapped resource id's to resource URIs
	 */
	public final Map<String, String> boundWrappedResourceIdToURIMapping = new HashMap<String, String>();
	
	/**
	 * new ReqIF ID of Primary Text
	 */
	public String primaryTextAttDefUri;

	/**
	 * new ReqIF ID of Description
	 */
	public String descriptionAttDefUri;

	/**
	 * This is a public mutable field, like primaryTextAttDefUri and descriptionAttDefUri.
	 */
	public String titleAttDefUri;

	/**
	 * deleted links
	 */
	public final Set<String> deletedLinks = new HashSet<String>();
	/**
	 * This is a public, reassignable list shared by the import commands.
	 */
	public List<String> existingWrapperResourcesList = new ArrayList<String>();
	
	/**
	 * constructor for ReqIf common data
	 * 
	 * @param reqIfPackage
	 *            the ReqIfPackage
	 * @param config
	 *            the config
	 */
	public ReqIfImportCommonData(final ReqIfPackage reqIfPackage, final ReqIFImportConfiguration config) {
		this.reqIfPackage = reqIfPackage;
		this.config = config;
		// The target project is copied from the configuration at construction, so config must not
		// be null.
		setProjectUri(getConfig().getImportToProject());
		// The same-as map is built from the export map through reverseMap. The old heading URI is
		// then added, mapped to "ReqIF.ChapterName"; because this put runs afterwards, it
		// overrides any entry already present for that key.
		commonAttDefSameAsMap = ReqIfImportUtilities.reverseMap(ModelToReqIFXMLConverter.commonAttDefSameAsExportMap);
		getCommonAttDefSameAsMap().put(
					RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI_OLD,
					"ReqIF.ChapterName");
		
		artifactTypeImportAttrDefs = new ArrayList<String>();
		artifactTypeImportAttrDefMap = new HashMap<String, String>();
		
		moduleTypeImportAttrDefs = new ArrayList<String>();
		moduleTypeImportAttrDefMap = new HashMap<String, String>();
		unfoundURIList = new ArrayList<String>();
	}
	
	public void addToArtifactTypeImportAttrDefMap(String enumValueId, String specObjTypeUri)
	{
		artifactTypeImportAttrDefMap.put(enumValueId, specObjTypeUri);
	}
	
	public String getArtifactTypeImportAttrDefMap(String id)
	{
		return artifactTypeImportAttrDefMap.get(id);
	}
	
	public void addToArtifactTypeImportAttrDefs(String id)
	{
		artifactTypeImportAttrDefs.add(id);
	}
	
	public List<String> getArtifactTypeImportAttrDefs()
	{
		return artifactTypeImportAttrDefs;
	}

	public void addToModuleTypeImportAttrDefMap(String enumValueId, String specTypeUri)
	{
		moduleTypeImportAttrDefMap.put(enumValueId, specTypeUri);
	}
	
	public String getModuleTypeImportAttrDefMap(String id)
	{
		return moduleTypeImportAttrDefMap.get(id);
	}
	
	public void addToModuleTypeImportAttrDefs(String id)
	{
		moduleTypeImportAttrDefs.add(id);
	}
	
	public List<String> getModuleTypeImportAttrDefs()
	{
		return moduleTypeImportAttrDefs;
	}

	/**
	 * accessor for reqif package
	 * 
	 * @return the reqif package
	 */
	public ReqIfPackage getPackage() {
		return this.reqIfPackage;
	}
	
	/**
	 * is this a DOORS import?
	 * 
	 * @return True if this is a DOORS import
	 */
	public boolean isDOORS() {
		return isDOORS;
	}
	
	/**
	 * specify whether this is a DOORS import or not
	 * 
	 * @param isDOORS True if this is a DOORS import
	 */
	public void setDOORS(boolean isDOORS) {
		this.isDOORS = isDOORS;
	}
	
	/**
	 * are we required to update workflow state?
	 * 
	 * @return True if update of workflow state is required
	 */
	public boolean isMustUpdateWorkStatus() {
		return mustUpdateWorkStatus;
	}
	
	/**
	 * specify whether workflow state needs an update
	 * 
	 * @param mustUpdateWorkStatus True if workflow update required
	 */
	public void setMustUpdateWorkStatus(boolean mustUpdateWorkStatus) {
		this.mustUpdateWorkStatus = mustUpdateWorkStatus;
	}
	
	/**
	 * get artifact import count
	 * 
	 * @return artifact import count
	 */
	public int getImportCount() {
		return importCount;
	}
	
	/**
	 * set import counter
	 * 
	 * @param importCount
	 */
	public void setImportCount(int importCount) {
		this.importCount = importCount;
	}
	
	/**
	 * increase import count
	 */
	public void incrementImportCount() {
		// There is no upper bound check, so the count can exceed totalCount.
		this.importCount++;
	}
	
	/**
	 * get total count
	 * 
	 * @return total count
	 */
	public int getTotalCount() {
		return totalCount;
	}
	
	/**
	 * set total count - count of all artifacts for import
	 * 
	 * @param totalCount the total count
	 */
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
	
	/**
	 * decrement total count
	 */
	public void decrementTotalCount() {
		// There is no lower bound check, so repeated calls can make the total negative.
		this.totalCount--;		
	}
	
	/**
	 * get import project URI
	 * 
	 * @return the import project URI
	 */
	public String getProjectUri() {
		return projectUri;
	}
	
	/**
	 * set the import project URI
	 * 
	 * @param projectUri import project URI
	 */
	public void setProjectUri(String projectUri) {
		this.projectUri = projectUri;
	}
	
	/**
	 * get the existing xhtml dummy string id
	 * 
	 * @return id
	 */
	public String getExistingXHTMLDummyStringId() {
		return existingXHTMLDummyStringId;
	}
	
	/**
	 * set the existing xhtml dummy string id
	 * 
	 * @param existingXHTMLDummyStringId
	 */
	public void setExistingXHTMLDummyStringId(String existingXHTMLDummyStringId) {
		this.existingXHTMLDummyStringId = existingXHTMLDummyStringId;
	}
	
	/**
	 * get the config
	 * 
	 * @return config
	 */
	public ReqIFImportConfiguration getConfig() {
		return config;
	}
	
	/**
	 * get enum types
	 * 
	 * @return enum types
	 */
	public List<String> getEnumTypes() {
		return enumTypes;
	}
	
	/**
	 * set enum types
	 * 
	 * @param enumTypes
	 */
	public void setEnumTypes(List<String> enumTypes) {
		this.enumTypes = enumTypes;
	}
	
	/**
	 * get type to heading mapping
	 * 
	 * @return the type to heading mapping
	 */
	public HashMap<String, String> getTypeToHeadingAttributeMap() {
		return typeToHeadingAttributeMap;
	}
	
	/**
	 * set Type to Heading mapping
	 * 
	 * @param typeToHeadingAttributeMap
	 */
	public void setTypeToHeadingAttributeMap(
			HashMap<String, String> typeToHeadingAttributeMap) {
		this.typeToHeadingAttributeMap = typeToHeadingAttributeMap;
	}
	
	/**
	 * get attribute definition used for foreign created on import
	 * 
	 * @return attribute definition
	 */
	public String getForeignCreatedOnAttDefID() {
		return foreignCreatedOnAttDefID;
	}
	
	/**
	 * set attribute definition used for foreign created on import
	 * 
	 * @param foreignCreatedOnAttDefID
	 */
	public void setForeignCreatedOnAttDefID(String foreignCreatedOnAttDefID) {
		this.foreignCreatedOnAttDefID = foreignCreatedOnAttDefID;
	}
	
	/**
	 * get attribute definition used for foreign modified on import
	 * 
	 * @return attribute definition
	 */
	public String getForeignModifiedOnAttDefID() {
		return foreignModifiedOnAttDefID;
	}
	
	/**
	 * set attribute definition used for foreign modified on import
	 * 
	 * @param foreignModifiedOnAttDefID
	 */
	public void setForeignModifiedOnAttDefID(String foreignModifiedOnAttDefID) {
		this.foreignModifiedOnAttDefID = foreignModifiedOnAttDefID;
	}
	
	/**
	 * query map by ID for URI, ID must of been recorded earlier on by another
	 * call to putIdToURIMapping(...)
	 * 
	 * @param id Unique Id from import package
	 * @return URI if a mapping exists
	 */
	public String getUriForID(String id) {
		
		return idToURIMapping.get(id);
	}
	
	/**
	 * keep a map of REQIF specific identifiers to RM specific resource URIs
	 * 
	 * A change of the mapped URI is logged as an error, except for the special
	 * case (RRMReqIF.DATATYPE_XHTML_STRING_WELL_KNOWN_URI) and for changes
	 * away from the dummy value (http://emptyAboutUrlWorkaround)
	 * 
	 * @param id ID from the import package
	 * @param uri URI already created by RDM
	 */
	public void putIdToURIMapping(String id, String uri) {
		// put replaces any earlier value. A differing value is logged unless the earlier one
		// starts with the dummy placeholder prefix or the new one is the XHTML string well-known
		// URI. When a differing earlier value exists, uri must not be null, because
		// equalsIgnoreCase is called on it.
		String previous = idToURIMapping.put(id,uri);
		if (previous != null && !previous.equals(uri)) {
			if(!previous.startsWith("http://emptyAboutUrlWorkaround") && !uri.equalsIgnoreCase(RRMReqIF.DATATYPE_XHTML_STRING_WELL_KNOWN_URI)) {
				ReqIfPackage.logger.errorf("putIdToURIMapping(%s,%s) had a previous value (%s)",id,uri,previous);
			}
		}
	}

	/**
	 * accessor for whole of the id to uri mapping
	 * 
	 * @return the mapping
	 */
	public Map<String,String> getIdToURIMapping() {
		// This returns the live map, so changes made by callers affect later lookups.
		return idToURIMapping;
	}
	
	/**
	 * set id to uri map
	 * 
	 * @param idToURIMapping
	 */
	public void setIdToURIMapping(Map<String, String> idToURIMapping) {
		// This replaces the whole map. Later puts go into the map the caller passed in.
		this.idToURIMapping = idToURIMapping;
	}
	
	/**
	 * get id mapping for import
	 * 
	 * @return the id mapping provider
	 */
	public IAlternateIDImportMapping getIdMappingForImport() {
		return idMappingForImport;
	}
	
	/**
	 * set the id mapping for import
	 * 
	 * @param idMappingForImport the id mapping provider
	 */
	public void setIdMappingForImport(IAlternateIDImportMapping idMappingForImport) {
		this.idMappingForImport = idMappingForImport;
	}

	/**
	 * get the common attribute definition same as map
	 * 
	 * @return the same as map
	 */
	public Map<String, String> getCommonAttDefSameAsMap() {
		return commonAttDefSameAsMap;
	}

	/**
	 * accessor for importedAttributeDefinitionsWithDefaultValues
	 * 
	 * @return the attribute definitions with defaults
	 */
	public List<AttributeDefinition> getImportedAttributeDefinitionsWithDefaultValues() {
		return importedAttributeDefinitionsWithDefaultValues;
	}

	/**
	 * get the reqif definition
	 * 
	 * @return the ReqIF definition
	 */
	public ReqIFDefinition getDefinition() {
		return definition;
	}

	/**
	 * set the reqif definition 
	 * 
	 * @param definition the ReqIF definition
	 */
	public void setDefinition(ReqIFDefinition definition) {
		this.definition = definition;
	}

	/**
	 * resource uri referencing generated ReqIF definition, null if not generated
	 * @return the generated definition uri
	 */
	public String getGeneratedReqifDefinitionUri() {
		return generatedReqifDefinitionUri;
	}

	/**
	 * resource uri referencing generated ReqIF definition, null if not generated
	 * @param generatedReqifDefinitionUri the generated definition uri
	 */
	public void setGeneratedReqifDefinitionUri(String generatedReqifDefinitionUri) {
		this.generatedReqifDefinitionUri = generatedReqifDefinitionUri;
	}
	
	/**
	 * This returns the live map; callers fill it directly.
	 */
	public Map<String, BigInteger> getIdToResourceURIMapping() {
		return idToResourceURIMapping;
	}


	public void addUnfoundURI(String uri)
	{
		unfoundURIList.add(uri);
	}
	
	/**
	 * The result is a boxed Boolean from a linear scan of the list.
	 */
	public Boolean isUnfoundURI(String uri)
	{
		return unfoundURIList.contains(uri);
	}

	public String getMasterAttDefId(String name)
	{
		// setIdMappingForImport must have been called first, or this dereferences null.
		return idMappingForImport.findMasterAttribute(name);
	}
	
	public void setMasterAttDefId(String name, String id)
	{
		// The call passes id first and name second, which is the reverse of this method's
		// parameter order.
		idMappingForImport.setMasterAttribute(id, name);
	}
}
