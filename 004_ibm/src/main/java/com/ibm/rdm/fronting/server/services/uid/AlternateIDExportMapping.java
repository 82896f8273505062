/*
 * Keeps, for one export context, a two-way mapping between resource URIs and ReqIF alternate IDs,
 * each entry being a MappingValue. A lookup first asks ReqIFIdentifierContext for a preferred
 * entry in the preferred-instance index. It then falls back to a map keyed by URI plus associated
 * type URI. getIDAndSetIfNotExist generates a random ID when neither lookup yields one. Every
 * setIdForUri overload ends in the seven-argument form, which records the value under its ID,
 * writes the URI key only when that key is still free, and raises idsUpdated.
 */
package com.ibm.rdm.fronting.server.services.uid;

import com.google.common.base.Optional;
import com.ibm.rdm.common.uid.UID;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReqIF;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.repository.common.util.NLS;

import java.util.HashMap;
import java.util.UUID;

public class AlternateIDExportMapping implements IAlternateIDExportMapping {

	/**
	 * Defaults to "*", but the constructor always overwrites it.
	 */
	private String etag = "*";
	private String contextUrl;
	/**
	 * Keyed by getMappingKey(uri, associatedTypeUri); holds the first value stored for each key.
	 */
	private HashMap<String, MappingValue> uriToIdMappingMap = new HashMap<String, MappingValue>();
	/**
	 * Keyed by alternate ID; a later value with the same ID replaces the earlier one.
	 */
	private HashMap<String, MappingValue> idToUriMap = new HashMap<String, MappingValue>();
	/**
	 * Stays empty until buildPreferredIndex replaces it, and is not refreshed when entries are
	 * added afterwards.
	 */
	private HashMap<String, MappingValueComposite> preferredInstanceIndex = new HashMap<String, MappingValueComposite>();

	/**
	 * Raised by every setIdForUri call that stores a value; only setIdsUpdated lowers it.
	 */
	private boolean idsUpdated = false;
	private String previousRevisionURI;

	public AlternateIDExportMapping (String contextUrl, String etag) {
		this.contextUrl = contextUrl;
		this.etag = etag;
	}
	
	public void buildPreferredIndex() {
		preferredInstanceIndex = ReqIFIdentifierContext.buildPreferredInstanceIndex(this);
	}

	public String generateAlternateID() {
		// The result is an underscore followed by the 36-character UUID text, 37 characters in
		// all.
		return "_" + UUID.randomUUID().toString();
	}

	public String getEnumValueId(String enumValueURI, String enumDataTypeURI) {
		// enumDataTypeURI is ignored, so an enum value URI gets one ID whatever its data type,
		// stored under the key with an empty type part.
		return getIDAndSetIfNotExist(enumValueURI, null);
	}
	
	public String getEtag() {
		return etag;
	}

	public String getIDAndSetIfNotExist(String uri) {
		return getIDAndSetIfNotExist(uri, null, null);
	}

	public String getIDAndSetIfNotExist(String uri, String associatedTypeUri) {
		return getIDAndSetIfNotExist(uri, associatedTypeUri, null);
	}

	public String getIDAndSetIfNotExist(String uri, String associatedTypeUri, UID boundIdentifier) {

		String ID = getIDForUri(uri, associatedTypeUri);
		if (ID == null) {
			if (RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI.equals(uri)) {
				ID = getIDForUri(RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI, associatedTypeUri);
			}
			if (ID == null) {
				// The new ID is stored with NOTSET preference and no wrapper, so the next call
				// with the same uri and type finds it in the URI map.
				ID = generateAlternateID();
				setIdForUri(uri, associatedTypeUri, ID, boundIdentifier, null);
			}
		}
		return ID;
	}

	public String getIDForUri(String uri) {
		return getIDForUri(uri, null);
	}

	/**
	 * Never changed in the shown code, so the preferred index is always consulted before the URI
	 * map.
	 */
	private boolean usePreferreds = true;
	public String getIDForUri(String uri, String associatedTypeUri) {
		if (uri == null) {
			return null;
		}
		
		if (usePreferreds) {
			// A preferred entry wins over whatever the URI map holds for the same key.
			Optional<MappingValue> preferredInstanceIdentifier = ReqIFIdentifierContext.getPreferredInstanceIdentifier(uri, associatedTypeUri, this.preferredInstanceIndex);
			if (preferredInstanceIdentifier.isPresent()) {
				return preferredInstanceIdentifier.get().getAlternateId();
			}
		}
		
		MappingValue mappingValue = uriToIdMappingMap.get(getMappingKey(uri, associatedTypeUri));
		if (mappingValue != null) {
			return mappingValue.getAlternateId();
		}
		return null;
	}

	/**
	 * Returns the live map, so changes made by callers alter this mapping.
	 */
	public HashMap<String, MappingValue> getIdToURIMap() {
		return this.idToUriMap;
	}
	/**
	 * Replaces only the ID map; the URI map is left as it was, so the two can disagree afterwards.
	 */
	public void setIdToURIMap(HashMap<String, MappingValue> idUriMap_) {
		this.idToUriMap = idUriMap_;
	}

	public HashMap<String, MappingValue> getUriToIdMap() {
		return this.uriToIdMappingMap;
	}

