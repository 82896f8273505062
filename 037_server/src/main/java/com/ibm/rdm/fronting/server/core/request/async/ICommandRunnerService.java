package com.ibm.rdm.fronting.server.core.request.async;

import com.ibm.rdm.fronting.server.core.internal.request.IJFSServices;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSCommandLifecycleListener;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSCommandResult;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.request.async.internal.IAsyncRRSCommandResult;

/***************************************************************************************************
 * Service to run RRS commands. Provides means to asynchronously run long running commands in such
 * a way that the actual running of the command is decoupled from the lifecycle of the web request
 * s.
 * 
 */
public interface ICommandRunnerService extends IRRSCommandLifecycleListener
{

    /*********************************************************************************************
     * Runs the command asynchronously, i.e. send a HTTP response to client with a link to an RRS
     * resource containing the current Status of the command execution. This fucntion must not block
     * and is to be called from the main thread handling the HTTP request. The main advantage of
     * using this function as opposed to runCommand is the ability to queue a command and have the
     * web request return imediately while the actual execution of the task is performed in a
     * differnet thread. The execution of the task initated by this function is managed by a thread
     * pool and cannot overload the server.
     * 
     * @param command The command to execute.
     * @return The tracking information of the queued command.
     */
    IAsyncRRSCommandResult runCommandAsync(IRRSServiceCommand command) throws Exception;

    /*********************************************************************************************
     * Runs the command asynchronously, i.e. send a HTTP response to client with a link to an RRS
     * resource containing the current Status of the command execution. This fucntion must not block
     * and is to be called from the main thread handling the HTTP request. The main advantage of
     * using this function as opposed to runCommand is the ability to queue a command and have the
     * web request return imediately while the actual execution of the task is performed in a
     * differnet thread. The execution of the task initated by this function is managed by a thread
     * pool and cannot overload the server.
     * 
     * @param isFactory The JFS services used to track the command.
     * @param command The command to execute.
     * @return The tracking information of the queued command.
     */
    IAsyncRRSCommandResult runCommandAsync(IJFSServices isFactory, IRRSServiceCommand command) throws Exception;

    /*********************************************************************************************
     * Runs the command synchronously. Used on calling threads (i.e. threads handling HTTP
     * requests). Must not be used to execute very long running command.
     * 
     * @param command A command to execute.
     * @return The result of the command.
     */
    IRRSCommandResult runCommand(IRRSServiceCommand command) throws Exception;

    /*********************************************************************************************
     * Get the number of running tasks.
     */
    int getRunningTaskCount();
}
