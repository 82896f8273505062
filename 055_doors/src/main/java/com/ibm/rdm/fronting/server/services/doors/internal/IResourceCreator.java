/*
 * Creates files, directories or other resources; only the file and resource forms take content,
 * and only the resource form a content type.
 */
package com.ibm.rdm.fronting.server.services.doors.internal;

public interface IResourceCreator
{
    public void createFile(DoorsResourceName resourceName, byte[] content) throws Exception;
    public void createDirectory(DirectoryName dirName) throws Exception;
    public void createResource(DoorsResourceName resourceName, String contentType, byte[] bytes) throws Exception;
}
