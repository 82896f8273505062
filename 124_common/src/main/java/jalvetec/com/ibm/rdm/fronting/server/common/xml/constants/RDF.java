/*
 * Holds the RDF syntax namespace, its prefix, element names and the about and resource attribute
 * names that the readers use to follow resource references.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.xml.constants;

public interface RDF {

	final String NAMESPACE = "rdf";
	final String NAMESPACE_URI = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	
	final String RDF = "RDF";
	final String DESCRIPTION = "Description";
	
	final String ATTR_ABOUT = "about";
	final String ATTR_RESOURCE = "resource";
}
