package com.ibm.rdm.fronting.server.rrs.publish.internal.rpe;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.RRSPostRequest;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.util.PubUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

public class ReportPostRequest extends RRSPostRequest {
	//All parameters required to generate the report
	private ReportRequest reportRequest = null;

	//The priority level, by default is NORMAL
	PRIORITY priority;
	
	//Report number on the queue
	private int reportNumber;
	//Time the request was created
	private Date requestTime;
	
	// report result URI
	private String resultUri;
	
	// status message set on completion
	private String statusMsg;
	
	// 'latch' used to notify report completion. See `waitForReport`.
	private CountDownLatch completionLatch;
	
	public ReportPostRequest(IInternalHttpServiceExecutionContext context,IInternalDomainService domainService, ReportRequest reportRequest) {
		super(context, domainService);
		// A single count means the first setReportingFinished releases every waiter and later
		// calls have no effect.
		this.completionLatch = new CountDownLatch(1);
		this.reportRequest = reportRequest;
		this.priority =  PRIORITY.NORMAL;
		this.requestTime = PubUtils.getInstance().getCurrentDate(); 
	}
	
	protected void execute() throws Exception {
		// Queue position is published at 0% before the report is added to the queue.
		publishStatus(PublishMessages.RRDG_Status_WaitingTurn, 0);
		try {
			//Insert it in the queue
			this.reportNumber = ReportRunnerHandler.addReport(this);
		} catch (Exception e) {
			//Unable to insert the report in the queue
			publishCompletionWError(PublishMessages.RRDG_Status_ServiceUnavailable);
			setReportingFinished();
			// Rethrown after the completion error is published so the caller still sees the
			// failure.
			throw e;
		}
	}
	
	@Override
	protected void validate() throws Exception {
		//No extra validation required, all validation are done before calling report
	}

	public void publishStatus(String status) {
		super.publishStatus(status);
	}
	
	public void publishStatus(String status, int percentageComplete) {
		super.publishStatus(status, percentageComplete);
	}

	/**
	 * The fields are set after the superclass call; readers that waited on the latch only see them
	 * if setReportingFinished is called after this method.
	 */
	public void publishCompletion(String status, String resultUri) {
		super.publishCompletion(status, resultUri);
		this.resultUri = resultUri;
		statusMsg = status;
	}

	/**
	 * Blocks until setReportingFinished is called; if it never is, the caller waits forever.
	 */
	public String getStatusMsg() {	// waits for completion of r:rdg
		waitForReport();
		return statusMsg;
	}

	public String getResultUri() {	// waits for completion of r:rdg
		waitForReport();
		return resultUri;
	}
	
	
	/**
	 * Wait for the completion of the report
	 */
	private void waitForReport() {
		// Interrupts are swallowed during the wait and the interrupt flag is restored afterwards,
		// so waiting cannot be cut short but the interrupt is not lost.
		boolean interrupted = false;;
		for (;;) {
			try {
				// waits 'till signal
				this.completionLatch.await();
				break;
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
	
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Mark report as finish
	 */
	public void setReportingFinished() {
		this.completionLatch.countDown();
	}
		
	public void publishCompletionWError(String status) {
		publishCompletion(status, "");
	}
	
	/**
	 * 
	 * @return the report number on the queue
	 */
	public int getReportNumber() {
		return reportNumber;
	}
	
	public ReportRequest getReportRequest() {
		return reportRequest;
	}
	
	public PRIORITY getPrioriry() {
		return priority;
	}
	public void setPrioriry(PRIORITY priority) {
		this.priority = priority;
	}
	
	public Date getRequestTime() {
		return requestTime;
	}
	
	public void setHighPrioriry() {
		this.priority = PRIORITY.HIGH;
	}	
	
	/**
	 * Add the time the request was sent 
	 * @return the ID for the request (timestamp of the request and report name)
	 */
	public String getID() {
		try {
			// If the date cannot be formatted the ID falls back to the bare report name.
			return PubUtils.getInstance().convertDateToLocale( requestTime) + "_" + reportRequest.getReportName();
		} catch (ParseException e) {
			return reportRequest.getReportName();
		}
	}
}
