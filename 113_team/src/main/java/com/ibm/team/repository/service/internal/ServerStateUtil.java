package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IReadOnlyModeService;

/**
 * The state of the server that the server information reports: read-only while the read-only mode
 * service holds a lock (a server rename or an online migration takes one), else running.
 */
public final class ServerStateUtil {

    public static final String RUNNING = "running"; //$NON-NLS-1$

    public static final String READ_ONLY = "readOnly"; //$NON-NLS-1$

    private ServerStateUtil() {
    }

    /**
     * @param service the service that asks (it need not depend on the read-only mode service)
     * @return {@link #READ_ONLY} or {@link #RUNNING}
     * @throws TeamRepositoryException when the read-only mode service is not there or fails
     */
    public static String getServerState(AbstractService service) throws TeamRepositoryException {
        IReadOnlyModeService readOnlyModeService;
        try {
            // The service is looked up in the OSGi service registry rather than through the
            // calling service, so callers need not declare a dependency on it.
            readOnlyModeService = OsgiServicesManager.INSTANCE.getServiceByClass(IReadOnlyModeService.class);
        } catch (TeamServiceRegistryException e) {
            // Registry failures reach callers as TeamRepositoryException, keeping the original
            // message and cause.
            throw new TeamRepositoryException(e.getMessage(), e);
        }
        return readOnlyModeService.isReadOnlyMode() ? READ_ONLY : RUNNING;
    }
}
