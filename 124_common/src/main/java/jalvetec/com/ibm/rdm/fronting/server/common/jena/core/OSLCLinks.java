/*
 * Supplies the RDF terms used to describe requirements and their link collections, in both the
 * OSLC_RM and OSLC RM 2.0 namespaces, along with DC Terms metadata properties. Terms are created
 * once from a private Jena model when the class loads. The two factory methods each return a new
 * model carrying the prefixes for one of the two versions, so a caller picks the model and the
 * matching requirement class together.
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

public class OSLCLinks {
	
	/**
	 * These strings equal the local names of the four collection properties below, so both must be
	 * kept in step if either side is renamed.
	 */
	static public final String VALIDATED_BY_COLLECTION = 	"validatedByCollection";
	static public final String IMPLEMENTED_BY_COLLECTION = "implementedByCollection";
	static public final String MANAGED_BY_COLLECTION = 	"managedByCollection";
	static public final String RELATED_DEFECT_COLLECTION = "relatedDefectCollection";

	
	/**
	 * Prefix set for the older form: Rdf, the Dc prefix bound to the DC Terms URL, CALM and
	 * OSLC_RM. Each call returns a new model, so callers don't share statements.
	 */
	public static Model initialiseRRMModel(){
		Model rrmModel = ModelFactory.createDefaultModel();
		PrefixMapping RDFPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Rdf.getPrefix(),XmlNamespaces.Rdf.getURL());
		PrefixMapping DCTermsPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Dc.getPrefix(), XmlNamespaces.DcTerms.getURL());
		PrefixMapping CALMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.CALM.getPrefix(), XmlNamespaces.CALM.getURL());
		PrefixMapping RMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.OSLC_RM.getPrefix(), XmlNamespaces.OSLC_RM.getURL());
		rrmModel.setNsPrefixes(RDFPrefixMapping);
		rrmModel.setNsPrefixes(DCTermsPrefixMapping);
		rrmModel.setNsPrefixes(CALMPrefixMapping);
		rrmModel.setNsPrefixes(RMPrefixMapping);
		return rrmModel;
	}

	/**
	 * Same as initialiseRRMModel except that the RM prefix and URL come from OSLC_RM_20, and an
	 * OSLC Core prefix is added.
	 */
	public static Model initializeRRMModel20(){
		Model rrmModel = ModelFactory.createDefaultModel();
		PrefixMapping RDFPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Rdf.getPrefix(),XmlNamespaces.Rdf.getURL());
		PrefixMapping DCTermsPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Dc.getPrefix(), XmlNamespaces.DcTerms.getURL());
		PrefixMapping CALMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.CALM.getPrefix(), XmlNamespaces.CALM.getURL());
		PrefixMapping RMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.OSLC_RM_20.getPrefix(), XmlNamespaces.OSLC_RM_20.getURL());
		PrefixMapping OSLCPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.OSLC_Core.getPrefix(), XmlNamespaces.OSLC_Core.getURL());
		rrmModel.setNsPrefixes(RDFPrefixMapping);
		rrmModel.setNsPrefixes(DCTermsPrefixMapping);
		rrmModel.setNsPrefixes(CALMPrefixMapping);
		rrmModel.setNsPrefixes(RMPrefixMapping);
		rrmModel.setNsPrefixes(OSLCPrefixMapping);
		return rrmModel;
	}

	/**
	 * Must precede the term fields, because static fields initialise in text order and each of
	 * them calls this model.
	 */
	private static Model m_model = ModelFactory.createDefaultModel();

	public static final String NS = XmlNamespaces.OSLC_RM.getURL();

	public static String getURI() {
		return NS;
	}

	public static String getCALMURI() {
		return XmlNamespaces.CALM.getURL();
	}
	
	public static String getOSLC_CM_20_URI() {
		return XmlNamespaces.OSLC_CM_20.getURL();
	}

	public static String getOSLC_RM_20_URI() {
		return XmlNamespaces.OSLC_RM_20.getURL();
	}
	
	public static String getDCTermsUri() {
		return XmlNamespaces.DcTerms.getURL();
	}

	public static final Resource NAMESPACE = m_model.createResource(NS);
	public static final Resource requirementClass = m_model.createResource(getURI() + "Requirement");
	public static final Resource requirementCollectionClass = m_model.createResource(getURI() + "RequirementCollection");
	/**
	 * The 20 variants sit in the OSLC RM 2.0 namespace that initializeRRMModel20 prefixes, while
	 * the two above use NS, the namespace prefixed by initialiseRRMModel.
	 */
	public static final Resource requirementClass20 = m_model.createResource(getOSLC_RM_20_URI() + "Requirement");
	public static final Resource requirementCollectionClass20 = m_model.createResource(getOSLC_RM_20_URI() + "RequirementCollection"); 
	public static final Property implementedByCollection = m_model.createProperty(getCALMURI(),"implementedByCollection");
	public static final Property validatedByCollection = m_model.createProperty(getCALMURI(), "validatedByCollection");
	/**
	 * Unlike the two CALM properties above, these two live in the OSLC CM 2.0 namespace.
	 */
	public static final Property managedByCollection = m_model.createProperty(getOSLC_CM_20_URI(), "managedByCollection");
	public static final Property relatedDefectCollection = m_model.createProperty(getOSLC_CM_20_URI(), "relatedDefectCollection");
	/**
	 * DC Terms properties; both model factories bind this URL to the Dc prefix name.
	 */
	public static final Property dctermsContributor = m_model.createProperty(getDCTermsUri(), "contributor");
	public static final Property dctermsTitle = m_model.createProperty(getDCTermsUri(), "title");
	public static final Property dctermsCreator = m_model.createProperty(getDCTermsUri(), "creator");
	public static final Property dctermsModified = m_model.createProperty(getDCTermsUri(), "modified");
	public static final Property dctermsCreated = m_model.createProperty(getDCTermsUri(), "created");
	public static final Property dctermsDescription = m_model.createProperty(getDCTermsUri(), "description");
	public static final Property rmLinks = m_model.createProperty(getURI(), "links");
	/**
	 * Both are in the RDF namespace but with their own local names, so they are separate URIs from
	 * rdf:li and rdf:type.
	 */
	public static final Property rdfLiWORKAROUND = m_model.createProperty(XmlNamespaces.Rdf.getURL(), "liWORKAROUND");
	public static final Property rdfTypeWORKAROUND = m_model.createProperty(XmlNamespaces.Rdf.getURL(), "typeWORKAROUND");

}
