package com.ibm.rdm.fronting.server.services.reqif.commands.data;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ibm.rdm.common.uid.UID;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReqIF;
import com.ibm.rdm.fronting.server.common.reqif.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFImportConfiguration;
import com.ibm.rdm.fronting.server.services.reqif.classes.ArtifactInfoList;
import com.ibm.rdm.fronting.server.services.reqif.commands.ModelToReqIFXMLConverter;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportUtilities;
import com.ibm.rdm.fronting.server.services.reqif.internal.RecreationTargetChangesetInfo;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDImportMapping;
import com.ibm.rdm.fronting.server.services.vvc.IJAFConfigurationManagementService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * Shared state for one ReqIF import: the id and uri mappings, the counts to reconcile, the
 * attribute definition bookkeeping and the recreation changesets, all held for the length of that
 * import.
 */
public class ReqIfImportCommonData {

	private final ReqIfPackage reqIfPackage;
	private final ReqIFImportConfiguration config;
	
    private ReqIFDefinition definition;
	
	private boolean isDNG = false;
	private boolean isDOORS = false;
	private boolean mustUpdateWorkStatus  = false;
	
	// Used to reconcile counts
	private int importCount;
	private int totalCount;
	
	private String projectUri;

	private String existingXHTMLDummyStringId;

	private List<String> enumTypes;
	
	private List<String> unfoundURIList;
	
	// Multiple valued attributeDefinitions, which need to be modified to single valued ones for use in DNG.
	// Here uris of these attributes are saved.
	private List<String> attrDefsMultiToSingleValued;
		
	private HashMap<String, String> typeToHeadingAttributeMap;	//maps a specObjectType id to the textID of the first string value in SpecObject of that type
	private String foreignCreatedOnAttDefID = null;
	private String foreignModifiedOnAttDefID = null;
	
	//maps between the id's in the reqif file and the url's in DNG
	private Map<String, String> idToURIMapping = new HashMap<String, String>();
	private Map<String, String> uriToIDMapping = new HashMap<String, String>();
	
	// Handles the IDMapping provided by the user interface
	private IAlternateIDImportMapping idMappingForImport;

	/**
	 * Keyed by ReqIF attribute name, giving the attribute definition uri that the name maps to on
	 * import.
	 */
	private final Map<String, String> commonAttDefSameAsMap;

	private final Map<String, String> artifactTypeImportAttrDefMap;
	private final List<String> artifactTypeImportAttrDefs;
	private final Map<String, String> moduleTypeImportAttrDefMap;
	private final List<String> moduleTypeImportAttrDefs;
	
	private final List<AttributeDefinition> importedAttributeDefinitionsWithDefaultValues = new ArrayList<AttributeDefinition>();
	
	private String generatedReqifDefinitionUri;
	
	//Any objects with id -> uri (resources) we get, we'll keep. These can be used par exemple to map between REQIF objects and resources
	private final Map<String, UID> idToResourceURIMapping = new HashMap<String, UID>();//resourceId, resourceUri
	
	// This is use to pass a list of artifacts to the movehelper instance.
	public ArtifactInfoList tableArtifactsForMove;

	//If other than RRMReqIF.ATTRDEF_TABLE_CELL_WELL_KNOWN_URI then this will be the local ID for this attribute definition, which should be unique over
	//the whole reqif file; however the usual reqif naming conventions are not followed in exports from dngtowiki, so it doesn't get aliased in metadata.xml, so we have to track it here
	public String tableCellAttrDefIdentifier;
	
	//Set of data used for binding the artifacts.
	//We add here each URL of a bound (wrapped) resource
	//Before finishing if we have bound artifacts, we adjust them.
	public final Set<String> usedBoundArtifacts = new HashSet<String>();
	
	//maps from ids of bound content (PAGE-CONTENT) to resource URIs of target resources
	public final Map<String, String> boundWrappedResourceIdToURIMapping = new HashMap<String, String>();
	
	//URIs of our three special attDef's
	public String primaryTextAttDefUri;	//in ReqIF, was ReqIF.Text
	public String descriptionAttDefUri;	//in ReqIF, was ReqIF.Description
	public String titleAttDefUri;      //in ReqIF, was ReqIF.Name (which we mapped to dcterms:title)
	
	//Some attRef's (links) should not be re-added, perhaps because the referred-to binaries couldn't be found, so here is a set to track them.
	public final Set<String> deletedLinks = new HashSet<String>();
	
