package com.ibm.rdm.fronting.server.common.reqif;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.reqif.graph.ReqIFPackageGraph;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFImportFilterItem;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFImportPackageFilterItem;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFImportPackageFilterSet;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFImportSpecificationFilterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.osgi.util.NLS;

public class ReqIfPackage
{
	public static final String WORKFLOW_ATTRIBUTE_URI_PREFIX = "http://www.ibm.com/xmlns/rdm/workflow";
	private final ReqIFPackageGraph packageGraph = new ReqIFPackageGraph(this);


	public ReqIFPackageGraph getPackageGraph()
	{
		return packageGraph;
	}

	// ================================================================================
	// class data

	private final Map<String, DataType> dataTypes = Maps.newHashMap();
	private final Map<String, SpecObjectType> specObjectTypes = Maps.newHashMap();
	private final List<LinkType> linkTypes = Lists.newArrayList();
	private final Map<String, SpecObject> specObjects = Maps.newHashMap();
	private Boolean anySpecObjectExtensionsHaveAWrapperResource = null;

	// "run-time caches"
	private final SameAsLookup sameAsLookup;

	private final HashMap<String, SpecRelation> specRelations = Maps.newHashMap();
	private final List<ReqIFView> views = Lists.newArrayList();
	private final Map<String, Specification> specifications = Maps.newHashMap();
	private final Map<String, RelationGroup> relationGroups = Maps.newHashMap();
	// Don't change to list of ext items - we lookup by ID
	private final Map<String, AttributeDefinitionExtension> attributeDefinitionExtensions = Maps.newHashMap();
	private final Map<String, DatatypeDefinitionExtension> datatypeDefinitionExtensions = Maps.newHashMap();
	private final Map<String, SpecObjectTypeExtension> specObjectTypeExtension = Maps.newHashMap();
	private final Map<String, SpecObjectExtension> specObjectExtension = Maps.newHashMap();
	private final List<SpecObjectExtensionsExternalLinkSet> specObjectExternalLinks = Lists.newArrayList();
	private final Map<String, SpecRelationExtension> specRelationExtension = Maps.newHashMap();
	private final Map<String, LinkTypeExtension> linkTypeExtension = Maps.newHashMap();
	private final Map<String, Folder> folders = Maps.newHashMap();
	private final Map<String, Tag> tags = Maps.newHashMap();
	private final ArrayList<TagAssociation> tagAssociations = Lists.newArrayList();
	private final Map<String, WrappedResource> wrappedResources = Maps.newHashMap();
	private final Map<String, CoreSpecObject> coreSpecObjects = Maps.newHashMap();
	private final List<AttributeDefinitionAliasList> attributeDefinitionAliasLists = Lists.newArrayList();
	private final SpecObjectMatchedWrappers specObjectMatchedWrappers = new SpecObjectMatchedWrappers();
	private final Map<String, DoorsDDCDefinition> ddcDefinitions = Maps.newHashMap();

	public static final PerfLog.Logger logger = PerfLog.getLogger(ReqIfPackage.class);

	private final HashMap<String, Diagram> diagrams = Maps.newHashMap();
	private final HashMap<String, DiagramImage> diagramImages = Maps.newHashMap();

	private String definitionIdentifier; 
	private boolean definitionIdentifierFound = false;
	private ApplicationInfoExtension applicationInformation;
	private ReqIFHeader header;

	private FolderHierarchy rootFolderHierarchy;
	private boolean isMigration = false;
	private boolean isDOORS = false; // Process for IBM Doors?
	private boolean workflowCleanupOccurred = false; // Has the workflow data removal occurred?
	private boolean definitionHasAttributeSelection = false;
	private String zipFileName;
	private List<String> excludedAttributes = new ArrayList<String>();

	// ================================================================================
	// class behaviour
	// ================================================================================

	// ================================================================================
	// Profiling
	// ================================================================================

	public final static PerfLog.ProfilingLogger perfLogger = PerfLog.getPerfLogger(ReqIfPackage.class);
	public final static boolean singleUserProfiling = perfLogger.isDebugEnabled();
	private final PerfLog.SimpleProfiling profilers = new PerfLog.SimpleProfiling(logger);

	public final PerfLog.ProfileCount prfIsDateTime = profilers.addProfiler("isDateDataType", 10000);
	public final PerfLog.ProfileCount prfInsertDefaultValue = profilers.addProfiler("insertDefaultValue", 500);
	public final PerfLog.ProfileCount prfXhtmlSerialise = profilers.addProfiler("XhtmlSerializedNodeRule");
	public final PerfLog.ProfileCount prfGetSpecObjectFromType = profilers.addProfiler("getSpecObjectFromType");
	public final PerfLog.ProfileCount prfDetermineEnumTypes = profilers.addProfiler("determineEnumTypes");
	public final PerfLog.ProfileCount prfSameAsLookup = profilers.addProfiler("sameAsLookup");

	public void profilingDump()
	{
		logger.debug(this.toString());
		profilers.log("ReqIfPackage profilers:", new Object[0]);
		if (singleUserProfiling)
		{
			ProfileStats.showAll();
			Identifiable.logProfileStats();
		}
	}


	public ReqIfPackage(Typeable.SpecObjectValueReuseCache sovCache)
	{
		sameAsLookup = new SameAsLookup(sovCache);
	}


	@Override
	public String toString()
	{
		return String.format("ReqIfPackage:%d specObjects[%d], specRelations[%d], wrappedResources[%d]", System.identityHashCode(this), specObjects.size(),
				specRelations.size(), wrappedResources.size());
	}



	// ================================================================================
	// add methods
	// ================================================================================

	private <T extends Identifiable> void addToMapByIdentifier(ProfileStats prf, T o, Map<String, T> map, boolean dupref)
	{
		// On a duplicate identifier the later object replaces the earlier one in the map and only
		// an error is logged. The packageGraph still received both objects.
		if (map.put(o.getIdentifier(), o) != null)
		{
			logger.errorf("Duplicate %s identifier detected id=%s", o.getClass().getSimpleName(), o.getIdentifier());
		}
		if (singleUserProfiling)
		{
			prf.addHit(o, dupref);
		}
	}

	/**
	 * This overload also registers the object in packageGraph. The four-argument overload updates
	 * only the map and profiling, so adders that bypass it leave the graph unaware of the object.
	 */
	private <T extends Identifiable> void addToMapByIdentifier(ProfileStats prf, T o, Map<String, T> map)
	{
		packageGraph.add(o);
		addToMapByIdentifier(prf, o, map, false);
	}


	public void addFolder(Folder f)
	{
		addToMapByIdentifier(ProfileStats.addFolder, f, folders);
	}


	public void addTag(Tag tag)
	{
		addToMapByIdentifier(ProfileStats.addTag, tag, tags);
	}


	public void addDiagram(Diagram d)
	{
		addToMapByIdentifier(ProfileStats.addDiagram, d, diagrams);
	}


	public void addCoreSpecObject(CoreSpecObject cso)
	{
		addToMapByIdentifier(ProfileStats.addCoreSpecObject, cso, coreSpecObjects);
	}


	public void addDiagramImage(DiagramImage di)
	{
		addToMapByIdentifier(ProfileStats.addDiagramImage, di, diagramImages);
	}


	public void addDataType(DataType d)
	{
		addToMapByIdentifier(ProfileStats.addDataType, d, dataTypes);
	}


	public void addSpecObjectType(SpecObjectType s)
	{
		addToMapByIdentifier(ProfileStats.addSpecObjectType, s, specObjectTypes);
	}


	public void addRelationGroup(RelationGroup rg)
	{
		addToMapByIdentifier(ProfileStats.addRelationGroup, rg, relationGroups);
	}


	public void addWrappedResource(WrappedResource wr)
	{
		addToMapByIdentifier(ProfileStats.addWrappedResource, wr, wrappedResources);
	}


	public void addSpecRelation(SpecRelation sr)
	{
		addToMapByIdentifier(ProfileStats.addSpecRelation, sr, specRelations);

	}


	public void addDoorsDdcDefinition(DoorsDDCDefinition ddc)
	{
		addToMapByIdentifier(ProfileStats.addDoorsDdcDefinition, ddc, ddcDefinitions);
	}


	/**
	 * Link types are kept in a list, not a map, so duplicates are neither detected nor replaced
	 * and do not enter packageGraph.
	 */
	public void addLinkType(LinkType s)
	{
		linkTypes.add(s);
		if (singleUserProfiling)
		{
			ProfileStats.addLinkType.addHit(s);
		}
	}


	public void addSpecObject(SpecObject so)
	{
		addToMapByIdentifier(ProfileStats.addSpecObject, so, specObjects);
	}


	public void addSpecification(Specification s)
	{
		addToMapByIdentifier(ProfileStats.addSpecification, s, specifications);
	}


	public void addView(ReqIFView v)
	{
		views.add(v);
	}


