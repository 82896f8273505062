/*
 * Exposes the OSLC RM namespace and its rmServiceProviders property as Jena terms, built once in a
 * static model when the class loads.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class OslcRmV10 {

	private static Model m_model = ModelFactory.createDefaultModel();
		
	/*
	 * The namespace of the vocabulary as a string
	 */
    public static final String NS = XmlNamespaces.OSLC_RM.getURL();
    
    /**
     * Hands back a new empty model with no prefixes set. The static model that holds the constants
     * is not changed.
     */
    public static Model initialiseRRMModel()
    {
    	return ModelFactory.createDefaultModel();	
    }
    
    public static String getURI() {
        return NS;
    }
    
    /** <p>The namespace of the vocabulary as a resource</p> */
    public static final Resource NAMESPACE = m_model.createResource( NS );
    
        
    public static final Property rmServiceProviders = m_model.createProperty(getURI(), "rmServiceProviders");


}
