package com.ibm.team.repository.service.annotation;

/**
 * Who may read a configuration property: anyone, administrators only, or nobody through the
 * configuration pages (the value is sensitive, such as a password).
 */
public enum AccessPolicy {
    OPEN,
    RESTRICTED,
    /**
     * Values with this policy are kept out of the configuration pages even for administrators.
     */
    SENSITIVE
}
