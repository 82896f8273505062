/*
 * Notifies the TRS event service, once a transaction ends, that each queued change event has been
 * saved. Each incoming EObject is an AsyncParam whose parameter is TrsEventData, and its order
 * number drives both the notification and an optional repository lookup for tracing. An error on
 * one event is logged and does not stop the loop.
 */
package com.ibm.rqm.integration.service.history;

import com.ibm.rational.test.lm.logging.ITracer;
import com.ibm.rational.test.lm.logging.RlmTracer;
import com.ibm.rqm.history.common.ITrsChangeEventHandle;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.team.foundation.common.internal.model.AsyncParam;
import com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask;

import org.eclipse.emf.ecore.EObject;

public class TrsEventTask extends AbstractPostOutermostTransactionTask {

	public static final String COMPONENT_ID = "com.ibm.rqm.history"; //$NON-NLS-1$
	public static final String TASK_ID = "TrsEventTask"; //$NON-NLS-1$
	private static final ITracer LOGGER = RlmTracer.getTracer(COMPONENT_ID);
	private static final Class<TrsEventTask> CLAZZ = TrsEventTask.class;

	public String getTaskId() {
	  return TASK_ID;
	}

	public void transactionFailed(EObject[] eObjects) {
		// A failed transaction takes the same path as a successful one, so the service is notified
		// of the order even when the transaction did not commit.
		transactionCompleted(eObjects);
	}


	public void transactionSucceeded(EObject[] eObjects, boolean wasReadOnly) {
		transactionCompleted(eObjects);
	}

	private void transactionCompleted(EObject[] eObjects) {
		LOGGER.traceEntry(CLAZZ, "transactionCompleted"); //$NON-NLS-1$
		ITrsEventService trsEventService = getService(ITrsEventService.class);

		for (EObject object : eObjects) {
			// Each element must be an AsyncParam wrapping TrsEventData; any other type throws
			// ClassCastException outside the try blocks and ends processing of the remaining
			// events.
			AsyncParam asyncParam = (AsyncParam) object;
			TrsEventData data = (TrsEventData)asyncParam.getParameter();
			long order = data.getOrder();

			// The lookup runs only when tracing is on and serves diagnostics alone; its exceptions
			// go to the trace.
			if (LOGGER.isTraceEnabled()) {
				try {
					ITrsChangeEventHandle changeEvent = trsEventService.findChangeEvent(order);
					if (changeEvent != null) {
						LOGGER.trace(CLAZZ, "transactionCompleted", "Change event exists in the respository: "+order); //$NON-NLS-1$ //$NON-NLS-2$
						LOGGER.trace(CLAZZ, "transactionCompleted", "Change event: "+changeEvent); //$NON-NLS-1$ //$NON-NLS-2$
					} else {
						LOGGER.trace(CLAZZ, "transactionCompleted", "Change event does NOT exist in the respository: "+order); //$NON-NLS-1$ //$NON-NLS-2$
					}
				} catch (Exception e) {
					LOGGER.trace(CLAZZ, "transactionCompleted", "Error finding change event: "+order, e); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}

			// Each notification has its own try, so one failing order is logged as an error and
			// the next is still processed.
			try {
				trsEventService.notifyEventSaved(order);

				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace(CLAZZ, "transactionCompleted", "Order removed inside a transaction: "+order); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} catch (Exception e) {
        LOGGER.error(CLAZZ, "transactionCompleted", e, "TRS_EVENT_TASK_TRANSACTION_COMPLETED_ERROR", //$NON-NLS-1$ //$NON-NLS-2$
        		new Object[] {COMPONENT_ID, TASK_ID, order});
			}
		}
		LOGGER.traceExit(CLAZZ, "transactionCompleted");  //$NON-NLS-1$
	}
}