	public MappingValue getMappingValueForUri(String uri, String associatedTypeUri) {
		if (usePreferreds) {
			Optional<MappingValue> preferredInstanceIdentifier = ReqIFIdentifierContext.getPreferredInstanceIdentifier(uri, associatedTypeUri, this.preferredInstanceIndex);
			if (preferredInstanceIdentifier.isPresent()) {
				return preferredInstanceIdentifier.get();
			}
		}
		
		return uriToIdMappingMap.get(getMappingKey(uri, associatedTypeUri));
	}

	public String getContextUri() {
		return contextUrl;
	}

	public boolean isIdsUpdated() {
		return idsUpdated;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}

	public void setIdForUri(String uri, String associatedTypeUri, String id) {
		setIdForUri(uri, associatedTypeUri, id, null, null);
	}

	public void setIdForUri(String uri, String associatedTypeUri, String id, UID boundIdentifier, String wrapperArtifactId) {
		setIdForUri(uri, associatedTypeUri, id, boundIdentifier, wrapperArtifactId, MappingValue.PreferredInstance.NOTSET);
	}
		
	public void setIdForUri(String uri, String associatedTypeUri, String id, UID boundIdentifier, String wrapperArtifactId, MappingValue.PreferredInstance indicator) {
		
		// A null uri stores nothing and leaves idsUpdated unchanged.
		if (uri != null) {
			
			// Looked up before id may be rewritten, so the decision to keep an existing URI entry
			// does not depend on the new id.
			MappingValue existingMappingValue = uriToIdMappingMap.get(getMappingKey(uri, associatedTypeUri));
			
			// uris outside the fronting server (or uid uris) are only logged, except user uris, which serve as their own id
			if ((!uri.startsWith(Config.getInstance().getRDMFrontSideURL()) && !RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI.equals(uri) && !RRMReqIF.DATATYPE_XHTML_STRING_WELL_KNOWN_URI.equals(uri)) || 
			    uri.contains(RRCConstants.Service.UID.getFrontingName())) {
				// Either branch still stores the entry afterwards; the check only decides between
				// a debug log and replacing id with the uri.
				if (!uri.startsWith(Config.getInstance().getJFSUsersUrl())) {
					AlternateIDService.logger.debug(NLS.bind("In alternate export ID map for context {0}, the following value {1} was set with invalid URI {2}", getContextUri(), new Object[] { id, uri }));
				} else {
					id = uri;
				}
			}
			setIdForUri(existingMappingValue, uri, associatedTypeUri, id, boundIdentifier, wrapperArtifactId, indicator);
		}
	}

	public void setIdForUri(MappingValue existingMappingValue, String uri, String associatedTypeUri, String id, UID boundIdentifier, String wrapperArtifactId) {
		setIdForUri(existingMappingValue, uri, associatedTypeUri, id, boundIdentifier, wrapperArtifactId, MappingValue.PreferredInstance.NOTSET);
	}
	
	public void setIdForUri(MappingValue existingMappingValue, String uri, String associatedTypeUri, String id, UID boundIdentifier, String wrapperArtifactId, MappingValue.PreferredInstance indicator) {

		boolean writeToUriMap = true; // an existing entry for the uri key is kept
		if (existingMappingValue != null) {
			writeToUriMap = false;
		}

		// Built even when the URI map keeps its old entry, so one URI key can have several values
		// in the ID map, each under its own ID.
		MappingValue newMappingValue = new MappingValue(uri, associatedTypeUri, id);
		newMappingValue.setPreferredInstanceIndicator(indicator);
		
		if (boundIdentifier != null) {
			newMappingValue.setBoundIdentifier(boundIdentifier);
		}
		if (wrapperArtifactId != null) {
			newMappingValue.setWrapperArtifactId(wrapperArtifactId);
		}

		if (writeToUriMap) {
			uriToIdMappingMap.put(getMappingKey(uri, associatedTypeUri), newMappingValue);
		}
		idToUriMap.put(newMappingValue.getAlternateId(), newMappingValue);
		idsUpdated = true;
	}

	public void setIdsUpdated(boolean idsUpdated) {
		this.idsUpdated = idsUpdated;
	}

	public String getPreviousRevisionURI() {
		return this.previousRevisionURI;
	}

	public void setPreviousRevisionURI(String previousRevisionURI) {
		this.previousRevisionURI = previousRevisionURI;
	}

	/**
	 * Null and empty type URIs yield the same key, e.g. uri "A" with a null type gives
	 * "A_RRC_DELIM_".
	 */
	private String getMappingKey(final String uri, final String associatedTypeUri) {
		String lValue = associatedTypeUri;
		if (associatedTypeUri ==  null) {
			lValue = "";
		}
		return uri + "_RRC_DELIM_" + lValue;
	}

	/**
	 * Removes the ID entry, and removes the URI entry only when that entry carries this same ID,
	 * so dropping a secondary ID leaves the key's first mapping intact.
	 */
	public void removeMappingEntry(String alternateId) {
		MappingValue mapValue = idToUriMap.get(alternateId);
		idToUriMap.remove(alternateId);
		if (mapValue != null) {
			String mappingKey = getCompoundUri(mapValue);
			MappingValue value = uriToIdMappingMap.get(mappingKey);
			if (value != null) {
				if (value.getAlternateId().equals(alternateId)) {
					uriToIdMappingMap.remove(mappingKey); 
				}
			}
		}
	}
	
	/**
	 * Rebuilds the key from the value's current uri and type; it equals the insertion key only if
	 * those fields were not changed since.
	 */
	public String getCompoundUri(MappingValue mappingValue) {
		return this.getMappingKey(mappingValue.getUri(), mappingValue.getAssociatedTypeUri());
	}
}
