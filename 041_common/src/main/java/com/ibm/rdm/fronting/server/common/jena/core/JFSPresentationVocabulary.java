/*
 * Supplies a factory for new models prepared for writing compact renderings, plus the class and
 * property terms those renderings use in the JfsPresentation namespace. The factory and the static
 * terms are independent: the terms live on a separate static model and can be added to any model
 * the factory returns.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

/*
 *  This allows for creation of the model used for compact rendering
 */
public class JFSPresentationVocabulary {
    
    public static Model initialiseCompactRenderingModel() {
        
        Model compactRenderModel = ModelFactory.createDefaultModel(); 
        // The prefix name comes from Dc while the bound URL is DcTerms, so DCTerms properties
        // written from this model appear under the Dc prefix.
        PrefixMapping DCTermsPrefixMapping = compactRenderModel.setNsPrefix(XmlNamespaces.Dc.getPrefix(),XmlNamespaces.DcTerms.getURL());
        PrefixMapping JFSPresentationPrefixMapping = compactRenderModel.setNsPrefix(XmlNamespaces.JfsPresentation.getPrefix(),XmlNamespaces.JfsPresentation.getURL());
        compactRenderModel.setNsPrefixes(DCTermsPrefixMapping);
        compactRenderModel.setNsPrefixes(JFSPresentationPrefixMapping);
        
        return compactRenderModel;   
    }
    
    /**
     * Must precede NAMESPACE and the terms below, because static fields initialise in source
     * order.
     */
    private static Model m_model = ModelFactory.createDefaultModel();

    public static final String NS = XmlNamespaces.JfsPresentation.getURL();
    
    public static String getURI() {
        return NS;
    }

    public final static Resource NAMESPACE = m_model.createResource(NS);

    // Classes
    public static final Resource compactRenderingClass = m_model.createResource(getURI() + "CompactRendering");
    
    // Properties
    public static final Property smallPreview = m_model.createProperty(getURI(), "smallPreview");
    public static final Property largePreview = m_model.createProperty(getURI(), "largePreview");
    public static final Property icon = m_model.createProperty(getURI(), "icon");
}