	public List<String> existingWrapperResourcesList = new ArrayList<String>();
	public List<String> migrationIdentifiers = new ArrayList<String>() ;
	public List<String> discardedIdentifiers = new ArrayList<String>();
	
	/**
	 * Keyed by concept url; a later put for the same url replaces the earlier data.
	 */
	private HashMap<String, ReqIFImportResourceData> IDtoResourceDataMap = new HashMap<String, ReqIFImportResourceData>();
	private ConcurrentMap<String, RecreationTargetChangesetInfo> recreateChangesetInfo = Maps.newConcurrentMap();

	/**
	 * The project uri is taken from the import configuration here, so the configuration must be
	 * non-null and already carry the target project.
	 */
	public ReqIfImportCommonData(ReqIfPackage reqIfPackage_, ReqIFImportConfiguration config_) {
		this.reqIfPackage = reqIfPackage_;
		this.config = config_;
		setProjectUri(getConfig().getImportToProject());
		
		// Reverses the export map so that names read back from a ReqIF file resolve to the same
		// attribute definitions the exporter wrote, and adds the old heading uri under
		// ReqIF.ChapterName on top of it.
		this.commonAttDefSameAsMap = ReqIfImportUtilities.reverseMap(ModelToReqIFXMLConverter.commonAttDefSameAsExportMap);
		getCommonAttDefSameAsMap().put(RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI_OLD, "ReqIF.ChapterName");

		// initialize lists for the enum -> attrDef mapping
		this.artifactTypeImportAttrDefs = new ArrayList<String>();
		this.artifactTypeImportAttrDefMap = new HashMap<String, String>();
		this.moduleTypeImportAttrDefs = new ArrayList<String>();
		this.moduleTypeImportAttrDefMap = new HashMap<String, String>();
		
		// initialize arrayList where unfound URIs will be saved
		this.unfoundURIList = new ArrayList<String>();
		
		//initialize arrayList where multiToSingleValued attrDefs URIs will be saved
		this.attrDefsMultiToSingleValued = Lists.newArrayList();
		
	}

	/**
	 * A second put for the same enum value id replaces the earlier spec object type uri.
	 */
	public void addToArtifactTypeImportAttrDefMap(String enumValueId, String specObjTypeUri) {
		this.artifactTypeImportAttrDefMap.put(enumValueId, specObjTypeUri);
	}

	public String getArtifactTypeImportAttrDefMap(String id) {
		return this.artifactTypeImportAttrDefMap.get(id);
	}

	public void addToArtifactTypeImportAttrDefs(String id) {
		this.artifactTypeImportAttrDefs.add(id);
	}

	/**
	 * Returns the live list, so changes made by callers show up here.
	 */
	public List<String> getArtifactTypeImportAttrDefs() {
		return this.artifactTypeImportAttrDefs;
	}

	/**
	 * A second put for the same enum value id replaces the earlier spec type uri.
	 */
	public void addToModuleTypeImportAttrDefMap(String enumValueId, String specTypeUri) {
		this.moduleTypeImportAttrDefMap.put(enumValueId, specTypeUri);
	}

	public String getModuleTypeImportAttrDefMap(String id) {
		return this.moduleTypeImportAttrDefMap.get(id);
	}

	public void addToModuleTypeImportAttrDefs(String id) {
		this.moduleTypeImportAttrDefs.add(id);
	}

	public List<String> getModuleTypeImportAttrDefs() {
		return this.moduleTypeImportAttrDefs;
	}

	public ReqIfPackage getPackage() {
		return this.reqIfPackage;
	}

	
	public boolean isDNG() {
		return this.isDNG;
	}

	public void setDNG(boolean dng) {
		this.isDNG = dng;		
	}

	public boolean isDOORS() {
		return this.isDOORS;
	}

	public void setDOORS(boolean doors) {
		this.isDOORS = doors;		
	}
	
	public boolean isMustUpdateWorkStatus() {
		return this.mustUpdateWorkStatus;
	}

	public void setMustUpdateWorkStatus(boolean mustUpdateWorkStatus) {
		this.mustUpdateWorkStatus = mustUpdateWorkStatus;
	}

	/**
	 * Only meaningful after initializeTotalCount; with both counts left at zero this returns true
	 * even though nothing was reconciled.
	 */
	public boolean importCountMatchesTotal(){
		if(importCount == totalCount){
			return true;
		}
		return false;
	}

