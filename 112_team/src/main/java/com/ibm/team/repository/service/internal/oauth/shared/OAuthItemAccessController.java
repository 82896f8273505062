package com.ibm.team.repository.service.internal.oauth.shared;

/**
 * Lets trusted server code (such as a migration) read and save the OAuth items (consumer
 * registrations, tokens) on the current thread while it runs inside
 * {@link #allowOAuthItemAccess(Runnable)}.
 */
public final class OAuthItemAccessController {

    private static final ThreadLocal<Integer> ALLOWED = new ThreadLocal<Integer>();

    private OAuthItemAccessController() {
    }

    /**
     * Runs the runnable on this thread with access to the OAuth items (calls may nest).
     */
    public static void allowOAuthItemAccess(Runnable runnable) {
        Integer depth = ALLOWED.get();
        // Counts the nesting depth. An inner call raises it, and the outer entry stays in place.
        ALLOWED.set(depth == null ? 1 : depth + 1);
        try {
            runnable.run();
        } finally {
            // Restores the depth seen on entry, even when the runnable throws. For example, an
            // inner call returns the depth from 2 to 1, and access ends only when the outermost
            // call returns.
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
