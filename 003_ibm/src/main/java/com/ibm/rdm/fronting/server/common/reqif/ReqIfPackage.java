/*
 * Holds the contents of one parsed ReqIF exchange in memory: data types, spec object and link
 * types, spec objects, relations, specifications, folders, tags, diagrams, wrapped resources and
 * several kinds of extension record, most in hash maps keyed by identifier or by the reference an
 * extension points at. Builders call the add methods, which log duplicate keys and, when debug
 * profiling is on, count hits per kind in ProfileStats. Readers then use the getters and the
 * lookups that chain through these maps, such as wrapped resource to wrapper object to
 * specification to asset folder. Two caches, the sameAs lookup and the wrapper-resource flag, are
 * reset by the matching add methods, so adding after reading still gives current answers. Separate
 * passes strip workflow enumeration data and values whose attribute definition is not on their
 * type, and a static merge folds several packages into a new one.
 */
package com.ibm.rdm.fronting.server.common.reqif;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.log.PerfLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.osgi.util.NLS;

/**
 * No method is synchronized and some lookups write to the caches, so callers that share one
 * package between threads have to coordinate that themselves.
 */
public class ReqIfPackage {

	/**
	 * Marker that isWorkFlowDataType looks for with contains, so any data type sameAs holding it
	 * anywhere in the string counts as workflow.
	 */
	public static final String WORKFLOW_ATTRIBUTE_URI_PREFIX = "http://www.ibm.com/xmlns/rdm/workflow";

	/** For profiling the ADD reqif structure */
	public static enum ProfileStats {
		/**
		 * Each constant keeps its own hit counter, labelled with its name minus the first three
		 * characters, so addDataType is reported as DataType.
		 */
		addDataType,
		addSpecObjectType,
		addLinkType,
		addSpecObject,
		addSpecRelation,
		addSpecification,
		addView,
		addRelationGroup,
		addAttributeDefinitionExtension,
		addHeader,
		addSpecObjectTypeExtension,
		addSpecObjectExtension,
		addSpecRelationExtension,
		addWrappedResource,
		addTag,
		addTagAssociation,
		addDiagram,
		addDiagramImage,
		specObjectTypeExtension,
		addFolder,
		addCoreSpecObject,
		addLinkTypeExtension,
		addChildFolder,
		addDatatypeDefinitionExtension,
		addSpecObjectExternalLinks,
		addApplicationInfo,
		;

		/**
		 * Per-kind counter; showAll prints only the counters that have at least one hit.
		 */
		private final PerfLog.ProfileCount total;
		/**
		 * Shared by all constants and counts every recorded hit while profiling is on; reset sets
		 * it back to zero but leaves the per-kind counters untouched.
		 */
		private static long overall = 0;

		private ProfileStats() {
			// substring(3) drops the first three characters, e.g. addTag gives the label Tag. The
			// constructor reads perfLogger from the outer class.
			this.total = new PerfLog.ProfileCount(perfLogger, this.name().substring(3));
		}

		public static void reset() {
			overall = 0;
		}

		/**
		 * Does nothing unless singleUserProfiling is set; otherwise it records the hit, and each
		 * 20000th overall hit dumps all counters, e.g. hits 20000 and 40000 both trigger showAll.
		 */
		private void addHit(long nsCreated, boolean dupref) {
			if (ReqIfPackage.singleUserProfiling) {
				this.total.addHit(nsCreated, dupref);
				if (++overall%20000 == 0)
					showAll();
			}
		}

		/**
		 * Records a hit with a duration measured by the caller and dupref false.
		 */
		public void addHit(long nsCreated) {
			addHit(nsCreated, false);
		}

		/**
		 * A null object is logged as an error and not counted; otherwise the hit is recorded with
		 * a duration of 0L.
		 */
		public void addHit(Identifiable o, boolean dupref) {
			if (o==null)
				logger.errorf("%s invoked with a null object", name());
			else
				addHit(0L, dupref);
		}

		public void addHit(Identifiable o) {
			addHit(o, false);
		}

