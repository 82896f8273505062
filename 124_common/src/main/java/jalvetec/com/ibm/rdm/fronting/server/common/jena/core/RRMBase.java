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

public class RRMBase {
	/**
	 * Each call returns a new model with only the RRM base prefix registered.
	 */
	public static Model initialiseRRMLoggingModel(){
		Model rrmModel = ModelFactory.createDefaultModel();
		PrefixMapping RRMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.RRMBase.getPrefix(), XmlNamespaces.RRMBase.getURL());
		rrmModel.setNsPrefixes(RRMPrefixMapping);
		return rrmModel;
	}
	
	/**
	 * Must stay declared above NAMESPACE, linkClass and href, which are created from it during
	 * static initialisation.
	 */
	private static Model m_model = ModelFactory.createDefaultModel();

	public static final String NS = XmlNamespaces.RRMBase.getURL();

	public static String getURI() {
		return NS;
	}

	public static final Resource NAMESPACE = m_model.createResource(NS);
	/**
	 * The resource local name "link" is lower case. It is a different URI from OSLCLink's "Link"
	 * and "Links", which are built in the same namespace.
	 */
	public static final Resource linkClass = m_model.createResource(getURI() + "link");
	public static final Property href = m_model.createProperty(getURI(), "href");
}
