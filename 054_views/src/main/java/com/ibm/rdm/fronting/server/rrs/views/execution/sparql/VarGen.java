package com.ibm.rdm.fronting.server.rrs.views.execution.sparql;

import com.ibm.rdm.fronting.server.common.views.AttributeDefinitionDetails;

import java.util.HashMap;
import java.util.Map;

/**
 * Generates unique vars based on a prefix.  
 */
public class VarGen {

	/**
	 * Holds the next id to give to a var for each prefix.
	 */
	private Map<String,Integer> varIdMap = new HashMap<String,Integer> ();
	
	/**
	 * Caches one generated var per prefix and URL pair, so the same pair always yields the same
	 * var.
	 */
	private Map<String,String> varUrlMap = new HashMap<String,String> ();

	/**
	 * Mapping between var and originating ad.
	 */
	private Map<String,AttributeDefinitionDetails> adMap = new HashMap<String,AttributeDefinitionDetails> ();
	
	/**
	 * Each prefix has its own counter starting at 1: calling with x gives x1, then x2, independent
	 * of other prefixes.
	 */
	public String genVar (String prefix) {
		Integer varId = varIdMap.get (prefix);
		if (varId == null) {
			varId = new Integer (1);
		}
		varIdMap.put (prefix, varId+1);
		return prefix+varId;
	}

	/**
	 * The key is the plain concatenation of prefix and URL, so different pairs that concatenate to
	 * the same string share a var.
	 */
	public String getVar (String prefix, String url) {
		String key = prefix+url;
		String var = varUrlMap.get(key);
		if (var == null) {
			var = genVar(prefix);
			varUrlMap.put(key, var);
		}
		return var;
	}
	
	/* 
	 * Records the attribute definition a value var originates from.
	 */
	public void setAttributeDefinition (String var, AttributeDefinitionDetails ad) {
		adMap.put (var, ad);
	}
	
	public AttributeDefinitionDetails getAttributeDefintion (String var) {
		return adMap.get (var);
	}
	
	public String generateGraphId (String object) {
		String graphId = gnMap.get(object);
		if (graphId == null) {
			graphId = genVar("@graph:");
			gnMap.put(object, graphId);
		}
		return graphId;
	}
	
	private Map<String,String> gnMap = new HashMap<String,String>();
	
}