	/**
	 * A total of zero or less means no count was set, so there is nothing to compare imported
	 * resources against.
	 */
	public boolean thereAreCountsToReconcile(){
		if(totalCount > 0){
			return true;
		}
		return false;
	}
	
	public int getImportCount() {
		return importCount;
	}

	public void initializeImportCount() {
		this.importCount = 0;
	}

	public void incrementImportCount() {
		this.importCount++;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void initializeTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	// This is incremented if other artifacts are created like in the PAGE-CONTENT case
	public void increaseTotalCount(int amount) {
		this.totalCount = this.totalCount + amount;
		
	}

	// This is called abandon the add of the resource
	public void decrementTotalCount(){
		this.totalCount = this.totalCount - 1;
	}

	public String getProjectUri() {
		return projectUri;
	}

	public void setProjectUri(String projectUri) {
		this.projectUri = projectUri;
	}

	public String getExistingXHTMLDummyStringId() {
		return existingXHTMLDummyStringId;
	}

	public void setExistingXHTMLDummyStringId(String existingXHTMLDummyStringId) {
		this.existingXHTMLDummyStringId = existingXHTMLDummyStringId;
	}

	public ReqIFImportConfiguration getConfig() {
		return config;
	}

	/**
	 * Null until setEnumTypes is called.
	 */
	public List<String> getEnumTypes() {
		return enumTypes;
	}

	public void setEnumTypes(List<String> enumTypes) {
		this.enumTypes = enumTypes;
	}

	/**
	 * Null until setTypeToHeadingAttributeMap is called.
	 */
	public HashMap<String, String> getTypeToHeadingAttributeMap() {
		return typeToHeadingAttributeMap;
	}

	public void setTypeToHeadingAttributeMap(
			HashMap<String, String> typeToHeadingAttributeMap) {
		this.typeToHeadingAttributeMap = typeToHeadingAttributeMap;
	}

	public String getForeignCreatedOnAttDefID() {
		return foreignCreatedOnAttDefID;
	}

	public void setForeignCreatedOnAttDefID(String foreignCreatedOnAttDefID) {
		this.foreignCreatedOnAttDefID = foreignCreatedOnAttDefID;
	}

	public String getForeignModifiedOnAttDefID() {
		return foreignModifiedOnAttDefID;
	}

	public void setForeignModifiedOnAttDefID(String foreignModifiedOnAttDefID) {
		this.foreignModifiedOnAttDefID = foreignModifiedOnAttDefID;
	}
	
	public String getUriForID(String id){
		return idToURIMapping.get(id);
	}
	
	public String getIDForUri(String uri){
		return uriToIDMapping.get(uri);
	}

	public void putIdToURIMapping(String id, String uri){
		// Both directions are written on every put, but an overwritten id leaves its old uri still
		// pointing back to this id in uriToIDMapping, so getIDForUri can return a stale id for a
		// uri that is no longer mapped forward.
		String prv = idToURIMapping.put(id, uri);
		uriToIDMapping.put(uri, id);
		// A remapping is logged only when the uri really changes; replacing a placeholder that
		// starts with the empty-about workaround prefix, or mapping to the well-known XHTML string
		// datatype, is expected and stays silent.
		if( prv != null && !prv.equals(uri) && !prv.startsWith("http://emptyAboutUrlWorkaround") && !uri.equalsIgnoreCase(RRMReqIF.DATATYPE_XHTML_STRING_WELL_KNOWN_URI))
			ReqIfPackage.logger.warnf("putIdToURIMapping(%s,%s) had a previous value (%s)", id, uri, prv);
	}
	
	public Map<String, String> getIdToURIMapping(){
		return idToURIMapping;
	}
	
	public IAlternateIDImportMapping getIdMappingForImport() {
		return idMappingForImport;
	}

	public void setIdMappingForImport(IAlternateIDImportMapping idMappingForImport) {
		this.idMappingForImport = idMappingForImport;
	}

	public Map<String, String> getCommonAttDefSameAsMap() {
		return commonAttDefSameAsMap;
	}
	
	public List<AttributeDefinition> getImportedAttributeDefinitionsWithDefaultValues()
	{
		return importedAttributeDefinitionsWithDefaultValues;
	}

	public ReqIFDefinition getDefinition() {
		return definition;
	}
	
	public void setDefinition(ReqIFDefinition definition) {
		this.definition = definition;
	}
	
	public String getGeneratedReqifDefinitionUri() {
		return generatedReqifDefinitionUri;
	}
	
	public void setGeneratedReqifDefinitionUri(String generatedReqifDefinitionUri) {
		this.generatedReqifDefinitionUri = generatedReqifDefinitionUri;
	}

	public Map<String, UID> getIdToResourceURIMapping() {
		return idToResourceURIMapping;
	}
	
	public void addUnfoundURI(String uri) {
		unfoundURIList.add(uri);
	}
	
	/**
	 * A linear search over the list; adding the same uri twice keeps both entries.
	 */
	public Boolean isUnfoundURI(String uri) {
		return unfoundURIList.contains(uri);
	}

	/**
	 * Delegates to the alternate id mapping, so setIdMappingForImport must have been called first
	 * or this throws a NullPointerException.
	 */
	public String getMasterAttDefId(String name){
		return idMappingForImport.findMasterAttribute(name);
	}

	/**
	 * The arguments are passed on in the reverse order, id first and name second.
	 */
	public void setMasterAttDefId(String name, String id){
		idMappingForImport.setMasterAttribute(id,name);
	}
	
	public List<String> getAttrDefsMultiToSingleValued() {
		return attrDefsMultiToSingleValued;
	}
	
	public void addToAttrDefsMultiToSingleValued(String attrUri) {
		attrDefsMultiToSingleValued.add(attrUri);
	}
	
	//it may happen that we modified Value.ATTRIBUTE_VALUE_STRING to DNG supported Value.ATTRIBUTE_VALUE_XHTML one,
	//if we have multi-valued string attribute. Value in lmdb will then be ATTRIBUTE_VALUE_XHTML
	//and we cannot rely on information from there, we need our own IDtoResourceDataMap
	public void addToResourceDataMap(String conceptUrl, ReqIFImportResourceData value) {
		IDtoResourceDataMap.put(conceptUrl, value);
	}

	//helper method.
	public void addToResourceDataMap(String conceptUrl, String configurationUrl) {
		ReqIFImportResourceData importResourceData = new ReqIFImportResourceData(configurationUrl);
		addToResourceDataMap(conceptUrl, importResourceData);
	}
	
	/**
	 * A concept url that was never added gives null rather than an exception.
	 */
	public String getResourceDataConfigurationUrlForConceptUrl(String conceptUrl) {
		if( IDtoResourceDataMap.get(conceptUrl) != null )
			return IDtoResourceDataMap.get(conceptUrl).getConfigurationUrl();
		return null;
	}

	private final String NL = "\n";

	/**
	 * Lists each concept url followed by the dump of its resource data, or a single line when the
	 * map is empty.
	 */
	public String debug_ResourceDataMap_dump() {
		StringBuilder sb = new StringBuilder();
		if( !IDtoResourceDataMap.isEmpty()) {
			for (Map.Entry<String, ReqIFImportResourceData> pair : IDtoResourceDataMap.entrySet())
			{
				sb.append("URL: ").append(pair.getKey()).append(NL).append(pair.getValue().debug_dump());
			}
		} else
			sb.append("ResourceData Map is empty").append(NL);
		
		return sb.toString();
	}

	/**
	 * Original RDF uris are kept only when the import configuration carries a context uri.
	 */
	public boolean preserveRDFURIs() {
		return getConfig().hasContextURI();
	}

	/*
	 * Returns the recreation changeset info for the given parent configuration,
	 * creating it on first request if required.
	 */
	public RecreationTargetChangesetInfo getRecreationChangeset(final String parentConfig){

		// computeIfAbsent on the concurrent map runs the factory at most once per parent
		// configuration, so concurrent callers share one changeset info instead of each creating a
		// target changeset. The factory may return null, in which case nothing is stored and the
		// next call tries again.
		return this.recreateChangesetInfo.computeIfAbsent(parentConfig, k-> {
			IJAFConfigurationManagementService configMgmtService = (IJAFConfigurationManagementService) Activator.getInstance().getService(IJAFConfigurationManagementService.class);
			return RecreationTargetChangesetInfo.createTargetChangesetIfRequired(k, configMgmtService);
			});
	}
	
	/**
	 * True only after getRecreationChangeset has stored a non-null entry for this configuration.
	 */
	public boolean hasRecreationChangesetFor(final String parentConfiguration) {
		return this.recreateChangesetInfo.containsKey(parentConfiguration);
	}
	
	/**
	 * After removal, the next getRecreationChangeset call for this configuration builds a new
	 * changeset info.
	 */
	public void removeRecreationChangesetFor(final String parentConfiguration) {
		this.recreateChangesetInfo.remove(parentConfiguration);
	}
}
