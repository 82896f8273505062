/*
 * Wraps a list of folder resources into one RDF/XML query response: an oslc:ResponseInfo naming
 * the query URL, followed by the Folder element of each folder. Folders are rendered in list order
 * through Papi10FolderResource.getRdfXmlString(true). That call leaves out the per-folder rdf:RDF
 * wrapper, so all folders share this document's root and namespace declarations.
 */
package com.ibm.rdm.fronting.server.common.discovery;

import com.ibm.rdm.fronting.server.common.XmlNamespaces;

import java.util.ArrayList;
import java.util.List;

public class Papi10FolderQueryResultResource {
    private List<Papi10FolderResource> folders = new ArrayList<Papi10FolderResource>();
    private String queryUrl = null;
    
    /**
     * Rejects null arguments with IllegalArgumentException. An empty folder list is allowed and
     * yields a response with only the ResponseInfo element. The list is stored by reference, so
     * later changes to it show up in the output.
     */
    public Papi10FolderQueryResultResource(String queryUrl, List<Papi10FolderResource> folders) {
        
        if (queryUrl == null) {
            throw new IllegalArgumentException("Argumanet queryUrl must not be null."); //$NON-NLS-1$
        }
        if (folders == null) {
            throw new IllegalArgumentException("Argumanet folders must not be null."); //$NON-NLS-1$
        }
        
        this.queryUrl=queryUrl;
        this.folders = folders;
    }   
    
    public String getRdfXmlString() {
        
        StringBuffer xmlContent = new StringBuffer();
        xmlContent.append(
                "<rdf:RDF\n" +
                "\txmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n" +
                "\txmlns:dcterms=\"http://purl.org/dc/terms/\"\n"+
                "\txmlns:oslc=\"" + XmlNamespaces.OSLC_Core.getURL() + "\"\n" +
                "\txmlns:rm=\"" + XmlNamespaces.RRS30.getURL() + "\"\n" +
                "\txmlns:public_rm_10=\"" + XmlNamespaces.Public_RM_10.getURL() + "\"\n" +
                "\txmlns:calm=\"" + XmlNamespaces.CALM.getURL() + "\">\n");
        
        //queryUrl
        xmlContent.append("<oslc:ResponseInfo rdf:about=\"" + queryUrl + "\" />\n" );
        
        //foldersList
        for (Papi10FolderResource folder : folders) {
            // Passing true makes each folder emit only its element, with its about URI filled in.
            xmlContent.append(folder.getRdfXmlString(true));
        }    
       
        
        xmlContent.append("</rdf:RDF>\n");
        
        return xmlContent.toString();

    }
    
    
}
