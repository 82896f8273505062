package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

/**
 * Vocabulary definitions for alternate ID mappings.
 */
public class RRMAlternateID extends RRMModel {
    /** The namespace of the vocabulary as a string */
    public static final String NS = XmlNamespaces.RRS30.getURL();
    /**
     * Built from the shared m_model of RRMModel, so these resources and properties all belong to
     * that one model.
     */
    public static final Resource NAMESPACE = m_model.createResource( NS );
    /**
     * Plain string marker, not a resource in the vocabulary.
     */
    public static final String EMPTY_TYPE_PLACEHOLDER = "EMPTY_TYPE_PLACEHOLDER";


    /** returns the URI for this schema
     * @return the URI for this schema
     */
    public static String getURI() {
        return NS;
    }
    /**
     * @return A resource referring to the class of ID mappings
     */
    public static final Resource idMappingClass 	= m_model.createResource( getURI() + "idMapping" );
    
    /**
     * Class of project mappings, alongside idMappingClass in the same namespace.
     */
    public static final Resource projectMappingClass 	= m_model.createResource( getURI() + "projectMapping" );
    
    /**
     * @return A property linking between an alternate ID and a native representation.
     */
    public static final Property mapping = m_model.createProperty(getURI(), "mapping");
    
    /**
     * @return A property linking between an alternate ID and a particular resource on the Jazz server.
     */
    public static final Property resource = m_model.createProperty(getURI(), "resource");
    
    /**
     * @return A property linking between an alternate ID and link for previous revision of particular resource on the Jazz server.
     */
    public static final Property previousRevisionResource = m_model.createProperty(getURI(), "previousRevisionResource");

    /**
     * @return A property linking between an alternate ID and link for previous revision of particular resource on the Jazz server.
     */
    public static final Property previousRevision = m_model.createProperty(getURI(), "previousRevision");

    /**
     * @return A property for the context an alternate ID is associated with.
     */
    public static final Property associatedContext = m_model.createProperty(getURI(), "associatedContext");
    
    /**
     * A property for the type an alternate ID is associated with; compare with
     * EMPTY_TYPE_PLACEHOLDER for an absent type.
     */
    public static final Property associatedType = m_model.createProperty(getURI(), "associatedType");
    
    /**
     * @return the project this resource is associated with
     */
    public static final Property project = m_model.createProperty(getURI(), "project");
    /**
     * @return the config component this resource is associated with
     */
    public static final Property component = m_model.createProperty("http://open-services.net/ns/config#", "component");
    
    /**
     * @return A property for holding simplified attribute type
     */
    public static final Property simplifiedAttribute = m_model.createProperty( getURI(), "simplifiedAttribute");
    
    /**
     * The original* properties keep details of a value from before simplification: its XHTML form,
     * data type, attribute definition type, type reference, content type and maximum string
     * length.
     */
    public static final Property hasOriginalXhtmlValue= m_model.createProperty( getURI(), "hasOriginalXhtmlValue");
    
    public static final Property originalDataType= m_model.createProperty( getURI(), "originalDataType");
    
    public static final Property originalAttDefType= m_model.createProperty( getURI(), "originalAttDefType");
    
    public static final Property originalDataTypeReference = m_model.createProperty( getURI(), "originalDataTypeReference");
    
    public static final Property originalContentType = m_model.createProperty( getURI(), "originalContentType");
    
    public static final Property originalStringMaxLength = m_model.createProperty( getURI(), "originalStringMaxLength");
    
    /**
     * @return A property for holding simplified attribute's master attribute URI
     */
    public static final Property masterAttribute = m_model.createProperty( getURI(), "masterAttribute");
}
