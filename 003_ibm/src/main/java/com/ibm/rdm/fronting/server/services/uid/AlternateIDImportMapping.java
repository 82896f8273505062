package com.ibm.rdm.fronting.server.services.uid;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.eclipse.osgi.util.NLS;

/**
 * Keeps track of association of an imported file to a generated UUID 
 *
 */
public class AlternateIDImportMapping implements IAlternateIDImportMapping {

	/**
	 * Starts as the wildcard "*", but the constructor always overwrites it, so the default only
	 * survives if a caller passes it in.
	 */
	private String etag ="*";
	private String contextUrl;
	private String previousRevisionURI;
	
	/**
	 * Keyed by alternate ID; each value also stores its own key in alternateId, and setUriForID
	 * keeps the two in step.
	 */
	private HashMap<String, MappingValue> idToUriMap = new HashMap<String, MappingValue>();
	
	public AlternateIDImportMapping(String contextUrl, String etag){
		super();
		this.contextUrl = contextUrl;
		this.etag = etag;
	}
	
	/**
	 * Get the complex value associated with the id
	 * @param id
	 * @return
	 */
	public MappingValue getMappedValueForID(String id){
		if(id == null){
			return null;
		}
		return idToUriMap.get(id);
	}
	
	
	/**
	 * Associate a URI to the UID, the dataType identifies the type of artifact being stored
	 * 
	 * @param id
	 * @param uriValue
	 * @param dataType
	 */
	public void setUriForID(String id, String uriValue, String dataType){
		setUriForID(id, uriValue, dataType, null);
	}
	
	/**
	 * Associate a URI to the UID, the dataType identifies the type of artifact being stored
	 * 
	 * @param id
	 * @param uriValue
	 * @param dataType
	 * @param boundIdentifier
	 */
	public void setUriForID(String id, String uriValue, String dataType, BigInteger boundIdentifier){
		// A null URI never creates or changes an entry; it is only logged, so an existing mapping
		// keeps its old URI.
		if(uriValue != null){
			MappingValue mappedValue = idToUriMap.get(id);
			if(mappedValue != null){
				// An existing entry is updated in place, so anyone holding this MappingValue sees
				// the new URI and type, and its other fields stay as they were.
				mappedValue.setUri(uriValue);
				mappedValue.setAssociatedTypeUri(dataType);
				mappedValue.setAlternateId(id);
				// A null bound identifier leaves any earlier one in place instead of clearing it.
				if (boundIdentifier != null) {
					mappedValue.setBoundIdentifier(boundIdentifier);
				}
			}else{
				mappedValue = new MappingValue(uriValue, dataType, id);
				if (boundIdentifier != null) {
					mappedValue.setBoundIdentifier(boundIdentifier);
				}
				idToUriMap.put(id, mappedValue);
			}
			
		}else{
			AlternateIDService.logger.debug(NLS.bind("Setting null uri value for id {0}", id));
		}
	}
	
	/**
	 * Remove an import mapping for the given alternate ID.
	 * @param id
	 */
	public void removeMappingForID(String id){
		idToUriMap.remove(id);
	}
	
	
	/**
	 * Returns the live map, not a copy, so changes made by the caller alter this mapping directly.
	 */
	public HashMap<String, MappingValue> getIdToURIMap(){
		return idToUriMap;
	}
	
	public String generateAlternateID(){
		StringBuilder sb = new StringBuilder();
		// The leading underscore is kept in front of the random UUID, for example "_" plus a
		// 36-character UUID gives a 37-character ID.
		sb.append('_');
		sb.append(UUID.randomUUID().toString());
		return sb.toString();
	}

	public String getEtag() {
		return etag;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}

	public String getContextUri() {
		return contextUrl;
	}

	public String getPrimaryUriForID(String id) {
		MappingValue mapping = getMappedValueForID(id);
		if(mapping != null){
			return mapping.getUri();
		}
		return null;
	}


	/**
	 * Always false here.
	 */
	public boolean isIdsUpdated() {
		return false;
	}

	/**
	 * Linear scan over every mapping; if several share the master attribute, whichever the HashMap
	 * yields first wins, so the result is not stable.
	 */
	public String findMasterAttribute(String uid) {
		if (uid != null) {
			Set<Map.Entry<String, MappingValue>> map = idToUriMap.entrySet();
			Iterator<Entry<String, MappingValue>> iterator = map.iterator();
			while (iterator.hasNext()) {
				Entry<String, MappingValue> entry = iterator.next();
				MappingValue mapping = entry.getValue();
				// Comparing from uid means mappings whose master attribute is null are skipped
				// rather than throwing.
				if (uid.equals(mapping.getMasterAttribute())){
					return entry.getKey(); // alternate ID of the mapping.
				}
			}
		}
		return null;
	}

	public void setMasterAttribute(String aid, String masterAttributeUid) {
		MappingValue mapping = idToUriMap.get(aid);
		if (mapping != null) {
			mapping.setMasterAttribute(masterAttributeUid);
			// The put is redundant because the mapping was changed in place, but it is harmless;
			// an unknown aid is ignored and creates no entry.
			idToUriMap.put(aid, mapping);
		}
	}

	public String getPreviousRevisionURI() {
		return previousRevisionURI;
	}

	public void setPreviousRevisionURI(String previousRevisionURI) {
		this.previousRevisionURI = previousRevisionURI;
	}

}
