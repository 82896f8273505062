/*
 * Defines OSLC RM 2.0 terms, including the Requirement and RequirementCollection classes, as
 * constants in a static model. It also builds fresh models prepared for this vocabulary.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class OslcRmV20 {

	private static Model m_model = ModelFactory.createDefaultModel();
		
	/*
	 * The namespace of the vocabulary as a string
	 */
    public static final String NS = XmlNamespaces.OSLC_RM_20.getURL();
    
    public static Model initialiseRRMModel()
    {
    	// Each call gives a new model with the RM 2.0 and Core prefixes bound, so when the model
    	// is written out its terms use those short prefixes rather than prefixes the writer makes
    	// up.
    	Model rrmModel = ModelFactory.createDefaultModel();	
    	rrmModel.setNsPrefix(XmlNamespaces.OSLC_RM_20.getPrefix(), XmlNamespaces.OSLC_RM_20.getURL());
    	rrmModel.setNsPrefix(XmlNamespaces.OSLC_Core.getPrefix(), XmlNamespaces.OSLC_Core.getURL());
    	
    	return rrmModel;
    }
    
    public static String getURI() {
        return NS;
    }
    
    /** <p>The namespace of the vocabulary as a resource</p> */
    public static final Resource NAMESPACE = m_model.createResource( NS );
    /**
     * Both class URIs are NS plus the local name, for example NS followed by Requirement.
     */
    public static final Resource RequirementCollectionClass = m_model.createResource(getURI() + "RequirementCollection");
    public static final Resource RequirementClass = m_model.createResource(getURI() + "Requirement");

    public static final Resource QueryCapability = m_model.createResource(getURI() + "QueryCapability");

    
    public static final Property uses = m_model.createProperty(getURI(), "uses");
}