	/**
	 * The previous extension for the same attributeDefinitionRef is replaced, but the incoming one
	 * inherits each null or empty field from it. For example, a new entry with only sameAs set
	 * keeps the old matching and shared ref, and the log then reports "merged 2".
	 */
	public void addAttributeDefinitionExtension(AttributeDefinitionExtension ad)
	{
		// Cached sameAs misses are dropped first, because this extension may now answer a
		// previously failed lookup.
		sameAsLookup.setDirty();
		AttributeDefinitionExtension prevDef;
		if ((prevDef = attributeDefinitionExtensions.put(ad.getAttributeDefinitionRef(), ad)) != null)
		{
			// Merge entries if some are null
			int merged = 0;

			if (ad.getMatching() == null || ad.getMatching().isEmpty())
			{
				++merged;
				ad.setMatching(prevDef.getMatching());
			}
			if (ad.getSameAs() == null || ad.getSameAs().isEmpty())
			{
				++merged;
				ad.setSameAs(prevDef.getSameAs());
			}
			if (ad.getSharedAttributeDefinitionRef() == null || ad.getSharedAttributeDefinitionRef().isEmpty())
			{
				++merged;
				ad.setSharedAttributeDefinitionRef(prevDef.getSharedAttributeDefinitionRef());
			}
			logger.infof("Duplicate attributeDefinitionRef AttributeDefinitionExtensions detected %s - merged %d properties", ad.getAttributeDefinitionRef(), merged);
		}
		if (singleUserProfiling)
		{
			ProfileStats.addAttributeDefinitionExtension.addHit(0);
		}

	}


	public void addHeader(ReqIFHeader h)
	{
		header = h;
	}

	// ================================================================================
	// accessors
	// ================================================================================

	public Collection<DataType> getDataTypes()
	{
		return dataTypes.values();
	}


	public DataType getDataTypeByIdentifier(String id)
	{
		return dataTypes.get(id);
	}


	public Collection<SpecObjectType> getSpecObjectTypes()
	{
		return specObjectTypes.values();
	}


	public SpecObjectType getSpecObjectTypeByIdentifier(String id)
	{
		return specObjectTypes.get(id);
	}


	public List<LinkType> getLinkTypes()
	{
		return linkTypes;
	}


	public SpecObject getSpecObject(String specObjectIdentifier)
	{
		return specObjects.get(specObjectIdentifier);
	}


	public SpecObject getSpecObjectByIdentifier(String id)
	{
		return specObjects.get(id);
	}


	public Collection<SpecObject> getSpecObjects()
	{
		return specObjects.values();
	}


	public Set<String> getSpecObjectIdentifiers()
	{
		return specObjects.keySet();
	}


	public SpecRelation getSpecRelationByIdentifier(String identifier)
	{
		return specRelations.get(identifier);
	}


	public Collection<SpecRelation> getSpecRelations()
	{
		return specRelations.values();
	}


	public List<ReqIFView> getViews()
	{
		return views;
	}


	public Map<String, Specification> getSpecificationsMap()
	{
		return this.specifications;
	}


	public Collection<Specification> getSpecifications()
	{
		return specifications.values();
	}


	public Specification getSpecificationByIdentifier(String id)
	{
		return specifications.get(id);
	}


	public RelationGroup getRelationGroupByIdentifier(String id)
	{
		return relationGroups.get(id);
	}


	public final AttributeDefinitionExtension getAttributeDefinitionExtension(String id)
	{
		return attributeDefinitionExtensions.get(id);
	}


	public final Collection<AttributeDefinitionExtension> getAttributeDefinitionExtensions()
	{
		return attributeDefinitionExtensions.values();
	}


	public SpecObjectTypeExtension getSpecObjectTypeExtension(String specObjectTypeRef)
	{
		return specObjectTypeExtension.get(specObjectTypeRef);
	}


	public void addSpecObjectTypeExtension(SpecObjectTypeExtension ext)
	{
		specObjectTypeExtension.put(ext.getSpecTypeRef(), ext);
	}


	public Collection<SpecObjectExtension> getSpecObjectExtensions()
	{
		return specObjectExtension.values();
	}


	public SpecObjectExtension getSpecObjectExtensionByRef(String ref)
	{
		return specObjectExtension.get(ref);
	}


	public void addSpecObjectExtension(SpecObjectExtension ext)
	{
		if (specObjectExtension.put(ext.getSpecObjectRef(), ext) != null)
		{
			logger.errorf("Duplicate specObjectRef SpecObjectExtensions detected %s", ext.getSpecObjectRef());
		}
		// Invalidate any prior conclusions about having a wrapperResource
		if (anySpecObjectExtensionsHaveAWrapperResource != null && anySpecObjectExtensionsHaveAWrapperResource == false)
		{
			anySpecObjectExtensionsHaveAWrapperResource = null;
		}
		if (singleUserProfiling)
		{
			ProfileStats.addSpecObjectExtension.addHit(0);
		}
	}


	// ------------------------------------------------------
	// add/get SpecRelationExtension
	// ------------------------------------------------------
	public void addSpecRelationExtension(SpecRelationExtension ext)
	{
		if (specRelationExtension.put(ext.getSpecRelationRef(), ext) != null)
		{
			logger.errorf("Duplicate specRelationRef SpecRelationExtensions detected %s", ext.getSpecRelationRef());
		}
		if (singleUserProfiling)
		{
			ProfileStats.addSpecRelationExtension.addHit(0);
		}
	}


	@Deprecated
	public Map<String, SpecRelationExtension> getSpecRelationExtension()
	{
		return specRelationExtension;
	}


	public int getSpecRelationExtensionSize()
	{
		return specRelationExtension.size();
	}


	public SpecRelationExtension getSpecRelationExtension(String id)
	{
		return specRelationExtension.get(id);
	}


	public void addChildFolder(FolderHierarchy rootFolderHierarchy)
	{
		this.rootFolderHierarchy = rootFolderHierarchy;
		if (singleUserProfiling)
		{
			ProfileStats.addChildFolder.addHit(rootFolderHierarchy);
		}
	}


	public Map<String, Folder> getFolder()
	{
		return folders;
	}


	public Map<String, Tag> getTags()
	{
		return tags;
	}


	public List<TagAssociation> getTagAssociations()
	{
		return tagAssociations;
	}

	// WrappedResources

	@Deprecated
	public Map<String, WrappedResource> getWrappedResources()
	{
		return wrappedResources;
	}


	public int getWrappedResourcesSize()
	{
		return wrappedResources.size();
	}


	public Collection<String> getWrappedResourcesIds()
	{
		return wrappedResources.keySet();
	}


	public WrappedResource getWrappedResource(String id)
	{
		return wrappedResources.get(id);
	}

	// add tagAssociation

	public void addTagAssociation(TagAssociation tagAss)
	{
		tagAssociations.add(tagAss);
	}

	// Diagrams

	@Deprecated
	public Map<String, Diagram> getDiagrams()
	{
		return diagrams;
	}


	public int getDiagramsSize()
	{
		return diagrams.size();
	}


	public Diagram getDiagram(String id)
	{
		return diagrams.get(id);
	}

	// DiagramImages

	@Deprecated
	public Map<String, DiagramImage> getDiagramImages()
	{
		return diagramImages;
	}


	public int getDiagramImagesSize()
	{
		return diagramImages.size();
	}


	public DiagramImage getDiagramImage(String id)
	{
		return diagramImages.get(id);
	}


	public CoreSpecObject getCoreSpecObjectByIdentifier(String id)
	{
		return coreSpecObjects.get(id);
	}


	public Collection<CoreSpecObject> getCoreSpecObjects()
	{
		return coreSpecObjects.values();
	}


	public Map<String, LinkTypeExtension> getLinkTypeExtension()
	{
		return linkTypeExtension;
	}

	public void addLinkTypeExtension(LinkTypeExtension ext)
	{
		if (linkTypeExtension.put(ext.getSpecTypeRef(), ext) != null)
		{
			logger.errorf("Duplicate-SpecTypeRef detected id=%s", ext.getSpecTypeRef());
		}
		if (singleUserProfiling)
		{
			ProfileStats.addLinkTypeExtension.addHit(0);
		}
	}


	public Map<String, DatatypeDefinitionExtension> getDatatypeExtension()
	{
		return datatypeDefinitionExtensions;
	}


	/**
	 * Unlike the other extension adders, a duplicate ref merges into the existing instance through
	 * copyValues rather than replacing it. That keeps references that other objects already hold
	 * to the first instance.
	 */
	public void addDatatypeDefinitionExtension(DatatypeDefinitionExtension ext)
	{
		if (ext == null || ext.getDatatypeDefinitionRef() == null)
		{
			logger.warn("Attempted addDatatypeDefinitionExtension with null ref");
		}
		else
		{
			DatatypeDefinitionExtension existingExtension = datatypeDefinitionExtensions.get(ext.getDatatypeDefinitionRef());
			if (existingExtension != null)
			{
				existingExtension.copyValues(ext);
			}
			else
			{
				datatypeDefinitionExtensions.put(ext.getDatatypeDefinitionRef(), ext);
			}
			if (singleUserProfiling)
			{
				ProfileStats.addDatatypeDefinitionExtension.addHit(0);
			}
		}
	}


	public ReqIFHeader getHeader()
	{
		return header;
	}


	public FolderHierarchy getRootFolderHierarchy()
	{
		return rootFolderHierarchy;
	}


	public SpecObjectMatchedWrappers getSpecObjectMatchedWrappers()
	{
		return specObjectMatchedWrappers;
	}


	public void addSpecObjectExternalLinks(SpecObjectExtensionsExternalLinkSet externalLinks)
	{
		specObjectExternalLinks.add(externalLinks);
		if (singleUserProfiling)
		{
			ProfileStats.addSpecObjectExternalLinks.addHit(0);
		}
	}


	public List<SpecObjectExtensionsExternalLinkSet> getSpecObjectExternalLinks()
	{
		return specObjectExternalLinks;
	}


	public void addApplicationInfo(ApplicationInfoExtension applicationInformation)
	{
		this.applicationInformation = applicationInformation;
		if (singleUserProfiling)
		{
			ProfileStats.addApplicationInfo.addHit(0);
		}
	}


