package jalvetec.com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

import jalvetec.com.ibm.rdm.fronting.server.common.XmlNamespaces;

/**
 * Wrapper class for the FOAF Namespace. Consists of an RDF model and a number of 
 * attributes representing FOAF resources and properties. See the Javadoc of com.hp.hpl.jena.rdf.model
 * for information on using the Attributes of the class. 
 *
 */
public class Foaf {

	/**
	 * Static fields initialise in the order they are written, so m_model must stay above every
	 * field that calls it. Moved below them, it would still be null when they run.
	 */
	private static Model m_model = ModelFactory.createDefaultModel();

	/**
	 * NS is set before NAMESPACE and the properties because they read it through getURI().
	 * Declared after them, it would still be null when they run.
	 */
	public static final String NS = XmlNamespaces.Foaf.getURL();

	public static String getURI() {
		return NS;
	}

	public static final Resource NAMESPACE = m_model.createResource(NS);
	/**
	 * Each property URI is NS followed by the local name, for example NS + "name".
	 */
	public static final Property name = m_model.createProperty(getURI(), "name");
	public static final Property nick = m_model.createProperty(getURI(), "nick");
	public static final Property mbox = m_model.createProperty(getURI(), "mbox");
	public static final Property img = m_model.createProperty(getURI(), "img");
}
