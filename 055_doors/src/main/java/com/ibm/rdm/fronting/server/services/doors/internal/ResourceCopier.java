package com.ibm.rdm.fronting.server.services.doors.internal;

import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;

import java.util.List;

import org.apache.http.HttpResponse;
import org.eclipse.osgi.util.NLS;

/**
 * Copies DOORS resources by reading them back over HTTP and recreating each node, together with
 * its metadata resource, at the destination.
 */
public class ResourceCopier implements IResourceCopier {

    public static final String          ERR_MSG_DESTINATION_FILE_ALREADY_EXISTS           = Messages.getString("ResourceCopier.TheDestinationFileAlreadyExistsAndIsAFileNotADirectory0");                //$NON-NLS-1$
    public static final String          ERR_MSG_NON_FILE_OR_DIRECTORY_RESOURCE_EXISTS     = Messages.getString("ResourceCopier.TheDestinationFileAlreadyExistsAndIsAFileNotADirectoryNonFileOrDirectoryResourceExists");//$NON-NLS-1$
    public static final String          ERR_MSG_PARENT_DIRECTORY_DOES_NOT_EXIST           = Messages.getString("ResourceCopier.TheDestinationFileAlreadyExistsAndIsAFileNotADirectoryParentDirectoryDoesNotExist");      //$NON-NLS-1$

    private IDoorsResourceUtil resourceUtil;
    private IResourceCreator   resourceCreator;
    private IDirectoryQuerier  directoryQuerier;

    public ResourceCopier(IDoorsResourceUtil resourceUtil, IResourceCreator resourceCreator)
    {
        this.resourceUtil    = resourceUtil;
        this.resourceCreator = resourceCreator;
        setDirectoryQuerier(new DirectoryQuerier(resourceUtil));
    }

    public IDirectoryQuerier getDirectoryQuerier()
    {
        return directoryQuerier;
    }

    public void setDirectoryQuerier(IDirectoryQuerier directoryQuerier)
    {
        this.directoryQuerier = directoryQuerier;
    }

    /**
     * Each duplicate is copied in list order, and only the location of the last one is returned.
     * An empty list returns null.
     */
    public DoorsResourceName copy(List<Duplicate> duplicates) throws Exception
    {
        DoorsResourceName copiedTo = null;
        for(Duplicate duplicate : duplicates)
        {
            // A failed validation or copy throws out of the loop, so duplicates before it stay
            // copied and those after it are not attempted.
            copiedTo = copy(duplicate.getDuplicates(),duplicate.getName());
        }
        return copiedTo;
    }

    /**
     * Creates a copy of the file/directory specified by <code>fromResource</code>.
     * If <code>toResource</code> is the root or represents a directory that exists, then the
     * resource will be copied into the <code>toResource</code> directory (one level deeper).
     * If no resource exists at <code>toResource</code> but its containing directory does exist,
     * the resource will be copied using the same name specified by <code>toResource</code>.
     * If any other resource already exists at <code>toResource</code>, or its containing
     * directory does not exist, an <code>RRSException</code> is thrown.
     * 
     * @param fromResource
     * @param toResource
     * @return the location the resource was copied to
     * @throws Exception
     */
    private DoorsResourceName copy(DoorsResourceName fromResource, DoorsResourceName toResource) throws Exception
    {
        DoorsResourceName toLocation = validateCopyRequest(fromResource, toResource);

        recursiveCopy(fromResource, toLocation);
        return toLocation;
    }