	/**
	 * Get a folderable object (spec object, core spec object or specification) from its ref id
	 * 
	 * @param childSpecObID
	 * @return the folderable object, or null if not found
	 */
	public IFolderable getFolderableObject(String childSpecObID)
	{
		IFolderable folderableObject = null;
		Identifiable specObjectByIdentifier = getSpecObjectByIdentifier(childSpecObID);
		if (specObjectByIdentifier == null)
		{
			specObjectByIdentifier = getCoreSpecObjectByIdentifier(childSpecObID);
		}
		if (specObjectByIdentifier == null)
		{
			specObjectByIdentifier = getSpecificationByIdentifier(childSpecObID);
		}
		if (specObjectByIdentifier != null)
		{
			folderableObject = (IFolderable) specObjectByIdentifier;
		}
		return folderableObject;

	}


	/**
	 * 
	 * @param identifier
	 * @return null if not found, String - the parent folder if found
	 */
	public String getParentFolderForIdentifier(String identifier)
	{
		String retVal = null;
		IFolderable folderableObject = getFolderableObject(identifier);
		if (folderableObject != null)
		{
			retVal = folderableObject.getParentFolderUri();
		}
		return retVal;
	}


	public String getSpecObjectValueForType(String specObjectIdentifier, String typeIdentifier)
	{
		if (specObjectIdentifier == null || typeIdentifier == null)
			return null;
		SpecObject specObject = getSpecObjectByIdentifier(specObjectIdentifier);
		// This throws if the spec object does not exist. Only null arguments are guarded.
		SpecObjectValue sov = specObject.getSpecObjectValueByTypeRef(typeIdentifier);
		return (sov != null) ? sov.getValue() : null;
	}


	public Optional<SpecObjectValue> getAttributeOnSpecObject(String specObjectIdentifier, String valueDefinitionIdentifier)
	{
		Optional<SpecObjectValue> valueO = Optional.absent();
		SpecObject specObject = getSpecObject(specObjectIdentifier);
		// This throws if no spec object has that identifier.
		SpecObjectValue value = specObject.getSpecObjectValueByTypeRef(valueDefinitionIdentifier);
		if (value != null)
		{
			valueO = Optional.of(value);
		}
		return valueO;
	}


	public String getAttrDefExtensionIdentifierFromSameAs(String sameAs)
	{
		return sameAsLookup.getAttrDefExtensionIdentifierFromSameAs(sameAs);
	}


	public ApplicationInfoExtension getApplicationInformation()
	{
		return applicationInformation;
	}


	public boolean hasApplicationInformation()
	{
		if (applicationInformation != null)
		{
			return true;
		}
		return false;
	}


	public void setApplicationInformation(ApplicationInfoExtension applicationInformation)
	{
		this.applicationInformation = applicationInformation;
	}


	/**
	 * Add all of the provided attribute definition alias lists to the current ones.
	 * 
	 * @param lists
	 *            alias lists to be added
	 */
	public void setAttributeDefinitionAliasList(List<AttributeDefinitionAliasList> lists)
	{
		attributeDefinitionAliasLists.addAll(lists);
	}


	/**
	 * adds an attribute definition alias list to the current list
	 * 
	 * @param list
	 *            to be added
	 */
	public void addAttributeDefinitionAliasList(AttributeDefinitionAliasList list)
	{
		attributeDefinitionAliasLists.add(list);
	}


	/**
	 * 
	 * @return Current list of attribute definition alias lists
	 */
	public List<AttributeDefinitionAliasList> getAttributeDefinitionAliasLists()
	{
		return attributeDefinitionAliasLists;
	}


	/**
	 * Check a folder to see if it matches a given specification identifier by name for it's artifactFolder
	 * 
	 * @param folder
	 *            The folder to check
	 * @param specificationName
	 *            The spec name to base the comparison against
	 * @return true if the folder is a artifact folder for the specification
	 */
	private boolean folderMatchesSpecificationAssetFolderByName(Folder folder, String specificationName)
	{
		// The localised asset folder name is compared as well as the literal " artifacts" suffix.
		if (!folder.getLongName().equals(specificationName + " artifacts") && !folder.getLongName().equals(NLS.bind(RRSNLS.getNLS(CommonMessages.class).Module_AssetFolderName, specificationName)))
			return false;
		return true;
	}


	/**
	 * Does this folder have the passed specification as it's SPECIFICATION-REF?
	 * 
	 * @param folder
	 * @param specificationIdentifier
	 * @return true if specification matches the folder for the passed specificationIdentifier
	 */
	private boolean folderSpecificationMatch(Folder folder, String specificationIdentifier)
	{
		if (specificationIdentifier != null
				&& specificationIdentifier.equals(folder.getSpecification()))
			return true;
		return false;
	}


	/**
	 * 
	 * @param specificationIdentifier
	 * @return Optional with a String with the asset folder for the passed specification identifier, else absent if not found
	 */
	public Optional<String> getAssetFolderForSpecification(String specificationIdentifier)
	{
		final PerfLog perf = PerfLog.getInstanceForLogger(logger, "getAssetFolderForSpecification");
		// Return the first folder that references the specification or is named as its artifact folder
		String specLongName = this.getSpecificationByIdentifier(specificationIdentifier).getLongName();

		for (final Folder folder : folders.values())
		{
			if (folderSpecificationMatch(folder, specificationIdentifier)
					|| folderMatchesSpecificationAssetFolderByName(folder, specLongName))
			{
				perf.endTiming(true);
				return Optional.of(folder.getIdentifier());
			}
		}

		perf.endTiming(false);
		return Optional.absent();
	}


	public Specification findFirstSpecReferencingSpecObject(String specObjectIdentifier)
	{
		if (specObjectIdentifier == null)
			return null;
		for (Specification spec : specifications.values())
		{
			if (spec.containsSpecObject(specObjectIdentifier))
			{
				return spec;
			}
		}
		return null;
	}


	public Optional<String> getSpecificationForSpecObject(String specObjectIdentifier)
	{
		Specification spec = findFirstSpecReferencingSpecObject(specObjectIdentifier);
		if (spec == null)
			return Optional.absent();
		return Optional.of(spec.getIdentifier());
	}


	public Optional<String> getAssetFolderForWrappedResource(String wrappedResourceName, String primaryTextUrl)
	{
		Optional<String> wrapperObjectIdentifier = getWrapperObjectForWrappedResource(wrappedResourceName, primaryTextUrl);

		if (wrapperObjectIdentifier.isPresent())
		{
			final PerfLog perf = PerfLog.getInstanceForLogger(logger, "getAssetFolderForWrappedResource");
			Optional<String> specificationIdentifier = getSpecificationForSpecObject(wrapperObjectIdentifier.get());
			if (specificationIdentifier.isPresent())
			{
				Optional<String> rc = getAssetFolderForSpecification(specificationIdentifier.get());
				perf.endTiming(rc.isPresent());
				return rc;
			}
			perf.endTiming(false);
		}

		return Optional.absent();
	}


	/**
	 * The lookup tries two strategies in turn. First it looks for a SpecObjectExtension whose
	 * wrappedResourceID equals the name and returns that extension's wrapperResourceID. Failing
	 * that, it returns the first SpecObject whose primary-text value embeds src="name". An empty
	 * or null name skips only the first strategy.
	 */
	public Optional<String> getWrapperObjectForWrappedResource(String wrappedResourceName, String primaryTextSameAsUrl)
	{
		// First look for a wrapperResourceID in a SpecObjectExtension
		if (wrappedResourceName != null && ! wrappedResourceName.isEmpty() && (this.anySpecObjectExtensionsHaveAWrapperResource == null || this.anySpecObjectExtensionsHaveAWrapperResource))
		{
			for (SpecObjectExtension soe : this.specObjectExtension.values())
			{
				String wrapperResourceID = soe.getWrapperResourceID();
				if (wrapperResourceID != null && ! wrapperResourceID.isEmpty())
				{ 
					if (this.anySpecObjectExtensionsHaveAWrapperResource == null)
					{
						logger.debugf("First getWrapperObjectForWrappedResource walk since addSpecObjectExtensions[%d] - at least one has a wrapperResourceID", specObjectExtension.size());
						this.anySpecObjectExtensionsHaveAWrapperResource = true;
					}
					
					if (wrappedResourceName.equals(soe.getWrappedResourceID()))
					{
						return Optional.of(wrapperResourceID);
					}
				}
			}
			// The flag is still null only if the loop finished without seeing a wrapperResourceID.
			// An early return from inside the loop always has set it to true first.
			if (anySpecObjectExtensionsHaveAWrapperResource == null)
			{
				// Use lockout until next addSpecObjectExtension()
				anySpecObjectExtensionsHaveAWrapperResource = false;
				logger.warnf("Within specObjectExtension[%d], none have a wrapperResourceID (WRAPPER-RESOURCE-REF) property - lockout until next addSpecObjectExtension()", specObjectExtension.size());
			}
		}
		
		// Otherwise look for the attribute with the given sameAs whose xhtml contains an embed src= matching the wrappedResourceName
		String attributeDefinition = sameAsLookup.getAttrDefExtensionIdentifierFromSameAs(primaryTextSameAsUrl);
		if (attributeDefinition != null)
		{
			for (SpecObject specObject : specObjects.values())
			{
				String attributeValue = getSpecObjectValueForType(specObject.getIdentifier(), attributeDefinition);
				// This is a plain substring match on the serialised xhtml, so it depends on the
				// exact src="..." quoting. With a null name it searches for src="null".
				if (attributeValue != null && attributeValue.contains("src=\"" + wrappedResourceName + "\""))
				{
					logger.debugf("getWrapperObjectForWrappedResource(%s) found SpecObject %s from sameAs %s", wrappedResourceName, specObject.getIdentifier(),
							primaryTextSameAsUrl);
					return Optional.of(specObject.getIdentifier());
				}
			}
		}
		return Optional.absent();

	}


