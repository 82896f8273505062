/*
 * Declares, in the RRS30 namespace and in the model reached through RRMModel, the three properties
 * that describe a wrapped resource: its URI, its revision URI and its MIME type.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

import jalvetec.com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class RRMWrapperResource extends RRMModel {
	public static final String NS = XmlNamespaces.RRS30.getURL();
	public static final Resource NAMESPACE = m_model.createResource(NS);
	public static String getURI() { return NS; }
	
	public static final Property wrappedResourceURI = m_model.createProperty(getURI(), "wrappedResourceURI");
	public static final Property wrappedResourceRevisionURI = m_model.createProperty(getURI(), "wrappedResourceRevisionURI");
	public static final Property wrappedResourceMimeType = m_model.createProperty(getURI(), "wrappedResourceMimeType");
	
}
