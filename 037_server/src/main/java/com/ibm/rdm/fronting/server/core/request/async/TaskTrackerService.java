/*
 * Exposes task tracking as an RRS REST service by supplying three pieces to RRSRestServiceBase: a
 * shared logger, a TaskTrackerServiceInternal domain service and the Activator instance as the
 * service provider.
 */
package com.ibm.rdm.fronting.server.core.request.async;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.core.request.async.internal.TaskTrackerServiceInternal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/********************************************************************************************
 * TaskTracker is a RRS service and it is used to manage tasks.
 * 
 * 
 *
 */
public class TaskTrackerService extends RRSRestServiceBase {

	/**
	 * Public and static, so every instance and any other class write to the same log.
	 */
	public static Log logger = LogFactory.getLog(TaskTrackerService.class);

	@Override
	protected Log getLogger() {
		return logger;
	}

	@Override
	protected IInternalDomainService getInternalRdpDomainService() {
		// A new domain service object is built on each call; none is cached here.
		return new TaskTrackerServiceInternal();
	}
	/**************************************************************************************
	 * get the service provider
	 */
	@Override
	protected IInternalServiceProvider getInternalServiceProvider() {
		return Activator.getInstance();
	}



}
