/*
 * Abstract base that holds a resource URL and an etag next to an XML string that each subclass
 * must produce.
 */
package com.ibm.rdm.fronting.server.common.reviews;

public abstract class UpdateableResourceBase
{
    private String resourceUrl;
    
    private String etag;
    
    public String getResourceURL() {
        return resourceUrl;
    }
    
    public void setResourceURL(String URL) {
        resourceUrl = URL;
    }

    public String getEtag() {
        return etag;
    }
    
    public void setETag(String etag) {
        this.etag = etag;
    }

    abstract public String getXmlString();
}
