package com.ibm.rdm.fronting.server.common.tag;

/**
 * Holds the URL of a single tagged resource.
 */
public class TaggedResource {

    /**
     * The resource URL. It starts as null, and the accessors store and return it without any
     * check.
     */
    protected String resource;

    /**
     * Gets the value of the resource property.
     * 
     * @return possible object is {@link String }
     */
    public String getResource() {
        return resource;
    }

    /**
     * Sets the value of the resource property.
     * 
     * @param value
     *                allowed object is {@link String }
     */
    public void setResource( String value ) {
        this.resource = value;
    }

}
