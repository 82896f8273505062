/*
 * Defines the RDF terms for a link collection: a class in the OSLC_RM namespace plus link
 * properties spread over the CALM, OSLC RM 2.0, OSLC CM 2.0 and RDFS namespaces. Terms are created
 * once from a private model at class load, while initialiseRRMModel hands out a new prefixed model
 * for each caller to fill and write.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.PrefixMapping;

import jalvetec.com.ibm.rdm.fronting.server.common.XmlNamespaces;

/**
 * Wrapper class for the OSLC-RM Namespace. Consists of an RDF model and a number of 
 * attributes representing OSLC resources and properties. See the Javadoc of com.hp.hpl.jena.rdf.model
 * for information on using the Attributes of the class. 
 * 
 *
 */


public class OSLCLinkCollection {
	
	/**
	 * Binds the Rdf, Rdfs, Dc, CALM and OSLC_RM prefixes; the Dc prefix is paired with the DC
	 * Terms URL, so DC Terms properties print under that prefix.
	 */
	public static Model initialiseRRMModel(){
		Model rrmModel = ModelFactory.createDefaultModel();
		PrefixMapping RDFPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Rdf.getPrefix(),XmlNamespaces.Rdf.getURL());
		PrefixMapping RDFSPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Rdfs.getPrefix(), XmlNamespaces.Rdfs.getURL());
		PrefixMapping DCTermsPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Dc.getPrefix(), XmlNamespaces.DcTerms.getURL());
		PrefixMapping CALMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.CALM.getPrefix(), XmlNamespaces.CALM.getURL());
		PrefixMapping RMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.OSLC_RM.getPrefix(), XmlNamespaces.OSLC_RM.getURL());
		rrmModel.setNsPrefixes(RDFPrefixMapping);
		rrmModel.setNsPrefixes(RDFSPrefixMapping);
		rrmModel.setNsPrefixes(DCTermsPrefixMapping);
		rrmModel.setNsPrefixes(CALMPrefixMapping);
		rrmModel.setNsPrefixes(RMPrefixMapping);
		return rrmModel;
	}

	/**
	 * Declared before the term fields, which use it during static initialisation; moving it below
	 * them would leave it null.
	 */
	private static Model m_model = ModelFactory.createDefaultModel();

	public static final String NS = XmlNamespaces.OSLC_RM.getURL();

	public static String getURI() {
		return NS;
	}

	/**
	 * These getters only read XmlNamespaces; the property fields below depend on them at class
	 * load.
	 */
	public static String getCALMURI() {
		return XmlNamespaces.CALM.getURL();
	}
	
	public static String getDCTermsUri() {
		return XmlNamespaces.DcTerms.getURL();
	}
	
	public static String getOSLC_CM_20_URI() {
		return XmlNamespaces.OSLC_CM_20.getURL();
	}
	
	public static String getOSLC_RM_20_URI() {
		return XmlNamespaces.OSLC_RM_20.getURL();
	}
	
	public static final Resource NAMESPACE = m_model.createResource(NS);
	public static final Resource linkCollectionClass = m_model.createResource(getURI() + "LinkCollection");
	public static final Property implementedBy = m_model.createProperty(getCALMURI(),"implementedBy");
	public static final Property validatedBy = m_model.createProperty(getCALMURI(), "validatedBy");
	/**
	 * The OSLC RM 2.0 and CM 2.0 namespaces used here have no prefix set in initialiseRRMModel.
	 */
	public static final Property trackedBy = m_model.createProperty(getOSLC_RM_20_URI(), "trackedBy");
	public static final Property relatedDefect = m_model.createProperty(getOSLC_CM_20_URI(), "relatedDefect");


	public static final Property rdfsLabel = m_model.createProperty(XmlNamespaces.Rdfs.getURL(), "label");


}
