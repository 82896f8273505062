package com.ibm.rdm.fronting.server.config.index;

/**
 * Represents an OSLC Text Index files which describes the current indexes
 * available in the system.
 */
public class IndexResource {

	/**
	 * Qualified element and attribute names compared against SAX qName values, so the prefixes
	 * must match the document exactly.
	 */
	public static final String XML_SCHEMA = "jrsi:indexSpecification";
	public static final String TEXT_XML_SCHEMA = "textIndexSpecification";
	public static final String TEXT_FIELDS = "fields";

	public static final String NAMESPACE = "namespace";

	private final String namespace;
	
	/**
	 * Constructs a new IndexResource
	 * @param namespace the namespace is the primary key for the indexes defined
	 *        within
	 */
	public IndexResource(String namespace){
		this.namespace = namespace;
	}
	
	
	/**
	 * Returns the Namespace associated with this IndexResource
	 * @return namespace 
	 */
	public String getNamespace() {
		return namespace;
	}

}
