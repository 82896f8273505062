/*
 * Base class for commands that hold an RRSCommandStatus and forward progress messages to an
 * IRRSTrackingCommand. The tracking command is supplied through setCommandStatusListener.
 * Subclasses call publishStatus while they run, and each call goes to the listener's
 * onCommandStatus with or without a percentage. Until a listener is set, publishStatus does
 * nothing.
 */
package com.ibm.rdm.fronting.server.core.request.async;

import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandStatus;
import com.ibm.rdm.fronting.server.core.request.async.internal.IRRSTrackingCommand;

/**************************************************************************
 * Converts a SJR command into a status change publishing command.
 * 
 * 
 *
 */
public abstract class RRSCommandWithStatusSupport implements IRRSServiceCommand, ICommandStatusSupport
{
    /**
     * Kept apart from the listener: setStatus only stores this value and publishes nothing.
     */
    private RRSCommandStatus commandStatus;
    private IRRSTrackingCommand statusListener; 
    
    
    public RRSCommandStatus getStatus()
    {
        return commandStatus;
    }
    
    public void setStatus(RRSCommandStatus commandStatus)
    {
        this.commandStatus = commandStatus;
    }
    
    protected void publishStatus(String commandStatus, int percentage)
    {
        // A missing listener means the command runs untracked, so its messages are dropped instead
        // of raising an error.
        if (statusListener != null)
        {
            statusListener.onCommandStatus(commandStatus,percentage);
        }
    }
    
    protected void publishStatus(String commandStatus)
    {
        if (statusListener != null)
        {
            statusListener.onCommandStatus(commandStatus);
        }
    }
    
    public void setCommandStatusListener(IRRSTrackingCommand statusListener)
    {
        this.statusListener = statusListener; 
    }
}
