package com.ibm.rdm.fronting.server.common.resource.descriptor;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Represents the Resource Descriptor meta-data on a resource in the RRM model.
 */
public class ResourceDescriptor {

	private static final String RDF_TYPE = "ResourceDescriptor";
	
	/** Placeholder URL that stands in for an empty about URL. */
	public static final String EMPTY_URL_PLACEHOLDER = "http://emptyAboutUrlWorkaround";
	
	/** The empty string. */
	public static final String EMPTY_STRING = "";
	
	/** The string handle used to configure RDF/XML-ABBREV output from Jena */
	public static final String RDF_XML_ABBREV = "RDF/XML-ABBREV";

	
	/**
	 * Shared model used only to mint the static resources and properties below; it is never
	 * populated with descriptor data.
	 */
	private static Model m_model = ModelFactory.createDefaultModel();
	
	/*
	 * The Resource Descriptor namespace.
	 */
	public static final String NS = XmlNamespaces.RRMResourceDescriptor.getURL();
	
	public static String getURI() {
		return NS;
	}
	
	/**
	 * Static initializers run in declaration order, so m_model and NS must stay above these
	 * fields.
	 */
	public static final Resource NAMESPACE = m_model.createResource( NS );
	
	public static final Resource resDescClass = m_model.createResource(getURI() + "resourceDescriptor" );
	
	public static final Resource resDescAttributeClass = m_model.createResource(getURI() + "attribute" );
	
	public static final Property attributeGroup = m_model.createProperty( getURI(), "attributeGroup" );

	public static final Property parentFolder = m_model.createProperty( getURI(), "parentFolder" );

	public static final Property tag = m_model.createProperty( getURI(), "tag" );

	public static final Property commentFeed = m_model.createProperty( getURI(), "commentFeed" );

	public static final Property commentCount = m_model.createProperty( getURI(), "commentCount" );

	public static String getRdfTypeURL() {
		return XmlNamespaces.RRMBase.getURL() + RDF_TYPE;
	}

	/**
	 * Convenience method. Parses an input stream into a jena model. Assumes the data is in RDF/XML format.
	 * 
	 * @param modelStream
	 * 		The inputStream containing the rdf/xml.
	 * @param descriptorFor
	 * 		The uri of the element this resource descriptor is about.
	 * 
	 * @return 
	 * 		The resulting model. The parsing is done using the jena rdf/xml parser.
	 */
	public static Model parseModel( InputStream modelStream, String descriptorFor ) {
		
		// Each call starts from a fresh model carrying the RRM prefixes, so nothing is shared
		// between parses.
		Model rdfModel = initializeRRMModel();
		
		//descriptorFor will be the "about" attribute
		rdfModel.read(modelStream, 
				descriptorFor, 
				null);
		
		return rdfModel;
	}
	
	/**
	 * Convenience method.
	 * 
	 * @param rdfModel
	 * 		The model that is to be converted into the string form.
	 * 
	 * @return
	 * 		An xml string that represents the given model.
	 */
	public static String getXmlString( Model rdfModel ) {
		ByteArrayOutputStream newModelContent = new ByteArrayOutputStream();			
		
		rdfModel.write(newModelContent, RDF_XML_ABBREV );
		
		try {
			// UTF-8 is always supported by the JVM, so the null return is not reached in practice.
			return newModelContent.toString( "UTF-8" );
		}
		catch( UnsupportedEncodingException e ) {
			return null;
		}
	}
	
	/**
	 * Creates an empty RRM Jena model.
	 * 
	 * @return 
	 * 		An empty Jena Model that is the base of any RRM model, with the Resource Descriptor,
	 * 		JFS and DC terms namespace prefixes set.
	 */
	public static Model initializeRRMModel() {

		// Prefixes are registered so abbreviated RDF/XML output uses the RD, JFS and DC terms
		// prefixes rather than generated ones.
		final Model rrmModel = ModelFactory.createDefaultModel();
		
		//Set up the namespace of the RD
		final PrefixMapping RRMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.RRMResourceDescriptor.getPrefix(), XmlNamespaces.RRMResourceDescriptor.getURL());
		
		//Set up the JFS namespace
		final PrefixMapping JFSPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Jfs.getPrefix(), XmlNamespaces.Jfs.getURL());
		
		//Set up the dc terms namespace
		final PrefixMapping DCTermsPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.DcTerms.getPrefix(), DCTerms.getURI());
		
		// setNsPrefix returns the model itself, so these calls re-apply the same model's mappings
		// and add no new prefixes.
		rrmModel.setNsPrefixes(DCTermsPrefixMapping);
		rrmModel.setNsPrefixes(RRMPrefixMapping);
		rrmModel.setNsPrefixes(JFSPrefixMapping);
		
		return rrmModel;
	}
	
}
