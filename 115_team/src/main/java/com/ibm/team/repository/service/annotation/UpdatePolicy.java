package com.ibm.team.repository.service.annotation;

/**
 * What a change of a configuration property needs before it takes effect.
 */
public enum UpdatePolicy {
    NO_RESTART_REQUIRED,
    SERVICE_RESTART_REQUIRED,
    /**
     * The strongest policy: the whole framework must restart, not just the service.
     */
    FRAMEWORK_RESTART_REQUIRED
}
