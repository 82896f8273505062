/*
 * Translates between OSLC property URIs and their internal equivalents using two fixed lookup
 * tables that a static initializer fills once.
 */
package com.ibm.rdm.oslc.query.rql;

import com.ibm.rdm.fronting.server.common.jena.core.OslcCoreV10;
import com.ibm.rdm.fronting.server.common.jena.core.OslcRmV20;
import com.ibm.rdm.fronting.server.common.jena.core.RRMCollection;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;

import java.util.HashMap;
import java.util.Map;

public class OslcToRrsProperties
{
  /**
   * Keys and values are in angle-bracket form, matching property parameters as they appear in
   * query text.
   */
  private static Map<String, String> oslcToInternalParameterMappings = new HashMap<String, String>();
  /**
   * Plain URIs without brackets, the reverse of the parameter table.
   */
  private static Map<String, String> internalToOslcPropertyMappings = new HashMap<String, String>();
  static
  {
    oslcToInternalParameterMappings.put("<"+OslcRmV20.uses.getURI()+">", "<"+RRMCollection.artifact.getURI()+">");
    oslcToInternalParameterMappings.put("<"+OslcCoreV10.instanceShape.getURI()+">", "<"+RRMType.ofType.getURI()+">");

    internalToOslcPropertyMappings.put(RRMCollection.artifact.getURI(), OslcRmV20.uses.getURI());
    internalToOslcPropertyMappings.put(RRMType.ofType.getURI(), OslcCoreV10.instanceShape.getURI());
  }
  
  public static String getInternalPropertyParameter(String param)
  {
    // Exact string match only; any parameter not in the table is returned unchanged.
    if (oslcToInternalParameterMappings.containsKey(param))
    {
      param = oslcToInternalParameterMappings.get(param);
    }
    return param;
  }
  
  public static String getOslcPropertyUrl(String internalPropertyUrl)
  {
    // Returns the input unchanged when no mapping exists.
    if (internalToOslcPropertyMappings.containsKey(internalPropertyUrl))
    {
      internalPropertyUrl = internalToOslcPropertyMappings.get(internalPropertyUrl);
    }
    return internalPropertyUrl;
  }
}