	/**
	 * Get the artifactType for an artifactIdentifier
	 * 
	 * @param artifactIdentifier
	 * @return
	 */
	public Optional<String> getArtifactTypeIdentifier(String artifactIdentifier)
	{
		final SpecObject specObject = this.getSpecObjectByIdentifier(artifactIdentifier);
		if (specObject != null)
		{
			return Optional.of(specObject.typeRef);
		}
		return Optional.absent();
	}


	/**
	 * Return the attribute definitions for an object type, (for example, the collection of attribute definitions for a type of OBJECT-TYPE)
	 * 
	 * @param typeIdentifier
	 * @return absent Optional if not found
	 */
	public Optional<Collection<AttributeDefinition>> getAttributeDefinitions(String typeIdentifier)
	{
		final SpecObjectType specObjectType = this.getSpecObjectTypeByIdentifier(typeIdentifier);
		if (specObjectType != null)
		{
			return Optional.of(specObjectType.getAttributeDefinitions());
		}
		else
		{
			return Optional.absent();
		}

	}


	/**
	 * Given a specHierarchy resolve it to its spec object
	 * 
	 * @param hierarchy
	 *            to be resolved
	 * @return SpecObject that matches the hierarchy
	 */
	public SpecObject getSpecObjectForHierarchy(SpecHierarchy hierarchy)
	{
		String specHierarchyObjectRef = hierarchy.getSpecHierarchyObject();
		SpecObject specObject = getSpecObjectByIdentifier(specHierarchyObjectRef);

		return specObject;
	}


	public List<SpecObject> getHierarchyChildSpecObjects(SpecHierarchy hierarchyNode)
	{
		List<SpecObject> specObjects = new ArrayList<SpecObject>();

		for (SpecHierarchy h : hierarchyNode.getChildren())
		{
			specObjects.add(this.getSpecObjectForHierarchy(h));
		}
		return specObjects;
	}


	/**
	 * 
	 * @param specObject
	 * @return absent Optional if not found
	 */
	public Optional<Collection<AttributeDefinition>> getAttrDefsForSpecObject(SpecObject specObject)
	{
		// Whose type is it?
		final SpecObjectType specObjectType = this.getSpecObjectTypeByIdentifier(specObject.getTypeRef());
		if (specObjectType != null)
		{
			return Optional.of(specObjectType.getAttributeDefinitions());
		}
		else
		{
			return Optional.absent();
		}
	}


	public String getSpecObjectTitle(SpecObject specObject)
	{
		String title = null;
		Optional<Collection<AttributeDefinition>> attrDefs = getAttrDefsForSpecObject(specObject);
		if (attrDefs.isPresent())
		{
			for (AttributeDefinition attributeDefinition : attrDefs.get())
			{
				// The last ReqIF.Name definition that has a value wins. The break exits only the
				// value loop.
				if (attributeDefinition.getLongName() != null && attributeDefinition.getLongName().equals("ReqIF.Name"))
				{
					String attributeDefinitionIdentifier = attributeDefinition.getIdentifier();
					for (SpecObjectValue specObjectValue : specObject.getSpecObjectValues())
					{
						if (specObjectValue.getTypeRef().equals(attributeDefinitionIdentifier))
						{
							title = specObjectValue.getValue();
							break;
						}
					}
				}
			}
		}
		return title;
	}


	/**
	 * Return spec objects where the title (read from ReqIF.Name) matches specObjectTitleString
	 * 
	 * @param specObjectTitleString
	 * @return
	 */
	public List<SpecObject> getSpecObjectByTitle(String specObjectTitleString)
	{
		List<SpecObject> returnList = new ArrayList<SpecObject>();
		for (Map.Entry<String, SpecObject> specObject : specObjects.entrySet())
		{
			String specObjectTitle = getSpecObjectTitle(specObject.getValue());
			if (specObjectTitle != null && specObjectTitle.contains(specObjectTitleString))
			{
				returnList.add(specObject.getValue());
			}
		}
		return returnList;
	}

	// ------------------------------------------------------
	// Workflow Specific
	// ------------------------------------------------------
	public int getAttributeTotal()
	{
		// The count covers values on both spec objects and specifications, and matches
		// getTotalAttributeValueCount.
		int total =0;
		for (Map.Entry<String,SpecObject> entry : specObjects.entrySet())
		{
		    total += entry.getValue().getSpecObjectValues().size();
		}
		for (Map.Entry<String,Specification> entry : specifications.entrySet())
		{
			total += entry.getValue().getSpecObjectValues().size();
		}
		return total;
	}
	
	public int attributeDefinitionTotal()
	{
		int total = 0;
		
		for (Map.Entry<String,SpecObjectType> entry : this.specObjectTypes.entrySet())
		{
			total += entry.getValue().getAttributeDefinitions().size();
		}

		return total;
		
	}

	/**
	 * Get the Identifier of all workflow type Data Types
	 * Workflow DataTypes are of type DataTypeEnumeration and have the "http://www.ibm.com/xmlns/rdm/workflow" uri prefix for their sameAs
	 * or workflow state keys on their enum values
	 * @return dataTypes the list of workflow data type identifiers
	 */
	public List<String> listWorkFlowDataTypeIdentifiers()
	{
		List<String> dataTypesIdentifiersList = new ArrayList<String>();
		for (Map.Entry<String, DataType>entry: dataTypes.entrySet())
		{
			if (isWorkFlowDataType(entry.getValue()))
			{
				dataTypesIdentifiersList.add(entry.getValue().identifier);
			}
		}
		return dataTypesIdentifiersList;
	}
	


	/**
	 * Find & Remove all workflow type Data Types
	 * 
	 * @return identifiers of the data types removed
	 *
	 */
	private List<String> removeWorkFlowDataTypes()
	{
		// The identifiers are collected into a separate list before removal, so dataTypes is not
		// modified while it is being iterated.
		List<String> dataTypesIdentifiersList = listWorkFlowDataTypeIdentifiers();

		// Remove workflow data types so that the references to datatype identifiers remain hanging in the attribute definitions 
		for (String identifier : dataTypesIdentifiersList)
		{
			this.dataTypes.remove(identifier);
		}
		return dataTypesIdentifiersList;
	}

	/**
	 * Find & Remove all attribute definitions that use Data Types blacklisted by this method
	 * 
	 * @param dataTypeIdentifiers list of identifiers which are blacklisted
	 * @return identifiers of the attribute definitions removed
	 */
	private List<String> removeAttributeDefinitionsByDataType(List<String> dataTypeIdentifiers)
	{
		List<String> workflowAttributeDefinitions = new ArrayList<String>();
		for (Map.Entry<String, SpecObjectType> entry : this.specObjectTypes.entrySet())
		{
			SpecObjectType specObjectType = entry.getValue();
			List<AttributeDefinition> forRemoval = new ArrayList<AttributeDefinition>();
			for (AttributeDefinition attrDef : specObjectType.getAttributeDefinitions())
			{
				if (dataTypeIdentifiers.contains(attrDef.getTypeRef()))
				{
					forRemoval.add(attrDef);
				}
			}
			for (AttributeDefinition attrDef : forRemoval)
			{
				// remove() returns true only for a definition still present in the type, so each
				// identifier is reported once per removal.
				if (specObjectType.getAttributeDefinitions().remove(attrDef)) // will return, true, ensuring that if any of the attributes that makes it into this list, are also
																				// present in the attribute definitions
				{
					workflowAttributeDefinitions.add(attrDef.identifier);
				}
			}
		}
		return workflowAttributeDefinitions;
	}


	/**
	 * Find & Remove all attribute definition from attribute definition identifier list
	 * 
	 * 
	 * @param list of attributeDefinition Identifiers which are to be filtered
	 */
	private void removeAttributeDefinitionsByAttrDef(List<String> attrDefIdentifiers)
	{
		for (Map.Entry<String, SpecObjectType> entry : this.specObjectTypes.entrySet())
		{
			SpecObjectType specObjectType = entry.getValue();
			List<AttributeDefinition> forRemoval = new ArrayList<AttributeDefinition>();
			for (AttributeDefinition attrDef : specObjectType.getAttributeDefinitions())
			{
				if (attrDefIdentifiers.contains(attrDef.getIdentifier()))
				{
					forRemoval.add(attrDef);

					// Handle search filters
					specObjectType.addFilteredAttribute(attrDef.getIdentifier());

					// getLongName must be non-null here, because this line does not check it.
					if (attrDef.getLongName().contains("ChapterName"))
						entry.getValue().setHasFilteredChapterNameAttribute(true);

					if (!Strings.isNullOrEmpty(attrDef.getSameAs()) && attrDef.getSameAs().equals(ReqIFOperatingContext.PrimaryTextUri_Jazz))
					{
						entry.getValue().setHasFilteredPrimaryTextAttribute(true);
					}
				}
			}
			specObjectType.getAttributeDefinitions().removeAll(forRemoval);
		}
	}


	/**
	 * 
	 * @param Excluded
	 *            attribute identifier, specObjectTypeIdentifier
	 * @return Boolean - true if the attribute is filtered for the given specObjectType
	 */
	public boolean attributeIsFilteredForType(String excludedAttribute, String specObjectTypeIdentifier)
	{
		boolean isFilteredForThisType = false;
		List<String> aliases = getAliasesForIdentifier(excludedAttribute);

		SpecObjectType specObjectType = this.getSpecObjectTypeByIdentifier(specObjectTypeIdentifier);

		// Aliases are checked rather than the identifier itself. An identifier with no alias list
		// therefore always reports false, even if it was filtered.
		if (specObjectType != null && specObjectType.getFilteredAttributesList().size() > 0)
		{
			for (String alias : aliases)
			{
				if (specObjectType.getFilteredAttributesList().contains(alias))
				{
					isFilteredForThisType = true;
					return isFilteredForThisType;
				}
			}
		}

		return isFilteredForThisType;
	}

