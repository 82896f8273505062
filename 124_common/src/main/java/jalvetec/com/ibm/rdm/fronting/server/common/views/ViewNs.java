/*
 * Static registry of namespace prefixes used across the server code. initialise records the server
 * base and fills a prefix-to-namespace map, which the other methods read to set prefixes on a Jena
 * model, shorten URIs to prefix:local form, and write an rdf:RDF opening tag or a SPARQL PREFIX
 * block. initialise must run before any reader: until then the map is empty and SERVER and
 * TYPES_NAMESPACE are null. The map is a single static HashMap shared by every caller.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.views;

import com.hp.hpl.jena.rdf.model.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jalvetec.com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class ViewNs
{
  
  public static String SERVER;
  
  // those that need to be initialised at runtime:
  private static final String TYPES_NAMESPACE_PREFIX = "rt";
  /**
   * Server base followed by "/types/", registered under the prefix "rt" once initialise runs.
   */
  public static String TYPES_NAMESPACE;

  // those that do not:
  private static final String XSD_NAMESPACE_PREFIX = XmlNamespaces.Xsd.getPrefix();
  private static final String XSD_NAMESPACE = XmlNamespaces.Xsd.getURL();
  private static final String RQL_NAMESPACE_PREFIX = XmlNamespaces.Rql.getPrefix();
  private static final String RQL_NAMESPACE = XmlNamespaces.Rql.getURL();
  private static final String RESULT_NAMESPACE_PREFIX = XmlNamespaces.RqlResult.getPrefix();
  private static final String RESULT_NAMESPACE = XmlNamespaces.RqlResult.getURL();
  public static final String DC_TERMS_NAMESPACE_PREFIX = XmlNamespaces.DcTerms.getPrefix();
  public static final String DC_TERMS_NAMESPACE = XmlNamespaces.DcTerms.getURL();
  private static final String OWL_NAMESPACE_PREFIX = XmlNamespaces.OWL.getPrefix();
  private static final String OWL_NAMESPACE = XmlNamespaces.OWL.getURL();
  public static final String RM_NAMESPACE_PREFIX = XmlNamespaces.RRS30.getPrefix();
  public static final String RM_NAMESPACE = XmlNamespaces.RRS30.getURL();
  private static final String RM_TYPES_NAMESPACE_PREFIX = XmlNamespaces.RRS30Types.getPrefix();
  private static final String RM_TYPES_NAMESPACE = XmlNamespaces.RRS30Types.getURL();
  private static final String RDF_NAMESPACE_PREFIX = XmlNamespaces.Rdf.getPrefix();
  private static final String RDF_NAMESPACE = XmlNamespaces.Rdf.getURL();
  private static final String NAV_NAMESPACE_PREFIX = XmlNamespaces.RRMNavigation.getPrefix();
  private static final String NAV_NAMESPACE = XmlNamespaces.RRMNavigation.getURL();
  private static final String JFS_NAMESPACE_PREFIX = XmlNamespaces.Jfs.getPrefix();
  private static final String JFS_NAMESPACE = XmlNamespaces.Jfs.getURL();
  private static final String RRM_COLLECTION_NAMESPACE_PREFIX = XmlNamespaces.RRMCollection.getPrefix();
  private static final String RRM_COLLECTION_NAMESPACE = XmlNamespaces.RRMCollection.getURL();

  
  /**
   * Prefix to namespace URI; filled only by initialise through ns.
   */
  private static Map<String, String> map = new HashMap<String, String>();

  /**
   * Calling again replaces SERVER and the "rt" entry and puts the fixed entries again; if two
   * namespaces share a prefix, the later put wins.
   */
  public static void initialise(String server)
  {
    SERVER = server;
    TYPES_NAMESPACE = SERVER + "/types/";

    ns(XSD_NAMESPACE_PREFIX, XSD_NAMESPACE);
    ns(RQL_NAMESPACE_PREFIX, RQL_NAMESPACE);
    ns(RESULT_NAMESPACE_PREFIX, RESULT_NAMESPACE);
    ns(DC_TERMS_NAMESPACE_PREFIX, DC_TERMS_NAMESPACE);
    ns(OWL_NAMESPACE_PREFIX, OWL_NAMESPACE);
    ns(RM_NAMESPACE_PREFIX, RM_NAMESPACE);
    ns(RM_TYPES_NAMESPACE_PREFIX, RM_TYPES_NAMESPACE);
    ns(RDF_NAMESPACE_PREFIX, RDF_NAMESPACE);
    ns(TYPES_NAMESPACE_PREFIX, TYPES_NAMESPACE);
    ns(NAV_NAMESPACE_PREFIX, NAV_NAMESPACE);
    ns(JFS_NAMESPACE_PREFIX, JFS_NAMESPACE);
    ns(RRM_COLLECTION_NAMESPACE_PREFIX, RRM_COLLECTION_NAMESPACE);
  }

	/**
	 * Returns a sorted copy, so generated XML and PREFIX blocks list prefixes alphabetically
	 * whatever the HashMap order.
	 */
	public static List<String> getPrefixes()
	{
		List<String> prefixes = new ArrayList<String>(map.keySet());
		Collections.sort(prefixes);
		return prefixes;
	}

	public static void setPrefixes(Model model)
	{
		for(Map.Entry<String, String> entry : map.entrySet())
		{
			String prefix = entry.getKey();
			String ns = entry.getValue();
			model.setNsPrefix(prefix, ns);
		}
	}

	public static String getNamespace(String prefix)
	{
		return map.get(prefix);
	}
  
  private static void ns(String prefix, String ns)
  {
    map.put(prefix, ns);
  }

  /**
   * Returns the first registered namespace that url starts with, in HashMap iteration order, so
   * when one namespace starts with another either may match; the "rt" namespace plus "Foo" gives
   * "rt:Foo". URLs matching no namespace come back unchanged.
   */
  public static String toPrefixForm(String url)
  {
    for (Map.Entry<String, String> entry : map.entrySet())
    {
      String prefix = entry.getKey();
      String ns = entry.getValue();
      if (url.startsWith(ns))
      {
        return prefix + ":" + url.substring(ns.length());
      }
    }
    return url;
  }
  
  /**
   * Writes only the opening tag: xml:base appears only when a base is given, followed by one xmlns
   * attribute per registered prefix; the caller writes the element content and closing tag.
   */
  public static String getRdfElement(String xmlBase)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("<rdf:RDF\n");
    if (xmlBase != null)
    {
      sb.append(" xml:base=\"" + xmlBase + "\"" + "\n");
    }
    for (String prefix : getPrefixes())
    {
      sb.append(" xmlns:" + prefix + "=\"" + getNamespace(prefix) + "\"\n");
    }
    sb.append(">\n");
    return sb.toString();
  }

  /**
   * One "PREFIX p:<namespace>" line per registered prefix, in sorted order; empty before
   * initialise.
   */
  public static String getPrefixBlock()
  {
    StringBuilder sb = new StringBuilder();
    for (String prefix : getPrefixes())
    {
      sb.append("PREFIX " + prefix + ":<" + getNamespace(prefix) + ">\n");
    }
    return sb.toString();
  }
  
  
  
}
