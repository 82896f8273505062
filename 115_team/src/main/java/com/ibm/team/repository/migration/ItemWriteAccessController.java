package com.ibm.team.repository.migration;

/**
 * Grants the current thread write access to items while a migration holds the server in a mode
 * that refuses writes (the item access validation lets such a thread write any item).
 * <pre>
 * Boolean oldState = ItemWriteAccessController.setCurrentThreadAllowedAccess();
 * try { ... } finally { ItemWriteAccessController.resetCurrentThreadAllowedAccess(oldState); }
 * </pre>
 */
public final class ItemWriteAccessController {

    /**
     * Per-thread flag; unset or FALSE means no access, and threads started from this one do not
     * inherit it.
     */
    private static final ThreadLocal<Boolean> ALLOWED = new ThreadLocal<Boolean>();

    private ItemWriteAccessController() {
    }

    /**
     * Grants the current thread write access and returns the previous state, to be given back to
     * {@link #resetCurrentThreadAllowedAccess(Boolean)}.
     */
    public static Boolean setCurrentThreadAllowedAccess() {
        Boolean oldState = ALLOWED.get();
        ALLOWED.set(Boolean.TRUE);
        return oldState;
    }

    /**
     * Restores the state returned by {@link #setCurrentThreadAllowedAccess()}.
     */
    public static void resetCurrentThreadAllowedAccess(Boolean oldState) {
        // A null previous state removes the entry rather than storing null, leaving nothing behind
        // on a pooled thread.
        if (oldState == null) {
            ALLOWED.remove();
        } else {
            ALLOWED.set(oldState);
        }
    }

    public static boolean isCurrentThreadAllowedAccess() {
        // Compared with equals, so an unset flag counts as false.
        return Boolean.TRUE.equals(ALLOWED.get());
    }
}