	/**
	 * Remove attribute values from all specObjects in this Package
	 * 
	 * @param list
	 *            of attribute definition stored across all spec objects
	 * @return number of attributes removed
	 * @throws Exception 
	 */
	private int removeAttributesFromSpecObjects(List<String> attributeDefinitionsIdentifiers) throws Exception
	{
		int removedCount = 0;
		for (Map.Entry<String, SpecObject> entry : this.specObjects.entrySet())
		{
			List<SpecObjectValue> forRemoval = new ArrayList<SpecObjectValue>();
			int initialCount = entry.getValue().getSpecObjectValues().size();
			for (SpecObjectValue specObjectValue : entry.getValue().getSpecObjectValues())
			{
				String typeRef = specObjectValue.getTypeRef();
				if (attributeDefinitionsIdentifiers.contains(typeRef))
				{
					forRemoval.add(specObjectValue);
				}
			}
			for(SpecObjectValue valueForRemoval : forRemoval)
			{
				entry.getValue().getSpecObjectValues().remove(valueForRemoval);
				AttributeDefinition theAttributeDefinition = getAttributeDefinition(valueForRemoval.getTypeRef());
				
				if(theAttributeDefinition != null && theAttributeDefinition.getSameAs() != null && theAttributeDefinition.getSameAs().equals("http://purl.org/dc/terms/title"))
				{
					entry.getValue().setTitleFilteredOut(true);
				}
				
				logger.warn("Removed attribute with attrDef [" + valueForRemoval.getTypeRef() + "] from package spec object [" + entry.getValue().getIdentifier()+"]");
			}
			removedCount += (initialCount - entry.getValue().getSpecObjectValues().size());
		}

		return removedCount;
	}

	/**
	 * Remove attribute values from all specifications in this Package
	 * 
	 * @param list
	 *            of attribute definition Identifiers stored across all specifications
	 * @return number of attributes removed
	 * @throws Exception 
	 */
	private int removeAttributesFromSpecifications(List<String> attributeDefinitionsIdentifiers) throws Exception
	{
		int removedCount = 0;
		for (Map.Entry<String, Specification> entry : this.specifications.entrySet())
		{
			List<SpecObjectValue> forRemoval = new ArrayList<SpecObjectValue>();
			int initialCount = entry.getValue().getSpecObjectValues().size();
			for (SpecObjectValue specObjectValue : entry.getValue().getSpecObjectValues())
			{
				String typeRef = specObjectValue.getTypeRef();
				if (attributeDefinitionsIdentifiers.contains(typeRef))
				{
					forRemoval.add(specObjectValue);
				}
			}
			for(SpecObjectValue valueForRemoval : forRemoval)
			{
				entry.getValue().getSpecObjectValues().remove(valueForRemoval);
				logger.warn("Removed attribute from package specification");
				AttributeDefinition theAttributeDefinition = valueForRemoval.getAttributeDefinition();
				// This reads the definition from the value itself rather than the package, so it
				// still works after the definitions have been removed from their types.
				if(theAttributeDefinition != null && theAttributeDefinition.getLongName().equals("ReqIF.Name"))
				{
					entry.getValue().setNameFilteredOut(true);
				}
			}
			removedCount += (initialCount - entry.getValue().getSpecObjectValues().size());
		}

		return removedCount;
	}
	

	/**
	 * The count is the number of identifiers requested, not the number of map entries actually
	 * removed.
	 */
	private int removeAttrDefExtensions(List<String> attributeDefIdentifiers)
	{
		int removedCount = 0;
		for (String identifier : attributeDefIdentifiers)
		{
			attributeDefinitionExtensions.remove(identifier);
			removedCount++;
		}
		return removedCount;
	}


	/**
	 * Remove all datatypes specified by the provided identifiers
	 * 
	 * @param list
	 *            of data type identifiers to remove
	 * @return number of data types removed
	 */
	public int removeDataTypes(List<String> dataTypeIdentifiers)
	{
		int removedCount = 0;
		for (String identifier : dataTypeIdentifiers)
		{
			dataTypes.remove(identifier);
			removedCount++;
		}

		removeDataTypeExtensions(dataTypeIdentifiers);

		return removedCount;
	}

	private int removeDataTypeExtensions(List<String> dataTypeIdentifiers)
	{
		int removedCount = 0;
		for (String identifier : dataTypeIdentifiers)
		{
			datatypeDefinitionExtensions.remove(identifier);
			removedCount++;
		}
		return removedCount;
	}

	/**
	 * Is this a workflow Data Type?
	 * Criteria: 
	 * It's an enumeration datatype AND 
	 *    1.) has a workflow URI on it's sameAs OR
	 *    2.) has enumValues with keys that contain CLM state indicators
	 * 		We noticed that the sameAs may not always be present, and that values may have these keys
	 * 
	 * @param dataType to determine if it is a workflowDataType
	 * @return boolean indicating whether a dataTyoe is a workflow datatype
	 */
	private boolean isWorkFlowDataType(DataType dataType)
	{
		// The match requires an enumeration whose sameAs contains the workflow prefix, or any enum
		// key containing "com.ibm.rdm.workflow" or ".state.s". A null data type or a
		// non-enumeration is never a workflow type.
		boolean workFlowDatatype=false;
		if(dataType == null) return workFlowDatatype;
		if(dataType instanceof DataTypeEnumeration)
		{
			{
				String dataTypeSameAs = dataType.getSameAs();
				if(dataTypeSameAs!= null && dataTypeSameAs.contains(WORKFLOW_ATTRIBUTE_URI_PREFIX))
				{
					return true;
				}
				
				//but their enumValues will contain keys like com.ibm.rdm.factory:com.ibm.rdm.factory.specification#com.ibm.rdm.workflow.state.s10
				ArrayList<EnumValue> enumValues = ((DataTypeEnumeration)dataType).getEnumValues();
				for(EnumValue value : enumValues)
				{
					if(value.getKey().contains("com.ibm.rdm.workflow") || value.getKey().contains(".state.s"))
					{
						return true;
					}
				}
			}
		}
		return workFlowDatatype;
	}


	/**
	 * Remove all Workflow related datatypes and attribute definitions (and all references to them) that are found within this package
	 * 
	 * @return true if cleanup occurred
	 * @throws Exception 
	 */
	public boolean cleanUpWorkflowDataIfPresent() throws Exception
	{
		// The order matters. The data types are removed first and their identifiers select the
		// attribute definitions, whose identifiers in turn select the values and extensions to
		// delete. When no workflow data type exists, nothing else is touched and the result is
		// false.
		boolean cleanupOccurred = false;
		try
		{
			// Remove all datatypes corresponding to workflow enum data types
			List<String> dataTypeIdentifiers = removeWorkFlowDataTypes();
	
			// if any datatypes have been identified for removal, then the attribute definitions and the hanging attributes in spec objects need to be removed/
			if (dataTypeIdentifiers.size() > 0)
			{
				// Remove all attribute definitions corresponding to the workflow data types
				List<String> attributeDefinitionIdentifiers = removeAttributeDefinitionsByDataType(dataTypeIdentifiers);
	
				// Remove all specObject values that point to the removed attribute definitions
				int attributesRemoved = removeAttributesFromSpecObjects(attributeDefinitionIdentifiers);
	
				// Remove all specficiation values that point to the removed attribute definitions
				int attributesFromSpecifications = removeAttributesFromSpecifications(attributeDefinitionIdentifiers);
				
				// remove all attribute definition extensions referencing the removed attribute definitions
				int attrDefExtensionsRemoved = removeAttrDefExtensions(attributeDefinitionIdentifiers);
	
				// remove all datatype extensions referencing the removed datatypes
				int dataTypeExtensionsRemoved = removeDataTypeExtensions(dataTypeIdentifiers);
	
				logger.warn("Workflow cleanup occurred");
				logger.warn("DataTypes removed                        = " + dataTypeIdentifiers.size());
				logger.warn("AttrDefs removed                         = " + attributeDefinitionIdentifiers.size());
				logger.warn("Attributes removed from spec objects     = " + attributesRemoved);
				logger.warn("Attributes removed from specifications   = " + attributesFromSpecifications);
				logger.warn("Attribute Definition Extensions removed  = " + attrDefExtensionsRemoved);
				logger.warn("Data Type Definition Extensions removed  = " + dataTypeExtensionsRemoved);
	
				cleanupOccurred = true;
			}
		}
		catch (Exception ex)
		{
			logger.error("ERROR : Failure occurred when cleaning up the reqif package for workflow : " + ex.getMessage());
			throw ex;
		}
		return cleanupOccurred;
	}

