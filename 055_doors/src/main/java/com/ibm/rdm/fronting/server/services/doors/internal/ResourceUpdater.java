/*
 * Overwrites existing DOORS resources through resourceUtil, passing the caller's eTag along with a
 * content type and bytes. Directories are written with ResourceCreator.DIRECTORY_CONTENT, so
 * updated and newly created directories hold the same content. Unlike ResourceCreator, it never
 * writes a metadata resource.
 */
package com.ibm.rdm.fronting.server.services.doors.internal;

public class ResourceUpdater implements IResourceUpdater {

    private IDoorsResourceUtil resourceUtil;

    public ResourceUpdater(IDoorsResourceUtil resourceUtil)
    {
        this.resourceUtil = resourceUtil;
    }

    public void updateFile(DoorsResourceName resourceName, String eTag, byte[] contentBytes) throws Exception
    {
        updateResource(resourceName,eTag,"application/doors+file",contentBytes); //$NON-NLS-1$
    }

    public void updateDirectory(DoorsResourceName resourceName, String eTag) throws Exception
    {
        updateResource(resourceName,eTag,"application/doors+dir",ResourceCreator.DIRECTORY_CONTENT); //$NON-NLS-1$
    }

    public void updateResource(DoorsResourceName resourceName, String eTag, String contentType, byte[] contentBytes) throws Exception
    {
        resourceUtil.updateResource(resourceName,eTag,contentType,contentBytes);
    }
}
