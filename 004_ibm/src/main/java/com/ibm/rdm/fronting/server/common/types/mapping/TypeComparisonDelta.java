package com.ibm.rdm.fronting.server.common.types.mapping;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects named boolean results of comparing two types; keys are the string constants below, one
 * result per key.
 */
public class TypeComparisonDelta {
	public static String NEWL = "\r\n";
	//HashMap
	private HashMap<String, Boolean> comparisons = new HashMap<String, Boolean>();
	//Keys
	//Identifying Attributes
	public static String IDENTIFIER = "IDENTIFIER";
	public static String TITLE = "TITLE";
	public static String LASTCHANGE = "LASTCHANGE";
	public static String DESCRIPTION = "DESCRIPTION";
	//Auxillary Attributes
	public static String ALTERNATIVEID = "ALTERNATIVEID";
	public static String SAMEAS = "SAMEAS";
	public static String BASETYPE = "BASETYPE";
	//Specific Attribute Definition Attributes
	public static String BOUNDS = "BOUNDS";
	public static String ENUMCONTENT = "ENUMCONTENT";
	public static String ENUMSEQUENCE = "ENUMSEQUENCE";
	public static String ENUMTITLE = "ENUMTITLE";
	public static String DATATYPE = "DATATYPE";
	public static String REQIF_DATATYPE = "REQIF DATATYPE";
	public static String MULTIVALUED = "MULTIVALUED";
	public static String DEFAULT_VALUES = "DEFAULT VALUES";
	//Attribute Definition Containment
	public static String ATTRDEF_COUNT = "ATTRDEF COUNT";
	public static String ATTRDEF_CONTENT = "ATTRDEF CONTENT";
	public static String ATTRDEF_OVERLAP = "ATTRDEF OVERLAP";
	//Attribute Ordering
	public static String ATTRIBUTE_ORDERING = "ATTRIBUTE ORDERING";
	//Spec Type Specific Attributes
	public static String DEFAULT_FORMAT = "DEFAULT FORMAT";
	public static String ROLES = "ROLES";
	
	
	// Checks the status of each comparison for matches. If no unmatched comparison exists, returns overall
	// match.
	public boolean allMatch(){
		Collection<Boolean> results = comparisons.values();
		for(boolean result : results){
			if(result==false) return false;
		}
		return true;
	}
	
	//Checks for a match, expecting the key to be present.
	public boolean matchExpectPresent(String key){
		boolean match = true;
		if(comparisons.containsKey(key)){
			if(comparisons.get(key).booleanValue()==false) match = false;
		}
		else match = false;
		return match;
	}
	
	//Checks for match if a match is present - Used when a comparison is only counted if it exists.
	//Example: When Roles are not found for a spec type, it does not make that spec type an incorrect mapping,
	//ergo the ROLE comparison should only be counted when present.
	public boolean matchIfPresent(String key){
		boolean match = true;
		if(comparisons.containsKey(key)){
			if(comparisons.get(key).booleanValue()==false) match = false;
		}
		return match;
	}

	// Add the result of the comparison.
	// Key is static from one of the aforementioned constants in this class.
	// Value is the result from the comparison result
	public void addComparisonValue(String key, boolean value){
		// A repeated key overwrites the earlier result.
		comparisons.put(key, value);
	}

	// Update the result of the comparison - Used specifically for Attribute Definitions when checking that 
	// all the containing attribute definitions map.
	public void updateComparisonValue(String key, boolean value){
		// Does nothing when the key was never added, so a result must first be added before it can
		// be updated.
		if(comparisons.containsKey(key)){
			comparisons.remove(key);
			comparisons.put(key, value);
		}
	}

	//Output the matches and no matches.
	public String generateLogString(){
		String logString = "---Mapping Analysis Outcome---"+NEWL;
		// HashMap order, so lines in the log are not in any fixed order.
		for(Map.Entry<String, Boolean> entry : comparisons.entrySet()){
			if(entry.getValue().booleanValue()){
				logString+=entry.getKey()+" = MATCH"+NEWL;
			}
			else{
				logString+=entry.getKey()+" = NO MATCH"+NEWL;
			}
		}
		logString+="------------------------"+NEWL;
		return logString;
	}
}
