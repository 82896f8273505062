package com.ibm.rdm.fronting.server.rrs.publish.internal.rpe;

import com.ibm.team.json.JSONObject;

/**
 * Utility helper class for JSONObjects
 */
class JSONUtils {

	/**
	 * Gets a string value of a key from a rjsonObject. Returns "" if not found
	 */
	public static String getString(JSONObject rjsonObject, String jsonName) {
		// A key whose value is JSON null is treated the same as a missing key; any other value is
		// converted with toString and trimmed.
		if(rjsonObject.get(jsonName) != null) {			
			return rjsonObject.get(jsonName).toString().trim();
		}
		return "";
	}

	/**
	 * Gets a boolean value of a key from a rjsonObject. Returns false if not found
	 */
	public static boolean getBoolean(JSONObject rjsonObject, String jsonName) {
		if(rjsonObject.get(jsonName) != null) {		 
			// Only the text "true", in any case, yields true; every other value yields false.
			return Boolean.parseBoolean(rjsonObject.get(jsonName).toString());
		}
		return false;
	}

}
