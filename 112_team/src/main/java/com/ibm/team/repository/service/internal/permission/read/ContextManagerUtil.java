package com.ibm.team.repository.service.internal.permission.read;

/**
 * Hands the active context manager service to code that is not a service and cannot look it up
 * (the service registers itself here once its caches are built).
 */
public class ContextManagerUtil {

    public static final ContextManagerUtil INSTANCE = new ContextManagerUtil();

    /**
     * Volatile, so a thread reading the field sees the service that the activating thread set,
     * without locking.
     */
    private volatile IInternalDbContextManagerService contextManagerService;

    private ContextManagerUtil() {
    }

    public void setContextManagerService(IInternalDbContextManagerService contextManagerService) {
        this.contextManagerService = contextManagerService;
    }

    /**
     * The active context manager service, or null before it has been activated.
     */
    public IInternalDbContextManagerService getContextManagerService() {
        return contextManagerService;
    }
}
