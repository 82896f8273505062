package com.ibm.rdm.fronting.server.services.uid;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.ListItem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.uid.MappingValue.PreferredInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReqIFIdentifierContext {
	
	/**
	 * Generates a compound representation of a (possibly null) associated type URI and the attribute uri for use in the mapping index
	 * 
	 * @param uri
	 *            the attribute uri
	 * @param associatedTypeUri
	 *            the associated type uri, or null
	 * @return the uri alone if no associated type uri is given, otherwise both joined by {@link #RRC_DELIM}
	 */
	private static String getMappingKey(String uri, String associatedTypeUri) {
		// A null associated type yields the bare attribute uri, so an attribute with no associated
		// type and one with a type never share a key. For example "u1" with null gives "u1", while
		// "u1" with "t1" gives "u1_RRC_DELIM_t1".
		if (associatedTypeUri == null) return uri;
		return uri + RRC_DELIM + associatedTypeUri;
	}

	/**
	 * Generates a composite string of the URI, and possibly the associated type URI
	 * 
	 * @param mappingValue
	 *            the mapping value to build the key for
	 * @return the compound key used in the preferred instance index
	 */
	public static String getCompoundUri(MappingValue mappingValue) {
		return getMappingKey(mappingValue.getUri(), mappingValue.getAssociatedTypeUri());
	}
	/**
	 * Gets the preferred instance that corresponds to an attribute uri EXAMPLE:
	 * in project A identifer ID=CLM-1 can represent AttrUri=UUID1
	 * 
	 * @param uri
	 *            unique identifier of the attribute
	 * @return the preferred mapping for the uri, or absent if there is none
	 * 
	 * @param associatedTypeUri
	 *            the UID of the type associated with the attribute, or null if
	 *            not required
	 * @param preferredInstanceIndex
	 *            index built by {@link #buildPreferredInstanceIndex}
	 */
	public static Optional<MappingValue> getPreferredInstanceIdentifier(String uri, String associatedTypeUri,
			HashMap<String, MappingValueComposite> preferredInstanceIndex) {
		Optional<MappingValue> mappingValue = Optional.absent();
		// The key is built the same way the index was built, so a lookup with a null associated
		// type only finds mappings that were stored without one.
		if (preferredInstanceIndex.containsKey(getMappingKey(uri, associatedTypeUri))) {
			MappingValueComposite idPair = preferredInstanceIndex.get(getMappingKey(uri, associatedTypeUri));
			// Mappings are checked in composite order and the first one marked PREFERRED wins.
			// Later preferred entries with the same key are never returned.
			for (MappingValue idEntry : idPair.getMappings())

				if (idEntry.getPreferredInstanceIndicator().equals(MappingValue.PreferredInstance.PREFERRED)) {
					mappingValue = Optional.of(idEntry);
					return mappingValue;
				}
		}
		// The result is absent both when the key is missing and when no mapping under it is marked
		// PREFERRED.
		return mappingValue;
	}

	/**
	 * Builds an index of attributes for from mapping to model, based on alternate
	 * identifiers
	 * 
	 * @param mapping
	 *            {@link IAlternateIDMapping}
	 * @return {@link HashMap} compound uri --> composite of all mappings with that compound uri
	 */
	public static HashMap<String, MappingValueComposite> buildPreferredInstanceIndex(IAlternateIDMapping mapping) {
		HashMap<String, MappingValueComposite> instanceIndex = new HashMap<String, MappingValueComposite>();

		// Every alternate id becomes one entry in the composite for its compound uri. Several ids
		// that map to the same attribute and type end up grouped together, in map iteration order.
		for (Map.Entry<String, MappingValue> idEntry : mapping.getIdToURIMap().entrySet()) {
			String compoundUri = getCompoundUri(idEntry.getValue());

			if (instanceIndex.containsKey(compoundUri)) {
				instanceIndex.get(compoundUri).add(idEntry.getValue());
			} else {
				MappingValueComposite newEntry = new MappingValueComposite(idEntry.getValue());
				instanceIndex.put(compoundUri, newEntry);
			}
		}
		return instanceIndex;
	}

	/**
	 * Uses the set of alternateIds that have been collected from a mapping and processes
	 * the matching identifier sets that have the same Uris, marking one instance of
	 * each set as preferred and the others as not preferred
	 * 
	 * @param mapping
	 *            {@link IAlternateIDMapping}
	 * @param projectTypeSystem
	 *            type system used to look up types and attribute types
	 */
	public static void processMatchingIdentifierSets(IAlternateIDMapping mapping,
                                                     IProjectTypeSystem projectTypeSystem) {
		HashMap<String, MappingValue> idToURIMap = mapping.getIdToURIMap();
		HashMap<String, MappingValueComposite> relationshipSet = buildPreferredInstanceIndex(mapping);

		List<String> processedAttributeTypes = new ArrayList<String>();

		// The full type list is fetched once and reused for every mapping, rather than looked up
		// per entry.
		Map<String, String> typesList = projectTypeSystem.findAllTypes();

		for (Map.Entry<String, MappingValueComposite> relationshipSetEntry : relationshipSet.entrySet()) {
			MappingValueComposite composite = relationshipSetEntry.getValue();

			for (MappingValue mappingValue : composite.getMappings()) {
				String typeSameAs = typesList.get(mappingValue.getUri());

				// Mappings whose uri is not a known type are skipped entirely, so their preferred
				// flag is left unchanged.
				if (Strings.isNullOrEmpty(typeSameAs)) continue;

				AttributeType at = projectTypeSystem.getAttributeType(mappingValue.getUri());
				// Each enumeration attribute's list items are processed at most once, even if
				// several composites hold mappings for that attribute.
				if (at != null && at.isEnumeration() && !processedAttributeTypes.contains(mappingValue.getUri())) {
					setListItemMappingsForEnumeration(at, idToURIMap, relationshipSet);
					processedAttributeTypes.add(mappingValue.getUri());
				}

				// The first typed mapping reached in a composite without a preferred entry becomes
				// preferred. The flag is written through idToURIMap, so the change lands in the
				// mapping's own table.
				if (!composite.hasPreferred()) {
					idToURIMap.get(mappingValue.getAlternateId()).setPreferredInstanceIndicator(PreferredInstance.PREFERRED);
					composite.setHasPreferred(true);
				}

				// subsequent mapping occurrence of the same requirements load
				else if (mappingValue.getPreferredInstanceIndicator() != PreferredInstance.PREFERRED) {
					idToURIMap.get(mappingValue.getAlternateId()).setPreferredInstanceIndicator(PreferredInstance.NOTPREFERRED);
				}
			}
		}

	}

	/**
	 * Marks one mapping per enumeration list item as preferred and the rest as not preferred. If
	 * the list item's composite already has a preferred entry, only the non-preferred ones are set
	 * explicitly.
	 */
	public static void setListItemMappingsForEnumeration(AttributeType attributeType,
			HashMap<String, MappingValue> idToURIMap, HashMap<String, MappingValueComposite> relationshipSet) {
		List<ListItem> listItems = attributeType.getListItems();

		for (ListItem listItem : listItems) {
			MappingValueComposite listComposite = relationshipSet.get(listItem.getUrl());

			// List items with no alternate id mapping have no composite and are ignored.
			if (listComposite == null) continue;

			for (int i = 0; i < listComposite.getMappings().size(); i++) {
				MappingValue mv = listComposite.getMappings().get(i);

				// hasPreferred is checked on every pass, so once index 0 sets it, the remaining
				// entries go through the first branch.
				if (listComposite.hasPreferred()) {
					if (!mv.getPreferredInstanceIndicator().equals(PreferredInstance.PREFERRED)) {
						idToURIMap.get(mv.getAlternateId()).setPreferredInstanceIndicator(PreferredInstance.NOTPREFERRED);
					}
				} else {
					// With no preferred entry yet, index 0 is chosen. For example, with three
					// mappings, index 0 becomes PREFERRED and indexes 1 and 2 become NOTPREFERRED.
					if (i == 0) {
						//use the first occurrence
						idToURIMap.get(mv.getAlternateId()).setPreferredInstanceIndicator(PreferredInstance.PREFERRED);
						listComposite.setHasPreferred(true);
					} else {
						idToURIMap.get(mv.getAlternateId()).setPreferredInstanceIndicator(PreferredInstance.NOTPREFERRED);
					}
				}

			}
		}
	}

	/**
	 * During a project overwrite, warn user if they are about to delete a LIM
	 * associated with a BI artifact
	 * 
	 * @param existingMappingTable
	 *            - persisted mapping table
	 * @param proposedMappingTable
	 *            - new mapping table
	 * @param discards
	 *            - bindings stored on disk that have previously been discarded
	 *            by the user
	 */
	public static boolean validateMappingTableUpdate(IAlternateIDMapping existingMappingTable,
			IAlternateIDMapping proposedMappingTable, List<String> discards) {
		boolean validated = true;
		// If either table is null, nothing is compared and the update counts as valid.
		if (existingMappingTable != null && proposedMappingTable != null) {
			for (Map.Entry<String, MappingValue> identifierEntry : existingMappingTable.getIdToURIMap().entrySet()) {
				MappingValue proposedValue = proposedMappingTable.getIdToURIMap().get(identifierEntry.getKey());
				// Only ids present in both tables whose uris differ are examined. Ids that were
				// added or removed never fail validation.
				if (proposedValue != null && !identifierEntry.getValue().getUri().equals(proposedValue.getUri())) {
					// uri's are mismatched - if it's BI this could throw away
					// discard information
					if (identifierEntry.getValue().getUri().contains("/resources/BI")) {
						// A changed BI mapping is acceptable only when the user has already
						// discarded that alternate id.
						if (!discards.contains(proposedValue.getAlternateId())) {
							validated = false;
							// the first undiscarded BI change rejects the update
							break;
						}
					}

				}
			}
		}
		return validated;
	}

     
    /**
     * delimiter used in mapping keys between an attribute uri and the
     * associated type uri.
     **/
    final static String RRC_DELIM = "_RRC_DELIM_";
}
