package com.ibm.rdm.fronting.server.rrs.publish.internal.rpe;

import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.util.ConfigImpl;

import java.util.PriorityQueue;

/**
 * Handles report requests, and creates a thread for each one.
 *
 */
public class ReportRunnerHandler extends Thread {
	public static ReportRunnerHandler INSTANCE = new ReportRunnerHandler();
	private static ReportPortRequestPriorityComparator priorityComparator = new ReportPortRequestPriorityComparator();
	private static PriorityQueue<ReportPostRequest> reports = new PriorityQueue<ReportPostRequest>(10, priorityComparator);
	
	//Control the number of runners and reports running at the same time
	private static int workingRunners = 0;
	private static int workingRunnersMAX = (int) ConfigImpl.RDM_RRDG_REPORTS_RUNNERS;
	
	/**
	 * The counter never goes below zero. It is unsynchronized and also read by the handler thread.
	 */
	public static void freeWorkingRunner(){
		if(workingRunners > 0)
			workingRunners--;
	}
	
	/**
	 *  Retrieves the queue size
	 */
	public synchronized static int getQueueSize(){
		return reports.size();
	}
	
	
	/**
	 * Adds a report request to the queue
	 * 
	 * @param  reportRequest
	 * @return The queue size after adding the report
	 */
	public synchronized static int addReport(ReportPostRequest reportRequest) throws Exception{

		// Starts the dispatcher on first use and restarts it if its thread has ended. This runs
		// under the class lock, so only one dispatcher is created per call.
		if (!INSTANCE.isAlive()) {
			INSTANCE = new ReportRunnerHandler();
			INSTANCE.start();
		}
		
		PublishService.logger.debug("Adding the report to the queue");		
		reports.add(reportRequest);
		return getQueueSize();
	}
	
	
	/**
	 * Retrieve the first report in the queue following the priority criterion
	 * 
	 * @return the report to run or null if queue in empty
	 */
	public synchronized static ReportPostRequest getReportRequest(){
		return reports.poll();
	}

	
	/**
	 * Polls once per second and starts at most one report per tick. Because the check is <=, up to
	 * workingRunnersMAX + 1 runners can be active at once. An interrupt is logged and the loop
	 * keeps going.
	 */
	@Override
	public void run() {
		while (true){
			if(workingRunners <= workingRunnersMAX){
				ReportPostRequest request = getReportRequest();
				if (request != null) {
					new ReportRunner(request).start();						
					workingRunners++;					
				}		
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				PublishService.logger.error(
						PublishMessages.RRDG_ReportRunner_SleepError, e);
			}
		}
	}

}
