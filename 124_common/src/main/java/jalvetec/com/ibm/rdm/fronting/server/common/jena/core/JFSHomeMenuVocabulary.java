package jalvetec.com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

import jalvetec.com.ibm.rdm.fronting.server.common.XmlNamespaces;

/**
 * Wrapper class for the JFS Home Menu Namespace. Consists of an RDF model and a number of
 * attributes representing JFS Home Menu resources and properties. See the Javadoc of com.hp.hpl.jena.rdf.model
 * for information on using the Attributes of the class. 
 *
 */
public class JFSHomeMenuVocabulary {
	/**
	 * Must stay declared above the resource and property fields that are created from it during
	 * static initialisation.
	 */
	private static Model m_model = ModelFactory.createDefaultModel();

	public static final String NS = XmlNamespaces.JfsUi.getURL();

	public static String getURI() {
		return NS;
	}

	public static final Resource NAMESPACE = m_model.createResource(NS);
	/**
	 * The class URIs are plain concatenations of NS and the local name, so they only form proper
	 * URIs if NS ends in a separator.
	 */
	public static final Resource itemClass = m_model.createResource(getURI() + "MenuItem");
	public static final Resource allItemsClass = m_model.createResource(getURI() + "all-items");
	/**
	 * The Java field is named url, but the RDF local name is "link". Anything that serialises this
	 * property writes "link".
	 */
	public static final Property url = m_model.createProperty(getURI(), "link");
}
