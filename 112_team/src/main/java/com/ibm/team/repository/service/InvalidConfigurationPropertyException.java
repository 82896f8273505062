package com.ibm.team.repository.service;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;

/**
 * A configuration property of a service has a value it can't take (e.g. text where a number is
 * wanted) or names something that does not exist.
 */
public class InvalidConfigurationPropertyException extends TeamServiceRegistryException {

    /**
     * Fixed, so serialized instances stay readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    public InvalidConfigurationPropertyException(String message) {
        super(message);
    }

    /**
     * For a value that made another call fail; that failure stays attached as the cause.
     */
    public InvalidConfigurationPropertyException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidConfigurationPropertyException(Throwable cause) {
        super(cause);
    }
}
