/*
 * Names of the query parameters read from a /links request: three modes that select link ends, the
 * link-type filter, and the baseline URI.
 */
package com.ibm.rdm.fronting.server.rrs.links.internal;

public class LinkServiceRequestParameters
{
   // modes
   public static final String SOURCE = "source";
   public static final String TARGET = "target";
   public static final String SOURCE_OR_TARGET = "sourceOrTarget";
   
   // linkType for filtering
   public static final String LINK_TYPE = "linkType";
   
   // baseline URI
   public static final String BASELINE = "baseline";
   
}