	/**
	 * Remove any attributes (or hanging references to attribute definitions that are not real) from specObjects
	 * 
	 * @return declaredAttributesRemovedCount the amount of removals that took place
	 */
	public int cleanHangingAttributeReferencesAndEmptyBooleanAttributes()
	{

		int cleanedCount = 0;
		for (Map.Entry<String, SpecObject> entry : this.specObjects.entrySet()) // A specobject entry
		{
			try
			{
				String specObjectTypeIdentifier = entry.getValue().getTypeRef();
				SpecObjectType specObjectType = this.getSpecObjectTypeByIdentifier(specObjectTypeIdentifier); // determines type of present specobject
	
				Collection<String> attributeDefsOnType = specObjectType.getAttrDefIdentifiers();
	
				List<String> attributesOnObject = new ArrayList<String>();
	
				List<SpecObjectValue> forRemoval = new ArrayList<SpecObjectValue>();
				// iterate on specObjectValues of the present specObject
				for (SpecObjectValue specObjectValue : entry.getValue().getSpecObjectValues())
				{
					String typeRef = specObjectValue.getTypeRef();
					attributesOnObject.add(typeRef); // add the type ref to the attrs placed on the present object
					if (!attributeDefsOnType.contains(typeRef)) // present attribute definition identifier is not declared for this type
					{
						forRemoval.add(specObjectValue); // add it to collection to be removed
					}
	
					// A boolean attribute without a value was not set in ReqIF, so it is removed
					if (specObjectValue.type.equals(ReqIfDataType.BOOLEAN) && !specObjectValue.hasValue())
					{
						forRemoval.add(specObjectValue);
					}
	
				}
	
				// Removal is deferred until after iteration so the value list is not modified
				// while it is being iterated.
				for (SpecObjectValue valueForRemoval : forRemoval)
				{
					logger.warn("Removed attribute with reference : [" + valueForRemoval.getValue() + "] for type : [" + valueForRemoval.getTypeRef()
							+ "] from object : [" + entry.getValue().getIdentifier() + "]");
					entry.getValue().getSpecObjectValues().remove(valueForRemoval);
					cleanedCount++;
				}
			}
			catch (Exception ex)
			{
				logger.error("ERROR : Failure occurred when cleaning the reqif package of hanging attribute references : " + ex.getMessage());
			}
	
		}
		return cleanedCount;
	}

	// Find spec objects with identifiers that match the identifiers of another spec object

