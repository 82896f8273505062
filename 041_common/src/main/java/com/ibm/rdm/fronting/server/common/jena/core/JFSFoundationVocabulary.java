/*
 * Holds shared Jena terms in the Jfs namespace, built once at class load from the static m_model,
 * which only mints them and never receives statements of its own.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class JFSFoundationVocabulary
{
    private static Model m_model = ModelFactory.createDefaultModel();

    public static final String NS = XmlNamespaces.Jfs.getURL();
    
    public static String getURI() {
        return NS;
    }

    public final static Resource NAMESPACE = m_model.createResource(NS);

    /**
     * NS must stay above these fields: static fields initialise in source order, so getURI() here
     * reads the namespace already set.
     */
    public static final Property etag = m_model.createProperty(getURI(), "etag");
    public static final Property resourceContext = m_model.createProperty(getURI(), "resourceContext");
    public static final Property inBaseline = m_model.createProperty(getURI(), "inBaseline");
}
