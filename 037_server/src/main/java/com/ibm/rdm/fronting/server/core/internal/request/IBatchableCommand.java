/*
 * Declares what a command exposes to run inside a batch: batch validation, a pre-step, a
 * post-step, its own context and its nested sub-commands.
 */
package com.ibm.rdm.fronting.server.core.internal.request;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * 
 * Interface for running a command in a multi request context.
 *
 */
public interface IBatchableCommand {

	/**
	 * Returning false keeps the command out of the batch.
	 */
	public boolean preExecute() throws Exception, UnsupportedEncodingException;
	public void postExecute() throws Exception, IOException,
					UnsupportedEncodingException; 
	public void validateBatch() throws Exception;
	public IInternalHttpServiceExecutionContext getContext();
	public List<IBatchableCommand> getSubCommands();

}
