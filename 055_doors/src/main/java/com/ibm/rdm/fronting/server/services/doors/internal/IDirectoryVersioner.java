package com.ibm.rdm.fronting.server.services.doors.internal;

/**
 * This resolves a directory's version ETag from its existing ETag.
 */
public interface IDirectoryVersioner
{
    /**
     * Get the current directory version for an existing directory (node).
     * 
     * @param dirName - the name of the existing directory
     * @param dirETag - the etag for the directory (can be null)
     * @return - the directory version etag
     * @throws Exception
     */
    String getVersion(DirectoryName dirName, String dirETag) throws Exception;
}
