/*
 * Handles a DOORS PUT by updating an existing file, directory or other resource through an
 * IResourceUpdater. validate checks permissions and records the target name and the If-Match
 * value. execute then chooses the update by request kind. validate has to run before execute, or
 * the name and If-Match value are still null when passed on.
 */
package com.ibm.rdm.fronting.server.services.doors.internal;

import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;

public class DoorsServicePutRequest extends DoorsServiceRequest
{
    public static IDoorsServiceRequest create(IDoorsResourceUtil resourceUtil) {
        return new DoorsServicePutRequest(resourceUtil);
    }
    
    private DoorsResourceName resourceName;
    private String            ifMatch;
    
    protected IResourceUpdater        resourceUpdater;
    
    protected DoorsServicePutRequest(IDoorsResourceUtil resourceUtil) {
        super(resourceUtil);
        // A ResourceUpdater built from the same util is the default; setResourceUpdater can
        // replace it before execute runs.
        setResourceUpdater(new ResourceUpdater(resourceUtil));
    }
    
    public void setResourceUpdater(IResourceUpdater resourceUpdater) {
        this.resourceUpdater = resourceUpdater;
    }
    
    public void validate() throws Exception {
        checkPermissions(jfsServices.getContext(), jfsServices.getRequestContentBytes());
        // The target name is parsed from the request URI.
        this.resourceName = DoorsResourceName.fromURI(jfsServices.getRequestURI());
        this.ifMatch = jfsServices.getRequestIfMatch();
    }

    public void execute() throws Exception {
        // The file check comes first, so a request reporting both file and directory is handled as
        // a file update.
        if (getDoorsResourceUtil().isFileRequest()) {
            updateFile();
        } else if (getDoorsResourceUtil().isDirectoryRequest()) {
            updateDirectory();
        } else {
            updateNonFileResource();
        }
    }
    
    private void updateFile() throws Exception {
        resourceUpdater.updateFile(resourceName, ifMatch, jfsServices.getRequestContentBytes());
    }
    
    private void updateDirectory() throws Exception {
        // Directory updates send neither body nor content type, only the name and If-Match value.
        resourceUpdater.updateDirectory(resourceName, ifMatch);
    }
    
    private void updateNonFileResource() throws Exception {
        // contentType is the request content type captured when the command was constructed.
        resourceUpdater.updateResource(resourceName, ifMatch, contentType, jfsServices.getRequestContentBytes());
    }
    
    /**
     * (non-Javadoc)
     * 
     * @see com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase#getProjectContext()
     */
    protected com.ibm.rdm.fronting.server.services.process.internal.ProjectContext getProjectContext() throws Exception {
        return new ProjectContext(frontingServerRequest);
    }
}
