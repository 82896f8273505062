/*
 * Holds the OSLC Core vocabulary as Jena terms. Each constant is a resource or property whose URI
 * is the OSLC Core namespace followed by a local name. All of them are created once, when the
 * class loads, in one shared static model. Callers read the constants, and they can ask for a
 * fresh empty model to build data in.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class OslcCoreV10 {
	/**
	 * Static fields are set up in the order they are written, so this model and NS must stay above
	 * the constants that use them. If NS came later, getURI() would still return null while those
	 * constants were built.
	 */
	private static Model m_model = ModelFactory.createDefaultModel();
	
	public static final String NS = XmlNamespaces.OSLC_Core.getURL();
    
    /**
     * Returns a new empty model on each call, with no namespace prefixes set. It does not touch
     * the shared model that holds the constants.
     */
    public static Model initialiseRRMModel()
    {
    	return ModelFactory.createDefaultModel();	
    }
    
    public static String getURI() {
        return NS;
    }

    
    public static final Resource NAMESPACE = m_model.createResource( NS );
    public static final Resource ServiceProviderCatalogClass = m_model.createResource(getURI() + "ServiceProviderCatalog");
    public static final Resource ServiceProviderClass = m_model.createResource(getURI() + "ServiceProvider");
    public static final Resource QueryCapability = m_model.createResource(getURI() + "QueryCapability");
    public static final Resource CreationFactory = m_model.createResource(getURI() + "CreationFactory");
    /**
     * The field named Property holds a Resource. In the declarations below, Property in type
     * position still means the Jena Property type.
     */
    public static final Resource Property = m_model.createResource(getURI() + "Property");
    
    /**
     * createProperty joins the namespace and the local name, so this property's URI is NS followed
     * by serviceProviderCatalog.
     */
    public static final Property serviceProviderCatalog = m_model.createProperty(getURI(), "serviceProviderCatalog");
    public static final Property serviceProvider = m_model.createProperty(getURI(), "serviceProvider");
    public static final Property creation = m_model.createProperty(getURI(), "creation");
    public static final Property details = m_model.createProperty(getURI(), "details");      
    public static final Property queryBase = m_model.createProperty(getURI(), "queryBase");
    public static final Property queryCapability = m_model.createProperty(getURI(), "queryCapability");
    public static final Property resourceType = m_model.createProperty(getURI(), "resourceType");
    public static final Property resourceShape = m_model.createProperty(getURI(), "resourceShape");
    public static final Property instanceShape = m_model.createProperty(getURI(), "instanceShape");
    public static final Property property = m_model.createProperty(getURI(), "property");
    public static final Property valueType = m_model.createProperty(getURI(), "valueType");
    public static final Property propertyDefinition = m_model.createProperty(getURI(), "propertyDefinition");
    public static final Property range = m_model.createProperty(getURI(), "range");
    public static final Property occurs = m_model.createProperty(getURI(), "occurs");
    public static final Property name = m_model.createProperty(getURI(), "name");
    public static final Property nextPage = m_model.createProperty(getURI(), "nextPage");

    //Preview
    public static final Property Compact = m_model.createProperty(getURI(), "Compact");
    /**
     * Like Compact above, these preview terms are created with createProperty, so each is a
     * Property in the core namespace.
     */
    public static final Property smallPreview = m_model.createProperty(getURI(), "smallPreview");
    public static final Property largePreview = m_model.createProperty(getURI(), "largePreview");
    public static final Property Preview = m_model.createProperty(getURI(), "Preview");
    public static final Property document = m_model.createProperty(getURI(), "document");
    public static final Property icon = m_model.createProperty(getURI(), "icon");
    public static final Property hintWidth = m_model.createProperty(getURI(), "hintWidth");
    public static final Property hintHeight = m_model.createProperty(getURI(), "hintHeight");	

    public static final Property initialHeight = m_model.createProperty(getURI(), "initialHeight");	

}
