/*
 * Adds the artifact property, whose URI is the RRM collection namespace plus artifact. It is
 * created in the m_model field inherited from RRMModel.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Property;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class RRMCollection extends RRMModel {
	/**
	 * The namespace of the vocabulary as a string 
	 */
    public static final String NS = XmlNamespaces.RRMCollection.getURL();
    
    public static String getURI() {
        return NS;
    }
    

    public static final Property artifact = m_model.createProperty(getURI(), "artifact");
		
}
