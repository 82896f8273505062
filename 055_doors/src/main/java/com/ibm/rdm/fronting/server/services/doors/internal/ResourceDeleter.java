/*
 * Deletes DOORS files and directories together with their metadata resources. For a directory it
 * lists the children through the querier, sends a HEAD request for each child to learn whether it
 * is a directory, and recurses depth-first, so children are deleted before their parent. Only the
 * top-level target must exist; nested entries are deleted with failIfDoesNotExist set to false.
 * deleteResource deletes only the named resource and leaves its metadata and children alone.
 */
package com.ibm.rdm.fronting.server.services.doors.internal;

import java.util.List;

import org.apache.http.HttpResponse;

public class ResourceDeleter implements IResourceDeleter {

    private IDoorsResourceUtil resourceUtil;
    private IDirectoryQuerier querier;

    public ResourceDeleter(IDoorsResourceUtil resourceUtil)
    {
        this.resourceUtil = resourceUtil;
        // A DirectoryQuerier built on the same resourceUtil is the default; setDirectoryQuerier
        // can replace it.
        setDirectoryQuerier(new DirectoryQuerier(resourceUtil));
    }

    public void setDirectoryQuerier(IDirectoryQuerier querier)
    {
        this.querier = querier;
    }

    public void deleteFile(DoorsResourceName resourceName) throws Exception
    {
        recursiveDelete(resourceName, false, true);
    }

    public void deleteDirectory(DirectoryName directoryName) throws Exception
    {
        recursiveDelete(directoryName, true, true);
    }

    public void deleteResource(DoorsResourceName resourceName) throws Exception
    {
        // Passes true, so the resource must exist, as with the top-level calls to recursiveDelete.
        resourceUtil.deleteResource(resourceName, true);
    }

    private void recursiveDelete(DoorsResourceName resourceName, boolean isDirectory, boolean failIfDoesNotExist) throws Exception
    {
        if (isDirectory)
        {
            DirectoryName dirName = new DirectoryName(resourceName);
            List<DirectoryEntry> contents = querier.getListing(dirName);
            for (DirectoryEntry entry: contents)
            {
                // this will be the result/cause of an infinite loop if there is a circular reference
                HttpResponse containedHeadResponse = resourceUtil.headResource(entry.getResourceName());
                try
                {
                    // Nested entries pass false, so an entry that is already gone does not stop
                    // the rest of the delete.
                    recursiveDelete(entry.getResourceName(), resourceUtil.isDirectory(containedHeadResponse), false);
                }
                finally
                {
                    // finalizeResponse runs on the HEAD response even when the nested delete
                    // throws.
                    resourceUtil.finalizeResponse(containedHeadResponse);
                }
            }
        }

        // The metadata resource is deleted before the resource it describes; both use the same
        // failIfDoesNotExist flag.
        deleteMetaDataResource(resourceName, failIfDoesNotExist);
        resourceUtil.deleteResource(resourceName, failIfDoesNotExist);
    }

    private void deleteMetaDataResource(DoorsResourceName resourceName, boolean failIfDoesNotExist) throws Exception
    {
        ResourceMetaData metaData = new ResourceMetaData(resourceUtil, resourceName);
        DoorsResourceName metaDataResourceName = metaData.getResourceName();
        resourceUtil.deleteResource(metaDataResourceName, failIfDoesNotExist);
    }
}
