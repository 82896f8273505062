package com.ibm.team.repository.service.internal.identity;

/**
 * Overrides, for the current thread, whether administrative access is allowed (such as for a
 * request signed with a component's OAuth key while the server is being set up). Null means no
 * override: the servlet configuration decides.
 */
public final class AdminAccessOverride {

    /**
     * Each thread holds its own value, and a pooled thread keeps it until it is cleared. Callers
     * restore the value that setAdminAccessAllowed returned.
     */
    private static final ThreadLocal<Boolean> ADMIN_ACCESS_ALLOWED = new ThreadLocal<Boolean>();

    private AdminAccessOverride() {
    }

    /**
     * @return the override of the current thread, or null when there is none
     */
    public static Boolean getAdminAccessAllowed() {
        return ADMIN_ACCESS_ALLOWED.get();
    }

    /**
     * Sets (or, with null, removes) the override of the current thread.
     *
     * @return the override set before
     */
    public static Boolean setAdminAccessAllowed(Boolean allowed) {
        Boolean old = ADMIN_ACCESS_ALLOWED.get();
        if (allowed == null) {
            // The entry is removed rather than set to null, so the thread holds nothing once the
            // override ends.
            ADMIN_ACCESS_ALLOWED.remove();
        } else {
            ADMIN_ACCESS_ALLOWED.set(allowed);
        }
        return old;
    }
}
