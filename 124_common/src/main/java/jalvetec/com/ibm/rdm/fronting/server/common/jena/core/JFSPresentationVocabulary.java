package jalvetec.com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.PrefixMapping;

import jalvetec.com.ibm.rdm.fronting.server.common.XmlNamespaces;

/**
 * Wrapper class for the JFS Presentation Namespace. Consists of an RDF model and a number of 
 * attributes representing JFS Presentation resources and properties. See the Javadoc of com.hp.hpl.jena.rdf.model
 * for information on using the Attributes of the class. 
 *
 */
public class JFSPresentationVocabulary {
	/**
	 * Each call returns a new model with the Dublin Core and JFS presentation prefixes registered,
	 * so callers can add statements without touching the shared vocabulary model.
	 */
	public static Model initialiseCompactRenderingModel() {
		Model compactRenderModel = ModelFactory.createDefaultModel();
		// The Dc prefix is bound to the DcTerms URL rather than the Dc URL, so terms serialised
		// with this prefix are DC Terms.
		PrefixMapping dcTermsPrefixMapping = compactRenderModel.setNsPrefix(XmlNamespaces.Dc.getPrefix(), XmlNamespaces.DcTerms.getURL());
		PrefixMapping jfsPresentationPrefixMapping = compactRenderModel.setNsPrefix(XmlNamespaces.JfsPresentation.getPrefix(), XmlNamespaces.JfsPresentation.getURL());
		compactRenderModel.setNsPrefixes(dcTermsPrefixMapping);
		compactRenderModel.setNsPrefixes(jfsPresentationPrefixMapping);
		return compactRenderModel;
	}
	
	/**
	 * Must stay declared above NAMESPACE and the other fields that are created from it. The static
	 * method above it does not touch m_model.
	 */
	private static Model m_model = ModelFactory.createDefaultModel();

	public static final String NS = XmlNamespaces.JfsPresentation.getURL();

	public static String getURI() {
		return NS;
	}

	public static final Resource NAMESPACE = m_model.createResource(NS);
	public static final Resource compactRenderingClass = m_model.createResource(getURI() + "CompactRendering");
	public static final Property smallPreview = m_model.createProperty(getURI(), "smallPreview");
	public static final Property largePreview = m_model.createProperty(getURI(), "largePreview");
	public static final Property icon = m_model.createProperty(getURI(), "icon");
}
