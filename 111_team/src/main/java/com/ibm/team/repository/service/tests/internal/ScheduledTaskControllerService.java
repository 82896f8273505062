/*
 * Exposes scheduling and unscheduling of a task, identified by service id and task id, by passing
 * each call unchanged to the asynchronous task scheduler service.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.tests.IScheduledTaskControllerService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IAsynchronousTaskSchedulerService;

public class ScheduledTaskControllerService extends AbstractService implements
		IScheduledTaskControllerService {

	public void schedule(String serviceId, String taskId)
			throws TeamRepositoryException {
		getScheduler().schedule(serviceId, taskId);
	}

	public void unschedule(String serviceId, String taskId)
			throws TeamRepositoryException {
		getScheduler().unschedule(serviceId, taskId);
	}

	private IAsynchronousTaskSchedulerService getScheduler() {
		// The scheduler is looked up again on every call rather than kept in a field.
		return (IAsynchronousTaskSchedulerService) getService(IAsynchronousTaskSchedulerService.class);
	}

}
