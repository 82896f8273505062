/*
 * Holds the shared Jena model that the vocabulary subclasses use to create their terms, along with
 * Dublin Core term URIs and the title and description properties. initialiseRRMModel builds a new
 * default model and binds six namespace prefixes in it. The static field m_model keeps one such
 * model, and subclasses read it from their own static initialisers, which run only after this
 * class has initialised.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.XSD;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

/**
 * The core RDM model ie property names
 */
public class RRMModel {
    final public static String DC_TERMS_TITLE = "http://purl.org/dc/terms/title";
    final public static String DC_TERMS_DESCRIPTION = "http://purl.org/dc/terms/description";
    final public static String DC_TERMS_IDENTIFIER = "http://purl.org/dc/terms/identifier";
    public static Model initialiseRRMModel()
    {
        // setNsPrefix returns the model's own PrefixMapping, so each mapping variable below refers
        // to this same model, and the setNsPrefixes calls apply prefixes that are already present.
        Model rrmModel = ModelFactory.createDefaultModel();
        PrefixMapping RRMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.RRS30.getPrefix(), 
                XmlNamespaces.RRS30.getURL());
        PrefixMapping JFSPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Jfs.getPrefix(), 
                XmlNamespaces.Jfs.getURL());
        PrefixMapping DCTermsPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.DcTerms.getPrefix(), 
                DCTerms.getURI());
        PrefixMapping DCPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Dc.getPrefix(), 
                DC.getURI());
        PrefixMapping XSPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.XS.getPrefix(), XSD.getURI());
        
        PrefixMapping HTML4PrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Html40.getPrefix(), XmlNamespaces.Html40.getURL());

        rrmModel.setNsPrefixes(DCPrefixMapping);
        rrmModel.setNsPrefixes(DCTermsPrefixMapping);

        rrmModel.setNsPrefixes(RRMPrefixMapping);
        rrmModel.setNsPrefixes(JFSPrefixMapping);
        rrmModel.setNsPrefixes(XSPrefixMapping);
        rrmModel.setNsPrefixes(HTML4PrefixMapping);
        return rrmModel;
    }
    
    /**
     * Must be declared before title and description, which read it while the class initialises; if
     * it were declared below them, they would see null.
     */
    protected static Model m_model = initialiseRRMModel();
    
    final public static String RDF_XML_ABBREV = "RDF/XML-ABBREV";
    
    final public static Property title = m_model.createProperty(DCTerms.getURI(), "title");
    final public static Property description = m_model.createProperty(DCTerms.getURI(), "description");

    
    public final static String EMPTY_URL_PLACEHOLDER = "http://emptyAboutUrlWorkaround";

}
