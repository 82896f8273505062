/*
 * Updates an existing file, directory or other resource, passing the If-Match value through; a
 * directory update carries no content.
 */
package com.ibm.rdm.fronting.server.services.doors.internal;

public interface IResourceUpdater
{
    public void updateFile(DoorsResourceName resourceName, String ifMatch, byte[] content) throws Exception;
    public void updateDirectory(DoorsResourceName resourceName, String ifMatch) throws Exception;
    public void updateResource(DoorsResourceName resourceName, String ifMatch, String contentType, byte[] bytes) throws Exception;    
}
