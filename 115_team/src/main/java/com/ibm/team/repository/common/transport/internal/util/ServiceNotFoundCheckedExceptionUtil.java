package com.ibm.team.repository.common.transport.internal.util;

import com.ibm.team.repository.common.transport.internal.registry.ServiceNotFoundCheckedException;

/**
 * Tells registry failures caused by the server's configuration from other ones.
 */
public final class ServiceNotFoundCheckedExceptionUtil {

    private ServiceNotFoundCheckedExceptionUtil() {
    }

    /**
     * @return whether the failure (or one of its causes) is a service that the configuration of the
     *         server (the JTS it is set up with) does not provide
     */
    public static boolean isInvalidJTSConfigurationException(Throwable exception) {
        // Walks the cause chain, so a wrapped ServiceNotFoundCheckedException still counts.
        for (Throwable t = exception; t != null; t = t.getCause()) {
            if (t instanceof ServiceNotFoundCheckedException) {
                return true;
            }
            // A throwable reporting itself as its own cause would otherwise keep the loop going
            // forever.
            if (t.getCause() == t) {
                break;
            }
        }
        return false;
    }
}
