/*
 * Lets an administrator force-stop a running server thread, chosen either by the id of the service
 * call it is running or by its Java thread id. Both methods check the JazzAdmins permission first.
 * Each stops the first thread that matches and returns, and throws IllegalArgumentException when
 * nothing matches.
 */
package com.ibm.team.repository.service.internal.repair;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.diagnostics.ExecutingServiceMonitor;
import com.ibm.team.repository.service.internal.diagnostics.RootServiceData;

import java.util.Map;

public class ThreadKillingService extends AbstractService implements IThreadKillingService {

    @Override
    public void postKillThreadByServiceId(ByServiceIdArg args) throws TeamRepositoryException {
        getService(IPermissionService.class).assertPermission("JazzAdmins"); //$NON-NLS-1$
        if (args.serviceId == null) {
            throw new IllegalArgumentException("The serviceId argument is required");
        }
        // The id is parsed once, so it can be compared with equals against the UUID of each
        // running root service.
        UUID serviceId= UUID.valueOf(args.serviceId);
        
        RootServiceData[] currentlyExecutionServices= ExecutingServiceMonitor.getCurrentlyExecutionServices();
        for (RootServiceData rootService : currentlyExecutionServices) {
            if (serviceId.equals(rootService.getServiceID())) {
                Thread thread= rootService.getThread();
                thread.stop();
                return;
            }
        }

        throw new IllegalArgumentException(NLS.bind("The thread with service id = {0} was not found", args.serviceId));
    }

    @Override
    public void postKillThreadByThreadId(ByThreadIdArg args) throws TeamRepositoryException {
        getService(IPermissionService.class).assertPermission("JazzAdmins"); //$NON-NLS-1$
        // Thread.getAllStackTraces serves as the set of live threads; only its keys are read, and
        // each thread's id is compared with == against the requested one.
        Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
        for (Thread t : allStackTraces.keySet()) {
            if (t.getId() == args.threadId) {
                t.stop();
                return;
            }
        }
        throw new IllegalArgumentException(NLS.bind("The thread with id = {0} was not found", args.threadId));
    }
}
