package com.ibm.rdm.fronting.server.common.folder;

/**
 * Holds the URI of one folder listed inside another folder's contained resources.
 */
public class ContainedFolder {

    protected String resource;

    /**
     * Gets the value of the resource property.
     * 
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
