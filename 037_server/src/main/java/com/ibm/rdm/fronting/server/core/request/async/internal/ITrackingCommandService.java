package com.ibm.rdm.fronting.server.core.request.async.internal;

import com.ibm.rdm.fronting.server.core.internal.request.IJFSServices;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;

/******************************************************************
 * Service used to build tracking commands
 * 
 * 
 *
 */
public interface ITrackingCommandService {
    /**********************************************************************************************************
     * Build the tracking command to be scheduled to run
     * 
     * @param commandToTrack the command to be tracked
     * @return the built IRRStrackingCommand.
     */
    IRRSTrackingCommand buildTrackingCommand(IRRSServiceCommand commandToTrack) throws Exception;
    /**
     * The given JFS services are used for tracking in place of the default services.
     */
    IRRSTrackingCommand buildTrackingCommand(IRRSServiceCommand commandToTrack, IJFSServices jfsServices) throws Exception;

}
