package com.ibm.rdm.fronting.server.common.folder;

/**
 * Holds the URI of one non-folder resource listed inside a folder's contained resources.
 */
public class ContainedResource {

    protected String resource;

    /**
     * Gets the value of the resource property.
     */
    public String getResource() {
        return resource;
    }

    /**
     * Sets the value of the resource property.
     * 
     */
    public void setResource(String value) {
        this.resource = value;
    }

}
