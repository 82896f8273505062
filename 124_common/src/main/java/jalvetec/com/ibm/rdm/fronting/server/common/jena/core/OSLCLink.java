/*
 * Holds RDF terms in the RRMBase namespace, each created once from a private Jena model when the
 * class loads. It also builds fresh models that carry the RRMBase and RDFS prefixes for writing
 * link data.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.PrefixMapping;

import jalvetec.com.ibm.rdm.fronting.server.common.XmlNamespaces;

/**
 * Wrapper class for the RRM Base Namespace. Consists of an RDF model and a number of 
 * attributes representing RRM resources and properties. See the Javadoc of com.hp.hpl.jena.rdf.model
 * for information on using the Attributes of the class. 
 * 
 *
 */

public class OSLCLink {

	/**
	 * Returns a new, empty model on each call, so callers never share statements; only namespace
	 * prefixes are set, giving RRMBase and RDFS URIs short names when the model is written.
	 */
	public static Model initialiseRRMModel() {
		Model rrmModel = ModelFactory.createDefaultModel();
		PrefixMapping RRMBasePrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.RRMBase.getPrefix(), XmlNamespaces.RRMBase.getURL());
		PrefixMapping RDFSPrefix = rrmModel.setNsPrefix(XmlNamespaces.Rdfs.getPrefix(), XmlNamespaces.Rdfs.getURL());
		rrmModel.setNsPrefixes(RRMBasePrefixMapping);
		rrmModel.setNsPrefixes(RDFSPrefix);
		return rrmModel;
	}
	
	/**
	 * Must stay above the term fields, since static fields initialise in text order and those
	 * fields call methods on it.
	 */
	private static Model m_model = ModelFactory.createDefaultModel();

	public static final String NS = XmlNamespaces.RRMBase.getURL();

	public static String getURI() {
		return NS;
	}

	public static final Resource NAMESPACE = m_model.createResource(NS);
	/**
	 * Class URIs are built by plain string concatenation, so NS must already end with its
	 * separator.
	 */
	public static final Resource linksClass = m_model.createResource(getURI() + "Links");
	public static final Property link = m_model.createProperty(getURI(), "Link");
	public static final Property hasLinkType = m_model.createProperty(getURI(), "hasLinkType");
	public static final Property linkSource = m_model.createProperty(getURI(), "linkSource");
	public static final Property linkTarget = m_model.createProperty(getURI(), "linkTarget");
	public static final Resource friendStatusClass = m_model.createResource(getURI() + "FriendStatus");
	public static final Property friend = m_model.createProperty(getURI(), "friend");
	public static final Property responseCode = m_model.createProperty(getURI(), "responseCode");
}