		/**
		 * Builds one debug line starting with ADD:, appending each counter that has hits followed
		 * by a semicolon, then the heap usage that PerfLog.heapMemoryUsed appends.
		 */
		public static void showAll() {
			if (ReqIfPackage.singleUserProfiling) {
				StringBuilder sb = new StringBuilder("ADD: ");
				for (ProfileStats p : values()) {
					if (p.total.hits>0L) {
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
	 * Most maps below are filled through addToMapByIdentifier and keyed by getIdentifier(); the
	 * extension maps are keyed instead by the reference they point at, e.g. specObjectExtension by
	 * specObjectRef.
	 */
	private final Map<String, DataType> dataTypes = Maps.newHashMap();
	private final Map<String, SpecObjectType> specObjectTypes = Maps.newHashMap();
	/**
	 * Lists keep insertion order and accept duplicates; linkTypes, views, tagAssociations,
	 * external links and alias lists are not keyed.
	 */
	private final List<LinkType> linkTypes = Lists.newArrayList();
	private final Map<String, SpecObject> specObjects = Maps.newHashMap();
	/** True if at least one SpecObjectExtension has a wrapperResourceID, false if none has, null if not yet determined */
	private Boolean anySpecObjectExtensionsHaveAWrapperResource = null;
	/**
	 * Caches sameAs lookups over attributeDefinitionExtensions; addAttributeDefinitionExtension
	 * calls setDirty on it before it changes that map.
	 */
	private final SameAsLookup sameAsLookup;
	private final HashMap<String, SpecRelation> specRelations = Maps.newHashMap();
	private final List<ReqIFView> views = Lists.newArrayList();
	private final Map<String, Specification> specifications = Maps.newHashMap();
	private final Map<String, RelationGroup> relationGroups = Maps.newHashMap();
	private final Map<String, AttributeDefinitionExtension> attributeDefinitionExtensions = Maps.newHashMap();
	private final Map<String, DatatypeDefinitionExtension> datatypeDefinitionExtensions = Maps.newHashMap();
	/**
	 * Keyed by spec type ref and replaced silently by addSpecObjectTypeExtension, without the
	 * duplicate log that the other extension maps get.
	 */
	private final Map<String, SpecObjectTypeExtension> specObjectTypeExtension = Maps.newHashMap();
	/**
	 * Keyed by specObjectRef; getWrapperObjectForWrappedResource scans its values.
	 */
	private final Map<String, SpecObjectExtension> specObjectExtension = Maps.newHashMap();
	private final List<SpecObjectExtensionsExternalLinkSet> specObjectExternalLinks = Lists.newArrayList();
	private final Map<String, SpecRelationExtension> specRelationExtension = Maps.newHashMap();
	private final Map<String, LinkTypeExtension> linkTypeExtension = Maps.newHashMap();
	private final Map<String, Folder> folders = Maps.newHashMap();
	private final Map<String, Tag> tags = Maps.newHashMap();
	private final ArrayList<TagAssociation> tagAssociations = Lists.newArrayList();
	private final Map<String, WrappedResource> wrappedResources = Maps.newHashMap();
	private final Map<String, CoreSpecObject> coreSpecObjects = Maps.newHashMap();

	/**
	 * Read and updated by the alias-list methods near the end of the class, each of which scans
	 * the whole list.
	 */
	private final List<AttributeDefinitionAliasList> attributeDefinitionAliasLists = Lists.newArrayList();

	public static final PerfLog.Logger logger = PerfLog.getLogger(ReqIfPackage.class);
	private final HashMap<String, Diagram> diagrams = Maps.newHashMap();
	private final HashMap<String, DiagramImage> diagramImages = Maps.newHashMap();

	/**
	 * Single-valued parts; the add and set methods replace any earlier value instead of merging
	 * into it.
	 */
	private ApplicationInfoExtension applicationInformation;
	private ReqIFHeader header;
	private FolderHierarchy rootFolderHierarchy;

	// Profiling
	public void profilingDump() {
		// Logs the object counts from toString first, then the per-instance profilers, then the
		// per-kind ADD counts and Identifiable statistics, the last two only when debug profiling
		// was on at class load.
		logger.debug(this.toString());
		profilers.log("ReqIfPackage profilers:");
		if (singleUserProfiling) {
			ProfileStats.showAll();
			Identifiable.logProfileStats();
		}
	}

	/**
	 * Inner, non-static class, so it can scan the enclosing package's
	 * attributeDefinitionExtensions directly. The cache maps a sameAs either to the
	 * attributeDefinitionRef found or to the EMPTY sentinel for a miss.
	 */
	private class SameAsLookup {
		private static final String EMPTY = "EMPTY";

		// if string value is EMPTY - cached missed
		private HashMap<String, String> cache = new HashMap<>();
		/**
		 * Set on each cached miss, so setDirty can skip its scan when there are no misses to drop.
		 */
		private boolean anyEmpty=false;

		public SameAsLookup() {
		}

		public SameAsLookup(Typeable.SpecObjectValueReuseCache sovCache) {
		}

		/** remove EMPTY cases */
		public void setDirty() {
			// Only misses are dropped: a newly added extension can turn a miss into a hit, while
			// cached hits are kept as they are. With no misses cached this does nothing, which
			// keeps repeated adds cheap.
			if (anyEmpty) {
				for (Iterator<Map.Entry<String,String>> it = cache.entrySet().iterator(); it.hasNext();) {
				    Map.Entry<String, String> pair = it.next();
				    // Compared by identity against the sentinel object stored by
				    // getAttrDefExtensionIdentifierFromSameAs.
				    if (pair.getValue()==EMPTY)
				        it.remove(); // avoids a ConcurrentModificationException
				}
				anyEmpty = false;
			}
		}

		/** @return the attributeDefinitionRef of the first extension whose sameAs matches, or null; misses are cached too */
		public String getAttrDefExtensionIdentifierFromSameAs(String sameAs) {
			// A cached sentinel returns null without rescanning; any other cached value is
			// returned as it is.
			String hit = cache.get(sameAs);
			if (hit!=null) {
				return hit=="EMPTY" ? null : hit;
			}
			// Linear scan in HashMap order, so when several extensions share a sameAs, the one
			// returned is whichever the map yields first. That result is then cached under the
			// sameAs.
			for (AttributeDefinitionExtension attrDefExtension : attributeDefinitionExtensions.values()) {
				if (sameAs.equals(attrDefExtension.getSameAs())) {
					String value = attrDefExtension.getAttributeDefinitionRef();
					cache.put(sameAs, value);
					return value;
				}
			}
			// Records the miss, so later calls for the same sameAs skip the scan until setDirty
			// clears it.
			anyEmpty=true;
			cache.put(sameAs, EMPTY);
			return null;
		}
	}

	/**
	 * Used only by mergeReqIfPackages, which fills the fields directly.
	 */
	private ReqIfPackage() {
		sameAsLookup = new SameAsLookup();
	}

	public ReqIfPackage(Typeable.SpecObjectValueReuseCache sovCache) {
		sameAsLookup = new SameAsLookup(sovCache);
	}

	@Override
	public String toString() {
		// identityHashCode tells package instances apart in logs, which equal counts alone would
		// not.
		return String.format("ReqIfPackage:%d specObjects[%d], specRelations[%d], wrappedResources[%d]",
				System.identityHashCode(this), this.specObjects.size(), this.specRelations.size(), this.wrappedResources.size());
	}

	/**
	 *
	 * @param prf used for profiling
	 * @param o reqif object, keyed by its identifier
	 * @param map - map to add into
	 * @param dupref - passed on to the profiling hit
	 */
	private <T extends Identifiable> void addToMapByIdentifier(ProfileStats prf, T o, Map<String, T> map, boolean dupref) {
		// Map.put returns the replaced value, so a non-null result means the identifier was
		// already present. The new object wins, the old one is dropped, and the only trace is an
		// error log.
		if (map.put(o.getIdentifier(), o) != null) {
			logger.errorf("Duplicate %s identifier detected id=%s", o.getClass().getSimpleName(), o.getIdentifier());
		}
		// ProfileStats.addHit repeats this check; testing here skips the call when profiling is
		// off.
		if (ReqIfPackage.singleUserProfiling)
			prf.addHit(o, dupref);
	}

	private <T extends Identifiable> void addToMapByIdentifier(ProfileStats prf, T o, Map<String, T> map) {
		addToMapByIdentifier(prf, o, map, false);
	}

	/**
	 * Like the other adders that call addToMapByIdentifier, this differs only in the target map
	 * and the profiling counter.
	 */
	public void addFolder(Folder f) {
		addToMapByIdentifier(ProfileStats.addFolder, f, folders);
	}

	public void addTag(Tag tag) {
		addToMapByIdentifier(ProfileStats.addTag, tag, tags);
	}

	public void addDiagram(Diagram d) {
		addToMapByIdentifier(ProfileStats.addDiagram, d, diagrams);
	}

	public void addCoreSpecObject(CoreSpecObject cso) {
		addToMapByIdentifier(ProfileStats.addCoreSpecObject, cso, coreSpecObjects);
	}

	public void addDiagramImage(DiagramImage di) {
		addToMapByIdentifier(ProfileStats.addDiagramImage, di, diagramImages);
	}

	public void addDataType(DataType d) {
		addToMapByIdentifier(ProfileStats.addDataType, d, dataTypes);
	}

	public void addSpecObjectType(SpecObjectType s) {
		addToMapByIdentifier(ProfileStats.addSpecObjectType, s, specObjectTypes);
	}

	public void addRelationGroup(RelationGroup rg) {
		addToMapByIdentifier(ProfileStats.addRelationGroup, rg, relationGroups);
	}

	public void addWrappedResource(WrappedResource wr) {
		addToMapByIdentifier(ProfileStats.addWrappedResource, wr, wrappedResources);
	}

	public void addSpecRelation(SpecRelation sr) {
		addToMapByIdentifier(ProfileStats.addSpecRelation, sr, specRelations);
	}

	public void addLinkType(LinkType s) {
		// Link types go into a list, so duplicates are kept and not reported.
		linkTypes.add(s);
		if (ReqIfPackage.singleUserProfiling)
			ProfileStats.addLinkType.addHit(s);
	}

	public void addSpecObject(SpecObject so) {
		addToMapByIdentifier(ProfileStats.addSpecObject, so, specObjects);
	}

	public void addSpecification(Specification s) {
		addToMapByIdentifier(ProfileStats.addSpecification, s, specifications);
	}

	public void addView(ReqIFView v) {
		// Views are appended without a duplicate check or a profiling hit.
		views.add(v);
	}

	public void addAttributeDefinitionExtension(AttributeDefinitionExtension ad) {
		// Cached sameAs misses are cleared first, since this extension may match a sameAs that had
		// no match before.
		sameAsLookup.setDirty();
		// Keyed by attributeDefinitionRef, not by getIdentifier(); the new extension replaces the
		// previous one in the map.
		AttributeDefinitionExtension prevDef = attributeDefinitionExtensions.put(ad.getAttributeDefinitionRef(), ad);
		if (prevDef!=null) {
			// a duplicate takes over the properties it lacks from the previous definition
			int merged=0;
			// Each of the three properties is copied from the previous extension only when the new
			// one has it null or empty. Example: the previous extension has sameAs S and matching
			// M, and the new one has matching N and no sameAs; the new one keeps N and takes S, so
			// merged is 1, or 2 if its shared ref is blank as well.
			if (ad.getMatching() == null || ad.getMatching().isEmpty()) {
				++merged;
				ad.setMatching(prevDef.getMatching());
			}
			if (ad.getSameAs() == null || ad.getSameAs().isEmpty()) {
				++merged;
				ad.setSameAs(prevDef.getSameAs());
			}
			if (ad.getSharedAttributeDefinitionRef() == null || ad.getSharedAttributeDefinitionRef().isEmpty()) {
				++merged;
				ad.setSharedAttributeDefinitionRef(prevDef.getSharedAttributeDefinitionRef());
			}
			logger.infof("Duplicate attributeDefinitionRef AttributeDefinitionExtensions detected %s - merged %d properties", ad.getAttributeDefinitionRef(), merged);
		}
		if (ReqIfPackage.singleUserProfiling)
			ProfileStats.addAttributeDefinitionExtension.addHit(0L);
	}

	/**
	 * Replaces any earlier header; no profiling hit is recorded here.
	 */
	public void addHeader(ReqIFHeader h) {
		header = h;
	}


	/**
	 * Returns the map's live values view, so removals through it change the package; the same
	 * holds for the other values(), keySet() and field-returning getters.
	 */
	public Collection<DataType> getDataTypes() {
		return this.dataTypes.values();
	}

	public DataType getDataTypeByIdentifier(final String id) {
		return this.dataTypes.get(id);
	}


	public Collection<SpecObjectType> getSpecObjectTypes() {
		return this.specObjectTypes.values();
	}
	public SpecObjectType getSpecObjectTypeByIdentifier(final String id) {
		return this.specObjectTypes.get(id);
	}


	public List<LinkType> getLinkTypes() {
		return this.linkTypes;
	}

	/**
	 * Performs the same lookup as getSpecObjectByIdentifier.
	 */
	public SpecObject getSpecObject(String specObjectIdentifier) {
		return specObjects.get(specObjectIdentifier);
	}

	public SpecObject getSpecObjectByIdentifier(final String id) {
		return this.specObjects.get(id);
	}

	public Collection<SpecObject> getSpecObjects() {
		return specObjects.values();
	}

	public Set<String> getSpecObjectIdentifiers() {
		return specObjects.keySet();
	}

	public SpecRelation getSpecRelationByIdentifier(final String identifier) {
		return this.specRelations.get(identifier);
	}

	public Collection<SpecRelation> getSpecRelations() {
		return specRelations.values();
	}

	public List<ReqIFView> getViews() {
		return views;
	}

	public Map<String, Specification> getSpecificationsMap() {
		return this.specifications;
	}

	public Collection<Specification> getSpecifications() {
		return this.specifications.values();
	}

	public Specification getSpecificationByIdentifier(final String id) {
		return this.specifications.get(id);
	}

	public RelationGroup getRelationGroupByIdentifier(final String id) {
		return this.relationGroups.get(id);
	}

	public final AttributeDefinitionExtension getAttributeDefinitionExtension(String id) {
		return attributeDefinitionExtensions.get(id);
	}

	final public Collection<AttributeDefinitionExtension> getAttributeDefinitionExtensions() {
		return attributeDefinitionExtensions.values();
	}

	/**
	 * Returns the internal map itself.
	 */
	public Map<String, SpecObjectTypeExtension> getSpecObjectTypeExtension() {
		return specObjectTypeExtension;
	}

	public void addSpecObjectTypeExtension(SpecObjectTypeExtension ext) {
		// Replaces silently on a duplicate spec type ref and records no profiling hit.
		specObjectTypeExtension.put(ext.getSpecTypeRef(), ext);
	}

	public Collection<SpecObjectExtension> getSpecObjectExtensions() {
		return this.specObjectExtension.values();
	}

	public SpecObjectExtension getSpecObjectExtensionByRef(final String ref) {
		return this.specObjectExtension.get(ref);
	}

	public void addSpecObjectExtension(SpecObjectExtension ext) {
		// A duplicate specObjectRef replaces the earlier extension and is logged as an error.
		if (specObjectExtension.put(ext.getSpecObjectRef(), ext) != null) {
			logger.errorf("Duplicate specObjectRef SpecObjectExtensions detected %s", ext.getSpecObjectRef());
		}
		// A cached false could become wrong once this extension is present, so it is reset to
		// unknown; a cached true stays valid because adding an extension cannot take a wrapper
		// away.
		if (anySpecObjectExtensionsHaveAWrapperResource != null) {
			if (!anySpecObjectExtensionsHaveAWrapperResource)
				anySpecObjectExtensionsHaveAWrapperResource = null; // obsoletes our cache
		}
		if (ReqIfPackage.singleUserProfiling)
			ProfileStats.addSpecObjectExtension.addHit(0L);
	}

	public void addSpecRelationExtension(SpecRelationExtension ext) {
		// Keyed by specRelationRef; a duplicate replaces the earlier entry and is logged.
		if (specRelationExtension.put(ext.getSpecRelationRef(), ext) != null) {
			logger.errorf("Duplicate specRelationRef SpecRelationExtensions detected %s", ext.getSpecRelationRef());
		}
		if (ReqIfPackage.singleUserProfiling)
			ProfileStats.addSpecRelationExtension.addHit(0L);
	}

	/**
	 * @deprecated use getSpecRelationExtension(id) or getSpecRelationExtensionSize()
	 */
	@Deprecated
	public Map<String, SpecRelationExtension> getSpecRelationExtension() {
		return this.specRelationExtension;
	}

	public int getSpecRelationExtensionSize() {
		return this.specRelationExtension.size();
	}

	public SpecRelationExtension getSpecRelationExtension(final String id) {
		return this.specRelationExtension.get(id);
	}

	public void addChildFolder(FolderHierarchy rootFolderHierarchy) {
		// Replaces the root hierarchy. With profiling on, a null argument is logged as an error by
		// the hit counter.
		this.rootFolderHierarchy = rootFolderHierarchy;
		if (ReqIfPackage.singleUserProfiling)
			ProfileStats.addChildFolder.addHit(rootFolderHierarchy);
	}

	public Map<String, Folder> getFolder() {
		return this.folders;
	}

	public Map<String, Tag> getTags() {
		return this.tags;
	}

	public List<TagAssociation> getTagAssociations() {
		return this.tagAssociations;
	}

	/**
	 * @deprecated use getWrappedResource(id) or getWrappedResourcesSize()
	 */
	@Deprecated
	public Map<String, WrappedResource> getWrappedResources() {
		return this.wrappedResources;
	}

	public int getWrappedResourcesSize() {
		return this.wrappedResources.size();
	}

	public Collection<String> getWrappedResourcesIds() {
		return this.wrappedResources.keySet();
	}

	public WrappedResource getWrappedResource(final String id) {
		return this.wrappedResources.get(id);
	}

	public void addTagAssociation(TagAssociation tagAss) {
		// Kept in a list in arrival order, without a duplicate check or profiling.
		this.tagAssociations.add(tagAss);
	}

	/**
	 * @deprecated use getDiagram(id) or getDiagramsSize()
	 */
	@Deprecated
	public Map<String, Diagram> getDiagrams() {
		return this.diagrams;
	}

	public int getDiagramsSize() {
		return this.diagrams.size();
	}

	public Diagram getDiagram(final String id) {
		return this.diagrams.get(id);
	}

	/**
	 * @deprecated use getDiagramImage(id) or getDiagramImagesSize()
	 */
	@Deprecated
	public Map<String, DiagramImage> getDiagramImages() {
		return this.diagramImages;
	}

	public int getDiagramImagesSize() {
		return diagramImages.size();
	}

	public DiagramImage getDiagramImage(final String id) {
		return this.diagramImages.get(id);
	}


	public CoreSpecObject getCoreSpecObjectByIdentifier(String id) {
		return coreSpecObjects.get(id);
	}


	public Collection<CoreSpecObject> getCoreSpecObjects() {
		return coreSpecObjects.values();
	}


	public Map<String, LinkTypeExtension> getLinkTypeExtension() {
		return linkTypeExtension;
	}

	public void addLinkTypeExtension(LinkTypeExtension ext) {
		// Keyed by spec type ref; a duplicate replaces the earlier entry and is logged.
		if (linkTypeExtension.put(ext.getSpecTypeRef(), ext) != null) {
			logger.errorf("Duplicate-SpecTypeRef detected id=%s", ext.getSpecTypeRef());
		}
		if (ReqIfPackage.singleUserProfiling)
			ProfileStats.addLinkTypeExtension.addHit(0L);
	}

	public Map<String, DatatypeDefinitionExtension> getDatatypeExtension() {
		return datatypeDefinitionExtensions;
	}

	public void addDatatypeDefinitionExtension(DatatypeDefinitionExtension ext) {
		// A null extension or a null ref is dropped with only a warning, so nothing is ever stored
		// under a null key.
		if (ext==null  ||  ext.getDatatypeDefinitionRef()==null) {
			logger.warn("Attempted addDatatypeDefinitionExtension with null ref");
		} else {
			if (datatypeDefinitionExtensions.put(ext.getDatatypeDefinitionRef(), ext) != null) {
				logger.errorf("Duplicate-DatatypeDefinitionRef detected id=%s", ext.getDatatypeDefinitionRef());
			}
			if (ReqIfPackage.singleUserProfiling)
				ProfileStats.addDatatypeDefinitionExtension.addHit(0L);
		}
	}

	public ReqIFHeader getHeader() {
		return header;
	}

	public FolderHierarchy getRootFolderHierarchy() {
		return rootFolderHierarchy;
	}

	/**
	 * Merge the contents of a list of reqIfPackages into a new reqIfPackage
	 *
	 * @param reqIfPackageList list of reqIfPackages which are to be merged into a single package
	 */
	public static ReqIfPackage mergeReqIfPackages(List<ReqIfPackage> reqIfPackageList){
		// The timing covers the whole merge and ends just before the return.
		PerfLog perf = PerfLog.getInstanceForLogger(logger, "mergeReqIfPackages");

		// Maps that are not listed below stay empty in the result.
		ReqIfPackage newReqIfPackage = new ReqIfPackage();

		// Packages are applied in list order, so for a key present in several maps the value from
		// the later package wins, with no duplicate log, while lists are concatenated. Only
		// references are copied, so the merged package shares its objects with the inputs. An
		// empty list yields an empty package.
		for (ReqIfPackage currentPackage : reqIfPackageList){
			newReqIfPackage.dataTypes.putAll(currentPackage.dataTypes);
			newReqIfPackage.specObjects.putAll(currentPackage.specObjects);
			newReqIfPackage.specObjectTypes.putAll(currentPackage.specObjectTypes);
			newReqIfPackage.linkTypes.addAll(currentPackage.linkTypes);
			newReqIfPackage.specRelations.putAll(currentPackage.specRelations);
			newReqIfPackage.views.addAll(currentPackage.views);
			newReqIfPackage.specifications.putAll(currentPackage.specifications);
			newReqIfPackage.relationGroups.putAll(currentPackage.relationGroups);
			newReqIfPackage.attributeDefinitionExtensions.putAll(currentPackage.attributeDefinitionExtensions);
			newReqIfPackage.datatypeDefinitionExtensions.putAll(currentPackage.datatypeDefinitionExtensions);
			newReqIfPackage.specObjectTypeExtension.putAll(currentPackage.specObjectTypeExtension);
			newReqIfPackage.specObjectExtension.putAll(currentPackage.specObjectExtension);
			newReqIfPackage.linkTypeExtension.putAll(currentPackage.linkTypeExtension);
			newReqIfPackage.folders.putAll(currentPackage.folders);
			newReqIfPackage.tags.putAll(currentPackage.tags);
			newReqIfPackage.tagAssociations.addAll(currentPackage.tagAssociations);
			newReqIfPackage.wrappedResources.putAll(currentPackage.wrappedResources);
			newReqIfPackage.coreSpecObjects.putAll(currentPackage.coreSpecObjects);
			newReqIfPackage.diagrams.putAll(currentPackage.diagrams);
			newReqIfPackage.diagramImages.putAll(currentPackage.diagramImages);
			newReqIfPackage.specRelationExtension.putAll(currentPackage.specRelationExtension);
			newReqIfPackage.specObjectExternalLinks.addAll(currentPackage.specObjectExternalLinks);
			newReqIfPackage.attributeDefinitionAliasLists.addAll(currentPackage.attributeDefinitionAliasLists);

			// For header, root folder hierarchy and application information, the last non-null value in the list wins.
			if (currentPackage.header!=null)
				newReqIfPackage.header = currentPackage.header;

			if (currentPackage.applicationInformation!=null)
				newReqIfPackage.applicationInformation = currentPackage.applicationInformation;

			if (currentPackage.rootFolderHierarchy!=null)
				newReqIfPackage.rootFolderHierarchy = currentPackage.rootFolderHierarchy;
		}

		perf.endTiming();
		return newReqIfPackage;
	}

	public void addSpecObjectExternalLinks(SpecObjectExtensionsExternalLinkSet externalLinks) {
		// Appended in order; duplicates are kept.
		specObjectExternalLinks.add(externalLinks);
		if (ReqIfPackage.singleUserProfiling)
			ProfileStats.addSpecObjectExternalLinks.addHit(0L);
	}

	public List<SpecObjectExtensionsExternalLinkSet> getSpecObjectExternalLinks() {
		return specObjectExternalLinks;
	}

	public void addApplicationInfo(ApplicationInfoExtension applicationInformation) {
		this.applicationInformation = applicationInformation;
		if (ReqIfPackage.singleUserProfiling)
			ProfileStats.addApplicationInfo.addHit(0L);

	}

	/** @return a ReqIF object (SpecObject, CoreSpecObject or Specification) matching childSpecObID */
	public IFolderable getFolderableObject(String childSpecObID) {
		// Tries three maps in a fixed order, SpecObjects first, then CoreSpecObjects, then
		// Specifications, so an identifier present in more than one resolves to the earliest of
		// them.
		IFolderable folderableObject = null;

		// try to get a SpecObject
		Identifiable specObjectByIdentifier = getSpecObjectByIdentifier(childSpecObID);

		// if we didn't find a SpecObject;
		if (specObjectByIdentifier == null) {
			// ... check corespecobjects
			specObjectByIdentifier = getCoreSpecObjectByIdentifier(childSpecObID);
		}
		// if we didn't find a CoreSpecObject;
		if (specObjectByIdentifier == null) {
			// ... check specifications
			specObjectByIdentifier = getSpecificationByIdentifier(childSpecObID);
		}
		// The object found is cast to IFolderable; when all three lookups miss, the result stays
		// null.
		folderableObject = (IFolderable) specObjectByIdentifier;
		return folderableObject;
	}

	public String getParentFolderForIdentifier(String identifier) {
		final IFolderable folderableObject = getFolderableObject(identifier);
		// Null when no folderable object matches the identifier.
		if (folderableObject!=null)
			return folderableObject.getParentFolderUri();
		return null;
	}

	public String getSpecObjectValueForType(String specObjectIdentifier, String typeIdentifier) {
		String returnString = null;
		// If either argument is null the result is null and nothing is looked up. Otherwise the
		// SpecObject's value whose type ref matches is read, and the result is null when no value
		// matches.
		if (specObjectIdentifier!= null && typeIdentifier != null){
			SpecObject specObject = getSpecObjectByIdentifier(specObjectIdentifier);
			SpecObjectValue sov=specObject.getSpecObjectValueByTypeRef(typeIdentifier);
			returnString=sov != null ? sov.getValue() : null;
		}
		return returnString;
	}

	/**
	 * Delegates to the cache, so repeated calls for one sameAs do not rescan the extensions.
	 */
	public String getAttrDefExtensionIdentifierFromSameAs(String sameAs) {
		return sameAsLookup.getAttrDefExtensionIdentifierFromSameAs(sameAs);
	}

	/**
	 * @return the applicationInformation
	 */
	public ApplicationInfoExtension getApplicationInformation() {
		return applicationInformation;
	}

	/**
	 * @return true if applicationInformation is set
	 */
	public boolean hasApplicationInformation() {
		// Equivalent to getApplicationInformation() != null.
		if (applicationInformation != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @param applicationInformation the applicationInfo to set
	 */
	public void setApplicationInformation(ApplicationInfoExtension applicationInformation) {
		// Same effect as addApplicationInfo, but records no profiling hit.
		this.applicationInformation = applicationInformation;
	}

	public void addAttributeDefinitionAliasList(AttributeDefinitionAliasList aliasList) {
		this.attributeDefinitionAliasLists.add(aliasList);
	}

	public List<AttributeDefinitionAliasList> getAttributeDefinitionAliasLists() {
		return attributeDefinitionAliasLists;
	}



	/**
	 * True when the folder's long name equals the specification name followed by the literal
	 * artifacts suffix, or the localized Module_AssetFolderName message bound with that name.
	 * Example: a specification named Plan matches a folder named Plan artifacts.
	 */
	private boolean folderMatchesSpecificationAssetFolderByName( Folder folder, String specificationName ) {
		// matching against the original specification title
		if (!(folder.getLongName().equals(specificationName + " artifacts")) && !(folder.getLongName().equals(NLS.bind(((CommonMessages) RRSNLS.getNLS(CommonMessages.class)).Module_AssetFolderName, specificationName)))){
			return false;
		}
		return true;
	}

	/**
	 * A null specificationIdentifier never matches; otherwise it is compared with the
	 * specification that the folder records.
	 */
	private boolean folderSpecificationMatch(Folder folder, String specificationIdentifier) {
		if (specificationIdentifier != null && specificationIdentifier.equals(folder.getSpecification())) {
			return true;
		}
		return false;
	}

	public Optional<String> getAssetFolderForSpecification(String specificationIdentifier) {
		// The specification must exist, since its long name is read before the loop.
		PerfLog perf = PerfLog.getInstanceForLogger(logger, "getAssetFolderForSpecification");
		String specLongName = getSpecificationByIdentifier(specificationIdentifier).getLongName();

		// Folders are tried in HashMap order. Each is checked first against its recorded
		// specification and then by name, and the first folder that passes is returned.
		for (Folder folder : folders.values()) {
			// there may be more than one folder per specification, just return the first one we find
			if ( folderSpecificationMatch(folder, specificationIdentifier)
					|| folderMatchesSpecificationAssetFolderByName(folder, specLongName)) {
				// endTiming is told whether a folder was found.
				perf.endTiming(true);
				return Optional.of(folder.getIdentifier());
			}
		}
		perf.endTiming(false);
		return Optional.absent();
	}

	/**
	 * @param specObjectIdentifier
	 * @return the first found Specification which contains the specObjectIdentifier, or null
	 */
	public Specification findFirstSpecReferencingSpecObject(String specObjectIdentifier) {
		// A null identifier short-circuits. Otherwise specifications are scanned in HashMap order,
		// so when several contain the object, which one is returned is not fixed.
		if (specObjectIdentifier==null)
			return null;
		for (Specification spec : specifications.values()) {
			if (spec.containsSpecObject(specObjectIdentifier))
				return spec;
		}
		return null;
	}

	/**
	 * @param specObjectIdentifier
	 * @return Specification Identifier or Optional.absent()
	 */
	public Optional<String> getSpecificationForSpecObject(String specObjectIdentifier) {
		// Turns the null from findFirstSpecReferencingSpecObject into Optional.absent().
		Specification spec = findFirstSpecReferencingSpecObject(specObjectIdentifier);
		if (spec==null)
			return Optional.absent();
		return Optional.of(spec.getIdentifier());
	}

	public Optional<String> getAssetFolderForWrappedResource(String wrappedResourceName, String primaryTextUrl) {
		// Chains three lookups: the wrapper object for the resource, then a specification
		// containing it, then that specification's asset folder. A miss at any step gives absent.
		final Optional<String> wrapperObjectIdentifier = getWrapperObjectForWrappedResource(wrappedResourceName, primaryTextUrl);
		if (wrapperObjectIdentifier.isPresent()) {
			// Timing starts only once a wrapper object is found, so misses at the first step are
			// not timed.
			PerfLog perf = PerfLog.getInstanceForLogger(logger, "getAssetFolderForWrappedResource");
			final Optional<String> specificationIdentifier = getSpecificationForSpecObject(wrapperObjectIdentifier.get());
			if (specificationIdentifier.isPresent()) {
				final Optional<String> rc = getAssetFolderForSpecification(specificationIdentifier.get());
				perf.endTiming(rc.isPresent());
				return rc;
			}
			perf.endTiming(false);
		}
		return Optional.absent();
	}

	/** Looks up the wrapper via SpecObjectExtensions, then falls back to the attrDef whose sameAs matches primaryTextSameAsUrl */
	public Optional<String> getWrapperObjectForWrappedResource(String wrappedResourceName, String primaryTextSameAsUrl) {
		// A null or empty name skips the extension scan and goes straight to the sameAs fallback.
		if (wrappedResourceName != null && !wrappedResourceName.isEmpty()) {
			// no fileReference object - we will fall through to an attempt using attrDef with sameAs that matches primaryTextSameAsUrl
			if (anySpecObjectExtensionsHaveAWrapperResource==null  ||  anySpecObjectExtensionsHaveAWrapperResource) {
				for (SpecObjectExtension soe : specObjectExtension.values()) {
					String wrapperResourceID = soe.getWrapperResourceID();
					if (wrapperResourceID!=null && !wrapperResourceID.isEmpty()) {
						// The first extension with a wrapper ID sets the flag to true before any
						// match is tested, so an early return still leaves it set.
						if (anySpecObjectExtensionsHaveAWrapperResource==null) {
							logger.debugf("First getWrapperObjectForWrappedResource walk since addSpecObjectExtensions[%d] - at least one has a wrapperResourceID", specObjectExtension.size());
							anySpecObjectExtensionsHaveAWrapperResource=true;
						}
						// Matches on the wrapped resource ID but returns the wrapper resource ID
						// of the same extension.
						if (wrappedResourceName.equals(soe.getWrappedResourceID())) {
							return Optional.of(wrapperResourceID);
						}
					}
				}
				// Still null here only when the full walk found no wrapper ID. The flag becomes
				// false, and later calls skip the walk until addSpecObjectExtension resets it.
				if (anySpecObjectExtensionsHaveAWrapperResource==null) {
					anySpecObjectExtensionsHaveAWrapperResource=false;
					logger.warnf("Within specObjectExtension[%d], none have a wrapperResourceID (WRAPPER-RESOURCE-REF) property - lockout until next addSpecObjectExtension()",specObjectExtension.size());
				}
			}
		}

		// fallback looks for a SpecObject whose value of the attrDef with matching sameAs references the wrappedResourceName
		String attributeDefinition = sameAsLookup.getAttrDefExtensionIdentifierFromSameAs(primaryTextSameAsUrl);
		// Each SpecObject's value for that attribute definition is searched for src="name" in
		// double quotes. Example: the name doc.pdf matches a value containing src="doc.pdf", but
		// not one containing src='doc.pdf'.
		if (attributeDefinition!=null) {
			for (SpecObject specObject : specObjects.values()) {
				// Looks the SpecObject up again by its own identifier, which costs one map lookup
				// per object.
				String attributeValue = getSpecObjectValueForType(specObject.getIdentifier(), attributeDefinition);
				if (attributeValue!=null) {
					if (attributeValue.contains("src=\"" + wrappedResourceName + "\"")) {
						logger.debugf("getWrapperObjectForWrappedResource(%s) found SpecObject %s from sameAs %s", wrappedResourceName, specObject.getIdentifier(), primaryTextSameAsUrl);
						return Optional.of(specObject.getIdentifier());
					}
				}
			}
		}

		return Optional.absent();
	}

	public Optional<String> getArtifactTypeIdentifier(String artifactIdentifier) {
		// Absent when the artifact is not a SpecObject; CoreSpecObjects and Specifications are not
		// consulted.
		SpecObject specObject = getSpecObjectByIdentifier(artifactIdentifier);
		if (specObject != null) {
			return Optional.of(specObject.typeRef);
		}
		return Optional.absent();
	}

	public Optional<Collection<AttributeDefinition>> getAttributeDefinitions(String typeIdentifier) {
		final SpecObjectType specObjectType = getSpecObjectTypeByIdentifier(typeIdentifier);
		if (specObjectType != null){
			return Optional.of(specObjectType.getAttributeDefinitions());
		}
		return Optional.absent();
	}

	public SpecObject getSpecObjectForHierarchy(SpecHierarchy hierarchy) {
		final String specHierarchyObjectRef = hierarchy.getSpecHierarchyObject();
		return getSpecObjectByIdentifier(specHierarchyObjectRef);
	}

	public List<SpecObject> getHierarchyChildSpecObjects(SpecHierarchy hierarchyNode) {
		// One entry per child, in child order. A child whose object reference is not a known
		// SpecObject adds null, so the list size always equals the child count.
		List<SpecObject> specObjects = new ArrayList<SpecObject>();
		for (SpecHierarchy hierarchy : hierarchyNode.getChildren()) {
			specObjects.add(getSpecObjectForHierarchy(hierarchy));
		}
		return specObjects;
	}

	public Optional<Collection<AttributeDefinition>> getAttrDefsForSpecObject(SpecObject specObject) {
		// Absent when the object's type is not in specObjectTypes.
		SpecObjectType specObjectType = getSpecObjectTypeByIdentifier(specObject.getTypeRef());
		if (specObjectType != null){
			return Optional.of(specObjectType.getAttributeDefinitions());
		}
		return Optional.absent();
	}

	public String getSpecObjectTitle(SpecObject specObject){
		String title = null;
		final Optional<Collection<AttributeDefinition>> attrDefs = getAttrDefsForSpecObject(specObject);
		if (attrDefs.isPresent()){
			for (AttributeDefinition attributeDefinition : attrDefs.get()){
				// The title attribute is the definition whose long name is exactly ReqIF.Name; its
				// value is the first SpecObjectValue whose type ref is that definition's
				// identifier.
				if (attributeDefinition.getLongName() != null && attributeDefinition.getLongName().equals("ReqIF.Name")){
					String attributeDefinitionIdentifier = attributeDefinition.getIdentifier();
					for (SpecObjectValue specObjectValue : specObject.getSpecObjectValues()){
						if (specObjectValue.getTypeRef().equals(attributeDefinitionIdentifier)){
							title = specObjectValue.getValue();
							// break leaves only the inner loop, so the outer loop goes on, and a
							// later ReqIF.Name definition with a value would overwrite title.
							break;
						}
					}
				}
			}
			// Null when the type is unknown, has no ReqIF.Name definition, or the object holds no
			// value for it.
			return title;
		} else {
			return title;
		}
	}

	public List<SpecObject> getSpecObjectByTitle(String specObjectTitleString) {

		List<SpecObject> returnList = new ArrayList<SpecObject>();
		// Substring match, not equality: the title Login page matches Login, and an empty search
		// string matches every object that has a title. Each object's title is recomputed by
		// scanning its type's definitions.
		for (Map.Entry<String, SpecObject> specObject : specObjects.entrySet()){
			String specObjectTitle = getSpecObjectTitle(specObject.getValue());
			if (specObjectTitle != null  && specObjectTitle.contains(specObjectTitleString)){
				returnList.add(specObject.getValue());
			}
		}

		return returnList;
	}

	public int getAttributeTotal(){
		int total = 0;
		for (Map.Entry<String, SpecObject> entry : specObjects.entrySet()){
			// Counts values on both SpecObjects and Specifications; CoreSpecObjects are not
			// included.
			total += entry.getValue().getSpecObjectValues().size();
		}
		for (Map.Entry<String, Specification> entry : specifications.entrySet()){
			total += entry.getValue().getSpecObjectValues().size();
		}
		return total;
	}

	public int attributeDefinitionTotal(){
		int total = 0;
		for (Map.Entry<String, SpecObjectType> entry : specObjectTypes.entrySet()) {
			// Counts definitions per SpecObjectType and sums them, with no deduplication across
			// types.
			total += entry.getValue().getAttributeDefinitions().size();
		}
		return total;
	}

	public List<String> listWorkFlowDataTypeIdentifiers(){
		List<String> dataTypesIdentifiersList = new ArrayList<String>();
		for (Map.Entry<String, DataType> entry : dataTypes.entrySet()) {
			if (isWorkFlowDataType(entry.getValue())){
				dataTypesIdentifiersList.add(entry.getValue().identifier);
			}
		}
		return dataTypesIdentifiersList;
	}

	private List<String> removeWorkFlowDataTypes(){
		// Entries are removed only after the whole list is built, so the map is not changed while
		// it is being iterated.
		List<String> dataTypesIdentifiersList = listWorkFlowDataTypeIdentifiers();
		for (String identifier : dataTypesIdentifiersList){
			dataTypes.remove(identifier);
		}
		return dataTypesIdentifiersList;
	}

	private List<String> removeAttributeDefinitions(List<String> dataTypeIdentifiers){
		List<String> workflowAttributeDefinitions = new ArrayList<String>();
		for (Map.Entry<String, SpecObjectType> entry : specObjectTypes.entrySet()) {
			SpecObjectType specObjectType = entry.getValue();
			List<AttributeDefinition> forRemoval = new ArrayList<AttributeDefinition>();
			for (AttributeDefinition attrDef : specObjectType.getAttributeDefinitions()){
				// Definitions are collected first and removed afterwards, so the collection is not
				// changed during iteration. Only definitions that were actually removed are
				// returned.
				if (dataTypeIdentifiers.contains(attrDef.getTypeRef())){
					forRemoval.add(attrDef);
				}
			}
			for (AttributeDefinition attrDef : forRemoval){
				if (specObjectType.getAttributeDefinitions().remove(attrDef)){
					workflowAttributeDefinitions.add(attrDef.identifier);
				}
			}
		}
		return workflowAttributeDefinitions;
	}

	private int removeAttributesFromSpecObjects(List<String> attributeDefinitionsIdentifiers) throws Exception{
		int removedCount=0;
		for (Map.Entry<String, SpecObject> entry : specObjects.entrySet()) {
			List<SpecObjectValue> forRemoval = new ArrayList<SpecObjectValue>();
			// The count is the size before minus the size after, so it reflects what remove
			// actually took out.
			int initialCount = entry.getValue().getSpecObjectValues().size();
			for (SpecObjectValue specObjectValue : entry.getValue().getSpecObjectValues()){
				String typeRef = specObjectValue.getTypeRef();
					if (attributeDefinitionsIdentifiers.contains(typeRef)){
						forRemoval.add(specObjectValue);
					}
			}
			for (SpecObjectValue valueForRemoval : forRemoval){
				entry.getValue().getSpecObjectValues().remove(valueForRemoval);
				// Logs one warning per removed value.
				logger.warn("Removed attribute from package spec object");
			}
			removedCount+=(initialCount - entry.getValue().getSpecObjectValues().size());
		}
		return removedCount;
	}

	private int removeAttributesFromSpecifications(List<String> attributeDefinitionsIdentifiers) throws Exception{
		int removedCount=0;
		for (Map.Entry<String, Specification> entry : specifications.entrySet()) {
			List<SpecObjectValue> forRemoval = new ArrayList<SpecObjectValue>();
			int initialCount = entry.getValue().getSpecObjectValues().size();
			for (SpecObjectValue specObjectValue : entry.getValue().getSpecObjectValues()){
				String typeRef = specObjectValue.getTypeRef();
					if (attributeDefinitionsIdentifiers.contains(typeRef)){
						forRemoval.add(specObjectValue);
					}
			}
			for (SpecObjectValue valueForRemoval : forRemoval){
				entry.getValue().getSpecObjectValues().remove(valueForRemoval);
				logger.warn("Removed attribute from package specification");
			}
			removedCount+=(initialCount - entry.getValue().getSpecObjectValues().size());
		}

		return removedCount;
	}

	/**
	 * Uses attribute definition identifiers as keys of the map keyed by attributeDefinitionRef.
	 * The count returned is the number of identifiers passed in, whether or not each had an
	 * extension.
	 */
	private int removeAttrDefExtensions(List<String> attributeDefIdentifiers){

		int removedCount=0;

		for (String identifier : attributeDefIdentifiers){
			attributeDefinitionExtensions.remove(identifier);
			++removedCount;
		}

		return removedCount;
	}

	/**
	 * Uses data type identifiers as keys of the map keyed by datatype definition ref; as above,
	 * the count equals the input size.
	 */
	private int removeDataTypeExtensions(List<String> dataTypeIdentifiers){

		int removedCount=0;

		for (String identifier : dataTypeIdentifiers){
			datatypeDefinitionExtensions.remove(identifier);
			++removedCount;
		}

		return removedCount;
	}

	/**
	 * Null and non-enumeration data types are never treated as workflow.
	 */
	private boolean isWorkFlowDataType(DataType dataType){

		boolean workFlowDatatype = false;

		// Detect an enumeration data type that corresponds to:
		// 1 - a sameAs containing http://www.ibm.com/xmlns/rdm/workflow
		// 2 - an enum value key like "com.ibm.rdm.workflow.enum.state.s4"

		if ((dataType != null) && ((Object)dataType instanceof DataTypeEnumeration)){
			String dataTypeSameAs = dataType.getSameAs();
			if ((dataTypeSameAs != null) && (dataTypeSameAs.contains(WORKFLOW_ATTRIBUTE_URI_PREFIX))){
				// first test true, no need to check the enum values
				workFlowDatatype=true;
			} else {
				ArrayList<EnumValue> enumValues = ((DataTypeEnumeration)((Object)dataType)).getEnumValues();
				for (EnumValue value : enumValues){
					// Plain substring checks on each key; the first key that matches ends the
					// scan.
					if (value.getKey().contains("com.ibm.rdm.workflow") || value.getKey().contains(".state.s")){
						workFlowDatatype = true;
						break;
					}
				}
			}
		}
		return workFlowDatatype;
	}

	/**
	 * Each step takes the identifiers returned by the step before it: workflow data types select
	 * the attribute definitions to drop, and those identifiers select the values and extensions to
	 * remove.
	 */
	public void cleanUpWorkflowDataIfPresent(){
		try{
			List<String> dataTypeIdentifiers = removeWorkFlowDataTypes();
			// Nothing else is touched when no workflow data type exists.
			if (dataTypeIdentifiers.size() > 0 ){
				List<String> attributeDefinitionIdentifiers = removeAttributeDefinitions(dataTypeIdentifiers);
				int attributesRemoved = removeAttributesFromSpecObjects(attributeDefinitionIdentifiers);
				int attributesFromSpecifications = removeAttributesFromSpecifications(attributeDefinitionIdentifiers);
				int attrDefExtensionsRemoved=removeAttrDefExtensions(attributeDefinitionIdentifiers);
				int dataTypeExtensionsRemoved=removeDataTypeExtensions(dataTypeIdentifiers);
				logger.warn("Workflow cleanup occurred");
				logger.warn("DataTypes removed                        = "+dataTypeIdentifiers.size());
				logger.warn("AttrDefs removed                         = "+attributeDefinitionIdentifiers.size());
				logger.warn("Attributes removed from spec objects     = "+attributesRemoved);
				logger.warn("Attributes removed from specifications   = "+attributesFromSpecifications);
				logger.warn("Attribute Definition Extensions removed  = "+attrDefExtensionsRemoved);
				logger.warn("Data Type Definition Extensions removed  = "+dataTypeExtensionsRemoved);
			}
		} catch (Exception ex){
			// An exception stops the remaining steps, leaves the earlier removals in place, and is
			// only logged.
			logger.error("ERROR : Failure occurred when cleaning up the reqif package for workflow : " + ex.getMessage());
		}
	}

	/**
	 * For every SpecObject, removes values whose type ref is not among its type's attribute
	 * definition identifiers, and returns how many were removed across all objects.
	 */
	public int cleanHangingAttributeReferences(){
		int cleanedCount=0;
		for (Map.Entry<String, SpecObject> entry : specObjects.entrySet()) {
			// The try is per object: a failure for one object, such as an unknown type, is logged
			// and the loop goes on with the next.
			try{
				String specObjectTypeIdentifier = entry.getValue().getTypeRef();
				SpecObjectType specObjectType = getSpecObjectTypeByIdentifier(specObjectTypeIdentifier);
				Collection<String> attributeDefsOnType = specObjectType.getAttrDefIdentifiers();
				List<String> attributesOnObject = new ArrayList<String>();
				List<SpecObjectValue> forRemoval = new ArrayList<SpecObjectValue>();
				for (SpecObjectValue specObjectValue : entry.getValue().getSpecObjectValues()){
					String typeRef = specObjectValue.getTypeRef();
						attributesOnObject.add(typeRef);
						if (!attributeDefsOnType.contains(typeRef)){
							forRemoval.add(specObjectValue);
						}
				}
				for (SpecObjectValue valueForRemoval : forRemoval){
					logger.warn("Removed attribute with reference : [" + valueForRemoval.getValue() + "] for type : [" + valueForRemoval.getTypeRef() + "] from object : ["+ entry.getValue().getIdentifier() + "]");
					entry.getValue().getSpecObjectValues().remove(valueForRemoval);
					++cleanedCount;
				}
			} catch (Exception ex){
				logger.error("ERROR : Failure occurred when cleaning the reqif package of hanging attribute references : " + ex.getMessage());
			}
		}

		return cleanedCount;
	}

	/**
	 * True once an alias list that contains the identifier has a non-empty attribute definition
	 * URI; lists are tried in order, and the first such list ends the scan.
	 */
	public boolean isExistingAttributeDefinitionResource(String identifier){
		boolean resourceExists=false;
		for (AttributeDefinitionAliasList list : attributeDefinitionAliasLists){
			if (list.containsIdentifier(identifier) && list.getAttributeDefinitionUri() != null && !list.getAttributeDefinitionUri().equals("")){
				resourceExists = true;
				break;
			}
		}
		return resourceExists;
	}


	/**
	 * Updates every alias list that contains the identifier, not just the first.
	 */
	public void addExistingAttributeDefinition(String attributeDefinitionUrl, String identifier){
		for (AttributeDefinitionAliasList list : attributeDefinitionAliasLists){
			if (list.containsIdentifier(identifier)){
				list.setAttributeDefinitionUri(attributeDefinitionUrl);
				list.setMappingExists(identifier);
			}
		}
	}

	/**
	 * If several lists contain the identifier, the last one's aliases are returned; if none does,
	 * a new empty list is returned.
	 */
	public List<String> getAliasesForIdentifier(String identifier){
		List<String> aliases = new ArrayList<String>();
		for (AttributeDefinitionAliasList list : attributeDefinitionAliasLists){
			if (list.containsIdentifier(identifier)){
				aliases = list.getAttributeDefinitionAliasedIdentifiers();
			}
		}
		return aliases;
	}

	/**
	 * The ProfileStats constructors read this field.
	 */
	public static final PerfLog.ProfilingLogger perfLogger = PerfLog.getPerfLogger(ReqIfPackage.class);
	/**
	 * Read once at class initialization, so changing the log level afterwards does not turn
	 * ProfileStats counting on or off.
	 */
	public static final boolean singleUserProfiling = perfLogger.isDebugEnabled(); // enables ProfileStats
	/**
	 * Per-instance profilers that profilingDump logs.
	 */
	private final PerfLog.SimpleProfiling profilers = new PerfLog.SimpleProfiling(logger);
	/**
	 * Public counters created with each package, for callers to record into.
	 */
	public final PerfLog.ProfileCount prfIsDateTime = profilers.addProfiler("isDateDataType", 10_000);
	public final PerfLog.ProfileCount prfInsertDefaultValue = profilers.addProfiler("insertDefaultValue", 500);
	public final PerfLog.ProfileCount prfXhtmlSerialise = profilers.addProfiler("XhtmlSerializedNodeRule");
	public final PerfLog.ProfileCount prfGetSpecObjectFromType = profilers.addProfiler("getSpecObjectFromType");
	public final PerfLog.ProfileCount prfDetermineEnumTypes = profilers.addProfiler("determineEnumTypes");
	public final PerfLog.ProfileCount prfSameAsLookup = profilers.addProfiler("sameAsLookup");

}
