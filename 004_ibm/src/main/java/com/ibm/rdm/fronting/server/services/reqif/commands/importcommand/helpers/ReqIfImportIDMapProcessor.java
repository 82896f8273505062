/*
 * Prunes a ReqIF import's alternate-ID mapping of entries whose mapped concept URI has no source
 * configuration, checking the ids of several kinds of item in the import package. For each mapped
 * id, its URI is passed to a SourceConfigFinder built from services fetched through Activator; a
 * found configuration is written into the shared ReqIfImportCommonData resource-data map, while a
 * miss removes the id from the mapping. Type ids skip well-known type URIs and also drop the value
 * ids of enumerations, whereas specification, spec object and core spec object ids are also added
 * to the discarded list. The mapping passed in is changed in place and returned.
 */
package com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers;

import com.google.common.base.Optional;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.reqif.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.reqif.AttributeDefinitionAliasList;
import com.ibm.rdm.fronting.server.common.reqif.CoreSpecObject;
import com.ibm.rdm.fronting.server.common.reqif.DataType;
import com.ibm.rdm.fronting.server.common.reqif.DataTypeEnumeration;
import com.ibm.rdm.fronting.server.common.reqif.EnumValue;
import com.ibm.rdm.fronting.server.common.reqif.Folder;
import com.ibm.rdm.fronting.server.common.reqif.LinkType;
import com.ibm.rdm.fronting.server.common.reqif.ReqIFView;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectType;
import com.ibm.rdm.fronting.server.common.reqif.SpecRelation;
import com.ibm.rdm.fronting.server.common.reqif.Specification;
import com.ibm.rdm.fronting.server.common.reqif.Tag;
import com.ibm.rdm.fronting.server.core.storage.IStorageCloneSourceConfigProvider;
import com.ibm.rdm.fronting.server.core.storage.SourceConfigFinder;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIFImportResourceData;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportConstantMaps;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDImportMapping;
import com.ibm.rdm.fronting.server.services.uid.MappingValue;
import com.ibm.rdm.fronting.server.services.uri.IUriToModelItemHandleConverter;
import com.ibm.rdm.fronting.server.services.vvc.IJAFConfigurationManagementService;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReqIfImportIDMapProcessor implements IReqIfImportIDMapProcessor {

	/**
	 * Keeps the shared import data that every lookup reads the package from and that found source
	 * configurations are written into.
	 */
	public ReqIfImportIDMapProcessor(ReqIfImportCommonData theData) {
		importData = theData;
	}

	@SuppressWarnings("unused")
	private ReqIfImportIDMapProcessor() {
	}

	private static final PerfLog.Logger logger = PerfLog.getLogger(ReqIfImportIDMapProcessor.class);

	/**
	 * @param conceptUri
	 * @return the source configuration url, or null if none was found
	 */
	private String searchForSourceConfigurationForRecreationCandidate(final String conceptUri) {
		// Builds a new finder from three services on every call, so each candidate id costs its
		// own lookup. Any exception from the finder is rethrown wrapped in RuntimeException, which
		// aborts the whole pruning pass. On success, a ReqIFImportResourceData is recorded under
		// the concept URI as a side effect.
		String configurationUrl = null;

		// Set up the arguments or what ever is needed for the source config
		// finder
		IConfigurationAwareRepositoryItemService configItemService = Activator
				.<IConfigurationAwareRepositoryItemService> getInstance().getService(
						IConfigurationAwareRepositoryItemService.class);
		IUriToModelItemHandleConverter uriToHandle = Activator
				.<IUriToModelItemHandleConverter> getInstance().getService(
						IUriToModelItemHandleConverter.class);
		IJAFConfigurationManagementService configurationMgmtService = Activator
				.<IJAFConfigurationManagementService> getInstance().getService(
						IJAFConfigurationManagementService.class);
		IStorageCloneSourceConfigProvider configFinder = new SourceConfigFinder(configItemService, uriToHandle,
				configurationMgmtService);
		// Try to find the source config url
		try {
			final Optional<String> configUrlOpt = configFinder.getSourceConfigForConcept(conceptUri);

			if (configUrlOpt.isPresent()) {
				configurationUrl = configUrlOpt.get();
				importData.addToResourceDataMap(conceptUri, new ReqIFImportResourceData(configurationUrl));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// will return null if not found, and will serve as a flag
		return configurationUrl;
	}

	private ReqIfImportCommonData importData;

	@Override
	public IAlternateIDImportMapping processRemovalFromReqifIDMap(IAlternateIDImportMapping mapping) {
		/*
		 * Every mapped id whose concept has no source configuration is
		 * removed from the mapping; well known types are kept.
		 */

		/* Process the DataTypeIds */
		for (String dataTypeId : getDataTypeIds()) {
			// Type ids go through removeTypeMappingIfZombie, which ignores unmapped ids and
			// well-known type URIs.
			removeTypeMappingIfZombie(mapping, dataTypeId);
		}

		/* Process the AliasedAttributeDefnIds */
		for (String attributeDefnId : getAliasedAttributeDefnIDs()) {
			removeTypeMappingIfZombie(mapping, attributeDefnId);
		}

		/* Process the AttributeDefnIds */
		for (String attributeDefnId : getAttributeDefnTypeIds()) {
			// For an attribute whose long name is a known foreign attribute, the master attribute
			// id that the mapping finds by that name is checked first, then the attribute itself;
			// the master id need not be one of the package's attribute definitions.
			Optional<String> masterAttributeId = checkForMasterAttribute(
					attributeDefnId,
					mapping);
			if (masterAttributeId.isPresent()) {
				removeTypeMappingIfZombie(mapping, masterAttributeId.get());
			}
			removeTypeMappingIfZombie(mapping, attributeDefnId);
		}

		/* Process the ObjectTypeIds */
		for (String objectTypeId : getObjectTypeIds()) {
			removeTypeMappingIfZombie(mapping, objectTypeId);
		}

		/* Process the LinkTypeIds */
		for (String linkTypeId : getLinkTypeIds()) {
			removeTypeMappingIfZombie(mapping, linkTypeId);
		}
		// Link type attribute definitions come from a separate list in the package; their ids get
		// the same type check.
		for (AttributeDefinition attribute : importData.getPackage().getLinkTypeAttributeDefinitions()) {
			removeTypeMappingIfZombie(mapping, attribute.getIdentifier());
		}

		/* Process the SpecificationIds */
		HashSet<String> resources = getSpecificationIds();

		/* Process the SpecObjectIds */
		resources.addAll(getSpecObjectIds());

		/* Process theCoreSpecObjectIds */
		resources.addAll(getCoreSpecObjectIds());

		// Unlike the type path, no well-known URI filter applies here, and every removed id is
		// also recorded in importData.discardedIdentifiers.
		for (String resourceId : resources) {
			if (mapping.getIdToURIMap().containsKey(resourceId)) {
				String conceptUrl = mapping.getMappedValueForID(resourceId).getUri();
				final String sourceConfigurationUrl = searchForSourceConfigurationForRecreationCandidate(conceptUrl);
				if (null == sourceConfigurationUrl) {
					removeEntryFromImportIDMap(resourceId, mapping);

					/*
					 * add to discarded list
					 */
					importData.discardedIdentifiers.add(resourceId);
				}
			}
		}

		// clear
		resources.clear();
		/* Process the FolderIds */
		for (String folderId : getFolderIds()) {
			// Folders, tags, spec relations and views get the same source configuration check, but
			// their removed ids are not added to the discarded list.
			if (mapping.getIdToURIMap().containsKey(folderId)) {
				String conceptUrl = mapping.getMappedValueForID(folderId).getUri();
				final String sourceConfigurationUrl = searchForSourceConfigurationForRecreationCandidate(conceptUrl);
				if (null == sourceConfigurationUrl) {
					removeEntryFromImportIDMap(folderId, mapping);
				}
			}
		}

		/* Process the TagIds */
		for (String tagId : getTagIds()) {
			if (mapping.getIdToURIMap().containsKey(tagId)) {
				String conceptUrl = mapping.getMappedValueForID(tagId).getUri();
				final String sourceConfigurationUrl = searchForSourceConfigurationForRecreationCandidate(conceptUrl);
				if (null == sourceConfigurationUrl) {
					removeEntryFromImportIDMap(tagId, mapping);
				}
			}
		}

		/* Process the SpecRelationIds */
		for (String linkId : getSpecRelationIds()) {
			if (mapping.getIdToURIMap().containsKey(linkId)) {
				String conceptUrl = mapping.getMappedValueForID(linkId).getUri();
				final String sourceConfigurationUrl = searchForSourceConfigurationForRecreationCandidate(conceptUrl);
				if (null == sourceConfigurationUrl) {
					removeEntryFromImportIDMap(linkId, mapping);
				}
			}
		}

		/* Process the ViewIds */
		for (String viewId : getViewIds()) {
			if (mapping.getIdToURIMap().containsKey(viewId)) {
				String conceptUrl = mapping.getMappedValueForID(viewId).getUri();
				final String sourceConfigurationUrl = searchForSourceConfigurationForRecreationCandidate(conceptUrl);
				if (null == sourceConfigurationUrl) {
					removeEntryFromImportIDMap(viewId, mapping);
				}
			}
		}

		// and done
		return mapping;
	}

	private void removeTypeMappingIfZombie(
			IAlternateIDImportMapping mapping,
			String typeId) {
		// Returns without change for an unmapped id or when filterWellKnownUrls reports a
		// well-known type URI.
		if (mapping.getIdToURIMap().containsKey(typeId)) {
			String conceptUrl = mapping.getMappedValueForID(typeId).getUri();
			if (filterWellKnownUrls(conceptUrl)) {
				final String sourceConfigurationUrl = searchForSourceConfigurationForRecreationCandidate(conceptUrl);
				if (null == sourceConfigurationUrl) {
					removeEntryFromImportIDMap(typeId, mapping);
					Optional<DataType> dataType = importData.getPackage().getDataType(typeId);
					// When the removed id is an enumeration data type, each of its enum value ids
					// is passed for removal too, whether or not that id is itself mapped.
					if (dataType.isPresent() && (dataType.get() instanceof DataTypeEnumeration)) {
						// also remove the mappings of the enum values
						DataTypeEnumeration theEnum = (DataTypeEnumeration) dataType.get();
						List<EnumValue> values = theEnum.getEnumValues();
						for (EnumValue val : values) {
							removeEntryFromImportIDMap(val.getIdentifier(), mapping);
						}
					}
				}
			}
		}
	}

	private Optional<String> checkForMasterAttribute(
			String attributeDefnId,
			IAlternateIDImportMapping mapping) {
		// Only long names that are keys of masterForeignAttributeSameasMap count as foreign; the
		// mapping finds the master by that name, and a null result becomes absent.
		AttributeDefinition attDef = importData.getPackage().getAttributeDefinition(attributeDefnId);
		String name = attDef.getLongName();
		if (isForeignAttribute(name)) {
			String master = mapping.findMasterAttribute(name);
			return Optional.fromNullable(master);
		}
		return Optional.absent();
	}

	private boolean isForeignAttribute(String name) {
		return ReqIfImportConstantMaps.masterForeignAttributeSameasMap.containsKey(name);
	}

	private HashSet<String> getDataTypeIds() {
		HashSet<String> set = new HashSet<String>();
		for (DataType dt : importData.getPackage().getDataTypes()) {
			set.add(dt.getIdentifier());
		}
		return set;
	}

	private HashSet<String> getAttributeDefnTypeIds() {
		HashSet<String> set = new HashSet<String>();
		for (AttributeDefinition ad : importData.getPackage().getAttributeDefinitions()) {
			// Filter out the Artifact Format Attribute Definition
			if (!ad.getLongName().contains("Artifact Format")) {
				set.add(ad.getIdentifier());
			}
		}
		return set;
	}

	private HashSet<String> getAliasedAttributeDefnIDs() {
		HashSet<String> set = new HashSet<String>();
		List<AttributeDefinitionAliasList> lists = importData.getPackage().getAttributeDefinitionAliasLists();
		for (AttributeDefinitionAliasList list : lists) {
			set.addAll(list.getAttributeDefinitionAliasedIdentifiers());
		}
		return set;
	}

	private HashSet<String> getObjectTypeIds() {
		HashSet<String> set = new HashSet<String>();
		for (SpecObjectType so : importData.getPackage().getSpecObjectTypes()) {
			set.add(so.getIdentifier());
		}
		return set;
	}

	private HashSet<String> getLinkTypeIds() {
		HashSet<String> set = new HashSet<String>();
		for (LinkType lt : importData.getPackage().getLinkTypes()) {
			set.add(lt.getIdentifier());
		}
		return set;
	}

	private HashSet<String> getFolderIds() {
		HashSet<String> set = new HashSet<String>();
		Map<String, Folder> folderMap = importData.getPackage().getFolder();
		// Folder ids are the map keys, not identifiers read from the Folder objects; getTagIds
		// does the same with tags.
		for (Map.Entry<String, Folder> entry : folderMap.entrySet()) {
			set.add(entry.getKey());
		}
		return set;
	}

	private HashSet<String> getSpecificationIds() {
		HashSet<String> set = new HashSet<String>();
		for (Specification spec : importData.getPackage().getSpecifications()) {
			set.add(spec.getIdentifier());
		}
		return set;
	}

	private HashSet<String> getSpecObjectIds() {
		HashSet<String> set = new HashSet<String>();
		for (SpecObject specObj : importData.getPackage().getSpecObjects()) {
			set.add(specObj.getIdentifier());
		}
		return set;
	}

	private HashSet<String> getCoreSpecObjectIds() {
		HashSet<String> set = new HashSet<String>();
		for (CoreSpecObject coreObj : importData.getPackage().getCoreSpecObjects()) {
			set.add(coreObj.getIdentifier());
		}
		return set;
	}

	private HashSet<String> getTagIds() {
		HashSet<String> set = new HashSet<String>();
		Map<String, Tag> tagMap = importData.getPackage().getTags();
		for (Map.Entry<String, Tag> entry : tagMap.entrySet()) {
			set.add(entry.getKey());
		}
		return set;
	}

	private HashSet<String> getViewIds() {
		HashSet<String> set = new HashSet<String>();
		List<ReqIFView> views = importData.getPackage().getViews();
		for (ReqIFView view : views) {
			set.add(view.getIdentifier());
		}
		return set;
	}

	private HashSet<String> getSpecRelationIds() {
		HashSet<String> set = new HashSet<String>();
		for (SpecRelation sr : importData.getPackage().getSpecRelations()) {
			set.add(sr.getIdentifier());
		}
		return set;
	}

	private void removeEntryFromImportIDMap(String identifier, IAlternateIDImportMapping map) {
		// The URI is read before removal, because afterwards the entry is gone; the message is
		// only built when debug logging is enabled.
		if (logger.isDebugEnabled()) {
			logger.debug(
					new StringBuilder("Reqif ID Map removal of id:  ")
							.append(identifier)
							.append("   url:  ")
							.append(map.getMappedValueForID(identifier).getUri())
							.toString());
		}
		map.removeMappingForID(identifier);
	}

	/**
	 * @param url
	 * @return false if the url is one of the well known type uris
	 */
	private boolean filterWellKnownUrls(String url) {
		Set<String> wellKnownTypeUrls = RRMType.getAllWellKnownTypeUris();

		// True means the URL should be checked for pruning; false means it is a well-known type
		// URI and its mapping must be kept.
		if (wellKnownTypeUrls.contains(url)) {
			/*
			 * Well known types are never removed from the mapping.
			 */
			return false;
		}
		return true;
	}

	private final String NL = "\n";

	/**
	 * @param mapping
	 * @return string dump of ReqIF id -> URL mapping
	 */
	public String debug_map_dump(IAlternateIDImportMapping mapping) {
		// Prints each ReqIF id with its mapped URI between marker lines, in HashMap order.
		StringBuilder sb = new StringBuilder();
		HashMap<String, MappingValue> mm = mapping.getIdToURIMap();
		sb.append("@@@@@@@@@@@@@@@@@@@@@").append(NL);
		for (Map.Entry<String, MappingValue> pair : mm.entrySet()) {
			sb
					.append("@@  ")
					.append(pair.getKey())
					.append("   ")
					.append(pair.getValue().getUri())
					.append(NL);
		}
		sb.append("@@@@@@@@@@@@@@@@@@@@@");
		return sb.toString();
	}

}
