package com.ibm.rdm.fronting.server.core.request.async.internal;

import com.ibm.rdm.fronting.server.core.internal.request.IRRSCommandResult;

/*********************************************************************************************
 * The result of a asynchronous run used in discrete steps.  This tells you 
 * the uri details to track the command.
 * 
 * 
 *
 */
public interface IAsyncRRSCommandResult extends IRRSCommandResult
{
    /**
     * The URL of the tracking resource that clients poll for progress.
     */
    String getTaskUri();
}
