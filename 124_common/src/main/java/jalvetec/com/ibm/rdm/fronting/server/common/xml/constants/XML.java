/*
 * Holds the XML namespace, a wildcard namespace string and the lang attribute name.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.xml.constants;

public interface XML {
	
	public final String WILDCARD_NAMESPACE = "*";
	
	final String NAMESPACE = "xml";
	final String NAMESPACE_URI = "http://www.w3.org/XML/1998/namespace";
	
	final String ATTR_LANG = "lang";
}
