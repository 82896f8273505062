package com.ibm.rdm.fronting.server.core.internal.request;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.request.async.ICommandStatusSupport;
import com.ibm.rdm.fronting.server.core.request.async.internal.IRRSTrackingCommand;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base for service commands: call() runs validate, then execute, then commit or rollback, then
 * afterRequestProcessing, and notifies lifecycle listeners of Running and Complete.
 */
public abstract class RRSCommandBase implements  IRRSServiceCommand, ICommandStatusSupport {
	
	private static Log logger = LogFactory.getLog(RRSCommandBase.class);
	
	private RRSCommandStatus status ;
	/**
	 * Copy-on-write so listeners can register while call() is iterating, without a
	 * ConcurrentModificationException.
	 */
	private List<IRRSCommandLifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<IRRSCommandLifecycleListener>();
	private IRRSTrackingCommand statusListener ;
	protected IInternalServiceExecutionContext context ;
	protected boolean inTx ;
	
	protected RRSCommandBase(IInternalServiceExecutionContext context) {
		this.context = context ;
	}

	
	
	public RRSCommandStatus getStatus() {
		return status;
	}

	public void setStatus(RRSCommandStatus commandStatus) {
		this.status = commandStatus ;
	}


	public void registerLifecycleListener(IRRSCommandLifecycleListener listener) {
		this.lifecycleListeners.add(listener);
	}
	
	/**
	 * All publish methods do nothing until a status listener is set with setCommandStatusListener.
	 */
	protected void publishStatus(String status , int percentageComplete){
		if (this.statusListener != null){
			this.statusListener.onCommandStatus(status, percentageComplete) ;
		}
	}
	protected void publishStatus(String status , int percentageComplete, IJFSServices jfsServices, Model model){
		if (this.statusListener != null){
			this.statusListener.onCommandStatus(status, percentageComplete,jfsServices, model) ;
		}
	}
	protected  void publishStatus(String status ){
		if (this.statusListener != null){
			this.statusListener.onCommandStatus(status) ;
		}
	}
	protected  void publishCompletion(String status ,String resultUri){
		if (this.statusListener != null){
			this.statusListener.onCommandCompletion(status,resultUri) ;
		}
	}

	@Override
	public void setCommandStatusListener(IRRSTrackingCommand statusListener) {
		this.statusListener = statusListener ;
		
	}


	protected IRRSTrackingCommand getCommandStatusListener(){
		return this.statusListener;
	}
	
	@Override
	public RRSCommandResult call() throws Exception {
		
		// Runs before the try, so a validation failure skips the listeners, afterRequestProcessing
		// and the Running and Complete notifications.
		validate() ;
		boolean afterRequestCalled = true;
		try {
			try {
				for (IRRSCommandLifecycleListener listener : lifecycleListeners) {
					listener.onCommandStateChanged(RRSCommandStatus.Running, this);
				}
				execute();
				// inTx is only set by beginTransaction, so execute() must call it for commit or
				// rollback to happen here.
				if(inTx){
					commitTransaction();
				}
			} catch (Throwable t) {
				if (inTx){
					if (logger.isErrorEnabled()){
						logger.error("Rolling back transaction: " + t , t) ;
					}
					rollbackTransaction();
				}
				// Checked exceptions and most Errors are rethrown unchanged; only a Throwable that
				// is neither Exception nor Error is wrapped in a RuntimeException.
				if (t instanceof Exception) throw (Exception)t;
				// An AssertionError skips afterRequestProcessing, but listeners still receive
				// Complete.
				if (t instanceof AssertionError){
					afterRequestCalled = false;
					throw (AssertionError)t;
				}
				if (t instanceof Error) throw (Error)t;
				throw new RuntimeException(t);
			} 
		} finally {
			if(afterRequestCalled){
				afterRequestProcessing();
			}
			// Listeners receive Complete even when execute() failed, so Complete does not mean
			// success.
			for (IRRSCommandLifecycleListener listener : lifecycleListeners) {
				listener.onCommandStateChanged(RRSCommandStatus.Complete, this);
			}
		}
		// Reached only on success; any failure leaves call() by an exception.
		return new RRSCommandResult(RRSCommandStatus.Complete);
	}
		
	/**
	 * This method is designed to allow command implementations to determine if the request 
	 * can be carried out by this command, and determine if the request object is acceptable.
	 * 
	 * If the implementation is not able to accept the request, it should throw an exception here.
	 * 
	 * @throws Exception if the command is not able to accept the request.
	 */
	abstract protected void validate() throws Exception ;

	
	/**
	 * This is the main 'execute' method for the command.  This is where the command code should be inserted.
	 * 
	 * @throws Exception if anything goes wrong while executing the command.
	 */
	abstract protected void execute() throws Exception ;
	
	/**
	 * this method is called after the command is executed, whether or not
	 * it throws, except when an AssertionError is thrown.
	 */
	protected void afterRequestProcessing() {
		
	}

	/**
	 * These hooks only track the inTx flag; overriders should call super so call() sees the right
	 * state.
	 */
	protected void beginTransaction() {
		this.inTx = true ;
	}
	
	protected void commitTransaction() {
		this.inTx = false ;
	}
	
	protected void rollbackTransaction() {
		this.inTx = false ;
	}
	
}
