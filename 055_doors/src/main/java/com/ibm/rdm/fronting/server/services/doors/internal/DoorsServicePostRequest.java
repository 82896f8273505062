/*
 * Builds the command for a DOORS POST: a copy command when the request is a copy, otherwise a
 * create-resource command. Both get the same ResourceCreator instance. The copy command also gets
 * a ResourceCopier wrapping that same creator, so copies are written through the creator the
 * request holds.
 */
package com.ibm.rdm.fronting.server.services.doors.internal;

import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;

public abstract class DoorsServicePostRequest extends DoorsServiceRequest
{
    public static IDoorsServiceRequest create(IDoorsResourceUtil resourceUtil) {
        IResourceCreator resourceCreator = new ResourceCreator(resourceUtil);
        IDoorsServiceRequest request;
        
        // The casts depend on each factory returning its own class, since the creator and copier
        // are injected only after construction.
        if (resourceUtil.isCopyRequest()) {
            request = DoorsServiceCopyRequest.create(resourceUtil);
            ((DoorsServiceCopyRequest)request).setResourceCreator(resourceCreator);
            ((DoorsServiceCopyRequest)request).setResourceCopier(new ResourceCopier(resourceUtil, resourceCreator));
        } else {
            request = DoorsServiceCreateResourceRequest.create(resourceUtil);
            ((DoorsServiceCreateResourceRequest)request).setResourceCreator(resourceCreator);
        }
        
        return request;
    }
    
    protected IResourceCreator resourceCreator;
    
    protected DoorsServicePostRequest(IDoorsResourceUtil resourceUtil) {
        super(resourceUtil);
    }
    
    public void setResourceCreator(IResourceCreator resourceCreator) {
        this.resourceCreator = resourceCreator;
    }
    
    public void validate() throws Exception {
        // Only permissions are checked here, using the context and the request body; the creator
        // and copier are left untouched.
        checkPermissions(jfsServices.getContext(), jfsServices.getRequestContentBytes());
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase#getProjectContext()
     */
    protected com.ibm.rdm.fronting.server.services.process.internal.ProjectContext getProjectContext() throws Exception {
        // The project context is built from the inherited fronting request.
        return new ProjectContext(frontingServerRequest);
    }
}