	public Map<String, List<String>> matchSpecObjectsOnIdentifier()
	{
		Map<String, List<String>> dngIdentifierMappings= new HashMap<String, List<String>>();

		for (Map.Entry<String,SpecObject> entry : specObjects.entrySet())
		{
			String specObjectTypeIdentifier = entry.getValue().getTypeRef();
			String foreignIDAttributeIdentifier = null;

			SpecObjectType specObjectType = this.getSpecObjectTypeByIdentifier(specObjectTypeIdentifier);
			// A spec object with an unknown type is skipped, and the scan goes on with the rest.
			if(specObjectType == null)
			{
				continue;
			}
			Collection<AttributeDefinition> attributeDefsOnType= specObjectType.getAttributeDefinitions();

			for (AttributeDefinition attributeDefinition : attributeDefsOnType)
			{
				// Special attribute, this one determines the ID of the object
				if (attributeDefinition.getLongName().equals("ReqIF.ForeignID"))
				{
					foreignIDAttributeIdentifier = attributeDefinition.getIdentifier();
					break; //we found it, no need to iterate anymore
				}
			}
			if(foreignIDAttributeIdentifier != null)
			{
				// This is a quadratic pairwise comparison. Each matching pair is found from both
				// sides, so a foreign ID shared by A and B yields the list [A, B, B, A]. The list
				// grows further with more duplicates.
				for(Map.Entry<String,SpecObject> otherEntry : specObjects.entrySet())
				{
					// we don't want to compare against ourself
					if(!entry.getKey().equals(otherEntry.getKey()) && specObjectTypeIdentifier.equals(otherEntry.getValue().getTypeRef()))
					{
						for (SpecObjectValue entrySpecObjectValue : entry.getValue().getSpecObjectValues())
						{
							if(foreignIDAttributeIdentifier.equals(entrySpecObjectValue.getTypeRef()))
							{
								for (SpecObjectValue otherEntrySpecObjectValue : otherEntry.getValue().getSpecObjectValues())
								{
									// A foreign ID value must be non-null on the outer object, or
									// equals throws.
									if(foreignIDAttributeIdentifier.equals(otherEntrySpecObjectValue.getTypeRef()) && entrySpecObjectValue.getValue().equals(otherEntrySpecObjectValue.getValue()))
									{
										// yes they match
										//add objects identifiers as list to dngId map with value = dng_id
										if(dngIdentifierMappings.containsKey(entrySpecObjectValue.getValue()))
										{
											dngIdentifierMappings.get(entrySpecObjectValue.getValue()).add(entry.getValue().getIdentifier());
											dngIdentifierMappings.get(entrySpecObjectValue.getValue()).add(otherEntry.getValue().getIdentifier());
										}
										else
										{
											List<String> newList = new ArrayList<String>();
											newList.add(entry.getValue().getIdentifier());
											newList.add(otherEntry.getValue().getIdentifier());
											dngIdentifierMappings.put(entrySpecObjectValue.getValue(), newList);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return dngIdentifierMappings;
	}

	/**
	 * Within each group of objects sharing a foreign ID, two different objects whose extensions
	 * have the same coreSpecObjectRef and wrappedResourceID are recorded as matched wrappers. The
	 * first object seen for a key is the reference, and later ones pair with it. The key map spans
	 * all groups, so the reference can come from an earlier foreign ID.
	 */
	public void parseSpecObjectMatchedWrappers()
	{
		Map<String, List<String>> matchedSpecObjects = matchSpecObjectsOnIdentifier();
		Map<String, String> specObjectExtensions = new HashMap<String, String>();

		// individual list of map
		for (Map.Entry<String, List<String>> mapList : matchedSpecObjects.entrySet())
		{
			for (String identifier : mapList.getValue())
			{
				String key;
				SpecObjectExtension entryExt = this.specObjectExtension.get(identifier);
				if (entryExt != null && entryExt.getCoreSpecObjectRef() != null && entryExt.getWrappedResourceID() != null)
				{
					key = entryExt.getCoreSpecObjectRef() + ":" + entryExt.getWrappedResourceID();
					if (specObjectExtensions.containsKey(key)) // store first occurrence
					{
						String otherIdentifier = specObjectExtensions.get(key);
						if (!identifier.equals(otherIdentifier))
						{
							this.getSpecObjectMatchedWrappers().add(mapList.getKey(), identifier);
							this.getSpecObjectMatchedWrappers().add(mapList.getKey(), otherIdentifier);
						}
					}
					else
					{
						specObjectExtensions.put(key, identifier);
					}
				}
			}
		}
	}

	/**
	 * Checks if the provided attribute definition identifier is present in the alias list
	 * 
	 * @param identifier
	 *            to check for resource in package
	 * @return true if identifier resource exists, else it returns false
	 */
	public boolean isExistingAttributeDefinitionResource(String identifier)
	{
		boolean resourceExists = false;

		for (AttributeDefinitionAliasList list : attributeDefinitionAliasLists)
		{
			if (list.containsIdentifier(identifier) && list.getAttributeDefinitionUri() != null && !list.getAttributeDefinitionUri().equals(""))
			{
				resourceExists = true;
				break;
			}
		}
		return resourceExists;
	}

	/**
	 * Add an existing attribute resource to a list container with attribute definition alias list
	 * 
	 * @param attributeDefinitionUrl
	 *            Resource Url of the attribute definition
	 * @param identifier
	 *            to add it to
	 */
	public void addExistingAttributeDefinition(String attributeDefinitionUrl, String identifier)
	{
		for (AttributeDefinitionAliasList list : attributeDefinitionAliasLists)
		{
			if (list.containsIdentifier(identifier))
			{
				list.setAttributeDefinitionUri(attributeDefinitionUrl);
				list.setMappingExists(identifier);
			}
		}
	}

	/**
	 * Find the equivalent attribute definition identifiers that can be considered as an alias to the attribute definition represented by the provided
	 * identifier.
	 * 
	 * @param identifier
	 *            that the list is being checked against
	 * @return List<String> list of attribute definition identifiers that are considered to be aliases to the provided identifier. Returns empty
	 *         list if no aliases have been calculated and added to the attributeDefinitionAliasLists
	 */
	public List<String> getAliasesForIdentifier(String identifier)
	{
		List<String> aliases = new ArrayList<String>();
		for (AttributeDefinitionAliasList list : attributeDefinitionAliasLists)
		{
			if (list.containsIdentifier(identifier))
			{
				// The last matching alias list wins, and the returned list is the alias list's own
				// instance, not a copy.
				aliases = list.getAttributeDefinitionAliasedIdentifiers();
			}
		}
		return aliases;
	}


	// Checks that attribute definitions of an XHTML type reference XHTML data types
	public boolean verifyXHTMLAttrDefDataTypeAgreement()
	{
		boolean dataTypesAgree = true;

		for (SpecObjectType specObjectType : getSpecObjectTypes())
		{
			for (AttributeDefinition attrDef : specObjectType.getAttributeDefinitions())
			{
				ReqIfDataType attrDefDataType = attrDef.getType();
				// An XHTML attribute type is recognised here by its XSD ENTITY datatype.
				if (attrDefDataType.xsdDataType.equals(XSDDatatype.XSDENTITY))
				{
					for (DataType actualDataType : this.getDataTypes())
					{
						if (attrDef.getTypeRef().equals(actualDataType.identifier))
						{
							if (!(actualDataType instanceof DataTypeXHTML))
							{
								dataTypesAgree = false;
							}
						}
					}
				}

			}
		}
		return dataTypesAgree;
	}


	public boolean verifyDataTypeAttributeDefinitionAgreement()
	{
		boolean elementsAgree = true;
		for (SpecObjectType specObjectType : getSpecObjectTypes())
		{
			for (AttributeDefinition attrDef : specObjectType.getAttributeDefinitions())
			{
				DataType dataType = attrDef.getDataType();
				if (dataType instanceof DataTypeXHTML)
				{
					if (!attrDef.getType().attrDefName.equals("ATTRIBUTE-DEFINITION-XHTML"))
					{
						elementsAgree = false;
						break;
					}
				}
				else if (dataType instanceof DataTypeEnumeration)
				{
					if (!attrDef.getType().attrDefName.equals("ATTRIBUTE-DEFINITION-ENUMERATION"))
					{
						elementsAgree = false;
						break;
					}

				}
				else if (!match(attrDef.getType(), dataType.getValueType()))
				{
					elementsAgree = false;
					break;
				}
			}
			if (!elementsAgree)
				break;
		}
		return elementsAgree;
	}


	public boolean match(ReqIfDataType attrType, String dataType)
	{
		boolean bothMatch = false;
		switch (attrType)
		{
		case INTEGER:
			bothMatch = dataType.equals("int");
			break;
		case STRING:
			bothMatch = dataType.equals("string");
			break;
		case REAL:
			bothMatch = dataType.equals("float");
			break;
		case BOOLEAN:
			bothMatch = dataType.equals("boolean");
			break;
		case DATE:
			bothMatch = dataType.equals("dateTime");
			break;
		default:
			break;
		}
		return bothMatch;

	}

	/**
	 * For all specObjectValues that have types that are set to string, check whether they actually match the attribute definition with a string
	 * dataType and a BOOLEAN type
	 * 
	 * @return number of boolean attribute values that were repaired
	 */
	public int repairBooleanAttributeAgreement()
	{
		// Only values typed STRING are changed. Each one is compared against every attribute
		// definition of every type.
		Integer repairedCount = 0;
		Collection<AttributeDefinition> attrDefs = this.getAttributeDefinitions();
		for (Map.Entry<String, SpecObject> entry : this.specObjects.entrySet())
		{
			for (SpecObjectValue specObjectValue : entry.getValue().getSpecObjectValues())
			{
				if (specObjectValue.type.equals(ReqIfDataType.STRING))
				{
					String typeRef = specObjectValue.getTypeRef();

					Iterator<AttributeDefinition> identifiableIterator = attrDefs.iterator();
					while (identifiableIterator.hasNext())
					{
						AttributeDefinition attrDef = identifiableIterator.next();
						if (attrDef.getIdentifier().equals(typeRef))
						{
							if (attrDef.getType().equals(ReqIfDataType.BOOLEAN))
							{
								// repair attribute value to be of boolean
								specObjectValue.type = attrDef.getType();
								repairedCount++;
							}

						}
					}

				}
			}
		}
		return repairedCount;
	}


	public Collection<AttributeDefinition> getAttributeDefinitions()
	{
		List<AttributeDefinition> packageAttrDefs = new ArrayList<AttributeDefinition>();
		for (Map.Entry<String, SpecObjectType> entry : this.specObjectTypes.entrySet())
		{
			packageAttrDefs.addAll(entry.getValue().getAttributeDefinitions());
		}
		return packageAttrDefs;
	}
	
	
	/**
	 * Return all attribute definitions that are on link type definitions
	 * 
	 * @return All attribute definitions that hang off link types
	 */
	public Collection<AttributeDefinition> getLinkTypeAttributeDefinitions()
	{
		List<AttributeDefinition> packageAttrDefs = new ArrayList<AttributeDefinition>();
		for (LinkType entry : this.linkTypes)
		{
			packageAttrDefs.addAll(entry.getAttributeDefinitions());
		}
		return packageAttrDefs;
	}
	

	/**
	 * Get Attribute definition that matches the provided identifier
	 * 
	 * @param attributeDefinitionIdentifier
	 *            attribute definition identifier to find
	 * @return AttributeDefinition that matches the provided identifier, null if not found
	 */
	public AttributeDefinition getAttributeDefinition(String attributeDefinitionIdentifier)
	{
		AttributeDefinition theAttributeDefinition = null;

		// Every type is scanned and the last match wins, so when identifiers repeat across types
		// the final one is returned.
		for (Map.Entry<String, SpecObjectType> entry : this.specObjectTypes.entrySet())
		{
			for (AttributeDefinition attrDef : entry.getValue().getAttributeDefinitions())
			{
				{
					if (attrDef.getIdentifier().equals(attributeDefinitionIdentifier))
					{
						theAttributeDefinition = attrDef;
					}
				}
			}
		}
		return theAttributeDefinition;
	}

	/**
	 * @param attributeDefinitionIdentifier
	 * @return int count of values for the attribute definition on spec objects and specifications
	 */
	public int getPackageAttributeValueCount(String attributeDefinitionIdentifier)
	{
		int count = 0;
		for (Map.Entry<String, SpecObject> entry : this.specObjects.entrySet())
		{
			for (SpecObjectValue specObjectValue : entry.getValue().getSpecObjectValues())
			{
				String typeRef = specObjectValue.getTypeRef();
				if (attributeDefinitionIdentifier.equals(typeRef))
				{
					count++;
				}
			}
		}
		
		for (Map.Entry<String, Specification> entry : this.specifications.entrySet())
		{
			for (SpecObjectValue specObjectValue : entry.getValue().getSpecObjectValues())
			{
				String typeRef = specObjectValue.getTypeRef();
				if (attributeDefinitionIdentifier.equals(typeRef))
				{
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * @return int total for package
	 */
	public int getTotalAttributeValueCount()
	{
		int count = 0;
		for (Map.Entry<String, SpecObject> entry : this.specObjects.entrySet())
		{
			count += entry.getValue().getSpecObjectValues().size();
		}
		
		for (Map.Entry<String, Specification> entry : this.specifications.entrySet())
		{
			count += entry.getValue().getSpecObjectValues().size();
		}
		return count;
	}

	// ------------------------------------------------------
	// Advanced Filters
	// ------------------------------------------------------

	public void processAttributeFilters(List<String> excludedAttributes) throws Exception
	{
		// remove all specObject values that point to the supplied attribute definition identifiers
		removeAttributesFromSpecObjects(excludedAttributes);

		// remove all attribute definitions corresponding to the excluded attributes
		removeAttributeDefinitionsByAttrDef(excludedAttributes);
		
		//remove attributes from specifications
		removeAttributesFromSpecifications(excludedAttributes);

		removeAttrDefExtensions(excludedAttributes);

		this.excludedAttributes = excludedAttributes;

	}

	public Map<String, DoorsDDCDefinition> getDdcDefinitions()
	{
		return ddcDefinitions;
	}
	
	public boolean isDOORS() {
		return isDOORS;
	}


	public void setDOORS(boolean isDOORS) {
		this.isDOORS = isDOORS;
	}
	
	/**
	 * DOORS detection runs before graph validation, and definitionIdentifierFound is derived last
	 * from whether the identifier is empty.
	 */
	public void postProcess() {
		parseDOORSInformation();
		packageGraph.validateGraph();
		if (Strings.isNullOrEmpty(definitionIdentifier))
			setDefinitionIdentifierFound(false);
		else
			setDefinitionIdentifierFound(true);
	}
	
	public void parseDOORSInformation() {
		ReqIFHeader h = getHeader();
		if (h != null) {
			String reqIFToolId = h.getReqIFToolId();
			if (reqIFToolId!=null && reqIFToolId.contains("DOORS")) {
				setDOORS(true);
			} else {
				reqIFToolId = h.getSourceToolId();
				// A DOORS source tool ID counts only when the ReqIF tool ID is null or empty, so a
				// non-DOORS ReqIF tool ID takes precedence.
				if (reqIFToolId!=null && reqIFToolId.contains("DOORS") && (h.getReqIFToolId()==null || h.getReqIFToolId().length()==0)) {
					setDOORS(true);
				}
			}
		}
	}
	
	public boolean workflowCleanupOccurred()
	{
		return this.workflowCleanupOccurred;
	}

	public void setWorkflowCleanupOccurred(boolean workflowCleanupOccurred)
	{
		this.workflowCleanupOccurred = workflowCleanupOccurred;
	}

	public String getDefinitionIdentifier()
	{
		return definitionIdentifier;
	}

	public void setDefinitionIdentifier(String definitionIdentifier)
	{
		this.definitionIdentifier = definitionIdentifier;
	}

	public String getZipFileName()
	{
		return zipFileName;
	}

	public void setZipFileName(String zipFileName)
	{
		this.zipFileName = zipFileName;
	}

	public boolean isDOORS9PackageAndSelectionsExist()
	{
		// Value is true if the package was DOORS generated AND its definition has an attribute selection
		if (this.isDOORS && this.definitionHasAttributeSelection)
		{
			return true;
		}
		return false;

	}

	public boolean shouldRestrictArtifactsChangingType()
	{
		// Only stop artifacts changing type if they are in a DOORS package
		return this.isDOORS;
	}

	public void setDefinitionHasAttributeSelection(boolean definitionHasAttributeSelection)
	{
		this.definitionHasAttributeSelection = definitionHasAttributeSelection;
	}

	/**
	 * This does nothing beyond logging when there is no filter set or no filter for zipFileName.
	 * Specifications marked OUT are removed. Others get the target folder only if they are not
	 * existing resources.
	 */
	public void processPackageFilters(ReqIFImportPackageFilterSet filterSet)
	{
		if (filterSet == null) {
			logger.error("processPackageFilters: missing filterSet");
			return;
		}
		
		//get filter item for current package
		ReqIFImportPackageFilterItem filter = filterSet.getNamedPackageFilterItem(this.zipFileName);
		if (filter == null) {
			logger.error("processPackageFilters: required filter not found in filterSet for " + this.zipFileName);
			return;
		}

		//Remove specs that were excluded during pre-filtering
		Map<String, List<String>> specObjectUsageMap = null;
		for (ReqIFImportSpecificationFilterItem spec : filter.getSpecifications()) 
		{
			if (spec.getPostFilterStatus() == ReqIFImportFilterItem.POSTFILTER_STATUS.OUT)
			{
				// The usage map is built lazily, once, and then shared and updated across all
				// removals in this call.
				if (specObjectUsageMap == null)
					specObjectUsageMap = getSpecObjectUsageMap();
				removeSpecification(spec.getIdentifier(), specObjectUsageMap);
			} else {
				if (spec.getPostFilterStatus()==ReqIFImportFilterItem.POSTFILTER_STATUS.NOT_SET)
				{
					logger.warn("processPackageFilters: POST filter status not set!");
				}
				Specification specification = this.getSpecificationByIdentifier(spec.getIdentifier());
				if (specification != null && !specification.isExistingResource()) {
					String targetFolder = spec.getTargetFolder();
					specification.setParentFolderUri(targetFolder);
				}
			}
		}
	}

	/**
	 * A spec object is dropped when its last using specification is removed. Objects that no
	 * specification hierarchy references are never in the usage map and so are kept.
	 */
	private void removeSpecification(String identifier, Map<String, List<String>> usageMap)
	{ 
		Specification spec = this.getSpecificationByIdentifier(identifier);
		if (spec == null) {
			logger.warnf("removeSpecification: <%s> specification not found in package", identifier);
			return;
		}
	
		//remove spec from package
		this.specifications.remove(identifier);
		
		//decrement spec object usage per map, and remove spec objects from package if they are not used anymore
		List<String> idsToRemove = new ArrayList<String>();
		for (Map.Entry<String, List<String>> entry : usageMap.entrySet()) {
			
			List<String> specIds = entry.getValue();
			if (specIds != null) {
				specIds.remove(identifier);
				if (specIds.size()==0) {
					specObjects.remove(entry.getKey());
					idsToRemove.add(entry.getKey());
				}
			}
		}
		
		//clean-up usage map per entries with no usage
		for (String id : idsToRemove) {
			usageMap.remove(id);
		}
	}

	/*
	 * returns a map to specify what specifications use what spec objects
	 */
	Map<String,List<String>> getSpecObjectUsageMap()
	{
		Map<String,List<String>> usageMap = Maps.newHashMap(); 
		for (Specification spec : this.specifications.values())
		{
			//walk hierarchy tree to get all spec objects used
			for (SpecHierarchy h : spec.getChildren()) {
				updateSpecObjectUsageMap(h, usageMap, spec.getIdentifier());
			}
		}
		
		return usageMap;
	}
	
	/**
	 * This records specId once per object, although an object may appear several times in one
	 * hierarchy. Hierarchies whose object is missing are logged, and their children are not
	 * visited.
	 */
	private void updateSpecObjectUsageMap (SpecHierarchy hierarchy, Map<String,List<String>> usageMap, String specId)
	{
		if (hierarchy == null || usageMap == null || specId == null || specId.isEmpty())
			return;
	
		SpecObject sobject = getSpecObjectByIdentifier(hierarchy.getSpecHierarchyObject());
		if (sobject == null) {
			logger.warnf("updateSpectOjbectUsageMap: object not found for hierarchy <%s>", hierarchy.getIdentifier());
			return;
		}
		
		//add specId to list in usage map
		if (usageMap.containsKey(sobject.getIdentifier())) {
			List<String> ids = usageMap.get(sobject.getIdentifier());
			if (!ids.contains(specId)) {
				ids.add(specId);
			}
		} else {
			List<String> ids = new ArrayList<String>();
			ids.add(specId);
			usageMap.put(sobject.getIdentifier(), ids);
		}
		
		//visit children
		for (SpecHierarchy h: hierarchy.getChildren()) {
			updateSpecObjectUsageMap(h, usageMap, specId);
		}
	}

	

	public List<String> getExcludedAttributes()
	{
		return this.excludedAttributes;
	}

	public boolean getDefinitionIdentifierFound() {
		return definitionIdentifierFound;
	}

	public void setDefinitionIdentifierFound(boolean definitionIdentifierFound) {
		this.definitionIdentifierFound = definitionIdentifierFound;
	}

	public boolean isMigration()
	{
		return isMigration;
	}

	public void setMigration(boolean isMigration)
	{
		this.isMigration = isMigration;
	}


	public List<DataType> getEnumerationDataTypes()
	{
		List<DataType> returnTypes = new ArrayList<DataType>();
		for (DataType dt : this.dataTypes.values())
		{
			if (dt instanceof DataTypeEnumeration)
			{
				returnTypes.add(dt);
			}
		 }
		 return returnTypes;
	}
	
	
	/**
	 * Every entry is scanned, and the last data type with that identifier wins.
	 */
	public Optional<DataType> getDataType(String identifier)
	{
		Optional<DataType> dataType = Optional.absent();
		for (DataType dt : this.dataTypes.values())
		{
			if (dt.getIdentifier().equals(identifier))
			{
				dataType = Optional.of(dt);
			}
		 }
		 return dataType;
	}
	
	// ================================================================================

	public enum ProfileStats
	{
		addDataType, addSpecObjectType, addLinkType, addSpecObject, addSpecRelation, addSpecification, addView, addRelationGroup, addAttributeDefinitionExtension, addHeader, addSpecObjectTypeExtension, addSpecObjectExtension, addSpecRelationExtension, addWrappedResource, addTag, addTagAssociation, addDiagram, addDiagramImage, specObjectTypeExtension, addFolder, addCoreSpecObject, addLinkTypeExtension, addChildFolder, addDatatypeDefinitionExtension, addSpecObjectExternalLinks, addApplicationInfo, addDoorsDdcDefinition;
		private final PerfLog.ProfileCount total;
		private static long overall = 0;


		private ProfileStats()
		{
			// substring(3) strips the "add" prefix, so addFolder is logged as "Folder". A constant
			// name shorter than three characters would throw here.
			total = new PerfLog.ProfileCount(perfLogger, name().substring(3));
		}


		public static void reset()
		{
			overall = 0;
		}


		private void addHit(long nsCreated, boolean dupref)
		{
			if (singleUserProfiling)
			{
				total.addHit(nsCreated, dupref);
				// All profiling stats are dumped every 20000 hits in total across all kinds. The
				// shared static counter is not synchronised.
				if (++overall % 20000 == 0)
					showAll();
			}
		}


		public void addHit(long nsCreated)
		{
			addHit(nsCreated, false);
		}


		public void addHit(Identifiable o, boolean dupref)
		{
			if (o == null)
				logger.errorf("%s invoked with a null object", name());
			else
				addHit(0, dupref);
		}


		public void addHit(Identifiable o)
		{
			addHit(o, false);
		}


		public static void showAll()
		{
			if (singleUserProfiling)
			{
				StringBuilder sb = new StringBuilder("ADD: ");
				for (ProfileStats p : values())
				{
					if (p.total.hits > 0)
					{
						p.total.append(sb);
						sb.append("; ");
					}
				}
				PerfLog.heapMemoryUsed(sb);
				logger.debug(sb.toString());
			}
		}
	}

	/**
	 * Caches sameAs-to-attributeDefinitionRef lookups over attributeDefinitionExtensions. A miss
	 * is cached as the EMPTY sentinel so repeated misses skip the linear scan. Only misses are
	 * dropped on setDirty, so a cached hit stays valid even after a later extension with the same
	 * sameAs is added.
	 */
	private class SameAsLookup
	{
		private static final String EMPTY = "EMPTY";

		private HashMap<String, String> cache = new HashMap<>();
		private boolean anyEmpty = false;


		public SameAsLookup(Typeable.SpecObjectValueReuseCache sovCache)
		{
		}


		/**
		 * Called before every attribute definition extension is added, because a new extension may
		 * satisfy a sameAs that was previously cached as a miss.
		 */
		public void setDirty()
		{
			if (anyEmpty)
			{
				Iterator<Map.Entry<String, String>> it = cache.entrySet().iterator();
				while (it.hasNext())
				{
					Map.Entry<String, String> pair = it.next();
					// This is an identity comparison against the EMPTY sentinel instance. A real
					// attributeDefinitionRef whose text happens to be "EMPTY" is a different
					// String object and is kept, so switching to equals() would wrongly evict it.
					if (pair.getValue() == EMPTY) // not .equals(EMPTY) !
						it.remove();
				}
				anyEmpty = false;
			}
		}


		public String getAttrDefExtensionIdentifierFromSameAs(String sameAs)
		{
			String hit = cache.get(sameAs);
			if (hit != null)
			{
				// The identity check again separates the sentinel from a real value that equals
				// "EMPTY". A cached miss returns null without rescanning.
				return hit == EMPTY ? null : hit;
			}

			// Not previously found
			for (AttributeDefinitionExtension attrDefExtension : attributeDefinitionExtensions.values())
			{
				// sameAs must be non-null, because a null argument throws here on a cache miss.
				// The first extension found in map iteration order wins when several share a
				// sameAs.
				if (sameAs.equals(attrDefExtension.getSameAs()))
				{
					String value = attrDefExtension.getAttributeDefinitionRef();
					cache.put(sameAs, value);
					return value;
				}
			}

			// Setting anyEmpty lets setDirty skip the purge walk when no misses were ever cached.
			anyEmpty = true;
			cache.put(sameAs, EMPTY);
			return null;
		}
	}


}
