/*
 * Defines an RDF vocabulary of three resources and ten properties under the
 * XmlNamespaces.RRMMultiRequest URL, with names for request and response parts such as method,
 * headers, content and status code. Unlike the other vocabulary classes, it does not extend
 * RRMModel. Its terms are created in its own private model, which is separate from the model that
 * initialiseRRMModel returns.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class RRMMultiRequest {
    
    public static Model initialiseRRMModel()
    {
        // Each call builds a new model with prefixes for the XmlNamespaces.RRMBase and
        // RRMMultiRequest namespaces; the result shares nothing with m_model below.
        Model rrmModel = ModelFactory.createDefaultModel();
        PrefixMapping RRMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.RRMBase.getPrefix(), 
                 XmlNamespaces.RRMBase.getURL());
        PrefixMapping MultiRequestPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.RRMMultiRequest.getPrefix(), 
                XmlNamespaces.RRMMultiRequest.getURL());

        rrmModel.setNsPrefixes(RRMPrefixMapping);
        rrmModel.setNsPrefixes(MultiRequestPrefixMapping);
        return rrmModel;
    }
    
    /**
     * A plain default model with no prefixes; it must stay above the terms that use it, because
     * static fields initialise in textual order and this field would still be null for any term
     * declared earlier.
     */
    private static Model m_model = ModelFactory.createDefaultModel();
    
    
    public final static String NS = XmlNamespaces.RRMMultiRequest.getURL();

    public static String getURI() {
        return NS;
    }

    public final static Resource NAMESPACE = m_model.createResource(NS);

    public final static Resource multiRequestClass = m_model.createResource(getURI() + "MultiRequest");
    public final static Resource multiResponseClass = m_model.createResource(getURI() + "MultiResponse");

    public final static Property httpHeader = m_model.createProperty(getURI(),  "httpHeader");
    public final static Property httpHeadeName = m_model.createProperty(getURI(),  "httpHeaderName");
    public final static Property httpHeaderValue = m_model.createProperty(getURI(),  "httpHeaderValue");
    public final static Property httpMethod = m_model.createProperty(getURI(),  "httpMethod");
    public final static Property contentType = m_model.createProperty(getURI(),  "contentType");
    public final static Property requestContent = m_model.createProperty(getURI(),  "requestContent");
    
    public final static Property statusCode = m_model.createProperty(getURI(),  "statusCode");
    public final static Property reasonPhrase = m_model.createProperty(getURI(),  "reasonPhrase");
    public final static Property httpVersion = m_model.createProperty(getURI(),  "httpVersion");
    public final static Property responseContent = m_model.createProperty(getURI(),  "responseContent");

}
