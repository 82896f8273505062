/*
 * Diagnostic command that sends a scripted series of progress updates so task tracker handling can
 * be tested. execute() sends a start status at 0%, then updateCount running statuses, each after a
 * sleep of updateInterval milliseconds, then a done status at 100%. Every status goes through
 * publishStatus to the listener set by setCommandStatusListener.
 */
package com.ibm.rdm.fronting.server.core.request.async.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.core.request.async.ICommandStatusSupport;

public class TaskTrackerDiagnosticPostRequest extends RRSHttpCommandBase implements
		ICommandStatusSupport {

	/**
	 * Set by a tracking wrapper such as RRSTrackingCommand, whose constructor registers itself
	 * here; stays null when the command runs unwrapped.
	 */
	private IRRSTrackingCommand statusListener;
	
	public static final String STATUS_START_MESSAGE = "Started Test Tracker execute()";
	public static final String STATUS_DONE_MESSAGE = "Test Tracker execute() Done";
	public static final String STATUS_UPDATE_MESSAGE = "Test Tracker Update:";
	
	private int updateCount;
	
	/**
	 * Milliseconds slept before each running update, passed straight to Thread.sleep.
	 */
	private int updateInterval;
	
	protected TaskTrackerDiagnosticPostRequest(
			IInternalHttpServiceExecutionContext context,
			IInternalDomainService service,int upCount,int upInt) {
		super(context, service);
		this.updateCount = upCount;
		this.updateInterval = upInt;
	}

	
	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context, 
			IInternalDomainService service,int updateCount,int updateInterval) {
		return new TaskTrackerDiagnosticPostRequest(context, service,updateCount,updateInterval);
	}
	
	/* 
	 * Diagnostic Command - Just push some simple data updates so that we can test the ability to consume/process
	 * tracker updates
	 */
	@Override
	protected void execute() throws Exception {
		this.publishStatus(STATUS_START_MESSAGE,0);
		
		// Counts from 1 so the last update reaches exactly 100%; with updateCount 0 the loop is
		// skipped and no division takes place.
		for(int i=1; i<=this.updateCount;i++) {
			this.publishRunningStatus(i);
		}
		
		this.publishStatus(STATUS_DONE_MESSAGE,100);
	}
	
	/**
	 * Percent is computed as a double, then truncated: with updateCount 3, updates 1, 2 and 3 give
	 * 33, 66 and 100.
	 */
	private void publishRunningStatus(int updateCt) throws InterruptedException {
		// Make the thread wait in between updates
		Thread.sleep(this.updateInterval);
		
		// Publish the running status of the command
		this.publishStatus(STATUS_UPDATE_MESSAGE+updateCt,(int)( ((double)updateCt/this.updateCount)*100 ));		
	}

	@Override
	protected void validate() throws Exception {
		// Nothing to do here
		return;
	}

	@Override
	public void setCommandStatusListener(IRRSTrackingCommand statusHandler) {
		this.statusListener = statusHandler;
	}

	@Override
	public void publishStatus(String status,int percComplete) {
		// Without a listener, statuses are dropped and execute() still completes.
		if(this.statusListener != null) {
			this.statusListener.onCommandStatus(status,percComplete);
		}
	}
}
