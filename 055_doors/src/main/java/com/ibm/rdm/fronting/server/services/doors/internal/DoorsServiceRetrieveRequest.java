/*
 * Base for DOORS read commands that can replace a directory's ETag with a version from an
 * IDirectoryVersioner. The default versioner is a DirectoryVersioner built from the resource util,
 * and the setter can swap it.
 */
package com.ibm.rdm.fronting.server.services.doors.internal;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public abstract class DoorsServiceRetrieveRequest extends
        DoorsServiceRequest
{
    protected IDirectoryVersioner dirVersioner;

    protected DoorsServiceRetrieveRequest(IDoorsResourceUtil resourceUtil) {
        super(resourceUtil);
        setDirectoryVersioner(new DirectoryVersioner(resourceUtil));
    }
    
    public void setDirectoryVersioner(IDirectoryVersioner dirVersioner) {
        this.dirVersioner = dirVersioner;
    }
    
    protected void setDirectoryVersionHeader(HttpResponse jfsResponse,
            HttpResponse frontingServerResponse) throws Exception {
        DirectoryName dirName = DirectoryName.fromURI(jfsServices
                .getRequestURI());

        // Stays null when the JFS response has no ETag, which the versioner contract allows.
        String dirETag = null;
        Header dirETagHeader = jfsResponse
                .getFirstHeader("ETag");
        if (dirETagHeader != null) {
            dirETag = dirETagHeader.getValue();
        }

        String versionETag = dirVersioner.getVersion(dirName, dirETag);

        // With no version produced, the fronting response keeps whatever ETag it already carried.
        if (versionETag != null) {
            frontingServerResponse.setHeader("ETag", versionETag);
        }
    }
}
