/*
 * Lets a caller holding the JazzAdmins permission force-stop one running thread. The thread is
 * found either through the service request it is executing or through its Java thread id. Each
 * method checks the permission first, stops the first match with Thread.stop and returns, and
 * throws IllegalArgumentException when nothing matches.
 */
package com.ibm.team.repository.service.internal.repair;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.diagnostics.ExecutingServiceMonitor;
import com.ibm.team.repository.service.internal.diagnostics.RootServiceData;

import java.util.Iterator;
import java.util.Map;

public class ThreadKillingService extends AbstractService implements IThreadKillingService {

	@Override
	public void postKillThreadByServiceId(ByServiceIdArg arg) throws TeamRepositoryException {
		// The permission check comes before argument validation and the thread search.
		getService(IPermissionService.class).assertPermission("JazzAdmins");
		
		if (arg.serviceId == null)
			throw new IllegalArgumentException("The serviceId argument is required");
		
		RootServiceData[] allServiceRequests = ExecutingServiceMonitor.getCurrentlyExecutionServices();
		for (RootServiceData data : allServiceRequests) {
			// Only the first request whose service id equals the argument is stopped, and the
			// method returns at once.
			if (arg.serviceId.equals(data.getServiceID())) {
				Thread thread = data.getThread();
				thread.stop();
				return;
			}
		}
		
		throw new IllegalArgumentException(NLS.bind("The thread with service id = {0} was not found", arg.serviceId));
	}

	@Override
	public void postKillThreadByThreadId(ByThreadIdArg arg) throws TeamRepositoryException {
		getService(IPermissionService.class).assertPermission("JazzAdmins");
		
		Map<Thread, StackTraceElement[]> allThreadStackTraces = Thread.getAllStackTraces();
		for (Thread thread : allThreadStackTraces.keySet()) {
			// Ids are compared as primitives, so an unknown or negative id falls through to the
			// not-found exception.
			if (thread.getId() == arg.threadId) {
				thread.stop();
				return;
			}
		}
		
		throw new IllegalArgumentException(NLS.bind("The thread with id = {0} was not found", arg.threadId));
	}

}
