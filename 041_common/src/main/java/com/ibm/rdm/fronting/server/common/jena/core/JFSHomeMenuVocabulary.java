/*
 * Defines the Jena class and property terms for home-menu items in the JfsUi namespace, created
 * once at class load on a static model that is used only to mint them.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class JFSHomeMenuVocabulary {
    private static Model m_model = ModelFactory.createDefaultModel();

    public static final String NS = XmlNamespaces.JfsUi.getURL();
    
    public static String getURI() {
        return NS;
    }
    
    public final static Resource NAMESPACE = m_model.createResource(NS);

    public static final Resource itemClass = m_model
            .createResource(getURI() + "MenuItem");
    public static final Resource allItemsClass = m_model
            .createResource(getURI() + "all-items");

    /**
     * The field is named url but its term's local name is link, so serialized data shows link, not
     * url.
     */
    public static final Property url = m_model.createProperty(getURI(),
            "link");
    public static final Property resource = m_model.createProperty(getURI(),
            "resource");
}
