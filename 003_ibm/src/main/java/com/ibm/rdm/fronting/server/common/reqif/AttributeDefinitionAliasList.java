package com.ibm.rdm.fronting.server.common.reqif;

import com.ibm.rdm.fronting.server.common.log.PerfLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the alias entries parsed for one attribute definition URI; entries are kept in insertion
 * order and duplicates are not rejected.
 */
public class AttributeDefinitionAliasList {
	
	private static final PerfLog.Logger logger = PerfLog.getLogger(AttributeDefinitionAliasList.class);
	
	private String attributeDefinitionUri = null;
	private List<AttrDefAliasEntry> attributeDefinitionAliases = new ArrayList<AttrDefAliasEntry>(); 
	
	public AttributeDefinitionAliasList() {
		
	}
	
	/**
	 * Adds an attributeDefinitionAlias to the AttributeDefinitionAliasList based on a string. The string will split to retrieve the AttributeDefinitionAlias
	 * values. The split phrases will become the properties of a AttributeDefinitionAlias object.
	 * @param attributeDefinitionAlias - The string will split to retrieve the attributeDefinitionAlias 
	 * values. The split phrases will become the properties of a AttributeDefinitionAlias object.
	 */
	public void addAttributeDefinitionAlias (String attributeDefinitionAlias){
		try {
			// Only the first two comma-separated parts are used; extra parts are ignored. Input
			// without a comma yields a one-element array, so index 1 throws and the entry is
			// dropped with only a log line.
			String[] splitAliasEntry = attributeDefinitionAlias.split(",");
			// split never returns null, so this check always passes; a null argument throws before
			// it and is caught below.
			if (splitAliasEntry != null){
				AttrDefAliasEntry alias = new AttrDefAliasEntry(splitAliasEntry[0], splitAliasEntry[1]);
				this.attributeDefinitionAliases.add(alias);
			}
		} catch (Exception e) {
			logger.error("Exception caught while adding an attribute definition alias");
		}		
	}
	
	/** Determines if the AttributeDefinitionAliasList contains a specified AttributeDefinitionAlias's identifier property value
	 * @param identifier The AttributeDefinitionAlias's identifier property value to search for
	 * @return Returns a boolean; true if the list contains the specified AttributeDefinitionAlias's identifier; false if the list does not.
	 */
	public boolean containsIdentifier (String identifier){
		boolean isPresent = false;
		for (AttrDefAliasEntry entry : this.attributeDefinitionAliases){
			// Calls equals on the stored identifier, so a null identifier in an entry would throw
			// here; a null argument simply matches nothing.
			if (entry.getIdentifier().equals(identifier)){
				isPresent = true;
				break;
			}
		}
		return isPresent;
	}
	
	/**
	 * @return the attributeDefinitionAliases
	 */
	public List<AttrDefAliasEntry> getAttributeDefinitionAliases() {
		// Returns the live list, so callers' changes alter this object.
		return this.attributeDefinitionAliases;
	}

	/** Retrieves the aliases of the AttributeDefinition
	 * @return List of AttributeDefinitionAlias identifiers
	 */
	public List<String> getAttributeDefinitionAliasedIdentifiers (){
		List<String> identifiers = new ArrayList<String>();
		for (AttrDefAliasEntry entry : this.attributeDefinitionAliases){
			identifiers.add(entry.getIdentifier());
		}
		return identifiers;
	}
	
	/**
	 * @param attributeDefinitionAliases the attributeDefinitionAliases to set
	 */
	public void setAttributeDefinitionAliases(List<AttrDefAliasEntry> attributeDefinitionAliases) {
		// Replaces the list by reference; a null here makes the lookups and add below fail.
		this.attributeDefinitionAliases = attributeDefinitionAliases;
	}

	/**
	 * @return the attributeDefinitionUri
	 */
	public String getAttributeDefinitionUri() {
		return this.attributeDefinitionUri;
	}

	/**
	 * @param attributeDefinitionUri the attributeDefinitionUri to set
	 */
	public void setAttributeDefinitionUri(String attributeDefinitionUri) {
		this.attributeDefinitionUri = attributeDefinitionUri;
	}
		
	/** Marks the first alias entry with the given identifier as having a mapping
	 * @param identifier The identifier to find a match
	 */
	public void setMappingExists (String identifier){
		// Only the first matching entry is marked; later duplicates with the same identifier keep
		// their previous flag.
		for (AttrDefAliasEntry entry : this.attributeDefinitionAliases){
			if (entry.getIdentifier().equals(identifier)){
				entry.setMappingExists(true);
				break;
			}
		}		
	}
			
}
