/*
 * Names the terms for module bindings and numbering: one type resource and six properties, each
 * built in the m_model inherited from RRMModel under the XmlNamespaces.RRS30 URL.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class RRMModules extends RRMModel {
    public final static String NS = XmlNamespaces.RRS30.getURL();

    public static String getURI() {
        return NS;
    }

  
    //bindings
    public final static Resource bindingType = m_model.createResource(getURI() + "Binding");
    /**
     * createProperty(getURI(), name) yields the same URI as getURI() + name, so hasBinding's URI
     * is NS + "hasBinding", formed the same way as bindingType.
     */
    public final static Property hasBinding = m_model.createProperty(getURI(),  "hasBinding");
    public final static Property absNumber = m_model.createProperty(getURI(),  "absNumber");
    public final static Property paragraphNumber = m_model.createProperty(getURI(),  "paragraphNumber");
    public final static Property hasChild = m_model.createProperty(getURI(),  "hasChild");
    public final static Property containingModule =  m_model.createProperty(getURI(),  "containingModule");
    public final static Property numberingPolicy =  m_model.createProperty(getURI(),  "numberingPolicy");
    
}
