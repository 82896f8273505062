/*
 * Extends the JFS services with DOORS resource operations addressed by DoorsResourceName. It also
 * adds predicates that classify either the current request (copy, directory, file) or a given
 * response (file, directory).
 */
package com.ibm.rdm.fronting.server.services.doors.internal;

import com.ibm.rdm.fronting.server.core.internal.request.IJFSServices;

import org.apache.http.HttpResponse;

public interface IDoorsResourceUtil extends IJFSServices
{
    public HttpResponse getResource(DoorsResourceName resourceName) throws Exception;
    public HttpResponse headResource(DoorsResourceName resourceName) throws Exception;
    public boolean resourceExists(DoorsResourceName resourceName) throws Exception;
    
    public void createResource(DoorsResourceName resourceName, String contentType, byte[] bytes) throws Exception;
    public void updateResource(DoorsResourceName resourceName, String ifMatch, String contentType, byte[] bytes) throws Exception;
    public void deleteResource(DoorsResourceName resourceName, boolean lenient) throws Exception;
    
    /**
     * These two inspect the response passed in, unlike the request predicates below, which take no
     * argument.
     */
    public boolean isFile(HttpResponse response);
    public boolean isDirectory(HttpResponse response);
    public boolean isCopyRequest();
    public boolean isDirectoryRequest();
    public boolean isFileRequest();
    public String getRequestURIBase();
}
