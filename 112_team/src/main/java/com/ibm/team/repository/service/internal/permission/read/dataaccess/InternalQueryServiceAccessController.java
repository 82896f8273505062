package com.ibm.team.repository.service.internal.permission.read.dataaccess;

/**
 * Lets the repository component call the query service APIs that skip read access control: such a
 * call is allowed only on a thread running inside
 * {@link #allowCallerToRunInternalQueryServiceAPIs(Runnable)}.
 */
public final class InternalQueryServiceAccessController {

    private static final ThreadLocal<Integer> ALLOWED = new ThreadLocal<Integer>();

    private InternalQueryServiceAccessController() {
    }

    /**
     * Runs the runnable on this thread with access to the internal query APIs (calls may nest).
     */
    public static void allowCallerToRunInternalQueryServiceAPIs(Runnable runnable) {
        Integer depth = ALLOWED.get();
        // Counts the nesting depth. An inner call raises it, and the outer entry stays in place.
        ALLOWED.set(depth == null ? 1 : depth + 1);
        try {
            runnable.run();
        } finally {
            // Restores the depth seen on entry, even when the runnable throws. Access ends only
            // when the outermost call returns.
            if (depth == null) {
                ALLOWED.remove();
            } else {
                ALLOWED.set(depth);
            }
        }
    }

    public static boolean isCurrentThreadAllowedAccess() {
        return ALLOWED.get() != null;
    }
}
