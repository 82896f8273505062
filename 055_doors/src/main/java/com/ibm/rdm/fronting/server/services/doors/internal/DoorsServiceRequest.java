/*
 * Base for DOORS request commands. It captures the request content type at construction, exposes
 * the inherited services as an IDoorsResourceUtil, and hands every finished request to the shared
 * DOORS post-processing.
 */
package com.ibm.rdm.fronting.server.services.doors.internal;

import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;

public abstract class DoorsServiceRequest extends RRSHttpCommandBase implements
        IDoorsServiceRequest
{
    protected String contentType;

    protected DoorsServiceRequest(IDoorsResourceUtil resourceUtil) {
        super(resourceUtil);
        contentType = resourceUtil.getRequestContentType();
    }

    protected IDoorsResourceUtil getDoorsResourceUtil() {
        return ((IDoorsResourceUtil) jfsServices);
    }

    @Override
    protected void afterRequestProcessing() {
        DoorsServiceInternal.afterRequestProcessing(jfsServices.getContext());
    }

    /**
     * False only when the request is neither a file nor a directory request.
     */
    protected boolean isFileOrDirectoryRequest() {
        if (!getDoorsResourceUtil().isFileRequest()
                && !getDoorsResourceUtil().isDirectoryRequest()) {
            return false;
        }
        return true;
    }

}
