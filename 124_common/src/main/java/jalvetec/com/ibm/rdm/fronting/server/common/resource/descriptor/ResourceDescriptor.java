package jalvetec.com.ibm.rdm.fronting.server.common.resource.descriptor;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.vocabulary.DCTerms;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import jalvetec.com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class ResourceDescriptor {

	private final static String RDF_TYPE = "ResourceDescriptor";	 
	/**
	 * Public constant for callers to use as an about URL when the real one is empty.
	 */
	public final static String EMPTY_URL_PLACEHOLDER = "http://emptyAboutUrlWorkaround";
	public final static String EMPTY_STRING = "";
	public final static String RDF_XML_ABBREV   = "RDF/XML-ABBREV";

	/**
    * The model constructed to contain the triples 
    */
	
	private static Model m_model = ModelFactory.createDefaultModel();  
	/**
	 * Returns the resource descriptor namespace URI
	 * 
	 * @return the namespace URI
	 */
	public static String getURI()
	{
		// NS is declared below this method, but as a static field it is set by the time any call
		// can run.
		return NS;
	}

	/**
	 * Namespace URI <b>NS</b>.
	 */
	public static final String NS = XmlNamespaces.RRMResourceDescriptor.getURL();                  

	/**
	 * The namespace as resource.
	 */
	public static final Resource NAMESPACE = m_model.createResource( NS );

	/**
	 * Built from getURI, so NS must be initialised before these fields; they are declared after it
	 * for that reason.
	 */
	public static final Resource resDescClass = m_model.createResource( getURI() + "resourceDescriptor");

	public static final Resource resDescAttributeClass = m_model.createResource( getURI() + "attribute");
	
	public static final Property attributeGroup = m_model.createProperty( getURI(), "attributeGroup" );
    
	public static final Property parentFolder = m_model.createProperty( getURI(), "parentFolder" );

	public static final Property tag = m_model.createProperty( getURI(), "tag" );
	
    public static final Property commentFeed = m_model.createProperty( getURI(), "commentFeed" );

	public static final Property commentCount = m_model.createProperty( getURI(), "commentCount" );
	

	/**
	 * Get RDF:type URL qualified URI
	 * @return the RRM base namespace followed by the resource descriptor type
	 */
	public static String getRdfTypeURL() {
		return new StringBuilder(XmlNamespaces.RRMBase.getURL()).append(RDF_TYPE).toString();
	}
	
	/**
	 * Parse the stream into the model
	 * 
	 * @param modelStream the serialized model
	 * @param descriptorFor the base URI
	 * @return the parsed model
	 */
	public static Model parseModel(InputStream modelStream, String descriptorFor) {
		// The prefixes are set before reading, so a model written out later keeps the same short
		// names.
		Model rdfModel = initializeRRMModel();
		// A null language makes Jena parse the stream as RDF/XML; relative URIs in it resolve
		// against descriptorFor.
		rdfModel.read(modelStream, descriptorFor,null);
		return rdfModel;
	}
	
	/**
	 * Returns xml string for Resource Descriptor rdf model
	 * 
	 * @param rdfModel RDF model of the resource descriptor
	 * @return the model as UTF-8 string, or null if encoding fails
	 */
	public static String getXmlString(Model rdfModel) {

		ByteArrayOutputStream newModelContent = new ByteArrayOutputStream();
		rdfModel.write(newModelContent, RDF_XML_ABBREV);
		try {
			// UTF-8 is always supported, so the catch does not run and the null return is not
			// reached in practice.
			return newModelContent.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// should never get here;
		}
		return null;

	}
	
	/** 
	 * Initialize rrm model context
	 * 
	 * @return a new model with the namespace prefixes set
	 */
	public static Model initializeRRMModel() {
		// initialize the requirement model
		Model rrmModel = ModelFactory.createDefaultModel();

		// set up the namespaces
		PrefixMapping RRMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.RRMResourceDescriptor.getPrefix(), XmlNamespaces.RRMResourceDescriptor.getURL());
		// Each setNsPrefix returns the model itself, so the setNsPrefixes calls below reapply
		// prefixes that are already set.
		PrefixMapping JFSPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Jfs.getPrefix(),XmlNamespaces.Jfs.getURL());
		PrefixMapping DCTermsPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.DcTerms.getPrefix(),DCTerms.getURI());
	    rrmModel.setNsPrefixes(DCTermsPrefixMapping);
	    rrmModel.setNsPrefixes(RRMPrefixMapping);
	    rrmModel.setNsPrefixes(JFSPrefixMapping);

		return rrmModel;
	}  

}
