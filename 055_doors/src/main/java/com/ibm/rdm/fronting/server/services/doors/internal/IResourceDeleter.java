/*
 * Deletes resources by name: directories by DirectoryName, files and other resources by
 * DoorsResourceName.
 */
package com.ibm.rdm.fronting.server.services.doors.internal;

public interface IResourceDeleter
{
    public void deleteFile(DoorsResourceName resourceName) throws Exception;
    public void deleteDirectory(DirectoryName dirName) throws Exception;
    public void deleteResource(DoorsResourceName resourceName) throws Exception;
}
