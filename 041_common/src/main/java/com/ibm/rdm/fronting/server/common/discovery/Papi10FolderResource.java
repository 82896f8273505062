/*
 * Holds one folder's properties, set through setters, and renders them as a public_rm_10:Folder
 * RDF/XML element. getRdfXmlString(false), also reached through the no-argument overload, writes a
 * complete document with its own rdf:RDF root. getRdfXmlString(true) writes only the element, for
 * embedding in Papi10FolderQueryResultResource, which supplies the root. Rendering reads the
 * fields at the moment of the call, so the setters should be called first.
 */
package com.ibm.rdm.fronting.server.common.discovery;

import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class Papi10FolderResource {
    private String title;
    private String description;
    private String aboutUri;
    private String containedResourcesUri;
    private String serviceProviderUrl;
    
    
    public String getAboutUri() {
        return aboutUri;
    }
    public void setAboutUri(String aboutUri) {
        this.aboutUri = aboutUri;
    }
    public String getcontainedResourcesUri() {
        return containedResourcesUri;
    }
    public void setcontainedResourcesUri(String containedResourcesUri) {
        this.containedResourcesUri = containedResourcesUri;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public String getServiceProviderUrl() {
        return serviceProviderUrl;
    }
    public void setServiceProviderUrl(String serviceProviderUrl) {
        this.serviceProviderUrl = serviceProviderUrl;
    }
    
    /**
     * The flag controls both the root wrapper and the about value. The opening and closing wrapper
     * checks must stay paired, or the standalone output loses its closing root tag.
     */
    public String getRdfXmlString(boolean isPartOfFolderQueryResponse) {
        StringBuffer xmlContent = new StringBuffer();
        
        if (!isPartOfFolderQueryResponse) {
            // The standalone root declares the namespace prefixes that the Folder element uses, so
            // that the element stays valid outside a query response.
            xmlContent.append(
                    "<rdf:RDF\n" +
                    "\txmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n" +
                    "\txmlns:dcterms=\"http://purl.org/dc/terms/\"\n"+
                    "\txmlns:oslc=\"" + XmlNamespaces.OSLC_Core.getURL() + "\"\n" +
                    //namespace for RM1.0
                    "\txmlns:public_rm_10=\"" + XmlNamespaces.Public_RM_10.getURL() + "\"\n" +
                    "\txmlns:calm=\"" + XmlNamespaces.CALM.getURL() + "\">\n");
        }
        
        
        //About uri, only written when the folder is part of a folder query response
        xmlContent.append("<public_rm_10:Folder rdf:about=\"" + (isPartOfFolderQueryResponse?aboutUri:"") + "\">\n");
        
        //title
        xmlContent.append("\t<dcterms:title>" + escapeText(title) + "</dcterms:title>\n");
        
        //descripton
        xmlContent.append("\t<dcterms:description>" + escapeText(description) + "</dcterms:description>\n");
        
        //containedResourcesUri
        xmlContent.append("\t<public_rm_10:containedResources rdf:resource=\"" + containedResourcesUri + "\" />\n");
        
        //serviceProviderUrl
        xmlContent.append("\t<oslc:serviceProvider rdf:resource=\"" + serviceProviderUrl + "\" />\n" );       
        
     
        xmlContent.append("</public_rm_10:Folder>\n");
        
        if (!isPartOfFolderQueryResponse) {
            xmlContent.append("</rdf:RDF>\n");
        }    
        
        return xmlContent.toString();
    }
    
    /**
     * Standalone form: a full document whose Folder has an empty rdf:about, which RDF/XML resolves
     * against the document's base URI.
     */
    public String getRdfXmlString(){
        return getRdfXmlString(false);
    }
    
    /**
     * Escapes through ServiceDescriptor.safeXML but returns null unchanged, so safeXML never
     * receives null. String concatenation then writes a null title or description as the text
     * null.
     */
    private static String escapeText(String value) {
        return value == null ? null : ServiceDescriptor.safeXML(value);
    }
}
