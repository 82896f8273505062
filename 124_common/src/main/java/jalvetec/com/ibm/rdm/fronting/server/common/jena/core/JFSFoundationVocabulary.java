package jalvetec.com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

import jalvetec.com.ibm.rdm.fronting.server.common.XmlNamespaces;

/**
 * Wrapper class for the JFS Foundation Namespace. Consists of an RDF model and a number of
 * attributes representing JFS resources and properties. See the Javadoc of com.hp.hpl.jena.rdf.model
 * for information on using the Attributes of the class. 
 *
 */
public class JFSFoundationVocabulary {
	/**
	 * Must stay declared above NAMESPACE, etag and resourceContext, which call it during static
	 * initialisation.
	 */
	private static Model m_model = ModelFactory.createDefaultModel();

	/**
	 * Must be set before the fields below, which read it through getURI() while the class
	 * initialises.
	 */
	public static final String NS = XmlNamespaces.Jfs.getURL();

	public static String getURI() {
		return NS;
	}

	public static final Resource NAMESPACE = m_model.createResource(NS);
	public static final Property etag = m_model.createProperty(getURI(), "etag");
	public static final Property resourceContext = m_model.createProperty(getURI(), "resourceContext");
}
