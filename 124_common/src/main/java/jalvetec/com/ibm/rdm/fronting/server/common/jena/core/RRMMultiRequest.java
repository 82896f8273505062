/*
 * Defines the vocabulary for carrying several HTTP requests and their responses in RDF. A factory
 * returns a new model with the RRM base and multi-request prefixes, and static handles give
 * classes and properties in the multi-request namespace. Requests and responses are typed with the
 * MultiRequest and MultiResponse classes. Requests are described by header, method, content type
 * and body properties; responses by status code, reason phrase, version and content. The handles
 * are created in a private model without prefixes, so they carry only their URIs.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.PrefixMapping;

import jalvetec.com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class RRMMultiRequest {
	/**
	 * Unlike RRMModel's method of the same name, this binds only two prefixes. Other namespaces
	 * therefore appear as full URIs or writer-generated prefixes when the model is written.
	 */
	public static Model initialiseRRMModel() {
		
		Model rrmModel;
		rrmModel = ModelFactory.createDefaultModel();
		PrefixMapping RRMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.RRMBase.getPrefix(), XmlNamespaces.RRMBase.getURL());
		PrefixMapping MultiRequestPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.RRMMultiRequest.getPrefix(), XmlNamespaces.RRMMultiRequest.getURL());
		rrmModel.setNsPrefixes(RRMPrefixMapping);
		rrmModel.setNsPrefixes(MultiRequestPrefixMapping);
		return rrmModel;
	
	
	
	}

	/**
	 * Must stay above NS and the constants, because static fields initialise in textual order.
	 * Otherwise createResource would run on a null model.
	 */
	private static Model m_model = ModelFactory.createDefaultModel();

	public static final String NS = XmlNamespaces.RRMMultiRequest.getURL();

	public static String getURI() {
		return NS;
	}

	public static final Resource NAMESPACE = m_model.createResource(NS);

	/**
	 * Class URIs are NS followed directly by the local name, e.g. NS + "MultiResponse".
	 * createProperty below forms property URIs the same way.
	 */
	public static final Resource multiRequestClass = m_model.createResource(getURI() + "MultiRequest");
	public static final Resource multiResponseClass = m_model.createResource(getURI() + "MultiResponse");

	/**
	 * Java field names do not always match the local names. The field httpHeadeName below yields
	 * the URI ending in httpHeaderName, so search serialised RDF by the local name.
	 */
	public static final Property httpHeader = m_model.createProperty(getURI(), "httpHeader"); // an
																							// http
																							// header
	public static final Property httpHeadeName = m_model.createProperty(getURI(), "httpHeaderName"); // name
																									// of
																									// the
																									// http
																									// header
	public static final Property httpHeaderValue = m_model.createProperty(getURI(), "httpHeaderValue"); // value
																										// of
																										// the
																										// http
																										// header
	public static final Property httpMethod = m_model.createProperty(getURI(), "httpMethod"); // http
																								// method
																								// name,
																								// e.g.
																								// POST
																								// or
																								// GET
	public static final Property contentType = m_model.createProperty(getURI(), "contentType"); // content
																								// type
																								// of
																								// the
																								// request
																								// body
	public static final Property requestContent = m_model.createProperty(getURI(), "requestContent"); // content
																									// body
																									// of
																									// the
																									// request
	public static final Property statusCode = m_model.createProperty(getURI(), "statusCode"); // the
																								// status
																								// code
																								// of
																								// the
																								// response,
																								// e.g.
																								// 200
	public static final Property reasonPhrase = m_model.createProperty(getURI(), "reasonPhrase"); // the
																									// reason
																									// phrase
																									// of
																									// the
																									// response

	public static final Property httpVersion = m_model.createProperty(getURI(), "httpVersion"); // the
																								// http
																								// version
																								// of
																								// the
																								// response
	public static final Property responseContent = m_model.createProperty(getURI(), "responseContent"); // the
																										// response
																										// content,
																										// may
																										// be
																										// an
																										// RRM
																										// rdf/xml
																										// representation

}