    /**
     * Works out the final target name before anything is written, so a bad destination fails
     * without leaving a partial copy behind.
     */
    private DoorsResourceName validateCopyRequest(DoorsResourceName fromResource, DoorsResourceName toResource) throws Exception
    {
        boolean copyOneLevelAfter = false;
        // The root is never queried with a HEAD request and is always treated as an existing
        // directory.
        if (toResource.isRoot())
        {
            copyOneLevelAfter = true;
        }
        else
        {
            // The HEAD response is released in the finally block even when copyError throws.
            HttpResponse toHeadResponse = resourceUtil.headResource(toResource);
            try
            {
                boolean toExists = resourceUtil.resourceExists(toHeadResponse);

                if (toExists)
                {
                    // if it is a directory, copy one level after using toResource as the containing directory
                    if (resourceUtil.isDirectory(toHeadResponse))
                    {
                        copyOneLevelAfter = true;
                    }
                    else if (resourceUtil.isFile(toHeadResponse))
                    {
                        // a file already exists at the destination
                        copyError(ERR_MSG_DESTINATION_FILE_ALREADY_EXISTS, 500, fromResource, toResource);
                    }
                    else
                    {
                        copyError(ERR_MSG_NON_FILE_OR_DIRECTORY_RESOURCE_EXISTS, 500, fromResource, toResource);
                    }
                }
                else
                {
                    DirectoryName toResourceDir = toResource.getContainingDirectory();
                    // The destination may only be created at its exact name when its parent
                    // directory is already present.
                    if (resourceUtil.resourceExists(toResourceDir))
                    {
                        // copy to exact location given in toResource
                        copyOneLevelAfter = false;
                    }
                    else
                    {
                        copyError(ERR_MSG_PARENT_DIRECTORY_DOES_NOT_EXIST, 404, fromResource, toResource);
                    }
                }
            }
            finally
            {
                resourceUtil.finalizeResponse(toHeadResponse);
            }
        }

        DoorsResourceName toLocation = null;
        // For example, copying "a/b.txt" into the existing directory "x" gives "x/b.txt".
        if (copyOneLevelAfter)
        {
            // copy one directory level after toResource
            // build the toLocation to include the file/directory name
            toLocation = new DoorsResourceName(toResource.getResourceName()+"/"+fromResource.getBaseName()); //$NON-NLS-1$
        }
        else
        {
            toLocation = toResource;
        }
        return toLocation;
    }

    /**
     * Walks the tree depth-first. Children are created before their own directory is created at
     * toResource, so creating a child must not depend on its parent directory already existing.
     */
    private void recursiveCopy(DoorsResourceName fromResource, DoorsResourceName toResource) throws Exception
    {
        HttpResponse getResponse = resourceUtil.getResource(fromResource);
        try
        {
            // A source that disappears between validation and reading is reported as an unexpected
            // response, not as a copy error.
            if ( ! resourceUtil.resourceExists(getResponse))
            {
                throw new UnexpectedResponseException(getResponse);
            }

            if (resourceUtil.isDirectory(getResponse))
            {
                DirectoryName dirName = new DirectoryName(fromResource.getResourceName());
                List<DirectoryEntry> contents = directoryQuerier.getListing(dirName);
                for (DirectoryEntry entry: contents)
                {
                    // Each child keeps its base name under the target, for example "x/b" plus
                    // entry "c" gives "x/b/c".
                    DoorsResourceName copyToResource = new DoorsResourceName(toResource.getResourceName()+"/"+entry.getResourceName().getBaseName()); //$NON-NLS-1$
                    recursiveCopy(entry.getResourceName(), copyToResource);
                }
            }

            copy(getResponse, toResource);
        }
        finally
        {
            // This releases the GET response only after the children and this node are copied, so
            // one response stays open for each level of depth.
            resourceUtil.finalizeResponse(getResponse);
        }
    }

    /**
     * Copies the pointed-to resource to <code>toResource</code>.
     * @param getResponse
     * @param toResource
     * @throws Exception
     */
    private void copy(HttpResponse getResponse, DoorsResourceName toResource) throws Exception
    {
        // Anything that is not a file, including an unknown type, is recreated as a directory.
        if (resourceUtil.isFile(getResponse))
        {
            // The whole file body is read into memory before it is written.
            byte[] contentBytes = StreamUtil.toBytes(getResponse.getEntity().getContent());
            resourceCreator.createFile(toResource, contentBytes);
        }
        else
        {
            resourceCreator.createDirectory(new DirectoryName(toResource));
        }
    }

    private void copyError(String msg, int code, DoorsResourceName fromResource, DoorsResourceName toResource) throws RRSException
    {
        // The message passed in is appended after the bound "from/to" text, and the code becomes
        // the exception's status.
        throw new RRSException(NLS.bind(Messages.getString("ResourceCopier.TheDestinationFileAlreadyExistsAndIsAFileNotADirectoryErrorCopyingFromTo"), fromResource, toResource) + msg, code); //$NON-NLS-1$
    }
}
