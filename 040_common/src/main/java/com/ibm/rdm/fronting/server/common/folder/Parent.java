package com.ibm.rdm.fronting.server.common.folder;

import java.io.Serializable;

/**
 * Holds the URI of a folder's parent, which may be null.
 */
public class Parent implements Serializable {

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
