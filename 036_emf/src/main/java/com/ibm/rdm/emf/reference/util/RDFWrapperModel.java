/*
 * Defines the RDF vocabulary shared by the wrapper serialiser and parser: a namespace constant, a
 * resource for the reference element class, and Jena properties in the reference, Dublin Core
 * terms and link namespaces. initialiseRRMModel hands out a fresh model with those prefixes
 * registered, while the constants are minted once from a private static model.
 */
package com.ibm.rdm.emf.reference.util;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.repository.client.query.model.QueryNamespace;

public class RDFWrapperModel {

    /**
     * Must stay declared above the constants that call createResource and createProperty on it;
     * static fields initialise in textual order, so moving it lower would leave it null while they
     * are built.
     */
    private static Model m_model = ModelFactory.createDefaultModel();

    /**
     * Each call returns a new, independent model, so the writer and the reader in
     * ReferenceElementUtil never share statements; only prefix mappings are set up here.
     */
    public static Model initialiseRRMModel() {
        Model rrmModel = ModelFactory.createDefaultModel();
        rrmModel.setNsPrefixes(rrmModel.setNsPrefix("reference", getURI()));
        rrmModel.setNsPrefixes(rrmModel.setNsPrefix(QueryNamespace.DC.getNamespaceVariable(),
                QueryNamespace.DC.getNamespaceUrl()));
        rrmModel.setNsPrefixes(rrmModel.setNsPrefix("rrm", "http://www.ibm.com/xmlns/rrm/1.0/"));
        return rrmModel;
    }

    public static final String NS = "http://galbenia.net/xmlns/alm/rm/Reference/v0.1#";

    public static String getURI() {
        return NS;
    }
    
    public static String getDCTermsURI() {
        return "http://purl.org/dc/terms/";
    }

    public static final Resource NAMESPACE = m_model.createResource(NS);

    // classes
    public static final Resource referenceElementClass = m_model.createResource(getURI() + "ReferenceElement");

    // properties
    public static final Property reference = m_model.createProperty(getURI(), "reference");
    public static final Property dcidentifer = m_model.createProperty(getDCTermsURI(), "identifier");
    public static final Property dcdescription = m_model.createProperty(getDCTermsURI(), "description");
    public static final Property dctitle = m_model.createProperty(getDCTermsURI(), "title");
    public static final Property link_hasLink = m_model.createProperty("http://www.ibm.com/xmlns/rrm/1.0/", "hasLink");
    public static final Property link_link = m_model.createProperty("http://www.ibm.com/xmlns/rrm/1.0/", "link");
    public static final Property link_linkTarget = m_model.createProperty("http://www.ibm.com/xmlns/rrm/1.0/", "linkTarget");
    /**
     * Holds the link target in relative form next to link_linkTarget; the parser reads it after
     * link_linkTarget, so it overrides that value.
     */
    public static final Property link_linkTarget_20 = m_model.createProperty("http://www.ibm.com/xmlns/rrm/1.0/", "href");
    public static final Property link_title = m_model.createProperty("http://www.ibm.com/xmlns/rrm/1.0/", "title");
    public static final Property link_relationship = m_model.createProperty("http://www.ibm.com/xmlns/rrm/1.0/", "relationship");
}
